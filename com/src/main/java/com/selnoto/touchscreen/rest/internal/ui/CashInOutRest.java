/*
 * Routes the cash-management part of the internal UI REST API. handleRequest reads the remaining
 * path segments from the tokenizer, checks the HTTP verb and hands each request to a private
 * static handler. The handlers cover cashing drawers and users in and out, preview and stored
 * reports, drawer assignment, petty cash and interim deposits, tip pools, menus and a text status
 * report. Handlers take the current user from Manager, check permissions through the request
 * message, call Store to do the work and wrap either the result or a Status in a response built by
 * Application. The two preview handlers run their synchronization checks first and then build
 * their reports inside the store's cash-in/out lock.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.ui.Cashier;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Has only static methods and no fields, so each call depends only on its arguments and on the
 * shared Manager, Store and Configuration objects it reads.
 */
public class CashInOutRest {
    
    /**
     * Dispatches on the first path segment, then on deeper segments. The result is null when a
     * segment is unknown, when too few segments remain, or when the verb does not match the branch
     * (for example a GET to user/cashOut), so callers can receive null. Endpoints that change
     * state or preview reports expect POST with a body mapped into the request. Lookups and menus
     * expect GET.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // On StringTokenizer, hasMoreElements is the same test as hasMoreTokens, so an empty
        // remaining path gives a null result.
        if(urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch (token) {
                // With no further segment, a GET lists users not yet cashed out. With a further
                // segment, the request goes to the user cash-out actions and reports, all of which
                // are POST.
                case "user":
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        switch (token) {
                            case "cashOut":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashOutUser(requestEventMessage, store, terminal);
                                }
                                    
                                break;
                            case "cashOutView":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashOutUserView(requestEventMessage, store, terminal);
                                }
                                break;
                            case "cashedOutView":
                            // Both report segments share one handler. The boolean passed is true
                            // only for cashedOutDetailedView, so cashedOutView gets the
                            // non-detailed form.
                            case "cashedOutDetailedView":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashedOutUserView(requestEventMessage, store, terminal, token.equals("cashedOutDetailedView"));
                                }
                                break;
                        }
                    }
                    else if(requestEventMessage.isGet()) {
                        responseEventMessage = getUserInfo(requestEventMessage, store);
                    }
                    
                    break;
                // Fixed action names are matched first. Any other segment falls to default and is
                // taken as a drawer id.
                case "cashDrawer":
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        switch (token) {
                            case "cashIn":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashInCashDrawer(requestEventMessage, store, terminal);
                                }
                                break;
                            case "cashOut":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashOutCashDrawer(requestEventMessage, store, terminal);
                                }
                                break;
                            case "cashOutView":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashOutCashDrawerView(requestEventMessage, store, terminal);
                                }
                                break;
                            case "cashedOutView":
                            case "cashedOutDetailedView":
                                if(requestEventMessage.isPost()) {
                                    responseEventMessage = cashedOutCashDrawerView(requestEventMessage, store, terminal, token.equals("cashedOutDetailedView"));
                                }
                                break;
                            case "noUserCashOuts":
                                if(requestEventMessage.isGet()) {
                                    responseEventMessage = noUserCashOuts(requestEventMessage, store);
                                }
                                break;
                            // The segment is parsed as a numeric drawer id. For example,
                            // cashDrawer/12/assign/7 assigns user 7 to drawer 12. A non-numeric id
                            // makes Long.parseLong throw NumberFormatException inside the target
                            // handler. All of these drawer-specific actions are matched only on
                            // GET, assign and deassign included.
                            default:
                                if(requestEventMessage.isGet()) {
                                    String id = token;
                                    if(urlTokenizer.hasMoreTokens()) {
                                        token = urlTokenizer.nextToken();
                                        switch(token) {
                                            case "isCashedIn":
                                                responseEventMessage = isCashDrawerCashedIn(requestEventMessage, store, id);
                                                break;
                                            case "cashiers":
                                                responseEventMessage = getCashiers(requestEventMessage, store, id);
                                                break;
                                            case "assign":
                                                // The optional fourth segment is the user id. When
                                                // it is absent, null is passed and assignUser falls
                                                // back to the current user or to a user prompt.
                                                responseEventMessage = assignUser(requestEventMessage, store, terminal, id, urlTokenizer.hasMoreTokens() ? urlTokenizer.nextToken() : null);
                                                break;
                                            case "deassign":
                                                responseEventMessage = deassignUser(requestEventMessage, store, terminal, id, urlTokenizer.hasMoreTokens() ? urlTokenizer.nextToken() : null);
                                                break;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    else if(requestEventMessage.isGet()) {
                        responseEventMessage = getCashDrawerInfo(requestEventMessage, store, terminal);
                    }
                    break;
                // The tip pool remote id must follow as the next segment. Without it no handler
                // runs and the result is null.
                case "cashOutTipPool":
                    if(requestEventMessage.isPost()) {
                        if(urlTokenizer.hasMoreTokens()) {
                            responseEventMessage = cashOutTipPool(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                        }
                    }
                    break;
                // The three cashedOut list endpoints are the targets of the buttons built by
                // getReportsMenu.
                case "cashedOutCashDrawers":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getCashedOutCashDrawers(requestEventMessage, store);
                    }
                    break;
                case "cashedOutUsers":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getCashedOutUsers(requestEventMessage, store);
                    }
                    break;
                case "cashedOutTipPools":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getCashedOutTipPools(requestEventMessage, store);
                    }
                    break;
                case "menu":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getCashManagementMenu(requestEventMessage, store, terminal);
                    }
                    
                    break;
                // The optional next segment names a safe. Without it, the handler uses the store's
                // cash-drawer cash-out safe.
                case "interimDepositMenu":
                    if(requestEventMessage.isGet()) {
                        if(urlTokenizer.hasMoreTokens()) {
                            responseEventMessage = getInterimDepositMenu(requestEventMessage, store, urlTokenizer.nextToken());
                        }
                        else {
                            responseEventMessage = getInterimDepositMenu(requestEventMessage, store);
                        }
                    }
                    
                    break;
                case "reportsMenu":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getReportsMenu(requestEventMessage, store);
                    }
                    
                    break;
                case "pettyCashMenu":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getPettyCashMenu(requestEventMessage, store, terminal);
                    }
                    
                    break;
                // Takes the same optional safe-id segment as interimDepositMenu; the handler uses
                // it only when the entry is an interim deposit.
                case "pettyCash":
                    if(requestEventMessage.isPost()) {
                        if(urlTokenizer.hasMoreTokens()) {
                            responseEventMessage = addPettyCash(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                        }
                        else {
                            responseEventMessage = addPettyCash(requestEventMessage, store, terminal);
                        }
                    }
                    
                    break;
                case "tipPool":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getTipPoolInfo(requestEventMessage, store);
                    }
                    break;
                case "status":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = cashInOutStatus(requestEventMessage, store);
                    }
                    break;
            }
        }
        return responseEventMessage;
    }

    /**
     * Lists cash drawers and, for users granted CASH_OUT_CASH_DRAWER_POSTPONED, the cashed-out
     * records whose drawer cash-out was postponed. Drawers come first and postponed records
     * follow, each group in the natural order of its TreeSet.
     */
    private static UIResponseEventMessage getCashDrawerInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        TreeSet<CashDrawer> cashDrawers = new TreeSet<CashDrawer>();
        TreeSet<CashInOut> postponedCashInOuts = new TreeSet<CashInOut>();
        ArrayList<Mappable> list = new ArrayList<Mappable>();
        // When the store parameter ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT parses as true, all of the
        // store's drawers are listed; otherwise only this terminal's drawers are listed. A missing
        // parameter parses as false.
        boolean allowRemoteCashDrawerManagement = Boolean.parseBoolean(store.getParam("ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT"));
        for(Enumeration e = allowRemoteCashDrawerManagement ? store.getCashDrawers() : terminal.getCashDrawers(); e.hasMoreElements();) {
            cashDrawers.add((CashDrawer)e.nextElement());
        }
        
