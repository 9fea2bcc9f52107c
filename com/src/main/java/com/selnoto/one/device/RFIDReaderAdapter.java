/*
 * Drives a serial RFID reader. connect opens and configures a COM port, registers this object for
 * data events and sends an online command. Each data event waits briefly, parses the buffered
 * frames and passes the decoded content to the static RFIDReader.fireRead. Frames are
 * comma-separated fields between STX and ETX markers, and write builds the same format with an XOR
 * checksum.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class RFIDReaderAdapter implements SerialPortEventListener {

    private static final byte SET_ONLINE = (byte) 0x11;
    private static final byte SET_OFFLINE = (byte) 0x12;
    /**
     * Milliseconds serialEvent sleeps before parsing the available input.
     */
    private int readDelay = 250;
    private InputStream in = null;
    private OutputStream out = null;
    private Object port = null;
    private Object identifier = null;
    /**
     * The last decoded read. load resets it to null, and it stays null when a burst has no data
     * field.
     */
    private String content = null;

    public RFIDReaderAdapter() {
    }

    /**
     * Sends the offline command while out is still usable, then detaches the listener and closes
     * the port. Does nothing if the reader was never connected.
     */
    public void disconnect() {
        if (port != null) {
            write(SET_OFFLINE, null);
            ((SerialPort)port).removeEventListener();
            ((SerialPort)port).close();
            port = null;
            identifier = null;
            in = null;
        }
    }

    public void connect(String connectString) throws IOException {
        // 'n:baud' selects COMn, e.g. '2:9600' opens COM2 at 9600 baud. With no colon the string
        // is ignored, and COM1 at 115200 baud is used.
        int baudPos = connectString.indexOf(":");
        String comNumber = "1";
        int baudRate;
        if (baudPos == -1) {
            baudRate = 115200;
        } else {
            comNumber = connectString.substring(0, baudPos);
            baudRate = Integer.parseInt(connectString.substring(baudPos + 1));
        }
        String serialPort = "COM" + comNumber;
        try {
            identifier = CommPortIdentifier.getPortIdentifier(serialPort);
            port = ((CommPortIdentifier) identifier).open(((CommPortIdentifier) identifier).getName() + " Magnetic Reader", 2000);
            in = ((SerialPort) port).getInputStream();
            out = ((SerialPort) port).getOutputStream();
            ((SerialPort) port).addEventListener(this);
            ((SerialPort) port).notifyOnDataAvailable(true);
            ((SerialPort) port).setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            ((SerialPort) port).setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
            // Sent once the port is configured. Replies reach serialEvent through the listener
            // registered above.
            write(SET_ONLINE, null);
        } catch(Exception e) {
            Log.e(e);
            // Every failure, including a missing port, surfaces as an IOException that keeps only
            // the message.
            throw new IOException(e.getMessage());
        }
    }

    public void serialEvent(SerialPortEvent event) {
        int eventType = event.getEventType();
        if (eventType == SerialPortEvent.DATA_AVAILABLE) {
            Exception exception = null;
            try {
                // Sleeping before load lets more bytes arrive, since parsing stops as soon as
                // available() reports zero.
                Thread.sleep(readDelay);
                load(in);            
            } catch(Exception e) {
                Log.e(e);
                exception = e;
            }
            if (content != null) {
                // Errors are reported together with content, as the exception message or an empty
                // string. When there is no content, nothing is fired.
                com.selnoto.device.RFIDReader.fireRead(content, exception != null && exception.getMessage() != null ? exception.getMessage() : "");
            }
        }
    }

    // Reads bytes up to the next ',' field separator.
    private byte[] readField(InputStream in) throws IOException {
        // Stops at a comma or when no byte is available, and drops the comma. For example, input
        // 'AB,C' gives 'AB', then 'C'. Returns an empty array when nothing is available.
        ByteArrayOutputStream out = new ByteArrayOutputStream(150);
        byte camCahracter;
        if (in.available() > 0) {
            camCahracter = (byte)in.read();
            while(in.available() > 0 && camCahracter != (byte)0x2c) {
                out.write(camCahracter);
                camCahracter = (byte)in.read();
            }
            if (camCahracter != (byte)0x2c) {
                out.write(camCahracter);
            }
        }
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }

    /**
     * A null array counts as not containing the byte.
     */
    private boolean contains(byte[] bytes, byte search) {
        boolean contains = false;
        if (bytes != null) {
            for (byte b : bytes) {
                if (b == search) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
}

    /**
     * Reads fields until input runs out. A field holding STX starts a frame, and the next field
     * must be a command of at most one byte; command 0x43 has one extra field, which is read past.
     * After that, fields are taken in pairs until ETX is seen: the first of each pair is tested
     * for ETX and the second is kept as data. The field after that is read as the checksum.
     */
    public void load(InputStream in) throws IOException  {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(150);
            ArrayList<byte[]> data = new ArrayList<byte[]>();
            byte[] stxField;
            byte[] cmdField;
            byte[] compatibilityField = null;
            byte[] dataField;
            byte[] chkField;
            byte cmd = 0;
            char chk = 0;
            content = null;
            while(in.available() > 0) {
                stxField = readField(in);
                if (contains(stxField, (byte)0x02)) {
                    cmdField = readField(in);
                    if (cmdField.length <= 1) {
                        if (cmdField.length == 1) {
                            cmd = cmdField[0];
                            if (cmd == 0x43) {
                                compatibilityField = readField(in);
                            }
                        }
                        dataField = readField(in);
                        while(in.available() > 0 && ! contains(dataField, (byte)0x03)) {
                            data.add(readField(in));
                            dataField = readField(in);
                        }
                        if (in.available() > 0) {
                            chkField = readField(in);
                            chk = (char)chkField[0];
                        }
                    } else {
                        Log.p("error: cmd field unexpectedly long");
                    }                       
                }
            }
            // Each data field is hex-decoded in turn and overwrites content, so only the last one
            // is reported.
            for(int i = 0; i < data.size(); i++) {
                byte[] bytes = data.get(i);
                Log.p("RFIDReaderAdapter decodeHex: " + new String(bytes));
                content = ByteUtils.decodeHex(new String(bytes));
            }
            if (cmd != 0) {
                byte[] cmdStr = {cmd};
            }
        } finally {
            // Discards whatever is still buffered, even after an exception, so the next event
            // starts with fresh input.
            in.skip(in.available());
        }
    }

    // Frame: STX , cmd , [data ,] ETX , followed by the XOR checksum as two hex characters.
    public void write(byte cmd, byte[] data) {
        // chk is the XOR of every byte sent before it. SET_ONLINE with no data sends 02 2C 11 2C
        // 03 2C, which gives 0x3C, and that goes out as its two hex characters.
        int chk = 0;
        // Write errors are logged, not thrown, so callers cannot tell a failed command from one
        // that was sent.
        try {
            out.write((byte)0x02);
            chk ^= 0x02;
            out.write((byte)0x2c);
            chk ^= 0x2c;
            out.write(cmd);
            chk ^= cmd;
            out.write((byte)0x2c);
            chk ^= 0x2c;
            if (data != null) {
                for(byte b: data) {
                    out.write(b);
                    chk ^= b;
                }
                out.write((byte)0x2c);
                chk ^= 0x2c;
            }
            out.write((byte)0x03);
            chk ^= 0x03;
            out.write((byte)0x2c);
            chk ^= 0x2c;
            // The byte cast keeps only the low eight bits of chk.
            byte[] x = {(byte)chk};
            String ss = ByteUtils.bytesToHex(x);
            out.write((byte)ss.charAt(0));
            out.write((byte)ss.charAt(1));
            out.flush();
        } catch(IOException e) {
            Log.e(e);
        }
    }
}
