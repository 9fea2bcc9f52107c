package com.pax.poslink;

import com.pax.poslink.internal.PacketWriter;
import com.pax.poslink.internal.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class CustomFormRequestPacker {
    private static final Map<String,String> transTypeCodes = new HashMap<String, String>(){
        {
            put("GET FORM LIST","D00");
            put("GET VAR LIST","D02");
            put("SET VAR LIST","D04");
            put("RUN FORM","D06");
        }
    };

    private static final Map<String, PacketWriter> packersByTransType = new HashMap<String, PacketWriter>(){
        {
            put("GET FORM LIST", new FormListPacker());
            put("GET VAR LIST", new VarNameListPacker());
            put("SET VAR LIST", new VarListPacker());
            put("RUN FORM", new RunFormPacker());
        }
    };

    /**
     * @param request custom form request
     * @param result receives the packed message
     */
    public static int packCustomForm(CustomFormRequest request, ArrayList<String> result) {
        StringBuilder byteBuffer = new StringBuilder();
        String code;
        String transType = request.TransType;
        code = transTypeCodes.get(transType);
        StringBuilder strBuf = new StringBuilder();
        PacketWriter writer = packersByTransType.get(transType);
        int ret = processBuffer(request, transType, code, strBuf, writer);
        if (ret == 0) {
            strBuf.append("\u0003");
            char lrc = POSLinkCommon.lrc(strBuf.toString());
            byteBuffer.append("\u0002").append(strBuf.toString()).append(lrc);
        }
        if (ret == 0) {
            result.add(byteBuffer.toString());
        }
        return ret;
    }
    
    private static int processBuffer(CustomFormRequest request,String transType,String code, StringBuilder strBuf, PacketWriter writer) {
        if (StringUtils.isEmpty(transType)) {
            return -1002;
        }

        if (StringUtils.isEmpty(code)) {
            return -1001;
        }

        strBuf.append(code);
        strBuf.append("\u001c").append("1.61");

        writer.write(request,strBuf);
        return 0;
    }
    /**
     * Form List Packer.
     */
    static final class FormListPacker implements PacketWriter {
        @Override
        public final int write(Object dataSrc, StringBuilder buffer) {
            final CustomFormRequest request = (CustomFormRequest) dataSrc;
            buffer.append("\u001c").append(request.FormType);

            return 0;
        }
    }

    /**
     * Var Name List Packer.
     */
    static final class VarNameListPacker implements PacketWriter {
        @Override
        public final int write(Object dataSrc, StringBuilder buffer) {
            final CustomFormRequest request = (CustomFormRequest) dataSrc;
            buffer.append("\u001c").append(request.VarNameList);
            return 0;
        }
    }

    /**
     * Var List Packer.
     */
    static final class VarListPacker implements PacketWriter {
        @Override
        public final int write(Object dataSrc, StringBuilder buffer) {
            final CustomFormRequest request = (CustomFormRequest) dataSrc;
            buffer.append("\u001c").append(request.VarList);
            return 0;
        }
    }

    /**
     * RunForm Packer.
     */
    static final class RunFormPacker implements PacketWriter {
        @Override
        public final int write(Object dataSrc, StringBuilder buffer) {
            final CustomFormRequest request = (CustomFormRequest) dataSrc;
            buffer.append("\u001c").append(request.FormName);
            buffer.append("\u001c").append(request.TimeOut);
            buffer.append("\u001c").append(request.ContinuousScreen);

            return 0;

        }
    }
}