        // Check if postponed cash outs exist...
        if(requestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER_POSTPONED", new Status())) {
            for(Iterator<com.selnoto.CashInOut> i = store.getCashedOutCashInOut().iterator(); i.hasNext();) {
                com.selnoto.CashInOut candidate = i.next();
                if(candidate.isCashDrawerCashOutPostponed()) {
                    // Each record is cast to the touchscreen CashInOut subtype, whose natural
                    // order sorts the TreeSet.
                    postponedCashInOuts.add((CashInOut)candidate);
                }
            }
        }
        
        // Both branches add the drawers first, so postponed records are only appended after them
        // when any exist.
        if(postponedCashInOuts.isEmpty()) {
            list.addAll(cashDrawers);
        }
        else {
            list.addAll(cashDrawers);
            list.addAll(postponedCashInOuts);
        }
        return Application.generateResponseMessage(requestEventMessage, new MappableList(list));
    }

    /**
     * Cashes in the drawer named in the posted CashInCashDrawer body for the current user, with
     * the cash-in breakdown and an optional source safe. Every outcome, a denied permission
     * included, is reported through the one Status that is returned.
     */
    private static UIResponseEventMessage cashInCashDrawer(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if(requestEventMessage.isGranted(store, "CASH_IN_CASH_DRAWER", status)) {
            if(requestEventMessage.getMappable() instanceof CashInCashDrawer) {
                CashInCashDrawer cashInCashDrawer = (CashInCashDrawer)requestEventMessage.getMappable();
                // A null safe id in the body passes null as the safe. The last argument is true
                // unless the configuration turns off cash-in/out synchronization verification.
                store.cashInCashDrawer(
                        Manager.getUser(), 
                        terminal, 
                        (CashDrawer)store.getCashDrawer(cashInCashDrawer.getCashDrawer()), 
                        Manager.getOrderManager(), 
                        requestEventMessage.getForcedByUser(store), 
                        cashInCashDrawer.getCashInBreakDown(), 
                        status,
                        cashInCashDrawer.getSafe() == null ? null : (Safe)store.getSafe(cashInCashDrawer.getSafe().longValue()), 
                                !Configuration.isCashInOutDoNotVerifySynch());
                // Terminal status is sent after the store call whatever the call left in status.
                Manager.sendTerminalStatus();
            }
            else {
                status = Application.generateErrorStatus("Invalid request.");
            }
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Picks one of two cash-out paths from the posted CashOutCashDrawer and returns the status
     * both paths fill.
     */
    private static UIResponseEventMessage cashOutCashDrawer(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if(requestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER", status)) {
            if(requestEventMessage.getMappable() instanceof CashOutCashDrawer) {
                CashOutCashDrawer cashOutCashDrawer = (CashOutCashDrawer)requestEventMessage.getMappable();
                // A postponed cash-out is finished only when all three postponed fields (user,
                // cash-in date and cash-out date) are set. Otherwise a drawer id selects a regular
                // cash-out. If neither is set, nothing is cashed out and the status is returned as
                // the permission check left it.
                if(cashOutCashDrawer.getPostponedCashInOutUser() != null && cashOutCashDrawer.getPostponedCashInOutCashInDate() != null && cashOutCashDrawer.getPostponedCashInOutCashOutDate() != null) {
                    store.cashOutPostponedCashDrawer(cashOutCashDrawer, Manager.getUser(), terminal, Manager.getOrderManager(), requestEventMessage.getForcedByUser(store), status);
                }
                else if(cashOutCashDrawer.getCashDrawer() != null) {
                    store.cashOutCashDrawer(cashOutCashDrawer, Manager.getUser(), terminal, Manager.getOrderManager(), requestEventMessage.getForcedByUser(store), false, status);
                }
                Manager.sendTerminalStatus();
            }
            else {
                status = Application.generateErrorStatus("Invalid request.");
            }
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }
    
    /**
     * Builds a preview of a drawer cash-out report without committing it. In demo mode a fixed
     * report replaces every check. Otherwise the caller needs CASH_OUT_CASH_DRAWER_VIEW. Unless
     * the configuration skips verification, there must also be no pending store updates, orders
     * must be confirmed synchronized, and the drawer's cash in/out records must synchronize. The
     * status from the first failing check is returned.
     */
    private static UIResponseEventMessage cashOutCashDrawerView(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ArrayList<String> lines = null;
        if(!Selnoto.isDemoMode()) {
            Status status = new Status();
            if(requestEventMessage.isGranted(store, "CASH_OUT_CASH_DRAWER_VIEW", status)) {
                if(requestEventMessage.getMappable() instanceof CashOutCashDrawer) {
                    CashOutCashDrawer cashOutCashDrawer = (CashOutCashDrawer)requestEventMessage.getMappable();
                    try {
                        // The && chain short-circuits, so cash in/out synchronization runs only
                        // after the pending-update and order checks pass. A body with no drawer id
                        // passes null to synchronizeAllCashInOut.
                        if(Configuration.isCashInOutDoNotVerifySynch() || 
                           !Manager.getStoreManager().hasUpdatesPending(true, false, status) && 
                           Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                           Manager.getStoreManager().synchronizeAllCashInOut(cashOutCashDrawer.getCashDrawer() == null ? null : (CashDrawer)store.getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()), false, status)) {
                            // The report is built while holding the store's cash-in/out lock, so
                            // the temporary preCashOut changes below cannot overlap with other
                            // code synchronized on the same lock.
                            synchronized (store.getCashInOutLock()) {
                                if(cashOutCashDrawer.getPostponedCashInOutUser() != null && cashOutCashDrawer.getPostponedCashInOutCashInDate() != null && cashOutCashDrawer.getPostponedCashInOutCashOutDate() != null) {
                                    // For a postponed record, the existing cashed-out record is
                                    // found by user, cash-in date, drawer and cash-out date, and
                                    // its drawer report is rendered directly with no preCashOut
                                    // step. This lookup unboxes the drawer id, so a postponed
                                    // preview request must carry one.
                                    lines = ((CashInOut)store.getCashInOut(
                                            store.getUser(cashOutCashDrawer.getPostponedCashInOutUser().longValue()),
                                            cashOutCashDrawer.getPostponedCashInOutCashInDate(),
                                            store.getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()),
                                            cashOutCashDrawer.getPostponedCashInOutCashOutDate())).getCashDrawerReport(
                                                    Manager.getOrderManager(), 
                                                    true, 
                                                    Configuration.getReceiptPrinterCharsPerLine(), 
                                                    Configuration.getReceiptPrinterCharsPerLineSmall());
                                }
                                else if(cashOutCashDrawer.getCashDrawer() != null) {
                                    CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(cashOutCashDrawer.getCashDrawer());
                                    // The current user's own cashed-in record on the drawer is
                                    // preferred. If there is none, the first cashed-in record on
                                    // that drawer is previewed instead.
                                    CashInOut cashInOut = (CashInOut)store.getCashedInCashInOut(Manager.getUser(), cashDrawer);
                                    boolean wasUpdated = false;
                                    if(cashInOut == null) {
                                        Vector v = store.getCashedInCashInOut(cashDrawer);
                                        if(v.size() > 0) {
                                            cashInOut = (CashInOut)v.elementAt(0);
                                        }
                                    }
                                    if(cashInOut != null) {
                                        try {
                                            // The updated flag is read before preCashOut. After
                                            // undoPreCashOut, a record that was not updated
                                            // beforehand is reset, while a record that already had
                                            // updates keeps its flag.
                                            wasUpdated = cashInOut.isUpdated();
                                            cashInOut.preCashOut(Manager.getOrderManager(), cashDrawer);
                                            lines = cashInOut.getCashDrawerReport(Manager.getOrderManager(), true, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                        }
                                        catch (Exception e) {
                                            Log.e(e);
                                            // On failure lines stays null, so this error response
                                            // is not replaced by the list response at the end of
                                            // the method.
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                                        }
                                        finally {
                                            // undoPreCashOut runs on both success and failure, so
                                            // the preview changes made by preCashOut are reverted
                                            // before the lock is released.
                                            cashInOut.undoPreCashOut();
                                            if(!wasUpdated) {
                                                cashInOut.resetUpdated();
                                            }
                                        }
                                    }
                                }
                                // The four banner lines are inserted at indexes 0 to 3, so the
                                // report body follows after a blank line. lines is still null when
                                // no cashed-in record was found, and in that case the method
                                // returns null.
                                if(lines != null) {
                                    lines.add(0, "*********************************************");
                                    lines.add(1, "********* CASH IN/OUT PREVIEW ONLY  *********");
                                    lines.add(2, "*********************************************");
                                    lines.add(3, "");
                                }
                            }
                        }
                        else {
                            // Reached when a synchronization check fails. The status passed to
                            // those checks is returned.
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                    catch (Exception e) {
                        Log.e(e);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    }
                }
                else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            }
            else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        else {
            // Demo mode skips permissions and synchronization and returns a fixed report.
            lines = Reports.getDemoViewCashOutReport();
        }        
        if(lines != null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
        }
        return responseEventMessage;
    }

    /**
     * Answers true or false using the store's drawer-only isCashedIn check, with no user involved.
     * A non-numeric id throws NumberFormatException.
     */
    private static UIResponseEventMessage isCashDrawerCashedIn(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(store.isCashedIn(store.getCashDrawer(Long.parseLong(id)))));
    }

    /**
     * Wraps each cashed-in record on the drawer as a Cashier, in the order the store returns them,
     * so an empty list means no one is cashed in. assignUser and deassignUser also use it for
     * their reply after a successful change.
     */
    private static UIResponseEventMessage getCashiers(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        Vector<com.selnoto.CashInOut> cashInOuts = store.getCashedInCashInOut(store.getCashDrawer(Long.parseLong(id)));
        ArrayList<Cashier> list = new ArrayList<Cashier>();
        for(com.selnoto.CashInOut cashInOut : cashInOuts) {
            list.add(new Cashier(cashInOut));
        }
        return Application.generateResponseMessage(requestEventMessage, new MappableList(list));
    }

    /**
     * Assigns (cashes in) a user to a drawer, or asks the UI to choose one. The caller assigns
     * themselves when no other user is named, they are not yet cashed in on the drawer and they
     * hold ASSIGN_CASH_DRAWER. A named other user is kept only with ASSIGN_OTHERS_CASH_DRAWER. In
     * any other case a permission error is returned.
     */
    private static UIResponseEventMessage assignUser(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id, String userId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(id));
        User assign = userId == null ? null : store.getUser(Long.parseLong(userId));
        Status status = new Status();
        // Example: with no user id and the caller already cashed in on this drawer, this test
        // fails and the next one passes because assign is null. assign stays null, so the user
        // prompt below is built.
        if((assign == null || assign.getId() == Manager.getUser().getId()) && !store.isCashedIn(Manager.getUser(), cashDrawer) && requestEventMessage.isGranted(store, "ASSIGN_CASH_DRAWER", status)) {
            assign = Manager.getUser();
        }
        else if(assign == null || assign.getId() == Manager.getUser().getId() || requestEventMessage.isGranted(store, "ASSIGN_OTHERS_CASH_DRAWER", status)) {
            // Do nothing
        }
        else {
            // The response set here is rebuilt from the same status by the final else, since
            // assign is now null.
            assign = null;
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        
        // The prompt lists each enabled user not already cashed in on this drawer. The TreeSet
        // sorts them by User's natural order, and each is written through a mapping factory backed
        // by the store. The status is replaced by a promptForUsers prompt carrying that list.
        if(assign == null && requestEventMessage.isGranted(store, "ASSIGN_OTHERS_CASH_DRAWER", status)) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            TreeSet<User> users = new TreeSet<User>();
            ArrayList<Map> list = new ArrayList<Map>();
            for(com.selnoto.User u : store.getUsers()) {
                if(!u.isDisabled() && !store.isCashedIn(u, cashDrawer)) {
                    users.add((User)u);
                }
            }
            for(User u : users) {
                list.add(u.write(factory, false));
            }
            status = Application.generatePromptFor("promptForUsers", list);
        }
            
    
        if(assign != null) {
            try {
                // The nulls mean no forced-by user, no cash-in breakdown and no safe, unlike the
                // full cashIn endpoint.
                store.cashInCashDrawer(assign, terminal, cashDrawer, Manager.getOrderManager(), null, null, status, null, !Configuration.isCashInOutDoNotVerifySynch());
                // On success the reply is the drawer's updated cashier list rather than the
                // status.
                if(status.isSuccess()) {
                    responseEventMessage = getCashiers(requestEventMessage, store, id);
                }
                else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                }
            }
            catch (Exception e) {
                Log.e(e);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Removes a user from a drawer. Callers may remove themselves when no other user is named,
     * they are cashed in on the drawer and they hold DEASSIGN_CASH_DRAWER. Removing a named other
     * user needs DEASSIGN_OTHERS_CASH_DRAWER. Unlike assignUser there is no prompt: with no user
     * id and the caller not cashed in, the plain status is returned.
     */
    private static UIResponseEventMessage deassignUser(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id, String userId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(id));
        User deassign = userId == null ? null : store.getUser(Long.parseLong(userId));
        if((deassign == null || deassign.getId() == Manager.getUser().getId()) && store.isCashedIn(Manager.getUser(), cashDrawer) && requestEventMessage.isGranted(store, "DEASSIGN_CASH_DRAWER", status)) {
            deassign = Manager.getUser();
        }
        else if(deassign != null && deassign.getId() != Manager.getUser().getId() && requestEventMessage.isGranted(store, "DEASSIGN_OTHERS_CASH_DRAWER", status)) {
            // Do nothing
        }
        else {
            deassign = null;
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        
        if(deassign != null) {
            try {
                // Unlike assignUser, the forced-by user from the request is passed on to the
                // store.
                store.deassignCashDrawer(deassign, terminal, cashDrawer, Manager.getOrderManager(), requestEventMessage.getForcedByUser(store), status);
                if(status.isSuccess()) {
                    responseEventMessage = getCashiers(requestEventMessage, store, id);
                }
                else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                }
            }
            catch (Exception e) {
                Log.e(e);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        }
        return responseEventMessage;
    }

    /**
     * Lists users not yet cashed out. Holders of CASH_OUT_OTHERS get all of them. Others get only
     * themselves if they are in that list, or else an empty list. The TreeSet makes the output
     * sorted and free of duplicates.
     */
    private static UIResponseEventMessage getUserInfo(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        TreeSet<Mappable> users = new TreeSet<Mappable>();
        Vector list = store.getUsersNotCashedOut();
        if(requestEventMessage.isGranted(store, "CASH_OUT_OTHERS", new Status())) {
            users.addAll(list);
        }
        else if(list.contains(Manager.getUser())) {
            users.add(Manager.getUser());
        }
        return Application.generateResponseMessage(requestEventMessage, new ArrayList(users));
    }

    /**
     * Cashes out the user named in the posted CashOutUser. A user in an active time-based tip pool
     * is refused with a message naming them. Otherwise permission depends on whose cash-out it is
     * and on open orders, and open orders need an explicit confirmation before the store performs
     * the cash-out.
     */
    private static UIResponseEventMessage cashOutUser(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        ResourceBundle resource = Selnoto.getResourceBundle();
        if(requestEventMessage.getMappable() instanceof CashOutUser) {
            CashOutUser cashOutUser = (CashOutUser)requestEventMessage.getMappable();
            User user = store.getUser(cashOutUser.getUser());
            
            if(!isPartOfActiveTimeBasedTipPool(store, user)) {
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders(user);
                // isGranted starts true for a self cash-out with CASH_OUT_USER, or for holders of
                // CASH_OUT_OTHERS who lack CASH_OUT_USER_NO_OPEN_ORDERS. Example: a caller with
                // CASH_OUT_OTHERS and CASH_OUT_USER_NO_OPEN_ORDERS cashes out another user who has
                // two open orders. isGranted starts false, the next block sets the
                // OPEN_ORDERS_CONFIRM error, and the fallback below is skipped.
                boolean isGranted = (Manager.getUser().equals(user) && Manager.getUser().isGranted("CASH_OUT_USER")) || 
                    (Manager.getUser().isGranted("CASH_OUT_OTHERS") && !Manager.getUser().isGranted("CASH_OUT_USER_NO_OPEN_ORDERS"));
                if(!isGranted && (Manager.getUser().equals(user) || Manager.getUser().isGranted("CASH_OUT_OTHERS"))) {
                    // Holders of CASH_OUT_USER_NO_OPEN_ORDERS who reach this point are granted
                    // only when the user has no open orders.
                    if(Manager.getUser().isGranted("CASH_OUT_USER_NO_OPEN_ORDERS")) {
                        if(hasOpenOrders) {
                            status.setError(true);
                            status.setMessage(resource.getString("OPEN_ORDERS_CONFIRM"));
                        }
                        else {
                            isGranted = true;
                        }
                    }
                }

                // The fallback permission check through the request runs only when there are no
                // open orders, and it records its result in status.
                if(isGranted || (!hasOpenOrders && requestEventMessage.isGranted(store, "CASH_OUT_OTHERS", status))) {
                     // With open orders and no confirmation in the body, nothing is cashed out.
                     // status becomes a yes/no prompt for the confirmedOpenOrders field, with a
                     // message asking for confirmation. A repeated request with that flag set goes
                     // on to the store call.
                     if(hasOpenOrders && !cashOutUser.isConfirmedOpenOrders()) {
                         Application.generatePromptFor("promptYesNo", "confirmedOpenOrders", status);
                         status.setMessage(resource.getString("OPEN_ORDERS_EXIST_CONFIRM"));
                     } else {
                         store.cashOutUser(requestEventMessage, terminal, Manager.getOrderManager(), Manager.getUser(), status);
                     }
                }
            }
            else {
                String [] params = {user.toString()};
                status.setError(true);
                status.setMessage(resource.getString("TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING", params));
            }
            // Terminal status is sent after every valid CashOutUser body, refusals included.
            Manager.sendTerminalStatus();
        }
        else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Previews a user cash-out report without committing it. Unless the configuration skips
     * verification, the user must have no pending updates, orders must be confirmed synchronized
     * and all cash in/out records must synchronize. Under the lock, a new CashInOut for the user
     * and the current batch is filled by preCashOut, rendered with a preview banner, then reverted
     * with undoPreCashOut.
     */
    private static UIResponseEventMessage cashOutUserView(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        if(requestEventMessage.getMappable() instanceof CashOutUser) {
            CashOutUser cashOutUser = (CashOutUser)requestEventMessage.getMappable();
            ResourceBundle resource = Selnoto.getResourceBundle();
            User user = store.getUser(cashOutUser.getUser());
            try {
                if(Configuration.isCashInOutDoNotVerifySynch() || 
                   (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status) && 
                    Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                    Manager.getStoreManager().synchronizeAllCashInOut(false, status))) {
                    
                    ArrayList<String> lines = null;
                    String message = null;
                    synchronized (store.getCashInOutLock()) {
                        // A user cashed in to a tip pool cannot be previewed here, and the message
                        // names the user. This test uses isCashedInTipPool, while cashOutUser uses
                        // the active time-based pool test.
                        if(!store.isCashedInTipPool(user)) {
                            boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders(user);
                            // Without open orders either view permission is enough. With open
                            // orders only CASH_OUT_USER_VIEW is. Failing both gives the
                            // OPEN_ORDERS_CONFIRM message.
                            if((!hasOpenOrders && requestEventMessage.isGranted(store, "CASH_OUT_USER_VIEW_NO_OPEN_ORDERS", status)) ||
                               requestEventMessage.isGranted(store, "CASH_OUT_USER_VIEW", status)) {
                                CashInOut cashInOut = new CashInOut(store, user, store.getBatchId());
                                try {
                                    cashInOut.preCashOut(Manager.getOrderManager(), null);
                                    lines = cashInOut.getReport(Manager.getOrderManager(), true, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                    lines.add(0, "*********************************************");
                                    lines.add(1, "**********  CASH OUT PREVIEW ONLY  **********");
                                    lines.add(2, "*********************************************");
                                    lines.add(3, "");
                                }
                                catch (Exception e) {
                                    Log.e(e);
                                    // The exception is rethrown after logging, so the outer catch
                                    // turns it into an error response. The finally block still
                                    // runs undoPreCashOut before that happens.
                                    throw e;
                                }
                                finally {
                                    cashInOut.undoPreCashOut();
                                }
                            }
                            else {
                                message = resource.getString("OPEN_ORDERS_CONFIRM");
                            }
                        }
                        else {
                            String [] params = {user.toString()};
                            message = resource.getString("TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING", params);
                        }
                    }
                    // A null message means the report path ran. Otherwise the message becomes the
                    // error in status, and the status response is built below.
                    if(message == null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
                    }
                    else {
                        status.setError(true);
                        status.setMessage(message);
                    }
                }
                // Also covers a failed synchronization check, where status already holds that
                // check's result.
                if(responseEventMessage == null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                }
            }
            catch (Exception e) {
                Log.e(e);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * Builds the cash-management menu buttons in the current user's locale. Users is left out when
     * NO_USER_CASH_OUTS is true. Tip pooling appears only with MODULE_TIP_POOLING. Reports and
     * Status are always added but are disabled in demo mode.
     */
    private static UIResponseEventMessage getCashManagementMenu(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        ArrayList<Mappable> cashManagementMenu = new ArrayList<Mappable>();
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        User user = Manager.getUser();
        
        boolean showCashDrawers = false;

        // Drawers are shown when this terminal has any, or when remote management is on and the
        // store has at least one. Otherwise they are shown only if the user may finish postponed
        // cash-outs and at least one exists.
        if(terminal.getCashDrawerCount() > 0 || (Boolean.parseBoolean(store.getParam("ALLOW_REMOTE_CASH_DRAWER_MANAGEMENT")) && store.getCashDrawers().hasMoreElements())) {
            showCashDrawers = true;
        }
        else if(user.isGranted("CASH_OUT_CASH_DRAWER_POSTPONED")) {
            // The scan stops at the first postponed record found.
            for(Iterator<com.selnoto.CashInOut> i = store.getCashedOutCashInOut().iterator(); i.hasNext();) {
                com.selnoto.CashInOut candidate = i.next();
                if(candidate.isCashDrawerCashOutPostponed()) {
                    showCashDrawers = true;
                    break;
                }
            }
        }
        
        if(showCashDrawers) {
            cashManagementMenu.add(new Button("CASH_DRAWERS", resource.getString("CASH_DRAWERS"), "cash", "GET", "http://localhost/rest/internal/ui/cashInOut/cashDrawer"));
        }

        if(!Boolean.parseBoolean(store.getParam("NO_USER_CASH_OUTS"))) {
            Vector users = store.getUsersNotCashedOut();
            Button button = new Button("USERS", resource.getString("USERS"), "admin", "GET", "http://localhost/rest/internal/ui/cashInOut/user");
            // Users is disabled in demo mode, when no one is left to cash out, or when the caller
            // lacks CASH_OUT_OTHERS and is not one of those users.
            button.setDisabled(Selnoto.isDemoMode() || users.isEmpty() || (!user.isGranted("CASH_OUT_OTHERS") && !users.contains(user)));
            
            cashManagementMenu.add(button);
        }
        
        if(Boolean.parseBoolean(store.getParam("MODULE_TIP_POOLING"))) {
            cashManagementMenu.add(new Button("TIP_POOLING", resource.getString("TIP_POOLING"), "tips", "GET", "http://localhost/rest/internal/ui/cashInOut/tipPool"));
        }

        Button button = new Button("REPORTS", resource.getString("REPORTS"), "report", "GET", "http://localhost/rest/internal/ui/cashInOut/reportsMenu");
        button.setDisabled(Selnoto.isDemoMode());
        cashManagementMenu.add(button);
        
        button = new Button("STATUS", resource.getString("STATUS"), "system-status", "GET", "http://localhost/rest/internal/ui/cashInOut/status");
        button.setDisabled(Selnoto.isDemoMode());
        cashManagementMenu.add(button);

        return Application.generateResponseMessage(requestEventMessage, cashManagementMenu);
    }

    /**
     * Overload that passes no safe id, so the cash-drawer cash-out safe is used.
     */
    private static UIResponseEventMessage getInterimDepositMenu(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        return getInterimDepositMenu(requestEventMessage, store, null);
    }

    /**
     * Returns what the UI needs for an interim deposit: the store currency code and the list of
     * currency codes. promptForBreakDown, set to the currency code, is added when the chosen safe
     * uses a breakdown. An explicit safe id that matches no safe gives the error "Safe not found".
     * An empty id counts as no id, and a non-numeric id throws NumberFormatException.
     */
    private static UIResponseEventMessage getInterimDepositMenu(UIRequestEventMessage requestEventMessage, Store store, String safeId) throws Exception {
        MappableMap interimDepositMenu = new MappableMap(new HashMap<String, Object>());
        Status status = new Status();
        Safe safe = null;
        if(safeId != null && !safeId.isEmpty()) {
            safe = (Safe)store.getSafe(Long.parseLong(safeId));
            if(safe == null) {
                status.setError(true);
                status.setMessage("Safe not found");
            }
        }
        else {
            // Whatever this lookup records in status decides the branch below. A null safe with a
            // successful status still returns the menu, without the breakdown prompt.
            safe = store.getCashDrawerCashOutSafe(status);
        }
        UIResponseEventMessage responseEventMessage;
        if(status.isSuccess()) {
            if(safe != null && safe.useBreakDown()) {
                interimDepositMenu.getMap().put("promptForBreakDown", store.getCurrencyCode());
            }
            interimDepositMenu.getMap().put("currencyCode", store.getCurrencyCode());
            interimDepositMenu.getMap().put("currencyCodes", store.getCurrencyCodes());
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, interimDepositMenu);
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Builds the petty cash menu: currency info plus a sorted list of petty cash types, including
     * an extra "other" type named in the user's locale. The list is put into the map before it is
     * filled, so the entries added in the loop appear in the response. A type can also carry
     * authRequestStatus, derived from the current user's authorization requests for that type.
     */
    private static UIResponseEventMessage getPettyCashMenu(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        MappableMap pettyCashMenu = new MappableMap(new HashMap<String, Object>());
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        User user = Manager.getUser();
        TreeSet<CashInOutPettyCashType> types = new TreeSet<CashInOutPettyCashType>();
        ArrayList<Map> list = new ArrayList<Map>();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

        pettyCashMenu.getMap().put("currencyCode", store.getCurrencyCode());
        pettyCashMenu.getMap().put("currencyCodes", store.getCurrencyCodes());
        pettyCashMenu.getMap().put("types", list);

        for(Iterator i = store.getCashInOutPettyCashTypes().iterator(); i.hasNext();) {
            CashInOutPettyCashType type = (CashInOutPettyCashType)i.next();
            types.add(type);
        }
        
        CashInOutPettyCashType otherType = new CashInOutPettyCashType();
        otherType.setName(resource.getString("OTHER_PETTY_CASH_TYPE"));
        types.add(otherType);
        for(Iterator i = types.iterator(); i.hasNext();) {
            CashInOutPettyCashType type = (CashInOutPettyCashType)i.next();
            Map m = type.write(factory, false);
            Integer authRequestStatus = null;
            list.add(m);
            for(Enumeration authRequests = store.getAuthRequests("PETTY_CASH_TYPE", type.getName()); authRequests.hasMoreElements();) {
                AuthRequest authRequest = (AuthRequest)authRequests.nextElement();
                // Only requests created by the current user count. The first one sets the status,
                // a later approved one always replaces it, and a declined one replaces only a
                // pending one. Examples: pending then declined gives declined, declined then
                // approved gives approved, and approved then pending stays approved.
                if(authRequest.getCreator().equals(user) && (authRequestStatus == null || authRequest.getStatus() == AuthRequest.STATUS_APPROVED || (authRequest.getStatus() == AuthRequest.STATUS_DECLINED && authRequestStatus.intValue() == AuthRequest.STATUS_PENDING))) {
                    authRequestStatus = authRequest.getStatus();
                }
            }
            // Types with no request from this user get no authRequestStatus key.
            if(authRequestStatus != null) {
                m.put("authRequestStatus", authRequestStatus);
            }
        }
        return Application.generateResponseMessage(requestEventMessage, pettyCashMenu);
    }

    /**
     * Builds the report menu. Cash drawers appear only when the store has any drawer, users always
     * appear, and tip pools appear only with MODULE_TIP_POOLING. Each button fetches the matching
     * cashed-out list.
     */
    private static UIResponseEventMessage getReportsMenu(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        ArrayList<Mappable> reportsMenu = new ArrayList<Mappable>();
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);

        if(store.getCashDrawers().hasMoreElements()) {
            reportsMenu.add(new Button("CASH_DRAWERS", resource.getString("CASH_DRAWERS"), "cash", "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutCashDrawers"));
        }
        reportsMenu.add(new Button("USERS", resource.getString("USERS"), "admin", "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutUsers"));
        if(Boolean.parseBoolean(store.getParam("MODULE_TIP_POOLING"))) {
            reportsMenu.add(new Button("TIP_POOLING", resource.getString("TIP_POOLING"), "tips", "GET", "http://localhost/rest/internal/ui/cashInOut/cashedOutTipPools"));
        }
        return Application.generateResponseMessage(requestEventMessage, reportsMenu);
    }

    /**
     * Returns the NO_USER_CASH_OUTS store parameter as a boolean, with a missing value counting as
     * false.
     */
    private static UIResponseEventMessage noUserCashOuts(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Boolean.parseBoolean(store.getParam("NO_USER_CASH_OUTS"))));
    }

    /**
     * After a successful cash in/out synchronization, lists cashed-out drawer records. Users with
     * both CLOSE_STORE and CASH_OUT_CASH_DRAWER_VIEW get all records, and others get only their
     * own. A failed synchronization returns its status instead.
     */
    private static UIResponseEventMessage getCashedOutCashDrawers(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector<com.selnoto.CashInOut> cashInOuts;
            if(user.isGranted("CLOSE_STORE") && user.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) {
                cashInOuts = store.getCashedOutCashDrawerCashInOut();
            }
            else {
                cashInOuts = store.getCashedOutCashDrawerCashInOut(user);
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(cashInOuts));
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Follows the same pattern for user cash-outs. The full list needs CLOSE_STORE plus either
     * user-view permission.
     */
    private static UIResponseEventMessage getCashedOutUsers(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector<com.selnoto.CashInOut> cashInOuts;
            if(user.isGranted("CLOSE_STORE") && (user.isGranted("CASH_OUT_USER_VIEW") || user.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) {
                cashInOuts = store.getCashedOutUserCashInOut();
            }
            else {
                cashInOuts = store.getCashedOutUserCashInOut(user);
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(cashInOuts));
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Uses the same permission test as the user list, but callers without it get an empty list
     * rather than their own records.
     */
    private static UIResponseEventMessage getCashedOutTipPools(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        User user = Manager.getUser();
        if(Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
            Vector<com.selnoto.CashInOut> cashInOuts;
            if(user.isGranted("CLOSE_STORE") && (user.isGranted("CASH_OUT_USER_VIEW") || user.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) {
                cashInOuts = store.getCashedOutTipPoolCashInOut();
            }
            else {
                cashInOuts = new Vector<com.selnoto.CashInOut>();
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(cashInOuts));
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }
    
    /**
     * Returns true when any of the user's tip pool records is time-based and its remote id is a
     * key in the store's active tip pools. The loop stops at the first match, and a user with no
     * tip pool records gives false.
     */
    private static boolean isPartOfActiveTimeBasedTipPool(Store store, User user) {
        boolean isPartOfActiveTimeBasedTipPool = false;
        Hashtable activeTipPools = store.getActiveTipPools();
        Vector tipPoolCashInOuts = store.getTipPoolCashInOut(user);
        for(Enumeration e = tipPoolCashInOuts.elements(); !isPartOfActiveTimeBasedTipPool && e.hasMoreElements();) {
            CashInOut tipPoolCashInOut = (CashInOut)e.nextElement();
            if(tipPoolCashInOut.isTipPoolTimeBased() && activeTipPools.containsKey(tipPoolCashInOut.getTipPoolRemoteId())) {
                isPartOfActiveTimeBasedTipPool = true;
            }
        }
        return isPartOfActiveTimeBasedTipPool;
    }
    
    /**
     * Builds a plain-text status report sized to the receipt printer width: a starred banner, then
     * sections for cashed-in drawers, postponed drawer cash-outs and users not cashed out. A
     * section with no entries is left out, so with nothing open only the banner and one blank line
     * remain. Orders must synchronize first, or that synchronization's status is returned.
     */
    private static UIResponseEventMessage cashInOutStatus(UIRequestEventMessage requestEventMessage, Store store) {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        if(Manager.getStoreManager().synchronizeAllOrders(status, true)) {
            int charPerLine = Configuration.getReceiptPrinterCharsPerLine();
            ArrayList<String> lines = new ArrayList<String>();
            lines.add(Formatter.lpad("", '*', charPerLine));
            lines.add(Formatter.center(" CASH MANAGEMENT SYSTEM STATUS ", '*', charPerLine));
            lines.add(Formatter.lpad("", '*', charPerLine));
            lines.add("");

            ArrayList<CashDrawer> cashedInCashDrawers = new ArrayList<CashDrawer>();
            ArrayList<com.selnoto.CashInOut> postponedCashDrawerCashOuts = new ArrayList<com.selnoto.CashInOut>();
            ArrayList<User> usersNotCashedOut = new ArrayList<User>();
            for (Enumeration cds = store.getCashDrawers(); cds.hasMoreElements();) {
                CashDrawer cd = (CashDrawer)cds.nextElement();
                // Uses the drawer-only isCashedIn check, with no user passed.
                if (store.isCashedIn(cd)) {
                    cashedInCashDrawers.add(cd);
                }
            }
            for (com.selnoto.CashInOut cashInOut : store.getCashedOutCashInOut()) {
                if (cashInOut.isCashDrawerCashOutPostponed()) {
                    postponedCashDrawerCashOuts.add(cashInOut);
                }
            }
            for (Enumeration us = store.getUsersNotCashedOut().elements(); us.hasMoreElements();) {
                User u = (User)us.nextElement();
                usersNotCashedOut.add(u);
            }
            if (!cashedInCashDrawers.isEmpty()) {
                lines.add(Formatter.rpad("Cashed In Drawers: ", ' ', charPerLine));
                lines.add("");
                for (CashDrawer cd : cashedInCashDrawers) {
                    lines.add(Formatter.rpad(cd.getName(), ' ', charPerLine));
                }
                lines.add("");
            }
            if (!postponedCashDrawerCashOuts.isEmpty()) {
                lines.add(Formatter.rpad("Postponed Cash Drawer Cash Outs: ", ' ', charPerLine));
                lines.add("");
                    for (com.selnoto.CashInOut cashInOut : postponedCashDrawerCashOuts) {
                        // Each postponed entry shows the drawer name, a dash and the user's string
                        // form.
                        lines.add(Formatter.rpad(cashInOut.getCashDrawer().getName()+" - "+cashInOut.getUser(), ' ', charPerLine));
                    }
                lines.add("");
            }
            if (!usersNotCashedOut.isEmpty()) {
                lines.add(Formatter.rpad("Users Not Cashed Out: ", ' ', charPerLine));
                lines.add("");
                for (User user : usersNotCashedOut) {
                    lines.add(Formatter.rpad(user.getName(), ' ', charPerLine));
                }
                lines.add("");
            }
            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }
    
    /**
     * Overload that passes no safe id.
     */
    private static UIResponseEventMessage addPettyCash(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        return addPettyCash(requestEventMessage, store, terminal, null);
    }

    /**
     * Records a petty cash entry or interim deposit on a drawer for the current user. The caller
     * must be cashed in on the drawer. If someone else is cashed in, the error is
     * CASH_DRAWER_USER_NOT_ASSIGNED. If no one is, the error is CASH_DRAWER_NOT_CASHED_IN.
     */
    private static UIResponseEventMessage addPettyCash(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String safeId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);        
        Status status = new Status();
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if(requestEventMessage.getMappable() instanceof PettyCash) {
            PettyCash pettyCash = (PettyCash)requestEventMessage.getMappable();
            CashInOutPettyCashType type = new CashInOutPettyCashType();
            // A body with no type is checked as the locale's "other" type, matching the extra
            // entry in the petty cash menu.
            type.setName(pettyCash.getType() == null ? resource.getString("OTHER_PETTY_CASH_TYPE") : pettyCash.getType());
            // Because of the ||, both a plain petty cash entry and an interim deposit denied
            // MAKE_INTERIM_DEPOSIT fall through to the APPLY_PETTY_CASH check with the type's auth
            // parameters. Both checks write to the same status.
            if((pettyCash.isInterimDeposit() && requestEventMessage.isGranted(store, "MAKE_INTERIM_DEPOSIT", status)) || requestEventMessage.isGranted(store, store, "APPLY_PETTY_CASH", AuthRequest.getAuthParams(type), status)) {
                CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(pettyCash.getCashDrawer());
                if(store.isCashedIn(user, cashDrawer)) {
                    if(pettyCash.isInterimDeposit()) {
                        Safe safe = null;
                        // Safe resolution works as in getInterimDepositMenu: an explicit id must
                        // exist, and otherwise the cash-drawer cash-out safe is used.
                        if(safeId != null && !safeId.isEmpty()) {
                            safe = (Safe)store.getSafe(Long.parseLong(safeId));
                            if(safe == null) {
                                status.setError(true);
                                status.setMessage("Safe not found");
                            }
                        }
                        else {
                            safe = store.getCashDrawerCashOutSafe(status);
                        }

                        if(status.isSuccess() && safe != null) {
                            com.selnoto.Safe.DepositWithdrawal depositWithdrawal;
                            if(safe.useBreakDown()) {
                                // A safe with a breakdown receives the counted breakdown.
                                // Otherwise the amount goes in with its sign flipped, so an amount
                                // of 50 is passed as -50.
                                depositWithdrawal = safe.addDepositWithdrawal(pettyCash.getCurrencyCode(), terminal, user, forcedBy, false, pettyCash.getCashBreakDown());
                            }
                            else {
                                depositWithdrawal = safe.addDepositWithdrawal(pettyCash.getCurrencyCode(), terminal, user, forcedBy, false, -pettyCash.getAmount());
                            }
                            
                            // The safe change is queued for a later save and the deposit or
                            // withdrawal is fired as an event.
                            Manager.getStoreManager().saveStoreLater(safe);
                            Manager.getStoreManager().fireEvent(depositWithdrawal);
                        }
                    }
                    // If the safe lookup failed, no entry is recorded. If the safe is null but
                    // status still succeeds, the entry is recorded without any safe deposit.
                    if(status.isSuccess()) {
                        // Interim deposits are stored with an empty type. Plain petty cash keeps
                        // the type from the body, which may be null.
                        CashInOutPettyCash pc = store.addPettyCash(
                            (CashDrawer)store.getCashDrawer(pettyCash.getCashDrawer()), 
                            user, 
                            terminal,
                            pettyCash.getAmount(), 
                            pettyCash.getNote(), 
                            pettyCash.isInterimDeposit() ? "" : pettyCash.getType(), 
                            pettyCash.isInterimDeposit(), 
                            pettyCash.getCurrencyCode());
                        // The drawer is opened after the entry is recorded, for both deposits and
                        // petty cash.
                        cashDrawer.openDrawer(terminal);
                        if(pettyCash.isInterimDeposit()) {
                            // Each enabled parameter prints one receipt, so enabling both prints
                            // the deposit receipt twice.
                            if(Boolean.parseBoolean(store.getParam("PRINT_INTERIM_DEPOSIT_RECEIPT"))) {
                                Selnoto.printPettyCash(pc);
                            }
                            if(Boolean.parseBoolean(store.getParam("PRINT_INTERIM_DEPOSIT_RECEIPT_COPY"))) {
                                Selnoto.printPettyCash(pc);
                            }
                        }
                        else if(Boolean.parseBoolean(store.getParam("PRINT_PETTY_CASH_RECEIPT"))) {
                            Selnoto.printPettyCash(pc);
                        }
                    }
                }
                else if(store.isCashedIn(cashDrawer)) {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
                }
                else {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_DRAWER_NOT_CASHED_IN"));
                }
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }
    
    /**
     * Renders a stored drawer cash-out report from the posted CashInOut, with detailed choosing
     * the detailed form. Demo mode returns the fixed report instead. Unlike the preview, no
     * permission or synchronization check runs here.
     */
    private static UIResponseEventMessage cashedOutCashDrawerView(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean detailed) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ArrayList<String> lines = null;
        if(!Selnoto.isDemoMode()) {
            if(requestEventMessage.getMappable() instanceof CashInOut) {
                CashInOut cashInOut = (CashInOut)requestEventMessage.getMappable();
                lines = cashInOut.getCashDrawerReport(Manager.getOrderManager(), detailed, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
            }
            else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else {
            lines = Reports.getDemoViewCashOutReport();
        }
        if(lines != null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
        }
        return responseEventMessage;
    }

    /**
     * Works like the drawer variant but renders the user report through getReport.
     */
    private static UIResponseEventMessage cashedOutUserView(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean detailed) throws Exception {
        UIResponseEventMessage responseEventMessage = null;        
        ArrayList<String> lines = null;
        if(!Selnoto.isDemoMode()) {
            if(requestEventMessage.getMappable() instanceof CashInOut) {
                CashInOut cashInOut = (CashInOut)requestEventMessage.getMappable();
                lines = cashInOut.getReport(Manager.getOrderManager(), detailed, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
            }
            else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else {
            lines = Reports.getDemoViewCashOutReport();
        }
        if(lines != null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(lines));
        }
        return responseEventMessage;
    }

    /**
     * Passes the posted CashOutTipPool and the tip pool remote id from the path to the store, with
     * the current user as the actor. The store reports its outcome in status.
     */
    private static UIResponseEventMessage cashOutTipPool(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String tipPoolRemoteId) throws Exception {
        Status status = new Status();
        if(requestEventMessage.getMappable() instanceof CashOutTipPool) {
            CashOutTipPool cashOutTipPool = (CashOutTipPool)requestEventMessage.getMappable();
            User user = Manager.getUser();
                if(status.isSuccess()) {
                    store.cashOutTipPool(requestEventMessage, cashOutTipPool, tipPoolRemoteId, user, terminal, true, status);
                }
        }
        else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Returns the store's active tip pools table as a map, the same table whose keys
     * isPartOfActiveTimeBasedTipPool checks.
     */
    private static UIResponseEventMessage getTipPoolInfo(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableMap(store.getActiveTipPools()));
    }
}
