/*
 * Reads and writes the SIZE bytes before each frame: a channel byte, a key-frame byte, two reserve
 * bytes, then the timestamp as a little-endian int.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The start of a video frame TLV's body; the whole H.264 frame (Annex B) follows it in the same TLV.
public class TLV_V_VideoFrameInfo {
	/**
	 * EyeVideoView skips this many bytes to reach the frame, whose length is tlv_len minus SIZE.
	 */
	public static final int SIZE = 8;

	public int channelId;
	public int keyFrame;  // 1 for an IDR frame, which carries the SPS and PPS
	public int timestamp; // ms

	public static TLV_V_VideoFrameInfo deserialize(byte[] buf, int offset) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, SIZE));
		TLV_V_VideoFrameInfo info = new TLV_V_VideoFrameInfo();
		info.channelId = dis.readUnsignedByte();
		info.keyFrame = dis.readUnsignedByte();
		// Reads past the reserve so the timestamp starts at byte 4.
		dis.readShort(); // reserve
		info.timestamp = Integer.reverseBytes(dis.readInt());
		return info;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(channelId);
		dos.writeByte(keyFrame);
		dos.writeShort(0);
		dos.writeInt(Integer.reverseBytes(timestamp));
		return baos.toByteArray();
	}
}
