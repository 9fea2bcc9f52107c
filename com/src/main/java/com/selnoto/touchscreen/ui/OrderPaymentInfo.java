/*
 * Builds a per-payment view of an order for the touchscreen and carries it through maps. The
 * store-and-order constructor copies the order's id, name and close flag. It then turns each
 * payment into a PaymentInfo by round-tripping it through a map, and sets its label and enable
 * flags from payment type, void state, order type, store params and terminal abilities. read and
 * write move the same fields, with payments as a list of nested maps under the key payments.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Map;

public class OrderPaymentInfo extends MappableAdapter {
    protected String remoteId;
    protected String name;
    /**
     * Stays null when no payment was added; read and write keep that null instead of storing an
     * empty list.
     */
    protected ArrayList<PaymentInfo> payments;
    protected boolean allowClose;
    public OrderPaymentInfo() {
    }

    public OrderPaymentInfo(Store store, CustomerOrder order) throws Exception {
        ResourceBundle resource = ResourceBundle.getInstance();
        this.remoteId = order.getRemoteId();
        this.name = order.getName();
        this.allowClose = order.allowClose(store);
        if (order.getPaymentCount() > 0) {
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
            // Boolean.parseBoolean gives false for a null or non-true param, so both options
            // default to off.
            boolean allowCashTip = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
            boolean allowPrintAuthOnly = Boolean.parseBoolean(store.getParam("ALLOW_PRINT_CREDIT_AUTH_ONLY"));
            boolean isTaxGratuity = order.isTaxGratuity();
            long gratuitySuggested = order.getGratuitySuggested();

            for (com.selnoto.Payment p : order.getPayments()) {
                // The list is created on the first payment, so it stays null if the loop yields
                // nothing even though the count was positive.
                if (payments == null) {
                    payments = new ArrayList<PaymentInfo>();
                }
                PaymentInfo paymentInfo = new PaymentInfo();
                // Copies the payment's fields by writing it to a non-storage map and reading that
                // map back into the PaymentInfo.
                paymentInfo.read(mappingFactory, p.write(mappingFactory, false));
                // The label starts with the payment name, adds tendered amount and currency code
                // for foreign-currency cash, change when nonzero and cash back is shown for this
                // type, and the reference number when non-empty; e.g. cash with code X, no change
                // and no reference gives name - TENDERED (X): amount.
                paymentInfo.setLabel(((com.selnoto.touchscreen.Payment) p).getPaymentName(ResourceBundle.getCurrentLocale()) +
                        ((p.getType() == com.selnoto.Payment.PAYMENT_CASH) && (p.getForeignCurrencyCode() != null) ? " - " + resource.getString("TENDERED") +
                                " (" + p.getForeignCurrencyCode() + "): " + Formatter.formatAmount(p.getForeignCurrencyTendered())  : "") +
                        ((p.getChange() != 0) &&  com.selnoto.touchscreen.Payment.showCashBack(store, p.getType()) ? " - " + resource.getString("CASH_BACK") +
                                ": " + Formatter.formatAmount(p.getChange()) : "") + ((p.getReferenceNumber() != null) && (p.getReferenceNumber().length() > 0) ?
                                " (" + resource.getString("REF_NUM") + ": " + p.getReferenceNumber() + ")" : ""));
                paymentInfo.setVoided(p.isVoid());
                // Sub-total editing is offered only for non-void auth-only payments on orders that
                // are not refunds.
                paymentInfo.setSubTotalEnabled(!p.isVoid() && (order.getType() != CustomerOrder.TYPE_REFUND) &&
                        (p.getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY));
                // Gratuity needs a non-void payment on a non-refund order, a type that is neither
                // online credit nor NOSHER, no tax gratuity and a nonzero suggested gratuity; the
                // terminal check below can still turn it off.
                paymentInfo.setGratuityEnabled(!p.isVoid() && (order.getType() != CustomerOrder.TYPE_REFUND) &&
                        (p.getType() != com.selnoto.Payment.PAYMENT_ONLINE_CREDIT) && (p.getType() != com.selnoto.Payment.PAYMENT_NOSHER) && !isTaxGratuity && (gratuitySuggested != 0));
                // Tips follow the same void, refund and type rules as gratuity, and cash takes a
                // tip only when ALLOW_CASH_TIP is true.
                paymentInfo.setTipEnabled(!p.isVoid() && (order.getType() != CustomerOrder.TYPE_REFUND) &&
                        (p.getType() != com.selnoto.Payment.PAYMENT_ONLINE_CREDIT) && (p.getType() != com.selnoto.Payment.PAYMENT_NOSHER) &&
                        ((p.getType() != com.selnoto.Payment.PAYMENT_CASH)  || allowCashTip));
                if (((p.getPaymentTerminal() != null) && !p.getPaymentTerminal().supportsGratuityAdjust())) {
                    paymentInfo.setGratuityEnabled(false);
                }
                // Auth-only payments print only with a terminal and ALLOW_PRINT_CREDIT_AUTH_ONLY
                // set; other payments print when there is no terminal, or the terminal cannot
                // print itself, or it can reprint.
                if(p.getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    paymentInfo.setPrintEnabled((p.getPaymentTerminal() != null) && (allowPrintAuthOnly));
                } else {
                    paymentInfo.setPrintEnabled((p.getPaymentTerminal() == null) ||
                            (!p.getPaymentTerminal().supportsPrint() || p.getPaymentTerminal().supportsReprint()));
                }
                // Since && binds tighter than ||, a non-void auth-only payment shows incremental
                // auth when the global credit handler supports it or when its own terminal has
                // INCREMENTAL_AUTH set.
                paymentInfo.setShowIncrementalAuth(!p.isVoid() && (p.getType() == com.selnoto.Payment.PAYMENT_CREDIT_AUTH_ONLY) &&
                        ((Manager.getCreditPaymentHandler() != null) && Manager.getCreditPaymentHandler().supportsIncrementalAuth() || ((p.getPaymentTerminal() != null)) &&
                                p.getPaymentTerminal().getBooleanParam("INCREMENTAL_AUTH")));
                paymentInfo.setUnfinalized(p.isUnfinalized());
                payments.add(paymentInfo);
            }
        }
    }

    @Override
    public void read(MappingFactory mappingFactory, Map o) throws Exception {
        super.read(mappingFactory, o);
        setRemoteId(mappingFactory.getString(o, "remoteId"));
        setName(mappingFactory.getString(o, "name"));
        setAllowClose(mappingFactory.getBoolean(o, "allowClose"));
        // A missing payments key leaves the current list as it was instead of clearing it.
        if (o.get("payments") != null) {
            payments = new ArrayList<PaymentInfo>();
            for (Map m : (ArrayList<Map>)o.get("payments")) {
                payments.add(mappingFactory.create(PaymentInfo.class, m));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean isStorage) {
        Map o = super.write(mappingFactory, isStorage);
        mappingFactory.put(o, "remoteId", getRemoteId());
        mappingFactory.put(o, "name", getName());
        mappingFactory.put(o, "allowClose", isAllowClose());
        // A null list writes no payments key, which read then treats as absent.
        if (payments != null) {
            ArrayList list = new ArrayList();
            o.put("payments", list);
            for (PaymentInfo paymentInfo: payments) {
                list.add(paymentInfo.write(mappingFactory, isStorage));
            }
        }
        return o;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<PaymentInfo> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<PaymentInfo> payments) {
        this.payments = payments;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }
}
