/*
 * Lists the names of the stored cameras, loading them first if EyeDeviceManager has not yet. A tap
 * starts SydeFenAdd for a result, passing the chosen name and the isRuns and comefrom extras taken
 * from this activity's own intent. Whatever result comes back, the list is rebuilt. Back sets
 * result 1 before finishing.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritevo.neteye.R;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.util.LinkedList;

/**
 * The list of cameras. Tapping one opens SydeFenAdd to change or delete it.
 */
public class ListActivity extends Activity
{

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.device_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(ListActivity.this, SydeFenAdd.class);
				// Rows hold only names, so the camera is handed on by its display name.
				intent.putExtra("current", adapter.getItem(position));
				intent.putExtra("isRuns", getIntent().getStringArrayExtra("isRuns"));
				// 3 when the intent that opened this list carried no comefrom.
				intent.putExtra("comefrom", getIntent().getIntExtra("comefrom", 3));
				intent.putExtra("gengxin", true);
				startActivityForResult(intent, 1);
			}
		});
		refreshList();
	}

	private void refreshList()
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		// The stored cameras are loaded only once per manager.
		if (!deviceMgr.isLoaded())
			deviceMgr.loadStoreAll();
		adapter.clear();
		LinkedList<EyeDeviceInfo> devices = deviceMgr.findAllAtList();
		// A null list leaves the adapter empty.
		if (devices != null)
		{
			for (EyeDeviceInfo device : devices)
				adapter.add(device.getDeviceName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilt on any result code, cancel included, so renamed or deleted cameras show at once.
		refreshList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Result 1 tells the caller the list was left with the back key.
			setResult(1);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
