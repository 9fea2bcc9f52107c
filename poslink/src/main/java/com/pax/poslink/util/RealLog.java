/*
 * Contract for a logger that can be configured, writes info and error messages, and deletes
 * expired logs.
 */
package com.pax.poslink.util;

public interface RealLog {
    void configure();

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable ex);

    void deleteExpiredLog();
}
