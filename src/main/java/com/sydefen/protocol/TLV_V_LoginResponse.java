/*
 * Login answer body: the result as an unsigned 16-bit little-endian value, then two reserve bytes.
 * Both readers take only result 1 as a successful login.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_LoginResponse {
	public int result; // 1 = success

	public static TLV_V_LoginResponse deserialize(byte[] buf, int offset) throws IOException {
		// Reads only the two result bytes; the reserve is stepped over with tlv_len.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, 2));
		TLV_V_LoginResponse response = new TLV_V_LoginResponse();
		response.result = Short.reverseBytes(dis.readShort()) & 0xffff;
		return response;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(Short.reverseBytes((short) result));
		dos.writeShort(0); // reserve
		return baos.toByteArray();
	}
}
