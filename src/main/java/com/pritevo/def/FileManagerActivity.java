package com.pritevo.def;

import android.app.Activity;

public class FileManagerActivity extends Activity
{

	public boolean isEditing()
	{
		return false;
	}
}
