/*
 * Drives a serial port through a vendor serial library loaded by class name from a ClassLoader
 * that ExternalClass supplies, so every device call goes through reflection on the inherited
 * SerialCom and DeviceCommon classes. The constructor loads those classes, open then creates the
 * device object in mSerialPort, and writeData, readData, reset and close all invoke methods on
 * that object. readData and close share the leftover buffer m_uart_buffer and its length
 * m_uart_bufferLen, which carry device bytes that did not fit one caller's max_len over to the
 * next read.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.lang.reflect.Field;
import java.util.Arrays;

final class CasioUartPort extends ASerialPort {

    /**
     * Exceptions from loading the classes are only logged, not rethrown.
     */
    public CasioUartPort() {
        try {
            ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000);
            SerialCom = classLoader.loadClass("jp.co.casio.vx.framework.device.SerialCom");
            DeviceCommon = classLoader.loadClass("jp.co.casio.vx.framework.device.DeviceCommon");
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * Returns 0 when the port is opened and configured. Returns -1 for an unrecognised port name
     * or any exception; a non-numeric baudrate, for example, makes Integer.parseInt throw. Returns
     * -2 when the library's open reports a negative code and -3 when connectCom does.
     */
    @Override
    public final int open(String com, String baudrate) {
        Field field = null;

        try {
            field = SerialCom.getField("SERIAL_BOUDRATE_9600");
            int SERIAL_BOUDRATE_9600 = field.getInt(SerialCom);
            mSerialPort = SerialCom.newInstance();
            // Holds up to 1024 leftover bytes between readData calls.
            m_uart_buffer = new byte[1024];

            int comPort;
            // Only the exact spellings COMn and comn, for n from 1 to 6, are accepted, so "Com1"
            // falls through to the -1 branch.
            if ((com.compareTo("COM1") == 0) || (com.compareTo("com1") == 0)) {
                field = SerialCom.getField("SERIAL_TYPE_COM1");
                comPort = field.getInt(SerialCom);
            } else if ((com.compareTo("COM2") == 0) || (com.compareTo("com2") == 0)) {
                field = SerialCom.getField("SERIAL_TYPE_COM2");
                comPort = field.getInt(SerialCom);
            } else if (com.compareTo("COM3") == 0 || com.compareTo("com3") == 0) {
                field = SerialCom.getField("SERIAL_TYPE_COM3");
                comPort = field.getInt(SerialCom);
            } else if (com.compareTo("COM4") == 0 || com.compareTo("com4") == 0) {
                field = SerialCom.getField("SERIAL_TYPE_COM4");
                comPort = field.getInt(SerialCom);
            } else if (com.compareTo("COM5") == 0 || com.compareTo("com5") == 0) {
                field = SerialCom.getField("SERIAL_TYPE_COM5");
                comPort = field.getInt(SerialCom);
            } else if (com.compareTo("COM6") == 0 || com.compareTo("com6") == 0) {
                field = SerialCom.getField("SERIAL_TYPE_COM6");
                comPort = field.getInt(SerialCom);

            } else {
                // Clearing mSerialPort makes a later close() skip the device calls, since close
                // acts only when mSerialPort is non-null.
                mSerialPort = null;
                m_uart_buffer = null;

                return -1;
            }

            int baudRate;
            // Unlisted rates fall back to the 9600 constant, so "57600" opens at 9600 rather than
            // failing. The value 115200 maps to the field named SERIAL_BOUDRATE_115000.
            switch (Integer.parseInt(baudrate)) {
                case 1200:
                    field = SerialCom.getField("SERIAL_BOUDRATE_1200");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 2400:
                    field = SerialCom.getField("SERIAL_BOUDRATE_2400");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 4800:
                    field = SerialCom.getField("SERIAL_BOUDRATE_4800");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 9600:
                    field = SerialCom.getField("SERIAL_BOUDRATE_9600");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 14400:
                    field = SerialCom.getField("SERIAL_BOUDRATE_14400");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 19200:
                    field = SerialCom.getField("SERIAL_BOUDRATE_19200");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 38400:
                    field = SerialCom.getField("SERIAL_BOUDRATE_38400");
                    baudRate = field.getInt(SerialCom);
                    break;
                case 115200:
                    field = SerialCom.getField("SERIAL_BOUDRATE_115000");
                    baudRate = field.getInt(SerialCom);
                    break;
                default:
                    field = SerialCom.getField("SERIAL_BOUDRATE_9600");
                    baudRate = field.getInt(SerialCom);
                    break;
            }

            // The library's open takes the port constant, a device mode and a host string; the
            // mode and host are read reflectively from DeviceCommon. A negative return means the
            // port was not opened.
            method = SerialCom.getDeclaredMethod("open", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            field = DeviceCommon.getField("DEVICE_MODE_COMMON");
            int DEVICE_MODE_COMMON = field.getInt(DeviceCommon);

            field = DeviceCommon.getField("DEVICE_HOST_LOCALHOST");
            String DEVICE_HOST_LOCALHOST = (String) field.get(DeviceCommon);
            Object result = method.invoke(mSerialPort, new Object[]{comPort, DEVICE_MODE_COMMON, DEVICE_HOST_LOCALHOST});
            int m_retCode = ((Integer) result).intValue();
            if (m_retCode < 0) {
                mSerialPort = null;
                m_uart_buffer = null;

                return -2;
            }

            // connectCom sets the line parameters: the chosen baud constant, followed by the
            // SERIAL_BITLEN_8, SERIAL_PARITY_NON, SERIAL_STOP_1 and SERIAL_FLOW_NON constants.
            method = SerialCom.getDeclaredMethod("connectCom", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
            field = SerialCom.getField("SERIAL_BITLEN_8");
            int SERIAL_BITLEN_8 = field.getInt(SerialCom);

            field = SerialCom.getField("SERIAL_PARITY_NON");
            int SERIAL_PARITY_NON = field.getInt(SerialCom);

            field = SerialCom.getField("SERIAL_STOP_1");
            int SERIAL_STOP_1 = field.getInt(SerialCom);

            field = SerialCom.getField("SERIAL_FLOW_NON");
            int SERIAL_FLOW_NON = field.getInt(SerialCom);

            result = method.invoke(mSerialPort, new Object[]{baudRate, SERIAL_BITLEN_8, SERIAL_PARITY_NON, SERIAL_STOP_1, SERIAL_FLOW_NON});

            m_retCode = ((Integer) result).intValue();
            if (m_retCode < 0) {
                // The earlier open call succeeded, so the handle is closed before the reference is
                // dropped.
                method = SerialCom.getDeclaredMethod("close", new Class[]{});
                method.invoke(mSerialPort);
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
        return 0;
    }

    /**
     * Calls disconnectCom before close, the reverse of open followed by connectCom. It then resets
     * the leftover buffer and its length so no stale bytes reach a later readData.
     */
    @Override
    public final void close() {
        try {
            if (mSerialPort != null) {
                method = SerialCom.getDeclaredMethod("disconnectCom", new Class[]{});
                method.invoke(mSerialPort);
                method = SerialCom.getDeclaredMethod("close", new Class[]{});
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
     * Encodes the string with the platform default charset and writes every byte in one call. Any
     * nonzero getEndStatus counts as failure and returns -1, as does any exception.
     */
    @Override
    public final int writeData(String dataIn) {
        byte[] byte_data_in = dataIn.getBytes();
        try {
            method = SerialCom.getDeclaredMethod("writeData", new Class[]{byte[].class, Integer.TYPE});
            method.invoke(mSerialPort, new Object[]{byte_data_in, byte_data_in.length});

            method = SerialCom.getDeclaredMethod("getEndStatus", new Class[]{});
            Object result = method.invoke(mSerialPort);
            int endStatus = ((Integer) result).intValue();
            if (endStatus != 0) {
                return -1;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);

            return -1;
        }

        return 0;
    }

    /**
     * Fills dataOut first from leftover bytes, then, only if max_len is not yet reached, from one
     * device read into a 1024-byte scratch buffer. Returns the byte count, or -1 when the device
     * read fails. Example: with 4 leftover bytes and max_len 10, it copies 4, reads 20 from the
     * device, copies 6 more, keeps the other 14 as leftover and returns 10. The next call with
     * max_len 10 returns 10 from the leftover alone, without touching the device.
     */
    @Override
    public final int readData(byte[] dataOut, int max_len) {

        int dataOutOffset = 0;
        int recvLen = 0;
        byte[] temp_buffer = new byte[1024];
        if (m_uart_bufferLen > 0) {
            int copy_len = m_uart_bufferLen > max_len ? max_len : m_uart_bufferLen;
            System.arraycopy(m_uart_buffer, 0, dataOut, 0, copy_len);
            dataOutOffset = copy_len;
            // Moves the unread leftover bytes to the front of the buffer by way of the scratch
            // array.
            System.arraycopy(m_uart_buffer, copy_len, temp_buffer, 0, m_uart_bufferLen - copy_len);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(temp_buffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen -= copy_len;
        }

        // A request fully met from leftover bytes returns without a device read; max_len 0 also
        // returns 0 here.
        if (dataOutOffset == max_len) {
            return dataOutOffset;
        }

        temp_buffer = new byte[1024];
        Arrays.fill(temp_buffer, 0, temp_buffer.length, (byte) 0);
        // Preset to -1 so an exception from the reflective read is reported as -1.
        recvLen = -1;
        try {
            method = SerialCom.getDeclaredMethod("readData", new Class[]{byte[].class});
            Object result = method.invoke(mSerialPort, new Object[]{temp_buffer});
            recvLen = ((Integer) result).intValue();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }

        if (recvLen < 0) {
            return -1;
        }

        // Everything received fits, so nothing is kept as leftover.
        if (recvLen + dataOutOffset <= max_len) {
            System.arraycopy(temp_buffer, 0, dataOut, dataOutOffset, recvLen);
            return dataOutOffset + recvLen;
        }
        int copy_len = max_len - dataOutOffset > dataOut.length ? dataOut.length : max_len - dataOutOffset;
        System.arraycopy(temp_buffer, 0, dataOut, dataOutOffset, copy_len);
        // Bytes beyond what fits are saved in m_uart_buffer for the next call.
        m_uart_bufferLen = recvLen - copy_len;
        Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
        System.arraycopy(temp_buffer, copy_len, m_uart_buffer, 0, m_uart_bufferLen);

        return max_len;
    }

    /**
     * Drops the leftover bytes, drains pending input with one read into a 5120-byte scratch
     * buffer, then fetches the end status, and discards both.
     */
    @Override
    public final void reset() {
        // readData checks only m_uart_bufferLen, so zeroing it alone discards the leftover bytes.
        m_uart_bufferLen = 0;
        byte[] dataIn = new byte[5120];
        try {
            method = SerialCom.getDeclaredMethod("readData", new Class[]{byte[].class});
            method.invoke(mSerialPort, new Object[]{dataIn});

            method = SerialCom.getDeclaredMethod("getEndStatus", new Class[]{});
            method.invoke(mSerialPort);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }
}
