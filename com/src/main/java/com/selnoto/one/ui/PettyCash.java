/*
 * Builds a petty-cash entry form with an amount, a currency, a type and a note, plus cancel, debit
 * and credit buttons. The constructor lays out the form and then calls getMenu, which fetches the
 * currency codes and types from the web service and fills both dropdowns. Debit or credit sends
 * the entered amount through pettyCash, with debit negating it. pettyCash needs a cash drawer, and
 * if none was passed in it asks the user to choose one from getCashInDrawers. Selecting a type
 * enables or disables the debit and credit buttons.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PettyCash extends Container {
    private final int m = Utilities.getMargin();
    private HashMap<String, Long> amountMap = new HashMap<>();
    /**
     * Both width constraints are shared by the amount, type and note rows, so every label takes
     * 20% of the row and every input takes 80%, and the labels line up.
     */
    private final TableLayout.Constraint leftConstraint = new TableLayout.Constraint().wp(20);
    private final TableLayout.Constraint rightConstraint = new TableLayout.Constraint().wp(80);
    private ResourceBundle resource = ResourceBundle.getInstance();
    private ArrayList<String> currencies = new ArrayList<>();
    private ArrayList<CashInOutPettyCashType> types = new ArrayList<>();
    /**
     * When this is null, the first debit or credit asks the user to pick a drawer, and the choice
     * is kept for later submissions.
     */
    private CashDrawer cashDrawer;

    private SelnotoInput amountInput;
    private Dropdown currencyDropdown;
    private Dropdown typeDropdown;
    private SelnotoInput noteInput;

    public PettyCash() {
        SelnotoLabel amountLabel = new SelnotoLabel(resource.getString("AMOUNT") + ": ");
        amountInput = new SelnotoInput(resource.getString("CASH"), 0L);
        currencyDropdown = new Dropdown(resource.getString("CASH"), resource.getString("CODE"), currencies);
        currencyDropdown.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);

        Container amountContainer = new Container(new TableLayout(1, 2));
        amountContainer.add(leftConstraint, amountLabel);
        amountContainer.add(rightConstraint, BorderLayout.centerEastWest(amountInput, currencyDropdown, null));

        SelnotoLabel typeLabel = new SelnotoLabel(resource.getString("TYPE") + ": ");
        typeDropdown = new Dropdown(resource.getString("TYPE"), resource.getString("NAME"), types);
        typeDropdown.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);

        Container typeContainer = new Container(new TableLayout(1, 2));
        typeContainer.add(leftConstraint, typeLabel);
        typeContainer.add(rightConstraint, typeDropdown);

        SelnotoLabel noteLabel = new SelnotoLabel(resource.getString("NOTE") + ": ");
        noteInput = new SelnotoInput(SelnotoInput.STRING, "", ResourceBundle.getInstance().getString("NOTE"), 0, 50);
        noteInput.setShiftFirstLetter();

        Container noteContainer = new Container(new TableLayout(1, 2));
        noteContainer.add(leftConstraint, noteLabel);
        noteContainer.add(rightConstraint, noteInput);

        SelnotoButton cancelButton = SelnotoButton.Builder.cancel()
                .build();
        cancelButton.addActionListener((event) -> Utilities.close(this));

        SelnotoButton debitButton = new SelnotoButton.Builder()
                .setText(resource.getString("DEBIT").toUpperCase())
                .build();
        // Debit sends the entered amount negated, so an entry of 500 is posted as -500; credit
        // sends it unchanged.
        debitButton.addActionListener((event) -> pettyCash(-amountInput.getAmount(), noteInput.getText(), (CashInOutPettyCashType) typeDropdown.getSelected()));

        SelnotoButton creditButton = new SelnotoButton.Builder()
                .setText(resource.getString("CREDIT").toUpperCase())
                .build();
        creditButton.addActionListener((event) -> pettyCash(amountInput.getAmount(), noteInput.getText(), (CashInOutPettyCashType) typeDropdown.getSelected()));

        Container buttonContainer = new Container(BoxLayout.xCenter());
        // The three buttons are sized to match before they are added to the centered row.
        setSameSize(debitButton, creditButton, cancelButton);
        buttonContainer.addAll(cancelButton, debitButton, creditButton);

        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        addAll(amountContainer, typeContainer, noteContainer, buttonContainer);

        // DEBIT allows only debit, CREDIT allows only credit, anything else allows both
        typeDropdown.addListener((selected) -> {
            // Each selection resets both buttons, so switching from a DEBIT type to any other type
            // enables credit again.
            switch (((CashInOutPettyCashType) selected).getCreditDebit()) {
                case CashInOutPettyCashType.DEBIT -> {
                    creditButton.setEnabled(false);
                    debitButton.setEnabled(true);
                }
                case CashInOutPettyCashType.CREDIT -> {
                    creditButton.setEnabled(true);
                    debitButton.setEnabled(false);
                }
                default -> {
                    creditButton.setEnabled(true);
                    debitButton.setEnabled(true);
                }
            }

        });

        // The menu is fetched at the end of the constructor, after both dropdowns exist, because
        // getMenu fills them in place.
        getMenu();
    }

    /**
     * Preselects the drawer so that pettyCash posts to it directly and skips the drawer picker.
     */
    public PettyCash(CashDrawer cashDrawer) {
        this();
        this.cashDrawer = cashDrawer;
    }

    /**
     * Loads the menu behind a processing indicator, which is disposed in finally even when the
     * request throws. The response must carry a MappableMap, or the dropdowns keep their empty
     * lists.
     */
    private void getMenu() {
        AsyncModal.showProcessing();
        try {
            RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/pettyCashMenu");
            if (response != null && response.getMappable() instanceof MappableMap) {
                HashMap map = (HashMap)((MappableMap)response.getMappable()).getMap();
                // The currency codes arrive as a TreeSet, so the list is in sorted order.
                currencies = new ArrayList((TreeSet)map.get("currencyCodes"));
                currencyDropdown.setItems(currencies, null);
                // The server's currencyCode becomes the preselected currency.
                currencyDropdown.setSelected(map.get("currencyCode"));
                amountMap.put(currencyDropdown.getSelectedString(), (long)0);
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                // Each raw map under types is turned into a CashInOutPettyCashType by the factory,
                // and the list is cleared first so types are not duplicated.
                ArrayList<HashMap> typeMap = (ArrayList)map.get("types");
                types.clear();
                for (Map m : typeMap) {
                    types.add(factory.create(CashInOutPettyCashType.class, m));
                }

                typeDropdown.setItems(types, null);
            }
        } catch (Exception e) {
            Log.e(e);
            return;
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Does nothing until a type is selected. It then makes sure a drawer is set and posts one
     * petty-cash record with the selected currency code and the type's name.
     */
    private void pettyCash(Long amount, String note, CashInOutPettyCashType type) {
        if (type == null) {
            return;
        }
        if (cashDrawer == null) {
            List<CashDrawer> cashInDrawers = getCashInDrawers();
            if (!cashInDrawers.isEmpty()) {
                // If the picker yields null, the check below skips the post and the drawer stays
                // unset for the next attempt.
                cashDrawer = (CashDrawer) Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWERS"), cashInDrawers);
            } else {
                // With no cashed-in drawer, the form closes and a notification explains why.
                Utilities.close(this);
                new Notification(ResourceBundle.getInstance().getString("PETTY_CASH"), ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN")).show();
            }
        }
        if (cashDrawer != null) {
            com.selnoto.touchscreen.ui.PettyCash petty = new com.selnoto.touchscreen.ui.PettyCash();
            petty.setCashDrawer(cashDrawer.getId());
            petty.setAmount(amount);
            petty.setNote(note);
            petty.setCurrencyCode(currencyDropdown.getSelectedString());
            petty.setType(type.getName());
            AsyncModal.showProcessing();
            try {
                RequestEventMessage response =
                        FormManager.WSSERVICE.postRequest("/ui/cashInOut/pettyCash", new Mappable[]{petty});
                Mappable mappable = response.getMappable();
                if (mappable instanceof Status) {
                    Status status = (Status)mappable;
                    // The form closes only on a success Status. Otherwise it stays open with the
                    // user's input intact.
                    if (status.isSuccess()) {
                        Utilities.close(this);
                    }

                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Returns only the drawers that the store reports as cashed in. Non-CashDrawer entries are
     * skipped. On an exception it returns whatever was collected so far, which may be an empty
     * list.
     */
    public static List<CashDrawer> getCashInDrawers() {
        List<CashDrawer> cashInDrawers = new ArrayList<>();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer");
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                List<Mappable> cashDrawers = ((MappableList)mappable).getList();

                for (Mappable m : cashDrawers) {
                    if (m instanceof CashDrawer) {
                        CashDrawer cashDrawer = (CashDrawer)m;
                        if (Manager.getStore().isCashedIn(cashDrawer)) {
                            cashInDrawers.add(cashDrawer);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }

        return cashInDrawers;
    }
}
