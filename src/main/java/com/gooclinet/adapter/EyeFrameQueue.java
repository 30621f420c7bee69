/*
 * A per-view frame list whose every method locks on the queue itself; what put keeps depends on
 * one static flag that all queues share.
 */
package com.gooclinet.adapter;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * The decoded frames between a view's reader thread and its drawing. The receive mode that
 * SoftSetting chooses holds for every queue: real time keeps only the newest frame, quality
 * keeps every frame in order.
 */
public class EyeFrameQueue {

	/**
	 * Static, so a single setRealTime or setQuality call switches every queue at once.
	 */
	static boolean realTime = true;

	private final LinkedList<Bitmap> frames = new LinkedList<Bitmap>();

	public static void setRealTime() {
		realTime = true;
	}

	public static void setQuality() {
		realTime = false;
	}

	public synchronized void put(Bitmap frame) {
		// In real time a frame not yet taken is dropped, so at most one frame waits.
		if (realTime)
			frames.clear();
		frames.add(frame);
	}

	public synchronized Bitmap take() {
		// Returns null when no frame is waiting, so the drawing side must allow for an empty
		// queue.
		return frames.poll();
	}

	public synchronized void clear() {
		frames.clear();
	}
}
