package com.pritevo.def;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service
{

	public static void actionStart(Context context)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
