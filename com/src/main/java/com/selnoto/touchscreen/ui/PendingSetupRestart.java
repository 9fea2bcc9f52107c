/*
 * Adds nothing to MappableAdapter; instances map exactly as the base does.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;

public class PendingSetupRestart extends MappableAdapter {
}
