/*
 * Plays one source per view. requestSource stops any previous play and starts a Stream thread,
 * which connects, sends the login pieces and walks each packet's TLVs. It decodes video into
 * Bitmaps, feeds sound to the AudioTrack and hands answers back. Everything a Stream reports goes
 * through onMain, which runs it on the main thread only while that Stream is still mStream, so a
 * replaced stream's late results are dropped. Decoded frames wait in mQueue until the posted
 * mShowFrame takes one and redraws. PTZ, lock, talk requests and talk audio are queued on the
 * single SENDER thread, which writes them to whatever socket the stream holds at that moment.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gooclinet.adapter.EyeFrameQueue;
import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.comm.EyeSocket;
import com.sydefen.comm.SourceIdent;
import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.TLV_HEADER;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_DVSInfoRequest;
import com.sydefen.protocol.TLV_V_LoginResponse;
import com.sydefen.protocol.TLV_V_VersionInfoReponse;
import com.sydefen.protocol.TLV_V_VideoFrameInfo;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.file.FileManager;
import common.file.VideoRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

/**
 * A view of the grid that plays one camera channel, live or a recording: a thread per stream
 * reads it, decodes the H.264 frames and queues them; the main thread draws the newest.
 */
public class EyeVideoView extends View {
	private static final String TAG = "EyeVideoView";

	public interface EyeVideoCallBack {
		void onStopSource(SourceIdent ident);

		void onReConnect(SourceIdent ident);

		void notifyUpChannelNum(SourceIdent ident);

		void onTalkRespone(SourceIdent ident, boolean result);

		void onRecordResponse(SourceIdent ident, int result);

		void reAllPlay();
	}

