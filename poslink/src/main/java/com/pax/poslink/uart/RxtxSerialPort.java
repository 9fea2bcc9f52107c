/*
 * Opens an RXTX serial port by name, claiming it under the device name itself, and sets it to 8
 * data bits, one stop bit and no parity at the given rate. readData serves leftover bytes first,
 * then drains whatever the port has available at that moment. reset empties both the leftovers and
 * pending input. open returns 0 on success and a distinct negative code for each failure, and the
 * other calls depend on the serialPort it assigns.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * RXTX-backed port. Bytes read beyond a caller's request are kept in m_uart_buffer (5120 bytes)
 * and handed out first on the next read.
 */
final class RxtxSerialPort extends ASerialPort {
    private SerialPort serialPort;

    @Override
    public final int open(String serialPortDevice, String baudRate) {
        CommPortIdentifier portId ;
        CommPort comPort;

        // prepare the serial port buffer
        m_uart_buffer = new byte[5120];
        // The buffer is allocated and emptied before the port is opened, so a failed open still
        // leaves an empty 5120-byte buffer.
        m_uart_bufferLen = 0;

        try {
            // An unknown name raises NoSuchPortException (-4), and a port still held elsewhere
            // after the wait raises PortInUseException (-5).
            portId = CommPortIdentifier.getPortIdentifier(serialPortDevice);
            // Waits up to 2000 ms for the port to become free.
            comPort = portId.open(serialPortDevice, 2000);
            // A port that is not a serial port is closed and -3 is returned.
            if (comPort instanceof SerialPort) {
                serialPort = (SerialPort) comPort;
                try {
                    // A non-numeric rate gives -1, and a rate or format the driver rejects gives
                    // -2.
                    serialPort.setSerialPortParams(Integer.parseInt(baudRate),
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                } catch (NumberFormatException exp) {
                    // Each failure after opening closes the port so it is not left held.
                    comPort.close();
                    Log.exceptionLog(exp);
                    return -1;
                } catch (UnsupportedCommOperationException exp) {
                    comPort.close();
                    Log.exceptionLog(exp);
                    return -2;
                }

                return 0;
            } else {
                comPort.close();
                return -3;
            }
        } catch (NoSuchPortException e) {
            Log.exceptionLog(e);
            return -4;
        } catch (PortInUseException e) {
            Log.exceptionLog(e);
            return -5;
        } 
    }

    @Override
    public final void close() {
        // State is cleared only when a port was opened.
        if (serialPort != null) {
            // Event notification and the listener are removed before the port closes.
            serialPort.notifyOnDataAvailable(false);
            serialPort.removeEventListener();
            serialPort.close();
            mSerialPort = null;

            m_uart_buffer = null;
            m_uart_bufferLen = 0;
        }
    }

    @Override
    public final int writeData(String request) {
        OutputStream out = null;
        try {
            out = serialPort.getOutputStream();
            byte[] data = ByteConverter.toBytes(request);
            out.write(data);
        } catch (IOException e) {
            Log.exceptionLog(e);
            // Write failures close the RXTX port directly rather than calling close(), so
            // serialPort, m_uart_buffer and m_uart_bufferLen keep their values.
            serialPort.close();
            return -1;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.exceptionLog(e);
                serialPort.close();
            }
        }

        return 0;
    }

    @Override
    public final int readData(byte[] response, int len) {
        InputStream in = null;
        int i = 0, n = -1, dataOutOffset = 0, iCopyLen = 0, iBuffOffset = 0;

        // tmpRead collects everything drained from the port in this call, and iBuffOffset counts
        // its bytes.
        byte[] tmpRead = new byte[5120];
        byte[] response_tmp = new byte[5120];

        if (m_uart_bufferLen > 0) {
            // With 10 bytes buffered and len 4, 4 are returned and the other 6 move to the front
            // of the buffer.
            iCopyLen = m_uart_bufferLen > len ? len : m_uart_bufferLen;
            // Copy from buffer to response(output)
            System.arraycopy(m_uart_buffer, 0, response, 0, iCopyLen);
            dataOutOffset = iCopyLen;

            // clear copied data from buffer
            System.arraycopy(m_uart_buffer, iCopyLen, response_tmp, 0, m_uart_bufferLen - iCopyLen);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            // m_uart_bufferLen still holds the old count here, so the tail past the kept bytes is
            // copied as zeros from response_tmp. In the 10-and-4 case, 6 data bytes and then 4
            // zeros land in the buffer.
            System.arraycopy(response_tmp, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen -= iCopyLen;
        }

        // Leftovers alone satisfied the request, so the port is not read.
        if (dataOutOffset == len)
            return dataOutOffset;

        Arrays.fill(response_tmp, 0, 5120, (byte) 0);
        try {
            in = serialPort.getInputStream();
            // Drains everything available now and does not block waiting for more.
            i = in.available();
            while (i != 0) {
                byte[] tmp = new byte[i];
                // read may return fewer than i bytes, and only a positive count is appended and
                // advances iBuffOffset.
                n = in.read(tmp);
                if (n > 0) {
                    System.arraycopy(tmp, 0, tmpRead, iBuffOffset, n);
                    iBuffOffset += n;
                }
                i = in.available();
            }
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
            return -1;
        } finally {
            try {
                if (in != null) {
                    // The input stream is closed after every read, whether or not draining
                    // succeeded.
                    in.close();
                }
            } catch (IOException e) {
                Log.exceptionLog(e);
                serialPort.close();
            }
        }

        if (i < 0)
            return -1;

        // if not enough, all of received data will be return.
        if (iBuffOffset + dataOutOffset <= len) {
            System.arraycopy(tmpRead, 0, response, dataOutOffset, iBuffOffset);
            return dataOutOffset + iBuffOffset;
        } else { // else received data will be stored into buffer, then
            // return expected data.
            iCopyLen = len - dataOutOffset > response.length ? response.length : len - dataOutOffset;
            System.arraycopy(tmpRead, 0, response, dataOutOffset, iCopyLen);
            m_uart_bufferLen = iBuffOffset - iCopyLen;
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(tmpRead, iCopyLen, m_uart_buffer, 0, m_uart_bufferLen);
            return len;
        }
    }

    @Override
    public final void reset() {
        // Leftovers are dropped first, then pending input is read into a scratch array until
        // available() reports 0.
        m_uart_bufferLen = 0;
        byte[] response = new byte[5120];
        InputStream in = null;
        try {
            in = serialPort.getInputStream();
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
        }

        int i = 0;
        try {
            if (in != null)
                i = in.available();
        } catch (IOException e) {
            serialPort.close();
            Log.exceptionLog(e);
        }

        // Any I/O error closes the RXTX port and ends the drain.
        while (i != 0) {
            try {
                if (in != null)
                    in.read(response);
            } catch (IOException e) {
                serialPort.close();
                Log.exceptionLog(e);
                break;
            }
            try {
                if (in != null)
                    i = in.available();
            } catch (IOException e) {
                serialPort.close();
                Log.exceptionLog(e);
                break;
            }
        }
    }
}
