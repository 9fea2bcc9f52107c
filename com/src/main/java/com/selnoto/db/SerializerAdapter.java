/*
 * Default serializer that stores nothing: the connection-based operations do nothing and getLastId
 * throws, while write() and delete() only notify listeners. Delete, delete-veto and write
 * listeners sit in separate Vectors, with no nulls or duplicates. Each fire method copies its list
 * under that list's lock and notifies the copy, so listeners may add or remove themselves while
 * being notified. The event's source is the wrapped serializable, which is what
 * SerializableAdapter.written and deleted check.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.util.EventObject;

import java.util.Vector;

public class SerializerAdapter implements Serializer {
    protected Serializable serializable = null;
	protected final Vector<DeleteListener> deleteListeners = new Vector<DeleteListener>();
	protected final Vector<DeleteVetoListener> deleteVetoListeners = new Vector<DeleteVetoListener>();
	protected final Vector<WriteListener> writeListeners = new Vector<WriteListener>();
    
    @Override
    public long getLastId(Connection conn) throws  com.selnoto.ordyximpl.SQLException {
        // No database stands behind this adapter, so getLastId has no id to give.
        throw new com.selnoto.ordyximpl.SQLException("No ID to provide");
    }
    @Override
    public void read(Connection conn) throws com.selnoto.ordyximpl.SQLException {
    }
    @Override
    public void write(Connection conn) throws com.selnoto.ordyximpl.SQLException {
    }

    @Override
    public void delete(Connection conn) throws com.selnoto.ordyximpl.SQLException, DeleteVetoException {
    }

    @Override
    public void read(Connection conn, ResultSet rs) throws com.selnoto.ordyximpl.SQLException {
    }

    @Override
    public void read() throws SQLException {
    }

    @Override
    public void write() throws  SQLException  {
        // Raises written on the listeners; a SerializableAdapter that is registered and is the
        // wrapped object then clears its dirty flag.
        fireWritten();
    }

    @Override
    public void delete() throws SQLException, DeleteVetoException {
        // A veto listener that throws DeleteVetoException stops the method before fireDeleted, so
        // delete listeners only hear about deletions that were not vetoed.
        fireDeleting();
        fireDeleted();
    }

    public SerializerAdapter(Serializable serializable) {
        this.serializable = serializable;
    }
    
	@Override
	public boolean isDeletable() {
		boolean deletable = true;
		try {
			// Probes by really running the veto listeners, so each one gets a deleting event even
			// though nothing is deleted.
			fireDeleting();
		} catch(DeleteVetoException e) {
			deletable = false;
		}
		return deletable;
	}

	@Override
	public void addDeleteListener(DeleteListener listener) {
		synchronized(deleteListeners) {
			// contains uses equals, so a listener equal to one already held is not added twice.
			if(listener != null && !deleteListeners.contains(listener)) {
				deleteListeners.addElement(listener);
			}
		}
	}

	@Override
	public void addDeleteVetoListener(DeleteVetoListener listener) {
		synchronized(deleteVetoListeners) {
			if(listener != null && !deleteVetoListeners.contains(listener)) {
				deleteVetoListeners.addElement(listener);
			}
		}
	}

	@Override
	public void removeDeleteVetoListener(DeleteVetoListener listener) {
		synchronized(deleteVetoListeners) {
			deleteVetoListeners.remove(listener);
		}
	}

	@Override
	public void removeDeleteListener(DeleteListener listener) {
		synchronized(deleteListeners) {
			deleteListeners.remove(listener);
		}
	}

	@Override
	public void addWriteListener(WriteListener listener) {
		synchronized(writeListeners) {
			if(listener != null && !writeListeners.contains(listener)) {
				writeListeners.addElement(listener);
			}
		}
	}

	@Override
	public void removeWriteListener(WriteListener listener) {
		synchronized(writeListeners) {
			writeListeners.remove(listener);
		}
	}
    
    protected synchronized void fireDeleting() throws DeleteVetoException {
		// Nothing is built when no listener is registered. The first exception from a listener
		// stops the loop and propagates, so later listeners are not asked.
		if (!deleteVetoListeners.isEmpty()) {
			final EventObject event = new EventObject(serializable);
			Vector<DeleteVetoListener> clone = null;
			synchronized(deleteVetoListeners) {
				clone = new Vector<DeleteVetoListener>(deleteVetoListeners);
			}
			for (DeleteVetoListener listener : clone) {
				listener.deleting(event);
			}
		}
    }
	
    protected synchronized void fireDeleted() {
		if (!deleteListeners.isEmpty()) {
			final EventObject event = new EventObject(serializable);
			Vector<DeleteListener> clone = null;
			synchronized(deleteListeners) {
				clone = new Vector<DeleteListener>(deleteListeners);
			}
			for (DeleteListener listener : clone) {
				listener.deleted(event);
			}
		}
	}

    protected synchronized void fireWritten() {
		if (!writeListeners.isEmpty()) {
			final EventObject event = new EventObject(serializable);
			Vector<WriteListener> clone = null;
			synchronized(writeListeners) {
				clone = new Vector<WriteListener>(writeListeners);
			}
			for (WriteListener listener : clone) {
				listener.written(event);
			}
		}
	}
}
