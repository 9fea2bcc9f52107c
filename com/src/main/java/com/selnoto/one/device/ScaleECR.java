/*
 * Native scale interface carrying the same constants as Scale. Its operations return their results
 * as strings, and each status test takes a status string.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface ScaleECR extends NativeInterface {
    /**
     * These values repeat those in Scale, so both must be changed together.
     */
    final static String UNIT_ABBREV_GRAM = "GM";
    final static String UNIT_ABBREV_KILO = "KL";
    final static String UNIT_ABBREV_OUNCE = "OZ";
    final static String UNIT_ABBREV_POUND = "LB";
    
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
    
    /**
     * connect and disconnect report their outcome as a string rather than a boolean.
     */
    String connect(String connectString);
    String disconnect();
    String getAbbreviation(int unit);
    int getLastUnit();
    int getLastMultiplier();
    String getUnit();
    String zeroScale();
    String setUnit(String unit);
    String getLastStatus();
    String getStatus();
    String getWeight();
    boolean isInMotion(String status);
    boolean isAtZero(String status);
    boolean isUnderCapacity(String status);
    boolean isOverCapacity(String status);
    boolean isFaultCalibration(String status);
}
