/*
 * Shortens a name over 20 characters to its first 8, "..." and last 9 characters, 20 in all.
 */
package com.gooclinet.adapter;

public class StringUtil {
	public static String ellipesize(String name) {
		if (name.length() <= 20)
			return name;
		return name.substring(0, 8) + "..." + name.substring(name.length() - 9);
	}
}
