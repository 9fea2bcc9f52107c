package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CompInfo;
import com.selnoto.PreparationInfo;
import com.selnoto.Selection;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class RemoteEyesManager implements ActivityListener {

    public static final int DEFAULT_PORT = 5088;

    protected Socket socket = null;

    protected Store store = null;
    protected Terminal terminal = null;

    protected String host = null;
    protected int port = -1;

    /**
     * The timestamp uses two-digit month, day, four-digit year and 24-hour time. It is taken when
     * the packet is built, not when it is sent.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * One worker thread, so packets go out in the order fireActivity queued them. Network I/O
     * stays off the thread that raised the event.
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    protected boolean debug = false;

    /**
     * The port is stored as given; DEFAULT_PORT is not applied here.
     */
    public RemoteEyesManager(final Store store, final Terminal terminal, final String host, final int port) {

        this.store = store;
        this.terminal = terminal;

        setHost(host);
        setPort(port);
    }

    //--- begin getters/setters

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    //--- end getters/setters

    public synchronized void connect() throws Exception {

        // Creates the socket lazily on first use. A later call keeps the existing socket while it
        // is still connected.
        if (socket == null) {

            socket = new Socket(Configuration.getSocketConnectTimeout());

            // The monitor is taken before the connect call so that neither callback can run its
            // notify until wait() has released the lock; otherwise a fast callback could notify
            // before anyone waits. This thread resumes only after connectionEstablished or
            // connectionError has fired.
            synchronized (socket) {
                com.codename1.io.Socket.connect(getHost(), getPort(), socket);
                socket.wait();
            }

            // The timeout is counted by the connection library. Reaching here means
            // connectionError fired, so the caller gets an exception rather than a half-open
            // socket.
            if (!socket.isConnected()) {
                throw new Exception("Connect timeout (" + getHost() + ":" + getPort() + ").");
            }

        } else if (!socket.isConnected()) {

            socket.close();
            socket = null;

            connect();
        }

    }

    /**
     * Synchronized together with connect(), so only one packet is written at a time. On any
     * failure the socket is discarded, so the next send reconnects from scratch. The failed packet
     * is not retried.
     */
    public synchronized void send(final byte[] packet) {

        try {

            connect();
            if (socket.isConnected()) {
                final OutputStream out = socket.getOutputStream();
                out.write(packet);
                out.flush();
            }

        } catch (final Exception e) {

            Log.e(e);

            // The socket can still be null here if the Socket constructor itself threw inside
            // connect().
            if (socket != null) {

                try {
                    socket.close();
                } catch (final Exception ex) {
                    Log.e(ex);
                }

                socket = null;
            }

            // The error email goes out only in debug mode; otherwise the failure only reaches the
            // log.
            if (debug) {
                sendExceptionEmail("RemoteEyesManager.send error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
            }
        }
    }

    /**
     * Encodes one event as a single framed text record: STX, then fields separated by 0x1c, then
     * ETX. Most branches write date, event name, terminal id, terminal name, employee number, user
     * name, order id, order name, item name, item id, quantity and amount in that order. An unused
     * field stays zero-length, but its separator is still written so later fields keep their
     * positions. An activity code not listed in a branch's switch leaves the event name empty and
     * still writes the rest of the record. Strings become bytes in the platform default charset.
     */
    public byte[] generatePacket(final ActivityEvent event) throws IOException {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (event.getSource() instanceof CustomerOrder) {

            final CustomerOrder order = (CustomerOrder) event.getSource();

            User user = (User) order.getOwner();
            // When source2 is present it is the acting User and overrides the order's owner. With
            // neither set, both user fields stay empty.
            user = event.getSource2() == null ? user : (User) event.getSource2();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.NEW_ORDER:
                    out.write("New Order".getBytes());
                    break;
                case ActivityEvent.ACCESS_ORDER:
                    out.write("Access Order".getBytes());
                    break;
                case ActivityEvent.CANCEL_ORDER:
                    out.write("Cancel Order".getBytes());
                    break;
                case ActivityEvent.SEND_ORDER:
                    out.write("Send Order".getBytes());
                    break;
                case ActivityEvent.CLOSE_ORDER:
                    out.write("Close Order".getBytes());
                    break;
                case ActivityEvent.TOTAL_ORDER:
                    out.write("Total Order".getBytes());
                    break;
                case ActivityEvent.TRANSFER_ORDER:
                    out.write("Transfer Order".getBytes());
                    break;
                case ActivityEvent.ASSIGN_DRIVER:
                    out.write("Assign Driver".getBytes());
                    break;
                case ActivityEvent.DEASSIGN_DRIVER:
                    out.write("Deassign Driver".getBytes());
                    break;
                case ActivityEvent.SPLIT_ORDER:
                    out.write("Split Order".getBytes());
                    break;

                case ActivityEvent.MERGE_ORDER:
                    out.write("Merge Order".getBytes());
                    break;
                case ActivityEvent.RE_OPEN_ORDER:
                    out.write("Re-Open Order".getBytes());
                    break;

            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            if (order.getName() != null) {
                // A null order name leaves the field empty; the separator after it is still
                // written.
                out.write(order.getName().getBytes());
            }

            /* file separator */
            out.write(0x1c);

            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item name - zero length */
            /* file separator */
            out.write(0x1c);
            /* order amount */
            out.write(Formatter.formatAmount(order.getTotal()).getBytes());
            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Selection) {

            final Selection selection = (Selection) event.getSource();

            int quantityChange = selection.getQuantity();

            final CustomerOrder order = (CustomerOrder) selection.getOrder();

            // By default the acting user is whoever ordered the selection.
            User user = (User) selection.getOrderedBy();
            String additionalInfo = "";

            // Adds and removals report a signed quantity change rather than the selection's
            // quantity. Removing a selection of quantity 3 with no source2 writes -3. For these
            // two activities a non-null source2 must be an Integer, and it is written as given.
            if (event.getActivity() == ActivityEvent.ADD_ITEM || event.getActivity() == ActivityEvent.REMOVE_ITEM) {
                /* removals count negative unless an explicit change is given */
                quantityChange = event.getSource2() == null ? (event.getActivity() == ActivityEvent.REMOVE_ITEM ? -selection.getQuantity() : selection.getQuantity()) : (Integer) event.getSource2();
            } else if (event.getActivity() == ActivityEvent.ITEM_PRICE_CHANGE) {
                // For a price change, a non-null source2 is taken as the User who made the change
                // and replaces the ordering user.
                user = event.getSource2() == null ? user : (User) event.getSource2();
            }

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.ADD_ITEM:
                    out.write("Add Item".getBytes());
                    break;
                case ActivityEvent.REMOVE_ITEM:
                    out.write("Remove Item".getBytes());
                    break;
                case ActivityEvent.ADD_COMP:
                    out.write("Add Comp".getBytes());
                    // For a comp, the comp details are appended to the item name in parentheses.
                    // The selection must be a com.selnoto.MainSelection here, or the cast throws.
                    additionalInfo = " (" + new CompInfo(order, (com.selnoto.MainSelection) selection).toString() + ")";
                    break;
                case ActivityEvent.REMOVE_COMP:
                    out.write("Remove Comp".getBytes());
                    break;
                case ActivityEvent.ADD_SIDE:
                    out.write("Add Side".getBytes());
                    break;
                case ActivityEvent.REMOVE_SIDE:
                    out.write("Remove Side".getBytes());
                    break;
                case ActivityEvent.ITEM_PRICE_CHANGE:
                    out.write("Item Price Change".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());
            /* file separator */
            out.write(0x1c);

            /* order's employee number */
            out.write((selection.getOrderedBy().getEmployeeNumber() == null) ? "".getBytes() : selection.getOrderedBy().getEmployeeNumber().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order's user name */
            out.write(selection.getOrderedBy().getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            out.write(order.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write((selection.getNameIncludingMultiplierAndPrefix() + additionalInfo).getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id */
            out.write(selection.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item quantity */
            out.write(Integer.toString(quantityChange).getBytes());
            /* file separator */
            out.write(0x1c);
            /* item amount */
            if (event.getActivity() != ActivityEvent.ADD_SIDE && event.getActivity() != ActivityEvent.REMOVE_SIDE) {
                // Writes the per-unit amount: the selection's charge divided by its quantity. A
                // charge of 900 on a quantity of 3 is formatted as 300. Sides (32, 33) leave this
                // field empty.
                out.write(Formatter.formatAmount(selection.getCharge() / selection.getQuantity()).getBytes());
            }

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Selection.PreparationCharge) {

            final Selection.PreparationCharge pc = (Selection.PreparationCharge) event.getSource();
            // For a preparation charge, source2 must be the Selection it belongs to; the casts and
            // the order lookup are unguarded.
            final Selection selection = (Selection) event.getSource2();

            final Preparation prep = (Preparation) pc.getPreparation();

            final CustomerOrder order = (CustomerOrder) selection.getOrder();

            new PreparationInfo(order, selection, prep);

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.ADD_PREP:
                    out.write("Add Prep".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((selection.getOrderedBy().getEmployeeNumber() == null) ? "".getBytes() : selection.getOrderedBy().getEmployeeNumber().getBytes());
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(selection.getOrderedBy().getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            out.write(order.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(prep.toString().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(pc.getCharge()).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Preparation) {

            final Preparation prep = (Preparation) event.getSource();
            // Preparation events also require source2 to be the owning Selection.
            final Selection selection = (Selection) event.getSource2();

            final CustomerOrder order = (CustomerOrder) selection.getOrder();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.REMOVE_PREP:
                    out.write("Remove Prep".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((selection.getOrderedBy().getEmployeeNumber() == null) ? "".getBytes() : selection.getOrderedBy().getEmployeeNumber().getBytes());
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(selection.getOrderedBy().getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            out.write(order.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(prep.toString().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount - zero length */

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Payment) {

            final Payment payment = (Payment) event.getSource();

            final CustomerOrder order = (CustomerOrder) payment.getOrder();
            User user = (User) payment.getCreatedBy();

            // The amount depends on the activity: subtotal for adds, total for voids, and tip,
            // gratuity or change for the other codes. Any other code writes formatAmount(0).
            long amount = 0;

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.ADD_PAYMENT:
                    out.write("Add Payment".getBytes());
                    amount = payment.getSubTotal();
                    break;
                case ActivityEvent.VOID_PAYMENT:
                    out.write("Void Payment".getBytes());
                    amount = payment.getTotal();
                    // A void is credited to the user who voided the payment, not the one who
                    // created it.
                    user = (User) payment.getVoidBy();
                    break;
                case ActivityEvent.TIP_PAYMENT:
                    out.write("Tip Payment".getBytes());
                    amount = payment.getTip();
                    break;
                case ActivityEvent.GRATUITY_PAYMENT:
                    out.write("Gratuity Payment".getBytes());
                    amount = payment.getGratuity();
                    break;
                case ActivityEvent.CHANGE_DUE_PAYMENT:
                    out.write("Change Due Payment".getBytes());
                    amount = payment.getChange();
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            out.write(order.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(payment.getPaymentName("US").getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(amount).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof CustomerOrderDiscount) {

            final CustomerOrderDiscount discount = (CustomerOrderDiscount) event.getSource();
            final CustomerOrder order = (CustomerOrder) discount.getOrder();

            // A discount records no user of its own, so the session's current user from Manager is
            // reported.
            User user = Manager.getUser();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.ADD_DISCOUNT:
                    out.write("Add Discount".getBytes());
                    break;
                case ActivityEvent.REMOVE_DISCOUNT:
                    out.write("Remove Discount".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(order.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(order.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id */
            out.write(order.getRemoteId().getBytes());
            /* file separator */
            out.write(0x1c);
            /* order name */
            out.write(order.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* discount name */
            out.write(discount.getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(discount.getAmount()).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof CashInOut) {

            final CashInOut cashInOut = (CashInOut) event.getSource();

            // The item name holds the cash drawer name for drawer activities and the tip pool name
            // for tip pool activities. For "User Cash Out" (27) it stays empty.
            User user = (User) cashInOut.getUser();

            String desc = "";
            long amount = 0;

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.CASH_DRAWER_CASH_IN:
                    out.write("CD Cash In".getBytes());
                    amount = cashInOut.getCashInAmount();
                    desc = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.CASH_DRAWER_CASH_OUT:
                    out.write("CD Cash Out".getBytes());
                    amount = cashInOut.getCashOutAmount();
                    desc = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.USER_CASH_OUT:
                    out.write("User Cash Out".getBytes());
                    // The cash due depends on two configuration flags read at packet time.
                    // Changing either flag changes the amount reported for later events.
                    amount = cashInOut.getCashDue(Configuration.getBooleanParam("PAY_OUT_NON_CASH_TIPS"), Configuration.getBooleanParam("PAY_OUT_DELIVERY_CHARGES"));
                    break;
                case ActivityEvent.ASSIGN_CASHIER:
                    out.write("Assign Cashier".getBytes());
                    amount = 0;
                    desc = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.DEASSIGN_CASHIER:
                    out.write("Deassign Cashier".getBytes());
                    amount = 0;
                    desc = cashInOut.getCashDrawer().getName();
                    break;
                case ActivityEvent.TIP_POOL_ADD_USER:
                    out.write("Tip Pool Add User".getBytes());
                    amount = 0;
                    desc = cashInOut.getTipPoolName();
                    break;
                case ActivityEvent.RENAME_TIP_POOL:
                    out.write("Rename Tip Pool".getBytes());
                    amount = 0;
                    // The description is source2's string form, an arrow, then the current tip
                    // pool name. A null source2 is rendered as the text "null" by string
                    // concatenation.
                    desc = event.getSource2() + " -> " + cashInOut.getTipPoolName();
                    break;
                case ActivityEvent.CASH_DRAWER_RECOUNT:
                    out.write("CD Recount".getBytes());
                    // A recount takes its amount from source2 as a Long, and 0 when absent.
                    amount = event.getSource2() == null ? 0 : (Long) event.getSource2();
                    desc = cashInOut.getCashDrawer().getName();
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(desc.getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(amount).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof CashInOutPettyCash) {

            final CashInOutPettyCash pc = (CashInOutPettyCash) event.getSource();

            User user = (User) pc.getUser();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.PETTY_CASH:
                    out.write("Petty Cash".getBytes());
                    break;
                case ActivityEvent.INTERIM_DEPOSIT:
                    out.write("Interim Deposit".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(pc.getCashDrawer().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(pc.getAmount()).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof MainItem) {

            final MainItem item = (MainItem) event.getSource();
            final User user = (User) event.getSource2();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.MENU_PRICE_CHANGE:
                    out.write("Menu Price Change".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(item.getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount */
            out.write(Formatter.formatAmount(item.getPrice()).getBytes());

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Attendance) {

            final Attendance attendance = (Attendance) event.getSource();
            final com.selnoto.Attendance.Break b = event.getSource2() == null ? null : (com.selnoto.Attendance.Break) event.getSource2();

            User user = (User) attendance.getUser();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.CLOCK_IN:
                    out.write("Clock In".getBytes());
                    break;
                case ActivityEvent.CLOCK_OUT:
                    out.write("Clock Out".getBytes());
                    break;
                case ActivityEvent.BREAK_START:
                    out.write("Break Start".getBytes());
                    break;
                case ActivityEvent.BREAK_END:
                    out.write("Break End".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name - zero length */
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount - zero length */

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Recipe) {

            final Recipe recipe = (Recipe) event.getSource();
            final User user = event.getSource2() == null ? null : (User) event.getSource2();

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.AVAILABILITY:
                    out.write("Availability".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(recipe.getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* availability */
            if (recipe.getAvailability() != null) {
                // Availability goes in the amount slot and uses the amount formatter. It is left
                // empty when there is no availability.
                out.write(Formatter.formatAmount(recipe.getAvailability()).getBytes());
            }

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Store) {

            final Store s = (Store) event.getSource();

            User user = null;

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.OPEN_STORE:
                    out.write("Open Store".getBytes());
                    // The reported user depends on the activity: who opened or who closed the
                    // store. Any other code leaves both user fields empty.
                    user = (User) s.getOpenedBy();
                    break;
                case ActivityEvent.CLOSE_STORE:
                    out.write("Close Store".getBytes());
                    user = (User) s.getClosedBy();
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user == null) ? "".getBytes() : ((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes()));
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(((user == null) ? "" : user.getName()).getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name - zero length */
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount - zero length */

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof Selnoto || event.getSource() instanceof Manager) {

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.STARTUP_SELNOTO:
                    out.write("Startup Selnoto".getBytes());
                    break;
                case ActivityEvent.EXIT_SELNOTO:
                    out.write("Exit Selnoto".getBytes());
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number - zero length */
            /* file separator */
            out.write(0x1c);
            /* user name - zero length */

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name - zero length */
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount - zero length */

            /* end-of-text */
            out.write(0x03);

        } else if (event.getSource() instanceof User) {

            // For user events the source itself is the user and is read without null checks, so it
            // must not be null.
            final User user = (User) event.getSource();
            final CashDrawer cashDrawer = event.getSource2() == null ? null : (CashDrawer) event.getSource2();

            String desc = "";

            /* start-of-text */
            out.write(0x02);
            /* date */
            out.write(dateFormatter.format(new Date()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* event name */
            switch (event.getActivity()) {
                case ActivityEvent.USER_LOGIN:
                    out.write("Login".getBytes());
                    break;
                case ActivityEvent.USER_LOGOUT:
                    out.write("Logout".getBytes());
                    break;
                case ActivityEvent.NO_SALE:
                    out.write("No Sale".getBytes());
                    // For "No Sale", source2, when present, is the CashDrawer whose name goes in
                    // the item name field.
                    desc = cashDrawer == null ? "" : cashDrawer.getName();
                    break;
            }

            /* file separator */
            out.write(0x1c);
            /* terminal id */
            out.write(Long.toString(Manager.getTerminal().getId()).getBytes());
            /* file separator */
            out.write(0x1c);
            /* terminal name */
            out.write(Manager.getTerminal().getName().getBytes());
            /* file separator */
            out.write(0x1c);
            /* employee number */
            out.write((user.getEmployeeNumber() == null) ? "".getBytes() : user.getEmployeeNumber().getBytes());
            /* file separator */
            out.write(0x1c);
            /* user name */
            out.write(user.getName().getBytes());

            /* file separator */
            out.write(0x1c);

            /* order id - zero length */
            /* file separator */
            out.write(0x1c);
            /* order name - zero length */

            /* file separator */
            out.write(0x1c);

            /* item name */
            out.write(desc.getBytes());
            /* file separator */
            out.write(0x1c);
            /* item id - zero length */
            /* file separator */
            out.write(0x1c);
            /* item quantity - zero length */
            /* file separator */
            out.write(0x1c);
            /* item amount - zero length */

            /* end-of-text */
            out.write(0x03);
        }

        out.flush();

        return out.toByteArray();
    }

    /**
     * Logs the exception and queues a message to the configured exception address through the
     * email manager.
     */
    private void sendExceptionEmail(final String subject, final String body, final Exception e) {

        final StringWriter exceptionData = new StringWriter();
        e.printStackTrace(new PrintWriter(exceptionData));

        Log.e(e);

        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", subject, body + "\n\n" + exceptionData.toString());
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    /**
     * The packet is built on the caller's thread, so the timestamp and every field reflect the
     * event as it happened; only the network send is deferred. Only IOException is caught here; a
     * failed cast or null inside generatePacket reaches the caller. A source type with no branch
     * still queues an empty packet, which connects but writes no bytes.
     */
    @Override
    public void fireActivity(final ActivityEvent event) {

        try {
            final byte[] packet = generatePacket(event);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    send(packet);
                }
            });
        } catch (final IOException e) {
            Log.e(e);
        }
    }

    /**
     * Turns the callback-based SocketConnection into the blocking connect used above. Both
     * callbacks are synchronized on this object, store or clear the streams, then notify the
     * thread waiting in connect().
     */
    class Socket extends SocketConnection {

        private InputStream inputStream;
        private OutputStream outputStream;

        public Socket(final int connectTimeout) {
            super(connectTimeout);
        }

        @Override
        public boolean isConnected() {
            // Reports connected only after connectionEstablished has stored both streams. So a
            // socket that failed, or that close() has cleared, reads as disconnected even if the
            // base class says otherwise.
            return super.isConnected() && inputStream != null && outputStream != null;
        }

        @Override
        public synchronized void connectionError(final int errorCode, final String message) {
            // Clearing the streams makes the waiting connect() see isConnected() as false and
            // throw its timeout exception.
            inputStream = null;
            outputStream = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(final InputStream is, final OutputStream os) {
            inputStream = is;
            outputStream = os;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Does nothing when not connected. Afterwards both streams are null, so isConnected()
         * reports false.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    Log.e(e);
                }
                inputStream = null;
                outputStream = null;
            }
        }
    }
}
