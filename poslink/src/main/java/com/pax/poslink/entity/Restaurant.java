package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

/**
 * Restaurant parameters, sent and received as TABLE, GUEST and TICKET ExtData items.
 */
public class Restaurant {
    @ExtDataName("TABLE")
    public String TableNumber = "";
    @ExtDataName("GUEST")
    public String GuestNumber = "";
    @ExtDataName("TICKET")
    public String TicketNumber = "";
}
