/*
 * Describes one user or system action as an integer code plus up to two arbitrary objects the
 * action concerns, and ActivityListener.fireActivity is the callback that receives it. The code is
 * meant to be one of the constants declared here, which run from 0 to 51 without gaps. The
 * constructors and setters store whatever int they are given without checking that range.
 */
package com.selnoto.touchscreen;

public class ActivityEvent {
    /**
     * Each constant is a distinct activity code that listeners compare against getActivity, so
     * renumbering one changes the meaning of any code already stored or compared elsewhere.
     */
    public static final int STARTUP_SELNOTO      = 0;
    public static final int EXIT_SELNOTO         = 1;
    public static final int USER_LOGIN         = 2;
    public static final int USER_LOGOUT        = 3;
    public static final int NEW_ORDER          = 4;
    public static final int ACCESS_ORDER       = 5;
    public static final int TRANSFER_ORDER     = 6;
    public static final int ASSIGN_DRIVER      = 7;
    public static final int DEASSIGN_DRIVER    = 8;
    public static final int ADD_ITEM           = 9;
    public static final int REMOVE_ITEM        = 10;
    public static final int SEND_ORDER         = 11;
    public static final int CLOSE_ORDER        = 12;
    public static final int CANCEL_ORDER       = 13;
    public static final int ADD_DISCOUNT       = 14;
    public static final int REMOVE_DISCOUNT    = 15;
    public static final int ADD_COMP           = 16;
    public static final int REMOVE_COMP        = 17;
    public static final int TOTAL_ORDER        = 18;
    public static final int NO_SALE            = 19;
    public static final int ADD_PAYMENT        = 20;
    public static final int VOID_PAYMENT       = 21;
    public static final int TIP_PAYMENT        = 22;
    public static final int GRATUITY_PAYMENT   = 23;
    public static final int CHANGE_DUE_PAYMENT = 24;
    public static final int CASH_DRAWER_CASH_IN = 25;
    public static final int CASH_DRAWER_CASH_OUT = 26;
    public static final int USER_CASH_OUT      = 27;
    public static final int OPEN_STORE         = 28;
    public static final int CLOSE_STORE        = 29;
    public static final int ADD_PREP           = 30;
    public static final int REMOVE_PREP        = 31;
    public static final int ADD_SIDE           = 32;
    public static final int REMOVE_SIDE        = 33;
    public static final int SPLIT_ORDER        = 34;
    public static final int MERGE_ORDER        = 35;
    public static final int PETTY_CASH         = 36;
    public static final int INTERIM_DEPOSIT    = 37;
    public static final int ASSIGN_CASHIER     = 38;
    public static final int DEASSIGN_CASHIER   = 39;
    public static final int MENU_PRICE_CHANGE  = 40;
    public static final int ITEM_PRICE_CHANGE  = 41;
    public static final int CASH_DRAWER_RECOUNT = 42;
    public static final int CLOCK_IN           = 43;
    public static final int CLOCK_OUT          = 44;
    public static final int BREAK_START        = 45;
    public static final int BREAK_END          = 46;
    public static final int AVAILABILITY       = 47;
    public static final int RE_OPEN_ORDER      = 48;
    public static final int TIP_POOL_ADD_USER  = 49;
    public static final int RENAME_TIP_POOL    = 50;
    public static final int SAFE_DEPOSIT_WITHDRAWAL = 51;
    
    
    
    /**
     * Starts at -1, outside the 0 to 51 range of the constants, but both constructors overwrite it
     * through setActivity.
     */
    protected int activity = -1;
    /**
     * The object the activity is about; its type is not fixed, so a listener must cast it
     * according to the activity code.
     */
    protected Object source;
    /**
     * Optional second object, left null by the two-argument constructor.
     */
    protected Object source2;

    public ActivityEvent(int activity, Object source) {
        setActivity(activity);
        setSource(source);
    }
    
    /**
     * Delegates to the two-argument constructor first, so activity and source are set before
     * source2.
     */
    public ActivityEvent(int activity, Object source, Object source2) {
        this(activity, source);
        setSource2(source2);
    }



    public int getActivity() {
        return activity;
    }

    /**
     * No validation: a code outside the constants is kept as given.
     */
    public void setActivity(int activity) {
        this.activity = activity;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getSource2() {
        return source2;
    }

    public void setSource2(Object source2) {
        this.source2 = source2;
    }


}
