package com.selnoto;

import com.selnoto.util.Measurement;

/**
 * Used to fire inventory change events
 *
 */
public class InventoryChangeEvent {

    /**
     * Reason values corresponding to purchase order, usage or adjustment
     */
    public static final int REASON_USAGE = -1;
    /**
     * Reason codes; setAvailable uses REASON_ADJUSTMENT.
     */
    public static final int REASON_PO = -2;
    public static final int REASON_ADJUSTMENT = -3;
    
    /**
     * The object generating the event.
     */
    protected transient Ingredient source;
    
    /**
     * The user making the change.
     */
    protected transient User user;
    
    /**
     * The description.
     */
    protected transient String description;
    
    /**
     * The reason for the change.
     */
    protected transient long reason;
    
    /**
     * The values involved in the update
     */
    protected transient Measurement oldValue;
    /**
     * The old value is null when no quantity existed before. The new value can be the ingredient's
     * live measurement, so a listener that keeps it should copy it.
     */
    protected transient Measurement newValue;
    
    /**
     * The connection 
     */
    protected transient Object connection;
    
    /**
     * Instance constructor
     * 
     * @param source object
     * @param user user
     * @param reason reason for the change
     * @param description description 
     */
    public InventoryChangeEvent(Ingredient source, User user, long reason, String description, Measurement oldValue, Measurement newValue, Object connection) {
        // No argument is checked, so the user, connection and old value may be null, as they are
        // from Ingredient.setAvailable(Measurement).
        this.source = source;
        this.description = description;
        this.user = user;
        this.reason = reason;
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.connection = connection;
    }

    /**
     * Obtain the ingredient that triggered the event
     */
    public Ingredient getIngredient() {
        return source;
    }

    /**
     * Obtain the connection that triggered the event
     */    
    public Object getConnection() {
        return connection;
    }
    
    /**
     * Obtain the description
     * 
     * @return the description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Obtain the reason for the change.
     * 
     * @return the reason for the change.
     */
    public long getReason() {
        return reason;
    }
    
    /**
     * Obtain the user performing the change.
     * @return the user.
     */
    public User getUser() {
        return user;
    }
    
    /**
     * Get the existing value
     * @return Measurement
     */
    public Measurement getOldValue() {
        return oldValue;
    }
    
    /**
     * Get the new value
     * @return Measurement
     */
    public Measurement getNewValue() {
        return newValue;
    } 
    
    /**
     * Provide a reasonable representation of the object
     */
    @Override
    public String toString() {
        return getClass().getName() + "[source=" + source + "]";
    }    
}
