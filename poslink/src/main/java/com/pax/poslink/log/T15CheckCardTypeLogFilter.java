/*
 * Unless DEBUG is set, passes segments 7, 8 and 9 of the message, split on fs, to
 * LogFilter.Const.maskField in turn.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

public class T15CheckCardTypeLogFilter implements LogFilter {

    @Override
    public String filter(String command, String fs, String receiveMsg) {
        if(LogFilter.Const.DEBUG){
            return receiveMsg;
        }
        // mask segments 7, 8 and 9
        String str = ExtDataHelper.getSegment(receiveMsg, fs, 7);
        receiveMsg = LogFilter.Const.maskField(receiveMsg, str);

        // Segment 8 is read from the message already rewritten for segment 7.
        str = ExtDataHelper.getSegment(receiveMsg, fs, 8);
        receiveMsg = LogFilter.Const.maskField(receiveMsg, str);

        str = ExtDataHelper.getSegment(receiveMsg, fs, 9);
        // Segment 9 may run into the end marker, so it is cut before [03] when present.
        int endIndex = str.indexOf("[03]");
        if(endIndex != -1){
            str = str.substring(0,endIndex);
        }
        receiveMsg = LogFilter.Const.maskField(receiveMsg, str);
        return receiveMsg;
    }
}
