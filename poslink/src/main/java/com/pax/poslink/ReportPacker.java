package com.pax.poslink;

import com.pax.poslink.internal.ExtDataUtil;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

final class ReportPacker {

    public static int packReport(ReportRequest request, ArrayList<String> reqBuffer) {
        int iRet = 0;
        ArrayList<String> reports = new ArrayList<>();
        iRet = buildReportFrame(reports, request);
        if (iRet < 0) {
            return iRet;
        }

        for (int i = 0; i < reports.size(); i++) {
            String strData = reports.get(i) + "\u0003";
            char lrc = POSLinkCommon.lrc(strData);
            reqBuffer.add("\u0002" + strData + lrc);
        }

        return 0;
    }

    private static int buildReportFrame(ArrayList<String> reports, ReportRequest request) {
        String tmp = "";
        String retBuffer;

        if (request == null) {
            LogStaticWrapper.getLog().e("packReport,request is null");

            return -998;
        }

        if (request.TransType <= 0) {
            LogStaticWrapper.getLog().e("packReport,trans type no set");

            return -1000;
        }

        for (int i = 0; i < POSLinkCommon.REPORT_TRANS_TYPE_TABLE.length; i++) {
            if (Integer.toString(request.TransType).compareTo(POSLinkCommon.REPORT_TRANS_TYPE_TABLE[i][0]) == 0) {
                tmp = POSLinkCommon.REPORT_TRANS_TYPE_TABLE[i][1];
                break;
            }
        }

        if (tmp.length() == 0) {
            LogStaticWrapper.getLog().e("packReport,trans type error");

            return -1004;
        }

        String strTransType = tmp;
        retBuffer = strTransType + "\u001c";
        retBuffer += "1.61";

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("R00".equals(strTransType)) {
            retBuffer += "\u001c";
            retBuffer += getEdcName(request);
            retBuffer += "\u001c";
            retBuffer += POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(strTransType)) {
            retBuffer += "\u001c";
            retBuffer += getEdcName(request);
            retBuffer += "\u001c";
            retBuffer += POSLinkCommon.getPayType(request.PaymentType);
            retBuffer += "\u001c";
            retBuffer += POSLinkCommon.getCardType(request.CardType);
            retBuffer += "\u001c";
            retBuffer += request.RecordNum;
            retBuffer += "\u001c";
            retBuffer += request.RefNum;
            retBuffer += "\u001c";
            retBuffer += request.AuthCode;
            retBuffer += "\u001c";
            retBuffer += request.ECRRefNum;
            retBuffer += "\u001c";
            retBuffer += buildExtFields(request);
        } else if ("R04".equals(strTransType)
                || "R06".equals(strTransType)
                || "R08".equals(strTransType)) {
        } else if ("R10".equals(strTransType)) {
            retBuffer += "\u001c";
            retBuffer += request.SAFIndicator;
        } else if ("R12".equals(strTransType)) {
            retBuffer += "\u001c";
            retBuffer += getEdcName(request);
            retBuffer += "\u001c";
            retBuffer += POSLinkCommon.getPayType(request.PaymentType);
            retBuffer += "\u001c";
            retBuffer += POSLinkCommon.getCardType(request.CardType);
            retBuffer += "\u001c";
            retBuffer += request.AuthCode;
            retBuffer += "\u001c";
            retBuffer += request.ECRTransID;
            retBuffer += "\u001c";
            retBuffer += buildExtFields(request);
        }

        reports.add(retBuffer);

        return 0;
    }

    private static String getEdcName(ReportRequest request) {
        if (request.EDCType < 0 || request.EDCType >= POSLinkCommon.EDC_TYPE_NAMES.length) {
            return "";
        }

        return POSLinkCommon.EDC_TYPE_NAMES[request.EDCType];
    }

    private static String buildExtFields(ReportRequest request) {
        StringBuilder ext = new StringBuilder();
        String tmp;

        ext.append(ExtDataUtil.toExtData(request.MultiMerchant));

        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if(!tmp.isEmpty()){
            ext.append("MM_ID=").append(tmp);
            ext.append("\u001f");
        }

        tmp = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if(!tmp.isEmpty()){
            ext.append("MM_NAME=").append(tmp);
            ext.append("\u001f");
        }

        tmp = POSLinkCommon.readFromExt(request.ExtData, "GlobalUID");
        if(!tmp.isEmpty()){
            ext.append("GLOBALUID=").append(tmp);
            ext.append("\u001f");
        }
        tmp = request.HRefNum;
        if(StringUtils.isNullOrEmpty(tmp)){
            tmp = POSLinkCommon.readFromExt(request.ExtData, "HRefNum");
        }
        if(!tmp.isEmpty()){
            ext.append("HREF=").append(tmp);
            ext.append("\u001f");
        }
        tmp = request.LastTransaction;
        if(!tmp.isEmpty()){
            ext.append("LASTTRANSACTION=").append(tmp);
            ext.append("\u001f");
        }

        if (!"".equals(ext.toString())) {
            ext = new StringBuilder(ExtDataUtil.trimTrailingSeparators(ext.toString()));
        }

        return ext.toString();
    }
}
