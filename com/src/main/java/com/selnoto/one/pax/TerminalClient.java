/*
 * Drives a payment terminal over TCP through the PosLink library. Each operation builds a new
 * PosLink from the configured PaymentTerminal, fills one payment, batch, report or manage request,
 * calls ProcessTrans, and turns the outcome into a Status or into fields on the Payment. Most
 * payment calls first run checkSAFMode, which compares the SAF mode wanted by the online flag with
 * a static per-terminal cache and sends a change only when they differ. Batch close uploads stored
 * payments, compares terminal totals and, on a mismatch, pages through detail records to void,
 * adjust or drop each one before closing.
 */
package com.selnoto.one.pax;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Image;
import com.codename1.ui.util.Resources;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.db.MappableList;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Storage;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.XmlUtils;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.zipme.ZipEntry;
import net.sf.zipme.ZipOutputStream;

import org.xml.sax.SAXParseException;


/**
 * Each instance serves one PaymentTerminal (the inherited paymentTerminal field) and reads its ip,
 * port, id, debug flag and string parameters on every request. The parameters used here are SAF,
 * SHIFT4, RETAIL, FIX_BATCH, PROMPT_FOR_TIP, FORCE_DUPLICATES and CHECK_TRANSACTIONS. Each is read
 * with Boolean.parseBoolean, so only a case-insensitive "true" switches it on and a missing value
 * counts as off.
 */
public class TerminalClient extends TerminalClientAdapter {

    public static final int TRANSACTION_SUCCESSED = 100;
    public static final int TRANSACTION_FAILURE = 101;
    public static final int TRANSACTION_TIMEOOUT = 102;
    public static final int TRANSACTION_STATUS = 103;

    /**
     * Holds the last SAF mode the terminal accepted, keyed by terminal id. Because it is static,
     * every TerminalClient for the same terminal id shares it. It is written only after a
     * SETSAFPARAMETERS request comes back with an OK transport result, so a failed attempt leaves
     * the old value and the next call tries again.
     */
    private static final Map<Long, String> safMode = new HashMap<>();

    /**
     * Chooses the mode string passed to checkSAFMode before each terminal operation: "3" while
     * true and "1" while false. It starts true and changes only through setOnline.
     */
    private boolean online = true;
    
    /**
     * Native form of the app home path. It serves as PosLink's appDataFolder and as the folder for
     * zipped bitmaps, which are addressed as path + filename + ".zip" with no separator added, so
     * the value has to end in whatever separator the file system needs.
     */
    private String path;

    /**
     * Sets up logging only; no terminal traffic happens until a later call.
     */
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();          
        // setLogLevel is called again before many of the requests below, so a later change to the
        // terminal's debug flag is picked up there without building a new client.
        setLogLevel();
        
