/*
 * Copies the result code, result text and Text from a ManageResponse; text has no default, so it
 * stays null when unpack gets a null source.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class InputTextResponse extends BaseResponse<ManageResponse> {
    private String text;

    public String getText() {
        return text;
    }

    @Override
    protected void unpack(ManageResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        this.resultCode = srcResponse.ResultCode;
        this.resultTxt = srcResponse.ResultTxt;
        this.text = srcResponse.Text;
    }

}
