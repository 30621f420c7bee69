/*
 * Arranges a fixed pool of video tiles (AppConfig.ViewTotal of them) in a 1, 4, 9 or 16 pane grid,
 * and sends playback, recording, audio, talk and remote-control requests to whichever tile holds
 * focus. init must run before any other call: it creates the tiles, attaches one shared touch
 * listener and focuses tile 0, and focusing reports to the viewCallBack listener at once.
 * changeView sets nowViewNumber and raises isUpdateLayout. The next onLayout then places each tile
 * by its logical slot from getIndex, which drag-swaps change, not by its position in the array.
 * Tile events come back through the EyeVideoCallBack overrides and are passed on to the listener
 * unchanged.
 */
package com.ui.pack;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.AppConfig;
import com.pritevo.neteye.R;
import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.comm.SourceIdent;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EyeSetting;
import common.util.Utils;

import java.util.ArrayList;

/**
 * Every tile started here gets this object as its EyeVideoCallBack, so tile events reach the
 * overrides at the end of the class.
 */
public class AllViewSet extends RelativeLayout implements EyeVideoView.EyeVideoCallBack {
	private final boolean DEBUG = false;
	private final String TAG = AllViewSet.class.getSimpleName();
	/**
	 * Size of the tile array. Every loop walks the whole array, including tiles the current grid
	 * hides.
	 */
	private int viewTotal = AppConfig.ViewTotal;// 多肯那个视频窗口数目
	/**
	 * Stays 0 until changeView runs. While it is 0, onLayout matches no grid branch and places no
	 * tile itself.
	 */
	private int nowViewNumber = 0;
	/**
	 * Array position of the tile shown in one-pane mode. changeView(1) sets it to the tile that
	 * holds slot 0.
	 */
	private int singleIndex = 0;

   /**
    * Receives focus changes, button state for the focused tile and the tile events this class
    * forwards.
    */
   public  interface viewCallBack {

		public void onFoceViewInfo(SourceIdent index);

		/**
		 * The arguments mirror the focused tile's audio state, talk state, talk image visibility
		 * and recording state.
		 */
		public void onButtonStatue(boolean isSoundOn, boolean istalkOn,
				int visib, boolean isSaving);

		public void onTalkRespone(SourceIdent index, boolean isSoundOn);

		public void notifyUpChannelNum(SourceIdent index);

		public void onReConnect(SourceIdent index);

		public void onRecordFail();

		public void onStopSource(SourceIdent index);

	}

	private EyeVideoView[] mVideoViewSet = null;// 所有的视频窗口
	private EyeVideoView mFocusVideoView = null;// 当前选中的焦点窗口
	private EyeSetting mSetting;
	private Context mContext;
	/**
	 * Bounds from the most recent onLayout, recorded even when no relayout happens. A double tap
	 * in 9 or 16 pane mode stretches a tile over them.
	 */
	private int mL, mR, mB, mT;
	/**
	 * Forces onLayout to rebuild the grid even when the bounds have not changed. changeView and
	 * leaving full screen set it, and onLayout clears it.
	 */
	private boolean isUpdateLayout = false;
	/**
	 * Set only by a double tap in 9 or 16 pane mode. While it is set, onLayout lays out just the
	 * focused tile over the whole area.
	 */
	private boolean isFull = false;
	private viewCallBack mListener;
	private SizeChangeListener sizeChangeListener;

	public interface SizeChangeListener {
		public void sizeChanged(int w, int h);
	}

