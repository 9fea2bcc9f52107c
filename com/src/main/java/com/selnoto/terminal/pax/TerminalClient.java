/*
 * Bridges the app's payment-terminal calls to a native PAX client obtained through NativeLookup,
 * sending terminal settings, payments and contacts as JSON strings and turning each JSON reply
 * into a Status. Session, batch and transaction methods first check native support and rethrow any
 * exception carried by an error Status; payment operations also copy the reply back into the
 * caller's Payment through getStatus. The displayLineItem methods keep a customer-facing list on
 * the terminal in sync. Each selection, complimentary, preparation and discount row gets a numeric
 * index, a selection's rows form a pipe-joined index chain, and the last text sent for each chain
 * is cached so unchanged rows are not resent. These caches are cleared only when a tracked order
 * id is set and a different order arrives; removeLineItems sets that id to an empty string.
 */
package com.selnoto.terminal.pax;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.pax.TerminalClientWrapper;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * paymentTerminal and getPaymentTerminal() come from TerminalClientAdapter, and every method here
 * serializes that terminal for the native call.
 */
public class TerminalClient extends TerminalClientAdapter {

    /**
     * Held by the private displayLineItem for its whole pass, so the three index maps,
     * orderRemoteId and orderName are read and changed together.
     */
    private final Object lock = new Object();
    
    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;
    
    /**
     * Native bridge whose methods return JSON strings, parsed here by getStatus or logBatch;
     * isSupported gates the session, batch, transaction and supports methods.
     */
    private TerminalClientWrapper paxTerminalClient = NativeLookup.create(TerminalClientWrapper.class);
    
    /**
     * Used by getStatus to build Status objects and to copy reply fields into payments;
     * getPaymentTerminalString and generatePaxPaymentsMap make their own adapters.
     */
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    /**
     * Serializes payments, contacts and terminal settings into the JSON strings passed to the
     * native calls.
     */
    private ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

