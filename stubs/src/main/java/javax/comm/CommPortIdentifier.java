// Stand-in for javax.comm.CommPortIdentifier (Java Communications API, not served by any
// registry). Ports are found and opened through com.fazecast:jSerialComm; names starting with
// "LPT" give a ParallelPort.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Names one communication port and opens it. Serial port names are matched against the system
 * port name or path jSerialComm reports ("COM3", "ttyUSB0", "/dev/ttyUSB0"); any other name is
 * handed to jSerialComm as a device path.
 */
public class CommPortIdentifier {
    private final String name;
    private final com.fazecast.jSerialComm.SerialPort serialPort;

    private CommPortIdentifier(String name, com.fazecast.jSerialComm.SerialPort serialPort) {
        this.name = name;
        this.serialPort = serialPort;
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null || portName.isEmpty()) {
            throw new NoSuchPortException("No port name given");
        }
        if (portName.toUpperCase().startsWith("LPT")) {
            return new CommPortIdentifier(portName, null);
        }
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            if (portName.equalsIgnoreCase(port.getSystemPortName()) || portName.equals(port.getSystemPortPath())) {
                return new CommPortIdentifier(portName, port);
            }
        }
        try {
            return new CommPortIdentifier(portName, com.fazecast.jSerialComm.SerialPort.getCommPort(portName));
        } catch (SerialPortInvalidPortException e) {
            throw new NoSuchPortException("No such port: " + portName);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the port, trying again for up to timeout ms while it cannot be opened (for example
     * because another application holds it). A serial port is opened 9600 8N1 without flow
     * control; reads block until at least one byte is there, as with no receive timeout set.
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        if (serialPort == null) {
            try {
                return new ParallelPort(name);
            } catch (java.io.IOException e) {
                throw new PortInUseException(name + " cannot be opened for " + owner + ": " + e.getMessage());
            }
        }
        long deadline = System.currentTimeMillis() + Math.max(0, timeout);
        while (!serialPort.openPort()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new PortInUseException(name + " cannot be opened for " + owner);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PortInUseException(name + " open interrupted");
            }
        }
        serialPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        return new SerialPort(name, serialPort);
    }
}
