/*
 * Cuts out the frame from P05 to the next [03] (or to the end), reads its segment 4 split on fs,
 * and replaces that value everywhere in the message with LogFilter.Const.MASK.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

public class P05LogFilter implements LogFilter {

    @Override
    public String filter(String command, String fs, String receiveMsg) {
        if(LogFilter.Const.DEBUG){
            return receiveMsg;
        }

        int p05Index = receiveMsg.indexOf("P05");
        String p05Frame = receiveMsg.substring(p05Index);
        int endIndex = p05Frame.indexOf("[03]");
        if (endIndex < 0) endIndex = p05Frame.length();
        p05Frame = receiveMsg.substring(0,p05Index + endIndex);

        p05Index = p05Frame.indexOf("P05");
        p05Frame = p05Frame.substring(p05Index);
        String cardNo = ExtDataHelper.getSegment(p05Frame, fs, 4);
        // String.replace rewrites every occurrence across the whole message, so values of four
        // characters or fewer are left alone.
        if (cardNo.length() > 4) {
            receiveMsg = receiveMsg.replace(cardNo,LogFilter.Const.MASK);
        }
        return receiveMsg;
    }
}
