package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

/**
 * Scale native interface. This interface is not mean to be implemented on the platform but
 * it's use by the peripherals classes. It wraps the {@link ScaleNativeNCI} in the C layer with a Java that can handle 
 * mapping and error handling.
 * @also ScaleNCIImpl
 * 
 */
public interface ScaleNCI extends NativeInterface {
    /**
     * Abbreviations documented for setUnit(String); the values are passed to the controller as
     * given.
     */
    public static final String UNIT_ABBREV_GRAM  = "GM";
    public static final String UNIT_ABBREV_KILO  = "KL";
    public static final String UNIT_ABBREV_OUNCE = "OZ";
    public static final String UNIT_ABBREV_POUND = "LB";
    /**
     * Numeric unit ids carried as decimal text in the getUnit() Status message, e.g. "1" for grams
     * and "4" for pounds.
     */
    public static final int UNIT_GRAM  = 1;
    public static final int UNIT_KILO  = 2;
    public static final int UNIT_OUNCE = 3;
    public static final int UNIT_POUND = 4;
    
    /**
     * Fields of an interface are implicitly public, static and final, so these command characters
     * are as visible as the unit constants despite the missing modifier.
     */
    static final char COMMAND_GET_CAPABILITY    = 'A';
    /**
     * Case carries meaning: 'M' asks for raw counts while 'm' asks for the maximum weight, so the
     * two must not be swapped or folded.
     */
    static final char COMMAND_GET_RAW_COUNTS    = 'M';
    static final char COMMAND_GET_MAX_WEIGHT    = 'm';
    static final char COMMAND_GET_STATUS        = 'S';
    /**
     * 'u' reads the unit and 'U' sets it; the same case rule applies.
     */
    static final char COMMAND_GET_UNIT          = 'u';
    static final char COMMAND_SET_UNIT          = 'U';
    static final char COMMAND_GET_WEIGHT        = 'W';
    static final char COMMAND_ZERO_SCALE        = 'Z';

    
    /**
     * Connects to the scale given a port name either its name like "COM2:57600E71" or id (i.e.) "0"
     * @param connectString the name of the port, it can be just the id or full name like "COM2:57600E71". 
     * @return the result as Status String
     */
    public String connect(String connectString);
    
    /**
     * Disconnects from the COM port associated to this instance of the scale
     * @return the result as Status String
     */
    public String disconnect();
    
    /**
     * Returns the unit of measure abbreviation for the given id
     * @param unitIn the unit of measure for scale controllers that support this. Same id as getLastUnit())
     * @return The unit of measure abbreviation for the given id
     */
    public String getAbbreviation(int unitIn);
    
    /**
     * Returns the last unit of measure for the selected controller scale, this is in effect the 
     * number of decimal places that provides the multiplier to get the integer value
     * @return the # of decimal places for the  last weight obtained
     */
    public int getLastUnit();
    
    /**
     * Returns the master unit multiplier, a power of 10, when GM is the unit of measure,
     * to obtain the whole unit values. In most cases, this is 0 for GM, 1 for OZ, and 2 for LB
     * @return the multiplier (power of ten) of this type of scale controller (version/firmware/protocol) for the selected unit of measure
     */
    public int getLastMultiplier();

    /**
     * Request the unit of measure (1=grams, 2=kilograms, 3=ounces, 4=pounds) for a type of scale controller that supports this
     * @return the unit of measure as Status String UNIT_GRAM=1, UNIT_KILO=2, UNIT_OUNCE=3, UNIT_POUND=4
     */
    public String getUnit();
    
    /**
     * Sends the zero command to the scale
     * @return the message from the scale as Status String
     */
    public String zeroScale();
    
    /**
     * Sets the unit of measure for this controller, not all controller scale support this operation
     * @param newUnit the unit of measure abbreviation (GM, KL, LB, OZ)
     * @return the result as Status String, marked as error if invalid or not supported
     */
    public String setUnit(String newUnit);
    
    /**
     * Returns a String with the last status, use the other methods in this class to determine the actual status.
     * @return last status from the scale
     */
    public String getLastStatus();

    /**
     * Requests the status to the scale
     * @return the scale status, one of getLastStatus(), isInMotion(), isAtZero(), isUnderCapacity(), isOverCapacity(), isFaultCalibration()
     * as Status String
     */
    public String getStatus();
    
    /**
     * Sends the request the weight the controller, this method blocks waiting the response, if the attached  controller scale
     * uses different UM the weight will be adjusted.
     * @return the bulk weight as String, with exception of metric unit systems full units are at the left/high side of
     * the number, for instance if a metric scale device is at 4 pounds and 5 oz in theory the value is 4.3125
     * pounds, this is sent as 43125. To get the individual unit of measure multipliers, call the method
     * $ getLastMultiplier()$
     */
    public String getWeight();
    
    /**
     * Is the scale reading still changing or stable?
     * @param statusString the last status stored in this object
     * @return boolean true if the weight is changing and not stable
     */
    public boolean isInMotion(String statusString);

    /**
     * Indicates the scale is at zero or tare
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is at zero or tare.
     */
    public boolean isAtZero(String statusString);

    /**
     * Indicates underload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is under of the range. Range is implementation factor
     */
    public boolean isUnderCapacity(String statusString);

    /**
     * Indicates overload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is over of the range. Range is implementation factor
     */
    public boolean isOverCapacity(String statusString);

    /**
     * Is there a fault or calibration detected?
     * @param statusString the last status stored in this object
     * @return boolean true if there is a fault detected or that the scale needs to be calibrated
     */
    public boolean isFaultCalibration(String statusString);

}
