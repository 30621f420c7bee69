/*
 * Wraps one Socket to a camera, connected to the address in EyeDeviceInfo or to one found by the
 * LAN search. Packets are written through EyeProtocolPacker and read back as an 8-byte header plus
 * a body whose length comes from that header. Reads turn every IOException into -1, so readPacket
 * returns null both at the end of the stream and after close, which is how a reader thread learns
 * the connection is gone.
 */
package com.sydefen.comm;

import android.util.Log;

import com.sydefen.protocol.OwspPacketHeader;
import com.video.h264.EyeProtocolPacker;

import common.device.EyeDeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

// The TCP connection to a camera.
public class EyeSocket {
	private EyeDeviceInfo mDeviceInfo;
	/**
	 * Created unconnected so the buffer size can be set before connect; a Socket can be connected
	 * only once, so a new connection needs a new EyeSocket.
	 */
	private Socket mSocket = new Socket();

	public EyeSocket(EyeDeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	public void setReceiveBufferSize(int size) {
		try {
			// A failure is ignored and the system's default size stays.
			mSocket.setReceiveBufferSize(size);
		} catch (SocketException e) {
		}
	}

	public boolean connect() {
		return connect(mDeviceInfo.getHost(), mDeviceInfo.getPort());
	}

	// A camera known by UID, where the LAN search found it (netMode), or searched now for timeout ms.
	public boolean connect(SydeFenPack.NetMode netMode, int timeout) {
		if (netMode == null) {
			// A search with a uid stops at the first matching answer, so found holds at most that
			// one.
			List<SydeFenPack.NetMode> found = SydeFenPack.search(mDeviceInfo.getUID(), timeout);
			if (found.isEmpty())
				return false;
			netMode = found.get(0);
		}
		return connect(netMode.address, netMode.port);
	}

	private boolean connect(String host, int port) {
		try {
			// Gives up after 5000 ms when the camera does not accept.
			mSocket.connect(new InetSocketAddress(host, port), 5000);
			return true;
		} catch (Exception e) {
			Log.e("EyeSocket", "connect " + host + ":" + port + " " + e);
			return false;
		}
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

	// One TLV in a packet of its own.
	public void send(int type, byte[] body) throws IOException {
		byte[] packet = EyeProtocolPacker.createPacket(0, EyeProtocolPacker.createTLV(type, body));
		write(packet, 0, packet.length, true);
	}

	// The TLVs of the next packet (what follows its header), or null when the connection ends.
	public byte[] readPacket() throws IOException {
		byte[] head = new byte[8];
		if (!readFully(head))
			return null;
		// The body is packet_length minus 4 bytes; e.g. packet_length 20 means 16 bytes follow the
		// 8-byte header.
		byte[] body = new byte[OwspPacketHeader.deserialize(head, 0).packet_length - 4];
		return readFully(body) ? body : null;
	}

	private boolean readFully(byte[] buffer) throws IOException {
		// A read may return fewer bytes than asked, so it loops; 0 or -1 ends the packet as
		// failed.
		for (int n = 0, r; n < buffer.length; n += r)
			if ((r = read(buffer, n, buffer.length - n)) <= 0)
				return false;
		return true;
	}

	public void close(boolean now) {
		try {
			// Closing also ends a read blocked in another thread, which then gets -1.
			mSocket.close();
		} catch (IOException e) {
		}
	}
}
