// Stand-in for javax.comm.CommPort (Java Communications API, not served by any registry):
// the common base of SerialPort and ParallelPort.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An opened communication port. */
public abstract class CommPort {
    protected final String name;

    protected CommPort(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** Releases the port. */
    public abstract void close();
}
