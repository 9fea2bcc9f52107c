/*
 * Renders generic Printer calls as backslash command strings appended to a ByteArrayOutputStream,
 * which subclasses later send to a PAX printer. Writes happen only when isSupported returns true
 * and the stream is a ByteArrayOutputStream. Each command is the two characters backslash and a
 * letter or digit, so "\\n" in the source writes a backslash and 'n', not a newline byte. Barcodes
 * and image files are turned into byte arrays and passed to the subclass's printImage.
 */
package com.selnoto.device;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.system.NativeLookup;
import com.selnoto.one.util.Barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PAXPrinterAdapter extends Printer {

    public static final String PAX_RIGHT_ALIGN = "@PAX_RIGHT_ALIGN@";

    /**
     * The base class reports false, so it writes nothing; subclasses return the native printer's
     * support.
     */
    protected boolean isSupported() {
        return false;
    }

    @Override
    public void writeLine(OutputStream out) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            // Two bytes, backslash and 'n'.
            bout.write("\\n".getBytes());
        }
    }

    @Override
    public void writeLine(OutputStream out, String data) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            bout.write(data.getBytes());
            bout.write("\\n".getBytes());
        }
    }

    @Override
    public void writeLine(OutputStream out, byte[] data) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            bout.write(data);
            bout.write("\\n".getBytes());
        }
    }

    /**
     * Character and byte escapes are ignored; only the int form below has an effect.
     */
    @Override
    public void escape(OutputStream out, char code) throws IOException {
    }

    @Override
    public void escape(OutputStream out, char code, String param) throws IOException {
    }

    @Override
    public void escape(OutputStream out, char code, byte[] params) throws IOException {
    }

    @Override
    public void escape(OutputStream out, char code, int param) throws IOException {
        // Maps a command letter and number to commands: for example code 'a' with 2 writes "\R",
        // and code 'd' with 3 writes "\n" three times, six bytes; an unknown code or value leaves
        // the builder empty and writes no bytes.
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            StringBuilder sb = new StringBuilder();

            switch(code) {
                case 'M':
                    switch(param) {
                        case 0:
                            //'Normal Mode: 32 chars in single width & double height, 56 chars in single width & single height, 28 chars in double width & double height, 11/16 pixel,
                            sb.append("\\2");
                            break;
                        case 1:
                            //'Small Mode: 42 chars in single width & single height, 21 chars in double width & double height,
                            sb.append("\\1");
                            break;
                    }
                    break;
                case 'a':
                    switch(param) {
                        case 0:
                            sb.append("\\L");
                            break;
                        case 1:
                            sb.append("\\C");
                            break;
                        case 2:
                            sb.append("\\R");
                            break;
                    }
                    break;
                case '!':
                    switch(param) {
                        case 0x00: // DS 1 1
                        case 0x53: // SS 1 1
                        case 0x80: // SS 1 1
                            sb.append("\\2");
                            break;
                        case 0x10: // SS 1 2
                        case 0x20: // DS 1 2
                        case 0x30: // SS 2 2
                            sb.append("\\3");
                            break;
                    }
                    break;
                case 'd':
                    // A value of zero or less appends nothing.
                    for(int i = 0; i < param; i++) {
                        sb.append("\\n");
                    }
                    break;
            }

            bout.write(sb.toString().getBytes());
        }
    }


    @Override
    public int escapeRequest(OutputStream out, InputStream in, char code) throws IOException {
        // Nothing is sent or read; the result is always 0.
        return 0;
    }

    @Override
    public void printReversed(OutputStream out, boolean enabled) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            // Enabled writes "\I"; disabled writes the same "\n" command as writeLine.
            if (enabled) {
                bout.write("\\I".getBytes());
            } else {
                bout.write("\\n".getBytes());
            }
        }
    }

    @Override
    public void printImage(OutputStream out, File file) throws IOException {
        // Reads the whole file into memory, then prints it through the byte-array printImage with
        // no mime type; the try block closes the file stream.
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        int b = -1;
        try (InputStream inputStream = fileSystemStorage.openInputStream(file.getPath())) {
            BufferedInputStream bin = new BufferedInputStream(inputStream);
            while((b = bin.read()) != -1) {
                bout.write(b);
            }
        }

        printImage(out, bout.toByteArray(), null);
    }

    /**
     * Print Code128 with 6 to 1 ratio
     */
    @Override
    public void printCode128BarCode(OutputStream out, String data, int height) throws IOException {
        // For example a height of 50 gives a width of 300.
        printCode128BarCode(out, data, height, height * 6);
    }

    @Override
    public void printCode128BarCode(OutputStream out, String data, int height, int width) throws IOException {
        // The native barcode generator is looked up on each call; when unsupported, or when it
        // returns null, nothing is printed and no error is raised.
        Barcode barcode = NativeLookup.create(Barcode.class);
        if(barcode.isSupported()) {
            byte[] bitmap = barcode.generate(data, "CODE_128", width, height);
            if (bitmap != null) {
                printImage(out, bitmap, null);
            }
        }
    }
}
