/*
 * Writes an iConnect request: the MetaData's transaction code bytes first, then the adapter's own
 * output.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;

public class Message extends MessageAdapter {

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }
    
   @Override
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        lrc = writeBytes(out, metaData.getTransactionCode().getBytes(), lrc);
        // Starts from the lrc returned for the code bytes, so the returned value is carried
        // through both calls.
        lrc = super.write(out, lrc);
        return lrc;
    }

}
