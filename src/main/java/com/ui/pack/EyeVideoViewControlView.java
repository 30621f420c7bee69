/*
 * Provides a playback control bar with play/pause, fast-forward, rewind, a seek bar and time
 * labels. It forwards user actions to an IEyeVideoViewControlListener and polls an EyeVideoView
 * for position and duration. Once setEyeVideoView is called, a FRESH_NOW_PLAY message loops
 * through mHandler every 500 ms, and each pass reads the playing timestamp and moves the bar and
 * the current-time label. Dragging the bar pauses playback and stops that loop; releasing it sends
 * the seek, resumes playback and restarts the loop. The bar stays hidden while the video reports a
 * zero duration, and the loop stops when the view is detached.
 */
package com.ui.pack;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritevo.neteye.R;
import com.video.h264.EyeVideoView;

public class EyeVideoViewControlView extends LinearLayout implements
		View.OnClickListener {

	private Context mContext = null;
	private Button btnPlayResume = null;
	private Button mBtnVideoFastForward = null;
	private Button mBtnVideoRewind = null;
	/**
	 * Current fast-forward multiplier. A value of -1 marks that rewind was pressed last, so the
	 * next fast-forward press starts again from 1.
	 */
	private int mFastSpeed = 1;
	/**
	 * Current rewind divisor. A value of -1 marks that fast-forward was pressed last, so the next
	 * rewind press starts again from 1.
	 */
	private int mRewindSpeed = 1;
	private View mRootView = null;// 根布局
	private SeekBar mPlaySeekBar = null;
	private TextView mTxtTotalTime = null;
	private TextView mTxtNowTime = null;
	private TextView mTxtSpeed = null;
	private EyeVideoView mVideoView = null;
	private long mDuration = 0;
	private IEyeVideoViewControlListener mVideoControlListener = null;
	/**
	 * The seek bar runs from 0 to 1000, so one step is a tenth of a percent of the duration;
	 * positions convert as progress * duration / 1000.
	 */
	private static final int SEEK_BAR_MAX_PROGRES = 1000;// SeekBar該控件最大進度

	private static final int FRESH_NOW_PLAY = 0x0;
	private static final int WAIT_RIGHT_TIME = 0x1;

	/**
	 * Each FRESH_NOW_PLAY pass shows or hides the bar according to the duration and then calls
	 * setProgress, which posts the next pass.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FRESH_NOW_PLAY: {
				if (mPlaySeekBar != null && mVideoView != null) {

					if (mVideoView.getDuration() == 0) {
						mRootView.setVisibility(View.GONE);
					} else {

						mRootView.setVisibility(View.VISIBLE);
					}
					setProgress();

				}
			}
				break;
			default:
				break;

			}

		}
	};

	/**
	 * Non-zero while a seek is pending: setProgress holds the bar still until playback reaches
	 * this target, then resets it to 0. A seek to position 0 therefore never holds the bar.
	 */
	private long mSeekToPosition = 0;// 拖動seekBar後的position
	private int mSeekToProgress = 0;// 拖動seekBar後的progress
	private long mSeekBeforePosition = 0;//seek前的position
	private int mSeekBeforeProgress = 0;//seek前的progress

	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// On release, converts the thumb position to milliseconds and sends the seek with a
		// percent offset. It then resumes playback and refreshes at once instead of waiting for
		// the next tick.
		public void onStopTrackingTouch(SeekBar seekBar) {


			if (mVideoControlListener == null || mVideoView == null)
				return;
			mDuration = mVideoView.getDuration();
			int progress = seekBar.getProgress();

			// For example, progress 250 with a duration of 120000 ms gives 30000 ms.
			mSeekToPosition = (progress * mDuration) / SEEK_BAR_MAX_PROGRES;

			mSeekToProgress = progress;

			// progress / 10 gives a whole percent, so progress 255 sends 25.
			mVideoControlListener.seekTo(mSeekToPosition, progress / 10);

			mVideoControlListener.videoPauseOrResume(false);


			mHandler.sendEmptyMessage(FRESH_NOW_PLAY);
		}

		// Pauses playback and stops the refresh loop so the timer cannot move the thumb while the
		// user drags it. The pre-drag progress and position are kept so setProgress can tell a
		// backward seek from a forward one.
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mVideoControlListener != null) {
				mVideoControlListener.videoPauseOrResume(true);
				mHandler.removeMessages(FRESH_NOW_PLAY);

				mSeekBeforeProgress = seekBar.getProgress();

				mSeekBeforePosition = mVideoView.getPlayingTimestamp();
			}

		}

		// Fires for user drags and for setProgress calls alike, so the current-time label follows
		// the thumb during a drag; the duration is read again on every call.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (mTxtTotalTime == null || mVideoView == null)
				return;
			mDuration = mVideoView.getDuration();
			mTxtNowTime.setText(generateTime((progress*mDuration)/SEEK_BAR_MAX_PROGRES));
		}
	};
	/**
	 * create a IEyeVideoViewControlView to obtain the events form UI buttons and
	 * intent the events to IEyeVideoViewControlListener
	 * 
	 * @param context
	 *            -Context
	 * @param attrs
	 *            - AttributeSet
	 */
	public EyeVideoViewControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initViews();

	}

	public EyeVideoViewControlView(Context context) {
		super(context);
		mContext = context;
		initViews();
	}

	/**
	 * Protected so a subclass can supply another layout, which must contain every view ID that
	 * prepareView looks up.
	 */
	protected View getView(Context context) {
		return LayoutInflater.from(context).inflate(
				R.layout.layout_video_control, null);
	}

	/**
	 * Inflates without a parent, so the layout params are set explicitly here. The bar starts
	 * hidden until the refresh loop sees a non-zero duration.
	 */
	private void initViews() {
		View rootview = getView(mContext);
		mRootView = rootview;

		LayoutParams rootviewMp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mRootView.setVisibility(View.GONE);
		addView(mRootView, rootviewMp);

		prepareView();
	}

	private void prepareView() {
		btnPlayResume = (Button) mRootView.findViewById(R.id.btn_pause_play);

		mPlaySeekBar = (SeekBar) mRootView.findViewById(R.id.seekbar_progress);
		mTxtTotalTime = (TextView) mRootView.findViewById(R.id.txt_total_time);

		mTxtNowTime = (TextView) mRootView.findViewById(R.id.txt_now_time);
		mTxtNowTime.setVisibility(View.VISIBLE);
		mBtnVideoFastForward = (Button) mRootView
				.findViewById(R.id.btn_video_fastforward);
		mBtnVideoRewind = (Button) mRootView.findViewById(R.id.btn_video_rewind);

		mTxtSpeed = (TextView) mRootView.findViewById(R.id.txt_video_speed);
		btnPlayResume.setOnClickListener(this);
		mBtnVideoFastForward.setOnClickListener(this);
		mBtnVideoRewind.setOnClickListener(this);

		// Must match SEEK_BAR_MAX_PROGRES, because every conversion between progress and time
		// divides by it.
		mPlaySeekBar.setMax(SEEK_BAR_MAX_PROGRES);
		mPlaySeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

	}

	/**
	 * 设置事件监听
	 * 
	 * @param eyeVideoViewControlListener
	 */
	public void setEyeVideoViewControlListener(
			IEyeVideoViewControlListener eyeVideoViewControlListener) {
		mVideoControlListener = eyeVideoViewControlListener;
	}

	/**
	 * Set the videoview to control
	 * 
	 * @param videoView
	 *            -EyeVideoView
	 */
	public void setEyeVideoView(EyeVideoView videoView) {

		// The first refresh waits one second, and setProgress then repeats every 500 ms. Calling
		// this again queues another message, but setProgress removes pending messages, so only one
		// loop keeps running.
		mVideoView = videoView;

		// 开始定时刷新进度条
		mHandler.sendEmptyMessageDelayed(FRESH_NOW_PLAY, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the refresh loop so the handler no longer touches the views or the video after
		// detach.
		mHandler.removeMessages(FRESH_NOW_PLAY);
	}

	/**
	 * 0 means the next press pauses and 1 means it resumes. The value is flipped only when a
	 * listener is set.
	 */
	private int flag = 0;

	private void pauseResume() {
		if (btnPlayResume == null || mVideoControlListener == null) {
			return;
		}

		if (flag == 0) {
			btnPlayResume.setBackgroundResource(R.drawable.video_pause_bg);

			mVideoControlListener.pause();

			flag = 1;
		} else {
			flag = 0;
			btnPlayResume.setBackgroundResource(R.drawable.video_play_bg);
			mVideoControlListener.resume();
		}
	}


	/**
	 * Formats milliseconds as mm:ss, or as hh:mm:ss once an hour is reached: 125000 gives "02:05"
	 * and 3725000 gives "01:02:05".
	 */
	private String generateTime(long time) {
		int totalSeconds = (int) (time / 1000);
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes,
				seconds) : String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Removes queued refreshes first so that exactly one follows this pass. The total-time label
	 * is filled only while mDuration is still 0.
	 */
	private void setProgress() {
		mHandler.removeMessages(FRESH_NOW_PLAY);
		long nowPlay = mVideoView.getPlayingTimestamp();
		if(mDuration==0){
			mDuration = mVideoView.getDuration();
			mTxtTotalTime.setText(generateTime(mDuration));
		}
		
		
		if (mDuration!=0) {
			// Multiplies before dividing in long arithmetic: 30000 ms played of 120000 ms gives
			// 1000 * 30000 / 120000 = 250.
			int progress = (int) (SEEK_BAR_MAX_PROGRES * nowPlay / mDuration);
			
			// After a seek the bar keeps the dragged position until the reported timestamp shows
			// the seek took effect. For a backward seek from 60000 to 30000, it updates only once
			// the timestamp lies between 30000 and 60000. For a forward seek, it updates once the
			// timestamp passes the target.
			if(mSeekToPosition != 0){
				if(mSeekBeforeProgress > mSeekToProgress){
					if ((mSeekBeforePosition > nowPlay) && ( nowPlay > mSeekToPosition)) {
						mTxtNowTime.setText(generateTime(nowPlay));
						mPlaySeekBar.setProgress(progress);

						mSeekToPosition = 0;
					}
				}else if(mSeekBeforeProgress <= mSeekToProgress){
					if ( nowPlay > mSeekToPosition) {
						mTxtNowTime.setText(generateTime(nowPlay));
						mPlaySeekBar.setProgress(progress);
						mSeekToPosition = 0;
					}
				}
			}else{
				mTxtNowTime.setText(generateTime(nowPlay));
				mPlaySeekBar.setProgress(progress);
			}
			

			// At the end of the video the bar is disabled, and nothing in this class enables it
			// again.
			if (nowPlay == mDuration) {
				mPlaySeekBar.setEnabled(false);
			}

		}

		// Schedules the next pass, which keeps the loop at 500 ms.
		mHandler.sendEmptyMessageDelayed(FRESH_NOW_PLAY, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pause_play:// 暂停/恢复
		{
			pauseResume();
		}
			break;

		case R.id.btn_video_rewind:// 倒放
			doRewind();

			break;
		case R.id.btn_video_fastforward:// 快进

			doFastForward();

			break;
		default:
			break;
		}

	}

	/**
	 * Cycles 1, 2, 4, 8, 16 and back to 1, so the first press from the initial 1 sends 2. Setting
	 * mRewindSpeed to -1 makes the next rewind restart at 1. The speed label changes only when a
	 * listener is set.
	 */
	private void doFastForward() {
		mRewindSpeed = -1;

		if (mFastSpeed == 16 || mFastSpeed == -1) {
			mFastSpeed = 1;
		} else {
			mFastSpeed *= 2;

		}
		if (mVideoControlListener != null) {
			mVideoControlListener.videoFastforward(mFastSpeed);

			mTxtSpeed.setText(mFastSpeed + "");
		}

	}

	/**
	 * Cycles the divisor 1, 2, 4, 8, 16 and back to 1, with labels such as "1/2" and "1/4" above
	 * 1. A press after fast-forward, when the divisor is -1, restarts at 1 with the label "1".
	 */
	private void doRewind() {

		mFastSpeed = -1;

		if (mRewindSpeed == 16 || mRewindSpeed == -1) {
			mRewindSpeed = 1;
			mTxtSpeed.setText(mRewindSpeed + "");

		} else {
			mRewindSpeed *= 2;
			mTxtSpeed.setText("1/" + mRewindSpeed);
		}
		if (mVideoControlListener != null) {
			mVideoControlListener.videoRewind(mRewindSpeed);

		}

	}

	/**
	 * @category 暴露几个ation供类型控制
	 * */
	public static interface IEyeVideoViewControlListener {

		/**
		 * pause performance
		 * */
		void pause();

		/**
		 * resume performance
		 * */
		void resume();

		/**
		 * fastForward performance paremeter speed double the normal speed(1x)
		 * like 1x/2 1x 2x 4x 16x and so on
		 * 
		 * @param speed
		 * */
		void videoFastforward(int speed);

		/**
		 * rewind performance paremeter speed half the normal speed(1x) like
		 * 1x/2 1x 1x/4 1x/8 and so on
		 * 
		 * @param speed
		 * */
		void videoRewind(int speed);

		/**
		 * seek performance
		 * 
		 * @param useTime
		 *            target position in milliseconds
		 * @param offset
		 *            target position in percent of the duration
		 * */
		void seekTo(long useTime,int offset);

		@Deprecated
		void jump();

		@Deprecated
		void videoPause();

		/**
		 * true pauses and false resumes; the seek bar calls it around each drag.
		 */
		void videoPauseOrResume(boolean isPause);

		/**
		 * @use just replay the recorded video
		 * */
		@Deprecated
		void replay();
	}

}
