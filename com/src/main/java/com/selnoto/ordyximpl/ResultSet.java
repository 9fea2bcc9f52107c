/*
 * Offers row-cursor reads by column label, with next for advancing, but each method throws a
 * RuntimeException rather than the declared SQLException. Neither Connection nor PreparedStatement
 * here ever returns an instance.
 */
package com.selnoto.ordyximpl;

public class ResultSet implements AutoCloseable {

    public boolean next() throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public int getInt(String columnLabel) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public long getLong(String columnLabel) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public String getString(String columnLabel) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void close() {
        throw new RuntimeException("Not supported yet.");
    }
}
