/*
 * Supplies list rows for an array of files, each row showing a title, modified date, info line and
 * thumbnail. Thumbnails live in mBitmapArr at the same index as their file. updataBitmap clears
 * them, then a background thread fills each slot in order and sends message 0 after every slot,
 * which the handler turns into notifyDataSetChanged. Rows whose slot is still empty show a default
 * image, and the delete marker follows the hosting FileManagerActivity's editing state.
 */
package com.ui.pack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritevo.def.FileManagerActivity;
import com.pritevo.neteye.R;
import com.gooclinet.adapter.StringUtil;
import com.video.h264.GlobalUtil;

import common.file.FileManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private File[] mFiles;
	private Bitmap[] mBitmapArr; //将要显示的图片，没有传入进来,内部加载
	private Context context;
	private FileManagerActivity fileManager;
	private int thumbnailDefaultSrcId = R.drawable.default_thumbnail;
	/**
	 * The context must be a FileManagerActivity or the cast throws. mBitmapArr gets one slot per
	 * file, so its indexes line up with mFiles.
	 */
	public ItemAdapter(Context context, File[] files) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.fileManager = (FileManagerActivity) context;
		this.mFiles = files;
		mBitmapArr = new Bitmap[files.length];
	}
	
	/**
	 * Recycles and clears every loaded bitmap, and has the rows that still show them rebound.
	 */
	public void clean()
	{
		if(mBitmapArr != null){
			int len = mBitmapArr.length;
			for(int i=0;i<len;i++)
			{
				if(mBitmapArr[i] != null)
				{
					if(!mBitmapArr[i].isRecycled()){
						mBitmapArr[i].recycle();
					}
					mBitmapArr[i]=null;
				}
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * Messages from the loader thread are handled on the thread that created the adapter, which is
	 * where notifyDataSetChanged runs.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			switch(msg.what){
				case 0:
					notifyDataSetChanged();
					break;
			}
		}	
	};
	//加载图片的线程
	public void updataBitmap() 
	{
		// Clearing first makes every row show the default image until its new bitmap arrives.
		clean();
		
		Thread tUpdataBitmap = new Thread("Updata Bitmap") {

			@Override
			public void run() {
				
				int size = mBitmapArr.length;
				// Slots are filled in file order and the list is refreshed after each one, so 20
				// files cause 20 notifications.
				for(int i=0;i<size;i++)
				{
					File file = mFiles[i];
					boolean isPic = FileManager.isPicture(file);
					
					if(isPic){
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = 10;   //宽高压缩为原来的10分之一
						
						//大图直接加载会OOM,因此按采样率解码
						mBitmapArr[i] = BitmapFactory.decodeFile(file.getPath(), opts);  
						
					}
					else {
						// Anything that is not a picture is treated as a video here. A failed
						// thumbnail leaves the slot null, so that row keeps the default image.
						mBitmapArr[i] = getVideoThumbnail(file.getPath(), 64, 48,MediaStore.Images.Thumbnails.MINI_KIND);
					}
					
					handler.sendEmptyMessage(0);     //图片解码完毕,刷新一次UI
				}
			}
			
		};
		
		tUpdataBitmap.start();
	}
	
	@SuppressLint("NewApi")
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
			int kind) {
		// Returns null when ThumbnailUtils finds no frame or throws.
		Bitmap bitmap = null;

		try{
			bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		}catch (Exception e) {
			
		}

		return bitmap;
	}
	
	@Override
	public boolean isEnabled(int position) {
		File file = getItem(position);
		
		if(FileManager.isVideo(file)){
			
			String path_i = mFiles[position].getPath();
			for(int i=0;i<9;i++){
				if(GlobalUtil.luxiangFile[i].equals(path_i))
					return false;
			}
		}
		
		return true;
	}
	


	@Override
	public int getCount() {
		// Reports no rows for a null file array.
		return mFiles == null ? 0 :  this.mFiles.length;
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
		ItemViewHolder holder = null;
		if (convertView == null) {
			holder = new ItemViewHolder();
			convertView = mInflater.inflate(R.layout.item_listview, null);
			holder.deleted = (ImageView) convertView
					.findViewById(R.id.item_delected_image);
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_image);
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.date = (TextView) convertView.findViewById(R.id.item_date);
			holder.info = (TextView) convertView.findViewById(R.id.item_info);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		if (fileManager.isEditing()) {
			holder.deleted.setVisibility(View.VISIBLE);
		} else {
			holder.deleted.setVisibility(View.GONE);
		}

		// Re-tagged on every bind, so the delete marker of a recycled row carries its current
		// position.
		holder.deleted.setTag(position);

		File file = getItem(position);

		if (file != null) {
			holder.title.setText(StringUtil.ellipesize(file.getName()));

			// lastModified 当前文件的最新修改时间
			Date dateTime = new Date(file.lastModified());
			SimpleDateFormat sDate = new SimpleDateFormat("yyyy年MM月dd日");
			holder.date.setText(sDate.format(dateTime));

			if (FileManager.isPicture(file)) {
				
				// While its slot is still null, the default thumbnail shows.
				if(mBitmapArr[position] != null)
					holder.image.setImageBitmap(mBitmapArr[position]);
				else
					holder.image.setImageResource(thumbnailDefaultSrcId);

				holder.image.setTag(null);

				// INFO: DEVICE, CHANNEL, SIZE
				String deviceID = file.getParentFile().getParentFile()
						.getName();

				// The device name is the grandparent directory and the channel is the parent
				// directory. For cam1/3/a.jpg, the info line reads "cam1, channel:03, size:"
				// followed by FileManager's size text.
				String channelID = file.getParentFile().getName();

				String size= FileManager.getFileSize(file);
						
				StringBuilder infoString = new StringBuilder(deviceID);
				infoString.append(", ").append("channel:");
				// A one-digit channel gets a leading "0": "3" becomes "03".
				if(channelID.length()<2)
					channelID="0"+channelID;
				
				infoString.append(channelID ).append(", ") ;
				infoString .append("size:").append(size);

				
				holder.info.setText(infoString.toString());
			
				holder.info.setVisibility(View.VISIBLE);
				// For pictures and videos, the info line replaces the date line.
				holder.date.setVisibility(View.GONE);

			} else if (FileManager.isVideo(file)) {
				// A null slot means the thumbnail has not loaded yet or could not be made.
				Bitmap bmp = mBitmapArr[position];

				if (bmp == null ) {
					holder.image.setImageResource(thumbnailDefaultSrcId);
					holder.image.setTag(null);
				} else {
					holder.image.setImageBitmap(bmp);
					holder.image.setTag(null);
				}
				
				// INFO: DEVICE, CHANNEL, SIZE
				String deviceID = file.getParentFile().getParentFile()
						.getName();

				String channelID = file.getParentFile().getName();

				String size= FileManager.getFileSize(file);
						
				StringBuilder infoString = new StringBuilder(deviceID);
				infoString.append(", ").append("channel:");
				if(channelID.length()<2)
					channelID="0"+channelID;
				
				infoString.append(channelID ).append(", ") ;
				infoString .append("size:").append(size);

				holder.info.setText(infoString.toString());

				holder.info.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.GONE);
			} else {
				// Other files show a generic icon and the date line instead of the info line. The
				// file name is kept as the image tag, which media rows reset to null.
				holder.image.setImageResource(R.drawable.file_icon);
				holder.image.setTag(file.getName());
				holder.info.setVisibility(View.GONE);
				holder.date.setVisibility(View.VISIBLE);
			}

		}

		return convertView;
	}

}
