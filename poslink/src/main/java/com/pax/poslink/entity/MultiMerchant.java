package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Multiple merchant parameters, sent and received as MM_ID and MM_NAME ExtData items.
 */
public class MultiMerchant {
    @ExtDataName("MM_ID")
    public String Id = "";
    @ExtDataName("MM_NAME")
    public String Name = "";
}
