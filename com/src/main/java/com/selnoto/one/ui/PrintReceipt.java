/*
 * Asks which receipt copies to print (customer, merchant or both) in a modal and records the
 * answer in two flags. The no-argument show opens the modal and returns the dialog, whose flags
 * are read right after show returns. Each copy button calls submit, which sets the flags and
 * closes the dialog, while cancel closes it with both flags left false. The two other show
 * overloads use the flags to print either every payment of an order or a single payment, with the
 * same optional printer prompt.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.util.ResourceBundle;

public class PrintReceipt extends Container {
    private final int m = Utilities.getMargin();
    /**
     * The two flags stay false unless a copy button calls submit. A cancelled dialog therefore
     * reports that nothing should be printed.
     */
    private boolean customerCopy;
    private boolean merchantCopy;
    private SelnotoButton customerCopyButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("CUSTOMER_COPY").toUpperCase())
            .setIcon("print")
            .addActionListener((ev) -> submit(true, false))
            .build();
    private SelnotoButton merchantCopyButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("MERCHANT_COPY").toUpperCase())
            .setIcon("print")
            .addActionListener((ev) -> submit(false, true))
            .build();
    private SelnotoButton both = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("BOTH").toUpperCase())
            .setIcon("print")
            .addActionListener((ev) -> submit(true, true))
            .build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .addActionListener((ev) -> Utilities.close(this))
            .build();

    private PrintReceipt() {
        super(new BorderLayout());

        SpanLabel label = new SpanLabel(ResourceBundle.getInstance().getString("RECEIPT_TYPE_CONFIRM"));
        // The cancel button is listed first, ahead of the three print choices.
        Container box = new ButtonBar(cancel, customerCopyButton, merchantCopyButton, both);
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.setTextBlockAlign(Component.CENTER);
        label.getAllStyles().setMarginTop(m);
        label.getAllStyles().setMarginBottom(m);
        setSameSize(customerCopyButton, merchantCopyButton, both, cancel);
        add("Center", label);

        // South
        add("South", box);
    }

    private void submit(boolean customerCopy, boolean merchantCopy) {
        this.customerCopy = customerCopy;
        this.merchantCopy = merchantCopy;
        Utilities.close(this);
    }

    public boolean isPrintCustomerCopy() {
        return this.customerCopy;
    }

    public boolean isPrintMerchantCopy() {
        return this.merchantCopy;
    }

    /**
     * Returns the dialog itself so that callers can read isPrintCustomerCopy and
     * isPrintMerchantCopy after the modal is shown.
     */
    public static PrintReceipt show() {
        PrintReceipt printPayment = new PrintReceipt();
        (new Modal(ResourceBundle.getInstance().getString("PRINT_RECEIPT"), printPayment)).show();
        return printPayment;
    }

    /**
     * Prints every payment of the order when at least one copy was chosen. For archived orders,
     * archived/ is inserted into both paths: "/ui/order/X/archived/paymentInfo" instead of
     * "/ui/order/X/paymentInfo".
     */
    public static void show(String orderId, boolean archived) {
        PrintReceipt printPayment = show();
        if (printPayment.isPrintCustomerCopy() || printPayment.isPrintMerchantCopy()) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + orderId + "/" + (archived ? "archived/" : "") + "paymentInfo");
                Mappable mappable = response.getMappable();
                if (mappable instanceof OrderPaymentInfo) {
                    OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo) response.getMappable();
                    // An order whose payment list is null prints nothing.
                    if (orderPaymentInfo.getPayments() != null) {
                        PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
                        boolean process = true;
                        paymentPrint.setMerchantCopy(printPayment.isPrintMerchantCopy());
                        paymentPrint.setCustomerCopy(printPayment.isPrintCustomerCopy());
                        // Prompts for a printer once for all payments. If the user picks none, the
                        // whole print is skipped.
                        if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                            Printer printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                            if (printer != null) {
                                paymentPrint.setPrinterConnType(printer.getConnType());
                                paymentPrint.setPrinterUrl(printer.getConnURL());
                            } else {
                                process = false;
                            }
                        }

                        if (process) {
                            // The same PaymentPrint is reused, and only its remote id changes for
                            // each payment.
                            for (PaymentInfo paymentInfo : orderPaymentInfo.getPayments()) {
                                paymentPrint.setRemoteId(paymentInfo.getRemoteId());
                                // Each payment is posted on its own, so a failure is logged and
                                // the remaining payments are still printed.
                                try {
                                    FormManager.WSSERVICE.postRequest("/ui/order/" + orderId + "/" + (archived ? "archived/" : "") + "printPayment", new Mappable[]{paymentPrint});
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }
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
     * Prints one known payment. No payment info is fetched, and the printer prompt happens before
     * the processing indicator appears.
     */
    public static void show(String orderRemoteId, String paymentRemoteId) {
        PrintReceipt printPayment = show();
        if (printPayment.isPrintCustomerCopy() || printPayment.isPrintMerchantCopy()) {
            PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
            boolean process = true;
            paymentPrint.setMerchantCopy(printPayment.isPrintMerchantCopy());
            paymentPrint.setCustomerCopy(printPayment.isPrintCustomerCopy());
            paymentPrint.setRemoteId(paymentRemoteId);
            if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                if (printer != null) {
                    paymentPrint.setPrinterConnType(printer.getConnType());
                    paymentPrint.setPrinterUrl(printer.getConnURL());
                } else {
                    process = false;
                }
            }

            if (process) {
                AsyncModal.showProcessing();
                try {
                    // This path always uses the non-archived printPayment endpoint.
                    FormManager.WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/printPayment", new Mappable[]{paymentPrint});
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }

    }
}
