/*
 * A serializable record of one file's channel, name, start and end times.
 */
package com.gooclinet.adapter;

import java.io.Serializable;

public class RecordFile implements Serializable {
	public byte channel;
	public String fileName;
	public long startTime;
	public long endTime;
}
