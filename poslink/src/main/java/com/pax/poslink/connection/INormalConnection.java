/*
 * Declares a synchronous connection contract: open, a timed string write, a timed read into a
 * caller byte array, reset and close, plus negative error codes.
 */
package com.pax.poslink.connection;

public interface INormalConnection {

    int NO_TIME_OUT = 0x7FFFFFFF;

    int LOADED_MULTIPLE_EXTERNAL_UART_JAR = -9;
    int MACHINE_NOT_SUPPORT_UART = -10;
    int UNSUPPORT_CHARSET = -11;
    int BLUETOOTH_SEND_ERROR = -12;

    int open();

    int syncWrite(String data, int timeout);

    int syncRead(byte[] dataArray, int length, int timeout);

    void reset();

    void close();

    boolean portTxPoolCheck();

}
