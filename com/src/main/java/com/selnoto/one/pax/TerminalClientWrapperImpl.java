/*
 * Implements the terminal native interface on top of the class
 * com.selnoto.one.TerminalClientWrapper, overriding only the customer-display calls and the
 * terminal lookup; every other interface method is inherited from that superclass. Each display
 * call turns its JSON terminal argument into a fresh TerminalClient through getTerminalClient and
 * runs one operation. It then passes the result, or any exception, to getStatus, so callers get a
 * String back instead of a thrown exception.
 */
package com.selnoto.one.pax;

import com.codename1.io.JSONParser;
import com.codename1.util.regex.StringReader;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.Map;

public class TerminalClientWrapperImpl extends com.selnoto.one.TerminalClientWrapper implements TerminalClientWrapper {

    /**
     * Built once from the shared store, and used here only to read the numeric id out of the
     * parsed terminal JSON.
     */
    private MappingFactoryAdapter factory;
    private ObjectMapper mapper;
    private JSONParser jsonParser;

    public TerminalClientWrapperImpl() {
        super();
        factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        mapper = ObjectMapperProvider.getDefaultMapper();
        jsonParser = ObjectMapperProvider.getJSONParser();
    }

    @Override
    public String displayLineItem(String paymentTerminal, String lineNumber, boolean focus, String title, String regular, String sale, String taxable) {
        try {
            // The cast holds because getTerminalClient in this class always builds a
            // TerminalClient. Any exception, including a JSON parse failure, becomes a status
            // string instead of propagating.
            return getStatus(((TerminalClient)getTerminalClient(paymentTerminal)).displayLineItem(lineNumber, focus, title, regular, sale, taxable));
        } catch (Exception ex) {
            return getStatus(ex);
        }
    }

    @Override
    public String displayBitmap(String paymentTerminal, String title, byte[] data) {
        try {
            return getStatus(((TerminalClient)getTerminalClient(paymentTerminal)).displayBitmap(title, data));
        } catch (Exception ex) {
            return getStatus(ex);
        }
    }

    @Override
    public String displayReset(String paymentTerminal) {
        try {
            return getStatus(((TerminalClient)getTerminalClient(paymentTerminal)).displayReset());
        } catch (Exception ex) {
            return getStatus(ex);
        }
    }

    @Override
    public String removeLineItem(String paymentTerminal, String lineNumber, String title, String regular, String sale, String taxable) {
        try {
            return getStatus(((TerminalClient)getTerminalClient(paymentTerminal)).removeLineItem(lineNumber, title, regular, sale, taxable));
        } catch (Exception ex) {
            return getStatus(ex);
        }
    }

    @Override
    public String removeLineItems(String paymentTerminal) {
        try {
            return getStatus(((TerminalClient)getTerminalClient(paymentTerminal)).removeLineItems());
        } catch (Exception ex) {
            return getStatus(ex);
        }
    }

    @Override
    protected TerminalClientAdapter getTerminalClient(String paymentTerminal) throws Exception {
        // A new client is built on every call, so no client state carries over between calls.
        // Example: {"id":5,"params":{"ONLINE":"false"}} looks up payment terminal 5 and switches
        // the client offline.
        Map paymentTerminalMap = jsonParser.parseJSON(new StringReader(paymentTerminal));
        TerminalClient terminalClient = new TerminalClient(Manager.getStore(), Manager.getStore().getPaymentTerminal(factory.getLong(paymentTerminalMap, "id")));
        Object params = paymentTerminalMap.get("params");
        // Only an ONLINE entry that is present and does not parse as true switches the client
        // offline; Boolean.parseBoolean ignores case and treats anything but "true" as false, so
        // "yes" or "1" also mean offline. A missing params map or ONLINE key leaves the client's
        // default mode.
        if (params instanceof Map) {
            Map<String, String> paramsMap = (Map)params;
            if (paramsMap.get("ONLINE") != null) {
                boolean online = Boolean.parseBoolean(paramsMap.get("ONLINE"));
                if (!online) {
                    terminalClient.setOnline(false);
                }
            }
        }
        return terminalClient;
    }

}
