/*
 * Builds the kiosk order review panel: a scrollable list of the checked-out order's selections
 * above a footer with start-over, total, return-to-menu and pay controls. Each row's plus, minus,
 * edit and remove buttons call the web service with that selection's remote id. When the response
 * is a SelectionMenu carrying an order, FormManager's order is replaced and update() refreshes the
 * total, the pay button and every row. fillTable rebuilds all rows from the current order and
 * caches item icons in imageMap by item id for the life of this instance. The static scrollY is
 * saved on deinitialize and read by the next instance, so the list reopens at the same offset
 * unless addedItem asks for the bottom.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewScreen extends Container {
    /**
     * Packed RGB ints handed to the Codename One style setters and the button builder; other
     * colors in this file are written inline.
     */
    private final static int BLUE = 2577016;
    private final static int DARK_BLUE = 789812;
    private final static int GRAY = 8816282;
    private final static int WHITE = 16777215;
    private final static int GREEN = 5290462;
    private final int m = Utilities.getMargin();
    private final SelnotoScrollable table = new SelnotoScrollable();
    /**
     * Reads the subtotal once at construction; update() rewrites this text after every order
     * change.
     */
    private final Label totalLabel = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
    /**
     * Icon cache keyed by item id, filled lazily by fillTable so later rebuilds skip the network
     * fetch.
     */
    private final HashMap<Long, Image> imageMap = new HashMap<>();
    private final SelnotoButton pay;
    private boolean orderChange = false;
    /**
     * Static, so it outlives this instance: null until some ReviewScreen has been deinitialized,
     * then the table offset it had at that moment.
     */
    public static Integer scrollY = null;

    public ReviewScreen(boolean addedItem) {
        super(new BorderLayout());
        final Container center = new Container(new BorderLayout());
        final Container south = new Container(new BorderLayout());
        final Container totalsBox = new Container(BoxLayout.yCenter());
        final Label totalPayment = new Label(ResourceBundle.getInstance().getString("TOTAL_PAYMENT"));
        final Label taxLabel = new Label(" + " + ResourceBundle.getInstance().getString("TAX").toLowerCase());
        final Font buttonFont = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");
        final SelnotoButton returnToOrder = new SelnotoButton.Builder()
                .setBgColor(WHITE)
                .setFontColor(DARK_BLUE)
                .setText(ResourceBundle.getInstance().getString("RETURN_TO_MENU").toUpperCase())
                .setMargin(0, 0, 0, m)
                .setFont(buttonFont)
                .addActionListener(ev -> FormManager.show(new MenuScreen()))
                .build();
        final SelnotoButton startOver = new SelnotoButton.Builder()
                .setBgColor(WHITE)
                .setFontColor(DARK_BLUE)
                .setText(ResourceBundle.getInstance().getString("START_OVER").toUpperCase())
                .setIcon("refresh")
                .setMargin(0, 0, 0, 0)
                .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
                .addActionListener(ev -> startOver())
                .build();
        pay = new SelnotoButton.Builder()
                .setBgColor(GREEN)
                .setText(ResourceBundle.getInstance().getString("PAY").toUpperCase())
                .setMargin(0, 0, m, 0)
                .setFont(buttonFont)
                .addActionListener(ev -> pay())
                .setMinWidth(Math.round(Utilities.getMinSide() * 0.25f))
                .setMinHeight(Math.round(Utilities.getMinSide() * 0.1f))
                .build();
        // Pay is disabled only when the balance due is exactly zero; update() applies the same
        // rule after each change.
        pay.setEnabled(FormManager.getCheckedOutOrder().getBalanceDue() != 0);

        totalPayment.getAllStyles().setMarginBottom(m);
        totalPayment.getAllStyles().setFgColor(WHITE);
        totalPayment.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalPaymentLabelFontSize(), "MainBold"));

        totalLabel.getAllStyles().setFgColor(GREEN);
        totalLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalFontSize(), "MainBold"));

        taxLabel.getAllStyles().setFgColor(GRAY);
        taxLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTaxLabelFontSize(), "MainBold"));
        totalsBox.getAllStyles().setMarginRight(m * 2);

        south.getAllStyles().setBgColor(DARK_BLUE);
        south.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setPadding(m * 2,  m * 2, m * 2, m * 2);
        table.getAllStyles().setPadding(m * 2,  m * 2, m * 2, m * 2);

        // Gives the return and pay buttons one shared size so the two sit evenly in the east slot
        // of the footer.
        setSameSize(returnToOrder, pay);

        totalsBox.addAll(
                totalPayment,
                BoxLayout.encloseX(
                        totalLabel,
                        FlowLayout.encloseMiddle(taxLabel)
                )
        );

        center.add(BorderLayout.CENTER, table);
        south.add(BorderLayout.WEST, startOver);
        south.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(totalsBox));
        south.add(BorderLayout.EAST, BoxLayout.encloseXCenter(returnToOrder, pay));

        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, south);


        FormManager.getForm().resetKioskTimeout();
        // The table is filled on a later EDT cycle rather than inside the constructor, so the
        // screen can be built and shown before the per-item icon requests in fillTable run;
        // revalidate must come before the scroll calls so the table has its laid-out height.
        Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> {
                fillTable();
                revalidate();
                // A just-added item is at the end of the list, so the bottom wins over any saved
                // offset; with neither, the list stays at the top.
                if (addedItem) {
                    // Smooth scrolling is switched off around the jump so the list lands at once
                    // instead of animating, then switched back on for touch use.
                    table.setSmoothScrolling(false);
                    table.scrollToBottom();
                    table.setSmoothScrolling(true);
                } else if (scrollY != null) {
                    table.setSmoothScrolling(false);
                    table.setScrollY(scrollY);
                    table.setSmoothScrolling(true);
                }
        }));
    }

    /**
     * Rebuilds one row per selection: a gray card with name, price and description, an optional
     * icon on its right, edit/remove buttons layered over its left edge, and a plus/quantity/minus
     * column to the east.
     */
    private void fillTable() {
        final Font largeFont = Utilities.font(Configuration.getKioskReviewScreenNameFontSize(), "MainBold");
        final Font detailFont = Utilities.font(Configuration.getKioskReviewScreenDescriptionFontSize(), "MainBold");
        final Font buttonFont = Utilities.font(Configuration.getKioskReviewScreenButtonFontSize(), "MainBold");
        // Icon width is a quarter of the display width left after the table's horizontal padding,
        // two blocks of 3.4 detail-font heights and two m. Example: width 1080, padding 40, font
        // height 20 and m 10 give (1080 - 40 - 136 - 20) * 0.25 = 221.
        final int imageWidth = Math.round((Display.getInstance().getDisplayWidth() - table.getStyle().getHorizontalPadding() - Math.round(detailFont.getHeight() * 3.4f * 2) - (m * 2)) * 0.25f);

        // update() calls this again on every change, so old rows must be cleared first or they
        // would be repeated.
        table.removeAll();
        for (final Selection selection : FormManager.getCheckedOutOrder().getSelections()) {
            final Container box = new Container(new BorderLayout());
            final Container layeredBox = new Container(new LayeredLayout());
            final Container left = new Container(new BorderLayout());
            final Container gray = new Container(new BorderLayout());
            final Container editRemoveBox = new Container(BoxLayout.yCenter());
            final Container quantityBox = new Container(BoxLayout.yCenter());
            final SpanLabel name = new SpanLabel(selection.getName());
            final Label price = new Label(Utilities.formatCurrency(selection.getCharge()));
            final TextArea detail = new TextArea();
            final Label quantity = new Label("x" + selection.getQuantity());
            // Null when the item was never fetched, when it had no icon URL, or when the selection
            // has no item.
            Image image = imageMap.get(selection.getItem());

            detail.setEditable(false);
            detail.setFocusable(false);
            detail.setUIID("Label");

            final SelnotoButton plus = new SelnotoButton.Builder()
                    .setBgColor(GREEN)
                    .setFontColor(WHITE)
                    .setIcon("plus")
                    .setFont(buttonFont)
                    .setMargin(0, m, 0, 0)
                    .addActionListener(ev -> incrementSelection(selection.getRemoteId()))
                    .build();
            final SelnotoButton minus = new SelnotoButton.Builder()
                    .setBgColor(GREEN)
                    .setFontColor(WHITE)
                    .setIcon("minus")
                    .setFont(buttonFont)
                    .setMargin(m, 0, 0, 0)
                    .addActionListener(ev -> decrementSelection(selection.getRemoteId()))
                    .build();
            final SelnotoButton edit = new SelnotoButton.Builder()
                    .setBgColor(BLUE)
                    .setFontColor(WHITE)
                    .setIcon("edit")
                    .setFont(buttonFont)
                    .setMargin(0, m, 0, 0)
                    .addActionListener(ev -> editSelection(selection))
                    .build();
            final SelnotoButton remove = new SelnotoButton.Builder()
                    .setBgColor(BLUE)
                    .setFontColor(WHITE)
                    .setIcon("cancel")
                    .setFont(buttonFont)
                    .setMargin(m, 0, 0, 0)
                    .addActionListener(ev -> removeSelection(selection.getRemoteId()))
                    .build();

            // The plus button is disabled only when the quantity equals
            // Utilities.getMaxQuantity().
            if (selection.getQuantity() == Utilities.getMaxQuantity()) {
                plus.setEnabled(false);
            }

            // Fetches the item synchronously while building rows; a failed or non-Item response is
            // logged and the row simply has no icon. Only items that yield an icon are cached, so
            // items without an icon URL are requested again on every rebuild.
            if (image == null && selection.getItem() != null) {
                try {
                    final ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force");
                    final Mappable mappable = response.getMappable();
                    if (mappable instanceof Item) {
                        final Item item = (Item) mappable;
                        if (item.getIconUrl() != null) {
                            image = Utilities.getImage(item.getIconUrl());
                            imageMap.put(selection.getItem(), image);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }

            if (image != null) {
                // Overrides only the preferred width, so every icon column has the same imageWidth
                // while the height follows the row.
                Container imageBox = new Container() {
                    @Override
                    protected Dimension calcPreferredSize() {
                        Dimension dim = super.calcPreferredSize();
                        dim.setWidth(imageWidth);
                        return dim;
                    }

                };
                imageBox.getAllStyles().setBgImage(image);
                imageBox.getAllStyles().setBackgroundType((byte) 33);
                // The icon keeps rounded corners only on its right and the gray card only on its
                // left, so together they form one rounded card; without an icon the card rounds
                // all four corners.
                imageBox.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).bottomLeftMode(false).topLeftMode(false));
                gray.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).bottomRightMode(false).topRightMode(false));
                left.add(BorderLayout.EAST, imageBox);
            } else {
                gray.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
            }

            name.getTextAllStyles().setFont(largeFont);
            price.getAllStyles().setFont(Utilities.font(Configuration.getKioskReviewScreenPriceFontSize(), "MainBold"));
            detail.getAllStyles().setFont(detailFont);
            quantity.getAllStyles().setFont(largeFont);

            name.getTextAllStyles().setFgColor(DARK_BLUE);
            price.getAllStyles().setFgColor(GREEN);
            detail.getAllStyles().setFgColor(GRAY);
            quantity.getAllStyles().setFgColor(DARK_BLUE);

            price.getAllStyles().setMarginRight(m * 2);
            // The left margin of half the edit button's width, plus left padding of its full width
            // below, lets the layered edit/remove column straddle the card's left edge without
            // covering the text.
            gray.getAllStyles().setMarginLeft(edit.getPreferredW() / 2);

            gray.getAllStyles().setPadding(m * 2, m * 2, edit.getPreferredW(), 0);
            gray.getAllStyles().setBgColor(0xd6d6dc);
            gray.getAllStyles().setBgTransparency(255);

            quantity.getAllStyles().setAlignment(Component.CENTER);
            quantityBox.getAllStyles().setMargin(0, 0, m * 2, 0);
            box.getAllStyles().setMarginBottom(m * 2);

            detail.setEndsWith3Points(true);
            detail.setText(Utilities.getSelectionDescriptionMultiline(selection));
            detail.setRowsGap(0);

            editRemoveBox.addAll(edit, remove);

            final Container north = new Container(new BorderLayout());
            north.add(BorderLayout.WEST, name);
            north.add(BorderLayout.EAST, price);

            gray.add(BorderLayout.NORTH, north);
            // The description comes from SelectionDescription, which lists the comment,
            // preparations and nested selections.
            gray.add(BorderLayout.CENTER, BoxLayout.encloseX(new SelectionDescription(selection, detailFont, GRAY)));

            left.add(BorderLayout.CENTER, gray);

            // LayeredLayout stacks the edit/remove column over the card instead of beside it.
            layeredBox.addAll(left, FlowLayout.encloseMiddle(editRemoveBox));
            quantityBox.addAll(plus, quantity, minus);
            box.add(BorderLayout.CENTER, layeredBox);
            box.add(BorderLayout.EAST, quantityBox);

            // Rows with no item hide their edit, remove and quantity controls, so only rows with
            // an item can be changed here.
            if (selection.getItem() == null) {
                editRemoveBox.setVisible(false);
                quantityBox.setVisible(false);
            }

            table.add(box);
        }
    }

    /**
     * Builds the request body used by remove, increment and decrement: a map whose "selections"
     * key holds a one-element list with the given remote id.
     */
    private Mappable getPayload(String selectionRemoteId) {
        HashMap map = new HashMap();
        MappableMap mappable = new MappableMap(map);
        ArrayList<String> selections = new ArrayList<>();
        selections.add(selectionRemoteId);
        map.put("selections", selections);
        return mappable;
    }

    /**
     * Sends a DELETE for the selection and waits for the reply; the screen refreshes only when the
     * reply is a SelectionMenu with a non-null order, and any exception is logged with the screen
     * left as it was.
     */
    private void removeSelection(String selectionRemoteId) {
        final String url = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId();
        final UIRequestEventMessage request = new UIRequestEventMessage("DELETE", url);
        request.setMappable(getPayload(selectionRemoteId));
        try {
            final ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            final Mappable mappable = response.getMappable();
            if (mappable instanceof SelectionMenu) {
                final SelectionMenu selectionMenu = (SelectionMenu) mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Same flow as removeSelection, but through putRequest on the order's increment path.
     */
    private void incrementSelection(String selectionRemoteId) {
        Mappable payload = getPayload(selectionRemoteId);
        try {
            final ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/increment", payload);
            final Mappable mappable = response.getMappable();
            if (mappable instanceof SelectionMenu) {
                final SelectionMenu selectionMenu = (SelectionMenu) mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Same flow as removeSelection, with the DELETE sent to the order's decrement path.
     */
    private void decrementSelection(String selectionRemoteId) {
        final String url = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/decrement";
        final UIRequestEventMessage request = new UIRequestEventMessage("DELETE", url);
        request.setMappable(getPayload(selectionRemoteId));
        try {
            final ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            final Mappable mappable = response.getMappable();
            if (mappable instanceof SelectionMenu) {
                final SelectionMenu selectionMenu = (SelectionMenu) mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Fetches the full item before opening SelectionScreen; if the reply is not an Item nothing
     * happens, and errors are only logged.
     */
    private void editSelection(Selection selection) {
        try {
            final ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force");
            final Mappable mappable = response.getMappable();
            if (mappable instanceof Item) {
                final Item item = (Item) mappable;
                FormManager.show(new SelectionScreen(selection, item, false));
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void pay() {
        FormManager.show(new PayScreen());
    }

    /**
     * The confirmation dialog appears only when the store parameter CANCEL_ORDER_CONFIRM parses as
     * true; a missing or other value cancels straight away. The start screen is shown only when
     * FormManager.cancelOrder() returns true.
     */
    private void startOver() {
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) ||
                Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"),
                        ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
            if (FormManager.cancelOrder()) {
                FormManager.show(new StartScreen());
            }
        }
    }

    /**
     * Called after each successful change to the order: updates the total and pay state, rebuilds
     * all rows and relays out the screen.
     */
    public void update() {
        totalLabel.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
        if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
            pay.setEnabled(false);
        } else {
            pay.setEnabled(true);
        }
        fillTable();
        revalidate();
    }

    @Override
    protected void deinitialize() {
        // Kept for the next ReviewScreen, whose constructor restores it when addedItem is false.
        scrollY = table.getScrollY();
    }
}
