/*
 * Writes a zip of the given files into a caller's in-memory stream, one entry per file, named by
 * its bare file name. An empty list still yields a valid empty archive.
 */
package com.pax.poslink.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive in memory, each under its own file name.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    public static void zipFiles(List<File> files, ByteArrayOutputStream out) throws IOException {
        // Closing the zip stream also closes out, which has no effect on a ByteArrayOutputStream,
        // so its bytes stay readable afterward.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Only the bare name is used. Two files with the same name in different folders
                // make putNextEntry throw a ZipException for a duplicate entry.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    // read returns -1 at end of file, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
            zip.finish();
        }
    }
}
