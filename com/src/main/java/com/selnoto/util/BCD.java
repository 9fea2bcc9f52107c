package com.selnoto.util;

/**
 * Packs decimal digits two per byte, most significant first. With oddDigits the first byte holds a
 * single digit in its low nibble.
 */
public class BCD {

    /**
     * Converts from long to BCD Byte Array 
     * @param in the long to be converted
     * @param numberOfDigits to use in the conversion
     * @param oddDigits should the value take an odd number of digits if true or even number of digits if false
     * @return the corresponding byte array.
     */
    public static byte[] valueOf(long in, int numberOfDigits, boolean oddDigits) {
        // Digits are written from the least significant end, moving backwards through the array,
        // and digits of in beyond numberOfDigits are dropped. Example: 1234 with 4 digits and
        // oddDigits false gives {0x12, 0x34}. 123 with 3 digits and oddDigits true gives {0x01,
        // 0x23}.
        int n = 0;
        int idx = (numberOfDigits + (oddDigits ? 1 :0)) / 2; 
        byte value[] = new byte[idx];
        boolean high = ((numberOfDigits + (oddDigits ? 1 :0)) + 1) % 2 > 0;
        idx--;
        while(n++ < numberOfDigits) {
            if(high) {
                // When high is true the digit goes into the low nibble, and the mask keeps the
                // nibble already in the byte.
                value[idx] = (byte)((value[idx] & 0xF0) + (int)(in % 10));     
            } else {
                value[idx] = (byte)((value[idx] & 0x0F) + (int)(in % 10) * 16);     
                idx--;
            }
            in /= 10;
            high = !high;
        }
        return value;
    }

    /**
     * Converts from byte array to BCD Byte Array
     * @param bytes input bytes to be converted.
     * @param oddDigits should the value take an odd number of digits if true or even number of digits if false
     * @return the corresponding byte array.
     */
    public static byte[] valueOf(byte bytes[], boolean oddDigits) {
        // Empty input returns null, not an empty array.
        int length = bytes.length;
        byte value[] = null;
        if(length > 0) {
            int idx = (length - 1 + (oddDigits ? 1 :0)) / 2; 
            byte in[] = bytes;
            // An odd count without oddDigits pads the last byte with 0x0F, so "123" gives {0x12,
            // 0x3F}. With oddDigits the same input gives {0x01, 0x23}.
            boolean high = (length + (oddDigits ? 1 :0)) % 2 > 0;        
            value = new byte[(length + 1) / 2];
            if(high) {
                value[idx] = 0x0F;
            }
            while(--length >= 0) {                    
                int n;
                if(in[length] >= '0' && in[length] <= '9') {
                    n = in[length] - (int)'0';
                } else if(in[length] >= 'A' && in[length] <= 'F') {
                    n = in[length] - (int)'A' + 10;
                } else {
                    // Any character other than 0-9 or upper-case A-F becomes 0x0F, lower-case
                    // letters included.
                    n = 0x0F;
                }
                if(!high) {
                    value[idx] = (byte)(n & 0xFF);     
                } else {
                    value[idx] |= (byte)(n * 16);     
                    idx--;
                }
                high = !high;
            }
        }
        return value;
    }

    /**
     * Converts from ASCII to BCD Byte Array
     * @param in the ASCII to be converted
     * @param oddDigits should the value take an odd number of digits if true or even number of digits if false
     * @return the corresponding byte array.
     */
    public static byte[] valueOf(String in, boolean oddDigits) {
        return valueOf(in.getBytes(), oddDigits);
    }

    /**
     * Converts from BCD Byte Array to a long
     * @param value the byte array to be converted
     * @param numberOfDigits to use in the conversion
     * @param oddDigits should the value take an odd number of digits if true or even number of digits if false
     * @return the converted long
     */
    public static long toLong(byte value[], int numberOfDigits, boolean oddDigits) {
        // More than 18 digits can overflow the long without any error.
        long result = 0;
        int idx = 0;             
        for(int i = 0; i < numberOfDigits; i++) {
            // With oddDigits the low nibble is read and the next byte begins. Otherwise the high
            // nibble of the same byte is read.
            if(oddDigits) {
                result = (result * 10) + (value[idx++] & 0x0F);
            } else {
                // Masking with 0xFF stops sign extension of bytes above 0x7F before the divide.
                result = (result * 10) + ((value[idx] & 0xFF) / 16);
            }
            oddDigits = !oddDigits;
        }
        return result;
    }
    /**
     * Converts from BCD Byte Array to a String
     * @param value the byte array to be converted
     * @param numberOfDigits to use in the conversion
     * @param oddDigits should the value take an odd number of digits if true or even number of digits if false
     * @return the converted String
     */
    public static String toString(byte value[], int numberOfDigits, boolean oddDigits) {
        char buffer[] = new char[numberOfDigits];        
        int idx = 0;             
        for(int i = 0; i < numberOfDigits; i++) {
            if(oddDigits) {
                // A 0x0F pad nibble comes out as '?', since '0' + 15 is '?'.
                buffer[i] = (char)((value[idx++] & 0x0F) + (int)'0');
            } else {
                buffer[i] = (char)(((value[idx] & 0xFF) / 16) + (int)'0');
            }
            oddDigits = !oddDigits;
        }
        return new String(buffer);
    }    
}
