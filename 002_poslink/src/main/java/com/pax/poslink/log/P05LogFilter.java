package com.pax.poslink.log;

import com.pax.poslink.internal.ExtDataHelper;

public class P05LogFilter implements LogFilter {

    @Override
    public String filter(String dealWith, String fs, String receiveMsg) {
        if(LogFilter.Const.DEBUG){
            return receiveMsg;
        }

        int fsIndex = receiveMsg.indexOf("P05");
        String re1 = receiveMsg.substring(fsIndex);
        int endIndex = re1.indexOf("[03]");
        if (endIndex < 0) endIndex = re1.length();
        re1 = receiveMsg.substring(0,fsIndex + endIndex);

        fsIndex = re1.indexOf("P05");
        re1 = re1.substring(fsIndex);
        String cardNo = ExtDataHelper.getSegment(re1, fs, 4);
        if (cardNo.length() > 4) {
            receiveMsg = receiveMsg.replace(cardNo,LogFilter.Const.MASK);
        }
        return receiveMsg;
    }
}
