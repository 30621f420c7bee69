/*
 * Plays back a recorded file from a device. onCreate reads the recording, a device name and a
 * display name from the launching Intent, looks up the channel's SourceIdent through EyeSetting,
 * marks it for record playback and asks the EyeVideoView for a VOD stream. addCtrlViews then
 * connects the on-screen control view to the anonymous listener, which turns seek, pause, resume,
 * fast-forward and rewind into setVodCtrlPlayCmd calls on the same view. The activity also
 * receives the view's callbacks, and only onRecordResponse acts on them. The stream is stopped on
 * back, on destroy and on an open failure, and keep-alive is stopped on pause and destroy.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritevo.neteye.R;
import com.gooclinet.adapter.RecordFile;
import com.sydefen.comm.SourceIdent;
import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.ui.pack.EyeVideoViewControlView;
import com.umeng.analytics.MobclickAgent;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import common.setting.EyeSetting;

import java.util.TimerTask;

public class RecordPlay extends Activity  implements EyeVideoView.EyeVideoCallBack
{
	EyeSetting mSetting;
	TextView fileNameText;
	 RecordFile recordFile;
	private EyeVideoView mFocusVideoView = null;
	
	/**
	 * Every VOD command sent from this listener uses mixed stream data and a fresh five-byte
	 * buffer. The calls differ only in the command code, the offset or speed argument and the
	 * timestamp. The listener relies on mFocusVideoView being set, which holds because
	 * addCtrlViews only runs after onCreate has found the view.
	 */
	private EyeVideoViewControlView.IEyeVideoViewControlListener mEyeVideoViewControlListener = new EyeVideoViewControlView.IEyeVideoViewControlListener() {
        @Override
        public void seekTo(long useTime,int offset) {
        	// A seek sends command code 7 with the caller's offset. The long useTime is cast to
        	// int, which keeps only its low 32 bits.
        	mFocusVideoView.setVodCtrlPlayCmd( 7,OWSP_StreamDataType.OWSP_MIXED_DATA,offset,new byte[5],(int)useTime, 0 );
        	return;
        }

        @Override
        public void resume() {
        	// Resume sends code 3 and pause (below) sends code 2. Both pass a zero offset and the
        	// view's current playing timestamp, so the command carries the point where playback
        	// stood.
        	mFocusVideoView.setVodCtrlPlayCmd( 3,OWSP_StreamDataType.OWSP_MIXED_DATA, 0, new byte[5],(int)mFocusVideoView.getPlayingTimestamp(), 0 );
        	return;
        }

        @Override
        public void replay() {
              // not implement now
            return;
        }

        @Override
        public void pause() {
        	mFocusVideoView.setVodCtrlPlayCmd( 2,OWSP_StreamDataType.OWSP_MIXED_DATA, 0, new byte[5],(int)mFocusVideoView.getPlayingTimestamp(), 0 );
        	return;
        }

        @Override
        public void jump() {
              // not implement
        	return;
        }
        
        @Override
        public void videoPauseOrResume(boolean isPause)
        {
        	// These two call setPause on the local view instead of sending a code through
        	// setVodCtrlPlayCmd.
        	mFocusVideoView.setPause(isPause);
        	return;
        }
        
        @Override
        public void videoPause()
        {
        	mFocusVideoView.setPause(true);
        	return;
        }

        @Override
        public void videoFastforward(int speed) {

        	// Fast-forward sends code 5 and rewind sends code 6, and both put the speed where
        	// other commands put the offset.
        	mFocusVideoView.setVodCtrlPlayCmd( 5,OWSP_StreamDataType.OWSP_MIXED_DATA, speed, new byte[5],(int)mFocusVideoView.getPlayingTimestamp(), 0 );
        	return;
        }

        @Override
        public void videoRewind(int speed) {
        	mFocusVideoView.setVodCtrlPlayCmd( 6,OWSP_StreamDataType.OWSP_MIXED_DATA, speed, new byte[5],(int)mFocusVideoView.getPlayingTimestamp(), 0 );
        	return;
        }
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Android requires requestWindowFeature to run before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		setContentView(R.layout.recordplay);
		mFocusVideoView = (EyeVideoView)findViewById(R.id.luxiangPlay);
		fileNameText = (TextView)findViewById(R.id.recorename);
		
		Intent intent = getIntent();
		 String recordName= intent.getStringExtra("recordName");
		 String fileName = intent.getStringExtra("fileName");
		 fileNameText.setText(fileName);
		 // The launcher must supply this Serializable extra, because its channel field is read two
		 // lines below to choose the SourceIdent to play.
		 recordFile = (RecordFile) intent.getSerializableExtra("recordFile");
		 mSetting = new EyeSetting(RecordPlay.this);
		 // recordName selects the device on EyeSetting before the channel's SourceIdent is looked
		 // up through it.
		 mSetting.setDeviceInfo(recordName);
		 SourceIdent ident = getSettingIdent(recordFile.channel);
		 // If no ident exists for the channel, nothing is requested and the control bar is never
		 // wired.
		 if (ident != null)
		 {
			 ident.setPlayRecord(true);
			 // The recording is also published through the static GlobalUtil.recorFile instead of
			 // being passed to requestSource.
			 GlobalUtil.recorFile = recordFile;
			 mFocusVideoView.setMaxConnectNum( 2 );
			 // The view is limited to two connections before the request. This activity is passed
			 // as the callback, so the onStopSource to reAllPlay methods below receive the view's
			 // events.
			 mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_VOD, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null, 1, false, this);
			 mFocusVideoView.setVideoStyle( true );
			 addCtrlViews();
		 }
	}	

	public SourceIdent getSettingIdent( byte chanIndex )
	{
		return mSetting.getSettingIdent( chanIndex );
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// On destroy both the stream and the keep-alive are stopped. onPause stops only the
		// keep-alive, so a paused screen still holds its source.
		mFocusVideoView.stopSource( true );
		mFocusVideoView.stopKeepAlive();
	};

	protected void onPause()
	{
		super.onPause();
		mFocusVideoView.stopKeepAlive();
		 MobclickAgent.onPause(this);
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	class ExitTask extends TimerTask
	{
		public void run()
		{
			finish();
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back stops the stream and finishes, then still passes the key on to the superclass.
			mFocusVideoView.stopSource( true );
			finish();
		}
		return super.onKeyDown(keyCode, event);// back
	}

	private void addCtrlViews()
	{
		// The control bar is made visible only here, which means only once a source has been
		// requested.
		LinearLayout linearLayout = (LinearLayout) this.findViewById( R.id.lnlayoutvideoctrl );
		linearLayout.setVisibility( View.VISIBLE );
		EyeVideoViewControlView eyeVideoViewControlView = (EyeVideoViewControlView) findViewById( R.id.video_control_view );
		eyeVideoViewControlView.setEyeVideoViewControlListener( mEyeVideoViewControlListener );
		eyeVideoViewControlView.setEyeVideoView( mFocusVideoView );
	}

	private void connectEyeSocket() {
		if (recordFile != null) {
			getSettingIdent(recordFile.channel);
		}
	};
	@Override
	public void onStopSource( SourceIdent ident )
	{
	}
	@Override
	public void onReConnect( SourceIdent ident )
	{
	}
	@Override
	public void notifyUpChannelNum( SourceIdent ident )
	{
	}
	@Override
	public void onTalkRespone( SourceIdent ident, boolean result )
	{
	}
	@Override
	public void onRecordResponse( SourceIdent ident, int recordStatus )
	{
          // 5: the record file could not be opened
          if( recordStatus == 5)
          {
        	   // The dialog's OK button stops the source and closes the activity. The source is
        	   // also stopped right after show(), so playback halts while the dialog is up. Any
        	   // other status is ignored.
        	   new AlertDialog.Builder(this)
		        .setTitle( cn.vnow.common.R.string.file_open_failed )
		        .setPositiveButton( cn.vnow.common.R.string.IDS_Btn_OK, new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    mFocusVideoView.stopSource( true );
		                	RecordPlay.this.finish();
		                } 
		                }
		        ).show();
        	   mFocusVideoView.stopSource( true );
          }
	}
	@Override
	public void reAllPlay()
	{
	}
}
