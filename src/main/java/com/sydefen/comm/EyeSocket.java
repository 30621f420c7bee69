package com.sydefen.comm;

import android.util.Log;

import common.device.EyeDeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

// The TCP connection to a camera.
public class EyeSocket {
	private EyeDeviceInfo mDeviceInfo;
	private Socket mSocket = new Socket();

	public EyeSocket(EyeDeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	public void setReceiveBufferSize(int size) {
		try {
			mSocket.setReceiveBufferSize(size);
		} catch (SocketException e) {
		}
	}

	public boolean connect() {
		try {
			mSocket.connect(new InetSocketAddress(mDeviceInfo.getHost(), mDeviceInfo.getPort()), 5000);
			return true;
		} catch (Exception e) {
			Log.e("EyeSocket", "connect " + mDeviceInfo.getHost() + ":" + mDeviceInfo.getPort() + " " + e);
			return false;
		}
	}

	// A camera known by UID is found by the LAN search, which is not there yet.
	public boolean connect(SydeFenPack.NetMode netMode, int timeout) {
		return false;
	}

	// -1 at the end of the stream and on any error, the socket closed included.
	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			return mSocket.getInputStream().read(buffer, offset, length);
		} catch (IOException e) {
			return -1;
		}
	}

	public void write(byte[] buffer, int offset, int length, boolean flush) throws IOException {
		OutputStream out = mSocket.getOutputStream();
		out.write(buffer, offset, length);
		if (flush)
			out.flush();
	}

	public void close(boolean now) {
		try {
			mSocket.close();
		} catch (IOException e) {
		}
	}
}
