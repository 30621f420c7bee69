// Stands in for a camera's answer to the app's LAN search (com.sydefen.comm.SydeFenPack), on 127.0.0.1.
package stub;

import com.sydefen.comm.SydeFenPack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public class SearchResponder extends Thread {
	private final CameraStub camera;
	private final DatagramSocket socket;

	public SearchResponder(CameraStub camera) throws IOException {
		super("SearchResponder " + camera.name);
		setDaemon(true);
		this.camera = camera;
		socket = bind(0);
	}

	// The first free search port, as each camera on one machine needs its own.
	private static DatagramSocket bind(int i) throws IOException {
		try {
			return new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), SydeFenPack.SEARCH_PORT + i));
		} catch (SocketException e) {
			if (i == SydeFenPack.SEARCH_PORTS - 1)
				throw e;
			return bind(i + 1);
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[512];
		try {
			while (true) {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				socket.receive(query);
				if (!Arrays.equals(SydeFenPack.QUERY, Arrays.copyOf(buffer, query.getLength())))
					continue;
				byte[] answer = SydeFenPack.answer(camera.uid, camera.name, camera.getPort());
				socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
			}
		} catch (IOException e) {
		}
	}

	public void close() {
		socket.close();
	}
}
