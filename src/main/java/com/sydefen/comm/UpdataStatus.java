/*
 * Checks whether each stored camera accepts a login. ConnectionChange marks every device as
 * checking, then starts one thread per device that logs in and reports 1 or 0. Every report is
 * posted to the main thread, which stores the status on the device and passes it to the static
 * mCallBack. close only clears mCallBack, so checks already running still set the status but tell
 * nobody.
 */
package com.sydefen.comm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.TLV_HEADER;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_LoginResponse;
import com.sydefen.protocol.TLV_V_VersionInfoReponse;
import com.video.h264.EyeProtocolPacker;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Whether each camera answers a login: -1 while checking, 1 online, 0 offline.
public class UpdataStatus {

	public interface OnStatusCallBack {
		void onStatus(EyeDeviceInfo eyedevices, int status);

		void onLBSStatus(boolean status);
	}

	private static OnStatusCallBack mCallBack;
	/**
	 * One daemon thread fires the 10-second timeouts of all logins.
	 */
	private static final Timer mTimer = new Timer("UpdataStatus", true);

	// mode 1 is the first check, 2 a check after the list changed: both check every camera.
	public static void updataStatus(OnStatusCallBack callBack, int mode) {
		mCallBack = callBack;
		ConnectionChange();
	}

	/**
	 * Reports the stored statuses at once, without logging in and without setting mCallBack.
	 */
	public static void updataAllStatus(OnStatusCallBack callBack) {
		for (EyeDeviceInfo device : EyeDeviceManager.getInstance().findAllAtList())
			callBack.onStatus(device, device.getStatus());
	}

	public static void ConnectionChange() {
		if (mCallBack == null)
			return;
		for (final EyeDeviceInfo device : EyeDeviceManager.getInstance().findAllAtList()) {
			// Posted before the thread starts, so -1 always reaches the main thread ahead of that
			// device's result.
			report(device, -1);
			new Thread("UpdataStatus") {
				@Override
				public void run() {
					report(device, login(device, false) ? 1 : 0);
				}
			}.start();
		}
	}

	public static void close(boolean stop) {
		mCallBack = null;
	}

	private static void report(final EyeDeviceInfo device, final int status) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				device.setStatus(status);
				if (mCallBack != null)
					mCallBack.onStatus(device, status);
			}
		});
	}

	private static void reportLBS(final boolean status) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallBack != null)
					mCallBack.onLBSStatus(status);
			}
		});
	}

	/**
	 * True only for a login answer with result 1. A refusal, a closed connection, an error or the
	 * timeout give false, apart from the one retry at the end.
	 */
	private static boolean login(EyeDeviceInfo device, boolean old) {
		final EyeSocket socket = new EyeSocket(device);
		TimerTask timeout = new TimerTask() {
			@Override
			public void run() {
				socket.close(true);
			}
		};
		// The timeout closes the socket, so a blocked connect or read fails instead of hanging.
		mTimer.schedule(timeout, 10000);
		boolean oldDevice = false;
		try {
			String uid = device.getUID();
			if (uid != null && uid.length() > 0) {
				// An empty search result means offline; otherwise the first address found is used.
				List<SydeFenPack.NetMode> found = SydeFenPack.search(uid, SydeFenPack.SEARCH_TIMEOUT);
				reportLBS(!found.isEmpty());
				if (found.isEmpty() || !socket.connect(found.get(0), 0))
					return false;
			} else if (!socket.connect())
				return false;
			byte[] data = old ? EyeProtocolPacker.createUserPassPacketOld("", device.getUser(),
					device.getPassword(), (byte) 0, 1)
					: EyeProtocolPacker.createUserPassPacket("", device.getUser(), device.getPassword(),
							new byte[] { 1 }, OWSP_StreamType.OWSP_STREAM_MAIN,
							OWSP_StreamDataType.OWSP_VIDEO_DATA, 1);
			socket.write(data, 0, data.length, true);
			// readPacket returning null ends the wait; each body is walked TLV by TLV while a
			// 4-byte header still fits.
			for (byte[] body; (body = socket.readPacket()) != null;) {
				for (int offset = 0; offset + 4 <= body.length;) {
					TLV_HEADER tlv = TLV_HEADER.deserialize(body, offset);
					offset += 4;
					if (tlv.tlv_type == TLV_T_Command.TLV_T_LOGIN_ANSWER)
						return TLV_V_LoginResponse.deserialize(body, offset).result == 1;
					if (tlv.tlv_type == TLV_T_Command.TLV_T_VERSION_INFO_ANSWER) {
						TLV_V_VersionInfoReponse version = TLV_V_VersionInfoReponse.deserialize(body, offset);
						// Example: 4.9 gives 49, under 50, so the device is old; 5.0 gives 50.
						oldDevice = version.versionMajor * 10 + version.versionMinor < 50;
					}
					offset += tlv.tlv_len;
				}
			}
		} catch (Exception e) {
			Log.e("UpdataStatus", "login " + e);
		} finally {
			timeout.cancel();
			socket.close(true);
		}
		// A device older than 5.0 answers the new login with its version only and hangs up.
		return oldDevice && !old && login(device, true);
	}
}
