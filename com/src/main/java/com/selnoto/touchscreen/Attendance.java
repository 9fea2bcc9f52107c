/*
 * Touchscreen attendance record for one user at one store, adding change tracking, receipt
 * printing and a text dump. The tip and disabled setters raise the inherited updated flag only on
 * a real change, and resetUpdated clears it, so callers can tell whether anything changed since
 * the last reset. Printing picks a clock-in or clock-out receipt from isClockedIn and store
 * parameters, and reports failures through the given Status instead of throwing.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Attendance extends com.selnoto.Attendance implements SettableId {
    protected Attendance() {
        
    }
    
     public Attendance(Store store, User user) {
        super(store, user);
    }
    
    public Attendance(Store store, User user, long id) {
        this(store, user);
        this.id = id;
    }

    /**
     {@inheritDoc }
     */
    @Override
    public void setId(long id) {
        // -1 means no id, so it is ignored and an existing id is kept.
        if(id != -1) {
            this.id = id;
        }
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Clears the change flag raised by the tip and disabled setters, starting a new window for
     * detecting edits.
     */
    public void resetUpdated() {
        this.updated = false;
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public void setCashTips(long cashTips) {
        // A zero or unchanged argument is ignored, so these tip setters can change a value but
        // never reset it to zero: with cashTips at 500, setCashTips(0) leaves 500 and the updated
        // flag untouched.
        if(cashTips != 0l && this.cashTips != cashTips) {
            this.cashTips = cashTips;
            updated = true;
        }
    }

    /**
     {@inheritDoc }
     */
    @Override
    public void setNonCashTips(long nonCashTips) {
        if(nonCashTips != 0l && this.nonCashTips != nonCashTips) {
            this.nonCashTips = nonCashTips;
            updated = true;
        }
    }

    /**
     {@inheritDoc }
     */
    @Override
    public void setTipOut(long tipOut) {
        if(tipOut != 0l && this.tipOut != tipOut) {
            this.tipOut = tipOut;
            updated = true;
        }
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public void setDisabled(Date disabled) {
        // Only changes between null and non-null are recorded; replacing one non-null date with a
        // different non-null date is ignored.
        if((disabled != null && this.disabled == null) ||
            (disabled == null && this.disabled != null)){
            this.disabled = disabled;
            updated = true;
        }
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public void setDateUpdated(Date dateUpdated) {
        // Null is ignored, and unlike the setters above this does not raise the updated flag.
        if(dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }

    /**
     {@inheritDoc }
     */
    @Override
    public boolean equals(Object o) {
        // Identity equality: two records with the same id are still unequal here.
        return this == o;
    }
    
    
    public void print(Store store, Status status) {
        print(store, Configuration.getPrinterConnectionType(),
                Configuration.getPrinterUrl(), status);
    }

    
    public void print(Store store, String printerConnType, String printerUrl, Status status) {

        // A clocked-in record gets a clock-in receipt stamped with getFinalStart; otherwise a
        // clock-out receipt is printed.
        if(isClockedIn()) {
            // Boolean.parseBoolean yields false for a missing parameter or any text other than
            // true in any case, so printing is off unless the store enables it.
            if(Boolean.parseBoolean(store.getParam("PRINT_CLOCK_IN_RECEIPT"))) {
                PrinterConnection conn = new PrinterConnection();
                try {
                    conn.connect(printerConnType, printerUrl);
                    OutputStream out = conn.getOutputStream();
                    Receipt.printClockIn(conn.getPrinter(), out, store, this, getFinalStart(), 
                            Configuration.getReceiptPrinterTrailingBlankLines(),
                            Configuration.getReceiptPrinterCharsPerLine());
                } catch(Exception e) {
                    // Failures are logged and reported through status instead of thrown, so status
                    // must be non-null whenever printing can fail.
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String message = resource.getString("PRINT_RECEIPT_ERROR");
                    Log.e(e);
                    status.setMessage(message);
                    status.setException(e);              
                } finally {
                    // The connection is closed even after a failure; an error while closing is
                    // only logged and does not touch the status.
                    try {
                        conn.close();
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
        } else {//Clock out
            if(Boolean.parseBoolean(store.getParam("PRINT_CLOCK_OUT_RECEIPT"))) {
                PrinterConnection conn = new PrinterConnection();
                // Net sales are computed before connecting and reused for both receipts, so the
                // original and the copy show the same figure.
                long netSales = store.getNetSales(this);
                try {
                    conn.connect(printerConnType, printerUrl);
                    OutputStream out = conn.getOutputStream();
                    com.selnoto.device.Printer printer = conn.getPrinter();
                    Receipt.printClockOut(printer, out, store, this, netSales, 
                            Configuration.getReceiptPrinterTrailingBlankLines(),
                            Configuration.getReceiptPrinterCharsPerLine());
                    // The copy goes over the same open connection and stream right after the first
                    // receipt.
                    boolean printCopy = Boolean.parseBoolean(store.getParam("PRINT_CLOCK_OUT_RECEIPT_COPY"));
                    if(printCopy) {
                        Receipt.printClockOut(printer, out, store, this, netSales, 
                            Configuration.getReceiptPrinterTrailingBlankLines(),
                            Configuration.getReceiptPrinterCharsPerLine());
                    }
                } catch(Exception e) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    String message = resource.getString("PRINT_RECEIPT_ERROR");
                    Log.e(e);
                    status.setMessage(message);
                    status.setException(e);              
                } finally {
                    try {
                        conn.close();
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                
            }
        }
    }
    
    
    /**
     * Renders the dump into an in-memory buffer first, so it reaches the log as one message.
     */
    public void log() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);
        print(out);
        Log.p(bout.toString());
    }
    
    public void print(PrintStream out) {
        out.println("************ Attendance: " + getUser().getName() + " ************");
        out.println("ID:            " + getId());
        out.println("RemoteID:      " + getRemoteId());
        out.println("Non Cash Tips: " + Formatter.formatAmount(getNonCashTips()));
        // Start, end and each break time are printed only when set, so an open shift shows no End
        // line.
        if(getFinalStart()!= null) {
            out.println("Start:         " + getFinalStart().toString());
        }
        if(getFinalEnd()!= null) {
            out.println("End:           " + getFinalEnd().toString());
        }
        
        if(getBreakCount() > 0) {
            out.println("Breaks:");
            for(com.selnoto.Attendance.Break b : getBreaks()) {
                if(b.getFinalStart() != null) {
                    out.println("   Start:      " + b.getFinalStart().toString());
                }
                if(b.getFinalEnd() != null) {
                    out.println("   End:        " + b.getFinalEnd().toString());
                }
            }
        }
    }
}
