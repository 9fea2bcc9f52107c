package com.selnoto;

/**
 * Listens for ingredients change events.
 *
 */
public interface InventoryChangeListener {

    /**
     * Indicates an ingredient's inventory has changed.
     */
    void change(InventoryChangeEvent event);
}
