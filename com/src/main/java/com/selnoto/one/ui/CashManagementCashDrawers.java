/*
 * A modal screen for managing cash drawers. It lists the drawers and their postponed
 * cash-in/cash-out records, fetched from a service URL, and enables the action buttons that fit
 * the selected row. show() builds the container inside a Modal on the EDT, and initComponent()
 * triggers refresh(), which fills the Table through getCashDrawers(). Each selection change goes
 * to selectChanged(), which stores the chosen drawer in the shared cashDrawer field and asks the
 * service whether it is cashed in. The static cashIn/cashOut methods lock the drawer, post the
 * request, answer any prompts the service returns and retry, then unlock in a finally block.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CashManagementCashDrawers extends Container implements Table.SelectListener {

    /**
     * Shared spacing: the left and top margin of each action button and the top margin of the
     * button bar.
     */
    private final int m = Utilities.getMargin();   

    private final ButtonBar buttonBar = new ButtonBar();
    
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());

    /**
     * Service path read from the launching button's request message; getCashDrawers() sends a GET
     * to it on every refresh.
     */
    private final String url;

    /**
     * Drawer behind the selected row, set by selectChanged() and null while a postponed record is
     * selected. cashIn(), cashiers(), pettyCash(), interimDeposit() and selectCashDrawer() read
     * its id or pass it on, so they depend on a drawer row being selected.
     */
    private CashDrawer cashDrawer;

    private final SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
    /**
     * Cash-in and cash-out share one background color that differs from the other action buttons.
     */
    private final SelnotoButton cashIn = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x48c0b9).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("CASH_IN").toUpperCase()).
                setIcon("cash-mxn").
                addActionListener(ev -> cashIn()).build();

    private final SelnotoButton cashiers = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("CASHIERS").toUpperCase()).
                setIcon("cashiers").
                addActionListener(ev -> cashiers()).build();

    private final SelnotoButton pettyCash = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("PETTY_CASH").toUpperCase()).
                setIcon("petty-cash").
                addActionListener(ev -> pettyCash()).build();

    private final SelnotoButton interimDeposit = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("INTERIM_DEPOSIT").toUpperCase()).
                addActionListener(ev -> interimDeposit()).build();

    private final SelnotoButton view = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("VIEW").toUpperCase()).
                setIcon("view").
                addActionListener(ev -> view()).build();

    private final SelnotoButton cashOut = new SelnotoButton.Builder().
                setMargin(m, m, 0, 0).
                setBgColor(0x48c0b9).
                setFontColor(0xffffff).
                setText(ResourceBundle.getInstance().getString("CASH_OUT").toUpperCase()).
                setIcon("cash-mxn").
                addActionListener(ev -> cashOut()).build();

    /**
     * Column widths for name, cash-in time, cash-out time and server; the four values add up to
     * 100.
     */
    private final int widths[] = new int[] {55, 15, 15, 15};
    /**
     * The name column is left-aligned and the three time/server columns right-aligned, matching
     * the header order.
     */
    private final int alignments[] = new int[] {Component.LEFT, Component.RIGHT, Component.RIGHT, Component.RIGHT};
    private final Table table;
    
    /**
     * Builds the header labels, the button bar and the table. Every action button starts disabled
     * until a row selection decides which ones apply.
     */
    private CashManagementCashDrawers(int width, Button button) {
        super(new BorderLayout());
        
        Label name = new Label(ResourceBundle.getInstance().getString("CASH_DRAWERS")); 
        Label cashInTime = new Label(ResourceBundle.getInstance().getString("CASH_IN"));
        Label cashOutTime = new Label(ResourceBundle.getInstance().getString("CASH_OUT"));
        Label server = new Label(ResourceBundle.getInstance().getString("SERVER"));

        Component headers[] = new Component[] {name, cashInTime, cashOutTime, server};

        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashInTime.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashOutTime.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        name.getAllStyles().setFont(font);
        cashInTime.getAllStyles().setFont(font);
        cashOutTime.getAllStyles().setFont(font);
        server.getAllStyles().setFont(font);

        // The URL is taken once here, so every refresh re-queries the same endpoint.
        this.url = button.getRequestEventMessage().getUrl();

        // The bar is given its buttons before they are disabled, so each one is laid out even
        // while inactive.
        buttonBar.setButtons(cancel, cashiers, pettyCash, interimDeposit, view, cashOut, cashIn);
        cashIn.setEnabled(false);
        cashiers.setEnabled(false);
        pettyCash.setEnabled(false);
        interimDeposit.setEnabled(false);
        view.setEnabled(false);
        cashOut.setEnabled(false);

        table = new Table(headers, widths, alignments, width, 0);
        table.setSelectListener(this);
        
        buttonBar.getAllStyles().setMarginTop(m);
        
        this.add(BorderLayout.CENTER, table);
        this.add(BorderLayout.SOUTH, buttonBar);

        buttonBar.layoutContainer();
    }

    /**
     * Fetches the list and rebuilds the table. A response that is not a MappableList leaves the
     * table unchanged. Any exception is logged, and the table keeps its previous rows.
     */
    private void getCashDrawers(){
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                List<Mappable> cashDrawers = ((MappableList) mappable).getList();
                for(Mappable m : cashDrawers){
                    if(m instanceof CashDrawer){
                        CashDrawer cashDrawer = (CashDrawer) m;
                        Label name = new Label(cashDrawer.getName());
                        // A plain drawer row fills only the name cell; the other three columns get
                        // empty labels so that every row keeps four cells.
                        Component components[] = new Component[] {name, new Label(), new Label(), new Label()};  

                        name.getAllStyles().setFont(font);
                        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                        // The row id is the drawer id as text, e.g. drawer 12 gives id "12".
                        rows.add(new Table.RowInfo(components,  String.valueOf(cashDrawer.getId()), cashDrawer));
                    }else if(m instanceof com.selnoto.touchscreen.CashInOut){
                        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) m;
                        // The pattern prints an abbreviated month, day, four-digit year and
                        // 24-hour time.
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

                        // A postponed record is shown with the drawer name followed by the
                        // localized POSTPONED word in parentheses.
                        Label name = new Label(cashInOut.getCashDrawer().getName() + " (" + ResourceBundle.getInstance().getString("POSTPONED") + ")");
                        Label cashIn = new Label(formatter.format(cashInOut.getCashInDate()));
                        Label cashOut = new Label(formatter.format(cashInOut.getCashOutDate()));
                        Label server = new Label(cashInOut.getUser().getName());
                        Component components[] = new Component[] {name, cashIn, cashOut, server};  
                        
                        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        cashIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        cashOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        
                        name.getAllStyles().setFont(font);
                        cashIn.getAllStyles().setFont(font);
                        cashOut.getAllStyles().setFont(font);
                        server.getAllStyles().setFont(font);
                        
                        // The id joins the drawer id and the cash-in date text, e.g. "12 - "
                        // followed by the date. This keeps several postponed records of one drawer
                        // distinct from each other and from the plain drawer row "12".
                        rows.add(new Table.RowInfo(components,  String.valueOf(cashInOut.getCashDrawer().getId() +
                                " - " + cashInOut.getCashInDate().toString()), cashInOut));
                    }
                }
                table.fillTable(rows);

                table.revalidate();
            }

        } catch (Exception e) {
            Log.e(e);
        }
    }
    /**
     * Asks the service whether the selected drawer is cashed in. If it is, every action except
     * cash-in is enabled; if not, only cash-in is enabled. A null or non-boolean response leaves
     * the buttons unchanged. A null cashDrawer fails on getId() and is only logged.
     */
    private void selectCashDrawer() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" + cashDrawer.getId() + "/isCashedIn");
            if(response != null) {
                if(response.getMappable() instanceof MappableBoolean){
                    boolean isCashedIn = ((MappableBoolean)response.getMappable()).getValue();
                    cashIn.setEnabled(!isCashedIn);
                    cashiers.setEnabled(isCashedIn);
                    pettyCash.setEnabled(isCashedIn);
                    interimDeposit.setEnabled(isCashedIn);
                    view.setEnabled(isCashedIn);
                    cashOut.setEnabled(isCashedIn);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Builds a cash-out request for each selected row and posts it to the cash-out view endpoint
     * with the configured socket read timeout. The returned lines are shown as a one-page report
     * titled with the row's name. Postponed rows also send the user and both dates, so the service
     * can identify the record. The processing indicator is removed in finally, even on error.
     */
    private void view(){
        AsyncModal.showProcessing();
        try {
            for(Table.RowInfo row : table.getSelectedRows()){
                Object object = row.getObject();
                CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
                String title = null;
                if(object instanceof CashDrawer){
                    CashDrawer cashDrawer = (CashDrawer) object;
                    title = cashDrawer.getName();
                    cashOutCashDrawer.setCashDrawer(cashDrawer.getId());      
                    
                }else if(object instanceof com.selnoto.touchscreen.CashInOut){
                    com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) object;
                    title = cashInOut.getCashDrawer().getName() +
                            " (" + ResourceBundle.getInstance().getString("POSTPONED") + ")";
                    cashOutCashDrawer.setCashDrawer(cashInOut.getCashDrawer().getId());
                    cashOutCashDrawer.setPostponedCashInOutUser(cashInOut.getUser().getId());
                    cashOutCashDrawer.setPostponedCashInOutCashOutDate(cashInOut.getCashOutDate());
                    cashOutCashDrawer.setPostponedCashInOutCashInDate(cashInOut.getCashInDate());
                }
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashOutView", 
                        Configuration.getSocketReadTimeout(), cashOutCashDrawer);
                if(response != null && response.getMappable() instanceof MappableList) {
                    // The list elements are treated as report text lines through an unchecked
                    // cast.
                    ArrayList<String> lines = (ArrayList) ((MappableList)response.getMappable()).getList();
                    ArrayList<ArrayList<String>>  report = new ArrayList<>();
                    // Report.showReport takes a list of pages, so the single list of lines is
                    // wrapped as one page.
                    report.add(lines);
                    Report.showReport(title, report);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Asks for confirmation, runs the static cash-in for the selected drawer, and then re-queries
     * its state so the buttons reflect the new cashed-in status.
     */
    private void cashIn(){
        if(Options.yesNo(ResourceBundle.getInstance().getString("CASH_IN"),
                ResourceBundle.getInstance().getString("CASH_IN_CONFIRM"))) {
            CashInCashDrawer cashInCashDrawer = new CashInCashDrawer();
            cashInCashDrawer.setCashDrawer(cashDrawer.getId());
            cashIn(cashInCashDrawer);
            selectCashDrawer();
        }
    }

    /**
     * Locks the drawer, posts the cash-in and, on an error status whose payload is a map, collects
     * the prompted data and calls itself again with the filled request. The nested call does its
     * own lock and unlock inside the outer try, and the outer finally then sends unlock as well.
     * Unlock is also sent when the lock response is missing or unsuccessful. A declined prompt
     * ends the method without a retry.
     */
    public static void cashIn(CashInCashDrawer cashInCashDrawer) {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashInCashDrawer.getCashDrawer() + "/lock");
            try {
                if(response != null && response.getMappable() instanceof Status) {
                    
                    Status status = (Status) response.getMappable();
                    if(status.isSuccess()) {
                        response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashIn", cashInCashDrawer);
                        if(response != null && response.getMappable() instanceof Status) {
                            status = (Status) response.getMappable();
                            if(status.isError() && status.getStatus() instanceof MappableMap) {
                                if(processCashInPrompts(cashInCashDrawer, status)) {
                                    cashIn(cashInCashDrawer);
                                }
                            }
                        }
                    }
                }
            } finally {
                FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashInCashDrawer.getCashDrawer() + "/unlock");
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Handles only the promptForBreakDown key, whose value is a currency code. It shows the
     * denomination entry dialog for that currency and stores the entered breakdown on the request.
     * It returns true only when the dialog returns a result. A missing key or a cancelled dialog
     * gives false, so the caller does not retry.
     */
    public static boolean processCashInPrompts(CashInCashDrawer cashInCashDrawer, Status status) {
        boolean success = false;
        Map map = ((MappableMap) status.getStatus()).getMap();
        String currency = (String) map.get("promptForBreakDown");
        if(currency != null) {
            CurrencyDenominations cashDenominations = Utilities.getCurrencyDenominations(currency);
            // The title uses the denomination set's own name, read before setName overwrites it
            // with the currency code.
            String titleText = ResourceBundle.getInstance().getString("CASH_IN") + " (" + cashDenominations.getName() + ")";
            cashDenominations.setName(currency);
            CashInOut.CashInOutInfo cashInOutInfo = CashInOut.show(titleText, cashDenominations, null, true);
            if(cashInOutInfo != null) {
                cashInCashDrawer.setCashInBreakDown(cashInOutInfo.getBreakdown());
                success = true;
            }
        }
        return success;
    }

    /**
     * Works on the first selected row. A drawer row uses the cashDrawer field. A postponed row
     * copies its drawer, user and dates into the request and also sets cashDrawer to the record's
     * drawer, so getName() below and selectCashDrawer() have a drawer to work with. After cashing
     * out, the list is reloaded and the button states are re-queried.
     */
    private void cashOut(){
        if(table.getSelectedRows().get(0) != null &&
                Options.yesNo(ResourceBundle.getInstance().getString("CASH_OUT"),
                        ResourceBundle.getInstance().getString("CASH_OUT_CONFIRM"))){
            
            CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
            Object object = table.getSelectedRows().get(0).getObject();
            if(cashDrawer != null && object instanceof CashDrawer) {
                cashOutCashDrawer.setCashDrawer(cashDrawer.getId());
            }else if(object instanceof com.selnoto.touchscreen.CashInOut) {
                com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut) table.getSelectedRows().get(0).getObject();
                cashOutCashDrawer.setCashDrawer(cashInOut.getCashDrawer().getId());
                cashOutCashDrawer.setPostponedCashInOutUser(cashInOut.getUser().getId());
                cashOutCashDrawer.setPostponedCashInOutCashOutDate(cashInOut.getCashOutDate());
                cashOutCashDrawer.setPostponedCashInOutCashInDate(cashInOut.getCashInDate());
                cashDrawer = (CashDrawer) cashInOut.getCashDrawer();
            }
            cashOut(cashOutCashDrawer, cashDrawer.getName());
            refresh();
            selectCashDrawer();
        }
    }

    /**
     * Returns true only when a post ends with a success status. Example: the first post returns an
     * error carrying promptYesNo = ignoreCashOutLastCashDrawer. The user confirms, the flag is
     * set, and the recursive call posts again; if that succeeds, true propagates back. Lock
     * failure, a declined prompt or an exception gives false. Unlock is always sent in finally.
     */
    public static boolean cashOut(CashOutCashDrawer cashOutCashDrawer, String cashDrawerName) {
        boolean success = false;
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashOutCashDrawer.getCashDrawer() + "/lock");
            try {
                if(response != null && response.getMappable() instanceof Status) {
                    
                    Status status = (Status) response.getMappable();
                    if(status.isSuccess()) {
                        response = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashOut", cashOutCashDrawer);
                        if(response != null && response.getMappable() instanceof Status) {
                            status = (Status) response.getMappable();
                            if(status.isSuccess()) {
                                success = true;
                            } else if(status.isError() && status.getStatus() instanceof MappableMap) {
                                if(processCashOutPrompts(cashOutCashDrawer, status, cashDrawerName)) {
                                    success = cashOut(cashOutCashDrawer, cashDrawerName);
                                }
                            }
                        }
                    }
                }
            } finally {
                FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashOutCashDrawer.getCashDrawer() + "/unlock");
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return success;
    }

    /**
     * Fills the cash-out request from the service's error payload and returns true only if it may
     * be resent. When both keys are present, promptYesNo is checked first and promptForBreakDown
     * is then ignored. The only yes/no value acted on is ignoreCashOutLastCashDrawer; any other
     * value returns false.
     */
    public static boolean processCashOutPrompts(CashOutCashDrawer cashOutCashDrawer, Status status, String cashDrawerName) {
        boolean success = false;
        Map map = ((MappableMap) status.getStatus()).getMap();
        String value = (String) map.get("promptYesNo");
        ArrayList<String> currencyCodes = (ArrayList<String>) map.get("promptForBreakDown");
        if(value != null) {
            //alert promptYesNo
            if(value.equals("ignoreCashOutLastCashDrawer")) {
                if(Options.yesNo(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + cashDrawerName, status.getMessage())) {
                    cashOutCashDrawer.setIgnoreCashOutLastCashDrawer(true);
                    success = true;
                }
            }
        //cash out breakdown per currency
        } else  if(currencyCodes != null) {
            // Per-currency results keyed by currency code: the denomination breakdown, the total
            // and the count. They are written to the request only if no currency was cancelled.
            TreeMap<String, TreeMap<Long, Integer>> breakDownMap = new TreeMap<>();
            TreeMap<String, Long> totalMap = new TreeMap<>();
            TreeMap<String, Integer> countMap = new TreeMap<>();
            // Once a dialog is cancelled, error stays true. The later currencies still build a
            // CashInOut, but their while loop is skipped, so no further dialogs appear.
            boolean error = false;
            for(String currencyCode : currencyCodes) {
                CurrencyDenominations cashDenominations = Utilities.getCurrencyDenominations(currencyCode);
                String titleText = ResourceBundle.getInstance().getString("CASH_OUT") + " (" + currencyCode + ")";
                cashDenominations.setName(currencyCode);
                // A count from an earlier attempt for this currency is passed back into the
                // dialog; it is null when none was recorded.
                Integer countByCurrencyCode = cashOutCashDrawer.getCashOutCountByCurrencyCode() == null ? null : cashOutCashDrawer.getCashOutCountByCurrencyCode().get(currencyCode);
                // When the request already refers to a postponed record, the postpone option is
                // hidden in the dialog.
                boolean hidePostpone = cashOutCashDrawer.getPostponedCashInOutUser() != null;
                CashInOut cashInOut = new CashInOut(cashDenominations, countByCurrencyCode, false, hidePostpone);
                boolean done = false;
                // Shows the dialog again after each reset until the count is accepted or
                // cancelled.
                while(!done && !error) {
                    cashInOut.reset();
                    new Modal(titleText, cashInOut).show(50, true);
                    if(cashInOut.isSubmitted()) {
                        CashInOut.CashInOutInfo cashInOutInfo = cashInOut.getCashInOutInfo();
                        Long calculated;
                        HashMap<String, String> calcMap = (HashMap<String, String>) map.get("calculatedCashOutAmount");
                        String c = calcMap.get(currencyCode);
                        // A currency with no calculated amount in the payload is compared against
                        // 0.
                        calculated = c != null ? Long.parseLong(c) : 0;
                        Boolean verifyAmount = (Boolean) map.get("verifyAmount");
                        Boolean mismatchAllowed = (Boolean) map.get("mismatchAllowed");
                        long total = cashInOutInfo.getTotal();
                        
                        done = true;

                        // Verification applies only when verifyAmount is true and the count was
                        // not postponed. Example: with a calculated amount of 15000, a total of
                        // 15000 shows the match notice. A total of 14000 with mismatchAllowed asks
                        // for confirmation; declining fires a recount activity and repeats the
                        // dialog. Without mismatchAllowed, a mismatch shows a notice and always
                        // repeats the dialog.
                        if(!cashInOut.isPostponed() &&
                                verifyAmount != null && verifyAmount) {
                            // calculated is a Long and total is boxed for equals, so the two
                            // values are compared, not the references.
                            if(calculated.equals(total)) {
                                String params[] = new String[] {Formatter.formatAmount(calculated)};
                                String title = ResourceBundle.getInstance().getString("CASH_OUT");
                                String msg = ResourceBundle.getInstance().getString("TOTAL_MATCH", params);
                                
                                new Notification(title, msg).show();
                            } else {
                                if(mismatchAllowed != null && mismatchAllowed) {
                                    String params[] = new String[] {Formatter.formatAmount(total), Formatter.formatAmount(calculated)};
                                    String title = ResourceBundle.getInstance().getString("CASH_OUT");
                                    String msg = ResourceBundle.getInstance().getString("TOTAL_MISMATCH_CONFIRM", params);
                                    
                                    if(!Options.yesNo(title, msg)) {
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CASH_DRAWER_RECOUNT, cashInOut, calculated));
                                        done = false;
                                    }
                                } else {
                                    String params[] = new String[] {Formatter.formatAmount(total), Formatter.formatAmount(calculated)};
                                    String title = ResourceBundle.getInstance().getString("CASH_OUT");
                                    String msg = ResourceBundle.getInstance().getString("TOTAL_MISMATCH", params);
                                    new Notification(title, msg).show();
                                    done = false;
                                }
                            }
                        }
                        // Only an accepted count is recorded; a recount iteration overwrites
                        // nothing.
                        if(done) {
                            breakDownMap.put(currencyCode, cashInOutInfo.getBreakdown());
                            totalMap.put(currencyCode, total);
                            countMap.put(currencyCode, cashInOutInfo.getCount());
                        }
                    } else {
                        // Closing the dialog without submitting cancels the whole breakdown, and
                        // the method returns false.
                        error = true;
                    }
                }
                // Postponing discards every collected currency, stores only a count of -1 under
                // the first currency code, and stops prompting the remaining currencies.
                if(cashInOut.isPostponed()) {
                    breakDownMap.clear();
                    totalMap.clear();
                    countMap.clear();
                    countMap.put(currencyCodes.get(0), -1);
                    break;
                }
            }
            // The three maps replace the request's previous values only on this path; a cancel
            // leaves the request as it was.
            if(!error) {
                cashOutCashDrawer.setCashOutAmountByCurrencyCode(totalMap);
                cashOutCashDrawer.setCashOutBreakDownByCurrencyCode(breakDownMap);
                cashOutCashDrawer.setCashOutCountByCurrencyCode(countMap);
                success = true;
            }
        }
        return success;
    }

    /**
     * Shows the cashiers screen for the selected drawer behind the processing indicator, which is
     * removed in finally.
     */
    private void cashiers(){
        AsyncModal.showProcessing();
        try {
            Cashiers.show(cashDrawer);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void interimDeposit(){
        InterimDeposit.show(cashDrawer);
    }

    /**
     * Opens the petty cash panel for the selected drawer inside its own modal.
     */
    private void pettyCash(){
        new Modal(ResourceBundle.getInstance().getString("PETTY_CASH"), new PettyCash(cashDrawer)).show();
    }
    
    /**
     * An empty selection reselects the first row, which keeps one row selected. A drawer row
     * triggers the cashed-in query. A postponed row enables only view and cash-out and clears
     * cashDrawer, because those two actions read the record from the row itself.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        if(rows.isEmpty()){ 
            table.selectRow(table.getRows().get(0), true);
        }else {
            Object object = rows.get(0).getObject();
            if(object instanceof CashDrawer) {
                this.cashDrawer = (CashDrawer) object;
                selectCashDrawer();
            }else if(object instanceof com.selnoto.touchscreen.CashInOut){
                cashIn.setEnabled(false);
                cashiers.setEnabled(false);
                pettyCash.setEnabled(false);
                interimDeposit.setEnabled(false);
                view.setEnabled(true);
                cashOut.setEnabled(true);
                this.cashDrawer = null;
            }  
        } 
    }

    /**
     * Reloads the rows and then selects the first row if none is selected, so the buttons are set
     * right after opening and after a cash-out.
     */
    private void refresh() {
        getCashDrawers();

        if(!table.getRows().isEmpty() && table.getSelectedRowIds().isEmpty()) {
             table.setRowSelected(table.getRows().get(0), true, true);
        }
    }
    
    /**
     * Runs when the container is initialized inside its modal, so the data loads when the screen
     * is shown.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        refresh();
    }

    /**
     * Shows the processing indicator at once and builds the screen in a callSerially call, with
     * content width at 95% of the modal. The indicator is disposed after show() returns.
     */
    public static void show(Button button) {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            new Modal(button.getLabel(), new CashManagementCashDrawers(Modal.getContentWidthFromPercentage(0.95f), button)).show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }
    
    
}
