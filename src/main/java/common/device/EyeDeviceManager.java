/*
 * The cameras live in an in-memory list, shared through one lazily made instance, and single
 * records are mirrored to the stored JSON array. The camera name is the key both in memory and in
 * the store. The context must be set before the store can be reached; without it the remove
 * methods act on the list only and loadStoreAll finds nothing. Changes made only in memory, such
 * as by createDeviceInfo, reach the store through saveStore.
 */
package common.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The cameras are stored as one JSON array under "devices" in "sharefile".
public class EyeDeviceManager {
	private static final String TAG = "EyeDeviceManager";
	private static final String STORE_KEY = "devices";
	private static EyeDeviceManager instance;

	public interface DeviceManagerCallBack {
		void updataDeviceList();
	}

	private Context mContext;
	private boolean loaded;
	private LinkedList<EyeDeviceInfo> devices = new LinkedList<EyeDeviceInfo>();
	private DeviceManagerCallBack mListener;

	/**
	 * Synchronized, so two threads asking at the same time still get one instance.
	 */
	public static synchronized EyeDeviceManager getInstance() {
		if (instance == null)
			instance = new EyeDeviceManager();
		return instance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadStoreAll() {
		// A new list replaces the old one, so records created but never saved are dropped, and
		// lists that callers got from findAllAtList no longer change.
		devices = new LinkedList<EyeDeviceInfo>();
		JSONArray store = readStore();
		for (int i = 0; i < store.length(); i++)
			devices.add(fromJSON(store.optJSONObject(i)));
		loaded = true;
	}

	public void saveStore(String name) {
		EyeDeviceInfo info = getDeviceInfo(name);
		if (info == null || mContext == null)
			return;
		JSONArray store = readStore();
		int index = indexInStore(store, name);
		try {
			// A put at an existing index replaces that record, and -1 appends. Example: in a store
			// of two cameras where the name is not found, the record goes to index 2.
			store.put(index == -1 ? store.length() : index, toJSON(info));
		} catch (JSONException e) {
			Log.e(TAG, "saveStore " + name, e);
		}
		// This runs even after a JSONException, writing the store back as it was read.
		writeStore(store);
	}

	public LinkedList<EyeDeviceInfo> findAllAtList() {
		// This is the live list, not a copy, so callers that add or remove entries change the
		// manager's list.
		return devices;
	}

	public EyeDeviceInfo getDeviceInfo(String name) {
		for (EyeDeviceInfo info : devices) {
			// The match is exact and case-sensitive; the first record with the name wins.
			if (info.getDeviceName().equals(name))
				return info;
		}
		return null;
	}

	// A null name gives null: the add screen asks for the camera of a record it has not named yet.
	public EyeDeviceInfo createDeviceInfo(String name) {
		if (name == null)
			return null;
		EyeDeviceInfo info = getDeviceInfo(name);
		if (info == null) {
			info = new EyeDeviceInfo();
			info.setDeviceName(name);
			// The record is added to memory only; saveStore writes it to the store.
			devices.add(info);
		}
		return info;
	}

	public void removeDeviceInfo(String name) {
		EyeDeviceInfo info = getDeviceInfo(name);
		// The in-memory record is removed even when no context is set.
		if (info != null)
			devices.remove(info);
		if (mContext == null)
			return;
		JSONArray store = readStore();
		int index = indexInStore(store, name);
		if (index != -1) {
			store.remove(index);
			writeStore(store);
		}
	}

	public void removeAll(int flag) {
		devices.clear();
		// Removing the key makes readStore fall back to an empty array.
		if (mContext != null)
			getSettings().edit().remove(STORE_KEY).commit();
	}

	public int size() {
		return devices.size();
	}

	public void close() {
		// The store is left as it is, so loadStoreAll brings the records back.
		devices = new LinkedList<EyeDeviceInfo>();
		loaded = false;
	}

	/**
	 * Returns true when some camera other than current already has the same host and port, such as
	 * when a record being edited is checked against all the others.
	 */
	public boolean isSameDevice(String current, String name, String host, int port) {
		for (EyeDeviceInfo info : devices) {
			if (!info.getDeviceName().equals(current) && info.getHost().equals(host)
					&& info.getPort() == port)
				return true;
		}
		return false;
	}

	public static void setToSettings(SharedPreferences settings, String name) {
		EyeDeviceInfo info = getInstance().getDeviceInfo(name);
		if (info == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("deviceName", name);
		editor.putString("userName", info.getUser());
		editor.putString("passWord", info.getPassword());
		editor.putString("deviceIP", info.getHost());
		editor.putInt("devicePort", info.getPort());
		// chanTotal is widened from byte to int.
		editor.putInt("chanTotal", info.getChanTotal());
		editor.putString("uid", info.getUID());
		editor.commit();
	}

	public void setListener(DeviceManagerCallBack listener) {
		mListener = listener;
	}

	public void updataDeviceList() {
		if (mListener != null)
			mListener.updataDeviceList();
	}

	private SharedPreferences getSettings() {
		return mContext.getSharedPreferences("sharefile", Context.MODE_PRIVATE);
	}

	private JSONArray readStore() {
		if (mContext != null) {
			try {
				// A missing key parses as an empty array; text that does not parse is logged and
				// treated as empty too, so the next write replaces it.
				return new JSONArray(getSettings().getString(STORE_KEY, "[]"));
			} catch (JSONException e) {
				Log.e(TAG, "readStore", e);
			}
		}
		return new JSONArray();
	}

	private void writeStore(JSONArray store) {
		// Needs the context, which every caller checks first; commit writes synchronously.
		getSettings().edit().putString(STORE_KEY, store.toString()).commit();
	}

	private static int indexInStore(JSONArray store, String name) {
		for (int i = 0; i < store.length(); i++) {
			if (store.optJSONObject(i).optString("deviceName").equals(name))
				return i;
		}
		return -1;
	}

	private static JSONObject toJSON(EyeDeviceInfo info) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("deviceName", info.getDeviceName());
		json.put("host", info.getHost());
		json.put("port", info.getPort());
		json.put("uid", info.getUID());
		json.put("user", info.getUser());
		json.put("password", info.getPassword());
		json.put("chanTotal", info.getChanTotal());
		json.put("chanDefault", info.getChanDefault());
		json.put("alarmOpen", info.getAlarmOpen());
		json.put("alarmCount", info.getAlarmCount());
		json.put("companyID", info.getCompanyID());
		json.put("did", info.getDid());
		json.put("deviceInfo", info.getDeviceInfo());
		json.put("veri", info.getVeri());
		json.put("version", info.getVersion());
		return json;
	}

	private static EyeDeviceInfo fromJSON(JSONObject json) {
		EyeDeviceInfo info = new EyeDeviceInfo();
		// Missing keys read as empty strings or 0, the same as a new record's defaults.
		info.setDeviceName(json.optString("deviceName"));
		info.setHost(json.optString("host"));
		info.setPort(json.optInt("port"));
		info.setUID(json.optString("uid"));
		info.setUser(json.optString("user"));
		info.setPassword(json.optString("password"));
		info.setChanTotal((byte) json.optInt("chanTotal"));
		info.setChanDefault(json.optInt("chanDefault"));
		info.setAlarmOpen(json.optInt("alarmOpen"));
		info.setAlarmCount(json.optInt("alarmCount"));
		info.setCompanyID(json.optString("companyID"));
		info.setDid(json.optString("did"));
		info.setDeviceInfo(json.optString("deviceInfo"));
		info.setVeri(json.optInt("veri"));
		info.setVersion(json.optInt("version"));
		return info;
	}
}
