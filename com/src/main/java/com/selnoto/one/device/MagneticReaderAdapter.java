/*
 * Provides the serial-port handling and track storage shared by the magnetic card readers. connect
 * opens the named javax.comm port at 9600 baud, 8N1, with XON/XOFF flow control, and registers a
 * listener. On each data-available event the listener waits readDelay milliseconds and calls the
 * subclass's load to refill the track fields. It then fires a read event with the three tracks and
 * any error message. Subclasses supply load and set track3Start and trackSeparator in their
 * constructors.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public abstract class MagneticReaderAdapter  implements MagneticReader {

    /**
     * Milliseconds the listener sleeps after a data event before calling load, so more of the
     * swipe is buffered.
     */
    protected int readDelay = 250;
    /**
     * Set by subclass constructors and compared against incoming bytes by load.
     */
    protected char track3Start = '\0';
    protected char trackSeparator = '\0';

    /**
     * Tracks from the last load; null means absent, which the availability methods report.
     */
    protected String track1Data = null;
    protected String track2Data = null;
    protected String track3Data = null;
    protected InputStream in = null;
    protected Object port = null;
    protected Object identifier = null;

    protected Vector readListeners                           = new Vector();
    protected Stack exclusiveReadListeners                   = new Stack();

    /**
     * Subclasses call this at the start of each load.
     */
    protected void clear() {
        track1Data = null;
        track2Data = null;
        track3Data = null;
    }

    public int getReadDelay() {
        return readDelay;
    }

    public void setReadDelay(int readDelay) {
        this.readDelay = readDelay;
    }

    public String getTrack1() {
        return track1Data;
    }

    public String getTrack2() {
        return track2Data;
    }

    public String getTrack3() {
        return track3Data;
    }

    public boolean isTrack1Available() {
        return track1Data != null;
    }

    public boolean isTrack2Available() {
        return track2Data != null;
    }

    public boolean isTrack3Available() {
        return track3Data != null;
    }

    /**
     * The port field is the guard, so this does nothing when not connected.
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

    /**
     * Any failure, including a missing native comm library, is logged and rethrown as IOException,
     * which the Impl classes catch to return false.
     */
    public void connect(String serialPort) throws IOException {

        try {
            Log.p("Connecting to port " + serialPort);
            identifier  = CommPortIdentifier.getPortIdentifier(serialPort);
            // Waits up to 2000 ms if another owner holds the port.
            port = ((CommPortIdentifier)identifier).open(((CommPortIdentifier)identifier).getName() + " Magnetic Reader", 2000);
            in = ((SerialPort)port).getInputStream();

            ((SerialPort)port).addEventListener(new SerialPortEventListener() {
                public void serialEvent(SerialPortEvent event) {
                    int eventType = event.getEventType();
                    switch(eventType) {
                        case SerialPortEvent.DATA_AVAILABLE:
                            Exception exception = null;
                            try {
                            	// An interruption of this sleep skips load and is reported like a
                            	// load error, while the track fields still hold the previous
                            	// swipe.
                            	Thread.sleep(readDelay);
                            	load(in);
                            } catch (Exception e) {
                                Log.e(e);
                                exception = e;
                            }
                            // Fires after every data event, even a failed one. Missing tracks and
                            // a missing error message are sent as empty strings. A MagTek reader
                            // reports through MagTekReader, the others through IDTechReader.
                            if (MagneticReaderAdapter.this instanceof MagTekReaderAdapter) {
                                // Example: a MagTek swipe where only track 2 was read fires an
                                // empty string, the track 2 text, another empty string and an
                                // empty message.
                                com.selnoto.device.MagTekReader.fireRead(track1Data == null ? "" : track1Data, track2Data == null ? "" : track2Data,
                                        track3Data == null ? "" : track3Data, exception != null && exception.getMessage() != null ? exception.getMessage() : "");
                                break;
                            }
                            com.selnoto.device.IDTechReader.fireRead(
                            		track1Data == null ? "" : track1Data, 
                            		track2Data == null ? "" : track2Data, 
                            		track3Data == null ? "" : track3Data,
                            		exception != null && exception.getMessage() != null ? exception.getMessage() : ""
                            );
                            break;
                        default:
                            Log.p("Received Event " + eventType);
                            break;
                    }
                }
            });

            ((SerialPort)port).notifyOnDataAvailable(true);
            ((SerialPort)port).setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            ((SerialPort)port).setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
            Log.p("Input Buffer Size:" + ((SerialPort)port).getInputBufferSize());
            Log.p("Receive Timeout:" + ((SerialPort)port).getReceiveTimeout());
            Log.p("Receive Threshold:" + ((SerialPort)port).getReceiveThreshold());
            Log.p("Receive Framing Byte:" + ((SerialPort)port).getReceiveFramingByte());
        } catch (Throwable e) {
            Log.e(e);
            // The wrapped message is null when the cause had none.
            throw new IOException(e.getMessage());
        } finally {
            // Runs on success and failure alike; the finished message below is logged only on
            // success.
            Log.p("Connecting to port finally.");  
        }
        Log.p("Connecting to port finished.");  	
    }
    
}
