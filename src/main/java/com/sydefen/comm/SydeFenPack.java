package com.sydefen.comm;

/**
 * The LAN search for cameras known by UID.
 */
public class SydeFenPack {

	/**
	 * How a camera found by the search is reached.
	 */
	public static class NetMode {
	}
}
