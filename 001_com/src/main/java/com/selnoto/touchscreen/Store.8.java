package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.UserManager;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.net.Security;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.security.PermissionManager;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager{    
    
    public static boolean checkTerminalsReachable = true;
    
    /**
     * Each element is one report section, held as a list of lines; after a successful close each
     * section is framed by header and footer.
     */
    protected ArrayList<ArrayList<String>> lastCloseReport = null;
    /**
     * Offered as the default at the next closing message prompt, and cleared when the server close
     * fails.
     */
    protected String lastClosingMessage = null;

    /**
     * Returns true only once the server close has returned a date; printing failures after that
     * point leave it true. Every prompt or check failure returns false with the details in status.
     * A missing CLOSE_STORE grant returns false without touching anything else.
     */
    public boolean closeStore(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, CloseStore closeStore, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean closed = false;
        if(requestEventMessage.isGranted(this, "CLOSE_STORE", status)){
            if(!Selnoto.isDemoMode()) {
                Log.p("******************************");
                Log.p("****** START CLOSESTORE ******");
                Log.p("******************************");

                Manager.getStoreManager().checkProcessOpenStore();

                // Reset to true on every close attempt, so no earlier value carries into this one.
                checkTerminalsReachable = true;                

                try {
                    StoreClient storeClient = new StoreClient();
                    PaymentClient paymentClient = new PaymentClient();
                    long currentBatchId = getBatchId();
                    
                    // Boolean.parseBoolean returns false for null, so any missing parameter means
                    // the option is off.
                    boolean cashInOutModule = Boolean.parseBoolean(getParam("MODULE_CASH_IN_OUT"));
                    boolean process = true;
                    boolean clockOutUsers = Boolean.parseBoolean(getParam("CLOCK_OUT_AT_CLOSING"));
                    boolean ignoreIsStoreCashedOut = Boolean.parseBoolean(getParam("IGNORE_IS_STORE_CASHED_OUT"));
                    
                    // Pending orders, petty cash, cash in/outs and safe records are written first,
                    // ahead of the synchronization checks that follow.
                    Manager.getOrderManager().process();
                    Manager.getStoreManager().writePettyCash(true);
                    Manager.getStoreManager().writeCashInOut(true, true);
                    Manager.getStoreManager().writeSafeDepositWithdrawal(true);
                    // The clock-out prompt is skipped once closeStore reports it confirmed, and it
                    // is shown only if someone is still clocked in.
                    if(clockOutUsers && !closeStore.isConfirmedClockOutUsers()) {
                        Log.p("clockOutUsers");
                        Vector clockedInAttendanceRecords = getClockedInAttendanceRecords(user);
                        if(clockedInAttendanceRecords.size() > 0) {
                            Log.p("confirmClockOut");
                            Map map = new HashMap();
                            map.put("promptForClockOutUsers", true);
                            status.setStatus(new MappableMap(map));
                            process = false;
                        }
                    }
                    // Cash out at closing applies only to a terminal with exactly one cash drawer.
                    // A true result (cash in/outs still pending) stops the close.
                    if (Boolean.parseBoolean(getParam("CASH_OUT_AT_CLOSING")) && 
                        terminal.getCashDrawerCount() == 1) {
                        process = !Manager.getStoreManager().writeCashInOutAndCheckPending(status);
                    }

                    Log.p("check synchronization");
                    // The checks short-circuit left to right, so each later sync step runs only if
                    // the earlier ones passed. Once closeStore reports synchronization as checked,
                    // all of them are skipped.
                    if(process && (closeStore.isCheckedSynchronization() || (
                            !Manager.getStoreManager().hasUpdatesPending(status) && 
                            !Manager.getStoreManager().hasUpdatesPending(status) && 
                            Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                            Manager.getStoreManager().synchronizeAllOrders(status, false)  &&
                            Manager.getStoreManager().synchronizeAllCashInOut(status) && 
                            (!Manager.getOrderManager().containsNewOrders() || Manager.getOrderManager().forceProcessNewOrders(status)) &&
                            (!cashInOutModule || ignoreIsStoreCashedOut || !Manager.getStoreManager().hasCashInOutsPending(status)) && 
                            (!cashInOutModule || ignoreIsStoreCashedOut || isStoreCashedOut(user, terminal, status))))) {
                        Map map = new HashMap();
                        // Every prompt below puts this map into status, so a prompt response also
                        // records that synchronization already passed.
                        map.put("checkedSynchronization", "true");
                        Log.p("checked synchronization");
                        if(Manager.getStoreManager().hasPendingOpenStoreWorker()) {
                            Log.p("hasPendingOpenStoreWorker");
                            String[] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                            status.setError(true);
                            status.setMessage(message);
                        } else if(Manager.getOrderManager().hasUnfinalizedNosherPayments()) {
                            Log.p("unfinalizedNosherPayments");
                            status.setError(true);
                            status.setMessage(resource.getString("UNFINALIZED_NOSHER_PAYMENTS"));
                            Manager.getOrderManager().reOpenUnfinalizedNosherPaymentOrders(user, terminal);
                        } else if(!Manager.getOrderManager().hasOpenOrders()) {
                            // No prompt when the count is 0, when closeStore says the tips were
                            // confirmed, or when DO_NOT_CONFIRM_UNADJUSTED_TIPS is true.
                            if(!closeStore.getConfirmedUnadjustedTips() && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS"))) {
                                int unadjustedTipsCount = Manager.getOrderManager().getUnadjustedTipsCount();
                                String[] params = {((Integer)unadjustedTipsCount).toString()};
                                if(unadjustedTipsCount > 0) {
                                    map.put("confirmUnadjustedTips", resource.getString("UNADJUSTED_TIPS_CONFIRM", params));
                                    status.setStatus(new MappableMap(map));
                                    process = false;
                                }
                            }
                            if(process) {
                                // A null closing message triggers the prompt, offering the last
                                // message (or "") as the default. An empty string counts as an
                                // answer and is kept.
                                if(closeStore.getClosingMessage() == null) {
                                    map.put("promptForClosingMessage", lastClosingMessage == null ? "" : lastClosingMessage);
                                    status.setStatus(new MappableMap(map));
                                    process = false;
                                } else {
                                    lastClosingMessage = closeStore.getClosingMessage();
                                }
                            }
                            if(process) {
                                try {
                                    Log.p("closeBatch");
                                    for (com.selnoto.PaymentTerminal pt : getPaymentTerminals()) {
                                        TerminalClient tc = Manager.getTerminalClient(this, pt);
                                        // A terminal with no client is treated as supporting close
                                        // batch, so its payment references are still compared
                                        // against the settled ones.
                                        if (tc == null || tc.supportsCloseBatch()) {
                                            StoreRest.PaymentRefs refs = storeClient.getPaymentRefs(StoreClient.getServerUrl(this), this, (PaymentTerminal) pt);
                                            StoreRest.PaymentRefs settledRefs = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(this), this, (PaymentTerminal) pt);

                                            // The break ends only this terminal's loop; the
                                            // remaining terminals are still checked and may
                                            // overwrite the message.
                                            for (StoreRest.PaymentRef ref : refs.getPaymentRefs()) {
                                                if (!settledRefs.containsRef(ref.getRef())) {

                                                    status.setError(true);
                                                    status.setMessage("Unable to process settlement. Please close Payment Terminal " + pt.getName());
                                                    process = false;
                                                    break;
                                                }
                                            }                                            
                                        }
                                    }
                                    // Batch submit runs only when both tokens are present and
                                    // non-empty.
                                    if (process && getParam("SHIFT4_AUTH_TOKEN") != null &&
                                        !getParam("SHIFT4_AUTH_TOKEN").isEmpty() &&
                                        getParam("SHIFT4_ACCESS_TOKEN") != null &&
                                        !getParam("SHIFT4_ACCESS_TOKEN").isEmpty()) {
                                        process = closeShift4Batch(status);
                                    }
                                    if(process && paymentClient.closeBatch(storeClient, this, status)) {
                                        Log.p("closedBatch");
                                        // Kept because storeClient.close overwrites the status
                                        // message. It is restored on a successful close and
                                        // appended when close returns no date.
                                        String closeBatchMessage = status.getMessage();
                                        // Report building and the server close run under the store
                                        // lock, as does the batch id update below.
                                        synchronized(this) {
                                            Log.p("getCloseReport");
                                            // With shifts the report is already a list of
                                            // sections; otherwise the single line list is wrapped
                                            // as the only section.
                                            if (Boolean.parseBoolean(getParam("CLOSE_REPORT_USE_SHIFTS"))) {
                                                lastCloseReport = Reports.getCloseReport(this,
                                                        Manager.getOrderManager(),
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                            } else {
                                                ArrayList<String> lines = Reports.getCloseReport(this,
                                                        Manager.getOrderManager(),
                                                        null,
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                                
                                                lastCloseReport = new ArrayList<>();
                                                lastCloseReport.add(lines);
                                            }
                                            
                                            // The deposit section is appended only when both
                                            // parameters are true.
                                            if (Boolean.parseBoolean(getParam("GENERATE_CASH_IN_OUT_DEPOSIT")) &&
                                                    Boolean.parseBoolean(getParam("REPORT_SUMMARY_DEPOSITS_SECTION"))) {
                                                lastCloseReport.add(Reports.getDepositReport(this,
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall()));
                                            }
                                            
                                            boolean processedZReport = true;
                                            if(processedZReport) {
                                                try {
                                                    Log.p("close");
                                                    Date closeDate = storeClient.close(StoreClient.getServerUrl(this), this, user, terminal, lastClosingMessage, status);
                                                    Log.p("closed");
                                                    if(closeDate != null) {
                                                        Log.p("getCloseReportHeader");
                                                        ArrayList<String> header = Reports.getCloseReportHeader(this, getOpenedOn(), closeDate, true);
                                                        ArrayList<String> alertReport = new ArrayList<>();
                                                        status.setMessage(closeBatchMessage);
                                                        // Add header and footer per section
                                                        for (ArrayList<String> sectionLines : lastCloseReport) {
                                                            // Each section gets its own copy of the header and
                                                            // the shared footer. With a 4-line header, 20
                                                            // section lines and a 3-line footer, the section
                                                            // becomes 27 lines. The alert gets all framed
                                                            // sections concatenated.
                                                            ArrayList<String> cplylines = new ArrayList<>(header);
                                                            cplylines.addAll(sectionLines);
                                                            cplylines.addAll(Reports.getReportFooter());
                                                            // Replaced in place, so lastCloseReport (returned
                                                            // through status and printed below) holds the framed
                                                            // sections.
                                                            sectionLines.clear();
                                                            sectionLines.addAll(cplylines);
                                                            alertReport.addAll(cplylines);                                                                
                                                        }                                                            
                                                        
                                                        com.selnoto.one.Log.switchSystemLogs();
                                                        
                                                        AlertManager.sendStoreClosed(
                                                            this, (User)getOpenedBy(), (Terminal)getOpenedFrom(), getOpenedOn(), user, terminal, closeDate, new Vector<String>(alertReport));
                                                        Manager.fireActivity(new ActivityEvent(29, this));
                                                        status.setStatus(new MappableList(lastCloseReport));
                                                        closed = true;
                                                        // Printing happens after closed is set; a failure
                                                        // here only appends a message and emails the
                                                        // exception.
                                                        try {
                                                            PrinterConnection conn = new PrinterConnection();
                                                            try {                                            
                                                                conn.connect(
                                                                    Configuration.getPrinterConnectionType(), 
                                                                    Configuration.getPrinterUrl());
                                                                OutputStream out = conn.getOutputStream();                                                
                                                                Log.p("print");

                                                                for (ArrayList<String> sectionLines : lastCloseReport) {
                                                                    Receipt.print(
                                                                        conn.getPrinter(), 
                                                                        out,
                                                                        this, 
                                                                        new ArrayList<String>(sectionLines), 
                                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                                        Configuration.getReceiptPrinterTrailingBlankLines()); 
                                                                }
                                                                
                                                                Log.p("printed");
                                                            } catch(Exception e){
                                                                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Printing report in closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                                Log.e(e);
                                                                status.appendMessage(resource.getString("PRINT_REPORT_ERROR"));
                                                            } finally {
                                                                try{
                                                                    conn.close();
                                                                } catch (Exception e) {
                                                                    Log.e(e);
                                                                } 
                                                            }
                                                        } catch(Exception e){
                                                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Close failed to print lastCloseReport: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                            Log.e(e);
                                                            status.appendMessage(resource.getString("GET_CLOSE_REPORT_ERROR"));
                                                        }
                                                    } else if(closeBatchMessage != null && !closeBatchMessage.isEmpty()) {
                                                        status.appendMessage(closeBatchMessage);
                                                    }
                                                } catch(Exception e){
                                                    // Falls back to SERVER_COMM_ERROR when the exception
                                                    // has no message or an empty one.
                                                    String message = ((e.getMessage() == null || e.getMessage().isEmpty()) ? resource.getString("SERVER_COMM_ERROR") : e.getMessage());
                                                    // Strip the exception class prefix from the message
                                                    if (message.lastIndexOf("Exception:") != -1) {
                                                        // "Exception: " is 11 characters, so
                                                        // "java.io.IOException: timeout" becomes "timeout".
                                                        message = message.substring(message.lastIndexOf("Exception: ") + 11);
                                                    }
                                                    // After a failed close the report and closing
                                                    // message are dropped, so the next attempt prompts
                                                    // again with an empty default.
                                                    clearLastCloseReport();
                                                    lastClosingMessage = null;
                                                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                    Log.e(e);
                                                    status.setError(true);
                                                    status.setMessage(message);
                                                    status.setException(e);
                                                }
                                            }
                                        }
                                        if(closed) {
                                            synchronized(this) {
                                                Log.p("setBatchId");
                                                // The batch id advances only after a successful
                                                // close and under the store lock. For example 41
                                                // becomes 42, and batchIdChange then receives 42.
                                                setBatchId(currentBatchId + 1);
                                                close();
                                                Log.p("closeStore: StoreManager.fireEvent(store)");
                                                StoreManager.fireEvent(this);
                                            }
                                            Log.p("batchIdChange");
                                            Manager.getOrderManager().batchIdChange(getBatchId());
                                            Manager.getStoreManager().saveStoreLater();
                                            Log.p("******************************");
                                            Log.p("****** STORE CLOSED!!!! ******");
                                            Log.p("******************************");
                                            status.appendMessage(resource.getString("STORE_CLOSED"));                                            
                                        }
                                    } else {
                                        String creditHost = getParam("PAYMENT_CREDIT_HOST");
                                        String giftHost = getParam("PAYMENT_GIFT_HOST");
                                        creditHost = creditHost == null ? "N/A" : creditHost;
                                        giftHost = giftHost == null ? "N/A" : giftHost;
                                        Log.p("Call to closeBatch returned false (Credit: " + creditHost + ", Gift: " + giftHost + ")");
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Call to closeBatch returned false (Credit: " + creditHost + ", Gift: " + giftHost + "): " +  terminal.getName() + " (ID: " + terminal.getId() + ")", "");
                                    }
                                } catch (Exception e) {
                                    // Any exception from settlement through printing setup is
                                    // reported as a payment handler communication error.
                                    String message = resource.getString("PAYMENT_HANDLER_COMM_ERROR");
                                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed in closeBatch: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(message);
                                    status.setException(e);
                                }
                            }
                        } else {
                            Log.p("openOrders");
                            status.setError(true);
                            status.setMessage(resource.getString("OPEN_ORDERS_CONFIRM"));                                
                        }
                    }
                } catch (Exception e) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("SERVER_COMM_ERROR"));
                    status.setException(e);
                }
            } else {
                // Demo mode shows a canned report and the STORE_CLOSED message but still returns
                // false, so nothing after a real close (batch id, events) happens.
                status.setStatus(new MappableList(Reports.getDemoCloseReport()));
                status.setMessage(resource.getString("STORE_CLOSED"));
            }
        }
        return closed;        
    }

    /**
     * Submits the current batch for settlement. It returns true only if status reports success
     * afterwards, and on an exception it sets the error and returns false.
     */
    private boolean closeShift4Batch(Status status) {
        boolean closed = false;
        
        try {
            DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
            // The test endpoint is used unless the server URL contains the production host marker.
            String url = RestClient.getServerUrl().indexOf("secure.vendor.example") == -1 ?
                    "https://utgapi.shift4test.com/api/rest/v1/batches/submit" :
                    "https://utg.shift4api.net/api/rest/v1/batches/submit";
            int connectTimeout = Configuration.getPaymentSocketConnectTimeout();
            // The read timeout defaults to 300000 ms, which is 5 minutes, since settlement can
            // take long.
            int readTimeout = Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000);

            Map map = new HashMap();
            Map transactionMap = new HashMap();

            Date now = new Date();
            // ISO-8601 with milliseconds and a zone offset. dateTime and businessDate come from
            // the same instant.
            nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            map.put("dateTime", nativeFormatter.format(now.getTime()));
            transactionMap.put("businessDate", nativeFormatter.format(now.getTime()));
            map.put("transaction",transactionMap);

            Map batchMap = new HashMap();        
            map.put("batch", batchMap);

            Log.p("post: " + url);

            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(url).
                timeout(connectTimeout).
                readTimeout(readTimeout).
                header("InterfaceVersion", "3.44").
                header("InterfaceName", "VendorPos").
                header("CompanyName", "Vendor").
                header("AccessToken", getParam("SHIFT4_ACCESS_TOKEN")).
                body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(map)).
                jsonContent(), connectTimeout, readTimeout);       

            // A 400 reporting NO TRANSACTIONS means there is nothing to settle
            if (fetchResult.getResponseCode() != null && 
                fetchResult.getResponseCode().intValue() == 400 &&
                fetchResult.getResponseData() != null) {
                // A 400 whose first result reports the error shortText "NO TRANSACTIONS" means
                // there is nothing to settle. In that case status is left as it was, so the
                // outcome reflects whatever status already held.
                Log.p("Shift4 Response: " + fetchResult.getResponseData());
                Map m = ObjectMapperProvider.getDefaultMapper().readValue(fetchResult.getResponseData(), Map.class);
                if (m.get("result") != null) {
                    ArrayList<Map> result = (ArrayList<Map>)m.get("result");
                    // Only the first element of result is inspected.
                    Map error = (Map)result.get(0).get("error");
                    if (error == null ||
                        error.get("shortText") == null ||
                        !error.get("shortText").equals("NO TRANSACTIONS")) {
                        status.copyProperties(fetchResult.getStatus());                        
                    }
                }
            } else {
                // Any other response, success or failure, is copied into status as is.
                status.copyProperties(fetchResult.getStatus());
            }
            
            closed = status.isSuccess();
        } catch (Exception e) {
            Log.e(e);
            status.setError(true);
            status.setMessage("Unable to process settlement. Unable to close Shift4 batch: " + e.getMessage());
        }

        return closed;
    }
    
    /**
     * True if any attendance record is new or updated; the scan holds the attendance lock.
     */
    public boolean hasAttendancePending() {
        boolean pending = false;
        synchronized(getAttendanceLock()) {
            Enumeration e = getAttendance();
            while(e.hasMoreElements()){
                Attendance attendance = (Attendance)e.nextElement();
                if(attendance.isNew() || attendance.isUpdated()){
                    pending = true;
                    break;
                }
            }
        }
        return pending;
    }

    /**
     * Counts only new deposits or withdrawals in a safe that is itself marked updated; the scan
     * holds the safe lock.
     */
    public boolean hasSafeDepositWithdrawalPending() {
        boolean pending = false;
        synchronized(getSafeLock()) {
            Enumeration e = getSafes();
            while(e.hasMoreElements()){
                Safe safe = (Safe)e.nextElement();
                Enumeration dw = safe.getDepositWithdrawals().elements();
                while(dw.hasMoreElements()){
                    com.selnoto.Safe.DepositWithdrawal depositWithdrawal = (com.selnoto.Safe.DepositWithdrawal)dw.nextElement();
                    if(safe.isUpdated() && depositWithdrawal.isNew()){
                        pending = true;
                        break;
                    }
                }
                if(pending){
                    break;
                }
            }
        }
        return pending;
    }

    /**
     * Petty cash counts only when updated, checked per drawer under that drawer's lock. Cash
     * in/outs count when new or updated, checked under the cash in/out lock. The second scan runs
     * only if the first found nothing.
     */
    public boolean hasCashInOutsPending() {
        boolean pending = false;
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements() && !pending){
            CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            synchronized(cashDrawer){
                for (CashInOutPettyCash pc : cashDrawer.getPettyCash()) {
                    if(pc.isUpdated()){
                        pending = true;
                        break;
                    }
                }
            }
        }
        if(!pending){
            synchronized(getCashInOutLock()) {
                e = cashInOut.elements();
                while(e.hasMoreElements()){
                    CashInOut c = (CashInOut)e.nextElement();
                    if(c.isNew() || c.isUpdated()){
                        pending = true;
                        break;
                    }
                }
            }
        }
        return pending;
    }    
}
