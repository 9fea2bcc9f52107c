package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

/**
 * Scale native interface implementation. It wraps the {@link ScaleNativeNCI} with a Java layer that
 * maps the results and errors into Status Strings.
 * @also ScaleNCIAdapter
 * 
 */
public class ScaleNCIImpl implements ScaleNCI {
    /**
     * Every Status result is written as JSON so the adapter can parse it back with its parser and
     * mapping factory.
     */
    private final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Null until the first connect(), and replaced by a fresh instance on every connect. The
     * pass-through methods below use it directly, so they require connect() to have run first.
     */
    private ScaleNativeNCI scaleNCI;
    
    /**
     * Connects to the scale given a port name either its name like "COM2:57600E71" or id (i.e.) "0"
     * @param connectString the name of the port, it can be just the id or full name like "COM2:57600E71". 
     * @return the result as Status String
     */
    @Override
    public String connect(String connectString){
        Status status = new Status();
        // Releases any previous native instance before the field is replaced. Its returned Status
        // is ignored, so a failed disconnect is only logged and the new connect still proceeds.
        disconnect();
        // Built outside the try, so a constructor failure propagates to the caller instead of
        // becoming an error Status. The field keeps this instance even when the connect below
        // fails.
        scaleNCI = new ScaleNativeNCI();
        try {
            scaleNCI.connect(connectString);
        } catch (Exception e) {
            // Failures are returned, not thrown: the error flag plus the exception, which the
            // adapter rethrows when present. No message is set on this path.
            status.setError(true);
            status.setException(e);
            Log.e(e);
        } 
        return mapper.writeValueAsString(status);
    }
    
    /**
     * Requests the status to the scale
     * @return the scale status, one of getLastStatus(), isInMotion(), isAtZero(), isUnderCapacity(), isOverCapacity(), isFaultCalibration()
     * as Status String
     */
    @Override
    public String getStatus(){
        Status status = new Status();
        try {
            // On success the message carries the status text. On failure it stays unset and only
            // the error flag and exception are filled.
            status.setMessage(scaleNCI.getStatus());
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        } 
        return mapper.writeValueAsString(status);
    }
    
    /**
     * Sends the request the weight the controller, this method blocks waiting the response, if the attached  controller scale
     * uses different UM the weight will be adjusted.
     * @return the bulk weight as String, with exception of metric unit systems full units are at the left/high side of
     * the number, for instance if a metric scale device is at 4 pounds and 5 oz in theory the value is 4.3125
     * pounds, this is sent as 43125. To get the individual unit of measure multipliers, call the method
     * $ getLastMultiplier()$
     */
    @Override
    public String getWeight(){
        Status status = new Status();
        try {
            // Long.toString writes the reading as plain digits, e.g. 43125, the form the adapter's
            // Long.parseLong reads back.
            status.setMessage(Long.toString(scaleNCI.getWeight()));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }         
        return mapper.writeValueAsString(status);
    }
    
    /**
     * Request the unit of measure (1=grams, 2=kilograms, 3=ounces, 4=pounds) for a type of scale controller that supports this
     * @return the unit of measure as Status String UNIT_GRAM=1, UNIT_KILO=2, UNIT_OUNCE=3, UNIT_POUND=4
     */
    @Override
    public String getUnit(){
        Status status = new Status();
        try {
            // Written as decimal digits, matching the UNIT_ ids in ScaleNCI, so the adapter's
            // Integer.parseInt reads the same id back.
            status.setMessage(Integer.toString(scaleNCI.getUnit()));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }         
        return mapper.writeValueAsString(status);
    }
    
    /**
     * Is the scale reading still changing or stable?
     * @param statusString the last status stored in this object
     * @return boolean true if the weight is changing and not stable
     */
    @Override
    public boolean isInMotion(String statusString) {
        // This and the other int, boolean and plain String pass-throughs are not wrapped in a
        // Status. Native exceptions reach the caller directly, and every one of them needs a prior
        // connect().
        return scaleNCI.isInMotion(statusString);
    }
    
    /**
     * Returns a String with the last status, use the other methods in this class to determine the actual status.
     * @return last status from the scale
     */
    @Override
    public String getLastStatus() {
        return scaleNCI.getLastStatus();
    }

    /**
     * Indicates the scale is at zero or tare
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is at zero or tare.
     */
    @Override
    public boolean isAtZero(String statusString) {
        return scaleNCI.isAtZero(statusString);
    }

    /**
     * Indicates overload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is over of the range. Range is implementation factor
     */
    @Override
    public boolean isOverCapacity(String statusString) {
        return scaleNCI.isOverCapacity(statusString);
    }

    /**
     * Sends the zero command to the scale
     * @return the message from the scale as Status String
     */
    @Override
    public String zeroScale(){
        Status status = new Status();
        try {
            status.setMessage(scaleNCI.zeroScale());
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }         
        return mapper.writeValueAsString(status);
    }

    /**
     * Returns the # of decimal places for the given unit of measure implementation will determine what mean for a scale controller family
     * @return the # of decimal places for the  last weight obtained
     */
    @Override
    public int getLastUnit() {
        return scaleNCI.getLastUnit();
    }

    /**
     * Indicates underload condition
     * @param statusString the last status stored in this object
     * @return boolean true if the scale is under of the range. Range is implementation factor
     */
    @Override
    public boolean isUnderCapacity(String statusString) {
        return scaleNCI.isUnderCapacity(statusString);
    }

    /**
     * Sets the unit of measure for this controller, not all controller scale support this operation
     * @param newUnit the unit of measure abbreviation (GM, KL, LB, OZ)
     * @return the result as Status String, marked as error if invalid or not supported
     */
    @Override
    public String setUnit(String newUnit) {
        Status status = new Status();
        try {
            // A false from the controller becomes an error with no exception and no message
            // attached; the adapter then throws a plain Exception for it.
            status.setError(!scaleNCI.setUnit(newUnit));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }         
        return mapper.writeValueAsString(status);
    }

    /**
     * Disconnects from the COM port associated to this instance of the scale
     * @return the result as Status String
     */
    @Override
    public String disconnect() {
        Status status = new Status();
        try {
            // Lets disconnect run before any connect, including the call connect() itself makes;
            // in that case it returns a non-error Status.
            if (scaleNCI != null) {
                scaleNCI.disconnect();
            }
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }         
        return mapper.writeValueAsString(status);
    }

    /**
     * Returns the unit of measure abbreviation for the given id
     * @param unitIn the unit of measure for scale controllers that support this. Same id as getLastUnit()
     * @return the unit of measure abbreviation for the given id
     */
    @Override
    public String getAbbreviation(int unitIn) {
        return scaleNCI.getAbbreviation(unitIn);
    }

    /**
     * Returns the master unit multiplier, a power of 10, when GM is the unit of measure,
     * to obtain the whole unit values. In most cases, this is 0 for GM, 1 for OZ, and 2 for LB
     * @return the multiplier (power of ten) of this type of scale controller (version/firmware/protocol) for the selected unit of measure
     */
    @Override
    public int getLastMultiplier() {
        return scaleNCI.getLastMultiplier();
    }

    /**
     * Is there a fault or calibration detected?
     * @param statusString the last status stored in this object
     * @return boolean true if there is a fault detected or that the scale needs to be calibrated
     */
    @Override
    public boolean isFaultCalibration(String statusString) {
        return scaleNCI.isFaultCalibration(statusString);
    }

    /**
     * Always true for this implementation.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

}
