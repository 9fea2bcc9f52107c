package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks the LogFilter for a logged frame by its command code. Sent frames ("[02]A28[1c]...") carry
 * the command first; received frames ("[02]0[1c]A29[1c]...") carry the package flag first and the
 * command in the second field.
 */
public final class LogUtil {
    static final String FS = "[1c]";
    private static final String STX = "[02]";
    private static final String SEND_PREFIX = "Send Message =";
    private static final String RECEIVE_PREFIX = "Receive Message =";

    /**
     * Frames the POS sends: the multiple-commands request, the PIN block request (account number
     * in field 2) and the proxy's host reply to the terminal.
     */
    private static final Map<String, LogFilter> SEND_FILTERS = new HashMap<>();
    /**
     * Frames the terminal sends: the multiple-commands reply, the PIN block and account replies
     * (field 5), the card type check reply and the proxy's data for the host.
     */
    private static final Map<String, LogFilter> RECEIVE_FILTERS = new HashMap<>();

    static {
        SEND_FILTERS.put("M00", new M01MultipleLogFilter());
        SEND_FILTERS.put("A28", new Field2LogFilter());
        SEND_FILTERS.put("P05", new P05LogFilter());
        RECEIVE_FILTERS.put("M01", new M01MultipleLogFilter());
        RECEIVE_FILTERS.put("A29", new Field5LogFilter());
        RECEIVE_FILTERS.put("A31", new Field5LogFilter());
        RECEIVE_FILTERS.put("T15", new T15CheckCardTypeLogFilter());
        RECEIVE_FILTERS.put("P02", new P02LogFilter());
    }

    private LogUtil() {
    }

    /**
     * Filters a log line that holds a "Send Message =" or "Receive Message =" frame; other lines
     * pass unchanged.
     */
    public static String filterLog(String data) {
        if (data == null) {
            return null;
        }
        if (data.contains(SEND_PREFIX)) {
            return sendMsgFilter(data);
        }
        if (data.contains(RECEIVE_PREFIX)) {
            return receiveMsgFilter(data);
        }
        return data;
    }

    public static String sendMsgFilter(String msg) {
        String first = ExtDataHelper.getSegment(msg, FS, 0);
        int stx = first.lastIndexOf(STX);
        String command = stx >= 0 ? first.substring(stx + STX.length()) : first;
        if (command.length() > 3) {
            command = command.substring(command.length() - 3);
        }
        return apply(SEND_FILTERS.get(command), command, msg);
    }

    public static String receiveMsgFilter(String msg) {
        String command = ExtDataHelper.getSegment(msg, FS, 1);
        return apply(RECEIVE_FILTERS.get(command), command, msg);
    }

    private static String apply(LogFilter filter, String command, String msg) {
        if (filter == null) {
            return msg;
        }
        try {
            return filter.filter(command, FS, msg);
        } catch (RuntimeException e) {
            // a frame too short for its filter is logged as it is
            return msg;
        }
    }
}
