package com.pritevo.def;

import android.app.Activity;

/**
 * The list of cameras found by the LAN search.
 */
public class AddDeviceDialog
{

	public void WlanSearchDevices(Activity activity)
	{
	}

	public void notifyDataSetChanged()
	{
	}
}
