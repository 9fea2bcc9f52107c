/*
 * Builds ESC/POS byte sequences for an Epson receipt printer and writes them straight to a
 * caller-supplied OutputStream. Selecting character set 936 or 950 through escape switches later
 * text to EUC_CN or Big5 encoding, and makes print-mode changes also send an FS W size command.
 * Images are decoded with Codename One, reduced to a one-bit bitmap by a mean-luminance threshold
 * and sent as 24-dot bands. The paper, drawer, pulse and Code 128 helpers each emit a fixed
 * command sequence.
 */
package com.selnoto.device;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Image;
import com.selnoto.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

public class EpsonT88 extends Printer {
    
    /**
     * Both flags are set by the same character-set escape, so at most one is true at a time. They
     * decide how write and writeLine encode text, and whether a print-mode escape also emits FS W.
     */
    private boolean charSet936 = false;
    private boolean charSet950 = false;
    

    public static final char INIT = '@';
    public static final char JUSTIFY = 'a';
    public static final char PRINT_MODE = '!';
    public static final char PRINT_POSITION = '\\';
    public static final char UNDERLINE_MODE = '-';
    public static final char REVERSE_MODE = 'B';
    public static final char EMPHASIZED_MODE = 'E';
    public static final char PRINT_AND_FEED = 'd';
    public static final char SELECT_PAGE_MODE = 'L';
    public static final char SELECT_FONT = 'M';
    public static final char SELECT_CHAR_SET = 'R';
    public static final char MODE_STANDARD = 'S';
    public static final char PRINT_DIRECTION = 'T';
    public static final char ROTATE_CLOCKWISE = 'V';
    public static final char SET_DEVICE = '=';
    public static final char SET_LINE_SPACING = '3';
    public static final char PULSE = 'p';
    public static final char SET_COLOR = 'r';
    public static final char SPECIFY_BIT_IMAGE = '*';
    
    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;
    
