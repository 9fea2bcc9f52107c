/*
 * Holds what a payment entry screen sends and receives: the payment type, amounts, card details,
 * split data and flags that disable individual fields. It also turns those values into a checked
 * payment. read and write move every field to and from a map through a MappingFactory; the cash
 * drawer and payment terminal travel as ids, and card data travels as nested maps. The expected
 * order is verifyPayment first, which returns a Status and may attach a cash drawer to this
 * object, then populatePayment, which copies the values onto a touchscreen Payment and reuses that
 * drawer. getOriginalAmount and getOriginalGratuity give the order share for one split, which both
 * methods use to map foreign-currency entries back to exact base amounts.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.host.CreditCard;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rest.internal.PaymentRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Map;

/**
 * Extends MappableAdapter, so super.read and super.write handle the inherited part of the map
 * before this class reads or adds its own keys.
 */
public class NewPaymentInfo extends MappableAdapter {
    /**
     * Payment type code, compared against the com.selnoto.Payment constants. verifyPayment rejects
     * 0 as no type selected, and checks any value below -1 against the PAY_OTHER permission.
     */
    protected int type;
    protected String name;
    protected String number;
    protected String numberFrom;
    protected String expDate;
    protected boolean manualEntry;
    /**
     * When set and the type is not cash, populatePayment treats the whole tendered value as change
     * to hand back, instead of the excess over the payment total.
     */
    protected boolean cashBack;
    protected String securityCode;
    /**
     * verifyPayment accepts this only when it equals the string "1", and only checks it when the
     * security code is mandatory for a real credit type.
     */
    protected String securityCodeConf;
    /**
     * When non-null on a cash payment, subTotal, gratuity, tip and tendered are in this currency,
     * and verifyPayment and populatePayment convert them with the store's exchange rate for the
     * code.
     */
    protected String foreignCurrencyCode;
    /**
     * Amount handed over. It is compared against subTotal plus final surcharge, gratuity and tip
     * to find change. For foreign cash, populatePayment overwrites it with the base-currency
     * amount.
     */
    protected long tendered;
    protected long subTotal;
    /**
     * Raw surcharge amount. The totals and applyApprovedAmount read it through getFinalSurcharge,
     * which yields 0 while surchargeDisabled is set.
     */
    protected long surcharge;
    protected long gratuity;
    protected long tip;
    protected Long customer;
    protected String folio;
    protected String approval;
    protected String avsZipOnly;
    /**
     * Number of ways the order is split. null means the whole balance. It is used as an integer
     * divisor, so a value of 0 would make the original-amount methods throw ArithmeticException.
     */
    protected Integer split;
    protected Integer splitTotal;
    protected Integer seat;
    /**
     * When set, the credit, credit auth-only and bill branches of verifyPayment also request the
     * matching *_FORCE permission.
     */
    protected boolean force;
    /**
     * Among these disabled flags, only surchargeDisabled changes logic in this class, through
     * getFinalSurcharge and the surcharge calculation in populatePayment. The others are only
     * carried through read and write.
     */
    protected boolean nameDisabled;
    protected boolean numberDisabled;
    protected boolean expDateDisabled;
    protected boolean manualEntryDisabled;
    protected boolean forceDisabled;
    protected boolean splitBySeatsDisabled;
    protected boolean tenderedDisabled;
    protected boolean subTotalDisabled;
    protected boolean gratuityDisabled;
    protected boolean tipDisabled;
    protected boolean securityCodeDisabled;
    protected boolean infoDisabled;
    protected boolean cashButtonsDisabled;
    protected boolean splitDisabled;
    protected boolean surchargeDisabled;
    protected String responseCode;
    protected String responseMsg;
    /**
     * Left null until verifyPayment gets a drawer from the store's cash-handling check (or set by
     * read). populatePayment copies it onto the payment when the cash-in/out module applies.
     */
    protected CashDrawer cashDrawer;
    protected PaymentTerminal paymentTerminal;
    protected Order order;
    /**
     * A non-null value means the card was read by a device rather than keyed in. Its expiry date
     * is Base64 text of encrypted bytes, which verifyPayment decrypts before testing for expiry.
     */
    protected PaymentCardData paymentCardData;
    /**
     * Written by write when present, but read restores neither this nor order from a map.
     */
    protected PaymentCardData paymentCardDataFrom;
    /**
     * These order totals and the two tip and gratuity ordering flags are carried through read and
     * write. No method in this class reads them.
     */
    protected long orderTotal;
    protected long orderTaxTotal;
    protected long orderCompTotal;
    protected long orderDiscountTotal;
    protected boolean tipAndGratuityBeforeCompAndDisc;
    protected boolean tipAndGratuityAfterTax;
    protected boolean showPayment;
    protected String qrCode;

