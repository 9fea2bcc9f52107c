package com.pax.poslink;

import com.pax.poslink.PaymentRequest.CommercialCard;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class PaymentPacker {

    private static final Map<String, String> extDataTags = MapBuilder.<String, String>create()
            .put("TableNum",                "TABLE")
            .put("GuestNum",                "GUEST")
            .put("SignatureCapture",        "SIGN")
            .put("TicketNum",               "TICKET")
            .put("HRefNum",                 "HREF")
            .put("TipRequest",              "TIPREQ")
            .put("SignUploadFlag",          "SIGNUPLOAD")
            .put("ReportStatus",            "REPORTSTATUS")
            .put("Token",                   "TOKEN")
            .put("TokenRequest",            "TOKENREQUEST")
            .put("CardType",                "CARDTYPE")
            .put("CardTypeBitmap",          "CARDTYPEBITMAP")
            .put("PassthruData",            "PASSTHRUDATA")
            .put("Odometer",                "ODOMETER")
            .put("VehicleNo",               "VEHICLENO")
            .put("JobNo",                   "JOBNO")
            .put("DriverID",                "DRIVERID")
            .put("EmployeeNo",              "EMPLOYEENO")
            .put("LicenseNo",               "LICENSENO")
            .put("JobID",                   "JOBID")
            .put("DepartmentNo",            "DEPARTMENTNO")
            .put("CustomerData",            "CUSTOMERDATA")
            .put("UserID",                  "USERID")
            .put("VehicleID",               "VEHICLEID")
            .put("ReturnReason",            "RETURNREASON")
            .put("OrigTransDate",           "ORIGTRANSDATE")
            .put("OrigPAN",                 "ORIGPAN")
            .put("OrigExpiryDate",          "ORIGEXPIRYDATE")
            .put("OrigTransTime",           "ORIGTRANSTIME")
            .put("DisProgPrompts",          "DISPROGPROMPTS")
            .put("GatewayID",               "GATEWAYID")
            .put("EntryModeBitmap",         "ENTRYMODEBITMAP")
            .put("GetSign",                 "GETSIGN")
            .put("ReceiptPrint",            "RECEIPTPRINT")
            .put("CPMode",                  "CPMODE")
            .put("Track1Data",              "TRACK1DATA")
            .put("Track2Data",              "TRACK2DATA")
            .put("Track3Data",              "TRACK3DATA")
            .put("DebitNetwork",            "DEBITNETWORK")
            .put("MM_ID",                   "MM_ID")
            .put("MM_Name",                 "MM_NAME")
            .put("FleetPromptCode",         "FLEETPROMPTCODE")
            .put("CustomerEnrollmentCode",  "CUSTOMERENROLLMENTCODE")
            .put("StationNo",               "STATIONNO")
            .put("OrigSettlementDate",      "ORIGSETTLEMENTDATE")
            .put("OrigTransType",           "ORIGTRANSTYPE")
            .put("CustomizeData1",          "CUSTOMIZEDATA1")
            .put("CustomizeData2",          "CUSTOMIZEDATA2")
            .put("CustomizeData3",          "CUSTOMIZEDATA3")
            .put("ForceFSA",                "FORCEFSA")
            .put("AddlRspDataRequest",      "ADDLRSPDATAREQUEST")
            .put("UserLanguage",            "USERLANGUAGE")
            .put("ForceCC",                 "FORCECC")
            .put("GlobalUID",               "GLOBALUID")
            .put("OrigAmount",              "ORIGAMOUNT")
            .put("OrigBatchNum",            "ORIGBATCHNUM")
            .put("OrigTransID",             "ORIGTRANSID")
            .put("DistransPrompts",         "DISTRANSPROMPTS")
            .getMap();

    static int frameMessages(PaymentRequest request, ArrayList<String> msgList) {
        ArrayList<String> payload = new ArrayList<String>();
        int packCode = buildPaymentMessage(request, payload);
        if (packCode < 0) {
            return packCode;
        }
        for (int i = 0; i < payload.size(); ++i) {
            // frame as STX + payload + ETX + LRC
            String msg = payload.get(i).concat("\u0003");
            char lrc = POSLinkCommon.lrc(msg);
            msg = "\u0002" + msg + lrc;
            msgList.add(msg);
        }
        return 0;
    }

    private static int buildPaymentMessage(PaymentRequest request, ArrayList<String> msgList) {
        String tenderType = "";
        if (request.TenderType == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        }

        String strValue;
        strValue = Integer.toString(request.TenderType);
        for (String[] tenderTypeTag : POSLinkCommon.tenderTypeTags) {
            if (strValue.compareTo(tenderTypeTag[0]) == 0) {
                tenderType = tenderTypeTag[1];
                break;
            }
        }
        if (tenderType.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,tender type error");
            return -1003;
        }

        String strPaymentMessage = tenderType;
        strPaymentMessage += "\u001c";
        strPaymentMessage += "1.61";
        strPaymentMessage += "\u001c";

        String tranType;
        if (request.TransType == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        }

        tranType = POSLinkCommon.getPayType(request.TransType);
        if (tranType.length() == 0) {
            LogStaticWrapper.getLog().e("packPayment,trans type error");
            return -1004;
        }

        strPaymentMessage += tranType;
        strPaymentMessage += "\u001c";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // amount information
        String amountInfo = "" + request.Amount;
        amountInfo += "\u001f";
        amountInfo += request.TipAmt;
        amountInfo += "\u001f";
        amountInfo += request.CashBackAmt;
        amountInfo += "\u001f";
        amountInfo += request.SurchargeAmt;
        amountInfo += "\u001f";
        amountInfo += request.TaxAmt;
        amountInfo += "\u001f";
        amountInfo += request.FuelAmt;
        amountInfo += "\u001f";
        amountInfo += request.ServiceFee;
        amountInfo = trimTrailingSeparators(amountInfo);

        // account information
        String accountInfo = "" + POSLinkCommon.readFromExt(request.ExtData, "Account");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "ExpDate");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "CVV");
        accountInfo += "\u001f";
        accountInfo += request.TenderType == 5 ? "C" :
                (request.TenderType == 4 ? (POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0 ? "V" : "F") :
                        (request.TenderType == 9 ? POSLinkCommon.readFromExt(request.ExtData, "EBTType").equals("") &&
                                POSLinkCommon.readFromExt(request.ExtData, "EBTFoodStampVoucher").compareTo("T") == 0 ? "V" : POSLinkCommon.readFromExt(request.ExtData, "EBTType") : ""));
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "VoucherNum");
        accountInfo += "\u001f";
        String duplicate = request.TransactionBehavior.ForceDuplicate;
        if ((duplicate == null || duplicate.isEmpty())
                && !POSLinkCommon.readFromExt(request.ExtData, "Force").isEmpty()) {
            duplicate = POSLinkCommon.readFromExt(request.ExtData, "Force").equals("T") ? "1" : "0";
        }
        accountInfo += duplicate;
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "FirstName");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "LastName");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "CountryCode");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "StateCode");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "CityName");
        accountInfo += "\u001f";
        accountInfo += POSLinkCommon.readFromExt(request.ExtData, "EmailAddress");
        accountInfo += "\u001f";
        accountInfo += request.GiftCardType;
        accountInfo += "\u001f";
        accountInfo += request.CVVBypassReason;
        accountInfo += "\u001f";
        accountInfo += request.GiftTenderType;
        accountInfo = trimTrailingSeparators(accountInfo);

        // trace information
        String traceInfo = "" + request.ECRRefNum;
        traceInfo += "\u001f";
        traceInfo += request.InvNum;
        traceInfo += "\u001f";
        traceInfo += request.AuthCode;
        traceInfo += "\u001f";
        traceInfo += request.OrigRefNum;
        traceInfo += "\u001f";
        traceInfo += POSLinkCommon.readFromExt(request.ExtData, "TimeStamp");
        traceInfo += "\u001f";
        traceInfo += request.ECRTransID;
        traceInfo += "\u001f";
        traceInfo += (request.OrigECRRefNum != null && !request.OrigECRRefNum.isEmpty()) ? request.OrigECRRefNum : POSLinkCommon.readFromExt(request.ExtData, "OrigECRRefNum");
        traceInfo += "\u001f";
        traceInfo += request.Original.PaymentService2000;
        traceInfo += "\u001f";
        traceInfo += request.Original.AuthorizationResponse;
        traceInfo += "\u001f";
        traceInfo += request.OrigTraceNum;
        traceInfo += "\u001f";
        traceInfo += request.Original.OriginalTransactionIdentifier;
        traceInfo = trimTrailingSeparators(traceInfo);

        // AVS information
        String avsInfo = "" + request.Zip;
        avsInfo += "\u001f";
        avsInfo += request.Street;
        avsInfo += "\u001f";
        avsInfo += request.Street2;
        avsInfo = trimTrailingSeparators(avsInfo);

        // cashier information
        String cashierInfo = "" + request.ClerkID;
        cashierInfo += "\u001f";
        cashierInfo += POSLinkCommon.readFromExt(request.ExtData, "ShiftID");
        cashierInfo = trimTrailingSeparators(cashierInfo);

        // commercial card information, falling back to ExtData where the field is empty
        String commercialInfo = "" + (StringUtils.isEmpty(request.PONum) ? request.CommercialCard.PONumber : request.PONum);
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.CustomerCode)
                ? POSLinkCommon.readFromExt(request.ExtData, "CustomerCode") : request.CommercialCard.CustomerCode;
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.TaxExempt)
                ? POSLinkCommon.readFromExt(request.ExtData, "TaxExempt") : request.CommercialCard.TaxExempt;
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.TaxExemptID)
                ? POSLinkCommon.readFromExt(request.ExtData, "TaxExemptID") : request.CommercialCard.TaxExemptID;
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.MerchantTaxID)
                ? POSLinkCommon.readFromExt(request.ExtData, "MerchantTaxID") : request.CommercialCard.MerchantTaxID;
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.DestinationZipCode)
                ? POSLinkCommon.readFromExt(request.ExtData, "DestinationZipCode") : request.CommercialCard.DestinationZipCode;
        commercialInfo += "\u001f";
        commercialInfo += StringUtils.isEmpty(request.CommercialCard.ProductDescription)
                ? POSLinkCommon.readFromExt(request.ExtData, "ProductDescription") : request.CommercialCard.ProductDescription;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.ShipFromZipCode;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.DestinationCountryCode;
        commercialInfo += "\u001f";
        commercialInfo += taxDetailFields(request);
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.SummaryCommodityCode;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.DiscountAmount;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.FreightAmount;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.DutyAmount;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.OrderDate;
        commercialInfo += "\u001f";
        commercialInfo += lineItemFields(request);
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.ShippingCompany;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.ShippingTrackingNumber;
        commercialInfo += "\u001f";
        commercialInfo += request.CommercialCard.AdditionalFees;
        commercialInfo = trimTrailingSeparators(commercialInfo);

        // MOTO / e-commerce information
        String motoInfo = "" + POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceMode");
        motoInfo += "\u001f";
        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceTransType");
        motoInfo += "\u001f";
        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "ECommerceSecureType");
        motoInfo += "\u001f";
        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "MOTOECommerceOrderNum");
        motoInfo += "\u001f";
        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "Installments");
        motoInfo += "\u001f";
        motoInfo += POSLinkCommon.readFromExt(request.ExtData, "CurrentInstallment");
        motoInfo = trimTrailingSeparators(motoInfo);

        String additionalInfo = extDataFields(request);

        // check information
        String checkInfo = "" + POSLinkCommon.readFromExt(request.ExtData, "CheckSaleType");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckRoutingNum");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "Account");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckNum");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckType");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckIDType");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "CheckIDValue");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "Birth");
        checkInfo += "\u001f";
        checkInfo += POSLinkCommon.readFromExt(request.ExtData, "PhoneNum");
        checkInfo += "\u001f";
        checkInfo += request.Zip;
        checkInfo = trimTrailingSeparators(checkInfo);

        String hostCredential = hostCredentialFields(request);

        String msgToPack = "";
        if ("T00".equals(tenderType)) {
            String lodgingInfo = lodgingFields(request);
            String autoRentalInfo = autoRentalFields(request);
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += accountInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
            msgToPack += "\u001c";
            msgToPack += avsInfo;
            msgToPack += "\u001c";
            msgToPack += cashierInfo;
            msgToPack += "\u001c";
            msgToPack += commercialInfo;
            msgToPack += "\u001c";
            msgToPack += motoInfo;
            msgToPack += "\u001c";
            msgToPack += additionalInfo;
            msgToPack += "\u001c";
            msgToPack += POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            msgToPack += "\u001c";
            msgToPack += StringUtils.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            msgToPack += "\u001c";
            msgToPack += lodgingInfo;
            msgToPack += "\u001c";
            msgToPack += autoRentalInfo;
            msgToPack += "\u001c";
            msgToPack += hostCredential;
        } else if ("T02".equals(tenderType)) {
            String lodgingInfo = lodgingFields(request);
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += accountInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
            msgToPack += "\u001c";
            msgToPack += cashierInfo;
            msgToPack += "\u001c";
            msgToPack += additionalInfo;
            msgToPack += "\u001c";
            msgToPack += POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            msgToPack += "\u001c";
            msgToPack += StringUtils.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            msgToPack += "\u001c";
            msgToPack += lodgingInfo;
            msgToPack += "\u001c";
            msgToPack += hostCredential;
        } else if ("T04".equals(tenderType) || "T06".equals(tenderType) || "T08".equals(tenderType)) {
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += accountInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
            msgToPack += "\u001c";
            msgToPack += cashierInfo;
            msgToPack += "\u001c";
            msgToPack += additionalInfo;
            msgToPack += "\u001c";
            msgToPack += POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            msgToPack += "\u001c";
            msgToPack += StringUtils.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            msgToPack += "\u001c";
            msgToPack += hostCredential;
        } else if ("T10".equals(tenderType)) {
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
            msgToPack += "\u001c";
            msgToPack += cashierInfo;
            msgToPack += "\u001c";
            msgToPack += additionalInfo;
            msgToPack += "\u001c";
            msgToPack += POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            msgToPack += "\u001c";
            msgToPack += StringUtils.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            msgToPack += "\u001c";
            msgToPack += hostCredential;
        } else if ("T12".equals(tenderType)) {
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += checkInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
            msgToPack += "\u001c";
            msgToPack += cashierInfo;
            msgToPack += "\u001c";
            msgToPack += additionalInfo;
            msgToPack += "\u001c";
            msgToPack += POSLinkCommon.readFromExt(request.ExtData, "POSEchoData");
            msgToPack += "\u001c";
            msgToPack += StringUtils.isEmpty(request.ContinuousScreen) ? "0" : request.ContinuousScreen;
            msgToPack += "\u001c";
            msgToPack += hostCredential;
        } else if ("T14".equals(tenderType)) {
            msgToPack += amountInfo;
            msgToPack += "\u001c";
            msgToPack += traceInfo;
        }

        msgList.add(strPaymentMessage + msgToPack);
        return 0;
    }

    private static String hostCredentialFields(PaymentRequest request) {
        String hostCredential = "";
        PaymentRequest.HostCredentialInformation hostCredInfo = request.HostCredentialInformation;
        try {
            KillNullUtil.killNull(hostCredInfo);
            hostCredential += hostCredInfo.MID;
            hostCredential += "\u001f";
            hostCredential += hostCredInfo.ServiceUser;
            hostCredential += "\u001f";
            hostCredential += hostCredInfo.ServicePassword;
            hostCredential = trimTrailingSeparators(hostCredential);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return hostCredential;
    }

    private static String taxDetailFields(PaymentRequest request) {
        String taxDetails = "";
        List<PaymentRequest.CommercialCard.TaxDetail> taxDetailList = request.CommercialCard.TaxDetails;
        if (taxDetailList.size() <= 0) {
            return taxDetails;
        }
        for (int i = 0; i < taxDetailList.size(); i++) {
            taxDetails += taxDetailList.get(i).toFieldString();
            if (i != taxDetailList.size() - 1) {
                taxDetails += "|";
            }
        }
        return taxDetails;
    }

    private static String lineItemFields(PaymentRequest request) {
        String lineItems = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> lineItemDetails = request.CommercialCard.LineItemDetails;
        if (lineItemDetails.size() <= 0) {
            return lineItems;
        }
        for (int i = 0; i < lineItemDetails.size(); i++) {
            PaymentRequest.CommercialCard.LineItemDetail detail = lineItemDetails.get(i);
            String lineItem = "";
            lineItem += detail.ItemSequenceNumber;
            lineItem += "\u001e";
            lineItem += detail.ProductCode;
            lineItem += "\u001e";
            lineItem += detail.ItemCommodityCode;
            lineItem += "\u001e";
            lineItem += detail.ItemDescription;
            lineItem += "\u001e";
            lineItem += detail.ItemQuantity;
            lineItem += "\u001e";
            lineItem += detail.ItemMeasurementUnit;
            lineItem += "\u001e";
            lineItem += detail.ItemUnitPrice;
            lineItem += "\u001e";
            lineItem += detail.ItemDiscountAmount;
            lineItem += "\u001e";
            lineItem += detail.ItemDiscountRate;
            lineItem += "\u001e";
            lineItem += CommercialCard.taxDetailsToString(detail.TaxDetails);
            lineItem += "\u001e";
            lineItem += detail.LineItemTotal;
            lineItems += lineItem;
            if (i != lineItemDetails.size() - 1) {
                lineItems += "\u001d";
            }
        }
        return lineItems;
    }

    private static String extDataFields(PaymentRequest request) {
        StringBuilder sb = new StringBuilder("");
        StringBuilder token = new StringBuilder();
        StringBuilder cardType = new StringBuilder();
        StringBuilder href = new StringBuilder();
        sb.append(annotatedFieldsToString(request.Restaurant));
        sb.append(annotatedFieldsToString(request.HostGateWay));
        sb.append(annotatedFieldsToString(request.TransactionBehavior));
        sb.append(annotatedFieldsToString(request.Original));
        sb.append(annotatedFieldsToString(request.FleetCard));
        sb.append(annotatedFieldsToString(request.MultiMerchant));
        for (String sourceTag : extDataTags.keySet()) {
            String srcValue = POSLinkCommon.readFromExt(request.ExtData, sourceTag);
            if (srcValue.isEmpty()) {
                continue;
            }
            String destTag = extDataTags.get(sourceTag);
            // values already supplied by the request objects take precedence over ExtData
            if (Pattern.matches(".*\u001F" + destTag + "=.*", sb) ||
                    Pattern.matches("^" + destTag + "=.*", sb)) {
                continue;
            }
            if ("Token".equals(sourceTag)) {
                token.append(destTag).append("=").append(srcValue);
                token.append("\u001f");
                continue;
            }
            if ("CardType".equals(sourceTag)) {
                cardType.append(destTag).append("=").append(srcValue);
                cardType.append("\u001f");
                continue;
            }
            if ("HRefNum".equals(sourceTag)) {
                href.append(destTag).append("=").append(srcValue);
                href.append("\u001f");
                continue;
            }
            if ("OrigTransType".equals(sourceTag)) {
                int origTransType = StringUtils.toInt(srcValue);
                String tranType = POSLinkCommon.getPayType(origTransType);
                sb.append(destTag).append("=").append(tranType);
                sb.append("\u001f");
                continue;
            }
            sb.append(destTag).append("=").append(srcValue);
            sb.append("\u001f");
        }
        sb.insert(0, href.toString());
        sb.append(token.toString());
        sb.append(cardType.toString());

        return new StringBuilder(trimTrailingSeparators(sb.toString())).toString();
    }

    private static String annotatedFieldsToString(Object object) {
        StringBuilder sb = new StringBuilder();
        StringBuilder token = new StringBuilder();
        StringBuilder cardType = new StringBuilder();
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                String value = (String) field.get(object);
                if (!StringUtils.isEmpty(value)) {
                    if (field.isAnnotationPresent(ExtDataName.class)) {
                        ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
                        if ("TOKEN".equals(extDataName.value())) {
                            token.append(extDataName.value()).append("=").append(value);
                            token.append("\u001f");
                        } else if ("CARDTYPE".equals(extDataName.value())) {
                            cardType.append(extDataName.value()).append("=").append(value);
                            cardType.append("\u001f");
                        } else if ("ORIGTRANSTYPE".equals(extDataName.value())) {
                            int origTransType = StringUtils.toInt(value);
                            String tranType = POSLinkCommon.getPayType(origTransType);
                            sb.append(extDataName.value()).append("=").append(tranType);
                            sb.append("\u001f");
                        } else {
                            sb.append(extDataName.value()).append("=").append(value);
                            sb.append("\u001f");
                        }
                    }
                }
                field.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        sb.append(token.toString());
        sb.append(cardType.toString());
        return sb.toString();
    }

    private static String lodgingFields(PaymentRequest request) {
        String lodgingInfo = "";
        PaymentRequest.LodgingInfo lodgingInformation = request.LodgingInfo;
        try {
            KillNullUtil.killNull(lodgingInformation);
            lodgingInfo += lodgingInformation.RoomNumber;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.FolioNumber;
            lodgingInfo += "\u001f";
            lodgingInfo += roomRateFields(lodgingInformation.RoomRates);
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.ChargeType;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.NoShowFlag;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.CheckInDate;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.CheckOutDate;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.SpecialProgramCode;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingInformation.DepartureAdjustedAmount;
            lodgingInfo += "\u001f";
            lodgingInfo += lodgingItemFields(lodgingInformation.LodgingItems);
            lodgingInfo = trimTrailingSeparators(lodgingInfo);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return "";
        }
        return lodgingInfo;
    }

    private static String autoRentalFields(PaymentRequest request) {
        String autoRentalInfo = "";
        PaymentRequest.AutoRentalInfo autoRentalInformation = request.AutoRentalInfo;
        try {
            KillNullUtil.killNull(autoRentalInformation);
            autoRentalInfo += autoRentalInformation.AgreementNumber;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.DailyRate;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.RentalDuration;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.InsuranceAmount;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.AllocatedMiles;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.MileRate;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.Name;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.DriverLicenseNumber;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.RentalProgramType;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.PickupLocationName;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.PickupCity;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.PickupState;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.PickupCountryCode;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.PickupDatetime;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ReturnLocation;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ReturnCity;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ReturnState;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ReturnCountryCode;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ReturnDatetime;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.TotalMiles;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.CustomerTaxID;
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.VehicleClassID;
            autoRentalInfo += "\u001f";
            autoRentalInfo += extraChargeFields(autoRentalInformation.ExtraChargeItems);
            autoRentalInfo += "\u001f";
            autoRentalInfo += autoRentalInformation.ExtraChargesAmount;
            autoRentalInfo = trimTrailingSeparators(autoRentalInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return autoRentalInfo;
    }

    private static String roomRateFields(List<PaymentRequest.LodgingInfo.RoomRates> roomRates) {
        String roomRate = "";
        if (roomRates == null || roomRates.isEmpty()) {
            return roomRate;
        }
        for (PaymentRequest.LodgingInfo.RoomRates rate : roomRates) {
            roomRate += rate.StayDuration;
            roomRate += ",";
            roomRate += rate.RoomRateAmount;
            roomRate += ",";
            roomRate += rate.RoomRateTax;
            if (roomRates.indexOf(rate) != roomRates.size() - 1) {
                roomRate += "|";
            }
        }
        return roomRate;
    }

    private static String lodgingItemFields(List<PaymentRequest.LodgingInfo.LodgingItem> lodgingItems) {
        String lodgingItem = "";
        if (lodgingItems == null || lodgingItems.isEmpty()) {
            return lodgingItem;
        }
        for (PaymentRequest.LodgingInfo.LodgingItem item : lodgingItems) {
            lodgingItem += item.ItemType;
            lodgingItem += ",";
            lodgingItem += item.ItemAmount;
            lodgingItem += ",";
            lodgingItem += item.ItemCode;
            if (lodgingItems.indexOf(item) != lodgingItems.size() - 1) {
                lodgingItem += "|";
            }
        }
        return lodgingItem;
    }

    private static String extraChargeFields(List<PaymentRequest.AutoRentalInfo.ExtraChargeItem> extraChargeItems) {
        String extraCharge = "";
        if (extraChargeItems == null || extraChargeItems.isEmpty()) {
            return extraCharge;
        }
        for (PaymentRequest.AutoRentalInfo.ExtraChargeItem item : extraChargeItems) {
            extraCharge += item.ItemType;
            extraCharge += ",";
            extraCharge += item.ExtraChargeAmount;
            if (extraChargeItems.indexOf(item) != extraChargeItems.size() - 1) {
                extraCharge += "|";
            }
        }
        return extraCharge;
    }

    private static String trimTrailingSeparators(String msgToClear) {
        char lastChar;
        int sepTrimLeft = 0;
        while (sepTrimLeft < msgToClear.length()) {
            lastChar = msgToClear.charAt(msgToClear.length() - 1 - sepTrimLeft);
            if (lastChar != '\u001f') {
                break;
            }
            sepTrimLeft++;
        }
        return msgToClear.substring(0, msgToClear.length() - sepTrimLeft);
    }
}
