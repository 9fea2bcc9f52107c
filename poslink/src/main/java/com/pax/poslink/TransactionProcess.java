package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.util.ArrayUtil;
import com.pax.poslink.internal.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

final class TransactionProcess extends ProcessBase {
    private IConnection connection;

    protected TransactionProcess() {
    }

    public TransactionProcess(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public final ProcessTransResult process() throws IOException, InterruptedException {
        initTran();
        String firstPackage = requestsList.get(0);
        String packType = firstPackage.substring(1, 2);
        String[] strings = firstPackage.split(",");
        boolean isSingle = ("1".equals(packType) || "0".equals(packType)) && !"A18".equals(strings[0]);
        boolean isPjDataRequest = protocolType == ProtocolType.PROTOCOL_TYPE_PJ;
        if (isPjDataRequest) {
            return processPjFileTransfer();
        } else {
            if (isSingle) {
                return processRequests();
            } else {
                return processFileTransfer();
            }
        }
    }

    private ProcessTransResult processFileTransfer() {
        File file = null;
        InputStream inputStream = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String packToBeSend;
                String[] strings;

                packToBeSend = requestsList.get(i);
                strings = packToBeSend.split(",");
                if ("A18".equals(strings[0])) {
                    if (strings.length < 4) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null)
                        file = new File(strings[1]);

                    if (inputStream == null) {
                        inputStream = new FileInputStream(file);
                    }

                    int chunkSize = StringUtils.toInt(strings[4]);

                    String data = ManageRequestPacker.readEncodedChunk(inputStream, chunkSize);

                    char fileStatus;
                    if (i == requestsList.size() - 1)
                        fileStatus = '0';
                    else
                        fileStatus = '1';

                    packToBeSend = ManageRequestPacker.buildFileUploadPacket(i, data, fileStatus + "", strings[2], strings[3]);
                }

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                if (!connect()) return transResult;

                if (isTimeout()) {
                    this.getLog().e(transResult.Msg);
                    return transResult;
                }

                int iResult = sendRequest(packToBeSend);
                if (iResult < 0) {
                    getLog().e(transResult.Msg + iResult);
                    return transResult;
                }

                if (isTimeout()) {
                    this.getLog().e(transResult.Msg);
                    return transResult;
                }

                iResult = receiveResponse(i == requestsList.size() - 1);
                if (iResult < 0) {
                    if (iResult == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (iResult == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (iResult == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (iResult == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    getLog().e(transResult.Msg + iResult);
                    return transResult;
                }

                if(response.length() < 15) {
                    if(!"TIME OUT".equals(transResult.Code.toString()) ) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                try {
                    Thread.sleep(50);
                    connection.close();
                } catch (IOException e) {
                    getLog().debugExceptionPrint(e);
                }

                if (checkNeedAbort(response)) {
                    break;
                }

                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "PACK ERROR ";
            getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private ProcessTransResult processRequests() throws IOException, InterruptedException {
        int iResult;

        if (!connect()) return transResult;

        for (int i = 0; i < requestsList.size(); i++) {
            hasReportedStatus = false;
            response = "";
            setTimerTick(0);

            String packToBeSend = requestsList.get(i);
            boolean needResponse = "0".equals(packToBeSend.substring(1, 2));
            if (isTimeout()) {
                this.getLog().e(transResult.Msg);
                return transResult;
            }

            iResult = sendRequest(packToBeSend);
            if (iResult < 0) {
                getLog().e(transResult.Msg + iResult);
                return transResult;
            }
            if (isTimeout()) {
                this.getLog().e(transResult.Msg);
                return transResult;
            }

            if (needResponse) {
                iResult = receiveResponse(i == requestsList.size() - 1);
                if (iResult < 0) {
                    if (iResult == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (iResult == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (iResult == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (iResult == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    getLog().e(transResult.Msg + iResult);
                    return transResult;
                }

                if(response.length() < 15) {
                    if(!"TIME OUT".equals(transResult.Code.toString()) ) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    this.getLog().e(transResult.Msg);
                    return transResult;
                }

                if (checkNeedAbort(response)) break;
            }

            cancelFlag = 0;
        }

        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    private ProcessTransResult processPjFileTransfer() throws InterruptedException {
        int iResult;

        if (!connect()) return transResult;

        File file = null;
        InputStream inputStream = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                String packToBeSend;
                String[] strings;

                strings = requestsList.get(i).split(",");
                if (strings.length < 3) {
                    transResult.Msg = "PACK ERROR ";
                    getLog().v(transResult.Msg);
                    return transResult;
                }
                if (file == null)
                    file = new File(strings[1]);

                if (inputStream == null) {
                    inputStream = new FileInputStream(file);
                }

                String data = ManageRequestPacker.readEncodedChunk(inputStream, PJ_DATA_SIZE);

                char fileStatus;
                if (i == requestsList.size() - 1)
                    fileStatus = '0';
                else
                    fileStatus = '1';
                String offset = String.valueOf(PJ_DATA_SIZE * i);
                String json = ManageRequestPacker.buildUploadJson(strings[2], offset, fileStatus + "", data, strings[3]);
                if(StringUtils.isNullOrEmpty(json)){
                    transResult.Msg = "PACK ERROR ";
                    getLog().e(transResult.Msg);
                    return transResult;
                }
                packToBeSend = ManageRequestPacker.buildPjMessage(json, i, fileStatus + "", false);

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);

                if (isTimeout()) {
                    this.getLog().e(transResult.Msg);
                    return transResult;
                }

                iResult = sendRequest(packToBeSend);
                if (iResult < 0) {
                    getLog().e(transResult.Msg + iResult);
                    return transResult;
                }

                if (isTimeout()) {
                    this.getLog().e(transResult.Msg);
                    return transResult;
                }

                iResult = receiveResponse(i == requestsList.size() - 1);
                if (iResult < 0) {
                    if (iResult == -2) {
                        transResult.Msg = "POSLINK TRANSACTION ERROR: RECEIVED EOT RATHER THAN RESPONSE";
                    } else if (iResult == -3) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    } else if (iResult == -4) {
                        transResult.Msg = "SOCKET RECV EOT ERROR";
                    } else if (iResult == -1) {
                        transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                    } else {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    getLog().e(transResult.Msg + iResult);
                    return transResult;
                }

                if(response.length() < 15) {
                    if(!"TIME OUT".equals(transResult.Code.toString()) ) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                    }
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = "READ ERROR";
            getLog().e(transResult.Msg);
            return transResult;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";

        return transResult;
    }

    private boolean connect() {
        int iResult = 0;
        iResult = connection.connect();
        if (iResult < 0) {
            if (iResult == IConnection.CONNECT_ERROR) {
                transResult.Msg = "CONNECT ERROR";
            } else if (iResult == IConnection.IP_FORMAT_ERROR) {
                transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
            } else {
                transResult.Msg = "CONNECT ERROR";
            }

            getLog().e(transResult.Msg);
            return false;
        }

        return true;
    }

    @Override
    public final void close() throws IOException {
        connection.close();
    }

    /**
     * Sends a request and waits for its ACK.
     *
     * @param request data to send
     * @return 0 on success, -1 on timeout or ACK error
     * @throws IOException network error
     */
    private int sendRequest(String request) throws IOException {
        Integer ackResult = 0;


        if (isTimeout()) {
            getLog().e(transResult.Msg);
            return -1;
        }



        connection.send(request);

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            ackResult = waitPjAck();
        } else {

            ackResult = waitAck();
        }

        if (ackResult == null) {
            transResult.Msg = "POSLINK TRANSACTION ERROR: SEND DATA RECV ACK ERROR";
            return -1;
        }

        if (ackResult < 0) {
            return -1;
        }

        return 0;

    }

    private Integer waitPjAck() {
        byte[] szRecv = new byte[16];
        int received = 0;
        int tickCnt = getTimerTick();
        final int TIME_OUT = 90;
        while (getTimerTick() - tickCnt < TIME_OUT ) {
            if (isTimeout())
            {
                getLog().e(transResult.Msg);
                return -1;
            }

            if (connection.ready()){
                int count = connection.receive(szRecv, received, 16 - received);
                if (count < 0) {
                    break;
                }
                received += count;
                if (received == 16) {
                    break;
                }
            }
        }

        if (szRecv[15] == 6) // ack
        {
            return 0;
        } else {
            return null;
        }
    }

    // Waits for the ACK of the sent data
    private Integer waitAck() throws UnsupportedEncodingException {
        boolean isRecv = false;
        byte[] szRecv = new byte[2];
        szRecv[0] = 0;
        int tickCnt = getTimerTick();
        final int TIME_OUT = 90;
        while (getTimerTick() - tickCnt < TIME_OUT ) {
            if (isTimeout())
            {
                getLog().e(transResult.Msg);
                return -1;
            }

            if (connection.ready()){
                connection.receive(szRecv,0,1);
                isRecv = true;
                break;
            }
        }
        String strTemp = "";
        if (isRecv)
            strTemp = new String(szRecv, 0, 1, "iso-8859-1");
        strTemp = Log.convert2Hex(strTemp, 1);

        getLog().v(strTemp);

        if (szRecv[0] == 6) {
            return 0;
        } else {
            return null;
        }
    }

    private int receiveResponse(boolean isLast) throws IOException {
        boolean isEcho = false;
        String strRecvData;
        String subResp;
        String strResp = "";
        String reportPacketToken = "" + '\u001c';
        for (int i = 0; i < 6; i++) {
            while (true) {
                boolean readyResp = false;

                if (checkTimeout(isLast)) {
                    if (isEcho) {
                        return 0;
                    } else {
                        getLog().e(transResult.Msg);
                        return -1;
                    }
                }

                // send the pending cancel command once
                if(cancelFlag == 1) {
                    StringBuffer cancelBuffer = new StringBuffer();
                    packCancelCommand(cancelBuffer);
                    connection.send(cancelBuffer.toString());
                    cancelFlag = 2;
                }

                try {
                    readyResp = connection.ready();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                    continue;
                }

                if (readyResp) {
                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            if (i == 5) {
                getLog().e("TIME OUT");
                return -1;
            }

            StringBuilder respBuilder = new StringBuilder();

            while (true) {

                if (!checkTimeout(isLast)) {
                    List<Byte> list = new ArrayList<>(4096);
                    readIntoList(list, isLast);

                    if(list.size()==0){
                        connection.reset();
                        connection.send("\u0015");
                        response = "";
                        return -3;
                    }

                    {
                        boolean isEot = false;
                        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && list.size() >= 16) {
                            isEot = list.get(15) == 4 ? true:false;
                        } else {
                            isEot = list.get(0) == 4 ? true:false;
                        }

                        if (isEot) { // EOT received
                            getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(list), 0, list.size(), 1));

                            if (isEcho) {
                                return 0;
                            } else {
                                return -2; //  EOT, no res
                            }
                        }

                    }

                    // several frames received: keep the data before the last STX
                    if (ArrayUtil.countOccurrences(list.subList(0, list.size() - 1).toArray(new Byte[list.size() - 1]), (byte) 0x02) >= 2) {
                        int lastIndexOf0x02 = list.lastIndexOf((byte) 0x02);
                        list = list.subList(0, lastIndexOf0x02);
                    }

                    byte[] buffer = ArrayUtil.byteListToArray(list);
                    strRecvData = new String(buffer, "iso-8859-1");
                    getLog().v(Log.convert2Hex(strRecvData, 1));

                    // check lrc
                    if (!POSLinkCommon.checkLrc(list) && protocolType == ProtocolType.PROTOCOL_TYPE_OLD) {
                        connection.reset();
                        connection.send("\u0015");//LRC error
                        transResult.Msg = "POSLINK TRANSACTION ERROR: LRC ERROR";
                        getLog().e("ProcessTransResult Msg: " + transResult.Msg);
                        getLog().e("check lrc error,socket send NAK");
                        break;
                    }

                    // report status packet
                    if (strRecvData.length() > 5 && strRecvData.substring(3, 3 + 3).contentEquals("A35")) {
                        subResp = strRecvData.substring(3, strRecvData.length() - 2);
                        String[] strings = subResp.split(reportPacketToken);
                        if (!strings[4].isEmpty()) {
                            reportedStatus = Integer.parseInt(strings[4]);
                            hasReportedStatus = true;

                            if (reportStatusListener != null) {
                                reportStatusListener.onReportStatus(reportedStatus);
                            }

                            i--; // report status message does not costs the retry count
                            isEcho = false;

                            break;
                        }
                    }
                    String strPackType = strRecvData.substring(1, 2);

                    addResponse(strRecvData);

                    // strip the STX header and the ETX + LRC trailer
                    if (strRecvData.startsWith("\u0002")) {
                        strRecvData = strRecvData.substring(3);
                        if (strRecvData.charAt(strRecvData.length() - 2) == '\u0003') {
                            strRecvData = strRecvData.substring(0,strRecvData.length() - 2);
                        }
                        respBuilder.append(strRecvData);
                    } else {
                        respBuilder.append(strRecvData);
                    }

                    isEcho = true;

                    if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ){
                        sendQuietly("PJ015000001" + strRecvData.substring(11, 14) + "0\u0006");
                        strResp = strRecvData.substring(15);
                        response += strResp;
                        return 0;
                    }

                    // multiple packets
                    if (!"0".equals(strPackType)) {
                        // ack and continues to receive
                        connection.send("\u0006");
                        continue;
                    } else {
                        sendQuietly("\u0006");
                    }
                }

                // the last sub package, or the wait timed out
                strResp = respBuilder.toString();

                if (strResp.startsWith("\u0002")) {
                    // if the only package does not have ETX, then keep receiving
                    response = strResp.substring(3);
                    if (response.charAt(response.length() - 2) == '\u0003') {
                        response = response.substring(0,response.length() - 2);
                        sendQuietly("\u0006");
                        return 0;
                    }
                    break;
                } else {
                    if (strResp.isEmpty()) {
                        // if the message is empty, just go on to receive message
                    } else {
                        if (strResp.charAt(strResp.length() - 2) == '\u0003') {
                            strResp = strResp.substring(0,strResp.length() - 2);
                            response += strResp;
                            sendQuietly("\u0006");
                            getLog().v(Log.convert2Hex("\u0006", 0));
                            return 0;
                        }
                    }
                }

                response += strResp;
                return 0;
            }
        }

        response = "";
        return -3;
    }

    private boolean checkTimeout(boolean isLast) {
        return isLast ? isTimeoutForLastPackage() : isTimeout();
    }

    private void sendQuietly(String data){
        try {
            connection.send(data);
        } catch (Exception ignored) {
        }
    }

    private void readIntoList(List<Byte> received, boolean isLast) {
        byte[] buffer = new byte[4096];
        int len;
        boolean isReady;

        try {
            do {
                if (checkTimeout(isLast)) {
                    throw new SocketTimeoutException();
                }

                len = connection.receive(buffer, 0, 4096);
                if (len < 0) { // end of stream: drop the part read, the caller reports RECV DATA ERROR
                    received.clear();
                    return;
                }
                if (len > 0) {
                    ArrayUtil.addByteArray(received, buffer, 0, len);
                }

                Thread.sleep(20L);
                isReady = connection.ready();
            } while (isReady || !isCompleteFrame(received));
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    private boolean isCompleteFrame(List<Byte> received) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isCompletePjFrame(received);
            }
            return isCompleteOldFrame(received);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isCompleteOldFrame(List<Byte> received) {
        try {
            if (received.contains((byte) 4) && received.size() == 1) {
                return true;
            }

            List<Byte> subList = received.subList(0, received.size() - 1);

            if (subList.contains((byte) 2) && subList.lastIndexOf(Byte.valueOf((byte) 3)) == subList.size() - 1) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isCompletePjFrame(List<Byte> received) {
        try {
            if (received.size() == 0) {
                return false;
            }

            byte[] buffer = ArrayUtil.byteListToArray(received);
            String resp = new String(buffer, "iso-8859-1");

            if (received.contains((byte) 4) && received.size() == 16) {
                return true;
            }

            int indexOfPj = resp.indexOf("PJ");
            if (!resp.startsWith("PJ") || resp.length() <=15) {
                return false;
            }
            int length = Integer.parseInt(resp.substring(indexOfPj+2, indexOfPj+2+3));
            int offset = Integer.parseInt(resp.substring(indexOfPj+5, indexOfPj+5+6));
            if (received.size() == length + offset)
                return true;

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
