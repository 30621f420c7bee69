/*
 * Searches the LAN for cameras on a background thread, holding GlobalUtil.lock while a progress
 * dialog spins, then shows the results in a list dialog on the UI thread. Each row shows name and
 * UID and is marked when a stored camera in EyeDeviceManager has that UID. Tapping a row opens
 * SydeFenAdd with that UID. notifyDataSetChanged rebuilds the rows from the kept search result, so
 * the marks can be refreshed after a camera is added.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritevo.neteye.R;
import com.sydefen.comm.SydeFenPack;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.util.List;

/**
 * The list of cameras found by the LAN search.
 */
public class AddDeviceDialog
{
	private Activity mActivity;
	private List<SydeFenPack.NetMode> mFound;
	private ArrayAdapter<String> mAdapter;

	public void WlanSearchDevices(final Activity activity)
	{
		mActivity = activity;
		final ProgressDialog progress = ProgressDialog.show(activity, activity.getText(R.string.wait),
				activity.getText(R.string.search_lan), true);
		new Thread("WlanSearchDevices")
		{
			@Override
			public void run()
			{
				GlobalUtil.lock.acquire();
				// A null uid and 0 timeout collect every camera that answers within
				// SydeFenPack.SEARCH_TIMEOUT.
				final List<SydeFenPack.NetMode> found = SydeFenPack.search(null, 0);
				GlobalUtil.lock.release();
				// Dialogs may only be touched on the UI thread, hence the hop back before
				// dismissing the progress and showing the list.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progress.dismiss();
						showList(found);
					}
				});
			}
		}.start();
	}

	private void showList(List<SydeFenPack.NetMode> found)
	{
		mFound = found;
		mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1);
		// The adapter is created first because notifyDataSetChanged does nothing while mAdapter is
		// null.
		notifyDataSetChanged();
		ListView list = new ListView(mActivity);
		list.setAdapter(mAdapter);
		// The list stays open, so that the cameras added from it get marked.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(mActivity, SydeFenAdd.class);
				intent.putExtra("comefrom", 0);
				intent.putExtra("gengxin", false);
				intent.putExtra("addMode", 2);
				// position indexes mFound directly, because rows are added in the order of mFound.
				intent.putExtra("uid", mFound.get(position).uid);
				mActivity.startActivity(intent);
			}
		});
		new AlertDialog.Builder(mActivity).setTitle(R.string.search_title).setView(list)
				.setNegativeButton(R.string.IDS_Btn_Quit, null).show();
	}

	public void notifyDataSetChanged()
	{
		// Called before any search has finished, there are no rows to build.
		if (mAdapter == null)
			return;
		mAdapter.clear();
		for (SydeFenPack.NetMode mode : mFound)
		{
			String text = mode.name + "\n" + mode.uid;
			// Every stored camera is compared with every found one, so a found camera matching two
			// stored entries gets the mark twice.
			for (EyeDeviceInfo device : EyeDeviceManager.getInstance().findAllAtList())
				if (mode.uid.equals(device.getUID()))
					text += " " + mActivity.getString(R.string.search_added);
			mAdapter.add(text);
		}
	}
}
