// Stand-in for net.sf.zipme.ZipInputStream (zipME, the Codename One zip cn1lib, not served by
// any registry): java.util.zip.ZipInputStream under the zipME name.
package net.sf.zipme;

import java.io.InputStream;

/** Reads a zip archive entry by entry. */
public class ZipInputStream extends java.util.zip.ZipInputStream {
    public ZipInputStream(InputStream in) {
        super(in);
    }
}
