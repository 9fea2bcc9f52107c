/*
 * Shows the kiosk payment step for the order returned by FormManager.getCheckedOutOrder(): its
 * totals, a card button and a gift card button where the store supports them, and, where
 * IntegrationManager.useNosher allows, a scan-to-pay QR code. Each way of paying fills a
 * NewPaymentInfo, usually from the server's "/paymentType" reply, and hands it to process, which
 * posts "/ui/payment/sale" and moves to DoneScreen once the balance due is zero. The screen
 * listens to FormManager.WSSERVICE only while it is initialized, and redraws its totals and QR
 * code when orderChanged is called. When NOSHER_PUBLIC_ID is set, a background thread polls for a
 * QR payment once a second. The volatile finished flag is shared between that thread and the UI
 * thread, and it stops the polling when a payment arrives or nextScreen leaves the screen.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.codename1.util.EasyThread;
import com.codename1.util.MathUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.IntegrationManager;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.svg.ApplePay;
import com.selnoto.one.svg.GooglePay;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.util.Barcode;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lays itself out with a scrollable north area (heading, QR code, payment buttons, totals) and a
 * south bar holding START_OVER and BACK. As an OrderListener it refreshes the totals, and as an
 * EventMessageListener it reacts to card swipes and customer lookups pushed by the server.
 */
public class PayScreen extends Container implements FormManager.OrderListener, EventMessageListener {
    
    /**
     * Base spacing unit; most paddings and margins on this screen are multiples of it.
     */
    private final int marginSize = Utilities.getMargin();
    /**
     * Kept as fields because orderChanged hides or shows these rows after construction.
     */
    private final Container gratuityRow = new Container(new BorderLayout());
    private final Container paidRow = new Container(new BorderLayout());

