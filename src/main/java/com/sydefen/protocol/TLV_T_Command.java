/*
 * TLV type numbers, with each comment giving the body layout. They travel as TLV_HEADER's 16-bit
 * little-endian type, and EyeVideoView dispatches on them with a switch, so each must stay unique
 * and match what devices send.
 */
package com.sydefen.protocol;

// The TLV types of the device protocol, for the app and the camera stand-in alike.
public class TLV_T_Command {
	/**
	 * 0x27 and 0x28 are 39 and 40, just below the login types.
	 */
	public static final int TLV_T_VERSION_INFO_REQUEST = 0x27;
	public static final int TLV_T_VERSION_INFO_ANSWER = 0x28;    // TLV_V_VersionInfoReponse
	/**
	 * EyeProtocolPacker builds this body as 56 bytes, with the channel at byte 53.
	 */
	public static final int TLV_T_LOGIN_REQUEST = 41;            // before version 5.0: one channel byte
	public static final int TLV_T_LOGIN_ANSWER = 42;             // TLV_V_LoginResponse
	public static final int TLV_T_LOGIN_REQUEST_EX = 43;         // TLV_V_LoginRequestEx
	public static final int TLV_T_STREAM_REQUEST = 44;           // channel, stream type, data type, reserve (a byte each)
	/**
	 * The frame starts TLV_V_VideoFrameInfo.SIZE bytes into the body and runs to the TLV's end.
	 */
	public static final int TLV_T_VIDEO_FRAME = 60;              // TLV_V_VideoFrameInfo, then the frame (at most one TLV)
	public static final int TLV_T_AUDIO_FRAME = 61;              // G.711 µ-law, 8 kHz mono (com.video.h264.G711)
	public static final int TLV_T_DVS_INFO_REQUEST = 70;         // TLV_V_DVSInfoRequest; SydeFenAdd takes 71 alike
	public static final int TLV_T_PTZ_CONTROL = 80;              // channel, EyeRemoteCommand ordinal, reserve[2]; the camera moves until Stop
	public static final int TLV_T_LOCK_REQUEST = 81;             // channel, flag (0 lock, 1 unlock), reserve[2], password[16]
	public static final int TLV_T_TALK_REQUEST = 90;             // channel, reserve[3]
	/**
	 * Only the first byte is read, as a yes when it equals 1.
	 */
	public static final int TLV_T_TALK_ANSWER = 91;              // result (1 talk starts, 0 the camera cannot talk), reserve[3]
	public static final int TLV_T_TALK_AUDIO = 92;               // G.711 µ-law, 8 kHz mono, from the phone's microphone
	// playback of a recording, after the login with stream type OWSP_STREAM_VOD; the frames' timestamps count from its start
	public static final int TLV_T_VOD_REQUEST = 100;             // channel, data type, reserve[2], fileName[64], startTime, endTime (int64 each)
	/**
	 * Any result other than 1 goes to the view's onRecordResponse.
	 */
	public static final int TLV_T_VOD_ANSWER = 101;              // result (uint16: 1 plays, 5 no such file), reserve (uint16), duration (uint32, ms)
	public static final int TLV_T_VOD_CONTROL = 102;             // command (2 pause, 3 resume, 5 fast forward, 6 rewind, 7 seek), data type, reserve[5], param (a byte each),
	                                                             // value (int32: the speed, or the percent to seek to), position (int32, ms)
	public static final int TLV_T_KEEP_ALIVE = 110;              // no body; every 3 s during playback
}
