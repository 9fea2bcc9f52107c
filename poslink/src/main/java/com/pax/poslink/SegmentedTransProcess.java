package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import okhttp3.Response;

final class SegmentedTransProcess extends ProcessBase {

    private IConnection connection;

    private IOkHttpConnection okHttpConnection;

    protected SegmentedTransProcess() {
    }

    public SegmentedTransProcess(IConnection connection) {
        this.connection = connection;
    }

    public SegmentedTransProcess(IOkHttpConnection okHttpConnection) {
        this.okHttpConnection = okHttpConnection;
    }

    @Override
    public final ProcessTransResult process() {
        Response responseBuffer;
        initTran();

        // Init okttp
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
            if (okHttpConnection.initClient(timeOut) < 0) {
                transResult.Msg = "CONNECT ERROR";
                getLog().e(transResult.Msg);
                return transResult;
            }
        }

        FileInputStream fis = null;
        File file = null;
        try {
            for (int i = 0; i < requestsList.size(); i++) {
                hasReportedStatus = false;
                this.response = "";
                setTimerTick(0);
                String request = requestsList.get(i);

                // file_transfer shoud split
                String[] params = request.split(",");
                if ("A18".equals(params[0])) {
                    if (params.length < 3) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (file == null) {
                        file = new File(params[1]);
                    }

                    if (fis == null) {
                        fis = new FileInputStream(file);
                    }

                    String flag = "";
                    if (i == requestsList.size() - 1) {
                        flag = flag + "0";
                    } else {
                        flag = flag + "1";
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        request = ManageRequestPacker.buildUploadJson(params[2], String.valueOf(i * PJ_DATA_SIZE),
                                flag, ManageRequestPacker.readEncodedChunk(fis, PJ_DATA_SIZE), params[3]);
                    } else {
                        int dataSize = StringUtils.parseInt(params[4]);
                        request = ManageRequestPacker.buildFileUploadPacket(i,
                                ManageRequestPacker.readEncodedChunk(fis, dataSize), flag, params[2], params[3]);
                    }

                    if (request == null) {
                        transResult.Msg = "PACK ERROR ";
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
                    if (i == (requestsList.size() - 1)) {
                        responseBuffer = okHttpConnection.postSync(request, lastPackageTimeOut);
                    } else {
                        responseBuffer = okHttpConnection.postSync(request);
                    }

                    if (responseBuffer == null) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        getLog().e(transResult.Msg);
                        return transResult;
                    }
                    if (responseBuffer.code() != HttpURLConnection.HTTP_OK) {
                        transResult.Msg = new StringBuilder().append("POSLINK COMMUNICATION ERROR: RECV DATA ERROR:")
                                .append(responseBuffer.code()).toString();
                        responseBuffer.close();
                        getLog().e(transResult.Msg);
                        return transResult;
                    }
                    String resp = responseBuffer.body().string();
                    getLog().v(Log.convert2Hex(resp, 1));
                    this.response = resp;


                } else {

                    int result;
                    result = this.connection.connect();

                    if (result < 0) {
                        if (result == IConnection.CONNECT_ERROR) {
                            transResult.Msg = "CONNECT ERROR";
                        } else if (result == IConnection.IP_FORMAT_ERROR) {
                            transResult.Msg = "POSLINK COMMSETTING ERROR: DEST IP INVALID";
                        } else {
                            transResult.Msg = "CONNECT ERROR";
                        }
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (isTimeout()) {
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    if (isTimeout()) {
                        getLog().e(transResult.Msg);
                        result = -1;
                    } else {
                        this.connection.send(request);
                        result = 0;
                    }

                    if (result < 0) {
                        getLog().e(transResult.Msg + result);
                        return transResult;
                    }

                    if (isTimeout()) {
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    result = receiveResponse((i == requestsList.size() - 1));
                    if (result < 0) {
                        if (result == -2) {
                            transResult.Msg = "SESSION END";
                        } else if (result == -3) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        } else if (result == -1) {
                            transResult.Msg = "POSLINK TIMEOUT: RECV DATA TIMEOUT";
                        } else if (result == -4) {
                            transResult.Msg = "SOCKET RECV EOT ERROR";
                        } else {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().e(transResult.Msg + result);
                        return transResult;
                    }
                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR";
                        }
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    this.connection.close();
                    Thread.sleep(50);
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
            if (fis != null) {
                try {
                    fis.close();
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
    public final void close() throws IOException {
        if (this.connection != null) {
            this.connection.close();
        }
    }

    private int receiveResponse(boolean isLastPackage) throws IOException {
        int bytesRead = 0;
        int MAX_RESEND_TIME = 6;
        byte[] byteBuffer = new byte[1024];
        StringBuilder receiveBuffer = new StringBuilder();
        for (int resend = 0; resend < MAX_RESEND_TIME; resend++) {
            getTimerTick();
            while (true) {

                if (checkTimeout(isLastPackage)) {
                    getLog().e(transResult.Msg);
                    return -1;
                }

                if (1 == cancelFlag) {
                    StringBuffer requestBuf = new StringBuffer();
                    packCancelCommand(requestBuf);
                    connection.send(requestBuf.toString());
                    cancelFlag = 2;
                }

                boolean ready = false;
                try {
                    ready = connection.ready();
                    if (ready) {
                        break;
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
            try {
                do {
                    if (checkTimeout(isLastPackage)) {
                        throw new SocketTimeoutException();
                    }
                    bytesRead = connection.receive(byteBuffer, 0, byteBuffer.length);
                    if (bytesRead == -1) {
                        break;
                    } else if (bytesRead > 0) {
                        receiveBuffer.append(new String(byteBuffer, 0, bytesRead, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                } while (connection.ready() || !isCompleteFrame(receiveBuffer));
            } catch (Exception e) {
                Log.exceptionLog(e);
                return (e instanceof SocketTimeoutException) ? -1 : -3;
            }
            getLog().v(Log.convert2Hex(receiveBuffer.toString(), 1));
            if (receiveBuffer.length() <= 0) {
                transResult.Msg = "BAD REQEUST";
                getLog().e(transResult.Msg);
                return -3;
            }
            int pos = receiveBuffer.indexOf(" ");
            if (pos <= 0) {
                transResult.Msg = "BAD REQEUST";
                getLog().e(transResult.Msg);
                return -3;
            }
            String code = receiveBuffer.substring(pos + 1, pos + 4);
            if (!(code.equals("200"))) {
                transResult.Msg = "POSLINK TRANSACTION ERROR: EXCEPTIONAL HTTP STATUS CODE";
                getLog().e(transResult.Msg);
                return -3;
            }
            pos = receiveBuffer.lastIndexOf("\r\n\r\n");
            receiveBuffer = new StringBuilder(
                    receiveBuffer.toString().substring(pos + 4));
            String[] respList =  receiveBuffer.substring(3, receiveBuffer.length() - 2).split("\u001c");
            if (!"A35".equals(respList[0])) {
                this.response = receiveBuffer.substring(3, receiveBuffer.length() - 2);
                addResponse(receiveBuffer.toString());
                return 0;
            }

            // Get progress
            reportedStatus = Integer.parseInt(respList[4]);
            hasReportedStatus = true;
            this.response = "";
            if (reportStatusListener != null) {
                reportStatusListener.onReportStatus(reportedStatus);
            }
        }
        return -3;
    }

    private boolean checkTimeout(boolean isLastPackage) {
        if (isLastPackage) {
            return isTimeoutForLastPackage();
        } else {
            return isTimeout();
        }
    }

    private static boolean isCompleteFrame(StringBuilder sb) {
        try {
            int begin = sb.indexOf("\r\n\r\n");
            String body = sb.substring(begin).substring(0, sb.substring(begin).length() - 1);
            if (body.contains("\u0002") && body.lastIndexOf("\u0003") == body.length() - 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
