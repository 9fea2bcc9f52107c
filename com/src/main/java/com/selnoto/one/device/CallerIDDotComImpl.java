/*
 * Reads caller ID records from a serial port and publishes them through the static
 * com.selnoto.device.CallerIDDotCom event hub. connect opens the named port at 9600 baud, 8N1,
 * without flow control, and registers a listener. On each data-available event the listener runs
 * load, which splits the buffered bytes into line-feed-terminated records and queues the parsed
 * ones in callDataRecs. It then fires one event carrying a copy of the queue and empties it. An
 * unfinished line carries over between events in callDataStr.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class CallerIDDotComImpl  implements CallerIDDotCom {
    /**
     * Records parsed since the last event; a raw list whose elements are CallData.
     */
    protected ArrayList callDataRecs = new ArrayList();
    protected InputStream in = null;
    protected Object port = null;
    protected Object identifier = null;
    /**
     * Text of a record whose line feed has not arrived yet, kept from one load to the next.
     */
    protected String callDataStr = "";

    /**
     * The port field is the guard, so calling disconnect twice, or before connect, does nothing.
     */
    public void disconnect() {
        if(port != null) {
            ((SerialPort)port).removeEventListener();
            ((SerialPort)port).close();
            identifier = null;
            port = null;
            in = null;
        }
    }


    public void connect(String serialPort) {
        try {
            Log.p("Connecting to port " + serialPort);
            identifier  = CommPortIdentifier.getPortIdentifier(serialPort);
            // Waits up to 2000 ms if another owner holds the port; any failure in connect is only
            // logged and leaves port null.
            port = ((CommPortIdentifier)identifier).open(((CommPortIdentifier)identifier).getName() + " CallerID", 2000);
            in = ((SerialPort)port).getInputStream();

            ((SerialPort)port).addEventListener(new SerialPortEventListener() {
                public void serialEvent(SerialPortEvent event) {
                    int eventType = event.getEventType();
                    switch(eventType) {
                        case SerialPortEvent.DATA_AVAILABLE:
                            Exception exception = null;
                            try {
                                load(in);
                            } catch (Exception e) {
                                Log.e(e);
                                exception = e;
                            }
                            // this will send an event to any listeners
                            if(callDataRecs.size() > 0 || exception != null) {
                                // The event carries a copy because clear empties the list right
                                // after. When load threw, the exception is sent instead and
                                // records parsed before it are dropped; load handles IOException
                                // itself, so only other failures reach here.
                                EventObject callerIdEvent = new EventObject(CallerIDDotComImpl.this, exception == null ? new ArrayList(callDataRecs) : exception);
                                com.selnoto.device.CallerIDDotCom.fireEvent(callerIdEvent);
                                clear();
                            }
                            break;
                        default:
                            Log.p("Received Event " + eventType);
                            break;
                    }
                }
            });

            ((SerialPort)port).notifyOnDataAvailable(true);
            ((SerialPort)port).setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            ((SerialPort)port).setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            Log.p("Input Buffer Size:" + ((SerialPort)port).getInputBufferSize());
            Log.p("Receive Timeout:" + ((SerialPort)port).getReceiveTimeout());
            Log.p("Receive Threshold:" + ((SerialPort)port).getReceiveThreshold());
            Log.p("Receive Framing Byte:" + ((SerialPort)port).getReceiveFramingByte());
        } catch (Exception e) {
            Log.e(e);
        }


    }

    protected void clear() {
        callDataRecs.clear();
    }

    public void load(InputStream in) throws IOException {
        int charRead = 0;
        StringBuffer inputBuffer = new StringBuffer();

        //
        // Each line feed ends a call record; carriage returns,
        // '?' and '#' are dropped. An unfinished record is kept
        // in callDataStr until the next read.
        //
        try {
            while(in.available() > 0) {
                charRead = in.read();
                // Example: buffered bytes "12\r\n34" give the record "12" to parseCallData, and
                // "34" stays in callDataStr.
                if(charRead == 0x0A) {
                    callDataStr += inputBuffer.toString();
                    // A null result drops the line silently.
                    CallData callData = com.selnoto.device.CallerIDDotCom.parseCallData(callDataStr);
                    if(callData != null) {
                        callDataRecs.add(callData);
                    }
                    callDataStr = "";
                    inputBuffer = new StringBuffer();
                } else if(('?' == (char)charRead) || ('#' == (char)charRead) || (0x0D == charRead)) {
                    // ignore
                } else {
                    inputBuffer.append((char)charRead);
                }
            }
            callDataStr += inputBuffer.toString();
        } catch (IOException ex) {
            // A read error ends the scan; characters already in inputBuffer are then not added to
            // callDataStr.
            Log.e(ex);
        }
    }

    public boolean isSupported() {
        return true;
    }
}
