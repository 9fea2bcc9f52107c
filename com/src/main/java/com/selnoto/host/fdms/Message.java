/*
 * Builds a request message from a MetaData layout and stores the layout's transaction code under
 * NB.MSG_TYPE. The field table itself comes from MessageAdapter.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Hashtable;

public class Message extends MessageAdapter {
    
    protected Message(){}
    
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
        // Sets MSG_TYPE right after the superclass constructor, so every message built from a
        // layout carries its type even where the layout does not list MSG_TYPE as required.
        fields.put(NB.MSG_TYPE, metaData.getTransactionCode());
    }
    
    /**
     * Builds the copy with the no-argument constructor and gives it the same metaData.
     * Hashtable.clone copies the table but not its values, so changing a field in the clone leaves
     * the original unchanged.
     */
    public Object clone(){
        Message msg = new Message();
        msg.metaData = metaData;
        msg.fields = (Hashtable)fields.clone();
        return msg;
    }
    
}
