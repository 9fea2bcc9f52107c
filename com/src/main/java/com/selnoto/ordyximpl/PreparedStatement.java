/*
 * Mirrors the parameter-binding and execute calls of a JDBC prepared statement, but every method,
 * including close, throws a RuntimeException with the same message. Because that exception is
 * unchecked, a caller catching only the declared SQLException does not catch it. A
 * try-with-resources block also throws from close.
 */
package com.selnoto.ordyximpl;

public class PreparedStatement implements AutoCloseable {

    public void setLong(int parameterIndex, long x) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public int executeUpdate() throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public ResultSet executeQuery() throws SQLException {
        throw new RuntimeException("Not supported yet.");
    }

    public void close() {
        throw new RuntimeException("Not supported yet.");
    }
}
