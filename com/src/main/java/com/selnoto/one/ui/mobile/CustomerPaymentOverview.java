/*
 * Builds a scrolling customer screen that shows a totals card for each order in the list and,
 * beneath it, one card per payment already recorded against that order. The constructor builds
 * every order card with getOrderContainer, then fetches that order's payment details from the web
 * service and builds each payment card with getPaymentContainer. Orders with a balance due get
 * view, split and pay buttons, and split opens a modal whose buttons close it before moving on. An
 * exit button drawn over the list asks for keypad authentication before leaving, and picks the
 * next screen from the checked-out order's payment count.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

/**
 * Uses a LayeredLayout so the exit button sits above the scrolling list. Children added later are
 * drawn on top, so the list must be added before the button.
 */
public class CustomerPaymentOverview extends Container {

    /**
     * Spacing unit taken once from Utilities.getMargin(). It sets card padding, column gaps and
     * the m / 2 gaps between buttons.
     */
    private final int m;
    /**
     * Built once in the constructor and shared by both card builders. orderNameFont and totalFont
     * style the order card header and due line, paymentNameFont and paymentTotalFont style payment
     * cards, and font styles every label/value row.
     */
    private final Font orderNameFont, totalFont, paymentNameFont, paymentTotalFont, font; 
    /**
     * Holds the list passed to the constructor; the cards themselves are built from the parameter.
     */
    private final ArrayList<Order> orderObjs;
    

