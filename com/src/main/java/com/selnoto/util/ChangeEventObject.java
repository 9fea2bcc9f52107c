/*
 * Extends the package's own event object with the host address, date and sequence number of a
 * change, each of which can be set after construction.
 */
package com.selnoto.util;

import java.util.Date;

/**
 * An <code>EventObject</code> that also carries the host address, date and sequence number of a change.
 *
 */
public class ChangeEventObject extends EventObject {

    /**
     * Stays null unless a constructor or setHostAddress supplies it.
     */
    protected String hostAddress = null;

    protected Date date = null;

    /**
     * Stays 0 unless setSeq is called, since no constructor takes a sequence number.
     */
    protected int seq = 0;

    public ChangeEventObject(final Object source) {
        super(source);
    }

    public ChangeEventObject(Object source, String hostAddress, Date date) {
        super(source);
        this.hostAddress = hostAddress;
        this.date = date;
    }

    /**
     * Only this constructor passes data to the two-argument super constructor; the others give
     * just the source.
     */
    public ChangeEventObject(final Object source, final Object data, String hostAddress, Date date) {
        super(source, data);
        this.hostAddress = hostAddress;
        this.date = date;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }
}
