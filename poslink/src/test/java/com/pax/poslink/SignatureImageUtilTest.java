/*
 * Checks that SignatureImageUtil.convertSignatureFile signals an input file that does not exist by
 * throwing IOException; the path lies in a fresh temp directory, so it cannot exist.
 */
package com.pax.poslink;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignatureImageUtilTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void logToTempDir() {
        LogSetting.setOutputPath(dir.toString());
    }

    @Test
    void missingSignatureFileIsReportedAsAnIoError() {
        String missing = dir.resolve("missing.sig").toString();
        String out = dir.resolve("out.png").toString();

        assertThrows(IOException.class, () -> SignatureImageUtil.convertSignatureFile(missing, "png", out));
    }
}