	public AllViewSet(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AllViewSet(Context context) {
		super(context);
		mContext = context;
	}

	public void startPlay() {

	}

	/**
	 * Stops the stream of every tile, hidden ones included. It relies on init having built the
	 * array.
	 */
	public void stopPlay() {
		for (int index = 0; index < viewTotal; index++) {
			mVideoViewSet[index].stopSource(true);
		}
	}

	public void pausePlay() {
		for (int index = 0; index < viewTotal; index++) {
			mVideoViewSet[index].setPause(true);
		}
	}

	public void rePlay() {
		for (int index = 0; index < viewTotal; index++) {
			mVideoViewSet[index].setPause(false);
		}
	}

	public boolean updateRecord(String recordName) {
		return mSetting.setDeviceInfo(recordName);
	}

	public SourceIdent getSettingIdent(byte chan) {
		return mSetting.getSettingIdent(chan);
	}

	/**
	 * The listener has to be stored before initView, because initView focuses tile 0 and focusing
	 * calls the listener.
	 */
	public void init(viewCallBack listener) {
		mListener = listener;
		initView();

	}

	private void initView() {
		mVideoViewSet = new EyeVideoView[viewTotal];
		viewTouchListener viewTouchListener = new viewTouchListener();

		for (int index = 0; index < viewTotal; index++) {
			mVideoViewSet[index] = new EyeVideoView(mContext, index);
			if (index == 0) {
				mVideoViewSet[index]
						.setBackgroundResource(R.drawable.fourview_0);
			} else {
				mVideoViewSet[index]
						.setBackgroundResource(R.drawable.fourview_0);
			}
			addView(mVideoViewSet[index]);
			// One listener instance serves every tile, so its gesture state (touchView, touchMode,
			// lastRect) is shared across tiles.
			mVideoViewSet[index].setOnTouchListener(viewTouchListener);
		}
		// Focusing here highlights tile 0 and pushes its ident and button state to the listener
		// straight away.
		setFoceView(mVideoViewSet[0]);
		setBackground(getResources().getConfiguration());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mL = l;
		mT = t;
		mR = r;
		mB = b;
		if (changed || isUpdateLayout) {
			isUpdateLayout = false;
			super.onLayout(changed, l, t, r, b);
			if (nowViewNumber == 4) {
				// Portrait gives a 2x2 grid. The cell edges are fractions of r and b, so for
				// example with l=t=0, r=800 and b=600, slot 3 spans 400..800 by 300..600.
				final int[][] pLay = { { l, t, r / 2, b / 2 },
						{ r / 2, t, r, b / 2 }, { l, b / 2, r / 2, b },
						{ r / 2, b / 2, r, b } };
				// Landscape gives slot 0 the left three quarters at full height, and slots 1 to 3
				// share the right quarter as three stacked rows. For example with r=1200 and
				// b=900, slot 0 is 0..900 by 0..900 and slot 1 is 900..1200 by 0..300.
				final int[][] lLay = { { l, t, r * 3 / 4, b },
						{ r * 3 / 4, t, r, b * 1 / 3 },
						{ r * 3 / 4, b * 1 / 3, r, b * 2 / 3 },
						{ r * 3 / 4, b * 2 / 3, r, b } };
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					for (int index = 0; index < viewTotal; index++) {
						// i is the tile's logical slot, not its array position, so a tile moved by
						// a drag-swap keeps its new cell. A tile whose slot is outside the current
						// grid is hidden.
						int i = mVideoViewSet[index].getIndex();
						if (i < nowViewNumber) {
							mVideoViewSet[index].layout(pLay[i][0],
									pLay[i][1], pLay[i][2], pLay[i][3]);
						} else {
							mVideoViewSet[index].setVisibility(View.GONE);
						}
					}
				} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					for (int index = 0; index < viewTotal; index++) {
						int i = mVideoViewSet[index].getIndex();
						if (i < nowViewNumber) {
							mVideoViewSet[index].layout(lLay[i][0],
									lLay[i][1], lLay[i][2], lLay[i][3]);
						} else {
							mVideoViewSet[index].setVisibility(View.GONE);
						}
					}
				}
			} else if (nowViewNumber == 9) {
				// In full-screen mode only the focused tile is given a frame, and it covers the
				// whole area.
				if (isFull) {
					mFocusVideoView.layout(l, t, r, b);
				} else {
					// Portrait 3x3 in row order: slot 0 is top left and slot 3 starts the second
					// row. For example with r=900 and b=1200, slot 4 spans 300..600 by 400..800.
					final int[][] pLay = { { l, t, r * 1 / 3, b * 1 / 3 },
							{ r * 1 / 3, t, r * 2 / 3, b * 1 / 3 },
							{ r * 2 / 3, t, r * 3 / 3, b * 1 / 3 },

							{ l, b * 1 / 3, r * 1 / 3, b * 2 / 3 },
							{ r * 1 / 3, b * 1 / 3, r * 2 / 3, b * 2 / 3 },
							{ r * 2 / 3, b * 1 / 3, r * 3 / 3, b * 2 / 3 },

							{ l, b * 2 / 3, r * 1 / 3, b * 3 / 3 },
							{ r * 1 / 3, b * 2 / 3, r * 2 / 3, b * 3 / 3 },
							{ r * 2 / 3, b * 2 / 3, r * 3 / 3, b * 3 / 3 }, };
					// Landscape 3x3 in column order, filled from the bottom up: slot 0 is bottom
					// left, slot 2 is top left and slot 3 is the bottom of the middle column.
					final int[][] lLay = { { l, b * 2 / 3, r * 1 / 3, b * 3 / 3 },
							{ l, b * 1 / 3, r * 1 / 3, b * 2 / 3 },
							{ l, t, r * 1 / 3, b * 1 / 3 },

							{ r * 1 / 3, b * 2 / 3, r * 2 / 3, b * 3 / 3 },
							{ r * 1 / 3, b * 1 / 3, r * 2 / 3, b * 2 / 3 },
							{ r * 1 / 3, t, r * 2 / 3, b * 1 / 3 },

							{ r * 2 / 3, b * 2 / 3, r * 3 / 3, b * 3 / 3 },
							{ r * 2 / 3, b * 1 / 3, r * 3 / 3, b * 2 / 3 },
							{ r * 2 / 3, t, r * 3 / 3, b * 1 / 3 }, };
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						for (int index = 0; index < viewTotal; index++) {
							int i = mVideoViewSet[index].getIndex();
							if (i < nowViewNumber) {
								mVideoViewSet[index].layout(pLay[i][0],
										pLay[i][1], pLay[i][2], pLay[i][3]);
							} else {
								mVideoViewSet[index].setVisibility(View.GONE);
							}
						}
					} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						for (int index = 0; index < viewTotal; index++) {
							int i = mVideoViewSet[index].getIndex();
							if (i < nowViewNumber) {
								mVideoViewSet[index].layout(lLay[i][0],
										lLay[i][1], lLay[i][2], lLay[i][3]);
							} else {
								mVideoViewSet[index].setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (nowViewNumber == 16) {
				if (isFull) {
					mFocusVideoView.layout(l, t, r, b);
				} else {
					// Portrait 4x4 in row order, in quarters of r and b. Slot 5, for example, is
					// second column, second row.
					final int[][] pLay = { { l, t, r * 1 / 4, b * 1 / 4 },
							{ r * 1 / 4, t, r * 2 / 4, b * 1 / 4 },
							{ r * 2 / 4, t, r * 3 / 4, b * 1 / 4 },
							{ r * 3 / 4, t, r * 4 / 4, b * 1 / 4 },

							{ l, b * 1 / 4, r * 1 / 4, b * 2 / 4 },
							{ r * 1 / 4, b * 1 / 4, r * 2 / 4, b * 2 / 4 },
							{ r * 2 / 4, b * 1 / 4, r * 3 / 4, b * 2 / 4 },
							{ r * 3 / 4, b * 1 / 4, r * 4 / 4, b * 2 / 4 },

							{ l, b * 2 / 4, r * 1 / 4, b * 3 / 4 },
							{ r * 1 / 4, b * 2 / 4, r * 2 / 4, b * 3 / 4 },
							{ r * 2 / 4, b * 2 / 4, r * 3 / 4, b * 3 / 4 },
							{ r * 3 / 4, b * 2 / 4, r * 4 / 4, b * 3 / 4 },

							{ l, b * 3 / 4, r * 1 / 4, b * 4 / 4 },
							{ r * 1 / 4, b * 3 / 4, r * 2 / 4, b * 4 / 4 },
							{ r * 2 / 4, b * 3 / 4, r * 3 / 4, b * 4 / 4 },
							{ r * 3 / 4, b * 3 / 4, r * 4 / 4, b * 4 / 4 }, };
					// Landscape 4x4 in column order, filled from the bottom up: slot 0 is bottom
					// left, slot 3 is top left and slot 4 is the bottom of the second column.
					final int[][] lLay = {
							{ l, b * 3 / 4, r * 1 / 4, b },
							{ l, b * 2 / 4, r * 1 / 4, b * 3 / 4 },
							{ l, b * 1 / 4, r * 1 / 4, b * 2 / 4 },
							{ l, t, r * 1 / 4, b * 1 / 4 },

							{ r * 1 / 4, b * 3 / 4, r * 2 / 4, b },
							{ r * 1 / 4, b * 2 / 4, r * 2 / 4, b * 3 / 4 },
							{ r * 1 / 4, b * 1 / 4, r * 2 / 4, b * 2 / 4 },
							{ r * 1 / 4, t, r * 2 / 4, b * 1 / 4 },

							{ r * 2 / 4, b * 3 / 4, r * 3 / 4, b },
							{ r * 2 / 4, b * 2 / 4, r * 3 / 4, b * 3 / 4 },
							{ r * 2 / 4, b * 1 / 4, r * 3 / 4, b * 2 / 4 },
							{ r * 2 / 4, t, r * 3 / 4, b * 1 / 4 },

							{ r * 3 / 4, b * 3 / 4, r * 4 / 4, b },
							{ r * 3 / 4, b * 2 / 4, r * 4 / 4, b * 3 / 4 },
							{ r * 3 / 4, b * 1 / 4, r * 4 / 4, b * 2 / 4 },
							{ r * 3 / 4, t, r * 4 / 4, b * 1 / 4 }, };
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						for (int index = 0; index < viewTotal; index++) {
							int i = mVideoViewSet[index].getIndex();
							if (i < nowViewNumber) {
								mVideoViewSet[index].layout(pLay[i][0],
										pLay[i][1], pLay[i][2], pLay[i][3]);
							} else {
								mVideoViewSet[index].setVisibility(View.GONE);
							}
						}
					} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						for (int index = 0; index < viewTotal; index++) {
							int i = mVideoViewSet[index].getIndex();
							if (i < nowViewNumber) {
								mVideoViewSet[index].layout(lLay[i][0],
										lLay[i][1], lLay[i][2], lLay[i][3]);
							} else {
								mVideoViewSet[index].setVisibility(View.GONE);
							}
						}
					}

				}
			} else if (nowViewNumber == 1) {
				// In one-pane mode only the singleIndex tile is laid out, over the full area.
				// changeView(1) has already hidden and stopped all the other tiles.
				mVideoViewSet[singleIndex].layout(l, t, r, b);
			}

		}
	}

