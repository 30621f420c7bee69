/*
 * Values for the data-type byte of the login and stream requests.
 */
package com.sydefen.protocol;

public class OWSP_StreamDataType {
	public static final int OWSP_VIDEO_DATA = 0;
	public static final int OWSP_MIXED_DATA = 1; // video and audio
}
