/*
 * Copies the result code, result text and ButtonNum from a ManageResponse; buttonNum is a String
 * defaulting to "", so callers parsing it as a number must handle the empty case.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowDialogResponse extends BaseResponse<ManageResponse> {
    private String buttonNum = "";

    public String getButtonNum() {
        return buttonNum;
    }

    @Override
    protected void unpack(ManageResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
        buttonNum = srcResponse.ButtonNum;
    }
}
