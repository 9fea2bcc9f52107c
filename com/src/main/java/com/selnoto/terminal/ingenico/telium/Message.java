/*
 * Prefixes each written message with the transaction code from its metadata and then lets the
 * inherited writer emit the rest, passing the running lrc value through both steps.
 */
package com.selnoto.terminal.ingenico.telium;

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

    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        lrc = writeBytes(out, ((metaData.getTransactionCode()).getBytes()), lrc);
        // Runs after the code is written, so the lrc it returns covers both the code and the
        // fields.
        lrc = super.write(out, lrc);
        return lrc;
    }

}