	/**
	 * Only portrait and landscape choose a drawable. Any other orientation value leaves the
	 * background as it was.
	 */
	public void setBackground(Configuration configuration) {
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setBackgroundResource(R.drawable.soft_portrait_bg);
		} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setBackgroundResource(R.drawable.soft_landscap_bg);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangeListener != null) {
			sizeChangeListener.sizeChanged(w, h);
		}
	}

	/**
	 * The view must be one of the tiles, because it is cast to EyeVideoView. The chosen tile gets
	 * the fourview_1 highlight and the rest get fourview_0. The listener then receives the new
	 * ident and button state, so the on-screen controls match the focused tile.
	 */
	private void setFoceView(View view) {

		for (int index = 0; index < viewTotal; index++) {
			if (view == mVideoViewSet[index]) {
				mVideoViewSet[index].setBackgroundResource(R.drawable.fourview_1);
			} else {
				mVideoViewSet[index].setBackgroundResource(R.drawable.fourview_0);
			}
		}
		mFocusVideoView = (EyeVideoView) view;

		SourceIdent indet = mFocusVideoView.getIndet();
		mListener.onFoceViewInfo(indet);
		mListener.onButtonStatue(mFocusVideoView.getAudio(),
				mFocusVideoView.getTalk(), mFocusVideoView.getTalkImageVisib(),
				mFocusVideoView.isSavingVideo());
	}

	/**
	 * index is an array position, not a logical slot. When it is out of range, every tile loses
	 * its highlight, focus stays on the previous tile, an error is logged and the listener is not
	 * called.
	 */
	public void setFoceViewByIndex(int index) {
		boolean findIndex = false;
		for (int i = 0; i < viewTotal; i++) {
			if (index == i) {
				mVideoViewSet[i]
						.setBackgroundResource(R.drawable.fourview_1);
				mFocusVideoView = mVideoViewSet[i];
				findIndex = true;
			} else {
				mVideoViewSet[i]
						.setBackgroundResource(R.drawable.fourview_0);
			}
		}

		if (!findIndex) {
			Log.e(TAG, "setFoceView findIndex false");
			return;
		}
		SourceIdent indet = mFocusVideoView.getIndet();
		mListener.onFoceViewInfo(indet);
		mListener.onButtonStatue(mFocusVideoView.getAudio(),
				mFocusVideoView.getTalk(), mFocusVideoView.getTalkImageVisib(),
				mFocusVideoView.isSavingVideo());
	}

	/**
	 * Returns true only when the external storage state equals MEDIA_MOUNTED. In every other state
	 * it also shows a short toast.
	 */
	private boolean detectSDCard() {
		boolean state = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!state) {
			Toast toast = Toast.makeText(getContext(), R.string.nosdcard,
					Toast.LENGTH_SHORT);
			toast.show();
		}
		return state;
	}

	/**
	 * Does nothing, without telling the listener, when storage is not mounted.
	 */
	public void saveFoceImage() {
		boolean exist = detectSDCard();
		if (exist) {
			mFocusVideoView.saveImage();
		}
	}

	/**
	 * Toggles recording on the focused tile. It starts when the tile is running, is not already
	 * recording and has a frame, and it stops when the tile is already recording. Only a start
	 * returns true. Every false result, including the stop branch, missing storage, an idle tile,
	 * no frame or an exception, also calls onRecordFail.
	 */
	public boolean saveFoceRecord() {
		boolean ok = false;
		boolean exist = detectSDCard();
		if (exist) {
			try {

				if (mFocusVideoView.isRunning()) {
					if (!mFocusVideoView.isSavingVideo()
							&& mFocusVideoView.getBitmap() != null) {
						mFocusVideoView.saveVideoBegin();
						ok = true;
					} else if (mFocusVideoView.isSavingVideo()) {
						mFocusVideoView.saveVideoEnd();
						ok = false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		if (!ok) {
			mListener.onRecordFail();
		}
		return ok;
	}

	public boolean getFoceAudio() {
		return mFocusVideoView.getAudio();
	}

	/**
	 * Sound is exclusive. Once the focused tile accepts the request, every other tile is muted,
	 * whatever the value of isOn.
	 */
	public boolean setFoceAudio(boolean isOn) {
		boolean ok = mFocusVideoView.setAudio(isOn);
		if (ok) {
			for (int index = 0; index < viewTotal; index++) {
				if (mVideoViewSet[index] != mFocusVideoView) {
					mVideoViewSet[index].setAudio(false);
				}
			}
		}
		return ok;
	}

	/**
	 * Talk is exclusive in the same way: when the focused tile accepts, talk is turned off on
	 * every other tile.
	 */
	public boolean setFoceTalk(boolean isTalk) {
		boolean ok = mFocusVideoView.setTalk(isTalk);
		if (ok) {
			for (int index = 0; index < viewTotal; index++) {
				if (mVideoViewSet[index] != mFocusVideoView) {
					mVideoViewSet[index].setTalk(false);
				}
			}
		}
		return ok;
	}

	public boolean getFoceTalk() {
		return mFocusVideoView.getTalk();
	}

	public void remoteControlStop() {
		mFocusVideoView.remoteControlStop();
	}

	/**
	 * The command is sent only when the focused tile is running and has a frame. Otherwise the
	 * call is silently ignored.
	 */
	public void remoteControlStart(EyeRemoteCommand command) {

		if (mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null) {
			mFocusVideoView.remoteControlStart(command);
		}
	}

	public void remoteLock(String pwd, int flag) {
		mFocusVideoView.remoteLock(pwd, flag);
	}

	public boolean isRunningFC() {
		return mFocusVideoView.isRunning();
	}

	/**
	 * Returns the array position of the first running tile whose ident matches both the record
	 * name and the channel, or -1 when there is none. Tiles with a null ident are skipped.
	 * indexName must not be null, because equals is called on it.
	 */
	public int getPlayIndex(String indexName, int chan) {
		int findIndex = -1;
		for (int index = 0; index < viewTotal; index++) {
			SourceIdent ident = mVideoViewSet[index].getIndet();
			if (ident != null && indexName.equals(ident.getRecordName())
					&& chan == ident.getChanIndex()
					&& mVideoViewSet[index].isRunning()) {
				findIndex = index;
				break;
			}
		}
		return findIndex;
	}

	/**
	 * Walks the visible slots in logical order and returns the array position of the first idle
	 * tile. For example, in 4-pane mode with slots 0 and 1 running and slot 2 idle, it returns
	 * whichever array entry holds slot 2. It returns -1 when every visible slot is busy.
	 */
	private int getNeedPlayIndex() {
		for (int i = 0; i < nowViewNumber; i++) {
			for (int j = 0; j < viewTotal; j++) {

				if (mVideoViewSet[j].getIndex() == i
						&& !(mVideoViewSet[j].isRunning())) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Caps reconnect attempts at 3 and registers this object for the tile's callbacks.
	 */
	private void play(int index, SourceIdent ident) {
		mVideoViewSet[index].setMaxConnectNum(3);
		mVideoViewSet[index].playRequestSource(ident, this);
	}

	private void focePlay(SourceIdent ident) {
		mFocusVideoView.setMaxConnectNum(3);
		mFocusVideoView.playRequestSource(ident, this);
	}
	
	public EyeVideoView getFoceVideo(){
		return mFocusVideoView;
	}

	private void stop(int index) {
		mVideoViewSet[index].stopSource(true);
	}

	/**
	 * The result is indexed by array position, not by logical slot.
	 */
	public boolean[] getAllRun() {
		boolean[] isRun = new boolean[viewTotal];
		for (int index = 0; index < viewTotal; index++) {
			isRun[index] = mVideoViewSet[index].isRunning();
		}
		return isRun;
	}

	public SourceIdent[] getAllIdent() {
		SourceIdent[] sourceIdent = new SourceIdent[viewTotal];
		for (int index = 0; index < viewTotal; index++) {
			sourceIdent[index] = mVideoViewSet[index].getIndet();
		}
		return sourceIdent;
	}

	/**
	 * Does nothing when no running tile matches the name and channel.
	 */
	public void stop(String indexName, int chan) {
		int playIndex = getPlayIndex(indexName, chan);
		if (playIndex != -1) {
			stop(playIndex);
		}
	}

	/**
	 * Returns false when the ident cannot be built or the device manager has no info for
	 * indexName. The assert is checked only when assertions are enabled.
	 */
	public boolean play(String indexName, int chan) {
		boolean ok = false;
		SourceIdent ident = SourceIdent.createSourceIdent(indexName, (byte) chan);
		if (ident != null) {
			EyeDeviceManager deviceManager = EyeDeviceManager.getInstance();
			assert (deviceManager.isLoaded());
			EyeDeviceInfo info = deviceManager.getDeviceInfo(indexName);
			if (info != null) {
				ident.setRecordName(indexName);
				ident.setVersion(info.getVersion());
				// If the focused tile is busy and the grid has more than one pane, the stream goes
				// to the first idle visible slot. When every slot is busy, it replaces the focused
				// tile's stream. In one-pane mode, or when the focused tile is idle, the focused
				// tile always plays it.
				if (mFocusVideoView.isRunning() && nowViewNumber != 1) {
					int playIndex = getNeedPlayIndex();
					if (playIndex == -1) {
						focePlay(ident);
						ok = true;
					} else {
						play(playIndex, ident);
						ok = true;
					}
				} else {
					focePlay(ident);
					ok = true;
				}

			}

		}
		return ok;
	}

	/**
	 * Returns false whenever no running tile matches, because getPlayIndex already skips tiles
	 * that are not running.
	 */
	public boolean isRunning(String indexName, int chan) {
		int playIndex = getPlayIndex(indexName, chan);
		if (playIndex == -1) {
			return false;
		} else {
			return mVideoViewSet[playIndex].isRunning();
		}
	}

	public SourceIdent getFocusePlayIndet() {
		return mFocusVideoView.getIndet();
	}

	/**
	 * Collects only running tiles, in array order.
	 */
	public ArrayList<SourceIdent> getAllPlayIdent() {
		ArrayList<SourceIdent> temps = new ArrayList<SourceIdent>();
		for (int index = 0; index < viewTotal; index++) {
			if (mVideoViewSet[index].isRunning()) {
				SourceIdent ident = mVideoViewSet[index].getIndet();
				temps.add(ident);
			}
		}
		return temps;
	}

	/**
	 * Does nothing when the pane count is unchanged, so the current full-screen state survives a
	 * repeated call.
	 */
	public void changeView(int viewNumber) {
		if (viewNumber != nowViewNumber) {
			isFull = false;
			// In one-pane mode the tile holding slot 0 becomes singleIndex and takes focus. Every
			// other tile is hidden and has its stream stopped.
			if (viewNumber == 1) {
				for (int index = 0; index < viewTotal; index++) {
					if (mVideoViewSet[index].getIndex() < viewNumber) {
						singleIndex = index;
						setFoceView(mVideoViewSet[singleIndex]);
					} else {
						mVideoViewSet[index].setVisibility(View.GONE);
						mVideoViewSet[index].stopSource(true);
					}
				}
			} else if (viewNumber == 4) {
				// Tiles in slots below the new count are shown. The rest are hidden and stopped,
				// so shrinking from 16 to 4 ends the streams in slots 4 to 15.
				for (int index = 0; index < viewTotal; index++) {
					if (mVideoViewSet[index].getIndex() < viewNumber) {
						mVideoViewSet[index].setVisibility(View.VISIBLE);
					} else {
						mVideoViewSet[index].setVisibility(View.GONE);
						mVideoViewSet[index].stopSource(true);
					}
				}

			} else if (viewNumber == 9) {
				for (int index = 0; index < viewTotal; index++) {
					if (mVideoViewSet[index].getIndex() < viewNumber) {
						mVideoViewSet[index].setVisibility(View.VISIBLE);
					} else {
						mVideoViewSet[index].setVisibility(View.GONE);
						mVideoViewSet[index].stopSource(true);
					}
				}
			} else if (viewNumber == 16) {
				for (int index = 0; index < viewTotal; index++) {
					if (mVideoViewSet[index].getIndex() < viewNumber) {
						mVideoViewSet[index].setVisibility(View.VISIBLE);
					} else {
						mVideoViewSet[index].setVisibility(View.GONE);
						mVideoViewSet[index].stopSource(true);
					}
				}
			}
			// Any other viewNumber still updates the count, but no tile is shown or hidden. The
			// flag makes the next layout pass rebuild the grid.
			nowViewNumber = viewNumber;
			isUpdateLayout = true;
		}
	}

	public void setVideoStyle(boolean style) {

		for (int index = 0; index < viewTotal; index++) {
			mVideoViewSet[index].setVideoStyle(style);
		}

	}

	/**
	 * TOUCH_MOVE drags a tile to swap cells. TOUCH_CHANGE turns gestures on the slot-0 tile in
	 * grids of up to 4 panes into remote commands. TOUCH_FULL turns gestures on a full-screen tile
	 * into remote commands.
	 */
	private enum TouchMode {
		TOUCH_NONE, TOUCH_MOVE, TOUCH_CHANGE, TOUCH_FULL,
	}

	private class viewTouchListener implements OnTouchListener {
		/**
		 * Raw pointer position at the previous move event, used to drag a tile by small steps.
		 */
		private float[] touchPoint = new float[2];
		private TouchMode touchMode;
		private EyeVideoView touchView;
		/**
		 * Home cell of the dragged tile. A swap updates it, so releasing the tile snaps it to its
		 * current home.
		 */
		private int[] lastRect = new int[4];
		/**
		 * Array position of the tile most recently swapped by a drag. It starts at 0.
		 */
		private int moveedId;

		private int start = 0; // 初始手指x位置
		private int end = 0; // 当前手指x位置
		private int startY = 0;
		private int endY = 0;
		private int pointerCount = 0;
		/**
		 * Swipe threshold in pixels, which every command resets to 20.
		 */
		private int m_Long = 0;

		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;
		private PointF startPoint = new PointF();
		private PointF midPoint = new PointF();
		/**
		 * Sub-mode inside TOUCH_CHANGE: DRAG sends pan deltas and ZOOM sends pinch steps.
		 */
		private int mode = NONE;
		private float oldDist;
		private int oldTouchIndex = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match their
			// cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				touchView = (EyeVideoView) v;
				// With more than 4 panes, a double tap within 300 ms toggles full screen. Entering
				// stretches the touched tile over the last bounds. Leaving flags a relayout and
				// requests it. A single tap while already full screen only records the swipe start
				// and skips the drag-swap path.
				if (nowViewNumber > 4) {

					if (Utils.isFastDoubleClick(v, 300)) {
						if (!isFull) {
							touchView.layout(mL, mT, mR, mB);
							touchMode = TouchMode.TOUCH_FULL;
							isFull = true;
						} else {
							touchMode = TouchMode.TOUCH_NONE;
							isFull = false;
							isUpdateLayout = true;
							requestLayout();
						}

						break;
					} else if (isFull) {
						pointerCount = event.getPointerCount();
						if (pointerCount == 1) {
							start = (int) event.getRawX();
							startY = (int) event.getRawY();
						}
						m_Long = 20;
						startPoint.set(event.getRawX(), event.getRawY());
						break;
					}

				}
				// In grids of up to 4 panes, the slot-0 tile turns touches into remote commands,
				// and a double tap on it clears the image if it is running and has a frame. Any
				// other tile starts a drag: its home rectangle is saved and it is brought to the
				// front so it is drawn above the others.
				if (touchView.getIndex() == 0 && nowViewNumber <= 4) {
					pointerCount = event.getPointerCount();
					touchMode = TouchMode.TOUCH_CHANGE;
					if (pointerCount == 1) {
						start = (int) event.getRawX();
						startY = (int) event.getRawY();
					}
					m_Long = 20;
					startPoint.set(event.getRawX(), event.getRawY());
					mode = DRAG;
					oldTouchIndex = touchView.getIndex();
					if (Utils.isFastDoubleClick(v, 300)) {
						if (touchView.isRunning()
								&& touchView.getBitmap() != null) {
							touchView.cleanImage();
						}

					}
				} else {
					touchMode = TouchMode.TOUCH_MOVE;
					touchPoint[0] = event.getRawX();
					touchPoint[1] = event.getRawY();
					lastRect[0] = touchView.getLeft();
					lastRect[1] = touchView.getTop();
					lastRect[2] = touchView.getRight();
					lastRect[3] = touchView.getBottom();
					touchView.bringToFront();
				}

				break;

			case MotionEvent.ACTION_UP:

				if (GlobalUtil.DEBUG)
					Log.d(TAG, "action up");
				// There is deliberately no break here, so the final ACTION_UP runs the same
				// release steps as POINTER_UP. oldTouchIndex is cleared only on the final up.
				oldTouchIndex = -1;
			case MotionEvent.ACTION_POINTER_UP:
				// A dragged tile snaps back to lastRect, which is its original cell or the cell it
				// took over in a swap. Gesture modes stop any running remote control.
				if (touchMode == TouchMode.TOUCH_MOVE) {
					touchView.layout(lastRect[0], lastRect[1], lastRect[2],
							lastRect[3]);
				} else if (touchMode == TouchMode.TOUCH_CHANGE) {
					remoteControlStop();
					mode = NONE;
				} else if (touchMode == TouchMode.TOUCH_FULL) {
					remoteControlStop();
					mode = NONE;
				}

				// Both POINTER_UP and the final up move focus to the touched tile.
				mVideoViewSet[moveedId].setTextRun(false);
				setFoceView(touchView);

				touchView.setTextRun(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (touchMode == TouchMode.TOUCH_CHANGE) {
					remoteControlStop();
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// The tile moves by the raw delta since the previous event, then the reference
				// point is advanced.
				if (touchMode == TouchMode.TOUCH_MOVE) {
					float nowPointX = event.getRawX();
					float nowPointY = event.getRawY();
					int offsetX = (int) (nowPointX - touchPoint[0]);
					int offsetY = (int) (nowPointY - touchPoint[1]);

					moveTouchView(offsetX, offsetY);

					touchPoint[0] = nowPointX;
					touchPoint[1] = nowPointY;
				} else if (touchMode == TouchMode.TOUCH_CHANGE
						|| touchMode == TouchMode.TOUCH_FULL) {

					boolean isRunning = touchView.isRunning();

					if (isRunning) {

						if (pointerCount == 1) {

							end = (int) event.getRawX();
							endY = (int) event.getRawY();
							// Movement inside a 10 pixel box around the start is ignored. Beyond
							// it, each axis needs 20 pixels. For example, x=30 and y=25 pass on
							// both axes, and since x>=y the tile is sent DirectLeft. With x=15 and
							// y=3 nothing fires and start is kept, so the movement adds up until
							// it reaches the threshold.
							int x = end - start;
							int y = endY - startY;
							if ((x < 10 && x > -10) && (y < 10 && y > -10)) {

							} else {

								// A positive x sends DirectLeft and a positive (downward) y sends
								// DirectUp, and the negatives send DirectRight and DirectDown.
								// Each command resets start, so the next one needs another 20
								// pixels.
								if (x >= m_Long && y >= m_Long) {
									if (x >= y) {
										changeImage(EyeRemoteCommand.DirectLeft);
									} else {
										changeImage(EyeRemoteCommand.DirectUp);
									}

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (x <= -m_Long && y <= -m_Long) {
									if (x <= y) {
										changeImage(EyeRemoteCommand.DirectRight);
									} else {
										changeImage(EyeRemoteCommand.DirectDown);
									}

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (x >= m_Long && y <= -m_Long) {
									if (x >= (-y)) {
										changeImage(EyeRemoteCommand.DirectLeft);
									} else {
										changeImage(EyeRemoteCommand.DirectDown);
									}

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (x <= -m_Long && y >= m_Long) {
									if ((-x) > y) {
										changeImage(EyeRemoteCommand.DirectRight);
									} else {
										changeImage(EyeRemoteCommand.DirectUp);
									}

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (x >= m_Long) {
									changeImage(EyeRemoteCommand.DirectLeft);

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (x <= -m_Long) {
									changeImage(EyeRemoteCommand.DirectRight);

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (y >= m_Long) {
									changeImage(EyeRemoteCommand.DirectUp);

									m_Long = 20;
									start = end;
									startY = endY;
								} else if (y <= -m_Long) {
									changeImage(EyeRemoteCommand.DirectDown);

									m_Long = 20;
									start = end;
									startY = endY;
								}

							}
						}
						// DRAG sends the raw delta since the last move. ZOOM compares the current
						// finger spacing with the previous one: a growing spacing sends ZoomIn, a
						// shrinking one sends ZoomOut and an equal one sends nothing.
						if (mode == DRAG) {

							float xChange = event.getRawX() - startPoint.x;
							float yChange = event.getRawY() - startPoint.y;
							changeImage(xChange, yChange);
							startPoint.set(event.getRawX(), event.getRawY());
						} else if (mode == ZOOM) {
							float newDist = spacing(event);

							float scale = newDist / oldDist;
							if (scale > 1) {
								changeImage(EyeRemoteCommand.ZoomIn);
							} else if (scale < 1) {
								changeImage(EyeRemoteCommand.ZoomOut);
							}
							oldDist = newDist;
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:

				// A second finger switches to pinch only on the same slot-0 tile that the first
				// finger touched, in grids of up to 4 panes. If the fingers are 5 pixels apart or
				// less, the mode stays DRAG.
				EyeVideoView nTouchView = (EyeVideoView) v;
				if (nTouchView.getIndex() == oldTouchIndex
						&& nTouchView.getIndex() == 0 && nowViewNumber <= 4) {
					touchView = nTouchView;
					pointerCount = event.getPointerCount();
					touchMode = TouchMode.TOUCH_CHANGE;
					oldDist = spacing(event);

					if (oldDist > 5f) {
						midPoint(midPoint, event);
						mode = ZOOM;
					}
				}
				break;
			}

			return true;
		}

		/**
		 * Commands are dropped unless the touched tile is running and has a frame.
		 */
		private void changeImage(final EyeRemoteCommand command) {
			if (touchView.isRunning() && touchView.getBitmap() != null) {
				touchView.changeImage(command);
			}
		}

		private void changeImage(float xChange, float yChange) {
			if (touchView.isRunning() && touchView.getBitmap() != null) {
				touchView.changeImage(xChange, yChange);
			}
		}

		/**
		 * Averages pointers 0 and 1 in view-local coordinates, so the event must carry at least
		 * two pointers.
		 */
		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

		/**
		 * Euclidean distance between pointers 0 and 1. For example, points (0,0) and (3,4) give 5.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * Shifts the dragged tile by the delta, then checks whether its centre lies strictly
		 * inside another visible tile. A centre on an edge does not count, and only the first
		 * match is used. On a match, that tile jumps into the dragged tile's home cell, the
		 * dragged tile's home becomes the other tile's old cell, and their slot indices are
		 * swapped so the next onLayout keeps the exchange.
		 */
		private void moveTouchView(int changeX, int changeY) {

			int left = touchView.getLeft() + changeX;
			int top = touchView.getTop() + changeY;
			int right = touchView.getRight() + changeX;
			int bottom = touchView.getBottom() + changeY;

			touchView.layout(left, top, right, bottom);

			int tcX = (left + right) / 2;
			int tcY = (top + bottom) / 2;

			for (int index = 0; index < viewTotal; index++) {
				if (mVideoViewSet[index] != touchView
						&& mVideoViewSet[index].getIndex() < nowViewNumber) {

					int l = mVideoViewSet[index].getLeft();
					int r = mVideoViewSet[index].getRight();
					int t = mVideoViewSet[index].getTop();
					int b = mVideoViewSet[index].getBottom();
					if (tcX > l && tcX < r && tcY > t && tcY < b) {
						moveedId = index;
						mVideoViewSet[index].layout(lastRect[0], lastRect[1],
								lastRect[2], lastRect[3]);
						lastRect[0] = l;
						lastRect[1] = t;
						lastRect[2] = r;
						lastRect[3] = b;

						// Swapping the logical slots, rather than the array entries, is what lets
						// onLayout, getNeedPlayIndex and changeView follow the new arrangement.
						int indexTemp = touchView.getIndex();
						touchView.setIndex(mVideoViewSet[index].getIndex());
						mVideoViewSet[index].setIndex(indexTemp);
						break;
					}
				}
			}

		}// end moveTouchView

	}

	@Override
	public void reAllPlay() {
	}

	@Override
	public void onStopSource(SourceIdent indet) {
		mListener.onStopSource(indet);
	}

	@Override
	public void onReConnect(SourceIdent indet) {
		mListener.onReConnect(indet);
	}

	@Override
	public void notifyUpChannelNum(SourceIdent indet) {
		mListener.notifyUpChannelNum(indet);
	}

	@Override
	public void onTalkRespone(SourceIdent indet, boolean result) {
		mListener.onTalkRespone(indet, result);
	}

	public void setSizeChangeListener(SizeChangeListener listener) {
		this.sizeChangeListener = listener;
	}

	public void setPushToTalk(boolean enable) {
		mFocusVideoView.setPushToTalk(enable);
	}
	
	public boolean getFoceVideoIsStreamMain(){
		return mFocusVideoView.getIsVideoStreamMain();
	}
	
	public void setFoceVidedeoStreamType(boolean isMain){
		mFocusVideoView.setVideoStreamMode(isMain);
	}

	@Override
	public void onRecordResponse(SourceIdent ident, int result) {
		
	}
}
