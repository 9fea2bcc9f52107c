// Stand-in for net.sf.zipme.GZIPInputStream (zipME, the Codename One zip cn1lib, not served by
// any registry): java.util.zip.GZIPInputStream under the zipME name.
package net.sf.zipme;

import java.io.IOException;
import java.io.InputStream;

/** Reads a gzip stream. */
public class GZIPInputStream extends java.util.zip.GZIPInputStream {
    public GZIPInputStream(InputStream in) throws IOException {
        super(in);
    }
}
