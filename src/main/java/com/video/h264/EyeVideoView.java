package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.comm.SourceIdent;

/**
 * A view of the grid that plays one camera channel. Only the grid slot is kept for now; playing,
 * controls, saving and playback come with their issues.
 */
public class EyeVideoView extends View {

	public interface EyeVideoCallBack {
		void onStopSource(SourceIdent ident);

		void onReConnect(SourceIdent ident);

		void notifyUpChannelNum(SourceIdent ident);

		void onTalkRespone(SourceIdent ident, boolean result);

		void onRecordResponse(SourceIdent ident, int result);

		void reAllPlay();
	}

	private int mIndex;

	public EyeVideoView(Context context, int index) {
		super(context);
		mIndex = index;
	}

	public EyeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void playRequestSource(SourceIdent ident, EyeVideoCallBack callBack) {
	}

	public void requestSource(SourceIdent ident, int streamType, int dataType, boolean isPlay, Object param,
			int num, boolean isMain, EyeVideoCallBack callBack) {
	}

	public void stopSource(boolean notify) {
	}

	public void setPause(boolean pause) {
	}

	public SourceIdent getIndet() {
		return null;
	}

	public boolean isRunning() {
		return false;
	}

	public Bitmap getBitmap() {
		return null;
	}

	public void setMaxConnectNum(int num) {
	}

	public void setVideoStyle(boolean style) {
	}

	public void setTextRun(boolean run) {
	}

	public boolean getAudio() {
		return false;
	}

	public boolean setAudio(boolean on) {
		return false;
	}

	public boolean getTalk() {
		return false;
	}

	public boolean setTalk(boolean on) {
		return false;
	}

	public int getTalkImageVisib() {
		return View.GONE;
	}

	public void setPushToTalk(boolean enable) {
	}

	public boolean getIsVideoStreamMain() {
		return false;
	}

	public void setVideoStreamMode(boolean isMain) {
	}

	public void remoteControlStart(EyeRemoteCommand command) {
	}

	public void remoteControlStop() {
	}

	public void remoteLock(String password, int flag) {
	}

	public void changeImage(EyeRemoteCommand command) {
	}

	public void changeImage(float xChange, float yChange) {
	}

	public void cleanImage() {
	}

	public void saveImage() {
	}

	public boolean isSavingVideo() {
		return false;
	}

	public void saveVideoBegin() {
	}

	public void saveVideoEnd() {
	}

	public long getDuration() {
		return 0;
	}

	public long getPlayingTimestamp() {
		return 0;
	}

	public void setVodCtrlPlayCmd(int cmd, int dataType, int value, byte[] reserve, int timestamp, int param) {
	}

	public void stopKeepAlive() {
	}
}
