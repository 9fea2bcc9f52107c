/*
 * Shared unit abbreviations, numeric unit codes and single-character command codes for a scale.
 */
package com.selnoto.one.device;

public interface Scale {
    final static String UNIT_ABBREV_GRAM = "GM";
    final static String UNIT_ABBREV_KILO = "KL";
    final static String UNIT_ABBREV_OUNCE = "OZ";
    final static String UNIT_ABBREV_POUND = "LB";
    
    /**
     * Codes 1 to 4 pair with the abbreviations above in the same order, e.g. UNIT_OUNCE is 3 and
     * 'OZ'.
     */
    final static int UNIT_GRAM = 1;
    final static int UNIT_KILO = 2;
    final static int UNIT_OUNCE = 3;
    final static int UNIT_POUND = 4;

    final static char COMMAND_GET_CAPABILITY = 'A';
    final static char COMMAND_GET_RAW_COUNTS = 'M';
    final static char COMMAND_GET_MAX_WEIGHT = 'm';
    final static char COMMAND_GET_STATUS = 'S';
    final static char COMMAND_GET_UNIT = 'u';
    final static char COMMAND_SET_UNIT = 'U';
    final static char COMMAND_GET_WEIGHT = 'W';
    final static char COMMAND_ZERO_SCALE = 'Z';
}
