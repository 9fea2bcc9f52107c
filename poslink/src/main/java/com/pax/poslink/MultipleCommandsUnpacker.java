package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MultipleCommandsUnpacker {
    public static int unpack(String[] data, MultipleCommandsResponse response, MultipleCommandsRequest request, String appDataFolder, LogStaticWrapper.ILog log) {
        List responses = new ArrayList<>();
        response.responses = responses;
        if (data == null || data.length < 4) {
            return -1;
        }
        response.ResultCode = data[2];
        response.ResultTxt = data[3];
        int i = 4;
        int j = 0;
        int num = 1;
        while (i < data.length) {
            String rspStr = Base64.decodeToString(data[i], Base64.DEFAULT);
            String[] subdata;
            if (rspStr.contains("\u0003")) {
                int length = rspStr.lastIndexOf("\u0003");
                subdata = rspStr.substring(0, length).split("\u001c");
            } else {
                subdata = rspStr.split("\u001c");
            }
            String more = subdata[0];
            // a leading "1" means the response continues in the next field
            while (true) {
                if ("1".equals(more)) {
                    ++i;
                    if (i >= data.length) {
                        return -1;
                    }
                    String rspStrnext = Base64.decodeToString(data[i], Base64.DEFAULT);
                    if (rspStrnext.contains("\u0003")) {
                        int length = rspStrnext.lastIndexOf("\u0003");
                        subdata = rspStrnext.substring(0, length).split("\u001c");
                    } else {
                        subdata = rspStrnext.split("\u001c");
                    }
                    more = subdata[0];
                    int n = rspStrnext.indexOf("\u001c");
                    if (n < 0) {
                        return -1;
                    }
                    int end = rspStr.lastIndexOf("\u0003");
                    if (end < 0) {
                        end = rspStr.length();
                    }
                    rspStr = rspStr.substring(0, end) + rspStrnext.substring(n);

                    if (rspStr.contains("\u0003")) {
                        int length = rspStr.lastIndexOf("\u0003");
                        subdata = rspStr.substring(0, length).split("\u001c");
                    } else {
                        subdata = rspStr.split("\u001c");
                    }
                } else {
                    break;
                }

            }

            StringBuffer sb = new StringBuffer();
            sb.append(String.format("Receive Message After Decode(%s) =", num));
            sb.append(LogUtil.receiveMsgFilter(Log.convert2Hex(rspStr)));
            log.v(sb.toString());
            num++;

            if (subdata.length < 2) {
                return -1;
            }
            String tag = subdata[1];
            if (tag.length() < 3) {
                return -1;
            }
            String commandNumber = tag.substring(1, 3);
            String commandGroup = tag.substring(0, 1);
            int command = 0;
            try {
                command = Integer.parseInt(commandNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
            List<String> datalist = new ArrayList(Arrays.asList(subdata));
            datalist.remove(0);
            String[] d = datalist.toArray(new String[1]);

            int ret;
            switch (commandGroup) {
                case "T":
                    //Payment
                    PaymentResponseUnpacker paytRspUnptr = new PaymentResponseUnpacker();
                    PaymentResponse paymentRsp = new PaymentResponse();
                    if (j >= request.requests.size() || !(request.requests.get(j) instanceof PaymentRequest)) {
                        return -1;
                    }
                    ret = paytRspUnptr.unpackPayment(command, d, paymentRsp, ((PaymentRequest) request.requests.get(j)).TenderType);
                    if (ret < 0) {
                        paymentRsp = null;
                        log.e("unpack PaymentResponse Error =" + ret);
                    }
                    responses.add(paymentRsp);
                    break;
                case "A":
                    //Manage
                    ManageResponseUnpacker manaRspUnptr = new ManageResponseUnpacker();
                    ManageResponse manageRsp = new ManageResponse();
                    String sigSavePath = "";
                    if (j < request.requests.size() && request.requests.get(j) instanceof ManageRequest) {
                        sigSavePath = ((ManageRequest) request.requests.get(j)).SigSavePath;
                    }
                    ret = manaRspUnptr.unpack(command, d, manageRsp, appDataFolder, sigSavePath);
                    if (ret < 0) {
                        manageRsp = null;
                        log.e("unpack ManageResponse Error =" + ret);
                    }
                    responses.add(manageRsp);
                    break;
                case "B":
                    //Batch
                    BatchResponseUnpacker batchResUnpacr = new BatchResponseUnpacker();
                    BatchResponse batchRsp = new BatchResponse();
                    ret = batchResUnpacr.unpackBatch(command, d, batchRsp);
                    if (ret < 0) {
                        batchRsp = null;
                        log.e("unpack BatchResponse Error =" + ret);
                    }
                    responses.add(batchRsp);
                    break;
                case "R":
                    //Report
                    ReportParser reportParser = new ReportParser();
                    ReportResponse reportRsp = new ReportResponse();
                    if (j >= request.requests.size() || !(request.requests.get(j) instanceof ReportRequest)) {
                        return -1;
                    }
                    ret = reportParser.unpack(command, d, reportRsp, ((ReportRequest) request.requests.get(j)).EDCType);
                    if (ret < 0) {
                        reportRsp = null;
                        log.e("unpack ReportResponse Error =" + ret);
                    }
                    responses.add(reportRsp);
                    break;

                case "D":
                    //CustomForm
                    CustomFormResponseUnpacker formResponseUnpacker = new CustomFormResponseUnpacker();
                    CustomFormResponse customFormResponse = new CustomFormResponse();
                    ret = formResponseUnpacker.unpack(tag, d, customFormResponse);
                    if (ret < 0) {
                        customFormResponse = null;
                        log.e("unpack PaymentResponse Error =" + ret);
                    }
                    responses.add(customFormResponse);
                    break;
                case "X":
                    //Payload
                    PayloadResponseUnpacker payloadResponseUnpacker = new PayloadResponseUnpacker();
                    PayloadResponse payloadResponse = new PayloadResponse();
                    payloadResponseUnpacker.unpack(d, payloadResponse);
                    responses.add(payloadResponse);
                    break;
                default:
                    log.e("Not support response: " + commandGroup);
                    break;
            }

            j++;
            i++;
        }

        return 0;
    }
}
