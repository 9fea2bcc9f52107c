/*
 * Copies the result code and text, plus the sign status, button number, signature file name and
 * text, from a ManageResponse in unpack. All four extra fields default to "", so the getters
 * return empty strings rather than null until a non-null source is unpacked; a null source changes
 * nothing.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowTextBoxResponse extends BaseResponse<ManageResponse> {
    private String signStatus = "";
    private String buttonNum = "";
    private String sigFileName = "";
    private String text = "";

    public String getSignStatus() {
        return signStatus;
    }

    public String getButtonNum() {
        return buttonNum;
    }

    public String getSigFileName() {
        return sigFileName;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void unpack(ManageResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
        signStatus = srcResponse.SignStatus;
        buttonNum = srcResponse.ButtonNum;
        sigFileName = srcResponse.SigFileName;
        text = srcResponse.Text;


    }
}
