/*
 * Four-byte header before each TLV body: the type, then the body length, each an unsigned 16-bit
 * little-endian value. Readers step over a whole TLV by adding 4 and then tlv_len.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_HEADER {
	public int tlv_type; // TLV_T_Command
	public int tlv_len;  // length of the body after this header

	public static TLV_HEADER deserialize(byte[] buf, int offset) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, 4));
		TLV_HEADER header = new TLV_HEADER();
		// Example: bytes 2A 00 read as 0x2A00 and reverse to 0x002A, which is 42, the login
		// answer; the mask keeps the value unsigned.
		header.tlv_type = Short.reverseBytes(dis.readShort()) & 0xffff;
		header.tlv_len = Short.reverseBytes(dis.readShort()) & 0xffff;
		return header;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(Short.reverseBytes((short) tlv_type));
		dos.writeShort(Short.reverseBytes((short) tlv_len));
		return baos.toByteArray();
	}
}
