/*
 * Inflates the tab layout into itself, tags each tab with its position and sends every click
 * through one listener that reports that position. Checks change only through the setters and the
 * style rule in onClick, because the click handler undoes the CheckBox's own toggle.
 */
package com.ui.pack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pritevo.neteye.R;

/**
 * The scrollable tab bar of MainActivity. A tab's position in tabIds is the index passed to
 * onTabClick: 0 device settings, 1 PTZ, 2 files, 3 snapshot, 4 record, 5 sound, 6 talk, 7 device
 * list, 8 software settings, 9 help, 10 more.
 */
public class MainTab_scrolTab extends LinearLayout {

	public interface OnMainTab_FlipTabTabClickListener {
		void onTabClick(int index);
	}

	private OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener;

	/**
	 * The order is the index contract: moving an id changes the index onTabClick gets and the tab
	 * the setters below reach.
	 */
	private int[] tabIds = { R.id.cb_maintab_fliptab_tab0, R.id.cb_maintab_fliptab_tab1,
			R.id.cb_maintab_fliptab_tab2, R.id.cb_maintab_fliptab_tab3, R.id.cb_maintab_fliptab_tab4,
			R.id.cb_maintab_fliptab_tab5, R.id.cb_maintab_fliptab_tab6, R.id.cb_maintab_fliptab_tab7,
			R.id.cb_maintab_fliptab_tab8, R.id.cb_maintab_fliptab_tab9, R.id.cb_maintab_fliptab_tab10 };

	/**
	 * A CheckBox tab flips its check after onTabClick, so MainActivity hands its setters the
	 * inverse. The more tab is a Button tab: MainActivity sets its check itself with showMoreTab.
	 */
	private TabsStyle[] tabsStyles = { TabsStyle.Button, TabsStyle.CheckBox, TabsStyle.Button,
			TabsStyle.Button, TabsStyle.CheckBox, TabsStyle.CheckBox, TabsStyle.CheckBox, TabsStyle.Button,
			TabsStyle.Button, TabsStyle.Button, TabsStyle.Button };

	public MainTab_scrolTab(Context context) {
		super(context);
		prepare();
	}

	public MainTab_scrolTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	/**
	 * Every id must exist in maintab_scroltab, or findViewById gives null and setTag throws. Each
	 * tab must also be a CheckBox, as onClick and getTab cast to it.
	 */
	private void prepare() {
		LayoutInflater.from(getContext()).inflate(R.layout.maintab_scroltab, this, true);
		for (int i = 0; i < tabIds.length; i++) {
			View tab = findViewById(tabIds[i]);
			tab.setTag(i);
			tab.setOnClickListener(onClickListener);
		}
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			// The CheckBox toggled itself before onClick. That is undone, so the check is what the
			// listener and the tab's style make it, as on FrameShowPTZ's tabs.
			cb.setChecked(!cb.isChecked());
			// Example, with the record tab unchecked: the tap checks it, the line above unchecks
			// it, the listener starts recording and calls setRecorded(false), and the flip below
			// leaves it checked. With no listener, a tap leaves every check as it was.
			if (onMainTab_FlipTabTabClickListener != null) {
				int index = (Integer) v.getTag();
				onMainTab_FlipTabTabClickListener.onTabClick(index);
				if (tabsStyles[index] == TabsStyle.CheckBox)
					cb.setChecked(!cb.isChecked());
			}
		}
	};

	public void setOnMainTab_FlipTabTabClickListener(OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener) {
		this.onMainTab_FlipTabTabClickListener = onMainTab_FlipTabTabClickListener;
	}

	private CheckBox getTab(int index) {
		return (CheckBox) findViewById(tabIds[index]);
	}

	/**
	 * Only clears the tab's check; the view stays visible.
	 */
	public void goneView(int index) {
		getTab(index).setChecked(false);
	}

	/**
	 * The more tab is index 10, a Button tab, so this is the only way its check changes.
	 */
	public void showMoreTab(boolean show) {
		getTab(10).setChecked(show);
	}

	public void setRecorded(boolean isRecord) {
		getTab(4).setChecked(isRecord);
	}

	public void setSounded(boolean isAudio) {
		getTab(5).setChecked(isAudio);
	}

	public void setTalked(boolean isTalk) {
		getTab(6).setChecked(isTalk);
	}

	private static enum TabsStyle {
		CheckBox, Button
	};
}
