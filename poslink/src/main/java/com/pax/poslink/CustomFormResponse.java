/*
 * Holds the reply fields of a custom-form command, each defaulting to "". unpack is empty and
 * copies nothing from its argument.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

public class CustomFormResponse extends BaseResponse<CustomFormResponse> {
    public String ResultCode    = "";
    public String ResultTxt     = "";
    public String FormList      = "";
    public String VarList       = "";
    public String RunFormResult       = "";


    @Override
    protected void unpack(CustomFormResponse srcStr) {
    }
}
