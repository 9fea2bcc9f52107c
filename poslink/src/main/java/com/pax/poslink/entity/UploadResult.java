package com.pax.poslink.entity;

/**
 * Outcome of AbstractPosLink.uploadLog: the terminal's and POSLink's own upload error codes and
 * the serial number the log went under.
 */
public class UploadResult {
    public boolean isSuccessful = false;
    public String posLinkUploadErrorCode = "";
    public String terminalUploadErrorCode = "";
    public String sn = "";
}
