/*
 * Keeps only the result code and text from a ManageResponse; unpack returns early on a null
 * source, changing nothing.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowItemResponse extends BaseResponse<ManageResponse> {
    @Override
    protected void unpack(ManageResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
    }
}
