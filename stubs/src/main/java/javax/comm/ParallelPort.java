// Stand-in for javax.comm.ParallelPort (Java Communications API, not served by any registry).
// jSerialComm has no parallel ports, so the port's device is written as a file: "LPTn" is the
// device "LPTn" on Windows and /dev/lp(n-1) elsewhere.
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An opened printer port; output only. */
public class ParallelPort extends CommPort {
    private final OutputStream out;

    ParallelPort(String name) throws IOException {
        super(name);
        out = new FileOutputStream(devicePath(name));
    }

    private static String devicePath(String name) {
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            return name;
        }
        String number = name.substring(3);
        try {
            return "/dev/lp" + (Integer.parseInt(number) - 1);
        } catch (NumberFormatException e) {
            return name;
        }
    }

    /** A parallel port gives no input. */
    @Override
    public InputStream getInputStream() throws IOException {
        throw new IOException(name + " has no input");
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            // the port is released either way
        }
    }
}
