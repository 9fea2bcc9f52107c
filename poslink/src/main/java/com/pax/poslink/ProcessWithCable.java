package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ProcessWithCable extends ProcessBase {
    public static final int TIMEOUT_WRITE = 5 * 1000;
    public static final int TIMEOUT_L = 1000;
    public static final int TIMEOUT_S = 800;
    public static final int TIMEOUT_PORTTXPOOLCHECK = 5;
    public static final String CMD_A_09 = "A09";
    public static final int TIMEOUT_ERROR = -2;

    private INormalConnection connection;

    private String rawResponse;
    private Proxy proxy;

    public ProcessWithCable(final INormalConnection usbConnection) {
        this.connection = usbConnection;
    }

    public void setProxy(final Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ProcessTransResult process() {
        InputStream is = null;
        int ret = 0;

        initTran();

        //1.connect
        ret = connection.open();
        if (ret < 0) {
            if (ret == INormalConnection.LOADED_MULTIPLE_EXTERNAL_UART_JAR) {
                transResult.Msg = "Loaded Multiple External UART Jar";
            } else if (ret == INormalConnection.MACHINE_NOT_SUPPORT_UART) {
                transResult.Msg = "Machine not support UART";
            } else {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: CONNECT ERROR";
            }
            getLog().v("Connect Error");
            transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            return transResult;
        }
        getLog().v("USB Open success");

        try {
            String request;
            // 2.build
            // 2.1 send request
            File file = null;
            for (int i = 0; i < requestsList.size(); i++) {
                request = requestsList.get(i);
                final String[] requestArr = request.split(",");
                if ("A18".equals(requestArr[0])) {
                    if (requestArr.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(requestArr[1]);
                    }
                    if (is == null) {
                        is = new FileInputStream(file);
                    }
                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag = flag + "0";
                    } else {
                        flag = flag + "1";
                    }
                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        final String tmpStr = ManageRequestPacker.readEncodedChunk((FileInputStream) is, PJ_DATA_SIZE);
                        final String offset = String.valueOf(i * PJ_DATA_SIZE);
                        final String encodedData = ManageRequestPacker.buildUploadJson(requestArr[2], offset, flag, tmpStr, requestArr[3]);
                        if (StringUtils.isEmpty(encodedData)) {
                            request = null;
                        } else {
                            request = ManageRequestPacker.buildPjMessage(encodedData, i, flag, true);
                        }
                    } else {
                        request = ManageRequestPacker.buildFileUploadPacket(i, ManageRequestPacker.readEncodedChunk((FileInputStream) is, 3000), flag, requestArr[2], requestArr[3]);
                    }
                    if (request == null) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                }
                //2.init trans parameter
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                final boolean isFileA18 = "1".equals(request.substring(1, 2));

                //2.2 check process time out
                if (checkProcessTimeout()) {
                    return transResult;
                }

                // After timeout, will not call sendData() & receiveResponse().
                //3.send data
                ret = sendData(request);
                //3.1 send data error
                if (ret < 0) {
                    getLog().v("Process Trans Send Error");
                    return transResult;
                }

                //4.receive a18 data from pos
                //Send file package directly without the need for an ack sent by server
                if (!isFileA18) {
                    //5.2 check process time out
                    if (checkProcessTimeout()) {
                        return transResult;
                    }

                    final StringBuilder tempStringBuilder = new StringBuilder();
                    //5.receive response from pos
                    ret = receiveResponse(tempStringBuilder, i == requestsList.size() - 1);
                    response = tempStringBuilder.toString();

                    //5.2 receive data error or receive EOT response
                    if (ret < 0) {
                        if (ret == TIMEOUT_ERROR) {
                            transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                        } else if (ret == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (ret == -4) {
                            transResult.Msg = "RECV EOT ERROR";
                        } else if (ret == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else if (ret != -5) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().e(transResult.Msg + ret);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    //6.filter response
                    if (!StringUtils.isEmpty(rawResponse)) {
                        if (!filterResponse(rawResponse, new ResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                if (!StringUtils.isEmpty(response)) {
                                    addResponse(response);
                                }
                            }
                        })) {
                            getLog().e(transResult.Msg + ret);
                            return transResult;
                        }
                    }

                    if (checkNeedAbort(response)) {
                        break;
                    }
                }

                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    // send data to pos again and again if error occurs
    private int sendData(final String sendMessage) throws UnsupportedEncodingException {
        final byte[] tempBytes = new byte[2];
        int ret = -1;

        if (sendMessage.length() <= 6000) {
            for (int i = 0; ; i++) {
                if (i > 0) {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
                    ret = -1;
                    break;
                }
                //Clear last ACK result
                tempBytes[0] = 0;

                //1.check if timeout
                if (isTimeout()) {
                    getLog().v(transResult.Msg);
                    ret = -1;
                    break;
                }

                connection.reset();

                //2.send data
                ret = connection.syncWrite(sendMessage, TIMEOUT_WRITE);
                if (ret < 0) {
                    transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR, RET= " + ret;
                    getLog().v(transResult.Msg);
                    break;
                }

                //3.check pos response
                getLog().v(Log.convert2Hex(sendMessage, 0));

                //read ACK
                Integer ack;
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    ack = readAck();
                } else {
                    ack = waitForAck(8000);
                }

                //4.break if receive ack for sending data
                if (ack != null) {
                    ret = ack;
                    break;
                }
            }
            if (ret < 0) {
                getLog().e(transResult.Msg + ret);
                return ret;
            }
            return 0;
        } else {
            connection.reset();
            int divCount = sendMessage.length() / 6000;
            int modCount = sendMessage.length() % 6000;
            if (modCount != 0) {
                divCount++;
            }

            int i;
            for (i = 0; i < 3; i++) {

                int beginIndex = 0;
                // send more than 6000 bytes data to pos
                for (int j = 0; j < divCount; j++) {
                    String temp;
                    if (j == divCount - 1) temp = sendMessage.substring(beginIndex);
                    else temp = sendMessage.substring(beginIndex, beginIndex + 6000);

                    if (isTimeout()) {
                        getLog().v(transResult.Msg);
                        return -1;
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        int k = 0;
                        while (!connection.portTxPoolCheck()) {
                            if (k > 1000) {
                                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                                getLog().v(transResult.Msg);
                                return -2;
                            }
                            try {
                                Thread.sleep(TIMEOUT_PORTTXPOOLCHECK);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            k++;
                        }
                    }

                    ret = connection.syncWrite(temp, TIMEOUT_WRITE);
                    if (ret < 0) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        getLog().v(transResult.Msg);
                        return -2;
                    }
                    beginIndex = beginIndex + 6000;
                }

                // read pos response for sended data
                getLog().v(Log.convert2Hex(sendMessage, 0)); // hex

                Integer ack;
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    ack = readAck();
                } else {
                    ack = waitForAck(4000);
                }

                if (ack != null) {
                    return ack;
                }
            }
            // all retries failed
            if (i == 3) {
                transResult.Msg = "POSLINK COMMUNICATION ERROR: SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                getLog().v(transResult.Msg);
                ret = -3;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    private Integer readAck() {
        final byte[] tempBytes = new byte[16];
        int received = 0;
        final long timeBegin = System.currentTimeMillis();
        while (true) {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }
            final byte[] readBuf = new byte[16 - received];
            int count = connection.syncRead(readBuf, 16 - received, TIMEOUT_L);
            if (count > 0) {
                System.arraycopy(readBuf, 0, tempBytes, received, count);
                received += count;
            }
            if (received == 16) {
                break;
            } else if (isTimeout(timeBegin, 4000)) {
                break;
            }
        }

        getLog().v(Log.convert2Hex(tempBytes, 0, 16, 1));
        if (tempBytes[15] == 0x06) {
            return 0;
        }
        return null;
    }

    private Integer waitForAck(final int timeout) throws UnsupportedEncodingException {
        final byte[] tempBytes = new byte[2];
        int[] recAckCount = {0};
        int count = -1;
        boolean isFirstRec = true;
        boolean isAckRec = false;
        byte[] rawBytes = new byte[5120];

        final long timeBegin = System.currentTimeMillis();
        //receive acknowledge response from pos
        while (true) {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }
            count = connection.syncRead(tempBytes, 1, TIMEOUT_L);
            if (count == 1) {
                if (isFirstRec && tempBytes[0] == 0x06) {
                    isAckRec = true;
                    break;
                } else {
                    if (recAckCount[0] < 5120) {
                        rawBytes[recAckCount[0]++] = tempBytes[0];
                    } else {
                        //avoid out of bounds
                        recAckCount[0]--;
                        break;
                    }
                    isFirstRec = false;
                }

            }

            if (isTimeout(timeBegin, timeout)) {
                break;
            }
        }

        String rawStr = "";
        if (!isFirstRec) {
            rawStr = new String(rawBytes, 0, recAckCount[0], "iso-8859-1");
        }

        getLog().v(Log.convert2Hex(isAckRec ? new String(tempBytes, 0, 1, "iso-8859-1") : rawStr, 1));
        if (isAckRec) {
            return 0;
        }
        return null;
    }

    private int receiveResponse(final StringBuilder sb, boolean isLastPackage) throws UnsupportedEncodingException {
        //0x1C
        final String FS = "" + (char) 0x1C;
        for (int i = 0; i < 6; i++) {
            if (isTimeoutFor(isLastPackage)) {
                transResult.Msg = "RECV EOT ERROR";
                getLog().v(transResult.Msg);
                return -4;
            }
            if (i == 5) {
                getLog().e("TIME OUT");
                return -1;
            }

            while (!isTimeoutFor(isLastPackage)) {
                final List<Byte> tempList = new ArrayList<>(4096);
                int minLen = 1;
                int maxLen = 100;

                while (true) {
                    if (isTimeoutFor(isLastPackage)) {
                        getLog().e("TIME OUT");
                        return -1;
                    }
                    if (1 == cancelFlag && 0 == tempList.size()) {
                        final StringBuffer writtenBuf = new StringBuffer();
                        packCancelCommand(writtenBuf);
                        connection.reset();
                        if (connection.syncWrite(writtenBuf.toString(), TIMEOUT_WRITE) < 0) {
                            transResult.Msg = "SEND CANCEL CMD ERROR";
                            getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2;

                        getLog().v(Log.convert2Hex(writtenBuf.toString(), 0));
                    }

                    final byte[] readByte = new byte[minLen];
                    final int tempCount = connection.syncRead(readByte, minLen, computeTimeout(minLen));
                    if (tempCount > 0) {
                        ArrayUtil.addByteArray(tempList, readByte, 0, tempCount);
                        minLen = Math.min(minLen << 1, maxLen);
                    } else if (tempCount == -1) {
                        return -3;
                    }

                    if (isFrameComplete(tempList)) {
                        break;
                    }
                }


                if (tempList.size() == 0) {
                    connection.reset();
                    connection.syncWrite("\u0015", TIMEOUT_WRITE);
                    break;
                }

                final boolean isPjFrame = protocolType == ProtocolType.PROTOCOL_TYPE_PJ &&
                        tempList.size() >= 16;
                final boolean frameUnCompleteExitFlag = isPjFrame ? tempList.get(15) == 0x04 : tempList.get(0) == 0x04;
                if (frameUnCompleteExitFlag) {
                    getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(tempList), 0, tempList.size(), 1));
                    return sb.length() == 0 ? TIMEOUT_ERROR : 0;
                }

                String rawStr = new String(ArrayUtil.byteListToArray(tempList), "iso-8859-1");
                getLog().v(Log.convert2Hex(rawStr, 1));
                if (POSLinkCommon.checkLrc(tempList)) {
                    if (rawStr.length() > 5 && rawStr.substring(3, 6).contentEquals("A35")) {
                        final String[] list = rawStr.substring(3, rawStr.length() - 2).split(FS);
                        if (!list[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(list[4]);
                            hasReportedStatus = true;
                            if (reportStatusListener != null) {
                                reportStatusListener.onReportStatus(reportedStatus);
                            }
                            i--;
                            continue;
                        }
                    }

                    if (rawStr.startsWith("\u0002")) //STX as Start
                    {
                        if (rawStr.length() > 5 && !rawStr.substring(3, 6).contentEquals("P00")) {
                            addResponse(rawStr); //Proxy only in P00 mode
                        }
                        this.rawResponse = rawStr;

                        if (!rawStr.substring(1).startsWith("PJ")) {
                            //For non-PJ protocols, drop the header
                            rawStr = rawStr.substring(3);
                        } else {
                            //If PJ, only remove the initial STX
                            rawStr = rawStr.substring(1);
                        }
                        if (rawStr.charAt(rawStr.length() - 2) == '\u0003') {
                            rawStr = rawStr.substring(0, rawStr.length() - 2);
                        }
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        //PJ protocol model(response received from pos)
                        final String pageIndex = rawStr.substring(11, 14);
                        connection.reset();
                        final String ackPjMsg = "PJ015000001" + pageIndex + "0" + (char) 0x06;
                        connection.syncWrite(ackPjMsg, TIMEOUT_WRITE);
                        getLog().v(Log.convert2Hex(ackPjMsg, 0));
                        sb.append(rawStr.substring(15, rawStr.length() - 1));
                        if (isLastPackage) {
                            continue;
                        }
                        return 0;
                    } else {
                        sb.append(rawStr);
                        connection.reset();
                        connection.syncWrite("\u0006", TIMEOUT_WRITE);
                        getLog().v(Log.convert2Hex("\u0006", 0));
                        continue;
                    }

                } else {
                    transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                    getLog().v(transResult.Msg);
                    connection.reset();
                    connection.syncWrite("\u0015", TIMEOUT_WRITE);
                    break;
                }
            }
        }

        return 0;
    }

    private boolean isTimeoutFor(boolean lastPackage) {
        if (lastPackage) {
            return isTimeoutForLastPackage();
        }
        return isTimeout();
    }

    private boolean checkProcessTimeout() {
        if (isTimeout()) {
            getLog().v("Process Trans time out");
            return true;
        } else {
            return false;
        }
    }

    private boolean isFrameComplete(final List<Byte> dataList) {
        try {
            final String temp;
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                if (dataList.size() == 0) {
                    return false;
                }

                temp = new String(ArrayUtil.byteListToArray(dataList), "iso-8859-1");

                if (dataList.contains((byte) 0x04) && dataList.size() == 16) {
                    return true;
                }
                List<Byte> tempDataList = dataList.subList(0, dataList.size() - 1);

                final String resembledStr = temp.substring(1);
                final int index = resembledStr.indexOf("PJ");
                if (!resembledStr.startsWith("PJ")) {
                    return false;
                }
                if (resembledStr.length() > 15) {
                    int startIndex = index + 2;
                    int endIndex = index + 5;
                    final String startStr = resembledStr.substring(startIndex, startIndex + 3);
                    startIndex = index + 5;
                    endIndex = startIndex + 6;
                    final String endStr = resembledStr.substring(startIndex, endIndex);
                    final int i = Integer.parseInt(startStr) + Integer.parseInt(endStr);
                    if (tempDataList.contains((byte) 0x02) && dataList.size() == i + 2) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                if (dataList.size() == 0) {
                    return false;
                }
                if (dataList.contains((byte) 0x04) && dataList.size() == 1) {
                    return true;
                }

                final List<Byte> tempDataList = dataList.subList(0, dataList.size() - 1);
                if (!tempDataList.contains((byte) 0x02)
                        || tempDataList.lastIndexOf((byte) 0x03) != tempDataList.size() - 1) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static int computeTimeout(final int len) {
        double interval = (133 - len) / 33;
        return 25 / (int) interval;
    }

    @Override
    protected void addResponse(final String response) {
        super.addResponse(response);
    }

    protected boolean filterResponse(final String response, final ResponseListener responseListener) {
        String responseStr = response;
        if (responseStr.substring(3, 6).equals("P00")) {
            //Proxy only provide for P00 protocol.
            if (proxy != null) {
                if (responseStr.startsWith("\u0002")) {
                    responseStr = responseStr.substring(3);
                    if (responseStr.charAt(responseStr.length() - 2) == '\u0003') {
                        responseStr = responseStr.substring(0, responseStr.length() - 2);
                    }
                }

                responseStr = proxy.proxyProcess(responseStr);
                if (responseStr.equals("HOST_CONNECT_ERROR") || responseStr.equals("POS_CONNECT_ERROR")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = "POSLINK PROXY ERROR: PROXY " + responseStr;
                    return false;
                }

                responseListener.onResponse(responseStr);
            }
        }

        responseListener.onResponse("");

        return true;
    }

    private interface ResponseListener {
        void onResponse(final String response);
    }
}
