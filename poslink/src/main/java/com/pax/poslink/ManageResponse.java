package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

/**
 * Reply to a ManageRequest. SigFileName is the path of the file the signature data was saved to.
 */
public class ManageResponse extends BaseResponse<ManageResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String ButtonNum = "";
    public String LabelSelected = "";
    public String SignStatus = "";
    public String SigFileName = "";
    public String Text = "";

    /**
     * The unpacker fills the public fields directly; nothing is copied here.
     */
    @Override
    protected void unpack(ManageResponse srcResponse) {
    }
}
