/*
 * Builds a modal form that takes cash out of a drawer as an interim deposit, optionally into a
 * chosen safe. show fetches a menu map from the server; if the map asks for a safe, the user picks
 * one and the map is fetched again for that safe before the dialog opens. The constructor sets up
 * the amount entry either through a denomination breakdown dialog or as plain decimal input,
 * keeping OK disabled until the amount is above zero. OK posts a petty-cash record with the amount
 * negated and closes the dialog only when the server reports success.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class InterimDeposit extends Container {
    private final int margin = Utilities.getMargin();
    /**
     * Label and input columns split each row 20/80 percent of the width; both rows share these
     * constraints.
     */
    private final TableLayout.Constraint leftConstraint = new TableLayout.Constraint().wp(20);
    private final TableLayout.Constraint rightConstraint = new TableLayout.Constraint().wp(80);
    private final SelnotoInput amountInput = new SelnotoInput();
    private final SelnotoButton okButton;
    private final CashDrawer cashDrawer;
    /**
     * Null when no safe was chosen; it then selects the plain petty-cash URL.
     */
    private final Long safeId;
    private final Dropdown dropdown  = new Dropdown(ResourceBundle.getInstance().getString("CASH"), ResourceBundle.getInstance().getString("CODE"), new ArrayList());
    /**
     * Denomination-to-count breakdown from the last submitted breakdown dialog; it stays null in
     * plain-input mode and is sent as null.
     */
    private TreeMap<Long, Integer> cashBreakDown;
    
    /**
     * Reads currencyCodes (a TreeSet), currencyCode and promptForBreakDown from the menu map; a
     * missing currencyCodes entry would make the list copy fail.
     */
    private InterimDeposit(CashDrawer cashDrawer, Map map, Long safeId) {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getFontSize());
        Label amountLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT") + ": ");
        Label noteLabel = new Label(ResourceBundle.getInstance().getString("NOTE") + ": ");
        SelnotoInput noteInput = new SelnotoInput(TextField.ANY,
            "", ResourceBundle.getInstance().getString("NOTE"),
            0, 50);
        Container inputContainer = new Container(new TableLayout(1, 2));
        Container noteContainer = new Container(new TableLayout(1, 2));
        Container buttonContainer = new Container(BoxLayout.xCenter());
        // The TreeSet is copied into a list, so the dropdown shows the codes in sorted order.
        ArrayList<String> currencies = new ArrayList((TreeSet)map.get("currencyCodes"));
        okButton = new SelnotoButton.Builder().ok()
                .addActionListener(ev -> interimDeposit(amountInput.getAmount(), noteInput.getText(), cashBreakDown)).build();
        SelnotoButton cancelButton = new SelnotoButton.Builder().cancel()
                .addActionListener(event -> Utilities.close(this)).build();
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        noteLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFont(font);
        noteLabel.getAllStyles().setFont(font);
        buttonContainer.getAllStyles().setMarginTop(margin / 2);
        dropdown.getAllStyles().setMargin(margin / 2, margin / 2,  margin / 2, margin / 2);
        noteInput.setShiftFirstLetter();
        // OK starts disabled and the amount is set to 0 at the end of the constructor, so nothing
        // can be posted before an amount is entered.
        okButton.setEnabled(false);
        dropdown.setItems(currencies, null);
        dropdown.setSelected(map.get("currencyCode"));
        // Only the presence of promptForBreakDown matters, not its value: if present, the amount
        // is entered by denominations; if absent, it is typed.
        if (map.get("promptForBreakDown") != null)
        {
            amountInput.setFocusable( true );
            amountInput.setGrabsPointerEvents( true );
            amountInput.addPointerReleasedListener((ev) -> {
                CurrencyDenominations cashDenominations = Utilities.getCurrencyDenominations(dropdown.getSelectedString());
                String titleText = ResourceBundle.getInstance().getString("CASH") + " (" + dropdown.getSelectedString() + ")";
                CashInOut cashInOut = new CashInOut(cashDenominations, null, true, false);
                // The previous breakdown is handed back in, so reopening the dialog continues from
                // the earlier counts.
                cashInOut.setBreakdown(cashBreakDown);
                Modal modal = new Modal(titleText, cashInOut);
                modal.show(50, true);
                // A cancelled or empty dialog leaves the amount, breakdown and OK state unchanged;
                // a submitted total of 0 disables OK again.
                if (cashInOut.isSubmitted() && cashInOut.getCashInOutInfo() != null)
                {
                    CashInOut.CashInOutInfo cashInOutInfo = cashInOut.getCashInOutInfo();
                    cashBreakDown = cashInOutInfo.getBreakdown();
                    amountInput.setAmount (cashInOutInfo.getTotal());
                    okButton.setEnabled (cashInOutInfo.getTotal() > 0 );
                }
            });
        } else {
            amountInput.setInputConstraint(TextArea.DECIMAL);
            amountInput.setName(ResourceBundle.getInstance().getString("CASH"));
            // Re-evaluated on every edit, so clearing the amount disables OK again.
            amountInput.addDataChangedListener((type, index) -> okButton.setEnabled (amountInput.getAmount() > 0 ));
        }
        setSameSize(okButton, cancelButton);
        inputContainer.add(leftConstraint, amountLabel);
        inputContainer.add(rightConstraint, BorderLayout.centerEastWest(amountInput, dropdown, null));
        noteContainer.add(leftConstraint, noteLabel);
        noteContainer.add(rightConstraint, noteInput);
        buttonContainer.addAll(cancelButton, okButton);
        add(BorderLayout.CENTER, inputContainer);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(noteContainer, buttonContainer));
        amountInput.setAmount(0L);
        this.cashDrawer = cashDrawer;
        this.safeId = safeId;
    }

    /**
     * Accepts the map either directly or wrapped in a Status payload; any other response, or an
     * exception (which is logged), yields null and show then opens nothing.
     */
    private static Map getInterimDepositMenu(String url) {
        Map map = null;
        try {
            RequestEventMessage response = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableMap) {
                MappableMap mappableMap = (MappableMap) mappable;
                map = mappableMap.getMap();
            } else if (mappable instanceof Status) {
                Status status = (Status) mappable;
                mappable = status.getStatus();
                if (mappable instanceof MappableMap) {
                    MappableMap mappableMap = (MappableMap) mappable;
                    map = mappableMap.getMap();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return map;
    }

    /**
     * The amount is negated to record money leaving the drawer, for example 5000 is posted as
     * -5000, and the currency comes from the dropdown at the time of posting.
     */
    private void interimDeposit(Long amount, String note, TreeMap<Long, Integer> breakDown) {
        try {
            com.selnoto.touchscreen.ui.PettyCash petty = new com.selnoto.touchscreen.ui.PettyCash();
            petty.setCashDrawer (cashDrawer.getId());
            petty.setAmount (-amount);
            petty.setNote (note);
            petty.setInterimDeposit (true);
            petty.setCashBreakDown (breakDown);
            petty.setCurrencyCode ( dropdown.getSelectedString() );

            // With a safe chosen its id is appended, for example safe 7 posts to
            // /ui/cashInOut/pettyCash/7.
            String url = safeId == null ? "/ui/cashInOut/pettyCash" :
                "/ui/cashInOut/pettyCash/" + safeId;
            RequestEventMessage response = FormManager.WSSERVICE.postRequest(url, new Mappable[] {petty});
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                // On a failed status or a non-status response the dialog stays open and no message
                // is shown.
                if(status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Returns without a dialog when the menu cannot be fetched, when the safe pick is cancelled,
     * or when the map fetched for the chosen safe still asks for a safe.
     */
    public static void show(CashDrawer cashDrawer) {
        Map map = getInterimDepositMenu("/ui/cashInOut/interimDepositMenu");
        if (map != null) {
            if(map.get("promptForSafe") != null) {
                ArrayList<Safe> safes = (ArrayList)map.get("promptForSafe");
                SerializableAdapter safe = Dropdown.pickOne(ResourceBundle.getInstance().getString("SAFES"), safes);
                if(safe != null) {
                    map = getInterimDepositMenu("/ui/cashInOut/interimDepositMenu/" + safe.getId());
                    if (map != null && map.get("promptForSafe") == null) {
                        new Modal(ResourceBundle.getInstance().getString("INTERIM_DEPOSIT")+ ": " + safe.getName(), new InterimDeposit(cashDrawer, map, Long.valueOf(safe.getId()))).show();
                    }
                }
            } else {
                new Modal(ResourceBundle.getInstance().getString("INTERIM_DEPOSIT"), new InterimDeposit(cashDrawer, map, null)).show();
            }
        }
    }
}
