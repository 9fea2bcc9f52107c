/*
 * Connects the app's payment terminal operations to a native terminal client, obtained through
 * Codename One's NativeLookup, and passes all data across as JSON strings. Each transaction method
 * first checks that the native client is supported on this platform and otherwise throws a checked
 * Exception. It then sends the terminal configuration from getPaymentTerminalString, plus the
 * payment and contact serialized by the shared mapper, to the matching native method. The returned
 * JSON is parsed by getStatus into a Status, which can also copy the terminal's answer back into
 * the caller's Payment. An error Status that carries an exception is rethrown, while capability
 * queries simply return false when the native client is unavailable.
 */
package com.selnoto.terminal.teamsable;

import com.codename1.processing.Result;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.teamsable.TerminalClientWrapper;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
    
    private final Object lock = new Object();

    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;

    /**
     * Native proxy created once in the constructor; every method checks isSupported on it before
     * making any other native call.
     */
    private TerminalClientWrapper teamSableTerminalClient;
    /**
     * Builds Status objects from parsed JSON in getStatus and reads results back into Payment
     * objects; all three of its constructor arguments are the Manager's store.
     */
    private MappingFactoryAdapter factory;
    /**
     * Shared serializer for payments, contacts, the payments map sent on batch close and the plain
     * terminal object sent to capability queries.
     */
    private ObjectMapper mapper;
    
    private final TreeMap<String, String> indexByRemoteId = new TreeMap<String, String>();
    private final TreeMap<String, String> indexChainByRemoteId = new TreeMap<String, String>();
    private final TreeMap<String, String> itemDataByIndexChain = new TreeMap<String, String>();
    private String orderRemoteId = null;
    private String orderName = null;

    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
        // On platforms without a native implementation the returned proxy reports isSupported as
        // false, which is the case every method below guards against.
        teamSableTerminalClient = NativeLookup.create(TerminalClientWrapper.class);
        factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        mapper = ObjectMapperProvider.getDefaultMapper();
    }    
    
    /**
     * Overload for the ping, session and batch calls, which have no local Payment to update from
     * the response.
     */
    private Status getStatus(String status) throws Exception {
        return getStatus(status, null);
    }
    
    /**
     * Parses the native JSON reply and builds a Status through the factory. When a payment is
     * given and the status payload is a Payment, the payload is copied into it: on success every
     * mapped field is replaced by the terminal's values, and on failure only the response code and
     * message are copied, so the local amounts stay as they were. With a null payment or a
     * non-Payment payload nothing is copied, and the Status is returned whatever its outcome.
     */
    private Status getStatus(String status, Payment payment) throws Exception {
        // A malformed reply makes the parse or create call throw, and that exception propagates to
        // the transaction method's caller.
        Status s = factory.create(Status.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(status)));
        if(payment != null && s.getStatus() instanceof Payment) {
            if(s.isSuccess()) {
                // Writing the terminal's Payment to a map and reading that map into the caller's
                // object copies the response field by field, so the caller keeps its own Payment
                // reference.
                payment.read(factory, s.getStatus().write(factory, false));
            } else {
                // The instanceof check above guarantees this cast.
                Payment p = (Payment)s.getStatus();
                payment.setResponseCode(p.getResponseCode());
                payment.setResponseMsg(p.getResponseMsg());
            }
        }
        return s;
    }

    /**
     * Builds the configuration string sent as the first argument of every native transaction call.
     * It writes the payment terminal to a map with a fresh factory and, when the map has a nested
     * "params" map, adds extra entries to it before serializing. When "params" is missing or is
     * not a map, the terminal is sent exactly as written.
     */
    public String getPaymentTerminalString(Store store) {
        MappingFactoryAdapter f = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map map = paymentTerminal.write(f, true);
        Object params = map.get("params");
        if(params instanceof Map) {
            Map p = (Map)params;
            if(Configuration.isIOS()) {
                // Only on iOS are the store's flat and percentage surcharge settings forwarded,
                // under the same parameter names.
                p.put("CC_SURCHARGE_FLAT_FEE", store.getParam("CC_SURCHARGE_FLAT_FEE"));
                p.put("CC_SURCHARGE_PERCENTAGE", store.getParam("CC_SURCHARGE_PERCENTAGE"));
            }
            // ONLINE is false only when the terminal's SAF parameter parses as true and the
            // Manager reports offline. Example: SAF "true" while offline gives "false"; SAF
            // "false", or a missing SAF (parseBoolean of null is false), gives "true" whatever the
            // network state. Appending "" turns the boolean into "true" or "false".
            p.put("ONLINE", (!Boolean.parseBoolean(paymentTerminal.getParam("SAF")) || Manager.isOnline()) + "");
        }
        // Result wraps the map so that it can be rendered as a single string for the native call.
        return Result.fromContent(map).toString();
    }
    
    @Override    
    public boolean ping(Store store, Terminal terminal) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            // Only the store is used, to build the configuration; the terminal argument is not
            // forwarded.
            Status status = getStatus(teamSableTerminalClient.ping(getPaymentTerminalString(store)));
            // An error Status without an attached exception does not throw; the method then falls
            // through and returns isSuccess.
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            // Same request and error handling as ping, through the native startSession call.
            Status status = getStatus(teamSableTerminalClient.startSession(getPaymentTerminalString(store)));
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            // Mirrors startSession through the native endSession call; the two share the same
            // configuration string from getPaymentTerminalString.
            Status status = getStatus(teamSableTerminalClient.endSession(getPaymentTerminalString(store)));
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    /**
     * Converts each payment to a map under its original key, using a fresh factory so that it can
     * run statically. Example: a payment on a refund order with subTotal 500 and tip 100 is sent
     * with subTotal -500 and tip -100, while its other written fields keep their sign. Payments
     * with no order, or with any other order type, are sent unchanged, and an empty input gives an
     * empty map.
     */
    public static Map<String, Map> generateTEAMSablePaymentsMap(Map<String, Payment> payments) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map<String, Map> map = new HashMap<String, Map>();
        for(Map.Entry<String, Payment> entry : payments.entrySet()) {
            Payment payment = entry.getValue();
            Map p = payment.write(factory, false);
            // Refund orders have their amounts sent negated
            if(payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                // factory.put overwrites the values that write just placed in the map, so only
                // these five amounts change sign.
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
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.closeBatch(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(generateTEAMSablePaymentsMap(payments))
                )
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status;
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.forceCloseBatch(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(generateTEAMSablePaymentsMap(payments))
                )
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status;
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.activate(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.addBalance(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.deactivate(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.getBalance(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.sale(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.authorize(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.refund(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.force(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.cancel(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact)
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

    @Override    
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        if(teamSableTerminalClient.isSupported()) {
            Status status = getStatus(
                teamSableTerminalClient.adjust(
                    getPaymentTerminalString(store), 
                    mapper.writeValueAsString(payment),
                    mapper.writeValueAsString(contact),
                    subTotal,
                    surcharge,
                    change, 
                    gratuity,
                    tip
                ),
                payment
            );
            if(status.isError() && status.getException() != null) {
                throw status.getException();
            }
            return status.isSuccess();
        } else {
            throw new Exception("TEAMSable not supported");
        }
    }

// Unsupported ------------------------------------------------------------------------------------
    
    @Override    
    public boolean reset(Store store, Terminal terminal) throws Exception {
        // Every method in this group throws UnsupportedOperationException, which is unchecked, in
        // contrast to the checked Exception thrown above when the native client is missing.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override    
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override    
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public Status openDrawer() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public Status scanRear() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Status scanFront() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public Status scanLaser() throws Exception {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean isSessionInProgress() {
        // The && short-circuits, so the native method is never called when the client is
        // unsupported, and false is returned instead. Capability queries receive the terminal
        // serialized directly by the mapper, without the surcharge or ONLINE entries that
        // getPaymentTerminalString adds.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.isSessionInProgress(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsCloseBatch() {
        // Reports the native client's answer for this terminal; closeBatch and forceCloseBatch
        // themselves still throw when the client is unsupported.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsCloseBatch(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRegister() {
        // Same short-circuit pattern; false whenever the native client is unsupported.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsRegister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregister() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsUnregister(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsUnregisterAll() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsUnregisterAll(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReset() {
        // The answer comes from the native client; reset in this class throws
        // UnsupportedOperationException regardless.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReset(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAbort() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAbort(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorizedManualEntry() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAuthorizedManualEntry(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsSale() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsSale(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        // The store and terminal arguments are not forwarded; only the payment terminal from
        // getPaymentTerminal is sent.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAuthorize(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsRefund() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsRefund(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsForce() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsForce(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsCancel() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsCancel(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // As with supportsAuthorize, only the serialized payment terminal reaches the native
        // query.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsAdjust(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        // The store and terminal arguments are not used; the query depends only on the payment
        // terminal.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsDisplayLineItem(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsPrint() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsPrint(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsReprint() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReprint(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsReprintLast() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsReprintLast(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsSignatureCapture() {
        // Each call serializes the payment terminal again, so the query reflects its state at that
        // moment.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsSignatureCapture(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsLogBatch() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsLogBatch(mapper.writeValueAsString(getPaymentTerminal()));
    }

    @Override
    public boolean supportsOpenDrawer() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsOpenDrawer(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsGetPaymentCardData() {
        // The answer comes from the native client; getPaymentCardData in this class throws
        // UnsupportedOperationException regardless.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsGetPaymentCardData(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsScanRear() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanRear(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsScanFront() {
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanFront(mapper.writeValueAsString(getPaymentTerminal()));
    }
    
    @Override
    public boolean supportsScanLaser() {
        // The last capability query, following the same pattern: false when unsupported, otherwise
        // the native client's answer for the serialized terminal.
        return teamSableTerminalClient.isSupported() && teamSableTerminalClient.supportsScanLaser(mapper.writeValueAsString(getPaymentTerminal()));
    }
}
