/*
 * Shows a QR code for paying the checked-out order and waits for that payment to reach the server.
 * The constructor snapshots the order's payment count and remote id. It builds the description, a
 * phone field whose send button passes the number to the server, and cancel and force buttons,
 * then starts a thread that polls the order about once a second. A higher payment count closes the
 * modal and opens the order payments screen, and sixty polls without one cancel it. The shared
 * volatile finished flag, set by cancel and force, ends the polling loop. Force records a manual
 * sale with a typed total and a four-digit approval code.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.util.EasyThread;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.util.Barcode;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class PayByQrCode extends Modal {
    /**
     * Replaced by the constructor argument. It supplies the QR payload, the totals drawn for the
     * customer display, and the fields force fills in.
     */
    protected NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    private final int margin = Utilities.getMargin();
    private final SelnotoInput input = new SelnotoInput(SelnotoInput.NUMBER, "", ResourceBundle.getInstance().getString("PHONE_NUMBER"), null, null);
    private final SelnotoButton force, cancel;
    private final Container container;
    /**
     * Written by cancel and force on the UI thread and read by the polling thread, hence volatile.
     * Once it is true, the loop exits after its current sleep.
     */
    private volatile boolean finished = false;
    /**
     * Payment count of the order when the modal opened. The poll takes any server order with more
     * payments than this as the payment having arrived.
     */
    private int paymentCount = 0;
    private String remoteId, url;
    private byte[] image;

    public PayByQrCode(String title, String description, NewPaymentInfo newPaymentInfo) {
        super(title);
        this.newPaymentInfo = newPaymentInfo;
        paymentCount = FormManager.getCheckedOutOrder().getPaymentCount();
        remoteId = FormManager.getCheckedOutOrder().getRemoteId();
        container = new Container(new BorderLayout());
        force = new SelnotoButton.Builder()
            .setBgColor(0x0890c7)
            .setFontColor(0xffffff)
            .setText(ResourceBundle.getInstance().getString("FORCE").toUpperCase())
            .setIcon("force")
            .addActionListener((evt) -> force())
            .build();
        cancel = SelnotoButton.Builder.cancel()
            .addActionListener((evt) -> cancel())
            .build();
        SelnotoButton sendMessage = new SelnotoButton.Builder()
            .setIcon("send")
            .addActionListener((evt) -> sendMessage())
            .setMargin(0, 0, 0, 0)
            .build();
        Container box1 = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Container box2 = new Container(new BorderLayout());
        SpanLabel sl = new SpanLabel(description);
        InfiniteProgress ip = new InfiniteProgress();
        sl.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        sl.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        sl.getAllStyles().setMarginBottom(margin);
        sl.getAllStyles().setMarginTop(margin);
        // Force starts disabled, and only enableForce can turn it on.
        force.setEnabled(false);
        force.getAllStyles().setMarginTop(margin);
        cancel.getAllStyles().setMarginTop(margin);
        input.getAllStyles().setMargin(0, 0, 0, 0);
        input.setFieldWidth(5);
        input.setColumns(10);
        // Pre-fills the phone field with the customer's cell number when the order has a customer.
        if(FormManager.getCheckedOutOrder().getCustomer() != null) {
            input.setText(FormManager.getCheckedOutOrder().getCustomer().getCellNumber());
        }
        box1.addAll(sl);
        box1.getAllStyles().setMarginBottom(margin);
        box2.add(BorderLayout.CENTER, input);
        box2.add(BorderLayout.EAST, sendMessage);
        final Container box = new ButtonBar(cancel, box2, force);
        setSameSize(force, cancel);
        container.add(BorderLayout.CENTER, box1);
        container.add(BorderLayout.SOUTH, box);
        ip.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float) Configuration.getLargeFontSize()));
        box1.add(FlowLayout.encloseCenter(ip));
        setContent(container);
        // Closing with X goes through cancel, so the poll stops and the customer display is reset.
        setXListener((evt) -> cancel());
        Barcode barcode = NativeLookup.create(Barcode.class);
        // Without a supported native barcode generator, no QR image is added and nothing is sent
        // to the customer display, but polling still runs.
        if(barcode.isSupported()) {
            setImage(barcode.generate(newPaymentInfo.getQrCode(), "QR_CODE", 250, 250));
            if(Configuration.hasQ20L()) {
                // Also show the QR code on the customer-facing display
                EasyThread worker = EasyThread.start("PayByQrCode-displayBitmap");
                worker.run(()-> {
                    try {
                        TerminalClient tc = Manager.getTerminalClient();
                        Image img = getQRCodeCustomerDisplayImage(barcode);
                        EncodedImage encImg = EncodedImage.createFromImage(img, false);
                        // Sends the encoded bytes of the drawn panel, with the scan prompt, to the
                        // store's terminal.
                        tc.displayBitmap(Manager.getStore(), Manager.getTerminal(), ResourceBundle.getInstance().getString("SCAN_TO_PAY"), encImg.getImageData());
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        // The worker kills itself after its single task, whether or not the send
                        // failed.
                        worker.kill();
                    }
                });
            }
        }

        // Poll the order once a second until a new payment arrives, giving up after 60 attempts
        EasyThread worker = EasyThread.start("PayByQrCode");
        worker.run(()-> {
            int poll = 0;
            while (!finished) {
                // The counter is bumped before each request, so the 61st pass sets finished and
                // schedules cancel on the UI thread instead of polling. Giving up therefore takes
                // 60 one-second sleeps plus the time the requests took.
                if(++poll> 60) {
                    finished = true;
                }
                if(finished) {
                    Display.getInstance().callSerially(() -> cancel());

                } else {
                    try {
                        // Fetches the order from the server, passing 5000 as the wait. A new
                        // payment closes this modal and then opens the payments screen, both on
                        // the UI thread.
                        ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/"+remoteId+"/fromServer", 5000, false);
                        Mappable mappable = response.getMappable();
                        // Only a server Order with a higher payment count than the snapshot counts
                        // as paid. Any other Order leaves polling running.
                        if(mappable instanceof com.selnoto.touchscreen.ui.Order && ((com.selnoto.touchscreen.ui.Order)mappable).getPaymentCount() > paymentCount) {
                            Display.getInstance().callSerially(() -> {
                                cancel();
                                FormManager.show(new OrderPayments());
                            });

                        } else if(mappable instanceof Status && ((Status)mappable).isError()) {
                            // An error Status or a thrown exception may enable force, but polling
                            // keeps going, so a later payment still closes the modal.
                            enableForce();

                        }

                    } catch (Exception e) {
                        Log.e(e);
                        enableForce();
                    }
                }
                try {
                    Thread.sleep(1000);

                } catch(Exception e) {
                    Log.e(e);
                }
            }
            worker.kill();
        });
    }

    /**
     * Draws a 425x200 panel. The 200x200 QR code sits at the left, with a totals column whose
     * labels start at x 240 and whose amounts end at x 420.
     */
    public Image getQRCodeCustomerDisplayImage(Barcode barcode) {
        Image t = Image.createImage(425, 200);
        final Font font = Utilities.font(6, "MainRegular");
        Font font2 = Utilities.font(6, "MainBold");
        Graphics graphics = t.getGraphics();
        String subTotalLbl =  ResourceBundle.getInstance().getString("SUB_TOTAL"),
                discountLbl =  ResourceBundle.getInstance().getString("DISCOUNT"),
                taxLbl = ResourceBundle.getInstance().getString("TAX"),
                totalLbl = ResourceBundle.getInstance().getString("TOTAL").toUpperCase(),
                dueLbl = ResourceBundle.getInstance().getString("AMOUNT_DUE_SHORT").toUpperCase(),
                payment = ResourceBundle.getInstance().getString("PAYMENT");

        // Amounts are right-aligned at x
        int lineHeight = font2.getHeight()+4, start = 240, labelStart = start+0, x = labelStart+180, width = 420, line=0;
        graphics.drawImage(EncodedImage.create(barcode.generate(newPaymentInfo.getQrCode(), "QR_CODE", 200, 200)),0,0);
        graphics.setFont(font);
        graphics.setColor(0x000000);
        // Each ++line moves down one row of bold-font height plus 4, so the first row sits at y =
        // lineHeight.
        graphics.drawString(subTotalLbl, labelStart, ++line * lineHeight);
        // The subtotal is derived. For example, total 1100, comp 0, discount 100 and tax 80 give
        // 1100-0-100-80 = 920.
        String amount = Formatter.formatAmount(newPaymentInfo.getOrderTotal() - newPaymentInfo.getOrderCompTotal() - newPaymentInfo.getOrderDiscountTotal() - newPaymentInfo.getOrderTaxTotal());
        graphics.drawString(amount,x - font.stringWidth(amount), line*lineHeight);
        graphics.drawString(discountLbl, labelStart, ++line*lineHeight);
        // Comps and discounts are shown together on the one discount line.
        amount = Formatter.formatAmount(newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal());
        graphics.drawString(amount,x - font.stringWidth(amount), line*lineHeight);
        graphics.drawString(taxLbl, labelStart, ++line*lineHeight);
        amount = Formatter.formatAmount(newPaymentInfo.getOrderTaxTotal());
        graphics.drawString(amount,x - font.stringWidth(amount), line*lineHeight);
        graphics.setFont(font2);
        graphics.setColor(0x48c0b9);
        graphics.drawString(totalLbl, labelStart, ++line*lineHeight);
        amount = Formatter.formatAmount(newPaymentInfo.getOrderTotal());
        graphics.drawString(amount,x - font2.stringWidth(amount), line*lineHeight);
        graphics.setColor(0xD5305A);
        graphics.drawString(dueLbl, labelStart, ++line*lineHeight);
        // The amount-due row shows the payment's subtotal, not the order total.
        amount = Formatter.formatAmount(newPaymentInfo.getSubTotal());
        graphics.drawString(amount,x - font2.stringWidth(amount), line*lineHeight);

        return t;
    }

    private void sendMessage() {
        String phone = input.getText();
        // An empty phone field does nothing. Otherwise a request runs under a processing overlay,
        // and only a Status reply produces a notification, success or error.
        if(!phone.isEmpty()) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/nosherHomePay/" + phone);
                Mappable mappable = response.getMappable();
                if(mappable instanceof Status) {
                    Status status = (Status) mappable;
                    // The message falls back to the numeric code, then to an empty string.
                    String msg = status.getMessage() != null ? status.getMessage() : status.getCode() != null ? Integer.toString(status.getCode()) : "";
                    if(status.isSuccess()) {
                        new Notification(ResourceBundle.getInstance().getString("NOSHER"), msg).show();
                    } else {
                        new Notification(ResourceBundle.getInstance().getString("ERROR"), msg).show();
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    // Forcing is only allowed while the server is offline
    private void enableForce() {
        // The online state is read on the calling thread. The button change runs on the UI thread
        // because polling calls this from its worker. Force becomes enabled only while the server
        // is reported offline.
        boolean isServerOnline = Manager.isServerOnline();
        Display.getInstance().callSerially(() -> force.setEnabled(!isServerOnline));
    }

    public void cancel() {
        // Set first so the polling loop stops at its next check.
        finished = true;
        Utilities.close(this);
        // On a device with the customer display, the line items there are removed and drawn again
        // on a worker thread that kills itself afterwards.
        if(Configuration.hasQ20L()) {
            EasyThread worker = EasyThread.start("PayByQrCode-displayReset");
            worker.run(()-> {
                try {
                    com.selnoto.touchscreen.Display.removeLineItems(Manager.getStore(), Manager.getTerminal());
                    com.selnoto.touchscreen.Display.displayLineItems(Manager.getStore(), Manager.getTerminal());
                } finally {
                    worker.kill();
                }
            });
        }
    }
    
    public void force() {
        // Closes the modal and stops polling before asking for the amount. Cancelling either
        // prompt leaves the modal closed with nothing posted.
        finished = true;
        Utilities.close(this);
        // The suggested total is subtotal plus final surcharge, gratuity and tip, for example
        // 920+0+100+50 = 1070.
        Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("TOTAL"), newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
        if(amount != null) {
            Long approval = Numpad.getNumber(ResourceBundle.getInstance().getString("APPROVAL_CODE"), 4, 4);
            if(approval != null) {
                // Order-change handling is off during the sale and restored in finally, even when
                // the post fails.
                FormManager.setHandleOrderChange(false);
                AsyncModal.showProcessing();
                try {
                    String code = approval.toString();
                    // A Long drops leading zeros, so the code is padded back to four digits; 42
                    // becomes 0042.
                    while(code.length() < 4) {
                        code = "0" + code;
                    }
                    newPaymentInfo.setApproval(code);
                    newPaymentInfo.setForce(true);
                    newPaymentInfo.applyApprovedAmount(amount);
                    // The timeout comes from PAYMENT_TRANSACTION_TIMEOUT, defaulting to 30000.
                    // Printing is handled for any reply before its status is checked.
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] {newPaymentInfo});
                    Mappable mappable = response.getMappable();
                    Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                    if(mappable instanceof Status) {
                        Status status = (Status) mappable;
                        if(status.isSuccess()) {
                            if(status.getMessage() != null) {
                                new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                            }
                            if(status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                FormManager.setOrder(((com.selnoto.touchscreen.ui.Order) status.getStatus()));
                            }
                            // Runs cancel again to reset the customer display before the payments
                            // screen opens. A non-success Status shows nothing.
                            cancel();
                            FormManager.show(new OrderPayments());
                        }
                    }
                } catch(Exception e) {
                    Log.e(e);
                    // The exception message is shown, and the modal stays closed.
                    new Notification(ResourceBundle.getInstance().getString("ERROR"), "" + e.getMessage()).show();
                } finally {
                    FormManager.setHandleOrderChange(true);
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

    /**
     * Puts the given image at the top of the content with pixel margins. The constructor calls
     * this when a barcode generator is available.
     */
    public void setImage(byte[] image) {
        Label img = new Label();
        img.getAllStyles().setAlignment(Component.CENTER);
        img.getAllStyles().setMargin(0, 6, 6, 6);
        img.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        img.setIcon(EncodedImage.create(image));
        container.add(BorderLayout.NORTH, img);
    }
    
}