    /**
     * Runs the payment-info request inline for each order that has payments and uses its response
     * directly. The screen is therefore complete when construction returns.
     */
    public CustomerPaymentOverview(ArrayList<Order> orderObjs) {
        super(new LayeredLayout());

        m = Utilities.getMargin();
        orderNameFont = Utilities.font(Configuration.getLargeFontSize() * 1.5f, "MainBold");
        totalFont = Utilities.font(Configuration.getLargeFontSize() * 2.5f, "MainBold");        
        paymentNameFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        paymentTotalFont = Utilities.font(Configuration.getLargeFontSize() * 1.5f, "MainBold");        
        font = Utilities.font(Configuration.getPaymentDetailFontSize());

        Container container = new Container(BoxLayout.y());
        PlainButton exit = new PlainButton();


        // The exit button has no text or icon, so its pixel padding forms the tap area: 5% of
        // display width on each side. On a 1080-pixel-wide display Math.round(54.0f) gives 54
        // pixels per side.
        int exitSize = Math.round(Display.getInstance().getDisplayWidth() * 0.05f);

        setSafeArea(true);

        // The list scrolls vertically with its scrollbar hidden; padding uses the shared margin on
        // all four sides.
        container.getAllStyles().setPadding(m, m, m, m);
        container.setScrollableY(true);
        container.setScrollVisible(false);

        exit.addActionListener(ev -> {
            exit();
        });

        exit.getAllStyles().setPadding(exitSize, exitSize, exitSize, exitSize);
        exit.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Keeps the empty button in the layout so its padded area can still be tapped.
        exit.setShowEvenIfBlank(true);

        // Each order's card is added before its payment cards, so payments appear directly under
        // the order they belong to, in list order.
        for (Order orderObj : orderObjs) {
            container.add(getOrderContainer(orderObj));

            // Only orders that report at least one payment trigger a request; the others show just
            // their totals card.
            if (orderObj.getPaymentCount() > 0) {
                // Order-change handling is turned off for the duration of the request. The finally
                // block turns it back on even if the request, the type check or a payment card
                // throws.
                FormManager.setHandleOrderChange(false); 
                
                try {
                    // The request path is built from the order's remote id.
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + orderObj.getRemoteId() + "/paymentInfo");
                    Mappable mappable = response.getMappable();

                    // A response holding any other type, or no mappable at all, is thrown into the
                    // catch. There it is logged, that order's payment cards are skipped, and the
                    // loop goes on to the next order.
                    if (!(mappable instanceof OrderPaymentInfo)) {
                        throw new Exception("Mappable not instance of OrderPaymentInfo"); 
                    }

                    OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo) mappable;

                    for (PaymentInfo paymentInfo : orderPaymentInfo.getPayments()) {
                        container.add(getPaymentContainer(paymentInfo));
                    }
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    FormManager.setHandleOrderChange(true); 
                }
            }
        }

        // The list goes in first and the FlowLayout-wrapped exit button second, so the button is
        // drawn over the list.
        addAll(container, FlowLayout.encloseIn(exit));

        this.orderObjs = orderObjs;
 
    }

    /**
     * Returns a BorderLayout card with the totals panel in the centre. When a balance is due it
     * also adds a row of action buttons at the bottom.
     */
    private Container getOrderContainer(Order orderObj) {
        Container order = new Container(new BorderLayout());
        Container totals = new Container(BoxLayout.y());
        Label orderName = new Label(orderObj.getName()),
                due = new Label();

        order.getAllStyles().setPaddingBottom(m);

        totals.getAllStyles().setPadding(m, m, m, m);
        totals.getAllStyles().setBgColor(0xf7f8fa);
        totals.getAllStyles().setBgTransparency(255);

        orderName.getAllStyles().setAlignment(Component.CENTER);
        orderName.getAllStyles().setFont(orderNameFont);
        orderName.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        due.getAllStyles().setAlignment(Component.CENTER);
        due.getAllStyles().setFont(totalFont);

        // The due line gets one colour when a balance is due and another when it is zero or less.
        due.getAllStyles().setFgColor(orderObj.getBalanceDue() > 0 ? 0xd5305a : 0x1c056);
        
        

        // add in surcharge for orderObj
    
        long surchargeAmount = Payment.calculateSurcharge(Manager.getStore(), orderObj.getTotal());

        
        // The summary stacks a centred divider beneath a two-column grid of label/value rows.
        Container summary = new Container(new LayeredLayout()),
                leftContainer = new Container(BoxLayout.y()),
                rightContainer = new Container(BoxLayout.y()),
                
                subtotalContainer = new Container(new BorderLayout()),
                discountContainer = new Container(new BorderLayout()),
                tipContainer = new Container(new BorderLayout()),
                gratuityContainer = new Container(new BorderLayout()),
                gratuityPaidContainer = new Container(new BorderLayout()),
                taxContainer = new Container(new BorderLayout()),
                amountPaidContainer = new Container(new BorderLayout()),
                totalContainer = new Container(new BorderLayout());

        Divider divider = new Divider(true);
            
        Label subTotalLabel = new Label(ResourceBundle.getInstance().getString("SUB_TOTAL")),
                discountLabel = new Label(ResourceBundle.getInstance().getString("DISCOUNT")),
                tipLabel = new Label(ResourceBundle.getInstance().getString("TIP")),
                gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY")),
                gratuityPaidLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY_PAID")),
                taxLabel = new Label(ResourceBundle.getInstance().getString("TAX")),
                amountPaidLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_PAID_SHORT")),
                totalLabel = new Label(ResourceBundle.getInstance().getString("TOTAL").toUpperCase());

        Label subTotal = new Label(Utilities.formatCurrency(orderObj.getSubTotal())),
                discount = new Label(Utilities.formatCurrency(orderObj.getDiscount())),
                tip = new Label(Utilities.formatCurrency(orderObj.getTip())),
                gratuity = new Label(Utilities.formatCurrency(orderObj.getGratuity())),
                gratuityPaid = new Label(Utilities.formatCurrency(orderObj.getGratuityPaid())),
                tax = new Label(Utilities.formatCurrency(orderObj.getTax())),
                amountPaid = new Label(Utilities.formatCurrency(orderObj.getPaid())),
                total = new Label(Utilities.formatCurrency(orderObj.getTotal()));

        subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        discountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityPaidLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        taxLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountPaidLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalLabel.getAllStyles().setFgColor(0x48c0b9);

        subTotal.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        discount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuity.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityPaid.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tax.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountPaid.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        total.getAllStyles().setFgColor(0x48c0b9);

        subTotal.getAllStyles().setFont(font);
        discount.getAllStyles().setFont(font);
        tip.getAllStyles().setFont(font);
        gratuity.getAllStyles().setFont(font);
        gratuityPaid.getAllStyles().setFont(font);
        tax.getAllStyles().setFont(font);
        amountPaid.getAllStyles().setFont(font);
        total.getAllStyles().setFont(font);

        subTotalLabel.getAllStyles().setFont(font);
        discountLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        gratuityPaidLabel.getAllStyles().setFont(font);
        taxLabel.getAllStyles().setFont(font);
        amountPaidLabel.getAllStyles().setFont(font);
        totalLabel.getAllStyles().setFont(font);

        // GridLayout.encloseIn(2, ...) gives the two columns equal width, with the Divider(true)
        // as the lower layer between them.
        summary.addAll(BoxLayout.encloseXCenter(divider), 
                GridLayout.encloseIn(2, leftContainer, rightContainer)
        );

        // The margins hold each column 2m away from the centre, keeping the rows clear of the
        // middle divider.
        leftContainer.getAllStyles().setMarginRight(m * 2);
        rightContainer.getAllStyles().setMarginLeft(m * 2); 
        
        // Rows alternate between columns: subtotal and tip on the left, discount and tax on the
        // right.
        leftContainer.add(subtotalContainer); 
        leftContainer.add(new Divider()); 
        
        rightContainer.add(discountContainer); 
        rightContainer.add(new Divider()); 
        
        leftContainer.add(tipContainer);
        leftContainer.add(new Divider()); 
        
        rightContainer.add(taxContainer); 
        rightContainer.add(new Divider()); 

        
        // The store parameter is parsed with Boolean.parseBoolean, so only "true" in any case
        // enables the gratuity rows, and a missing value counts as false. When enabled, gratuity
        // and gratuity paid go left and total and amount paid go right. Otherwise only total goes
        // left and amount paid right, and the gratuity containers are never attached.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) { 
            leftContainer.addAll(gratuityContainer, new Divider());
            leftContainer.add(gratuityPaidContainer);
            rightContainer.addAll(totalContainer, new Divider());
            rightContainer.add(amountPaidContainer);
        } else {
            leftContainer.add(totalContainer);             
            rightContainer.add(amountPaidContainer);
        }

        // The "West" and "East" string constraints place each row's label on the left edge and its
        // amount on the right.
        subtotalContainer.add("West", subTotalLabel);
        subtotalContainer.add("East", subTotal);

        discountContainer.add("West", discountLabel);
        discountContainer.add("East", discount);

        tipContainer.add("West", tipLabel);
        tipContainer.add("East", tip);

        taxContainer.add("West", taxLabel);
        taxContainer.add("East", tax);

        amountPaidContainer.add("West", amountPaidLabel);
        amountPaidContainer.add("East", amountPaid);

        gratuityContainer.add("West", gratuityLabel);
        gratuityContainer.add("East", gratuity);

        gratuityPaidContainer.add("West", gratuityPaidLabel);
        gratuityPaidContainer.add("East", gratuityPaid);

        totalContainer.add("West", totalLabel);
        totalContainer.add("East", total);

        // Panel order: order name, divider, summary, divider, then an optional surcharge row, then
        // the due line added below.
        totals.addAll(orderName, new Divider(), summary, new Divider());

        
        // With a surcharge, the due line always shows balance plus surcharge followed by " Due". A
        // balance of 1000 with a surcharge of 35 shows the formatted 1035, and a zero balance with
        // a surcharge of 35 still shows 35 due. Without a surcharge, " Due" appears only for a
        // positive balance; otherwise the line shows the PAID_IN_FULL text.
        if (surchargeAmount > 0) {
            Container surchargeBox = new Container(new BorderLayout());
            Label surchargeLabel = new Label(ResourceBundle.getInstance().getString("SURCHARGE")),
                    surcharge = new Label(Utilities.formatCurrency(surchargeAmount));

            surchargeLabel.getAllStyles().setFont(font);
            surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeLabel.setEndsWith3Points(true); 

            surcharge.getAllStyles().setFont(font);
            surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surcharge.setEndsWith3Points(true); 

            surchargeBox.add("West", surchargeLabel); 
            surchargeBox.add("East", surcharge); 
            totals.addAll(surchargeBox);
            due.setText(Utilities.formatCurrency(orderObj.getBalanceDue() + surchargeAmount) + " Due");
        } else {
            due.setText(orderObj.getBalanceDue() > 0 ? Utilities.formatCurrency(orderObj.getBalanceDue()) + " Due" : ResourceBundle.getInstance().getString("PAID_IN_FULL"));
        }

        totals.add(due);

        order.add(BorderLayout.CENTER, totals);

        // The buttons depend only on the order's own balance due, not on the surcharge added to
        // the due line above.
        if (orderObj.getBalanceDue() > 0) {
            // GridLayout(1, 3) splits the row into equal thirds. The m / 2 side margins on the
            // buttons keep a gap between them.
            Container buttonBox = new Container(new GridLayout(1, 3));
            // Each button's listener captures this card's orderObj, so a tap acts on the order
            // whose card was tapped.
            SelnotoButton view = new SelnotoButton.Builder()  
                .addActionListener(ev -> {
                    view(orderObj);
                })
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2)
                .setText(ResourceBundle.getInstance().getString("VIEW").toUpperCase())
                .setIcon("view")
                .setMargin(m, 0, 0, m / 2)
                .build();

            SelnotoButton split = new SelnotoButton.Builder()  
                .addActionListener(ev -> {
                    split(orderObj);
                })
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2)
                .setText(ResourceBundle.getInstance().getString("SPLIT").toUpperCase())
                .setIcon("split")
                .setMargin(m, 0, m / 2, m / 2)
                .build();

            SelnotoButton pay = new SelnotoButton.Builder()  
                .addActionListener(ev -> {
                    pay(orderObj);
                })
                .setTextPosition(Label.BOTTOM)
                .setIconScalar(2)
                .setBgColor(0x48c0b9)
                .setText(ResourceBundle.getInstance().getString("PAY_IN_FULL").toUpperCase())
                .setIcon("pay")
                .setMargin(m, 0, m / 2, 0)
                .build();            

            buttonBox.addAll(view, split, pay);
            order.add(BorderLayout.SOUTH, buttonBox);
        }
       
        return order;
    }

    /**
     * Builds a card for one payment. Its total is the sum of subtotal, gratuity, tip and
     * surcharge; for example, 2000 + 0 + 300 + 50 = 2350, shown with " Paid".
     */
    private Container getPaymentContainer(PaymentInfo paymentInfo) {
        long totalAmount = paymentInfo.getSubTotal() + paymentInfo.getGratuity() + paymentInfo.getTip() + paymentInfo.getSurcharge();
        Container container = new Container(BoxLayout.y());
        Label name = new Label(paymentInfo.getName()),
                total = new Label(Utilities.formatCurrency(totalAmount) + " Paid");

        // Style.setMargin takes top, bottom, left, right, so this sets a bottom margin of m and a
        // left margin of half the width left after two margins. With a 1080-pixel display and m of
        // 20, the left margin is (1080 - 40) * 0.5 = 520, which pushes the card toward the right
        // side.
        container.getAllStyles().setMargin(0, m, (float) (Display.getInstance().getDisplayWidth() - (m * 2)) * 0.5f, 0);
        container.getAllStyles().setPadding(m, m, m, m);
        container.getAllStyles().setBgColor(0xf7f8fa);
        container.getAllStyles().setBgTransparency(255);

        name.getAllStyles().setAlignment(Component.CENTER);
        name.getAllStyles().setFont(paymentNameFont);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.setEndsWith3Points(true); 

        total.getAllStyles().setAlignment(Component.CENTER);
        total.getAllStyles().setFont(paymentTotalFont);
        total.getAllStyles().setFgColor(0x1c056);

        // The name and a divider always come first; breakdown rows, when present, go between them
        // and the total.
        container.addAll(name, new Divider());
        
        // show the breakdown only when the payment includes more than its subtotal
        if (paymentInfo.getSubTotal() < totalAmount) {
            Container subTotalBox = new Container(new BorderLayout());
            Label subTotalLabel = new Label(ResourceBundle.getInstance().getString("SUB_TOTAL")),
                    subTotal = new Label(Utilities.formatCurrency(paymentInfo.getSubTotal()));

            subTotalLabel.getAllStyles().setFont(font);
            subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            subTotalLabel.setEndsWith3Points(true); 

            subTotal.getAllStyles().setFont(font);
            subTotal.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            subTotal.setEndsWith3Points(true); 

            subTotalBox.add("West", subTotalLabel); 
            subTotalBox.add("East", subTotal); 
            container.addAll(subTotalBox, new Divider());

            // Within the breakdown, gratuity, tip and surcharge rows are each added only when that
            // amount is positive; the subtotal row is always shown. A payment of 2000 plus a 300
            // tip shows subtotal and tip rows only.
            if (paymentInfo.getGratuity() > 0) {
                Container gratuityBox = new Container(new BorderLayout());
                Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY")),
                        gratuity = new Label(Utilities.formatCurrency(paymentInfo.getGratuity()));

                gratuityLabel.getAllStyles().setFont(font);
                gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                gratuityLabel.setEndsWith3Points(true); 

                gratuity.getAllStyles().setFont(font);
                gratuity.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                gratuity.setEndsWith3Points(true); 

                gratuityBox.add("West", gratuityLabel); 
                gratuityBox.add("East", gratuity); 
                container.addAll(gratuityBox, new Divider());
            }

            if (paymentInfo.getTip() > 0) {
                Container tipBox = new Container(new BorderLayout());
                Label tipLabel = new Label(ResourceBundle.getInstance().getString("TIP")),
                        tip = new Label(Utilities.formatCurrency(paymentInfo.getTip()));

                tipLabel.getAllStyles().setFont(font);
                tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                tipLabel.setEndsWith3Points(true); 

                tip.getAllStyles().setFont(font);
                tip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                tip.setEndsWith3Points(true); 

                tipBox.add("West", tipLabel); 
                tipBox.add("East", tip); 
                container.addAll(tipBox, new Divider());
            }
            
            if (paymentInfo.getSurcharge() > 0) {
                Container surchargeBox = new Container(new BorderLayout());
                Label surchargeLabel = new Label(ResourceBundle.getInstance().getString("SURCHARGE")),
                        surcharge = new Label(Utilities.formatCurrency(paymentInfo.getSurcharge()));

                surchargeLabel.getAllStyles().setFont(font);
                surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                surchargeLabel.setEndsWith3Points(true); 

                surcharge.getAllStyles().setFont(font);
                surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                surcharge.setEndsWith3Points(true); 

                surchargeBox.add("West", surchargeLabel); 
                surchargeBox.add("East", surcharge); 
                container.addAll(surchargeBox, new Divider());
            }

            
        }
        
 
        // The paid total always comes last, whether or not breakdown rows were added.
        container.add(total);
        
        return container;
    }

    private void view(Order orderObj) {

    }

    /**
     * Shows a modal offering three split modes in a vertical button bar. Each button first closes
     * the modal's container through Utilities.close, then passes the same order to its split
     * handler. Closing first means the modal is gone before the next step.
     */
    private void split(Order orderObj) {
        Container container = new Container(new BorderLayout());        
        SelnotoButton evenSplit = new SelnotoButton.Builder()  
            .addActionListener(ev -> {
                Utilities.close(container);
                evenSplit(orderObj);
            })
            .setTextPosition(Label.BOTTOM)
            .setIconScalar(2)
            .setText(ResourceBundle.getInstance().getString("EVEN_SPLIT").toUpperCase())
            .setIcon("split")
            .setMargin(0, 0, 0, m / 2)
            .build();

        SelnotoButton amountSplit = new SelnotoButton.Builder()  
            .addActionListener(ev -> {
                Utilities.close(container);
                amountSplit(orderObj);
            })
            .setTextPosition(Label.BOTTOM)
            .setIconScalar(2)
            .setBgColor(0x0890c7)
            .setText(ResourceBundle.getInstance().getString("PARTIAL").toUpperCase())
            .setIcon("dollar-symbol")
            .setMargin(0, 0, m / 2, 0)
            .build();

        SelnotoButton itemSplit = new SelnotoButton.Builder()  
            .setText(ResourceBundle.getInstance().getString("ITEM_SPLIT").toUpperCase())
            .setTextPosition(Label.BOTTOM)
            .setIconScalar(2)
            .setIcon("split")
            .setMargin(0, 0, m / 2, 0)
            .addActionListener(ev -> {
                Utilities.close(container);
                itemSplit(orderObj);
            })
            .build();
        
        VButtonBar splitButtons = new VButtonBar(evenSplit, amountSplit, itemSplit);

        container.add(BorderLayout.CENTER, splitButtons);

        // The modal is titled with the order's name.
        new Modal(orderObj.getName(), container).show();
    }

    private void evenSplit(Order orderObj) {
    }
    
    /**
     * Opens the CustomerSplitOrder form through FormManager.
     */
    private void itemSplit(Order orderObj) { 
        FormManager.show(new CustomerSplitOrder());
    }

    private void amountSplit(Order orderObj) {
    }

    private void pay(final Order orderObj) {
    }

    /**
     * Leaving requires keypad authentication, and a null result keeps this screen showing. After a
     * successful sign-in, the next screen depends on FormManager's checked-out order, not on the
     * orders shown here. If that order has at least one payment, PaymentsScreen is shown;
     * otherwise OrderScreen.
     */
    private void exit() {
        AuthUser authUser = AuthKeypad.authenticate();
        
        if (authUser != null) { 
            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) { 
                FormManager.show(new PaymentsScreen());
            } else { 
                FormManager.show(new OrderScreen());
            }
        }
    }
}
