/*
 * Passes segment 2 of the message, split on fs, to LogFilter.Const.maskField and returns the
 * rewritten message.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

final class Field2LogFilter implements LogFilter{

    @Override
    public final String filter(String command, String fs, String receiveMsg) {
        String str = ExtDataHelper.getSegment(receiveMsg, fs,2); // segment 2
        receiveMsg = LogFilter.Const.maskField(receiveMsg, str);
        return receiveMsg;
    }
}
