/*
 * Opens a named jSerialComm port at the given rate with 8 data bits, one stop bit and no parity.
 * It then writes through the port's output stream and reads straight into the caller's array. open
 * must run first, since serialPort is only assigned there. I/O failures in writeData and reset
 * call close, which removes the data listener and closes the port.
 */
package com.pax.poslink.uart;

import com.fazecast.jSerialComm.SerialPort;
import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.ByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * jSerialComm-backed port. Reads go straight to the library with no local buffering.
 */
final class JSerialCommSerialPort extends ASerialPort {
    private SerialPort serialPort;

    @Override
    public final int open(String serialPortDevice, String baudRate) {
        // A non-numeric rate throws NumberFormatException here, before any port is looked up, and
        // it is not caught.
        int rate = Integer.parseInt(baudRate);
        serialPort = SerialPort.getCommPort(serialPortDevice);

        // If opening fails, -4 is returned and the line parameters are left unset.
        if (!serialPort.openPort(200)) {
            return -4;
        } else {
            serialPort.setComPortParameters(rate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        }
        return 0;
    }

    @Override
    public final void close() {
        // Does nothing when the port was never opened or is already closed, so the error paths
        // below can call it freely.
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.removeDataListener();
            serialPort.closePort();
            mSerialPort = null;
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
            close();
            return -1;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.exceptionLog(e);
                close();
            }
        }
        return 0;
    }

    @Override
    public final int readData(byte[] response, int len) {
        // Returns the library's count, which may be below len or negative.
        return serialPort.readBytes(response, len);
    }

    @Override
    public final void reset() {
        // Pending input is discarded by reading into a 5120-byte scratch array until available()
        // reports 0. If the stream cannot be obtained, i stays 0 and nothing is read.
        byte[] response = new byte[5120];
        InputStream in = null;
        int i = 0;
        try {
            in = serialPort.getInputStream();
            if (in != null)
                i = in.available();
        } catch (IOException e) {
            close();
            Log.exceptionLog(e);
        }

        // An I/O error closes the port and ends the loop.
        while (i != 0) {
            try {
                if (in != null)
                    in.read(response);
            } catch (IOException e) {
                close();
                Log.exceptionLog(e);
                break;
            }
            try {
                if (in != null)
                    i = in.available();
            } catch (IOException e) {
                close();
                Log.exceptionLog(e);
                break;
            }
        }
    }


}
