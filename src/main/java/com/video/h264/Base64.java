/*
 * Thin wrapper over java.util.Base64, using the basic encoder to encode and the MIME decoder to
 * decode.
 */
package com.video.h264;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	// The MIME decoder skips line breaks and other characters outside the alphabet.
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
