/*
 * Carries a form-list result: unpack copies the result code, result text and FormList from a
 * CustomFormResponse, and a null source leaves all three untouched.
 */
package com.pax.poslink.customFormManage;

import com.pax.poslink.CustomFormResponse;
import com.pax.poslink.base.BaseResponse;

public class GetFormListResponse extends BaseResponse<CustomFormResponse> {
    private String formList = "";

    public String getFormList() {
        return formList;
    }

    @Override
    protected void unpack(CustomFormResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
        formList = srcResponse.FormList;
    }
}
