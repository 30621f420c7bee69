/*
 * A login goes out as one packet holding three TLVs in a fixed order: version request, login
 * request, stream request. The plain builders return that packet joined. The NewSend variants
 * return the 8-byte header and the three TLVs separately, and writing them in order gives the same
 * bytes. The control builders return bare TLV bodies for the socket to send under their
 * TLV_T_Command type.
 */
package com.video.h264;

import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.OwspPacketHeader;
import com.sydefen.protocol.TLV_HEADER;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_LoginRequestEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

// Builds the packets the app sends to a camera: an OwspPacketHeader, then TLVs.
public class EyeProtocolPacker {

	// ---- login: version request, login request, stream request ----

	public static byte[] createUserPassPacket(String host, String user, String pass,
			byte[] channelMask, int streamType, int dataType, int sequence) throws IOException {
		return join(createUserPassPacketNewSend(user, pass, channelMask, streamType, dataType, sequence));
	}

	// The same bytes as createUserPassPacket: the header, then the three TLVs.
	public static byte[][] createUserPassPacketNewSend(String user, String pass,
			byte[] channelMask, int streamType, int dataType, int sequence) throws IOException {
		TLV_V_LoginRequestEx login = new TLV_V_LoginRequestEx();
		copy(user, login.userName, 0, 32);
		copy(pass, login.password, 0, 16);
		for (int i = 0; i < channelMask.length; i++)
			login.channelMask |= (channelMask[i] & 0xffL) << (8 * i);
		login.streamMode = (byte) streamType;
		login.dataType = (byte) dataType;
		return loginPieces(createTLV(TLV_T_Command.TLV_T_LOGIN_REQUEST_EX, login.serialize()),
				(byte) Long.numberOfTrailingZeros(login.channelMask), streamType, dataType, sequence);
	}

	// Devices older than 5.0: one channel byte instead of the channel mask.
	public static byte[] createUserPassPacketOld(String host, String user, String pass,
			byte channel, int sequence) throws IOException {
		return join(createUserPassPacketNewSendOld(user, pass, channel,
				OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, sequence));
	}

	public static byte[][] createUserPassPacketNewSendOld(String user, String pass,
			byte channel, int streamType, int dataType, int sequence) throws IOException {
		// userName[32], password[16], deviceId, flag, channel, reserve[2]
		byte[] login = new byte[56];
		copy(user, login, 0, 32);
		copy(pass, login, 32, 16);
		// The 48 bytes of name and password, a 4-byte deviceId and the flag put the channel at 48
		// + 4 + 1 = 53; every other byte stays zero.
		login[53] = channel;
		return loginPieces(createTLV(TLV_T_Command.TLV_T_LOGIN_REQUEST, login),
				channel, streamType, dataType, sequence);
	}

	private static byte[][] loginPieces(byte[] login, byte channel, int streamType,
			int dataType, int sequence) throws IOException {
		byte[] version = createTLV(TLV_T_Command.TLV_T_VERSION_INFO_REQUEST, new byte[0]);
		byte[] stream = createTLV(TLV_T_Command.TLV_T_STREAM_REQUEST,
				new byte[] { channel, (byte) streamType, (byte) dataType, 0 });
		// Built whole so the header's length covers all three TLVs; the header is then cut off as
		// its own piece.
		byte[] packet = createPacket(sequence, version, login, stream);
		return new byte[][] { Arrays.copyOf(packet, 8), version, login, stream };
	}

	// ---- controls on a playing connection: the bodies TLV_T_Command describes ----

	public static byte[] createPTZBody(int channel, EyeRemoteCommand command) {
		// The command travels as its enum ordinal, so the order of EyeRemoteCommand is part of the
		// protocol.
		return new byte[] { (byte) channel, (byte) command.ordinal(), 0, 0 };
	}

	public static byte[] createLockBody(int channel, int flag, String password) {
		// The password starts at byte 4, after two reserve bytes. Up to 16 bytes are copied, and a
		// shorter password leaves zeros after it.
		byte[] body = new byte[20];
		body[0] = (byte) channel;
		body[1] = (byte) flag;
		copy(password, body, 4, 16);
		return body;
	}

	public static byte[] createTalkBody(int channel) {
		return new byte[] { (byte) channel, 0, 0, 0 };
	}

	// ---- packets and TLVs ----

	public static byte[] createPacket(int sequence, byte[]... tlvs) throws IOException {
		byte[] body = join(tlvs);
		OwspPacketHeader header = new OwspPacketHeader();
		// Counts the 4-byte sequence plus the TLVs. Example: the old login's TLVs are 4 + 60 + 8 =
		// 72 bytes, so the length is 76 and the packet is 80 bytes.
		header.packet_length = 4 + body.length;
		header.packet_seq = sequence;
		return join(header.serialize(), body);
	}

	public static byte[] createTLV(int type, byte[] body) throws IOException {
		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = type;
		// An empty body gives a bare 4-byte header, as with the version request.
		header.tlv_len = body.length;
		return join(header.serialize(), body);
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static void copy(String text, byte[] to, int offset, int max) {
		// The text is cut to max bytes; text that fills the field exactly leaves no zero byte
		// after it.
		byte[] bytes = text.getBytes();
		System.arraycopy(bytes, 0, to, offset, Math.min(bytes.length, max));
	}
}
