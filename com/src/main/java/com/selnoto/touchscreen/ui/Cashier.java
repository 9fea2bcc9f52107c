/*
 * A snapshot of a cashed-in user. One constructor copies the user's name and id and the cash-in
 * date from a CashInOut; the no-argument constructor leaves these fields for the setters. Unlike
 * the other classes here, it does not override read or write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.CashInOut;
import com.selnoto.db.MappableAdapter;

import java.util.Date;

public class Cashier extends MappableAdapter {  

    private String userName;
    private Date cashInDate;
    private long userId;

    public Cashier() {
        
    }  

    /**
     * cashInOut and its user must be non-null, or a NullPointerException is thrown.
     */
    public Cashier(CashInOut cashInOut) {
        this.userName = cashInOut.getUser().getName();
        this.cashInDate = cashInOut.getCashInDate();
        this.userId = cashInOut.getUser().getId();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCashInDate() {
        return cashInDate;
    }

    public void setCashInDate(Date cashInDate) {
        this.cashInDate = cashInDate;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
