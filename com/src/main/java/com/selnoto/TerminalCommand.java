/*
 * Holds the string names of terminal commands as shared static constants with no behavior.
 */
package com.selnoto;

/**
 * Commands executed by the Terminal that updates the system
 */
public abstract class TerminalCommand {
    /**
     * Each value is the camel-case form of its constant's name; the fields are static but not
     * final.
     */
    public static String TOUCH_ORDERS = "touchOrders";
    public static String REMOVE_PAYMENT_FILE = "removePaymentFile";
    public static String EMAIL_FILE_LIST = "emailFileList";
    public static String EMAIL_PAYMENT_FILES = "emailPaymentFiles";
    public static String RESTART = "restart";
    public static String DELETE_ORDERS = "deleteOrders";
    public static String DELETE_STORE = "deleteStore";
    public static String DELETE_ORDERS_AND_STORE = "deleteOrdersAndStore";
    public static String UPLOAD_ZIPPED_FILE = "uploadZippedFile";
    public static String REMOVE_FILE = "removeFile";
    public static String EMAIL_ATTENDANCE_LIST = "emailAttendanceList";
    public static String EXIT = "exit";
    public static String UPGRADE = "upgrade";
}
