/*
 * Plain holder of a list item's two image views and three text views.
 */
package com.ui.pack;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
	public ImageView deleted;
	public ImageView image;
	public TextView title;
	public TextView date;
	public TextView info;
}
