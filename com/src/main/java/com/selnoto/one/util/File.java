package com.selnoto.one.util;

/**
 * File-system helpers on Codename One's FileSystemStorage paths.
 */
public class File {

    private File() {
    }

    /**
     * Creates the directory and any missing parent directories. A path that already exists is
     * left as it is. A path that does not start with "file:" is taken relative to the app home.
     */
    public static void mkdir(String path) {
        new com.codename1.io.File(path).mkdirs();
    }
}
