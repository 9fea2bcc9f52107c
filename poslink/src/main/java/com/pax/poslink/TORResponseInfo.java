/*
 * A plain holder for a time-out reversal record: thirteen strings that start as "" and have no
 * behaviour. The Orig fields describe the reversed transaction, and the others describe the
 * reversal itself.
 */
package com.pax.poslink;

/**
 * Time-out reversal details of a reply.
 */
public class TORResponseInfo {
    public String RecordType = "";
    public String ReversalTimeStamp = "";
    public String HostResponseCode = "";
    public String HostResponseMessage = "";
    public String HostReferenceNumber = "";
    public String GatewayTransactionID = "";
    public String OrigAmount = "";
    public String MaskedPAN = "";
    public String BatchNo = "";
    public String ReversalAuthCode = "";
    public String OrigTransType = "";
    public String OrigTransDateTime = "";
    public String OrigTransAuthCode = "";
}
