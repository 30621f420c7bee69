/*
 * Eight-byte header that starts every packet: two big-endian ints, the length and then the
 * sequence number. EyeProtocolPacker.createPacket sets the length to 4 plus the TLV bytes, so the
 * length field never counts itself.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Unlike the TLVs after it, the packet header is big-endian.
public class OwspPacketHeader {
	public int packet_length; // the sequence and every TLV after it
	public int packet_seq;

	public static OwspPacketHeader deserialize(byte[] buf, int offset) throws IOException {
		// Reads exactly eight bytes from offset; a shorter buffer makes readInt throw
		// EOFException.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, 8));
		OwspPacketHeader header = new OwspPacketHeader();
		header.packet_length = dis.readInt();
		header.packet_seq = dis.readInt();
		return header;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(packet_length);
		dos.writeInt(packet_seq);
		return baos.toByteArray();
	}
}
