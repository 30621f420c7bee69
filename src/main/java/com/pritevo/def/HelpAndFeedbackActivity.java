/*
 * Shows the help string in a padded TextView inside a ScrollView built in code, without a layout
 * file.
 */
package com.pritevo.def;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritevo.neteye.R;

/**
 * The help text of the app.
 */
public class HelpAndFeedbackActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		// setPadding takes pixels, so the margin looks smaller on denser screens.
		helpText.setPadding(24, 24, 24, 24);
		helpText.setText(R.string.helpscreen_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