    /**
     * Returns false only when the payment terminal handles this payment type and that terminal's
     * IP begins with "127.0.0.", a loopback address. Every other case returns true.
     */
    public boolean showProcessing(Store store, Terminal terminal) {
        boolean showProcessing = true;
        boolean isSupportedByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, getType());
        if (isSupportedByPaymentTerminal) {
            PaymentTerminal paymentTerminal = (PaymentTerminal) terminal.getPaymentTerminal();
            // getPaymentTerminal is cast without a null check, so this relies on
            // isSupportedByPaymentTerminal returning true only when a terminal is configured.
            if (paymentTerminal.getIp().startsWith("127.0.0.")) {
                showProcessing = false;
            }
        }
        return showProcessing;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setType(factory.getInteger(map, "type"));
        setName(factory.getString(map, "name"));
        setNumber(factory.getString(map, "number"));
        setNumberFrom(factory.getString(map, "numberFrom"));
        setExpDate(factory.getString(map, "expDate"));
        setManualEntry(factory.getBoolean(map, "manualEntry"));
        setCashBack(factory.getBoolean(map, "cashBack"));
        setSecurityCode(factory.getString(map, "securityCode"));
        setSecurityCodeConf(factory.getString(map, "securityCodeConf"));
        setForeignCurrencyCode(factory.getString(map, "foreignCurrencyCode"));
        setTendered(factory.getLong(map, "tendered"));
        setSubTotal(factory.getLong(map, "subTotal"));
        setSurcharge(factory.getLong(map, "surcharge"));
        setGratuity(factory.getLong(map, "gratuity"));
        setTip(factory.getLong(map, "tip"));
        setCustomer(factory.getLong(map, "customer"));
        setFolio(factory.getString(map, "folio"));
        setApproval(factory.getString(map, "approval"));
        setAvsZipOnly(factory.getString(map, "avsZipOnly"));
        setSplit(factory.getInteger(map, "split"));
        setSplitTotal(factory.getInteger(map, "splitTotal"));
        setSeat(factory.getInteger(map, "seat"));
        setForce(factory.getBoolean(map, "force"));
        setNameDisabled(factory.getBoolean(map, "nameDisabled"));
        setNumberDisabled(factory.getBoolean(map, "numberDisabled"));
        setExpDateDisabled(factory.getBoolean(map, "expDateDisabled"));
        setManualEntryDisabled(factory.getBoolean(map, "manualEntryDisabled"));
        setForceDisabled(factory.getBoolean(map, "forceDisabled"));
        setSplitBySeatsDisabled(factory.getBoolean(map, "splitBySeatsDisabled"));
        setTenderedDisabled(factory.getBoolean(map, "tenderedDisabled"));
        setSubTotalDisabled(factory.getBoolean(map, "subTotalDisabled"));
        setGratuityDisabled(factory.getBoolean(map, "gratuityDisabled"));
        setTipDisabled(factory.getBoolean(map, "tipDisabled"));
        setSecurityCodeDisabled(factory.getBoolean(map, "securityCodeDisabled"));
        setInfoDisabled(factory.getBoolean(map, "infoDisabled"));
        setCashButtonsDisabled(factory.getBoolean(map, "cashButtonsDisabled"));
        setSplitDisabled(factory.getBoolean(map, "splitDisabled"));
        setSurchargeDisabled(factory.getBoolean(map, "surchargeDisabled"));
        setResponseCode(factory.getString(map, "responseCode"));
        setResponseMsg(factory.getString(map, "responseMsg"));
        setOrderTotal(factory.getLong(map, "orderTotal"));
        setOrderTaxTotal(factory.getLong(map, "orderTaxTotal"));
        setOrderCompTotal(factory.getLong(map, "orderCompTotal"));
        setOrderDiscountTotal(factory.getLong(map, "orderDiscountTotal"));
        setTipAndGratuityBeforeCompAndDisc(factory.getBoolean(map, "tipAndGratuityBeforeCompAndDisc"));
        setTipAndGratuityAfterTax(factory.getBoolean(map, "tipAndGratuityAfterTax"));
        setShowPayment(factory.getBoolean(map, "showPayment"));
        setQrCode(factory.getString(map, "qrCode"));
        // The drawer and the terminal arrive as ids and are resolved by factory.get, together with
        // the map's "@url" value. When a key is absent, the current reference is left as it was
        // rather than cleared.
        if (map.get("cashDrawer") != null) {
            setCashDrawer(factory.get(CashDrawer.class, factory.getLong(map, "cashDrawer"), factory.getString(map, "@url")));
        }
        if (map.get("paymentTerminal") != null) {
            setPaymentTerminal(factory.get(PaymentTerminal.class, factory.getLong(map, "paymentTerminal"), factory.getString(map, "@url")));
        }
        if (map.get("paymentCardData") != null) {
            // Card data arrives as a nested map and is built as a new PaymentCardData through
            // factory.create.
            setPaymentCardData(factory.create(PaymentCardData.class, (Map) map.get("paymentCardData")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "type", getType());
        factory.put(map, "name", getName());
        factory.put(map, "number", getNumber());
        factory.put(map, "numberFrom", getNumberFrom());
        factory.put(map, "expDate", getExpDate());
        factory.put(map, "manualEntry", isManualEntry());
        factory.put(map, "cashBack", isCashBack());
        factory.put(map, "securityCode", getSecurityCode());
        factory.put(map, "securityCodeConf", getSecurityCodeConf());
        factory.put(map, "foreignCurrencyCode", getForeignCurrencyCode());
        factory.put(map, "tendered", getTendered());
        factory.put(map, "subTotal", getSubTotal());
        factory.put(map, "surcharge", getSurcharge());
        factory.put(map, "gratuity", getGratuity());
        factory.put(map, "tip", getTip());
        factory.put(map, "customer", getCustomer());
        factory.put(map, "folio", getFolio());
        factory.put(map, "approval", getApproval());
        factory.put(map, "avsZipOnly", getAvsZipOnly());
        factory.put(map, "split", getSplit());
        factory.put(map, "splitTotal", getSplitTotal());
        factory.put(map, "seat", getSeat());
        factory.put(map, "force", isForce());
        factory.put(map, "nameDisabled", isNameDisabled());
        factory.put(map, "numberDisabled", isNumberDisabled());
        factory.put(map, "expDateDisabled", isExpDateDisabled());
        factory.put(map, "manualEntryDisabled", isManualEntryDisabled());
        factory.put(map, "forceDisabled", isForceDisabled());
        factory.put(map, "splitBySeatsDisabled", isSplitBySeatsDisabled());
        factory.put(map, "tenderedDisabled", isTenderedDisabled());
        factory.put(map, "subTotalDisabled", isSubTotalDisabled());
        factory.put(map, "gratuityDisabled", isGratuityDisabled());
        factory.put(map, "tipDisabled", isTipDisabled());
        factory.put(map, "securityCodeDisabled", isSecurityCodeDisabled());
        factory.put(map, "infoDisabled", isInfoDisabled());
        factory.put(map, "cashButtonsDisabled", isCashButtonsDisabled());
        factory.put(map, "splitDisabled", isSplitDisabled());
        factory.put(map, "surchargeDisabled", isSurchargeDisabled());
        factory.put(map, "responseCode", getResponseCode());
        factory.put(map, "responseMsg", getResponseMsg());
        // References are stored as ids only, or null, which matches the id lookup that read
        // performs on the way back in.
        factory.put(map, "cashDrawer", getCashDrawer() == null ? null : getCashDrawer().getId());
        factory.put(map, "paymentTerminal", getPaymentTerminal() == null ? null : getPaymentTerminal().getId());
        factory.put(map, "orderTotal", getOrderTotal());
        factory.put(map, "orderTaxTotal", getOrderTaxTotal());
        factory.put(map, "orderCompTotal", getOrderCompTotal());
        factory.put(map, "orderDiscountTotal", getOrderDiscountTotal());
        factory.put(map, "tipAndGratuityBeforeCompAndDisc", isTipAndGratuityBeforeCompAndDisc());
        factory.put(map, "tipAndGratuityAfterTax", isTipAndGratuityAfterTax());
        factory.put(map, "showPayment", isShowPayment());
        factory.put(map, "qrCode", getQrCode());
        // Only non-null nested objects get a key, so a reader sees a missing key rather than a
        // null entry for them.
        if (order != null) {
            map.put("order", order.write(factory, forStorage));
        }
        if (paymentCardData != null) {
            map.put("paymentCardData", paymentCardData.write(factory, forStorage));
        }
        if (paymentCardDataFrom != null) {
            map.put("paymentCardDataFrom", paymentCardDataFrom.write(factory, forStorage));
        }
        return map;
    }

    /**
     * The order's balance due, or an equal share of it when split is set. Integer division
     * truncates: a balance of 1000 split 3 ways gives 333.
     */
    public long getOriginalAmount(CustomerOrder order) {
        return getSplit() == null ? (order.getBalanceDue()) :
                (order.getBalanceDue()) / getSplit();
    }

    /**
     * Same share as getOriginalAmount but with the order tax taken off first, and the result is
     * never below 0. For example, with balance 1000, tax 100 and split 2, the result is 450. With
     * tax larger than the balance, the result is 0.
     */
    public long getOriginalAmountBeforeTax(CustomerOrder order) {
        long originalAmountBeforeTax = getSplit() == null ? (order.getBalanceDue() - order.getTax()) :
                (order.getBalanceDue() - order.getTax()) / getSplit();
        if (originalAmountBeforeTax < 0) {
            originalAmountBeforeTax = 0;
        }
        return originalAmountBeforeTax;
    }

    /**
     * The part of the suggested gratuity not yet applied, per split. With suggested 500, applied
     * 200 and split 2, the result is 150. For refund orders where more was applied than suggested,
     * the difference is negated, so suggested 100 and applied 300 give 200. Every other case gives
     * 0.
     */
    public long getOriginalGratuity(CustomerOrder order) {
        long originalGratuity;
        long orderGratuitySuggested = order.getGratuitySuggested();
        long orderGratuity = order.getGratuity();
        if (orderGratuitySuggested - orderGratuity > 0) {
            originalGratuity = getSplit() == null ? (orderGratuitySuggested - orderGratuity) :
                    (orderGratuitySuggested - orderGratuity) / getSplit();
        } else if (order.getType() == CustomerOrder.TYPE_REFUND && orderGratuitySuggested - orderGratuity < 0) {
            originalGratuity = getSplit() == null ? -(orderGratuitySuggested - orderGratuity) :
                    -(orderGratuitySuggested - orderGratuity) / getSplit();
        } else {
            originalGratuity = 0;
        }
        return originalGratuity;
    }

    /**
     * Cash back is offered only when the store allows it for this type. Cash and check are
     * excluded whatever the store setting.
     */
    public boolean showCashBack(Store store, int paymentType) {
        return store.allowCashBack(paymentType) && paymentType != com.selnoto.Payment.PAYMENT_CASH && paymentType != com.selnoto.Payment.PAYMENT_CHECK;
    }

    /**
     * Runs checks in a fixed order. Each later block runs only while status is still a success, so
     * the message returned is from the first rule that failed or the last permission requested. A
     * new order with a customer may be processed on the server as a side effect, and a cash drawer
     * may be stored on this object.
     */
    public Status verifyPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, Long customerId) throws Exception {
        Status status = new Status();
        ResourceBundle resource = ResourceBundle.getInstance();
        requestEventMessage.getForcedByUser(store);

        // st, g and t start as the entered amounts. For foreign cash they are replaced by
        // base-currency values before the balance and zero-amount checks below.
        long st = getSubTotal();
        long g = getGratuity();
        long t = getTip();
        // These first checks use the raw entered amounts. At least one of subtotal, gratuity or
        // tip must be non-zero, and none of them, nor tendered, may be negative.
        if (getType() == 0) {
            status.setError(true);
            status.setMessage(resource.getString("SELECT_PAYMENT_TYPE"));
        } else if (getSubTotal() == 0 && getGratuity() == 0 && getTip() == 0) {
            status.setError(true);
            status.setMessage(resource.getString("ENTER_ONE_AMOUNT"));
        } else if (getSubTotal() < 0) {
            status.setError(true);
            status.setMessage(resource.getString("INVALID_AMOUNT"));
        } else if (getGratuity() < 0) {
            status.setError(true);
            status.setMessage(resource.getString("INVALID_GRATUITY_AMOUNT"));
        } else if (getTip() < 0) {
            status.setError(true);
            status.setMessage(resource.getString("INVALID_TIP_AMOUNT"));
        } else if (getTendered() < 0) {
            status.setError(true);
            status.setMessage(resource.getString("INVALID_TENDERED_AMOUNT"));
        } else if (!showCashBack(store, getType())) {
            long total = getSubTotal() + getFinalSurcharge() + getGratuity() + getTip();
            if (tendered < total) {
                String[] params = new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(total)};
                status.setError(true);
                status.setMessage(resource.getString("AMOUNT_TENDERED_LESS_THAN_TOTAL", params));
            }
        }
        // Only the first payment on a future order must meet the configured minimum deposit. With
        // a total of 10000 and a parameter of 25, the minimum is round(10000 * 25 / 100.0) = 2500,
        // so a subtotal of 2000 fails. A subtotal of 0 is not checked here.
        if (status.isSuccess() && order.isFutureOrder()) {
            if (order.getPaymentCount() == 0) {
                long futureOrderMinDepositPercentage = Configuration.getLongParam(store, "FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE", 0);
                if (futureOrderMinDepositPercentage > 0) {
                    long minPayment = Math.round(order.getTotal() * futureOrderMinDepositPercentage / 100.0);
                    if (minPayment > 0 && getSubTotal() != 0 && minPayment > getSubTotal()) {
                        String[] params = new String[] {Formatter.formatAmount(minPayment), Formatter.formatPercentage(futureOrderMinDepositPercentage * 100)};
                        status.setError(true);
                        status.setMessage(resource.getString("FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE", params));
                    }
                }
            }
        }
        // If the entered foreign subtotal or gratuity equals the original share converted to the
        // foreign currency, the exact base share is used. Otherwise the entered value is converted
        // back. This way, paying the exact displayed balance maps back to the exact balance due
        // rather than going through a reverse conversion. Tip is always converted.
        if (status.isSuccess() && getType() == com.selnoto.Payment.PAYMENT_CASH && getForeignCurrencyCode() != null) {
            Long exchangeRate = store.getExchangeRate(getForeignCurrencyCode());
            long originalAmount = com.selnoto.touchscreen.Payment.exchangeToForeignCurrency(exchangeRate, getOriginalAmount(order));
            long originalGratuity = com.selnoto.touchscreen.Payment.exchangeToForeignCurrency(exchangeRate, getOriginalGratuity(order));
            long foreignCurrencySubTotal = getSubTotal();
            long foreignCurrencyGratuity = getGratuity();
            long foreignCurrencyTip = getTip();
            if (originalAmount == foreignCurrencySubTotal) {
                st = getOriginalAmount(order);
            } else {
                st = com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, foreignCurrencySubTotal);
            }
            if (originalGratuity == foreignCurrencyGratuity) {
                g = getOriginalGratuity(order);
            } else {
                g = com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, foreignCurrencyGratuity);
            }
            t = com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, foreignCurrencyTip);
        }
        // Compared against the whole balance due, not the split share. Credit auth-only, and bill
        // when the USE_BILL_AS_TAB parameter is true, skip both balance limits.
        if (status.isSuccess()) {
            final long balanceDue = order.getBalanceDue();
            long balanceDueBeforeTax = order.getBalanceDue() - order.getTax();
            if (balanceDueBeforeTax < 0) {
                balanceDueBeforeTax = 0;
            }
            if (getType() != com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY && !(getType() == com.selnoto.Payment.PAYMENT_BILL && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")))) {
                // For types the store limits to the amount before tax, exceeding it without
                // PAY_OVERRIDE_BEFORE_TAX_ONLY sets the message and hands the decision to
                // requestEventMessage.isGranted with this status. The error flag is not set here
                // directly.
                if (store.beforeTaxOnly(getType()) && st > balanceDueBeforeTax && !Manager.getUser().isGranted("PAY_OVERRIDE_BEFORE_TAX_ONLY")) {
                    String[] params = new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(balanceDueBeforeTax)};
                    status.setMessage(resource.getString("AMOUNT_GREAT_THAN_DUE_BEFORE_TAX", params));
                    requestEventMessage.isGranted(store, "PAY_OVERRIDE_BEFORE_TAX_ONLY", status);
                } else if (st > balanceDue) {
                    String[] params = new String[]{resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(balanceDue)};
                    status.setError(true);
                    status.setMessage(resource.getString("AMOUNT_GREAT_THAN_DUE", params));
                }
            }
        }
        // Repeats the zero-amount rule on st, g and t, which for foreign cash now hold converted
        // values rather than the entered ones.
        if (status.isSuccess()) {
            if (st == 0 && g == 0 && t == 0) {
                status.setError(true);
                status.setMessage(resource.getString("ENTER_ONE_AMOUNT"));
            }
        }
        // When the current order is still new and has a customer, bill and future-order payments
        // first process the order on the server. Any exception becomes SERVER_COMM_ERROR and is
        // logged.
        if (status.isSuccess() && Manager.getOrderManager().getOrder().isNew()) {
            if (order.getCustomer() != null || customerId != null) {
                if (getType() == com.selnoto.Payment.PAYMENT_BILL || (order.isFutureOrder())) {
                    try {
                        Manager.getOrderManager().process(true);
                    } catch (Exception e) {
                        status.setError(true);
                        status.setMessage(resource.getString("SERVER_COMM_ERROR"));
                        Log.e(e);
                    }
                }
            }
        }
        // Permission checks per type. Types handled by the payment terminal skip the local card
        // checks, and only credit, credit auth-only, debit and gift request a permission in that
        // branch. Each isGranted call receives the status and returns whether it was granted.
        if (status.isSuccess()) {
            if (terminal.isSupportedByPaymentTerminal(store, getType())) {
                if ((getType() == com.selnoto.Payment.PAYMENT_CREDIT || getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
                    if (requestEventMessage.isGranted(store, "PAY_CREDIT", status)) {
                        if (force) {
                            requestEventMessage.isGranted(store, "PAY_CREDIT_FORCE", status);
                        }
                    }
                } else if (getType() == com.selnoto.Payment.PAYMENT_DEBIT) {
                    requestEventMessage.isGranted(store, "PAY_DEBIT", status);
                } else if (getType() == com.selnoto.Payment.PAYMENT_GIFT) {
                    requestEventMessage.isGranted(store, "PAY_GIFT", status);
                }
            } else if (getType() == com.selnoto.Payment.PAYMENT_CREDIT || getType() == com.selnoto.Payment.PAYMENT_EXT_CREDIT || getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                // Manual entry here means no device card data. In that case the keyed number and
                // expiry date are checked. Otherwise only the expiry stored in the card data is
                // checked.
                final boolean manual = getPaymentCardData() == null;
                if (manual) {
                    // An empty number is an error only for real credit as decided by
                    // Configuration.isRealCredit. Numbers shorter than 6 characters, or rejected
                    // by CreditCard.isValid, always fail.
                    if (getNumber() == null || getNumber().length() == 0) {
                        if (Configuration.isRealCredit(store, getType())) {
                            status.setError(true);
                            status.setMessage(resource.getString("ENTER_CC_NUMBER"));
                        }
                    } else if (getNumber().length() < 6 || !CreditCard.isValid(getNumber())) {
                        status.setError(true);
                        status.setMessage(resource.getString("INVALID_CC_NUMBER"));
                    }
                    if (status.isSuccess()) {
                        // Same rule for the expiry date: an empty value fails only for real
                        // credit. A non-empty value must have a valid format and must not be
                        // expired, and the format is checked first.
                        if (getExpDate() == null || getExpDate().length() == 0) {
                            if (Configuration.isRealCredit(store, getType())) {
                                status.setError(true);
                                status.setMessage(resource.getString("ENTER_EXP_DATE"));
                            }
                        } else if (!CreditCard.isValidExpDateFormat(getExpDate())) {
                            status.setError(true);
                            status.setMessage(resource.getString("INVALID_EXP_DATE"));
                        } else if (CreditCard.isExpired(getExpDate())) {
                            status.setError(true);
                            status.setMessage(resource.getString("CC_EXPIRED"));
                        }
                    }
                } else {
                    // The stored expiry is Base64-decoded, decrypted through Security and read as
                    // UTF-8 text before the expiry test. A null expiry skips the test.
                    if (getPaymentCardData().getExpDate() != null) {
                        byte decrypted[] = Security.getInstance().decrypt(Base64.decode(getPaymentCardData().getExpDate().getBytes()));
                        if (CreditCard.isExpired(new String(decrypted, "UTF8"))) {
                            status.setError(true);
                            status.setMessage(resource.getString("CC_EXPIRED"));
                        }
                    }
                }
                if (status.isSuccess()) {
                    // The security code rule applies only when the
                    // CREDIT_CARD_SECURITY_CODE_MANDATORY parameter is true for a real credit
                    // type. It needs a non-empty code and a confirmation of exactly "1".
                    if (Configuration.isRealCredit(store, getType()) && Boolean.parseBoolean(store.getParam("CREDIT_CARD_SECURITY_CODE_MANDATORY"))) {
                        if (getSecurityCode() == null || getSecurityCode().length() == 0 || getSecurityCodeConf() == null || !getSecurityCodeConf().equals("1")) {
                            status.setError(true);
                            status.setMessage(resource.getString("ENTER_CREDIT_CARD_SECURITY_CODE"));
                        }
                    }
                }
                if (status.isSuccess()) {
                    // each permission is only requested once the previous one was granted
                    if ((getType() != com.selnoto.Payment.PAYMENT_CREDIT && getType() != com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY) || requestEventMessage.isGranted(store, "PAY_CREDIT", status)) {
                        if (getType() == com.selnoto.Payment.PAYMENT_EXT_CREDIT) {
                            requestEventMessage.isGranted(store, "PAY_EXT_CREDIT", status);
                        } else if ((!manual || requestEventMessage.isGranted(store, "PAY_CREDIT_MANUAL", status)) && force) {
                            requestEventMessage.isGranted(store, "PAY_CREDIT_FORCE", status);
                        }
                    }
                }
            } else if (getType() == com.selnoto.Payment.PAYMENT_BILL) {
                // A bill needs a customer id passed in by the caller. The customer field of this
                // object is not consulted.
                if (customerId == null) {
                    status.setError(true);
                    status.setMessage(resource.getString("ENTER_CUSTOMER"));
                } else if (requestEventMessage.isGranted(store, "PAY_BILL", status)) {
                    if (force) {
                        requestEventMessage.isGranted(store, "PAY_BILL_FORCE", status);
                    }
                }
            } else if (getType() == com.selnoto.Payment.PAYMENT_CASH) {
                requestEventMessage.isGranted(store, "PAY_CASH", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_DEBIT) {
                requestEventMessage.isGranted(store, "PAY_DEBIT", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_EXT_DEBIT) {
                requestEventMessage.isGranted(store, "PAY_EXT_DEBIT", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_GIFT) {
                // A gift card number is required only when the PAYMENT_GIFT_TERMINAL_ID parameter
                // is non-empty and no device card data is present. The PAY_GIFT permission is
                // asked in every case that gets past that check.
                if (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) {
                    final boolean manual = getPaymentCardData() == null;
                    if (manual) {
                        if (getNumber() == null || getNumber().length() == 0) {
                            status.setError(true);
                            status.setMessage(resource.getString("ENTER_NUMBER"));
                        }
                    }
                }
                if (status.isSuccess()) {
                    requestEventMessage.isGranted(store, "PAY_GIFT", status);
                }
            } else if (getType() == com.selnoto.Payment.PAYMENT_EXT_GIFT) {
                requestEventMessage.isGranted(store, "PAY_EXT_GIFT", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_COUPON) {
                requestEventMessage.isGranted(store, "PAY_COUPON", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_CHECK) {
                requestEventMessage.isGranted(store, "PAY_CHECK", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_ROOM_CHARGE) {
                if (getNumber() == null || getNumber().length() == 0) {
                    status.setError(true);
                    status.setMessage(resource.getString("ENTER_NUMBER"));
                }
                if (status.isSuccess()) {
                    requestEventMessage.isGranted(store, "PAY_ROOM_CHARGE", status);
                }
            } else if (getType() == com.selnoto.Payment.PAYMENT_ONLINE_CREDIT) {
                requestEventMessage.isGranted(store, "PAY_ONLINE_CREDIT", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_PLAY_CARD) {
                requestEventMessage.isGranted(store, "PAY_PLAY_CARD", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_NOSHER) {
                requestEventMessage.isGranted(store, "PAY_NOSHER", status);
            } else if (getType() == com.selnoto.Payment.PAYMENT_OTHER) {
                requestEventMessage.isGranted(store, "PAY_OTHER", status);
            } else if (getType() < -1) {
                requestEventMessage.isGranted(store, "PAY_OTHER", status);
            }
        }
        // With the MODULE_CASH_IN_OUT parameter true, a drawer is needed when the type is kept in
        // a drawer or when any change results. For example, a card payment of 1500 with 2000
        // tendered leaves 500, so it still needs a drawer.
        if (status.isSuccess() && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"))) {
            if (com.selnoto.touchscreen.Payment.isStoredInCashDrawer(store, getType()) || getTendered() - getSubTotal() - getFinalSurcharge() - getGratuity() - getTip() != 0) {
                if (getCashDrawer() == null) {
                    // The status is replaced by the store's result. When that result succeeds and
                    // carries a CashDrawer as its status object, the drawer is kept so
                    // populatePayment can assign it later.
                    status = store.allowCashHandlingOnTerminal(requestEventMessage, Manager.getUser(), terminal);
                    if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                        setCashDrawer((CashDrawer) status.getStatus());
                    }
                } else {
                    status = store.allowCashHandling(requestEventMessage, Manager.getUser(), terminal, getCashDrawer());
                }
            }
        }
        return status;
    }

    /**
     * Copies this entry onto payment, converting foreign cash, working out the surcharge and
     * change, and setting the card fields, entry mode, creator, terminal, drawer and seat. The
     * order share comes from the payment's own order, cast to CustomerOrder. The tendered field is
     * changed as a side effect for foreign cash.
     */
    public void populatePayment(Store store, Terminal terminal, User user, com.selnoto.touchscreen.Payment payment) {
        CustomerOrder order = (CustomerOrder) payment.getOrder();

        payment.setType(getType());
        // Foreign cash keeps the entered amounts in the payment's foreign-currency fields and
        // stores base amounts in the regular fields. It uses the same exact-match rule as
        // verifyPayment for subtotal and gratuity. No surcharge is calculated on this path.
        if (payment.getType() == com.selnoto.Payment.PAYMENT_CASH && getForeignCurrencyCode() != null) {
            Long exchangeRate = store.getExchangeRate(getForeignCurrencyCode());
            long originalAmount = com.selnoto.touchscreen.Payment.exchangeToForeignCurrency(exchangeRate, getOriginalAmount(order));
            long originalGratuity = com.selnoto.touchscreen.Payment.exchangeToForeignCurrency(exchangeRate, getOriginalGratuity(order));
            payment.setForeignCurrencyCode(getForeignCurrencyCode());
            payment.setForeignCurrencySubTotal(getSubTotal());
            payment.setForeignCurrencyGratuity(getGratuity());
            payment.setForeignCurrencyTip(getTip());
            payment.setForeignCurrencyTendered(getTendered());
            if (originalAmount == payment.getForeignCurrencySubTotal()) {
                payment.setSubTotal(getOriginalAmount(order));
            } else {
                payment.setSubTotal(com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencySubTotal()));
            }
            if (originalGratuity == payment.getForeignCurrencyGratuity()) {
                payment.setGratuity(getOriginalGratuity(order));
            } else {
                payment.setGratuity(com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencyGratuity()));
            }
            payment.setTip(com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, payment.getForeignCurrencyTip()));
            // tendered is rewritten in base currency so the change calculation below compares like
            // with like. If it equalled the foreign total exactly, it becomes the base total
            // exactly. Otherwise it is converted.
            if (tendered == payment.getForeignCurrencySubTotal() + payment.getForeignCurrencySurcharge() + payment.getForeignCurrencyGratuity() + payment.getForeignCurrencyTip()) {
                tendered = payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip();
            } else {
                tendered = com.selnoto.touchscreen.Payment.exchangeFromForeignCurrency(exchangeRate, tendered);
            }
        } else {
            // Outside foreign cash, the surcharge for credit types is recalculated from the
            // subtotal by the store rule rather than taken from the surcharge field, and is
            // skipped when surchargeDisabled is set.
            payment.setSubTotal(getSubTotal());
            if (!surchargeDisabled && (payment.getType() == com.selnoto.Payment.PAYMENT_CREDIT || payment.getType() == com.selnoto.Payment.PAYMENT_EXT_CREDIT || payment.getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY)) {
                payment.setSurcharge(com.selnoto.touchscreen.Payment.calculateSurcharge(store, payment.getSubTotal()));
            }
            payment.setGratuity(getGratuity());
            payment.setTip(getTip());
        }
        // With cash back on a non-cash type, the whole tendered value becomes change, with
        // negatives clamped to 0. For example, tendered 2000 gives change 2000. Any positive
        // change fires CHANGE_DUE_PAYMENT.
        if (isCashBack() && payment.getType() != com.selnoto.Payment.PAYMENT_CASH) {
            payment.setChange(tendered < 0 ? 0 : tendered);
            if (payment.getChange() > 0) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, payment));
            }
        } else if (tendered > payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip() && payment.getType() != com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY &&
                (payment.getType() == com.selnoto.Payment.PAYMENT_CASH || store.allowCashBack(payment.getType()) || store.allowTendered(payment.getType()))) {
            // Otherwise change is the excess of tendered over the payment total, only for types
            // that allow it and never for auth-only. For example, tendered 2000 against subtotal
            // 1500 and tip 200 gives change 300.
            long change = tendered - payment.getSubTotal() - payment.getSurcharge() - payment.getGratuity() - payment.getTip();
            payment.setChange(change < 0 ? 0 : change);
            if (payment.getChange() > 0) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, payment));
            }
        }
        payment.setNumber(getNumber());
        // The card type is derived from the number only for credit types with a non-empty number.
        if (payment.getType() == com.selnoto.Payment.PAYMENT_CREDIT || payment.getType() == com.selnoto.Payment.PAYMENT_EXT_CREDIT || payment.getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            if (payment.getNumber() != null && payment.getNumber().length() > 0) {
                payment.setCardType(com.selnoto.touchscreen.Payment.getCardType(payment.getNumber()));
            }
        }
        payment.setExpDate(getExpDate());
        payment.setCardSecurityCode(getSecurityCode());
        payment.setCardSecurityCodeConf(getSecurityCodeConf());
        // For these non-card types, the entered number is also used as the payment name. Every
        // other type uses the name field.
        if (payment.getType() == com.selnoto.Payment.PAYMENT_CASH || payment.getType() == com.selnoto.Payment.PAYMENT_CHECK ||
                payment.getType() == com.selnoto.Payment.PAYMENT_COUPON || payment.getType() == com.selnoto.Payment.PAYMENT_GIFT ||
                payment.getType() == com.selnoto.Payment.PAYMENT_EXT_GIFT || payment.getType() == com.selnoto.Payment.PAYMENT_ROOM_CHARGE || payment.getType() == com.selnoto.Payment.PAYMENT_OTHER) {
            payment.setName(getNumber());
        } else {
            payment.setName(getName());
        }
        // Card data must be applied before the entry mode below, because without a payment
        // terminal the mode depends on whether any track data ended up on the payment.
        PaymentRest.setCardData(payment, getPaymentCardData());
        if (terminal.isSupportedByPaymentTerminal(store, payment.getType())) {
            if (isManualEntry()) {
                payment.setCardEntryMode(com.selnoto.Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL);
            } else {
                payment.setCardEntryMode(com.selnoto.Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE);
            }
        } else {
            if (payment.getTrack1() == null && payment.getTrack2() == null && payment.getTrack3() == null) {
                payment.setCardEntryMode(com.selnoto.Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL);
            } else {
                payment.setCardEntryMode(com.selnoto.Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE);
            }
        }
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        // The drawer goes on the payment under the same module rule as in verifyPayment, but it is
        // tested with the change already computed on the payment.
        if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"))) {
            if (com.selnoto.touchscreen.Payment.isStoredInCashDrawer(store, payment.getType()) || payment.getChange() != 0) {
                payment.setCashDrawer(getCashDrawer());
            }
        }
        // The seat is stored as a string value under "seat" only when one was given.
        if (getSeat() != null) {
            payment.setValue("seat", getSeat().toString());
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberFrom() {
        return numberFrom;
    }

    public void setNumberFrom(String numberFrom) {
        this.numberFrom = numberFrom;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    public boolean isCashBack() {
        return cashBack;
    }

    public void setCashBack(boolean cashBack) {
        this.cashBack = cashBack;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getSecurityCodeConf() {
        return securityCodeConf;
    }

    public void setSecurityCodeConf(String securityCodeConf) {
        this.securityCodeConf = securityCodeConf;
    }

    public String getForeignCurrencyCode() {
        return foreignCurrencyCode;
    }

    public void setForeignCurrencyCode(String foreignCurrencyCode) {
        this.foreignCurrencyCode = foreignCurrencyCode;
    }

    public long getTendered() {
        return tendered;
    }

    public void setTendered(long tendered) {
        this.tendered = tendered;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    /**
     * All totals in this class use this rather than getSurcharge, so disabling the surcharge
     * removes it from the tendered, change and approval arithmetic without clearing the stored
     * value.
     */
    public long getFinalSurcharge() {
        return isSurchargeDisabled() ? 0L : getSurcharge();
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getAvsZipOnly() {
        return avsZipOnly;
    }

    public void setAvsZipOnly(String avsZipOnly) {
        this.avsZipOnly = avsZipOnly;
    }

    public Integer getSplit() {
        return split;
    }

    public void setSplit(Integer split) {
        this.split = split;
    }

    public Integer getSplitTotal() {
        return splitTotal;
    }

    public void setSplitTotal(Integer splitTotal) {
        this.splitTotal = splitTotal;
    }

    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isNameDisabled() {
        return nameDisabled;
    }

    public void setNameDisabled(boolean nameDisabled) {
        this.nameDisabled = nameDisabled;
    }

    public boolean isNumberDisabled() {
        return numberDisabled;
    }

    public void setNumberDisabled(boolean numberDisabled) {
        this.numberDisabled = numberDisabled;
    }

    public boolean isExpDateDisabled() {
        return expDateDisabled;
    }

    public void setExpDateDisabled(boolean expDateDisabled) {
        this.expDateDisabled = expDateDisabled;
    }

    public boolean isManualEntryDisabled() {
        return manualEntryDisabled;
    }

    public void setManualEntryDisabled(boolean manualEntryDisabled) {
        this.manualEntryDisabled = manualEntryDisabled;
    }

    public boolean isForceDisabled() {
        return forceDisabled;
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
    }

    public boolean isSplitBySeatsDisabled() {
        return splitBySeatsDisabled;
    }

    public void setSplitBySeatsDisabled(boolean splitBySeatsDisabled) {
        this.splitBySeatsDisabled = splitBySeatsDisabled;
    }

    public boolean isTenderedDisabled() {
        return tenderedDisabled;
    }

    public void setTenderedDisabled(boolean tenderedDisabled) {
        this.tenderedDisabled = tenderedDisabled;
    }

    public boolean isSubTotalDisabled() {
        return subTotalDisabled;
    }

    public void setSubTotalDisabled(boolean subTotalDisabled) {
        this.subTotalDisabled = subTotalDisabled;
    }

    public boolean isGratuityDisabled() {
        return gratuityDisabled;
    }

    public void setGratuityDisabled(boolean gratuityDisabled) {
        this.gratuityDisabled = gratuityDisabled;
    }

    public boolean isTipDisabled() {
        return tipDisabled;
    }

    public void setTipDisabled(boolean tipDisabled) {
        this.tipDisabled = tipDisabled;
    }

    public boolean isSecurityCodeDisabled() {
        return securityCodeDisabled;
    }

    public void setSecurityCodeDisabled(boolean securityCodeDisabled) {
        this.securityCodeDisabled = securityCodeDisabled;
    }

    public boolean isInfoDisabled() {
        return infoDisabled;
    }

    public void setInfoDisabled(boolean infoDisabled) {
        this.infoDisabled = infoDisabled;
    }

    public boolean isCashButtonsDisabled() {
        return cashButtonsDisabled;
    }

    public void setCashButtonsDisabled(boolean cashButtonsDisabled) {
        this.cashButtonsDisabled = cashButtonsDisabled;
    }

    public boolean isSplitDisabled() {
        return splitDisabled;
    }

    public void setSplitDisabled(boolean splitDisabled) {
        this.splitDisabled = splitDisabled;
    }

    public boolean isSurchargeDisabled() {
        return surchargeDisabled;
    }

    public void setSurchargeDisabled(boolean surchargeDisabled) {
        this.surchargeDisabled = surchargeDisabled;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(CashDrawer cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        this.paymentTerminal = paymentTerminal;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public PaymentCardData getPaymentCardData() {
        return paymentCardData;
    }

    public void setPaymentCardData(PaymentCardData paymentCardData) {
        this.paymentCardData = paymentCardData;
    }

    public PaymentCardData getPaymentCardDataFrom() {
        return paymentCardDataFrom;
    }

    public void setPaymentCardDataFrom(PaymentCardData paymentCardDataFrom) {
        this.paymentCardDataFrom = paymentCardDataFrom;
    }

    public long getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(long orderTotal) {
        this.orderTotal = orderTotal;
    }

    public long getOrderTaxTotal() {
        return orderTaxTotal;
    }

    public void setOrderTaxTotal(long orderTaxTotal) {
        this.orderTaxTotal = orderTaxTotal;
    }

    public long getOrderCompTotal() {
        return orderCompTotal;
    }

    public void setOrderCompTotal(long orderCompTotal) {
        this.orderCompTotal = orderCompTotal;
    }

    public long getOrderDiscountTotal() {
        return orderDiscountTotal;
    }

    public void setOrderDiscountTotal(long orderDiscountTotal) {
        this.orderDiscountTotal = orderDiscountTotal;
    }

    public boolean isTipAndGratuityBeforeCompAndDisc() {
        return tipAndGratuityBeforeCompAndDisc;
    }

    public void setTipAndGratuityBeforeCompAndDisc(boolean tipAndGratuityBeforeCompAndDisc) {
        this.tipAndGratuityBeforeCompAndDisc = tipAndGratuityBeforeCompAndDisc;
    }

    public boolean isTipAndGratuityAfterTax() {
        return tipAndGratuityAfterTax;
    }

    public void setTipAndGratuityAfterTax(boolean tipAndGratuityAfterTax) {
        this.tipAndGratuityAfterTax = tipAndGratuityAfterTax;
    }

    public boolean isShowPayment() {
        return showPayment;
    }

    public void setShowPayment(boolean showPayment) {
        this.showPayment = showPayment;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Copies the amounts into a temporary com.selnoto.Payment, lets the static store rule fit them
     * to the approved amount, then copies them back. The surcharge written back replaces the raw
     * value, so a disabled surcharge becomes the result computed from 0.
     */
    public void applyApprovedAmount(long approvedAmount) {
        com.selnoto.Payment p = new com.selnoto.Payment();
        p.setSubTotal(getSubTotal());
        p.setSurcharge(getFinalSurcharge());
        p.setGratuity(getGratuity());
        p.setTip(getTip());
        com.selnoto.Payment.applyApprovedAmount(Manager.getStore(), p, approvedAmount);
        setSubTotal(p.getSubTotal());
        setSurcharge(p.getSurcharge());
        setGratuity(p.getGratuity());
        setTip(p.getTip());
    }
}
