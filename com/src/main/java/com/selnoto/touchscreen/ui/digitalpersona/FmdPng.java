package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

/**
 * The PNG image of one fingerprint capture, shown while a fingerprint is being enrolled. Like Fmd
 * it only travels inside this process, so it has no map form. The array is not copied.
 */
public class FmdPng extends MappableAdapter {
    protected byte[] png;

    public FmdPng() {
    }

    public FmdPng(byte[] png) {
        this.png = png;
    }

    public byte[] getPng() {
        return png;
    }
}
