/*
 * Defines the contract for a UART serial link: open with a port name and baud rate, write a
 * string, read into a caller's buffer, reset and close.
 */
package com.pax.poslink;

import java.lang.reflect.Method;

public abstract class ASerialPort {
    //UART
    protected Object mSerialPort = null;
    protected Class<?> SerialCom = null;
    protected Class<?> DeviceCommon = null;
    protected Method method = null;
    /**
     * Static, so this length and the buffer below are shared by every instance of every subclass.
     */
    protected static int m_uart_bufferLen = 0;
    protected static byte[] m_uart_buffer;


    abstract public int open(String SerialPort,String BaudRate) ;

    abstract public void close();

    abstract public int writeData(String orgBuf);
    abstract public int readData(byte[] ackBuf,int len);
    abstract public void reset();

}
