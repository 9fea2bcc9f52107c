package com.pax.poslink.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.pax.poslink.LogSetting;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;

@Timeout(30)
class ProxyTest {
    private static final char ETX = 0x03, FS = 0x1C;

    @TempDir
    static Path logDir;

    @BeforeAll
    static void logToTempDir() {
        LogSetting.setOutputPath(logDir.toString());
    }

    /** Cable to the terminal: answers each exchange with the next scripted frame, then fails. */
    private static final class ScriptedPos implements ProxyPosConnection {
        final List<String> frames;
        final List<String> sent = new ArrayList<>();

        ScriptedPos(String... frames) {
            this.frames = new ArrayList<>(Arrays.asList(frames));
        }

        @Override public int open() { return 0; }
        @Override public int writeData(String data, int timeout) { sent.add(data); return data.length(); }
        @Override public int recvData(StringBuffer recvData, int timeout) { return -1; }
        @Override public void close() { }

        @Override
        public int exchange(String sendData, StringBuffer recvData) {
            sent.add(sendData);
            if (frames.isEmpty()) return -1;
            recvData.append(frames.remove(0));
            return recvData.length();
        }
    }

    /** Host whose receive always times out. */
    private static final class SilentHost implements ProxyHostConnection {
        @Override public boolean isNetworkAvailable() { return true; }
        @Override public ProcessTransResult connect(String host, int port, int timeout) { return new ProcessTransResult(); }
        @Override public ProcessTransResult reconnect(int timeout) { return new ProcessTransResult(); }
        @Override public int send(String data, int timeout) { return data.length(); }
        @Override public int resend(int timeout) { return 0; }
        @Override public int recv(int expectLen, int timeout, StringBuffer buffer) { return -2; }
        @Override public int disconnect() { return 0; }
    }

    @Test
    void failedHostReceiveEndsTheSession() {
        String p04 = "\u0002" + "0" + FS + "P04" + FS + "1.61" + FS + "100" + FS + "5000" + ETX + "x";
        String p06 = "\u0002" + "0" + FS + "P06" + FS + "1.61" + ETX + "x";
        ScriptedPos pos = new ScriptedPos(p04, p06);
        Proxy proxy = new Proxy(pos, new SilentHost(), Arrays.asList(new CommandP04Handler()));

        assertEquals(Proxy.HOST_CONNECT_ERROR, proxy.proxyProcess("X" + FS + "1.61" + ETX));
        assertEquals(2, pos.sent.size(), "the start exchange and the P05 error reply only: " + pos.sent);
    }
}
