/*
 * Exposes prepareStatement, which throws a RuntimeException instead of returning a statement.
 */
package com.selnoto.ordyximpl;

public class Connection {

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        throw new RuntimeException("Not yet supported");
    }
}
