/*
 * The remote camera actions: pan directions, zoom, focus, aperture and stop.
 */
package com.sydefen.comm;

public enum EyeRemoteCommand {
	DirectUp, DirectDown, DirectLeft, DirectRight, ZoomIn, ZoomOut, FocusInc, FocusDec, ApertureInc, ApertureDec, Stop
}
