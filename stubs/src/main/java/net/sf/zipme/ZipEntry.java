// Stand-in for net.sf.zipme.ZipEntry (zipME, the Codename One zip cn1lib, not served by any
// registry): java.util.zip.ZipEntry under the zipME name.
package net.sf.zipme;

/** One entry of a zip archive. */
public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
