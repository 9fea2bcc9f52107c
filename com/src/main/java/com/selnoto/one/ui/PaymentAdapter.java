/*
 * Abstract payment-entry panel that builds one NewPaymentInfo for the checked-out order, shows its
 * fields and submits it to the server. Server replies to payment type, split and seat requests
 * replace newPaymentInfo and are pushed back into the widgets by updateFromPaymentInfo. That
 * method also snapshots origPaymentInfo, which modifyAmount and refreshTendered use as their
 * baseline. Card, payment card and customer messages arrive while the panel is attached,
 * registered in initComponent and removed in deinitialize, and are moved onto the UI thread.
 * process posts the sale and answers follow-up prompts by filling in the missing value and posting
 * again, while subclasses supply the type buttons, order display and force, split and swipe
 * controls.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.Layout;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.SimpleTrackReader;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.spaysys.PaymentHandler;
import com.selnoto.net.Security;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PaymentAdapter extends Container implements EventMessageListener, RequiresOrder {
    /**
     * Working state of the payment being entered; every setX helper below writes through to it.
     * Server replies in selectPaymentType, process, updateSplit and splitBySeats replace the whole
     * object, so no old reference should be kept across those calls.
     */
    protected NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    /**
     * Snapshot made by updateFromPaymentInfo and used as the baseline for limits and prorated
     * gratuity in modifyAmount and for the cash back test in refreshTendered. It is null until
     * updateFromPaymentInfo has run, so those methods need that call first.
     */
    protected NewPaymentInfo origPaymentInfo;
    protected final int m = Utilities.getMargin();
    /**
     * Numeric payment types offered for the order, collected from button actions by
     * getPaymentTypes; paymentCardSwiped picks its fallback types from here, so it is empty until
     * getPaymentTypes has run.
     */
    final protected ArrayList<Integer> paymentTypes = new ArrayList();
    
    /**
     * Read once per instance from store params; Boolean.parseBoolean gives false for a missing
     * (null) param or any text other than true, ignoring case. With cash discount on, the
     * surcharge is folded into the shown amount; otherwise it is shown and added separately.
     */
    final protected boolean cashDiscount = Boolean.parseBoolean(Manager.getStore().getParam("CASH_DISCOUNT_ENABLED"));
    /**
     * Only matters when cashDiscount is off, where it decides whether surchargeLabel is a CheckBox
     * the cashier can untick.
     */
    final protected boolean canRemoveSurcharge = Boolean.parseBoolean(Manager.getStore().getParam("CC_SURCHARGE_REMOVE"));
    
    protected Label nameLabel = new Label();
    /**
     * A CheckBox only when cashDiscount is false and canRemoveSurcharge is true, otherwise a plain
     * Label. The constructor and surchargeCheckBoxChanged cast it to CheckBox under exactly that
     * condition, so changing this rule means changing those casts too.
     */
    protected Label surchargeLabel = (cashDiscount || !canRemoveSurcharge) ? new Label() : new CheckBox();
    protected Label numberLabel = new Label(ResourceBundle.getInstance().getString("NUMBER"));
    protected Label expDateLabel = new Label(ResourceBundle.getInstance().getString("EXP_DATE"));
    protected Label securityCodeLabel = new Label(ResourceBundle.getInstance().getString("SECURITY_CODE"));
    protected Label tenderedLabel = new Label(ResourceBundle.getInstance().getString("TENDERED"));
    protected Label amountLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT"));
    protected Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));
    protected Label tipLabel = new Label(ResourceBundle.getInstance().getString("TIP"));
    protected Label balanceLabel = new Label();
    protected SpanLabel splitLabel = new SpanLabel();
    protected CheckBox manualEntry = new CheckBox(ResourceBundle.getInstance().getString("MANUAL_ENTRY"));
    protected SelnotoInput numberField = new SelnotoInput();
    protected SelnotoInput expDateField = new SelnotoInput();
    protected SelnotoInput securityCodeField = new SelnotoInput();
    protected SelnotoInput tenderedField = new SelnotoInput();
    protected SelnotoInput amountField = new SelnotoInput();
    protected SelnotoInput gratuityField = new SelnotoInput();
    protected SelnotoInput tipField = new SelnotoInput();
    protected Dropdown securityCodeDropdown = new Dropdown();
    /**
     * Kept in a field so updateFromPaymentInfo can detach the current handler before attaching the
     * one for room number, customer or card number; attaching without removing would leave several
     * handlers on the number field.
     */
    protected ActionListener numberListener = (ActionListener) (ev -> {
        getNumber();
    });
    
    /**
     * True until the first quick-cash press, so that press replaces the prefilled tendered amount
     * instead of adding to it; see addTendered.
     */
    protected boolean firstAdd = true;
    /**
     * Pushed to Manager when the panel is attached and again after each payment type change in
     * selectPaymentType.
     */
    protected int cardReaderMode = Manager.CARD_READER_MODE_CREDIT;

    /**
     * Percentages for the three quick tip buttons, from store config with defaults 15, 18 and 20.
     * The button labels are fixed from these values at construction, while the click handlers read
     * the fields when pressed.
     */
    protected int tipPercentage1 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_1", 15);
    protected int tipPercentage2 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_2", 18);
    protected int tipPercentage3 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_3", 20);

    /**
     * Common colours for the quick buttons; each button below starts from it through new
     * Builder(base) and adds its own text and action.
     */
    protected SelnotoButton.Builder base = new SelnotoButton.Builder()
            .setBgColor(0xeceff4)
            .setFontColor(Utilities.FONT_COLOR);

    /**
     * Quick-cash buttons pass whole currency units; addTendered multiplies by 100 into the
     * hundredths that NewPaymentInfo stores.
     */
    protected SelnotoButton add1 = new SelnotoButton.Builder(base)
            .setText("1.00")
            .setMargin(4, 4, 4, 4)
            .addActionListener(ev -> addTendered(1))
            .build();

    protected SelnotoButton add5 = new SelnotoButton.Builder(base)
            .setText("5.00")
            .addActionListener(ev -> addTendered(5))
            .build();

    protected SelnotoButton add10 = new SelnotoButton.Builder(base)
            .setText("10.00")
            .addActionListener(ev -> addTendered(10))
            .build();

    protected SelnotoButton add20 = new SelnotoButton.Builder(base)
            .setText("20.00")
            .addActionListener(ev -> addTendered(20))
            .build();

    protected SelnotoButton add100 = new SelnotoButton.Builder(base)
            .setText("100.00")
            .addActionListener(ev -> addTendered(100))
            .build();

    /**
     * Rounds tendered up to the next whole unit; see nextUp.
     */
    protected SelnotoButton nextUp = new SelnotoButton.Builder(base)
            .setText("NEXT UP")
            .addActionListener(ev -> nextUp())
            .build();

    /**
     * Each tip button sets the tip to that percentage of the tip base worked out in tipPercent.
     */
    protected SelnotoButton tip1 = new SelnotoButton.Builder(base)
            .setText(tipPercentage1 + "%")
            .addActionListener(ev -> tipPercent(tipPercentage1))
            .build();

    protected SelnotoButton tip2 = new SelnotoButton.Builder(base)
            .setText(tipPercentage2 + "%")
            .addActionListener(ev -> tipPercent(tipPercentage2))
            .build();

    protected SelnotoButton tip3 = new SelnotoButton.Builder(base)
            .setText(tipPercentage3 + "%")
            .addActionListener(ev -> tipPercent(tipPercentage3))
            .build();

    /**
     * Open percentage: asks for a number on the numpad and applies it like the fixed tip buttons,
     * parsing the entered text with Integer.valueOf.
     */
    protected SelnotoButton tipOpen = new SelnotoButton.Builder(base)
            .setText("%")
            .addActionListener(ev -> Numpad.getNumber(ResourceBundle.getInstance().getString("NUMBER").toUpperCase(), null, 1, 3, (input) -> {
                tipPercent(Integer.valueOf(input));
            }))
            .build();

    /**
     * Gives each input a fixed component name and, only when surchargeLabel was built as a
     * CheckBox, wires that box up.
     */
    public PaymentAdapter(Layout l) {
        super(l);
        manualEntry.setName("PAYMENT_MANUAL_ENTRY");
        numberField.setName("PAYMENT_NUMBER");
        expDateField.setName("PAYMENT_EXP_DATE");
        securityCodeField.setName("PAYMENT_SECURITY_CODE");
        tenderedField.setName("PAYMENT_TENDERED");
        amountField.setName("PAYMENT_AMOUNT");
        gratuityField.setName("PAYMENT_GRATUITY");
        tipField.setName("PAYMENT_TIP");
        
        // cc surcharge remove
        if (!cashDiscount && canRemoveSurcharge) {
            // Starts ticked, meaning the surcharge is charged; unticking sets the
            // surcharge-disabled flag on newPaymentInfo through surchargeCheckBoxChanged.
            CheckBox checkBox = (CheckBox) surchargeLabel;
            checkBox.setSelected(true);
            checkBox.setOppositeSide(false);
            checkBox.addChangeListener((e) -> {
                surchargeCheckBoxChanged();
            });
        }
    }
    
    /**
     * A ticked box means the surcharge applies. Tendered is recomputed only when the tendered
     * field is locked; an editable tendered keeps what the cashier entered.
     */
    protected void surchargeCheckBoxChanged() {
        newPaymentInfo.setSurchargeDisabled(!((CheckBox) surchargeLabel).isSelected());
        setTenderedIfDisabled();
        revalidate();
    }
    
    /**
     * Numpad entry for the card or account number, with the current number as a hint. A cancelled
     * or empty entry changes nothing. Swiped card data is dropped before the typed number is
     * stored, so the payment never carries both.
     */
    protected void getNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);
        if (newPaymentInfo.getNumber() != null && !newPaymentInfo.getNumber().isEmpty()) {
            numpad.setHint(newPaymentInfo.getNumber());
        }
        String number = Numpad.getNumberStr(ResourceBundle.getInstance().getString("NUMBER"), numpad);
        if (number != null && !number.isEmpty()) {
            clearPaymentCardData();
            setNumber(number);
        }
    }    
    
    /**
     * Room number entry: when the payment asks no name it falls back to the numeric pad, otherwise
     * a full keyboard allows letters. Same empty, cancel and card-clearing rules as getNumber.
     */
    protected void getRoomNumber() {
        if (newPaymentInfo.isNameDisabled()) {
            getNumber();
        } else {
            String roomNumber = Keyboard.show(ResourceBundle.getInstance().getString("ROOM_NUMBER"), false);
            if (roomNumber != null && !roomNumber.isEmpty()) {
                clearPaymentCardData();
                setNumber(roomNumber);
            }
        }
    }    
    
    /**
     * Opens the customer search; closing it without a customer leaves the current one in place.
     */
    protected void getCustomer() {
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
        Customer customer = customerInfo.getCustomer();
        if (customer != null) {
            setCustomer(customer);
        }
    }    
    
    /**
     * Puts the customer's name in both the number field and the name label and stores id and name
     * on newPaymentInfo. The balance lookup runs on FormManager.THREAD so the UI is not held, and
     * its result is posted back with callSerially because components must be changed on the UI
     * thread. A null balance or a failed lookup leaves balanceLabel unchanged; only the
     * card-number branch of updateFromPaymentInfo clears it.
     */
    protected void setCustomer(Customer customer) {
        numberField.setText(customer.getName());
        nameLabel.setText(customer.getName());
        newPaymentInfo.setCustomer(customer.getId());
        newPaymentInfo.setName(customer.getName());

        FormManager.THREAD.run(() -> {
            try {
                Long balance = customer.getBalance(Manager.getStore());
                if (balance != null) {
                    Display.getInstance().callSerially(() -> {
                        balanceLabel.setText(ResourceBundle.getInstance().getString("BALANCE") + ": " + Formatter.formatCurrency(balance));
                        revalidate();
                    });
                }
            } catch (Exception e) {
                Log.e(e);
            }
        });
        repaint();
    }

    /**
     * Runs when the panel is attached: sets both reader modes and makes this panel the exclusive
     * listener for card, payment card and customer messages. deinitialize undoes the same three
     * registrations, so the two lists must be kept in step.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        
        Manager.setCardReaderMode(cardReaderMode);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);

        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, CardData.class.getName());
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, Customer.class.getName());
    }
    
    /**
     * True only for text Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. Null, empty text, decimals such as 1.5 and values beyond int range give false, and
     * selectPaymentType then treats the text as a currency code.
     */
    protected boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (final NumberFormatException | NullPointerException nfe) {
            return false;
        }
    }
    
    /**
     * Amounts are in hundredths. Example: tendered prefilled at 1234, a first press of 5 gives 500
     * because the prefilled value is discarded, and a following press of 20 gives 2500. With the
     * PROCESS_CASH_BUTTONS store param on, every press submits the sale at once without force.
     */
    protected void addTendered(long amount) {
        setTendered((firstAdd ? 0 : newPaymentInfo.getTendered()) + (amount * 100));
        firstAdd = false;
        if (Boolean.parseBoolean(Manager.getStore().getParam("PROCESS_CASH_BUTTONS"))) {
            process(false);
        }
    }    
    
    /**
     * Rounds tendered up to a whole unit: 1234 / 100F = 12.34, ceil gives 13, times 100 gives
     * 1300; an exact 1200 stays 1200. It leaves firstAdd as it is, and like addTendered it may
     * submit at once.
     */
    protected void nextUp() {
        setTendered(100 * (long) Math.ceil(newPaymentInfo.getTendered() / 100F));
        if (Boolean.parseBoolean(Manager.getStore().getParam("PROCESS_CASH_BUTTONS"))) {
            process(false);
        }
    }        
    
    /**
     * Tip base is the subtotal, less its share of comps and discounts when the before-comp flag is
     * set, and less its tax share unless tips are after tax. Example: order total 10000 with 1000
     * comps and discounts and 800 tax, subtotal 5000, both deductions on: 5000 - 500 - 400 = 4100,
     * and 18% gives round(738.0) = 738.
     */
    protected void tipPercent(int percent) {
        long amount = newPaymentInfo.getSubTotal();
        amount = amount
                - (newPaymentInfo.isTipAndGratuityBeforeCompAndDisc() ? getPaymentCompAndDiscountAmount(amount) : 0)
                - (newPaymentInfo.isTipAndGratuityAfterTax() ? 0 : getPaymentTaxAmount(amount));
        setTip(Math.round(amount * percent / 100D));
    }
    
    /**
     * Share of order tax falling on this amount. Paying the whole order takes the full tax total
     * exactly, with no rounding; otherwise it is prorated, e.g. tax 800 on a 10000 order with
     * amount 2500 gives round(800 x 0.25) = 200. An order total of 0 gives 0 instead of dividing
     * by zero.
     */
    protected long getPaymentTaxAmount(long amount) {
        long paymentTaxAmount = 0;
        if (amount == newPaymentInfo.getOrderTotal()) {
            paymentTaxAmount = newPaymentInfo.getOrderTaxTotal();
        } else if (newPaymentInfo.getOrderTotal() != 0) {
            paymentTaxAmount = Math.round(newPaymentInfo.getOrderTaxTotal() * ((double) amount / (double) newPaymentInfo.getOrderTotal()));
        }
        return paymentTaxAmount;
    }

    /**
     * Same proration as getPaymentTaxAmount, applied to comps plus discounts: comps 600 and
     * discounts 400 on a 10000 order with amount 5000 give 500.
     */
    protected long getPaymentCompAndDiscountAmount(long amount) {
        long paymentCompAndDiscountAmount = 0;
        if (amount == newPaymentInfo.getOrderTotal()) {
            paymentCompAndDiscountAmount = newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal();
        } else if (newPaymentInfo.getOrderTotal() != 0) {
            paymentCompAndDiscountAmount = Math.round((newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal()) 
                    * ((double) amount / (double) newPaymentInfo.getOrderTotal()));
        }
        return paymentCompAndDiscountAmount;
    }
    
    /**
     * These setters keep newPaymentInfo and the matching input in step; a null value goes to both
     * unchanged.
     */
    protected void setNumber(String number) {
        newPaymentInfo.setNumber(number);
        numberField.setText(number);
    }    
    
    protected void setExpDate(String expDate) {
        newPaymentInfo.setExpDate(expDate);
        expDateField.setText(expDate);
    }    
    
    protected void setSecurityCode(String securityCode) {
        newPaymentInfo.setSecurityCode(securityCode);
        securityCodeField.setText(securityCode);
    }    
    
    /**
     * Stores the raw value and shows it formatted; other methods read field texts back with
     * Formatter.parseAmount, so formatting and parsing have to round-trip.
     */
    protected void setTendered(long tendered) {
        newPaymentInfo.setTendered(tendered);
        tenderedField.setText(Formatter.formatCurrency(tendered));
    }   
    
    /**
     * The stored subtotal never includes the surcharge, but in cash discount mode the shown amount
     * adds it: subtotal 10000 with surcharge 350 shows the formatted 10350.
     */
    protected void setAmount(long amount) {
        newPaymentInfo.setSubTotal(amount);
        amountField.setText(Formatter.formatCurrency(amount + (cashDiscount ? newPaymentInfo.getSurcharge() : 0)));
        setTenderedIfDisabled();
    }    
    
    /**
     * Like setAmount and setTip, each change refreshes tendered when the tendered field is locked.
     */
    protected void setGratuity(long gratuity) {
        newPaymentInfo.setGratuity(gratuity);
        gratuityField.setText(Formatter.formatCurrency(gratuity));
        setTenderedIfDisabled();
    }  
    
    protected void setTip(long tip) {
        newPaymentInfo.setTip(tip);
        tipField.setText(Formatter.formatCurrency(tip));
        setTenderedIfDisabled();
    }    
    
    /**
     * When the cashier cannot edit tendered it is kept equal to subtotal + final surcharge +
     * gratuity + tip, e.g. 5000 + 150 + 0 + 738 = 5888. It runs after every amount, gratuity, tip
     * or surcharge-flag change so the locked value never lags.
     */
    protected void setTenderedIfDisabled() {
        if (newPaymentInfo.isTenderedDisabled()) {
            // comp & discount , cc surcharge remove
            setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
        }        
    }
    
    /**
     * Applies a value typed into one of the amount inputs and rebalances the others. Tip edits
     * need the NEW_PAYMENT_TIP_ADJUST grant; without it the call does nothing. The old values are
     * read from the field texts before any change because the later steps compare against them.
     * Needs origPaymentInfo, so updateFromPaymentInfo must have run.
     */
    protected void modifyAmount(SelnotoInput field, long amount) {
        if (!field.equals(tipField) || FormManager.isGranted("NEW_PAYMENT_TIP_ADJUST") != null) {
            long origTendered = Formatter.parseAmount(tenderedField.getText());
            long origAmount = Formatter.parseAmount(amountField.getText());
            long origGratuity = Formatter.parseAmount(gratuityField.getText());
            long origTotal = getTotal();

            if (field.equals(amountField)) {
                setAmount(amount);

                // Surcharge is recomputed only when the original type is one of the credit types,
                // not debit. In cash discount mode a typed 10350, if calculateSubTotal returns
                // 10000, gives surcharge 350 and subtotal 10000, so the field still shows 10350.
                // Otherwise the surcharge is computed on top of the typed amount.
                if (origPaymentInfo.getType() == Payment.PAYMENT_CREDIT
                        || origPaymentInfo.getType() == Payment.PAYMENT_EXT_CREDIT
                        || origPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    long amt = Formatter.parseAmount(amountField.getText());

                    if (cashDiscount) {
                        newPaymentInfo.setSurcharge(amount - Payment.calculateSubTotal(Manager.getStore(), amount, amount));
                        setAmount(amount - newPaymentInfo.getSurcharge());
                    } else {
                        newPaymentInfo.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), amt));
                    }

                    refreshSurcharge();
                    revalidate();
                }

                // Gratuity follows the amount down only if it was not edited by hand: amount and
                // gratuity still equal the originals, or the gratuity equals the prorated value
                // for the previous amount. Example: original 5000 with 900 gratuity; amount 2500
                // gives 450; then 2000 finds 450 matching and gives 360. A typed 300 would stay,
                // and raising the amount never rescales.
                if (origPaymentInfo.getGratuity() != 0
                        && amount < origPaymentInfo.getSubTotal()
                        && ((origAmount == origPaymentInfo.getSubTotal() && origGratuity == origPaymentInfo.getGratuity())
                        || origGratuity == getGratuity(origAmount, origPaymentInfo.getSubTotal(), origPaymentInfo.getGratuity()))) {
                    setGratuity(getGratuity(amount, origPaymentInfo.getSubTotal(), origPaymentInfo.getGratuity()));
                }
            } else if (field.equals(gratuityField)) {
                // A gratuity above the original is refused with a notice naming the original
                // value; the stored gratuity is left as it was.
                if (amount > origPaymentInfo.getGratuity()) {
                    String[] params = {
                        ResourceBundle.getInstance().getString("CURRENCY_SYMBOL") + Formatter.formatAmount(origPaymentInfo.getGratuity())
                    };
                    Notification notification = new Notification(
                            ResourceBundle.getInstance().getString("ERROR"),
                            ResourceBundle.getInstance().getString("EXCEEDED_ORIGINAL_GRATUITY", params));
                    notification.show();
                } else {
                    setGratuity(amount);
                }
            } else if (field.equals(tipField)) {
                setTip(amount);
            }
            // Total after the edit, from the field texts, compared with the old values below.
            long newTotal = getTotal();

            // Unless the type shows cash back, a tendered value below the new total is split back
            // into the parts, filling amount, then gratuity, then tip. With amount 5000 and
            // gratuity 900: 6200 sets tip 300; 5500 sets gratuity 500 and tip 0; 4000 sets amount
            // 4000 with no gratuity or tip. Tendered at or above the total changes nothing.
            if (field.equals(tenderedField)) {
                if (!origPaymentInfo.showCashBack(Manager.getStore(), origPaymentInfo.getType()) && amount < newTotal) {
                    if (amount > origAmount) {
                        if (amount > origAmount + origGratuity) {
                            setTip(amount - origAmount - origGratuity);
                        } else {
                            setGratuity(amount - origAmount);
                            setTip(0);
                        }
                    } else {
                        setAmount(amount);
                        setGratuity(0);
                        setTip(0);
                    }
                }
            } else if ((origTendered == origTotal && origTotal != newTotal) || origTendered < newTotal) {
                refreshTendered();
            }
        }
    }

    /**
     * Prorates a gratuity to a new amount: 2500 of an original 5000 with gratuity 900 gives
     * round(0.5 x 900) = 450. modifyAmount only calls it when the new amount is below the original
     * subtotal.
     */
    protected long getGratuity(long amount, long origAmount, long origGratuity) {
        return Math.round(((double) amount / (double) origAmount) * origGratuity);
    }

    /**
     * Total as shown, parsed back from field texts rather than read from newPaymentInfo. The
     * surcharge label is added only when the surcharge is not disabled, the label has text and
     * cash discount is off; in cash discount mode setAmount already puts the surcharge inside the
     * shown amount, so adding it again would count it twice.
     */
    protected long getTotal() {
        return Formatter.parseAmount(amountField.getText())
                + Formatter.parseAmount(gratuityField.getText())
                + Formatter.parseAmount(tipField.getText())
                + (!newPaymentInfo.isSurchargeDisabled() && surchargeLabel.getText() != null && !surchargeLabel.getText().isEmpty() && !cashDiscount ? Formatter.parseAmount(surchargeLabel.getText()) : 0);
    }
    
    /**
     * Copies the shown total into tendered, except for types where origPaymentInfo shows cash
     * back, which leave tendered as entered.
     */
    protected void refreshTendered() {
        if (!origPaymentInfo.showCashBack(Manager.getStore(), origPaymentInfo.getType())) {
            setTendered(getTotal());
        }
    }
        
    /**
     * Pushes a NewPaymentInfo into every widget. Each caller in this class passes the field
     * newPaymentInfo itself, so parameter and field are one object and the setX calls below write
     * back into it. First a separate origPaymentInfo is rebuilt from the written form of the
     * argument to serve as the edit baseline. Any exception is logged and the panel is still
     * revalidated.
     */
    protected void updateFromPaymentInfo(NewPaymentInfo newPaymentInfo) {
        try {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            origPaymentInfo = new NewPaymentInfo();
            origPaymentInfo.read(factory, newPaymentInfo.write(factory, false));

            boolean numberEnabled = !newPaymentInfo.isNumberDisabled();
            boolean expDateEnabled = !newPaymentInfo.isExpDateDisabled();
            boolean securityCodeEnabled = !newPaymentInfo.isSecurityCodeDisabled();
            boolean tenderedEnabled = !newPaymentInfo.isTenderedDisabled();
            boolean amountEnabled = !newPaymentInfo.isSubTotalDisabled();
            boolean gratuityEnabled = !newPaymentInfo.isGratuityDisabled();
            boolean tipEnabled = !newPaymentInfo.isTipDisabled();
            boolean manualEntryEnabled = !newPaymentInfo.isManualEntryDisabled();

            nameLabel.setText(newPaymentInfo.getName());
            // PAYMENT_ROOM_CHARGE turns the number field into a free-text room number prompt and
            // hides the expiry and security code inputs.
            if (newPaymentInfo.getType() == Payment.PAYMENT_ROOM_CHARGE) {
                numberLabel.setText(ResourceBundle.getInstance().getString("ROOM_NUMBER"));
                numberField.removePointerReleasedListener(numberListener);
                numberListener = (ActionListener) (ev -> {
                    getRoomNumber();
                });
                numberField.addPointerReleasedListener(numberListener);

                expDateLabel.setVisible(false);
                expDateField.setVisible(false);
                securityCodeLabel.setVisible(false);
                securityCodeField.setVisible(false);
                securityCodeDropdown.setVisible(false);
                securityCodeDropdown.setVisible(false);
                setNumber(newPaymentInfo.getNumber());
            } else if (!newPaymentInfo.isNameDisabled()) {
                numberLabel.setText(ResourceBundle.getInstance().getString("NAME"));
                numberField.removePointerReleasedListener(numberListener);
                numberListener = (ActionListener) (ev -> {
                    getCustomer();
                });
                numberField.setFocusable(true);
                numberField.setGrabsPointerEvents(true);
                numberField.addPointerReleasedListener(numberListener);

                expDateLabel.setVisible(false);
                expDateField.setVisible(false);
                securityCodeLabel.setVisible(false);
                securityCodeField.setVisible(false);
                securityCodeDropdown.setVisible(false);
                securityCodeDropdown.setVisible(false);

                if (FormManager.getCheckedOutOrder().getCustomer() != null) {
                    setCustomer(FormManager.getCheckedOutOrder().getCustomer());
                } else {
                    setNumber(newPaymentInfo.getNumber());
                }
            } else {
                // Plain card number entry: any customer link is cleared, the balance line emptied
                // and the card inputs shown again, since an earlier type may have hidden them.
                newPaymentInfo.setCustomer(null);
                numberLabel.setText(ResourceBundle.getInstance().getString("NUMBER"));
                numberField.removePointerReleasedListener(numberListener);
                numberListener = (ActionListener) (ev -> {
                    getNumber();
                });
                numberField.setFocusable(true);
                numberField.setGrabsPointerEvents(true);
                numberField.addPointerReleasedListener(numberListener);
                balanceLabel.setText(null);
                expDateLabel.setVisible(true);
                expDateField.setVisible(true);
                securityCodeLabel.setVisible(true);
                securityCodeField.setVisible(true);
                securityCodeDropdown.setVisible(true);
                securityCodeDropdown.setVisible(true);
                setNumber(newPaymentInfo.getNumber());
            }

            refreshSurcharge();
            
            numberLabel.setEnabled(numberEnabled);
            numberField.setEnabled(numberEnabled);
            expDateLabel.setEnabled(expDateEnabled);
            expDateField.setEnabled(expDateEnabled);
            securityCodeLabel.setEnabled(securityCodeEnabled);
            securityCodeField.setEnabled(securityCodeEnabled);
            securityCodeDropdown.setEnabled(securityCodeEnabled);
            tenderedLabel.setEnabled(tenderedEnabled);
            tenderedField.setEnabled(tenderedEnabled);
            add1.setEnabled(tenderedEnabled);
            add5.setEnabled(tenderedEnabled);
            add10.setEnabled(tenderedEnabled);
            add20.setEnabled(tenderedEnabled);
            add100.setEnabled(tenderedEnabled);
            nextUp.setEnabled(tenderedEnabled);
            amountLabel.setEnabled(amountEnabled);
            amountField.setEnabled(amountEnabled);
            gratuityLabel.setEnabled(gratuityEnabled);
            gratuityField.setEnabled(gratuityEnabled);
            tipLabel.setEnabled(tipEnabled);
            tipField.setEnabled(tipEnabled);
            tip1.setEnabled(tipEnabled);
            tip2.setEnabled(tipEnabled);
            tip3.setEnabled(tipEnabled);
            tipOpen.setEnabled(tipEnabled);
            manualEntry.setVisible(manualEntryEnabled);
            manualEntry.setOppositeSide(false);
            setForceEnabled(!newPaymentInfo.isForceDisabled());
            setSplitBySeatsEnabled(!newPaymentInfo.isSplitBySeatsDisabled());
            setSplitEnabled(!newPaymentInfo.isSplitDisabled());
            setExpDate(newPaymentInfo.getExpDate());
            setSecurityCode(newPaymentInfo.getSecurityCode());

            if (newPaymentInfo.isTenderedDisabled()) {
                // comp & discount , cc surcharge remove
                setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
            } else {
                setTendered(newPaymentInfo.getTendered());
            }

            // Each of these setters calls setTenderedIfDisabled, so a locked tendered is
            // recomputed again from the same values; an editable tendered keeps the value set just
            // above.
            setAmount(newPaymentInfo.getSubTotal());
            setGratuity(newPaymentInfo.getGratuity());
            setTip(newPaymentInfo.getTip());
            
            // Lets the subclass show an order carried in the info, if any.
            if (newPaymentInfo.getOrder() != null) {
                updateOrder(newPaymentInfo.getOrder());
            }
            tenderedLabel.setText(newPaymentInfo.isCashBack() ? ResourceBundle.getInstance().getString("CASH_BACK") : ResourceBundle.getInstance().getString("TENDERED"));
            // split holds the payments still to take and splitTotal their count, so the label
            // counts up: with splitTotal 3, split 3 shows payment 1 of 3 and split 1 shows 3 of 3.
            // Without both values the label keeps its previous text.
            if (newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null) {
                String[] params = {
                    String.valueOf(newPaymentInfo.getSplitTotal() - newPaymentInfo.getSplit() + 1),
                    String.valueOf(newPaymentInfo.getSplitTotal())
                };
                String text = ResourceBundle.getInstance().getString("PAYMENT_X_OF_Y", params);
                splitLabel.setText(text);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        revalidate();
    }
    
    /**
     * Hides the surcharge line when the surcharge is 0. setHidden and setVisible are switched
     * together so the label neither takes layout space nor paints, and the cleared text makes
     * getTotal skip it.
     */
    protected void refreshSurcharge() {
        if (newPaymentInfo.getSurcharge() != 0) {
            surchargeLabel.setHidden(false);
            surchargeLabel.setVisible(true);
            surchargeLabel.setText(ResourceBundle.getInstance().getString("SURCHARGE") + ": " + Formatter.formatCurrency(newPaymentInfo.getSurcharge()));
        } else {
            surchargeLabel.setHidden(true);
            surchargeLabel.setVisible(false);
            surchargeLabel.setText("");
        }
    }
    
    /**
     * Switches payment type from a button value: numeric text is a payment type id, anything else
     * a foreign currency code paid as cash. The choice is posted to the server and only a
     * NewPaymentInfo reply is applied; a null or other reply leaves the local type change in
     * newPaymentInfo without refreshing the widgets. Failures are logged.
     */
    protected void selectPaymentType(String type) {
        Integer selectedType = getSelectedPaymentType();
        
        // Compares the string form of the current type, so a currency code never matches and
        // always posts again.
        if (selectedType != null && type.equals(selectedType.toString())) {
            return;
        }
        
        if (isNumeric(type)) {
            newPaymentInfo.setType(Integer.parseInt(type));
            newPaymentInfo.setForeignCurrencyCode(null);
        } else {
            // non-numeric types are foreign currency codes
            newPaymentInfo.setType(Payment.PAYMENT_CASH);
            newPaymentInfo.setForeignCurrencyCode(type);            
        }

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/"  + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                            new Mappable[]{
                                newPaymentInfo
                            });
            if (response != null) {
                Mappable mappable = response.getMappable();
                if (mappable instanceof NewPaymentInfo) {
                    newPaymentInfo = (NewPaymentInfo)mappable;
                    cardReaderMode = Manager.CARD_READER_MODE_CREDIT;

                    // Card data survives switching among PAYMENT_CREDIT, PAYMENT_EXT_CREDIT,
                    // PAYMENT_DEBIT and PAYMENT_EXT_DEBIT, but is dropped for
                    // PAYMENT_CREDIT_AUTH_ONLY and any type outside isCreditOrDebit.
                    if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || !isCreditOrDebit(newPaymentInfo.getType())) {
                        clearPaymentCardData();
                    }
                    // Reader mode is CARD_READER_MODE_CUSTOMER for PAYMENT_BILL,
                    // CARD_READER_MODE_PLAIN for PAYMENT_GIFT and CARD_READER_MODE_CREDIT
                    // otherwise. It is pushed to Manager before the fields are refreshed.
                    if (newPaymentInfo.getType() == Payment.PAYMENT_BILL) {
                        cardReaderMode = Manager.CARD_READER_MODE_CUSTOMER;
                        // The swipe control is shown only when this terminal has a payment
                        // terminal and a client can be obtained for it; otherwise showSwipe is not
                        // called for bill or gift.
                        if (Manager.getTerminal().getPaymentTerminal() != null) {
                            TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                            if (terminalClient != null) {
                                showSwipe(true);
                            }
                        }
                    } else if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT) {
                        cardReaderMode = Manager.CARD_READER_MODE_PLAIN;
                        if (Manager.getTerminal().getPaymentTerminal() != null) {
                            TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                            if (terminalClient != null) {
                                showSwipe(true);
                            }
                        }
                    } else {
                        showSwipe(false);
                        cardReaderMode = Manager.CARD_READER_MODE_CREDIT;
                    }
                    
                    // Card reader is disabled for gift cards with the Paysys handler
                    if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT && Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                        cardReaderMode = Manager.CARD_READER_MODE_PLAIN;
                    }
                    
                    Manager.setCardReaderMode(cardReaderMode);
                    
                    updateFromPaymentInfo(newPaymentInfo);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Includes PAYMENT_CREDIT_AUTH_ONLY, so a caller that must treat it apart tests it separately,
     * as selectPaymentType does.
     */
    protected static boolean isCreditOrDebit(int paymentType) {
        return paymentType == Payment.PAYMENT_CREDIT ||
                paymentType == Payment.PAYMENT_EXT_CREDIT ||
                paymentType == Payment.PAYMENT_CREDIT_AUTH_ONLY ||
                paymentType == Payment.PAYMENT_DEBIT ||
                paymentType == Payment.PAYMENT_EXT_DEBIT;
    }

    /**
     * Leaves the payment panel: to the payments list, as the mobile or desktop form by FormManager
     * mode, when the order already has payments, otherwise back to the order screen.
     */
    protected void cancel() {
        if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
            if (FormManager.getMode() == FormManager.MOBILE) {
                FormManager.show(new PaymentsScreen());
            } else {
                FormManager.show(new OrderPayments());
            }
        } else {
            FormManager.orderScreen();
        }
    }
    
    /**
     * Submits the sale, copying force and the manual-entry box onto newPaymentInfo first. Several
     * replies ask for one more value; the handler stores it and calls process again with the same
     * force flag, which runs the whole flow again.
     */
    protected void process(boolean force) {
        newPaymentInfo.setForce(force);
        newPaymentInfo.setManualEntry(manualEntry.isSelected());

        // Maps the selected dropdown text to a code by comparing with localized labels:
        // CARD_CONF_VALUE_NOT_PROVIDED gives 0, PRESENT 1, ILLEGIBLE 2, NOT_ON_CARD 9. No
        // selection or unmatched text gives 0.
        if (!newPaymentInfo.isSecurityCodeDisabled()) {
            String securityConfCode = "0";
            if (securityCodeDropdown.getSelectedString() != null) {
                ResourceBundle resource = ResourceBundle.getInstance();
                if (securityCodeDropdown.getSelectedString().equals(resource.getString("CARD_CONF_VALUE_NOT_PROVIDED"))) {
                    securityConfCode = "0";
                } else if (securityCodeDropdown.getSelectedString().equals(resource.getString("CARD_CONF_VALUE_PRESENT"))) {
                    securityConfCode = "1";
                } else if (securityCodeDropdown.getSelectedString().equals(resource.getString("CARD_CONF_VALUE_ILLEGIBLE"))) {
                    securityConfCode = "2";
                } else if (securityCodeDropdown.getSelectedString().equals(resource.getString("CARD_CONF_VALUE_NOT_ON_CARD"))) {
                    securityConfCode = "9";
                }
            }
            newPaymentInfo.setSecurityCodeConf(securityConfCode);
        }

        // Order-change handling stays off while the sale is in flight; the finally block below
        // turns it back on whatever the outcome and disposes the processing modal.
        FormManager.setHandleOrderChange(false);

        if (newPaymentInfo.showProcessing(Manager.getStore(), Manager.getTerminal())) {
            AsyncModal.showProcessing();
        }
        // Deferred with callSerially, so this method returns before the blocking post runs in a
        // later UI cycle.
        Display.getInstance().callSerially(() -> {
            try {
                // Timeout comes from the PAYMENT_TRANSACTION_TIMEOUT config, defaulting to 30000.
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest(
                        "/ui/payment/sale",
                        com.selnoto.touchscreen.Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000),
                        new Mappable[]{
                            newPaymentInfo
                        });

                Mappable mappable = response.getMappable();
                // handlePrint receives every reply before its content is inspected.
                Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);

                if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                    // Success with an Order payload while the current order is still open installs
                    // that order and leaves through cancel; any other success goes to
                    // handleCheckInResponse.
                    if (status.isSuccess()) {
                        if (status.getMessage() != null) {
                            new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                        }
                        if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order
                                && Manager.getOrderManager().getOrder() != null
                                && !Manager.getOrderManager().getOrder().isClosed()) {
                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order) status.getStatus());
                            cancel();
                        } else {
                            FormManager.handleCheckInResponse(response, true);
                        }
                    } else if (status.getStatus() instanceof MappableMap) {
                        Map<String, Object> map = ((MappableMap)status.getStatus()).getMap();
                        if (map.get("promptForApproval") != null) {
                            // A cancelled approval entry (null) stops without a retry.
                            String approval = Utilities.getText(ResourceBundle.getInstance().getString("APPROVAL_CODE"), "", 6, 6, false, false);
                            if (approval != null) {
                                newPaymentInfo.setApproval(approval);
                                process(force);
                            }
                        } else if (map.get("promptForAvsZipOnly") != null) {
                            // Unlike the approval prompt, a cancelled zip entry is sent as an
                            // empty string and the sale is always retried.
                            String avsZipOnly = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_ZIP"), "", 0, 20, false, false);
                            newPaymentInfo.setAvsZipOnly(avsZipOnly == null ? "" : avsZipOnly);
                            process(force);
                        } else if (map.get("promptForCashDrawer") != null) {
                            // Drawers arrive as a list of maps; the picked map is turned into a
                            // CashDrawer and the sale retried. A mapping error is logged and
                            // nothing is retried.
                            ArrayList<Map> list = (ArrayList<Map>) map.get("promptForCashDrawer");
                            Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWER"), ResourceBundle.getInstance().getString("NAME"), ((item) -> {
                                try {
                                    MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                                    CashDrawer cashDrawer = factory.create(CashDrawer.class, (Map) item);
                                    newPaymentInfo.setCashDrawer(cashDrawer);
                                    process(force);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }), list);
                        } else if (map.get("promptForFolio") != null) {
                            // Folios arrive as id to name and are reshaped into id and name maps
                            // for the picker; the picked id is stored and the sale retried inside
                            // invokeAndBlock.
                            Map<String, String> folios = (Map<String, String>) map.get("promptForFolio");
                            ArrayList<Map> list = new ArrayList();
                            
                            for (Map.Entry<String, String> entry : folios.entrySet()) {
                                Map folioItem = new HashMap();
                                folioItem.put("id", entry.getKey());
                                folioItem.put("name", entry.getValue());
                                list.add(folioItem);
                            }
                            Dropdown.pickOne(ResourceBundle.getInstance().getString("PICK_FOLIO"), ResourceBundle.getInstance().getString("NAME"), ((item) -> {
                                Display.getInstance().invokeAndBlock(() -> {
                                    newPaymentInfo.setFolio((String)((Map)item).get("id"));
                                    process(force);                                    
                                });
                            }), list);
                        }
                    } else if (ResourceBundle.getInstance().getString("BILL_FAILED").equals(status.getMessage())) {
                        // The subtotal is read before switching to PAYMENT_BILL, because the switch
                        // can replace newPaymentInfo. The same amount is then put back.
                        long billAmount = newPaymentInfo.getSubTotal();
                        selectPaymentTypeButton(Payment.PAYMENT_BILL);
                        setAmount(billAmount);
                        revalidate();
                    } else if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order) status.getStatus());
                        cancel();
                    } else {
                        newPaymentInfo.setFolio(null);
                    }
                } else if (mappable instanceof NewPaymentInfo) {
                    if (response.getMappables().size() > 1
                            && response.getMappables().get(1) instanceof Status) {
                        Status status = (Status) response.getMappables().get(1);
                        if (status.getMessage() != null) {
                            new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                        }
                    }
                    newPaymentInfo = (NewPaymentInfo) mappable;
                    // updateSplit posts the new info back and refreshes the widgets from the
                    // server's version, then the order is reloaded so the subclass shows it; a
                    // failed reload is only logged.
                    updateSplit();
                    try {
                        response = FormManager.WSSERVICE.getRequest("/ui/order/"  + FormManager.getCheckedOutOrder().getRemoteId());
                        mappable = response.getMappable();
                        if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                            com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) mappable;
                            FormManager.setOrder(order);
                            updateOrder(order);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }
        });
    }    
    
    /**
     * Asks how many ways to split, defaulting to 2. Only values above 1 apply; split and
     * splitTotal both start at that count, so the label reads payment 1 of n.
     */
    protected void split() {        
        Long num = Numpad.getNumber(ResourceBundle.getInstance().getString("SPLIT"), 2L, 1, 2);
        if (num != null && num > 1) {
            newPaymentInfo.setSplitTotal(num.intValue());
            newPaymentInfo.setSplit(num.intValue());        
            updateSplit();
        }
    }
    
    /**
     * Posts the info to the paymentType endpoint and applies a NewPaymentInfo reply. Card data is
     * cleared on the new info before the refresh, so after a split the card has to be given again.
     */
    protected void updateSplit() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/"  + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                    new Mappable[]{
                        newPaymentInfo
                    });
            Mappable mappable = response.getMappable();
            if (mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo) mappable;
                clearPaymentCardData();
                updateFromPaymentInfo(newPaymentInfo);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Reads a card from the swipe terminal chosen by Utilities and does nothing without one.
     * invokeAndBlock waits for the terminal while the UI keeps running; the ResponseEventMessage
     * only carries the result out of the lambda, which cannot assign a local. The modal is
     * disposed in finally whatever happens.
     */
    protected void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage response = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });

                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                
                // Only bill and gift payments use the swiped data here; for other types the read
                // card is discarded.
                if (paymentCardData != null) {
                    // PAYMENT_BILL looks up a customer by the card data. Only a successful reply
                    // sets the customer.
                    if (newPaymentInfo.getType() == Payment.PAYMENT_BILL) {
                        Store store = Manager.getStore();
                        int connectTimeout  = Configuration.getSocketConnectTimeout();
                        int readTimeout  = Configuration.getSocketReadTimeout();
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        // Posts the card data as JSON to the server's customer lookup with basic
                        // auth of store id and device id, using the configured connect and read
                        // timeouts.
                        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                                .timeout(connectTimeout)
                                .readTimeout(readTimeout)
                                .body(mapper.writeValueAsString(paymentCardData))
                                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                .jsonContent(), connectTimeout, readTimeout);

                        // A failed lookup leaves the current customer and shows no message.
                        if (result.getStatus().isSuccess()) {
                            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                            setCustomer(factory.create(Customer.class, data));
                        }
                    } else if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT && paymentCardData.getTrack2() != null) {
                        String number;
                        // Track 2 arrives Base64 encoded and is decoded to text before either
                        // parse below.
                        String track2 = new String(Base64.decode(paymentCardData.getTrack2().getBytes()));

                        // Paysys: the number is track 2 without its first and last character
                        if (Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                            number = track2.substring(1, track2.length() - 1);
                        } else {
                            // Other handlers parse the track with MagneticCard without requiring a
                            // separator; the parsed track and account number replace the raw text.
                            SimpleTrackReader reader = new SimpleTrackReader(null, track2, null);
                            MagneticCard magneticCard = new MagneticCard();
                            magneticCard.setTrackTwoSeparatorRequired(false);
                            magneticCard.read(reader, 2);

                            track2 = magneticCard.getTrackTwoData();
                            number = magneticCard.getAccountNumber();
                        }

                        // Card data is rebuilt around the extracted track and number with the
                        // security public key; the number is shown, the expiry cleared and the
                        // payment marked as swiped.
                        paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2);
                        paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);
                        numberField.setText(number);
                        newPaymentInfo.setNumber(number);
                        expDateField.setText("");
                        newPaymentInfo.setPaymentCardData(paymentCardData);
                        newPaymentInfo.setManualEntry(false);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }
    
    /**
     * Lets the cashier pick a seat, and a cancelled pick does nothing. The seat is posted with the
     * info to the paymentType endpoint and a NewPaymentInfo reply refreshes the panel; unlike
     * updateSplit, card data is kept.
     */
    protected void splitBySeats() {        
        Integer seat = SplitBySeats.show();
        if (seat != null) {
            newPaymentInfo.setSeat(seat);
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/"  + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType",
                        new Mappable[]{
                            newPaymentInfo
                        });
                Mappable mappable = response.getMappable();
                if (mappable instanceof NewPaymentInfo) {
                    newPaymentInfo = (NewPaymentInfo) mappable;
                    updateFromPaymentInfo(newPaymentInfo);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }    
    
    /**
     * A swiped card keeps the current type when it is PAYMENT_CREDIT, PAYMENT_CREDIT_AUTH_ONLY,
     * PAYMENT_DEBIT or PAYMENT_GIFT. Otherwise the first available of PAYMENT_CREDIT (only when
     * credit is handled), PAYMENT_EXT_CREDIT, PAYMENT_CREDIT_AUTH_ONLY, PAYMENT_DEBIT,
     * PAYMENT_EXT_DEBIT, PAYMENT_GIFT is picked.
     */
    protected void paymentCardSwiped(PaymentCardData paymentCardData) {
        newPaymentInfo.setPaymentCardData(paymentCardData);
        newPaymentInfo.setManualEntry(false);
        Integer select = null;
        Integer current = getSelectedPaymentType();
        if (current != null && (current == Payment.PAYMENT_CREDIT ||
                current == Payment.PAYMENT_CREDIT_AUTH_ONLY ||
                current == Payment.PAYMENT_DEBIT ||
                current == Payment.PAYMENT_GIFT)) {
            select = current;
        } else if (paymentTypes.contains(Payment.PAYMENT_CREDIT) && Configuration.handleCredit()) {
            select = Payment.PAYMENT_CREDIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_EXT_CREDIT)) {
            select = Payment.PAYMENT_EXT_CREDIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
            select = Payment.PAYMENT_CREDIT_AUTH_ONLY;
        } else if (paymentTypes.contains(Payment.PAYMENT_DEBIT)) {
            select = Payment.PAYMENT_DEBIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_EXT_DEBIT)) {
            select = Payment.PAYMENT_EXT_DEBIT;
        } else if (paymentTypes.contains(Payment.PAYMENT_GIFT)) {
            select = Payment.PAYMENT_GIFT;
        }
        // A switch only happens when a current type exists and differs. Card data and the swiped
        // flag are set again after it, since changing type can install a new newPaymentInfo. With
        // no switch, a type that disables number or expiry drops the card.
        if (select != null && current != null && !select.equals(current)) {
            selectPaymentTypeButton(select);
            newPaymentInfo.setPaymentCardData(paymentCardData);
            newPaymentInfo.setManualEntry(false);
        } else if (newPaymentInfo.isNumberDisabled() || newPaymentInfo.isExpDateDisabled()) {
            newPaymentInfo.setPaymentCardData(null);
        }

        if (!newPaymentInfo.isNumberDisabled() && !newPaymentInfo.isExpDateDisabled()) {
            boolean process = true;
            // The last-4 check runs only when PAYMENT_CREDIT ends up selected, whether picked here
            // or already current. A wrong or cancelled entry drops the card and asks for another
            // swipe.
            if (select != null && select == Payment.PAYMENT_CREDIT
                    && Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                Numpad numpad = new Numpad();
                numpad.setMin(4);
                numpad.setMax(4);
                String last4 = Numpad.getNumberStr(ResourceBundle.getInstance().getString("LAST_4_DIGITS"), numpad);
                // The last four characters of the masked number must equal the entry, e.g. a
                // masked number ending 1234 needs 1234.
                if (last4 == null || last4.isEmpty() || !last4.equals(paymentCardData.getMaskedNumber().substring(paymentCardData.getMaskedNumber().length() - 4))) {
                    process = false;
                    Notification notification = new Notification(
                            ResourceBundle.getInstance().getString("CARD_READER"),
                            ResourceBundle.getInstance().getString("SWIPE_AGAIN"));
                    notification.show();
                }
            }
            // An accepted card shows the masked number, a masked expiry and the cardholder name.
            if (process) {
                numberField.setText(paymentCardData.getMaskedNumber());
                expDateField.setText("****");
                nameLabel.setText(paymentCardData.getName());
                nameLabel.setHidden(false);
            } else {
                newPaymentInfo.setPaymentCardData(null);
            }
        }

        revalidate();
    }

    /**
     * Events may arrive off the UI thread, so all UI work is posted with callSerially. CardData is
     * handled only for PAYMENT_GIFT, and customer events only when a name is asked for.
     */
    @Override
    public void fireEvent(EventMessage event) {
        // Swiped payment cards are handled for every payment type; see paymentCardSwiped.
        if (event.getMappable() instanceof PaymentCardData) {
            PaymentCardData paymentCardData = (PaymentCardData) event.getMappable();
            Display.getInstance().callSerially(() -> {
                paymentCardSwiped(paymentCardData);
            });
        } else if (event.getMappable() instanceof CardData) {
            if (newPaymentInfo.getType() == Payment.PAYMENT_GIFT) {
                Display.getInstance().callSerially(() -> {
                    try {
                        PaymentClient.getPaymentTypeUrl(Manager.getStore(), Payment.PAYMENT_GIFT);
                        new GiftClient();
                        CardData cardData = (CardData)event.getMappable();
                        PaymentCardData paymentCardData;
                        
                        // Paysys: the number is track 2 without its first and last character
                        if (Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                            String track2 = new String(Base64.decode(cardData.getTrack2().getBytes()));
                            String number = track2.substring(1, track2.length() - 1);
                            
                            paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2);
                            paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);
                            numberField.setText(number);
                            newPaymentInfo.setNumber(number);
                        } else {
                            // Other handlers read track 2 from Manager's card reader instead of
                            // from the event's CardData.
                            MagneticCard magneticCard = new MagneticCard();
                            magneticCard.setTrackTwoSeparatorRequired(false);
                            magneticCard.read(Manager.getCardReader(), 2);

                            paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), magneticCard.getTrackTwoData());
                            paymentCardData.setNumber(Security.getInstance().getPublicKey(), magneticCard.getAccountNumber());
                            numberField.setText(magneticCard.getAccountNumber());
                            newPaymentInfo.setNumber(magneticCard.getAccountNumber());
                        }

                        expDateField.setText("");
                        newPaymentInfo.setPaymentCardData(paymentCardData);
                        newPaymentInfo.setManualEntry(false);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    revalidate();
                });
            }
        } else if (event.getMappable() instanceof Customer && !newPaymentInfo.isNameDisabled()) {
            Display.getInstance().callSerially(() -> {
                setCustomer((Customer) event.getMappable());
            });
        }
        
        // Every event repaints the form while the panel is attached.
        if (getComponentForm() != null) {
            Display.getInstance().callSerially(() -> {
                getComponentForm().repaint();
            });
        }
    }

    /**
     * Removes exactly the three registrations made in initComponent before the base class
     * detaches.
     */
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, CardData.class.getName());
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, Customer.class.getName());
        super.deinitialize();
    }
        
    /**
     * Does nothing without card data. Otherwise it drops the card, turns manual entry on and
     * clears the name, expiry and number so no swiped details stay on screen or in the info.
     */
    protected void clearPaymentCardData() {
        if (newPaymentInfo.getPaymentCardData() != null) {
            newPaymentInfo.setPaymentCardData(null);
            newPaymentInfo.setManualEntry(true);
            nameLabel.setText(null);
            setExpDate(null);
            setNumber(null);
        }
    }
    
    /**
     * Fetches the payment buttons for the order, used only when the first item is a Button.
     * Actions that parse as int are added to paymentTypes; other actions, which selectPaymentType
     * treats as currency codes, are skipped there but their buttons are still returned. Errors
     * give an empty or partial list.
     */
    protected ArrayList<Button> getPaymentTypes() {
        ArrayList<Button> buttons = new ArrayList<>();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentTypes");
            if (response != null) {
                List<Mappable> mappables  = response.getMappables();
                if (!mappables.isEmpty() && mappables.get(0) instanceof Button) {
                    buttons.addAll(new ArrayList(mappables));
                    for (Button button : buttons) {
                        try {
                            int p = Integer.parseInt(button.getAction());
                            paymentTypes.add(p);
                        } catch (NumberFormatException err) {
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return buttons;
    }    
    
    /**
     * Shows an order carried by payment info or fetched after a sale reply.
     */
    protected abstract void updateOrder(com.selnoto.touchscreen.ui.Order order);
    /**
     * Current type from the subclass's type buttons, or null when none; compared with new types in
     * selectPaymentType and paymentCardSwiped.
     */
    protected abstract Integer getSelectedPaymentType();
    /**
     * Selects a type as if its button were pressed; process and paymentCardSwiped call it and
     * expect newPaymentInfo may be replaced.
     */
    protected abstract void selectPaymentTypeButton(Integer index);
    /**
     * These three enable the force, split and split-by-seat controls from the disabled flags in
     * updateFromPaymentInfo.
     */
    protected abstract void setForceEnabled(boolean enabled);
    protected abstract void setSplitEnabled(boolean enabled);
    protected abstract void setSplitBySeatsEnabled(boolean enabled);
    /**
     * Shows or hides the swipe control; selectPaymentType calls it as the payment type changes.
     */
    protected abstract void showSwipe(boolean show);
}
