package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The cable link to the terminal while it runs proxy commands. Negative results are errors: -1 a
 * connect or read failure, -2 a timeout.
 */
public interface ProxyPosConnection {

    int open();

    int writeData(String data, int timeout);

    int recvData(StringBuffer recvData, int timeout);

    /**
     * Writes sendData, then reads one message into recvData.
     */
    int exchange(String sendData, StringBuffer recvData);

    void close();

    /**
     * Reads one raw chunk into recv (at most length bytes) within timeout ms; returns the count,
     * 0 when nothing came, -1 on error.
     */
    interface RecvHandlerExecutor {
        int onDoRecv(byte[] recv, int length, int timeout);
    }

    final class RecvHandler {
        public static final int RECV_ERROR = -1;
        public static final int TIMEOUT_ERROR = -2;

        private RecvHandler() {
        }

        /**
         * Reads chunks until one message is complete and appends it (one char per byte) to recv.
         * A message is complete when it is a lone ACK, NAK or EOT, or when it holds an STX and its
         * last-but-one byte is ETX (the last is the LRC). Returns the length appended,
         * TIMEOUT_ERROR when timeout ms pass first, RECV_ERROR when a read fails.
         */
        public static int doRecv(StringBuffer recv, int timeout, RecvHandlerExecutor executor) {
            long start = System.currentTimeMillis();
            byte[] buffer = new byte[4096];
            List<Byte> received = new ArrayList<>();
            while (!isComplete(received)) {
                long left = timeout - (System.currentTimeMillis() - start);
                if (left <= 0) {
                    return TIMEOUT_ERROR;
                }
                int count = executor.onDoRecv(buffer, buffer.length, (int) left);
                if (count < 0) {
                    return RECV_ERROR;
                }
                for (int i = 0; i < count; i++) {
                    received.add(buffer[i]);
                }
            }
            StringBuilder sb = new StringBuilder(received.size());
            for (Byte b : received) {
                sb.append((char) (b & 0xFF));
            }
            recv.append(sb);
            return sb.length();
        }

        private static boolean isComplete(List<Byte> received) {
            int size = received.size();
            if (size == 1) {
                byte b = received.get(0);
                return b == 0x06 || b == 0x15 || b == 0x04;
            }
            return size >= 3 && received.contains((byte) 0x02) && received.get(size - 2) == 0x03;
        }
    }
}
