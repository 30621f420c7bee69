/*
 * Drives the sign-in screen: it restores the saved account, password and remember flag from the
 * private preferences file, then either signs in automatically, starts WeChat authorization, or
 * waits for the user. login and loginWithWx build a key/value JSON request, encrypt it and post it
 * through MyHttp, and the reply comes back in onGetHttpResult or an inline callback that decrypts
 * it and reads a result code. On codes 1 or 5 the device list in the reply replaces the
 * EyeDeviceManager contents through loadAccountInfo and initDeviceInfo. Code 5 also posts the
 * device push registration, and then the activity starts PushService and MainActivity and
 * finishes. The static EditorKey.USERID, EditorKey.USERACCOUNT and GlobalUtil.hasLogin carry the
 * signed-in state to the rest of the program.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.MyDialog;
import com.gooclinet.adapter.MyProgressDialog;
import com.gooclinet.adapter.ToastUtil;
import com.sydefen.comm.MyHttp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the MyHttp callback for the plain account sign-in. Only
 * posts built with this activity as callback reach onGetHttpResult; the first-install cancel, push
 * and WeChat requests use their own inline callbacks.
 */
public class LoginActivity extends Activity implements View.OnClickListener,	MyHttp.MyHttpCallBack 
{
	private static final String TAG = "LoginActivity";
	/**
	 * WeChat API handle, registered in onCreate and used by getAuthFromWx to check the installed
	 * app and send the authorization request.
	 */
	IWXAPI api;
	private EditText accountEdit,passWordEdit;
	private Button  cancelbutton,loginButton;
	private TextView regButton;
	private SharedPreferences settings;
	/**
	 * Name of the private preferences file holding the saved login fields, the first-install flag
	 * and the device id that every request builder reads.
	 */
	private String shareFile = "sharefile" ;
	private boolean isFromLogout = false; // 登录页面是否为从登出界面跳回
	/**
	 * Starts from the saved value and is refreshed from the checkbox only after a successful
	 * sign-in, in saveAccountMsgLocal.
	 */
	private boolean isRember = false; // 是否保存密码
	/**
	 * Reloaded from PREF_DEVICE_ID before every request and sent as the push token; it is an empty
	 * string when no id has been stored.
	 */
	private String phoneId ;
	
	/**
	 * Restores the saved credentials, wires the views and picks one of three start paths: a
	 * kicked-out notice, an automatic WeChat sign-in from intent extras, or an automatic account
	 * sign-in.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		settings = getSharedPreferences(shareFile, MODE_PRIVATE) ;
		isRember	= settings.getBoolean(EditorKey.LOGINREMBER, false) ;
		String account	= settings.getString(EditorKey.LOGINACCOUNT, "") ;
		String password	= settings.getString(EditorKey.LOGINPASSWORD, "") ;
		String userID = settings.getString(EditorKey.LOGINID, "") ;
		// Publishes the stored account and user id globally before any sign-in, so the last known
		// identity is visible even if this launch never signs in.
		EditorKey.USERACCOUNT = account ;
		EditorKey.USERID = userID ;
		// The logout extra blocks the automatic sign-in below and makes the back-key confirmation
		// also call MainActivity.exitApp.
		isFromLogout = getIntent().getBooleanExtra("logout", false);
		
		/**
		 * 微信接口应用初始化
		 */
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		boolean result = api.registerApp("YOUR_WECHAT_APP_ID");
		Log.d(TAG, "register app result = " + result);
		
		setContentView(R.layout.login);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		accountEdit = (EditText) findViewById(R.id.editText1);
		passWordEdit = (EditText) findViewById(R.id.editText2);
		accountEdit.setSingleLine();
		passWordEdit.setSingleLine();
		passWordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginButton = (Button) findViewById(R.id.btn_login);
		regButton = (TextView) findViewById(R.id.btn_reg_user);
		findViewById(R.id.btn_forget_pwd).setOnClickListener(this);
		findViewById(R.id.cbx_remember_pwd).setOnClickListener(this);
		findViewById(R.id.btn_local_login).setOnClickListener(this);
		loginButton.setOnClickListener(this);
		regButton.setOnClickListener(this);
		// The watcher is attached before the setText call below, so restoring the account fires it
		// once and, when remembering is on, fills in the saved password.
		accountEdit.addTextChangedListener(textWatcher);
		
