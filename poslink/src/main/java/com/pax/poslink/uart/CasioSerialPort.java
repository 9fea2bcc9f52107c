/*
 * Drives a serial port through a vendor SerialCom class loaded by reflection, adapting it to the
 * ASerialPort contract with integer result codes. The constructor loads SerialCom and
 * DeviceCommon. open maps the port name and baud rate to that class's constants, then calls its
 * open and connectCom, and it must succeed before writeData, readData or reset are used. readData
 * serves bytes kept from an earlier oversized read before reading the device, storing any excess
 * in m_uart_buffer and its count in m_uart_bufferLen. close disconnects and clears that state.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

final class CasioSerialPort extends ASerialPort {

    /*
     * Loads the Casio serial and device classes through the external class loader.
     */
    public CasioSerialPort() {
        // A failed load is only logged, so construction never throws.
        try {
            ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
            SerialCom = classLoader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
            DeviceCommon = classLoader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");
        } catch (Exception exp) {
            Log.exceptionLog(exp);
        }

    }

    @Override
    public final int open(String serialPortDevice, String baudRate) {

        try {

            // create SerialCom instance
            SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
            // Uses the class's no-argument constructor; a 1024-byte buffer is then prepared to
            // hold bytes that readData could not return.
            mSerialPort = SerialCom.newInstance();

            // prepare the serial port buffer
            m_uart_buffer = new byte[1024];

            // open serial port
            int iCOMNum = 0;
            // Only the exact upper- or lower-case names COM1 to COM6 match; "Com1" or "COM7" takes
            // the else branch.
            if (serialPortDevice.compareTo("COM1") == 0 || serialPortDevice.compareTo("com1") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);
            } else if (serialPortDevice.compareTo("COM2") == 0 || serialPortDevice.compareTo("com2") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);
            } else if (serialPortDevice.compareTo("COM3") == 0 || serialPortDevice.compareTo("com3") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);
            } else if (serialPortDevice.compareTo("COM4") == 0 || serialPortDevice.compareTo("com4") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);
            } else if (serialPortDevice.compareTo("COM5") == 0 || serialPortDevice.compareTo("com5") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);
            } else if (serialPortDevice.compareTo("COM6") == 0 || serialPortDevice.compareTo("com6") == 0) {
                iCOMNum = SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);
            } else {
                // Returns -1 with state cleared before the vendor open is ever called.
                mSerialPort = null;
                m_uart_buffer = null;
                return -1;
            }

            int iMode;

            // A non-numeric rate throws NumberFormatException, which is caught below and gives -1.
            // An unlisted number such as 57600 falls to the default and opens at the 9600
            // constant.
            switch (Integer.parseInt(baudRate)) {
                case 1200:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
                    break;
                case 2400:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
                    break;
                case 4800:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
                    break;
                case 9600:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
                case 14400:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
                    break;
                case 19200:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
                    break;
                case 38400:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
                    break;
                case 115200:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
                    break;
                default:
                    iMode = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
            }

            // Opens the port in DeviceCommon's DEVICE_MODE_COMMON mode on its
            // DEVICE_HOST_LOCALHOST host value.
            method = SerialCom.getDeclaredMethod("open", int.class, int.class, String.class);
            int iOpenRet = (Integer) method.invoke(mSerialPort, iCOMNum,
                    DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),
                    (String) DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon));

            // A negative open result gives -2; the port never opened, so there is nothing to
            // close.
            if (iOpenRet < 0) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -2;
            }

            // Configures the line as the constant names say: the chosen rate, 8 data bits, no
            // parity, one stop bit and no flow control.
            method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
            if (!(Boolean) method.invoke(mSerialPort, iMode, SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
                    SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom),
                    SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
                    SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom))) {
                // The port did open, so it is closed before returning -3. Result codes are 0 for
                // success, -1 for a bad name or an exception, -2 for an open failure and -3 for a
                // configure failure.
                method = SerialCom.getDeclaredMethod("close");
                method.invoke(mSerialPort);
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }

        } catch (Exception exp) {
            Log.exceptionLog(exp);
            return -1;
        }

        return 0;
    }

    @Override
    public final void close() {

        try {
            // mSerialPort is cleared on success, so a second close does nothing.
            if (mSerialPort != null) {

                // Disconnects before closing, the reverse of connectCom after open.
                method = SerialCom.getDeclaredMethod("disconnectCom");
                method.invoke(mSerialPort);

                method = SerialCom.getDeclaredMethod("close");
                method.invoke(mSerialPort);

                mSerialPort = null;
                m_uart_buffer = null;
                m_uart_bufferLen = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

    }

    /**
     * Converts the request with the platform default charset, then treats any nonzero end status
     * after the write as failure.
     */
    @Override
    public final int writeData(String request) {

        // convert the string request to byte array
        byte[] byteRequestToServer = request.getBytes();
        try {

            method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
            method.invoke(mSerialPort, byteRequestToServer, byteRequestToServer.length);
            method = SerialCom.getDeclaredMethod("getEndStatus");
            int iEndStatus = (Integer) method.invoke(mSerialPort);

            if (iEndStatus != 0)
                return -1;

        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
        return 0;
    }

    /**
     * Returns up to len bytes, taken first from bytes left by an earlier read, then from one
     * device read of up to 1024 bytes, never more than len. Example: with 10 bytes buffered and
     * len 4, four are copied, the other six shift to the front, and 4 is returned without touching
     * the device.
     */
    @Override
    public final int readData(byte[] response, int len) {

        int iCopyLen, dataOutOffset = 0, iRecvLen = -1;
        byte[] response_tmp = new byte[1024];

        if (m_uart_bufferLen > 0) {
            iCopyLen = m_uart_bufferLen > len ? len : m_uart_bufferLen;
            // Copy from buffer to response
            System.arraycopy(m_uart_buffer, 0, response, 0, iCopyLen);
            dataOutOffset = iCopyLen;

            // clear copied data from buffer
            System.arraycopy(m_uart_buffer, iCopyLen, response_tmp, 0, m_uart_bufferLen - iCopyLen);
            // The remainder is staged in response_tmp, the buffer is zeroed, and the remainder is
            // copied back to index 0.
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(response_tmp, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen -= iCopyLen;
        }

        // Enough buffered data met the request, so no device read happens.
        if (dataOutOffset == len) {
            return dataOutOffset;
        }

        Arrays.fill(response_tmp, 0, 1024, (byte) 0);
        try {
            method = SerialCom.getDeclaredMethod("readData", byte[].class);
            // If the call throws, iRecvLen stays -1 and the method returns -1.
            iRecvLen = (int) (Integer) method.invoke(mSerialPort, response_tmp);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        if (iRecvLen < 0) {
            return -1;
        }

        // if not more than expected, copy all received data to response
        if (iRecvLen + dataOutOffset <= len) {
            System.arraycopy(response_tmp, 0, response, dataOutOffset, iRecvLen);
            return dataOutOffset + iRecvLen;
        } else { // only copy expected length to response, keep the rest in the buffer
            System.arraycopy(response_tmp, 0, response, dataOutOffset, len - dataOutOffset);
            // Example: with 3 bytes from the buffer, len 8 and 10 bytes read, 5 are copied above,
            // m_uart_bufferLen becomes 10 - 5 = 5, and those 5 go to the front of m_uart_buffer
            // for the next call.
            m_uart_bufferLen = iRecvLen - (len - dataOutOffset);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(response_tmp, len - dataOutOffset, m_uart_buffer, 0, m_uart_bufferLen);
            return len;
        }
    }

    @Override
    public final void reset() {

        // Drops kept bytes and discards one device read into a 5120-byte scratch array; the end
        // status is read and ignored.
        m_uart_bufferLen = 0;
        byte[] response = new byte[5120];
        try {
            method = SerialCom.getDeclaredMethod("readData", byte[].class);
            method.invoke(mSerialPort, response);

            method = SerialCom.getDeclaredMethod("getEndStatus");
            method.invoke(mSerialPort);

        } catch (Exception e) {
            Log.exceptionLog(e);
        }

    }
}