        // The home path is converted with Storage.getNativePath before it reaches LogSetting and
        // PosLink, so both the library's log output and its data folder use the same directory.
        path = Storage.getNativePath(fileSystemStorage.getAppHomePath());
        Log.p("LogSetting.setOutputPath: " + path);  
        LogSetting.setOutputPath(path);        
    }

    /**
     * Debug terminals get DEBUG-level PosLink logging and all others get ERROR-level. LogSetting
     * is changed through static calls, so the level applies to every PosLink in the process, not
     * just this terminal.
     */
    private void setLogLevel() {
        if(paymentTerminal.isDebug()) {
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        } else {
            LogSetting.setLevel(LogSetting.LOGLEVEL.ERROR);
        }        
    }
    
    /**
     * Builds new TCP settings aimed at the terminal's IP and port on every call, so changes to the
     * terminal record apply on the next request. The timeout is passed as the string "-1"
     * unchanged. The port is converted with toString, so a null port throws NullPointerException
     * here before anything is sent.
     */
    private CommSetting getCommSettings(PaymentTerminal paymentTerminal){
        CommSetting commSettings = new CommSetting();
        commSettings.setTimeOut("-1");
        commSettings.setType("TCP");
        commSettings.setDestIP(paymentTerminal.getIp());
        commSettings.setDestPort(paymentTerminal.getPort().toString());
        return commSettings;
    }

    /**
     * Opens no connection with the terminal: each PosLink request below carries its own settings,
     * so there is no session state to set up.
     */
    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Like startSession, it does nothing and always reports success.
     */
    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Throws on every call; nothing in this class opens a batch explicitly.
     */
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Files one detail-report record into the lookup tables that closeBatch reconciles against. It
     * adds RefNum and ECRRefNum in both directions, the approved amount, any tip from ExtData, a
     * tender type and, for void records, the RefNum. The maps are plain TreeMap puts, so a later
     * record with the same key overwrites an earlier one.
     */
    private void getPaymentDetails(ReportResponse response, TreeMap<String, String> refsByEcrRefs, TreeMap<String, String> EcrRefsByRef, TreeMap<String, Long> totalsByRef, TreeMap<String, Long> tipsByRef, TreeMap<String, String> tenderTypeByRef, TreeSet<String> voidedRefs) throws Exception {
        String edcType = response.EDCType;
        refsByEcrRefs.put(response.ECRRefNum, response.RefNum);
        EcrRefsByRef.put(response.RefNum, response.ECRRefNum);
        // ApprovedAmount is parsed as a long. An empty or non-numeric value throws
        // NumberFormatException, which propagates out of closeBatch because nothing here catches
        // it.
        totalsByRef.put(response.RefNum, Long.parseLong(response.ApprovedAmount));
        if(response.ExtData != null && !response.ExtData.isEmpty()) {
            // ExtData is a sequence of XML elements with no single root. It is therefore wrapped
            // in a <PAX> root behind an XML declaration before parsing, and XmlUtils.getValue then
            // looks up elements by name. The same wrapping is used everywhere ExtData or
            // TransTotal is read.
            Element root = new XMLParser().parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + response.ExtData + "</PAX>").getBytes("UTF-8"))));
            String tipAmount = XmlUtils.getValue(root, "TipAmount");
            if(tipAmount != null && !tipAmount.isEmpty()) {
                tipsByRef.put(response.RefNum, Long.parseLong(tipAmount));
            }
            // When the record's EDCType is null or the catch-all "ALL" that the report was
            // requested with, the EDCType from ExtData is used instead. Whatever ends up here is
            // what cancel and adjust later pass to ParseTenderType.
            if(edcType == null || edcType.equals("ALL")) {
                edcType = XmlUtils.getValue(root, "EDCType");
            }
        }
        // A RefNum with no usable tender type gets no entry, so a later reconciliation void or
        // adjust for it passes null as the tender type.
        if(edcType != null && !edcType.isEmpty()) {
            tenderTypeByRef.put(response.RefNum, edcType);
        }
        // Debug-only dump of each record; the same details are logged unconditionally by the
        // row-formatting logDetails used for the batch report.
        if(paymentTerminal.isDebug()) {
            Log.p(paymentTerminal.getName() + " PAX DETAIL: ");
            Log.p(paymentTerminal.getName() + " RefNum:          " + response.RefNum);
            Log.p(paymentTerminal.getName() + " ECRRefNum:       " + response.ECRRefNum);
            Log.p(paymentTerminal.getName() + " PaymentType:     " + response.PaymentType);
            Log.p(paymentTerminal.getName() + " OrigPaymentType: " + response.OrigPaymentType);
            Log.p(paymentTerminal.getName() + " AuthCode:        " + response.AuthCode);
            Log.p(paymentTerminal.getName() + " ApprovedAmount:  " + response.ApprovedAmount);
            Log.p(paymentTerminal.getName() + " TipAmount:       " + tipsByRef.get(response.RefNum));
            Log.p(paymentTerminal.getName() + " ExtData:         " + response.ExtData);
            Log.p(paymentTerminal.getName() + " EDCType:         " + tenderTypeByRef.get(response.RefNum));
        }
        // The check uses contains, not equals, so any PaymentType with VOID in it counts.
        // closeBatch uses voidedRefs to avoid voiding a record that is itself a void. A null
        // PaymentType would throw NullPointerException here.
        if(response.PaymentType.contains("VOID")) {
            // Add the referece no. of a VOID or VOID POST AUTH transation to voidRefs
            voidedRefs.add(response.RefNum);
        }
    }
    
    /**
     * Closes the terminal batch for payments keyed by terminal RefNum. It sets the SAF mode,
     * uploads stored payments and compares totals; a match closes at once. Otherwise each detail
     * record is reconciled against a clone of the map, and the batch closes only if every cloned
     * entry was accounted for and a second totals check agrees. The caller's map never loses
     * entries, but payment objects can change through uploadSAF.
     */
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        // Configure for SAF upload
        Status status = checkSAFMode(online ? "3" : "1");
        
        // Statistics
        int issues = 0;
        // issues counts every void or adjust attempted during reconciliation, whether or not it
        // succeeded. voided and adjusted count only the successes, and all three go to
        // reportIssues.
        int voided = 0;
        int adjusted = 0;
        
        if(status.isSuccess()) {
            // Upload SAF payments
            Status safStatus = checkSAF(payments);
            // safStatus is kept apart because status is replaced by later steps; its payload, the
            // list of SAF payments, is copied onto the final status at the end.
            status = safStatus;

            if(status.isSuccess()) {
                // Close the batch if the terminal totals match Selnoto, otherwise try to reconcile
                // the terminal's transactions with the Selnoto payments first.
                ReportRequest reportRequest = new ReportRequest();
                // Reapplies the debug level before the report, void, adjust and close requests
                // that follow.
                setLogLevel();
                // checkTotals returns false both on a real mismatch and on any communication or
                // report failure, so a failed totals query also leads into reconciliation.
                if(checkTotals(payments)) {
                    // Regular close; forceCloseBatch is the only caller that passes true.
                    status = closeBatch(false);
                } else {
                    // FIX_BATCH controls only the voids below: terminal records with no matching
                    // payment, and records whose payment is void. The tip-difference adjust
                    // further down runs whether or not this flag is on.
                    boolean fixBatch = Boolean.parseBoolean(paymentTerminal.getParam("FIX_BATCH"));
                    // Shallow clone. An entry is removed each time a terminal record accounts for
                    // it, so whatever remains at the end is a payment no terminal record matched.
                    // The cast is unchecked because TreeMap.clone returns Object.
                    TreeMap<String, Payment> p = (TreeMap<String, Payment>) payments.clone();
                    // These tables are filled by getPaymentDetails. All are keyed by terminal
                    // RefNum except refsByEcrRefs, which maps an ECRRefNum to the RefNum of the
                    // last record loaded with it.
                    TreeMap<String, String> refsByEcrRefs = new TreeMap<>();
                    TreeMap<String, String> EcrRefsByRef = new TreeMap<>();
                    TreeMap<String, Long> totalsByRef = new TreeMap<>();
                    TreeMap<String, Long> tipsByRef = new TreeMap<>();
                    TreeMap<String, String> tenderTypeByRef = new TreeMap<>();
                    TreeSet<String> voidedRefs = new TreeSet<>();
                    
                    // A single PosLink and ReportRequest are used for the whole paging sequence;
                    // only RecordNum changes between requests.
                    PosLink posLink = new PosLink();
                    posLink.SetCommSetting(getCommSettings(paymentTerminal));        
                    posLink.appDataFolder = path;
                    posLink.ReportRequest = reportRequest;        
                    // Detail report across every EDC type with no RefNum or ECRRefNum filter set.
                    // The first response carries one record plus TotalRecord, and the loop below
                    // fetches the rest one at a time.
                    reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
                    reportRequest.EDCType = reportRequest.ParseEDCType("ALL");            
                    // ptr.Code reports whether the exchange itself worked; the terminal's own
                    // answer is in response.ResultCode.
                    ProcessTransResult ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                        ReportResponse response = posLink.ReportResponse;
                        // Only "000000" counts as a good report. "100023" with text "NOT FOUND" is
                        // handled further down as a report with no records.
                        if(response.ResultCode.equals("000000")) {
                            // TotalRecord is parsed as an int, and totalRetrieved starts at 1
                            // because this response already holds one record. With TotalRecord
                            // "3", for example, the loop asks for two more records.
                            int totalRecords = Integer.parseInt(response.TotalRecord);
                            int totalRetrieved = 1;

                            // Load PAX payment details 
                            boolean process = true;
                            // The first record has to be loaded before paging, because the loop
                            // reads RecordNumber from the previous response.
                            getPaymentDetails(response, refsByEcrRefs, EcrRefsByRef, totalsByRef, tipsByRef, tenderTypeByRef, voidedRefs);
                             while(process && totalRetrieved < totalRecords) { 
                                // The next index comes from the last response's RecordNumber plus
                                // one, not from totalRetrieved. After RecordNumber "0", for
                                // example, it asks for "1".
                                reportRequest.RecordNum = Integer.toString(Integer.parseInt(response.RecordNumber) + 1);
                                ptr = posLink.ProcessTrans();
                                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                                    // The paged response's ResultCode is not checked; its fields
                                    // go straight into the tables.
                                    response = posLink.ReportResponse;
                                    // Load PAX payment details 
                                    getPaymentDetails(response, refsByEcrRefs, EcrRefsByRef, totalsByRef, tipsByRef, tenderTypeByRef, voidedRefs);
                                    totalRetrieved++;
                                } else {
                                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                                        Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                                        Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                                    } else {
                                        Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                                        Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                                    }      
                                    // A failed page stops paging and skips the comparison. The
                                    // error status set here then blocks the final close.
                                    process = false;
                                    status.setError(true);
                                    // Only the transport message and code are kept; records
                                    // already loaded are discarded with the local tables.
                                    status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                                }
                            }

                             // Comparison runs only after every record was fetched.
                             if(process) {
                                // Compare Selnoto againstr PAX payments
                               for(String refNum : refsByEcrRefs.values()) {
                                   // One RefNum is compared per distinct ECRRefNum, because
                                   // refsByEcrRefs keeps only the last RefNum loaded for each. If
                                   // several terminal records share an ECRRefNum, for example a
                                   // sale and its void, only the last one loaded is examined here.
                                   Payment payment = p.get(refNum);
                                   if(paymentTerminal.isDebug()) {
                                       Log.p(paymentTerminal.getName() + " Total: " + totalsByRef.get(refNum) + " (RefNum: " + refNum + ")");   
                                   }
                                   // A terminal record whose RefNum has no payment in the clone:
                                   // either the app never recorded it, or an earlier step already
                                   // removed it.
                                   if(payment == null) {
                                       // Payment exists on PAX but not in Selnoto
                                       if(fixBatch && !voidedRefs.contains(refNum)) {
                                           // The void is built from terminal data alone: the
                                           // record's tender type, its RefNum and its ECRRefNum.
                                           Status cancelStatus = cancel(tenderTypeByRef.get(refNum), refNum, EcrRefsByRef.get(refNum));
                                           // Counted as an issue before the outcome is known, so
                                           // failed voids still show up in the summary.
                                           issues++;
                                           if(cancelStatus.isSuccess()) {
                                               p.remove(refNum);
                                               voided++;
                                           } else {
                                               // Only the first failure's message is kept; later
                                               // failures keep reconciling and counting but leave
                                               // the message alone.
                                               if(status.isSuccess()) {
                                                    status.setError(true);
                                                    status.setMessage(cancelStatus.getMessage());
                                               }
                                           }
                                       } else {
                                           // Without FIX_BATCH, or when the record is already a
                                           // void, nothing is sent. Removing a key that is absent
                                           // from p changes nothing.
                                           p.remove(refNum);
                                       }
                                   } else {
                                       // A payment found by RefNum must also lead back to the same
                                       // RefNum through its own ECRRefNum, the last 16 characters
                                       // of its remote id. Otherwise it is reported as a mismatch
                                       // and left in p.
                                       if(refNum.equals(refsByEcrRefs.get(getECRRefNum(payment)))) {
                                           // The payment is void in the app. A terminal record
                                           // that is not yet a void is voided when FIX_BATCH is
                                           // on; otherwise the pair is taken as settled.
                                           if(payment.isVoid()) {
                                                // Void transaction on PAX if batch fix is on
                                               if(fixBatch && !voidedRefs.contains(refNum)) {
                                                    // Same void request and failure handling as for a
                                                    // terminal record with no payment above.
                                                    Status cancelStatus = cancel(tenderTypeByRef.get(refNum), refNum, EcrRefsByRef.get(refNum));
                                                    issues++;
                                                    if(cancelStatus.isSuccess()) {
                                                        p.remove(refNum);
                                                        voided++;
                                                    } else {
                                                       if(status.isSuccess()) {
                                                            status.setError(true);
                                                            status.setMessage(cancelStatus.getMessage());
                                                       }
                                                    }
                                                } else {
                                                    // A void payment whose record is already a void, or
                                                    // any void payment when FIX_BATCH is off, counts as
                                                    // matched.
                                                    p.remove(refNum);
                                                }
                                            } else if(Math.abs(payment.getTotal() + payment.getChange()) == totalsByRef.get(refNum)) {
                                                // Match
                                                p.remove(refNum);
                                            } else if(tipsByRef.get(refNum) != null && Math.abs(payment.getTip() + payment.getGratuity()) != tipsByRef.get(refNum) && Math.abs(payment.getTotal() + payment.getChange() - payment.getTip() - payment.getGratuity()) + tipsByRef.get(refNum) == totalsByRef.get(refNum)) {
                                                // Adjust, assume difference is tip
                                                Status adjustStatus = adjust(tenderTypeByRef.get(refNum), refNum, EcrRefsByRef.get(refNum), payment.getTip() + payment.getGratuity());
                                                // Worked case for the adjust branch. Payment total
                                                // 1200, change 0, tip 200; terminal total 1100,
                                                // terminal tip 100. Then 1200 ≠ 1100 and 200 ≠ 100,
                                                // while 1200 − 200 + 100 = 1100 equals the terminal
                                                // total, so the record's tip is adjusted to 200.
                                                // Math.abs makes a negative payment total compare by
                                                // size against the terminal amounts.
                                                issues++;
                                                if(adjustStatus.isSuccess()) {
                                                    p.remove(refNum);
                                                    adjusted++;
                                                } else {
                                                   if(status.isSuccess()) {
                                                        status.setError(true);
                                                        status.setMessage(adjustStatus.getMessage());
                                                   }
                                                }
                                            } else {
                                                // Unable to reconcile the difference in totals
                                                if(paymentTerminal.isDebug()) {
                                                    // No branch fit: the amounts differ by more than a
                                                    // tip change, or the terminal record carries no
                                                    // TipAmount at all.
                                                    Log.p(paymentTerminal.getName() + " PAX Total: " + totalsByRef.get(refNum));                                                
                                                }
                                                // The entry stays in p, so even if this message were
                                                // absent the final p.isEmpty check would also fail.
                                                if(status.isSuccess()) {
                                                    status.setError(true);
                                                    status.setMessage("Totals do not match. Unable to recover.");
                                                }
                                            }
                                        } else {
                                            // Do not match! Something is not right.
                                            if(status.isSuccess()) {
                                                // The ECRRefNum in this message is recomputed from
                                                // the payment's remote id, not taken from the
                                                // terminal record.
                                                status.setError(true);
                                                status.setMessage("Payment not found (ECR Num: " + getECRRefNum(payment) + " mismatch). Unable to recover.");
                                            }
                                        }
                                   }
                               }
                            }
                             
                             // Reached end of payments and no errors. Check total again to close.
                             if(status.isSuccess()) {
                                // Closes only when the clone is empty and a second
                                // LOCALTOTALREPORT, taken after the voids and adjustments above,
                                // now agrees. A payment that no terminal record matched stays in p
                                // and turns this into an error even when every terminal record
                                // itself reconciled.
                                if(p.isEmpty() && checkTotals(payments)) {
                                    // Terminal totals match Selnoto totals close the batch on PAX
                                    status = closeBatch(false);
                                } else {
                                    // Replaces any earlier message, but this branch is reached
                                    // only while status is still successful, so no earlier error
                                    // message is lost.
                                    status.setError(true);
                                    status.setMessage("Totals do not match. Unable to recover.");
                                }
                            } 
                        } else {
                            // Treated as a report with no records: status stays successful, yet no
                            // close request is sent even though the totals check failed.
                            if(response.ResultCode.equals("100023") && response.ResultTxt.equals("NOT FOUND")) {
                                // No detail Records
                            } else {
                                // Any other terminal result is reported with its text and code,
                                // and the batch stays open.
                                status.setError(true);
                                status.setMessage(response.ResultTxt + " (Code: " + response.ResultCode + ")");
                            }
                        }
                    } else {
                        // Technical error
                        if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }                
                        // A failed first detail request leaves the batch open with the transport
                        // message.
                        status.setError(true);
                        status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                    }
                }
            }

            // The SAF payment list from checkSAF is attached whatever the reconciliation outcome,
            // as long as the SAF mode was set.
            status.setStatus(safStatus.getStatus());
        }
        
        // The summary is added whenever any repair was attempted, including when closing failed.
        if(issues != 0) {
            reportIssues(status, issues, voided, adjusted);
        }
        
        return status;
    }
    
    /**
     * Appends repair counts to whatever message the status already has. With issues 3, voided 1
     * and adjusted 0, it writes the issues, voided, adjusted and fixed lines with values 3, 1, 0
     * and 1. With voided and adjusted both 0, only the issues line appears. The error flag is
     * never changed here.
     */
    private void reportIssues(Status status, int issues, int voided, int adjusted) {
        if(issues != 0) {
            StringBuilder sb = new StringBuilder();
            // An existing message stays on top, separated from the counts by a blank line.
            if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                sb.append(status.getMessage()).append("\n\n");
            }
            // The padding inside the labels lines up the counts in a fixed-width column.
            sb.append("PAX Transaction Issues:            ").append(issues).append("\n");
            if(voided != 0) {
                sb.append("Transactions Voided By Selnoto:      ").append(voided).append("\n");
            }
            // The adjusted line appears whenever voided or adjusted is nonzero, so an adjusted
            // count of 0 can be printed next to a nonzero voided count.
            if(voided != 0 || adjusted != 0) {
                sb.append("Transactions Adjusted By Selnoto:    ").append(adjusted).append("\n");
            }
            if(voided != 0 || adjusted != 0) {
                sb.append("Total Transactions Fixed By Selnoto: ").append((voided + adjusted)).append("\n");
            }
            // Replaces the message with the combined text; nothing else on the status changes.
            status.setMessage(sb.toString());            
        }        
    }

    /**
     * Closes without comparing totals. It uploads stored payments, deletes the SAF failure file if
     * the upload reported an error, then sends FORCEBATCHCLOSE and falls back to a regular
     * BATCHCLOSE if that fails. As in closeBatch, the SAF payment list is attached to the result.
     */
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        // Uses the same mode selection as every payment call, so the force close runs in the SAF
        // mode set by the online flag.
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            Status safStatus = checkSAF(payments);
            // The upload's own error is not returned. The new status is replaced only by the
            // delete result, so a failed upload followed by a successful delete still goes on to
            // close.
            status = new Status();
            // Delete failed SAF transactions
            if(safStatus.isError()) {
                // With the SAF parameter off, this returns success without contacting the
                // terminal. It is only reached when checkSAF reported an error, which needs SAF on
                // anyway.
                status = deleteSAFFailedTransactions();
            }
            if(status.isSuccess()) {
                // Force close the batch on PAX
                status = closeBatch(true);
                // Any error from the forced close, transport or terminal, triggers one regular
                // close; its status is what gets returned.
                if(status.isError()) {
                    // Fall back to a regular batch close
                    status = closeBatch(false);
                }
            }
            // Attached even when both close attempts failed.
            status.setStatus(safStatus.getStatus());
        }
        
        return status;
    }

    /**
     * Sends one batch-close request: FORCEBATCHCLOSE when force is true, BATCHCLOSE otherwise.
     * "000000" and the pair "100023"/"NOT FOUND" both leave the status successful. Any other
     * terminal result puts the terminal's ResultTxt in the message, and a transport failure puts
     * in ptr.Msg and the code.
     */
    public Status closeBatch(boolean force) throws Exception {
        Status status = new Status();
        
        BatchRequest batchRequest = new BatchRequest();
        PosLink posLink = new PosLink();
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.BatchRequest = batchRequest;        
        // The debug log lines below rebuild the same name from force, so the log shows which close
        // was attempted.
        batchRequest.TransType = batchRequest.ParseTransType(force ? "FORCEBATCHCLOSE" : "BATCHCLOSE");
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            BatchResponse response = posLink.BatchResponse;
            
            if(paymentTerminal.isDebug()) {
                Log.p(paymentTerminal.getName() + " PAX " + (force ? "FORCEBATCHCLOSE" : "BATCHCLOSE") + ": ");
                Log.p(paymentTerminal.getName() + " ResultCode: " + response.ResultCode);
                Log.p(paymentTerminal.getName() + " ResultTxt:  " + response.ResultTxt);
            }
            
            // The else-if below is the negation of (code "100023" AND text "NOT FOUND"). Code
            // "100023" with any other text, or text "NOT FOUND" with any other code, is therefore
            // still an error; only the exact pair falls through to the silent branch.
            if(response.ResultCode.equals("000000")) {
                // Successful
            } else if(!response.ResultCode.equals("100023") || !response.ResultTxt.equals("NOT FOUND")) {
                // The terminal error text goes into the message without the result code, unlike
                // the transport-failure message.
                if(paymentTerminal.isDebug()) {
                    Log.p(paymentTerminal.getName() + " PAX " + (force ? "FORCEBATCHCLOSE" : "BATCHCLOSE") + " ERROR.");
                }
                status.setError(true);
                status.setMessage(response.ResultTxt);
            } else {
                // No transactions
            }
        } else {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }                
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    }


    /**
     * Clears the terminal's record of SAF transactions that could not be uploaded, so a later
     * forced close is not held up by them.
     */
    public Status deleteSAFFailedTransactions() throws Exception {
        Status status = new Status();
        
        // With SAF off, nothing is sent and an empty successful Status is returned.
        if(Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {     
            BatchRequest batchRequest = new BatchRequest();
            PosLink posLink = new PosLink();
            setLogLevel();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.BatchRequest = batchRequest;        
            // Uses the batch request type with SAFIndicator "1", while uploadSAF sends "2".
            batchRequest.TransType = batchRequest.ParseTransType("DELETESAFFILE");
            batchRequest.SAFIndicator = "1";
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                BatchResponse response = posLink.BatchResponse;

                if(paymentTerminal.isDebug()) {
                    Log.p(paymentTerminal.getName() + " PAX " + "DELETESAFFILE" + ": ");
                    Log.p(paymentTerminal.getName() + " ResultCode: " + response.ResultCode);
                    Log.p(paymentTerminal.getName() + " ResultTxt:  " + response.ResultTxt);
                }

                // Stricter than closeBatch: every result except "000000" is an error here,
                // including "100023"/"NOT FOUND".
                if(response.ResultCode.equals("000000")) {
                    // Successful
                } else {
                    if(paymentTerminal.isDebug()) {
                        Log.p(paymentTerminal.getName() + " PAX " + "DELETESAFFILE" + " ERROR.");
                    }
                    status.setError(true);
                    status.setMessage(response.ResultTxt);    
                }
            } else {
                // Technical error
                if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                }                
                status.setError(true);
                status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
            }
        }

        return status;
    }
    
    /**
     * Fetches LOCALTOTALREPORT for every EDC type and compares count and net amount per tender
     * with the app's payments: credit, debit and gift, but not check. It returns false on any
     * transport failure or any result other than "000000", so callers cannot tell a failed query
     * from a real mismatch.
     */
    private boolean checkTotals(TreeMap<String, Payment> payments) throws Exception {
        boolean totalsMatch = false;
        
        // Compare Selnoto totals with PAX terminal totals
        ReportRequest reportRequest = new ReportRequest();
        PosLink posLink = new PosLink();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;        
        // The request has no RefNum, ECRRefNum or RecordNum, so the whole local batch is totalled.
        reportRequest.TransType = reportRequest.ParseTransType("LOCALTOTALREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");      
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            ReportResponse response = posLink.ReportResponse;
            // A result other than "000000" falls through with totalsMatch still false and logs
            // nothing.
            if(response.ResultCode.equals("000000")) {
                // The totals come back as XML fragments in TransTotal and are wrapped in a <PAX>
                // root the same way as ExtData.
                Element root = new XMLParser().parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + response.TransTotal + "</PAX>").getBytes("UTF-8"))));

                // Each getValue returns null for a missing element, and the null checks below skip
                // those, so a tender the terminal omits counts as zero.
                String creditSaleCount = XmlUtils.getValue(root, "CreditSaleCount");
                String creditSaleAmount = XmlUtils.getValue(root, "CreditSaleAmount");
                String creditPostAuthCount = XmlUtils.getValue(root, "CreditPostAuthCount");
                String creditPostAuthAmount = XmlUtils.getValue(root, "CreditPostAuthAmount");
                String creditForcedCount = XmlUtils.getValue(root, "CreditForcedCount");
                String creditForcedAmount = XmlUtils.getValue(root, "CreditForcedAmount");
                String creditReturnCount = XmlUtils.getValue(root, "CreditReturnCount");
                String creditReturnAmount = XmlUtils.getValue(root, "CreditReturnAmount");

                String debitSaleCount = XmlUtils.getValue(root, "DebitSaleCount");
                String debitSaleAmount = XmlUtils.getValue(root, "DebitSaleAmount");
                String debitReturnCount = XmlUtils.getValue(root, "DebitReturnCount");
                String debitReturnAmount = XmlUtils.getValue(root, "DebitReturnAmount");

                String giftSaleCount = XmlUtils.getValue(root, "GiftSaleCount");
                String giftSaleAmount = XmlUtils.getValue(root, "GiftSaleAmount");
                String giftPostAuthCount = XmlUtils.getValue(root, "GiftPostAuthCount");
                String giftPostAuthAmount = XmlUtils.getValue(root, "GiftPostAuthAmount");
                String giftForcedCount = XmlUtils.getValue(root, "GiftForcedCount");
                String giftForcedAmount = XmlUtils.getValue(root, "GiftForcedAmount");
                String giftReturnCount = XmlUtils.getValue(root, "GiftReturnCount");
                String giftReturnAmount = XmlUtils.getValue(root, "GiftReturnAmount");
                
                if(paymentTerminal.isDebug()) {
                    Log.p("creditSaleCount:      " + creditSaleCount);
                    Log.p("creditSaleAmount:     " + creditSaleAmount);
                    Log.p("creditPostAuthCount:  " + creditPostAuthCount);
                    Log.p("creditPostAuthAmount: " + creditPostAuthAmount);
                    Log.p("creditForcedCount:    " + creditForcedCount);
                    Log.p("creditForcedAmount:   " + creditForcedAmount);
                    Log.p("creditReturnCount:    " + creditReturnCount);
                    Log.p("creditReturnAmount:   " + creditReturnAmount);
                    Log.p("debitSaleCount:       " + debitSaleCount);
                    Log.p("debitSaleAmount:      " + debitSaleAmount);
                    Log.p("debitReturnCount:     " + debitReturnCount);
                    Log.p("debitReturnCount:     " + debitReturnCount);
                    Log.p("giftSaleCount:        " + giftSaleCount);
                    Log.p("giftSaleAmount:       " + giftSaleAmount);
                    Log.p("giftPostAuthCount:    " + giftPostAuthCount);
                    Log.p("giftPostAuthAmount:   " + giftPostAuthAmount);
                    Log.p("giftForcedCount:      " + giftForcedCount);
                    Log.p("giftForcedAmount:     " + giftForcedAmount);
                    Log.p("giftReturnCount:      " + giftReturnCount);
                    Log.p("giftReturnAmount:     " + giftReturnAmount);
                }
                
                // Counts add up every category, returns included. Amounts add sales, post-auths
                // and forced entries and subtract returns. For example, five credit sales
                // totalling 10000 and one return of 2000 give creditCount 6 and creditAmount 8000.
                int creditCount = 0;
                long creditAmount = 0;
                int debitCount = 0;
                long debitAmount = 0;
                int giftCount = 0;
                long giftAmount = 0;
                // Counts use Integer.parseInt and amounts use Long.parseLong; a present but
                // non-numeric value throws out of checkTotals and therefore out of closeBatch.
                if(creditSaleCount != null) {
                    creditCount += Integer.parseInt(creditSaleCount);
                }
                if(creditPostAuthCount != null) {
                    creditCount += Integer.parseInt(creditPostAuthCount);
                }
                if(creditForcedCount != null) {
                    creditCount += Integer.parseInt(creditForcedCount);
                }
                if(creditReturnCount != null) {
                    creditCount += Integer.parseInt(creditReturnCount);
                }
                if(creditSaleAmount != null) {
                    creditAmount += Long.parseLong(creditSaleAmount);
                }
                if(creditPostAuthAmount != null) {
                    creditAmount += Long.parseLong(creditPostAuthAmount);
                }
                if(creditForcedAmount != null) {
                    creditAmount += Long.parseLong(creditForcedAmount);
                }
                // The subtraction here, and for debit and gift, is the only place where a category
                // lowers a total.
                if(creditReturnAmount != null) {
                    creditAmount -= Long.parseLong(creditReturnAmount);
                }

                if(debitSaleCount != null) {
                    debitCount += Integer.parseInt(debitSaleCount);
                }
                if(debitReturnCount != null) {
                    debitCount += Integer.parseInt(debitReturnCount);
                }
                if(debitSaleAmount != null) {
                    debitAmount += Long.parseLong(debitSaleAmount);
                }
                if(debitReturnAmount != null) {
                    debitAmount -= Long.parseLong(debitReturnAmount);
                }

                if(giftSaleCount != null) {
                    giftCount += Integer.parseInt(giftSaleCount);
                }
                if(giftPostAuthCount != null) {
                    giftCount += Integer.parseInt(giftPostAuthCount);
                }
                if(giftForcedCount != null) {
                    giftCount += Integer.parseInt(giftForcedCount);
                }
                if(giftReturnCount != null) {
                    giftCount += Integer.parseInt(giftReturnCount);
                }
                if(giftSaleAmount != null) {
                    giftAmount += Long.parseLong(giftSaleAmount);
                }
                if(giftPostAuthAmount != null) {
                    giftAmount += Long.parseLong(giftPostAuthAmount);
                }
                if(giftForcedAmount != null) {
                    giftAmount += Long.parseLong(giftForcedAmount);
                }
                if(giftReturnAmount != null) {
                    giftAmount -= Long.parseLong(giftReturnAmount);
                }
                
                // All three tenders have to match, and the && stops at the first one that does
                // not, so later tenders are neither compared nor logged.
                if(isCountAmountMatch(payments, Payment.PAYMENT_CREDIT, creditCount, creditAmount) && isCountAmountMatch(payments, Payment.PAYMENT_DEBIT, debitCount, debitAmount) && isCountAmountMatch(payments, Payment.PAYMENT_GIFT, giftCount, giftAmount)) {
                    totalsMatch = true;
                }
            }
        } else {
            // Transport failures are only logged here; the method still returns false rather than
            // throwing.
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p("Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                Log.p("Transaction Error! " + ptr.Msg);
            }                                        
        }
        
        return totalsMatch;
    }

    /**
     * Counts payments of exactly the given type that are not void, and sums total + change for
     * each. For example, two credit payments of 1000 and 500 with no change, plus one voided
     * credit payment, give c = 2 and a = 1500. Because the type must be equal,
     * PAYMENT_CREDIT_AUTH_ONLY payments are not counted under PAYMENT_CREDIT.
     */
    private boolean isCountAmountMatch(TreeMap<String, Payment> payments, int type, int count, long amount) {
        int c = 0;
        long a = 0;
        for(Payment payment : payments.values()) {
            // Void payments are left out because a voided sale is expected to be missing from the
            // terminal's net totals.
            if(payment.getType() == type && !payment.isVoid()) {
                c++;
                // total + change is the same sum closeBatch compares against each record's
                // ApprovedAmount.
                a += (payment.getTotal() + payment.getChange());
            }
        }
        if(paymentTerminal.isDebug()) {
            Log.p("type:         " + type);
            Log.p("count:        " + count);
            Log.p("calc. count:  " + c);
            Log.p("amount:       " + amount);
            Log.p("calc. amount: " + a);
            Log.p("MATCH:        " + (count == c && amount == a));
        }
        
        // Both the count and the amount must be equal; a matching amount spread over a different
        // number of payments still fails.
        return count == c && amount == a;
    }

    /**
     * Sends ACTIVATE for the payment's subtotal, with the tender from its type and its ECRRefNum.
     * The same skeleton is used by addBalance, deactivate, getBalance and transferBalance: set the
     * SAF mode, send one PaymentRequest, and set response code "0" on "000000".
     */
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        // If the SAF mode cannot be set, no request is sent and the SAF status message goes onto
        // the payment.
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            payRequest.TransType = payRequest.ParseTransType("ACTIVATE");
            // Amount is the subtotal only; surcharge and change are not part of this request.
            payRequest.Amount = Long.toString(payment.getSubTotal());
            payRequest.ECRRefNum = getECRRefNum(payment); 
            // With SHIFT4 on, the ECR reference is also sent as the invoice number, the same as in
            // the other requests that carry an ECRRefNum.
            if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                payRequest.InvNum = payRequest.ECRRefNum;
            }
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                // A terminal approval only sets the response code; no reference number or approval
                // code is stored for this request.
                if(response.ResultCode.equals("000000")) {
                    payment.setResponseCode("0");
                    approved = true;
                } else {
                    // A terminal result of "0" is stored as "1", so "0" on the payment only ever
                    // comes from the success branch above.
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                // On transport failure, the string form of ptr.Code becomes the response code,
                // with the same "0"-to-"1" rule, and ptr.Msg becomes the message.
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }   
        } else {
            // Only the message is set in this branch; the response code keeps whatever value it
            // had before.
            payment.setResponseMsg(status.getMessage());
        }
        
        return approved;
    }

    /**
     * Sends RELOAD for the payment's subtotal and, on approval, stores the remaining balance the
     * terminal reports.
     */
    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            // The only other call that sends both an amount and an ECRRefNum besides activate.
            payRequest.TransType = payRequest.ParseTransType("RELOAD");
            payRequest.Amount = Long.toString(payment.getSubTotal());
            payRequest.ECRRefNum = getECRRefNum(payment); 
            if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                payRequest.InvNum = payRequest.ECRRefNum;
            }
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    payment.setResponseCode("0");
                    // When the terminal returns no RemainingBalance, the balance is set to the
                    // subtotal just loaded.
                    payment.setBalance(response.RemainingBalance == null ? payment.getSubTotal() : Long.parseLong(response.RemainingBalance));
                    approved = true;
                } else {
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }  
        } else {
            payment.setResponseMsg(status.getMessage());
        }
        
        return approved;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            // On approval only the response code changes; the payment's balance is not reset.
            payRequest.TransType = payRequest.ParseTransType("DEACTIVATE");
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    payment.setResponseCode("0");
                    approved = true;
                } else {
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }               
        } else {
            payment.setResponseMsg(status.getMessage());
        }

        return approved;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            payRequest.TransType = payRequest.ParseTransType("INQUIRY");
            // A fixed ECRRefNum "1" is sent instead of the payment's own, so this inquiry is never
            // tied to the payment's remote id.
            payRequest.ECRRefNum = "1";
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    payment.setResponseCode("0");
                    // There is no null check here, unlike addBalance: a successful response
                    // without RemainingBalance makes Long.parseLong throw NumberFormatException
                    // out of getBalance.
                    payment.setBalance(Long.parseLong(response.RemainingBalance));
                    approved = true;
                } else {
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }         
        } else {
            payment.setResponseMsg(status.getMessage());
        }

        return approved;
    }

    @Override
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            // The payment itself carries the card involved; no second card or target is set on the
            // request.
            payRequest.TransType = payRequest.ParseTransType("REPLACE");
            payRequest.ECRRefNum = getECRRefNum(payment); 
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    payment.setResponseCode("0");
                    payment.setBalance(Long.parseLong(response.RemainingBalance));
                    approved = true;
                } else {
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }  
        } else {
            payment.setResponseMsg(status.getMessage());
        }
        
        return approved;
    }
    
    /**
     * Shared by sale, authorize and force. It sends FORCEAUTH when force is set, otherwise SALE
     * when capture is set, otherwise AUTH. After a "000000" result, checkTransaction may re-read
     * the record before anything is applied. Card details, balance, signature, ExtData extras and
     * finally the approved amount are then written to the payment.
     */
    public boolean authorizeCapture(Store store, Terminal terminal, Payment payment, Contact contact, boolean capture, boolean force) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            // Gift payments are never prompted for a tip, whatever PROMPT_FOR_TIP says.
            boolean promptForTip = Boolean.parseBoolean(paymentTerminal.getParam("PROMPT_FOR_TIP")) && payment.getType() != Payment.PAYMENT_GIFT;
            // Retail mode suppresses both TipAmt and the tip prompt.
            boolean retail = Boolean.parseBoolean(paymentTerminal.getParam("RETAIL"));
            
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            setLogLevel();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            // force takes precedence: force with capture false still sends FORCEAUTH.
            payRequest.TransType = payRequest.ParseTransType(force ? "FORCEAUTH" : (capture ? "SALE" : "AUTH"));
            // Amount sent is subtotal + surcharge + change; for example 1000 + 30 + 0 gives
            // "1030". The tip goes separately in TipAmt.
            payRequest.Amount = Long.toString(payment.getSubTotal() + payment.getSurcharge() + payment.getChange());
            
            // With SHIFT4 on, the payment's TAX value is passed through as the tax amount string
            // when the payment has one.
            if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) && payment.getValue("TAX") != null) {
                payRequest.TaxAmt = payment.getValue("TAX");
            }

            // Only SALE and FORCEAUTH carry a tip, and not in retail mode; an AUTH goes out
            // without one. adjust's POSTAUTH branch is where an auth-only payment's tip is sent.
            if(!retail && (force || capture)) {
                payRequest.TipAmt = Long.toString(payment.getTip() + payment.getGratuity());
            }
            // The payment's ECRRefNum ties this terminal transaction to the payment;
            // checkTransaction, getRecord and closeBatch all match on it later.
            payRequest.ECRRefNum = getECRRefNum(payment); 
            // ExtData is always set to a string here, even if empty, so the appends below never
            // hit null. refund has to check for null itself.
            payRequest.ExtData = (promptForTip && !retail && (force || capture)) ? "<TipRequest>1</TipRequest>" : "";
            // FORCE_DUPLICATES adds the <Force>T</Force> element to ExtData whenever the parameter
            // is on.
            if(Boolean.parseBoolean(paymentTerminal.getParam("FORCE_DUPLICATES"))) {
                payRequest.ExtData += "<Force>T</Force>";
            }
            // With SHIFT4 on, the ECR reference is also sent as the invoice number, and the
            // terminal id goes along as ClerkID.
            if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                payRequest.InvNum = payRequest.ECRRefNum;
                payRequest.ClerkID = Long.toString(paymentTerminal.getId());
            }
            // Signature capture is requested only when the inherited supportsSignatureCapture
            // allows it and the tender is neither debit nor gift; credit, auth-only and check
            // still qualify.
            if(supportsSignatureCapture() && payment.getType() != Payment.PAYMENT_DEBIT && payment.getType() != Payment.PAYMENT_GIFT) {
                payRequest.ExtData += "<SignatureCapture>1</SignatureCapture>";
                payRequest.ExtData += "<GetSign>1</GetSign>";
            }
            if(paymentTerminal.isDebug()) {
                Log.p("**** PAX REQUEST (authorizeCapture): ");
                Log.p("TenderType: " + payRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                Log.p("TransType:  " + payRequest.TransType + " (" + (force ? "FORCEAUTH" : (capture ? "SALE" : "AUTH")) + ")");
                Log.p("Amount:     " + payRequest.Amount);
                Log.p("TaxAmt:     " + payRequest.TaxAmt);
                Log.p("TipAmt:     " + payRequest.TipAmt);
                Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
                Log.p("ExtData:    " + payRequest.ExtData);
            }
            // The request blocks until the terminal answers or the comm timeout passes.
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    // checkTransaction confirms the terminal holds a record with both this RefNum
                    // and this ECRRefNum. If the check fails, the terminal approved but the
                    // payment gets response code "1" and the check's message, and none of the
                    // response fields below are applied.
                    status = checkTransaction(response.RefNum, getECRRefNum(payment));
                    if(status.isSuccess()) {
                        // The approved amount is parsed before any field is set, so a bad value
                        // throws without leaving a half-updated payment.
                        long approvedAmount = Long.parseLong(response.ApprovedAmount);
                        if(paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (authorizeCapture): ");
                            Log.p("RefNum:            " + response.RefNum);
                            Log.p("AuthCode:          " + response.AuthCode);
                            Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                            Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                            Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                            Log.p("RemainingBalance:  " + response.RemainingBalance);
                            Log.p("ExtData:           " + response.ExtData);
                        }
                        // Reference number, approval and masked account number are copied from the
                        // response without null checks, unlike card type and balance.
                        payment.setResponseCode("0");
                        payment.setReferenceNumber(response.RefNum);
                        payment.setApproval(response.AuthCode);
                        // BogusAccountNum is stored as the payment's number as received.
                        payment.setNumber(response.BogusAccountNum);
                        if(response.CardType != null) {
                            payment.setCardType(getCardType(response.CardType));
                        }
                        // An empty RemainingBalance is skipped here, so credit responses without a
                        // balance leave the payment's balance untouched.
                        if(response.RemainingBalance != null && !response.RemainingBalance.isEmpty()) {
                            payment.setBalance(Long.parseLong(response.RemainingBalance));
                        }

                        // The inline signature is decoded by the inherited getSignature. A
                        // decoding failure is logged and ignored, so the approval still stands
                        // without a signature.
                        if(response.SignData != null && !response.SignData.isEmpty()) {
                            try {
                                payment.setCaptured(TerminalClientAdapter.getSignature(response.SignData));
                                payment.setMimeType("image/png");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        // Name on card, cash back amount, entry mode, signature status and EMV data
                        if(response.ExtData != null && !response.ExtData.isEmpty()) {
                            // Extra transaction data comes back in ExtData as XML fragments,
                            // wrapped in a <PAX> root before parsing.
                            Element root = new XMLParser().parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + response.ExtData + "</PAX>").getBytes("UTF-8"))));
                            String name = XmlUtils.getValue(root, "PLNameOnCard");
                            String cashBackAmount = XmlUtils.getValue(root, "CashBackAmount");
                            String entryMode = XmlUtils.getValue(root, "PLEntryMode");
                            String signStatusNum = XmlUtils.getValue(root, "SignStatusNum");
                            String aid = XmlUtils.getValue(root, "AID");
                            String tc = XmlUtils.getValue(root, "TC");
                            String appLab = XmlUtils.getValue(root, "APPLAB");
                            if(name != null && !name.isEmpty()) {
                                payment.setName(name);
                            }
                            if(cashBackAmount != null && !cashBackAmount.isEmpty()) {
                                // Cash back is added to the existing change; for example, change 0
                                // with CashBackAmount "2000" leaves change at 2000, which then
                                // counts in total + change comparisons.
                                payment.setChange(payment.getChange() + Long.parseLong(cashBackAmount));
                            }
                            if(entryMode != null && !entryMode.isEmpty()) {
                                payment.setCardEntryMode(getCardEntryMode(entryMode));
                            }
                            // A separate GETSIGNATURE request is made only when no signature came
                            // inline and SignStatusNum is "1", "5" or "6".
                            if((response.SignData == null || response.SignData.isEmpty()) && signStatusNum != null && (signStatusNum.equals("1") || signStatusNum.equals("5") || signStatusNum.equals("6"))) {
                                getSignature(payment);
                            }
                            if(aid != null && !aid.isEmpty()) {
                                // The EMV values are stored under the keys emvAid, emvTc and
                                // emvApplab, and only when present and non-empty.
                                payment.setValue("emvAid", aid);
                            }
                            if(tc != null && !tc.isEmpty()) {
                                payment.setValue("emvTc", tc);
                            }
                            if(appLab != null && !appLab.isEmpty()) {
                                payment.setValue("emvApplab", appLab);
                            }
                        }
                        // Apply the approved amount to the payment
                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        // approved becomes true only on this path; every other outcome leaves it
                        // false and explains why through the response code and message.
                        approved = true;
                    } else {
                        // This "1" marks an approval that failed the record check, as opposed to
                        // the terminal's own result codes.
                        payment.setResponseCode("1");   // err
                        payment.setResponseMsg(status.getMessage());                        
                    }
                } else {
                    // Declines keep the terminal's result code, with "0" mapped to "1" as
                    // elsewhere, and a message joined from the response by getReponseMessage.
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                    payment.setResponseMsg(getReponseMessage(response));
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                // Transport failures get the same "0"-to-"1" code mapping and carry ptr.Msg as the
                // message.
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            }   
        } else {
            // SAF mode failure sends no request and sets only the message on the payment.
            payment.setResponseMsg(status.getMessage());
        }
        
        return approved;
    }

    /**
     * Capture without force: TransType SALE.
     */
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, true, false);
    }

    /**
     * Neither capture nor force: TransType AUTH, with no tip and no tip prompt.
     */
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, false, false);
    }

    /**
     * Sends RETURN for the payment's total + change, not subtotal + surcharge + change as
     * authorizeCapture does, and never sends a tip. On approval it applies the same record check,
     * card details, signature and ExtData handling as authorizeCapture, but without the EMV
     * fields.
     */
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            PaymentRequest payRequest = new PaymentRequest();
            PosLink posLink = new PosLink();
            setLogLevel();
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.PaymentRequest = payRequest;        
            payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
            payRequest.TransType = payRequest.ParseTransType("RETURN");
            // total + change is the same sum isCountAmountMatch adds up for each payment.
            payRequest.Amount = Long.toString(payment.getTotal() + payment.getChange());
            payRequest.ECRRefNum = getECRRefNum(payment); 
            // ExtData is set only when FORCE_DUPLICATES is on; otherwise it keeps whatever
            // PaymentRequest gives it, hence the null check below.
            if(Boolean.parseBoolean(paymentTerminal.getParam("FORCE_DUPLICATES"))) {
                payRequest.ExtData = "<Force>T</Force>";
            }
            if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                payRequest.InvNum = payRequest.ECRRefNum;
                payRequest.ClerkID = Long.toString(paymentTerminal.getId());
            }

            // Same rule as in authorizeCapture: no signature request for debit or gift.
            if(supportsSignatureCapture()  && payment.getType() != Payment.PAYMENT_DEBIT && payment.getType() != Payment.PAYMENT_GIFT) {
                // Makes the appends below start from an empty string when FORCE_DUPLICATES left
                // ExtData unset.
                if(payRequest.ExtData == null) {
                    payRequest.ExtData = "";
                }
                payRequest.ExtData += "<SignatureCapture>1</SignatureCapture>";
                payRequest.ExtData += "<GetSign>1</GetSign>";
            }
            
            if(paymentTerminal.isDebug()) {
                Log.p("**** PAX REQUEST (refund): ");
                Log.p("TenderType: " + payRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                Log.p("TransType:  " + payRequest.TransType);
                Log.p("Amount:     " + payRequest.Amount);
                Log.p("TipAmt:     " + payRequest.TipAmt);
                Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
                Log.p("ExtData:    " + payRequest.ExtData);
            }
            ProcessTransResult ptr = posLink.ProcessTrans();
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                PaymentResponse response = posLink.PaymentResponse;
                if(response.ResultCode.equals("000000")) {
                    // The same record check as in authorizeCapture, governed by
                    // CHECK_TRANSACTIONS.
                    status = checkTransaction(response.RefNum, getECRRefNum(payment));
                    if(status.isSuccess()) {
                        long approvedAmount = Long.parseLong(response.ApprovedAmount);
                        if(paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (refund): ");
                            Log.p("RefNum:            " + response.RefNum);
                            Log.p("AuthCode:          " + response.AuthCode);
                            Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                            Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                            Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                            Log.p("RemainingBalance:  " + response.RemainingBalance);
                            Log.p("ExtData:           " + response.ExtData);
                        }
                        payment.setResponseCode("0");
                        payment.setReferenceNumber(response.RefNum);
                        payment.setApproval(response.AuthCode);
                        payment.setNumber(response.BogusAccountNum);
                        if(response.CardType != null) {
                            payment.setCardType(getCardType(response.CardType));
                        }
                        if(response.RemainingBalance != null && !response.RemainingBalance.isEmpty()) {
                            payment.setBalance(Long.parseLong(response.RemainingBalance));
                        }
                        if(response.SignData != null && !response.SignData.isEmpty()) {
                            try {
                                payment.setCaptured(TerminalClientAdapter.getSignature(response.SignData));
                                payment.setMimeType("image/png");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        // Name on card, cash back amount, entry mode and signature status
                        if(response.ExtData != null && !response.ExtData.isEmpty()) {
                            Element root = new XMLParser().parse(new InputStreamReader(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><PAX>" + response.ExtData + "</PAX>").getBytes("UTF-8"))));
                            String name = XmlUtils.getValue(root, "PLNameOnCard");
                            String cashBackAmount = XmlUtils.getValue(root, "CashBackAmount");
                            String entryMode = XmlUtils.getValue(root, "PLEntryMode");
                            String signStatusNum = XmlUtils.getValue(root, "SignStatusNum");
                            if(name != null && !name.isEmpty()) {
                                payment.setName(name);
                            }
                            if(cashBackAmount != null && !cashBackAmount.isEmpty()) {
                                payment.setChange(payment.getChange() + Long.parseLong(cashBackAmount));
                            }
                            if(entryMode != null && !entryMode.isEmpty()) {
                                payment.setCardEntryMode(getCardEntryMode(entryMode));
                            }                    
                            // Same fallback as in authorizeCapture: a separate GETSIGNATURE only
                            // when none came inline and the status number allows it.
                            if((response.SignData == null || response.SignData.isEmpty()) && signStatusNum != null && (signStatusNum.equals("1") || signStatusNum.equals("5") || signStatusNum.equals("6"))) {
                                getSignature(payment);
                            }
                        }
                        // Apply the approved amount to the payment
                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        // The approved amount is applied only after all response fields, as in
                        // authorizeCapture.
                        approved = true;
                    } else {
                        payment.setResponseCode("1");   // err
                        payment.setResponseMsg(status.getMessage());                        
                    }
                } else {
                    payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);        
                    payment.setResponseMsg(getReponseMessage(response));      
                }
            } else {
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                    Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                    Log.p("Transaction TimeOut! " + ptr.Msg);
                } else {
                    Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                    Log.p("Transaction Error! " + ptr.Msg);
                }                                        
                payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                payment.setResponseMsg(ptr.Msg);
            } 
        } else {
            payment.setResponseMsg(status.getMessage());
        }

        return approved;
    }

    /**
     * capture and force both set, so TransType is FORCEAUTH and the tip rules for capture apply.
     */
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, true, true);
    }

    /**
     * Voids the payment's terminal transaction. A record matching its reference number and
     * ECRRefNum must exist first; otherwise the payment gets "NOT FOUND" and no void is sent. The
     * lookup throws on transport failure, so this method can throw before any void request.
     */
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            // getRecord searches by RefNum and then requires the ECRRefNum to match, so a
            // reference number reused under another ECRRefNum is not voided.
            if(getRecord(payment.getReferenceNumber(), getECRRefNum(payment)) != null) {  
                PaymentRequest payRequest = new PaymentRequest();
                PosLink posLink = new PosLink();
                setLogLevel();
                posLink.SetCommSetting(getCommSettings(paymentTerminal));        
                posLink.appDataFolder = path;
                posLink.PaymentRequest = payRequest;        
                payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
                // No amount is sent; the original transaction is identified by OrigRefNum.
                payRequest.TransType = payRequest.ParseTransType("VOID");
                // The payment's current reference number points at the transaction being voided.
                payRequest.OrigRefNum = payment.getReferenceNumber();
                payRequest.ECRRefNum = getECRRefNum(payment); 
                if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                    payRequest.InvNum = payRequest.ECRRefNum;
                }

                if(paymentTerminal.isDebug()) {
                    Log.p("**** PAX REQUEST (cancel): ");
                    Log.p("TenderType: " + payRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                    Log.p("TransType:  " + payRequest.TransType);
                    Log.p("OrigRefNum: " + payRequest.OrigRefNum);
                    Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
                }
                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                    PaymentResponse response = posLink.PaymentResponse;
                    
                    // On approval, the void's own RefNum replaces the payment's reference number,
                    // and the approval code is replaced only when a non-empty one came back.
                    if(response.ResultCode.equals("000000")) {
                        // The void's approved amount goes through applyApprovedAmount like any
                        // other approval.
                        long approvedAmount = Long.parseLong(response.ApprovedAmount);
                        if(paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (cancel): ");
                            Log.p("RefNum:            " + response.RefNum);
                            Log.p("AuthCode:          " + response.AuthCode);
                            Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                            Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                            Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                            Log.p("RemainingBalance:  " + response.RemainingBalance);
                            Log.p("ExtData:           " + response.ExtData);
                        }
                        payment.setResponseCode("0");
                        // After this, the payment refers to the void transaction, not the original
                        // one.
                        payment.setReferenceNumber(response.RefNum);
                        if(response.AuthCode != null && !response.AuthCode.isEmpty()) {
                            payment.setApproval(response.AuthCode);
                        }
                        // Apply the approved amount to the payment
                        Payment.applyApprovedAmount(store, payment, approvedAmount);
                        approved = true;
                    } else {
                        payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);
                        payment.setResponseMsg(getReponseMessage(response));
                    }
                } else {
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                        Log.p("Transaction Error! " + ptr.Msg);
                    }                                        
                    payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                    payment.setResponseMsg(ptr.Msg);
                }
                // When the void itself was not approved, the terminal is asked for any record with
                // this ECRRefNum whose type starts with "VOID". If one exists, the payment counts
                // as voided. Its reference number, approval and amounts are left as they were, and
                // only the code and message are reset.
                if(!approved) {
                    // Treat the payment as voided if the terminal has a VOID record for its ECRRefNum
                    if(getRecord(getECRRefNum(payment), "VOID", true) != null) {
                        // A successful fallback clears any decline or transport message set above.
                        payment.setResponseCode("0");
                        payment.setResponseMsg("");
                        approved = true;
                    }           
                }
            } else {
                // This "1" and "NOT FOUND" mark a payment with no matching terminal record, with
                // no void attempted.
                payment.setResponseCode("1");   // err
                payment.setResponseMsg("NOT FOUND");
            }
        } else {
            payment.setResponseMsg(status.getMessage());
        }
        
        return approved;
    }

    /**
     * Void driven only by terminal data, used during batch reconciliation. It needs no Payment and
     * doesn't touch the SAF mode. Any failure is turned into success if a VOID-prefixed record
     * exists for the ECRRefNum, so repeating the call for a record already voided also succeeds.
     * That lookup throws on transport failure.
     */
    public Status cancel(String tenderType, String refNum, String ECRRefNum) throws Exception {
        Status status = new Status();
        PaymentRequest payRequest = new PaymentRequest();
        PosLink posLink = new PosLink();
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.PaymentRequest = payRequest;        
        // tenderType comes from the detail report, either the record's EDCType or the one found in
        // ExtData, and is passed to ParseTenderType unchanged.
        payRequest.TenderType = payRequest.ParseTenderType(tenderType);
        payRequest.TransType = payRequest.ParseTransType("VOID");
        payRequest.OrigRefNum = refNum;
        payRequest.ECRRefNum = ECRRefNum; 
        
        if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
            payRequest.InvNum = payRequest.ECRRefNum;
        }
        
        if(paymentTerminal.isDebug()) {
            Log.p("**** PAX REQUEST (cancel(String tenderType, String refNum, String ECRRefNum)): ");
            Log.p("TenderType: " + payRequest.TenderType);
            Log.p("TransType:  " + payRequest.TransType);
            Log.p("OrigRefNum: " + payRequest.OrigRefNum);
            Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
        }
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            PaymentResponse response = posLink.PaymentResponse;
            
            if(paymentTerminal.isDebug()) {
                Log.p("**** PAX RESPONSE (cancel(String tenderType, String refNum, String ECRRefNum)): ");
                Log.p("RefNum:            " + response.RefNum);
                Log.p("AuthCode:          " + response.AuthCode);
                Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                Log.p("RemainingBalance:  " + response.RemainingBalance);
                Log.p("ExtData:           " + response.ExtData);
            }
            // Only the result code matters on success; no amounts or reference numbers are
            // returned to the caller.
            if(!response.ResultCode.equals("000000")) {
                status.setError(true);
                status.setMessage(getReponseMessage(response));
            }
        } else {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p("Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                Log.p("Transaction Error! " + ptr.Msg);
            }                
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        // Treat as success if the terminal already has a VOID record for this ECRRefNum
        if(status.isError() && getRecord(ECRRefNum, "VOID", true) != null) {
            // The fallback clears the message to null, whereas the Payment-based cancel sets an
            // empty string.
            status.setError(false);
            status.setMessage(null);
        }
        
        // The returned status says nothing about whether success came from the void itself or from
        // the fallback lookup.
        return status;
    }
    
    /**
     * Changes an existing terminal transaction to new amounts. Auth-only payments either get an
     * INCREMENTALAUTH, when SHIFT4 and the payment's INCREMENTAL_AUTH value are both true, or a
     * POSTAUTH. Every other type gets an ADJUST carrying only the tip. The payment's amount fields
     * change only after a "000000" result, and a POSTAUTH record found afterwards can still count
     * as approval.
     */
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean approved = false;
        Status status = checkSAFMode(online ? "3" : "1");
        if(status.isSuccess()) {
            // As in cancel, the transaction has to be found by reference number and ECRRefNum
            // before anything is sent.
            if(getRecord(payment.getReferenceNumber(), getECRRefNum(payment)) != null) {           
                PaymentRequest payRequest = new PaymentRequest();
                PosLink posLink = new PosLink();
                setLogLevel();
                posLink.SetCommSetting(getCommSettings(paymentTerminal));        
                posLink.appDataFolder = path;
                posLink.PaymentRequest = payRequest;        
                payRequest.TenderType = payRequest.ParseTenderType(getPaymentType(payment.getType()));
                // Only auth-only payments can change their base amount here; all other types can
                // change only the tip.
                if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    // Both flags are read as booleans, so a missing INCREMENTAL_AUTH value means
                    // POSTAUTH.
                    if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) && Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                        payRequest.TransType = payRequest.ParseTransType("INCREMENTALAUTH");
                        // An incremental auth sends only the increase over the current total. For
                        // example, subTotal 5000, surcharge 0 and change 0 against a current total
                        // of 4000 send "1000".
                        payRequest.Amount = Long.toString(subTotal + surcharge + change - payment.getTotal());
                    } else {
                        payRequest.TransType = payRequest.ParseTransType("POSTAUTH");
                        // POSTAUTH sends the full new amount, subtotal + surcharge + change, with
                        // the tip separate in TipAmt.
                        payRequest.Amount = Long.toString(subTotal + surcharge + change);
                        // Retail mode sends no tip, matching authorizeCapture.
                        if(!Boolean.parseBoolean(paymentTerminal.getParam("RETAIL"))) {
                            payRequest.TipAmt = Long.toString(tip + gratuity);
                        }
                        if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                            payRequest.ClerkID = Long.toString(paymentTerminal.getId());
                        }

                    }
                } else {
                    // ADJUST changes only the tip on the terminal.
                    payRequest.TransType = payRequest.ParseTransType("ADJUST");
                    // Amount here is tip + gratuity; for example tip 300 and gratuity 0 send
                    // "300". A new subtotal, surcharge or change is not sent, although it is still
                    // written to the payment on success.
                    payRequest.Amount = Long.toString(tip + gratuity);
                }
                // Every variant names the transaction being changed through the payment's current
                // reference number.
                payRequest.OrigRefNum = payment.getReferenceNumber();
                payRequest.ECRRefNum = getECRRefNum(payment); 
                if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
                    payRequest.InvNum = payRequest.ECRRefNum;
                }

                if(paymentTerminal.isDebug()) {
                    Log.p("**** PAX REQUEST (adjust): ");
                    if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) && Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                            Log.p("Inc Auth:   true");                                
                    }
                    Log.p("TenderType: " + payRequest.TenderType + " (" + getPaymentType(payment.getType()) + ")");
                    Log.p("TransType:  " + payRequest.TransType);
                    Log.p("Amount:     " + payRequest.Amount);
                    Log.p("TipAmt:     " + payRequest.TipAmt);
                    Log.p("OrigRefNum: " + payRequest.OrigRefNum);
                    Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
                    Log.p("ExtData:    " + payRequest.ExtData);
                }
                
                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                    PaymentResponse response = posLink.PaymentResponse;
                    // On "000000" the payment takes on every new amount passed in, whatever kind
                    // of request was sent.
                    if(response.ResultCode.equals("000000")) {
                        long approvedAmount = Long.parseLong(response.ApprovedAmount);
                        if(paymentTerminal.isDebug()) {
                            Log.p("**** PAX RESPONSE (adjust): ");
                            Log.p("RefNum:            " + response.RefNum);
                            Log.p("AuthCode:          " + response.AuthCode);
                            Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                            Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                            Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                            Log.p("RemainingBalance:  " + response.RemainingBalance);
                            Log.p("ExtData:           " + response.ExtData);
                        }
                        payment.setResponseCode("0");
                        // An incremental auth keeps the original reference number, while POSTAUTH
                        // and ADJUST take the RefNum from the response.
                        if(!Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4")) || !Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH")))
                            payment.setReferenceNumber(response.RefNum);
                        if(response.AuthCode != null && !response.AuthCode.isEmpty())
                            payment.setApproval(response.AuthCode);
                        // The amounts are set before applyApprovedAmount runs, so that step sees
                        // the new figures.
                        payment.setSubTotal(subTotal);
                        payment.setSurcharge(surcharge);
                        payment.setChange(change);
                        payment.setGratuity(gratuity);
                        payment.setTip(tip);
                        // Apply the approved amount to the payment
                        com.selnoto.touchscreen.Payment.applyApprovedAmount(store, payment, approvedAmount);
                        approved = true;
                    } else {
                        payment.setResponseCode(response.ResultCode.equals("0") ? "1" : response.ResultCode);        
                        payment.setResponseMsg(getReponseMessage(response));
                    }
                } else {
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                        Log.p("Transaction Error! " + ptr.Msg);
                    }                                        
                    payment.setResponseCode((String.valueOf(ptr.Code).equals("0") ? "1" : String.valueOf(ptr.Code)));
                    payment.setResponseMsg(ptr.Msg);
                }
                // Fallback for auth-only payments only: an exact "POSTAUTH" record with this
                // ECRRefNum counts as approval. Its RefNum, AuthCode and ApprovedAmount are then
                // used, but the amounts passed into adjust are not written to the payment on this
                // path.
                if(!approved) {
                    // Treat the payment as approved if the terminal has a POSTAUTH record for its ECRRefNum
                    if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                        // isPaymentTypePrefix is false, so only a PaymentType exactly equal to
                        // "POSTAUTH" matches.
                        ReportResponse record = getRecord(getECRRefNum(payment), "POSTAUTH", false);
                        if(record != null) {
                            payment.setResponseCode("0");
                            payment.setResponseMsg("");
                            // Taken from the terminal record, because the response that would
                            // normally carry these values was not successful.
                            payment.setReferenceNumber(record.RefNum);
                            payment.setApproval(record.AuthCode);
                            Payment.applyApprovedAmount(store, payment, Long.parseLong(record.ApprovedAmount));
                            approved = true;                        
                        }
                    }
                }                
            } else {
                // Same "NOT FOUND" marker as cancel when the transaction can't be located.
                payment.setResponseCode("1");   // err
                payment.setResponseMsg("NOT FOUND");
            }
        } else {
            payment.setResponseMsg(status.getMessage());
        }

        return approved;
    }

    /**
     * Tip adjustment driven by terminal data, used by closeBatch. It sends ADJUST with the tip as
     * Amount and reports only success or failure. Unlike cancel(String, String, String), there is
     * no fallback lookup, so a failed adjust stays failed.
     */
    public Status adjust(String tenderType, String refNum, String ECRRefNum, long tip) throws Exception {
        Status status = new Status();
        PaymentRequest payRequest = new PaymentRequest();
        PosLink posLink = new PosLink();
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.PaymentRequest = payRequest;        
        payRequest.TenderType = payRequest.ParseTenderType(tenderType);
        payRequest.TransType = payRequest.ParseTransType("ADJUST");
        // The tip passed in is the full new tip, not a difference; closeBatch passes the payment's
        // tip + gratuity.
        payRequest.Amount = Long.toString(tip);
        payRequest.OrigRefNum = refNum;
        payRequest.ECRRefNum = ECRRefNum; 
        if(Boolean.parseBoolean(paymentTerminal.getParam("SHIFT4"))) {
            payRequest.InvNum = payRequest.ECRRefNum;
        }
        
        if(paymentTerminal.isDebug()) {
            Log.p("**** PAX REQUEST (adjust(String tenderType, String refNum, String ECRRefNum, long tip)): ");
            Log.p("TenderType: " + payRequest.TenderType);
            Log.p("TransType:  " + payRequest.TransType);
            Log.p("OrigRefNum: " + payRequest.OrigRefNum);
            Log.p("ECRRefNum:  " + payRequest.ECRRefNum);
            Log.p("Amount:     " + payRequest.Amount);
        }
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            PaymentResponse response = posLink.PaymentResponse;
            // The response body is only logged; a success leaves the status untouched.
            if(response.ResultCode.equals("000000")) {
                if(paymentTerminal.isDebug()) {
                    Log.p("**** PAX RESPONSE (adjust(String tenderType, String refNum, String ECRRefNum, long tip)): ");
                    Log.p("RefNum:            " + response.RefNum);
                    Log.p("AuthCode:          " + response.AuthCode);
                    Log.p("BogusAccountNum:   " + response.BogusAccountNum);
                    Log.p("CardType:          " + response.CardType + " (" + (response.CardType == null ? "" : String.valueOf(getCardType(response.CardType))) + ")");
                    Log.p("ApprovedAmount:    " + response.ApprovedAmount);
                    Log.p("RemainingBalance:  " + response.RemainingBalance);
                    Log.p("ExtData:           " + response.ExtData);
                }
            } else {
                status.setError(true);
                status.setMessage(getReponseMessage(response));
            }
        } else {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p("Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                Log.p("Transaction Error! " + ptr.Msg);
            }                
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    } 
    
    /**
     * Asks the terminal to reboot. True only means the exchange completed with an OK transport
     * result; the terminal's ResultCode is not checked.
     */
    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        boolean reset = false;
        ManageRequest manageRequest = new ManageRequest();  
        PosLink posLink = new PosLink();
        manageRequest.TransType = manageRequest.ParseTransType("REBOOT");
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        ProcessTransResult ptr = posLink.ProcessTrans();
        // Nothing beyond the transport result decides the return value.
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            reset = true;
        }
        
        return reset;
    }

    /**
     * Line items go through the public displayLineItem(String, boolean, ...) and
     * removeLineItem(String, ...) methods instead, which take display strings rather than order
     * objects.
     */
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * The working image path is the public two-argument displayBitmap(String, byte[]).
     */
    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    
    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    
    /**
     * Writes the bitmap as a single entry named filename + ".r" inside path + filename + ".zip",
     * replacing any earlier file of that name. Failures are logged and swallowed, so uploadBitmap
     * still sends whatever file is at that path.
     */
    private void zipBitmap(byte[] bitmap, String filename) {
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            // Both streams are closed by try-with-resources, ZipOutputStream first because
            // resources close in reverse order.
            try (OutputStream outputStream = fileSystemStorage.openOutputStream(path + filename + ".zip"); ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
                // The entry name inside the archive has a ".r" suffix, while the archive itself is
                // named after the same filename.
                ZipEntry entry = new ZipEntry(filename + ".r");
                zipOutputStream.putNextEntry(entry);
                zipOutputStream.write(bitmap);
                // finish writes the zip's closing records while the stream is still open; closing
                // then flushes them to storage.
                zipOutputStream.finish();
            }
        } catch (Exception e) {
            // Swallowing the error means a missing or partial archive only shows up as an upload
            // failure.
            Log.e(e);
        }
    }

    /**
     * Zips the bitmap under path and sends it with UPDATERESOURCE, titled with the given title.
     * Only transport failures count as errors; the terminal's ResultCode is not checked.
     */
    public Status uploadBitmap(byte[] bitmap, String title, String filename) throws Exception {
        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();  
        PosLink posLink = new PosLink();

        // Send the bitmap
        zipBitmap(bitmap, filename);
        // The zip is written before the request is built, and FilePath below points at that file.
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        manageRequest.TransType = manageRequest.ParseTransType("UPDATERESOURCE");
        manageRequest.Title = title;
        // Must match the path zipBitmap wrote to: path + filename + ".zip".
        manageRequest.FilePath = (path + filename + ".zip");
        ProcessTransResult ptr = posLink.ProcessTrans();
        // A response of any kind counts as success here.
        if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    }
    
    /**
     * Deletes a named image from the terminal with DELETEIMAGE. As with uploadBitmap, only
     * transport failures are reported.
     */
    public Status removeBitmap(String filename) throws Exception {
        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();  
        PosLink posLink = new PosLink();

        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        manageRequest.TransType = manageRequest.ParseTransType("DELETEIMAGE");
        // ImageName is the bare filename, without the ".zip" or ".r" suffix used for the upload.
        manageRequest.ImageName = filename;
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    }

    
    /**
     * With a null bitmap, it clears three image names and uploads the bundled logo as mt30_ad0;
     * the results of those removals are ignored. Otherwise it resets the screen, uploads the
     * bitmap as mt30_ad2, shows it with SHOWMESSAGE, then deletes it again. Returns whether the
     * last status-producing step succeeded.
     */
    public boolean displayBitmap(String title, byte[] bitmap) throws Exception {
        Status status;
        
        // A null bitmap is the way to restore the default image rather than show a new one.
        if(bitmap == null) {
            // The logo is loaded from the app's global resources and re-encoded so its raw data
            // can be zipped like any other bitmap.
            Image image = Resources.getGlobalResources().getImage("logo_480_272.bmp");
            EncodedImage encodedImage = EncodedImage.createFromImage(image, false);
            
            // Clear
            removeBitmap("mt30_ad0");
            // The removal results are discarded; only the logo upload below decides the returned
            // status.
            removeBitmap("mt30_ad1");
            removeBitmap("mt30_ad2");
            // The logo goes to mt30_ad0, whereas shown bitmaps go to mt30_ad2.
            status = uploadBitmap(encodedImage.getImageData(), title, "mt30_ad0");
        } else {
            // Every shown image uses the same name, and each is deleted after it has been shown.
            String filename = "mt30_ad2";            

            // Display the image
            status = displayReset();
            // The upload is attempted only after the screen reset was delivered.
            if(status.isSuccess()) {       
                // title is passed to both the upload and the SHOWMESSAGE request.
                status = uploadBitmap(bitmap, title, filename);
                if(status.isSuccess()) {
                    ManageRequest manageRequest = new ManageRequest();  
                    PosLink posLink = new PosLink();

                    // Show the bitmap
                    posLink.SetCommSetting(getCommSettings(paymentTerminal));        
                    posLink.appDataFolder = path;
                    posLink.ManageRequest = manageRequest;
                    // SHOWMESSAGE picks the image by ImageName, so it must match the name the
                    // upload used.
                    manageRequest.TransType = manageRequest.ParseTransType("SHOWMESSAGE");
                    manageRequest.Title = title;

                    // Matches the name passed to uploadBitmap above.
                    manageRequest.ImageName = filename;
                    ProcessTransResult ptr = posLink.ProcessTrans();
                    if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                        // Technical error
                        if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }
                        status.setError(true);
                        status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                    }
                            
                    // Remove the image from the PAX terminal anyway
                    removeBitmap(filename);
                }
            }
        }
        
        // The removal after showing doesn't affect the result; only the reset, upload and show
        // steps do.
        return status.isSuccess();
    }

    /**
     * Sends RESET to the terminal screen. Only transport failures are reported, which
     * removeLineItems also relies on.
     */
    public Status displayReset() {
        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();  
        PosLink posLink = new PosLink();
        
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        // The same request is used to clear line items.
        manageRequest.TransType = manageRequest.ParseTransType("RESET");
        ProcessTransResult ptr = posLink.ProcessTrans();
        // Any terminal response counts as success.
        if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    }
    
    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
   }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Maps a payment type to the tender name given to ParseTenderType. Auth-only payments are sent
     * as CREDIT. Any other type returns null, and that null is passed on as the tender type.
     */
    private String getPaymentType(int paymentType) {
       String type = null;
        
        switch(paymentType) {
            case Payment.PAYMENT_CHECK:      
                type = "CHECK";
                break;
            case Payment.PAYMENT_CREDIT:
            // Auth-only shares the CREDIT tender with ordinary credit payments; only the
            // transaction type tells them apart.
            case Payment.PAYMENT_CREDIT_AUTH_ONLY: 
                type = "CREDIT";
                break;
            case Payment.PAYMENT_DEBIT:
                type = "DEBIT";
                break;
            case Payment.PAYMENT_GIFT:
                type = "GIFT";
                break;   
        }
        
        return type;
    }

    /*
        AMEX ( CID=2 )
        Diners ( CID=6 )
        Discover ( CID=5 )
        JCB ( CID=8 )
        MasterCard ( CID=4 )
        Visa ( CID=3 )
        En Route Revolution Card Other ( CID=1 )
*/    
    private int getCardType(String cardType) {
        // Case-insensitive exact match on the terminal's card-type text; for example "Visa" gives
        // CreditCard.VISA. Any unlisted name ends as OTHER, just like the explicit ENROUTE,
        // REVOLUTIONCARD and OTHER branch. A null argument throws NullPointerException, which is
        // why every caller checks CardType for null first.
        int type = CreditCard.OTHER;

        // toUpperCase is called again for each comparison; the result doesn't depend on how many
        // times it runs.
        if(cardType.toUpperCase().equals("VISA")) {
            type = CreditCard.VISA;
        } else if(cardType.toUpperCase().equals("MASTERCARD")) {
            type = CreditCard.MASTER_CARD;
        } else if(cardType.toUpperCase().equals("AMEX")) {
            type = CreditCard.AMEX;
        } else if(cardType.toUpperCase().equals("DISCOVER")) {
            type = CreditCard.DISCOVER;
        } else if(cardType.toUpperCase().equals("DINERCLUB")) {
            type = CreditCard.DINERS;
        } else if(cardType.toUpperCase().equals("JCB")) {
            type = CreditCard.JCB;
        } else if(cardType.toUpperCase().equals("ENROUTE") || cardType.toUpperCase().equals("REVOLUTIONCARD") || cardType.toUpperCase().equals("OTHER")) {
            // This branch gives the same value as the default, so the three names it lists are
            // matched here only to be explicit.
            type = CreditCard.OTHER;
        }
        
        return type;
    }

    // Maps the PAX PLEntryMode value to the card entry mode
    private int getCardEntryMode(String cardEntryMode) {
        // Both "1" and "3" map to swipe. Any value outside "0" to "5", including an empty string,
        // defaults to manual.
        int entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;

        if(cardEntryMode.equals("0")) {
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        } else if(cardEntryMode.equals("1")) {
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
        } else if(cardEntryMode.equals("2")) {
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
        } else if(cardEntryMode.equals("3")) {
            // Same result as "1".
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
        } else if(cardEntryMode.equals("4")) {
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
        } else if(cardEntryMode.equals("5")) {
            entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE;
        }
        
        return entryMode;
    }

    // Reads the signature file, deletes it and converts its data to an image
    private byte[] convertSigToPic(String path) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        File file = new File(path);
        InputStream in = null;
        BufferedReader sr = null;
        // The file's lines are joined with no separator, so line breaks are dropped before the
        // text is decoded.
        String alldata = "";
        try {
            in = new FileInputStream(file);
            String data;
            sr = new BufferedReader(new InputStreamReader(in));
            // readLine stops at end of file; a read error lands in the catch, and decoding goes
            // ahead with what was read so far.
            while ((data = sr.readLine()) != null) {
                alldata += data;
            }
        } catch (Exception e) {
            Log.e(e);
    } finally {
            if (sr != null) {
                sr.close();
            }
            if (in != null) {
                in.close();
            }
            // The signature file is deleted in finally, even when reading failed, so it never
            // stays on disk after this call.
            file.delete();
        }

        // Decoding uses the same inherited routine as inline SignData, so both routes produce the
        // same image format.
        return TerminalClientAdapter.getSignature(alldata);
    }

    /**
     * The returned value is the key that links an app payment to terminal records in every request
     * and lookup here. The remote id must be at least 16 characters: a shorter one makes substring
     * throw StringIndexOutOfBoundsException, and a null one throws NullPointerException.
     */
    private String getECRRefNum(Payment payment) {
        // For a 20-character id this returns characters from index 4 to the end.
        return payment.getRemoteId().substring(payment.getRemoteId().length() -16);        // Last 16 characters of the remote id
    }

    /**
     * Fetches the last signature with GETSIGNATURE, making up to four attempts. Only transport
     * failures are retried. The first delivered response ends the loop even if its ResultCode is
     * not "000000", which leaves the payment without a signature. Every exception is logged and
     * swallowed, so the caller's approval is never undone here.
     */
    private void getSignature(Payment payment) {
        try {
            PosLink posLink = new PosLink();
            ManageRequest manageRequest = new ManageRequest();

            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.ManageRequest = manageRequest;
            // No transaction reference is sent, so the request returns whatever signature the
            // terminal holds at that moment.
            manageRequest.TransType = manageRequest.ParseTransType("GETSIGNATURE");
                           
            // Counts from 1 while below 5, so at most four requests go out.
            for(int tries = 1; tries < 5; tries++) {
                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                    ManageResponse manageResponse = posLink.ManageResponse;
                    // The signature comes back as a file name; convertSigToPic reads that file and
                    // then deletes it.
                    if(manageResponse.ResultCode.equals("000000")) {
                        payment.setCaptured(convertSigToPic(manageResponse.SigFileName));
                        payment.setMimeType("image/png");
                    }
                    // Stops after any delivered response, successful or not.
                    break;
                } else {
                    continue;
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Uses the CHECK_TRANSACTIONS parameter to decide whether any check happens.
     */
    public Status checkTransaction(String refNum, String ECRRefNum) throws Exception {
        return checkTransaction(refNum, ECRRefNum, false);
    }
    
    /**
     * Returns success without contacting the terminal unless force is true or CHECK_TRANSACTIONS
     * is on. Otherwise the status starts as an error and is cleared only when a "000000" record
     * matches both RefNum and ECRRefNum. Up to four attempts are made, retrying only transport
     * failures, and the message from the last failure is returned.
     */
    public Status checkTransaction(String refNum, String ECRRefNum, boolean force) throws Exception {
        Status status = new Status();

        // Nothing outside this class passes force here; the two-argument overload always passes
        // false.
        if(force || Boolean.parseBoolean(paymentTerminal.getParam("CHECK_TRANSACTIONS"))) {        
            boolean processed = false;
            ReportRequest reportRequest = new ReportRequest();
            PosLink posLink = new PosLink();            
            // Starting as an error means that four transport failures in a row return an error,
            // with the last ptr.Msg as its message.
            status.setError(true);
            status.setMessage("Communication Error with PAX Terminal.");
            posLink.SetCommSetting(getCommSettings(paymentTerminal));        
            posLink.appDataFolder = path;
            posLink.ReportRequest = reportRequest;        
            reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
            reportRequest.EDCType = reportRequest.ParseEDCType("ALL"); 

            reportRequest.RefNum = refNum;      // Both RefNum and ECRRefNum are verified below
            reportRequest.ECRRefNum = ECRRefNum; 
            // Exits after the first delivered response, whatever its result, or after the fourth
            // transport failure.
            for(int tries = 1; tries < 5 && !processed; tries++) {
                ProcessTransResult ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                    ReportResponse response = posLink.ReportResponse;
                    if(response.ResultCode.equals("000000")) {
                        // Either number differing produces the "ECRRefNum mismatch" message,
                        // including when only the RefNum differs.
                        if(response.RefNum.equals(refNum) && response.ECRRefNum.equals(ECRRefNum)) {
                            status.setError(false);
                            status.setMessage("");
                        } else {
                            // The error flag is still set from the start, so only the message
                            // changes.
                            status.setMessage("ECRRefNum mismatch.");        
                        }
                    } else {
                        status.setMessage(response.ResultTxt + " (Code: " + response.ResultCode + ")");
                    }
                    // processed stops the retries once the terminal has answered, even with a
                    // non-success code.
                    processed = true;
                } else {
                    // Technical error
                    if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                        Log.p("Transaction TimeOut! " + String.valueOf(ptr.Code));
                        Log.p("Transaction TimeOut! " + ptr.Msg);
                    } else {
                        Log.p("Transaction Error! " + String.valueOf(ptr.Code));
                        Log.p("Transaction Error! " + ptr.Msg);
                    }                
                    // Each transport failure overwrites the message, so the last one wins.
                    status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
                }        
            }
        }
        
        return status;
    }

    /**
     * Finds a record for an ECRRefNum regardless of payment type; uploadSAF uses it to pick up the
     * RefNum and approval of each uploaded payment.
     */
    public ReportResponse getRecord(String ECRRefNum) throws Exception {
        return getRecord(ECRRefNum, null, false);
    }
    
    /**
     * Returns the first detail record whose ECRRefNum equals the argument and whose PaymentType
     * equals paymentType, or starts with it when isPaymentTypePrefix is true; a null paymentType
     * accepts any. For example, "VOID" with prefix true accepts any type beginning with VOID.
     * Returns null when nothing matches or the report result isn't "000000", and throws when any
     * request fails in transport.
     */
    public ReportResponse getRecord(String ECRRefNum, String paymentType, boolean isPaymentTypePrefix) throws Exception {
        ReportResponse record = null;
        ReportRequest reportRequest = new ReportRequest();
        PosLink posLink = new PosLink();            
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;        
        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");       
        // The report is filtered by ECRRefNum, and each returned record is still checked against
        // it below.
        reportRequest.ECRRefNum = ECRRefNum; 
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            ReportResponse response = posLink.ReportResponse;
            if(response.ResultCode.equals("000000")) {
               // TotalRecord here counts the records returned for this filter, so paging stays
               // inside them.
               int totalRecords = Integer.parseInt(response.TotalRecord);
               int totalRetrieved = 1;
               boolean process = true;

               // The first record is checked before paging; a match there means no more requests
               // are sent.
               if(response.ECRRefNum.equals(ECRRefNum) && (paymentType == null 
                                                                 || (!isPaymentTypePrefix && response.PaymentType.equals(paymentType)) 
                                                                 || (isPaymentTypePrefix && response.PaymentType.startsWith(paymentType)))) {
                   record = response;
               }
               // Stops at the first match or once all TotalRecord records have been seen.
               while(process && totalRetrieved < totalRecords && record == null) {  
                   // Paging follows RecordNumber + 1 from the last response, as in closeBatch.
                   reportRequest.RecordNum = Integer.toString(Integer.parseInt(response.RecordNumber) + 1);
                   ptr = posLink.ProcessTrans();
                   if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                       response = posLink.ReportResponse;
                       if(response.ECRRefNum.equals(ECRRefNum) && (paymentType == null 
                                                                 || (!isPaymentTypePrefix && response.PaymentType.equals(paymentType)) 
                                                                 || (isPaymentTypePrefix && response.PaymentType.startsWith(paymentType)))) {
                           record = response;
                       }
                       totalRetrieved++;
                   } else {
                       if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                           Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                           Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                       } else {
                           Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                           Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                       }                                        
                       // A failed page is reported as an exception, not as a null result, so
                       // callers can tell "absent" from "unreachable".
                       throw new Exception(ptr.Msg);
                   }
               }
            }
        } else {
            // The first request failing in transport also throws, with ptr.Msg as the message.
            throw new Exception(ptr.Msg);
        }
        
        // Null means no match or a non-success report, such as "100023"/"NOT FOUND".
        return record; 
    }

    /**
     * Exact lookup by terminal RefNum that also requires the ECRRefNum to match, with any payment
     * type accepted; cancel and adjust use it before sending anything.
     */
    public ReportResponse getRecord(String refNum, String ECRRefNum) throws Exception {
        return getRecord(refNum, ECRRefNum, null, false);
    }
    
    /**
     * Same matching and paging rules as getRecord(String, String, boolean), except that the report
     * is filtered by RefNum; the ECRRefNum is only compared on the returned records.
     */
    public ReportResponse getRecord(String refNum, String ECRRefNum, String paymentType, boolean isPaymentTypePrefix) throws Exception {
        ReportResponse record = null;
        ReportRequest reportRequest = new ReportRequest();
        PosLink posLink = new PosLink();            
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;        
        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");       
        reportRequest.RefNum = refNum;      // Search by RefNum, match on ECRRefNum
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            ReportResponse response = posLink.ReportResponse;
            // A non-success result returns null rather than throwing, the same as the ECRRefNum
            // search.
            if(response.ResultCode.equals("000000")) {
                int totalRecords = Integer.parseInt(response.TotalRecord);
                int totalRetrieved = 1;
                boolean process = true;

                if(response.ECRRefNum.equals(ECRRefNum) && (paymentType == null 
                                                                || (!isPaymentTypePrefix && response.PaymentType.equals(paymentType)) 
                                                                || (isPaymentTypePrefix && response.PaymentType.startsWith(paymentType)))) {
                    record = response;
                }
                // Paging stops at the first record whose ECRRefNum and type both match.
                while(process && totalRetrieved < totalRecords && record == null) {  
                    reportRequest.RecordNum = Integer.toString(Integer.parseInt(response.RecordNumber) + 1);
                    ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                        response = posLink.ReportResponse;
                        if(response.ECRRefNum.equals(ECRRefNum) && (paymentType == null 
                                                                || (!isPaymentTypePrefix && response.PaymentType.equals(paymentType)) 
                                                                || (isPaymentTypePrefix && response.PaymentType.startsWith(paymentType)))) {
                            record = response;
                        }
                        totalRetrieved++;
                    } else {
                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }                                        
                        throw new Exception(ptr.Msg);
                   }
                }
            }
        } else {
            throw new Exception(ptr.Msg);
        }
        
        return record; 
    }

    /**
     * Tells callers that logBatch produces a printable batch listing for this terminal.
     */
    @Override
    public boolean supportsLogBatch() {
        return true;
    }

    /**
     * Builds printable lines: a title, the date, a header, one row per terminal detail record, a
     * per-brand SAF summary when SAF is on, and an end marker. Widths switch at 56 small
     * characters, matching the 7- or 10-wide amount column in logDetails. A transport failure
     * throws instead of returning partial lines.
     */
    @Override
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception {
        // The report date is the current local time when the listing is built, not any date from
        // the terminal.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<>();
        
        String title = " PAX BATCH REPORT (" + paymentTerminal.getName() + ") ";
        Reports.addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");
        result.add("DATE: " + formatter.format(new Date()));
        result.add("");

        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        // Under 56 characters the short header is padded to the width. Otherwise a fixed wide
        // header is added as is, without padding or trimming.
        if(charsPerLineSmall < 56) {
            result.add(Formatter.rpad("REFNUM APPROVAL   TOTAL TYPE", ' ', charsPerLineSmall));            
        } else {
            result.add("REFNUM APPROVAL      TOTAL TYPE                         ");            
        }
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        ReportRequest reportRequest = new ReportRequest();
        PosLink posLink = new PosLink();            
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ReportRequest = reportRequest;        
        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT");
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL");       
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            ReportResponse response = posLink.ReportResponse;
            // A non-"000000" detail result, such as an empty batch, skips the rows, but the report
            // still goes on to the SAF summary and the end marker.
            if(response.ResultCode.equals("000000")) {
                // Paging works like closeBatch, with the first record already in hand.
                int totalRecords = Integer.parseInt(response.TotalRecord);
                int totalRetrieved = 1;

                // Process PAX payment details 
                boolean process = true;
                // Rows are added in the order the terminal returns records.
                logDetails(response, result, charsPerLine, charsPerLineSmall);
                 while(process && totalRetrieved < totalRecords) { 
                    reportRequest.RecordNum = Integer.toString(Integer.parseInt(response.RecordNumber) + 1);
                    ptr = posLink.ProcessTrans();
                    if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                        response = posLink.ReportResponse;
                        // Log PAX payment details 
                        logDetails(response, result, charsPerLine, charsPerLineSmall);
                        totalRetrieved++;
                    } else {
                        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
                        } else {
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                            Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
                        }                                        
                        throw new Exception(ptr.Msg);
                    }
                }
            }
                
            // The SAF summary reuses the same PosLink and request object, changing only TransType
            // and SAFIndicator.
            if(Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {
                // This request is sent whether or not the detail report found any records.
                reportRequest.TransType = reportRequest.ParseTransType("SAFSUMMARYREPORT");
                reportRequest.SAFIndicator = "2";
                ptr = posLink.ProcessTrans();
                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
                    ReportResponse response1 = posLink.ReportResponse;
                    if(response1.ResultCode.equals("000000")) {
                        // Marks where the SAF rows begin, so the section header can be inserted
                        // above them once the total is known.
                        int startPos = result.size();
                        int totalCount = 0;
                        long totalAmount = 0;
                        // Log Summary
                        response1.TotalRecord = "0";
                        // TotalRecord and TransTotal are set to "0" and then used as running sums,
                        // each logDetails call adding its count and amount. For example, AMEX
                        // 2/1500 and Visa 3/2500 leave TotalRecord "5" and TransTotal "4000".
                        response1.TransTotal = "0";

                        // Each brand row is added even when its count is zero; a null count or
                        // amount throws NumberFormatException.
                        logDetails(result, response1, response1.AMEXCount, response1.AMEXAmount, "AMEX");
                        logDetails(result, response1, response1.DinersCount, response1.DinersAmount, "Diners");
                        logDetails(result, response1, response1.DiscoverCount, response1.DiscoverAmount, "Discover");
                        logDetails(result, response1, response1.JCBCount, response1.JCBAmount, "JCB");
                        logDetails(result, response1, response1.MasterCardCount, response1.MasterCardAmount, "MC");
                        logDetails(result, response1, response1.VisaCount, response1.VisaAmount, "Visa");
                        
                        // Read after all six brands were added, so it holds their combined count.
                        totalCount = Integer.parseInt(response1.TotalRecord);
                        // With a total count of zero, the six brand rows stay in the list with no
                        // heading and no total row.
                        if(totalCount != 0) {
                            // Inserting at startPos++ keeps the header lines in order, ahead of
                            // the brand rows already added.
                            result.add(startPos++, "");
                            result.add(startPos++, "");
                            result.add(startPos++, Formatter.rpad("", '-', charsPerLineSmall));
                            result.add(startPos++, "SAF Totals");
                            result.add(startPos++, Formatter.rpad("", '-', charsPerLineSmall));
                            result.add(startPos++, "TYPE        COUNT      TOTAL");
                            result.add(startPos++, Formatter.rpad("", '-', charsPerLineSmall));
                            // The rule and the Total row are appended at the end, below the brand
                            // rows.
                            result.add(Formatter.rpad("", '-', charsPerLineSmall));
                            logDetails(result, response1, response1.TotalRecord, response1.TransTotal, "Total");
                            result.add(Formatter.rpad("", '-', charsPerLineSmall));                            
                        }
                    }
                }
            }
            
            // The end marker is added whether or not any detail or SAF rows were added.
            result.add("");
            result.add("------ END OF REPORT ------");
        } else {
            // A failed first detail request throws instead of returning a header with no rows.
            throw new Exception(ptr.Msg);
        }
        
        return result;
        
    }
    
    /**
     * Adds one summary row: the type padded to 11, the count left-padded to 5 and the formatted
     * amount to 10. It then adds the count and amount into response.TotalRecord and TransTotal,
     * which serve as string accumulators. A null or non-numeric count, amount or accumulator
     * throws NumberFormatException.
     */
    private void logDetails(ArrayList<String> result, ReportResponse response, String count, String amount, String type) {
        int c = Integer.parseInt(count);
        long a = Long.parseLong(amount);
        
        // The count is printed as the original string, while the amount goes through
        // Formatter.formatAmount.
        result.add(
            Formatter.rpad(type, ' ', 11) + " " + 
            Formatter.lpad(count, ' ', 5) + " " + 
            Formatter.lpad(Formatter.formatAmount(a), ' ', 10)
        );

        // The running totals are kept as strings on the response object, so the caller has to set
        // them to "0" before the first call.
        response.TotalRecord = (Integer.valueOf(c + Integer.parseInt(response.TotalRecord)).toString());
        response.TransTotal = (Long.valueOf(a + Long.parseLong(response.TransTotal)).toString());
    }
    
    /**
     * Formats one detail record as RefNum, AuthCode, amount and PaymentType, with the amount
     * padded to 7 under 56 small characters and to 10 otherwise. Each line is padded to
     * charsPerLineSmall. Unlike getPaymentDetails, it writes the record to the log whether or not
     * the terminal is in debug mode.
     */
    private void logDetails(ReportResponse response, ArrayList<String> result, int charsPerLine, int charsPerLineSmall) {
        // The same 56-character switch as the header chosen in logBatch, so the columns line up
        // with it.
        if(charsPerLineSmall < 56) {
            result.add(Formatter.rpad(
                    Formatter.lpad(response.RefNum, ' ', 6) + " " + 
                    Formatter.rpad(response.AuthCode, ' ', 8) + " " + 
                    Formatter.lpad(Formatter.formatAmount(Long.parseLong(response.ApprovedAmount)), ' ', 7) + " " +  
                    response.PaymentType, ' ', charsPerLineSmall));            
        } else {
            result.add(Formatter.rpad(
                    Formatter.lpad(response.RefNum, ' ', 6) + " " + 
                    Formatter.rpad(response.AuthCode, ' ', 8) + " " + 
                    Formatter.lpad(Formatter.formatAmount(Long.parseLong(response.ApprovedAmount)), ' ', 10) + " " +  
                    response.PaymentType, ' ', charsPerLineSmall));
        }
        // These log lines are written for every record in the report.
        Log.p(paymentTerminal.getName() + " PAX DETAIL: ");
        Log.p(paymentTerminal.getName() + " RefNum:          " + response.RefNum);
        Log.p(paymentTerminal.getName() + " ECRRefNum:       " + response.ECRRefNum);
        Log.p(paymentTerminal.getName() + " PaymentType:     " + response.PaymentType);
        Log.p(paymentTerminal.getName() + " OrigPaymentType: " + response.OrigPaymentType);
        Log.p(paymentTerminal.getName() + " AuthCode:        " + response.AuthCode);
        Log.p(paymentTerminal.getName() + " ApprovedAmount:  " + response.ApprovedAmount);
        Log.p(paymentTerminal.getName() + " ExtData:         " + response.ExtData);
    }

    /**
     * Sends SHOWITEM to add or update a line on the terminal's item list: LineItemAction "1" when
     * update is true and "0" otherwise. removeLineItem sends the same request with "2". Only
     * transport failures are reported.
     */
    public Status displayLineItem(String index, boolean update, String lineItemData, String orderName, String orderTotal, String orderTax) {
        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();
        PosLink posLink = new PosLink();
            
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        manageRequest.TransType = manageRequest.ParseTransType("SHOWITEM");
        manageRequest.TopDown = "N";
        manageRequest.ItemData = lineItemData;
        manageRequest.ItemIndex = index;
        // The same request type with different action codes is how add, update and remove are told
        // apart.
        manageRequest.LineItemAction = (update ? "1" : "0");
        manageRequest.Title = orderName;
        manageRequest.TotalLine = orderTotal;
        manageRequest.TaxLine = orderTax;
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            // Technical error
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return status;
    }
    
    /**
     * Same SHOWITEM request as displayLineItem with LineItemAction "2". The remaining item data,
     * title, total and tax lines go along so the terminal can redraw the list.
     */
    public Status removeLineItem(String index, String lineItemData, String orderName, String orderTotal, String orderTax) {
        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();
        PosLink posLink = new PosLink();

        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        manageRequest.TransType = manageRequest.ParseTransType("SHOWITEM");
        manageRequest.TopDown = "N";
        manageRequest.ItemData = lineItemData;
        manageRequest.ItemIndex = index;
        // The action code is fixed here, unlike displayLineItem, where it depends on update.
        manageRequest.LineItemAction = "2";
        manageRequest.Title = orderName;
        manageRequest.TotalLine = orderTotal;
        manageRequest.TaxLine = orderTax;
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) {
            // Technical error
            if (ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        
        return status;
    }

    /**
     * Clearing every line item is done by resetting the whole terminal screen.
     */
    public Status removeLineItems() {
        return displayReset();
    }


    /**
     * Always returns an error; no drawer request exists for this terminal.
     */
    @Override
    public Status openDrawer() throws Exception {
        Status status = new Status();
        
        status.setError(true);
        status.setMessage("Not supported.");
        
        return status;
    }
    
    /**
     * With SAF on, every payment without an approval is treated as stored offline and uploaded.
     * The returned status carries the list of those payments, even when empty, as a MappableList,
     * which closeBatch and forceCloseBatch copy onto their results. With SAF off it returns a
     * plain success with no payload.
     */
    public Status checkSAF(TreeMap<String, Payment> payments) throws Exception {
        Status status = new Status();
        
        // With SAF off, no payment is touched and no upload happens.
        if(Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {       
            ArrayList<Payment> safPayments = new ArrayList<>();
            for(Payment payment : payments.values()) {
                // A null or empty approval marks the payment for upload; payments approved online
                // are left alone.
                if(payment.getApproval() == null || payment.getApproval().isEmpty()) {
                    // Unapproved payments are uploaded from SAF
                    safPayments.add(payment);
                }
            }
            
            // An empty list skips the upload request entirely, but still gets attached below.
            if(!safPayments.isEmpty()) {
                Status s = uploadSAF(safPayments);
                // An upload error replaces the status, yet the list is still attached below, with
                // reference numbers and approvals filled in for any records uploadSAF found.
                if(s.isError()) {
                    status = s;
                }
            }
            // The payments are converted with ObjectMapper.generate after the upload, so they
            // include any fields uploadSAF updated.
            status.setStatus(new MappableList(ObjectMapper.generate(safPayments)));
        }
        
        return status;
    }

    /**
     * Sends SAFUPLOAD with SAFIndicator "2". A success result with a SAFFailedCount above zero is
     * still an error, while "100023"/"NOT FOUND" is not. Once any response has arrived, each
     * payment is looked up by ECRRefNum and given the terminal's RefNum and AuthCode. That lookup
     * throws on transport failure, which stops the remaining updates.
     */
    public Status uploadSAF(ArrayList<Payment> safPayments) throws Exception {
        Status status = new Status();
        BatchRequest batchRequest = new BatchRequest();
        PosLink posLink = new PosLink();
        setLogLevel();
        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.BatchRequest = batchRequest;        
        batchRequest.TransType = batchRequest.ParseTransType("SAFUPLOAD");
        // deleteSAFFailedTransactions sends "1" here; the two calls differ only in this indicator
        // and the transaction type.
        batchRequest.SAFIndicator = "2";
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {            
            BatchResponse response = posLink.BatchResponse;
            
            if(paymentTerminal.isDebug()) {
                Log.p(paymentTerminal.getName() + " PAX " + "SAFUPLOAD" + ": ");
                Log.p(paymentTerminal.getName() + " ResultCode: " + response.ResultCode);
                Log.p(paymentTerminal.getName() + " ResultTxt:  " + response.ResultTxt);
            }
            
            if(response.ResultCode.equals("000000")) {
                // A missing SAFFailedCount counts as zero; for example, "2" makes the message
                // report a failed count of 2.
                int failedCount = response.SAFFailedCount == null ? 0 : Integer.parseInt(response.SAFFailedCount);
                if(failedCount > 0) {
                    status.setError(true);
                    status.setMessage("PAX failed to upload all SAF transactions (Failed Count: " + failedCount + ").");
                }

            } else {
                // Same complement test as closeBatch: only the exact pair "100023" and "NOT FOUND"
                // passes silently.
                if(!response.ResultCode.equals("100023") || !response.ResultTxt.equals("NOT FOUND")) {                
                    if(paymentTerminal.isDebug()) {
                        Log.p(paymentTerminal.getName() + " PAX " + "SAFUPLOAD" + " ERROR.");
                    }
                    status.setError(true);
                    status.setMessage(response.ResultTxt);
                }
            }
            
            // Update the SAF payments with the terminal's reference number and approval
            for(Payment safPayment : safPayments) {
                // Any payment type is accepted, so the first record found for the ECRRefNum
                // provides the reference and approval.
                ReportResponse record = getRecord(getECRRefNum(safPayment));
                if(record != null) {
                    safPayment.setReferenceNumber(record.RefNum);
                    safPayment.setApproval(record.AuthCode);
                }
            }
        } else {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }                
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }

        return status;
    }
    
    /**
     * Skips the request when the cache already holds this mode for the terminal id, so repeated
     * calls in the same mode need no extra exchange. With SAF off it always succeeds without
     * contacting the terminal.
     */
    public Status checkSAFMode(String mode) {
        Status status = new Status();
        
        if(Boolean.parseBoolean(paymentTerminal.getParam("SAF"))) {            
            // A terminal id never set before returns null, which forces one SETSAFPARAMETERS
            // request.
            String current = safMode.get(paymentTerminal.getId());
            // Both a missing entry and a different mode trigger a set; the same mode returns the
            // empty success status.
            if(current == null || !current.equals(mode)) {
                status = setSAFMode(mode);
            }
        }
        
        return status;
    }

    /**
     * Sends SETSAFPARAMETERS with the mode string. The cache is updated on an OK transport result
     * without checking the terminal's ResultCode, so a rejected mode is still cached and not sent
     * again.
     */
    public Status setSAFMode(String mode) {
        Log.p("setSAFMode: " + mode);  

        Status status = new Status();
        ManageRequest manageRequest = new ManageRequest();
        PosLink posLink = new PosLink();

        posLink.SetCommSetting(getCommSettings(paymentTerminal));        
        posLink.appDataFolder = path;
        posLink.ManageRequest = manageRequest;
        manageRequest.TransType = manageRequest.ParseTransType("SETSAFPARAMETERS");
        manageRequest.SAFMode = mode;        
        ProcessTransResult ptr = posLink.ProcessTrans();
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {        
            // The cache is written only here, so a transport failure leaves the old entry and the
            // next checkSAFMode tries again.
            safMode.put(paymentTerminal.getId(), mode);
        } else {
            // Technical error
            if(ptr.Code == ProcessTransResult.ProcessTransResultCode.TimeOut) {
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction TimeOut! " + ptr.Msg);
            } else {
                Log.p(paymentTerminal.getName() + " Transaction Error! " + String.valueOf(ptr.Code));
                Log.p(paymentTerminal.getName() + " Transaction Error! " + ptr.Msg);
            }                
            status.setError(true);
            status.setMessage(ptr.Msg + " (Code: " + ptr.Code + ")");
        }
        Log.p("setSAFMode finished");  

        return status;
    }

    /**
     * Reports the flag that decides which SAF mode the next terminal call requests.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * The new value reaches the terminal only when the next call runs checkSAFMode; setting it
     * sends nothing by itself.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * SAX error handler that records the message of the latest error or fatal error and ignores
     * warnings. Both kinds set the same flag, so hasError cannot tell them apart, and a later
     * error overwrites the stored message.
     */
    public static class ErrorHandler implements org.xml.sax.ErrorHandler {
        boolean error = false;
        String msg = "";
        
        /**
         * Recoverable parse errors are recorded the same way as fatal ones.
         */
        @Override
        public void error(SAXParseException saxpe) {
            error = true;
            msg = saxpe.getMessage();
        }

        @Override
        public void fatalError(SAXParseException saxpe) {
            error = true;
            msg = saxpe.getMessage();
        }

        /**
         * Warnings leave both the flag and the message untouched.
         */
        @Override
        public void warning(SAXParseException saxpe) {}

        public boolean hasError() {
            return error;
        }
        
        public String getMessage() {
            return msg;
        }
    }

    /**
     * Joins the non-empty ResultTxt, HostCode, HostResponse, HostDetailedMessage and Message
     * fields into one text. ResultTxt is followed by its own newline, and each later part is
     * preceded by one, so a blank line separates ResultTxt from the host fields. For example,
     * ResultTxt "ERROR" with only HostCode "12" gives "ERROR", an empty line, then the HostCode
     * label and 12.
     */
    private String getReponseMessage(PaymentResponse response) {
        StringBuilder sb = new StringBuilder();

        if(paymentTerminal.isDebug()) {
            Log.p("**** PAX RESPONSE: ");
            Log.p("ResultTxt:           " + response.ResultTxt);
            Log.p("HostCode:            " + response.HostCode);
            Log.p("HostResponse:        " + response.HostResponse);
            Log.p("HostDetailedMessage: " + response.HostDetailedMessage);
            Log.p("Message:             " + response.Message);
        }
        // The trailing newline after ResultTxt is added even when nothing follows, so a
        // ResultTxt-only message ends with a line break.
        if(response.ResultTxt != null && !response.ResultTxt.isEmpty()) {
            sb.append(response.ResultTxt);
            sb.append("\n");
        }
        if(response.HostCode != null && !response.HostCode.isEmpty()) {
            // Later parts each start on a new line only when something came before them, so a
            // message without ResultTxt has no leading blank line.
            if(sb.length() > 0) sb.append("\n");
            sb.append("HostCode:            " + response.HostCode);
        }
        if(response.HostResponse != null && !response.HostResponse.isEmpty()) {
            if(sb.length() > 0) sb.append("\n");
            sb.append("HostResponse:        " + response.HostResponse);
        }
        if(response.HostDetailedMessage != null && !response.HostDetailedMessage.isEmpty()) {
            if(sb.length() > 0) sb.append("\n");
            sb.append("HostDetailedMessage: " + response.HostDetailedMessage);
        }
        if(response.Message != null && !response.Message.isEmpty()) {
            if(sb.length() > 0) sb.append("\n");
            sb.append("Message:             " + response.Message);
        }
        
        return sb.toString();
    }
}