    /**
     * These totals are read from the checked-out order when the screen is built, so that order
     * must already exist. orderChanged rewrites them later.
     */
    private final Label subTotal = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
    private final Label tax = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getTax()));
    private final Label gratuity = new Label();
    private final Label paid = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getPaid()));
    private final Label amountDue = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getBalanceDue()));
    /**
     * A non-empty value turns on the QR payment polling thread that the constructor starts.
     */
    private final String nosherPublicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
    /**
     * Built with an empty title and filled in the constructor. checkInternetConnection shows it
     * while offline and disposes of it once back online.
     */
    private final Modal noInternet = new Modal("");
    private final Font largeButtonFont = Utilities.font(Configuration.getKioskPaymentTypeButtonFontSize(), "MainBold");
    /**
     * Side of the square QR image, in pixels. It is never below 100. For example, a font height of
     * 30 and a margin of 10 give max(100, 180 + 20) = 200.
     */
    private final int qrHeight = Math.max(100, 6 * largeButtonFont.getHeight() + 2 * marginSize);
    
    /**
     * Goes back to ReviewScreen. It is hidden or removed once any amount has been paid, so a
     * partly paid order can't return to review.
     */
    private final SelnotoButton back = new SelnotoButton.Builder()
        .setBgColor(2577016)
        .setText(ResourceBundle.getInstance().getString("BACK").toUpperCase())
        .setMargin(0, 0, 0, Math.round(Utilities.getMinSide() * 0.25f) + marginSize * 2)
        .setFont(Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold"))
        .addActionListener(ev -> cancel())
        .setMinWidth(Math.round(Utilities.getMinSide() * 0.25f))
        .setMinHeight(Math.round(Utilities.getMinSide() * 0.1f))
        .build();
    
    /**
     * Both stay null unless IntegrationManager.useNosher is true; updateQrCode relies on qrCodeLbl
     * being null to skip its work.
     */
    private Container qrCode = null;    
    private Label qrCodeLbl = null;    
    /**
     * Written by the UI thread through nextScreen and by the polling thread. volatile makes each
     * thread see the other's write, so the loop exits on its next check.
     */
    private volatile boolean finished = false;
    
    /**
     * All layout happens here. The number prompt is deferred, and the polling thread is started
     * last, after the timeout is set.
     */
    public PayScreen() {
        super(new BorderLayout());

        Container north = new Container(BoxLayout.yCenter());
        Container south = new Container(new BorderLayout());
        Container loyalty = new Container(BoxLayout.xCenter());
        Container buttonGrid = new Container();
        Container totalsTable = new Container(BoxLayout.y());
        Container subTotalRow = new Container(new BorderLayout());
        Container taxRow = new Container(new BorderLayout());
        Container amountDueRow = new Container(new BorderLayout());

        Font totalsFont = Utilities.font(Configuration.getTotalsFontSize());
        Font totalPaymentFont = Utilities.font(Configuration.getTotalsFontSize() * 1.1f, "MainBold");
        SpanLabel label = new SpanLabel(ResourceBundle.getInstance().getString("CHOOSE_YOUR_PAYMENT_METHOD"));
        Label subTotalLabel = new Label(ResourceBundle.getInstance().getString("SUB_TOTAL"));
        Label taxLabel = new Label(ResourceBundle.getInstance().getString("TAX"));
        Label paidLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_PAID"));
        Label amountDueLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_DUE"));
        
        Divider divider = new Divider();
        ArrayList<SelnotoSpanButton> buttons = new ArrayList<>();
        // Read but not used anywhere in the constructor.
        boolean customerAccounts = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS"));
        // Totals table side margin, 15% of the display width, so a width of 1000 gives 150 pixels
        // on each side.
        int margin = Math.round(Display.getInstance().getDisplayWidth() * 0.15f);

        SpanLabel noInternetLabel = new SpanLabel(ResourceBundle.getInstance().getString("NO_INTERNET_CONN"));
        Container noInternetContainer = new Container(new BorderLayout());

        // The offline modal has no close button and stays open when touched outside. Only
        // checkInternetConnection disposes of it, once the device is online again.
        noInternet.hideX(true);
        noInternet.setDisposeWhenPointerOutOfBounds(false);
        
        noInternetLabel.getTextAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        noInternetLabel.getTextAllStyles().setFont(com.selnoto.one.ui.Utilities.font(Configuration.getLargeFontSize()));        

        noInternetLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        noInternetLabel.getAllStyles().setMarginTop(8);
        noInternetLabel.getAllStyles().setMarginBottom(8);

        noInternetContainer.add(BorderLayout.CENTER, noInternetLabel);

        noInternet.setContent(noInternetContainer);
        
        // Builds a white rounded card with the SCAN_TO_PAY heading over a layered QR image and the
        // payment logos.
        if (IntegrationManager.useNosher(Manager.getStore())) {
            Container scan = new Container(BoxLayout.yCenter());
            Container layered = new Container(new LayeredLayout());
            Container logosContainer;
            Container qrCodeContainer;
            Container appleContainer;
            Label applePay = null;
            Container googleContainer;
            Label googlePay = null;
            Label scanToPay = new Label();

            // Two equal cells: the ApplePay logo is aligned right in one and the GooglePay logo
            // sits left in the other, so the pair meets at the middle.
            logosContainer = new Container(new GridLayout(2));
            qrCodeContainer = new Container(BoxLayout.y());
            appleContainer = new Container(BoxLayout.xRight());
            googleContainer = new Container(BoxLayout.x());

            scan.getAllStyles().setBgColor(16777215);
            scan.getAllStyles().setBgTransparency(255);  
            scan.getAllStyles().setPadding(2 * marginSize, 0, 4 * marginSize, 4 * marginSize);
            scan.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));  

            scanToPay.getAllStyles().setBgColor(16777215);        
            scanToPay.getAllStyles().setFont(largeButtonFont);
            scanToPay.getAllStyles().setFgColor(789812);        
            scanToPay.getAllStyles().setAlignment(Component.CENTER);
            scanToPay.setText(ResourceBundle.getInstance().getString("SCAN_TO_PAY"));
            
            qrCode = new Container(BoxLayout.xCenter());

            layered.getAllStyles().setBgColor(16777215);        
            layered.getAllStyles().setBgTransparency(255);   
            layered.getAllStyles().setPadding(2 * marginSize, 0, 0, 0);   

            qrCodeLbl = new Label();
            qrCodeLbl.getAllStyles().setAlignment(Component.CENTER);
            qrCodeLbl.getAllStyles().setMargin(0, 0, 0, 0);
            qrCodeLbl.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            
            // Must run after qrCodeLbl is created, or updateQrCode does nothing. It makes a
            // blocking server request for the QR contents.
            updateQrCode();

            qrCodeContainer.add(qrCodeLbl);

            applePay = new Label();
            applePay.getAllStyles().setAlignment(Component.CENTER);
            // Both logos scale with qrHeight. With qrHeight 200 the ApplePay icon is 40 pixels
            // high with a 25-pixel right margin, and the GooglePay icon is 100 pixels high.
            applePay.getAllStyles().setMargin(0, 0, 0, qrHeight / 8);
            applePay.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            applePay.setIcon(new ApplePay().scaledHeight(qrHeight / 5));

            googlePay = new Label();
            googlePay.getAllStyles().setAlignment(Component.CENTER);
            googlePay.getAllStyles().setMargin(0, 0, 0, 0);
            googlePay.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            googlePay.setIcon(new GooglePay().scaledHeight(qrHeight / 2));

            appleContainer.add(applePay);
            googleContainer.add(googlePay);

            logosContainer.addAll(appleContainer, googleContainer);
            // A top margin of qrHeight pushes the logos below the QR image, because the
            // LayeredLayout stacks both children in the same area.
            logosContainer.getAllStyles().setMargin(qrHeight, 0, 0, 0);

            layered.add(qrCodeContainer);            
            layered.add(logosContainer);

            scan.add(scanToPay);
            scan.add(layered);

            qrCode.add(scan);
        }
        
        // Always shown. startOver asks for confirmation only when the store sets
        // CANCEL_ORDER_CONFIRM.
        SelnotoButton startOver = new SelnotoButton.Builder()
            .setBgColor(16777215)
            .setFontColor(789812)
            .setText(ResourceBundle.getInstance().getString("START_OVER").toUpperCase())
            .setIcon("refresh")
            .setMargin(0, 0, 0, 0)
            .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
            .setMinHeight(Math.round(Utilities.getMinSide() * 0.1f))
            .addActionListener(ev -> startOver())
            .build();

        back.getButton().getAllStyles().setPadding(marginSize, marginSize, marginSize * 2, marginSize * 2);
 
        // Shared style template; each payment button copies it and adds its own text, icon and
        // action.
        SelnotoSpanButton.Builder base = new SelnotoSpanButton.Builder()
            .setBgColor(16777215)
            .setFontColor(789812)
            .setFont(largeButtonFont)
            .setTextPosition(Component.TOP);

        // Buttons are only created for payment types the store supports, so the grid can end up
        // empty, with one button, or with two.
        if (Manager.getStore().isPaymentTypeSupported(Payment.PAYMENT_CREDIT)) {
            SelnotoSpanButton credit = new SelnotoSpanButton.Builder(base)
                    .setMargin(0, 0, 0, 0)
                    .setText(ResourceBundle.getInstance().getString("CARD"))
                    .setIcon("credit")
                    .setActionListener(ev -> useCard())                    
                    .build();

            buttons.add(credit);
        } 

        // Type 7 is checked here with a bare number rather than a Payment constant; the gift
        // button runs useGift.
        if (Manager.getStore().isPaymentTypeSupported(7)) {
            SelnotoSpanButton gift = new SelnotoSpanButton.Builder(base)
                    .setMargin(0, 0, 0, 0)
                    .setText(ResourceBundle.getInstance().getString("GIFT_CARD"))
                    .setIcon("gift")
                    .setActionListener(ev -> useGift())
                    .build();

            buttons.add(gift);
        } 
        
        getAllStyles().setBgColor(789812);        
        getAllStyles().setBgTransparency(255);

        north.setScrollableY(true);

        south.getAllStyles().setPadding(marginSize * 2, marginSize * 2, marginSize * 2, marginSize * 2);

        totalsTable.getAllStyles().setMargin(marginSize * 2, marginSize * 2, margin, margin);
        divider.getAllStyles().setMargin(marginSize * 2, marginSize * 2, 0, 0);
        divider.getAllStyles().setBgColor(2577016);

        label.getTextAllStyles().setAlignment(Component.CENTER);
        label.getTextAllStyles().setFgColor(16777215);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskChoosePaymentMethodFontSize(), "MainBold"));
        label.getAllStyles().setMarginBottom(marginSize * 3);
        label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        loyalty.getAllStyles().setBgColor(16777215);
        loyalty.getAllStyles().setBgTransparency(255);
        loyalty.getAllStyles().setPadding(marginSize * 2, marginSize * 2, marginSize * 2, marginSize * 2);
        loyalty.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        subTotalLabel.getAllStyles().setFont(totalsFont);
        subTotal.getAllStyles().setFont(totalsFont);
        taxLabel.getAllStyles().setFont(totalsFont);
        tax.getAllStyles().setFont(totalsFont);
        paidLabel.getAllStyles().setFont(totalsFont);
        paid.getAllStyles().setFont(totalsFont);
        amountDueLabel.getAllStyles().setFont(totalPaymentFont);
        amountDue.getAllStyles().setFont(totalPaymentFont);

        subTotalLabel.getAllStyles().setFgColor(16777215);
        subTotal.getAllStyles().setFgColor(16777215);
        taxLabel.getAllStyles().setFgColor(16777215);
        tax.getAllStyles().setFgColor(16777215);
        paidLabel.getAllStyles().setFgColor(16777215);
        paid.getAllStyles().setFgColor(16777215);
        amountDueLabel.getAllStyles().setFgColor(16777215);
        amountDue.getAllStyles().setFgColor(16777215);
        
        buttonGrid.getAllStyles().setMargin(marginSize * 2, marginSize * 2, marginSize * 3, marginSize * 3);
        
        // An empty list leaves buttonGrid with no layout change and no children.
        if (!buttons.isEmpty()) {

            buttonGrid.setLayout(new GridLayout(1, buttons.size()));

            // A single button is narrowed by side margins of 30% of the smaller screen side each.
            // With a smaller side of 1000 it gets 300 pixels of margin on each side.
            if (buttons.size() == 1) {
                int w = Math.round(Math.min(Utilities.getDisplayHeight(false), Display.getInstance().getDisplayWidth()) * 0.3f);
                
                buttonGrid.getAllStyles().setMarginLeft(w);
                buttonGrid.getAllStyles().setMarginRight(w);
                buttonGrid.add(buttons.get(0));

            } else {
            
                // Only inner edges get a margin. With two buttons the first gets a right margin
                // and the second a left margin, giving a 2 * marginSize gap.
                for (int i = 0; i < buttons.size(); i++) {
                    SelnotoSpanButton button = buttons.get(i);

                    if (i > 0) {
                        button.getAllStyles().setMarginLeft(marginSize);
                    }

                    if (i < buttons.size() - 1) {
                        button.getAllStyles().setMarginRight(marginSize);
                    }

                    buttonGrid.add(button);
                }
            }
        }
        
        subTotalRow.getAllStyles().setMargin(marginSize,marginSize,0,0);        
        taxRow.getAllStyles().setMargin(marginSize,marginSize,0,0);        
        paidRow.getAllStyles().setMargin(marginSize,marginSize,0,0);        
        amountDue.getAllStyles().setMargin(marginSize,0,0,0);        

        subTotalRow.add(BorderLayout.WEST, subTotalLabel);
        subTotalRow.add(BorderLayout.EAST, subTotal);
        
        taxRow.add(BorderLayout.WEST, taxLabel);
        taxRow.add(BorderLayout.EAST, tax);

        paidRow.add(BorderLayout.WEST, paidLabel);
        paidRow.add(BorderLayout.EAST, paid);

        amountDueRow.add(BorderLayout.WEST, amountDueLabel);
        amountDueRow.add(BorderLayout.EAST, amountDue);

        totalsTable.addAll(subTotalRow, taxRow);

        // The gratuity row is added only when MODULE_GRATUITY is "true". When the order's gratuity
        // is zero it starts hidden, and orderChanged shows it later if a gratuity appears.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));

            gratuityLabel.getAllStyles().setFont(totalsFont);
            gratuityLabel.getAllStyles().setFgColor(16777215);
            gratuity.getAllStyles().setFont(totalsFont);
            gratuity.getAllStyles().setFgColor(16777215);
            gratuityRow.getAllStyles().setMargin(marginSize,marginSize,0,0);

            gratuityRow.add(BorderLayout.WEST, gratuityLabel);
            gratuityRow.add(BorderLayout.EAST, gratuity);

            if (FormManager.getCheckedOutOrder().getGratuity() == 0) {
                gratuityRow.setHidden(true);                
            } else {
                gratuity.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));                
            }
            
            totalsTable.add(gratuityRow);
        }
        
        // Paid is zero: the paid row is hidden and BACK stays available. Anything already paid
        // hides BACK instead.
        if (FormManager.getCheckedOutOrder().getPaid() == 0) {
            paidRow.setHidden(true);
            back.setHidden(false);
        } else {
            back.setHidden(true);
        }
        
        // Row order is subtotal, tax, optional gratuity, paid, divider, amount due.
        totalsTable.addAll(paidRow, divider, amountDueRow);
        
        north.add(label);
        
        // qrCode is non-null only when the QR card was built above.
        if (qrCode != null) {
            north.add(qrCode);
        }
                        
        north.add(buttonGrid);
        north.add(totalsTable);

        south.add(BorderLayout.WEST, BoxLayout.encloseX(startOver));
        south.add(BorderLayout.EAST, BoxLayout.encloseXRight(back));

        add(BorderLayout.NORTH, north);
        add(BorderLayout.SOUTH, south);
        
        // Asks for a number for TYPE_DINE_IN orders whose name is not already numeric, unless the
        // prompt is turned off. It runs later, outside the constructor, because promptForNumber
        // blocks on a modal. Cancelling or failing to save the number returns to MenuScreen.
        if (!Configuration.isKioskDoNotPromptForNumber() && FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_DINE_IN && !StringUtils.isNumeric(FormManager.getCheckedOutOrder().getName())) {
            Display.getInstance().invokeWithoutBlocking(() -> {
                Display.getInstance().callSerially(() -> {

                    int max = Configuration.getKioskPromptForNumberMax();

                    // The digit count follows from max. For max 25, log10 gives about 1.4, cast to
                    // 1, plus one gives 2 digits. A max of zero or less allows 1 digit. A false
                    // result, from cancelling or a failed order update, sends the kiosk back to
                    // MenuScreen.
                    if (!promptForNumber(max, max > 0 ? (int) MathUtil.log10(max) + 1 : 1)) {
                        nextScreen(new MenuScreen());
                    }
                });

            });
        }
        
        // Applies the pay screen's own inactivity timeout to the shared form.
        FormManager.getForm().setKioskTimeout(Configuration.getKioskPayScreenTimeout());

        // Polling runs on its own EasyThread, so the blocking network calls stay off the UI
        // thread.
        if (nosherPublicId != null && !nosherPublicId.isEmpty()) {
            EasyThread easyThread = EasyThread.start("PayByQrCode");

            // Polls for a QR code payment once a second until the screen is left or a payment arrives
            easyThread.run(() -> {
                // The screen may not be current yet when the thread starts. Polling goes on until
                // PayScreen has been seen as current, and stops on the first later check where it
                // is not.
                boolean payScreenInitialized = false;

                // Apart from a screen change, the loop ends when nextScreen runs or a QR payment
                // is found.
                while (!finished) {

                    if (FormManager.getCurrent() instanceof PayScreen) {
                        payScreenInitialized = true;

                    } else if (payScreenInitialized) {
                        Log.p("!(FormManager.getCurrent() instanceof PayScreen)");
                        finished = true;
                    }

                    if (!finished) {
                        try {

                            Log.p("Nosher request (PATCH): " + "https://api.nosher.app/public/" + nosherPublicId + "/order/RID-" + FormManager.getCheckedOutOrder().getRemoteId());

                            Store store = Manager.getStore();

                            int connectTimeout = Configuration.getSocketConnectTimeout();
                            int readTimeout = Configuration.getSocketReadTimeout();

                            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();                                    

                            // PATCHes a JSON request to the order's public endpoint, keyed by
                            // "RID-" plus the order's remote id, with the configured connect and
                            // read timeouts.
                            FetchResult result = FetchResult.fetchAsString(Rest.patch("https://api.nosher.app/public/" + nosherPublicId + "/order/RID-" + FormManager.getCheckedOutOrder().getRemoteId())    
                                .timeout(connectTimeout)
                                .readTimeout(readTimeout)
                                .jsonContent(), connectTimeout, readTimeout);
                        
                            // A failed status, an empty body, a missing or non-list "root", or an
                            // empty list all end in checkInternetConnection, which shows or hides
                            // the QR code and the offline modal.
                            if (result.getStatus().isSuccess()) {

                                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));

                                if (data != null && !data.isEmpty()) {
                                    Log.p("Nosher response: ");
                                    Log.p(mapper.writeValueAsString(data));

                                    // instanceof already rejects null, so the null check adds
                                    // nothing to the result.
                                    if (data.get("root") != null && data.get("root") instanceof List) {

                                        List<Map<String, Object>> payments = (List) data.get("root");

                                        if (!payments.isEmpty()) {
                                            NewPaymentInfo newPaymentInfo = null;
                                            // Only the first entry in "root" is used.
                                            Map<String, Object> payment = payments.get(0);

                                            newPaymentInfo = new NewPaymentInfo();

                                            // A missing or non-numeric total, surcharge or tip
                                            // counts as 0.
                                            long total = payment.get("total") == null ? 0 : payment.get("total") instanceof Number ? ((Number) payment.get("total")).longValue() : 0;
                                            long surcharge = payment.get("surcharge") == null ? 0 : payment.get("surcharge") instanceof Number ? ((Number) payment.get("surcharge")).longValue() : 0;
                                            long tip = payment.get("tip") == null ? 0 : payment.get("tip") instanceof Number ? ((Number) payment.get("tip")).longValue() : 0;

                                            newPaymentInfo.setType(Payment.PAYMENT_NOSHER);        

                                            // Order-change handling is turned off around the
                                            // server calls and turned back on in finally, so an
                                            // exception can't leave it off.
                                            FormManager.setHandleOrderChange(false);
                                            try {
                                                // The server's reply to "/paymentType" supplies the
                                                // order's payment fields, including any gratuity
                                                // already on the order. Only a NewPaymentInfo reply
                                                // goes on to be processed.
                                                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
                                                Mappable mappable = response.getMappable();

                                                if (mappable instanceof NewPaymentInfo) {
                                                    newPaymentInfo = (NewPaymentInfo) mappable;   
                                                    // The subtotal is what is left after taking out tip
                                                    // and surcharge. For example, total 2500 with tip
                                                    // 300 and surcharge 100 gives 2100.
                                                    newPaymentInfo.setSubTotal(total - tip - surcharge);
                                                    newPaymentInfo.setSurcharge(surcharge);
                                                    
                                                    // The paid tip covers the order's gratuity first.
                                                    // With a gratuity of 200 and a tip of 300, the
                                                    // gratuity stays 200 and the tip becomes 100. With a
                                                    // gratuity of 500 and a tip of 300, the gratuity is
                                                    // cut to 300 and the tip to 0. Without a gratuity,
                                                    // the whole amount stays tip.
                                                    if (newPaymentInfo.getGratuity() > 0) {
                                                        if (newPaymentInfo.getGratuity() < tip) {
                                                            tip -= newPaymentInfo.getGratuity();
                                                        } else {
                                                            newPaymentInfo.setGratuity(tip);
                                                            tip = 0;
                                                        }
                                                    } else {
                                                        newPaymentInfo.setGratuity(0);
                                                    }
                                                    
                                                    newPaymentInfo.setTip(tip);
                                                    // Tendered is rebuilt from the adjusted parts. It
                                                    // uses getFinalSurcharge, which is not necessarily
                                                    // the surcharge value set above.
                                                    newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                                                    // The payment's "reference" is stored as the
                                                    // approval code. A non-String value would throw here
                                                    // and be caught below.
                                                    newPaymentInfo.setApproval((String)payment.get("reference"));
                                                    
                                                    // Set before process so the loop ends even if the
                                                    // sale post throws.
                                                    finished = true;
                                                    
                                                    process(newPaymentInfo);
                                                }
                                            } catch (Exception e) {
                                                Log.e(e);
                                                // Polling has stopped once the payment was taken, so
                                                // a failure to post it is shown.
                                                if (finished) {
                                                    Display.getInstance().callSerially(() -> new Notification(ResourceBundle.getInstance().getString("ERROR"), "" + e.getMessage()).show());
                                                }
                                            } finally {
                                                FormManager.setHandleOrderChange(true);                            
                                            }

                                        } else {
                                            checkInternetConnection();
                                        }

                                    } else {
                                        checkInternetConnection();
                                    }
                                } else {
                                    checkInternetConnection();
                                }                                
                            } else {
                                // Any failure to reach or parse the endpoint is treated as a
                                // possible loss of connection.
                                checkInternetConnection();
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            checkInternetConnection();
                        }
                    }

                    try {
                        // Sets the one-second polling interval. An interrupt is only logged and
                        // the loop goes on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
                // Ends the EasyThread from inside its own task once the loop exits.
                easyThread.kill();
            });                
        }
    }
    
    /**
     * Called from the polling thread. The online check runs there, and the component changes are
     * posted to the UI thread.
     */
    private void checkInternetConnection() {
        // Captured before callSerially, so the queued UI code uses this reading rather than
        // checking again.
        boolean isOnline = Manager.isOnline();
        
        Display.getInstance().callSerially(() -> {
            // The QR card is shown only while online. The relayout is skipped when visibility
            // already matches.
            if (qrCode.isVisible() != isOnline) {
                qrCode.setVisible(isOnline);
                revalidate();
            }
            // Shows the offline modal at most once, and disposes of it only if it is showing.
            if (isOnline) {
                if (noInternet.isVisible()) {
                    noInternet.dispose();
                }
            } else if (!noInternet.isVisible()) {
                noInternet.show();
            }
        });
    }
    
    /**
     * Blocks on a modal Numpad until the user submits or closes it. Returns true only when a
     * number no greater than max is accepted and FormManager.updateOrder saves it as the order's
     * name. A value that is too high shows a notification and prompts again, and the result of
     * that new prompt is returned.
     */
    private boolean promptForNumber(int max, int maxDigits) {
        boolean success = false;
        
        Container modalContainer = new Container(new BorderLayout());
        Numpad numpad = new Numpad();
        SpanLabel spanLabel = new SpanLabel(ResourceBundle.getInstance().getString("SELECT_A_NUMBER_MSG"));

        spanLabel.getAllStyles().setMarginTop(marginSize * 2);
        spanLabel.getAllStyles().setMarginBottom(marginSize * 2);
        spanLabel.getTextAllStyles().setFgColor(8816282);
        spanLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskSelectANumberFontSize(), "MainRegular"));
        spanLabel.getTextAllStyles().setAlignment(Component.CENTER);

        numpad.setMin(1);
        // The Numpad takes between 1 and maxDigits characters, so with max 25 the user can enter
        // at most two digits.
        numpad.setMax(maxDigits);

        // The submit action closes the Numpad, which lets the blocking show below return.
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", i -> Utilities.close(numpad));

        modalContainer.add(BorderLayout.NORTH, spanLabel);
        modalContainer.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(numpad));
        
        // Execution waits here until the modal closes.
        new Modal(ResourceBundle.getInstance().getString("SELECT_A_NUMBER"), modalContainer).show();
        
        // Read after the modal closes; isSubmitted tells a real entry apart from a dismissal.
        String number = numpad.getInput();

        if (numpad.isSubmitted() && number != null) {
            // Long.parseLong removes leading zeros, so an entry of "07" is stored as the name "7".
            long num = Long.parseLong(number);

            // For example, with max 25 an entry of 30 leads to the TABLE_NUMBER_TOO_HIGH
            // notification and a new prompt.
            if (num <= max) {
                UpdateOrder updateOrder = new UpdateOrder();

                updateOrder.setName(String.valueOf(num));

                if (FormManager.updateOrder(updateOrder)) {
                    success = true;
                }

            } else {
                new Notification(ResourceBundle.getInstance().getString("SELECT_A_NUMBER"), ResourceBundle.getInstance().getString("TABLE_NUMBER_TOO_HIGH")).show();
                success = promptForNumber(max, maxDigits);
            }
        }
        
        return success;
    }
    
    /**
     * Returns to ReviewScreen. nextScreen also stops the polling thread.
     */
    private void cancel() {
        nextScreen(new ReviewScreen(false));
    }
    
    /**
     * Posts a sale with the given payment and returns true if any returned Status reports success.
     * A successful Order status replaces the current order on the UI thread, and a zero balance
     * moves to DoneScreen. A failure that asks for promptForAvsZipOnly asks for a zip code and
     * sends the sale again with it, returning that attempt's result. Other errors with a message
     * are shown as notifications. Exceptions from the request reach the caller.
     */
    private boolean process(NewPaymentInfo newPaymentInfo) throws Exception {
        boolean process = false;
        List<Mappable> payload = new ArrayList<>();

        payload.add(newPaymentInfo);

        // The sale timeout comes from PAYMENT_TRANSACTION_TIMEOUT and defaults to 30000.
        ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), false, payload);
        
        // Any print instructions in the response are handled before the statuses are examined.
        Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), true);
        
        for (Mappable mappable : response.getMappables()) {
            if (mappable instanceof Status) {
                Status status = (Status) mappable;

                if (status.isSuccess()) {
                    if (status.getStatus() instanceof Order) {
                        // Order and screen updates must run on the UI thread, since this method
                        // can be called from the polling thread.
                        Display.getInstance().callSerially(() -> {
                            FormManager.setOrder(((Order) status.getStatus()));                                            

                            // A partial payment leaves the kiosk on this screen; orderChanged then
                            // shows the paid amount and removes BACK.
                            if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
                                nextScreen(new DoneScreen(FormManager.getCheckedOutOrder()));                                
                            }                                        
                        });
                    } 
                    
                    // Counts as a success even when the status carries no Order.
                    process = true;
                    
                } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                    Map<String, String> map = ((MappableMap) status.getStatus()).getMap();

                    // Only the presence of the key matters, not its value.
                    if (map.get("promptForAvsZipOnly") != null) {

                        // A null entry is sent as an empty zip rather than null.
                        String avsZipOnly = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_ZIP"), "", 0, 25, false, false);

                        newPaymentInfo.setAvsZipOnly(avsZipOnly == null ? "" : avsZipOnly);

                        // Each new prompt starts a further nested call, so this repeats for as
                        // long as the server keeps asking.
                        process = process(newPaymentInfo);
                    }

                } else if (status.isError() && status.getMessage() != null) {                    
                    // Shown on the UI thread, for the same reason as the order update above.
                    Display.getInstance().callSerially(() ->{
                        new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage()).show();                        
                    });
                }
            }
        }
        
        return process;
    }
    
    /**
     * Uses the configured payment terminal when there is one. Without one, it reads card data from
     * InsertCard and hands it to paymentCardSwiped.
     */
    private void useCard() {
        TerminalClient terminalClient;

        // Without a terminal client the tap does nothing.
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());

            if (terminalClient != null) {
                NewPaymentInfo newPaymentInfo = new NewPaymentInfo();                

                newPaymentInfo.setType(Payment.PAYMENT_CREDIT);

                // The simulator marks the payment as forced.
                if (Display.getInstance().isSimulator()) {
                    newPaymentInfo.setForce(true);
                }

                // Order-change handling is paused for both the "/paymentType" request and the
                // sale, and turned back on in finally.
                FormManager.setHandleOrderChange(false);
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
                    Mappable mappable = response.getMappable();

                    if (mappable instanceof NewPaymentInfo) {
                        newPaymentInfo = (NewPaymentInfo) mappable;
                        // Tendered is the sum of the server-supplied subtotal, final surcharge,
                        // gratuity and tip.
                        newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());

                        // The InsertCard modal stays up for as long as the sale request blocks,
                        // and finally disposes of it even if process throws.
                        AsyncModal insertCard = InsertCard.showAsync();

                        try {
                            process(newPaymentInfo);
                        } finally {
                            insertCard.dispose();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    FormManager.setHandleOrderChange(true);                            
                }
            }
        } else {
            // Returns null when no card data is obtained, and then nothing happens.
            PaymentCardData paymentCardData = InsertCard.getPaymentCardData();

            if (paymentCardData != null) {
                paymentCardSwiped(paymentCardData);
            }
        }
    }        

    /**
     * UseGift.show returns the chosen customer, or null when nothing is chosen.
     */
    private void useGift() {                        
        Customer customer = UseGift.show();

        if (customer != null) {
            giftSummary(customer);
        }
    }
    
    /**
     * Also reached from fireEvent when the server pushes a Customer. A null from GiftSummary.show
     * means nothing is paid.
     */
    private void giftSummary(Customer customer) {
        NewPaymentInfo newPaymentInfo = GiftSummary.show(customer);
        
        if (newPaymentInfo != null) {
            FormManager.setHandleOrderChange(false);

            // The processing modal covers both the order update and the sale, and finally disposes
            // of it.
            AsyncModal.showProcessing();
            try {
                UpdateOrder updateOrder = new UpdateOrder();

                updateOrder.setCustomer(customer);

                // Attaches the customer to the order before paying; the result of this update is
                // not checked.
                FormManager.updateOrder(updateOrder);

                // Exceptions are logged and not shown to the user.
                process(newPaymentInfo);

            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
                FormManager.setHandleOrderChange(true);
            }
        }                
    }
    
    /**
     * Acts only when PAYMENT_CREDIT_AUTO_PROCESS is true, the store supports PAYMENT_CREDIT or
     * PAYMENT_EXT_CREDIT, and the terminal does not support PAYMENT_CREDIT. Otherwise the swipe
     * is ignored.
     */
    private void paymentCardSwiped(PaymentCardData paymentCardData) {
        Store store = Manager.getStore();

        if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) &&
            (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) &&
            !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)){

            // Runs on the UI thread because the Numpad prompt and the processing modal need it.
            Display.getInstance().callSerially(() -> {
                boolean process = true;
                // With PAYMENT_CREDIT_PROMPT_LAST_4, the user must type exactly four digits that
                // match the end of the masked card number.
                if (Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                    Numpad numpad = new Numpad();

                    numpad.setMin(4);
                    numpad.setMax(4);

                    String last4 = Numpad.getNumberStr(ResourceBundle.getInstance().getString("LAST_4_DIGITS"), numpad);

                    // For a masked number ending in "4242", only the entry "4242" lets the payment
                    // go ahead. A null, empty or different entry asks for the card to be swiped
                    // again.
                    if (last4 == null || last4.isEmpty() || !last4.equals(paymentCardData.getMaskedNumber().substring(paymentCardData.getMaskedNumber().length() - 4))) {
                        process = false;

                        new Notification(ResourceBundle.getInstance().getString("CARD_READER"), ResourceBundle.getInstance().getString("SWIPE_AGAIN")).show();
                    }
                }

                if (process) {
                    boolean done;

                    // Order-change handling and the processing modal are both restored in finally.
                    FormManager.setHandleOrderChange(false);

                    AsyncModal.showProcessing();
                    try {
                        done = false;

                        String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess";
                        ResponseEventMessage response = FormManager.WSSERVICE.postRequest(endpoint, new Mappable[]{paymentCardData});                                    

                        // done is set true before anything else, so the loop body runs at most
                        // once for the single response, and a null response skips it.
                        while (!done && response != null) {
                            done = true;

                            Mappable mappable = response.getMappable();

                            if (mappable instanceof Status) {
                                Status status = (Status) mappable;

                                if (status.isSuccess()) {
                                    // Passes false as the last argument, where process passes
                                    // true.
                                    Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);

                                    if (status.getMessage() != null) {
                                        new Notification(ResourceBundle.getInstance().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                    }

                                    if (status.getStatus() instanceof Order) {
                                        // A returned Order replaces the current one. Other success
                                        // payloads are passed to
                                        // FormManager.handleCheckInResponse.
                                        FormManager.setOrder((Order) status.getStatus());

                                        if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                                        }
                                    } else {
                                        FormManager.handleCheckInResponse(response, true);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        FormManager.setHandleOrderChange(true);
                        AsyncModal.disposeProcessing();
                    }
                }
            });
        }
    }
    
    /**
     * Cancels the whole order and returns to StartScreen, but only if FormManager.cancelOrder
     * succeeds.
     */
    private void startOver() {                  
        // The confirmation wording depends on whether any payment has been made. With zero
        // payments it is CANCEL_ORDER_CHANGES_CONFIRM, otherwise KIOSK_EXIT_CONFIRM.
        String msg = FormManager.getCheckedOutOrder().getPaymentCount() == 0 ? "CANCEL_ORDER_CHANGES_CONFIRM" : "KIOSK_EXIT_CONFIRM";

        // Confirmation is asked only when CANCEL_ORDER_CONFIRM is "true"; otherwise the cancel
        // goes ahead at once.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"), ResourceBundle.getInstance().getString(msg))) {
            if (FormManager.cancelOrder()) {
                nextScreen(new StartScreen());
            }
        }
    }
    
    /**
     * Runs when the screen is attached. It starts listening for server events and puts the bar
     * code reader into customer mode.
     */
    @Override
    protected void initComponent() {
        // Pairs with the removal in deinitialize, so pushed events reach this screen only while it
        // is on display.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
    }

    /**
     * Stops server events once the screen is detached.
     */
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    /**
     * Called with the updated order. Subtotal, tax, balance and paid come from the argument, while
     * gratuity and paid visibility are read from FormManager.getCheckedOutOrder(). A null order is
     * ignored.
     */
    @Override
    public void orderChanged(Order order) {
        if (order != null) {
            subTotal.setText(Utilities.formatCurrency(order.getSubTotal()));
            tax.setText(Utilities.formatCurrency(order.getTax()));
            amountDue.setText(Utilities.formatCurrency(order.getBalanceDue()));

            // The gratuity row follows the current gratuity both ways, hidden at zero and shown
            // otherwise.
            if (FormManager.getCheckedOutOrder().getGratuity() == 0) {
                gratuityRow.setHidden(true);
            } else {
                gratuityRow.setHidden(false);
                gratuity.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));
            }

            if (FormManager.getCheckedOutOrder().getPaid() == 0 && !paidRow.isHidden()) {
                paidRow.setHidden(true);                
            } else if (FormManager.getCheckedOutOrder().getPaid() > 0 && paidRow.isHidden()) {
                // The first time anything is paid, the paid row appears and BACK is taken out of
                // the layout for good.
                paidRow.setHidden(false);    
                // Removed rather than hidden, so later changes to the order can't bring it back.
                back.remove();
                
                paidRow.getAllStyles().setMargin(marginSize,marginSize,0,0);                
            }
            paid.setText(Utilities.formatCurrency(order.getPaid()));
            
            // Rebuilds the QR image for the new state of the order; this blocks on a server
            // request when QR payment is on.
            updateQrCode();
            revalidate();
        }
    }

    /**
     * Called for messages from FormManager.WSSERVICE. Card data and Customer payloads are moved
     * onto the UI thread, and all other payloads are ignored.
     */
    @Override
    public void fireEvent(EventMessage event) {
        // A swiped card goes through the same checks as the card button when there is no terminal.
        if (event.getMappable() instanceof PaymentCardData) {            
            PaymentCardData paymentCardData = (PaymentCardData) event.getMappable();                
            Display.getInstance().callSerially(() -> {
                paymentCardSwiped(paymentCardData);
            });
        } else if (event.getMappable() instanceof Customer) {
            Customer customer = (Customer) event.getMappable();
            Display.getInstance().callSerially(() -> {
                giftSummary(customer);
            });
        }
    }
    
    /**
     * If the request throws or the reply is not a NewPaymentInfo, the locally built PAYMENT_NOSHER
     * object is returned. Order-change handling is restored in finally.
     */
    private NewPaymentInfo getNosherPaymentInfo() {
        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();

        newPaymentInfo.setType(Payment.PAYMENT_NOSHER);        

        FormManager.setHandleOrderChange(false);
        
        try {
            // The same "/paymentType" request as in useCard and the poller, here only to learn the
            // QR contents.
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
            Mappable mappable = response.getMappable();

            if (mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo) mappable;   
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);                            
        }
        
        return newPaymentInfo;
    }
        
    /**
     * Every move to another screen goes through here, so the polling thread always sees finished
     * before the screen changes.
     */
    private void nextScreen(Container container) {
        // Set before showing the next screen so the poller stops at its next check rather than
        // making another request.
        finished = true;
        FormManager.show(container);
    }
    
    /**
     * Does nothing unless the QR label was built and the native Barcode service is supported on
     * the device.
     */
    private void updateQrCode() {        
        if (qrCodeLbl != null) {
            // NativeLookup gives this platform's native Barcode implementation.
            Barcode barcode = NativeLookup.create(Barcode.class);
            if (barcode.isSupported()) {
                NewPaymentInfo nosherPaymentInfo = getNosherPaymentInfo();                 
                // Encodes the server's QR string, or a built-in fallback when it is null, as a
                // QR_CODE image of qrHeight by qrHeight pixels.
                EncodedImage image = EncodedImage.create(barcode.generate(nosherPaymentInfo.getQrCode() == null ? "https://www.nosher.app/selnoto" : nosherPaymentInfo.getQrCode(), "QR_CODE", qrHeight, qrHeight));                
                qrCodeLbl.setIcon(image);
            }
        }        
    }            
}
