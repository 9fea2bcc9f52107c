/*
 * Brings up a headless Codename One runtime for the payment host tests and supplies the fixtures
 * they share. start puts FileImplementation in place as the implementation of both Util and
 * Display, and writes a JCEKS key store into a fresh temp directory held in home. prepare calls
 * start and gives a handler a key store manager naming that store. It then initialises the handler
 * as master and opens a batch. signature and card build request data from the public key that
 * Security.getInstance() returns. HttpPeer and SocketPeer are loopback servers on ephemeral ports:
 * tests point handlers at them and afterwards inspect what arrived.
 */
package com.selnoto.host;

import com.codename1.impl.CodenameOneImplementation;
import com.codename1.io.Util;
import com.codename1.ui.Display;
import com.codename1.util.Base64;
import com.selnoto.net.Security;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Shared set-up of the payment host tests: Codename One runs on an implementation whose file
 * system is a temp directory and whose network is java.net (no screen is needed), the handler
 * is the master one and trusts this process's key, card data is encrypted the way terminals send
 * it, and the host is a loopback peer on an ephemeral port.
 */
public final class HostTestSupport {
    /**
     * The temp directory that FileImplementation serves as the app home. It is null until start
     * runs, and once it is set, later start calls return at once.
     */
    private static File home;

    private HostTestSupport() {
    }

