package com.selnoto.one.device;

import com.codename1.io.JSONParser;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

/**
 * Scale diagnostic interface. This interface is not mean to be implemented on the platform but
 * it's use by the peripherals classes. It wraps the {@link ScaleNCI} in the C layer with a Java that can handle 
 * mapping and error handling.
 * @also ScaleNCI
 * @class ScaleNCIAdapter
 */
public class ScaleNCIAdapter {
    /**
     * Every public method goes through this looked-up native instance. Only the calls returning
     * Status JSON are checked by getStatus(String); the int, boolean and plain String calls pass
     * straight through unchanged.
     */
    protected final ScaleNCI scaleNCI = NativeLookup.create(ScaleNCI.class);
    protected final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Used only by getStatus(String), to parse the Status JSON from the native side before the
     * factory maps it into a Status.
     */
    protected final JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    protected MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    
    /**
     * Connects to the scale given a port name either its name like "COM2:57600E71" or id (i.e.) "0"
     * @param connectString the name of the port, it can be just the id or full name like "COM2:57600E71". 
     * @throws Exception and error message of failure
     */
    public void connect(String connectString) throws Exception{
        // The parsed Status is discarded; the call matters only because it throws when connecting
        // failed.
        getStatus(scaleNCI.connect(connectString));
    }
    
    /**
     * Disconnects from the COM port associated to this instance of the scale
     * @throws Exception a detailed message of the failure
     */
    public void disconnect() throws Exception{
        // As with connect, only the throw on an error result is used.
        getStatus(scaleNCI.disconnect());
    }
    
    /**
     * Returns the unit of measure abbreviation for the given id
     * @param unitIn the unit of measure for scale controllers that support this. Same id as getLastUnit())
     * @return The unit of measure abbreviation for the given id
     */
    public String getAbbreviation(int unitIn){
        return scaleNCI.getAbbreviation(unitIn);
    }
    
    /**
     * Returns the # of decimal places for the given unit of measure
     * @return the # of the decimal place in the last weight implied
     */
    public int getLastUnit(){
        return scaleNCI.getLastUnit();
    }
    
    /**
     * Returns the master unit multiplier (power of 10), when GM is the unit of measure,
     * to obtain the whole unit values. In most cases, this is 0 for GM, 1 for OZ, and 2 for LB
     * @return the multiplier (power of ten) of this type of scale controller (version/firmware/protocol) for the selected unit of measure
     */
    public int getLastMultiplier(){
        return scaleNCI.getLastMultiplier();
    }
    
    /**
     * Request the unit of measure (1=grams, 2=kilograms, 3=ounces, 4=pounds)
     * @return the unit of measure: UNIT_GRAM=1, UNIT_KILO=2, UNIT_OUNCE=3, UNIT_POUND=4
     * @throws Exception if unable to get unit of measure or not supported
     */
    public int getUnit() throws Exception{
        Status status = getStatus(scaleNCI.getUnit());
        // Reached only for a non-error Status. The message holds the decimal unit id, e.g. "3"
        // parses to 3 (ounce). A non-numeric or empty message raises NumberFormatException.
        return Integer.parseInt(status.getMessage());
    }
    
    /**
     * Sends the zero command to the scale
     * @return the message from the scale
     * @throws Exception if operation fails due cable or other communication error
     */
    public String zeroScale() throws Exception{
        Status status = getStatus(scaleNCI.zeroScale());
        return status.getMessage();
    }
    
    /**
     * Sets the unit of measure for this controller
     * @param newUnit the unit of measure abbreviation (GM, KL, LB, OZ)
     * @return true if the unit of measure was set
     * @throws Exception if unable to set the unit of measure, invalid or not supported
     */
    public boolean setUnit(String newUnit) throws Exception{
        Status status = getStatus(scaleNCI.setUnit(newUnit));
        // getStatus has already thrown for any error Status, so a unit the controller rejects
        // arrives as an exception rather than as false.
        return status.isSuccess();
    }
    
    /**
     * Returns a String with the last status, use the other methods in this class to determine the actual status.
     * @return last status from the scale
     */
    public String getLastStatus(){
        return scaleNCI.getLastStatus();
    }
    
    /**
     * Requests the status to the scale
     * @return the scale status, one of getLastStatus(), isInMotion(), isAtZero(), isUnderCapacity(), isOverCapacity(), isFaultCalibration()
     * @throws Exception if operation fails due cable or other communication error
     */
    public String getStatus() throws Exception{
        Status status = getStatus(scaleNCI.getStatus());
        return status.getMessage();
    }
    
    /**
     * Sends the request the weight the controller, this method blocks waiting the response, if the attached  controller scale
     * uses different UM the weight will be adjusted.
     * @return the bulk weight, with exception of metric unit systems full units are at the left/high side of
     * the number, for instance if a metric scale device is at 4 pounds and 5 oz in theory the value is 4.3125
     * pounds, this is sent as 43125. To get the individual unit of measure multipliers, call the method
     * $ getLastMultiplier()$
     * @throws Exception on error or timeout no data received
     */
    public long getWeight() throws Exception{
        Status status = getStatus(scaleNCI.getWeight());
        // The message is the digits of the raw reading, e.g. "43125" becomes 43125. Nothing is
        // scaled here; use getLastMultiplier() or getLastUnit() to get whole units.
        return Long.parseLong(status.getMessage());
    }
    
    /**
     * Is the scale reading still changing or stable?
     * @param statusString the last status stored in this object
     * @return boolean true if the weight is changing and not stable
     */
    public boolean isInMotion(String statusString){
        return scaleNCI.isInMotion(statusString);
    }
    
    /**
     * Indicates the scale is at zero or tare
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is at zero or tare.
     */
    public boolean isAtZero(String statusString){
        return scaleNCI.isAtZero(statusString);
    }
    
    /**
     * Indicates underload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is under of the range. Range is implementation factor
     */
    public boolean isUnderCapacity(String statusString){
        return scaleNCI.isUnderCapacity(statusString);
    }
    /**
     * Indicates overload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is over of the range. Range is implementation factor
     */
    public boolean isOverCapacity(String statusString){
        return scaleNCI.isOverCapacity(statusString);
    }
    
    /**
     * Is there a fault or calibration detected?
     * @param statusString the last status stored in this object
     * @return boolean true if there is a fault detected or that the scale needs to be calibrated
     */
    public boolean isFaultCalibration(String statusString){
        return scaleNCI.isFaultCalibration(statusString);
    }

    // PRIVATE

    private Status getStatus(String result) throws Exception {
        // Turns a Status JSON string into a Status. On error it rethrows the carried exception,
        // otherwise it throws a new Exception with the Status message. Only non-error statuses are
        // returned, so callers read the message without checking isError() again.
        Status status = factory.create(Status.class, jsonParser.parseJSON(new StringReader(result)));
        if (status.isError()) {
            if (status.getException() != null) {
                throw status.getException();
            }
            // An error with no carried exception still throws, and the message becomes the
            // exception text.
            throw new Exception(status.getMessage());
        }
        return status;        
    }
}
