/*
 * Builds a list adapter and a grid adapter over the same array from FileManager.getFiles, and
 * switching only changes which view is visible, so no files are reloaded. The edit button flips
 * editing and notifies both adapters so they redraw. Every delete ends in refresh, which cleans
 * the old list adapter and rebuilds both adapters from a fresh file list.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.pritevo.neteye.R;
import com.ui.pack.GridAdapter;
import com.ui.pack.ItemAdapter;

import common.file.FileManager;

import java.io.File;

/**
 * The saved snapshots and recordings as a list or a grid. Tapping a file opens it; in edit mode
 * tapping it deletes it.
 */
public class FileManagerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView;
	private GridView gridView;
	private ItemAdapter itemAdapter;
	private GridAdapter gridAdapter;
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_manager);
		listView = (ListView) findViewById(R.id.file_list);
		gridView = (GridView) findViewById(R.id.file_grid);
		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		findViewById(R.id.file_switch).setOnClickListener(this);
		findViewById(R.id.file_edit).setOnClickListener(this);
		refresh();
	}

	/**
	 * Public so code holding this activity can tell whether a tap will delete rather than open.
	 */
	public boolean isEditing()
	{
		return editing;
	}

	private void refresh()
	{
		File[] files = FileManager.getFiles();
		// On the first call there is no old adapter to clean.
		if (itemAdapter != null)
			itemAdapter.clean();
		itemAdapter = new ItemAdapter(this, files);
		listView.setAdapter(itemAdapter);
		// updataBitmap is called only after the adapter is attached to the list.
		itemAdapter.updataBitmap();
		gridAdapter = new GridAdapter(files, this);
		gridView.setAdapter(gridAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.file_switch:
			// grid is true while the list is showing, meaning this tap moves to the grid.
			boolean grid = listView.getVisibility() == View.VISIBLE;
			listView.setVisibility(grid ? View.GONE : View.VISIBLE);
			gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
			((Button) v).setText(grid ? R.string.file_list : R.string.file_grid);
			break;
		case R.id.file_edit:
			editing = !editing;
			((Button) v).setText(editing ? R.string.file_edit_done : R.string.file_edit);
			itemAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Items of both views are File objects, so one handler serves the list and the grid.
		File file = (File) parent.getItemAtPosition(position);
		if (editing)
		{
			file.delete();
			// The thumbnail FileManager keeps for the file is removed together with it.
			FileManager.getVideoThumbnail(file).delete();
			refresh();
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Anything FileManager.isPicture rejects is offered to viewers as MP4 video.
			intent.setDataAndType(Uri.fromFile(file), FileManager.isPicture(file) ? "image/jpeg" : "video/mp4");
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy()
	{
		// onCreate always calls refresh, so itemAdapter is set by the time the activity is
		// destroyed.
		itemAdapter.clean();
		super.onDestroy();
	}
}
