/*
 * Builds the connection and process for a comm type. UART gets a UartConnection in
 * ProcessWithCable, while TCP and SSL use TransactionProcess. HTTP and HTTPS use
 * SegmentedTransProcess, and switch to the OkHttp connections when the protocol is
 * PROTOCOL_TYPE_PJ. Any other type returns null. The connect timeout passed is 15000, except 5000
 * for SSL and non-PJ HTTPS.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryDefault {

    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog log) {
        ProcessBase process = null;
        if (commType.equals("UART")) {
            UartConnection connection = new UartConnection(commSetting.getSerialPort(),
                    commSetting.getBaudRate());
            process = new ProcessWithCable(connection);
        } else {
            String ip = commSetting.getDestIP();
            // The port is parsed here, once, for every non-UART type, even ones that match no
            // branch below.
            int port = StringUtils.parseInt(commSetting.getDestPort());
            if (commType.equals("TCP")) {
                TcpConnection connection = new TcpConnection(ip, port, 15000, log);
                process = new TransactionProcess(connection);
            } else if (commType.equals("SSL")) {
                SSLConnection connection = new SSLConnection(ip, port, 5000, log);
                process = new TransactionProcess(connection);
            } else if (commType.equals("HTTP")) {
                // A null protocolType takes the non-PJ branch, so it behaves like
                // PROTOCOL_TYPE_OLD.
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    OkHttpConnection connection = new OkHttpConnection(ip, port, 15000, log);
                    process = new SegmentedTransProcess(connection);
                } else {
                    HttpConnection connection = new HttpConnection(ip, port, 15000, log);
                    process = new SegmentedTransProcess(connection);
                }
            } else if (commType.equals("HTTPS")) {
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    OkHttpsConnection connection = new OkHttpsConnection(ip, port, 15000, log);
                    process = new SegmentedTransProcess(connection);
                } else {
                    HttpsConnection connection = new HttpsConnection(ip, port, 5000, log);
                    process = new SegmentedTransProcess(connection);
                }
            }
        }
        // The logger is attached only when a process was built. An unrecognized commType returns
        // null without logging.
        if (process != null) {
            process.setLog(log);
        }
        return process;
    }

    public ProcessBase create(String commType, CommSetting commSetting, LogStaticWrapper.ILog log) {
        // The three-argument form always passes PROTOCOL_TYPE_OLD, so it never selects the OkHttp
        // connections.
        return create(commType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD, log);
    }
}
