/*
 * A subclass supplies onAudio; start runs the capture loop on a daemon thread, and close stops it
 * once the read in progress returns.
 */
package com.video.h264;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// Talk: records the microphone at 8 kHz and hands each 100 ms, G.711-encoded, to onAudio until closed.
abstract class EyeTalk extends Thread {
	private volatile boolean closed;

	EyeTalk() {
		super("EyeTalk");
		setDaemon(true);
	}

	abstract void onAudio(byte[] g711);

	@Override
	public void run() {
		// 1600 bytes are 800 16-bit samples, which is 100 ms at 8000 samples a second.
		byte[] pcm = new byte[1600];
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length, AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		record.startRecording();
		// Stops on close, or on a read that returns 0 or an error code; only the n bytes read are
		// encoded.
		for (int n; !closed && (n = record.read(pcm, 0, pcm.length)) > 0;)
			onAudio(G711.encode(pcm, n));
		record.release();
	}

	void close() {
		closed = true;
	}
}
