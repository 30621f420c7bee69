/*
 * Plain holder of a grid item's two image views.
 */
package com.ui.pack;

import android.widget.ImageView;

public class GridViewHolder {
	public ImageView image;
	public ImageView deleted;
}
