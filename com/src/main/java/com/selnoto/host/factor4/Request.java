/*
 * Describes the field layout used by every Message built with new Request(): one static list gives
 * each field name a message may carry, in write order, grouped by the requests that use them.
 */
package com.selnoto.host.factor4;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Request implements MetaData {

    /**
     * Filled once when the class loads and shared by all instances; every field reports required,
     * separated and precision 0, whatever its name.
     */
    private static Vector order = new Vector();
    static {
        //Request
        order.addElement("systemId");
        order.addElement("clientId");
        order.addElement("locationId");
        order.addElement("terminalId");
        order.addElement("entryType");
        order.addElement("accountId");
        order.addElement("enteredAmount");
        order.addElement("valueCode");
        order.addElement("activating");

        //Void
        order.addElement("transactionId");

        //REGISTRATION
        order.addElement("standardHeader");
        order.addElement("account");

        //INQUIRY
        order.addElement("amount");

        //ACCOUNT SEARCH
        order.addElement("search");

    }

    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return true;
    }

    public boolean isSeparated(String field) {
        return true;
    }

    public String getName() {
        return "";
    }

}
