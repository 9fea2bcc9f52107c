/*
 * Holds a drawer's petty cash entries, linking each newly added entry back to the drawer and
 * setting the inherited updated flag on every change. Lookups match entries by equals, and
 * getPettyCash hands out a copy. A written event for this drawer marks every entry serialized and
 * not updated; a deleted event either stamps a disable date or resets the dates and id.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CashDrawer extends SerializableAdapter {
    protected final Vector<CashInOutPettyCash> pettyCash = new Vector<CashInOutPettyCash>();

    /**
     * The new entry is returned even when an equal one is already held, in which case it is not
     * stored.
     */
    public synchronized CashInOutPettyCash add(User author, Terminal terminal, long amount, String note, Date date, long depositBatchId, String paymentType, boolean interimDeposit, String currencyCode) {
        CashInOutPettyCash pc = new CashInOutPettyCash(author, terminal, amount, note, date, depositBatchId, paymentType, interimDeposit, currencyCode);
        add(pc);
        return pc;
    }    
    
    public synchronized void add(CashInOutPettyCash petty) {
        if(!pettyCash.contains(petty)) {
            pettyCash.addElement(petty);
            petty.setCashDrawer(this);
            updated = true;
        }
    }

    public synchronized void remove(CashInOutPettyCash petty) {
        if(pettyCash.remove(petty)) {
            updated = true;
        }
    }

    public synchronized void removeAllPettyCash() {
        if(pettyCash.size() > 0) {
            pettyCash.clear();
            updated = true;
        }
    }
    
    /**
     * Matches through equals against a temporary entry built from the same values.
     */
    public synchronized boolean contains(User author, Terminal terminal, long amount, String note, Date date, long depositBatchId, String paymentType, boolean interimDeposit, String currencyCode) {
        return pettyCash.contains(new CashInOutPettyCash(author, terminal, amount, note, date, depositBatchId, paymentType, interimDeposit, currencyCode));
    }
    
    public synchronized boolean contains(CashInOutPettyCash petty) {
        return pettyCash.contains(petty);
    }
    
    /**
     * Returns the stored instance equal to the argument, or null when none is.
     */
    public synchronized CashInOutPettyCash get(CashInOutPettyCash petty) {
        int pos = pettyCash.indexOf(petty);
        return pos == -1 ? null : pettyCash.elementAt(pos);
    }

    public synchronized Iterable<CashInOutPettyCash> getPettyCash() {
        // A copy, so callers can iterate while entries are added or removed.
        return new Vector<CashInOutPettyCash>(pettyCash);
    }

    /**
     * Clears the vector directly, then adds each entry, which links it to this drawer; updated is
     * set even for an empty source.
     */
    protected synchronized void setPettyCash(Iterable<CashInOutPettyCash> petty) {
        pettyCash.clear();
        for(CashInOutPettyCash p : petty) {
            add(p);
        }
        updated = true;
    }

    @Override
    public void written(EventObject d) {
        super.written(d);
        if(d.getSource().equals(this)) {
            Enumeration<CashInOutPettyCash> e = pettyCash.elements();
            while(e.hasMoreElements()) {
                CashInOutPettyCash pc = e.nextElement();
                pc.setSerialized(true);
                pc.setUpdated(false);
            }
        }
    }

    @Override
    public void deleted(EventObject d) {
        if(d.getSource() == this) {
            if(d.getData() != null && d.getData() instanceof Date) {
                disabled = (Date)d.getData();
                dateUpdated = (Date)d.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1L;
            }
            updated = false;
        }
    }
}
