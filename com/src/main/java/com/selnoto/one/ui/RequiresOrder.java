package com.selnoto.one.ui;

/**
 * Marker interface.
 */
public interface RequiresOrder {
}
