/*
 * Holds one app-wide constant, ViewTotal, set to 16.
 */
package com;

public class AppConfig {
	public static final int ViewTotal = 16;
}