	/**
	 * The view's grid position; it also picks the luxiangFile slot that is marked while recording.
	 */
	private int mIndex;
	private SourceIdent mIdent;
	private EyeVideoCallBack mCallBack;
	private Stream mStream; // null when stopped; read and set on the main thread only
	private EyeVodPlay mVod; // the playback of a recording, null for live video; main thread only
	/**
	 * Failed attempts a Stream allows before giving up. With the default 0, a connection that ends
	 * is not retried, apart from the switch to the old login.
	 */
	private int mMaxConnectNum;
	/**
	 * true keeps the picture's aspect ratio inside the view; false stretches it to fill.
	 */
	private boolean mVideoStyle = true;
	/**
	 * Volatile because the stream's thread reads it in decode.
	 */
	private volatile boolean mPause;
	private boolean mTextRun;
	private float mTextX;
	/**
	 * The frame on screen; snapshots are taken from it, and a recording starts with it.
	 */
	private Bitmap mBitmap;
	private volatile VideoRecorder mRecorder; // while recording
	private final EyeFrameQueue mQueue = new EyeFrameQueue();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Rect mRect = new Rect();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(24);
	}

	/**
	 * Posted once per decoded frame. It does nothing while paused or stopped, and a null from take
	 * keeps the current picture on screen.
	 */
	private final Runnable mShowFrame = new Runnable() {
		@Override
		public void run() {
			if (mPause || mStream == null)
				return;
			Bitmap frame = mQueue.take();
			if (frame != null) {
				mBitmap = frame;
				invalidate();
			}
		}
	};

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
		requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null,
				0, true, callBack);
	}

	// Every stream type is asked for with the login's stream request; playback then asks for GlobalUtil.recorFile.
	public void requestSource(SourceIdent ident, int streamType, int dataType, boolean isPlay, Object param,
			int num, boolean isMain, EyeVideoCallBack callBack) {
		// Closes any previous stream first, without calling onStopSource.
		stopSource(false);
		mIdent = ident;
		mCallBack = callBack;
		// Must come before new Stream, whose vod field copies mVod when the Stream is built.
		mVod = streamType == OWSP_StreamType.OWSP_STREAM_VOD ? new EyeVodPlay(GlobalUtil.recorFile, dataType) : null;
		mStream = new Stream(ident, streamType, dataType, callBack);
		mStream.start();
	}

	public void stopSource(boolean notify) {
		if (mStream == null)
			return;
		// mStream is cleared right after close, so posts still queued from the old stream are
		// dropped by onMain.
		mStream.close();
		mStream = null;
		if (mVod != null)
			mVod.stop();
		mVod = null;
		// setAudio and setTalk see mStream as null here, so both end up off.
		setAudio(false);
		setTalk(false);
		if (isSavingVideo())
			saveVideoEnd();
		mQueue.clear();
		mBitmap = null;
		invalidate();
		// Captured now, so a requestSource before the post runs can't change what onStopSource
		// reports.
		final SourceIdent ident = mIdent;
		final EyeVideoCallBack callBack = mCallBack;
		if (notify && callBack != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onStopSource(ident);
				}
			});
		}
	}

	public void setPause(boolean pause) {
		mPause = pause;
	}

	public SourceIdent getIndet() {
		return mIdent;
	}

	/**
	 * Stays true through reconnects, until the stream gives up or is stopped.
	 */
	public boolean isRunning() {
		return mStream != null;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setMaxConnectNum(int num) {
		mMaxConnectNum = num;
	}

	public void setVideoStyle(boolean style) {
		mVideoStyle = style;
		invalidate();
	}

	public void setTextRun(boolean run) {
		mTextRun = run;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = mBitmap;
		if (bitmap == null)
			return;
		int w = getWidth(), h = getHeight();
		mRect.set(0, 0, w, h);
		if (mVideoStyle) {
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			// Example: a 1280x720 picture in a 400x300 view. Since 400*720 < 300*1280, the height
			// becomes 400*720/1280 = 225, and the rect is inset by (300 - 225) / 2 = 37 at the top
			// and bottom.
			if (w * bh > h * bw)
				mRect.inset((w - h * bw / bh) / 2, 0);
			else
				mRect.inset(0, (h - w * bh / bw) / 2);
		}
		// The pan from changeImage moves the picture, whether it is stretched or not.
		mRect.offset((int) mPanX, (int) mPanY);
		canvas.drawBitmap(bitmap, null, mRect, mPaint);
		String name = mIdent.getRecordName() + " " + (mIdent.getChanIndex() + 1);
		// While running, the label moves 3 px left per draw, which happens once per new frame. It
		// restarts at the right edge once it is fully off the left.
		if (!mTextRun)
			mTextX = 0;
		else if ((mTextX -= 3) < -mTextPaint.measureText(name))
			mTextX = w;
		canvas.drawText(name, mTextX, mTextPaint.getTextSize(), mTextPaint);
	}

	// ---- controls, sound and talk on the playing connection ----

	private volatile AudioTrack mAudioTrack;
	/**
	 * mTalk and mTalker are used on the main thread only.
	 */
	private boolean mTalk;
	private EyeTalk mTalker;
	/**
	 * Volatile because EyeTalk's thread reads it.
	 */
	private volatile boolean mPushToTalk = true;
	/**
	 * Pan offset in pixels, added up by changeImage until cleanImage resets it.
	 */
	private float mPanX, mPanY;
	// Controls and talk audio go out one after another, off the main thread.
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

	public boolean getAudio() {
		return mAudioTrack != null;
	}

	// Answers whether the sound is on now: never with no stream.
	public boolean setAudio(boolean on) {
		// Without a stream, the sound is always turned off.
		on &= mStream != null;
		if (on && mAudioTrack == null) {
			// 8 kHz mono 16-bit, the PCM that the G.711 audio decodes to.
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			track.play();
			mAudioTrack = track;
		} else if (!on && mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		return on;
	}

	// From the stream's thread.
	private void playAudio(byte[] g711, int offset, int length) {
		// Read once, so the check and the write use the same track.
		AudioTrack track = mAudioTrack;
		if (track != null) {
			byte[] pcm = G711.decode(g711, offset, length);
			track.write(pcm, 0, pcm.length);
		}
	}

	public boolean getTalk() {
		return mTalk;
	}

	// Asks the camera to talk; its answer starts the microphone and goes to onTalkRespone.
	public boolean setTalk(boolean on) {
		// Any running microphone is always stopped first; with on true, talk starts again only
		// after a new answer.
		if (mTalker != null) {
			mTalker.close();
			mTalker = null;
		}
		// mTalk turns true at once, before the camera answers.
		mTalk = on && mStream != null;
		if (mTalk)
			send(mStream, TLV_T_Command.TLV_T_TALK_REQUEST, EyeProtocolPacker.createTalkBody(mIdent.getChanIndex()));
		return mTalk;
	}

	// From the stream's thread.
	private void onTalkAnswer(final Stream stream, final boolean yes) {
		stream.onMain(new Runnable() {
			@Override
			public void run() {
				// An answer that arrives after talk was turned off is ignored; a no turns mTalk
				// off.
				if (!mTalk)
					return;
				mTalk = yes;
				if (yes) {
					mTalker = new EyeTalk() {
						@Override
						void onAudio(byte[] g711) {
							// Sends on the stream that got the answer, and drops audio while
							// push-to-talk is released.
							if (mPushToTalk)
								send(stream, TLV_T_Command.TLV_T_TALK_AUDIO, g711);
						}
					};
					mTalker.start();
				}
				stream.callBack.onTalkRespone(stream.ident, yes);
			}
		});
	}

	public int getTalkImageVisib() {
		return mTalk ? View.VISIBLE : View.GONE;
	}

	// false holds the microphone back while talk stays open (the talk button released).
	public void setPushToTalk(boolean enable) {
		mPushToTalk = enable;
	}

	public boolean getIsVideoStreamMain() {
		// True with no stream, and for main or playback streams.
		return mStream == null || mStream.streamType != OWSP_StreamType.OWSP_STREAM_SUB;
	}

	// Plays the channel again on the main or the sub stream; the sound stays as it was, talk ends.
	public void setVideoStreamMode(boolean isMain) {
		if (mStream == null)
			return;
		// Saved because requestSource stops the old stream, which turns the sound off; talk is not
		// restored.
		boolean audio = getAudio();
		requestSource(mIdent, isMain ? OWSP_StreamType.OWSP_STREAM_MAIN : OWSP_StreamType.OWSP_STREAM_SUB,
				mStream.dataType, true, null, 0, isMain, mCallBack);
		setAudio(audio);
	}

	// The camera keeps moving until the Stop command.
	public void remoteControlStart(EyeRemoteCommand command) {
		if (mStream != null)
			send(mStream, TLV_T_Command.TLV_T_PTZ_CONTROL, EyeProtocolPacker.createPTZBody(mIdent.getChanIndex(), command));
	}

	public void remoteControlStop() {
		remoteControlStart(EyeRemoteCommand.Stop);
	}

	// flag 0 locks, 1 unlocks
	public void remoteLock(String password, int flag) {
		if (mStream != null)
			send(mStream, TLV_T_Command.TLV_T_LOCK_REQUEST,
					EyeProtocolPacker.createLockBody(mIdent.getChanIndex(), flag, password));
	}

	public void changeImage(EyeRemoteCommand command) {
		remoteControlStart(command);
	}

	public void changeImage(float xChange, float yChange) {
		mPanX += xChange;
		mPanY += yChange;
		invalidate();
	}

	public void cleanImage() {
		mPanX = mPanY = 0;
		invalidate();
	}

	/**
	 * The socket is read when the task runs, so after a reconnect, controls reach the new
	 * connection; send errors are only logged.
	 */
	private static void send(final Stream stream, final int type, final byte[] body) {
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					stream.socket.send(type, body);
				} catch (Exception e) {
					Log.e(TAG, "send " + type + " " + e);
				}
			}
		});
	}

	// Snapshots and recordings go to the channel's folder; AllViewSet checks the storage first.
	public void saveImage() {
		// Nothing is saved before the first frame arrives.
		if (mBitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(newFile(".jpg"));
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveImage " + e);
		}
	}

	private File newFile(String ext) {
		return FileManager.newFile(mIdent.getRecordName(), mIdent.getChanIndex() + 1, ext);
	}

	public boolean isSavingVideo() {
		return mRecorder != null;
	}

	public void saveVideoBegin() throws IOException {
		File file = newFile(".mp4");
		VideoRecorder recorder = new VideoRecorder(file, mBitmap);
		// the file lists check nine slots; the views past them record without a mark
		if (mIndex < GlobalUtil.luxiangFile.length)
			GlobalUtil.luxiangFile[mIndex] = file.getPath();
		// Set last, so the stream's thread only ever sees a finished recorder.
		mRecorder = recorder;
	}

	public void saveVideoEnd() {
		// Requires a recording in progress; stopSource checks isSavingVideo first.
		mRecorder.finish();
		mRecorder = null;
		if (mIndex < GlobalUtil.luxiangFile.length)
			GlobalUtil.luxiangFile[mIndex] = "";
	}

	/**
	 * Both answer 0 for live video.
	 */
	public long getDuration() {
		return mVod == null ? 0 : mVod.duration;
	}

	// ms from the recording's start
	public long getPlayingTimestamp() {
		return mVod == null ? 0 : mVod.position;
	}

	public void setVodCtrlPlayCmd(int cmd, int dataType, int value, byte[] reserve, int timestamp, int param) {
		if (mVod != null)
			mVod.control(cmd, dataType, value, reserve, timestamp, param);
	}

	public void stopKeepAlive() {
		if (mVod != null)
			mVod.stopKeepAlive();
	}

	// One play of a source on its own thread: connect, log in, read; a broken connection is tried again.
	private class Stream extends Thread {
		private final SourceIdent ident;
		private final int streamType;
		private final int dataType;
		private final EyeVideoCallBack callBack;
		/**
		 * Copied from the view when the Stream is built, so it stays this stream's playback even
		 * after mVod changes.
		 */
		private final EyeVodPlay vod = mVod;
		private volatile boolean closed;
		/**
		 * Replaced on every attempt; close and SENDER read it from other threads.
		 */
		private volatile EyeSocket socket;
		/**
		 * decoder, buffer and rgb are used on this thread only. decoder and buffer are reset for
		 * each connection, and rgb is kept while the size holds.
		 */
		private H264Decoder decoder;
		private byte[][] buffer;
		private Picture rgb;

		Stream(SourceIdent ident, int streamType, int dataType, EyeVideoCallBack callBack) {
			super(TAG + " " + ident.getRecordName() + " " + ident.getChanIndex());
			setDaemon(true);
			this.ident = ident;
			this.streamType = streamType;
			this.dataType = dataType;
			this.callBack = callBack;
		}

		@Override
		public void run() {
			// Counts ended connections since one that showed a frame, which resets the count to 0
			// before counting itself. Example with mMaxConnectNum 3: four failures in a row make
			// tries 4 > 3 and stop the source with onStopSource.
			int tries = 0;
			while (!closed) {
				boolean old = isOld();
				if (play(old))
					tries = 0;
				if (closed)
					break;
				// A device older than 5.0 answers the new login with its version only and hangs up.
				if (!old && isOld())
					continue;
				if (++tries > mMaxConnectNum) {
					// Runs only if this is still the view's stream, so a replaced stream can't
					// stop its successor.
					onMain(new Runnable() {
						@Override
						public void run() {
							stopSource(true);
						}
					});
					break;
				}
				// Each retry tells the callback, then waits 500 ms.
				onMain(new Runnable() {
					@Override
					public void run() {
						callBack.onReConnect(ident);
					}
				});
				// close interrupts the sleep, and the loop condition then ends the thread.
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		// Runs on the main thread while this is still the view's stream.
		private void onMain(final Runnable task) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mStream == Stream.this)
						task.run();
				}
			});
		}

		private boolean isOld() {
			// Version 0 means not known yet, so the first attempt always uses the new login.
			return ident.getVersion() != 0 && ident.getVersion() < 50;
		}

		// true when a frame came before the connection ended
		private boolean play(boolean old) {
			EyeDeviceInfo device = ident.getDeviceInfo();
			socket = new EyeSocket(device);
			boolean played = false;
			try {
				String uid = device.getUID();
				// closed is checked after socket is set, so a close that races a reconnect returns
				// here before connecting.
				if (closed || !(uid != null && uid.length() > 0 ? socket.connect(null, 5000) : socket.connect()))
					return false;
				int chan = ident.getChanIndex();
				byte[] mask = new byte[4];
				// Example: channel 9 sets bit 1 of mask[1]. Channels 32 and up don't fit the 4
				// bytes and throw here; the catch logs this, and it counts as a failed attempt.
				mask[chan / 8] = (byte) (1 << (chan % 8));
				byte[][] login = old ? EyeProtocolPacker.createUserPassPacketNewSendOld(device.getUser(),
						device.getPassword(), (byte) chan, streamType, dataType, 1)
						: EyeProtocolPacker.createUserPassPacketNewSend(device.getUser(), device.getPassword(),
								mask, streamType, dataType, 1);
				// Written piece by piece, these bytes equal one login packet.
				for (byte[] piece : login)
					socket.write(piece, 0, piece.length, true);
				decoder = new H264Decoder();
				// Each connection gets a fresh decoder and no buffer, so frames are skipped until
				// a key frame arrives.
				buffer = null;
				for (byte[] body; !closed && (body = socket.readPacket()) != null;) {
					// Stops when fewer than 4 bytes remain for a header; unknown types are stepped
					// over by their length below.
					for (int offset = 0; offset + 4 <= body.length;) {
						TLV_HEADER tlv = TLV_HEADER.deserialize(body, offset);
						offset += 4;
						switch (tlv.tlv_type) {
						case TLV_T_Command.TLV_T_VERSION_INFO_ANSWER:
							TLV_V_VersionInfoReponse version = TLV_V_VersionInfoReponse.deserialize(body, offset);
							ident.setVersion(version.versionMajor * 10 + version.versionMinor);
							break;
						case TLV_T_Command.TLV_T_LOGIN_ANSWER:
							// A refused login ends this attempt and counts as a failure unless
							// frames already played.
							if (TLV_V_LoginResponse.deserialize(body, offset).result != 1)
								return played;
							// Playback asks for its file only after the login is accepted.
							if (vod != null)
								vod.request(socket);
							break;
						case TLV_T_Command.TLV_T_VOD_ANSWER:
							final int result = vod.answer(body, offset);
							// Any result but 1, such as 5 for no such file, goes to
							// onRecordResponse.
							if (result != 1)
								onMain(new Runnable() {
									@Override
									public void run() {
										callBack.onRecordResponse(ident, result);
									}
								});
							break;
						case TLV_T_Command.TLV_T_DVS_INFO_REQUEST:
							onChannelNumber(TLV_V_DVSInfoRequest.deserialize(body, offset).channleNumber);
							break;
						case TLV_T_Command.TLV_T_VIDEO_FRAME:
							// Example: a tlv_len of 1008 holds the 8-byte info and a 1000-byte
							// frame starting at offset + 8.
							decode(TLV_V_VideoFrameInfo.deserialize(body, offset), ByteBuffer.wrap(body,
									offset + TLV_V_VideoFrameInfo.SIZE, tlv.tlv_len - TLV_V_VideoFrameInfo.SIZE));
							// Set even when decode skips the frame while waiting for a key frame.
							played = true;
							break;
						case TLV_T_Command.TLV_T_AUDIO_FRAME:
							playAudio(body, offset, tlv.tlv_len);
							break;
						case TLV_T_Command.TLV_T_TALK_ANSWER:
							// Only the first byte counts: 1 is a yes.
							onTalkAnswer(this, body[offset] == 1);
							break;
						}
						offset += tlv.tlv_len;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "play " + ident.getRecordName() + " " + e);
			} finally {
				// Closed on every exit, so the next attempt opens its own socket.
				socket.close(true);
			}
			return played;
		}

		private void onChannelNumber(final int channels) {
			onMain(new Runnable() {
				@Override
				public void run() {
					EyeDeviceInfo device = EyeDeviceManager.getInstance().getDeviceInfo(ident.getRecordName());
					// Compared as a byte; only a change is saved and reported.
					if (device != null && device.getChanTotal() != (byte) channels) {
						device.setChanTotal((byte) channels);
						EyeDeviceManager.getInstance().saveStore(device.getDeviceName());
						callBack.notifyUpChannelNum(ident);
					}
				}
			});
		}

		private void decode(TLV_V_VideoFrameInfo info, ByteBuffer frame) {
			VideoRecorder recorder = mRecorder;
			// The recording gets every frame, including those before the first key frame and those
			// that arrive while paused.
			if (recorder != null)
				recorder.write(info, frame);
			if (buffer == null) {
				if (info.keyFrame != 1)
					return;
				Size size = decoder.getCodecMeta(frame.duplicate()).getSize();
				// The buffer is rounded up to whole 16-pixel macroblocks: 1920x1080 gives
				// 1920x1088.
				buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
						ColorSpace.YUV420J).getData();
			}
			Picture picture = decoder.decodeFrame(frame, buffer);
			// A paused or closed stream still decodes, which keeps the decoder's references, but
			// it shows nothing and leaves the position alone.
			if (picture == null || mPause || closed)
				return;
			if (vod != null)
				vod.position = info.timestamp;
			// Reused while the picture size stays the same.
			if (rgb == null || rgb.getWidth() != picture.getWidth() || rgb.getHeight() != picture.getHeight())
				rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
			ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
			// The cropped size drops the padding rows, while the row stride stays the full width
			// of rgb. For 1920x1088 cropped to 1080, rows 1080 to 1087 are skipped.
			int w = picture.getCroppedWidth(), h = picture.getCroppedHeight();
			int[] pixels = new int[w * h];
			byte[] data = rgb.getPlaneData(0);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = (y * rgb.getWidth() + x) * 3;
					// jcodec keeps each sample 128 below its value
					pixels[y * w + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
				}
			}
			// A new Bitmap is made for each frame; the post shows it on the main thread.
			mQueue.put(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
			mHandler.post(mShowFrame);
		}

		void close() {
			// Closing the socket wakes a blocked readPacket, and interrupt wakes the retry sleep.
			closed = true;
			EyeSocket s = socket;
			if (s != null)
				s.close(true);
			interrupt();
		}
	}
}
