/*
 * Slices fixed-position fields from the S2 status payload and turns the one-character condition
 * code into text.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;

public class S2StatusResponse extends Response {
    public S2StatusResponse(byte[] data) throws IOException {
    	super(data);
    }
    
    /**
     * Offsets leave gaps between fields; for example, bytes 31 to 54 are not read.
     */
    public String getTaxableBasesSubtotal() { // 13
    	return new String(getResponse(), 3, 13);
    }
    public String getTaxSubtotal() { // 13
    	return new String(getResponse(), 18, 13);
    }
    public String getAmountPayable() { // 13
    	return new String(getResponse(), 55, 13);
    }
    public String getQuantityOfPaymentsRealized() { // 4
    	return new String(getResponse(), 69, 4);
    }
    /**
     * Byte 74 values "0" to "3" map to a label, and any other character is returned as it stands,
     * so callers may get either text or a raw code.
     */
    public String getCondition() { 
    	String condition = new String(getResponse(), 74, 1);
    	
    	if (condition.equals("0")) {
    		condition = "No transaction";
    	} else if (condition.equals("1")) {
    		condition = "In invoice payment";
    	} else if (condition.equals("2")) {
    		condition = "Credit Note";
    	} else if (condition.equals("3")) {
    		condition = "Debit Note";
    	}
    	
    	return condition;
    }
}
