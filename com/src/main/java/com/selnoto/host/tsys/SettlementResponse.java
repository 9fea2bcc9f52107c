/*
 * Parses a fixed-width settlement reply from the stream into the inherited fields map. It reads a
 * common header, then a tail whose layout is chosen by the two-character response code.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.EOTException;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;

public class SettlementResponse extends RequestResponse {

    @Override
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        // Widths must be read in exactly this order, because each read consumes the stream and a
        // wrong width shifts every later field.
        fields.put("RECORD_FORMAT", read(in, 1));
        fields.put("APPLICATION_TYPE", read(in, 1));
        fields.put("MESSAGE_DELIMITER", read(in, 1));
        fields.put("X25_ROUTING_ID", read(in, 1));
        fields.put("RECORD_TYPE", read(in, 5));
        fields.put("BATCH_RECORD_COUNT", read(in, 9));
        fields.put("BATCH_NET_DEPOSIT", read(in, 16));
        fields.put("RESPONSE_CODE", read(in, 2));
        fields.put("EMPTY_FILLER", read(in, 2));
        fields.put("BATCH_NUMBER", read(in, 3));
        // The header is 41 characters (1+1+1+1+5+9+16+2+2+3), and each known code adds a
        // 25-character tail, so an accepted reply is 66 characters.
        String responseCode = (String)fields.get("RESPONSE_CODE");
        if (responseCode.equalsIgnoreCase("GB")) {
            fields.put("RESPONSE_TEXT", read(in, 9));
            // Overwrites the header's EMPTY_FILLER entry, so only this later filler is kept.
            fields.put("EMPTY_FILLER", read(in, 16));
        }
        else if (responseCode.equalsIgnoreCase("RB")) {
            fields.put("ERROR_TYPE", read(in, 1));
            fields.put("ERROR_REC_SEQUENCE_NUM", read(in, 4));
            fields.put("ERROR_REC_TYPE", read(in, 1));
            fields.put("ERROR_DATA_FIELD_NUM", read(in, 2));
            fields.put("ERROR_DATA", read(in, 17));
        }
        else if (responseCode.equalsIgnoreCase("QD")) {
            fields.put("BATCH_TRANS_DATE", read(in, 4));
            fields.put("EMPTY_FILLER", read(in, 21));
        }
        else {
            // Any code other than GB, RB or QD (matched without regard to case) fails here, after
            // the header has already been consumed.
            throw new ProtocolException("Unknown response code:" + responseCode);
        }
    }    
}
