/*
 * Abstract base for TerminalClient implementations. It supplies defaults so a subclass overrides
 * only what its terminal does. ping probes a standalone terminal with a TCP connect, the
 * registration, reset and abort calls answer true, and the remaining unsupported operations throw
 * an Exception. The supports* answers are either fixed or delegated to the PaymentTerminal
 * configuration. Static helpers turn signature point data into a PNG through the Codename One EDT.
 * The *Later helpers queue display and session calls onto one EasyThread shared by every instance,
 * so those calls run in submission order off the caller's thread.
 */
package com.selnoto.terminal;

import ca.weblite.codename1.net.Socket;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Stroke;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.util.ImageIO;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TerminalClientAdapter implements TerminalClient {
    /**
     * Static, so every adapter instance and every *Later helper submits to this one background
     * thread, and queued tasks run one after another in the order they were queued.
     */
    protected final static EasyThread easyThread = EasyThread.start("TerminalClientAdapter");
    /**
     * Kept for subclasses, and set once in the constructor.
     */
    protected final Security.TrustedHostNames trustedHostNames;
    protected final PaymentTerminal paymentTerminal;

    public TerminalClientAdapter(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        this.trustedHostNames = trustedHostNames;
        this.paymentTerminal = paymentTerminal;
    }

    @Override
    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        boolean success = false;
        if (paymentTerminal.isStandalone()) {
            try {
                Socket socket = new Socket(paymentTerminal.getIp(), paymentTerminal.getPort().intValue(), 5000);
                socket.close();
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }

    @Override
    public boolean isRegistered(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean register(Store store, Terminal terminal, String code) throws Exception {
        return true;
    }

    @Override
    public boolean unregister(Store store, Terminal terminal, String code) throws Exception {
        return true;
    }

    @Override
    public boolean unregisterAll(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean register(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean cashOutBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean abort(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean isSessionInProgress() {
        return false;
    }

    @Override
    public boolean supportsOpenBatch() {
        return true;
    }

    @Override
    public boolean supportsCloseBatch() {
        return true;
    }

    @Override
    public boolean supportsRegister() {
        return false;
    }

    @Override
    public boolean supportsUnregister() {
        return false;
    }

    @Override
    public boolean supportsUnregisterAll() {
        return false;
    }

    @Override
    public boolean supportsReset() {
        return false;
    }

    @Override
    public boolean supportsAbort() {
        return false;
    }

    @Override
    public boolean supportsAuthorizedManualEntry() {
        return false;
    }

    @Override
    public boolean supportsSale() {
        return true;
    }

    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        // Auth-only support comes from whether the terminal configuration lists
        // PAYMENT_CREDIT_AUTH_ONLY. The store and terminal arguments are ignored.
        return paymentTerminal.supports(Payment.PAYMENT_CREDIT_AUTH_ONLY);
    }

    @Override
    public boolean supportsRefund() {
        return true;
    }

    @Override
    public boolean supportsForce() {
        return true;
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // True when either condition holds. For example, a terminal without tip adjust but
        // configured for PAYMENT_CREDIT_AUTH_ONLY still reports adjust as supported.
        return paymentTerminal.supportsTipAdjust() || supportsAuthorize(store, terminal);
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        return paymentTerminal.supportsDisplayLineItem();
    }

    @Override
    public boolean supportsPrint() {
        return paymentTerminal.supportsPrint();
    }

    @Override
    public boolean supportsReprint() {
        return paymentTerminal.supportsReprint();
    }

    @Override
    public boolean supportsReprintLast() {
        return paymentTerminal.supportsReprintLast();
    }

    @Override
    public boolean supportsSignatureCapture() {
        return paymentTerminal.supportsSignatureCapture();
    }

    @Override
    public boolean supportsLogBatch() {
        return false;
    }

    @Override
    public boolean supportsOpenDrawer() {
        return paymentTerminal.supportsOpenDrawer();
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return false;
    }

    @Override
    public boolean supportsScanRear() {
        return false;
    }

    @Override
    public boolean supportsScanFront() {
        return false;
    }

    @Override
    public boolean supportsScanLaser() {
        return false;
    }

    @Override
    public boolean supportsMifareClassic() {
        return false;
    }

    @Override
    public Status openDrawer() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status scanRear() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status scanFront() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status scanLaser() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reprint(Store store, Terminal terminal, Payment payment, boolean merchantCopy, boolean customerCopy) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reprintLast(Store store, Terminal terminal, boolean merchantCopy, boolean customerCopy) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status readMifareClassic(int timeout) throws Exception {
        throw new Exception("Not supported yet.");
    }
    @Override

    public Status startReadMifareClassic() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status stopReadMifareClassic() throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    protected static byte[] getSignature(String signatureData) throws IOException {
        // Uses the default divider string and treats a y value of "65535" as the end-of-stroke
        // marker.
        return getSignature(signatureData, "\\^", "65535");
    }
    
    protected static byte[] getSignature(String signatureData, String div, String strokeEnd) throws IOException {
        // Each token is expected as "x,y". A token without a comma makes substring(0, -1) throw,
        // and a token with a non-numeric part fails parseInt. Both failures are swallowed, and
        // that token is skipped.
        List<String> signatureDivide = StringUtil.tokenize(signatureData, div);
        ArrayList<ArrayList<Point>> strokes = new ArrayList<ArrayList<Point>>();
        ArrayList<Point> points = new ArrayList<Point>();
        // The loop stops before the last token, so the final token is never read. With
        // "10,20^11,21^0,65535^5,5^12,9", stroke one is (10,20),(11,21), the marker closes it,
        // stroke two holds (5,5), and "12,9" is ignored.
        for (int i=0; i < signatureDivide.size() - 1; i++) {
            try {
                String xy = signatureDivide.get(i);
                int pos = xy.indexOf(",");
                String x = xy.substring(0, pos);
                String y = xy.substring(pos + 1);
                // Only y is compared with the marker, so x is ignored there. Consecutive markers
                // do not add empty strokes because of the isEmpty check.
                if (y.equals(strokeEnd)) {
                    if (!points.isEmpty()) {
                        strokes.add(points);
                        points = new ArrayList<Point>();
                    }
                } else {
                    points.add(new Point(Integer.parseInt(x), Integer.parseInt(y)));
                }
            } catch(Exception e) {
            }
        }
        // Flushes a final stroke that was not closed by a marker.
        if (!points.isEmpty()) {
            strokes.add(points);
            points = new ArrayList<Point>();
        }
        return getSignature(strokes);
    }
    
    protected static byte[] getSignature(ArrayList<ArrayList<Point>> strokes) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Image creation and PNG encoding run on the EDT, and the caller blocks until they finish,
        // so out is complete before toByteArray. If saving fails, the error is only logged, and
        // the returned array may be empty.
        Display.getInstance().callSeriallyAndWait(() -> {
            Image bmp = createBmp(strokes, 10);
            try {
                ImageIO.getImageIO().save(bmp, out, ImageIO.FORMAT_PNG, 0);
            } catch(Exception e) {
                Log.e(e);
            }
        });
        return out.toByteArray();
    }

    protected static Image createBmp(ArrayList<ArrayList<Point>> strokes, int margin) {
        // The bounds start at 0 rather than at the first point, so the origin is always inside the
        // image. Points with x from 100 to 150 give minX 0 and maxX 150, so width is 150 - 0 + 1 +
        // 2*10 = 171. Negative coordinates lower minX and shift the drawing right.
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int width = 0;
        int height = 0;
        for (ArrayList<Point> points : strokes) {
            for (Point point : points) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
        }
        // With no points at all, both sizes reduce to 1 + 2*margin, giving a 21 by 21 blank image
        // for margin 10.
        width = maxX - minX + 1 + (margin * 2);
        height = maxY - minY + 1 + (margin * 2);
        Image bmp = Image.createImage(width, height);
        Graphics g = bmp.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        // Each point after the first draws one 2-pixel segment from the previous point to itself,
        // using a fresh path per segment. A stroke with a single point draws nothing.
        for (ArrayList<Point> points : strokes) {
            GeneralPath path = null;
            for (Point point : points) {
                if (path != null) {
                    Stroke stroke = new Stroke();
                    stroke.setLineWidth(2);
                    path.lineTo(point.getX() + margin - minX, point.getY() + margin - minY);
                    g.drawShape(path, stroke);
                }
                path = new GeneralPath();
                path.moveTo(point.getX() + margin - minX, point.getY() + margin - minY);
            }
        }
        return bmp;
    }

    /**
     * Mutable integer coordinate pair used only by the signature parsing and drawing above.
     */
    static class Point {
        int x = 0;
        int y = 0;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
    
    /**
     * Runs the display call on the shared background thread and returns immediately. Failures are
     * only logged. When releaseOrder is true, the order is released in finally even if the call
     * throws, so the caller hands the order over and must not release it again.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, TerminalClient tc, CustomerOrder order, MainSelection selection, boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                tc.displayLineItem(store, terminal, order, selection);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }
    
    /**
     * Same as the overload above, but calls the displayLineItem form that shows the order without
     * a specific selection.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, TerminalClient tc, CustomerOrder order,  boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                tc.displayLineItem(store, terminal, order);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }

    /**
     * Queued like the display helpers, so a removal runs after any earlier queued display of the
     * same order. With releaseOrder true, the order is released whether or not removal succeeds.
     */
    public static void removeLineItemLater(Store store, Terminal terminal, TerminalClient tc, CustomerOrder order, MainSelection selection, boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                tc.removeLineItem(store, terminal, order, selection);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }

    /**
     * Clears all line items on the worker thread and only logs failures. No order is involved, so
     * there is nothing to release.
     */
    public static void removeLineItemsLater(Store store, Terminal terminal, TerminalClient tc) {
        easyThread.run(() -> {
            try {
                tc.removeLineItems(store, terminal);
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * isSessionInProgress is checked on the worker thread when the task runs, after any earlier
     * queued tasks, not at the time of the call.
     */
    public static void startSessionLater(Store store, Terminal terminal, TerminalClient tc) {
        easyThread.run(() -> {
            try {
                if (!tc.isSessionInProgress()) {
                    tc.startSession(store, terminal);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * Queued unconditionally, with no session check. Because tasks run in order, an end queued
     * after a start runs after it.
     */
    public static void endSessionLater(Store store, Terminal terminal, TerminalClient tc) {
        easyThread.run(() -> {
            try {
                tc.endSession(store, terminal);
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }
    
}
