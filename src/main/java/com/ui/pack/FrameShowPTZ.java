/*
 * Builds a control strip from one inflated layout: an outer ViewFlipper with a base page (child
 * 0), a PTZ control page (child 1) and a more-tabs page (child 2), plus an inner two-page PTZ
 * flipper that horizontal drags switch, a row of device checkboxes and a row of channel
 * checkboxes. Control-button touches become press and release callbacks on OnFrameShowPTZListener:
 * the press fires on ACTION_DOWN through doPress, and the release comes either from the button's
 * click through doRelease or from releaseWithoutClick when the gesture ends without a click.
 * Device and channel rows are rebuilt by reusing existing children, inflating only the extra rows
 * and hiding the surplus ones. The devices list, selectDeviceIndex and the drag origins startX and
 * startX2 are shared between the listeners and the public methods. Both constructors run prepare,
 * which finds every view the other methods use.
 */
package com.ui.pack;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pritevo.neteye.R;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Deprecation warnings are suppressed for Resources.getDrawable(int) and
 * View.setBackgroundDrawable, which the two-frame status animation uses.
 */
@SuppressWarnings("deprecation")
public class FrameShowPTZ extends LinearLayout implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private static final String TAG = FrameShowPTZ.class.getSimpleName();

    Context context;
    private Animation pullBottomIn;
    private Animation pullBottomOut;
    private Animation standWithoutMove;
    int lastId;
    // 设备名称容器
    LinearLayout devicesLinearLayout;
    // 通道名称容器
    LinearLayout channelsLinearLayout;
    // 设备选择容器
    HorizontalScrollView devicesScrollView;
    // 主窗口切换按钮
    private ViewFlipper viewFlipper;
    // 镜头控制窗口
    private ViewFlipper ptzViewFlipper;

    /**
     * These three ids are constants so that doRelease can use them as switch case labels, next to
     * the PTZButtonIDs values.
     */
    static final int addButtonId = R.id.bt_frameshow_ptz_layout_add_device;
    static final int deviceId = R.id.frameshow_ptz_layout_device_ck;
    static final int channelId = R.id.frameshow_ptz_layout_channel_ck;
    /**
     * Set only through setDevices and null before that. After refreshDevice runs, position i in
     * this list matches child i of devicesLinearLayout, which selectDevice, updataStatus and
     * doRelease rely on.
     */
    LinkedList<EyeDeviceInfo> devices;

    /**
     * When this is null, touches still change pressed and checked states, but doPress and
     * doRelease forward nothing.
     */
    OnFrameShowPTZListener onFrameShowCtrlListener;
    private MainTab_scrolTab.OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener;
    // 更多tab
    private TabsStyle[] tabsStyles_vip = { TabsStyle.Button, TabsStyle.Button, TabsStyle.Button, TabsStyle.Button,
            TabsStyle.Button };
    /**
     * The position of an id in this array is the tab index passed to onTabClick. The switch-stream
     * tab is last, at index 5.
     */
    private int[] tabIds = { R.id.cb_maintab_fliptab_tab0, R.id.cb_maintab_fliptab_tab2,
            R.id.cb_maintab_fliptab_tab7, R.id.cb_maintab_fliptab_tab8, R.id.cb_maintab_fliptab_tab9,
            R.id.cb_maintab_fliptab_switchstream };
    // button id list
    private int[] ctrlButtonIDs = { PTZButtonIDs.upId, PTZButtonIDs.downId, PTZButtonIDs.leftId, PTZButtonIDs.rightId,
            PTZButtonIDs.biggerId, PTZButtonIDs.smallerId, PTZButtonIDs.lightenId, PTZButtonIDs.darkenId,
            PTZButtonIDs.irisBiggerId, PTZButtonIDs.irisSmallerId, PTZButtonIDs.lockId, PTZButtonIDs.unLockId, };
    // 用户切换标示
    private int selectDeviceIndex = 0;
    // 触摸的view id
    private int touchViewId;

    // 伸展tab 触摸轨迹记录
    float startX, startX2;
    int moveNumber;

    /**
     * Both constructors call prepare, so a strip built in code and one inflated from XML end up
     * with the same child views and listeners.
     */
    public FrameShowPTZ(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public FrameShowPTZ(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    /**
     * Every entry of the style table is Button, so selectIndex never reaches its CheckBox toggle
     * for these tabs and only clears pressed states.
     */
    private TabsStyle[] getTabsStyles() {
        return tabsStyles_vip;
    }

    /**
     * prepare
     */
    private void prepare() {
        // The layout is inflated without a root, so its root layout params are dropped, and
        // addView below supplies wrap_content for both width and height.
        View v = LayoutInflater.from(context).inflate(R.layout.frameshow_ptz_layout, null);

        LinearLayout.LayoutParams params_cal = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view is added before prepareTabs runs, because prepareTabs looks tabs up through
        // this view's own findViewById. clearChannels needs channelsLinearLayout, which
        // prepareAllMembers sets first.
        addView(v, params_cal);
        prepareAllMembers(v);
        prepareAnimation();
        clearChannels();
        prepareTabs();
    }

    public void setOnMainTab_FlipTabTabClickListener(MainTab_scrolTab.OnMainTab_FlipTabTabClickListener onMainTab_FlipTabTabClickListener) {
        this.onMainTab_FlipTabTabClickListener = onMainTab_FlipTabTabClickListener;
    }

    /**
     * All six tabs share one touch listener. When GlobalUtil.SHOWSWITCHSTREAM is false, the
     * switch-stream tab is hidden, but it keeps its listener.
     */
    private void prepareTabs() {
        for (int i = 0; i < tabIds.length; i++) {
            findViewById(tabIds[i]).setOnTouchListener(onTouchListener);
        }
        if (!GlobalUtil.SHOWSWITCHSTREAM) {
            findViewById(R.id.cb_maintab_fliptab_switchstream).setVisibility(View.GONE);
        }
    }

    /**
     * Tabs are driven only by touch. Down marks the touched tab pressed, a horizontal drift of
     * more than 20 px clears every pressed state, and up reports the tab index to the listener. It
     * returns true, so the tab consumes the whole gesture.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        // One listener instance serves all tabs, so this down position is shared among them and
        // holds -1 only before the first touch.
        float oldPressPointX = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchViewId = v.getId();
                pressIndex(getTouchTabIndex());
                oldPressPointX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, with a down at x=100, a move to x=125 exceeds 120 and clears the
                // pressed look. The later ACTION_UP still reports that tab.
                if (event.getX() < oldPressPointX - 20 || event.getX() > oldPressPointX + 20)
                    releaseAll();
                break;
            case MotionEvent.ACTION_UP:
                // With no tab listener attached, lifting only clears the pressed look.
                if (onMainTab_FlipTabTabClickListener != null) {
                    touchViewId = v.getId();
                    int index = getTouchTabIndex();
                    onMainTab_FlipTabTabClickListener.onTabClick(index);
                    selectIndex(index);
                } else
                    releaseAll();
                break;
            }

            // touchViewId always ends as the id of the view just touched, whatever the action was.
            touchViewId = v.getId();
            return true;
        }
    };

    /**
     * Finds touchViewId by a linear scan of tabIds and returns -1 when the touched view is not a
     * tab.
     */
    private int getTouchTabIndex() {
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == touchViewId)
                return i;
        }
        return -1;
    }

    /**
     * Walks the five style entries. The matched index would toggle only for CheckBox style, and
     * every other index calls releaseAll. For index 5 no entry matches, so releaseAll runs five
     * times and the net effect is that nothing stays pressed.
     */
    private void selectIndex(int index) {
        if (index != -1) {
            for (int i = 0; i < getTabsStyles().length; i++) {
                if (i == index) {
                    switch (getTabsStyles()[i]) {
                    case CheckBox:
                        CheckBox cb = (CheckBox) findViewById(tabIds[i]);
                        cb.setChecked(!cb.isChecked());
                        break;
                    case RadioButton:
                        break;
                    default:
                        break;
                    }
                } else
                    releaseAll();
            }
        }

    }

    /**
     * Each tab is cast to CheckBox, and exactly the touched one is marked pressed. An index of -1
     * leaves all states unchanged.
     */
    private void pressIndex(int index) {
        if (index != -1) {
            for (int i = 0; i < tabIds.length; i++) {
                CheckBox l = (CheckBox) findViewById(tabIds[i]);
                l.setPressed(i == index);
            }
        }
    }

    private void releaseAll() {
        for (int i = 0; i < tabIds.length; i++) {
            CheckBox l = (CheckBox) findViewById(tabIds[i]);
            l.setPressed(false);
        }

    }

    // ******************************************** 视图初始化

    /**
     * prepare all members
     */
    private void prepareAllMembers(View parentView) {
        // init button event
        for (int i = 0; i < ctrlButtonIDs.length; i++) {
            // Every control button gets both listeners. The touch listener fires the press and
            // returns false, so the button still runs its own handling and produces the click that
            // delivers the release.
            parentView.findViewById(ctrlButtonIDs[i]).setOnTouchListener(pressListener);
            parentView.findViewById(ctrlButtonIDs[i]).setOnClickListener(releaseListener);
        }
        // add device button event
        parentView.findViewById(addButtonId).setOnClickListener(releaseListener);
        // view flipper
        viewFlipper = (ViewFlipper) parentView.findViewById(R.id.vf_frameshow_ptz_layout);
        // view flipper
        ptzViewFlipper = (ViewFlipper) parentView.findViewById(R.id.vf_frameshow_ptz_viewfli);
        // Touches that land directly on the PTZ flipper go to this class's onTouch, which pages it
        // on horizontal drags.
        ptzViewFlipper.setOnTouchListener(this);
        // Measuring only the displayed child lets each flipper size itself to its current page
        // instead of its largest page.
        viewFlipper.setMeasureAllChildren(false);
        ptzViewFlipper.setMeasureAllChildren(false);
        // 设备选择区域
        devicesScrollView = (HorizontalScrollView) parentView.findViewById(R.id.devicelayout);
        // 设备容器
        devicesLinearLayout = (LinearLayout) parentView.findViewById(R.id.frameshow_ptz_layout_devices);
        // 通道容器
        channelsLinearLayout = (LinearLayout) parentView.findViewById(R.id.frameshow_ptz_layout_channels);
    }

    /**
     * These three animations are loaded once and reused for every outer-flipper transition. The
     * inner-page animations are loaded fresh on each switch.
     */
    private void prepareAnimation() {
        standWithoutMove = AnimationUtils.loadAnimation(context, R.anim.stand_without_move);
        pullBottomIn = AnimationUtils.loadAnimation(context, R.anim.pull_bottom_in);
        pullBottomOut = AnimationUtils.loadAnimation(context, R.anim.pull_bottom_out);
    }

    // *********************************************************** 外部接口
    public void setOnFrameShowCtrlListener(OnFrameShowPTZListener onFrameShowCtrlListener) {
        this.onFrameShowCtrlListener = onFrameShowCtrlListener;
    }

    // *******************************************************
    /**
     * 点下
     * 
     * @param v
     */
    private void doPress(View v) {
        // Maps a button id to its *_press callback. Lock, unlock and the add button have no case
        // here, so pressing them sends nothing.
        if (onFrameShowCtrlListener != null) {
            switch (v.getId()) {
            case PTZButtonIDs.upId:
                onFrameShowCtrlListener.ptz_up_press();
                break;
            case PTZButtonIDs.downId:
                onFrameShowCtrlListener.ptz_down_press();
                break;
            case PTZButtonIDs.leftId:
                onFrameShowCtrlListener.ptz_left_press();
                break;
            case PTZButtonIDs.rightId:
                onFrameShowCtrlListener.ptz_right_press();
                break;
            case PTZButtonIDs.biggerId:
                onFrameShowCtrlListener.ptz_bigger_press();
                break;
            case PTZButtonIDs.smallerId:
                onFrameShowCtrlListener.ptz_smaller_press();
                break;
            case PTZButtonIDs.lightenId:
                onFrameShowCtrlListener.ptz_lighten_press();
                break;
            case PTZButtonIDs.darkenId:
                onFrameShowCtrlListener.ptz_darken_press();
                break;
            case PTZButtonIDs.irisBiggerId:
                onFrameShowCtrlListener.ptz_irisBigger_press();
                break;
            case PTZButtonIDs.irisSmallerId:
                onFrameShowCtrlListener.ptz_irisSmaller_press();
                break;
            }
        }
    }

    /**
     * 点按下
     */
    private OnTouchListener pressListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index bits, so multi-touch actions still compare
            // equal to the plain constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // This down position is the origin for drags that start on a control button. The
                // press callback is sent at once, before any move or up.
                startX2 = event.getX();
                doPress(v);
                break;
            case MotionEvent.ACTION_UP:
                // startX belongs to the flipper's own onTouch, and it is reset here as well.
                startX = 0;
                // Lifted off the button: no click follows to deliver the release.
                if (!v.isPressed())
                    releaseWithoutClick(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a down at x=40 and a move to x=95 give 55, which exceeds 50, so
                // page 0 is shown. A drag across a held button can change the PTZ page while the
                // press is still active.
                float line = event.getX() - startX2;
                if (line > 50) {// 临界点50, >50向右滑动
                    // This check keeps the slide animation from restarting on every move event
                    // once the target page is already showing.
                    if (ptzViewFlipper.getDisplayedChild() != 0) {
                        Animation rInAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_in);
                        Animation rOutAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_out);
                        ptzViewFlipper.setInAnimation(rInAnim);
                        ptzViewFlipper.setOutAnimation(rOutAnim);
                        ptzViewFlipper.setDisplayedChild(0);
                    }
                } else if (line < -50) {

                    // A drag of more than 50 px to the left shows page 1, mirroring the right-drag
                    // branch above.
                    if (ptzViewFlipper.getDisplayedChild() != 1) {
                        Animation lInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                        Animation lOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
                        ptzViewFlipper.setInAnimation(lInAnim);
                        ptzViewFlipper.setOutAnimation(lOutAnim);
                        ptzViewFlipper.setDisplayedChild(1);
                    }
                }
                break;
            // A cancelled gesture never produces a click, so the release is sent here instead.
            // releaseWithoutClick leaves out lock and unlock.
            case MotionEvent.ACTION_CANCEL:
                startX = 0;
                releaseWithoutClick(v);
                break;
            }
            // Returning false lets the button keep its own pressed state and click detection,
            // which the UP branch and releaseListener both depend on.
            return false;
        }
    };

    /**
     * 放开
     * 
     * @param v
     */
    private void doRelease(View v) {
        // This is the single click dispatcher for control buttons, the add button and the device
        // and channel checkboxes. Device and channel rows all share one id each, so their position
        // is found by scanning the containers.
        if (onFrameShowCtrlListener != null) {
            switch (v.getId()) {
            case addButtonId:
                onFrameShowCtrlListener.add_device_click();
                break;
            case PTZButtonIDs.upId:
                onFrameShowCtrlListener.ptz_up_release();
                break;
            case PTZButtonIDs.downId:
                onFrameShowCtrlListener.ptz_down_release();
                break;
            case PTZButtonIDs.leftId:
                onFrameShowCtrlListener.ptz_left_release();
                break;
            case PTZButtonIDs.rightId:
                onFrameShowCtrlListener.ptz_right_release();
                break;
            case PTZButtonIDs.biggerId:
                onFrameShowCtrlListener.ptz_bigger_release();
                break;
            case PTZButtonIDs.smallerId:
                onFrameShowCtrlListener.ptz_smaller_release();
                break;
            case PTZButtonIDs.lightenId:
                onFrameShowCtrlListener.ptz_lighten_release();
                break;
            case PTZButtonIDs.darkenId:
                onFrameShowCtrlListener.ptz_darken_release();
                break;
            case PTZButtonIDs.irisBiggerId:
                onFrameShowCtrlListener.ptz_irisBigger_release();
                break;
            case PTZButtonIDs.irisSmallerId:
                onFrameShowCtrlListener.ptz_irisSmaller_release();
                break;
            case PTZButtonIDs.lockId:
                onFrameShowCtrlListener.ptz_lock_release();
                break;
            case PTZButtonIDs.unLockId:
                onFrameShowCtrlListener.ptz_unlock_release();
                break;
            case channelId:
                // The CheckBox has already toggled itself by the time the click arrives. When
                // Utils.isFastDoubleClick(v, 500) returns true, the toggle is undone and no
                // callback is sent.
                if (Utils.isFastDoubleClick(v, 500)) {
                    ((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
                } else {
                    // Scans the channel rows for the one whose checkbox is v. If no row matches,
                    // channelIndex ends equal to the child count.
                    int channelIndex = 0;
                    View channelcb;
                    for (; channelIndex < channelsLinearLayout.getChildCount(); channelIndex++) {
                        channelcb = channelsLinearLayout.getChildAt(channelIndex).findViewById(channelId);
                        if (channelcb != null && channelcb.equals(v))
                            break;
                    }
                    if (devices != null && selectDeviceIndex < devices.size()) {
                        // The device name comes from selectDeviceIndex; a tap while it points past
                        // the end of a shorter list is ignored.
                        String deviceName = devices.get(selectDeviceIndex).getDeviceName();
                        // The third argument is the checked state from before this click's toggle.
                        // For example, tapping an unchecked channel leaves it checked, and false
                        // is passed.
                        onFrameShowCtrlListener.channel_click(deviceName, channelIndex, !((CheckBox) v).isChecked());
                    }
                }
                break;
            case deviceId:
                // The device position is found by the same scan as for channels. The second
                // argument is true when the tapped row was already the selected one: with
                // selectDeviceIndex 2, a tap on row 2 sends device_click(2, true). Only after that
                // call is the new index stored.
                int deviceIndex = 0;
                View devicecb;
                for (; deviceIndex < devicesLinearLayout.getChildCount(); deviceIndex++) {
                    devicecb = devicesLinearLayout.getChildAt(deviceIndex).findViewById(deviceId);
                    if (devicecb != null && devicecb.equals(v))
                        break;
                }
                onFrameShowCtrlListener.device_click(deviceIndex, selectDeviceIndex == deviceIndex);
                selectDeviceIndex = deviceIndex;
                break;
            }

        }
    }

    // Lock and unlock have no press action, only a release, which a gesture that ends without a
    // click must not send.
    private void releaseWithoutClick(View v) {
        if (v.getId() != PTZButtonIDs.lockId && v.getId() != PTZButtonIDs.unLockId)
            doRelease(v);
    }

    /**
     * This one click listener is shared by all control buttons, the add button and every device
     * and channel checkbox that the refresh methods create.
     */
    private OnClickListener releaseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doRelease(v);
        }
    };

    // *******************************************************
    // *********************************************************** 公有方法

    /**
     * show or dismiss FrameShowCtrl
     * 
     * @param isShow
     *            : if true, show, false, dismiss
     */
    public void showPTZ_Controller(boolean isShow) {
        // Showing goes to page 1 of the outer flipper, and hiding always returns to page 0.
        if (isShow)
            showPTZ_Controller();
        else
            hidePTZ_Controller();
    }

    /**
     * True only while the outer flipper shows the PTZ control page, child 1.
     */
    public boolean isPTZ_ControllerShow() {
        return viewFlipper.getDisplayedChild() == 1;
    }

    /**
     * Only the visibility of the whole outer flipper changes here, so the page it was showing
     * comes back when it is made visible again.
     */
    public void showController(boolean show) {
        if (show)
            viewFlipper.setVisibility(View.VISIBLE);
        else
            viewFlipper.setVisibility(View.GONE);
    }

    /**
     * Returns to page 0 from either the PTZ page or the more-tabs page, using the pull-bottom-out
     * exit. On page 0 it does nothing.
     */
    public void showPTZ() {

        if (viewFlipper.getDisplayedChild() == 1) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(pullBottomOut);
            viewFlipper.setDisplayedChild(0);

        } else if (viewFlipper.getDisplayedChild() == 2) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(pullBottomOut);
            viewFlipper.setDisplayedChild(0);
        }

    }

    /**
     * The list itself is stored rather than copied, so later changes to it show only after another
     * setDevices call rebuilds the rows.
     */
    public void setDevices(LinkedList<EyeDeviceInfo> devices) {
        this.devices = devices;
        refreshDevice();
    }

    /**
     * With a count of 0, refreshChannel makes every channel row INVISIBLE, so the rows keep their
     * space.
     */
    public void clearChannels() {
        refreshChannel(0);
    }

    /**
     * Returns false for an index at or past the number of device rows. A row hidden after a shrink
     * still reports its last checked state.
     */
    public boolean isDeviceSelect(int deviceIndex) {
        boolean isCheck = false;
        if (deviceIndex < devicesLinearLayout.getChildCount()) {
            CheckBox cb = (CheckBox) devicesLinearLayout.getChildAt(deviceIndex).findViewById(deviceId);
            isCheck = cb.isChecked();
        }
        return isCheck;
    }

    /**
     * When channelsIndexNM has entries, each row ends checked only if its index is in the list.
     * For example, [0, 2] over three rows checks rows 0 and 2 and unchecks row 1. channelIndex
     * decides the checks only when the list is null or empty, yet any channelIndex at or past the
     * row count skips the whole update.
     */
    public void selectChannel(int channelIndex, ArrayList<Integer> channelsIndexNM) {
        int count = channelsLinearLayout.getChildCount();
        if (channelIndex < count) {
            for (int i = 0; i < count; i++) {
                ((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId)).setChecked(i == channelIndex);
                if (channelsIndexNM != null && !channelsIndexNM.isEmpty()) {
                    for (int j = 0; j < channelsIndexNM.size(); j++) {
                        if (channelsIndexNM.get(j) == i) {
                            ((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId)).setChecked(true);
                            break;
                        }
                        ((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId)).setChecked(false);
                    }
                } else {
                    ((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId)).setChecked(i == channelIndex);
                }
            }
        }
    }

    /**
     * Clears every channel first, then checks the listed indices and ignores any that are out of
     * range. For example, [1, 5] over four rows checks only row 1.
     */
    public void selectChannel2(ArrayList<Integer> channelsIndexNM) {
        int count = channelsLinearLayout.getChildCount();
        if(count == 0){
        	return;
        }
        for (int i = 0; i < count; i++) {
        	((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId))
					.setChecked(false);
        }
        if (channelsIndexNM != null && !channelsIndexNM.isEmpty()) {
        	for (int j = 0; j < channelsIndexNM.size(); j++) {
        		int focusIndex = channelsIndexNM.get(j);
        		if(focusIndex>=0 && focusIndex<count)
        			((CheckBox) channelsLinearLayout.getChildAt(focusIndex).findViewById(channelId))
    					.setChecked(true);
        	}
        }
    }

    /**
     * Unchecks every channel row, hidden ones included, and sends no callbacks.
     */
    public void cancleAllChannels() {
        int count = channelsLinearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            ((CheckBox) channelsLinearLayout.getChildAt(i).findViewById(channelId)).setChecked(false);
        }
    }

    /**
     * 选择一个设备项
     * 
     * @param deviceIndex
     *            选中项
     * @param isScrollView
     *            是否滚动
     */
    public void selectDevice(int deviceIndex, boolean isScrollView) {
        // devices must already be set, because size() is called without a null check. An index
        // outside 0 to len-1 leaves all state unchanged.
        int len = devices.size();
        if (!(deviceIndex < len && deviceIndex >= 0 && len > 0))
            return;

        selectDeviceIndex = deviceIndex;
        Log.d(TAG, " w " + devicesLinearLayout.getMeasuredWidth() + " deviceindex " + deviceIndex + " len " + len);
        if (isScrollView)
            devicesScrollView.scrollTo(devicesLinearLayout.getMeasuredWidth() * deviceIndex / len, 0);
        // This loop expects a device row for every list entry, which refreshDevice provides as
        // long as the list has not changed since the last setDevices call.
        for (int i = 0; i < len; i++)
            ((CheckBox) devicesLinearLayout.getChildAt(i).findViewById(deviceId)).setChecked(i == deviceIndex);
        EyeDeviceInfo eyeDevice = devices.get(deviceIndex);
        int channelCount = eyeDevice.getChanTotal();
        // A device reporting 0 channels still gets one channel row. refreshChannel also unchecks
        // every row it shows.
        if (channelCount == 0) {// 通道数为0时按单通道处理
            channelCount = 1;
        }
        refreshChannel(channelCount);
    }

    /**
     * Returns null when the stored index is past the end of the list, for example after a shorter
     * list was set. devices must be non-null.
     */
    public EyeDeviceInfo getSelectDevice() {
        return selectDeviceIndex >= devices.size() ? null : devices.get(selectDeviceIndex);
    }

    /**
     * 更新设备状态
     */
    public void updataStatus(EyeDeviceInfo device, int status) {
    	// indexOf matches by equals, and the index found is also the device's row position.
    	if(device==null||devices==null)
    		return;
    	
        int index = devices.indexOf(device);
        if(index!=-1){
	        int chanTotal = device.getChanTotal();
	        
	        if (devicesLinearLayout == null)
	            return;
	        View c = devicesLinearLayout.getChildAt(index);
	        if (c == null)
	            return;
	        int tStatus = device.getStatus();
	        Log.i(TAG, device.getUID() + " updataStatus UI " + tStatus + " chan " + chanTotal);
	        // A status of -1 gets the blinking two-frame background. Status 1 counts as online,
	        // and any other value as offline. Devices with more than one channel use the dvr
	        // drawables and all others use the nvr drawables.
	        if (tStatus == -1) {
	            setAnimation(c.findViewById(deviceId), chanTotal);
	        } else if (tStatus == 1) { // 在线
	            if (chanTotal > 1) {// dvr
	                c.findViewById(deviceId).setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_dvronline);
	            } else {
	                c.findViewById(deviceId).setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvronline);
	            }
	
	        } else { // 离线
	            if (chanTotal > 1) {// dvr
	                c.findViewById(deviceId).setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_dvroffline);
	            } else {
	                c.findViewById(deviceId).setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvroffline);
	            }
	        }
        }
    }

    // *******************************************************
    /**
     * 刷设备、通道界面
     */
    public void refreshFrameShowPTZ(EyeDeviceInfo deviceFC, int channelIndexFC, ArrayList<Integer> channelsIndexNM) {
        // selectDevice rebuilds and unchecks the channel rows for the device, and only then does
        // selectChannel2 apply the checked list, so the two calls must stay in this order.
        selectDevice(deviceFC);
        selectChannel2(channelsIndexNM);

    }

    /**
     * Unlike the public int overload, this one neither updates selectDeviceIndex nor scrolls. A
     * null list or a device not in the list only clears the channels.
     */
    private void selectDevice(EyeDeviceInfo device) {
        // 无设备
        if (devices == null) {
            clearChannels();
            return;
        }

        int deviceIndex = devices.indexOf(device);
        int len = devices.size();
        if (deviceIndex < 0 || deviceIndex >= len) {
            clearChannels();
            return;
        }
        for (int i = 0; i < len; i++)
            ((CheckBox) devicesLinearLayout.getChildAt(i).findViewById(deviceId)).setChecked(i == deviceIndex);
        EyeDeviceInfo eyeDevice = devices.get(deviceIndex);
        int channelCount = eyeDevice.getChanTotal();
        if (channelCount == 0) {// 通道数为0时按单通道处理
            channelCount = 1;
        }
        refreshChannel(channelCount);
    }

    /**
     * 多余的通道项不显示
     */
    private void refreshChannel(int channelCount) {
        // Existing rows are reused and new ones are inflated only past the current child count,
        // with labels starting at 1. For example, with 4 rows and a count of 2, rows 0 and 1
        // become "1" and "2" and rows 2 and 3 become GONE. A count of 6 adds rows labelled "5" and
        // "6".
        int count = channelsLinearLayout.getChildCount();
        // With a count of 0 the rows become INVISIBLE rather than GONE, so the strip keeps its
        // height. Surplus rows at the end are GONE.
        if (channelCount == 0) {
            for (int i = 0; i < count; i++) {
                channelsLinearLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            return;
        }

        LayoutParams params_cal = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); // 定义布局参数
        View c,child;
        int i = 0;
        for (; i < channelCount; i++) {
            if (i <= count - 1) {// 从临时池中拉出
                c = channelsLinearLayout.getChildAt(i);
                ((TextView) c.findViewById(R.id.frameshow_ptz_layout_channel_tv)).setText(i + 1 + "");
                c.findViewById(R.id.frameshow_ptz_layout_channel_ck).setOnClickListener(releaseListener);
                ((CheckBox) c.findViewById(R.id.frameshow_ptz_layout_channel_ck)).setChecked(false);
                c.setVisibility(View.VISIBLE);
            } else {// 新游标
                // Each new row is inflated without a parent and added with wrap_content params. It
                // gets the shared click listener and starts unchecked.
                child = LayoutInflater.from(context).inflate(R.layout.frameshow_ptz_layout_channel, null);
                ((TextView) child.findViewById(R.id.frameshow_ptz_layout_channel_tv)).setText(i + 1 + "");
                child.findViewById(R.id.frameshow_ptz_layout_channel_ck).setOnClickListener(releaseListener);
                ((CheckBox) child.findViewById(R.id.frameshow_ptz_layout_channel_ck)).setChecked(false);
                channelsLinearLayout.addView(child, params_cal);// 添加到容器中
            }
        }
        if (count > channelCount) {
            for (i = channelCount; i < count; i++)
                channelsLinearLayout.getChildAt(i).setVisibility(View.GONE);
        }

    }

    /**
     * 设置动画
     */
    private void setAnimation(View view) {

        // The view's alpha fades between 0.1 and 1.0 over 200 ms and reverses, with a repeat count
        // of -1 so it keeps going.
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation1.setDuration(200);// 设置动画显示时间
        alphaAnimation1.setRepeatCount(-1);
        alphaAnimation1.setRepeatMode(AlphaAnimation.REVERSE);
        view.setAnimation(alphaAnimation1);
        alphaAnimation1.start();
    }

    /**
     * 设置动画
     */
    private void setAnimation(View view, int chanTotal) {
        // Builds a looping background that alternates the online and offline drawables every 300
        // ms. Devices with one channel or fewer get the nvr pair and others get the dvr pair.
        AnimationDrawable frameAnimation = new AnimationDrawable();
        if (chanTotal <= 1) {
            frameAnimation.addFrame(
                    this.getResources().getDrawable(R.drawable.frameshow_ptz_layout_device_bg_nvronline), 300);
            frameAnimation.addFrame(
                    this.getResources().getDrawable(R.drawable.frameshow_ptz_layout_device_bg_nvroffline), 300);
        } else {// dvr
            frameAnimation.addFrame(
                    this.getResources().getDrawable(R.drawable.frameshow_ptz_layout_device_bg_dvronline), 300);
            frameAnimation.addFrame(
                    this.getResources().getDrawable(R.drawable.frameshow_ptz_layout_device_bg_dvroffline), 300);
        }
        frameAnimation.setOneShot(false);
        view.setBackgroundDrawable(frameAnimation);
        frameAnimation.start();

    }

    /**
     * 刷新中控条右边的设备列表
     */
    private void refreshDevice() {
        // Device rows are pooled the same way as channel rows: rows are reused or inflated per
        // device, labelled with the device name and given a background from the device's status,
        // and trailing rows become GONE. A null or empty list makes every row INVISIBLE and clears
        // the channels.
        int count = devicesLinearLayout.getChildCount();
        if (devices != null && !devices.isEmpty()) {
            LayoutParams params_cal = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); // 定义布局参数
            EyeDeviceInfo eyedevice = null;
            String deviceName = "";
            View c,child;
            int i = 0;
            int len = devices.size();
            int chanTotal;
            for (; i < len; i++) {
                eyedevice = devices.get(i);
                deviceName = eyedevice.getDeviceName();
                chanTotal = eyedevice.getChanTotal();
                if (i <= count - 1) {// 从临时池中拉出
                    c = devicesLinearLayout.getChildAt(i);
                    ((TextView) c.findViewById(R.id.frameshow_ptz_layout_device_tv)).setText(deviceName);
                    c.findViewById(R.id.frameshow_ptz_layout_device_ck).setOnClickListener(releaseListener);
                    // A status of -1 blinks. Otherwise status 1 is online and any other value is
                    // offline, with the nvr or dvr drawables chosen by whether the device has more
                    // than one channel, the same split updataStatus uses.
                    if (eyedevice.getStatus() == -1) {
                        setAnimation(c.findViewById(deviceId), chanTotal);
                    } else if (chanTotal <= 1) {
                        if (eyedevice.getStatus() == 1) {
                            c.findViewById(deviceId)
                                    .setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvronline);
                        } else {
                            c.findViewById(deviceId)
                                    .setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvroffline);
                        }
                    } else {
                        c.findViewById(deviceId).setBackgroundResource(eyedevice.getStatus() == 1
                                ? R.drawable.frameshow_ptz_layout_device_bg_dvronline
                                : R.drawable.frameshow_ptz_layout_device_bg_dvroffline);
                    }
                    c.setVisibility(View.VISIBLE);
                } else {// 新游标
                    child = LayoutInflater.from(context).inflate(R.layout.frameshow_ptz_layout_device, null);
                    ((TextView) child.findViewById(R.id.frameshow_ptz_layout_device_tv)).setText(deviceName);
                    child.findViewById(R.id.frameshow_ptz_layout_device_ck).setOnClickListener(releaseListener);
                    // A new row is made visible explicitly because setDevices is the only way
                    // devices reach this method.
                    child.setVisibility(View.VISIBLE);
                    devicesLinearLayout.addView(child, params_cal);// 添加到container中
                    if (eyedevice.getStatus() == -1) {
                        setAnimation(child.findViewById(deviceId), chanTotal);
                    } else if (chanTotal <= 1) {
                        if (eyedevice.getStatus() == 1) {
                            child.findViewById(deviceId)
                                    .setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvronline);
                        } else {
                            child.findViewById(deviceId)
                                    .setBackgroundResource(R.drawable.frameshow_ptz_layout_device_bg_nvroffline);
                        }
                    } else {
                        child.findViewById(deviceId).setBackgroundResource(eyedevice.getStatus() == 1
                                ? R.drawable.frameshow_ptz_layout_device_bg_dvronline
                                : R.drawable.frameshow_ptz_layout_device_bg_dvroffline);
                    }
                }
            }

            if (count > len) {
                for (i = len; i < count; i++)
                    devicesLinearLayout.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            for (int i = 0; i < count; i++)
                devicesLinearLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            clearChannels();

        }
    }

    // *******************************************************
    /**
     * 所有镜头控制按钮显示效果
     */
    private void showPTZ_Controller() {
        // From page 0 the control page slides in over a still exit. From any other page it
        // switches with no entry animation while the old page slides out.
        if (viewFlipper.getDisplayedChild() == 0) {
            viewFlipper.setInAnimation(pullBottomIn);
            viewFlipper.setOutAnimation(standWithoutMove);
            viewFlipper.setDisplayedChild(1);
        } else {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(pullBottomOut);
            viewFlipper.setDisplayedChild(1);
        }

    }

    /**
     * Always returns to page 0, with the current page sliding out. If page 0 is already showing,
     * no change of child takes place.
     */
    private void hidePTZ_Controller() {
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(pullBottomOut);
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * True only while the outer flipper shows child 2, the more-tabs page.
     */
    public boolean isMoreTabShow() {
        return viewFlipper.getDisplayedChild() == 2;
    }

    /**
     * Showing slides page 2 in over a still exit. Hiding returns to page 0 with the same pull-out
     * used for the control page.
     */
    public void showMoreTab(boolean show) {
        if (show) {
            viewFlipper.setInAnimation(pullBottomIn);
            viewFlipper.setOutAnimation(standWithoutMove);
            viewFlipper.setDisplayedChild(2);
        } else {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(pullBottomOut);
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Controls what selectIndex does when a tab is lifted: only CheckBox toggles the checked
     * state.
     */
    private static enum TabsStyle {
        CheckBox, RadioButton, Button
    };

    /**
     * The button ids are gathered here as compile-time constants so that doPress and doRelease can
     * switch on them and ctrlButtonIDs can list them.
     */
    private class PTZButtonIDs {
        static final int upId = R.id.btn_frame_ptz_up;
        static final int downId = R.id.btn_frame_ptz_down;
        static final int leftId = R.id.btn_frame_ptz_left;
        static final int rightId = R.id.btn_frame_ptz_right;
        static final int biggerId = R.id.btn_frame_ptz_bigger;
        static final int smallerId = R.id.btn_frame_ptz_smaller;
        static final int lightenId = R.id.btn_frame_ptz_lighten;
        static final int darkenId = R.id.btn_frame_ptz_darken;
        static final int irisBiggerId = R.id.btn_frame_ptz_irisbigger;
        static final int irisSmallerId = R.id.btn_frame_ptz_irissmaller;
        static final int lockId = R.id.btn_frame_ptz_lock;
        static final int unLockId = R.id.btn_frame_ptz_unlock;
    }

    /**
     * Pages the PTZ flipper on drags that start on the flipper itself, with the same 50 px
     * threshold and animations as pressListener but measured from startX. Returning true keeps the
     * rest of the gesture coming to this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            startX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
            startX = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            // For example, a down at x=200 and a move to x=130 give -70, below -50, so page 1 is
            // shown unless it is already displayed.
            float line = event.getX() - startX;
            if (line > 50) {// 临界点50, >50向右滑动
                if (ptzViewFlipper.getDisplayedChild() != 0) {
                    Animation rInAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_in);
                    Animation rOutAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_out);
                    ptzViewFlipper.setInAnimation(rInAnim);
                    ptzViewFlipper.setOutAnimation(rOutAnim);
                    ptzViewFlipper.setDisplayedChild(0);
                }
            } else if (line < -50) {

                if (ptzViewFlipper.getDisplayedChild() != 1) {
                    Animation lInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                    Animation lOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
                    ptzViewFlipper.setInAnimation(lInAnim);
                    ptzViewFlipper.setOutAnimation(lOutAnim);
                    ptzViewFlipper.setDisplayedChild(1);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            startX = 0;
            break;
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * A fling of more than 120 px moves one page in that direction. ViewAnimator's showNext and
     * showPrevious wrap around, so with two pages either direction alternates between them.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e2.getX() - e1.getX() > 120) {
            // 从左向右滑动（左进右出）
            Animation rInAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_in);

            Animation rOutAnim = AnimationUtils.loadAnimation(context, R.anim.pull_left_out);

            ptzViewFlipper.setInAnimation(rInAnim);

            ptzViewFlipper.setOutAnimation(rOutAnim);

            ptzViewFlipper.showPrevious();

        } else if (e2.getX() - e1.getX() < -120) {

            // 从右向左滑动（右进左出）

            Animation lInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);

            Animation lOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_out);

            ptzViewFlipper.setInAnimation(lInAnim);

            ptzViewFlipper.setOutAnimation(lOutAnim);

            ptzViewFlipper.showNext();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * The switch-stream tab shows as checked when isMain is true. setChecked sends no tab
     * callback, because the tabs report only through their touch listener.
     */
    public void setFoceSteamType(boolean isMain) {
        ((CheckBox) findViewById(R.id.cb_maintab_fliptab_switchstream)).setChecked(isMain);
    }

}
