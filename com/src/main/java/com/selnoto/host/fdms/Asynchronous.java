/*
 * Exchanges framed messages with a host over a pair of caller-supplied streams using single
 * control bytes: ENQ (5), STX (2), ETX (3), ACK (6), NAK (21) and EOT (4). send and sendBatch both
 * call readEnquire first and fail if no ENQ arrives. Each then writes one frame and reads the
 * reply into the given Response. A ProtocolException while reading makes them answer NAK and read
 * again; a NAKException resends the whole frame. addBatch builds up the sendBatch payload in a
 * byte buffer, which sendBatch empties only after a successful exchange.
 */
package com.selnoto.host.fdms;

import com.codename1.io.Log;
import com.selnoto.host.BatchFullException;
import com.selnoto.host.NAKException;
import com.selnoto.host.Protocol;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Asynchronous implements Protocol {

    /**
     * The constructor replaces this default. The value also sets the starting capacity of
     * batchStream, but the buffer still grows past it.
     */
    private int batchSize = 2000;
    private int timeout = 10;
    private ByteArrayOutputStream batchStream;
    private String merchant;
    private String serial;

    private static final String name = "FDMS";
    /**
     * Written after STX and folded into the check byte in single-message frames only; batch frames
     * leave it out.
     */
    private static final String msgId = "NB.";

    /**
     * Read attempts allowed per frame. The counter is decremented before it is tested, so two NAKs
     * go out and the third failed read throws.
     */
    private static final int MAX_NAK = 3;
    /**
     * Counts whole-frame resends after a NAKException. After four, send throws a
     * ProtocolException, since no response was read.
     */
    private static final int MAX_SEND_RETRIES = 4;
    /**
     * Together with ENQ_DELAY, readEnquire makes at most 5 passes of 2250 ms each, so it gives up
     * after about 11.25 seconds.
     */
    private static final int MAX_ENQ_DELAYS = 5;
    private static final int ENQ_DELAY = 2250;
    /**
     * Pause before every attempt to read a reply, including the attempts that follow a NAK.
     */
    private static final int RESPONSE_DELAY = 2000;
    private static final int MAX_RESPONSE_DELAY = 30000;

    public Asynchronous(String merchant, String serial, int batchSize) {
        this.merchant = merchant;
        this.serial = serial;
        this.batchSize = batchSize;
        batchStream = new ByteArrayOutputStream(batchSize);
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    /**
     * Changes only the value getBatchSize reports; the buffer already created is not resized.
     */
    public void setBatchSize(int size) {
        batchSize = size;
    }

    public int getBatchSize() {
        return batchSize;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Sends one message and fills response from the host's reply. It throws ProtocolException when
     * no ENQ arrives, when three reads fail or when four sends are refused.
     */
    public void send(
        InputStream in, OutputStream out, com.selnoto.host.Message message, com.selnoto.host.Response response
    ) throws ProtocolException, IOException, ValidationException {

        if (readEnquire(in)) {
            int send = MAX_SEND_RETRIES;
            boolean done = false;
            do {
                // Reset on each attempt, so every resent frame carries a freshly computed check
                // byte.
                int lrc = 0;
                out.write(2); /* STX */
                byte[] bytes = msgId.getBytes();
                // The XOR of the "NB." bytes is 0x4E ^ 0x42 = 0x0C, then 0x0C ^ 0x2E = 0x22; the
                // value returned by message.write is XORed onto that.
                for (int i = 0; i < bytes.length;i++) {
                    lrc ^= bytes[i];
                }
                out.write(bytes);

                /* Dump MetaData/Data Fields */
                lrc ^= message.write(out);

                out.write(3); /* ETX */
                // ETX is folded into the check byte as well, so the LRC covers the prefix, the
                // message bytes and ETX, but not STX.
                out.write(lrc ^ 3);
                out.flush();

                try {
                    int naks = MAX_NAK;
                    while (true) {
                        synchronized (this) {
                            try {
                                // Blocks on this object's monitor for up to 2000 ms. A notify on
                                // the same instance would end the pause early.
                                wait(RESPONSE_DELAY);
                            } catch (InterruptedException ex) {
                                Log.e(ex);
                            }
                        }
                        try {
                            response.read(in);
                            // ACK is written only after response.read returns normally. The next
                            // byte is taken as EOT without checking its value.
                            out.write(6); /* ACK */
                            out.flush();
                            in.read(); /* EOT */
                            synchronized (this) {
                                try {
                                    wait(500);
                                } catch (InterruptedException ex) {
                                    Log.e(ex);
                                }
                            }
                            done = true;
                            break;
                        } catch (NAKException ex) {
                            throw ex;
                        } catch (ProtocolException ex) {
                            Log.p(ex.getMessage());
                            // Trace with naks starting at 3: the first failure leaves 2 and sends
                            // NAK, the second leaves 1 and sends NAK, the third reaches 0 and
                            // throws.
                            if (--naks == 0) {
                                throw new ProtocolException("Unable to read response, reached max NAK retries");
                            }
                            out.write(21); /* NAK */
                            out.flush();
                            if (naks <= 0) {
                                break;
                            }
                        }
                    }
                } catch (NAKException ex) {
                    send--;
                }
            } while(!done && send > 0);
            if (!done) {
                throw new ProtocolException("Unable to send message, reached max send retries");
            }
        } else {
            throw new ProtocolException("No ENQ sent by host");
        }
    }

    public void clearBatch() {
        batchStream.reset();
    }

    /**
     * Appends the message's serialized bytes to the shared buffer. The return is the total number
     * of bytes buffered, not the number of messages, and no limit is checked here.
     */
    public int addBatch(com.selnoto.host.Message message) throws ProtocolException, BatchFullException, IOException, ValidationException {
        message.write(batchStream);
        return batchStream.size();
    }

    /**
     * Frames the whole buffer as STX, bytes, ETX, with no prefix and no check byte. It uses the
     * same ENQ wait and the same NAK and resend limits as send.
     */
    public void sendBatch(
        InputStream in, OutputStream out, com.selnoto.host.Response response
    ) throws ProtocolException, IOException, ValidationException {
        if (readEnquire(in)) {
            int send = MAX_SEND_RETRIES;
            boolean done = false;
            do {
                out.write(2); /* STX */
                out.write(batchStream.toByteArray());
                out.write(3); /* ETX */
                out.flush();

                int naks = MAX_NAK;
                try {
                    while (true) {
                        synchronized (this) {
                            try {
                                wait(RESPONSE_DELAY);
                            } catch (InterruptedException ex) {
                                Log.e(ex);
                            }
                        }
                        try {
                            response.read(in);
                            out.write(6); /* ACK */
                            out.flush();
                            in.read(); /* EOT */
                            synchronized (this) {
                                try {
                                    wait(500);
                                } catch (InterruptedException ex) {
                                    Log.e(ex);
                                }
                            }
                            done = true;
                            // Cleared only on success; after a failure the messages stay buffered
                            // until another sendBatch or clearBatch.
                            batchStream.reset();
                            break;
                        } catch (NAKException ex) {
                            throw ex;
                        } catch (ProtocolException ex) {
                            Log.p(ex.getMessage());
                            if (--naks == 0) {
                                throw new ProtocolException("Unable to read response, reached max NAK retries");
                            }
                            out.write(21); /* NAK */
                            out.flush();
                            if (naks <= 0) {
                                break;
                            }
                        }
                    }
                } catch (NAKException ex) {
                    send--;
                }
            } while(!done && send > 0);
            if (!done) {
                throw new ProtocolException("Unable to send batch, reached max send retries");
            }
        } else {
            throw new ProtocolException("No ENQ sent by host");
        }
    }

    /**
     * Returns true as soon as an ENQ byte is read, or false after MAX_ENQ_DELAYS passes without
     * one.
     */
    private boolean readEnquire(InputStream input) throws IOException {
        Log.p("Waiting for enquire...");
        int enqs = MAX_ENQ_DELAYS;
        boolean enquired = false;
        do {
            // Checks available() first so the loop never blocks on read and can still time out.
            if (input.available() > 0) {
                int in = input.read();
                if (in == 5) { /* ENQ */
                    Log.p("ENQ read!");
                    enquired = true;
                    break;
                }
                // A byte that is not ENQ is consumed and dropped. Only one byte is read per pass,
                // so stray bytes use up passes.
                Log.p("Expecting ENQ, read: " + (char)in);
            }
            try {
                synchronized (this) {
                    Log.p("Waiting for :" + ENQ_DELAY + " milliseconds to read ENQ");
                    wait(ENQ_DELAY);
                }
            } catch (InterruptedException ex) {
                Log.p("Protocol.enquire: " + ex.getMessage());
            }
            enqs--;
        } while(!enquired && enqs > 0);

        return enquired;
    }
    
}
