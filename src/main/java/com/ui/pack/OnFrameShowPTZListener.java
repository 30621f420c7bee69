/*
 * Each PTZ action arrives as a press and a release, matching EyeVideoView's remoteControlStart and
 * remoteControlStop; lock and unlock arrive on release only. The last three methods carry what was
 * tapped: add, a device by index, or a channel by device name and index.
 */
package com.ui.pack;

/**
 * What FrameShowPTZ reports: PTZ buttons pressed and released, the add button, and taps on the
 * device and channel strips.
 */
public interface OnFrameShowPTZListener {

	void ptz_up_press();

	void ptz_up_release();

	void ptz_down_press();

	void ptz_down_release();

	void ptz_left_press();

	void ptz_left_release();

	void ptz_right_press();

	void ptz_right_release();

	void ptz_bigger_press();

	void ptz_bigger_release();

	void ptz_smaller_press();

	void ptz_smaller_release();

	void ptz_lighten_press();

	void ptz_lighten_release();

	void ptz_darken_press();

	void ptz_darken_release();

	void ptz_irisBigger_press();

	void ptz_irisBigger_release();

	void ptz_irisSmaller_press();

	void ptz_irisSmaller_release();

	void ptz_lock_release();

	void ptz_unlock_release();

	void add_device_click();

	void device_click(int deviceIndex, boolean isCheck);

	void channel_click(String deviceName, int channelIndex, boolean isStop);
}
