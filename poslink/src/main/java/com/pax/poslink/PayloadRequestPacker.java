package com.pax.poslink;

import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

final class PayloadRequestPacker {
    public static int pack(PayloadRequest request, ArrayList<String> sendMsgList) {
        ArrayList<String> msgContent = new ArrayList<>();
        int ret = buildFrame(msgContent, request);
        if (ret < 0) {
            return ret;
        }

        for (int i = 0; i < msgContent.size(); i++) {
            String s = msgContent.get(i);
            s = s + "\u0003";
            char lrc = POSLinkCommon.lrc(s);

            String sendData = "\u0002" + s + lrc;
            sendMsgList.add(sendData);
        }

        return 0;
    }

    private static int buildFrame(ArrayList<String> frames, PayloadRequest request) {
        if (null == request) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }

        String tranType = "X00";

        String header = tranType + "\u001c";
        String version = "1.61";
        header += version;

        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }


        final PayloadRequest source = request;
        String data = "";
        if (tranType.compareTo("X00") == 0) {
            data += "\u001c";
            data += Base64.encodeToString(source.Payload.getBytes(), Base64.NO_WRAP);
        }


        frames.add(header + data);

        return 0;
    }
}
