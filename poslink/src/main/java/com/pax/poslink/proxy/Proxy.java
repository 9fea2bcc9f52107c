package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.ExtDataHelper;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {
    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";

    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> commandHandlers;

    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> commandHandlers) {
        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.commandHandlers = commandHandlers;
    }

    /**
     * 请求的 cmd： POS与终端进行通信
     */
    public static final String CMD_P00_REQUEST_CONNECT = "P00";
    public static final String CMD_P01_RESPONSE_CONNECT = "P01";
    public static final String CMD_P02_REQUEST_SEND = "P02";
    public static final String CMD_P03_RESPONSE_SEND = "P03";
    public static final String CMD_P04_REQUEST_RECV = "P04";
    public static final String CMD_P05_RESPONSE_RECV = "P05";
    public static final String CMD_P06_REQUEST_DISCONECT = "P06";
    public static final String CMD_P07_RESPONSE_DISCONECT = "P07";

    public String proxyProcess(String posCommand) {
        try {
            //提取首条指令中的字段，解析失败时不中断流程
            RespondsMsg firstReq = null;
            try {
                String body = ExtDataHelper.getSegment(posCommand, "\u0003", 0);
                String cmd = ExtDataHelper.getSegment(body, "\u001c", 0);
                String tranMsg = ExtDataHelper.getSegment(body, "\u001c", 2);
                int expectLen = StringUtils.toInt(ExtDataHelper.getSegment(body, "\u001c", 3));
                int timeOut = StringUtils.toInt(ExtDataHelper.getSegment(body, "\u001c", 4));
                firstReq = new RespondsMsg(cmd, "", 0, timeOut, tranMsg, expectLen);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
            }

            int openRet = posConnection.open();
            if (isError(openRet)) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }

            String reqMsg = "";
            for (CommandHandler handler : commandHandlers) {
                if (firstReq != null && handler.shouldHandleTheCommand(firstReq.cmd)) {
                    if (handler instanceof CommandP00Handler) {
                        HandleResult handleP00Res = ((CommandP00Handler) handler).handleFirstP00(posCommand, firstReq, posConnection, hostConnection);
                        if (handleP00Res.action == HandleResult.ACTION_RETURN) {
                            return handleP00Res.msg;
                        } else if (handleP00Res.action == HandleResult.ACTION_EXCHANGE) {
                            reqMsg = handleP00Res.msg;
                        }
                        break;
                    }
                }
            }

            while (true) {
                StringBuffer recBuf = new StringBuffer();
                int ret = posConnection.exchange(reqMsg, recBuf);
                if (isError(ret)) {
                    return POS_CONNECT_ERROR;
                }

                Proxy.RespondsMsg res = unpack(recBuf.toString());
                String str = recBuf.toString();
                for (CommandHandler handler : commandHandlers) {
                    if (handler.shouldHandleTheCommand(res.cmd)) {
                        HandleResult handleRes = handler.handle(str, res, posConnection, hostConnection);
                        if (handleRes.action == HandleResult.ACTION_RETURN) {
                            return handleRes.msg;
                        } else if (handleRes.action == HandleResult.ACTION_EXCHANGE) {
                            reqMsg = handleRes.msg;
                        }
                        break;
                    }
                }
            }
        } finally {
            //清理处理器缓存并关闭连接
            for (CommandHandler handler : commandHandlers) {
                if (handler instanceof CommandP04Handler) {
                    ((CommandP04Handler) handler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    }

    public static boolean isError(int intVal) {
        if (intVal < 0) {
            return true;
        } else {
            return false;
        }
    }

    public static RespondsMsg unpack(String rcvBuf) {
        String requestCmd = "";
        String tranMsg = "";
        int expectLen = 0;
        int timeOut = 5 * 1000;
        String host = "";
        int port = 0;

        rcvBuf = ExtDataHelper.getSegment(rcvBuf, "\u0003", 0);

        if ((requestCmd = ExtDataHelper.getSegment(rcvBuf, "\u001c", 1)).equals(CMD_P00_REQUEST_CONNECT)) {
            host = ExtDataHelper.getSegment(rcvBuf, "\u001c", 3);
            port = StringUtils.toInt(ExtDataHelper.getSegment(rcvBuf, "\u001c", 4));
        } else if (requestCmd.equals(CMD_P02_REQUEST_SEND)) {
            tranMsg = ExtDataHelper.getSegment(rcvBuf, "\u001c", 3);
        } else if (requestCmd.equals(CMD_P04_REQUEST_RECV)) {
            expectLen = StringUtils.toInt(ExtDataHelper.getSegment(rcvBuf, "\u001c", 3));
            timeOut = StringUtils.toInt(ExtDataHelper.getSegment(rcvBuf, "\u001c", 4));
        }
        return new RespondsMsg(requestCmd, tranMsg, expectLen, timeOut, host, port);
    }

    public static String packRequest(String reqCmd, String rspCode, String rspMsg, String tranMsg) {

        StringBuilder sb = new StringBuilder(reqCmd);
        sb.append("\u001c");
        sb.append("1.61");
        sb.append("\u001c");
        sb.append(rspCode);
        sb.append("\u001c");
        sb.append(rspMsg);
        if (rspMsg.length() < 32) {
            for (int i = 0; i < 32 - rspMsg.length(); i++) {
                sb.append(" ");
            }
        }

        if (reqCmd.equals(CMD_P01_RESPONSE_CONNECT) || reqCmd.equals(CMD_P03_RESPONSE_SEND) || reqCmd.equals(CMD_P07_RESPONSE_DISCONECT)) {
            sb.append("\u0003");
        } else if (reqCmd.equals(CMD_P05_RESPONSE_RECV)) {
            sb.append("\u001c");
            sb.append(tranMsg);
            sb.append("\u0003");
        }

        String rspStr = sb.toString();


        rspStr += POSLinkCommon.lrc(rspStr);
        rspStr = "\u0002" + rspStr;

        return rspStr;
    }

    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }

    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
        public String url;
        public int urlPort;

        public RespondsMsg(String cmd, String hostMessage, int expectLen, int timeout, String url, int urlPort) {
            this.cmd = cmd;
            this.hostMessage = hostMessage;
            this.expectLen = expectLen;
            this.timeout = timeout;
            this.url = url;
            this.urlPort = urlPort;

        }

        @Override
        public String toString() {
            return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d", cmd, hostMessage, expectLen, timeout, url, urlPort);
        }

    }
}
