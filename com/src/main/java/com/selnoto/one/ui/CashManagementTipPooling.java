/*
 * Shows the tip pools returned for the launching button's URL in a one-column table and cashes out
 * the selected pool. fillTable turns the server's id-to-name map into rows, keeping each id as the
 * row id, and selectChanged enables cash out only while a row is selected. Cash out posts a
 * CashOutTipPool. When the server answers with a prompt status, the user is asked for the
 * requested value, which is stored on the same object before the post is sent again, so one object
 * gathers every answer across the round trips. A success reloads the table.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;

public class CashManagementTipPooling extends Container implements Table.SelectListener {

    private final int[] widths = { 100 };
    private final int[] alignments = { Component.LEFT };

    private final int m = Utilities.getMargin();
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final Table table;
    /**
     * The launching button; its request URL is read on every fillTable call, so reloads hit the
     * same endpoint.
     */
    private final Button button;

    private final SelnotoButton add = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("TIP_POOLING_ADD_POOL").toUpperCase())
            .setIcon("add")
            .setBgColor(0x48C0B9)
            .setMargin(0, 0, 0, m / 2)
            .addActionListener(ev -> add())
            .build();

    private final SelnotoButton edit = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("TIP_POOLING_EDIT_POOL").toUpperCase())
            .setIcon("edit")
            .setBgColor(0x0890C7)
            .setMargin(0, 0, m / 2, m / 2)
            .addActionListener(ev -> edit())
            .build();

    private final SelnotoButton cashOut = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("CASH_OUT").toUpperCase())
            .setIcon("cash-mxn")
            .setBgColor(0x48C0B9)
            .setMargin(0, 0, m / 2, 0)
            .addActionListener(ev -> cashOut())
            .build();

    private CashManagementTipPooling(Button b, int width) {
        super(new BorderLayout());
        Container buttons = new Container(BoxLayout.xCenter());
        Label p = new Label(ResourceBundle.getInstance().getString("TIP_POOL"));
        Component[] headers = {p };
        p.getAllStyles().setFont(font);
        p.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        table = new Table(headers, widths, alignments, width, 0);
        table.setDefaultSort(0, true);
        table.setSortingEnabled(true);
        // Selection changes reach selectChanged, which drives the cash-out button's enabled state;
        // it starts disabled just below.
        table.setSelectListener(this);
        add.setEnabled(false);
        edit.setEnabled(false);
        cashOut.setEnabled(false);
        buttons.getAllStyles().setMarginTop(m);
        setSameSize(add, edit, cashOut);
        buttons.addAll(add, edit, cashOut);
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);
        this.button = b;
        // Rows load with a blocking request during construction, which show runs inside
        // callSerially.
        fillTable();
    }

    private void fillTable() {
        try {
            ResponseEventMessage rsp = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());
            Mappable mappable = rsp.getMappable();
            // Only a map response fills the table; any other response keeps the current rows. Keys
            // become row ids used in the cash-out path, and values are the shown pool names.
            if(mappable instanceof MappableMap) {
                MappableMap mm = (MappableMap) mappable;
                Map<String, String> map = mm.getMap();
                ArrayList<Table.RowInfo> rows = new ArrayList<>();
                for(Map.Entry<String, String> entry : map.entrySet()) {
                    Label p = new Label(entry.getValue());
                    Component[] components = {p};
                    Table.RowInfo row = new Table.RowInfo(components, entry.getKey());
                    p.getAllStyles().setFont(font);
                    p.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    rows.add(row);
                }
                table.fillTable(rows);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void add() {

    }

    private void edit() {

    }

    private void cashOut() {
        // Needs a selected row, which selectChanged guarantees by disabling the button otherwise.
        // A new CashOutTipPool starts each cash out, so answers from an earlier attempt are not
        // reused.
        Table.RowInfo r = table.getSelectedRows().get(0);
        CashOutTipPool cashOutTipPool = new CashOutTipPool();
        AsyncModal.showProcessing();
        try {
            cashOut(cashOutTipPool, r.getId());
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // Disposed once, after the whole chain of prompts and re-posts in the recursive
            // overload has returned or thrown.
            AsyncModal.disposeProcessing();
        }
    }

    // The server may answer with a prompt; the missing value is asked for and the request is sent again.
    private void cashOut(CashOutTipPool cashOutTipPool, String id) throws Exception {
        // The row id is appended to the path, e.g. id 12 posts to /ui/cashInOut/cashOutTipPool/12,
        // with the pool object as the only body element.
        ResponseEventMessage rsp = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashOutTipPool/" + id, new Mappable[]{cashOutTipPool});
        Mappable mappable = rsp.getMappable();
        if(mappable instanceof Status) {
            Status status = (Status) mappable;
            // && binds before ||, so this reads as success, or as error with no status payload;
            // either one ends the chain by reloading the table. An error carrying a payload goes
            // on to the prompt checks.
            if(status.isSuccess() || status.isError() && status.getStatus() == null) {
                fillTable();
                this.revalidate();
            } else {
                mappable = status.getStatus();
                // Only a map payload is handled. Its keys are checked in the order below and the
                // first present one wins; any other payload ends the chain without a reload.
                if (mappable instanceof MappableMap) {
                    MappableMap mappableMap = (MappableMap) mappable;
                    Map map = mappableMap.getMap();
                    if (map.get("promptForAttendance") != null) {
                        String message = ResourceBundle.getInstance().getString("CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS");
                        new Notification(ResourceBundle.getInstance().getString("CASH_OUT"), message).show();
                        // This prompt ends the chain: the user is told to clock out users and the
                        // attendance table opens, with no re-post.
                        AttendanceTable.show(true);
                    } else if (map.get("promptForCashTipTotal") != null) {
                        // The numpad starts at 0. A null amount stops the chain. For example, a
                        // first reply asking for a safe, answered with safe 3, then a reply asking
                        // for the tip total, answered with 2500, leads to a third post carrying
                        // both.
                        Long amount = Numpad.getAmount(status.getMessage(), 0l);
                        if (amount != null) {
                            cashOutTipPool.setCashTipTotal(amount);
                            cashOut(cashOutTipPool, id);
                        }
                    } else if (map.get("promptForSafe") != null) {
                        // The safes are offered to the dropdown as the list arrived. A pick that
                        // is not a Safe, such as a null result, stops the chain.
                        ArrayList<Safe> oa = (ArrayList<Safe>) map.get("promptForSafe");
                        SerializableAdapter o = Dropdown.pickOne(ResourceBundle.getInstance().getString("SAFE"), oa, true);
                        if (o instanceof Safe) {
                            Safe s = (Safe) o;
                            cashOutTipPool.setSafe(s.getId());
                            cashOut(cashOutTipPool, id);
                        }
                    } else if (map.get("promptForCashDrawer") != null) {
                        // Unlike safes, drawers arrive as raw maps and are built into CashDrawer
                        // objects by a factory over the local store before being offered.
                        MappingFactoryAdapter mf = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        ArrayList<Map> ma = (ArrayList<Map>) map.get("promptForCashDrawer");
                        ArrayList<CashDrawer> oa = new ArrayList<>();
                        for (Map m : ma) {
                            CashDrawer cd = mf.create(CashDrawer.class, m);
                            oa.add(cd);
                        }
                        SerializableAdapter o = Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWER"), oa, true);
                        if (o instanceof CashDrawer) {
                            CashDrawer cd = (CashDrawer) o;
                            cashOutTipPool.setCashDrawer(cd.getId());
                            cashOut(cashOutTipPool, id);
                        }
                    } else if (map.get("promptForBreakDown") != null) {
                        String currencyCode = (String) map.get("promptForBreakDown");
                        if(currencyCode != null) {
                            // The title uses the denomination set's own name, read before setName
                            // replaces it with the currency code that CashInOut.show then
                            // receives.
                            CurrencyDenominations cd = Utilities.getCurrencyDenominations(currencyCode);
                            String title = ResourceBundle.getInstance().getString("TIP_POOLING") + " (" + cd.getName() + ")";
                            cd.setName(currencyCode);
                            CashInOut.CashInOutInfo cashInOutInfo = CashInOut.show(title, cd, null, true);
                            if (cashInOutInfo != null) {
                                // Only a returned breakdown is stored and re-posted; a null result
                                // ends the chain.
                                cashOutTipPool.setCashTipTotalBreakDown(cashInOutInfo.getBreakdown());
                                cashOut(cashOutTipPool, id);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        // Any non-empty selection enables cash out, and an empty one disables it.
        if(selectedRows.isEmpty()) {
            cashOut.setEnabled(false);
        } else {
            cashOut.setEnabled(true);
        }
    }

    public static void show(Button b) {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            // The table gets 95% of the modal's content width, and the indicator is disposed after
            // the modal's show returns.
            new Modal(b.getLabel(), new CashManagementTipPooling(b, Modal.getContentWidthFromPercentage(0.95f))).show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }
}