    /**
     * Maps a row key to its index as a string. The key is a selection remote id, that id prefixed
     * with "C-" or "P-", or a discount id prefixed with "D-". Indices are assigned by getIndex and
     * removed only by the order reset, so they are not reused within an order.
     */
    private final TreeMap<String, String> indexByRemoteId = new TreeMap<String, String>();
    /**
     * Maps a selection remote id to the pipe-joined indices of the rows last built for it, such as
     * "0|3|4"; when a rebuilt chain differs, the old rows are removed and the new ones are sent as
     * new rows.
     */
    private final TreeMap<String, String> indexChainByRemoteId = new TreeMap<String, String>();
    /**
     * Maps an index chain to the pipe-joined row text the terminal last accepted; it is used to
     * skip unchanged rows and is supplied again when rows are removed.
     */
    private final TreeMap<String, String> itemDataByIndexChain = new TreeMap<String, String>();
    /**
     * Remote id of the order being shown. It stays null until removeLineItems sets it to "", after
     * which any order with a different id clears the maps.
     */
    private String orderRemoteId = null;
    /**
     * Last order name seen; a change forces at least one display call so the new name reaches the
     * terminal.
     */
    private String orderName = null;
    
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }
    
    /**
     * For replies that carry no payment, so nothing is copied back.
     */
    private Status getStatus(String status) throws Exception {
        return getStatus(status, null);
    }

    /**
     * Parses the native JSON reply into a Status. When a payment is given and the payload is a
     * Payment, a success writes the payload to a map and reads it into the caller's payment,
     * copying every mapped field. A failure copies only the response code and message, so the
     * payment keeps the amounts it was sent with.
     */
    private Status getStatus(String status, Payment payment) throws Exception {
        Status s = factory.create(Status.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(status)));
        if (payment != null && s.getStatus() instanceof Payment) {
            if (s.isSuccess()) {
                payment.read(factory,  s.getStatus().write(factory, false));
            } else {
                Payment p = (Payment)s.getStatus();
                payment.setResponseCode(p.getResponseCode());
                payment.setResponseMsg(p.getResponseMsg());
            }
        }
        return s;
    }
    
    /**
     * Builds the terminal settings string for the session, batch and transaction calls. The
     * display, scan and supports calls instead send getPaymentTerminal() through mapper, without
     * the extra params added here.
     */
    public String getPaymentTerminalString(Store store) {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map map = paymentTerminal.write(mappingFactory, true);
        Object params = map.get("params");
        // Extra entries are added only when the written terminal has a "params" map. ONLINE is
        // "true" unless the SAF param parses as true and Manager reports offline: SAF "true" while
        // offline gives "false", and a missing SAF gives "true".
        if (params instanceof Map) {
            Map p = (Map)params;
            // On iOS the store's two surcharge settings travel inside params with the terminal
            // settings.
            if (Configuration.isIOS()) {
                p.put("CC_SURCHARGE_FLAT_FEE", store.getParam("CC_SURCHARGE_FLAT_FEE"));
                p.put("CC_SURCHARGE_PERCENTAGE", store.getParam("CC_SURCHARGE_PERCENTAGE"));
            }
            
            // Offline or Not?
            p.put("ONLINE", Boolean.valueOf(!Boolean.parseBoolean(paymentTerminal.getParam("SAF"))
                    || Manager.isOnline()).toString());
        }
        
        // Result.fromContent turns the edited map into the string handed to the native call.
        return Result.fromContent(map).toString();
    }
    
    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        // Every session and transaction call checks isSupported first; without support it throws
        // instead of returning false.
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.ping(getPaymentTerminalString(store)));
            // An error that carries an exception is rethrown. An error without one falls through,
            // and isSuccess decides the result.
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.startSession(getPaymentTerminalString(store)));
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.endSession(getPaymentTerminalString(store)));
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // Always throws, so callers cannot open a batch through this client.
        throw new Exception("Not supported yet.");
    }

    /**
     * Static, so batch data can be built without an instance. The output keeps each input key, and
     * each value is the payment written with write(factory, false).
     */
    public static Map<String, Map> generatePaxPaymentsMap(Map<String, Payment> payments) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map<String, Map> map = new HashMap<String, Map>();
        // The result is a HashMap, so the TreeMap order of the payments is kept only through the
        // keys, not the iteration order.
        for (Map.Entry<String, Payment> entry : payments.entrySet()) {
            Payment payment = entry.getValue();
            Map p = payment.write(factory, false);
            // Refund orders have their amounts negated in the map sent to the terminal. For
            // example, a subTotal of 1250 is sent as -1250.
            if (payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                factory.put(p, "subTotal", -payment.getSubTotal());
                factory.put(p, "surcharge", -payment.getSurcharge());
                factory.put(p, "gratuity", -payment.getGratuity());
                factory.put(p, "tip", -payment.getTip());
                factory.put(p, "change", -payment.getChange());
            }
            map.put(entry.getKey(), p);
        }
        return map;
    }
    
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // Returns the whole Status rather than a boolean, so callers can read its payload; all
            // payments are sent as one JSON object.
            Status status = getStatus(paxTerminalClient.closeBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generatePaxPaymentsMap(payments))));
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status;
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // Same contract as closeBatch, but through the native forceCloseBatch call.
            Status status = getStatus(paxTerminalClient.forceCloseBatch(getPaymentTerminalString(store), mapper.writeValueAsString(generatePaxPaymentsMap(payments))));
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status;
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // Passing payment to getStatus writes the terminal's reply into it. The gift-card,
            // sale, authorize, refund, force, cancel and adjust calls below do the same.
            Status status = getStatus(paxTerminalClient.activate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.addBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.deactivate(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.getBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // The only payment operation here that sends no contact.
            Status status = getStatus(paxTerminalClient.transferBalance(getPaymentTerminalString(store), mapper.writeValueAsString(payment)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.sale(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.authorize(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.refund(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.force(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if (paxTerminalClient.isSupported()) {
            Status status = getStatus(paxTerminalClient.cancel(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact)), payment);
           if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // The new amounts go as separate arguments next to the original payment JSON, and the
            // reply then overwrites the payment through getStatus.
            Status status = getStatus(paxTerminalClient.adjust(getPaymentTerminalString(store), mapper.writeValueAsString(payment), mapper.writeValueAsString(contact), subTotal, surcharge, change, gratuity, tip), payment);
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }

    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        if (paxTerminalClient.isSupported()) {
            // Same support gate and exception handling as ping.
            Status status = getStatus(paxTerminalClient.reset(getPaymentTerminalString(store)));
            if (status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        }
        throw new Exception("Pax not supported");
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        // Wraps one selection in a list for the shared pass; the order's discounts are still
        // checked in that pass.
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        selections.add(selection);
        return displayLineItem(store, terminal, order, selections);
    }
    
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        // Sends the order's active selections; rows whose text is unchanged are skipped through
        // the item-data cache.
        return displayLineItem(store, terminal, order, order.getActiveSelections());
    }

    /**
     * Runs one sync pass: the order and name check, then each selection, then each discount. It
     * returns false if any terminal call in the pass failed. Rows that needed no call count as
     * success.
     */
    private boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, Iterable<MainSelection> selections) throws Exception {
        boolean success = true;
        synchronized(lock) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            // Both summary lines are built to 16 characters and are sent with every display or
            // remove call; "TOTAL: " is 7 characters, so the formatted amount is padded to 9.
            String total = getString(resource.getString("TOTAL") + ": ", Formatter.formatAmount(order.getTotal()), 16);
            String tax = getString(resource.getString("TAX") + ": ", Formatter.formatAmount(order.getTax()), 16);
            boolean orderNameChanged = false;
            // For a different order, removeLineItems clears the terminal and sets orderRemoteId to
            // "". It is then set to this order's id, and all three maps are emptied so indices
            // restart at "0".
            if (orderRemoteId != null && !orderRemoteId.equals(order.getRemoteId())) {
                removeLineItems(store, terminal);
                orderRemoteId = order.getRemoteId();
                indexByRemoteId.clear();
                indexChainByRemoteId.clear();
                itemDataByIndexChain.clear();
            } else if (orderName == null ? order.getName() != null : !orderName.equals(order.getName())) {
                orderName = order.getName();
                orderNameChanged = true;
            }
            for (MainSelection selection : selections) {
                LineItemData lineItemData = new LineItemData();
                // Must be read before getLineItemData, because getIndex inserts the key; true
                // tells the terminal to update a row it already shows.
                boolean update = indexByRemoteId.containsKey(selection.getRemoteId());
                Status status = null;
                // Selections whose parent is the order get no indent, so their price and quantity
                // columns are filled; any other selection starts indented by two spaces.
                if (!getLineItemData(selection, lineItemData, selection.getParent() instanceof CustomerOrder ? "" : "  ")) {
                    // The chain changed; for example, a side was added and "0|3" became "0|3|7".
                    // The stored chain is taken out and removed from the terminal. The rows are
                    // then rebuilt, and with no stored chain to compare against, the new chain is
                    // stored and sent as new rows.
                    String index = indexChainByRemoteId.remove(selection.getRemoteId());
                    update = false;
                    status = getStatus(paxTerminalClient.removeLineItem(mapper.writeValueAsString(getPaymentTerminal()), index, lineItemData.getItemData(), order.getName(), total, tax));
                    lineItemData = new LineItemData();
                    getLineItemData(selection, lineItemData, selection.getParent() instanceof CustomerOrder ? "" : "  ");
                }
                // If the removal call failed, nothing is sent for this selection and the failure
                // counts against the result.
                if (status == null || status.isSuccess()) {
                    String currentItemData = itemDataByIndexChain.get(lineItemData.getIndex());
                    // Resent only when the chain has no cached text, the text changed, or a name
                    // change is still pending.
                    if (currentItemData == null || !currentItemData.equals(lineItemData.getItemData()) || orderNameChanged) {
                        status = getStatus(paxTerminalClient.displayLineItem(mapper.writeValueAsString(getPaymentTerminal()), lineItemData.getIndex(), update, lineItemData.getItemData(), order.getName(), total, tax));
                        if (status.isSuccess()) {
                            // The cache is updated only on success, so a failed row differs from
                            // the cache and is sent again on the next pass.
                            itemDataByIndexChain.put(lineItemData.getIndex(), lineItemData.getItemData());
                            // One successful send delivers the name change; later rows in this
                            // pass are sent only if their own text changed.
                            orderNameChanged = false;
                        }
                    }
                }
                success = success && (status == null || status.isSuccess());
            }
            
            // Each discount is a single row keyed "D-" plus its id, so its chain never changes. It
            // uses the same update check and caching as the selections.
            for (CustomerOrderDiscount discount : order.getDiscounts()) {
                LineItemData lineItemData = new LineItemData();
                boolean update = indexByRemoteId.containsKey("D-" + discount.getRemoteId());
                Status status = null;
                getLineItemData(discount, lineItemData);
                String currentItemData = itemDataByIndexChain.get(lineItemData.getIndex());
                if (currentItemData == null || !currentItemData.equals(lineItemData.getItemData()) || orderNameChanged) {
                    status = getStatus(paxTerminalClient.displayLineItem(mapper.writeValueAsString(getPaymentTerminal()), lineItemData.getIndex(), update, lineItemData.getItemData(), order.getName(), total, tax));
                    if (status.isSuccess()) {
                        itemDataByIndexChain.put(lineItemData.getIndex(), lineItemData.getItemData());
                        orderNameChanged = false;
                    }
                }
                success = success && (status == null || status.isSuccess());
            }
            
        }
        return success;
    }
    
    /**
     * Builds all rows of a main selection: its own rows, then combo members, then sides, each
     * nested two more spaces. It compares the chain stored before the call with the full built
     * chain: a mismatch returns false and leaves the entry for the caller to clear, and a match
     * stores the chain. The Selection overload called first may store its shorter chain under the
     * same id, and its return value does not affect this result.
     */
    private boolean getLineItemData(MainSelection selection, LineItemData lineItemData, String indent) {
        boolean success = true;
        String indexChain = indexChainByRemoteId.get(selection.getRemoteId());
        getLineItemData((Selection)selection, lineItemData, indent);
        if (selection instanceof ComboSelection) {
            // Members are built through this same method, so nested combos and their sides nest
            // deeper still.
            for (MainSelection main : ((ComboSelection)selection).getActiveSelections()) {
                getLineItemData(main, lineItemData, indent + "  ");
            }
        }         
        if (success) {
            for (MainSelection.Side side : selection.getSides()) {
                getLineItemData(side.getSelection(), lineItemData, indent + "  ");
            }
        }
        // For example, stored "0|3" against rebuilt "0|3|7" returns false.
        if (indexChain != null && !indexChain.equals(lineItemData.getIndex())) {
            success = false;
        } else {
            indexChainByRemoteId.put(selection.getRemoteId(), lineItemData.getIndex());
        }
        return success;
    }
    
    /**
     * Builds a selection's own rows as name, total charge, unit price and quantity, separated by
     * ",,". A top-level "Burger" with charge 1000 and quantity 2 gives "Burger,,1000,,500,,2,,".
     * Indented rows leave the number columns empty and show a non-zero unit price in parentheses
     * after the name.
     */
    private boolean getLineItemData(Selection selection, LineItemData lineItemData, String indent) {
        boolean success = true;
        StringBuilder sb = new StringBuilder();
        // Integer division: a charge of 1000 with quantity 3 gives 333, and a quantity of 0 throws
        // ArithmeticException.
        long price = selection.getCharge() / selection.getQuantity();
        int quantity = selection.getQuantity();
        String indexChain = indexChainByRemoteId.get(selection.getRemoteId());
        // Only unindented rows fill the charge and unit-price columns.
        boolean showPrice = indent == null || indent.isEmpty();
        sb.append(indent).append(selection.getName());
        if (!showPrice && price != 0L) {
            sb.append(" (").append(Formatter.formatAmount(price)).append(")");
        }
        sb.append(",,");
        if (showPrice) { 
            sb.append(selection.getCharge());
        }
        sb.append(",,");
        if (showPrice) { 
            sb.append(price);
        }
        // A quantity of 1 is left blank; other quantities are printed.
        sb.append(",,").append(quantity == 1 ? "" : quantity).append(",,");
        lineItemData.add(getIndex(selection.getRemoteId()), sb.toString());
        // A complimentary selection adds a second row keyed "C-" plus its id, indented two more
        // spaces, with the amount shown negated.
        if (selection.isComplimentary()) {
            sb.setLength(0);
            sb.append(indent).append("  ").append(selection.getComplimentaryName()).append(" (-").append(Formatter.formatAmount(selection.getComplimentaryAmount())).append("),,,,,,,,");
            lineItemData.add(getIndex("C-" + selection.getRemoteId()), sb.toString());
        }
        // Stops at the first preparation whose row no longer fits the stored chain.
        for (Preparation preparation : selection.getPreparations()) {
            success =  getLineItemData(selection, preparation, lineItemData, indent);
            if (!success) {
                break;
            }
        }
        // Compares against lineItemData.getIndex(), which holds every row already added to the
        // shared builder, not only this selection's rows.
        if (indexChain != null && !indexChain.equals(lineItemData.getIndex())) {
            success = false;
        } else {
            indexChainByRemoteId.put(selection.getRemoteId(), lineItemData.getIndex());
        }
        return success;
    }
    
    /**
     * Adds one preparation row, indented under its selection, with its charge in parentheses when
     * non-zero. Returns false when the selection's stored chain does not start with the chain
     * built so far. It never stores a chain itself.
     */
    private boolean getLineItemData(Selection selection, Preparation preparation, LineItemData lineItemData, String indent) {
        boolean success = true;
        StringBuilder sb = new StringBuilder();
        // The charge comes from the selection's charge for this preparation, and the row shows the
        // name of that charge's preparation.
        Selection.PreparationCharge pc = selection.getPreparationCharge(preparation);
        long price = pc.getCharge();
        String indexChain = indexChainByRemoteId.get(selection.getRemoteId());
        sb.append(indent).append("  ").append(pc.getPreparation().getName());
        if (price != 0L) {
            sb.append(" (").append(Formatter.formatAmount(price)).append(")");
        }
        sb.append(",,,,,,,,");
        // The key joins the selection id and the preparation id, so the same preparation on two
        // selections gets separate indices.
        lineItemData.add(getIndex("P-" + selection.getRemoteId() + "-" + preparation.getId()), sb.toString());
        // A "|" is appended to both sides so that "0|1" is not taken as a prefix of "0|12"; a
        // stored "0|1|2" with a built "0|1" passes.
        if (indexChain != null && !(indexChain + "|").startsWith(lineItemData.getIndex() + "|")) {
            success = false;
        }
        return success;
    }

    /**
     * Discount rows show the name and the negated amount in parentheses, with all number columns
     * empty; an amount of 200 is shown as -200 formatted.
     */
    private void getLineItemData(CustomerOrderDiscount discount, LineItemData lineItemData) {
        lineItemData.add(getIndex("D-" + discount.getRemoteId()), 
                discount.getName() + " (" + Formatter.formatAmount(-discount.getAmount()) + "),,,,,,,,");
    }   
    
    /**
     * Assigns indices in first-seen order as the map's current size ("0", "1", "2"), so the same
     * key always gets the same index until the maps are cleared.
     */
    private String getIndex(String remoteId) {
        String index = indexByRemoteId.get(remoteId);
        if (index == null) {
            index = Integer.toString(indexByRemoteId.size());
            indexByRemoteId.put(remoteId, index);
        }
        return index;
    }

    /**
     * The label keeps its length and the value is padded to fill the rest of the line; "TAX: " is
     * 5 characters, leaving 11 for the value.
     */
    private String getString(String label, String value, int charsPerLine) {
        return label + Formatter.lpad(value, ' ', charsPerLine - label.length());
    }
    
    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        // Returns isSuccess directly; an exception carried by an error Status is not rethrown
        // here.
        Status status = getStatus(paxTerminalClient.displayBitmap(mapper.writeValueAsString(getPaymentTerminal()), title, bitmap));
        return status.isSuccess();
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception{
        Status status = getStatus(paxTerminalClient.displayReset(mapper.writeValueAsString(getPaymentTerminal())));
        return status.isSuccess();
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        // Uses the cached chain and text for the selection. An unknown selection returns false
        // without any native call. The caches are left as they are, so a later display pass skips
        // these rows while their text is unchanged.
        ResourceBundle resource = Selnoto.getResourceBundle();
        String index = indexChainByRemoteId.get(selection.getRemoteId());
        Status status = new Status();
        if (index != null) {
            String total = getString(resource.getString("TOTAL") + ": ", Formatter.formatAmount(order.getTotal()), 16);            
            String tax = getString(resource.getString("TAX") + ": ", Formatter.formatAmount(order.getTax()), 16);            
            status = getStatus(paxTerminalClient.removeLineItem(mapper.writeValueAsString(getPaymentTerminal()), index, itemDataByIndexChain.get(index), order.getName(), total, tax));
        } else {
            // The result then comes from this local Status marked as an error, not from the
            // terminal.
            status.setError(true);
        }
        return status.isSuccess();
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        Status status = getStatus(paxTerminalClient.removeLineItems(mapper.writeValueAsString(getPaymentTerminal())));
        // Set to "" rather than null so that the next display pass with a different order id
        // enters the reset branch and clears the maps.
        orderRemoteId = "";
        return status.isSuccess();
    }

    @Override
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception {
        ArrayList<String> list = null;
        // The reply is expected to be a JSON object whose "root" entry holds the list of lines;
        // when that entry is missing, null is returned.
        String s = paxTerminalClient.logBatch(mapper.writeValueAsString(getPaymentTerminal()), charsPerLine, charsPerLineSmall);
        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(s));
        if (map.get("root") != null) {
            list = (ArrayList)map.get("root");
            Log.p(list.toString());
        }
        return list;
    }

    @Override
    public Status openDrawer() throws Exception {
        return getStatus(paxTerminalClient.openDrawer(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        // An error throws the attached exception, or a new one built from the message; a success
        // payload is cast to PaymentCardData.
        Status s = getStatus(paxTerminalClient.getPaymentCardData(mapper.writeValueAsString(getPaymentTerminal())));
        if (s.isError()) {
            if (s.getException() != null) {
                throw s.getException();
            }
            throw new Exception(s.getMessage());
        }
        return (PaymentCardData)s.getStatus();
    }

    @Override
    public Status scanRear() throws Exception {
        // The scan and read methods return the Status without checking for errors, so callers must
        // inspect it.
        return getStatus(paxTerminalClient.scanRear(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status scanFront() throws Exception {
        return getStatus(paxTerminalClient.scanFront(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status scanLaser() throws Exception {
        return getStatus(paxTerminalClient.scanLaser(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status readMifareClassic(int timeout) throws Exception {
        // The timeout is passed through unchanged, and its unit is defined by the native side.
        return getStatus(paxTerminalClient.readMifareClassic(mapper.writeValueAsString(getPaymentTerminal()), timeout));
    }
    
    @Override
    public Status startReadMifareClassic() throws Exception {
        // Starts a read that stopReadMifareClassic ends; both return the native Status as it is.
        return getStatus(paxTerminalClient.startReadMifareClassic(mapper.writeValueAsString(getPaymentTerminal())));
    }

    @Override
    public Status stopReadMifareClassic() throws Exception {
        return getStatus(paxTerminalClient.stopReadMifareClassic(mapper.writeValueAsString(getPaymentTerminal())));
    }
    
    @Override
    public boolean isSessionInProgress() {
        // Short-circuits, so the native query runs only when the bridge is supported; the supports
        // methods below follow the same rule.
        return paxTerminalClient.isSupported() && paxTerminalClient.isSessionInProgress(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRegister() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsRegister(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsUnregister() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsUnregister(mapper.writeValueAsString(getPaymentTerminal()));
    }    
    
    @Override
    public boolean supportsUnregisterAll() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsUnregisterAll(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsReset() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReset(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAbort() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAbort(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorizedManualEntry() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAuthorizedManualEntry(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSale() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsSale(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAuthorize(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRefund() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsRefund(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsForce() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsForce(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsCancel() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsCancel(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsAdjust(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsDisplayLineItem(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsPrint() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsPrint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprint() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReprint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprintLast() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsReprintLast(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSignatureCapture() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsSignatureCapture(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsLogBatch() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsLogBatch(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsOpenDrawer() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsOpenDrawer(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsGetPaymentCardData(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanRear() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanRear(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanFront() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanFront(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsScanLaser() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsScanLaser(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsMifareClassic() {
        return paxTerminalClient.isSupported() && paxTerminalClient.supportsMifareClassic(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    /**
     * Two parallel pipe-joined builders: the n-th entry of the index chain names the n-th row of
     * item data.
     */
    class LineItemData {
        protected StringBuilder index = new StringBuilder();
        protected StringBuilder itemData = new StringBuilder();
        
        /**
         * For example, add("0", "Burger,,...") then add("3", "  Fries,,...") gives the index "0|3"
         * and item data "Burger,,...|  Fries,,...".
         */
        public void add(String index, String itemData) {
            if (this.index.length() > 0) {
                this.index.append("|");
            }
            this.index.append(index);
            if (this.itemData.length() > 0) {
                this.itemData.append("|");
            }
            this.itemData.append(itemData);
        }

        public String getIndex() {
            return index.toString();
        }
        
        public String getItemData() {
            return itemData.toString();
        }
    }
}
