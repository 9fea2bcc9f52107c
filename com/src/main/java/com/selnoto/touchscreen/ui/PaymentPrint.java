/*
 * Extends Print with three flags: merchant copy, customer copy, and whether to open the drawer if
 * needed. The copy flags are decided once, at construction, from the store's receipt settings for
 * a payment's type. The flags are mapped to and from a Map after the base class's own entries.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.ResourceBundle;

import java.util.Map;

public class PaymentPrint extends Print {
    protected boolean merchantCopy;
    protected boolean customerCopy;
    protected boolean openDrawerIfNeeded;

    /**
     * Leaves all three flags false, which suits filling the object through read.
     */
    public PaymentPrint() {
    }

    /**
     * Passes a null payment, so both copy flags stay false and remoteId and promptYesNo are not
     * touched by this class.
     */
    public PaymentPrint(Store store, Terminal terminal, boolean openDrawerIfNeeded) {
        this(store, terminal, null, openDrawerIfNeeded);
    }
    
    public PaymentPrint(Store store, Terminal terminal, com.selnoto.touchscreen.Payment payment, boolean openDrawerIfNeeded) {
        super(store, terminal);
        if(payment != null) {
            this.remoteId = payment.getRemoteId();
            // The yes/no prompt text is set only when the store asks for a receipt prompt for this
            // payment type; otherwise promptYesNo keeps whatever Print gave it.
            if(store.promptForReceipt(payment.getType())) {
                this.promptYesNo = ResourceBundle.getInstance().getString("PRINT_PAYMENT_CONFIRM");
            }
            // Needs both the payment's own merchant-copy check and the store's merchant setting
            // for the type; && skips merchantReceipt when printMerchantCopy returns false.
            this.merchantCopy = payment.printMerchantCopy(store) && store.merchantReceipt(payment.getType());
            // The customer copy depends only on the store's setting for the payment type.
            this.customerCopy = store.customerReceipt(payment.getType());
        }
        // Set outside the null check, so it takes effect in both non-empty constructors.
        this.openDrawerIfNeeded = openDrawerIfNeeded;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Base fields are read first and this class's three keys after, the same order write uses.
        super.read(factory, map);
        setMerchantCopy(factory.getBoolean(map, "merchantCopy"));
        setCustomerCopy(factory.getBoolean(map, "customerCopy"));
        setOpenDrawerIfNeeded(factory.getBoolean(map, "openDrawerIfNeeded"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "merchantCopy", isMerchantCopy());
        factory.put(map, "customerCopy", isCustomerCopy());
        factory.put(map, "openDrawerIfNeeded", isOpenDrawerIfNeeded());
        return map;
    }

    public boolean isMerchantCopy() {
        return merchantCopy;
    }

    public void setMerchantCopy(boolean merchantCopy) {
        this.merchantCopy = merchantCopy;
    }

    public boolean isCustomerCopy() {
        return customerCopy;
    }

    public void setCustomerCopy(boolean customerCopy) {
        this.customerCopy = customerCopy;
    }

    public boolean isOpenDrawerIfNeeded() {
        return openDrawerIfNeeded;
    }

    public void setOpenDrawerIfNeeded(boolean openDrawerIfNeeded) {
        this.openDrawerIfNeeded = openDrawerIfNeeded;
    }
}
