/*
 * Identifies one video source: a stored camera named by its record name and a channel, with the
 * camera's version and EyeDeviceInfo copied in when it is created. createSourceIdent returns null
 * when EyeDeviceManager has no camera under that name. Channel and device have no setters, so they
 * stay as created.
 */
package com.sydefen.comm;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

public class SourceIdent {
	private String recordName;
	private int chanIndex;
	private int version;
	private boolean playRecord;
	private EyeDeviceInfo deviceInfo;

	public static SourceIdent createSourceIdent(String recordName, byte chan) {
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(recordName);
		if (info == null)
			return null;
		SourceIdent ident = new SourceIdent();
		ident.recordName = recordName;
		// The byte keeps its sign when widened to int, e.g. byte -1 becomes -1.
		ident.chanIndex = chan;
		// Copied, so setVersion later changes only this object and not the camera's info.
		ident.version = info.getVersion();
		ident.deviceInfo = info;
		return ident;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public int getChanIndex() {
		return chanIndex;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isPlayRecord() {
		return playRecord;
	}

	public void setPlayRecord(boolean playRecord) {
		this.playRecord = playRecord;
	}

	public EyeDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
}
