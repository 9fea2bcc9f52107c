/*
 * Plain holder for a VAS code, its data entries and NDEF data.
 */
package com.pax.poslink;

public class VASResponseInfo {
    public String VASCode;
    public String[] VASData;
    public String NDEFData;
}
