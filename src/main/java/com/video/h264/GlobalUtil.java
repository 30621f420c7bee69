/*
 * Process-wide settings and state, kept as plain public static fields that any code may read or
 * replace; the values here are only the start values.
 */
package com.video.h264;

import android.net.wifi.WifiManager;

import com.gooclinet.adapter.RecordFile;

public class GlobalUtil {
	public static String userURL = "user.neteye.example";
	public static String pushURL = "push.neteye.example";
	public static String companyId = "neteye";
	public static String push_IDPrefix = "android";
	public static String LocalHost;
	public static boolean hasLogin = false;

	public static boolean dianxin = false;
	public static boolean OVSIAlarmConfig = true;
	public static boolean OVSIUSEMODE = true;
	public static boolean NEEDP2P = true;
	public static boolean ZKSA = false;
	public static boolean SHOWSWITCHSTREAM = true;
	public static boolean DEBUG = false;

	// "comefrom" values of the device screen; 0 and 3 are used as literals by the callers
	public static int fromLoad = 1;
	public static int fromInfo = 2;
	public static int frompad = 4;

	public static String[] recordName = new String[4];
	/**
	 * Nine slots, each starting as an empty string rather than null, while recordName's four slots
	 * start as null.
	 */
	public static String[] luxiangFile = { "", "", "", "", "", "", "", "", "" };
	public static RecordFile recorFile;
	public static WifiManager.MulticastLock lock;
	/**
	 * The IPv4 limited broadcast address is the default.
	 */
	public static String searchAddress = "255.255.255.255";
}
