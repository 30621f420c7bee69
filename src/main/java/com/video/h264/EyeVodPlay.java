/*
 * request has to run first, because write sends on the socket that request stores. answer then
 * reads the reply and, when it is 1, puts the keep-alive on the same timer that carries request
 * and control. Message bodies are fixed-size little-endian buffers. stop cancels the timer, which
 * drops tasks still waiting, and Timer.schedule throws IllegalStateException after that, so
 * nothing may be sent once stop has run.
 */
package com.video.h264;

import android.util.Log;

import com.gooclinet.adapter.RecordFile;
import com.sydefen.comm.EyeSocket;
import com.sydefen.protocol.TLV_T_Command;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

// The playback of a recording on a play's connection: the request after the login, the camera's
// answer, the control commands and the keep-alive. One timer thread writes them all, in order.
class EyeVodPlay {
	private static final int KEEP_ALIVE_MS = 3000;

	volatile long duration;
	volatile long position;
	private final RecordFile file;
	private final int dataType;
	/**
	 * A daemon thread, so this timer alone does not keep the process alive.
	 */
	private final Timer timer = new Timer("EyeVodPlay", true);
	private volatile EyeSocket socket;
	private volatile TimerTask keepAlive;

	EyeVodPlay(RecordFile file, int dataType) {
		this.file = file;
		this.dataType = dataType;
	}

	void request(EyeSocket socket) {
		this.socket = socket;
		// The 84 bytes are laid out as channel at 0, data type at 1, two zero bytes, file name in
		// 4..67, start time at 68 and end time at 76; the two eight-byte times end exactly at 84.
		ByteBuffer body = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
		body.put(file.channel).put((byte) dataType);
		byte[] name = file.fileName.getBytes();
		body.position(4);
		// Names longer than 64 bytes are cut, and shorter ones leave zeros behind them; getBytes
		// uses the platform's default charset.
		body.put(name, 0, Math.min(name.length, 64));
		body.position(68);
		body.putLong(file.startTime).putLong(file.endTime);
		send(TLV_T_Command.TLV_T_VOD_REQUEST, body.array());
	}

	// The camera's answer: 1 when it plays the recording.
	int answer(byte[] body, int offset) {
		ByteBuffer answer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		int result = answer.getShort(offset) & 0xffff;
		if (result == 1) {
			// An unsigned 32-bit value at offset+4, widened to long so values above 2^31 stay
			// positive.
			duration = answer.getInt(offset + 4) & 0xffffffffL;
			// Any earlier keep-alive is cancelled first, so a second success answer does not leave
			// two tasks firing.
			stopKeepAlive();
			keepAlive = new TimerTask() {
				@Override
				public void run() {
					// This already runs on the timer thread, so it writes directly instead of
					// queuing through send.
					write(TLV_T_Command.TLV_T_KEEP_ALIVE, new byte[0]);
				}
			};
			timer.schedule(keepAlive, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
		}
		return result;
	}

	void control(int cmd, int dataType, int value, byte[] reserve, int position, int param) {
		ByteBuffer body = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// The 16 bytes hold cmd at 0, the dataType argument (not the field) at 1, five reserve
		// bytes at 2..6, param at 7, value at 8 and position at 12; reserve must hold at least
		// five bytes.
		body.put((byte) cmd).put((byte) dataType).put(reserve, 0, 5).put((byte) param).putInt(value).putInt(position);
		send(TLV_T_Command.TLV_T_VOD_CONTROL, body.array());
	}

	void stopKeepAlive() {
		// The volatile field is read once, so the null check and cancel act on the same task.
		TimerTask task = keepAlive;
		if (task != null)
			task.cancel();
	}

	void stop() {
		timer.cancel();
	}

	private void send(final int type, final byte[] body) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				write(type, body);
			}
		}, 0);
	}

	private void write(int type, byte[] body) {
		try {
			socket.send(type, body);
		} catch (IOException e) {
			// A failed write is only logged, and the keep-alive goes on firing after it.
			Log.e("EyeVodPlay", "write " + type + " " + e);
		}
	}
}
