/*
 * Default implementation that reports the native call as unsupported and returns false from
 * reorderToFront.
 */
package com.selnoto.one.util.android;

public class AppUtilsImpl implements AppUtils {

	public boolean reorderToFront() {
		return false;
	}

	public boolean isSupported() {
		return false;
	}
}
