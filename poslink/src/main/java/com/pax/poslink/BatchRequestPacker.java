package com.pax.poslink;

import com.pax.poslink.internal.ExtDataUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

final class BatchRequestPacker {
    public static int packBatch(BatchRequest r, ArrayList<String> packets) {
        ArrayList messages = new ArrayList();
        int packCode = packBatchBody(messages, r);
        if (packCode < 0) {
            return packCode;
        }
        for (int i = 0; i < messages.size(); i++) {
            String packet = (String) messages.get(i);
            packet += "\u0003";
            packet = "\u0002" + packet + POSLinkCommon.lrc(packet);
            packets.add(packet);
        }
        return 0;
    }
    
    private static String packMultiMerchant(BatchRequest r) {
        String mmName;
        StringBuilder multiMerchant = new StringBuilder("");
        multiMerchant.append(ExtDataUtil.toExtData(r.MultiMerchant));
        String mmId = POSLinkCommon.readFromExt(r.ExtData, "MM_ID");
        if(!mmId.isEmpty() && !multiMerchant.toString().contains("MM_ID=")) {
            multiMerchant.append("MM_ID=").append(mmId);
            multiMerchant.append("\u001f");
        }
    
        mmName = POSLinkCommon.readFromExt(r.ExtData, "MM_Name");
        if(!mmName.isEmpty() && !multiMerchant.toString().contains("MM_NAME=")) {
            multiMerchant.append("MM_NAME=").append(mmName);
            multiMerchant.append("\u001f");
        }
    
        if(!"".equals(multiMerchant.toString())) {
            multiMerchant = new StringBuilder(ExtDataUtil.trimTrailingSeparators(multiMerchant.toString()));
        }
        return multiMerchant.toString();
    }

    private static int packBatchBody(ArrayList<String> messages, BatchRequest r) {
        String command;
        if (r == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        if (r.TransType <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return -1000;
        }
        String transType = Integer.toString(r.TransType);
        command = "";
        for (int i = 0; i < POSLinkCommon.batchCommands.length; i++) {
            if (transType.compareTo(POSLinkCommon.batchCommands[i][0]) == 0) {
                command = POSLinkCommon.batchCommands[i][1];
                break;
            }
        }
        if (command.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return -1004;
        }
        String batchMessage = command + '\u001c' + "1.61";
        try {
            KillNullUtil.killNull(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String strTmp = "";
        final String strB00 = "B00";
        final String strB02 = "B02";
        final String strB04 = "B04";
        final String strB06 = "B06";
        final String strB08 = "B08";

        final String strB10 = "B10";
        final String strB12 = "B12";

        if (command.compareTo(strB00) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.Timestamp;
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + packMultiMerchant(r);
        } else if (command.compareTo(strB02) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.Timestamp;
        } else if (command.compareTo(strB04) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + getEdcType(r);
        } else if (command.compareTo(strB06) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.Timestamp;
        } else if (command.compareTo(strB08) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.SAFIndicator;
        } else if (command.compareTo(strB10) == 0) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.SAFIndicator;
        } else if (command.equals(strB12)) {
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + getEdcType(r);
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + POSLinkCommon.getPayType(r.PaymentType);
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + POSLinkCommon.getCardType(r.CardType);
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.RecordNum;
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.RefNum;
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.AuthCode;
            strTmp = strTmp + '\u001c';
            strTmp = strTmp + r.ECRRefNum;
            strTmp = strTmp + '\u001c' + packMultiMerchant(r);
        }
        batchMessage = batchMessage + strTmp;
        messages.add(batchMessage);
        return 0;
    }
    
    private static String getEdcType(BatchRequest r) {
        if (r.EDCType < 0 || r.EDCType >= POSLinkCommon.edcTypes.length) {
            return "";
        }
        return POSLinkCommon.edcTypes[r.EDCType];
    }
}
