// Stand-in for javax.comm.SerialPort (Java Communications API, not served by any registry).
// Hands every call on to a com.fazecast.jSerialComm.SerialPort, so a real serial port works.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/** An opened RS-232 port. */
public class SerialPort extends CommPort {
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_EVEN = 2;
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    private static final int STOPBITS_2 = 2;

    private final com.fazecast.jSerialComm.SerialPort port;
    private volatile SerialPortEventListener listener;
    private volatile boolean notifyDataAvailable;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        super(name);
        this.port = port;
    }

    /** dataBits 5-8, stopBits STOPBITS_1 or 2, parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        int stop = stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (!port.setComPortParameters(baudRate, dataBits, stop, parity)) {
            throw new UnsupportedCommOperationException("Cannot set " + baudRate + "/" + dataBits + "/" + stopBits + "/" + parity + " on " + name);
        }
    }

    /** mode is FLOWCONTROL_NONE or an OR of the FLOWCONTROL_ bits. */
    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
        if ((mode & FLOWCONTROL_XONXOFF_IN) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        }
        if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        }
        if (!port.setFlowControl(flow)) {
            throw new UnsupportedCommOperationException("Cannot set flow control " + mode + " on " + name);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /**
     * Only one listener may be registered. It gets DATA_AVAILABLE events, on jSerialComm's event
     * thread, once notifyOnDataAvailable(true) has been called.
     */
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException(name + " already has a listener");
        }
        this.listener = listener;
        port.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                SerialPortEventListener current = SerialPort.this.listener;
                if (current != null && notifyDataAvailable
                        && event.getEventType() == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    current.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public void removeEventListener() {
        listener = null;
        port.removeDataListener();
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyDataAvailable = enable;
    }

    /** Size of the device's receive buffer. */
    public int getInputBufferSize() {
        return port.getDeviceReadBufferSize();
    }

    /** Receive timeout in ms; 0 means a read waits until a byte arrives. */
    public int getReceiveTimeout() {
        return port.getReadTimeout();
    }

    /** A read returns as soon as this many bytes are there. */
    public int getReceiveThreshold() {
        return 1;
    }

    /** Receive framing is not supported, so no framing byte is set. */
    public int getReceiveFramingByte() {
        return 0;
    }

    @Override
    public void close() {
        listener = null;
        port.removeDataListener();
        port.closePort();
    }
}
