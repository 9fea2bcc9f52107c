/*
 * Reads fixed-position fields from the S1 status payload as strings, each getter slicing its own
 * offset and length with no trimming or parsing.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;

public class S1StatusResponse extends Response {
    public S1StatusResponse(byte[] data) throws IOException {
    	super(data);
    }
    
    /**
     * Fields are separated by one unread byte, except bytes 2 to 4 after the cashier number. The
     * trailing comments give the field lengths.
     */
    public String getAssignedCasherNumber() { // 2
    	return new String(getResponse(), 0, 2);
    }
    public String getDailySalesTotal() {  // 17
    	return new String(getResponse(), 5, 17);
    }
    /**
     * Joins the 13-byte serial number at offset 117, a "-", and the 8-byte invoice number at
     * offset 23. getLastCreditNoteNumber does the same with the credit note field at offset 38.
     */
    public String getLastInvoiceNumber() {  // serial number + invoice number
    	return new String(getResponse(), 117, 13) + "-" + new String(getResponse(), 23, 8);
    }
    public String getLastInvoiceNumberNoSerial() {  // 8
    	return new String(getResponse(), 23, 8);
    }
    public String getQuantityOfInvoicesForToday() { // 5
    	return new String(getResponse(), 32, 5);
    }
    public String getLastCreditNoteNumber() { // serial number + credit note number
    	return new String(getResponse(), 117, 13) + "-" + new String(getResponse(), 38, 8);
    }
    public String getLastCreditNoteNumberNoSerial() { // 8
    	return new String(getResponse(), 38, 8);
    }
    public String getQuantityOfCreditNotesForToday() { // 5
    	return new String(getResponse(), 47, 5);
    }
    public String getLastDebitNoteNumber() { // 8
    	return new String(getResponse(), 53, 8);
    }
    public String getQuantityOfDebitNotesForToday() { // 5
    	return new String(getResponse(), 62, 5);
    }
    public String getLastNonFiscalDocumentNumber() { // 8
    	return new String(getResponse(), 68, 8);
    }
    public String getQuantityOfNonFiscalDocumentsForToday() { // 5
    	return new String(getResponse(), 77, 5);
    }
    public String getDailyClosureCounter() { // 4
    	return new String(getResponse(), 83, 4);
    }
    public String getFiscalMemoryReportsCounter() { // 4
    	return new String(getResponse(), 88, 4);
    }
    public String getRUC() { // 20
    	return new String(getResponse(), 93, 20);
    }
    public String getDV() { // 2
    	return new String(getResponse(), 114, 2);
    }
    public String getSerialNumber() { // 13
    	return new String(getResponse(), 117, 13);
    }
    public String getPrinterTime() { // 6
    	return new String(getResponse(), 131, 6);
    }
    /**
     * This is the farthest field, so the payload must be at least 144 bytes long. Any getter that
     * reaches past the payload's end throws IndexOutOfBoundsException.
     */
    public String getPrinterDate() { // 6
    	return new String(getResponse(), 138, 6);
    }
}
