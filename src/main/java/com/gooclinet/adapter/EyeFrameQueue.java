package com.gooclinet.adapter;

/**
 * The queue of decoded frames. For now only the receive mode that SoftSetting chooses is kept.
 */
public class EyeFrameQueue {

	static boolean realTime = true;

	public static void setRealTime() {
		realTime = true;
	}

	public static void setQuality() {
		realTime = false;
	}
}
