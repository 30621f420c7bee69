/*
 * Shows the app's software settings as four spinners, for the number of video windows, image
 * restoration, receive mode and a home/outer choice, and saves them whenever the screen pauses.
 * initValues loads five booleans and the window count from SoftSettingDB. prepare selects the
 * spinners from those values, SpinnerSelectedListener updates the fields as the user picks, and
 * onPause writes everything back. When logged in, a logout button posts the account to quit.php
 * and, on success, returns to the login screen.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.SoftSettingDB;
import com.gooclinet.adapter.ToastUtil;
import com.sydefen.comm.MyHttp;
import com.umeng.analytics.MobclickAgent;
import com.video.h264.GlobalUtil;

import common.setting.EditorKey;

public class SoftSetting extends Activity implements View.OnClickListener
{

	Spinner spinner1;
	Spinner spinner2;
	Spinner spinner3;
	Spinner spinner4;

	/**
	 * 是否启动全屏
	 */
	boolean screenSetting;
	/**
	 * 接收模式
	 */
	boolean receiveSetting;
	/**
	 * autoSetting, like screenSetting, has no spinner, so it is only loaded and saved back
	 * unchanged.
	 */
	boolean autoSetting;
	boolean homeSetting;
	/**
	 * 是否开启图像还原效果
	 */
	boolean original;

	/**
	 * Number of video windows, which is 1, 4, 9 or 16 when set from spinner1. It stays 1 until
	 * getValues replaces it with the stored count.
	 */
	private int mViewNum = 1;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView( R.layout.softsetting  );
		prepare();
	}

	private void prepare()
	{
		// 取值
		initValues();
		
		// Without OVSIUSEMODE the play-mode row is hidden, and the receive-mode row takes the
		// bottom-of-list background in its place.
		if (!GlobalUtil.OVSIUSEMODE) {
			findViewById(R.id.softsetting_playmode).setVisibility(View.GONE);
			findViewById(R.id.softsetting_receivemodel).setBackgroundResource(R.drawable.blog_bg_list_below);
		}
		spinner1 = (Spinner) findViewById( R.id.spinner1 );
		spinner2 = (Spinner) findViewById( R.id.spinner2 );
		spinner3 = (Spinner) findViewById( R.id.spinner3 );
		spinner4 = (Spinner) findViewById( R.id.spinner4 );
		// The window counts are the squares of 1 to 4, so list position i holds (i+1)² windows.
		ArrayAdapter<String> winNumAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, new String[] { "1", "4", "9", "16" } );
		// 图像还原设定
		ArrayAdapter<String> picRecoverAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, new String[] { getResources().getString(R.string.video_original), getResources().getString(R.string.clean_covered) } );
		ArrayAdapter<String> receiveModeAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, new String[] { getResources().getString(R.string.realtime),getResources().getString(R.string.quality)} );
		ArrayAdapter<String> homeListAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, new String[] { getResources().getString(R.string.home), getResources().getString(R.string.outer) } );
		winNumAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		picRecoverAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		receiveModeAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		homeListAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spinner1.setAdapter( winNumAdapter );
		spinner2.setAdapter( picRecoverAdapter );
		spinner3.setAdapter( receiveModeAdapter );
		spinner4.setAdapter( homeListAdapter );
		// The stored count is mapped back to a position by square root. For example, 9 gives √9 −
		// 1 = 2, the third item. A count that is not a perfect square is truncated, so 5 gives
		// position 1.
		spinner1.setSelection( (int)(Math.sqrt(mViewNum)-1) );
		// For the three two-item spinners, true selects position 0 and false position 1. The
		// listener maps the choice back the same way.
		spinner2.setSelection( original ? 0 : 1 );
		spinner3.setSelection( receiveSetting ? 0 : 1 );
		spinner4.setSelection( homeSetting ? 0 : 1 );
		spinner1.setOnItemSelectedListener( new SpinnerSelectedListener() );
		spinner2.setOnItemSelectedListener( new SpinnerSelectedListener() );
		spinner3.setOnItemSelectedListener( new SpinnerSelectedListener() );
		spinner4.setOnItemSelectedListener( new SpinnerSelectedListener() );

		//分割退出
		if(!GlobalUtil.hasLogin){
			// The logout row appears only when GlobalUtil.hasLogin is set, and only then is its
			// button connected to onClick.
			findViewById(R.id.softsetting_logout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.softsetting_logout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_logout).setOnClickListener(this);
		}
		
	}
	
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * One listener class serves all four spinners and tells them apart by comparing the
	 * AdapterView with each field. It only changes fields, and nothing is stored until onPause.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{

		@Override
		public void onItemSelected( AdapterView<?> av, View v, int index, long id )
		{
			if(av == spinner1){
				// For example, index 2 gives (2+1)² = 9 windows.
				mViewNum = (int) Math.pow(index + 1, 2);
				
			}else 
			if(av == spinner2)
		{
				if (index == 0) {
					original = true;
				} else {
					original = false;
				}
			}else 
			if(av == spinner3)
			{
				if (index == 0) {
					receiveSetting = true;
				} else {
					receiveSetting = false;
				}
			}else
				if(av == spinner4)
			{
				if (index == 0) {
					homeSetting = true;
				} else {
					homeSetting = false;
				}
			}
		}

		@Override
		public void onNothingSelected( AdapterView<?> parent )
		{

		}
	}

	private void initValues()
	{
		getValues();
	}
	
	private void getValues(){
		// The array positions are fixed: 0 screen, 1 receive, 2 auto, 3 home, 4 original.
		// saveValues writes them in the same order, so both must change together.
		boolean[] values = SoftSettingDB.getParam_System();
		screenSetting = values[0];
		receiveSetting = values[1];
		autoSetting = values[2];
		homeSetting = values[3];
		original = values[4];
		mViewNum = SoftSettingDB.getViewNums();
	}
	private void saveValues(){
		
		SoftSettingDB.saveParam_System(
				new boolean[]{screenSetting,
						receiveSetting,
						autoSetting,
						homeSetting,
						original,
				});
		SoftSettingDB.saveViewNums(mViewNum);
		
	}

	protected void onPause()
	{
		// Settings are saved before the superclass pause and on every pause, not only when leaving
		// the screen.
		saveValues();
		super.onPause();
		 MobclickAgent.onPause(this);
	}

	/**
	 * Extra set to true on the login intent after a successful logout.
	 */
	public static final String BUNDLE_LOGOUT_FLAG = "logout";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout:
			doLogout();
			break;
		default:
			break;
		}
		 
	}

	private void doLogout() {
		MyHttp.MyHttpCallBack callBack = new MyHttp.MyHttpCallBack() {

			@Override
			public void onGetHttpResult(String result) {
				// An re of "1" counts as success, and anything else shows the failure toast.
				String[] resolve = MyHttp.parseJSON(MyHttp.decryptionByRC4Base64(result),
						new String[]{"re"});
				if (resolve[0].equals("1")) {
					ToastUtil.showToast(getApplicationContext(), R.string.toast_logout_succ);
					// On success the app is exited through MainActivity.exitApp. LoginActivity is
					// then started with FLAG_ACTIVITY_CLEAR_TOP and the logout flag, and this
					// screen finishes.
					MainActivity.exitApp();
					Intent intent = new Intent(SoftSetting.this, LoginActivity.class);
					intent.putExtra(BUNDLE_LOGOUT_FLAG, true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					ToastUtil.showToast(getApplicationContext(), R.string.toast_logout_fail);
				}
			}			
			
		};
		// The body holds only the ua key. It is JSON-encoded, then passed through
		// MyHttp.encryption before being posted to quit.php.
		String postChar = MyHttp.gen_json_string(new String[]{"ua"},
				new String[]{EditorKey.USERACCOUNT});
		postChar = MyHttp.encryption(postChar);
		MyHttp myHttp = new MyHttp(callBack,GlobalUtil.userURL, "/quit.php", postChar);
		myHttp.startPost();
	}

}
