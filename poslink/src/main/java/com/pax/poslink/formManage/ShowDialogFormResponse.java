/*
 * Copies the result code, result text and LabelSelected from a ManageResponse; labelSelected
 * starts as "", so its getter returns an empty string, not null, before a non-null unpack.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowDialogFormResponse extends BaseResponse<ManageResponse> {
    private String labelSelected = "";

    public String getLabelSelected() {
        return labelSelected;
    }

    @Override
    protected void unpack(ManageResponse srcResponse) {
        if (srcResponse == null) {
            return;
        }
        resultCode = srcResponse.ResultCode;
        resultTxt = srcResponse.ResultTxt;
        labelSelected = srcResponse.LabelSelected;
    }
}
