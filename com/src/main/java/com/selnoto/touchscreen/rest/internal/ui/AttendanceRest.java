/*
 * Routes the touchscreen UI's attendance REST requests to store operations: listing attendance,
 * clocking in and out, breaks, printing attendance reports and editing recorded times.
 * handleRequest reads the next URL token and the HTTP method to choose a handler. Most handlers
 * first resolve a User, either by employee number or by a numeric id, then call the Store and wrap
 * the result with Application.generateResponseMessage. Reads and changes of attendance records
 * mostly happen while holding store.getAttendanceLock(), and writeAttendance takes the cash-in/out
 * lock inside it. Unknown users usually get an error Status carrying the "UNAUTHORIZED" resource
 * string, and a route that matches nothing yields a null response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.Role;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * All members are static, so the class keeps no per-request state. It only adds UI routes on top
 * of the inherited base class.
 */
public class AttendanceRest extends com.selnoto.rest.internal.AttendanceRest {
    
    /**
     * The tokenizer arrives already positioned past the prefix that selected this handler, so the
     * tokens left form the route. Example: tokens "clockIn", "employeeNumber", "42" with GET ask
     * whether employee 42 is clocked in, and the same tokens with POST clock that employee in.
     * "clockOut" with GET matches nothing and returns null.
     */
    public static UIResponseEventMessage handleRequest(
        UIRequestEventMessage requestEventMessage, 
        Store store, 
        Terminal terminal,
        StringTokenizer urlTokenizer
    ) throws Exception {        
        // Stays null when no token and method combination below matches, and the caller receives
        // that null.
        UIResponseEventMessage responseEventMessage = null; 
        
        // With no token left, the route addresses the whole collection: GET lists it and PUT edits
        // one record.
        if(urlTokenizer.hasMoreElements()){
            String token = urlTokenizer.nextToken();
            
            // Fixed keywords are matched before the default branch, so a token equal to one of
            // them is never read as a user id.
            switch(token){
                case "clockedIn":{
                    // Only GET is answered here, and other methods leave the response null.
                    if(requestEventMessage.isGet()){
                        responseEventMessage = getClockedInAttendance(requestEventMessage, store);
                    }
                    break;
                }
                // There is no method check on this route, so any method followed by an employee
                // number returns that employee's record.
                case "employeeNumber" : {
                    if(urlTokenizer.hasMoreTokens()) {
                        responseEventMessage = getAttendanceByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());                           
                    }
                    break;
                }
                // The next token is the report type handed to getAttendanceReport ("all",
                // "clockedIn" or "breaks"). This route has no method check either.
                case "print" : {
                    if(urlTokenizer.hasMoreTokens()) {
                        responseEventMessage = print(requestEventMessage, store, urlTokenizer.nextToken());                           
                    }
                    break;
                }
                // The second token must be exactly "employeeNumber" and a third token must follow.
                // GET then asks whether that employee is clocked in, and POST clocks them in.
                case "clockIn" :{
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("employeeNumber") && urlTokenizer.hasMoreTokens()) {
                            if(requestEventMessage.isGet()){
                                responseEventMessage = isClockedInByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                            } else if(requestEventMessage.isPost()){
                                responseEventMessage = clockInByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                            }
                        }
                    }
                    break;
                }
                // Clocking out by employee number is accepted only as a POST that carries a
                // ClockOut body.
                case "clockOut" :{
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("employeeNumber") && urlTokenizer.hasMoreTokens() && requestEventMessage.isPost()){
                            responseEventMessage = clockOutByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                        }
                    }
                    break;
                }
                // Starting a break by employee number is routed on GET. The Status returned by the
                // store is sent back as the response.
                case "break" :{
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("employeeNumber") && urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                            responseEventMessage = setBreakByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                        }
                    }
                    break;
                }
                // A read-only query that answers true or false for the employee's current
                // attendance.
                case "isOnBreak" :{
                    if(urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("employeeNumber") && urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                            responseEventMessage = isOnBreakByEmployeeNumber(requestEventMessage, store, urlTokenizer.nextToken());
                        }
                    }
                    break;
                }
                // Any other token is treated as a numeric user id. The handlers parse it with
                // Long.parseLong, so a non-numeric token throws NumberFormatException out of
                // handleRequest.
                default: {                    
                    String userId = token;
                    // For StringTokenizer, hasMoreElements is the same test as hasMoreTokens. The
                    // token that follows the user id selects the action.
                    if(urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        switch(token){
                            case "clockIn" :{
                                // The same split as the employee-number route: GET reads the
                                // clocked-in state and POST clocks the user in.
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = isClockedIn(requestEventMessage, store, userId);
                                } else if(requestEventMessage.isPost() ){
                                    responseEventMessage = clockIn(requestEventMessage, store, userId);
                                }
                                break;
                            }
                            case "clockOut" :{
                                if(requestEventMessage.isPost() ){
                                    responseEventMessage = clockOut(requestEventMessage, store, userId);
                                }
                                break;
                            }
                            case "break" :{
                                if(requestEventMessage.isGet() ){
                                    responseEventMessage = setBreak(requestEventMessage, store, userId);
                                }
                                break;
                            }    
                            case "isOnBreak" :{
                                if(requestEventMessage.isGet() ){
                                    responseEventMessage = isOnBreak(requestEventMessage, store, userId);
                                }
                                break;
                            }                                
                        }
                    } else if (requestEventMessage.isGet()){
                        responseEventMessage = getAttendanceByUserId(requestEventMessage, store);
                    }                    
                }
            }
        } else if (requestEventMessage.isGet()){
            responseEventMessage = getAttendance(requestEventMessage, store);
            
        } else if (requestEventMessage.isPut()){
            responseEventMessage = writeAttendance(requestEventMessage, store);            
        }
        
        return responseEventMessage;
    }
    
    /**
     * The request body must be a ClockIn. Its date and optional role are passed to the shared
     * overload, and the role is resolved through store.getRole. An unknown employee number gives a
     * null user, which the overload answers with UNAUTHORIZED.
     */
    private static UIResponseEventMessage clockInByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        ClockIn clockIn = (ClockIn)requestEventMessage.getMappable();        
        return clockIn(requestEventMessage, store, store.getUserByEmployeeNumber(employeeNumber), requestEventMessage.getForcedByUser(store), clockIn.getDate(), clockIn.getRole() == null ? null : (Role)store.getRole(clockIn.getRole()));
    }

    /**
     * An unknown employee gets an error Status rather than false, so callers can tell a missing
     * user from one who is not clocked in.
     */
    private static UIResponseEventMessage isClockedInByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = store.getUserByEmployeeNumber(employeeNumber);
        if(user != null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(store.isClockedIn(user)));          
        } else {
            // This is the same error Status form the class uses for every unknown user.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("UNAUTHORIZED")));
        }
        return responseEventMessage;
    }
    
    /**
     * The same check as the employee-number variant, except the user is looked up by numeric id.
     */
    private static UIResponseEventMessage isClockedIn(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = store.getUser(Long.parseLong(userId));
        if(user != null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(store.isClockedIn(user)));          
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("UNAUTHORIZED")));
        }
        return responseEventMessage;
    }

    /**
     * Mirrors clockInByEmployeeNumber, but resolves the user from the numeric id in the URL.
     */
    private static UIResponseEventMessage clockIn(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        ClockIn clockIn = (ClockIn)requestEventMessage.getMappable();        
        return clockIn(requestEventMessage, store, store.getUser(Long.parseLong(userId)), requestEventMessage.getForcedByUser(store), clockIn.getDate(), clockIn.getRole() == null ? null : (Role)store.getRole(clockIn.getRole()));
    }
    
    /**
     * When no role is supplied, the role is chosen from the user's job-title roles. Example: roles
     * Cashier (job title), Manager (not a job title) and Cook (job title) give two job titles, so
     * a prompt is returned and nothing is clocked in. Cashier alone becomes the role, and with no
     * job titles the role stays null when passed to the store.
     */
    private static UIResponseEventMessage clockIn(UIRequestEventMessage requestEventMessage, Store store, User user, User forcedBy, Date date, Role role) throws Exception {

        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();

        if (user != null) {
            
            if(role == null){
                MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
                ArrayList<Role> jobTitles = new ArrayList<>();            
                if(user.getSecurity() != null){
                    Enumeration roles = user.getSecurity().getRoles();
                    while(roles.hasMoreElements()){
                        Role r = (Role)roles.nextElement();
                        // Each job title overwrites role, so with exactly one job title that title
                        // is the one used.
                        if(r.isJobTitle()){
                            role = r;
                            jobTitles.add(r);
                        }
                    }
                } 

                // With several job titles the client receives a "promptForRole" prompt listing
                // them and must send the request again with a role chosen.
                if(jobTitles.size() > 1){
                    responseEventMessage = Application.generateResponseMessage(
                        requestEventMessage,
                        Application.generatePromptFor("promptForRole", jobTitles)
                    );            
                }
            }
            
            // A null response here means no prompt was produced, so the clock-in goes ahead.
            if(responseEventMessage == null){
                Status status = new Status();
                // Boolean.parseBoolean returns false for a missing parameter or any text other
                // than "true" (case ignored), so the biometric restriction applies only when it is
                // explicitly enabled. A forced clock-in bypasses it, and so does a terminal where
                // Manager reports a biometric reader.
                if(forcedBy == null && Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && !Manager.isBiometricReaderSupported()){
                    status = new Status(true, 0, resource.getString("USE_BIOTMETRICS"));            
                } else {
                    // Clocking in and printing the slip happen under the attendance lock, so the
                    // list readers in this class do not see the record half-made.
                    synchronized(store.getAttendanceLock()){
                        status = store.clockIn(user, forcedBy, "", date, role);
                        // A successful store.clockIn returns the new Attendance inside the Status,
                        // and that record is printed. The print gets a fresh Status that is not
                        // inspected, so a print problem does not change the response.
                        if(status.getStatus() != null && status.getStatus() instanceof Attendance){
                            ((Attendance)status.getStatus()).print(store, new Status());
                        }
                    }      
                }
                // Both outcomes reach the client as the Status, whether it is the error from the
                // biometric check or the result from the store.
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
        }
                
        return responseEventMessage;
    }

    /**
     * The request body must be a ClockOut. It carries the date and the tip and delivery amounts
     * used by the shared overload.
     */
    private static UIResponseEventMessage clockOutByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        return clockOut(requestEventMessage, store, store.getUserByEmployeeNumber(employeeNumber), (ClockOut)requestEventMessage.getMappable());
    }
    
    /**
     * Same as the employee-number variant, with the user looked up by numeric id.
     */
    private static UIResponseEventMessage clockOut(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        return clockOut(requestEventMessage, store, store.getUser(Long.parseLong(userId)), (ClockOut)requestEventMessage.getMappable());
    }
    
    /**
     * Clocking out requires the remote user lock first. If lockUser returns false, nothing is
     * clocked out and the Status passed to lockUser is returned as is.
     */
    private static UIResponseEventMessage clockOut(UIRequestEventMessage requestEventMessage, Store store, User user, ClockOut clockOut)throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        
        if (user != null) {
            Status status = new Status();
            if(Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {
                // The finally block releases the remote user lock even when store.clockOut throws,
                // and the exception still propagates to the caller.
                try {
                    // The attendance lock is taken inside the remote user lock, so both are held
                    // while the record closes.
                    synchronized(store.getAttendanceLock()){
                        // The store's Status replaces the one used for locking and becomes the
                        // response.
                        status = store.clockOut(user, clockOut.getDate(), clockOut.getCashTips(), clockOut.getNonCashTips(), clockOut.getTipOut(), clockOut.getDeliveryCharges()); 
                    }  
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user); 
                }
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
            ResourceBundle resource = ResourceBundle.getInstance();
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
        }
        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage isOnBreakByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        return isOnBreak(requestEventMessage, store, store.getUserByEmployeeNumber(employeeNumber));
    }

    private static UIResponseEventMessage isOnBreak(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        return isOnBreak(requestEventMessage, store, store.getUser(Long.parseLong(userId)));
    }

    /**
     * A user with no attendance record is reported as not on break (false) rather than as an
     * error.
     */
    private static UIResponseEventMessage isOnBreak(UIRequestEventMessage requestEventMessage, Store store, User user) throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        
        if(user != null) {
            Attendance attendance = (Attendance)store.getAttendance(user);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(attendance != null && attendance.isOnBreak()));          
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("UNAUTHORIZED")));
        }
        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage setBreakByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        return setBreak(requestEventMessage, store, store.getUserByEmployeeNumber(employeeNumber));
    }
    
    private static UIResponseEventMessage setBreak(UIRequestEventMessage requestEventMessage, Store store, String userId) throws Exception {
        return setBreak(requestEventMessage, store, store.getUser(Long.parseLong(userId)));
    }
    
    /**
     * The object returned by store.setBreak is sent unchanged, and no attendance lock is taken
     * here.
     */
    private static UIResponseEventMessage setBreak(UIRequestEventMessage requestEventMessage, Store store, User user) throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        
        if (user != null) {    
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.setBreak(user));               
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("UNAUTHORIZED")));
        }
        
        return responseEventMessage;
    }
    
    /**
     * The report is built before the try, so only connecting and printing failures become an error
     * Status carrying the exception message. An unrecognised type still prints, with just the
     * header, date and footer.
     */
    private static UIResponseEventMessage print(UIRequestEventMessage requestEventMessage, Store store, String type) throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        ArrayList<String> report = getAttendanceReport(store, type);
        
        try {
            print(store, report);
            // True signals that the printer accepted the lines.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
        } catch(Exception e){
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
                
        return responseEventMessage;        
    }
    
    /**
     * Lists every attendance record whose user is not disabled, each wrapped in the UI Attendance
     * form. The response is built while the lock is held, so the list is one consistent snapshot.
     */
    private static UIResponseEventMessage getAttendance(UIRequestEventMessage requestEventMessage, Store store) {
        UIResponseEventMessage responseEventMessage;        
        ArrayList<Mappable> attendance = new ArrayList<>();        
        synchronized (store.getAttendanceLock()) {
            for (Enumeration e = store.getAttendance(); e.hasMoreElements(); ) {
                Attendance item = (Attendance) e.nextElement();
                if (!item.getUser().isDisabled()) {
                    attendance.add(new com.selnoto.touchscreen.ui.Attendance(item));
                }
            }    
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, attendance);
        }
        return responseEventMessage;
    }
    
    /**
     * Keeps only the clocked-in records. Unlike getAttendance, records of disabled users are not
     * filtered out here.
     */
    private static UIResponseEventMessage getClockedInAttendance(UIRequestEventMessage requestEventMessage, Store store) {
        UIResponseEventMessage responseEventMessage;        
        ArrayList<Mappable> attendance = new ArrayList<>();
        synchronized (store.getAttendanceLock()) {
            for (Enumeration e = store.getAttendance(); e.hasMoreElements(); ) {
                Attendance at = (Attendance) e.nextElement();
                if (at.isClockedIn()) {
                    attendance.add(new com.selnoto.touchscreen.ui.Attendance(at));
                }
            }    
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, attendance);
        }
        return responseEventMessage;
    }
    
    /**
     * Applies edits from a UI Attendance sent by PUT. Changed start and end times are reconciled
     * and recorded with the editing user and terminal name, and tips and tip-out are copied when
     * they differ. A time-based tip pool's cash-in/out dates move with the attendance times. A
     * null body leaves the response null, and any exception becomes an error Status.
     */
    private static UIResponseEventMessage writeAttendance(UIRequestEventMessage requestEventMessage, Store store) {
        UIResponseEventMessage responseEventMessage = null;        
        com.selnoto.touchscreen.ui.Attendance uiAttendance = (com.selnoto.touchscreen.ui.Attendance)requestEventMessage.getMappable();
        try {
            
            if(uiAttendance != null){
                // The locks are taken in a fixed order, attendance first and then cash-in/out,
                // because both records may change together.
                synchronized (store.getAttendanceLock()) {
                    synchronized (store.getCashInOutLock()) {
                        // New records from the client are found by their remote id, existing ones
                        // by their local id. No null check follows, so a record that is not found
                        // makes the next dereferences throw, and the outer catch turns that into
                        // an error Status.
                        Attendance attendance = uiAttendance.isNew() 
                            ? (Attendance)store.getAttendance(uiAttendance.getRemoteId())
                            : (Attendance)store.getAttendance(uiAttendance.getId());

                        // The edit is attributed to the forced-by user when the request names one,
                        // and otherwise to the user signed in to this terminal.
                        User user = requestEventMessage.getForcedBy() == null ? Manager.getUser() : requestEventMessage.getForcedByUser(store);

                        CashInOut cashInOutTimeBasedTipPool = (CashInOut)store.getCashInOut(attendance);
                        boolean fireEvent = false;
                        boolean fireCashInOutEvent = false;

                        // Only a cash-in/out with a time-based tip pool follows the attendance
                        // times, so any other kind is dropped from the updates below.
                        if (cashInOutTimeBasedTipPool != null && (!cashInOutTimeBasedTipPool.hasTipPool() || !cashInOutTimeBasedTipPool.isTipPoolTimeBased())){
                            cashInOutTimeBasedTipPool = null;
                        }

                        // stored times are compared truncated to the minute
                        if(uiAttendance.getStartTime() != null && uiAttendance.getEndTime() != null && 
                                uiAttendance.getStartTime().getTime() != attendance.getFinalStart().getTime() - attendance.getFinalStart().getTime() % 60000L && attendance.getFinalEnd() != null && 
                                uiAttendance.getEndTime().getTime() != attendance.getFinalEnd().getTime() - attendance.getFinalEnd().getTime() % 60000L){
                            // Reached only when both times are sent, the record already has an
                            // end, and both differ from the stored minute, so both are set in one
                            // reconciled call. Otherwise the else branch checks each side
                            // separately. Example: a new start with an unchanged end updates only
                            // the start.
                            try {
                                attendance.setStartEndReconciled(uiAttendance.getStartTime(), user, Manager.getTerminal().getName(), uiAttendance.getEndTime(), user, Manager.getTerminal().getName());
                                if (cashInOutTimeBasedTipPool != null){
                                    cashInOutTimeBasedTipPool.setCashInDate(uiAttendance.getStartTime());
                                    cashInOutTimeBasedTipPool.setCashOutDate(uiAttendance.getEndTime());
                                    fireCashInOutEvent = true;
                                }
                                fireEvent = true;
                            } catch(Exception e) {
                                // The failure is logged and rethrown, so the outer catch reports
                                // it as an error Status.
                                Log.e(e);
                                throw e;
                            }
                        } else {
                            // Stored 12:03:41.500 truncates to 12:03:00.000, so a UI start of
                            // 12:03 is left alone while 12:04 triggers setStartReconciled.
                            if(uiAttendance.getStartTime() != null && uiAttendance.getStartTime().getTime() != attendance.getFinalStart().getTime() - attendance.getFinalStart().getTime() % 60000L){
                                try {
                                    attendance.setStartReconciled(uiAttendance.getStartTime(), user, Manager.getTerminal().getName());
                                    if (cashInOutTimeBasedTipPool != null){
                                        cashInOutTimeBasedTipPool.setCashInDate(uiAttendance.getStartTime());
                                        fireCashInOutEvent = true;
                                    }
                                    fireEvent = true;
                                } catch(Exception e) {
                                    Log.e(e);
                                    throw e;
                                }
                            }

                            // An end time is applied only to a record that already has an end, so
                            // an end sent for an open record is ignored.
                            if(uiAttendance.getEndTime() != null && attendance.getFinalEnd() != null && uiAttendance.getEndTime().getTime() != attendance.getFinalEnd().getTime() - attendance.getFinalEnd().getTime() % 60000L){
                                try {
                                    attendance.setEndReconciled(uiAttendance.getEndTime(), user, Manager.getTerminal().getName());
                                    if (cashInOutTimeBasedTipPool != null){
                                        cashInOutTimeBasedTipPool.setCashOutDate(uiAttendance.getEndTime());
                                        fireCashInOutEvent = true;
                                    }
                                    fireEvent = true;
                                } catch(Exception e) {
                                    Log.e(e);
                                    throw e;
                                }
                            }
                        }

                        // Tip changes need no time change. The terminal name is written as the
                        // end-reconciled note, so the edit is marked on the record.
                        if(attendance.getCashTips() != uiAttendance.getCashTips()){
                            attendance.setCashTips(uiAttendance.getCashTips());
                            attendance.setEndReconciledNote(Manager.getTerminal().getName());
                            fireEvent = true;
                        }

                        // Tip-out follows the same rule as cash tips: it is copied only when it
                        // differs, and the same note is set.
                        if(attendance.getTipOut() != uiAttendance.getTipOut()){
                            attendance.setTipOut(uiAttendance.getTipOut());
                            attendance.setEndReconciledNote(Manager.getTerminal().getName());
                            fireEvent = true;
                        }

                        // However many fields changed, the record is stamped and a single event is
                        // fired once after all changes.
                        if(fireEvent){
                            attendance.setLastUpdated();
                            Manager.getStoreManager().fireEvent(attendance);
                        }

                        // The tip pool's cash-in/out gets its own event, and only when one of its
                        // dates moved.
                        if (fireCashInOutEvent){
                            Manager.getStoreManager().fireEvent(cashInOutTimeBasedTipPool);
                        }
                        
                        // The reply is the full filtered list, the same one GET returns.
                        // getAttendance takes the attendance lock again, which Java monitors allow
                        // because this thread already holds it.
                        responseEventMessage = getAttendance(requestEventMessage, store); 
                    }
                }
            }
        } catch (Exception e) {
            // The message of any failure, including a missing record, is sent back in an error
            // Status instead of propagating.
            responseEventMessage =  Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    }
    
    /**
     * Builds the report as text lines. The type "all" lists every enabled user's record,
     * "clockedIn" lists only clocked-in ones and "breaks" lists users on a break. Any other type
     * gives only the header, the date line and the footer.
     */
    private static ArrayList<String> getAttendanceReport(Store store, String type){ 
        
        ArrayList<String> lines = new ArrayList<>();
        // The header date is the time the report is printed, not any attendance time.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");                
        int charsPerLine = Configuration.getReceiptPrinterCharsPerLine();
        
        lines.add("------ ATTENDANCE ------");
        
        if(type.equals("breaks")){
            lines.add("------   BREAK    ------");            
        }
        
        lines.add("");
        lines.add("DATE: " + formatter.format(new Date()));
        lines.add("");
        
        for(com.selnoto.Attendance attendance : store.getAttendanceVector()){
            // Records of disabled users are skipped for every report type.
            if(!attendance.getUser().isDisabled() && (type.equals("all")                     ||
                                                      type.equals("clockedIn") && attendance.isClockedIn()       ||
                                                      type.equals("breaks")    && attendance.isOnBreak())){

                // For breaks the time shown is the start of the current break, and otherwise it is
                // the attendance start. The leading space separates it from the name.
                String line = " " + (type.equals("breaks") ? Formatter.formatDate(attendance.getCurrentBreak().getFinalStart()) : (Formatter.formatDate(attendance.getFinalStart())));
                // rpad is given a width of charsPerLine minus the time part's length, so the time
                // ends at the line edge when the name is filled to that width. Example: 40
                // characters per line and a 9-character time part leave a 31-character name field.
                line = Formatter.rpad(attendance.getUser().getName(), ' ', charsPerLine - line.length()) + line;
                lines.add(line);
                
                // The "all" report adds a second line. A closed record shows total tips (cash plus
                // non-cash) with its end time, and an open record shows a blank line.
                if(type.equals("all")){
                
                    if(attendance.getFinalEnd() != null){
                        String tips = "  Tips: " + Formatter.formatAmount(attendance.getCashTips() + attendance.getNonCashTips());
                        String endDate = Formatter.formatDate(attendance.getFinalEnd());
                        lines.add(Formatter.rpad(tips, ' ', charsPerLine - endDate.length()) + endDate);
                    } else {
                        lines.add("");
                    }
                }
            }
        }
        
        lines.add("");
        lines.add("------ END ------");
        
        return lines;
    }
    
    /**
     * Opens a new printer connection from the configuration for each report and prints with the
     * configured width and trailing blank lines. The finally block always attempts to close it,
     * and a close failure is only logged, so it neither masks a print error nor fails a good
     * print.
     */
    private static void print(Store store, ArrayList<String> lines) throws Exception {
                        
        PrinterConnection conn = new PrinterConnection();
        try {
            conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());            
            Receipt.print(conn.getPrinter(), conn.getOutputStream(), store, lines, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
            
        } finally {
            try { 
                conn.close(); 
            } catch (Exception e) { 
                Log.e(e); 
            }
        }        
    }    
    
    /**
     * A known employee gets their Attendance, which may itself be null when no record exists. An
     * unknown employee gets a response with no payload rather than the UNAUTHORIZED Status used
     * elsewhere.
     */
    private static UIResponseEventMessage getAttendanceByEmployeeNumber(UIRequestEventMessage requestEventMessage, Store store, String employeeNumber) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = store.getUserByEmployeeNumber(employeeNumber);
        if(user != null){
            synchronized (store.getAttendanceLock()) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, (Attendance)store.getAttendance(user));    
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        }
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage getAttendanceByUserId(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // The id is the last URL segment, so ".../17" gives 17. A trailing slash leaves an empty
        // string and throws NumberFormatException.
        long userId = Long.parseLong(requestEventMessage.getUrl().substring(requestEventMessage.getUrl().lastIndexOf("/") + 1));
        User user = store.getUser(userId);
        // As with the employee-number lookup, an unknown id returns an empty response, not an
        // error Status.
        if(user != null){
            synchronized (store.getAttendanceLock()) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, (Attendance)store.getAttendance(user));    
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        }
        return responseEventMessage;
    }
}
