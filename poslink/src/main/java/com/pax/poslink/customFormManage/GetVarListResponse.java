/*
 * Carries a variable-list result: unpack copies the result code, result text and VarList from a
 * CustomFormResponse, and a null source leaves all three untouched.
 */
package com.pax.poslink.customFormManage;

import com.pax.poslink.CustomFormResponse;
import com.pax.poslink.base.BaseResponse;

public class GetVarListResponse extends BaseResponse<CustomFormResponse> {
    private String varList = "";

    public String getVarList() {
        return varList;
    }

    @Override
    protected void unpack(CustomFormResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
        varList = srcResponse.VarList;
    }
}