		accountEdit.setText(account);
		((CheckBox)findViewById(R.id.cbx_remember_pwd)).setChecked(isRember);
		
		findViewById(R.id.btn_reg_wx).setOnClickListener(this);
		
		// With remembering off the password field stays empty, which also stops the automatic
		// sign-in further down.
		if (isRember && password != null) {
			passWordEdit.setText(password);
		}
		
		String tag = getIntent().getStringExtra("tag");
		if (tag != null && tag.equals("kickedout"))
		{
			String errTip = getResources().getString(R.string.kicked_out);
			MyDialog.initMyDialogBy1Buttoon(this, "", errTip, false, getResources().getString(R.string.IDS_Sure));
		}
		else
		{				
			String from = getIntent().getStringExtra("from");
			if (from != null && from.equals("wechat"))
			{
				// 自动登录微信
				String auth_result = getIntent().getStringExtra("auth_result");
				// A result of five characters or fewer is treated as carrying no authorization
				// data, so no request is sent.
				if (auth_result != null && auth_result.length() > 5)
				{					
					loginWithWx(auth_result, "1", getIntent().getStringExtra("openid"));
					// Dropping auth_result means a later read of this intent finds no data and
					// sends no second WeChat request.
					getIntent().removeExtra("auth_result");
					getIntent().removeExtra("wechat");
				}
			}
			else
			{
				// 自动登录
				if ( passWordEdit.getText().toString().length()>0 && accountEdit.getText().toString().length()>0)
				{
					if ( !userID.equals("") && !isFromLogout)
					{
						login("3"); // 自动使用账号默认账户连接
					}				
				}
			}
		}	
	}
	
	protected void onResume() 
	{
		super.onResume();

	}

	/**
	 * Routes clicks by object identity for the views kept as fields and by view id for the rest.
	 */
	public void onClick(View v) 
	{
		if (v == cancelbutton) 
		{
		}
		else if (v == loginButton)
		{
			login("1"); // 正式登陆
		}
		else if (v == regButton) 
		{
			Intent intent = new Intent(this, RegisActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == R.id.btn_forget_pwd)
		{
			startIntent(GetPasswordActivity.class);
		}
		else if (v.getId() == R.id.btn_reg_wx) 
		{
			getAuthFromWx();
		}
		else if (v.getId() == R.id.btn_local_login) 
		{
			/*不登录直接进入*/
			GlobalUtil.hasLogin = false;
			// Offline entry clears the sign-in flag and closes the shared device manager before
			// binding it to the application context, then replaces this screen with MainActivity.
			EyeDeviceManager deviceManager = EyeDeviceManager.getInstance();
			deviceManager.close();
			deviceManager.setContext(getApplicationContext());
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			
			finish();
		}
	}
	
	/**
	 * 向微信发起授权请求
	 */
	private void getAuthFromWx()
	{
		// Stops with a toast if WeChat is missing or too old for this API. The authorization
		// answer is not received in this method; onCreate handles the from=wechat extras that
		// carry it.
		if (!api.isWXAppInstalled()) 
		{
			ToastUtil.showToast(getApplicationContext(), R.string.toast_not_install_wx);
			return;
		}
		if (!api.isWXAppSupportAPI()) 
		{
			ToastUtil.showToast(getApplicationContext(), R.string.toast_not_support_wx);
			return;
		}
		
		final SendAuth.Req req = new SendAuth.Req();
		// Requests user-info scope; the state string comes back unchanged with the authorization
		// response.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_neye";
		boolean result = api.sendReq(req);
		Log.d(TAG, "send req result = " + result);		
	}

	private void startIntent( Class dest )
	{
		Intent intent = new Intent( this , dest ) ;
		startActivity(intent) ;
	}
	
	/**
	 * Builds the sign-in request from the two fields and posts it to /sign.php, with this activity
	 * as the callback. flag is 1 for a button press and 3 for automatic sign-ins and retries.
	 */
	private void login( String flag )
	{
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, "");
		String account = accountEdit.getText().toString();
		String password = passWordEdit.getText().toString();
		String token = phoneId ;
		String pLang = getResources().getString(R.string.push_language);
		String pType = "3";
		// stoken is the account with one random digit from 0 to 9 appended; for example, account
		// user1 with Math.random() returning 0.37 gives user13.
		String tempid = account + (int)(Math.random() * 10) ;
		
		// keys and values are paired by position, so both arrays must keep the same order and
		// length.
		String[] keys = new String[]{ "ua" , "up" , "token" , "plang" , "ptype" , "stoken" , "ugps" , "flag" };
		String[] values = new String[]{account , password , token , pLang , pType , tempid , "" , flag };
		final String temp = MyHttp.gen_json_string(keys, values);
		// Encrypted once here and reused inside the first-install callback below, which is why it
		// is final.
		final String postinfo = MyHttp.encryption(temp);
		
		// On the first install, a /cancel.php post carrying only the token goes out first, and the
		// sign-in is sent from its callback. The flag is cleared only after that reply, so an
		// interrupted first attempt repeats the cancel next time.
		final boolean firstInstall = settings.getBoolean(EditorKey.FIRSTINSTALL, true);
		if (!firstInstall) 
		{
			MyHttp myHttp = new MyHttp(this, GlobalUtil.userURL, "/sign.php", postinfo);
			MyProgressDialog.initMyProgressDialog(this, getResources().getString(R.string.wait), getResources().getString(R.string.loging), false, false, null, true);
			myHttp.startPost();
		}
		else 
		{
			keys = new String[]{"token"};
			values = new String[]{token};
			String canelpostinfo = MyHttp.gen_json_string(keys, values);
			canelpostinfo = MyHttp.encryption(canelpostinfo);
			/**
			 * 异步请求响应完成后调用登陆
			 */
			MyHttp.MyHttpCallBack logoutCallBack = new MyHttp.MyHttpCallBack()
			{
				@Override
				public void onGetHttpResult(String result) 
				{
					// This second post uses the activity as its callback, so its reply reaches
					// onGetHttpResult just as on the direct path; the cancel reply itself is not
					// inspected.
					MyHttp myHttp = new MyHttp(LoginActivity.this, GlobalUtil.userURL, "/sign.php", postinfo);
					myHttp.startPost();
					settings.edit().putBoolean(EditorKey.FIRSTINSTALL, false).commit();
				}	
			};
			MyHttp myHttp = new MyHttp(logoutCallBack, GlobalUtil.userURL, "/cancel.php", canelpostinfo);
			MyProgressDialog.initMyProgressDialog(this, getResources().getString(R.string.wait), getResources().getString(R.string.loging), false, false, null, true);
			myHttp.startPost();
		}
	}
	
	//登录返回结果
	@Override
	public void onGetHttpResult(String result) 
	{
		// A null or blank reply counts as a failed sign-in and only dismisses the progress dialog
		// and shows a toast.
		if (null == result) 
		{
			MyProgressDialog.dismiss();
			ToastUtil.showToast(getApplicationContext(), R.string.login_fail);
        }
        else if (result.trim().length() < 1)
        {
        	MyProgressDialog.dismiss();
        	ToastUtil.showToast(getApplicationContext(), R.string.login_fail);
        }
        else
        {
        	// The reply is decrypted, then re, dlist and clist are read by position into
        	// resolve[0..2]; re is the result code that picks the branch.
        	result = MyHttp.decryptionByRC4Base64(result) ;  
        	String[] resolve = MyHttp.parseJSON(result, new String[]{"re", "dlist", "clist"});
	    	try {
	    		// Codes 1 and 5 both mean success; 5 also pushes the local device list to the push
	    		// server.
	    		if (resolve[0] != null && ( resolve[0].equals("1") || resolve[0].equals("5")) ) 
        		{
	    			GlobalUtil.hasLogin = true ;
        			// A parse error in the device list jumps to the catch below, which reports
        			// failure and starts no activity.
        			loadAccountInfo(resolve);
        			if( resolve[0].equals("5") )
        				devicesPushRegister();
        			
        			saveAccountMsgLocal() ;
        			
        			// Storing a non-empty LOGINID here is what lets onCreate sign in automatically
        			// on a later launch.
        			settings.edit().putString(EditorKey.LOGINID, resolve[1]).commit();
        			
        			MyProgressDialog.dismiss();
        			EditorKey.USERID = resolve[1] ;
        			EditorKey.USERACCOUNT = accountEdit.getText().toString();
        			Log.e("" , "login use ID:" + EditorKey.USERID) ;
        			
        			// With remembering off, the password field is cleared once the account has
        			// been saved.
        			if (!isRember) {
        				passWordEdit.setText("");
        			}
        			
        			startService(new Intent(this, PushService.class));
        			
        			Intent intent = new Intent(this, MainActivity.class);
        			startActivity(intent);
        			finish();
        		}
	    		else
        		{
	    			MyProgressDialog.dismiss();
	    			String errTip = getResources().getString(R.string.login_fail);
	    			// A missing code is mapped to 3, which shows the parameter-error message.
	    			if(resolve[0] == null)
	    				resolve[0] = "3";
	    			if (resolve[0].equals("-1"))
	    			{
	    				errTip = getResources().getString(R.string.com_err);
	            	}
	            	else if (resolve[0].equals("2"))
	            	{
	            		errTip = getResources().getString(R.string.login_fail)+":"+getResources().getString(R.string.id_password_err);
	            	}
	            	else if (resolve[0].equals("3"))
	            	{
	            		errTip = getResources().getString(R.string.par_err);
	            	}
	            	else if (resolve[0].equals("4")) 
	            	{
	            		// Code 4 retries at once with flag 3 and shows no dialog; the progress
	            		// dialog was already dismissed above, and every further 4 repeats the
	            		// retry.
	            		login("3"); // 自动使用账号默认账户连接
	            		return ;
					}

	            	MyDialog.initMyDialogBy1Buttoon(this, "", errTip, false, getResources().getString(R.string.IDS_Sure));
	        	}
	    	}catch (Exception e) 
	        {
				e.printStackTrace();
				MyProgressDialog.dismiss();
				String errTip = getResources().getString(R.string.login_fail);
				MyDialog.initMyDialogBy1Buttoon(this, "", errTip, false, getResources().getString(R.string.IDS_Sure));
	        }
        }
	}

	
	/**
	 * Runs only after a successful sign-in, so a change to the remember checkbox takes effect only
	 * then. The account is always stored; the password is stored when remembering and removed
	 * otherwise, and each edit commits separately.
	 */
	private void saveAccountMsgLocal()
    {
		isRember	= ((CheckBox)findViewById(R.id.cbx_remember_pwd)).isChecked() ;
		settings.edit().putBoolean(EditorKey.LOGINREMBER, isRember).commit();
		settings.edit().putString(EditorKey.LOGINACCOUNT, accountEdit.getText().toString()).commit();
		
		if (isRember) {
			settings.edit().putString(EditorKey.LOGINPASSWORD, passWordEdit.getText().toString()).commit();
		}else {
			settings.edit().remove(EditorKey.LOGINPASSWORD).commit();
		}
    }
	
	/**
	 * Builds a JSON array with comid, devno, devname and a flag from getAlarmOpen for each known
	 * device with a non-empty UID. Null entries, empty UIDs and devices whose getters throw are
	 * skipped, and null is returned instead of an empty array when nothing qualifies.
	 */
	private String getDevicesPushInfos()
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();        
		
		LinkedList<EyeDeviceInfo> deviceList = deviceMgr.findAllAtList();
		int DevSize = deviceList.size();
		int i=0;
		EyeDeviceInfo device = null;
		StringBuilder stringBuilder = new StringBuilder();
		JSONArray dlist = new JSONArray();
		for ( ; i<DevSize; i++) 
		{
			device = deviceList.get(i);
			if(null == device)
			{
				Log.e(TAG, "getDevicesPushInfos Device null");
				continue;
			}
			String uidStr = null;
			try 
			{
				uidStr = device.getUID();
		   		
		   		if (uidStr == null || uidStr.equals("")) continue ;
		   		
		   		JSONObject deviceJson = new JSONObject();
		   		deviceJson.put("comid", device.getCompanyID()); //comid
		   		deviceJson.put("devno", device.getUID()); //devno
		   		deviceJson.put("devname", device.getDeviceName()); //devname
		   		deviceJson.put("flag", String.valueOf(device.getAlarmOpen())); //flag
		   		
		   		dlist.put(deviceJson) ;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
		
		if (dlist.length() < 1) return null ;
		
		return dlist.toString();
	}
	
	
	/**
	 * Posts the token, language, type 3, an empty pem and the device array to /pda_mao.php, and
	 * does nothing when no device qualifies.
	 */
	private void devicesPushRegister()
	{
		String devicePushInfo = getDevicesPushInfos();
		if(devicePushInfo == null || devicePushInfo.length()<1)
			return;
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, "");
		String 	deviceToken = phoneId;
		String  pLang = getResources().getString(R.string.push_language);
		String 	pType = "3";
		String 	pem = "";
		
		
		String[] keys = new String[] {"token", "plang", "ptype", "pem"};
		String[] values = new String[] {deviceToken, pLang, pType, pem };
		Log.d(TAG, "push info = " + devicePushInfo);
		String postinfo = MyHttp.gen_json_string(keys, values);
		try 
		{
			// The flat object from gen_json_string is parsed again so that dlist can be added as a
			// real JSON array rather than a quoted string.
			JSONObject object = new JSONObject(postinfo);
			object.put("dlist", new JSONArray(devicePushInfo));
			postinfo = object.toString();
				
			// Unlike the sign-in requests, this one uses the RC4 variant with an explicit key, and
			// the reply is decrypted with the same key.
			postinfo = MyHttp.encryptionByRC4("SydefenPushIdo", postinfo);
		    MyHttp.MyHttpCallBack devicesPushCallBack = new MyHttp.MyHttpCallBack() 
			{
				@Override
				public void onGetHttpResult(String result) 
				{
					if (null == result) {
						ToastUtil.showToast(getApplicationContext(), R.string.login_fail);
		            }
	                else 
	                {
	                	if (result.trim().length() < 1) {
	                		ToastUtil.showToast(getApplicationContext(), R.string.login_fail);
	                	}
	                	else 
	                	{
	                		final Activity context = LoginActivity.this;
	                		try 
	                		{
								// A decryption failure is swallowed, and the raw reply is then
								// parsed as it is.
								result = MyHttp.decryptionByRC4("SydefenPushIdo", result) ;
							} catch (Exception e) {}
		                	String[] resolve = MyHttp.parseJSON(result, new String[] {"re"});
		                	Log.i(TAG,"devicesPushRegister resolve " + resolve[0]);
		                    if (resolve == null || ( resolve != null && resolve[0] != null && !resolve[0].equals("1")) ) 
		                    {
		                    	MyProgressDialog.dismiss();
		                    	String errTip = context.getResources().getString(R.string.login_fail);
		                    
		                    	if (resolve[0].equals("-1"))
		                    	{
		                    		errTip = context.getResources().getString(R.string.com_err);
		                    	}
		                    	else if (resolve[0].equals("2"))
		                    	{
		                    		errTip = context.getResources().getString(R.string.login_fail)+":"+context.getResources().getString(R.string.id_password_err);
		                    	}
		                    	else if (resolve[0].equals("3"))
		                    	{
		                    		errTip = context.getResources().getString(R.string.par_err);
		                    	}
		                    	else
		                    	{
		                    		errTip = "Other Error "+resolve[0];
		                    	}
		                    	System.out.println("/pda.php:re:"+resolve[0]);
		                	}
		                }
					}	
				}
			};
			// The sign-in flow does not wait for this reply; the caller starts MainActivity right
			// after the post is issued.
			MyHttp http = new MyHttp(devicesPushCallBack, GlobalUtil.pushURL, "/pda_mao.php", postinfo);
			http.startPost();
		} 
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
	} 
	/**
	 * Empties the device manager with removeAll(0) and refills it from the dlist string in
	 * resolve[1]. An empty string, the text "null" or an empty array leaves the manager empty,
	 * each parsed device is persisted by name through saveStore, and JSON errors propagate to the
	 * caller's catch.
	 */
	private void loadAccountInfo(String[] resolve) throws Exception
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.setContext(this.getApplicationContext());
		deviceMgr.removeAll(0);
		
		JSONArray jsonArray = null;
		EyeDeviceInfo device = null;
		int N = 0;
		String deviceName = null;
		
        String dlistJson = resolve[1]; //设备列表
        if ( dlistJson != null && !dlistJson.equals("") && !dlistJson.equals("null")) 
        {
        	jsonArray = new JSONArray(dlistJson);
			N = jsonArray.length();
			if (N < 1)  return ;
			
			for(int i=0; i<N; i++)
        	{
				device = this.initDeviceInfo(jsonArray.getJSONObject(i));
		   		if(device!=null)
		   		{
		   			deviceName = device.getDeviceName();
		   			deviceMgr.saveStore(deviceName);
		   		}
        	}
        }
	}
	
	private EyeDeviceInfo initDeviceInfo(JSONObject jsonObj)
	{
		EyeDeviceInfo device = null;				
		if (jsonObj != null) 
		{		
			String deviceName = null;
			EyeDeviceManager deviceManager = EyeDeviceManager.getInstance();
			deviceName = jsonObj.optString("devname");
			if (deviceName != null) 
			{			
				device = deviceManager.getDeviceInfo(deviceName);	
				if(null == device)
					device = deviceManager.createDeviceInfo(deviceName);			
				device.setDid(jsonObj.optString("did"));
				String gidFlag = jsonObj.optString("gidtype");
				if(gidFlag != null && gidFlag.equals("2"))							
				{					
					String[] ipNport = jsonObj.optString("devno").split(":");
					// A devno without exactly one colon leaves the host and port unchanged.
					if (2 == ipNport.length) {
						device.setHost(ipNport[0]);
						device.setPort(Integer.valueOf(ipNport[1]));
					}
				}
				else 
				{
					device.setUID(jsonObj.optString("devno"));
				}
				device.setUser(jsonObj.optString("devuser"));				
				device.setPassword(jsonObj.optString("devpwd"));
				String chanTotal = jsonObj.optString("chanums");
				// Blank chanums and pushflag default to 0. A non-numeric or out-of-range value,
				// such as 300 for a Byte, throws NumberFormatException up through loadAccountInfo
				// to its caller's catch.
				chanTotal = chanTotal.trim().length() == 0 ? "0" : chanTotal;
				device.setChanTotal(Byte.valueOf(chanTotal));
				String alarmCount = jsonObj.optString("pushflag");
				alarmCount = alarmCount.trim().length() == 0 ? "0" : alarmCount;
				device.setAlarmCount(Integer.valueOf(alarmCount));
				device.setCompanyID(jsonObj.optString("comid"));
			}
		} 
		return device;
	}
	
	/**
	 * While remembering is on, typing the saved account back restores its saved password and any
	 * other text clears the field. It reads the preferences rather than the isRember field, so
	 * ticking the checkbox without signing in changes nothing here.
	 */
	private TextWatcher textWatcher = new TextWatcher() 
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			Log.d("TAG", "onTextChanged--------------->");
			boolean isRember	= settings.getBoolean(EditorKey.LOGINREMBER, false) ;
			if (isRember) 
			{
				String account	= settings.getString(EditorKey.LOGINACCOUNT, "") ;
				String password	= settings.getString(EditorKey.LOGINPASSWORD, "") ;

				if (s.toString().equals(account)) 
				{
					passWordEdit.setText(password);
				}
				else 
				{
					passWordEdit.setText("");
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("TAG", "beforeTextChanged--------------->");
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.d("TAG", "afterTextChanged--------------->");
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks for confirmation instead of leaving. OK finishes this screen and, when it was
		// reached from logout, also calls MainActivity.exitApp; the other button only closes the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			new AlertDialog.Builder(LoginActivity.this)
			.setTitle(R.string.IDS_Out)
			.setPositiveButton(cn.vnow.common.R.string.IDS_Btn_OK,new DialogInterface.OnClickListener()  {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isFromLogout) {
						MainActivity.exitApp();
					}
					finish();
				}
			}
					)
					.setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}})
						.show();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// When a child started with request code 1 returns result 1 and both a saved account and a
		// saved password exist, signs in automatically with flag 3; otherwise nothing is sent.
		if (requestCode == 1 && resultCode == 1) {
			String account = settings.getString(EditorKey.LOGINACCOUNT, "") ;
			String password = settings.getString(EditorKey.LOGINPASSWORD, "") ;
			if (account.equals("") || password.equals("")) 
			{
				MyDialog.OnMyDialogCallBack callBack = new MyDialog.OnMyDialogCallBack()
				{
					
					@Override
					public void OnButtonClick(int clickId) 
					{
					}
				};
				
			}
			else {
				login("3"); // 自动使用账号默认账户连接
			}
		}
	}
	
	/**
	 * 微信登录
	 * @param auth_result
	 * @param flag
	 * @param openid
	 */
	private void loginWithWx(final String auth_result, String flag ,final String openid)
	{
		// Signs in with the WeChat authorization JSON nested under userinfo and posts to
		// /sign3.php. stoken is the openid plus one random digit, and no account or password is
		// sent.
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, "");
		String token = phoneId ;
		String pLang = getResources().getString(R.string.push_language);
		String pType = "3";
		String stoken = openid + String.valueOf((int)(Math.random() * 10));
		String[] keys = new String[]{ "token" , "plang" , "ptype" , "stoken" , "ugps" , "flag"};
		String[] values = new String[]{ token , pLang , pType , stoken , "" , flag };
		
		String postinfo = MyHttp.gen_json_string(keys, values);
		JSONObject object = null;
		try 
		{
			object = new JSONObject(postinfo);
			// auth_result must parse as a JSON object; if it does not, the exception leaves object
			// null and postinfo as the flat request without userinfo.
			object.put("userinfo", new JSONObject(auth_result));			
		
			
			postinfo = object.toString();
			Log.d(TAG, postinfo);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		if (object == null) 
		{
			ToastUtil.showToast(getApplicationContext(), R.string.login_fail);
		}
		
		postinfo = MyHttp.encryption(postinfo);
		MyHttp.MyHttpCallBack callBack = new MyHttp.MyHttpCallBack() 
		{			
			@Override
			public void onGetHttpResult(String result) 
			{
				result = MyHttp.decryptionByRC4Base64(result) ;  
	        	// Reads ua as a fourth field, besides the three fields the account sign-in uses.
	        	String[] resolve = MyHttp.parseJSON(result, new String[]{"re", "dlist", "clist" , "ua"});
		    	try 
		    	{
		    		if (resolve[0] != null && ( resolve[0].equals("1") || resolve[0].equals("5")) ) 
	        		{
		    			// A returned ua longer than one character replaces the global account
		    			// name. Unlike the account path, nothing is written to the preferences on
		    			// this success.
		    			if( resolve[3] != null && resolve[3].trim().length() > 1 )
		    			{
		    				// 设置用户账号
		    				EditorKey.USERACCOUNT = resolve[3] ;
		    			}
		    				
		    			GlobalUtil.hasLogin = true ;
	        			loadAccountInfo(resolve);
	        			if( resolve[0].equals("5") ) devicesPushRegister();	        			
	        			
	        			startService(new Intent(getApplicationContext(), PushService.class));
	        			
	        			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
	        			startActivity(intent);
	        			finish();
	        		}
		    		else
	        		{
		    			MyProgressDialog.dismiss();
		    			String errTip = getResources().getString(R.string.login_fail);
		    			if(resolve[0] == null)
		    				resolve[0] = "3";
		    			if (resolve[0].equals("-1"))
		    			{
		    				errTip = getResources().getString(R.string.com_err);
		            	}
		            	else if (resolve[0].equals("2"))
		            	{
		            		errTip = getResources().getString(R.string.login_fail)+":"+getResources().getString(R.string.id_password_err);
		            	}
		            	else if (resolve[0].equals("3"))
		            	{
		            		errTip = getResources().getString(R.string.par_err);
		            	}
		            	else if (resolve[0].equals("4")) 
		            	{
		            		// Code 4 retries with flag 3 and reads the openid again from the
		            		// intent extras.
		            		loginWithWx(auth_result, "3", getIntent().getStringExtra("openid")); // 自动使用账号默认账户连接
		            		return ;
						}

		            	MyDialog.initMyDialogBy1Buttoon(LoginActivity.this, "", errTip, false, getResources().getString(R.string.IDS_Sure));
		        	}
		    	}catch (Exception e) 
		        {
					e.printStackTrace();
					MyProgressDialog.dismiss();
					String errTip = getResources().getString(R.string.login_fail);
					MyDialog.initMyDialogBy1Buttoon(LoginActivity.this, "", errTip, false, getResources().getString(R.string.IDS_Sure));
		        }
			}
		};
		MyHttp http = new MyHttp(callBack, GlobalUtil.userURL, "/sign3.php", postinfo);
		http.startPost();
	}
}
