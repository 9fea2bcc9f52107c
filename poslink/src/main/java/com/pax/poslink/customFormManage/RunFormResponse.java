/*
 * Exposes a form run's outcome: unpack copies the result code, text and RunFormResult from a
 * CustomFormResponse. runFormResult has no default, so it stays null until a non-null source is
 * unpacked.
 */
package com.pax.poslink.customFormManage;

import com.pax.poslink.CustomFormResponse;
import com.pax.poslink.base.BaseResponse;

public class RunFormResponse extends BaseResponse<CustomFormResponse> {
    private String runFormResult;

    public String getRunFormResult() {
        return runFormResult;
    }

    @Override
    protected void unpack(CustomFormResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        this.resultCode = srcResponse.ResultCode;
        this.resultTxt = srcResponse.ResultTxt;
        this.runFormResult = srcResponse.RunFormResult;
    }
}
