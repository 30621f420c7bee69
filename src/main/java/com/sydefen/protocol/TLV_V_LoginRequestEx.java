/*
 * Packs an extended login request into a fixed 68-byte buffer for the device protocol. Callers
 * fill the public fields, then serialize writes them in an order that differs from declaration
 * order. The order is encryptType first, then name, password, the two ints via MyUtil, reserve3,
 * four bytes of channelMask, and the four single-byte fields. GetStructSize returns the same 68,
 * summed from those widths.
 */
package com.sydefen.protocol;

import common.util.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_V_LoginRequestEx {
	public byte[] userName = new byte[32]; // 用户名
	public byte[] password = new byte[16]; // 用户密码
	public int deviceId;                   // 特征码,用于标识设备
	public int flag;                       // 认证标志
	public byte[] reserve3 = new byte[3];
	public long channelMask;               // 通道位码 (最大支持通道数32)
	public byte streamMode;
	public byte encryptType;               // 加密类型
	public byte dataType;                  // 数据类型
	public byte reserve;
	public byte reserve2;
	
	public static int GetStructSize(){
		return 1 + 32 + 16 + 4 + 4 + 3 + 4 + 4;
	}
	
	
	public byte[] serialize() throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil util = new MyUtil();
		dos.writeByte(encryptType);
		// userName and password must be at least 32 and 16 bytes long; shorter arrays make write
		// throw, and longer ones are cut off.
		dos.write(userName, 0, 32);
		dos.write(password, 0, 16);
		dos.write(util.ChangeByteOrder(util.int2bytes(deviceId),4),0,4);
		dos.write(util.ChangeByteOrder(util.int2bytes(flag),4),0,4);
		dos.write(reserve3,0,3);
		// Only the first 4 bytes of long2bytes' output are written, which fits a mask of up to 32
		// channels.
		dos.write(util.long2bytes(channelMask),0,4);
		dos.writeByte(streamMode);
		dos.writeByte(dataType);
		dos.writeByte(reserve);
		dos.writeByte(reserve2);

		// DataOutputStream writes straight through to baos, so toByteArray after the closes still
		// returns all 68 bytes.
		baos.close();
		dos.close();
		return baos.toByteArray();
	}
}
