/*
 * Adapts an ASerialPort to INormalConnection, choosing the implementation on the first open and
 * delegating reads, writes, reset and close to it. open must create m_uart before syncRead,
 * syncWrite or reset are called, since they use it without a null check.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.LibraryChecker;

public class UartConnection implements INormalConnection {
    private String portName = "";
    private String baudRate = "";

    /**
     * Public and reused by open, so a port assigned here beforehand skips the selection below.
     */
    public ASerialPort m_uart = null;

    public UartConnection(String strPortName, String strBaudRate) {
        portName = strPortName;
        baudRate = strBaudRate;
    }

    @Override
    public int open() {
        if (m_uart != null) {
            return m_uart.open(portName, baudRate);
        }

        // With only the VR100 loader present, CasioSerialPort is used; with only VR7000,
        // CasioUartPort. With both it returns LOADED_MULTIPLE_EXTERNAL_UART_JAR. With neither, the
        // desktop libraries are used on Windows or Linux, and MACHINE_NOT_SUPPORT_UART is returned
        // elsewhere.
        if ((ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null) && (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null)) {
            m_uart = new CasioSerialPort();
        } else if ((ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null) && (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null)) {
            m_uart = new CasioUartPort();
        } else if ((ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null) && (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null)) {
            return LOADED_MULTIPLE_EXTERNAL_UART_JAR;
        } else {
            String sOSName = System.getProperty("os.name");
            // os.name is compared by lower-case prefix, so "Windows 10" and "Linux" both qualify.
            if ((sOSName.toLowerCase().startsWith("win")) || (sOSName.toLowerCase().startsWith("linux"))) {
                // Picks JSerialCommSerialPort when LibraryChecker.isSerialAvailable is true,
                // otherwise RxtxSerialPort.
                if(LibraryChecker.isSerialAvailable()){
                    m_uart = new JSerialCommSerialPort();
                }else {
                    m_uart = new RxtxSerialPort();
                }
            } else {
                return MACHINE_NOT_SUPPORT_UART;
            }
        }

        return m_uart.open(portName, baudRate);
    }

    @Override
    public int syncRead(byte[] outcome, int len, int timeout) {

        // Polls until len bytes are gathered or timeout milliseconds pass, asking for at most 1024
        // bytes per call; zero-byte reads just loop again. Example: len 3000 requests 1024, 1024,
        // then 952. A timeout of 0 returns 0 without reading, and a negative read returns -1,
        // dropping bytes already gathered.
        long start = System.currentTimeMillis();
        int offset = 0;
        byte[] tmp = new byte[1024];
        while (System.currentTimeMillis() - start < timeout && offset < len) {
            int tmpRet = m_uart.readData(tmp, Math.min(len - offset, tmp.length));
            if (tmpRet > 0) {
                System.arraycopy(tmp, 0, outcome, offset, tmpRet);
                offset += tmpRet;
            } else if (tmpRet < 0) {
                return -1;
            }
        }

        return offset;
    }

    @Override
    public int syncWrite(String request, int timeout) {
        // Returns the port's writeData code directly.
        return m_uart.writeData(request);
    }

    @Override
    public void reset() {
        m_uart.reset();
    }

    @Override
    public void close() {
        if (m_uart != null)
            m_uart.close();
    }

    @Override
    public boolean portTxPoolCheck() {
        // Reports true unconditionally; no transmit state is checked.
        return true;
    }
}
