// Stand-in for net.sf.zipme.ZipOutputStream (zipME, the Codename One zip cn1lib, not served by
// any registry): java.util.zip.ZipOutputStream under the zipME name.
package net.sf.zipme;

import java.io.OutputStream;

/** Writes a zip archive. */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {
    public ZipOutputStream(OutputStream out) {
        super(out);
    }
}
