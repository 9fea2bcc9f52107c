/*
 * Serves the Java SE side of the gift card native bridge. Each method receives JSON strings and
 * rebuilds Signature, config maps, PaymentCardData or Message objects with a
 * MappingFactoryAdapter. It then calls the Java gift handler and writes any
 * PaymentCardDataResponse back out as JSON. Every method except isSupported first calls init,
 * which on first use reads store parameters to build, configure and start the handler. When no
 * handler exists, methods return null, false or 0, or do nothing. Failures in string-returning
 * operations come back as EXCEPTION_PREFIX text instead of JSON, while the flag methods only log
 * them.
 */
package com.selnoto.host.javase;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableMap;
import com.selnoto.host.Message;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.touchscreen.FileReplicatorWS;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class GiftHandlerImpl implements GiftHandler {

    /**
     * The lock is static, so init calls on different instances are serialised against each other,
     * even though each instance keeps its own flag and handler.
     */
    private static final Object lock = new Object();
    /**
     * The mapper serialises outgoing responses and the parser reads every incoming JSON argument.
     * Both come from ObjectMapperProvider.
     */
    private final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    private final JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    /**
     * Stays null until init builds a handler. Every operation checks this field and falls back to
     * a default result while it is null.
     */
    private com.selnoto.host.GiftHandlerAdapter giftPaymentHandler;
    /**
     * Created in init before the classname check, so it exists even when no handler is configured.
     * Each method uses it to turn parsed JSON maps into typed objects and to write responses back.
     */
    private MappingFactoryAdapter factory;
    /**
     * Set at the end of the first init call, also when the setup inside failed and was only
     * logged, so a failed setup is not retried for this instance.
     */
    private boolean initialized = false;
    
    private void init() {
        synchronized(lock) {
            if (!initialized) {
                Store store = Manager.getStore();
                // A null or empty PAYMENT_GIFT_CLASSNAME, or a missing PAYMENT_GIFT_TERMINAL_ID,
                // skips building a handler.
                String classname = store.getParam("PAYMENT_GIFT_CLASSNAME");
                factory = new MappingFactoryAdapter(store, store, store);
    
                if (classname != null && classname.length() > 0 && store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null) {
                    try {
                        // This terminal is master only when its id equals the
                        // PAYMENT_GIFT_TERMINAL_ID parameter. For example, terminal 3 with "3"
                        // gives true and with "7" gives false. A non-numeric value throws
                        // NumberFormatException, which the catch below logs.
                        boolean master = Manager.getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"));
                        Hashtable initParams = new Hashtable(2);
                        // A missing archive parameter defaults to ./archive/gift and a missing
                        // debug parameter defaults to false. The handler receives both only as
                        // strings inside initParams.
                        String archiveParam = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ?  "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
                        String debugParam = store.getParam("PAYMENT_GIFT_DEBUG") == null ?  "false" : store.getParam("PAYMENT_GIFT_DEBUG");            
                        FileReplicatorWS fileReplicator = Manager.getGiftFileReplicator();
                        Log.p("************ GIFT HANDLER ************");
                        Log.p("Initializing " + classname + "...");
                        // Only these two class names create a handler, and both build the same
                        // mercury GiftHandler.
                        if (classname.equals("com.selnoto.host.mercury.GiftHandler") || classname.equals("com.d2asystems.host.mercury.GiftHandler")) {
                            giftPaymentHandler = new com.selnoto.host.mercury.GiftHandler(fileReplicator, store, store, Manager.getEmailManager());
                        } 
                        // The handler is set up in this order: master flag, then init with the
                        // archive and debug parameters, then startReplicator under the name
                        // GiftFileReplicator.
                        giftPaymentHandler.setMaster(master);
                        initParams.put("archive", archiveParam);
                        initParams.put("debug", debugParam);
                        Log.p("Master: " + giftPaymentHandler.isMaster());
                        Log.p("Param: archive=" + archiveParam);
                        Log.p("Param: debug=" + debugParam);
                        giftPaymentHandler.init(initParams);    
                        Log.p("Starting Replicator..");
                        giftPaymentHandler.startReplicator("GiftFileReplicator");
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else if (giftPaymentHandler != null) {
                    giftPaymentHandler.shutdownReplicator();
                }                    
                initialized = true;
            }
        }
    }

    @Override
    public String openBatch(String signature, String config) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // openBatch returns the handler's string unchanged. The parsed config map is
                // copied into a HashMap to fit the Map parameter.
                result = giftPaymentHandler.openBatch(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))));
            } catch(Exception e) {
                Log.e(e);
                // The reply becomes EXCEPTION_PREFIX, then the exception class name, a newline and
                // the message. For example, an IllegalStateException with message x gives
                // EXCEPTION_PREFIX + "java.lang.IllegalStateException\nx".
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String sale(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // Each of the three inputs is parsed separately, so a malformed one aborts the
                // call before the handler is reached.
                PaymentCardDataResponse response = giftPaymentHandler.sale(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                // The response is turned into a mappable structure by write(factory, false) and
                // then serialised to the JSON string returned across the bridge.
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
   }

    @Override
    public String authorize(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // authorize, adjust, refund and cancel repeat the parse, call and serialise steps
                // of sale, differing only in the handler method called.
                PaymentCardDataResponse response = giftPaymentHandler.authorize(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String adjust(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.adjust(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String refund(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.refund(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String cancel(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.cancel(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String register(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // The gift operations register, activate, addBalance and getBalance follow the
                // same steps as sale.
                PaymentCardDataResponse response = giftPaymentHandler.register(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String activate(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.activate(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String addBalance(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.addBalance(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String getBalance(String signature, String config, String cardData) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                PaymentCardDataResponse response = giftPaymentHandler.getBalance(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardData))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }

    @Override
    public String transferBalance(String signature, String config, String cardDataTo, String cardDataFrom) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // The destination card is parsed from cardDataTo and is passed to the handler
                // before the source card parsed from cardDataFrom.
                PaymentCardDataResponse response = giftPaymentHandler.transferBalance(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardDataTo))), factory.create(PaymentCardData.class, jsonParser.parseJSON(new StringReader(cardDataFrom))));
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }    

    @Override
    public String closeBatch(String signature, String config, String references) {
        String result = null;
        init();
        if (giftPaymentHandler != null) {
            try {
                // references must parse to a map whose root entry holds the list. A payload whose
                // root is not an ArrayList fails with ClassCastException and is reported as
                // exception text, and a missing root passes null to closeBatch.
                PaymentCardDataResponse response = giftPaymentHandler.closeBatch(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))), (ArrayList<String>)factory.create(MappableMap.class, jsonParser.parseJSON(new StringReader(references))).getMap().get("root") );
                result = mapper.writeValueAsString(response.write(factory, false));
            } catch(Exception e) {
                Log.e(e);
                result = PaymentHandlerAdapter.EXCEPTION_PREFIX + e.getClass().getName() + '\n' +  e.getMessage();
            }
        }
        return result;
    }    

    @Override
    public void validate(String signature, String config) {
        init();
        if (giftPaymentHandler != null) {
            try {
                // validate returns nothing, so a failure is only logged and the caller across the
                // bridge does not see it.
                giftPaymentHandler.validate(factory.create(Signature.class, jsonParser.parseJSON(new StringReader(signature))), new HashMap(jsonParser.parseJSON(new StringReader(config))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    public int getApprovalLength() {
        int approvalLength = 0;
        init();
        if (giftPaymentHandler != null) {
            // Returns 0 when no handler exists.
            approvalLength = giftPaymentHandler.getApprovalLength();
        }
        return approvalLength;
    }

    @Override
    public boolean supportsReversal(String number) {
        // Both reversal queries are answered by the handler for the given number, and both report
        // false without one.
        boolean supportsReversal = false;
        init();
        if (giftPaymentHandler != null) {
            supportsReversal = giftPaymentHandler.supportsReversal(number);
        }
        return supportsReversal;
    }

    @Override
    public boolean supportsPartialReversal(String number) {
        boolean supportsPartialReversal = false;
        init();
        if (giftPaymentHandler != null) {
            supportsPartialReversal = giftPaymentHandler.supportsPartialReversal(number);
        }
        return supportsPartialReversal;
    }

    @Override
    public boolean isOrphan(String message) {
        boolean isOrphan = false;
        init();
        if (giftPaymentHandler != null) {
            try {
                // A parse or handler failure is logged and leaves the default false, so false can
                // mean either "not an orphan" or an error.
                isOrphan = giftPaymentHandler.isOrphan(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return isOrphan;
    }

    @Override
    public void setOrphan(String message, boolean orphan) {
        init();
        if (giftPaymentHandler != null) {
            try {
                // The setters setOrphan, setVoided, setPending and setPartiallyReversed pass the
                // flag through unchanged and only log failures.
                giftPaymentHandler.setOrphan(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), orphan);
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    public boolean isVoided(String message) {
        boolean isVoided = false;
        init();
        if (giftPaymentHandler != null) {
            try {
                // Like isOrphan, false is returned both for a message that is not voided and after
                // a logged failure.
                isVoided = giftPaymentHandler.isVoided(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return isVoided;
    }

    @Override
    public void setVoided(String message, boolean voided) {
        init();
        if (giftPaymentHandler != null) {
            try {
                giftPaymentHandler.setVoided(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), voided);
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    public boolean isPending(String message, boolean deep) {
        boolean isPending = false;
        init();
        if (giftPaymentHandler != null) {
            try {
                // The deep argument is not forwarded, because the handler's isPending is called
                // with the message alone.
                isPending = giftPaymentHandler.isPending(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return isPending;
    }

    @Override
    public void setPending(String message, boolean pending) {
        init();
        if (giftPaymentHandler != null) {
            try {
                giftPaymentHandler.setPending(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), pending);
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    public boolean isPartiallyReversed(String message) {
        boolean isPartiallyReversed = false;
        init();
        if (giftPaymentHandler != null) {
            try {
                // Returns false when there is no handler or when parsing fails.
                isPartiallyReversed = giftPaymentHandler.isPartiallyReversed(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return isPartiallyReversed;
    }

    @Override
    public void setPartiallyReversed(String message, boolean isPartiallyReversed) {
        init();
        if (giftPaymentHandler != null) {
            try {
                giftPaymentHandler.setPartiallyReversed(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))), isPartiallyReversed);
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }
    
    @Override
    public boolean isPartialAuth(String message) {
        boolean isPartialAuth = false;
        init();
        if (giftPaymentHandler != null) {
            try {
                // Gives the same false fallback as the other message queries.
                isPartialAuth = giftPaymentHandler.isPartialAuth(factory.create(Message.class, jsonParser.parseJSON(new StringReader(message))));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return isPartialAuth;
    }
    @Override
    public boolean supportsIncrementalAuth() {
        boolean supportsIncrementalAuth = false;
        init();
        if (giftPaymentHandler != null) {
            // Takes no input, so there is no parsing step and the handler's answer is returned
            // directly.
            supportsIncrementalAuth = giftPaymentHandler.supportsIncrementalAuth();
        }
        return supportsIncrementalAuth;
    }
    
    @Override
    public boolean isSupported() {
        // Returns true without calling init, even when no gift handler is configured. The other
        // methods then return their defaults.
        return true;
    }
    
}
