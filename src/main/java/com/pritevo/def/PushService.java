/*
 * On its first start command it builds the poll URL from the stored phone id, RC4-encrypted and
 * Base64-encoded, and starts one thread that issues a GET every POLL_MS until onDestroy clears
 * polling. Each answer arrives on the main thread in onGetHttpResult, which decrypts it and posts
 * one notification per matching camera. A notification's PendingIntent targets this service again
 * with ACTION_VIEW, so the same onStartCommand handles the tap: it calls AlarmListener.viewAlarm
 * and opens MainActivity with the camera name and channel.
 */
package com.pritevo.def;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pritevo.neteye.R;
import com.sydefen.comm.MyHttp;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the push server every few seconds for this phone's alarms and shows each as a notification;
 * opening one closes the running screens and shows the camera's channel in MainActivity.
 */
public class PushService extends Service implements MyHttp.MyHttpCallBack
{
	private static final String TAG = "PushService";
	private static final String ACTION_VIEW = "com.pritevo.def.PushService.VIEW";
	private static final int POLL_MS = 3000;
	String rc4Key = "RC4_KEY_PLACEHOLDER";
	/**
	 * volatile because the poll thread reads it while the main thread sets and clears it.
	 */
	private volatile boolean polling;
	/**
	 * Each notification takes the next value as both notification id and request code, so a new
	 * alarm neither replaces an earlier notification nor reuses its PendingIntent.
	 */
	private int lastId;

	public static void actionStart(Context context)
	{
		context.startService(new Intent(context, PushService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Later start commands, notification taps included, start no second poll thread.
		if (!polling)
		{
			polling = true;
			// With no stored id the URL is built from an empty phone id.
			String phoneId = getSharedPreferences("sharefile", MODE_PRIVATE).getString(EditorKey.PREF_DEVICE_ID, "");
			String c = MyHttp.encryptionByRC4(rc4Key, GlobalUtil.push_IDPrefix + "/" + phoneId);
			final String url = "http://" + GlobalUtil.pushURL + "/pg.php?c=" + c;
			new Thread(TAG)
			{
				@Override
				public void run()
				{
					while (polling)
					{
						// startGet does not wait, so a request goes out every POLL_MS whether or
						// not the last one has answered.
						new MyHttp(PushService.this, url, "").startGet();
						try
						{
							sleep(POLL_MS);
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the poll thread.
							return;
						}
					}
				}
			}.start();
		}
		if (intent != null && ACTION_VIEW.equals(intent.getAction()))
		{
			AlarmListener.viewAlarm();
			Intent main = new Intent(this, MainActivity.class).putExtras(intent).putExtra("comefrom", "alarm");
			startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		// START_STICKY has the system restart a killed service with a null intent, which the check
		// above allows for.
		return START_STICKY;
	}

	// {"re":"1","alist":[{"gid":<camera UID>,"channel":<channel index>}, ...]}
	@Override
	public void onGetHttpResult(String result)
	{
		// Failed requests give null; answers arriving after onDestroy are dropped.
		if (result == null || !polling)
			return;
		try
		{
			// An answer that cannot be decrypted or lacks alist lands in the catch and is only
			// logged.
			JSONArray alarms = new JSONObject(MyHttp.decryptionByRC4(rc4Key, result)).getJSONArray("alist");
			for (int i = 0; i < alarms.length(); i++)
				notifyAlarm(alarms.getJSONObject(i).getString("gid"), alarms.getJSONObject(i).getString("channel"));
		}
		catch (Exception e)
		{
			Log.e(TAG, "alarms " + result, e);
		}
	}

	private void notifyAlarm(String gid, String channel)
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		// The service can run without the launcher having prepared the manager, for example after
		// a restart by the system.
		if (!deviceMgr.isLoaded())
		{
			deviceMgr.setContext(getApplicationContext());
			deviceMgr.loadStoreAll();
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O notifications need a channel; creating the same channel again only
		// updates it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.alarm), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, TAG);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		// Every stored camera with the alarm's UID gets its own notification; an unknown UID gives
		// none.
		for (EyeDeviceInfo info : deviceMgr.findAllAtList())
		{
			if (!info.getUID().equals(gid))
				continue;
			Intent intent = new Intent(this, PushService.class).setAction(ACTION_VIEW)
					.putExtra("recordName", info.getDeviceName()).putExtra("channel", channel);
			PendingIntent pending = PendingIntent.getService(this, ++lastId, intent, PendingIntent.FLAG_IMMUTABLE);
			manager.notify(lastId, builder.setSmallIcon(R.drawable.icon).setContentTitle(info.getDeviceName())
					.setContentText(getString(R.string.alarm)).setContentIntent(pending).setAutoCancel(true).build());
		}
	}

	@Override
	public void onDestroy()
	{
		polling = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