    /**
     * Installs the file-backed implementation once per JVM and writes the key store the handlers
     * read their archive key from (test.jceks, alias and passwords "test") into its home.
     */
    public static synchronized void start() throws Exception {
        // start is synchronized and checks home first, so repeated or concurrent callers in one
        // JVM share a single implementation and key store.
        if (home != null) {
            return;
        }
        // createTempDirectory makes a new, uniquely named directory, so archives written by an
        // earlier run are not seen.
        home = Files.createTempDirectory("hosts").toFile();
        FileImplementation implementation = new FileImplementation();
        Util.setImplementation(implementation);
        // Display.impl is a private static field (set is called with a null target). Reflection
        // sets it so that Display-based calls reach this implementation without Display's own
        // initialisation.
        Field impl = Display.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, implementation);
        // load(null, null) creates an empty in-memory store. One DESede secret entry goes in under
        // alias "test" with password "test", and the store is saved to home/test.jceks. These are
        // the alias, passwords and file name the manager in prepare reports.
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("jceks");
        keyStore.load(null, null);
        keyStore.setEntry("test", new java.security.KeyStore.SecretKeyEntry(new javax.crypto.spec.SecretKeySpec("0123456789abcdefghijklmn".getBytes(), "DESede")),
                new java.security.KeyStore.PasswordProtection("test".toCharArray()));
        try (OutputStream out = new FileOutputStream(new File(home, "test.jceks"))) {
            keyStore.store(out, "test".toCharArray());
        }
    }

    /**
     * Makes handler the master with its own archive directory and opens a batch for config.
     */
    public static void prepare(PaymentHandlerAdapter handler, String archive, Map<String, String> config) throws Exception {
        // start returns at once after its first run, so each test can call prepare without
        // arranging set-up among themselves.
        start();
        // Accepts every host name and reports that signatures are not to be verified.
        handler.setTrustedHostNames(new Security.TrustedHostNames() {
            public boolean isTrustedHostName(String hostAddress) {
                return true;
            }

            public boolean verifySignature() {
                return false;
            }
        });
        // Reports itself authenticated and returns the alias, passwords and file name that start
        // used to write the key store, so these strings and start must change together.
        handler.setKeyStoreManager(new Security.KeyStoreManager() {
            public boolean isAuthenticated() {
                return true;
            }

            public void setKeyStoreManagerPassword(String password) {
            }

            public String getKeyStorePassword() {
                return "test";
            }

            public String getKeyAlias() {
                return "test";
            }

            public String getKeyPassword() {
                return "test";
            }

            public String getKeyStoreFilename() {
                return "test.jceks";
            }
        });
        // init gets the archive directory and the master flag. openBatch follows, so each test
        // starts with a batch already open for its config.
        Map<String, String> params = new HashMap<>();
        params.put(PaymentHandlerAdapter.PARAM_ARCHIVE, archive);
        params.put(PaymentHandlerAdapter.PARAM_MASTER, "true");
        handler.init(params);
        handler.openBatch(signature(), config);
    }

    /**
     * A terminal signature whose master key is this process's key, as validate expects.
     */
    public static Signature signature() {
        // BigInteger.toByteArray gives two's-complement bytes, so a positive modulus can carry a
        // leading zero byte; that is what gets Base64-encoded.
        RSAKeyParameters key = Security.getInstance().getPublicKey();
        Signature signature = new Signature();
        signature.setMasterPublicKeyModulus(Base64.encode(key.getModulus().toByteArray()));
        signature.setMasterPublicKeyExponent(Base64.encode(key.getExponent().toByteArray()));
        // The terminal key is a copy of the already-encoded master strings, so both keys are the
        // same key.
        signature.setPublicKeyModulus(signature.getMasterPublicKeyModulus());
        signature.setPublicKeyExponent(signature.getMasterPublicKeyExponent());
        return signature;
    }

    /**
     * A keyed card: number and MMyy expiry encrypted with the master key.
     */
    public static PaymentCardData card(String number, String expDate, long subTotal, long tip) throws Exception {
        // Number and expiry are encrypted separately with the same public key, then
        // Base64-encoded. For example, card("4111111111111111", "1239", 1500, 200) yields two
        // ciphertexts, while subtotal 1500 and tip 200 stay in plain.
        RSAKeyParameters key = Security.getInstance().getPublicKey();
        PaymentCardData card = new PaymentCardData();
        card.setNumber(Base64.encode(Security.encrypt(key, number.getBytes())));
        card.setExpDate(Base64.encode(Security.encrypt(key, expDate.getBytes())));
        card.setSubTotal(subTotal);
        card.setTip(tip);
        return card;
    }

    /**
     * An HTTP host on 127.0.0.1: every request body is recorded and answered with what answer
     * returns for it, with the given content type (none if null), over TLS when tls is given.
     */
    public static final class HttpPeer implements AutoCloseable {
        private final HttpServer server;
        /**
         * Request bodies in arrival order. The three public lists are appended together under the
         * lock on requests, so index i in each one refers to the same request.
         */
        public final java.util.List<String> requests = new java.util.ArrayList<>();
        /** Method and path with query of each request, e.g. "GET /x?a=1". */
        public final java.util.List<String> targets = new java.util.ArrayList<>();
        /** Request headers of each request. */
        public final java.util.List<com.sun.net.httpserver.Headers> headers = new java.util.ArrayList<>();

        public HttpPeer(Function<String, String> answer) throws IOException {
            this(answer, null, null);
        }

        public HttpPeer(Function<String, String> answer, String contentType, SSLContext tls) throws IOException {
            // A null tls gives plain HTTP; otherwise an HTTPS server uses the given context for
            // every connection.
            if (tls == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } else {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                server = https;
            }
            server.createContext("/", exchange -> {
                // ISO-8859-1 maps each byte to one char and back. Control bytes such as STX and FS
                // in a body therefore come through unchanged, and the reply is encoded the same
                // way.
                String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                // The exchange handler runs on the server's own threads, so the three lists are
                // updated together inside one lock.
                synchronized (requests) {
                    requests.add(body);
                    targets.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                            + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
                    headers.add(exchange.getRequestHeaders());
                }
                // answer runs after the request is recorded. A stateful answer, such as one
                // removing the head of a reply list, therefore runs once per request. A null
                // return fails here on getBytes.
                byte[] reply = answer.apply(body).getBytes("ISO-8859-1");
                if (contentType != null) {
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                }
                // Status is 200 every time, with the exact reply length, even when the reply text
                // stands for an error.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            // The scheme follows the server type. The URL ends in "/", which the root context
            // matches, together with every other path.
            return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // Delay 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /**
     * A TCP host on 127.0.0.1 that talks with each connection it accepts as conversation says, on
     * a thread of its own, until the conversation returns or the connection ends.
     */
    public static final class SocketPeer implements AutoCloseable {
        /**
         * Called once for each accepted connection with its streams; returning or throwing ends
         * that connection.
         */
        public interface Conversation {
            void talk(InputStream in, OutputStream out) throws IOException;
        }

        private final ServerSocket server;

        public SocketPeer(Conversation conversation) throws IOException {
            // Backlog 1 on the loopback address and an ephemeral port. One thread serves
            // connections one at a time, so a second client waits until the first conversation
            // ends.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                // After close, accept throws, the catch swallows it, and the loop test sees the
                // closed server, so the thread ends.
                while (!server.isClosed()) {
                    // try-with-resources closes each client socket when talk returns or throws,
                    // which the other side reads as end of input.
                    try (Socket socket = server.accept()) {
                        conversation.talk(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        // closed, or the other side hung up
                    }
                }
            }, "socket peer");
            // A daemon thread, so a peer left open does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public String port() {
            // The port as a decimal string, ready to go into a String-valued config map.
            return Integer.toString(server.getLocalPort());
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream; an empty stream gives an empty array. The
     * stream is not closed here.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Only the file system, HTTP connections, sockets and the platform name do real work;
     * everything a screen would need is left empty.
     */
    static final class FileImplementation extends CodenameOneImplementation {
        /**
         * The manager getLocalizationManager returns, fixed to language "en" and country "US" and
         * created as an empty anonymous subclass.
         */
        private final com.codename1.l10n.L10NManager localization = new com.codename1.l10n.L10NManager("en", "US") {
        };

        @Override public String getAppHomePath() { return "file://" + home.getAbsolutePath() + "/"; }
        @Override public char getFileSystemSeparator() { return '/'; }
        // What the Codename One desktop port answers on every desktop that is not a Mac.
        @Override public String getPlatformName() { return "win"; }
        @Override public String toNativePath(String path) { return file(path).getPath(); }
        @Override public String[] listFilesystemRoots() { return new String[] {"file:///"}; }
        @Override public OutputStream openFileOutputStream(String file) throws IOException { return new FileOutputStream(file(file)); }
        @Override public InputStream openFileInputStream(String file) throws IOException { return new FileInputStream(file(file)); }
        /**
         * A URLConnection writes its request body; any other object is cast to a String and opened
         * as a file name.
         */
        @Override public OutputStream openOutputStream(Object connection) throws IOException {
            return connection instanceof URLConnection ? ((URLConnection) connection).getOutputStream() : openFileOutputStream((String) connection);
        }
        @Override public InputStream openInputStream(Object connection) throws IOException {
            // Objects that are not HTTP connections are taken as file names. For HTTP, a status of
            // 400 or more reads the error stream instead, because HttpURLConnection.getInputStream
            // throws for such codes.
            if (!(connection instanceof HttpURLConnection)) {
                return openFileInputStream((String) connection);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            return http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
        }
        /**
         * File.list returns null for a missing path or one that is not a directory; an empty array
         * is given instead.
         */
        @Override public String[] listFiles(String directory) { String[] list = file(directory).list(); return list == null ? new String[0] : list; }
        /**
         * mkdirs also creates missing parents, and its result is ignored.
         */
        @Override public void mkdir(String directory) { file(directory).mkdirs(); }
        @Override public void deleteFile(String file) { file(file).delete(); }
        @Override public long getFileLength(String file) { return file(file).length(); }
        @Override public boolean isDirectory(String file) { return file(file).isDirectory(); }
        @Override public boolean exists(String file) { return file(file).exists(); }
        /**
         * newName is a bare name placed in the same directory as the old file, and the result of
         * renameTo is ignored.
         */
        @Override public void rename(String file, String newName) { File f = file(file); f.renameTo(new File(f.getParentFile(), newName)); }

        /**
         * Codename One names files as "file://" URLs; plain paths are taken as they are.
         */
        private static File file(String path) {
            return new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        }
        // HTTP as the JavaSE port does it: the connection object is an HttpURLConnection.
        @Override public Object connect(String url, boolean read, boolean write) throws IOException {
            // The cast requires an http or https URL. The connection is only configured here; it
            // opens on first use of its streams or response code.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(read);
            connection.setDoOutput(write);
            return connection;
        }
        @Override public void setHeader(Object connection, String key, String value) { ((URLConnection) connection).setRequestProperty(key, value); }
        @Override public void setPostRequest(Object connection, boolean post) {
            try {
                // This override declares no IOException, so a failure from setHttpMethod is
                // rethrown unchecked.
                setHttpMethod(connection, post ? "POST" : "GET");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public void setHttpMethod(Object connection, String method) throws IOException { ((HttpURLConnection) connection).setRequestMethod(method); }
        @Override public int getContentLength(Object connection) { return ((URLConnection) connection).getContentLength(); }
        @Override public int getResponseCode(Object connection) throws IOException { return ((HttpURLConnection) connection).getResponseCode(); }
        @Override public String getResponseMessage(Object connection) throws IOException { return ((HttpURLConnection) connection).getResponseMessage(); }
        @Override public String getHeaderField(String name, Object connection) { return ((URLConnection) connection).getHeaderField(name); }
        @Override public String[] getHeaderFieldNames(Object connection) {
            // HttpURLConnection keeps the status line under a null key in its header map, and that
            // key is filtered out.
            return ((URLConnection) connection).getHeaderFields().keySet().stream().filter(k -> k != null).toArray(String[]::new);
        }
        @Override public String[] getHeaderFields(String name, Object connection) {
            java.util.List<String> values = ((URLConnection) connection).getHeaderFields().get(name);
            // Returns null, not an empty array, when the header is absent.
            return values == null ? null : values.toArray(new String[0]);
        }

        // Sockets: the socket object is a java.net.Socket; a read that finds the end closes it,
        // which Codename One's socket stream takes for the end of input.
        @Override public boolean isSocketAvailable() { return true; }
        @Override public Object connectSocket(String host, int port, int connectTimeout) {
            try {
                Socket socket = new Socket();
                // A timeout of 0 waits without limit. A failure to connect returns null instead of
                // throwing.
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                return socket;
            } catch (IOException e) {
                return null;
            }
        }
        @Override public Object connectSocket(String host, int port) { return connectSocket(host, port, 0); }
        /**
         * Connected means not closed. A read that reaches end of stream, or any failed read or
         * write, closes the socket, so after that this returns false.
         */
        @Override public boolean isSocketConnected(Object socket) { return !((Socket) socket).isClosed(); }
        @Override public void disconnectSocket(Object socket) {
            try {
                ((Socket) socket).close();
            } catch (IOException e) {
                // already gone
            }
        }
        /**
         * available() may be 0 while more data is still to come; -1 here stands for an I/O
         * failure.
         */
        @Override public int getSocketAvailableInput(Object socket) {
            try {
                return ((Socket) socket).getInputStream().available();
            } catch (IOException e) {
                return -1;
            }
        }
        /**
         * Blocks until at least one byte arrives and returns at most 8192 bytes, trimmed to the
         * count read. End of stream or an error closes the socket and returns null.
         */
        @Override public byte[] readFromSocketStream(Object socket) {
            try {
                byte[] buffer = new byte[8192];
                int n = ((Socket) socket).getInputStream().read(buffer);
                if (n < 0) {
                    disconnectSocket(socket);
                    return null;
                }
                return java.util.Arrays.copyOf(buffer, n);
            } catch (IOException e) {
                disconnectSocket(socket);
                return null;
            }
        }
        /**
         * A failed write closes the socket without reporting the error. The caller only sees it
         * through isSocketConnected.
         */
        @Override public void writeToSocketStream(Object socket, byte[] data) {
            try {
                ((Socket) socket).getOutputStream().write(data);
            } catch (IOException e) {
                disconnectSocket(socket);
            }
        }
        @Override public com.codename1.l10n.L10NManager getLocalizationManager() { return localization; }
        /**
         * From here on, each override does nothing or returns zero, false or null. This includes
         * the storage methods, so Codename One storage has no backing here, while the file system
         * methods above go to disk.
         */
        @Override public void systemOut(String content) { }
        @Override protected void log(String content) { }
        @Override public void init(java.lang.Object a0) {  }
        @Override public int getDisplayWidth() { return 0; }
        @Override public int getDisplayHeight() { return 0; }
        @Override public void editString(com.codename1.ui.Component a0, int a1, int a2, java.lang.String a3, int a4) {  }
        @Override public void flushGraphics(int a0, int a1, int a2, int a3) {  }
        @Override public void flushGraphics() {  }
        @Override public void getRGB(java.lang.Object a0, int[] a1, int a2, int a3, int a4, int a5, int a6) {  }
        @Override public java.lang.Object createImage(int[] a0, int a1, int a2) { return null; }
        @Override public java.lang.Object createImage(java.lang.String a0) throws java.io.IOException { return null; }
        @Override public java.lang.Object createImage(java.io.InputStream a0) throws java.io.IOException { return null; }
        @Override public java.lang.Object createMutableImage(int a0, int a1, int a2) { return null; }
        @Override public java.lang.Object createImage(byte[] a0, int a1, int a2) { return null; }
        @Override public int getImageWidth(java.lang.Object a0) { return 0; }
        @Override public int getImageHeight(java.lang.Object a0) { return 0; }
        @Override public java.lang.Object scale(java.lang.Object a0, int a1, int a2) { return null; }
        @Override public int getSoftkeyCount() { return 0; }
        @Override public int[] getSoftkeyCode(int a0) { return null; }
        @Override public int getClearKeyCode() { return 0; }
        @Override public int getBackspaceKeyCode() { return 0; }
        @Override public int getBackKeyCode() { return 0; }
        @Override public int getGameAction(int a0) { return 0; }
        @Override public int getKeyCode(int a0) { return 0; }
        @Override public boolean isTouchDevice() { return false; }
        @Override public int getColor(java.lang.Object a0) { return 0; }
        @Override public void setColor(java.lang.Object a0, int a1) {  }
        @Override public void setAlpha(java.lang.Object a0, int a1) {  }
        @Override public int getAlpha(java.lang.Object a0) { return 0; }
        @Override public void setNativeFont(java.lang.Object a0, java.lang.Object a1) {  }
        @Override public int getClipX(java.lang.Object a0) { return 0; }
        @Override public int getClipY(java.lang.Object a0) { return 0; }
        @Override public int getClipWidth(java.lang.Object a0) { return 0; }
        @Override public int getClipHeight(java.lang.Object a0) { return 0; }
        @Override public void setClip(java.lang.Object a0, int a1, int a2, int a3, int a4) {  }
        @Override public void clipRect(java.lang.Object a0, int a1, int a2, int a3, int a4) {  }
        @Override public void drawLine(java.lang.Object a0, int a1, int a2, int a3, int a4) {  }
        @Override public void fillRect(java.lang.Object a0, int a1, int a2, int a3, int a4) {  }
        @Override public void drawRect(java.lang.Object a0, int a1, int a2, int a3, int a4) {  }
        @Override public void drawRoundRect(java.lang.Object a0, int a1, int a2, int a3, int a4, int a5, int a6) {  }
        @Override public void fillRoundRect(java.lang.Object a0, int a1, int a2, int a3, int a4, int a5, int a6) {  }
        @Override public void fillArc(java.lang.Object a0, int a1, int a2, int a3, int a4, int a5, int a6) {  }
        @Override public void drawArc(java.lang.Object a0, int a1, int a2, int a3, int a4, int a5, int a6) {  }
        @Override public void drawString(java.lang.Object a0, java.lang.String a1, int a2, int a3) {  }
        @Override public void drawImage(java.lang.Object a0, java.lang.Object a1, int a2, int a3) {  }
        @Override public void drawRGB(java.lang.Object a0, int[] a1, int a2, int a3, int a4, int a5, int a6, boolean a7) {  }
        @Override public java.lang.Object getNativeGraphics() { return null; }
        @Override public java.lang.Object getNativeGraphics(java.lang.Object a0) { return null; }
        @Override public int charsWidth(java.lang.Object a0, char[] a1, int a2, int a3) { return 0; }
        @Override public int stringWidth(java.lang.Object a0, java.lang.String a1) { return 0; }
        @Override public int charWidth(java.lang.Object a0, char a1) { return 0; }
        @Override public int getHeight(java.lang.Object a0) { return 0; }
        @Override public java.lang.Object getDefaultFont() { return null; }
        @Override public java.lang.Object createFont(int a0, int a1, int a2) { return null; }
        @Override public java.io.OutputStream openOutputStream(java.lang.Object a0, int a1) throws java.io.IOException { return null; }
        @Override public void deleteStorageFile(java.lang.String a0) {  }
        @Override public java.io.OutputStream createStorageOutputStream(java.lang.String a0) throws java.io.IOException { return null; }
        @Override public java.io.InputStream createStorageInputStream(java.lang.String a0) throws java.io.IOException { return null; }
        @Override public boolean storageFileExists(java.lang.String a0) { return false; }
        @Override public java.lang.String[] listStorageEntries() { return null; }
        @Override public long getRootSizeBytes(java.lang.String a0) { return 0; }
        @Override public long getRootAvailableSpace(java.lang.String a0) { return 0; }
        @Override public boolean isHidden(java.lang.String a0) { return false; }
        @Override public void setHidden(java.lang.String a0, boolean a1) {  }
    }
}
