/*
 * Replaces every occurrence of segment 3, read from the text before the first [03], with
 * LogFilter.Const.MASK; an empty segment or DEBUG returns the message unchanged.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

public class P02LogFilter implements LogFilter {

    @Override
    public String filter(String command, String fs, String receiveMsg) {
        if(LogFilter.Const.DEBUG){
            return receiveMsg;
        }
        String str = ExtDataHelper.getSegment(receiveMsg, "[03]",0);
        String cardNo = ExtDataHelper.getSegment(str, fs,3);
        if(cardNo.isEmpty()){
            return receiveMsg;
        }
        return receiveMsg.replace(cardNo,LogFilter.Const.MASK);
    }
}
