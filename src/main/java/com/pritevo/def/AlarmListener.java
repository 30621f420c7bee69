/*
 * A static registry of callbacks; viewAlarm calls each registered callback once, in the order they
 * were added.
 */
package com.pritevo.def;

import java.util.ArrayList;

public class AlarmListener
{

	public interface AlarmCallBack
	{
		void OnViewAlarm();
	}

	/**
	 * A callback added twice is called twice and needs two removes, as remove drops only the first
	 * match.
	 */
	static ArrayList<AlarmCallBack> listeners = new ArrayList<AlarmCallBack>();

	public static void addListener(AlarmCallBack listener)
	{
		listeners.add(listener);
	}

	public static void removeListener(AlarmCallBack listener)
	{
		listeners.remove(listener);
	}

	// A copy: a callback removes itself while the list is walked.
	public static void viewAlarm()
	{
		for (AlarmCallBack listener : new ArrayList<AlarmCallBack>(listeners))
			listener.OnViewAlarm();
	}
}
