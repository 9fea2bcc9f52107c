/*
 * Unless LogFilter.Const.DEBUG is set, passes each fs-separated segment, then the text after the
 * last fs, to LogFilter.Const.maskField.
 */
package com.pax.poslink.log;

import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.internal.ExtDataHelper;

public class M01MultipleLogFilter implements LogFilter {

    @Override
    public String filter(String command, String fs, String receiveMsg) {
        if(LogFilter.Const.DEBUG){
            return receiveMsg;
        }
        int segmentCount = StringUtils.countSegments(receiveMsg, fs);
        int startIndex  = 1;
        // When segment 1 reads M01, segments 1 to 4 stay as they are.
        if("M01".equals(ExtDataHelper.getSegment(receiveMsg, fs, 1))){
            startIndex = 5;
        }
        for (int i = startIndex; i < segmentCount; i++) {
            String str = ExtDataHelper.getSegment(receiveMsg, fs, i);
            receiveMsg = LogFilter.Const.maskField(receiveMsg, str);
        }

        int lastFsIndex = receiveMsg.lastIndexOf(fs);
        if(lastFsIndex != -1){
            int endSign = receiveMsg.lastIndexOf("[03]");
            // The tail is cut before the last [03], so the end marker is not passed on; without a
            // later [03] the tail is skipped.
            if(endSign != -1 && endSign > lastFsIndex){
                String str = receiveMsg.substring(lastFsIndex + fs.length(),endSign);
                receiveMsg = LogFilter.Const.maskField(receiveMsg, str);
            }
        }
        return receiveMsg;
    }
}
