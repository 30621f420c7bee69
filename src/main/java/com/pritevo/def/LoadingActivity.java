/*
 * Gives EyeDeviceManager the application context before anything else, as code such as
 * SoftSettingDB and PushService reads preferences through it. It then runs the setup steps and
 * replaces itself with LoginActivity.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvaLia.ConnectionChangeReceiver;
import com.obvaLia.SoftInfo;

import common.device.EyeDeviceManager;

/**
 * The launcher: prepares the camera list, the install and push information and the public
 * address, then opens the login screen.
 */
public class LoadingActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EyeDeviceManager.getInstance().setContext(getApplicationContext());
		new SoftInfo(this);
		SoftInfo.onLanguageChange(this);
		new ConnectionChangeReceiver().getAddress(this);
		startActivity(new Intent(this, LoginActivity.class));
		// finish takes the launcher off the back stack, so back from login does not return to it.
		finish();
	}
}
