package com.selnoto.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selnoto.host.HostTestSupport;
import com.selnoto.one.device.ScaleNativeECR;
import com.selnoto.one.device.ScaleNativeNCI;
import com.selnoto.util.EventObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The serial card and RFID readers as the terminal connects them (Manager.initCardReader,
 * Manager.setRFIDReaderEnabled, Manager.initScale): the native reader opens the port through the javax.comm
 * stand-in, here a pseudo terminal whose other end writes what the device would send.
 */
@Timeout(30)
class SerialReadersTest {

    @Test
    void magTekSwipeReachesTheMagTekReadersListeners() throws Exception {
        HostTestSupport.start();
        BlockingQueue<EventObject> reads = new LinkedBlockingQueue<>();
        MagneticReaderAdapter reader = MagTekReader.getInstance(';', '\r');
        reader.addCardReadListener(reads::add);
        try (Pty pty = new Pty()) {
            reader.connect(pty.device);
            pty.send("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?\r".getBytes(StandardCharsets.ISO_8859_1));
            assertNotNull(reads.poll(5, TimeUnit.SECONDS), "no read");
            assertEquals(";4111111111111111=2512101?", reader.getTrack2());
        } finally {
            reader.disconnect();
        }
    }

    /**
     * The reader opens "COM" + the number of its connect string; jSerialComm takes a name that is
     * a link in the working directory as the device it points to.
     */
    @Test
    void rfidTagBytesAbove0x7FArriveIntact() throws Exception {
        HostTestSupport.start();
        BlockingQueue<EventObject> reads = new LinkedBlockingQueue<>();
        RFIDReader reader = RFIDReader.getInstance();
        reader.addRFIDReadListener(reads::add);
        Path com = Path.of("COM97");
        try (Pty pty = new Pty()) {
            Files.createSymbolicLink(com, Path.of(pty.device));
            reader.connect("97:9600");
            pty.send("\u0002,D,1,04A3B2C1D0,\u0003,00".getBytes(StandardCharsets.ISO_8859_1));
            assertNotNull(reads.poll(5, TimeUnit.SECONDS), "no read");
            assertEquals("\u0004\u00A3\u00B2\u00C1\u00D0", reader.getContent());
        } finally {
            reader.disconnect();
            Files.deleteIfExists(com);
        }
    }

    /** A scale's connect string (TS_SCALE_URL) may be a port number alone, at 9600 baud. */
    @Test
    void scalesOpenThePortOfAConnectStringWithoutBaudRate() throws Exception {
        HostTestSupport.start();
        ScaleNativeECR ecr = new ScaleNativeECR();
        ScaleNativeNCI nci = new ScaleNativeNCI();
        Path com = Path.of("COM96");
        try (Pty pty = new Pty()) {
            Files.createSymbolicLink(com, Path.of(pty.device));
            ecr.connect("96");
            pty.send("0001.25LB\r\u0003".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("0001.25LB", ecr.read().get(0));
            ecr.disconnect();
            nci.connect("96");
            pty.send("0002.50LB\r\u0003".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("0002.50LB", nci.read().get(0));
        } finally {
            ecr.disconnect();
            nci.disconnect();
            Files.deleteIfExists(com);
        }
    }

    /** A pseudo terminal held by python3: device is its serial end, send writes to the other. */
    private static final class Pty implements AutoCloseable {
        private final Process process;
        final String device;

        Pty() throws IOException {
            process = new ProcessBuilder("python3", "-c", "import os,sys\nm,s=os.openpty()\nprint(os.ttyname(s),flush=True)\n"
                    + "for line in sys.stdin: os.write(m,bytes.fromhex(line))").start();
            device = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        }

        void send(byte[] bytes) throws IOException {
            process.getOutputStream().write((HexFormat.of().formatHex(bytes) + "\n").getBytes(StandardCharsets.US_ASCII));
            process.getOutputStream().flush();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
