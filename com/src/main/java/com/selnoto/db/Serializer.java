/*
 * Persistence operations for one object: read, write and delete, either against a Connection or
 * without one, loading from a ResultSet, and an id from getLastId. delete may be refused with
 * DeleteVetoException. Listeners for deletions, deletion vetoes and writes are registered here.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.ResultSet;
import com.selnoto.ordyximpl.SQLException;

public interface Serializer {
    public long getLastId(Connection conn) throws com.selnoto.ordyximpl.SQLException;
    public void read(Connection conn) throws com.selnoto.ordyximpl.SQLException;
    public void write(Connection conn) throws com.selnoto.ordyximpl.SQLException;
    public void delete(Connection conn) throws com.selnoto.ordyximpl.SQLException, DeleteVetoException;    
    public void read(Connection conn, ResultSet rs) throws com.selnoto.ordyximpl.SQLException;
    public void write() throws SQLException;
    public void read() throws SQLException;
    public boolean isDeletable();
    public void delete() throws SQLException, DeleteVetoException;

    public void addDeleteListener(DeleteListener listener);
    public void removeDeleteListener(DeleteListener listener);

    public void addDeleteVetoListener(DeleteVetoListener listener);
    public void removeDeleteVetoListener(DeleteVetoListener listener);

    public void addWriteListener(WriteListener listener);
    public void removeWriteListener(WriteListener listener);
}
