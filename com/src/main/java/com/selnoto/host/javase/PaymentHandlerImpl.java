/*
 * Bridges string-based payment calls to a credit processor chosen from store parameters. Each
 * public operation first runs a one-time setup, parses its JSON string arguments into host objects
 * through the shared mapping factory, calls the processor, and returns its response serialized
 * back to JSON, or an error string if an exception is caught. Setup picks the processor class,
 * records whether this terminal is the master, passes archive and debug settings, and starts the
 * processor's file replicator. When no processor was created, operations return null, false or 0
 * without doing anything. Closing a batch also voids local credit payments the processor lists
 * under "void", rewrites their orders under per-order write locks, and prepends a
 * settlement-failure summary to the response message.
 */
package com.selnoto.host.javase;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.util.regex.StringReader;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableMap;
import com.selnoto.host.Message;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FileReplicatorWS;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class PaymentHandlerImpl implements PaymentHandler {

    /**
     * The lock is static, so setup in different instances runs one at a time, while the
     * initialized flag is per instance, so each instance still performs its own setup once.
     */
    private static final Object lock = new Object();
    /**
     * Turns the host response objects returned by the processor into the JSON strings handed back
     * to callers.
     */
    private final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Parses every incoming JSON string argument into maps that the factory then turns into host
     * objects.
     */
    private final JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    /**
     * Stays null when the store names no processor class, names an unknown one, or setup fails;
     * every operation checks it and falls back to its default result.
     */
    private com.selnoto.host.PaymentHandlerAdapter creditPaymentHandler;
    /**
     * Built from the store on every setup run, before the processor check, and used both to build
     * request objects from parsed maps and to write responses back out.
     */
    private MappingFactoryAdapter factory;
    /**
     * Set once setup has run, whether or not it succeeded, so a failed setup is not retried by
     * later calls on the same instance.
     */
    private boolean initialized = false;

    /**
     * Runs the one-time setup; every public operation except isSupported calls this first, so none
     * depends on a separate start call.
     */
    private void init() {
        synchronized (lock) {
            if (!initialized) {
                Store store = Manager.getStore();
                String classname = store.getParam("PAYMENT_CREDIT_CLASSNAME");
                factory = new MappingFactoryAdapter(store, store, store);
                // A processor is set up only when both a non-empty class name and a terminal id
                // parameter are present.
                if (classname != null && classname.length() > 0 && store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null) {
                    try {
                        // This terminal is master when its id equals the configured terminal id,
                        // for example terminal 7 with parameter "7". A non-numeric parameter
                        // throws here, before any processor is created, so the handler stays null
                        // and the exception is only logged.
                        boolean master = Manager.getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"));
                        Hashtable initParams = new Hashtable(2);
                        // Missing archive and debug parameters default to "./archive" and "false"
                        // before they are logged and passed to the processor.
                        String archiveParam = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
                        String debugParam = store.getParam("PAYMENT_CREDIT_DEBUG") == null ? "false" : store.getParam("PAYMENT_CREDIT_DEBUG");
                        FileReplicatorWS fileReplicator = Manager.getCreditFileReplicator();
                        Log.p("************ PAYMENT HANDLER ************");
                        Log.p("Initializing " + classname + "...");
                        // Each supported processor is recognised under two package prefixes, and
                        // both names construct the same class with the replicator, the store and
                        // the email manager.
                        if (classname.equals("com.selnoto.host.fdms.PaymentHandler") || classname.equals("com.d2asystems.host.fdms.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.fdms.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.fdms.north.PaymentHandler") || classname.equals("com.d2asystems.host.fdms.north.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.fdms.north.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.gps.east.PaymentHandler") || classname.equals("com.d2asystems.host.gps.east.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.gps.east.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.lynk.PaymentHandler") || classname.equals("com.d2asystems.host.lynk.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.lynk.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.mercury.PaymentHandler") || classname.equals("com.d2asystems.host.mercury.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.mercury.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.nova.PaymentHandler") || classname.equals("com.d2asystems.host.nova.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.nova.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.paymentech.PaymentHandler") || classname.equals("com.d2asystems.host.paymentech.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.paymentech.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } else if (classname.equals("com.selnoto.host.tsys.PaymentHandler") || classname.equals("com.d2asystems.host.tsys.PaymentHandler")) {
                            creditPaymentHandler = new com.selnoto.host.tsys.PaymentHandler(fileReplicator, store, store, Manager.getEmailManager());
                        }
                        // The master flag is set before init is called with the archive and debug
                        // parameters, and the replicator is started only after init.
                        creditPaymentHandler.setMaster(master);
                        initParams.put("archive", archiveParam);
                        initParams.put("debug", debugParam);
                        Log.p("Master: " + creditPaymentHandler.isMaster());
                        Log.p("Param: archive=" + archiveParam);
                        Log.p("Param: debug=" + debugParam);
                        creditPaymentHandler.init(initParams);
                        Log.p("Starting Replicator..");
                        creditPaymentHandler.startReplicator("CreditFileReplicator");
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else if (creditPaymentHandler != null) {
                    creditPaymentHandler.shutdownReplicator();
                }
                initialized = true;
            }
        }
    }

    /**
     * Returns null when no processor exists. Otherwise it returns the processor's result, or the
     * exception prefix followed by the exception class name, a newline and the message, for
     * example the prefix plus "java.lang.NumberFormatException\nbad".
     */
    @Override
    public String openBatch(String signature, String config) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                // The signature JSON becomes a Signature through the factory, and the config JSON
                // is copied into a new HashMap before both go to the processor.
                result = creditPaymentHandler.openBatch(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Builds Signature, config map and PaymentCardData from the three JSON strings, runs the sale,
     * and returns the response written through the factory and serialized as JSON, with the same
     * null and exception-string results as openBatch.
     */
    @Override
    public String sale(String signature, String config, String cardData) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.sale(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Same conversion and error handling as sale, but calls the processor's authorize operation.
     */
    @Override
    public String authorize(String signature, String config, String cardData) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.authorize(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Same conversion and error handling as sale, but calls the processor's adjust operation.
     */
    @Override
    public String adjust(String signature, String config, String cardData) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.adjust(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Same conversion and error handling as sale, but calls the processor's refund operation.
     */
    @Override
    public String refund(String signature, String config, String cardData) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.refund(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Same conversion and error handling as sale, but calls the processor's cancel operation.
     */
    @Override
    public String cancel(String signature, String config, String cardData) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.cancel(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * The references JSON must parse into a map whose "root" entry is a list; any other shape
     * throws, and the caller receives the exception string instead of a response.
     */
    @Override
    public String closeBatch(String signature, String config, String references) {
        String result = null;
        init();
        if (creditPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = creditPaymentHandler.closeBatch(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), (ArrayList) factory.create(MappableMap.class, jsonParser.parseJSON(new StringReader(references))).getMap().get("root"));
                // Local voids run before serialization so that the summary they add to the
                // response message is part of the returned JSON; an exception here discards the
                // whole response in favour of the exception string.
                processCloseBatchResponse(response);
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch (Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + "\n" + e.getMessage();
            }
        }
        return result;
    }

    /*
     * Find payment based on referenceNumber.
     */
    public Payment getPayment(String ref) {
        // Scans every order held by the order manager and keeps only credit and credit-auth-only
        // payments with no payment terminal set, comparing reference numbers by equals; returns
        // null when none matches.
        Payment payment = null;
        
        Enumeration e = Manager.getOrderManager().getOrders();
        while (e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            for (com.selnoto.Payment p : order.getPayments()) {
                if ((p.getType() == Payment.PAYMENT_CREDIT || p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && p.getPaymentTerminal() == null) {
                    if (p.getReferenceNumber() != null && p.getReferenceNumber().equals(ref)) {
                        payment = (Payment) p;
                        break;
                    }
                }
            }
        }        
      
        return payment;
    }    
    
    /**
     * Does nothing when the response has no result map or the map has no "void" entry. Otherwise
     * each listed reference is matched to a local payment, and exceptions propagate to the caller,
     * leaving later references unprocessed.
     */
    public void processCloseBatchResponse(PaymentCardDataResponse response) throws Exception {
        if (response.getResult() == null) {
            return;
        }
        ArrayList<String> voidRefs = (ArrayList<String>) response.getResult().get("void");
        if (voidRefs == null) {
            return;
        }
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The count and total cover only payments that were found and whose order has a remote id;
        // unmatched references are skipped without being counted.
        int closeFailures = 0;
        long closeFailureTotal = 0;
        StringBuilder sb = new StringBuilder();
        for (String ref : voidRefs) {
            Payment voidPayment = getPayment(ref);
            if (voidPayment != null) {                
                String remoteId = voidPayment.getRemoteId();
                String orderRemoteId = voidPayment.getOrder().getRemoteId();
                // Payments whose order has no remote id cannot be locked or reloaded, so they are
                // skipped entirely.
                if (orderRemoteId != null) {
                    // The order and payment are fetched again by remote id under the write lock,
                    // so changes are made to the order manager's current copy rather than the one
                    // found during the scan.
                    orderSafe.lockWriteLock(orderRemoteId);
                    try {
                        CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                        Payment payment = (Payment) order.getPayment(remoteId);
                        // Closed orders are edited through a backup manager and written back; open
                        // orders only get the void user and settled date set on the payment.
                        if (order.isClosed()) {
                            OrderBackupManager obm = new OrderBackupManager();
                            try {
                                obm.setOrder(order);
                                // If this is the only payment, comp all active selections.
                                if ((order.getAmountPaid() - payment.getSubTotal()) == 0) {
                                    for (MainSelection selection : order.getActiveSelections()) {
                                        selection.setComplimentaryId(-1);
                                        selection.setComplimentaryName("Settlement Failure");
                                        selection.setComplimentaryPercentage(10000);
                                        selection.setComplimentaryBy(Manager.getUser());
                                        selection.setComplimentaryDescription("");
                                    }
                                }
                                payment.setVoidBy(Manager.getUser());
                                payment.setDateSettled(new Date());
                                // Once the void is recorded, the order is closed again only if its
                                // balance due is 0.
                                if (order.getBalanceDue() == 0) {
                                    order.close();
                                }                        
                                // The order is written with its own server as the user, and
                                // support is emailed the order's JSON only when an email manager
                                // exists.
                                Manager.getOrderManager().writeOrder(order, obm, (User)order.getServer(), false, false);
                                
                                if (Manager.getEmailManager() != null) {
                                    // The subject joins the store name and the failure label,
                                    // adding the terminal name and id when a terminal exists, for
                                    // example "Main: Settlement Failure: Bar (ID: 7)".
                                    Manager.getEmailManager().addEmail(Configuration.getSupportEmail(), "", "", Manager.getStore().getName() + ": Settlement Failure" + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), ObjectMapperProvider.getDefaultMapper().writeValueAsString(order));
                                }                        
                            } finally {
                                // The backup manager is released in the finally block so it is
                                // freed even when writing or emailing throws.
                                obm.release();
                            }
                        } else {
                            payment.setVoidBy(Manager.getUser());
                            payment.setDateSettled(new Date());
                        }
                        closeFailures++;
                        // Payments on refund orders reduce the voided total. For example,
                        // voids of 1500 and 500 where the 500 is on a refund order give a total
                        // of 1000.
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            closeFailureTotal -= payment.getTotal();                                    
                        } else {
                            closeFailureTotal += payment.getTotal();
                        }                                
                        // The payment itself is written after the counters are updated, still
                        // inside the order's write lock.
                        order = Payment.writePayment(payment, false);                    
                    } finally {
                        // Unlocking in finally keeps an exception from leaving the order locked.
                        orderSafe.unlockWriteLock(orderRemoteId);                    
                    }
                }
            }    
        }        
        // For example, two voids of 1500 and 500 on ordinary orders produce "Payments Voided: 2"
        // and a voided total of 2000 formatted by Formatter.formatAmount.
        if (closeFailures > 0) {
            sb.append("Settlement Failures. Please verify payments and cash outs:");
            sb.append("\n\n");                        
            sb.append("Payments Voided:       ").append(closeFailures);
            sb.append("\n");                
            sb.append("Voided Total:          ").append(Formatter.formatAmount(closeFailureTotal));
            // The two inserts at index 0 run in reverse, so an existing message ends up first,
            // followed by a blank line and then the summary.
            if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                sb.insert(0, "\n\n");
                sb.insert(0, response.getMessage());                            
            }                
            response.setMessage(sb.toString());
            Log.p(sb.toString());
        }
    }
    
    /**
     * Checks the signature and config through the processor; errors are only logged, so callers
     * get no indication of failure.
     */
    @Override
    public void validate(String signature, String config) {
        init();
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.validate(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Returns 0 when no processor exists, otherwise the processor's value.
     */
    @Override
    public int getApprovalLength() {
        int approvalLength = 0;
        init();
        if (creditPaymentHandler != null) {
            approvalLength = creditPaymentHandler.getApprovalLength();
        }
        return approvalLength;
    }
    
    /**
     * Returns false when no processor exists, otherwise whatever the processor reports for the
     * given number.
     */
    @Override
    public boolean supportsReversal(String number) {
        boolean supportsReversal = false;
        init();
        if (creditPaymentHandler != null) {
            supportsReversal = creditPaymentHandler.supportsReversal(number);
        }
        return supportsReversal;
    }
    
    /**
     * Returns false when no processor exists, otherwise whatever the processor reports for the
     * given number.
     */
    @Override
    public boolean supportsPartialReversal(String number) {
        boolean supportsPartialReversal = false;
        init();
        if (creditPaymentHandler != null) {
            supportsPartialReversal = creditPaymentHandler.supportsPartialReversal(number);
        }
        return supportsPartialReversal;
    }
    
    /**
     * The message JSON becomes a Message through the factory; a parse or processor failure is
     * logged and false is returned.
     */
    @Override
    public boolean isOrphan(String message) {
        boolean isOrphan = false;
        init();
        if (creditPaymentHandler != null) {
            try {
                isOrphan = creditPaymentHandler.isOrphan(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return isOrphan;
    }
    
    /**
     * Converts the message JSON the same way as isOrphan and passes the flag on; failures are only
     * logged.
     */
    @Override
    public void setOrphan(String message, boolean orphan) {
        init();
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.setOrphan(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), orphan);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Same conversion as isOrphan; returns false when there is no processor or an exception is
     * logged.
     */
    @Override
    public boolean isVoided(String message) {
        boolean isVoided = false;
        init();
        if (creditPaymentHandler != null) {
            try {
                isVoided = creditPaymentHandler.isVoided(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return isVoided;
    }
    
    /**
     * Converts the message JSON and passes the voided flag to the processor; failures are only
     * logged.
     */
    @Override
    public void setVoided(String message, boolean voided) {
        init();
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.setVoided(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), voided);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Converts the message JSON and asks the processor; returns false when there is no processor
     * or an exception is logged.
     */
    @Override
    public boolean isPending(String message, boolean deep) {
        boolean isPending = false;
        init();
        if (creditPaymentHandler != null) {
            try {
                isPending = creditPaymentHandler.isPending(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return isPending;
    }

    /**
     * Converts the message JSON and passes the pending flag to the processor; failures are only
     * logged.
     */
    @Override
    public void setPending(String message, boolean pending) {
        init();
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.setPending(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), pending);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Same conversion as isOrphan; returns false when there is no processor or an exception is
     * logged.
     */
    @Override
    public boolean isPartiallyReversed(String message) {
        boolean isPartiallyReversed = false;
        init();
        if (creditPaymentHandler != null) {
            try {
                isPartiallyReversed = creditPaymentHandler.isPartiallyReversed(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return isPartiallyReversed;
    }

    /**
     * Converts the message JSON and passes the reversed flag to the processor; failures are only
     * logged.
     */
    @Override
    public void setPartiallyReversed(String message, boolean reversed) {
        init();
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.setPartiallyReversed(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), reversed);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Same conversion as isOrphan; returns false when there is no processor or an exception is
     * logged.
     */
    @Override
    public boolean isPartialAuth(String message) {
        boolean isPartialAuth = false;
        init();
        if (creditPaymentHandler != null) {
            try {
                isPartialAuth = creditPaymentHandler.isPartialAuth(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return isPartialAuth;
    }
    
    /**
     * Returns false when no processor exists, otherwise the processor's answer.
     */
    @Override
    public boolean supportsIncrementalAuth() {
        boolean supportsIncrementalAuth = false;
        init();
        if (creditPaymentHandler != null) {
            supportsIncrementalAuth = creditPaymentHandler.supportsIncrementalAuth();
        }        
        return supportsIncrementalAuth;
    }
    
    /**
     * Returns true without running setup, so it holds even when no processor could be created.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

}
