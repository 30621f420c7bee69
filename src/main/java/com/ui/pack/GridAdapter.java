/*
 * Supplies grid cells for an array of files, one cell per array index. Pictures are decoded from
 * their path, videos show their FileManager thumbnail file or a default image, and other files
 * show a generic icon. Each cell's delete marker follows the hosting FileManagerActivity's editing
 * state, so cells change when the adapter is notified after that state flips.
 */
package com.ui.pack;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritevo.def.FileManagerActivity;
import com.pritevo.neteye.R;
import com.video.h264.GlobalUtil;

import common.file.FileManager;

import java.io.File;

public class GridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private File[] mFiles;
	private Context context;
	private FileManagerActivity fileManager;
	private int thumbnailDefaultSrcId = R.drawable.default_thumbnail;

	/**
	 * The context is cast to FileManagerActivity, so any other context throws ClassCastException
	 * here.
	 */
	public GridAdapter(File[] files, Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.fileManager = (FileManagerActivity) context;
		this.mFiles = files;

	}

	@Override
	public boolean isEnabled(int position) {
		File file = getItem(position);

		if (FileManager.isVideo(file)) {

			String path_i = mFiles[position].getPath();
			for (int i = 0; i < 9; i++) {
				if (GlobalUtil.luxiangFile[i].equals(path_i))
					return false;
			}
		}

		return true;
	}

	@Override
	public int getCount() {
		return this.mFiles.length;
	}

	@Override
	public File getItem(int position) {
		return this.mFiles[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder of a recycled cell when one is given, so child views are looked up
		// only once per inflated cell.
		GridViewHolder holder = null;
		if (convertView == null) {
			holder = new GridViewHolder();
			convertView = mInflater.inflate(R.layout.item_gridview, null);

			holder.image = (ImageView) convertView
					.findViewById(R.id.item_grid_image);
			holder.deleted = (ImageView) convertView
					.findViewById(R.id.item_grid_delected);
			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		File file = getItem(position);

		if (file != null) {
			if (FileManager.isPicture(file)) {
				// Decodes the picture at full size on the calling thread each time the cell is
				// bound.
				holder.image.setImageBitmap(BitmapFactory.decodeFile(file
						.getPath()));

				holder.image.setTag(null);
			} else if (FileManager.isVideo(file)) {
				File thumbnail = FileManager.getVideoThumbnail(file);

				if (thumbnail == null || !thumbnail.exists()) {
					holder.image.setImageResource(thumbnailDefaultSrcId);
					holder.image.setTag(null);
				} else {
					holder.image.setImageBitmap(BitmapFactory
							.decodeFile(thumbnail.getPath()));
					holder.image.setTag(null);
				}
			} else {
				holder.image.setImageResource(R.drawable.file_icon);
				// Only non-media cells carry the file name as a tag. Media cells reset it to null
				// so that a recycled cell does not keep an old name.
				holder.image.setTag(file.getName());
			}

		}

		if (fileManager.isEditing()) {
			holder.deleted.setVisibility(View.VISIBLE);
		} else {
			holder.deleted.setVisibility(View.GONE);
		}

		return convertView;
	}

}
