/*
 * Codename One native interface with one call to open a cash drawer.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface CashDrawer extends NativeInterface {

    boolean openDrawer();
}
