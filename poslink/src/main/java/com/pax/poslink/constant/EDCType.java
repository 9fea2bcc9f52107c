/*
 * Names payment categories as String constants; each value is spelled exactly like its upper-case
 * field name.
 */
package com.pax.poslink.constant;

public class EDCType {

    public static final String ALL = "ALL";
    public static final String CREDIT = "CREDIT";
    public static final String DEBIT = "DEBIT";
    public static final String CHECK = "CHECK";
    public static final String EBT = "EBT";
    public static final String GIFT = "GIFT";
    public static final String LOYALTY = "LOYALTY";
    public static final String CASH = "CASH";
}
