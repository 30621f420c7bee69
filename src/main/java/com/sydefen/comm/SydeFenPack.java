/*
 * search sends QUERY once to each of SEARCH_PORTS ports, then keeps receiving answers until one
 * deadline, setting each receive timeout from the time left. answer builds the reply a camera
 * sends, in the three-line form search parses.
 */
package com.sydefen.comm;

import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The LAN search for cameras known by UID: QUERY goes by UDP to GlobalUtil.searchAddress on each
 * port from SEARCH_PORT on; each camera answers with "UID\nport\nname" (UTF-8), port being its
 * TCP port, from the address the app then connects to.
 */
public class SydeFenPack {
	// A camera listens on the first free one of these ports, so several can run on one machine.
	public static final int SEARCH_PORT = 32108;
	/**
	 * With SEARCH_PORT 32108 and 8 ports, queries go to ports 32108 through 32115.
	 */
	public static final int SEARCH_PORTS = 8;
	public static final int SEARCH_TIMEOUT = 2000;
	public static final byte[] QUERY = "SYDEFEN SEARCH".getBytes(StandardCharsets.US_ASCII);

	/**
	 * How a camera found by the search is reached.
	 */
	public static class NetMode {
		public String uid;
		public String name;
		public String address;
		public int port;
	}

	public static byte[] answer(String uid, String name, int port) {
		return (uid + "\n" + port + "\n" + name).getBytes(StandardCharsets.UTF_8);
	}

	// The cameras answering within timeout ms (0: SEARCH_TIMEOUT); with a uid only that camera, as soon as it answers.
	public static List<NetMode> search(String uid, int timeout) {
		List<NetMode> found = new ArrayList<NetMode>();
		// One deadline for the whole search; e.g. timeout 0 waits SEARCH_TIMEOUT, 2000 ms.
		long end = System.currentTimeMillis() + (timeout > 0 ? timeout : SEARCH_TIMEOUT);
		// try-with-resources closes the socket on every path.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			InetAddress to = InetAddress.getByName(GlobalUtil.searchAddress);
			for (int i = 0; i < SEARCH_PORTS; i++)
				socket.send(new DatagramPacket(QUERY, QUERY.length, to, SEARCH_PORT + i));
			// Answers longer than 512 bytes are cut off by receive.
			byte[] buffer = new byte[512];
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				// Each receive waits only the time left, so late answers never extend the search.
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// When the time left runs out receive throws SocketTimeoutException, an
				// IOException, which ends the loop with what was found.
				socket.receive(packet);
				// The limit of 3 keeps any newlines inside the name.
				String[] fields = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 3);
				// Answers with fewer than three lines, or with another camera's UID when one is
				// sought, are skipped.
				if (fields.length < 3 || uid != null && !uid.equals(fields[0]))
					continue;
				NetMode mode = new NetMode();
				mode.uid = fields[0];
				mode.port = Integer.parseInt(fields[1]);
				mode.name = fields[2];
				mode.address = packet.getAddress().getHostAddress();
				found.add(mode);
				// With a uid the search stops at the first match instead of waiting out the
				// deadline.
				if (uid != null)
					break;
			}
		} catch (IOException e) {
			// the time is up
		}
		return found;
	}
}
