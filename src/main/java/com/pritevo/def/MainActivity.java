/*
 * Main screen of a multi-view camera viewer. It joins the AllViewSet video grid (mPadView), the
 * MainTab_scrolTab toolbar and the FrameShowPTZ device, channel and PTZ panel. Toolbar and panel
 * events are routed to mPadView, which acts on its focused view; mPadView, UpdataStatus and
 * EyeDeviceManager call back through the implemented interfaces, and those callbacks keep the
 * toolbar toggles and device panel in step. The device store is loaded once, on the first window
 * focus, and refreshFrameShowPTZ rebuilds the panel from it and from the views now playing.
 * mHandler and mPadView are static so that static exitApp and alarmListener can reach them, which
 * means onCreate must run before either is used.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.EyeFrameQueue;
import com.gooclinet.adapter.SoftSettingDB;
import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.comm.MyHttp;
import com.sydefen.comm.SourceIdent;
import com.sydefen.comm.UpdataStatus;
import com.ui.pack.AllViewSet;
import com.ui.pack.FrameShowPTZ;
import com.ui.pack.MainTab_scrolTab;
import com.ui.pack.OnFrameShowPTZListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity extends Activity implements UpdataStatus.OnStatusCallBack, AllViewSet.viewCallBack, AlarmListener.AlarmCallBack, EyeDeviceManager.DeviceManagerCallBack
{
	// 该界面Handler消息处理器
	class MainHandler extends Handler
	{
		/**
		 * Only FINISH_APP is acted on. Because the handler was created on the main thread in
		 * onCreate, finish runs on that thread after the posting dialog click or callback has
		 * returned.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case FINISH_APP:
				MainActivity.this.finish();
				break;

			}

		}
	}

	/** 退出标志 */
	private static final int FINISH_APP = 102;

	/** 该界面Handler消息处理器 */
	private static MainHandler mHandler;

	/*** 显示界面 **/
	private static AllViewSet mPadView;

	/**
	 * Set when the WLAN search is chosen in addDevice and kept so onWindowFocusChanged can refresh
	 * its list when focus comes back.
	 */
	AddDeviceDialog addDialog;

	private MainTab_scrolTab mainTab_scrollTab;

	private FrameShowPTZ frameShowPTZ;

	/**
	 * Window focus is gained many times, and this flag limits device loading and listener
	 * registration to the first gain.
	 */
	private boolean hasInit;

	/**
	 * Ids handled by onPadViewButtonClick; ButtonSetting2 has no case there, so passing it does
	 * nothing.
	 */
	public class ButtonId
	{

		public static final int ButtonHelp = 1;
		public static final int ButtonSetting2 = 2;
		public static final int ButtonSetting = 3;
		public static final int ButtonSetting3 = 4;
	}

	private final boolean DEBUG = false;
	private final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Portrait toolbar listener; index is the tab position.
	 */
	private MainTab_scrolTab.OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener = new MainTab_scrolTab.OnMainTab_FlipTabTabClickListener()
	{

		@Override
		public void onTabClick(int index)
		{
			switch (index)
			{
			case 0:
				Settings();
				break;
			case 1:
			{

				// Opening the PTZ controller first collapses the more-tab panel (goneView(10)), so
				// only one panel is open at a time; closing it just toggles.
				boolean isPTZShow = frameShowPTZ.isPTZ_ControllerShow();
				if (!isPTZShow)
				{
					mainTab_scrollTab.showMoreTab(isPTZShow);
					mainTab_scrollTab.goneView(10);
				}

				frameShowPTZ.showPTZ_Controller(!isPTZShow);
				break;
			}
			case 2:
			{
				Intent fileManager = new Intent(getApplicationContext(), FileManagerActivity.class);
				startActivity(fileManager);
				break;
			}
			case 3:
			{
				mPadView.saveFoceImage();
				break;
			}
			case 4:
			{
				// The recorded toggle is set to the inverse of what saveFoceRecord returns.
				boolean isRecord = mPadView.saveFoceRecord();

				mainTab_scrollTab.setRecorded(!isRecord);
				break;
			}
			case 5:
			{

				// The target is the inverse of the current audio state. The sound toggle gets the
				// inverse of the switch result, and the failure toast shows only when turning
				// audio on returned false.
				boolean isAudio = !mPadView.getFoceAudio();

				boolean audioSwitched = mPadView.setFoceAudio(isAudio);
				mainTab_scrollTab.setSounded(!audioSwitched);
				if (isAudio && !audioSwitched)
					Toast.makeText(MainActivity.this, getResources().getText(R.string.audio_fail), Toast.LENGTH_SHORT).show();
				break;
			}
			case 6:
			{
				// 是否说话
				boolean isTalk = !mPadView.getFoceTalk();

				// Audio is switched to the same target as talk before talk itself, so turning talk
				// on also turns sound on; the talk toggle gets the inverse of setFoceTalk's
				// result.
				boolean isAudio = mPadView.setFoceAudio(isTalk);
				mainTab_scrollTab.setSounded(isAudio);
				isTalk = mPadView.setFoceTalk(isTalk);
				mainTab_scrollTab.setTalked(!isTalk);
				break;
			}
			case 7:
			{
				onPadViewButtonClick(ButtonId.ButtonSetting3);
				break;
			}
			case 8:
			{
				Intent softSetting = new Intent(getApplicationContext(), SoftSetting.class);
				startActivity(softSetting);

				break;
			}

			case 9:
			{
				onPadViewButtonClick(ButtonId.ButtonHelp);
				break;
			}
			case 10:
			{
				// Opening the more tab first hides the PTZ view (goneView(1)). The stream-type
				// indicator is refreshed only when the focused view is running and
				// GlobalUtil.SHOWSWITCHSTREAM is set.
				boolean isMore = frameShowPTZ.isMoreTabShow();
				if (!isMore)
				{
					mainTab_scrollTab.goneView(1);
				}
				mainTab_scrollTab.showMoreTab(!isMore);
				frameShowPTZ.showMoreTab(!isMore);
				if (mPadView.isRunningFC() && GlobalUtil.SHOWSWITCHSTREAM)
				{
					frameShowPTZ.setFoceSteamType(mPadView.getFoceVideoIsStreamMain());
				}
				break;
			}

			}

		}
	};

	// 横竖屏切换tab栏监听的接口
	private MainTab_scrolTab.OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener2 = new MainTab_scrolTab.OnMainTab_FlipTabTabClickListener()
	{

		// Indexes here follow the panel's own tab order, not the toolbar's: 0 settings, 1 files, 2
		// ButtonSetting3, 3 soft settings, 4 help, 5 stream switch.
		@Override
		public void onTabClick(int index)
		{
			switch (index)
			{
			case 0:
				Settings();
				break;
			case 1:
			{
				Intent fileManager = new Intent(getApplicationContext(), FileManagerActivity.class);
				startActivity(fileManager);
				break;
			}
			case 2:
			{
				onPadViewButtonClick(ButtonId.ButtonSetting3);
				break;
			}

			case 3:
			{

				Intent softSetting = new Intent(getApplicationContext(), SoftSetting.class);
				startActivity(softSetting);

				break;
			}
			case 4:
			{
				onPadViewButtonClick(ButtonId.ButtonHelp);
				break;
			}
			case 5:
			{
				// Flips the focused view between main and sub stream, then reads the result back
				// so the indicator shows what mPadView actually holds.
				if (mPadView.isRunningFC())
				{
					mPadView.setFoceVidedeoStreamType(!mPadView.getFoceVideoIsStreamMain());
					frameShowPTZ.setFoceSteamType(mPadView.getFoceVideoIsStreamMain());
				}
				break;
			}
			}

		}
	};

	/**
	 * Each press starts a remote command only while the focused view is running, while each
	 * release sends remoteControlStop without that check, so releasing after a refused press still
	 * sends a stop.
	 */
	private OnFrameShowPTZListener onPTZListener = new OnFrameShowPTZListener()
	{

		@Override
		public void ptz_up_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_up_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.DirectUp);

		}

		@Override
		public void ptz_smaller_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_smaller_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.ZoomOut);
		}

		@Override
		public void ptz_right_release()
		{
			mPadView.remoteControlStop();

		}

		@Override
		public void ptz_right_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.DirectRight);
		}

		@Override
		public void ptz_lighten_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_lighten_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.FocusInc);
		}

		@Override
		public void ptz_left_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_left_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.DirectLeft);

		}

		@Override
		public void ptz_irisSmaller_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_irisSmaller_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.ApertureInc);

		}

		@Override
		public void ptz_irisBigger_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_irisBigger_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.ApertureDec);
		}

		@Override
		public void ptz_down_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_down_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.DirectDown);
		}

		@Override
		public void ptz_darken_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_darken_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.FocusDec);
		}

		@Override
		public void ptz_bigger_release()
		{
			mPadView.remoteControlStop();
		}

		@Override
		public void ptz_bigger_press()
		{
			if (mPadView.isRunningFC())
				mPadView.remoteControlStart(EyeRemoteCommand.ZoomIn);
		}

		@Override
		public void add_device_click()
		{
			MainActivity.this.addDevice();
		}

		// Hides both toolbar panels and shows the PTZ panel. The device is selected only if
		// deviceIndex is inside the current list, passing false where onFoceViewInfo passes true.
		@Override
		public void device_click(int deviceIndex, boolean isCheck)
		{
			// if the device is click, it'll be showen the PTZ view
			mainTab_scrollTab.goneView(1);
			mainTab_scrollTab.goneView(10);
			frameShowPTZ.showPTZ();
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			assert (deviceMgr.isLoaded());
			LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();
			if (devices != null && deviceIndex < devices.size())
			{
				frameShowPTZ.selectDevice(deviceIndex, false);
				refreshFrameShowPTZ();
			}
		}

		@Override
		public void channel_click(String deviceName, int channelIndex, boolean isStop)
		{
			// A stop leaves the panel refresh to the onStopSource callback; a start refreshes at
			// once so the new channel shows as playing.
			if (isStop)
			{
				mPadView.stop(deviceName, channelIndex);
			}
			else
			{
				mPadView.play(deviceName, channelIndex);
				refreshFrameShowPTZ();
			}
		}

		@Override
		public void ptz_lock_release()
		{
			// Action 0 asks for the lock password and 1 for the unlock password; both require a
			// running focused view.
			if (mPadView.isRunningFC())
				showLockDialog(0);
		}

		@Override
		public void ptz_unlock_release()
		{
			if (mPadView.isRunningFC())
				showLockDialog(1);
		}

	};

	/***
	 * 
	 * 
	 * 程序初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar);

		setContentView(R.layout.activity_main);
		// The window background is removed, so the layout draws everything on screen.
		getWindow().setBackgroundDrawable(null);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Created before the alarm listener is registered, because that listener posts to it.
		mHandler = new MainHandler();
		AlarmListener.addListener(alarmListener);

		this.initView();
		// Auto-popup is turned off and the listener set before update starts the check, so the
		// listener decides how each result is shown.
		this.prepareUmengUpdate();
		UmengUpdateAgent.update(this);
	}

	private void prepareUmengUpdate()
	{
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
			{
				// Status values without a case here are ignored without any message.
				switch (updateStatus)
				{
				case 0: // 有更新
					UmengUpdateAgent.showUpdateDialog(MainActivity.this.getApplicationContext(), updateInfo);
					break;
				case 2: // 非WIFI环境
					Toast.makeText(MainActivity.this.getApplicationContext(), R.string.not_at_wifi, Toast.LENGTH_SHORT).show();
					break;
				case 3: // 超时
					Toast.makeText(MainActivity.this.getApplicationContext(), R.string.IDS_Time_Out, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}

	/**
	 * Runs nine rounds, for i from 1 to 9, each removing the launcher shortcut and installing one
	 * whose icon shows i, three seconds apart (about 27 s in all). An interrupt only cuts that
	 * round's sleep, and the loop goes on.
	 */
	private void addShortcutThread()
	{

		Thread tAddShortcutThread = new Thread("AddShortcutThread")
		{
			@Override
			public void run()
			{
				for (int i = 1; i < 10; i++)
				{
					try
					{
						delShortcut();
						addShortcut(i);
						sleep(3000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				}
			}
		};
		tAddShortcutThread.start();

	}

	/**
	 * 添加桌面快捷方式
	 */
	private void addShortcut(int number)
	{
		// Installs a launcher shortcut to LoadingActivity under the app name, with the number
		// drawn on the icon by generatorContactCountIcon.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		Intent intent2 = new Intent(Intent.ACTION_MAIN);
		intent2.addCategory(Intent.CATEGORY_LAUNCHER);
		intent2.setClassName(this, LoadingActivity.class.getName());
		// 快捷方式的动作
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);

		// 快捷方式的图标
		Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();
		bitmap = generatorContactCountIcon(bitmap, number);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		sendBroadcast(shortcut);
	}

	/**
	 * 删除程序的快捷方式
	 */
	private void delShortcut()
	{
		// The name and launch intent match what addShortcut installs, so the launcher can find the
		// same shortcut to remove it.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

		Intent intent2 = new Intent(Intent.ACTION_MAIN);
		intent2.addCategory(Intent.CATEGORY_LAUNCHER);
		intent2.setClassName(this, LoadingActivity.class.getName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
		sendBroadcast(shortcut);
	}

	private Bitmap generatorContactCountIcon(Bitmap iconBitmap, int number)
	{
		// The icon is scaled into a square of the system app-icon size, and the number is drawn
		// over it in red bold 25-pixel text with its baseline at y 20. With a 48-pixel icon, the
		// text starts at x 30.
		int iconSize = (int) this.getResources().getDimension(android.R.dimen.app_icon_size);
		Log.d("", "the icon size is " + iconSize);
		Bitmap contactIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(contactIcon);
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
		Rect dst = new Rect(0, 0, iconSize, iconSize);
		canvas.drawBitmap(iconBitmap, src, dst, iconPaint);

		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(Color.RED);
		countPaint.setTextSize(25);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(String.valueOf(number), iconSize - 18, 20, countPaint);
		return contactIcon;
	}

	/**
	 * 
	 * 
	 * 初始化View
	 */
	private void initView()
	{
		/** 初始化 顶部 按钮条 监听 */
		this.initButton();

		/** 初始化横竖布局 */
		this.initLayout();

		// Bound after initButton and initLayout; init receives this activity, which implements
		// AllViewSet.viewCallBack.
		mPadView = (AllViewSet) findViewById(R.id.view_set);

		mPadView.init(MainActivity.this);
	}

	/**
	 * 
	 * 
	 * 初始化顶部 按钮条 监听
	 */
	private void initButton()
	{

		mainTab_scrollTab = (MainTab_scrolTab) findViewById(R.id.maintab_fliptab_padui_style2);
		mainTab_scrollTab.setOnMainTab_FlipTabTabClickListener(onMainTab_FlipTabTabClickListener);

	}

	/**
	 * 
	 * 
	 * 
	 * 
	 * 
	 * 初始化横竖布局
	 */
	private void initLayout()
	{

		// Relies on initButton having already found mainTab_scrollTab, since the orientation
		// branch sets its visibility. Portrait shows toolbar and panel, landscape hides both, and
		// any other orientation leaves the layout defaults.
		frameShowPTZ = (FrameShowPTZ) findViewById(R.id.midle);
		frameShowPTZ.setOnFrameShowCtrlListener(onPTZListener);
		frameShowPTZ.setOnMainTab_FlipTabTabClickListener(onMainTab_FlipTabTabClickListener2);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{

			mainTab_scrollTab.setVisibility(View.VISIBLE);
			frameShowPTZ.setVisibility(View.VISIBLE);

		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

			mainTab_scrollTab.setVisibility(View.GONE);
			frameShowPTZ.setVisibility(View.GONE);
		}

	}

	/**
	 * An empty password shows a toast and opens a fresh dialog, because the positive button always
	 * closes this one. Any non-empty text goes to remoteLock with the action, 0 for lock and 1 for
	 * unlock.
	 */
	private void showLockDialog(final int action)
	{

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialoglayout = factory.inflate(R.layout.dialog_password, null);

		final EditText passWordText = (EditText) dialoglayout.findViewById(R.id.editText3);
		passWordText.setSingleLine(true);

		new AlertDialog.Builder(this).setView(dialoglayout).setTitle(action == 0 ? R.string.lock_password : R.string.unlock_password).setPositiveButton(R.string.IDS_Sure, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				String passWord = passWordText.getText().toString();
				if (passWord.equals(""))
				{
					Toast.makeText(MainActivity.this, action == 0 ? R.string.lock_password_null : R.string.unlock_password_null, Toast.LENGTH_SHORT).show();
					showLockDialog(action);
				}
				else
				{
					mPadView.remoteLock(passWord, action);
				}

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).setCancelable(true).create().show();

	}

	/**
	 * 
	 * 
	 * 按钮点击监听 响应
	 */
	private void Settings()
	{

		onPadViewButtonClick(ButtonId.ButtonSetting);

	}

	/**
	 * 
	 * 
	 * 
	 * 
	 * 按钮点击监听 响应
	 */
	public void onPadViewButtonClick(int id)
	{

		switch (id)
		{
		case ButtonId.ButtonSetting:
		{
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("comefrom", 3);

			// deviceNames has one slot per view ident and stays null where a view is empty or not
			// running. Example: three views with only the second running give {null, name, null}.
			// isRuns is indexed alongside, so it must be at least as long.
			boolean[] isRuns = mPadView.getAllRun();
			SourceIdent[] sourceIntent = mPadView.getAllIdent();
			String[] deviceNames = new String[sourceIntent.length];
			for (int i = 0; i < sourceIntent.length; i++)
			{
				if (sourceIntent[i] != null && isRuns[i])
					deviceNames[i] = sourceIntent[i].getRecordName();
			}
			intent.putExtra("isRuns", deviceNames);
			startActivityForResult(intent, 1);
			break;
		}

		case ButtonId.ButtonHelp:
		{

			Intent intent = new Intent(this, HelpAndFeedbackActivity.class);

			startActivity(intent);
			break;
		}
		case ButtonId.ButtonSetting3:
		{
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("comefrom", 5);
			startActivityForResult(intent, 1);

			break;
		}
		}

	}

	/**
	 * 
	 * 
	 * 
	 * 添加设备
	 */
	private void addDevice()
	{

		// Items 0 and 1 open SydeFenAdd with addMode 1 or 2. Item 2 starts a WLAN search; its
		// multicast lock is made once and kept in GlobalUtil.lock, and acquiring it is left to the
		// caller.
		new AlertDialog.Builder(this).setTitle(R.string.add_type).setItems(R.array.add_type_arr, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
				{
					Intent intent1 = new Intent(MainActivity.this, SydeFenAdd.class);
					intent1.putExtra("comefrom", 0);
					intent1.putExtra("gengxin", false);
					intent1.putExtra("addMode", 1);
					startActivity(intent1);
					break;
				}
				case 1:
				{

					Intent intent2 = new Intent(MainActivity.this, SydeFenAdd.class);
					intent2.putExtra("comefrom", 0);
					intent2.putExtra("gengxin", false);
					intent2.putExtra("addMode", 2);
					startActivity(intent2);
					break;
				}
				case 2:
				{
					if (GlobalUtil.lock == null)
					{
						// get the Multicast
						WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						GlobalUtil.lock = manager.createMulticastLock("test wifi");
					}
					addDialog = new AddDeviceDialog();
					addDialog.WlanSearchDevices(MainActivity.this);
					break;
				}

				}

			}
		}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 
	 * 
	 * 具体点击操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back is always consumed and replaced by a confirmation dialog: OK runs exitApp, which
		// already posts FINISH_APP, and then posts it again, while cancel does nothing. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			new AlertDialog.Builder(this).setTitle(R.string.IDS_Out).setPositiveButton(cn.vnow.common.R.string.IDS_Btn_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					exitApp();
					mHandler.sendEmptyMessage(FINISH_APP);
				}
			}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{

				}
			}).show();

			return true;
		}

		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Playback pauses while the activity is hidden and is resumed by rePlay in onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mPadView != null)
			mPadView.pausePlay();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mPadView != null)
			mPadView.rePlay();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy()
	{

		// exitApp also closes the device manager, so after an exit, close runs twice.
		super.onDestroy();
		EyeDeviceManager.getInstance().close();
	}

	/**
	 * Stops playback first, then status updates and the alarm listener, posts the finish, and
	 * closes the device manager last. It relies on onCreate having set mPadView and mHandler.
	 */
	public static void exitApp()
	{
		Log.e("", "exitApp");
		mPadView.stopPlay();

		UpdataStatus.close(true);
		AlarmListener.removeListener(alarmListener);
		mHandler.sendEmptyMessage(FINISH_APP);
		EyeDeviceManager.getInstance().close();

	}

	// 获取焦点时

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus)
		{
			boolean[] setting = SoftSettingDB.getParam_System();

			mPadView.changeView(SoftSettingDB.getViewNums());
			if (setting[1])
				EyeFrameQueue.setRealTime();
			else
				EyeFrameQueue.setQuality();
			mPadView.setVideoStyle(setting[4]);
			if (addDialog != null)
				addDialog.notifyDataSetChanged();
			if (!hasInit)
			{
				hasInit = true;

				// Loads the stored devices only if nothing loaded them yet, then registers for
				// list changes, fills the panel and starts status updates.
				EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
				if (!deviceMgr.isLoaded())
					deviceMgr.loadStoreAll();
				deviceMgr.setListener(this);
				refreshFrameShowPTZ();
				UpdataStatus.updataStatus(MainActivity.this, 1);
				UpdataStatus.updataAllStatus(this);
			}

			// A launch from an alarm carries recordName and channel as strings; a missing or
			// unparsable channel falls back to 0. A view already playing that source gets focus;
			// otherwise playback starts.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				String comeFrom = bundle.getString("comefrom");

				if (comeFrom != null && comeFrom.equals("alarm"))
				{
					// once: a later focus gain must not undo what the user has chosen since
					getIntent().removeExtra("comefrom");
					String recordName = getIntent().getExtras().getString("recordName");
					int channel = 0;
					try
					{
						channel = Integer.parseInt(getIntent().getExtras().getString("channel"));
					}
					catch (Exception e)
					{
					}

					int index = mPadView.getPlayIndex(recordName, channel);
					if (index == -1)
						mPadView.play(recordName, channel);
					else
						mPadView.setFoceViewByIndex(index);
					refreshFrameShowPTZ();
				}
			}

		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.e(TAG, "onStop");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);
		// Replacing the intent lets the next focus gain see alarm extras from a later launch.
		setIntent(intent);

	}

	/** 更新所有连接设备的名字和通道状态 */
	public void refreshFrameShowPTZ()
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();
		frameShowPTZ.setDevices(devices);
		// With an empty list or no mPadView, only the device list is set and the channel marks are
		// left as they were.
		if (devices == null || devices.isEmpty() || mPadView == null)
			;
		else
		{
			EyeDeviceInfo eyeDeviceSL = frameShowPTZ.getSelectDevice();
			if (eyeDeviceSL != null)
			{

				String recordNameSL = eyeDeviceSL.getDeviceName();
				ArrayList<SourceIdent> playInfos = mPadView.getAllPlayIdent();
				ArrayList<Integer> channelsIndexNM = new ArrayList<Integer>();
				for (int i = 0; i < playInfos.size(); i++)
				{
					String recordNameNM = playInfos.get(i).getRecordName();

					if (recordNameNM != null && recordNameNM.equals(recordNameSL))
					{
						channelsIndexNM.add(playInfos.get(i).getChanIndex());
					}
				}

				SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
				if (focuseIndet == null)
				{
					frameShowPTZ.refreshFrameShowPTZ(eyeDeviceSL, 0, channelsIndexNM);
				}
				else
				{
					int channelIndexFC = -1;

					if (eyeDeviceSL.getDeviceName().equals(focuseIndet.getRecordName()))
						channelIndexFC = focuseIndet.getChanIndex();
					frameShowPTZ.refreshFrameShowPTZ(eyeDeviceSL, channelIndexFC, channelsIndexNM);
				}
			}
			else
			{
				// No device is selected, so the channel list is emptied.
				frameShowPTZ.clearChannels();
			}
		}
	}

	/**
	 * Status reports from UpdataStatus go to the panel through the guarded updataStatus.
	 */
	@Override
	public void onStatus(EyeDeviceInfo eyedevices, int status)
	{
		updataStatus(eyedevices, status);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.e("", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		// Portrait leaves fullscreen and shows the toolbar and panel; landscape goes fullscreen
		// and hides both, so the video grid gets the whole screen.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			frameShowPTZ.setVisibility(View.VISIBLE);
			mainTab_scrollTab.setVisibility(View.VISIBLE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			frameShowPTZ.setVisibility(View.GONE);
			mainTab_scrollTab.setVisibility(View.GONE);

		}

		mPadView.setBackground(newConfig);

	}

	private void updataStatus(EyeDeviceInfo eyedevices, int status)
	{
		// Reports are dropped until initLayout has bound frameShowPTZ.
		if (frameShowPTZ != null)
		{
			frameShowPTZ.updataStatus(eyedevices, status);
		}

	}

	/**
	 * When the focus moves to another view, the panel selects that view's device and closes every
	 * control panel. An unknown record name gives null, indexOf gives -1, and the selection is
	 * kept.
	 */
	@Override
	public void onFoceViewInfo(SourceIdent indet)
	{

		SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
		if (focuseIndet == null)
		{
			return;
		}
		else
		{
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			assert (deviceMgr.isLoaded());
			LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();

			EyeDeviceInfo eyeDevice = deviceMgr.getDeviceInfo(indet.getRecordName());
			int deviceIndex = devices.indexOf(eyeDevice);
			if (deviceIndex != -1)
				frameShowPTZ.selectDevice(deviceIndex, true);

			refreshFrameShowPTZ();

			frameShowPTZ.showPTZ_Controller(false);
			frameShowPTZ.showMoreTab(false);
			mainTab_scrollTab.showMoreTab(false);
			mainTab_scrollTab.goneView(10);
			mainTab_scrollTab.goneView(1);
		}

	}

	/**
	 * The toolbar toggles reset to off only when the stopped source has the same record name and
	 * channel as the focused one; a null ident leaves them alone.
	 */
	@Override
	public void onStopSource(SourceIdent ident)
	{
		refreshFrameShowPTZ();
		SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
		if (focuseIndet != null)
		{
			if (ident == null)
			{

			}

			else if (focuseIndet.getRecordName().equals(ident.getRecordName()) && focuseIndet.getChanIndex() == ident.getChanIndex())
				onButtonStatue(false, false, View.GONE, false);
		}

	}

	/**
	 * Copies the focused view's audio, talk and record state into the toolbar toggles.
	 */
	@Override
	public void onButtonStatue(boolean isAudio, boolean isTalk, int TalkImageVisib, boolean isRecord)
	{
		mainTab_scrollTab.setSounded(isAudio);
		mainTab_scrollTab.setTalked(isTalk);
		mainTab_scrollTab.setRecorded(isRecord);

	}

	/**
	 * Finishes at once rather than through the handler, after the same cleanup as the back-key
	 * exit.
	 */
	@Override
	public void OnViewAlarm()
	{
		exitApp();
		finish();
	}

	/**
	 * Static, so static exitApp can remove it. It is added in onCreate and removed in exitApp.
	 */
	private static AlarmListener.AlarmCallBack alarmListener = new AlarmListener.AlarmCallBack()
	{

		@Override
		public void OnViewAlarm()
		{
			exitApp();
			// 退出
			mHandler.sendEmptyMessage(FINISH_APP);
		}
	};

	@Override
	public void onRecordFail()
	{
		mainTab_scrollTab.setRecorded(false);

	}

	/**
	 * Same matching as onStopSource: the toggles reset only when the reconnecting source is the
	 * focused one.
	 */
	@Override
	public void onReConnect(SourceIdent ident)
	{
		SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
		if (focuseIndet != null)
		{
			if (ident == null)
				;

			else if (focuseIndet.getRecordName().equals(ident.getRecordName()) && focuseIndet.getChanIndex() == ident.getChanIndex())
				onButtonStatue(false, false, View.GONE, false);
		}

	}

	/**
	 * The panel is refreshed only when the reporting device is the selected one. The device is
	 * then given status 1 and, while logged in, its record is sent to the server.
	 */
	@Override
	public void notifyUpChannelNum(SourceIdent indet)
	{
		if (indet == null)
			return;
		EyeDeviceInfo selectDevice = frameShowPTZ.getSelectDevice();
		if (selectDevice != null && indet != null && selectDevice.getDeviceName().equals(indet.getRecordName()))
			refreshFrameShowPTZ();
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		EyeDeviceInfo device = deviceMgr.getDeviceInfo(indet.getRecordName());
		if (device == null)
			return;
		updataStatus(device, 1);
		if (GlobalUtil.hasLogin)
			editDeviceToServer(device);
	}

	/**
	 * Builds twelve key and value pairs, encrypts the JSON and posts it to /devedit.php on
	 * GlobalUtil.userURL through MyHttp. The reply arrives later in the callback, so the return
	 * value is always false. A channel total of 0 is sent as "1", and 4 is sent as "4".
	 */
	private boolean editDeviceToServer(EyeDeviceInfo device)
	{
		MyHttp.MyHttpCallBack myHttpCallBack = new MyHttp.MyHttpCallBack()
		{

			@Override
			public void onGetHttpResult(String result)
			{
				// 解析由服务器传过来的数据
				String[] resolve = MyHttp.parseJSON(MyHttp.decryptionByRC4Base64(result), new String[] { "re", "devid", "comid" });
				Integer.valueOf(resolve[0].equals("") ? "0" : resolve[0]);
			}
		};
		String[] keys = new String[] { "ua", "did", "dname", "duser", "dpwd", "dchanums", "pushflag", "shareflag", "talkflag", "voiceflag", "recflag", "gwflag" };
		String[] values = new String[12];
		values[0] = EditorKey.USERACCOUNT;
		values[1] = device.getDid();
		values[2] = device.getDeviceName();
		values[3] = device.getUser();
		values[4] = device.getPassword();
		values[5] = device.getChanTotal() == 0 ? "1" : String.valueOf(device.getChanTotal());
		values[6] = String.valueOf(device.getAlarmOpen());
		values[7] = "0"; // 转发消息
		values[8] = "0"; // 语音对讲
		values[9] = "0"; // 语音消息
		values[10] = "0"; // 录音
		values[11] = "0"; // 是否存在于列表中

		String tmpString = MyHttp.gen_json_string(keys, values);
		tmpString = MyHttp.encryption(tmpString);
		MyHttp myHttp = new MyHttp(myHttpCallBack, GlobalUtil.userURL, "/devedit.php", tmpString);
		myHttp.startPost();
		return false;
	}

	/**
	 * Only a reply for the focused source changes the talk toggle, and a failed reply also shows a
	 * toast.
	 */
	@Override
	public void onTalkRespone(SourceIdent ident, boolean result)
	{

		SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
		if (focuseIndet != null)
		{
			if (ident == null)
				;

			else if (focuseIndet.getRecordName().equals(ident.getRecordName()) && focuseIndet.getChanIndex() == ident.getChanIndex())
			{
				mainTab_scrollTab.setTalked(result);
				if (!result)
				{
					Toast.makeText(this, getResources().getText(R.string.talk_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Same rebuild as refreshFrameShowPTZ, except the focused channel stays -1 when no view has
	 * focus; after the panel refresh with a selected device, it asks UpdataStatus for an update
	 * with 2.
	 */
	@Override
	public void updataDeviceList()
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());

		LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();
		frameShowPTZ.setDevices(devices);
		if (devices == null || devices.isEmpty() || mPadView == null)
			;
		else
		{
			EyeDeviceInfo eyeDeviceSL = frameShowPTZ.getSelectDevice();
			if (eyeDeviceSL != null)
			{
				String recordNameSL = eyeDeviceSL.getDeviceName();
				int channelIndexFC = -1;
				SourceIdent focuseIndet = mPadView.getFocusePlayIndet();
				if (focuseIndet == null)
					;
				else if (eyeDeviceSL.getDeviceName().equals(focuseIndet.getRecordName()))
					channelIndexFC = focuseIndet.getChanIndex();

				ArrayList<SourceIdent> playInfos = mPadView.getAllPlayIdent();
				ArrayList<Integer> channelsIndexNM = new ArrayList<Integer>();
				for (int i = 0; i < playInfos.size(); i++)
				{
					String recordNameNM = playInfos.get(i).getRecordName();

					if (recordNameNM != null && recordNameNM.equals(recordNameSL))
					{
						channelsIndexNM.add(playInfos.get(i).getChanIndex());
					}
				}

				frameShowPTZ.refreshFrameShowPTZ(eyeDeviceSL, channelIndexFC, channelsIndexNM);
				UpdataStatus.updataStatus(this, 2);
			}
			else
			{
				frameShowPTZ.clearChannels();
			}
		}
	}

	/**
	 * Remembers that a timeout toast was shown, so the reconnection toast appears once and only
	 * after a failure. Example: status false, true, true gives a timeout toast, one connected
	 * toast, then nothing.
	 */
	private boolean mShowTimeOut = false;

	@Override
	public void onLBSStatus(boolean status)
	{
		if (!status)
		{
			Toast.makeText(this, R.string.IDS_Time_Out, Toast.LENGTH_LONG).show();
			mShowTimeOut = true;
		}
		else if (mShowTimeOut)
		{
			Toast.makeText(this, R.string.IDS_Connected_Server, Toast.LENGTH_LONG).show();
			mShowTimeOut = false;
		}
	}

}
