/*
 * Device description TLV: three fixed byte fields and a channel count, 16 + 16 + 32 + 1 = 65
 * bytes. EyeVideoView reads only channleNumber from it, to update the stored channel total.
 */
package com.sydefen.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_DVSInfoRequest {
	public byte[] companyIdentity = new byte[16];
	public byte[] equipmentIdentity = new byte[16];
	public byte[] equipmentName = new byte[32];
	public int channleNumber;

	public static TLV_V_DVSInfoRequest deserialize(byte[] buf, int offset) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, 65));
		TLV_V_DVSInfoRequest info = new TLV_V_DVSInfoRequest();
		dis.readFully(info.companyIdentity);
		dis.readFully(info.equipmentIdentity);
		dis.readFully(info.equipmentName);
		// One unsigned byte, so the count ranges from 0 to 255.
		info.channleNumber = dis.readUnsignedByte();
		return info;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Always writes the full 16, 16 and 32 bytes; an array shorter than that makes the write
		// throw.
		dos.write(companyIdentity, 0, 16);
		dos.write(equipmentIdentity, 0, 16);
		dos.write(equipmentName, 0, 32);
		dos.writeByte(channleNumber);
		return baos.toByteArray();
	}
}
