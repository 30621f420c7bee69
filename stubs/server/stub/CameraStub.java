// A plain stand-in for a network camera/DVR speaking the device protocol (com.sydefen.protocol) on a loopback port.
package stub;

import com.sydefen.comm.EyeRemoteCommand;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.OwspPacketHeader;
import com.sydefen.protocol.TLV_HEADER;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_DVSInfoRequest;
import com.sydefen.protocol.TLV_V_LoginResponse;
import com.sydefen.protocol.TLV_V_VersionInfoReponse;
import com.sydefen.protocol.TLV_V_VideoFrameInfo;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.G711;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

// After a stream request it sends that channel live: a WIDTH x HEIGHT H.264 picture (SUB_WIDTH x SUB_HEIGHT on
// the sub stream), ten frames a second, each with 100 ms of a 400 Hz tone in G.711 µ-law.
// After a playback request for one of its recordings it sends the same picture, timed from the recording's start.
public class CameraStub {
	public static final int WIDTH = 160;
	public static final int HEIGHT = 120;
	public static final int SUB_WIDTH = 80;
	public static final int SUB_HEIGHT = 60;
	static final byte[] TONE = new byte[800];
	static {
		for (int i = 0; i < TONE.length; i++)
			TONE[i] = G711.encode((int) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000)));
	}

	public String name = "CameraStub";
	public String uid = "STUB00000001";
	public String user;
	public String password;
	public int channels;
	public int versionMajor = 5; // below 5.0 the app logs in the old way
	public int versionMinor = 0;
	public final Map<String, Integer> recordings = new ConcurrentHashMap<String, Integer>(); // file name -> seconds
	public final List<String> vodCommands = new CopyOnWriteArrayList<String>(); // "command value" of each playback control
	public volatile int keepAlives;
	public boolean talk = true; // whether it answers a talk request with yes
	public volatile EyeRemoteCommand ptz; // the last PTZ command
	public volatile boolean locked; // lock and unlock take the camera's password
	public volatile int talkAudio; // bytes of talk audio received

	private final int port;
	private ServerSocket server;
	private SearchResponder search;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

	// port 0 takes any free port (getPort)
	public CameraStub(int port, String user, String password, int channels) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.channels = channels;
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("CameraStub " + name) {
			@Override
			public void run() {
				try {
					while (true) {
						Connection connection = new Connection(server.accept());
						connections.add(connection);
						connection.start();
					}
				} catch (IOException e) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		search = new SearchResponder(this);
		search.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	// Also what a camera that breaks off mid-stream does: drops every connection and refuses new ones.
	public void stop() {
		search.close();
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Connection connection : connections)
			connection.close();
	}

	boolean isOld() {
		return versionMajor * 10 + versionMinor < 50;
	}

	// One client: each packet's TLVs go to onTLV by type; the answers to a packet go out as one packet.
	class Connection extends Thread {
		final Socket socket;
		final OutputStream out;
		final List<byte[]> answers = new ArrayList<byte[]>();
		boolean loggedIn;
		boolean hangUp;
		int streamChannel = -1;
		int streamType;
		Thread streamer;
		Vod vod;

		Connection(Socket socket) throws IOException {
			super("CameraStub " + name + " connection");
			setDaemon(true);
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[8];
				while (!hangUp) {
					in.readFully(head);
					OwspPacketHeader header = OwspPacketHeader.deserialize(head, 0);
					byte[] body = new byte[header.packet_length - 4];
					in.readFully(body);
					for (int offset = 0; offset + 4 <= body.length;) {
						TLV_HEADER tlv = TLV_HEADER.deserialize(body, offset);
						offset += 4;
						onTLV(tlv.tlv_type, Arrays.copyOfRange(body, offset, offset + tlv.tlv_len));
						offset += tlv.tlv_len;
					}
					if (!answers.isEmpty())
						send(header.packet_seq, answers.toArray(new byte[0][]));
					answers.clear();
					if (streamChannel >= 0 && streamer == null)
						stream(streamChannel);
				}
			} catch (IOException e) {
			} finally {
				close();
			}
		}

		void onTLV(int type, byte[] body) throws IOException {
			switch (type) {
			case TLV_T_Command.TLV_T_VERSION_INFO_REQUEST: {
				TLV_V_VersionInfoReponse version = new TLV_V_VersionInfoReponse();
				version.versionMajor = versionMajor;
				version.versionMinor = versionMinor;
				answer(TLV_T_Command.TLV_T_VERSION_INFO_ANSWER, version.serialize());
				break;
			}
			case TLV_T_Command.TLV_T_LOGIN_REQUEST_EX:
				// An old device knows only the old login: it has answered the version and hangs up.
				if (isOld())
					hangUp = true;
				else
					login(text(body, 1, 32), text(body, 33, 16));
				break;
			case TLV_T_Command.TLV_T_LOGIN_REQUEST:
				login(text(body, 0, 32), text(body, 32, 16));
				break;
			case TLV_T_Command.TLV_T_STREAM_REQUEST:
				if (loggedIn && body[1] != OWSP_StreamType.OWSP_STREAM_VOD) {
					streamChannel = body[0];
					streamType = body[1];
				}
				break;
			case TLV_T_Command.TLV_T_PTZ_CONTROL:
				ptz = EyeRemoteCommand.values()[body[1]];
				break;
			case TLV_T_Command.TLV_T_LOCK_REQUEST:
				if (text(body, 4, 16).equals(password))
					locked = body[1] == 0;
				break;
			case TLV_T_Command.TLV_T_TALK_REQUEST:
				answer(TLV_T_Command.TLV_T_TALK_ANSWER, new byte[] { (byte) (talk ? 1 : 0), 0, 0, 0 });
				break;
			case TLV_T_Command.TLV_T_TALK_AUDIO:
				talkAudio += body.length;
				break;
			case TLV_T_Command.TLV_T_VOD_REQUEST: {
				Integer seconds = recordings.get(text(body, 4, 64));
				ByteBuffer answer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				answer.putShort((short) (seconds == null ? 5 : 1)).putShort((short) 0).putInt(seconds == null ? 0 : seconds * 1000);
				answer(TLV_T_Command.TLV_T_VOD_ANSWER, answer.array());
				if (loggedIn && seconds != null) {
					vod = new Vod(seconds * 1000);
					streamChannel = body[0];
				}
				break;
			}
			case TLV_T_Command.TLV_T_VOD_CONTROL: {
				int value = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
				vodCommands.add(body[0] + " " + value);
				if (vod != null)
					vod.control(body[0], value);
				break;
			}
			case TLV_T_Command.TLV_T_KEEP_ALIVE:
				keepAlives++;
				break;
			default:
				break;
			}
		}

		void login(String loginUser, String loginPassword) throws IOException {
			loggedIn = loginUser.equals(user) && loginPassword.equals(password);
			TLV_V_LoginResponse response = new TLV_V_LoginResponse();
			response.result = loggedIn ? 1 : 2;
			answer(TLV_T_Command.TLV_T_LOGIN_ANSWER, response.serialize());
			if (!loggedIn) {
				hangUp = true;
				return;
			}
			TLV_V_DVSInfoRequest info = new TLV_V_DVSInfoRequest();
			put("STUB", info.companyIdentity);
			put(uid, info.equipmentIdentity);
			put(name, info.equipmentName);
			info.channleNumber = channels;
			answer(TLV_T_Command.TLV_T_DVS_INFO_REQUEST, info.serialize());
		}

		// Each channel has its own colour and brightness; a bright bar moves across it frame by frame.
		void stream(final int channel) {
			streamer = new Thread("CameraStub " + name + " stream") {
				@Override
				public void run() {
					H264Encoder encoder = H264Encoder.createH264Encoder();
					boolean sub = streamType == OWSP_StreamType.OWSP_STREAM_SUB;
					int width = sub ? SUB_WIDTH : WIDTH;
					Picture picture = Picture.create(width, sub ? SUB_HEIGHT : HEIGHT, ColorSpace.YUV420J);
					ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
					try {
						for (int frame = 0; !socket.isClosed(); frame++) {
							int timestamp = vod == null ? frame * 100 : vod.next();
							if (timestamp < 0) {
								sleep(100);
								continue;
							}
							// jcodec keeps each sample 128 below its value
							byte[] y = picture.getPlaneData(0);
							for (int i = 0; i < y.length; i++)
								y[i] = (byte) (Math.abs(i % width - frame * 8 % width) < 8 ? 127 : channel * 40 - 100);
							Arrays.fill(picture.getPlaneData(1), (byte) (channel * 50 - 75));
							Arrays.fill(picture.getPlaneData(2), (byte) (75 - channel * 50));
							buffer.clear();
							VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
							TLV_V_VideoFrameInfo info = new TLV_V_VideoFrameInfo();
							info.channelId = channel;
							info.keyFrame = encoded.isKeyFrame() ? 1 : 0;
							info.timestamp = timestamp;
							ByteBuffer data = encoded.getData();
							byte[] body = Arrays.copyOf(info.serialize(), TLV_V_VideoFrameInfo.SIZE + data.remaining());
							data.get(body, TLV_V_VideoFrameInfo.SIZE, data.remaining());
							send(0, EyeProtocolPacker.createTLV(TLV_T_Command.TLV_T_VIDEO_FRAME, body),
									EyeProtocolPacker.createTLV(TLV_T_Command.TLV_T_AUDIO_FRAME, TONE));
							sleep(100);
						}
					} catch (Exception e) {
					} finally {
						close();
					}
				}
			};
			streamer.setDaemon(true);
			streamer.start();
		}

		void answer(int type, byte[] body) throws IOException {
			answers.add(EyeProtocolPacker.createTLV(type, body));
		}

		void send(int sequence, byte[]... tlvs) throws IOException {
			byte[] packet = EyeProtocolPacker.createPacket(sequence, tlvs);
			synchronized (out) {
				out.write(packet);
				out.flush();
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// A recording being played: each frame moves the position by step ms; paused or past either end, no frames go out.
	static class Vod {
		final int duration;
		int position;
		int step = 100;
		boolean paused;

		Vod(int duration) {
			this.duration = duration;
		}

		synchronized int next() {
			if (paused || position < 0 || position > duration)
				return -1;
			position += step;
			return position - step;
		}

		synchronized void control(int cmd, int value) {
			if (cmd == 2 || cmd == 3)
				paused = cmd == 2;
			else if (cmd == 5)
				step = 100 * value;
			else if (cmd == 6)
				step = -100 / value;
			else if (cmd == 7)
				position = duration * value / 100;
		}
	}

	static String text(byte[] bytes, int offset, int length) {
		String text = new String(bytes, offset, length);
		int end = text.indexOf(0);
		return end < 0 ? text : text.substring(0, end);
	}

	static void put(String text, byte[] to) {
		byte[] bytes = text.getBytes();
		System.arraycopy(bytes, 0, to, 0, Math.min(bytes.length, to.length));
	}
}
