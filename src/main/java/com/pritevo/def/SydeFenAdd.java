/*
 * Provides the Android screen that adds a new camera record or edits, renames and deletes an
 * existing one. Records are reached by UID, by host and port, or by DDNS ID. Form fields are
 * validated and copied into an EyeDeviceInfo from the EyeDeviceManager singleton, then saved
 * locally or, when GlobalUtil.hasLogin is set, sent to the account server through MyHttp
 * callbacks. When the channel count is left on auto, JudChannel starts getChannelrun on a worker
 * thread. That thread logs in over an EyeSocket, parses replies out of data_Buf, and reports back
 * through `handler` message 3 on success or 4 on failure or timeout. Alarm switching runs
 * alarmSetting on worker threads and answers through AlarmHandler, so fields such as selectCount,
 * deviceStr, mResult and getChannel are written off the UI thread and read on it.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.MyProgressDialog;
import com.gooclinet.adapter.ToastUtil;
import com.sydefen.comm.EyeSocket;
import com.sydefen.comm.SydeFenPack;
import com.sydefen.comm.MyHttp;
import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.OwspPacketHeader;
import com.sydefen.protocol.TLV_HEADER;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_DVSInfoRequest;
import com.sydefen.protocol.TLV_V_LoginResponse;
import com.sydefen.protocol.TLV_V_VersionInfoReponse;
import com.obvaLia.SoftInfo;
import com.umeng.analytics.MobclickAgent;
import com.video.h264.Base64;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.zxing.activity.CaptureActivity;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.file.FileManager;
import common.setting.EditorKey;
import common.util.RC4Test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The touch listener is declared but onTouch returns false, so touches are never consumed here.
 */
public class SydeFenAdd extends Activity implements View.OnTouchListener {

	/**
	 * Name of the SharedPreferences file opened in onCreate; form values and the last saved device
	 * name are written into it.
	 */
	public static String shareFile = "sharefile";
	public SharedPreferences settings;

	/**
	 * Record name passed in the "current" extra; null means a new record is being added. It is the
	 * key used for rename, delete and duplicate checks.
	 */
	String currentDName = null;
	boolean isAdding = true;

	/**
	 * Value of the "comefrom" extra, compared with GlobalUtil.fromInfo, fromLoad, frompad and 3 to
	 * decide whether Back and the back key return result 1 or simply finish.
	 */
	int comefrom = 0;
	/**
	 * Read from the "gengxin" extra inside SetDefaultValue: true fills the form from the stored
	 * record, false seeds a fresh record name. InitViews tests it only after UpdateRecord has set
	 * it.
	 */
	public boolean gengxin = true;
	/**
	 * Holds "companyId|deviceId|deviceName", either loaded from the stored record or built by
	 * OnDVSInforRequest. If it is empty outside UID mode, an alarm toggle first runs a device
	 * query to fill it.
	 */
	String deviceStr = "";
	String deviceinfoString;
	byte[] userID;
	String autoString;
	String autoIp;
	long getIp;
	int getport;
	BigInteger getIpp;
	String autoRecord;
	String autoUser;
	String autoPass;
	String ipid_ip;
	String ipid_name;
	String ipid_password;
	String ipid_port;
	String ipid_user;
	String ipid_id = "";
	private final int defaultChannel = 0;
	private EditText username;
	private EditText passworld;
	private EditText server;
	private EditText port;
	private EditText uid;
	private EditText record;
	private Button cancle;
	private Button check;

	private String[] runsDeviceName;

	/**
	 * One checkbox per entry of set_chanCountIDs; selectChannel keeps exactly one of them checked.
	 */
	private CheckBox[] channelCounts = new CheckBox[6];

	/**
	 * Single progress dialog shared by the channel query and the alarm requests. AlarmHandler
	 * nulls it after cancelling, so the next request builds a fresh one.
	 */
	private ProgressDialog zoomProgressDialog1 = null;
	private boolean getChannel = false; // 判断是否获得通道数
	/**
	 * Counts one-second timer ticks in JudChannel; reaching 30 posts a timeout failure.
	 */
	private int getChannelTime = 0;

	private Socket autoSocket;
	String getIP;
	int nRes; 
	int len, pos;
	int getPort;
	String getInfo;
	
	
	private int selectCount = 0;
	/**
	 * Parallel to selectCounts: the checkbox at index i stands for selectCounts[i] channels.
	 */
	private int[] set_chanCountIDs = { R.id.set_chanCount_auto,
			R.id.set_chanCount_1, R.id.set_chanCount_4, R.id.set_chanCount_8,
			R.id.set_chanCount_16, R.id.set_chanCount_32 };
	/**
	 * Index 0 means auto (count 0). Saving with auto selected makes the device report its channel
	 * count before the record is stored.
	 */
	private int[] selectCounts = { 0, 1, 4, 8, 16, 32 };
	
	private static final int UIDMODE = 1;   // uid addrss
	private static final int NORMODE = 2;   // ip address
	private static final int DDNSMODE = 3;  // ddns address
	/**
	 * Current address mode. It decides which layouts are shown, which fields the save button
	 * validates, and whether setValuesToDeviceInfo stores a UID or a host and port.
	 */
	private int  DEVICEMODE = UIDMODE;
	
	/**
	 * Starts equal to newVersion. It is switched to oldVersion when the device reports a version
	 * below 5.0, which makes SendUserPass use the older packet builders on the retry.
	 */
	private int Version = 1;
	private int newVersion = 1;
	private int oldVersion = 2;
	
	
	EyeSocket eyeSocket;
	RadioGroup addtypeRg;
	RadioButton nomergr;
	RadioButton uidgr;
	RadioButton ddnsgr;
	EyeDeviceInfo eyedevice;

	/**
	 * Key used with RC4Test.RC4 to encrypt the alarm request string and to decrypt its reply.
	 */
	String rc4Key = "RC4_KEY_PLACEHOLDER";
	String companyId = "";
	String deviceId = "";
	String deviceName = "";
	/**
	 * Default only; alarmSetting overwrites it from the preference EditorKey.PREF_DEVICE_ID before
	 * building a request.
	 */
	String phoneId = "0001";
	String pushType = "3";
	/**
	 * 0 when the alarm is off and 1 when it is on. The handlers re-check rgClose or rgOpen from
	 * this value after every request, because a click has already moved the radio selection.
	 */
	int alarmOpen = 0;
	String languageType = "0";

	/**
	 * Message 1 closes and message 2 opens the alarm on a worker thread, since alarmSetting does
	 * blocking HTTP. The worker posts 3 on success or 4 on failure back here, where the UI is
	 * updated.
	 */
	private Handler AlarmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				// 关闭报警
				if (zoomProgressDialog1 == null) {
					zoomProgressDialog1 = new ProgressDialog(SydeFenAdd.this);
					zoomProgressDialog1.setTitle(R.string.alarmclosing);
					zoomProgressDialog1.setCancelable(false);
					zoomProgressDialog1.show();
				}

