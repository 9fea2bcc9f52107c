package com.selnoto.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>Protocol</b> defines a simple communication protocol.
 */
public interface Protocol {
    /**
     * Returns the Protocol's unique name.
     * 
     * @return The Protocol's unique name.
     */
    String getName();
     
    /**
     * Sets the number of milliseconds to wait for an ACK.
     * 
     * @param ms The number of milliseconds to wait for an ACK.
     */
    void setTimeout(int ms);
    
    /**
     * Returns the batch size.
     * 
     * @return The batch size.
     */
    int getBatchSize();
    
    /**
     * Sends the supplied Message and sets the supplied Response.
     * 
     * @param in The InputStream to read a response from.
     * @param out The OutputStream to write the Message to.
     * @param message The Message to write to the OutputStream.
     * @param response The Response to populate.
     * @throws ProtocolException Thrown if either an invalid ACK was received
     * or if the number of NAKs has exceeded the maxNAKs parameter.
     * @throws IOException Thrown if an IO error occurred.
     * @throws ValidationException Thrown if the Message was invalid.
     */
    void send(InputStream in, OutputStream out, Message message, Response response) throws ProtocolException, IOException, ValidationException;
    
    /**
     * Adds the Message to the batch.
     * 
     * @param message The Message to add to the batch.
     * @return The number of messages in the batch.
     * @throws ProtocolException Thrown if a protocol error occurred.
     * @throws BatchFullException Thrown if the batch size has been exceeded before
     * a message was about to be added.
     * @throws IOException Thrown if an IO error occurred.
     * @throws ValidationException Thrown if the Message was invalid.
     */
    int addBatch(Message message) throws ProtocolException, BatchFullException, IOException, ValidationException;
    
    /**
     * Clears the batch.
     */
    void clearBatch();
    
    /**
     * Sends the batch and sets the supplied Response.
     * 
     * @param in The InputStream to read a response from.
     * @param out The OutputStream to write the batch to.
     * @param response The Response to populate.
     * @throws ProtocolException Thrown if either an invalid ACK was received
     * or if the number of NAKs has exceeded the maxNAKs parameter.
     * @throws IOException Thrown if an IO error occurred.
     * @throws ValidationException Thrown if a Message was invalid.
     */
    void sendBatch(InputStream in, OutputStream out, Response response) throws ProtocolException, IOException, ValidationException;    
}
