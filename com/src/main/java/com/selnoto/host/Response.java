package com.selnoto.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * <b>Response</b> defines an interface for a simple communication Protocol 
 * which receives a response to a Request or Message.
 */
public interface Response {
    /**
     * Returns true if the last value read was null.
     * 
     * @return true if the last value read was null.
     */
    boolean wasNull();

    /**
     * Returns the MetaData.
     * 
     * @return The MetaData.
     */
    MetaData getMetaData();
    
    /**
     * Clears and reads input from the provided InputStream.
     * 
     * @param in The InputStream to read from.
     * @throws ProtocolException Thrown if an invalid Message format
     * was received.
     * @throws IOException Thrown if an error occurred during read.
     * @throws NAKException Thrown if the host sends a NAK.	
     * @throws EOTException Thrown if the host sends an EOT.
     */
    void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException;
    
    /**
     * Returns an Enumeration of Fields.
     * 
     * @return An Enumeration of Fields.
     */
    Enumeration getFields();

    /**
     * Returns the value of the Field with the supplied name.
     * 
     * @param name The name of the Field to return the value of.
     * @return The value of the Field with the supplied name.
     */
    String getString(String name);
    
    /**
     * Returns the value of the Field with the supplied name.
     * 
     * @param name The name of the Field to return the value of.
     * @return The value of the Field with the supplied name.
     */
    byte getByte(String name);
    
    /**
     * Returns the value of the Field with the supplied name.
     * 
     * @param name The name of the Field to return the value of.
     * @return The value of the Field with the supplied name.
     */
    long getLong(String name);
    
    /**
     * Returns the value of the Field with the supplied name.
     * 
     * @param name The name of the Field to return the value of.
     * @return The value of the Field with the supplied name.
     */
    int getInt(String name);    
    
    /**
     * Returns the value of the Field at the supplied index.
     * 
     * @param index The index of the Field to return the value of.
     * @return The value of the Field at the supplied index.
     */
    String getString(int index);
    
    /**
     * Returns the value of the Field at the supplied index.
     * 
     * @param index The index of the Field to return the value of.
     * @return The value of the Field at the supplied index.
     */
    byte getByte(int index);
    
    /**
     * Returns the value of the Field at the supplied index.
     * 
     * @param index The index of the Field to return the value of.
     * @return The value of the Field at the supplied index.
     */
    long getLong(int index);
    
    /**
     * Returns the value of the Field at the supplied index.
     * 
     * @param index The index of the Field to return the value of.
     * @return The value of the Field at the supplied index.
     */
    int getInt(int index);
}