				Thread tAlarmClosing = new Thread("Alarm Setting Closing") {
					@Override
					public void run() {
						if (alarmSetting(1)) {
							alarmOpen = 0;
							AlarmHandler.sendEmptyMessage(3);
						} else {
							AlarmHandler.sendEmptyMessage(4);
						}
					}
				};
				tAlarmClosing.start();
			} else if (msg.what == 2) {
				// 开启报警
				if (zoomProgressDialog1 == null) {
					zoomProgressDialog1 = new ProgressDialog(SydeFenAdd.this);
					zoomProgressDialog1.setTitle(R.string.alarmopening);
					zoomProgressDialog1.setCancelable(false);
					zoomProgressDialog1.show();
				}

				Thread tAlarmOpening = new Thread("Alarm Setting Opening") {
					@Override
					public void run() {
						if (alarmSetting(2)) {
							alarmOpen = 1;
							AlarmHandler.sendEmptyMessage(3);
						} else {
							AlarmHandler.sendEmptyMessage(4);
						}
					}
				};
				tAlarmOpening.start();
			} else if (msg.what == 3) {
				// 报警设置成功
				if (zoomProgressDialog1 != null)
					zoomProgressDialog1.cancel();
				zoomProgressDialog1 = null;

				// Persists the new alarmOpen into the stored record and, when logged in, also
				// pushes it to the server through editDeviceToServer.
				updateDeviceAlarm(currentDName);

				int resId = 0;
				// mResult was set by alarmSetting on the worker thread; only 2 and 4 reach this
				// success branch, so a reply containing 4 shows offalasucc.
				if (mResult == 2) {
					resId = R.string.enalasucc;
				} else {
					resId = R.string.offalasucc;
				}

				Toast.makeText(SydeFenAdd.this, resId, Toast.LENGTH_SHORT)
						.show();

				if (alarmOpen == 0)
					rgClose.setChecked(true);
				else
					rgOpen.setChecked(true);

			} else if (msg.what == 4) {
				if (zoomProgressDialog1 != null)
					zoomProgressDialog1.cancel();
				zoomProgressDialog1 = null;

				int resId = 0;
				// alarmSetting returns false for codes 1, 3 and 5 as well as -1. Code 1 is still
				// treated as "enabled", so alarmOpen becomes 1 and is stored before the message is
				// shown.
				if (mResult == -1) {
					resId = R.string.abnoerr;
				} else if (mResult == 1) {
					resId = R.string.enalasucc;
					alarmOpen = 1;
					updateDeviceAlarm(currentDName);
				} else if (mResult == 3) {
					resId = R.string.enalafail;
				} else if (mResult == 5) {
					resId = R.string.offalafail;
				} else {
					resId = R.string.abnoerr;
				}

				Toast.makeText(SydeFenAdd.this, resId, Toast.LENGTH_SHORT)
						.show();

				if (alarmOpen == 0)
					rgClose.setChecked(true);
				else
					rgOpen.setChecked(true);
			}
		}
	};

	/**
	 * Last alarm reply code, written by alarmSetting on a worker thread and read by AlarmHandler:
	 * -1 error, 1 to 5 as matched in the decrypted reply.
	 */
	int mResult = -1;

	/**
	 * UI-thread dispatcher: 0 opens the options menu, 1 and 2 report the auto lookup result, 3 is
	 * channel query success, 4 is query failure or timeout, and any other value resets to auto and
	 * validates the server and port fields.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				Log.e("", "openOptionsMenu");
				openOptionsMenu();
			} else if (msg.what == 1) {
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();
				}
				onChangeAutoStart();
				Toast.makeText(SydeFenAdd.this, R.string.autoSucc,
						Toast.LENGTH_SHORT).show();

			} else if (msg.what == 2) {
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();
				}
				isSocket = false;
				Toast.makeText(SydeFenAdd.this, R.string.autoFail,
						Toast.LENGTH_SHORT).show();

			} else if (msg.what == 3) {
				// getChannelSucc makes the success branch run once even if 3 is posted again; it
				// also makes later 4 messages, such as the timer's, only dismiss the dialog.
				if (!getChannelSucc) {
					getChannelSucc = true;
					closeSocket();
					if (getChannel) {
						if (zoomProgressDialog1 != null) {
							zoomProgressDialog1.dismiss();
						}
						getChannel = false;
						if (Locale.getDefault().getLanguage().equals("ar")) {
							String text = selectCount + ":"
									+ getResources().getText(R.string.zidongchenggong);
							Toast.makeText(SydeFenAdd.this, text,
									Toast.LENGTH_SHORT).show();
						}else{
							String text = getResources().getText(R.string.zidongchenggong)
									+ ":" + selectCount;
							Toast.makeText(SydeFenAdd.this, text,
									Toast.LENGTH_SHORT).show();
						}
						
						// Shows the reported count; a count not in selectCounts, for example 2,
						// checks the auto box but selectCount keeps 2.
						selectChannel(selectCount);
						// Mode 1 came from the save button, so the click is replayed now that
						// selectCount is non-zero and the normal save path runs. Other modes save
						// directly below.
						if (getChannelMode == 1) {
							check.performClick();
							return;
						}
						String record = SydeFenAdd.this.record.getText().toString();

						// Offline edit of an existing record, handled the same way as the save
						// button's non-login path.
						if (!isAdding) {
							if (record.equals(currentDName)) {
								updateDeviceInfo(record);
							} else {
								EyeDeviceManager deviceMgr = EyeDeviceManager
										.getInstance();
								assert (deviceMgr.isLoaded());

								EyeDeviceInfo info = deviceMgr
										.getDeviceInfo(record);
								if (info != null) {
									// 检查重复
									Toast.makeText(SydeFenAdd.this,
											R.string.jilucfu, Toast.LENGTH_SHORT)
											.show();
									return;
								}

								deviceMgr.removeDeviceInfo(currentDName);

								info = deviceMgr.createDeviceInfo(record);
								setValuesToDeviceInfo(info);

								deviceMgr.saveStore(record);
								deviceMgr.updataDeviceList();
							}

							// 记录名改变
							if (!record.equals(currentDName)) {
								// GlobalUtil.recordName keeps four record names; entries pointing
								// at the old name are moved to the new one so they still match.
								for (int i = 0; i < 4; i++) {
									if (GlobalUtil.recordName[i] != null
											&& GlobalUtil.recordName[i]
													.equals(currentDName)) {
										GlobalUtil.recordName[i] = record;
									}
								}
								FileManager.changeDeviceFileName(currentDName,
										record);
							}

							Toast.makeText(SydeFenAdd.this,
									R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT)
									.show();
							finish();

							return;
						}

						EyeDeviceManager deviceMgr = EyeDeviceManager
								.getInstance();
						assert (deviceMgr.isLoaded());

						EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
						if (info != null) {
							// 检查重复
							Toast.makeText(SydeFenAdd.this, R.string.jilucfu,
									Toast.LENGTH_SHORT).show();
						} else {
							Log.e("", "set record list");
							int myport = 100;
							if (port.getText().toString().length() != 0) {
								try {
									myport = Integer.parseInt(port.getText()
											.toString());
								} catch (Exception e) {
								}
							}
							
							info = deviceMgr.createDeviceInfo(record);
							setValuesToDeviceInfo(info);

							deviceMgr.saveStore(record);
							deviceMgr.updataDeviceList();

							// Remembers the newest record under "deviceName" in the shared
							// preferences.
							Editor editor = settings.edit();
							editor.putString("deviceName", record);
							editor.commit();

							int deviceCount = deviceMgr.size();
							SetRecordList(deviceCount - 1);

							Toast.makeText(SydeFenAdd.this,
									R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent(SydeFenAdd.this,
									ListActivity.class);

							// Result code 1 with a ListActivity intent tells the caller a record
							// was added.
							setResult(1, intent);
							finish();
						}
					}
					closeSocket();
				}

			} else if (msg.what == 4) {
				// Ignored once success has been handled, or before any socket exists; in those
				// cases only the dialog is dismissed.
				if (!getChannelSucc && eyeSocket != null) {
					// Set by onReceive when the device's version is too old. One retry runs with
					// Version already set to oldVersion, and the flag is cleared so a second
					// failure is reported normally.
					if (reGetChannel) {
						reGetChannel = false;
						JudChannel(getChannelMode);
						return;
					}

					if (getChannel) {
						if (zoomProgressDialog1 != null) {
							zoomProgressDialog1.dismiss();
						}
						getChannel = false;
						// For an alarm query the radio is reverted. alarmOpen 1 means the user was
						// trying to close the alarm, so the "close failed" message is shown.
						if (getChannelMode == 2) {
							if (alarmOpen == 1) {
								rgOpen.setChecked(true);
								Toast.makeText(SydeFenAdd.this,
										R.string.offalafail, Toast.LENGTH_SHORT)
										.show();
							} else if (alarmOpen == 0) {
								rgClose.setChecked(true);
								Toast.makeText(SydeFenAdd.this,
										R.string.enalafail, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(SydeFenAdd.this, R.string.zidongshibai,
									Toast.LENGTH_SHORT).show();
						}
						closeSocket();
					}
				} else {
					if (zoomProgressDialog1 != null) {
						zoomProgressDialog1.dismiss();
					}
				}
			} else {

				// Any other message code clears the selection to auto and reports the first server
				// or port problem found.
				isSocket = true;
				selectChannel(0);

				if (server.getText().toString().length() == 0) {
					Toast.makeText(SydeFenAdd.this, R.string.servernull,
							Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() == 0) {
					Toast.makeText(SydeFenAdd.this, R.string.portnull,
							Toast.LENGTH_SHORT).show();
				} else if (port.getText().toString().length() > 0
						&& (port.getText().toString().length() > 5
								|| Integer.parseInt(port.getText().toString()) > 65535)) {
					Toast.makeText(SydeFenAdd.this, R.string.portError,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Stores the count and checks the matching box by searching selectCounts. For example, 8 finds
	 * index 3, so only the 8-channel box is checked; an unknown count falls back to box 0.
	 */
	private void selectChannel(int count) {
		selectCount = count;
		int index = 0;
		for (; index < selectCounts.length; index++) {
			if (count == selectCounts[index])
				break;
		}

		if (index < selectCounts.length) {
			for (int i = 0; i < channelCounts.length; i++)
				channelCounts[i].setChecked(i == index);
		} else {
			for (int i = 0; i < channelCounts.length; i++)
				channelCounts[i].setChecked(i == 0);
		}
	}

	/**
	 * Makes the checkboxes act like radio buttons: the clicked id is matched in set_chanCountIDs
	 * and the count at the same index is selected.
	 */
	View.OnClickListener channelOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			for (int i = 0; i < set_chanCountIDs.length; i++) {
				if (id == set_chanCountIDs[i]) {
					selectChannel(selectCounts[i]);
					break;
				}
			}
		}
	};

	RadioGroup rg;
	RadioButton rgClose;
	RadioButton rgOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		setContentView(R.layout.goolinkadd);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// MODE_APPEND is passed as the preference mode; the same file is read and written
		// throughout the screen.
		settings = getSharedPreferences(shareFile, Context.MODE_APPEND);

		comefrom = getIntent().getIntExtra("comefrom", 0);
		// InitViews must run first, since it binds the fields and loads the stored record that the
		// following steps may overwrite.
		InitViews();

		// A UID passed in the intent replaces whatever InitViews loaded into the field.
		String UID = getIntent().getStringExtra("uid");
		if(UID != null && UID.length() > 0){
			uid.setText(UID);
		}
		
		// Without P2P support only UID mode exists, so the type choice and the IP and port rows
		// are hidden.
		if (!GlobalUtil.NEEDP2P){
			addtypeRg.setVisibility(View.GONE);
			DEVICEMODE = UIDMODE;
			findViewById(R.id.ip_layout).setVisibility(View.GONE);
			findViewById(R.id.port_layout).setVisibility(View.GONE);
			findViewById(R.id.uid_layout).setVisibility(View.VISIBLE);
		}
		  
		// The DDNS choice is hidden whenever the type group is visible.
		if(addtypeRg.getVisibility() == View.VISIBLE)
			ddnsgr.setVisibility(View.GONE);
	}

	/**
	 * Writes alarmOpen into the stored record and saves it. A missing record is skipped, so
	 * nothing is sent to the server either.
	 */
	private void updateDeviceAlarm(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		if (info != null) {
			info.setAlarmOpen(alarmOpen);

			deviceMgr.saveStore(record);
			deviceMgr.updataDeviceList();
			if (GlobalUtil.hasLogin)
				editDeviceToServer(info, info.getDeviceName());
		}
	}

	/**
	 * Blocking call; run it off the UI thread. It builds a pipe-joined request, RC4-encrypts and
	 * Base64-encodes it into the query parameter "c", posts an empty form, then decrypts the reply
	 * and maps it to mResult. It returns true only for codes 2 and 4, and false when the activity
	 * is finishing, on errors, or on a non-200 reply.
	 */
	private boolean alarmSetting(int id) {

		if (isFinishing()) {
			return false;
		}

		languageType = SoftInfo.getLanguageType(this);

		String gid = null;
		// Outside UID mode gid stays null and companyId keeps the value from deviceStr or the last
		// device-info reply.
		if (DEVICEMODE == UIDMODE) {
			gid = uid.getText().toString();
			if (eyedevice == null || eyedevice.getCompanyID() == null)
				companyId = GlobalUtil.companyId;
			else
			    companyId = eyedevice.getCompanyID();
		}
		
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, null);

		// `record` here is the name EditText field, not a record object.
		deviceName = record.getText().toString();

		String encrypted = "";
		String url = "";
		// A close request (id 1) carries four fields ending in 0. An open request (id 2) carries
		// seven fields, adding device name, push type and language and ending in 1.
		if (id == 1) {
			String str = String.format("%s|%s|%s|%s", companyId, gid,
					GlobalUtil.push_IDPrefix + "/" + phoneId, 0);
			
			encrypted = new String(Base64.encode(RC4Test
					.RC4(str.getBytes(), rc4Key)));
			url = String
					.format("http://" + GlobalUtil.pushURL + "/pd.php?c=%s", encrypted);

			Log.e("InfoActivity", "close alarm url" + url);
		} else if (id == 2) {
			String str = String.format("%s|%s|%s|%s|%s|%s|%s", companyId, gid, deviceName,
					GlobalUtil.push_IDPrefix + "/" + phoneId, pushType, languageType,
					1);
			Log.e("string=============", str);
			encrypted = new String(Base64.encode(RC4Test
					.RC4(str.getBytes(), rc4Key)));
			url = String
					.format("http://" + GlobalUtil.pushURL + "/pd.php?c=%s", encrypted);

			Log.e("InfoActivity", "open alarm url" + url);
		}

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost post = new HttpPost(url);

		HttpEntity httpEntity = null;
		HttpResponse httpResponse = null;
		String result = "";

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		try {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}

		try {
			post.setEntity(httpEntity);

			httpResponse = httpClient.execute(post);
			int resCode = httpResponse.getStatusLine()
					.getStatusCode();
			System.out.println("res1-----resCode1:" + resCode);
			if (resCode == HttpStatus.SC_OK) {

				httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					result = EntityUtils.toString(httpEntity);
					String val = new String(result.getBytes());

					String decrypted = new String(RC4Test.RC4(
							Base64.decode(val.getBytes()), rc4Key));

					// Order matters: "-1" must be tested before "1" because it contains "1". For
					// example, a reply "2" sets mResult 2 and returns true, while "1" sets mResult
					// 1 and returns false.
					if (decrypted.indexOf("-1") != -1) {
						mResult = -1;

						return false;
					} else if (decrypted.indexOf("1") != -1) {
						mResult = 1;
					} else if (decrypted.indexOf("2") != -1) {
						mResult = 2;

						return true;
					} else if (decrypted.indexOf("3") != -1) {
						mResult = 3;
					} else if (decrypted.indexOf("4") != -1) {
						mResult = 4;

						return true;
					} else if (decrypted.indexOf("5") != -1) {
						mResult = 5;
					} else {
						mResult = -1;
						return false;
					}

					return false;
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached on a non-200 status or an empty entity; mResult is left as it was.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Session tracking for the analytics agent, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() { 
		super.onPause(); 
		MobclickAgent.onPause(this);
	}


	/**
	 * When opened from the info screen it just closes; otherwise it returns result 1 so the list
	 * refreshes.
	 */
	private void Back() {
		if (comefrom == GlobalUtil.fromInfo) {
			finish();
		} else {
			Intent intent = new Intent(SydeFenAdd.this, ListActivity.class);
			setResult(1, intent);
			finish();
		}

	}

	/**
	 * Used by options item 0: saves the form to the preferences and returns result 2 with the
	 * record name in "current".
	 */
	private void Saveing() {
		RestoreValue();
		String record = this.record.getText().toString();
		Intent intent = new Intent(SydeFenAdd.this, ListActivity.class);
		intent.putExtra("current", record);
		setResult(2, intent);
		finish();
	}

	/**
	 * Finishes after an automatic lookup save, returning the looked-up record name unless opened
	 * from the info screen.
	 */
	private void Saveingauto() {
		if (comefrom == GlobalUtil.fromInfo) {
			finish();
		} else {
			Intent intent = new Intent(SydeFenAdd.this, ListActivity.class);
			intent.putExtra("current", autoRecord);
			setResult(1, intent);
			finish();
		}
	}

	/**
	 * Loads eyedevice for currentDName through createDeviceInfo. In update mode it copies the
	 * stored record into the form and sets the alarm radio and address mode; in add mode it
	 * proposes a free name and default credentials.
	 */
	private void SetDefaultValue(int chanDefault) {
		record.setText(this.currentDName);

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		eyedevice = deviceMgr.createDeviceInfo(this.currentDName);
		gengxin = getIntent().getBooleanExtra("gengxin", true);
		if (gengxin) {
			// update
			username.setText(eyedevice.getUser());
			passworld.setText(eyedevice.getPassword());
			server.setText(eyedevice.getHost());
			int myport = eyedevice.getPort();

			port.setText(Integer.toString(myport));

			uid.setText(eyedevice.getUID());

			selectChannel(eyedevice.getChanTotal());

			alarmOpen = eyedevice.getAlarmOpen();

			if (alarmOpen == 0) {
				rgClose.setChecked(true);
			} else {
				rgOpen.setChecked(true);
			}

			deviceStr = eyedevice.getDeviceInfo();
			if(deviceStr != null && !deviceStr.equals("")){
				// deviceStr has the form "company|device|name"; for example "A|B|C" sets companyId
				// to "A" and deviceId to "B".
				String[] Info = split(deviceStr, "|");
				if (Info[0] != null)
					companyId = Info[0];

				if (Info[1] != null)
					deviceId = Info[1];
			}
			
			// Records that have a UID open in UID mode; all others open in IP mode.
			if (eyedevice.getUID() != null && !eyedevice.getUID().equals(""))
				DEVICEMODE = UIDMODE;
			else
				DEVICEMODE = NORMODE;

		} else {
			// add

			int deviceSize = deviceMgr.size();
			// Finds the first free name from size+1 upward. With 3 records and CAM4 already taken,
			// the loop stops at i = 2 and proposes CAM5.
			int i = 1;
			for (;; i++) {
				EyeDeviceInfo eyedevice = deviceMgr.getDeviceInfo("CAM"
						+ (deviceSize + i));
				if (eyedevice == null) {
					break;
				}
			}
			record.setText("CAM" + (deviceSize + i));

			username.setText("admin");
			passworld.setText("123456");
		}

	}

	// 检查重复
	private boolean isContainDeviceName() {
		if (!record.getText().toString().equals(currentDName)) {
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			assert (deviceMgr.isLoaded());

			EyeDeviceInfo eyedevice = deviceMgr.getDeviceInfo(record.getText()
					.toString());
			if (eyedevice != null) {
				return true;
			}
		}

		return false;
	}

	// 检查重复
	private boolean isContainDeviceUID(String recordName) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		LinkedList<EyeDeviceInfo> deviceList = deviceMgr.findAllAtList();
		EyeDeviceInfo device;
		String UID = uid.getText().toString();
		for (int i = 0; i < deviceList.size(); i++) {
			device = deviceList.get(i);
			if (device.getUID().equals(UID)
					&& !device.getDeviceName().equals(recordName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * An empty or non-numeric port is passed as 0. The comparison of name, host and port is left
	 * to EyeDeviceManager.isSameDevice.
	 */
	private boolean isDeviceContain() {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		int portNum = 0;
		try {
			portNum = Integer.parseInt(port.getText().toString());
		} catch (Exception e) {
		}

		return deviceMgr.isSameDevice(currentDName, record.getText()
				.toString(), server.getText().toString(), portNum);
	}

	/**
	 * Switches the form between read-only and editable and swaps the edit and save buttons. In
	 * read-only mode it also wires the edit button, which refuses when the alarm is on under
	 * OVSIAlarmConfig or when runsDeviceName lists this record as playing.
	 */
	private void setEditable(boolean isEditable) {

		findViewById(R.id.record_name).setEnabled(isEditable);
		findViewById(R.id.record_name)
				.setFocusableInTouchMode(isEditable);
		findViewById(R.id.set_username).setEnabled(isEditable);
		findViewById(R.id.set_username)
				.setFocusableInTouchMode(isEditable);
		findViewById(R.id.set_passworld).setEnabled(isEditable);
		findViewById(R.id.set_passworld)
				.setFocusableInTouchMode(isEditable);
		findViewById(R.id.set_server).setEnabled(isEditable);
		findViewById(R.id.set_server)
				.setFocusableInTouchMode(isEditable);
		findViewById(R.id.set_port).setEnabled(isEditable);
		findViewById(R.id.set_port)
				.setFocusableInTouchMode(isEditable);
		findViewById(R.id.set_uid).setEnabled(isEditable);
		findViewById(R.id.set_uid).setFocusableInTouchMode(isEditable);
		if (isEditable)
			findViewById(R.id.record_name).requestFocus();

		for (int i = 0; i < set_chanCountIDs.length; i++)
			findViewById(set_chanCountIDs[i]).setEnabled(isEditable);

		if (isEditable) {
			findViewById(R.id.edite_dele).setVisibility(View.GONE);
			findViewById(R.id.save_dele).setVisibility(View.VISIBLE);
			findViewById(R.id.alarmgoup).setVisibility(View.GONE);
		} else {
			findViewById(R.id.edite_dele).setVisibility(View.VISIBLE);
			findViewById(R.id.save_dele).setVisibility(View.GONE);

			findViewById(R.id.edite_dele).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (alarmOpen == 1 && GlobalUtil.OVSIAlarmConfig) {
								Toast.makeText(SydeFenAdd.this,
										R.string.alarm_modiffail,
										Toast.LENGTH_SHORT).show();
								return;
							}

							boolean isPlaying = false;
							if (runsDeviceName != null) {
								for (int i = 0; i < runsDeviceName.length; i++) {
									if (runsDeviceName[i] != null
											&& runsDeviceName[i]
													.equals(currentDName)) {
										isPlaying = true;
										break;
									}
								}
							}

							if (isPlaying) {
								Toast.makeText(
										SydeFenAdd.this,
										getResources().getText(
												R.string.deviceplaying),
										Toast.LENGTH_SHORT).show();
							} else {
								setEditable(true);
								addDelectButton();
							}
						}
					});
		}
	}

	/**
	 * Reveals the delete button once editing starts; it asks for confirmation before deleting.
	 */
	private void addDelectButton() {
		Button delectButton = (Button) findViewById(R.id.settings_dele_btn);
		delectButton.setVisibility(View.VISIBLE);
		delectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DelectDialog(SydeFenAdd.this).show();
			}
		});
	}

	/**
	 * When logged in, deletion goes through the server and the local record is removed only in its
	 * callback. Offline, the record is removed at once and the screen goes back.
	 */
	public AlertDialog.Builder DelectDialog(Context context) {
		String msg = getResources().getText(
				R.string.sure_delete_device)
				+ currentDName + "?";

		AlertDialog.Builder d = new AlertDialog.Builder(context)
				.setTitle(msg)
				.setPositiveButton(R.string.IDS_Sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (GlobalUtil.hasLogin) {
									deleteDeviceToServer(currentDName);
								} else {
									EyeDeviceManager deviceMgr = EyeDeviceManager
											.getInstance();
									assert (deviceMgr.isLoaded());

									deviceMgr.removeDeviceInfo(currentDName);
									deviceMgr.updataDeviceList();

									Toast.makeText(
											SydeFenAdd.this,
											getResources().getText(
													R.string.deletesuccess),
											Toast.LENGTH_SHORT).show();
									Back();
								}
							}
						})
				.setNegativeButton(R.string.IDS_Dispos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		return d;
	}

	/**
	 * Reads the intent, binds the fields, and wires every listener, then loads the record through
	 * UpdateRecord and applies addMode. The text watchers are attached after `record` is bound
	 * because they read it, and before UpdateRecord so loaded values are coloured too.
	 */
	private void InitViews() {

		currentDName = getIntent().getStringExtra("current");

		// A missing "current" extra means add mode; otherwise the "isRuns" names are kept so
		// editing can be blocked while this device plays.
		isAdding = currentDName == null;

		if (!isAdding)
			runsDeviceName = getIntent().getStringArrayExtra("isRuns");

		if (isAdding) {
			((TextView) findViewById(R.id.textView1)).setText(R.string.add);
		} else {
			TextView titleText = (TextView) findViewById(R.id.textView1);
			titleText.setText(currentDName);

		}

		setEditable(currentDName == null);

		username = (EditText) findViewById(R.id.set_username);
		passworld = (EditText) findViewById(R.id.set_passworld);
		server = (EditText) findViewById(R.id.set_server);
		port = (EditText) findViewById(R.id.set_port);
		uid = (EditText) findViewById(R.id.set_uid);
		rg = (RadioGroup) findViewById(R.id.RG);
		rgClose = (RadioButton) findViewById(R.id.alarmClose);
		rgOpen = (RadioButton) findViewById(R.id.alarmOpen);
		// Does nothing if the alarm is already off. In UID mode, or when deviceStr is known, it
		// asks AlarmHandler directly. Otherwise it queries the device in mode 2 first;
		// OnDVSInforRequest then posts the toggle, but only when selectCount is non-zero.
		rgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alarmOpen == 0)
					return;

				// 改变，弹出框
				if (DEVICEMODE == UIDMODE) {
					AlarmHandler.sendEmptyMessage(1);
				} else {
					if (deviceStr != null
							&& !deviceStr.equals("")) {
						AlarmHandler.sendEmptyMessage(1);
					} else {
						if (zoomProgressDialog1 == null) {
							zoomProgressDialog1 = new ProgressDialog(
									SydeFenAdd.this);
							zoomProgressDialog1
									.setTitle(R.string.alarmclosing);
							zoomProgressDialog1.setCancelable(false);
						}

						zoomProgressDialog1.show();
						JudChannel(2);
					}
				}
			}
		});

		rgOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alarmOpen == 1)
					return;

				// 改变，弹出框
				if (DEVICEMODE == UIDMODE) {
					AlarmHandler.sendEmptyMessage(2);
				} else {
					if (deviceStr != null
							&& !deviceStr.equals("")) {
						AlarmHandler.sendEmptyMessage(2);
					} else {
						if (zoomProgressDialog1 == null) {
							zoomProgressDialog1 = new ProgressDialog(
									SydeFenAdd.this);
							zoomProgressDialog1.setTitle(R.string.alarmopening);
							zoomProgressDialog1.setCancelable(false);
						}

						zoomProgressDialog1.show();
						JudChannel(2);
					}
				}
			}
		});

		for (int i = 0; i < channelCounts.length; i++) {
			channelCounts[i] = (CheckBox) findViewById(set_chanCountIDs[i]);
			channelCounts[i].setOnClickListener(channelOnclickListener);
		}

		String[] channelList = new String[6];
		for (int i = 0; i < 6; i++) {
			if (i == 0)
				channelList[i] = getResources().getText(R.string.zidong)
						.toString();
			else if (i == 1)
				channelList[i] = "1";
			else if (i == 2)
				channelList[i] = "4";
			else if (i == 3)
				channelList[i] = "8";
			else if (i == 4)
				channelList[i] = "16";
			else if (i == 5)
				channelList[i] = "32";
		}

		// Starts on auto (0); SetDefaultValue later replaces it with the stored count when
		// editing.
		selectChannel(defaultChannel);

		record = (EditText) findViewById(R.id.record_name);

		server.addTextChangedListener(watcherAddress);
		port.addTextChangedListener(watcherPort);
		record.addTextChangedListener(watcherName);
		uid.addTextChangedListener(watcherUID);

		username.setSingleLine();
		passworld.setSingleLine();
		server.setSingleLine();
		port.setSingleLine();
		record.setSingleLine();
		uid.setSingleLine();
		passworld.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		cancle = (Button) findViewById(R.id.cancle_dele);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Back();
			}
		});

		check = (Button) findViewById(R.id.save_dele);
		// Validates the name, then the server and port (IP mode) or the UID (UID mode), and
		// rejects duplicates. With auto channels it starts a device query and returns; the success
		// handler clicks save again. It then follows one of three paths: same-name edit, rename,
		// or add, each either local or through the server when logged in.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String record = SydeFenAdd.this.record.getText().toString();
				// The spaces between the listed characters are part of the string, so a name
				// containing a space is rejected as well.
				String illegalChars = "\" \\ / : * ? < > | .";

				String UID = SydeFenAdd.this.uid.getText().toString();

				for (int i = 0; i < record.length(); i++) {
					if (illegalChars.indexOf(record.charAt(i)) >= 0) {
						Toast.makeText(SydeFenAdd.this, R.string.jiluerror,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// An empty name passes the character loop untouched and is caught here.
				if (record.length() == 0) {
					Toast.makeText(SydeFenAdd.this,
							R.string.IDS_Error_RecordNameNull,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (("" + record.toCharArray()[0]).equals(".")
						|| ("" + record.toCharArray()[record.toCharArray().length - 1])
								.equals(".")) {
					Toast.makeText(SydeFenAdd.this, R.string.jiluerror,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (server.getText().toString().length() == 0
						&& DEVICEMODE == NORMODE) {
					Toast.makeText(SydeFenAdd.this, R.string.servernull,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (port.getText().toString().length() == 0
						&& DEVICEMODE == NORMODE) {
					Toast.makeText(SydeFenAdd.this, R.string.portnull,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (port.getText().toString().length() > 0
						&& (port.getText().toString().length() > 5
								|| Integer.parseInt(port.getText().toString()) > 65535 || Integer
								.parseInt(port.getText().toString()) <= 0)
						&& DEVICEMODE == NORMODE) {
					Toast.makeText(SydeFenAdd.this, R.string.portError,
							Toast.LENGTH_SHORT).show();
					return;
				} else if ((UID == null || UID.length() <= 0)
						&& DEVICEMODE == UIDMODE){
					Toast.makeText(SydeFenAdd.this, R.string.uid_null,
							Toast.LENGTH_LONG).show();
					return;
				}

				// 检查重复
				if (isContainDeviceName()) {
					Toast.makeText(SydeFenAdd.this, R.string.jilucfu,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 检查重复
				if (isDeviceContain() && DEVICEMODE == NORMODE) {
					Toast.makeText(SydeFenAdd.this, R.string.jilucontain,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Auto selected: JudChannel(1) learns the channel count and re-clicks save on
				// success, so nothing is stored yet.
				if (selectCount == 0) {
					JudChannel(1);
					return;
				}

				if (!isAdding) {
					if (record.equals(currentDName)) {
						// 检查重复
						if (isContainDeviceUID(record) && DEVICEMODE == UIDMODE) {
							Toast.makeText(SydeFenAdd.this,
									R.string.devicesame, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						if (!GlobalUtil.hasLogin) {
							updateDeviceInfo(record);

							Toast.makeText(SydeFenAdd.this,
									R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT)
									.show();
							finish();
						} else {
							// When logged in, the form is copied into the local object and the
							// server edit is sent; the local store is saved only in the success
							// callback.
							EyeDeviceInfo info = getUpdateDeviceInfo(record);
							editDeviceToServer(info, record);
						}

					} else {
						// 检查重复
						if (isContainDeviceUID(currentDName) && DEVICEMODE == UIDMODE) {
							Toast.makeText(SydeFenAdd.this,
									R.string.devicesame, Toast.LENGTH_SHORT)
									.show();
							return;
						}

						EyeDeviceManager deviceMgr = EyeDeviceManager
								.getInstance();
						assert (deviceMgr.isLoaded());

						EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
						if (info != null) {
							// 检查重复
							Toast.makeText(SydeFenAdd.this, R.string.jilucfu,
									Toast.LENGTH_SHORT).show();
						} else {

							// Offline rename: remove the old record, create and save the new one,
							// then repoint recordName entries and rename the device's files.
							if (!GlobalUtil.hasLogin) {
								deviceMgr.removeDeviceInfo(currentDName);

								info = deviceMgr.createDeviceInfo(record);
								setValuesToDeviceInfo(info);

								deviceMgr.saveStore(record);
								deviceMgr.updataDeviceList();

								// 记录名改变
								for (int i = 0; i < 4; i++) {
									if (GlobalUtil.recordName[i] != null
											&& GlobalUtil.recordName[i]
													.equals(currentDName)) {
										GlobalUtil.recordName[i] = record;
									}
								}
								FileManager.changeDeviceFileName(currentDName,
										record);

								Toast.makeText(SydeFenAdd.this,
										R.string.IDS_SAVE_RECORD,
										Toast.LENGTH_SHORT).show();
								finish();
								return;
							}

							// Online rename keeps the server id (did) of the old record. The new
							// record is created before the server answers and is removed again by
							// the callback if the edit fails.
							String did = deviceMgr.getDeviceInfo(currentDName)
									.getDid();

							info = deviceMgr.createDeviceInfo(record);
							info.setDid(did);

							setValuesToDeviceInfo(info);

							editDeviceToServer(info, currentDName);
						}
					}
				} else {

					// 检查重复
					if (isContainDeviceUID(record) && DEVICEMODE == UIDMODE) {
						Toast.makeText(SydeFenAdd.this, R.string.devicesame,
								Toast.LENGTH_SHORT).show();
						return;
					}

					EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
					assert (deviceMgr.isLoaded());

					EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
					if (info != null) {
						// 检查重复
						Toast.makeText(SydeFenAdd.this, R.string.jilucfu,
								Toast.LENGTH_SHORT).show();
					} else {
						Log.e("", "set record list");
						int myport = 100;
						if (port.getText().toString().length() != 0) {
							try {
								myport = Integer.parseInt(port.getText()
										.toString());
							} catch (Exception e) {
							}
						}

						// Logged in: the record is created locally first and addDeviceToServer
						// removes it again if the server rejects the add.
						if (GlobalUtil.hasLogin) {
							info = deviceMgr.createDeviceInfo(record);
							setValuesToDeviceInfo(info);

							addDeviceToServer(info);

						} else {
							info = deviceMgr.createDeviceInfo(record);
							setValuesToDeviceInfo(info);

							// Overrides the port set by setValuesToDeviceInfo; in UID mode with an
							// empty port field the stored port becomes 100 instead of 0.
							info.setPort(myport);
							deviceMgr.saveStore(record);
							deviceMgr.updataDeviceList();

							Editor editor = settings.edit();
							editor.putString("deviceName", record);
							editor.commit();

							int deviceCount = deviceMgr.size();
							SetRecordList(deviceCount - 1);

							Toast.makeText(SydeFenAdd.this,
									R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent(SydeFenAdd.this,
									ListActivity.class);

							setResult(1, intent);
							finish();
						}
					}
				}

			}
		});
		
		addtypeRg = (RadioGroup)findViewById(R.id.addtype_rg);
		nomergr = (RadioButton)findViewById(R.id.norm_type);
		uidgr = (RadioButton)findViewById(R.id.uid_type);
		ddnsgr = (RadioButton)findViewById(R.id.ddns_type);
		nomergr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DEVICEMODE = NORMODE;
				findViewById(R.id.uid_layout).setVisibility(View.GONE);
				findViewById(R.id.ip_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.port_layout).setVisibility(View.VISIBLE);
			}
		});
		uidgr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DEVICEMODE = UIDMODE;
				findViewById(R.id.ip_layout).setVisibility(View.GONE);
				findViewById(R.id.port_layout).setVisibility(View.GONE);
				findViewById(R.id.uid_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.uid_text)).setText(R.string.uid_input);
				((EditText)findViewById(R.id.set_uid)).setHint(R.string.uid_input);
			}
		});
		ddnsgr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DEVICEMODE = DDNSMODE;
				findViewById(R.id.ip_layout).setVisibility(View.GONE);
				findViewById(R.id.port_layout).setVisibility(View.GONE);
				findViewById(R.id.uid_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.uid_text)).setText("ID");
				((EditText)findViewById(R.id.set_uid)).setHint("ID");
			}
		});
		
		// Must run before the addMode checks below, since it sets gengxin from the intent.
		UpdateRecord(currentDName);
		
		int addMode = getIntent().getExtras().getInt("addMode", NORMODE);
		// A new record started in NORMODE shows the type choice but defaults to UID mode.
		if(addMode == NORMODE && !gengxin){
			addtypeRg.setVisibility(View.VISIBLE);
			DEVICEMODE = UIDMODE;
			if(!GlobalUtil.NEEDP2P){
				nomergr.setVisibility(View.GONE);
				uidgr.setVisibility(View.GONE);
			}else{
				uidgr.setChecked(true);
				findViewById(R.id.textView1).setVisibility(View.GONE);
			}
		}else if(addMode == DDNSMODE && !gengxin && GlobalUtil.ZKSA){
			record.setText("vieweasyv2");
			username.setText("admin");
		}
		
		if(DEVICEMODE == UIDMODE){
			findViewById(R.id.ip_layout).setVisibility(View.GONE);
			findViewById(R.id.port_layout).setVisibility(View.GONE);
			// UID add mode opens the QR scanner at once; onActivityResult puts the scanned UID
			// into the field.
			if(addMode == UIDMODE){
				Intent intent = new Intent(SydeFenAdd.this, CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		}else if(DEVICEMODE == NORMODE){
			findViewById(R.id.uid_layout).setVisibility(View.GONE);
		}
		
		// The alarm group is shown only with OVSIAlarmConfig, a logged-in account, and a mode
		// other than IP.
		if (!GlobalUtil.OVSIAlarmConfig || !GlobalUtil.hasLogin || DEVICEMODE == NORMODE)
			findViewById(R.id.alarmgoup).setVisibility(View.GONE);
	}
		
	
	/**
	 * Set when the device reports an old version, so the next failure triggers one retry with the
	 * older login packet.
	 */
	boolean reGetChannel;
	/**
	 * 1 when the query was started by the save button, 2 when it was started by an alarm toggle.
	 */
	int getChannelMode;
	
	/**
	 * Starts a device query. It shows a wait dialog except in mode 2, where the radio listener
	 * already shows one, then runs getChannelrun on its own thread. A timer ticks every second and
	 * posts failure 4 on the 30th tick, unless getChannel has been cleared earlier and the timer
	 * cancelled.
	 */
	private void JudChannel(int getChannelMode) { 
		this.getChannelMode = getChannelMode;
		
		getChannel = true;

		if (getChannelMode != 2) {
			if (zoomProgressDialog1 != null)
				zoomProgressDialog1.dismiss();
			zoomProgressDialog1 = ProgressDialog.show(SydeFenAdd.this,
					getText(R.string.wait), getText(R.string.get_channel), true);
		}
		
		Thread tGetChannelrun = new Thread("getChannelrun") {
			@Override
			public void run() {
				// Each query starts with the single-packet login; a connection reset switches
				// newSend for one retry with the four-packet form.
				newSend = false;
				getChannelrun();
			}
		};
		tGetChannelrun.start();
		
		final Timer timer = new Timer();
		getChannelTime = 0;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!getChannel) {
					timer.cancel();
				}

				getChannelTime++;

				if (getChannelTime == 30) {
					handler.sendEmptyMessage(4);
					timer.cancel();
				}
			}
		}, 0, 1000);

	}

	/**
	 * Asks before overwriting a duplicate record; confirming rewrites it from the form through
	 * updateDeviceInfo.
	 */
	private void ShowDialog(final String record) {
		new AlertDialog.Builder(SydeFenAdd.this)
				.setMessage(R.string.IDS_DupRecord)
				.setPositiveButton(cn.vnow.common.R.string.IDS_Btn_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateDeviceInfo(record);

								Toast.makeText(SydeFenAdd.this,
										R.string.IDS_SAVE_RECORD,
										Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton(R.string.IDS_Dispos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/**
	 * Empties every form field; with stored records present it also calls SetRecordList(-1).
	 */
	private void ClearAll() {
		username.setText("");
		passworld.setText("");
		server.setText("");
		port.setText("");
		record.setText("");
		uid.setText("");

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());
		int count = deviceMgr.size();
		if (count <= 0) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, new String[] {});
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else {
			SetRecordList(-1);
		}
	}

	private void SetRecordList(int position) {
	}

	private void RestoreValue() {
		UpdateSharePreference();
	}

	/**
	 * Copies the form into the preferences. An empty or non-numeric port is stored as 100, and
	 * "uid" is always written empty.
	 */
	private void UpdateSharePreference() {
		Editor editor = settings.edit();
		editor.putString("userName", username.getText().toString());
		editor.putString("passWord", passworld.getText().toString());
		editor.putString("deviceIP", server.getText().toString());
		String server_port = port.getText().toString();
		int myport = 100;
		if (server_port.length() == 0) {
			myport = 100;
		} else {
			try {
				myport = Integer.parseInt(port.getText().toString());
			} catch (Exception e) {
			}
		}

		editor.putInt("devicePort", myport);
		editor.putInt("chanTotal", selectCount);
		editor.putString("uid", "");
		editor.commit();
	}

	/**
	 * Copies the stored record into the preferences through setToSettings, then fills the form via
	 * SetDefaultValue; a missing record gives chanDefault 0.
	 */
	private void UpdateRecord(String current) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(current);
		EyeDeviceManager.setToSettings(settings, current);

		int chanDefault = 0;
		if (info != null)
			chanDefault = info.getChanDefault();

		SetDefaultValue(chanDefault);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any socket left open by a channel query.
		closeSocket();
	}

	/**
	 * Item 0 checks the server and port and then saves to the preferences through Saveing; item 1
	 * goes back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (server.getText().toString().length() == 0) {
				Toast.makeText(SydeFenAdd.this, R.string.servernull,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (port.getText().toString().length() == 0) {
				Toast.makeText(SydeFenAdd.this, R.string.portnull,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (port.getText().toString().length() > 0
					&& (Integer.parseInt(port.getText().toString()) > 65535)) {
				Toast.makeText(SydeFenAdd.this, R.string.portError,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			Saveing();
			break;
		case 1:
			Back();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The back key returns result 1 when the screen was opened from load, pad or comefrom 3;
	 * otherwise it just finishes. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (comefrom == GlobalUtil.fromLoad
				|| comefrom == GlobalUtil.frompad) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent(SydeFenAdd.this, ListActivity.class);
				setResult(1, intent);
				finish();
				return true;
			}
		} else if (comefrom == 3) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent(SydeFenAdd.this, ListActivity.class);
				setResult(1, intent);
				finish();
				return true;
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				if (comefrom == GlobalUtil.fromInfo) {
					finish();
				} else {
					finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Little-endian encoding: 0x12345678 gives the bytes 78 56 34 12.
	 */
	private byte[] toLH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Reads b[3] first and shifts it up, so b[0] is the least significant byte, the inverse of
	 * toLH. For example {0x24,0,0,0} gives 36.
	 */
	public int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Little-endian 16-bit read: {0x90,0x1F} gives 0x1F90 = 8080. Because the result is a short,
	 * values above 32767 come back negative.
	 */
	public short bytes2short(byte[] b) {
		short mask = 0xff;
		short temp = 0;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			temp = (short) (b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}

	/**
	 * With asc true, buf[0] is the least significant byte; with asc false, it is the most
	 * significant. {1,0,0,0} gives 1 in asc order and 16777216 otherwise. A null array or one
	 * longer than 8 bytes throws IllegalArgumentException.
	 */
	public static final long getLong(byte[] buf, boolean asc) {
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length > 8) {
			throw new IllegalArgumentException("byte array size > 8 !");
		}
		long r = 0;
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				r <<= 8;
				r |= (buf[i] & 0x000000ff);
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				r <<= 8;
				r |= (buf[i] & 0x000000ff);
			}
		}

		return r;
	}

	byte[] ip = new byte[4];
	int iMessage;
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	int DVRSVRPORT = 8888;
	String DVRSVRURL1 = "www.dvr-one.example";
	String DVRSVRURL2 = "www.dvr-two.example";
	String DVRSVRURL3 = "203.0.113.10";
	public boolean change() {
		long ip4 = getIp >> 24;
		long ip3 = (byte) (getIp >> 16 & 0xFF);
		long ip2 = (byte) (getIp >> 8 & 0xFF);
		long ip1 = (byte) (getIp & 0xFF);

		autoIp = String.format("%d.%d.%d.%d", ip1, ip2, ip3, ip4);
		return true;
	}

	/**
	 * Fixed 56-byte reply read by getauto: a 4-byte message id, the IP at offset 44, and the port
	 * at offset 48.
	 */
	byte[] recv = new byte[56];

	/**
	 * Accepts only message id 36. It then extracts the IP and the little-endian port and formats
	 * autoIp through change().
	 */
	private boolean getauto() {
		boolean reSult = false;
		byte[] bytes = new byte[4];
		System.arraycopy(recv, 0, bytes, 0, 4);
		iMessage = this.bytes2int(bytes);
		if (iMessage == 36 && recv.length == 56) {
			bytes = new byte[4];
			System.arraycopy(recv, 44, bytes, 0, 4);
			ip = bytes;
			getIp = getLong(ip, true);
			bytes = new byte[2];
			System.arraycopy(recv, 48, bytes, 0, 2);
			getport = this.bytes2short(bytes);
			reSult = change();
		}
		return reSult;
	}

	public boolean autoSocket(String userid, String userName, String password) {
		String url = String
				.format("http://lookup.example/do_select.php?ipncid=%s&userid=%s&password=%s",
						userid, userName, password);

		HttpClient httpclient = new DefaultHttpClient();
		// The timeouts are set on the first client's params and then handed to the client that
		// actually sends the request.
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000); // 连接超时
		HttpConnectionParams.setSoTimeout(params, 15000); // 请求超时
		DefaultHttpClient httpClient = new DefaultHttpClient(params);

		HttpGet httpGet = new HttpGet(url);

		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet); // 发送请求

		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
			return false;
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { // 判断是否请求成功
			return false;
		}

		String info;
		try {
			info = EntityUtils.toString(httpResponse.getEntity());
			Log.e("Settings", "auto string:" + info);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		String[] infoList = split(info, ",");
		if (infoList != null && infoList.length > 2 && infoList[0] != null
				&& infoList[1] != null && !infoList[0].equals("")
				&& !infoList[1].equals("") && isNumeric(infoList[1])) {
			autoIp = infoList[0];
			getport = Integer.parseInt(infoList[1]);
			return true;
		}

		return false;
	}

	/**
	 * "\d*" also matches the empty string, so callers must rule out "" separately, as autoSocket
	 * does.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("\\d*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Sends the login. Version selects the new or old builders, and newSend selects one packet or
	 * four packets written in order. getChannelSucc is cleared first so the coming reply can be
	 * handled as a fresh success.
	 */
	private void SendUserPass() throws IOException {

		getChannelSucc = false;

		if (Version == newVersion || Version == 0) {
			if (newSend) {
				byte[][] data = EyeProtocolPacker.createUserPassPacketNewSend(
						username.getText().toString(), passworld.getText().toString(),
						new byte[] { 1 }, OWSP_StreamType.OWSP_STREAM_MAIN,
						OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				eyeSocket.write(data[0], 0, data[0].length, true);
				eyeSocket.write(data[1], 0, data[1].length, true);
				eyeSocket.write(data[2], 0, data[2].length, true);
				eyeSocket.write(data[3], 0, data[3].length, true);
			} else {
				byte[] data = EyeProtocolPacker.createUserPassPacket("",
						username.getText().toString(), passworld.getText().toString(),
						new byte[] { 1 }, OWSP_StreamType.OWSP_STREAM_MAIN,
						OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				eyeSocket.write(data, 0, data.length, true);
			}
		} else {
			if (newSend) {
				byte[][] data = EyeProtocolPacker
						.createUserPassPacketNewSendOld(
								username.getText().toString(),
								passworld.getText().toString(), (byte) 0,
								OWSP_StreamType.OWSP_STREAM_MAIN,
								OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				eyeSocket.write(data[0], 0, data[0].length, true);
				eyeSocket.write(data[1], 0, data[1].length, true);
				eyeSocket.write(data[2], 0, data[2].length, true);
				eyeSocket.write(data[3], 0, data[3].length, true);
			} else {
				byte[] data = EyeProtocolPacker
						.createUserPassPacketOld("", username.getText().toString(),
								passworld.getText().toString(), (byte) 0, m_sequence);
				eyeSocket.write(data, 0, data.length, true);
			}
		}
	}

	/**
	 * Guards the parse loop in OnReceiveDataPackage; message 2 sets it false to stop further
	 * parsing.
	 */
	private boolean isSocket = true;

	/**
	 * Appends a chunk to data_Buf and parses whole packets until none is complete. If the chunk
	 * would run past MAXSIZE*30 bytes, the unread tail is moved to the front first. For example,
	 * with write index 307000, read index 306900 and a 1448-byte chunk, the 100 unread bytes move
	 * to 0 and writing continues at 100.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		if (m_DataBufWriteIndex + iLength > MAXSIZE * 30) {
			int unread = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(this.data_Buf, m_DataBufReadIndex, data_Buf, 0,
					unread);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += unread;
		}

		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;

		while (onReceive() && isSocket) {
		}
	}

	/**
	 * Only logs whether the login result is 1; the query continues either way and waits for the
	 * device-info reply.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}

		if (loginRespond.result == 1) {
			Log.e("", "Login success");
		} else {
			Log.e("", "Login Fail");
		}
	}

	/**
	 * Decodes the device-info reply. Each identity field is cut at its first NUL character and
	 * joined into deviceStr. During a channel query (selectCount 0) it posts 3 if the count is
	 * positive and 4 otherwise. Otherwise it stores deviceStr in eyedevice, closes the socket and,
	 * for an alarm query, asks AlarmHandler for the opposite of the current alarmOpen.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {
		TLV_V_DVSInfoRequest dvsinfo = null;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}

		companyId = new String(dvsinfo.companyIdentity);// 企业身份信息
		deviceId = new String(dvsinfo.equipmentIdentity);// 设备唯一标识
		String deviceName = new String(dvsinfo.equipmentName); // 设备名称
		
		if (companyId != null)
			System.out.println("companyId" + companyId); 
		
		if (deviceId != null)
			System.out.println("deviceId" + deviceId); 
		
		if (deviceName != null)
			System.out.println("deviceName" + deviceName); 

		int index = companyId.indexOf(0);
		if (index != -1) {
			companyId = companyId.substring(0, index);
		}

		index = deviceId.indexOf(0);
		if (index != -1) {
			deviceId = deviceId.substring(0, index);
		}

		index = deviceName.indexOf(0);
		if (index != -1) {
			deviceName = deviceName.substring(0, index);
		}

		deviceStr = companyId + "|" + deviceId + "|" + deviceName;

		if (selectCount == 0) {
			selectCount = dvsinfo.channleNumber;
			if (selectCount > 0) {
				handler.sendEmptyMessage(3);
			} else {
				handler.sendEmptyMessage(4);
			}
			Log.e("", "m_iTotalCount:" + selectCount);
		} else {
			if (eyedevice != null) {
				eyedevice.setDeviceInfo(deviceStr);

				EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
				assert (deviceMgr.isLoaded());
				deviceMgr.saveStore(eyedevice.getDeviceName());
				deviceMgr.updataDeviceList();
			}

			closeSocket();

			if (getChannelMode == 2) {
				if (alarmOpen == 0) {
					AlarmHandler.sendEmptyMessage(2);
				} else {
					AlarmHandler.sendEmptyMessage(1);
				}
			}
		}
	}

	/**
	 * Parses one packet: an 8-byte header whose packet_length includes 4 header bytes, followed by
	 * TLVs each with a 4-byte header and tlv_len body. For example, packet_length 40 with TLVs of
	 * 20 and 8 bytes needs 44 buffered bytes; iLeft drops 36→12→0 and the read index moves 24+12+8
	 * = 44. It returns false when data is incomplete or after device info is handled, which ends
	 * the loop.
	 */
	private boolean onReceive() {
		if (m_DataBufReadIndex == m_DataBufWriteIndex) {
			return false;
		}

		if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE) {
			return false;
		}

		OwspPacketHeader head;
		try {
			head = OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);
		} catch (IOException e) {
			return false;
		}
		if (m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE
				+ head.packet_length - 4) {

			int iLeft = head.packet_length - 4;
			while (iLeft > TVLHEADERSIZE) {
				TLV_HEADER header;
				try {
					// The read index has already moved past the earlier TLVs, so the fixed
					// +OWSPACKETSIZE offset lands on the next TLV header.
					header = TLV_HEADER.deserialize(data_Buf,
							m_DataBufReadIndex + OWSPACKETSIZE);
				} catch (IOException e) {
					return false;
				}

				switch (header.tlv_type) {
				case TLV_T_Command.TLV_T_LOGIN_ANSWER: {
					// Login Respond
					OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
							+ TVLHEADERSIZE);
					break;
				}
				case TLV_T_Command.TLV_T_DVS_INFO_REQUEST:
				case 71: {
					OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE
							+ TVLHEADERSIZE);
					System.out.println("返回通道");
					// Parsing stops here without advancing the read index, because
					// OnDVSInforRequest has already finished the query.
					return false;
				}
				case TLV_T_Command.TLV_T_VERSION_INFO_REQUEST:
				case TLV_T_Command.TLV_T_VERSION_INFO_ANSWER: {
					Log.e("VERSION", "Response");
					int ver = OnVersionInfoResponse(m_DataBufReadIndex
							+ OWSPACKETSIZE + TVLHEADERSIZE);// 返回版本号
					// An old device version flags a retry and switches to the older login format;
					// the retry runs when the failure message 4 arrives.
					if (ver == -1) {
						reGetChannel = true;
						Version = oldVersion;
					}
					break;
				}
				default: {

					break;
				}
				}

				iLeft = iLeft - TVLHEADERSIZE - header.tlv_len;
				m_DataBufReadIndex = m_DataBufReadIndex + TVLHEADERSIZE
						+ header.tlv_len;
			}

			m_DataBufReadIndex = m_DataBufReadIndex + OWSPACKETSIZE;
			return true;
		}
		return false;
	}

	/**
	 * Byte sizes of a TLV header and of the packet header used by onReceive.
	 */
	int TVLHEADERSIZE = 4;
	int OWSPACKETSIZE = 8;
	private int m_sequence = 1;
	/**
	 * Set false by SendUserPass and true by the first success message, so duplicate results are
	 * ignored.
	 */
	boolean getChannelSucc = false;

	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	private final int MAXSIZE = 1024 * 10;
	/**
	 * Receive buffer of MAXSIZE*30 = 307200 bytes, filled by OnReceiveDataPackage and consumed by
	 * onReceive through the two indexes.
	 */
	private byte[] data_Buf = new byte[MAXSIZE * 30];
	public byte[] tempBuf;
	boolean isLoginErr = false;

	/**
	 * Compares major*10+minor against 50 while the new format is in use: 4.9 gives 49 and returns
	 * -1, asking for an old-format retry; 5.0 gives 50 and returns 0.
	 */
	public int OnVersionInfoResponse(int iReadBeforeIndex) {
		TLV_V_VersionInfoReponse versionRes = null;
		try {
			versionRes = TLV_V_VersionInfoReponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.e("versionMajor:", versionRes.versionMajor + "");
		Log.e("versionMinor:", versionRes.versionMinor + "");

		if (versionRes.versionMajor * 10 + versionRes.versionMinor < 50
				&& Version == newVersion) {
			return -1;
		}
		return 0;
	}

	boolean newSend;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Runs on a worker thread. It clears the buffer indexes and connects a throwaway EyeDeviceInfo
	 * by UID or by host and port. It then sends the login and reads 1448-byte chunks until
	 * getChannel is cleared or a read returns 0 or less. Failures post 4, sometimes more than
	 * once; once getChannel is false the handler ignores the repeats.
	 */
	public void getChannelrun() {
		getChannel = true;
		boolean errHappen = false;

		isLoginErr = false;
		try {

			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			
			EyeDeviceInfo deviceInfo = new EyeDeviceInfo();
			deviceInfo.setHost(server.getText().toString());
			
			int portNum = 0;
			try {
				portNum = Integer.parseInt(port.getText().toString());
			} catch (Exception e) {
			}
			deviceInfo.setPort(portNum);
			SydeFenPack.NetMode netMode = null;
			// In UID mode the socket is connected with a null net mode and 0; other modes use the
			// plain connect.
			if(DEVICEMODE == UIDMODE){
				deviceInfo.setUID(uid.getText().toString());
				eyeSocket = new EyeSocket(deviceInfo);
				eyeSocket.setReceiveBufferSize(4096);
				boolean succ = eyeSocket.connect(netMode, 0);
				if(!succ){
					handler.sendEmptyMessage(4);
					return;
				}
				
			}else{
				eyeSocket = new EyeSocket(deviceInfo);
				eyeSocket.setReceiveBufferSize(4096);
				boolean succ = eyeSocket.connect();
				if(!succ){
					handler.sendEmptyMessage(4);
					return;
				}
			}
			
			SendUserPass();

			tempBuf = new byte[1448];
			while (getChannel) {
				int readLength = eyeSocket.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:" + readLength);
				if (readLength > 0) {
					OnReceiveDataPackage(tempBuf, readLength);
				} else {
					Log.e("", "data = -1");
					handler.sendEmptyMessage(4);
					break;
				}
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			errHappen = true;
			handler.sendEmptyMessage(4);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "io ex:" + e.getMessage());
			errHappen = true;

			// A peer reset switches newSend. The first reset turns it on and retries recursively
			// with the four-packet login; a second reset turns it off and ends the retries.
			if (e.getMessage() != null
					&& e.getMessage().toString()
							.endsWith("Connection reset by peer")) {
				newSend = !newSend;

				if (newSend) {
					closeSocket();
					getChannelrun();
				}
			}

			handler.sendEmptyMessage(4);
		} catch (Exception e) {
			errHappen = true;

			handler.sendEmptyMessage(4);
		}

		if (errHappen) {
			handler.sendEmptyMessage(4);
			Log.e("", "errHappen");
		}
	}

	public void closeSocket() {
		if (eyeSocket != null)
			eyeSocket.close(true);
	}

	public int getIp() {
		nRes = ConnectServer(server.getText().toString(),
				Integer.parseInt(port.getText().toString()));
		if (nRes != 0) {
			return normal_method();
		}

		// 查看是否能跳转
		int idex = server.getText().toString().indexOf(".");
		if (idex == -1) {
			return normal_method();
		}
		
		try {
			 String URL = "";
				
			 BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(autoSocket.getOutputStream(), "UTF8"));
			 wr.write("GET / HTTP/1.1\r\n");  
			 wr.write("Accept: */*\r\nAccept-Language: zh-cn\r\nUser-Agent: Mozilla/4.0\r\n");
			 wr.write(String.format("Host: %s:%d\r\n\r\n", server.getText().toString(),
						Integer.parseInt(port.getText().toString())));
			 wr.flush();
	
	
			 BufferedReader rd = new BufferedReader(new InputStreamReader(autoSocket.getInputStream()));
			 String line = null;
			
			 while ( true )
			 {
			   line = rd.readLine();
			   if ( line == null )
			     break;
			   if ( URL.length() > 1024 )
			     break;
			
			   URL = URL + line;
			   if ( URL.indexOf("Location:") != -1 )
			     break;
			 }
			 wr.close();
			 rd.close();
			
			 System.out.println("URL" + URL);
			 getInfo = URL;
		} catch (IOException e) {
			return normal_method();
		}
		
		int pos = getInfo.indexOf("Location:");
		if (pos != -1) {
			getInfo = getInfo.substring(pos);
		} else {
			return normal_method();
		}

		int len = getInfo.length();
		if (len > 0) {
			pos = getInfo.indexOf("//");
			if (pos != -1) {
				getInfo = getInfo.substring(pos + 2);

				len = getInfo.length();
				if (len > 0) {
					pos = getInfo.indexOf(":");
					if (pos != -1) {
						getIP = getInfo.substring(0, pos);
						String Port = getInfo.substring(pos + 1);
						if (Port != null) {
							getPort = Integer.parseInt(Port);
						} else {
							getPort = Integer.parseInt(port.getText().toString());
						}
					} else {
						getIP = getInfo;
						getPort = Integer.parseInt(port.getText().toString());
					}
				} else {
					return normal_method();
				}
			} else {
				return normal_method();
			}
		} else {
			return normal_method();
		}
		return 0;
	}

	/**
	 * Resolves the typed host only to check that it exists; on success getIP and getPort are the
	 * typed values unchanged, and -1 is returned if resolution fails.
	 */
	public int normal_method() {
		try {
			 InetAddress address = InetAddress.getByName(server.getText().toString());
			 String addString = address.toString();
			 if (addString != null) {
				 getIP = server.getText().toString();
				 getPort = Integer.parseInt(port.getText().toString());
			     return 0;
			 } else {
			       return -1;
			 }
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Opens autoSocket with a 20-second connect timeout, keep-alive and a 10-second read timeout.
	 * It returns 0 on success and -1 if the host is unknown or the connect fails.
	 */
	public int ConnectServer(String host, int serverPort)
	{
		try {
			InetAddress address = InetAddress.getByName(host);
			 String addString = address.toString();
			 if (addString != null) {
			     autoSocket = new Socket();
					try {
						autoSocket.connect(new InetSocketAddress(host, serverPort), 20000);
						autoSocket.setKeepAlive(true);
						autoSocket.setSoTimeout(10000);
						return 0;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
			 }
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public void huiYangetChannle() {
	}

	/**
	 * Saves the auto-looked-up record under autoRecord: an existing record is updated in place.
	 * Otherwise, when coming from the info screen with a new name, the old record's references and
	 * files are moved and the old record removed before the new one is created. The screen then
	 * finishes through Saveingauto.
	 */
	public void onChangeAutoStart() {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(autoRecord);
		if (info != null) {
			updateAutoIdDeviceInfo(autoRecord);
		} else {

			if (comefrom == GlobalUtil.fromInfo) {
				if (!autoRecord.equals(currentDName)) {
					for (int i = 0; i < 4; i++) {
						if (GlobalUtil.recordName[i] != null
								&& GlobalUtil.recordName[i]
										.equals(currentDName)) {
							GlobalUtil.recordName[i] = autoRecord;
						}
					}
					FileManager.changeDeviceFileName(currentDName, autoRecord);

					deviceMgr.removeDeviceInfo(currentDName);
				}
			}

			info = deviceMgr.createDeviceInfo(autoRecord);
			setValuesToAutoIdDeviceInfo(info);

			deviceMgr.saveStore(autoRecord);
			deviceMgr.updataDeviceList();
		}

		Saveingauto();
	}

	/**
	 * Copies the form into info and clears version and verification. UID mode stores the UID with
	 * an empty host and port 0; IP and DDNS modes store the host and port (0 if unparsable) with
	 * an empty UID. The caller must save the store afterwards.
	 */
	private EyeDeviceInfo setValuesToDeviceInfo(EyeDeviceInfo info) {
		if (info == null)
			return null;

		String user = username.getText().toString();
		String pass = passworld.getText().toString();

		// The largest selectable count, 32, fits in a byte.
		byte chanTotal = (byte) selectCount;

		info.setUser(user);
		info.setPassword(pass);

		info.setChanTotal(chanTotal);
		info.setVeri(0);
		info.setVersion(0);
		
		info.setDeviceInfo(deviceStr);
		
		if(DEVICEMODE == UIDMODE){
			info.setUID(uid.getText().toString());
			info.setHost("");
			info.setPort(0);
		}else{
			String host = server.getText().toString();
			int portNum = 0;
			try {
				portNum = Integer.parseInt(port.getText().toString());
			} catch (Exception e) {
			}
			info.setHost(host);
			info.setPort(portNum);
			info.setUID("");
		}

		return info;
	}

	/**
	 * Copies the auto lookup results into info with the channel total reset to 0; it does not
	 * save.
	 */
	private EyeDeviceInfo setValuesToAutoIdDeviceInfo(EyeDeviceInfo info) {
		if (info == null)
			return null;

		info.setUser(autoUser);

		info.setPassword(autoPass);

		info.setHost(autoIp);
		info.setPort(getport);

		info.setChanTotal((byte) 0);
		info.setVeri(0);

		return info;
	}

	@SuppressWarnings("unused")
	private void getValuesFromDeviceInfo(String record, EyeDeviceInfo info) {

		if (info != null) {
			Editor editor = settings.edit();
			editor.putString("deviceName", record);
			editor.putString("userName", info.getUser());
			editor.putString("passWord", info.getPassword());
			editor.putString("deviceIP", info.getHost());
			editor.putInt("devicePort", info.getPort());
			editor.putInt("chanTotal", info.getChanTotal());
			editor.putString("uid", info.getUID());
			editor.commit();
		}
	}

	/**
	 * Refreshes the record from the form (creating it if absent), then saves and refreshes the
	 * device list.
	 */
	private void updateDeviceInfo(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		getUpdateDeviceInfo(record);
		deviceMgr.saveStore(record);
		deviceMgr.updataDeviceList();

	}

	/**
	 * Returns the named record filled from the form, creating it if absent; it does not save.
	 */
	private EyeDeviceInfo getUpdateDeviceInfo(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		if (info == null) {
			info = deviceMgr.createDeviceInfo(record);
		}
		setValuesToDeviceInfo(info);

		return info;
	}

	/**
	 * The caller has already checked that the record exists before this overwrites it with the
	 * auto lookup values.
	 */
	private void updateAutoIdDeviceInfo(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		setValuesToAutoIdDeviceInfo(info);
		deviceMgr.saveStore(record);
		deviceMgr.updataDeviceList();
	}

	/**
	 * Splits on a literal separator rather than a regex and keeps empty fields: "a||b|" on "|"
	 * gives ["a","","b",""]. A null string or null separator returns null.
	 */
	public static String[] split(String s, String separator) {
		if (s == null || separator == null)
			return null;

		ArrayList<String> l = new ArrayList<String>();
		int index;

		while (true) {
			index = s.indexOf(separator);
			if (index == -1) {
				l.add(s);
				break;
			}
			l.add(s.substring(0, index));
			s = s.substring(index + separator.length());
		}

		return l.toArray(new String[] {});
	}

	@SuppressWarnings("unused")
	private boolean checkIpAddress(String ip) {
		if (ip == null || ip.length() == 0)
			return false;

		boolean isCorrectIP = true;
		String[] secs = ip.split("\\.");

		try {
			if (secs != null && secs.length == 4) {
				for (String sec : secs) {
					Log.d("Settings.java", sec);
					int val = Integer.valueOf(sec);
					if (val < 0 || val > 255) {
						isCorrectIP = false;
						break;
					}
				}
			} else {
				isCorrectIP = false;
			}
		} catch (NumberFormatException nfe) {
			isCorrectIP = false;
		}

		return isCorrectIP;
	}

	/**
	 * Handles the scanner result for any request code. Cancelling the scan closes the whole add
	 * screen; result 1 puts the returned "UID" into the field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_CANCELED){
			Log.e("SydeFenAdd", "onActivityResult resultCode 0");
			finish();
		}else if(resultCode == 1) {
			String UID = data.getStringExtra("UID");
			if(UID != null && UID.length() >= 0){
				uid.setText(UID);
			}
		}
	}

	
	
	/**
	 * Posts the new record as encrypted JSON to "/devadd.php". UID mode sends the UID with gidtype
	 * 1; IP mode sends "host:port" with gidtype 2. The return value is always false; the real
	 * outcome arrives in the callback, which keeps the locally created record only for "re" 1 or
	 * 6, storing the returned did and comid.
	 */
	private boolean addDeviceToServer(final EyeDeviceInfo device){
		
		MyProgressDialog.initMyProgressDialog(this,
				getResources().getString(R.string.wait),
				getResources().getString(R.string.add), false, false, null, true);
		MyHttp.MyHttpCallBack myHttpCallBack = new MyHttp.MyHttpCallBack() {
			
			@Override
			public void onGetHttpResult(String result) {
				MyProgressDialog.dismiss();
				String s = MyHttp.decryptionByRC4Base64(result);
				if (null == s) {
					EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
					ToastUtil.showToast(getApplicationContext(),
							R.string.toast_add_fail);
				}else {
					if (s.trim().length() < 1) {
						EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
						ToastUtil.showToast(getApplicationContext(),
								R.string.toast_add_fail);
					}else {
						String[] keys = { "re", "devid", "comid" };
						String[] re_data = MyHttp.parseJSON(s, keys);
						// A missing "re" value counts as 0, which is treated as failure.
						int re = Integer.valueOf((re_data[0].equals("") ? "0" : re_data[0]));
						if (re != 1 && re != 6) {
							EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
							ToastUtil.showToast(getApplicationContext(),
									R.string.toast_add_fail);
						} else {
							device.setDid(re_data[1]);
							device.setCompanyID(re_data[2]);
							
							EyeDeviceManager deviceMgr = EyeDeviceManager
									.getInstance();
							deviceMgr.saveStore(device.getDeviceName());
							deviceMgr.updataDeviceList();

							Editor editor = settings.edit();
							editor.putString("deviceName", device.getDeviceName());
							editor.commit();


							ToastUtil.showToast(getApplicationContext(),
									R.string.IDS_SAVE_RECORD);
							Intent intent = new Intent(SydeFenAdd.this,
									ListActivity.class);
							setResult(1, intent);
							finish();
						}
					}
				}
			}
		};
		String[] keys = { "ua", "dev", "dname", "duser", "dpwd", "dchanums",
				"gwflag", "pushflag", "gidtype" };
		String gidFlag = "1";
		String devno = device.getUID();
		if(DEVICEMODE == NORMODE){
			gidFlag = "2";
			devno = device.getHost() + ":" + device.getPort();
		}
		Log.d("SydefenAdd", devno);
		String[] values = {EditorKey.USERACCOUNT, 
				devno, device.getDeviceName(), device.getUser(), device.getPassword(), "1",
				"0", "0", gidFlag};
		String json = MyHttp.gen_json_string(keys, values);
		String msg = MyHttp.encryption(json);
		MyHttp myHttp = new MyHttp(myHttpCallBack, GlobalUtil.userURL, "/devadd.php", msg);
		myHttp.startPost();
		return false;
		
		
		
	}
	
	/**
	 * Posts the edited record to "/devedit.php". A channel total of 0 is sent as "1", and pushflag
	 * carries alarmOpen. On success recordName entries are moved to the new name and, if renamed,
	 * the old record is replaced and its files renamed before the screen finishes; this includes
	 * edits made by an alarm toggle. On failure a renamed record is removed again.
	 */
	private boolean editDeviceToServer(final EyeDeviceInfo device, final String oldRecord){
		MyProgressDialog.initMyProgressDialog(this,
				getResources().getString(R.string.wait),
				getResources().getString(R.string.bianji), false, false, null, true);
		MyHttp.MyHttpCallBack myHttpCallBack = new MyHttp.MyHttpCallBack() {
			
			@Override
			public void onGetHttpResult(String result) {
				MyProgressDialog.dismiss();
				String s = MyHttp.decryptionByRC4Base64(result);
				if (null == s) {
					if(!device.getDeviceName().equals(oldRecord))
						EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
					ToastUtil.showToast(getApplicationContext(),
							R.string.toast_edit_fail);
				}else {
					if (s.trim().length() < 1) {
						if(!device.getDeviceName().equals(oldRecord))
							EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
						ToastUtil.showToast(getApplicationContext(),
								R.string.toast_edit_fail);
					}else {
						String[] keys = { "re" };
						String[] re_data = MyHttp.parseJSON(s, keys);
						int re = Integer.valueOf((re_data[0].equals("") ? "0" : re_data[0]));
						if (re != 1) {
							if(!device.getDeviceName().equals(oldRecord))
								EyeDeviceManager.getInstance().removeDeviceInfo(device.getDeviceName());
							ToastUtil.showToast(getApplicationContext(),
									R.string.toast_edit_fail);
						} else {
							for (int i = 0; i < 4; i++) {
								if (GlobalUtil.recordName[i] != null
										&& GlobalUtil.recordName[i]
												.equals(currentDName)) {
									GlobalUtil.recordName[i] = device.getDeviceName();
								}
							}
							
							String recordName = device.getDeviceName();
							if (!recordName.equals(currentDName)) {
								
								EyeDeviceManager deviceMgr = EyeDeviceManager
										.getInstance();
								deviceMgr.removeDeviceInfo(currentDName);

								EyeDeviceInfo info = deviceMgr
										.createDeviceInfo(recordName);

								setValuesToDeviceInfo(info);
								FileManager.changeDeviceFileName(currentDName,
										recordName);
								deviceMgr.saveStore(info.getDeviceName());
							} else {
								EyeDeviceManager.getInstance().saveStore(recordName);
							}

							
							ToastUtil.showToast(getApplicationContext(),
									R.string.IDS_SAVE_RECORD);
							finish();
						}
						
						// The device list is refreshed after every decrypted non-blank reply,
						// whether the edit succeeded or not.
						EyeDeviceManager deviceMgr = EyeDeviceManager
								.getInstance();
						deviceMgr.updataDeviceList();
					}
				}
			}
		};
		String[] keys = { "ua", "did", "dname", "duser", "dpwd", "dchanums",
				"pushflag", "shareflag", "talkflag", "voiceflag", "recflag", "gwflag" };
		String[] values = {EditorKey.USERACCOUNT, device.getDid(),
				device.getDeviceName(), device.getUser(), device.getPassword(), device.getChanTotal() == 0 ? "1" : device.getChanTotal() + "",
				device.getAlarmOpen() + "", "0", "0", "0", "0", "0"};
		String json = MyHttp.gen_json_string(keys, values);
		String msg = MyHttp.encryption(json);
		MyHttp myHttp = new MyHttp(myHttpCallBack, GlobalUtil.userURL, "/devedit.php", msg);
		myHttp.startPost();
		return false;
	}
	
	/**
	 * Looks up the record before posting "/devdel.php" with the UID, or "host:port" in IP mode.
	 * Only a reply "re" of "1" removes currentDName locally and goes back.
	 */
	private boolean deleteDeviceToServer(final String record){
		MyProgressDialog.initMyProgressDialog(this,
				getResources().getString(R.string.wait),
				getResources().getString(R.string.IDS_DELETE), false, false, null, true);
		EyeDeviceManager deviceMgr = EyeDeviceManager
				.getInstance();
		assert (deviceMgr.isLoaded());
		final EyeDeviceInfo device = deviceMgr
				.getDeviceInfo(record);
		MyHttp.MyHttpCallBack myHttpCallBack = new MyHttp.MyHttpCallBack() {
			
			@Override
			public void onGetHttpResult(String result) {
				MyProgressDialog.dismiss();
				String s = MyHttp.decryptionByRC4Base64(result);
				if (null == s) {
					ToastUtil.showToast(getApplicationContext(),
							R.string.toast_delete_fail);
				}else {
					if (s.trim().length() < 1) {
						ToastUtil.showToast(getApplicationContext(),
								R.string.toast_delete_fail);
					}else {
						String[] keys = { "re" };
						String[] re_data = MyHttp.parseJSON(s, keys);
						if (re_data[0].equals("1")) {
							EyeDeviceManager deviceMgr = EyeDeviceManager
									.getInstance();
							assert (deviceMgr.isLoaded());

							deviceMgr.removeDeviceInfo(currentDName);
							deviceMgr.updataDeviceList();

							ToastUtil.showToast(getApplicationContext(),
									R.string.deletesuccess);
							Back();
						} else {
							ToastUtil.showToast(getApplicationContext(),
									R.string.toast_delete_fail);
						}
					}
				}
			}
		};
		String[] keys = { "ua", "devno", "dtype" };
		
		
		String devno = device.getUID();
		if(DEVICEMODE == NORMODE){
			devno = device.getHost() + ":" + device.getPort();
		}
		
		String[] values = {EditorKey.USERACCOUNT, 
				devno, "1"};
		String json = MyHttp.gen_json_string(keys, values);
		String msg = MyHttp.encryption(json);
		MyHttp myHttp = new MyHttp(myHttpCallBack, GlobalUtil.userURL, "/devdel.php", msg);
		myHttp.startPost();
		return false;
	}
	
	/**
	 * Turns the name red while it collides with another record's name.
	 */
	private TextWatcher watcherName = new TextWatcher() {  
 
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	if(isContainDeviceName())  
    	          record.setTextColor(Color.RED);  
    	       else  
    	          record.setTextColor(Color.BLACK);  
        }  
          
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
        }  
          
        public void afterTextChanged(Editable s) {  
        }  
    }; 
    
    /**
     * Turns the UID red while another record already uses it.
     */
    private TextWatcher watcherUID = new TextWatcher() {  
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	if(isContainDeviceUID(record.getText().toString()))  
        		uid.setTextColor(Color.RED);  
	       else  
	    	   uid.setTextColor(Color.BLACK); 
        }  
          
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
        }  
          
        public void afterTextChanged(Editable s) {  
        }  
    };  
    
    /**
     * Turns the server and port red while isDeviceContain reports a matching record; watcherPort
     * applies the same check to port edits.
     */
    private TextWatcher watcherAddress = new TextWatcher() {  
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	if(isDeviceContain()){
	          server.setTextColor(Color.RED);
	          port.setTextColor(Color.RED);
        	}else{
        		server.setTextColor(Color.BLACK);
        		port.setTextColor(Color.BLACK);
        	}
        }  
          
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
        }  
          
        public void afterTextChanged(Editable s) {  
        }  
    };  
    
    private TextWatcher watcherPort = new TextWatcher() {  
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	if(isDeviceContain()){
  	          server.setTextColor(Color.RED);
  	          port.setTextColor(Color.RED);
          	}else{
          		server.setTextColor(Color.BLACK);
          		port.setTextColor(Color.BLACK);
          	}
        }  
          
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
        }  
          
        public void afterTextChanged(Editable s) {  
        }  
    };  
    
}
