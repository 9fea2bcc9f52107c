/*
 * Routes cash-drawer UI requests. A POST to "noSale" opens a drawer without a sale, while GETs to
 * "<id>/lock", "<id>/unlock" and "<id>/isLocked" go to the remote lock manager for the drawer with
 * that numeric id. noSale branches on the store parameter MODULE_CASH_IN_OUT: when it is on, one
 * specific drawer is chosen (named in the request, the only candidate, or prompted for) under
 * NO_SALE or NO_SALE_WHEN_ASSIGNED rights. When it is off, openDrawer fires the drawer through the
 * payment terminal client or the receipt printer. Each successful opening is recorded with the
 * no-sale manager and fired as an activity event.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.Printer;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CashDrawerRest {
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();

            switch (token) {
                case "noSale":
                    // "noSale" must be the last token and the request a POST; anything else leaves
                    // the response null.
                    if(!urlTokenizer.hasMoreTokens() && requestEventMessage.isPost()) {
                        responseEventMessage = noSale(requestEventMessage, store,terminal);
                    }
                    break;
                // Any other first token is taken as a drawer id. Long.parseLong runs only once an
                // action token and GET match, so "abc/lock" throws NumberFormatException out of
                // handleRequest, while "abc/foo" just returns null.
                default:
                    String id = token;
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        switch(token){
                            case "lock":
                                if(requestEventMessage.isGet()){
                                    // Locking from this route always passes false for the handheld
                                    // check.
                                    responseEventMessage = lock(requestEventMessage, store, false, id);
                                }
                                break;
                            case "unlock":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = unlock(requestEventMessage, store, id);
                                }
                                break;
                            case "isLocked":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getRemoteLockEventManager().isCashDrawerLocked((CashDrawer)store.getCashDrawer(Long.parseLong(id)))));
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage noSale(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception{
        UIResponseEventMessage responseEventMessage = null;

        // The body must be a NoSale whose terminal matches this terminal; otherwise the reply is
        // an "Invalid request." error status.
        if (requestEventMessage.getMappable() instanceof NoSaleManager.NoSale) {
            NoSaleManager.NoSale noSale = (NoSaleManager.NoSale)requestEventMessage.getMappable();
            if (terminal.getId() == noSale.getTerminal()) {
                User user = Manager.getUser();
                User forcedByUser = requestEventMessage.getForcedByUser(store);
                
                // This status collects errors from the rights check, the cash-in check and the
                // drawer opening, and it is what the client receives.
                Status status = new Status();
                if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"))) {
                    CashDrawer cashDrawer = null;
                    // The NO_SALE check gets a throwaway Status, so anything it records is
                    // discarded. The fallback NO_SALE_WHEN_ASSIGNED check writes into the status
                    // that is returned.
                    if (requestEventMessage.isGranted(store, "NO_SALE", new Status())) {
                        if (noSale.getCashDrawer() == null) {
                            Vector cashDrawers = terminal.getCashDrawersVector();
                            // A terminal with exactly one drawer uses it directly. With none or
                            // several, the drawers are listed in a prompt and cashDrawer stays
                            // null, so nothing is opened on this request.
                            if (cashDrawers.size() == 1) {
                                cashDrawer = (CashDrawer)cashDrawers.firstElement();
                            } else {
                                MappingFactoryAdapter adapter =  new MappingFactoryAdapter(store, store, store);
                                ArrayList cashDrawerList = new ArrayList();
                                Enumeration e = cashDrawers.elements();
                                while(e.hasMoreElements()){
                                    com.selnoto.CashDrawer c = (com.selnoto.CashDrawer)e.nextElement();
                                    // Each drawer is serialized through write with an adapter
                                    // built on the store, and the list is logged as JSON before
                                    // the prompt is generated.
                                    cashDrawerList.add(c.write(adapter, false));
                                }
                                Log.p("promptForCashDrawer (NO_SALE): ");
                                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(cashDrawerList)));
                                // The prompt goes into status, so the client receives the drawer
                                // list to choose from in the response.
                                Application.generatePromptFor("promptForCashDrawer", cashDrawerList, status);
                            }
                        } else {
                            cashDrawer = (CashDrawer)store.getCashDrawer(noSale.getCashDrawer());
                        }
    

                    } else if (requestEventMessage.isGranted(store, "NO_SALE_WHEN_ASSIGNED", status)) {
                        if (noSale.getCashDrawer() == null) {
                            // Under NO_SALE_WHEN_ASSIGNED, the candidates are only the drawers the
                            // current user has cashed in on this terminal.
                            Vector cashDrawers = store.getCashedInCashDrawers(user, terminal);
                            if (cashDrawers.size() == 1) {
                                cashDrawer = (CashDrawer)cashDrawers.firstElement();
                            } else {
                                MappingFactoryAdapter adapter =  new MappingFactoryAdapter(store, store, store);
                                ArrayList cashDrawerList = new ArrayList();
                                Enumeration e = cashDrawers.elements();
                                while(e.hasMoreElements()){
                                    com.selnoto.CashDrawer c = (com.selnoto.CashDrawer)e.nextElement();
                                    cashDrawerList.add(c.write(adapter, false));
                                }

                                Log.p("promptForCashDrawer (NO_SALE_WHEN_ASSIGNED): ");
                                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(cashDrawerList)));                            
                                Application.generatePromptFor("promptForCashDrawer", cashDrawerList, status);

                            }
                        } else {
                            cashDrawer = (CashDrawer)store.getCashDrawer(noSale.getCashDrawer());
                        }
                        // Even a drawer named by id in the request must be cashed in by the user,
                        // otherwise the status becomes the CASH_IN_BEFORE_NO_SALE error.
                        if (!store.isCashedIn(user, (com.selnoto.CashDrawer)cashDrawer)) {
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            status.setError(true);
                            status.setMessage(resourceBundle.getString("CASH_IN_BEFORE_NO_SALE"));
                        }
                    }
                    // The drawer is opened first, then the no-sale is recorded with the user, the
                    // optional forcing user, the time, the terminal and the drawer id, and finally
                    // the activity is fired.
                    if (status.isSuccess() && cashDrawer != null) {
                        cashDrawer.openDrawer(terminal, status);
                        Manager.getNoSaleManager().addNoSale(user.getId(), forcedByUser == null?null:forcedByUser.getId(), new Date(), terminal.getId(),(cashDrawer).getId());
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.NO_SALE, user, (com.selnoto.CashDrawer)cashDrawer));
                    }
                } else if (requestEventMessage.isGranted(store, "NO_SALE", status)) {
                    status = openDrawer();
                    if (status.isSuccess()) {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.NO_SALE, user));                        
                        // With no drawer object involved, -1 is recorded as the drawer id.
                        Manager.getNoSaleManager().addNoSale(user.getId(), forcedByUser == null?null:forcedByUser.getId(), new Date(), terminal.getId(), -1L);
                    }
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);

            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));                
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }    
        return responseEventMessage;
    }
    
    /**
     * The printer path is used unless there is a payment terminal whose client exists and supports
     * opening the drawer; in that case the client opens it and its status is returned. A failure
     * on either path gives an OPEN_DRAWER_ERROR status.
     */
    private static Status openDrawer() {
        Status status = null;
        if (Manager.getTerminal().getPaymentTerminal() == null 
            || Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()) == null 
            || !Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).supportsOpenDrawer()) {
            status = new Status();
            PrinterConnection conn = new PrinterConnection();
            try {
                conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                OutputStream os = conn.getOutputStream();
                Printer printer = conn.getPrinter();
                // Only an EpsonT88 printer gets the open-drawer command; with any other printer
                // nothing is sent and the status stays as created.
                if (printer instanceof EpsonT88) {
                    ((EpsonT88)printer).openDrawer(os);
                }
            } catch (Exception e) {
                Log.e(e);
                ResourceBundle res = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(res.getString("OPEN_DRAWER_ERROR"));
            } finally {
                // The connection is closed on every path, and a failure while closing is only
                // logged, so it never changes the returned status.
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } else {
            try {
                status = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).openDrawer();
            } catch (Exception e) {
                ResourceBundle res = Selnoto.getResourceBundle();
                Log.e(e);
                status = new Status();
                status.setError(true);
                status.setMessage(res.getString("OPEN_DRAWER_ERROR"));    
            }
        }
        return status;
    }
    
    private static UIResponseEventMessage lock(UIRequestEventMessage requestEventMessage, Store store, boolean checkHandhelds, String cashDrawerId) throws Exception {
        Status status = new Status();
        // Synch verification is the inverse of the isCashInOutDoNotVerifySynch setting, and the
        // lock manager reports its outcome through status.
        Manager.getRemoteLockEventManager().lockCashDrawer((CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId)), !Configuration.isCashInOutDoNotVerifySynch(), checkHandhelds, status);        
        return Application.generateResponseMessage(requestEventMessage, status);
    }
    
    private static UIResponseEventMessage unlock(UIRequestEventMessage requestEventMessage, Store store, String cashDrawerId) throws Exception {
        Manager.getRemoteLockEventManager().unLockCashDrawer((CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId)));        
        // The unlock reply is built without a payload, so no status from the unlock reaches the
        // client.
        return Application.generateResponseMessage(requestEventMessage);
    }   
}
