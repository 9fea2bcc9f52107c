package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class MultipleCommandsPacker {
    private static int maxPacketLength = 3000;

    public static int pack(MultipleCommandsRequest request, ArrayList<String> sendDataList, LogStaticWrapper.ILog log) {
        ArrayList<String> base64Arr = new ArrayList<>();
        List<BaseRequest> list = request.requests;
        ArrayList<String> msgContent = new ArrayList<>();
        for (BaseRequest item : list) {
            BaseRequest req = invokePack(item);
            String msg;
            if (req instanceof PaymentRequest) {
                PaymentRequest paymentRequest = (PaymentRequest) req;
                ArrayList<String> packets = new ArrayList<>();
                int ret = PaymentPacker.frameMessages(paymentRequest, packets);
                if (ret < 0) {
                    log.e("Pack paymentrequest error =" + ret);
                    return ret;
                }
                for (String s : packets) {
                    // drop the trailing LRC character
                    msg = s.substring(0, s.length() - 1);
                    msgContent.add(msg);
                    base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                }
            } else if (req instanceof ManageRequest) {
                ManageRequest manageRequest = (ManageRequest) req;
                if (!POSLinkCommon.isUpdateResourceCmd(manageRequest.TransType)) {
                    ArrayList<String> packets = new ArrayList<>();
                    int ret = ManageRequestPacker.packManage(manageRequest, packets);
                    if (ret < 0) {
                        log.e("Pack ManageRequest error =" + ret);
                        return ret;
                    }
                    for (String s : packets) {
                        msg = s.substring(0, s.length() - 1);
                        msgContent.add(msg);
                        base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                    }
                }
            } else if (req instanceof BatchRequest) {
                BatchRequest batchRequest = (BatchRequest) req;
                ArrayList<String> packets = new ArrayList<>();

                int ret = BatchRequestPacker.packBatch(batchRequest, packets);
                if (ret < 0) {
                    log.e("Pack BatchRequest error =" + ret);
                    return ret;
                }
                for (String s : packets) {
                    msg = s.substring(0, s.length() - 1);
                    msgContent.add(msg);
                    base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                }
            } else if (req instanceof ReportRequest) {
                ReportRequest reportRequest = (ReportRequest) req;
                ArrayList<String> packets = new ArrayList<>();
                int ret = ReportPacker.packReport(reportRequest, packets);
                if (ret < 0) {
                    log.e("Pack ReportRequest error =" + ret);
                    return ret;
                }
                for (String s : packets) {
                    msg = s.substring(0, s.length() - 1);
                    msgContent.add(msg);
                    base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                }
            } else if (req instanceof CustomFormRequest) {
                CustomFormRequest customFormRequest = (CustomFormRequest) req;
                ArrayList<String> packets = new ArrayList<>();
                int ret = CustomFormRequestPacker.packCustomForm(customFormRequest, packets);
                if (ret < 0) {
                    log.e("Pack CustomFormRequest error =" + ret);
                    return ret;
                }
                for (String s : packets) {
                    msg = s.substring(0, s.length() - 1);
                    msgContent.add(msg);
                    base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                }
            } else if (req instanceof PayloadRequest) {
                PayloadRequest payloadRequest = (PayloadRequest) req;
                ArrayList<String> packets = new ArrayList<>();
                int ret = PayloadRequestPacker.pack(payloadRequest, packets);
                if (ret < 0) {
                    log.e("Pack PayloadRequest error =" + ret);
                    return ret;
                }
                for (String s : packets) {
                    msg = s.substring(0, s.length() - 1);
                    msgContent.add(msg);
                    base64Arr.add(Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP));
                }
            }
        }

        ArrayList<String> rsps = new ArrayList<>();

        if (!msgContent.isEmpty()) {
            for (int i = 0; i < msgContent.size(); i++) {
                String str = msgContent.get(i);
                StringBuffer sb = new StringBuffer();
                sb.append(String.format("Decoded message (%s) =", i + 1));
                sb.append(LogUtil.sendMsgFilter(Log.convert2Hex(str)));
                log.v(sb.toString());
            }
        }


        int ret = MultipleCommandsPacker.buildFrames(rsps, request, base64Arr, log);

        if (ret < 0) {
            return ret;
        }

        for (int i = 0; i < rsps.size(); i++) {
            String s = rsps.get(i);
            s = s + "\u0003";
            char lrc = POSLinkCommon.lrc(s);

            String sendData = "\u0002" + s + lrc;
            sendDataList.add(sendData);
        }

        return 0;
    }


    private static int buildFrames(ArrayList<String> frames, MultipleCommandsRequest request, ArrayList<String> msgContent, LogStaticWrapper.ILog log) {
        if (PosLink.getCurrentCom().compareTo("HTTP") == 0) {
            maxPacketLength = 1000;
        } else if (PosLink.getCurrentCom().compareTo("BLUETOOTH") == 0 || PosLink.getCurrentCom().compareTo("SSL") == 0) {
            maxPacketLength = 3000;
        } else if (PosLink.getCurrentCom().compareTo("HTTPS") == 0) {
            maxPacketLength = 2000;
        } else {
            maxPacketLength = 3000;
        }

        if (null == request) {
            log.e("packManage,request is null");
            return -998;
        }

        String tranType = "M00";

        String header = tranType + "\u001c";
        String version = "1.61";
        header += version;

        ArrayList<String> base64 = MultipleCommandsPacker.splitIntoChunks(msgContent);

        if (base64.size() == 0) {
            log.e("read Data error");
            return -996;
        }


        if (base64.size() == 1) {
            header = "0" + "\u001c" + header;   // leading flag: 0 = no more packets follow
            base64.set(0, header + base64.get(0));
        } else {
            for (int j = 0; j < base64.size(); j++) {
                String subString = base64.get(j);
                if (j == base64.size() - 1) {
                    String prefix = "0" + "\u001c";
                    if (j == 0) {
                        prefix = prefix + header;
                        subString = prefix + subString;
                    } else {
                        subString = prefix + subString;
                    }
                    base64.set(j, subString);
                } else {
                    String prefix = "1" + "\u001c";
                    if (j == 0) {
                        prefix = prefix + header;
                        subString = prefix + subString;
                    } else {
                        subString = prefix + subString;
                    }
                    base64.set(j, subString);
                }
            }
        }

        frames.addAll(base64);
        return 0;
    }

    private static ArrayList<String> splitIntoChunks(ArrayList<String> msgContent) {

        ArrayList<String> base64 = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        for (String chunk : msgContent) {

            String temp = sb.toString();
            temp += chunk;

            if (temp.length() <= maxPacketLength) {
                sb.append("\u001c");
                sb.append(chunk);
                continue;
            }

            int extraLength = temp.length() - maxPacketLength;
            if (extraLength >= chunk.length()) {
                base64.add(sb.toString());
                sb.setLength(0);
                sb.append("\u001c");
                sb.append(chunk);
                continue;
            }

            String newChunk = chunk.substring(0, chunk.length() - extraLength);
            String remain = chunk.substring(chunk.length() - extraLength);
            sb.append("\u001c");
            sb.append(newChunk);
            base64.add(sb.toString());
            sb.setLength(0);
            sb.append(remain);
        }

        base64.add(sb.toString());

        return base64;
    }

    private static BaseRequest invokePack(BaseRequest item) {
        try {
            Method m = item.getClass().getDeclaredMethod("pack");
            m.setAccessible(true);
            return (BaseRequest) m.invoke(item);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
