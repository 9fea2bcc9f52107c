/*
 * Describes the "37" folio request: ACCOUNT_NUMBER, STATION_NUMBER and ROOM_NUMBER in that order,
 * all separated, with the last two required. Message.write therefore refuses a request lacking a
 * station or room number but sends one without an account number.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class RequestFolioInformation implements MetaData {
    private static final String name = "Request Folio Information";
    private static final String transactionCode = "37";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // ACCOUNT_NUMBER is optional but comes first, so when set it precedes the required fields
        // in the output.
        order.addElement(Fields.ACCOUNT_NUMBER);
        order.addElement(Fields.STATION_NUMBER);
        order.addElement(Fields.ROOM_NUMBER);

        separated.addElement(Fields.ACCOUNT_NUMBER);
        separated.addElement(Fields.STATION_NUMBER);
        separated.addElement(Fields.ROOM_NUMBER);

        required.addElement(Fields.STATION_NUMBER);
        required.addElement(Fields.ROOM_NUMBER);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
