/*
 * Unpacks a batch response whose fields are already split apart into a BatchResponse. Each
 * received field is first placed in a numbered slot that fieldIndexMap chooses for the response
 * type. fieldRules then says which slot, and which sub-field inside it, feeds each response
 * property. Slot 19 holds TAG=value entries: each is copied onto the multi-merchant object, a few
 * known tags go to response fields, and the rest become elements of an ExtData XML document built
 * with the JDK DOM API, together with the receipt lines of slot 11. That document is serialized,
 * and its children, without the root tags, become the response's ExtData text.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ExtDataHelper;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class BatchResponseUnpacker {
    /**
     * Replaced with a fresh ExtDataFields on every unpackBatch call, so it only reflects the
     * latest call made on this instance.
     */
    private ExtDataFields extData = null;
    
    // {response field, source slot, sub-field index or -1 for the whole slot, field type,
    //  1 = do not set on the response, enabled, -, -}
    static int[][] fieldRules = {
            {0, 2, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // ResultCode
            {1, 3, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // ResultTxt

            {2, 5, 0, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CreditCount
            {4, 5, 1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // DebitCount
            {6, 5, 2, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // EBTCount
            {8, 5, 3, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // GiftCount
            {10, 5, 4, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // LoyaltyCount
            {12, 5, 5, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CashCount
            {14, 5, 6, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CHECKCount

            {3, 6, 0, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CreditAmount
            {5, 6, 1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // DebitAmount
            {7, 6, 2, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // EBTAmount
            {9, 6, 3, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // GiftAmount
            {11, 6, 4, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // LoyaltyAmount
            {13, 6, 5, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CashAmount
            {15, 6, 6, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // CHECKAmount

            {16, 7, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // Timestamp

            {17, 8, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // TID
            {18, 9, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // MID

            {19, 4, 4, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostTraceNum
            {20, 4, 5, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // BatchNum
            {21, 4, 2, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // AuthCode
            {22, 4, 3, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostCode
            {23, 4, 0, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostResponse
            {24, 4, 1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // Message

            {25, 11, -1, POSLinkCommon.FieldType.LINES - 1, 1, 1, -1, -1}, // ExtData

            {26, 12, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFTotalCount
            {27, 13, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFTotalAmount
            {28, 14, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFUploadedCount
            {29, 15, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFUploadedAmount
            {30, 16, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFFailedCount
            {31, 17, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFFailedTotal
            {32, 18, -1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // SAFDeletedCount

            {35, 20, 0, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // RecordType
            {36, 20, 1, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // ReversalTimeStamp
            {37, 20, 2, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostResponseCode
            {38, 20, 3, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostResponseMessage
            {39, 20, 4, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // HostReferenceNumber
            {40, 20, 5, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // GatewayTransactionID
            {41, 20, 6, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // OrigAmount
            {42, 20, 7, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // MaskedPAN
            {43, 20, 8, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // BatchNo
            {44, 20, 9, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // ReversalAuthCode
            {45, 20, 10, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // OrigTransType
            {46, 20, 11, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}, // OrigTransDateTime
            {47, 20, 12, POSLinkCommon.FieldType.TEXT - 1, 0, 1, -1, -1}  // OrigTransAuthCode
    };
    
    /**
     * Snapshot of slots 0 to 20 after unpackBatch has routed the received fields; slot 21 of the
     * working array has no field here.
     */
    final class ExtDataFields {
        // Received fields of a batch operation, by slot.
        public String slot0;
        public String slot1;
        public String slot2;
        public String slot3;
        public String slot4;
        public String slot5;
        public String slot6;
        public String slot7;
        public String slot8;
        public String slot9;
        public String slot10;
        public String slot11;
        public String slot12;
        public String slot13;
        public String slot14;
        public String slot15;
        public String slot16;
        public String slot17;
        public String slot18;
        public String slot19;
        public String slot20;
    
        /**
         * Starts every slot as an empty string, so a slot that the response type never fills reads
         * as "" rather than null.
         */
        public ExtDataFields() {
            slot0 = "";
            slot1 = "";
            slot2 = "";
            slot3 = "";
            slot4 = "";
            slot5 = "";
            slot6 = "";
            slot7 = "";
            slot8 = "";
            slot9 = "";
            slot10 = "";
            slot11 = "";
            slot12 = "";
            slot13 = "";
            slot14 = "";
            slot15 = "";
            slot16 = "";
            slot17 = "";
            slot18 = "";
            slot19 = "";
            slot20 = "";
        }
    }

    /**
     * Returns 0 once the response is filled, or -1 when a rule names no source slot or an unknown
     * field type. type must index fieldIndexMap (0 to 13) and fields must be non-null, or the
     * array accesses throw; r.TORResponseInfo must also exist, since the enabled rules always
     * write into it. Even types map to {-1}, so all their fields are dropped and every property is
     * set to "".
     */
    public final int unpackBatch(int type, String[] fields, BatchResponse r) {
        extData = new ExtDataFields();
        // Twenty-two working slots, one more than ExtDataFields holds; each starts empty so that
        // slots the map never targets still split without error below.
        String[] extDataFieldValue = new String[22];
        // Only positions present both in the received fields and in the type's map are routed:
        // received fields beyond the map are ignored, and a short message leaves the later slots
        // empty.
        int maxLength = fields.length < fieldIndexMap[type].length ? fields.length : fieldIndexMap[type].length;

        for (int index = 0; index < 22; ++index) {
            extDataFieldValue[index] = "";
        }

        int paraIndex;
        // copy input field to ExtData
        for (paraIndex = 0; paraIndex < maxLength; ++paraIndex) {
            // For type 5 the map is {0, 1, 2, 3, 19, 20}, so the received field at index 4 lands
            // in slot 19 and the one at index 5 in slot 20.
            int extDataIndex = fieldIndexMap[type][paraIndex];
            // Map entries outside 0..21, such as the -1 of the even types, drop the field.
            if (extDataIndex >= 0 && extDataIndex < 22)
            {
                extDataFieldValue[extDataIndex] = fields[paraIndex];
            }
        }

        // Mirrors slots 0 to 20 into the extData field; slot 21 is not carried over.
        extData.slot0 = extDataFieldValue[0];
        extData.slot1 = extDataFieldValue[1];
        extData.slot2 = extDataFieldValue[2];
        extData.slot3 = extDataFieldValue[3];
        extData.slot4 = extDataFieldValue[4];
        extData.slot5 = extDataFieldValue[5];
        extData.slot6 = extDataFieldValue[6];
        extData.slot7 = extDataFieldValue[7];
        extData.slot8 = extDataFieldValue[8];
        extData.slot9 = extDataFieldValue[9];
        extData.slot10 = extDataFieldValue[10];
        extData.slot11 = extDataFieldValue[11];
        extData.slot12 = extDataFieldValue[12];
        extData.slot13 = extDataFieldValue[13];
        extData.slot14 = extDataFieldValue[14];
        extData.slot15 = extDataFieldValue[15];
        extData.slot16 = extDataFieldValue[16];
        extData.slot17 = extDataFieldValue[17];
        extData.slot18 = extDataFieldValue[18];
        extData.slot19 = extDataFieldValue[19];
        extData.slot20 = extDataFieldValue[20];

        Document document = null;

        // A blank DOM document collects the ExtData XML; if no builder can be configured, the
        // exception is only logged and document, and root below, stay null.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.newDocument();

        } catch (ParserConfigurationException e) {

            Log.exceptionLog(e);
        }

        Element root = null;
        Element el = null;
        if (document != null) {
            // The root element's tags are stripped again after serialization, leaving just its
            // children as ExtData.
            root = document.createElement("ExtData");
            document.appendChild(root);
        }
        
        // Only slots 4, 5, 6, 19 and 20 are split. fieldRules uses sub-field indexes only on slots
        // 4, 5, 6 and 20, and slot 19 feeds the multi-merchant loop, so the other entries of this
        // array are not read.
        String[][] extDataSub = new String[21][];
        String extDataDelimiter = "" + (char) (0x1F);
        String fieldDelimiter = "=";
        // Slots 4, 19 and 20 hold 0x1F-separated parts. String.split drops trailing empty parts,
        // so a list can come back shorter than expected, which the length check in the rule loop
        // tolerates; an empty slot splits to a single empty string.
        extDataSub[4] = extDataFieldValue[4].split(extDataDelimiter);
        // Slots 5 and 6 hold '='-separated values per card type: a slot 5 of "4=1=0" gives
        // CreditCount 4, DebitCount 1 and EBTCount 0, while the gift-through-check count rules
        // find no element and get "".
        extDataSub[5] = extDataFieldValue[5].split(fieldDelimiter);
        extDataSub[6] = extDataFieldValue[6].split(fieldDelimiter);
        extDataSub[19] = extDataFieldValue[19].split(extDataDelimiter);
        extDataSub[20] = extDataFieldValue[20].split(extDataDelimiter);
    
        
        // Applies each rule in table order; every current row has 1 in column 5, so the skip below
        // does not fire.
        for (paraIndex = 0; paraIndex < fieldRules.length; ++paraIndex) {
            String sourceData = "";
            if (fieldRules[paraIndex][5] == 0) {
                continue;
            }
    
            // A non-negative sub-field index picks one element of the split slot, or "" when the
            // slot split into too few parts; for example the HostTraceNum rule {19, 4, 4, ...}
            // reads element 4 of slot 4.
            if (fieldRules[paraIndex][2] >= 0 && fieldRules[paraIndex][1] >= 0) {
                if (extDataSub[fieldRules[paraIndex][1]].length > fieldRules[paraIndex][2]) {
                    sourceData = extDataSub[fieldRules[paraIndex][1]][fieldRules[paraIndex][2]];
                }
            } else if (fieldRules[paraIndex][1] >= 0) {
                // A sub-field index of -1 means the whole slot text is used, as for ResultCode
                // from slot 2.
                sourceData = extDataFieldValue[fieldRules[paraIndex][1]];
            } else {
                // A negative source slot is a table error; it aborts the unpack with -1 and leaves
                // the response partly filled.
                LogStaticWrapper.getLog().e("unpackBatch program error");
                return -1;
            }
    
            // Column 3 selects how the value is treated. TEXT passes it through unchanged; LINES,
            // used only by the ExtData rule on slot 11, also adds one Line element per
            // 0x1F-separated part to the XML.
            switch (fieldRules[paraIndex][3]) {
                case POSLinkCommon.FieldType.TEXT - 1:
                    break;
    
                case POSLinkCommon.FieldType.LINES - 1:
                    if (sourceData.length() > 0) {
                        String[] lineOfReceipt = sourceData.split(extDataDelimiter);
                        for (int lineIndex = 0; lineIndex < lineOfReceipt.length; ++lineIndex) {
                            el = document.createElement("Line");
                            el.appendChild(document.createTextNode(lineOfReceipt[lineIndex]));
                            root.appendChild(el);
                        }
                    }
    
                    break;
    
                // Any other type code ends the unpack with -1.
                default:
                    return -1;
            }
    
            // A 1 in column 4, as in the ExtData rule, keeps the value out of the response object,
            // so that content reaches ExtData only through the XML.
            if (fieldRules[paraIndex][4] == 0)
                setResponseField(fieldRules[paraIndex][0], sourceData, r);
        }
        
        // Slot 19 carries multi-merchant TAG=value entries separated by 0x1F. This loop runs after
        // the rules, so tags that set response fields override values already written above.
        String[] multiMerchantStrings = extDataSub[19];
        for (paraIndex = 0; paraIndex < multiMerchantStrings.length; paraIndex++) {
            String multiMerchantString = multiMerchantStrings[paraIndex];
            // Only the first '=' splits tag from value, so a value may itself contain '='. Entries
            // without '=', including the single empty string from an empty slot, are skipped.
            int idx = multiMerchantString.indexOf("=");
            String tag;
            String value;
        
            if (idx == -1) {
                continue;
            } else {
                tag = multiMerchantString.substring(0, idx);
                value = multiMerchantString.substring(idx + 1);
                // Every tagged entry is first offered to the multi-merchant object, whatever its
                // tag, before the tag-specific handling below.
                ExtDataHelper.setAnnotatedField(tag, value, r.MultiMerchant);
            }
        
            // The SAF failure tags override fields 30 and 31, and the batch failure tags fill
            // fields 33 and 34, which no rule sets; these four tags are not added to the XML.
            if ("SAFFAILEDCOUNT".equals(tag)) {
                setResponseField(30, value, r);
            } else if ("SAFFAILEDTOTAL".equals(tag)) {
                setResponseField(31, value, r);
            } else if ("FAILEDTRANSNO".equals(tag)) {
                setResponseField(33, value, r);
            } else if ("FAILEDCOUNT".equals(tag)) {
                setResponseField(34, value, r);
            } else if ("MM_NAME".equals(tag)) {
                // MM_NAME is written as element MM_Name, matching the MM_Name key that
                // BatchRequestPacker looks up in a request's ExtData.
                el = document.createElement("MM_Name");
                el.appendChild(document.createTextNode(value));
                root.appendChild(el);
            } else {
                // The tag text becomes the element name as it stands, so createElement throws a
                // DOMException if the text is not a valid XML name.
                el = document.createElement(tag);
                el.appendChild(document.createTextNode(value));
                root.appendChild(el);
            }
        }

        String xmlString = "";

        // Secure processing is enabled before the transformer is created. A failure in any step
        // below is only logged and leaves xmlString empty, so ExtData becomes "".
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformer = transFactory.newTransformer();
            DOMSource dom = new DOMSource(document);

            // Neither indentation nor an XML declaration is written, so the output starts directly
            // with the root tag, as the fixed offsets below require.
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            // Output goes through a UTF-8 writer into an in-memory byte buffer, which is decoded
            // afterwards.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8"));

            StreamResult xmlResult = new StreamResult(pw);

            transformer.transform(dom, xmlResult);

            // The byte stream is decoded as UTF-8, the same charset it was written with.
            xmlString = bos.toString("UTF-8");
        } catch (TransformerConfigurationException e) {

            Log.exceptionLog(e);
        } catch (IllegalArgumentException e) {

            Log.exceptionLog(e);
        } catch (TransformerException e) {

            Log.exceptionLog(e);
        } catch (UnsupportedEncodingException e) {

            Log.exceptionLog(e);
        }
        // An empty root serializes as <ExtData/>, which is 10 characters, so any result under 12
        // characters has no child elements and ExtData is set empty.
        if (xmlString.length() < 12) {
            r.ExtData = "";
        } else {
            // Skips the 9 characters of <ExtData> and drops the 10 of </ExtData>; for example
            // <ExtData><Line>A</Line></ExtData> (33 characters) gives substring(9, 23), which is
            // <Line>A</Line>.
            r.ExtData = xmlString.substring(9, xmlString.length() - 1 - 9);
        }

        // Serialization failures do not show in the return value; only table errors return -1.
        return 0;
    }

    // Slot of each received field, per batch response type.
    static int[][] fieldIndexMap = {
            {-1},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 20},
            {-1},
            {0, 1, 2, 3, 4, 10, 11, 7, 8, 9, 19, 20},
            {-1},
            {0, 1, 2, 3, 19, 20},
            {-1},
            {0, 1, 2, 3, 4, 10, 11, 7, 8, 9, 19, 20},
            {-1},
            {0, 1, 2, 3, 12, 13, 7, 14, 15, 16, 17, 20},
            {-1},
            {0, 1, 2, 3, 18, 20},
            {-1},
            {0,1,2,3,20}
    };

    /**
     * Writes one value to the response property numbered by fieldCode, the same numbering as
     * column 0 of fieldRules. Code 25 (ExtData) and any unlisted code are ignored, and codes 35 to
     * 47 write into r.TORResponseInfo.
     */
    private static void setResponseField(int fieldCode, String value, BatchResponse r) {
        switch (fieldCode) {
            case 0:
                r.ResultCode = value;
                break;
            case 1:
                r.ResultTxt = value;
                break;
            case 2:
                r.CreditCount = value;
                break;
            case 3:
                r.CreditAmount = value;
                break;
            case 4:
                r.DebitCount = value;
                break;
            case 5:
                r.DebitAmount = value;
                break;
            case 6:
                r.EBTCount = value;
                break;
            case 7:
                r.EBTAmount = value;
                break;
            case 8:
                r.GiftCount = value;
                break;
            case 9:
                r.GiftAmount = value;
                break;
            case 10:
                r.LoyaltyCount = value;
                break;
            case 11:
                r.LoyaltyAmount = value;
                break;
            case 12:
                r.CashCount = value;
                break;
            case 13:
                r.CashAmount = value;
                break;
            case 14:
                r.CHECKCount = value;
                break;
            case 15:
                r.CHECKAmount = value;
                break;
            case 16:
                r.Timestamp = value;
                break;
            case 17:
                r.TID = value;
                break;
            case 18:
                r.MID = value;
                break;
            case 19:
                r.HostTraceNum = value;
                break;
            case 20:
                r.BatchNum = value;
                break;
            case 21:
                r.AuthCode = value;
                break;
            case 22:
                r.HostCode = value;
                break;
            case 23:
                r.HostResponse = value;
                break;
            case 24:
                r.Message = value;
                break;
            case 26:
                r.SAFTotalCount = value;
                break;
            case 27:
                r.SAFTotalAmount = value;
                break;
            case 28:
                r.SAFUploadedCount = value;
                break;
            case 29:
                r.SAFUploadedAmount = value;
                break;
            case 30:
                r.SAFFailedCount = value;
                break;
            case 31:
                r.SAFFailedTotal = value;
                break;
            case 32:
                r.SAFDeletedCount = value;
                break;
            // Codes 33 and 34 come only from the FAILEDTRANSNO and FAILEDCOUNT multi-merchant
            // tags.
            case 33:
                r.BatchFailedRefNum = value;
                break;
            case 34:
                r.BatchFailedCount = value;
                break;
            case 35:
                r.TORResponseInfo.RecordType = value;
                break;
            case 36:
                r.TORResponseInfo.ReversalTimeStamp = value;
                break;
            case 37:
                r.TORResponseInfo.HostResponseCode = value;
                break;
            case 38:
                r.TORResponseInfo.HostResponseMessage = value;
                break;
            case 39:
                r.TORResponseInfo.HostReferenceNumber = value;
                break;
            case 40:
                r.TORResponseInfo.GatewayTransactionID = value;
                break;
            case 41:
                r.TORResponseInfo.OrigAmount = value;
                break;
            case 42:
                r.TORResponseInfo.MaskedPAN = value;
                break;
            case 43:
                r.TORResponseInfo.BatchNo = value;
                break;
            case 44:
                r.TORResponseInfo.ReversalAuthCode = value;
                break;
            case 45:
                r.TORResponseInfo.OrigTransType = value;
                break;
            case 46:
                r.TORResponseInfo.OrigTransDateTime = value;
                break;
            case 47:
                r.TORResponseInfo.OrigTransAuthCode = value;
                break;
        }
    }
}
