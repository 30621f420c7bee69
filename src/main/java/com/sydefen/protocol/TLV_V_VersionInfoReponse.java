/*
 * Version answer body: major, then minor, each an unsigned 16-bit little-endian value. Both
 * readers combine them as major * 10 + minor and use the older login under 50, so 4.9 gives 49 and
 * is old, while 5.0 gives 50 and is new.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_VersionInfoReponse {
	public int versionMajor;
	public int versionMinor;

	public static TLV_V_VersionInfoReponse deserialize(byte[] buf, int offset) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, 4));
		TLV_V_VersionInfoReponse version = new TLV_V_VersionInfoReponse();
		version.versionMajor = Short.reverseBytes(dis.readShort()) & 0xffff;
		version.versionMinor = Short.reverseBytes(dis.readShort()) & 0xffff;
		return version;
	}

	/**
	 * Writes 4 bytes, the same layout deserialize reads.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(Short.reverseBytes((short) versionMajor));
		dos.writeShort(Short.reverseBytes((short) versionMinor));
		return baos.toByteArray();
	}
}
