/*
 * Declares no members of its own; everything comes from MappableAdapter.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;

public class StoreParamsChange extends MappableAdapter {
}
