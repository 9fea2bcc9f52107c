/*
 * Takes segment 5 of the message split on fs, hands it to LogFilter.Const.maskField, and returns
 * the rewritten message.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

final class Field5LogFilter implements LogFilter{
    @Override
    public final String filter(String command, String fs, String receiveMsg) {
        String str = ExtDataHelper.getSegment(receiveMsg, fs,5); // segment 5
        receiveMsg = LogFilter.Const.maskField(receiveMsg, str);
        return receiveMsg;
    }
}
