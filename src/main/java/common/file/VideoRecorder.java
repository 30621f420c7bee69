/*
 * The constructor writes the thumbnail JPEG first and then opens the MP4 channel, muxer and an
 * H.264 track sized to the picture. write holds each frame back until the next one arrives,
 * because a packet's duration is the gap to the following timestamp. finish writes the last held
 * frame with the previous gap and then closes the file. Both methods are synchronized, and finish
 * sets a flag, so writes that come later are dropped.
 */
package common.file;

import android.graphics.Bitmap;
import android.util.Log;

import com.sydefen.protocol.TLV_V_VideoFrameInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Writes a channel's H.264 frames into an MP4 file from the next key frame on, and the picture
 * shown at the start as its thumbnail. The stream's thread writes, the main thread finishes.
 */
public class VideoRecorder {
	private static final String TAG = "VideoRecorder";

	private final SeekableByteChannel mChannel;
	private final MP4Muxer mMuxer;
	private final MuxerTrack mTrack;
	private boolean mFinished;
	private Packet mHeld; // the newest frame: its duration is known when the next one comes
	private long mDuration = 100; // ms, of the previous frame
	/**
	 * The timestamp of the first key frame; packet times count from it.
	 */
	private int mStart;
	private int mFrames;

	public VideoRecorder(File file, Bitmap picture) throws IOException {
		FileOutputStream out = new FileOutputStream(FileManager.getVideoThumbnail(file));
		picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		mChannel = NIOUtils.writableChannel(file);
		mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
		mTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
				new Size(picture.getWidth(), picture.getHeight()), ColorSpace.YUV420J));
	}

	// frame is the whole Annex B frame; it is copied, as the muxer rewrites what it is given
	public synchronized void write(TLV_V_VideoFrameInfo info, ByteBuffer frame) {
		// Nothing is held until a key frame arrives, so the file always starts with a key frame.
		if (mFinished || mHeld == null && info.keyFrame != 1)
			return;
		try {
			// Example: a key frame at 5000 is held with pts 0; the next frame, at 5040, writes it
			// with duration 5040 - 5000 - 0 = 40.
			if (mHeld == null)
				mStart = info.timestamp;
			else
				add(info.timestamp - mStart - mHeld.pts);
			ByteBuffer data = ByteBuffer.allocate(frame.remaining());
			// duplicate leaves the caller's buffer position untouched.
			data.put(frame.duplicate()).flip();
			// With a timescale of 1000, timestamps count as milliseconds.
			mHeld = Packet.createPacket(data, info.timestamp - mStart, 1000, 0, mFrames++,
					info.keyFrame == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
		} catch (IOException e) {
			Log.e(TAG, "write " + e);
		}
	}

	private void add(long duration) throws IOException {
		mDuration = duration;
		mHeld.setDuration(duration);
		mTrack.addFrame(mHeld);
	}

	public synchronized void finish() {
		mFinished = true;
		try {
			// With only one frame written, the start value of 100 becomes its duration.
			if (mHeld != null)
				add(mDuration);
			mMuxer.finish();
		} catch (IOException e) {
			Log.e(TAG, "finish " + e);
		} finally {
			// The channel is closed even when the muxer fails, so the file handle is not left
			// open.
			NIOUtils.closeQuietly(mChannel);
		}
	}
}
