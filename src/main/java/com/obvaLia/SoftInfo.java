/*
 * Sets up per-install state and registers the phone for push alarms with a push server. The
 * constructor can reject a device whose SIM or operator fails a check, records the first-run date,
 * and loads flags and a device ID from preferences. It then starts background threads to register
 * the phone and to remove an earlier push entry. Each thread encrypts a payload with RC4 and
 * Base64, POSTs it to GlobalUtil.pushURL, decodes the reply the same way and sends a code to
 * AlarmHandler. The handler saves successes to preferences so later launches skip the work.
 * Context, preferences, device ID and version are static and shared, so a constructor or
 * onLanguageChange must run before phoneInfoRes.
 */
package com.obvaLia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pritevo.def.PushService;
import com.pritevo.neteye.R;
import com.gooclinet.adapter.SettingDB;
import com.video.h264.Base64;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;
import common.util.RC4Test;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SoftInfo {
	private static final String TAG = SoftInfo.class.getSimpleName();
	
	/**
	 * First-run date from SettingDB; it stays unset if the constructor returns early after a
	 * failed SIM check.
	 */
	public Date installDate;
	static Context mContext;
	static SharedPreferences mSettings;
	public static String shareFile = "sharefile";
	/**
	 * Filled by getLocalSetting; until then the payload identity is just the prefix followed by
	 * "/".
	 */
	static String phoneId = "";
	static String pushType = "3";
	static String rc4Key = "RC4_KEY_PLACEHOLDER";
	/**
	 * Replaced by the package's version name and stored in preferences to mark which version has
	 * already registered or removed its push entry.
	 */
	static String versionName = "test";
	/**
	 * True means that request is already done or not needed, so the constructor skips its thread.
	 */
	private boolean resPhone, removePush;

	public SoftInfo(Context context) {
		mContext = context;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 检测SIM卡及运营商
		if (GlobalUtil.dianxin) {
			// With GlobalUtil.dianxin set, context must be an Activity. A failed check finishes it
			// and returns before preferences and the install date are set up.
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			int nSIMStat = tel.getSimState();

			if (nSIMStat != TelephonyManager.SIM_STATE_READY) {
				Toast.makeText(context, R.string.sim_err, Toast.LENGTH_SHORT).show();
				((Activity) context).finish();
				return;
			}

			String IMSI = tel.getSimOperator();
			String netWorkName = tel.getNetworkOperatorName();
			String opreatorName = tel.getSimOperatorName();
			String MNC = "";

			if (IMSI != null && IMSI.length() >= 5) {
				// Takes characters 3 and 4 of the operator code, e.g. "12345" gives "45". A null
				// or shorter code leaves MNC empty, which fails the comparison and falls through
				// to the operator-name check.
				MNC = IMSI.substring(3, 5);
			}

			Log.e("", "IMSI:" + IMSI);
			Log.e("", "MNC:" + MNC);
			Log.e("", "netWorkName:" + netWorkName);
			Log.e("", "opreatorName:" + opreatorName);

			if (!MNC.equals("03")) {
				if (opreatorName.indexOf("中国电信") == -1) {
					Toast.makeText(context, R.string.operators_err, Toast.LENGTH_SHORT).show();
					((Activity) context).finish();
					return;
				}

			}
		}

		mSettings = context.getSharedPreferences(shareFile, Context.MODE_PRIVATE);

		// settings[0] holds the install date; null means first run, so the current time is stored
		// once and reused on later starts.
		Object[] settings = SettingDB.getParam_System(context);
		if (settings[0] == null) {
			settings[0] = new Date(System.currentTimeMillis());
			SettingDB.saveParam_System(context, settings);
		}
		installDate = (Date) settings[0];

		if (GlobalUtil.OVSIAlarmConfig) {
			getLocalSetting();
			PushService.actionStart(context);

			// On failure, code 3 is posted; the handler stores nothing for 3, so registration is
			// tried again at the next construction.
			if (!resPhone) {
				Thread t = new Thread("phoneInfoRes 1") {
					public void run() {
						boolean res = phoneInfoRes();
						if (!res)
							AlarmHandler.sendEmptyMessage(3);
					}
				};
				t.start();

			}

			// Likewise, -11 stores nothing, so removal is retried on a later start.
			if (!removePush) {
				Thread t = new Thread("removeLastPush") {
					public void run() {
						boolean res = removeLastPush();
						if (!res)
							AlarmHandler.sendEmptyMessage(-11);
					}
				};
				t.start();

			}
		}

	}

	public String getInstallDateString() {
		// Gives eight digits: year, month, day. It needs installDate, which is only set once the
		// constructor gets past the SIM checks.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
		return dateformat.format(installDate);
	}

	public byte[] getInstallDateBytes() {
		// The string is only digits, so these bytes are ASCII in the default charset.
		return getInstallDateString().getBytes();
	}

	private void getLocalSetting() {
		
		// Opens preferences lazily when the constructor did not; without a context nothing loads
		// and both flags stay false.
		if (mSettings == null) {
			if(mContext==null)
				return;
			mSettings = mContext.getSharedPreferences(shareFile, Context.MODE_PRIVATE);
		}
			

		SharedPreferences.Editor editor = mSettings.edit();

		String pushString = mSettings.getString(EditorKey.PHONERES, "");
		String pushLanguage = mSettings.getString(EditorKey.PUSHLANGUAGE, "");
		// Registration counts as done only when both the stored version and the stored language
		// match the current ones, so an upgrade or a language change causes re-registration.
		if (pushString != null && pushString.equals(versionName)
				&& pushLanguage.equals(mContext.getResources().getString(R.string.push_language)))
			resPhone = true;

		Log.e("", "the Phone has Registration push:" + resPhone);

		String removepush = mSettings.getString(EditorKey.REMOVEPUSH, "");
		if (removepush != null && removepush.equals(SoftInfo.versionName))
			removePush = true;
		else {
			// Otherwise removal is skipped when any stored device has getAlarmOpen() == 1; the
			// device list is loaded from storage first if needed.
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			if (!deviceMgr.isLoaded())
				deviceMgr.loadStoreAll();
			LinkedList<EyeDeviceInfo> deviceList = deviceMgr.findAllAtList();
			if (deviceList != null) {
				int size = deviceList.size();
				for (int i = 0; i < size; i++) {
					boolean alarmOpen = deviceList.get(i).getAlarmOpen() == 1;
					if (alarmOpen) {
						removePush = true;
						break;
					}

				}
			}
		}

		Log.e("", "the Phone has remove push:" + removePush);

		phoneId = mSettings.getString(EditorKey.PREF_DEVICE_ID, "");
		// The ID is resolved from the stored preference, then ANDROID_ID, then the telephony
		// device ID. It is saved so later runs reuse the same ID.
		if (phoneId.equals("")) {
			// 通过获取Android Id来返回设备ID
			phoneId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (phoneId.equals("")) {
				// 通过获取Imei来返回设备ID
				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				phoneId = telephonyManager.getDeviceId();
			}

			editor.putString(EditorKey.PREF_DEVICE_ID, phoneId);

		}
		// Persists the editor; if the ID was already stored, nothing has changed.
		editor.commit();

	}

	public boolean removeLastPush() {

		// With prefix "p" and id "abc" the payload is "p/abc|1". It is RC4-encrypted with rc4Key,
		// Base64-encoded and sent as the c query parameter with an empty form body.
		String postData1 = String
				.format("%s|%s", GlobalUtil.push_IDPrefix + "/" + phoneId, Integer.valueOf(1));

		String postData2 = new String(Base64.encode(RC4Test.RC4(postData1.getBytes(), rc4Key)));

		String url = String.format("http://" + GlobalUtil.pushURL + "/pa.php?c=%s", postData2);

		Log.e("", "删除警报url:" + url);

		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(url);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		try {
			mPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			// 开始执行请求
			HttpResponse resE1 = mHttpClient.execute(mPost);
			if (resE1.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = resE1.getEntity();

				// 取出响应字符串
				if (entity != null) {
					String info = EntityUtils.toString(entity);
					String inputinfo = new String(info.getBytes());
					// The reply is decoded in reverse order: Base64-decode, then RC4 with the same
					// key.
					String res = new String(RC4Test.RC4(Base64.decode(inputinfo.getBytes()), rc4Key));

					System.out.println("删除警报信息-----------" + res);

					// "-1" is tested before "1" because any reply containing "-1" also contains
					// "1". Only code 11 is saved by the handler; -11 and 12 store nothing.
					if (res.indexOf("-1") != -1) {
						AlarmHandler.sendEmptyMessage(-11);
					} else if (res.indexOf("1") != -1) {
						AlarmHandler.sendEmptyMessage(11);
					} else if (res.indexOf("-2") != -1) {
						AlarmHandler.sendEmptyMessage(12);
					} else{
						AlarmHandler.sendEmptyMessage(-11);
					}
					// Returns true for any 200 reply with a body, even one carrying a failure
					// code. It returns false only on a non-200 status, a missing entity or an
					// exception, and then the caller posts -11.
					return true;
				}

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	public static boolean phoneInfoRes() {
		// mContext must already be set by the constructor or onLanguageChange.
		String pushLanguage = mContext.getResources().getString(R.string.push_language);

		// For example, prefix "p", id "abc" and language "en" give "p/abc|3|en".
		String postData1 = String.format("%s|%s|%s", GlobalUtil.push_IDPrefix + "/" + phoneId,
				pushType, pushLanguage);

		String postData2 = new String(Base64.encode(RC4Test.RC4(postData1.getBytes(), rc4Key)));

		String url = String.format("http://" + GlobalUtil.pushURL + "/pi.php?c=%s", postData2);

		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(url);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		try {
			mPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {

			// 开始执行请求
			HttpResponse resE = mHttpClient.execute(mPost);
			int resCode = resE.getStatusLine().getStatusCode();

			System.out.println("res1-----resCode1:" + resCode);

			if (resCode == HttpStatus.SC_OK) {
				HttpEntity entity = resE.getEntity();

				// 取出响应字符串
				if (entity != null) {
					String info = EntityUtils.toString(entity);

					System.out.println("返回关联信息-----------" + info);

					String inputinfo = new String(info.getBytes());

					String res = new String(RC4Test.RC4(Base64.decode(inputinfo.getBytes()), rc4Key));

					// Maps the reply to codes -1 (tested first, as above), 1, 2, or else 3. The
					// handler records registration only for 1 and 2.
					if (res.indexOf("-1") != -1) {
						AlarmHandler.sendEmptyMessage(-1);
					} else if (res.indexOf("1") != -1) {
						AlarmHandler.sendEmptyMessage(1);
					} else if (res.indexOf("2") != -1) {
						AlarmHandler.sendEmptyMessage(2);
					} else if (res.indexOf("3") != -1) {
						AlarmHandler.sendEmptyMessage(3);
					}else{
						AlarmHandler.sendEmptyMessage(3);
					}
					return true;
				}

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	// 根据推送服务器的返回结果保存注册状态
	static Handler AlarmHandler = new Handler() {

		// Runs on the looper of the thread that created this Handler, so all preference writes
		// from the worker threads happen there. Results that arrive before mSettings exists are
		// dropped.
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (mSettings == null)
				return;

			if (msg.what == -1) {
			} else if (msg.what == 1) {
				// Codes 1 and 2 both store the current version and getLanguageType's code, marking
				// registration as done; -1 and 3 store nothing, so registration is retried.
				mSettings.edit().putString(EditorKey.PHONERES, versionName).commit();

				mSettings.edit().putString(EditorKey.PUSHLANGUAGE, getLanguageType(mContext)).commit();

			} else if (msg.what == 2) {
				mSettings.edit().putString(EditorKey.PHONERES, versionName).commit();

				mSettings.edit().putString(EditorKey.PUSHLANGUAGE, getLanguageType(mContext)).commit();

			} else if (msg.what == 3) {
			} else if (msg.what == 11) { // 删除推送成功
				// Code 11 marks removal as done for this version, so getLocalSetting sets
				// removePush next time.
				mSettings.edit().putString(EditorKey.REMOVEPUSH, versionName).commit();
				mSettings.edit().putString(EditorKey.PUSHLANGUAGE, getLanguageType(mContext)).commit();

			}

		}
	};
	
	/**
	 * Re-registers when the current language code differs from the one saved after the last
	 * successful registration. It can run before any SoftInfo exists, taking mContext and
	 * mSettings from the given context. Once a re-registration succeeds, PUSHLANGUAGE is updated
	 * and later calls stop re-registering.
	 */
	public static void onLanguageChange(Context context) {
		if(mContext==null)
			mContext = context;
		
		String languageType = getLanguageType(mContext);
		
		Log.d(TAG, "onLanguageChange languageType is " + languageType);
		
		if(mSettings == null){
			Log.d(TAG, "onLanguageChange settings is null");
			mSettings = context.getSharedPreferences(shareFile, Context.MODE_PRIVATE);
		}
		
		if(mSettings != null){
			String pushLanguage = mSettings.getString(EditorKey.PUSHLANGUAGE, "");
			
			Log.d(TAG, "onLanguageChange settings is not null, pushLanguage is " + pushLanguage);
			 
			if (languageType != null && !languageType.equals(pushLanguage)) {
				Log.e("", "language change and res push again");
				Thread t = new Thread("phoneInfoRes 2") {
					public void run() {
						boolean res = phoneInfoRes();
						if (!res)
							AlarmHandler.sendEmptyMessage(3);
					}
				};
				t.start();
			}
		}else{
			Log.d(TAG, "onLanguageChange settings still is null");
		}
	}
	

	/**
	 * Maps only the locale's country: CN gives "1", TW "3", RU "4", anything else "2". For example
	 * zh_TW gives "3" and en_CN gives "1". Returns null only when context is null.
	 */
	public static String getLanguageType(Context context) {
		String languageType = null;
		
		if (context != null) {
			Locale l = context.getResources().getConfiguration().locale;
			String country = l.getCountry();
			
			if (country != null) {
				if (country.equals("CN")) {
					languageType = "1";
				} else if (country.equals("TW")) {
					languageType = "3";
				} else if (country.equals("RU")) {
					languageType = "4";
				} else {
					languageType = "2";
				}
			}
		}
		
		return languageType;
	}
	
}
