/*
 * Callback whose deleting method can stop an operation by throwing DeleteVetoException.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface DeleteVetoListener {
    public void deleting(EventObject evt) throws DeleteVetoException;
}
