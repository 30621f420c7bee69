/*
 * Values for the stream-type byte of the login and stream requests.
 */
package com.sydefen.protocol;

public class OWSP_StreamType {
	public static final int OWSP_STREAM_MAIN = 0;
	public static final int OWSP_STREAM_SUB = 1;
	public static final int OWSP_STREAM_VOD = 2; // playback of a recording
}
