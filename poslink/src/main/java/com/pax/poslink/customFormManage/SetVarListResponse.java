/*
 * Keeps only the result code and text from a CustomFormResponse; unpack ignores a null source,
 * leaving the inherited values as they were.
 */
package com.pax.poslink.customFormManage;

import com.pax.poslink.CustomFormResponse;
import com.pax.poslink.base.BaseResponse;

public class SetVarListResponse extends BaseResponse<CustomFormResponse> {
    @Override
    protected void unpack(CustomFormResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
    }
}
