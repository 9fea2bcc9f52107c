/*
 * Declares one boolean native call, reorderToFront, on top of NativeInterface's support check.
 */
package com.selnoto.one.util.android;

import com.codename1.system.NativeInterface;

public interface AppUtils extends NativeInterface {

	public boolean reorderToFront();
}