    /**
     * Print-mode bits for the '!' escape, which can be combined with OR; for example, emphasized
     * plus double height is 8 | 16 = 24.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EMPHASIZED = 8;
    public static final int MODE_DOUBLE_HEIGHT = 16;
    public static final int MODE_DOUBLE_WIDTH = 32;
    public static final int MODE_UNDERLINE = 128;
    
    public static final int SET_COLOR_1 = 0;
    public static final int SET_COLOR_2 = 1;
    
    @Override
    public void escape(OutputStream out, char code, int param) throws IOException {
        out.write(0x1b);
        out.write(code);
        out.write(param);
        if(code == 'R'){
            charSet936 = param == 936;
            charSet950 = param == 950;
        } else  if(code == '!') {
            // Under set 936 or 950, double size is repeated through FS W: param 32 (double width)
            // or 16 (double height) sends FS W 1, while 8 (emphasized) alone sends FS W 0.
            if(charSet936 || charSet950) {
                out.write(0x1c);
                out.write('W');
                if((param & 0x20) > 0 || (param & 0x10) > 0) { 
                    out.write(1);
                } else {
                    out.write(0);
                }
            }
        }
    }

    @Override
    public void escape(OutputStream out, char code, String param) throws IOException {
        // The base class writes the command itself; this override adds only the character-set
        // tracking and the FS W follow-up.
        super.escape(out, code, param);
        if(code == 'R'){
            charSet936 = param.equals("936");
            charSet950 = param.equals("950");
        } else  if(code == '!') {
            if(charSet936 || charSet950) {
                out.write(0x1c);
                out.write('W');
                // A non-numeric param throws NumberFormatException here, but only while a 936 or
                // 950 set is active.
                if((Integer.parseInt(param) & 0x20) > 0 || (Integer.parseInt(param) & 0x10) > 0) { 
                    out.write(1);
                } else {
                    out.write(0);
                }
            }
        }
    }

    @Override
    public void write(OutputStream out, String data) throws IOException {
        // Without a 936/950 selection, getBytes uses the platform default charset. Each call
        // flushes, so the text reaches the printer without waiting for later output.
        if(charSet936) {
            out.write(data.getBytes("EUC_CN"));
        } else if(charSet950) { 
            out.write(data.getBytes("Big5"));
        } else {
            out.write(data.getBytes());
        }
        out.flush();
    }

    @Override
    public void writeLine(OutputStream out, String data) throws IOException {
        // An empty line skips encoding but still sends the 0x0a line feed, so blank lines still
        // advance the paper.
        if(!data.isEmpty()) {
            if(charSet936) {
                out.write(data.getBytes("EUC_CN"));
            } else if(charSet950) { 
                out.write(data.getBytes("Big5"));
            } else {
                out.write(data.getBytes());
            }
        }
        out.write(0x0a);
        out.flush();
    }

    // GS ( E
    public void setPaperWidth(OutputStream out, int widthInMm) throws IOException {
        // Sends three GS ( E calls in the order 'IN', width setting, 'OUT'. Each pL pH pair counts
        // the bytes that follow it: 3,0 covers 1 'I' 'N', and 4,0 covers both 5 'u' width 0 and 2
        // 'O' 'U' 'T'.
        out.write(0x1d);
        out.write('(');
        out.write('E');
        out.write(3);
        out.write(0);
        out.write(1);   // function mode
        out.write('I');
        out.write('N');
        
        out.write(0x1d);
        out.write('(');
        out.write('E');
        out.write(4);
        out.write(0);
        out.write(5);   // function mode
        out.write('u');
        // This is a single byte, so only the low 8 bits of widthInMm are sent; the following 0 is
        // the high byte.
        out.write(widthInMm);    
        out.write(0); 

        out.write(0x1d);
        out.write('(');
        out.write('E');
        out.write(4);
        out.write(0);
        out.write(2);   // function mode
        out.write('O');
        out.write('U');
        out.write('T');
    }

    public void selectStandardMode(OutputStream out) throws IOException {
        out.write(0x1d);
        out.write('S');
    }
    
    public void selectPageMode(OutputStream out) throws IOException {
        out.write(0x1d);
        out.write('L');
    }
    
    @Override
    public void paperFeed(OutputStream out) throws IOException {
        out.write(0x1d);
        out.write('V');
        out.write('B');  
        out.write(0);  
        out.write(10);  
    }

    public void paperFeedToNextPeelingPosition(OutputStream out) throws IOException {
        // FS ( L with pL=2 and pH=0, so exactly fn and m follow; the three paperFeedTo methods
        // differ only in fn.
        out.write(0x1c);
        out.write('(');
        out.write('L');
        out.write(2);
        out.write(0);
        out.write(65); // fn = 65, peeler
        out.write(49); // m = 49
    }

    public void paperFeedToNextCuttingPosition(OutputStream out) throws IOException {
        out.write(0x1c);
        out.write('(');
        out.write('L');
        out.write(2);
        out.write(0);
        out.write(66); // fn = 66, cutter
        out.write(49); // m = 49
    }

    public void paperFeedToNextStartingPosition(OutputStream out) throws IOException {
        out.write(0x1c);
        out.write('(');
        out.write('L');
        out.write(2);
        out.write(0);
        out.write(67); // fn = 67, label
        out.write(49); // m = 49
    }

    public void openDrawer(OutputStream out) throws IOException {
        openDrawer(out, '0');
    }

    public void openDrawer(OutputStream out, char drawer) throws IOException {
        // These are the ESC p parameters: pin selector, on time and off time. The no-argument
        // overload passes the character '0'.
        byte[] params = new byte[3];

        params[0] = (byte)drawer;
        params[1] = 25;
        // 250 does not fit a signed byte; the cast keeps its bit pattern, so the byte written
        // carries the unsigned value 250.
        params[2] = (byte)250;
        escape(out, PULSE, params);
    }

    public void activateAnnunciator(OutputStream out) throws IOException {
        byte[] params = new byte[3];

        // Uses the same pulse layout as openDrawer, with pin '0' (48) and a longer on time of 100.
        params[0] = 48;
        params[1] = 100;
        params[2] = (byte)250;
        escape(out, PULSE, params);
    }

    public void sendPulse(OutputStream out, byte mode, byte onTime, byte offTime) throws IOException {
        byte[] params = new byte[3];

        params[0] = mode;
        params[1] = onTime;
        params[2] = offTime;
        escape(out, PULSE, params);
    }

    @Override
    public void printCode128BarCode(OutputStream out, String data, int height) throws IOException {
        printCode128BarCode(out, data, height, 3);
    }
        
    @Override
    public void printCode128BarCode(OutputStream out, String data, int height, int width) throws IOException {
        String numbersOnly = Formatter.parseNumbersOnly(data);

        out.write(0x1d);
        out.write('h');
        out.write(height);
        out.write(0x1d);
        out.write('w');
        out.write(width);          
        out.write(0x1d);
        out.write('k');
        out.write(73);
        if(data.equals(numbersOnly)) {  // Use Code C when only numbers, it compresses the data
            boolean evenNumberOfDigits = data.length() % 2 == 0;
            // The length byte counts every byte after it. Each digit pair becomes one byte after
            // "{C"; an odd trailing digit needs "{B" plus the digit. For "12345" that is 2 pairs +
            // 5 = 7 bytes ({C 12 34 {B '5'); for "1234" it is 2 + 2 = 4 bytes.
            out.write(data.length() / 2 + (evenNumberOfDigits ? 2 : 5));
            out.write('{');
            out.write('C');
            for (int i = 0; i < data.length() / 2; i++) {
                out.write(Integer.parseInt(data.substring(2 * i, 2 * i + 2)));
            }
            if(!evenNumberOfDigits) {
                out.write('{');
                out.write('B');
                out.write(data.charAt(data.length() - 1));
            }

        } else {
            // Mixed data goes out one byte per character under code set B, plus the two "{B"
            // bytes.
            out.write(data.length() + 2);
            out.write('{');
            out.write('B');
            for (int i = 0; i < data.length(); i++) {
                out.write(data.charAt(i));
            }
        }
    }
    
    public boolean isCharSet936() {
        return charSet936;
    }

    public boolean isCharSet950() {
        return charSet950;
    }

    @Override
    public void printReversed(OutputStream out, boolean enabled) throws IOException {
        out.write(0x1d);
        out.write('B');
        out.write(enabled ? 1 : 0);
        out.write(10);
    }

    @Override
    public void printImage(OutputStream out, File file) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // Open the file as an input stream
        try (InputStream inputStream = fileSystemStorage.openInputStream(file.getPath())) {
            printImage(out, Image.createImage(inputStream));
        }
    }

    @Override
    public void printImage(OutputStream out, byte[] image, String mimeType) throws IOException {
        printImage(out, Image.createImage(new ByteArrayInputStream(image)));
    }

    public void printImage(OutputStream out, Image image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        
        BitSet data = getEscPosBitmap(image);
        ByteArrayOutputStream send = new ByteArrayOutputStream();

        if(data != null) {
            // A line spacing of 24 (0x18) matches the 24-dot band height, so the bands print
            // without gaps; spacing 30 is set again afterwards.
            escape(out, SET_LINE_SPACING, 0x18);
            // ESC * takes the column count as two bytes, low byte first; a width of 300 gives low
            // 44 and high 1.
            byte low = (byte)(width & 0xFF);
            byte high = (byte)((width >> 8) & 0xFF);
            byte[] escBitImg = {0x1b, '*', 0x21, low, high};
            // Sends one band per 24 rows. A height of 50 gives offsets 0, 24 and 48, and rows 50
            // to 71 of the last band print blank.
            for (int offset=0; offset<height; offset += 24) {
                out.write(escBitImg);
                for (int x=0; x<width; ++x) {
                    // Each column of a band is three bytes, the top 8 rows first, with the topmost
                    // row of each byte in its high bit.
                    for (int k = 0; k < 3; ++k) {
                        byte slice = 0;
                        for (int b = 0; b < 8; ++b) {
                            // Because offset is a multiple of 24, this equals offset + 8k + b.
                            int y = (((offset / 8) + k) * 8) + b;
                            // Calculate the location of the pixel we want in the bit array.
                            // It'll be at (y * width) + x.
                            int i = (y * width) + x;
                            boolean v = false;
                            // Indices past the last pixel were never set, so padding rows read as
                            // false and print no dot.
                            if (i < data.size()) {
                                v = data.get(i);
                            }
                            slice |= (byte)((v ? 1 : 0) << (7 - b));
                        }
                        send.write(slice);
                    }
                }
                // Hands the band's bytes to writeLine, then empties the buffer so the next band
                // starts clean.
                writeLine(out, send.toByteArray());
                send.reset();
            }
            escape(out, SET_LINE_SPACING, 30);
        }
    }
    
    /**
     * Marks dark dots in row-major order, at bit y*width+x, by comparing each pixel's luminance
     * with the image's mean.
     */
    private BitSet getEscPosBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        BitSet bitSet = new BitSet(width * height);
        
        int i = 0;
        int[] rgb = image.getRGB();
        byte[] pixels = new byte[rgb.length];
        long sum = 0;
        for (; i < rgb.length; i++) {
            // Pixels with alpha under 128 count as 255 (white), so transparent areas stay
            // unprinted.
            if(rgb[i] >>> 24 < 128) {
                pixels[i] = (byte)-1;
            } else {
                // Computes a weighted luminance from red, green and blue, stores it in a byte and
                // reads it back as 0–255 through & 0xFF.
                pixels[i] = (byte) (0.2126 * (rgb[i] >> 16 & 0xFF) +
                    0.7152 * (rgb[i] >> 8 & 0xFF) +
                    0.0722 * (rgb[i] & 0xFF));
            }
            sum += (pixels[i] & 0xFF);
        }
        // A pixel at or below the mean becomes a dot. Values 0, 255 and 255 give a mean of 170, so
        // only the first pixel prints. A uniform image prints all dots, since every pixel equals
        // the mean.
        int threshold = (int) (sum / pixels.length);
        for (i = 0; i < rgb.length; i++) bitSet.set(i, (pixels[i] & 0xFF) <= threshold);
        
        return bitSet;
    }
    
}
