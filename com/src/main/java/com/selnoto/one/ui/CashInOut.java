/*
 * Builds a cash-count form with one row per currency denomination, where each row holds a quantity
 * field, plus and minus buttons, the face value, an icon and that row's subtotal. Quantities come
 * in through Numpad prompts, and each change to a field updates its subtotal in the totals map,
 * the grand total label and the clear button. The static show method opens the form in a Modal
 * and, once it returns, reads a CashInOutInfo only if OK or postpone set the submitted flag.
 * setBreakdown and getCashInOutInfo pair the fields with the denominations by list position, so
 * the rows must be added in denomination order, as the constructor does.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class CashInOut extends Container {
    /**
     * Upper bound for a row's quantity, applied by the numpad handler and the plus and minus
     * handlers.
     */
    private static final int MAX_COUNT = 32767;

    private final int margin = Utilities.getMargin();

    private Resources res = Resources.getGlobalResources();

    private Container table = new Container(new BoxLayout(BoxLayout.Y_AXIS), "WhiteBox");
    /**
     * One shared constraint gives each of the five table columns 20% of the width, and every row,
     * the bar row and the total row reuse it so their columns line up.
     */
    private TableLayout.Constraint constraint = new TableLayout.Constraint().wp(20);

    /**
     * Holds the quantity fields in the same order as cashDenomination.getDenominations(), because
     * index i pairs a field with its denomination.
     */
    private ArrayList<TextField> textFields = new ArrayList<>();
    private long totalAmount = 0;
    private boolean submitted = false;
    private boolean postpone = false;

    /**
     * Keyed by face value, each value is that row's face value times its quantity; summing all the
     * values gives the grand total.
     */
    private HashMap<Long, Long> totals = new HashMap<>();
    private ResourceBundle resource = ResourceBundle.getInstance();
    private SelnotoLabel totalLabel = new SelnotoLabel(Formatter.formatCurrency(totalAmount));
    private SelnotoButton clearButton;
    private SelnotoButton cancelButton;
    private CurrencyDenominations cashDenomination;
    /**
     * The caller's starting count, where null means no earlier count; getCashInOutInfo overwrites
     * it.
     */
    private Integer count;

    /**
     * cashIn picks the title of the clear confirmation dialog, and together with isPostponed it
     * decides whether the postpone button stays.
     */
    public CashInOut(CurrencyDenominations cashDenomination, Integer count, boolean cashIn, boolean isPostponed) {
        Container barContainer = new Container(new TableLayout(1,5));
        Container bar = new Container(new BorderLayout());

        clearButton = new SelnotoButton.Builder()
            .setText(resource.getString("CLEAR").toUpperCase())
            .build();
        SelnotoButton postponeButton = new SelnotoButton.Builder()
            .setText(resource.getString("POSTPONE").toUpperCase())
            .build();
        new SelnotoButton.Builder();
        SelnotoButton okButton = SelnotoButton.Builder.ok().build();
        this.cashDenomination = cashDenomination;
        this.count = count;

        setLayout(new BorderLayout());

        table.setScrollableY(true);
        table.getAllStyles().setPadding(margin, margin, margin, margin);

        new SelnotoButton.Builder();
        cancelButton = SelnotoButton.Builder.cancel().build();

        cancelButton.addActionListener(event -> {
            Utilities.close(CashInOut.this);
        });

        clearButton.setEnabled(false);
        clearButton.addActionListener(evt -> {
            if (Options.yesNo(resource.getString(cashIn ? "CASH_IN" : "CASH_OUT"),
                    resource.getString("CASH_IN_OUT_DIALOG_CLEAR_CONFIRM"))) {
                clear();
            }
        });

        postponeButton.addActionListener(evt -> {
            ok(true);
        });

        okButton.addActionListener(evt -> {
            ok(false);
        });

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancelButton, clearButton, postponeButton, okButton));
        setSameSize(okButton, clearButton, postponeButton, cancelButton);

        // Postpone is kept only for a cash-out that is not already postponed and when the user
        // holds the CASH_OUT_CASH_DRAWER_POSTPONE grant; the button is removed after it has been
        // added to the south bar.
        if (isPostponed || cashIn || !Manager.getUser().isGranted("CASH_OUT_CASH_DRAWER_POSTPONE")) {
            postponeButton.remove();
        }

        // The icon resource name joins the currency name and the denomination icon with an
        // underscore, so name "EUR" and icon "10" give "EUR_10".
        for (CurrencyDenominations.Denomination denomination : cashDenomination.getDenominations()) {
            addRow(denomination.getAmount(), cashDenomination.getName() + "_" + denomination.getIcon());
        }

        // The dark bar sits in the fifth column below the last row and separates the row subtotals
        // from the grand total that follows.
        bar.getAllStyles().setBgColor(0x425065);
        bar.getAllStyles().setBgTransparency(255);
        bar.getAllStyles().setPadding(margin / 4, margin / 4, 0, 0);
        bar.getAllStyles().setMargin(margin, margin , 50, 0);

        barContainer.add(constraint, new Label()).add(constraint, new Label()).add(constraint, new Label()).
        add(constraint, new Label()).add(constraint, bar);
        table.add(barContainer);

        totalLabel.getAllStyles().setAlignment(RIGHT);
        Container test = new Container(new TableLayout(1,5));
        test.getAllStyles().setPadding(margin * 2, 0 , 0, 0);
        test.add(constraint, new SelnotoLabel(ResourceBundle.getInstance().getString(("TOTAL"))))
        .add(constraint, new Label()).add(constraint, new Label()).add(constraint, new Label())
        .add(constraint, totalLabel);
        table.add(test);
    }

    /**
     * Sets every quantity to "0"; the subtotals, the total and the clear button are then refreshed
     * by each field's data-changed listener from addRow.
     */
    public void clear() {
        for (TextField textField : textFields) {
            textField.setText("0");
        }
    }

    /**
     * Adds one denomination row. A missing icon image leaves the icon cell empty; any other
     * failure is logged and the row is skipped.
     */
    private void addRow(long amount, String icon) {
        try {
            TextField textField;
            Label iconLabel;
            SelnotoLabel amountLabel;
            SelnotoLabel totalAmoutLabel;
            Container row = new Container(new TableLayout(1,5));
            amountLabel = new SelnotoLabel(Formatter.formatCurrency(amount));
            Image iconImage = res.getImage(icon);
            // The icon is scaled to a height of twice the configured font size, in pixels; a
            // missing image gives a label with no icon.
            iconLabel = new Label("", iconImage == null ? null : iconImage.scaledHeight(Utilities.ptToPixel(Configuration.getFontSize() * 2.0f)));
            row.getAllStyles().setPadding(margin / 2, margin / 2, 0, 0);
            row.getAllStyles().setPaddingUnit((byte) 0);
            amountLabel.getAllStyles().setAlignment(RIGHT);
            iconLabel.getAllStyles().setAlignment(RIGHT);
            totalAmoutLabel = new SelnotoLabel(Formatter.formatCurrency(0L));
            totalAmoutLabel.getAllStyles().setAlignment(RIGHT);

            // Seeds this row's subtotal with zero so the first sum already has an entry for it.
            totals.put(amount, new Long(0));

            textField = new SelnotoInput();
            textField.setName("FIELD_" + amount);
            // The keyboard cannot edit the field. Values arrive only from the numpad on pointer
            // release, the plus and minus buttons, clear and setBreakdown, and the focus and
            // pointer settings let the field receive that release.
            textField.setEditable(false);
            textField.setFocusable(true);
            textField.setGrabsPointerEvents(true);
            
            // Opens a numpad for up to five digits, with the current value as its hint. A null or
            // empty result leaves the field as it was, and larger values are clamped, so 99999
            // becomes 32767.
            textField.addPointerReleasedListener(e->{
                Numpad np= new Numpad();
                np.setHint(textField.getText());
                np.setMax(5);
                String number = Numpad.getNumberStr("", np);
                if (number != null && !number.isEmpty()) {
                    if(Long.parseLong(number)> MAX_COUNT){
                        number = Long.toString(MAX_COUNT);
                    }
                    textField.setText(number);
                }
            });
                        
            textField.setText("0");
            textField.addDataChangedListener((type, i) ->{
                try {
                    // Recomputes this row from the field text, reading empty as 0: for example, 3
                    // at face value 500 gives 1500. It stores that in totals, then re-sums every
                    // row for the total label. Text that does not parse is caught and logged.
                    long temp = Integer.parseInt(textField.getText().equals("") ? "0" : textField.getText()) * amount;
                    long total = 0;
                    totalAmoutLabel.setText(Formatter.formatCurrency(temp));
                    totals.put(amount, temp);
                    for (Long value : totals.values()) {
                        total += value;
                    }
                    totalLabel.setText(Formatter.formatCurrency(total));
                    enableClear();
                } catch (Exception e) {
                    Log.e(e);
                }
            });
            
            SelnotoButton plusButton = new SelnotoButton.Builder().setIcon("add")
                    .setBgColor(0x48C0B9).build();
            plusButton.setName("ADD_" + amount);
            // Adds the entered number to the current quantity and caps the result at MAX_COUNT, so
            // 32000 plus 1000 gives 32767; empty input adds 0.
            plusButton.addActionListener((evnt) -> Numpad.getNumber(" + ", null, null,5, num -> {
                    int count = Integer.parseInt(num.equals("") ? "0" : num);
                    int temp = Integer.parseInt(textField.getText().equals("") ? "0" : textField.getText()) + count;
                    if (temp > MAX_COUNT){
                        temp = MAX_COUNT;
                    }
                    textField.setText(String.valueOf(temp));
            }));
                        
            SelnotoButton minusButton = new SelnotoButton.Builder().setIcon("subtract")
                    .setBgColor(0xD5305A).build();
            minusButton.setName("SUBTRACT_" + amount);
            // Subtracts the entered number and floors the result at 0, so 5 minus 8 gives 0.
            minusButton.addActionListener((evnt) -> Numpad.getNumber(" - ", null, null, 5, num -> {
                int count = Integer.parseInt(num.equals("") ? "0" : num);
                int temp = Math.max(Integer.parseInt(textField.getText().equals("") ? "0" : textField.getText()) - count, 0);
                if (temp > MAX_COUNT){
                    temp = MAX_COUNT;
                }
                textField.setText(String.valueOf(temp));
            }));
         
            Container buttons = BoxLayout.encloseX(plusButton, minusButton);
            
            // The column order here matches the five columns of the bar row and the total row.
            row.add(constraint, textField);
            row.add(constraint, buttons);
            row.add(constraint, amountLabel);
            row.add(constraint, iconLabel);
            row.add(constraint, totalAmoutLabel);

            table.add(row);
            // The field is appended only after the whole row is built, so a row whose construction
            // throws adds no field.
            textFields.add(textField);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Enables clear as soon as any quantity is non-zero, and stops at the first one it finds.
     */
    private void enableClear() {
        boolean enable = false;
        for (TextField textField : textFields) {
            if (Integer.parseInt(textField.getText()) != 0) {
                enable = true;
                break;
            }
        }
        clearButton.setEnabled(enable);
    }
    
    /**
     * Records submitted and the postpone choice before closing, so show can read them after the
     * modal returns.
     */
    private void ok(boolean postpone) {
            submitted = true;
            this.postpone = postpone;
            Utilities.close(this);
    }
    
    public boolean isPostponed() {
        return postpone;
    }

    /**
     * Prefills quantities from a face-value-to-quantity map. Each denomination is looked up by its
     * amount, and its field is found at the same list index. Denominations missing from the map
     * keep their current text, and a null or empty map changes nothing.
     */
    public void setBreakdown(TreeMap<Long, Integer> breakdown) {
        if (breakdown != null && !breakdown.isEmpty()) {
            long total = 0;
            for (int i = 0; i < cashDenomination.getDenominations().size(); i++) {
                CurrencyDenominations.Denomination denomination = cashDenomination.getDenominations().get(i);
                TextField field = textFields.get(i);
                Integer quantity = breakdown.get(denomination.getAmount());
                if (quantity != null) {
                    field.setText(Integer.toString(quantity));
                    // The subtotal is also written here directly, so the total computed below
                    // reflects the breakdown.
                    totals.put(denomination.getAmount(), denomination.getAmount() * quantity);
                }
            }
            for (Long value : totals.values()) {
                total += value;
            }
            totalLabel.setText(Formatter.formatCurrency(total));
            clearButton.setEnabled(true);
        }
    }

    /**
     * Only non-zero quantities go into the breakdown: for example, 3 × 500 and 2 × 100 give
     * {100=2, 500=3} and a total of 1700. The breakdown is ordered by face value because it is a
     * TreeMap.
     */
    public CashInOutInfo getCashInOutInfo() {
        TreeMap<Long, Integer> map = new TreeMap<>();
        long total = 0;
        for (int i = 0; i < cashDenomination.getDenominations().size(); i++) {
            CurrencyDenominations.Denomination denomination = cashDenomination.getDenominations().get(i);
            if (Integer.parseInt(textFields.get(i).getText()) != 0) {
                map.put(denomination.getAmount(), Integer.parseInt(textFields.get(i).getText()));
                total += denomination.getAmount() * Integer.parseInt(textFields.get(i).getText());
            }
        }
        // A postponed count is reported as -1. Without a starting count, the first count is 1.
        // Otherwise the stored count is incremented and the new value is reported; for example, a
        // stored 2 is reported as 3, so each re-count on the same dialog counts one more.
        if (postpone) {
            count = -1;
        }
        else if (count == null) {
            count = 1;
        }
        else {
            Integer count = this.count;
            this.count++;
        }
        return new CashInOutInfo(map, total, count);
    }

    /**
     * Clears only the submitted and postponed flags, so the same instance can be judged again; the
     * quantities and the count stay as they are.
     */
    public void reset() {
        this.submitted = false;
        postpone = false;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Always builds the form with isPostponed false. It returns null when the modal closes without
     * OK or postpone, for example through cancel.
     */
    public static CashInOutInfo show(String titleText, CurrencyDenominations cashDenomination, Integer count, boolean cashIn) {
        CashInOut cashInOut = new CashInOut(cashDenomination, count, cashIn, false);
        new Modal(titleText, cashInOut).show(50, true);

        return cashInOut.isSubmitted() ? cashInOut.getCashInOutInfo() : null;
    }

    /**
     * Carries the result of a count: the face value to quantity breakdown, the total in the same
     * units as the face values, and the count from getCashInOutInfo, which is -1 when postponed.
     */
    public static class CashInOutInfo {
        private final TreeMap<Long, Integer> breakdown;
        private final long total;
        private final int count;

        public CashInOutInfo(TreeMap<Long, Integer> breakdown, long total, int count) {
            this.breakdown = breakdown;
            this.total = total;
            this.count = count;
        }

        public TreeMap<Long, Integer> getBreakdown() {
            return breakdown;
        }

        public long getTotal() {
            return total;
        }

        public int getCount() {
            return count;
        }
    }
}
