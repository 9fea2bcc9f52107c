package com.pax.poslink;

/**
 * Host credential data a payment reply returns.
 */
public class HostCredentialInfo {
    public String HostTID = "";
}
