/*
 * Shows a customer order as a panel drawn like a receipt, with a title bar, a ten-column table of
 * line items and a block of totals. The caller builds the panel with a width and supplies an order
 * through the second constructor or setOrder. The refresh then runs in initComponent once the
 * panel is on a form, or when refreshForm is called directly. refreshForm copies the title, icon
 * and money values into labels and calls fillTable, which turns items, their nested
 * sub-selections, notes and discounts into one list of Table.RowInfo linked to their parents. View
 * mode, sort column and sort direction are static, so all panels share them and a new panel opens
 * with the last view and sort.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Table.SortListener so that each sort the user picks is saved in the static sort
 * fields and applied again by the constructor of later panels.
 */
public class Order extends Container implements Table.SortListener {

    /**
     * Column Index for the CheckBox column
     */
    public static final int COLUMN_CHECKBOX = 0;
    /**
     * Column Index for the Quantity column
     */
    public static final int COLUMN_QUANTITY = 1;
    /**
     * Column Index for the Name column
     */
    public static final int COLUMN_NAME = 2;
    /**
     * Column Index for the Hold column
     */
    public static final int COLUMN_HOLD = 3;
    /**
     * Column Index for the Remote column
     */
    public static final int COLUMN_REMOTE = 4;
    /**
     * Column Index for the Weigh column
     */
    public static final int COLUMN_SCALE = 5;
    /**
     * Column Index for the Time column
     */
    public static final int COLUMN_TIME = 6;
    /**
     * Column Index for the Charge column
     */
    public static final int COLUMN_CHARGE = 7;
    /**
     * Column Index for the Seat column
     */
    public static final int COLUMN_SEAT = 8;
    /**
     * Column Index for the Course column
     */
    public static final int COLUMN_COURSE = 9;
    /**
     * Name constant used to identify an order line item as a Fire item
     */
    public static String FIRE = "FIRE";
    /**
     * Name constant used to identify an order line item as a Hold item
     */
    public static String HOLD = "HOLD";
    /**
     * Detail font size in points; headerSize is 1.5 times this and sets the title font, and the
     * requested-time label uses 0.6 of headerSize.
     */
    private final float orderDetailSize;
    private final float headerSize;
    private final Resources RES = Resources.getGlobalResources();
    /**
     * Pixel size of row and header icons, 1.4 times the detail point size before conversion; a 10
     * pt detail size gives 14 pt.
     */
    private final int ICON_SIZE;
    private final int decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
    private final Font font;
    /**
     * Base spacing unit; paddings and margins are multiples of it, and the table gets the panel
     * width minus six of it.
     */
    private final int m = Utilities.getMargin();
    /**
     * Custom captions for the dual-price total line; refreshForm falls back to the TOTAL_CASH or
     * TOTAL_CARD strings when the caption it needs is null or empty.
     */
    private final String dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
    private final String dpLabelCard = Configuration.getParam("DP_LABEL_CARD");
    private final boolean dualPrice = Configuration.getBooleanParam("MODULE_DUAL_PRICE");

    /**
     * One percentage per column in COLUMN_ order; the ten values add up to 100
     * (12+9+5+8+8+8+16+14+10+10).
     */
    private int[] widthPercentages = {12, 9, 5, 8, 8, 8, 16, 14, 10, 10};

    /**
     * Per-column alignment in the same order: only the name column is LEFT and only the charge
     * column is RIGHT; the rest are centred.
     */
    private int[] alignments = {
            Component.CENTER,
            Component.CENTER,
            Component.LEFT,
            Component.CENTER,
            Component.CENTER,
            Component.CENTER,
            Component.CENTER,
            Component.RIGHT,
            Component.CENTER,
            Component.CENTER,
    };

    /**
     * Title-bar side slots filled by setTopLeft and setTopRight; orderTitle reserves twice the
     * wider of the two when it sizes itself.
     */
    private final Container topLeft = new Container(new BorderLayout()), topRight = new Container(new BorderLayout());
    private final Label requestedLabel = new Label();
    private final Container summary = new Container(new LayeredLayout(), "SummaryTableContainer");
    private final Label subtotal = new Label();
    private final Label orderType = new Label();
    private final Label discount = new Label();
    private final Label tax = new Label();
    private final Label tip = new Label();
    private final Label amountPaid = new Label();
    private final Label dualPriceTotal = new Label();
    private final Label gratuity = new Label();
    private final Label total = new Label();
    private final Label gratuityPaid = new Label();
    private final Label amountDue = new Label();
    /**
     * Large amount-due line that replaces the summary grid when ORDER_SHOW_AMOUNT_DUE_ONLY is on;
     * it starts at zero and refreshForm updates it.
     */
    private final Label amountDueLarge = new Label(ResourceBundle.getInstance().getString("AMOUNT_DUE_SHORT").toUpperCase() + ": " + Utilities.formatCurrency(0l));
    private final Label orderIcon = new Label();
    private final Label dualPriceTotalLabel = new Label(ResourceBundle.getInstance().getString("TOTAL_CARD"));
    private final Container bottom = new Container();
    private final Container top = new Container();
    private final PlainButton viewButton;
    private final PlainButton switchPricing;
    private final Container container = new Container(new BorderLayout());
    private Container buttonContainer = new Container(new BorderLayout());
    private Container bottomContainer = new Container(BoxLayout.y());
    /**
     * Layered holder for the summary grid, the large amount-due line and the total button while it
     * is shown; hideSummary hides all of them at once.
     */
    private Container summaryContainer = new Container(new LayeredLayout());
    /**
     * Non-null only while showTotalButton(true) has put the button on screen.
     */
    private SelnotoButton totalButton;
    /**
     * Fully qualified because this class is also named Order.
     */
    private com.selnoto.touchscreen.ui.Order order;
    private Table table;
    private ActionListener titleListener;
    /**
     * Set whenever an order is assigned and cleared by refreshForm; initComponent refreshes only
     * while it is set.
     */
    private boolean refreshPending;
    private boolean checkBoxEnabled;
    private boolean showSwitchPricing;
    /**
     * Outer panel width; the table width and the orderTitle width cap are both derived from it.
     */
    private int width;

    /**
     * Shared view mode from 0 to 3. View 1 groups rows under recipe-group headers, view 3 groups
     * them under course headers and view 2 fills the time column; view 0 does none of these.
     */
    private static int view = 0;
    /**
     * Last user sort, kept across instances by sortChanged; it stays null until a sort happens,
     * and in that case the constructor applies nothing.
     */
    private static Integer sortIndex;
    private static boolean ascending;

    /**
     * Title button whose preferred width is clipped so that it fits between the two side slots and
     * the icon.
     */
    private final PlainButton orderTitle = new PlainButton() {
        @Override
        protected Dimension calcPreferredSize() {
            Dimension dim = super.calcPreferredSize();
            // Space left after ten margins, twice the wider side slot (one for each side) and the
            // icon. For width 600, m 5, slots 80 and 60 and icon 30 this is 600-50-160-30 = 360.
            int w = width - m * 10 - Math.max(topLeft.getPreferredW(), topRight.getPreferredW()) * 2 - orderIcon.getPreferredW();
            // Only ever shrinks; shorter text keeps its natural width, and longer text is cut with
            // an ellipsis by setEndsWith3Points.
            if(w < dim.getWidth()) {
                dim.setWidth(w);
            }
            return dim;
        };

    };
    
    /**
     * Builds headers, table, title bar, summary and receipt edges once; the order itself comes
     * later through the second constructor or setOrder.
     */
    public Order(int width) {
        super(new BorderLayout());
        setName("ORDER");
        
        orderDetailSize = Configuration.getOrderDetailFontSize();
        headerSize = Configuration.getOrderDetailFontSize() * 1.5f;
        viewButton = new PlainButton(Utilities.getIcon("view", Utilities.FONT_COLOR, orderDetailSize * 3.5f));
        ICON_SIZE = Utilities.ptToPixel(orderDetailSize * 1.4f);
        font = Utilities.font(orderDetailSize, "MainRegular");
        Container titleBar = new Container(new LayeredLayout());
        Container titleContainer = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
        Container titleBox = new Container(BoxLayout.xCenter());
        Label quantityHeader = new Label("#");
        Label nameHeader = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label holdHeader = new Label("H");
        
        Label remoteHeader = new Label(Utilities.getIcon("remote", Utilities.FONT_COLOR, ICON_SIZE));
        Label scaleHeader = new Label(Utilities.getIcon("scale", Utilities.FONT_COLOR, ICON_SIZE));
        Label timeHeader = new Label(Utilities.getIcon("clock", Utilities.FONT_COLOR, ICON_SIZE));
        Label chargeHeader = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        Label seatHeader = new Label();
        Label courseHeader = new Label();

        Font headerFont = Utilities.font(orderDetailSize, "MainBold");

        // Rotated a quarter turn for the price-switch button, and only when an icon was returned.
        Image switchIcon = Utilities.getIcon("move", Utilities.FONT_COLOR, headerFont.getHeight());
        if(switchIcon != null) {
            switchIcon = switchIcon.rotate90Degrees(true);
        }

        switchPricing = new PlainButton(switchIcon);
        switchPricing.setName("SWITCH_PRICING");

        // Header cells in COLUMN_ order. The checkbox column has an empty header, and the charge
        // header holds the hidden price-switch button next to the currency symbol.
        Component[] headers = {
                new Label(),
                quantityHeader, 
                nameHeader, 
                holdHeader,
                remoteHeader,
                scaleHeader,
                timeHeader,
                BoxLayout.encloseX(switchPricing, chargeHeader),
                seatHeader, 
                courseHeader, 
        };

        // Pads the switch button out to the configured minimum button height as its width, split
        // evenly; a minimum of 48 and a preferred width of 20 give 14 pixels on each side.
        if(switchPricing.getPreferredW() < Configuration.getMinButtonHeight()) {
            int padding = Math.round((Configuration.getMinButtonHeight() - switchPricing.getPreferredW()) / 2f);
            switchPricing.getAllStyles().setPaddingLeft(padding);
            switchPricing.getAllStyles().setPaddingRight(padding);
        }
            
        // Hidden until refreshForm decides it applies; the listener consumes the release before
        // switching pricing, so the event goes no further.
        switchPricing.setHidden(true);
        switchPricing.addPointerReleasedListener(ev -> {
            ev.consume();
            FormManager.switchPricing();
        });

        viewButton.setName("VIEW");

        quantityHeader.getAllStyles().setFont(headerFont);
        nameHeader.getAllStyles().setFont(headerFont);
        holdHeader.getAllStyles().setFont(headerFont);

        chargeHeader.getAllStyles().setFont(headerFont);
        
        seatHeader.setIcon(Utilities.getIcon("seat", Utilities.FONT_COLOR, headerFont.getHeight()));

        courseHeader.setIcon(Utilities.getIcon("course-selection", Utilities.FONT_COLOR, headerFont.getHeight()));

        quantityHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        holdHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        chargeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        // Usable table width after six margins; setOrderWidth repeats the same formula.
        int w = width - m * 6;
        
        table = new Table(headers, widthPercentages, alignments, w, 2);
        // Columns 1, 2 and 7 are the quantity, name and charge columns.
        table.setColumnsToShowWhenEmpty(1, 2, 7);
        
        titleBar.getAllStyles().setMargin(0, m, 0, 0);

        orderTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderTitle.getAllStyles().setAlignment(CENTER);
        orderTitle.getAllStyles().setPaddingUnit((byte) 0);
        orderTitle.getAllStyles().setPadding(0, 0, 0, 0);
        orderTitle.getAllStyles().setFont(Utilities.font(headerSize));
        orderIcon.getAllStyles().setMarginRight(m);
        
        // The charge, seat and course columns (indexes 7 to 9) are registered as multi-select
        // columns.
        for(int i = COLUMN_CHARGE; i < headers.length; i++) {
            table.addMultiSelectColumn(i);
        }
        // fillTable stores each item's creation time in milliseconds as the name of its time cell,
        // so the raw time stays on the cell even when its text is blank.
        table.setColumnSort(COLUMN_TIME, Table.timeSort());
        table.setSortingEnabled(true);
        table.setSortListener(this);
        
        // Sort depth follows the shared view, so a new panel matches the view left by the last
        // one.
        setMaxSortDepth();
        
        requestedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestedLabel.getAllStyles().setFont(Utilities.font(headerSize * 0.6f));
        requestedLabel.getAllStyles().setAlignment(CENTER);
        requestedLabel.getAllStyles().setPaddingUnit((byte) 0);
        requestedLabel.getAllStyles().setMarginUnit((byte) 0);
        requestedLabel.getAllStyles().setPadding(0, 0, 0, 0);

        titleBox.addAll(FlowLayout.encloseMiddle(orderIcon), FlowLayout.encloseMiddle(orderTitle));
        
        titleContainer.add(BorderLayout.CENTER, titleBox);
        titleContainer.add(BorderLayout.SOUTH, requestedLabel);
        titleBar.add(BorderLayout.center(titleContainer));
        titleBar.add(FlowLayout.encloseIn(topLeft));
        titleBar.add(FlowLayout.encloseRight(topRight));
        // The view button sits in topRight's east slot; setTopRight adds it back after it clears
        // the slot.
        topRight.add(BorderLayout.EAST, viewButton);
        
        // Moves the shared view to the next mode and rebuilds the rows; the rebuild happens only
        // while the panel is on a form.
        viewButton.addActionListener(event -> {
            changeView();
            refreshForm();
        });

        // Making orderTitle the lead component lets a tap anywhere in the title area, including
        // the requested line, act on the title button.
        titleContainer.setLeadComponent(orderTitle);
        orderTitle.setEndsWith3Points(true);
        
        createSummary();
        
        this.container.getAllStyles().setBgColor(0xf7f8fa);
        this.container.getAllStyles().setBgTransparency(255);
        this.container.getAllStyles().setPadding(m * 3, m, m * 3, m * 3);
        this.container.getAllStyles().setMargin(0, 0, 0, 0);
        
        // One image serves both edges, flipped vertically for the top; each edge container gets
        // bottom padding equal to the image height so the image has room.
        Image bottomImage = RES.getImage("receipt-bottom.png");
        Image topImage = RES.getImage("receipt-bottom.png").flipVertically(true);
        
        bottom.getAllStyles().setPadding(0, bottomImage.getHeight(), 0, 0);
        bottom.getAllStyles().setMargin(0, 0, 0, 0);
        bottom.getAllStyles().setBgImage(bottomImage);
        bottom.getAllStyles().setBackgroundType((byte) 29);
        
        top.getAllStyles().setPadding(0, topImage.getHeight(), 0, 0);
        top.getAllStyles().setMargin(0, 0, 0, 0);
        top.getAllStyles().setBgImage(topImage);
        top.getAllStyles().setBackgroundType((byte) 29);
        
        buttonContainer.getAllStyles().setMarginTop(m);
        summary.getAllStyles().setMarginTop(m);
        
        // MOBILE mode gets no scroll buttons and puts the summary above the button row; other modes put
        // the buttons above the summary.
        if(FormManager.getMode() != FormManager.MOBILE) {
            
            SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, m / 2).build();
            SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, m / 2, 0).build();

            table.getSelnotoScrollable().setScrollUp(scrollUp);
            table.getSelnotoScrollable().setScrollDown(scrollDown);

            buttonContainer.add(BorderLayout.WEST, FlowLayout.encloseMiddle(scrollUp));
            buttonContainer.add(BorderLayout.EAST, FlowLayout.encloseMiddle(scrollDown));
        }

        if(FormManager.getMode() == FormManager.MOBILE) {
            bottomContainer.addAll(summaryContainer, buttonContainer);
        }
        else {
            bottomContainer.addAll(buttonContainer, summaryContainer);
        }
                        
        this.container.add(BorderLayout.NORTH, titleBar);
        this.container.add(BorderLayout.CENTER, table);
        this.container.add(BorderLayout.SOUTH, bottomContainer);
        add(BorderLayout.NORTH, top);
        add(BorderLayout.CENTER, this.container);
        add(BorderLayout.SOUTH, bottom);

        // Applies again the last sort recorded by sortChanged, which all panels share.
        if(sortIndex != null) {
            table.setSort(sortIndex, ascending);
        }
        
        this.width = width;
    }
    
    /**
     * refreshPending makes the first initComponent fill the panel from this order.
     */
    public Order(int width, com.selnoto.touchscreen.ui.Order order) {
        this(width);
        this.order = order;
        this.refreshPending = true;
    }
    /**
     * Current shared view mode, from 0 to 3.
     */
    public static int getView() {
        return view;
    }

    public com.selnoto.touchscreen.ui.Order getOrder() {
        return order;
    }

    /**
     * Does not redraw; the change shows at the next initComponent or explicit refreshForm.
     */
    public void setOrder(com.selnoto.touchscreen.ui.Order order) {
        this.order = order;
        this.refreshPending = true;
    }

    /**
     * Affects only rows built afterwards: fillTable puts a CheckBox in the first column when this
     * is set and an empty Label otherwise.
     */
    public void setCheckBoxEnabled(boolean checkBoxEnabled) {
        this.checkBoxEnabled = checkBoxEnabled;
    }

    /**
     * Pads the inner receipt body, not this outer panel; the argument order is top, bottom, left,
     * right, as in the style API.
     */
    public void setPadding(int top, int bottom, int left, int right) {
        container.getAllStyles().setPadding(top, bottom, left, right);
    }

    public void setTopLeft(Component cmp) {
        topLeft.removeAll();
        topLeft.add(BorderLayout.CENTER, cmp);
        revalidate();
    }

    /**
     * Expects setTopLeft to have been called, because the slot starts empty.
     */
    public Component getTopLeft() {
        return topLeft.getComponentAt(0);
    }

    /**
     * Clearing the slot also removes the view button, so it is added back on the east side; this
     * also brings it back after removeViewButton.
     */
    public void setTopRight(Component cmp) {
        topRight.removeAll();
        topRight.add(BorderLayout.CENTER, cmp);
        topRight.add(BorderLayout.EAST, viewButton);
        revalidate();
    }

    public void removeViewButton() {
        viewButton.remove();
    }
    
    public void hideSummary() {
        summaryContainer.setHidden(true);
    }

    /**
     * Removes the buttons in the button row's side slots and wires the given buttons to the
     * table's scrolling; this method does not add the new ones to the button row.
     */
    public void setScrollButtons(SelnotoButton scrollUp, SelnotoButton scrollDown) {
        removeScrollButtons();
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
    }

    /**
     * Removes whatever occupies the west and east slots of the button row; in MOBILE mode these
     * slots stay empty and nothing happens.
     */
    public void removeScrollButtons() {
        BorderLayout layout = (BorderLayout)buttonContainer.getLayout();
        Component west = layout.getWest();
        Component east = layout.getEast();
        
        if(west != null) {
            west.remove();
        }
        
        if(east != null) {
            east.remove();
        }
    }

    /**
     * Replaces the centre of the button row, which sits between the scroll buttons.
     */
    public void setButtons(Component cmp) {
        Component center = ((BorderLayout)buttonContainer.getLayout()).getCenter();
        if(center != null) {
            center.remove();
        }
        buttonContainer.add(BorderLayout.CENTER, cmp);
        buttonContainer.revalidate();
    }

    /**
     * Keeps one title listener at a time by removing the previous one before adding the new one.
     */
    public void setTitleClickAction(ActionListener action) {
        if(titleListener != null) {
            orderTitle.removeActionListener(titleListener);
        }

        titleListener = action;
        orderTitle.addActionListener(action);
    }
    
    public void setTitle(String text) {
        orderTitle.setText(text);
    }
 
    /**
     * Moves the table back into the receipt body when it has another parent, and zeroes its
     * margins as it does so.
     */
    public void setTable() {
        // Make sure the table is within the container.
        if(table.getParent() != container) {
            table.remove();
            table.getAllStyles().setMargin(0, 0, 0, 0);
            container.add(BorderLayout.CENTER, table);
        }
    }
    
    /**
     * Does nothing until the panel is on a form. It clears refreshPending so initComponent will not
     * refresh again. Totals and title come from the current order; with a null order only the
     * layout is revalidated.
     */
    public void refreshForm() {
        if(getComponentForm() != null) {
            refreshPending = false;
            if(order != null) {
                ArrayList<Selection> selections = order.getSelections();
                ArrayList<Discount>  discounts  = order.getDiscounts();

                if(order.getName() != null) {
                    orderTitle.setText(order.getName());
                    orderTitle.repaint();
                }

                // Half a margin of space above the requested time, and none when the order has no
                // requested time.
                if(order.getRequested() != null) {
                    requestedLabel.getAllStyles().setMarginTop(m / 2);
                    // Produces the month abbreviation, day and year, then 12-hour time with
                    // seconds and an AM/PM marker.
                    requestedLabel.setText(new SimpleDateFormat("MMM d yyyy hh:mm:ss aa").format(order.getRequested()));
                }
                else {
                    requestedLabel.getAllStyles().setMarginTop(0);
                }

                // A custom icon URL comes first; otherwise a customer on the order gives a generic
                // customer icon at 1.4 times the title font height.
                if(order.getIconUrl() != null && !order.getIconUrl().isEmpty()) {
                    orderIcon.setIcon(Utilities.getIcon(order.getIconUrl(), orderTitle.getStyle().getFont().getHeight()));
                    orderTitle.repaint();
                }
                else if(order.getCustomer() != null) {
                    orderIcon.setIcon(Utilities.getIcon("customer", orderTitle.getStyle().getFgColor(), (int)(orderTitle.getStyle().getFont().getHeight() * 1.4f)));
                    orderTitle.repaint();
                }

                fillTable(selections, discounts);

                orderType.setText(order.getTypeLabel().toUpperCase());
                subtotal.setText(Utilities.formatCurrency(order.getSubTotal()));
                discount.setText(Utilities.formatCurrency(order.getDiscount()));
                tax.setText(Utilities.formatCurrency(order.getTax()));
                tip.setText(Utilities.formatCurrency(order.getTip()));
                // TYPE_REFUND (the refund type in getOrderTypeIconUrl) shows paid, gratuity paid
                // and balance due negated.
                amountPaid.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getPaid() : order.getPaid()));
                gratuity.setText(Utilities.formatCurrency(order.getGratuity()));
                total.setText(Utilities.formatCurrency(order.getTotal()));
                gratuityPaid.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getGratuityPaid() : order.getGratuityPaid()));
                amountDue.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getBalanceDue() : order.getBalanceDue()));
                
                // The large amount-due text is updated only when that display mode is on.
                if(Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"))) {
                    amountDueLarge.setText(ResourceBundle.getInstance().getString("AMOUNT_DUE_SHORT").toUpperCase() + ": " + Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getBalanceDue() : order.getBalanceDue()));
                }
                // Shows the total for the other form of payment: the cash total when paid by
                // credit, the card total otherwise.
                if(dualPrice) {
                    if((dpLabelCard != null && !dpLabelCard.isEmpty() && !order.isPaidCredit()) || (dpLabelCash != null && !dpLabelCash.isEmpty() && order.isPaidCredit())) {
                        String labelStr = order.isPaidCredit() ? dpLabelCash : dpLabelCard;
                        dualPriceTotalLabel.setText(ResourceBundle.getInstance().getString("TOTAL") + " ("+ labelStr+ ")");
                    }
                    else {
                        dualPriceTotalLabel.setText(ResourceBundle.getInstance().getString(order.isPaidCredit() ? "TOTAL_CASH" : "TOTAL_CARD"));
                    }
                    
                    dualPriceTotal.setText(Utilities.formatCurrency(order.isPaidCredit() ? order.getTotalCash() : order.getTotalCredit()));
                }

                // Stays hidden unless showSwitchPricingButton enabled it, and also when the order
                // allows closing or is paid by credit without being cash-only.
                switchPricing.setHidden(!showSwitchPricing || order == null || order.isAllowClose() || (order.isPaidCredit() && !order.isCashOnly()));
            }
            revalidate();
        }
    }
    
    /**
     * Moves the shared view through 0, 1, 2, 3 and back to 0; without COURSE_VIEW it goes back to
     * 0 after 2. From 2 with COURSE_VIEW off, view becomes 3, which is above 2, so it is reset to
     * 0.
     */
    private void changeView() {
        view++;
        if(view > 3 || (!Boolean.parseBoolean(Manager.getStore().getParam("COURSE_VIEW")) && view > 2)) {
            view = 0;
        }
        setMaxSortDepth();
    }

    /**
     * The grouped views (1 by recipe group, 3 by course) allow a sort depth of 2, and the other
     * views 1.
     */
    private void setMaxSortDepth() {
        if(view == 3 || view == 1) {
            table.setMaxSortDepth(2);
        }
        else {
            table.setMaxSortDepth(1);
        }
    }

    /**
     * Standard body cell: font colour, detail font, and text cut with an ellipsis when it is too
     * long.
     */
    private Label getLabel(String text) {
        Label label = new Label(text);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(font);
        label.setEndsWith3Points(true);
        return label;
    }

    /**
     * Builds every row into one flat list, with each child pointing at its parent, and hands the
     * list to the table in a single fillTable call. For each item the list holds, in order: its
     * group or course header if it is the first item seen there, the item row, then its rule,
     * complimentary, tax-exemption, loyalty and nested rows. Discounts come last.
     */
    private void fillTable(ArrayList<Selection> selections, ArrayList<Discount> discounts) {
        // Root count before the rebuild; later the table scrolls to the bottom if roots were
        // already showing and the count grew.
        int rowNum = table.getRoots().size();

        // Header row, its fire/hold label and the hold state its items agree on, keyed by group
        // name for view 1 and by course number for view 3.
        HashMap<String, Table.RowInfo> groups = new HashMap<>();
        HashMap<String, Boolean> groupIsHold = new HashMap<>();
        HashMap<String, Label> groupFireHold = new HashMap<>();
        HashMap<Integer, Table.RowInfo> courses = new HashMap<>();
        HashMap<Integer, Boolean> courseIsHold = new HashMap<>();
        HashMap<Integer, Label> courseFireHold = new HashMap<>();

        ArrayList<Table.RowInfo> rows = new ArrayList<>();

        if(selections != null) {
            for(Selection selection : selections) {
                // A group header is created the first time its group appears, so in the list it
                // comes before the first item of that group.
                if(!groups.containsKey(selection.getGroup()) && view == 1) {
                    Label fireHold = new Label();
                    Component[] comps = {
                            new Label(""), 
                            new Label(""), 
                            getLabel(selection.getGroup()), 
                            fireHold, 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""),
                    };
                    Table.RowInfo row = new Table.RowInfo(comps, selection.getGroup());
                    // The group colour is a hex string; the selected colour is derived from it
                    // with a factor of 0.55.
                    int color = Integer.parseInt(Configuration.getGroupBackgroundColor(), 16);
                    row.setUnselectedBgColor(color);
                    row.setSelectedBgColor(Utilities.manipulateColor(color, .55f));
                    row.setType("RECIPEGROUP");
                    groups.put(selection.getGroup(), row);
                    groupFireHold.put(selection.getGroup(), fireHold);
                    // A null value means no item has voted yet; the key stays present until two
                    // items disagree.
                    groupIsHold.put(selection.getGroup(), null);

                    // With fire/hold enabled, the header label starts with a hidden fire icon; the
                    // loops after the item pass show it when all voting items agree.
                    if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
                        fireHold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                        fireHold.setVisible(false);
                    }

                    rows.add(row);
                }

                // Course headers follow the same pattern, keyed by course number and titled with
                // the COURSE string followed by the number.
                if(!courses.containsKey(selection.getCourse()) && view == 3) {
                    Label fireHold = new Label();
                    Component[] comps = {
                            new Label(""), 
                            new Label(""), 
                            getLabel(ResourceBundle.getInstance().getString("COURSE") + " " + selection.getCourse()), 
                            fireHold, 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""), 
                            new Label(""),
                    };
                    Table.RowInfo row = new Table.RowInfo(comps, ResourceBundle.getInstance().getString("COURSE") + " " + selection.getCourse());
                    int color = Integer.parseInt(Configuration.getGroupBackgroundColor(), 16);
                    row.setUnselectedBgColor(color);
                    row.setSelectedBgColor(Utilities.manipulateColor(color, .55f));
                    row.setType("COURSE");
                    courses.put(selection.getCourse(), row);
                    courseFireHold.put(selection.getCourse(), fireHold);
                    courseIsHold.put(selection.getCourse(), null);

                    if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
                        fireHold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                        fireHold.setVisible(false);
                    }

                    rows.add(row);
                }

                Component checkBox = checkBoxEnabled ? new CheckBox() : new Label();
                Label quantity = getLabel(String.valueOf(selection.getQuantity()));
                Label name = getLabel(selection.getName());
                Label remote = new Label();
                Label hold = getLabel("");
                Label scale = new Label();
                // Elapsed time since creation, in words, only in view 2; in other views the cell
                // is empty.
                Label time = getLabel(view == 2 ? DateUtils.formatElapsedInWords(DateUtils.getElapsed(selection.getCreated().getTime()), false) : "");
                Label charge = getLabel(Formatter.formatCurrency(selection.getCharge()));
                // The seat and course cells are blank when no value is set.
                String s = selection.getSeat() != null ? String.valueOf(selection.getSeat()) : "";
                String c = selection.getCourse() != null ? String.valueOf(selection.getCourse()) : "";
                Label seat =  getLabel(s);
                Label course = getLabel(c);

                Component[] components = {checkBox, quantity, name, hold, remote, scale, time, charge, seat, course};

                String complimentary = selection.getComplimentary();
                String rule = selection.getRule();
                ArrayList<String> taxExemptions = selection.getTaxExempt();

                // The row id is the item's remote id, and the Selection is attached as the row
                // object, which getSelections reads back.
                Table.RowInfo row = new Table.RowInfo(components, selection.getRemoteId(), selection);

                // A multiplier text, when there is one, goes in front of the item name followed by
                // a space.
                String multiplier = com.selnoto.Selection.getMultiplierToString(selection.getMultiplier().intValue());

                charge.getAllStyles().setAlignment(RIGHT);
                // The creation time in milliseconds is kept as the time cell's name even when its
                // text is blank.
                time.setName(Long.toString(selection.getCreated().getTime()));

                name.setText((multiplier == null ? "" : (multiplier + " ")) + selection.getName());

                // The hold icon appears only on items that have a hold flag and are not
                // single-select. True shows the stop icon named HOLD and false the fire icon named
                // FIRE; the name records the state on the cell.
                if(selection.getHold() != null && !selection.isSingleSelect()) {
                    if(selection.getHold()) {
                        hold.setIcon(Utilities.getIcon("stop", 0xd5305a, ICON_SIZE));
                        hold.setName(HOLD);
                    }
                    else {
                        hold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                        hold.setName(FIRE);
                    }
                }

                if(selection.getAuthRequestStatus() != null) {
                    remote.setIcon(AuthRequest.getIcon(selection.getAuthRequestStatus(), ICON_SIZE));
                }

                if(selection.isWeighOnly()) {
                    scale.setIcon(Utilities.getIcon("scale", 0xffa500, ICON_SIZE));
                }

                // Voting: the first voting item sets the header's state, and a later item with a
                // different state removes the key. Hold then hold gives HOLD, while hold then fire
                // removes the group, and it never comes back because containsKey then fails. Items
                // with no hold flag, or that are single-select, do not vote.
                if(view == 1) {
                    row.setParent(groups.get(selection.getGroup()));

                    if(selection.getHold() != null && !selection.isSingleSelect() && groupIsHold.containsKey(selection.getGroup())) {
                        Boolean fireHold = groupIsHold.get(selection.getGroup());
                        if(fireHold == null) {
                            groupIsHold.put(selection.getGroup(), selection.getHold());
                        }
                        else if(!selection.getHold().equals(fireHold)) {
                            groupIsHold.remove(selection.getGroup());
                        }
                    }
                }
                else if(view == 3) {
                    row.setParent(courses.get(selection.getCourse()));
                    
                    if(selection.getHold() != null && !selection.isSingleSelect() && courseIsHold.containsKey(selection.getCourse())) {
                        Boolean fireHold = courseIsHold.get(selection.getCourse());
                        if(fireHold == null) {
                            courseIsHold.put(selection.getCourse(), selection.getHold());
                        }
                        else if(!selection.getHold().equals(fireHold)) {
                            courseIsHold.remove(selection.getCourse());
                        }
                    }
                }
                
                // Item colours are hex strings and set only the unselected colours; the child rows
                // below copy them.
                if(selection.getFontColor() != null) {
                    row.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null) {
                    row.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                
                // The single-select flag is passed on to the row so the table can treat the row as
                // selectable only on its own.
                row.setSingleSelect(selection.isSingleSelect());
                
                rows.add(row);

                // Rule, complimentary, tax-exemption and loyalty lines become child rows under the
                // item, indented by five spaces, with ids made from the item's remote id plus a
                // suffix.
                if(rule != null && !rule.isEmpty()) {
                    Label ruleLabel = new Label("     " + rule);
                    Component[] ruleComponents = {
                            new Label(""),
                            new Label(""),
                            ruleLabel,
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                    };
                    Table.RowInfo ruleRow = new Table.RowInfo(ruleComponents, selection.getRemoteId() + "-RULE");
                    ruleRow.setParent(row);
                    ruleRow.setType("RULE");
                    ruleLabel.getAllStyles().setFont(font);

                    if(selection.getFontColor() != null) {
                        ruleRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null) {
                        ruleRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    rows.add(ruleRow);
                }

                if(complimentary != null && !complimentary.isEmpty()) {
                    Label compLabel = new Label("     " + complimentary);
                    Component[] compComponents = {
                            new Label(""),
                            new Label(""),
                            compLabel,
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                    };

                    Table.RowInfo compRow = new Table.RowInfo(compComponents, selection.getRemoteId() + "-COMP");
                    compRow.setParent(row);
                    compRow.setType("COMPLIMENTARY");
                    compLabel.getAllStyles().setFont(font);

                    if(selection.getFontColor() != null) {
                        compRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null) {
                        compRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    rows.add(compRow);
                }

                // Tax Exemptions
                if(taxExemptions != null 
                        && !selection.getType().equals("com.restoware.touchscreen.GiftCardSelection")
                        && !selection.getType().equals("com.restoware.touchscreen.DepositSelection")
                        && !selection.getType().equals("com.selnoto.touchscreen.GiftCardSelection")
                        && !selection.getType().equals("com.selnoto.touchscreen.DepositSelection")) {
                    // One child row for each exemption; gift-card and deposit items, matched by
                    // class name under either package prefix, get none.
                    for(String taxExemption : taxExemptions) {
                        Label taxLabel = new Label("     " + taxExemption);
                        Component[] taxComponents = {
                                new Label(""),
                                new Label(""),
                                taxLabel,
                                new Label(""),
                                new Label(""),
                                new Label(""),
                                new Label(""),
                                new Label(""),
                                new Label(""),
                                new Label(""),
                        };

                        Table.RowInfo taxRow = new Table.RowInfo(taxComponents, selection.getRemoteId() + taxExemption + "-TAX");
                        taxRow.setParent(row);
                        taxRow.setType("TAX_EXEMPTION");
                        taxLabel.getAllStyles().setFont(font);

                        if(selection.getFontColor() != null) {
                            taxRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                        }

                        if(selection.getBackgroundColor() != null) {
                            taxRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                        }
                        rows.add(taxRow);
                    }
                }

                if(selection.isLoyaltyRedemption()) {
                    Label label = new Label("     " + ResourceBundle.getInstance().getString("LOYALTY_REDEMPTION"));
                    Component[] loyaltyComponents = {
                            new Label(""),
                            new Label(""),
                            label,
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                    };

                    Table.RowInfo loyaltyRow = new Table.RowInfo(loyaltyComponents, selection.getRemoteId() + "-" + ResourceBundle.getInstance().getString("LOYALTY_REDEMPTION"));
                    loyaltyRow.setParent(row);
                    loyaltyRow.setType("LOYALTY_REDEMPTION");
                    label.getAllStyles().setFont(font);

                    if(selection.getFontColor() != null) {
                        loyaltyRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null) {
                        loyaltyRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    rows.add(loyaltyRow);
                }

                // Nested rows start at an indent of five spaces, and each deeper level adds five
                // more.
                addSubSelections(row, selection, selection, "     ", rows);
            }
        }

        // Discount rows come after all items; each is a single-select root row showing only a name
        // and a charge.
        if(discounts != null) {
            for(Discount discount : discounts) {
                Label name = new Label(discount.getName());
                Label charge = new Label(Formatter.formatCurrency(discount.getCharge()));
                Label[] discountComponents = {
                        new Label(""),
                        new Label(""),
                        name,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        charge,
                        new Label(""),
                        new Label(""),
                };
                Table.RowInfo discountRow = new Table.RowInfo(discountComponents, discount.getRemoteId()+ "-DISCOUNT", discount);

                name.getAllStyles().setFont(font);
                charge.getAllStyles().setFont(font);
                discountRow.setType("DISCOUNT");
                discountRow.setSingleSelect(true);
                if(discount.getFontColor() != null) {
                    discountRow.setUnselectedFgColor(Integer.parseInt(discount.getFontColor(), 16));
                }

                if(discount.getBackgroundColor() != null) {
                    discountRow.setUnselectedBgColor(Integer.parseInt(discount.getBackgroundColor(), 16));
                }

                rows.add(discountRow);
            }
        }

        // A header's fire/hold icon is shown only for groups whose voting items all agreed; groups
        // still mapped to null had no voters and stay hidden.
        for(Map.Entry<String,Boolean> entry : groupIsHold.entrySet()) {
            if(entry.getValue() != null) {
                Label hold = groupFireHold.get(entry.getKey());

                if(entry.getValue()) {
                    hold.setIcon(Utilities.getIcon("stop", 0xd5305a, ICON_SIZE));
                    hold.setName(HOLD);
                }
                else {
                    hold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                    hold.setName(FIRE);
                }
                hold.setVisible(true);
            }
        }

        // Does the same for course headers.
        for(Map.Entry<Integer,Boolean> entry : courseIsHold.entrySet()) {
            if(entry.getValue() != null) {
                Label hold = courseFireHold.get(entry.getKey());

                if(entry.getValue()) {
                    hold.setIcon(Utilities.getIcon("stop", 0xd5305a, ICON_SIZE));
                    hold.setName(HOLD);
                }
                else {
                    hold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                    hold.setName(FIRE);
                }
                hold.setVisible(true);
            }
        }

        table.fillTable(rows);

        // Smooth scrolling is turned off for the jump so it lands at once, and turned back on
        // afterwards.
        table.getSelnotoScrollable().setSmoothScrolling(false);
        // Scrolls only when the root count grew from a non-zero count; 4 roots before and 5 after
        // scrolls, while 0 before, or 4 before and 4 after, does not.
        if(rowNum != 0 && rowNum + 1 <=table.getRoots().size()) {
            table.getSelnotoScrollable().scrollToBottom();
        }
        table.getSelnotoScrollable().setSmoothScrolling(true);
    }

    /**
     * Joins row ids from the given row up through its Selection ancestors and stops at a row
     * without a Selection, such as a group header. Under item row A, child B gets id A-B, and its
     * child C gets A-BA-C.
     */
    private String getUniqueId(Table.RowInfo parent) {
        String uniqueId = "";
        while(parent != null && parent.getObject() instanceof Selection) {
            uniqueId += parent.getId();
            parent = parent.getParentRow();
        }
        return uniqueId;
    }

    /**
     * Adds comment, preparation, changed-ingredient and nested-selection rows under parent, each
     * prefixed with the indent string; nested selections recurse with five more spaces. root is
     * passed down unchanged.
     */
    private void addSubSelections(Table.RowInfo parent, Selection root, Selection selection, String indent, ArrayList<Table.RowInfo> rows) {
        // Comments appear only when getComment is non-empty; then there is one row per entry of
        // getComments, with the entry's position in the row id.
        if(selection.getComment() != null && !selection.getComment().isEmpty()) {
            List<String> comments = selection.getComments();
            for(int i = 0; i < comments.size(); i++) {
                Label commentLabel = new Label(indent + comments.get(i));
                Component[] components = {
                        new Label(""),
                        new Label(""),
                        commentLabel,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                };
                Table.RowInfo row = new Table.RowInfo(components, selection.getRemoteId() + "-COMMENT-" + i);
                commentLabel.getAllStyles().setFont(font);
                row.setParent(parent);
                row.setType("COMMENT");

                if(selection.getFontColor() != null) {
                    row.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null) {
                    row.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }

                rows.add(row);
            }
        }
    
        if(selection.getPreparations() != null) {
            for(Preparation prep : selection.getPreparations()) {
                // The preparation charge is added in brackets only when it is above zero.
                Label prepLabel = new Label(indent + prep.getName() + (prep.getCharge().longValue() > 0L ? " (" + Formatter.formatCurrency(prep.getCharge().longValue()) + ")": ""));
                String uniqueId = getUniqueId(parent);
                Component[] components = {
                        new Label(""),
                        new Label(""),
                        prepLabel,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                };
                prepLabel.getAllStyles().setFont(font);
                prepLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                // The id combines the ancestor ids with the preparation id, so equal preparations
                // under different items keep different ids.
                Table.RowInfo row = new Table.RowInfo(components, uniqueId + "-" + Long.toString(prep.getId()), prep);
                row.setParent(parent);
                
                if(selection.getFontColor() != null) {
                    row.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null) {
                    row.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }

                rows.add(row);
            }
        }
    
        if(selection.getChangedIngredients() != null) {
            for(ChangedIngredient ingredient : selection.getChangedIngredients()) {
                Label label = new Label(indent + ingredient.getName());
                String uniqueId = getUniqueId(parent);
                Component[] components = {
                        new Label(""),
                        new Label(""),
                        label,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                };
                label.getAllStyles().setFont(font);
                label.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                // Ingredient rows use the same id scheme as preparations: the ancestor ids plus
                // the ingredient id.
                Table.RowInfo row = new Table.RowInfo(components, uniqueId + "-" + Long.toString(ingredient.getId()), ingredient);
                row.setParent(parent);
                
                if(selection.getFontColor() != null) {
                    row.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null) {
                    row.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }

                rows.add(row);
            }
        }

        if(selection.getSelections() != null) {
            for(Selection sel : selection.getSelections()) {
                String label = sel.getName();
                String uniqueId = getUniqueId(parent);
                Label hold = new Label();
                Label remote = new Label();
    
                // The quantity prefix is added only above 1 and the price suffix only above 0;
                // quantity 2 with charge 0 gives "2 - " followed by the name.
                if(sel.getQuantity() > 1) {
                    label = sel.getQuantity() + " - " + label;
                }
    
                if(sel.getCharge() > 0) {
                    label += " (" + Formatter.formatCurrency(sel.getCharge()) + ")";
                }

                if(sel.getHold() != null && !sel.isSingleSelect()) {
                    if(sel.getHold()) {
                        hold.setIcon(Utilities.getIcon("stop", 0xd5305a, ICON_SIZE));
                        hold.setName(HOLD);
                    }
                    else {
                        hold.setIcon(Utilities.getIcon("fire", 0xffa500, ICON_SIZE));
                        hold.setName(FIRE);
                    }
                }

                if(sel.getAuthRequestStatus() != null) {
                    remote.setIcon(AuthRequest.getIcon(sel.getAuthRequestStatus(), ICON_SIZE));
                }
            
                Component[] components = {
                        new Label(""),
                        new Label(""),
                        getLabel(indent + label),
                        hold,
                        remote,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                };

                Table.RowInfo row = new Table.RowInfo(components, uniqueId + "-" + sel.getRemoteId(), sel);
                row.setParent(parent);

                if(sel.getFontColor() != null) {
                    row.setUnselectedFgColor(Integer.parseInt(sel.getFontColor(), 16));
                }

                if(sel.getBackgroundColor() != null) {
                    row.setUnselectedBgColor(Integer.parseInt(sel.getBackgroundColor(), 16));
                }
                    
                rows.add(row);

                // Recurses with this row as parent, so the nested selection's own notes and
                // choices sit one level deeper.
                addSubSelections(row, root, sel, indent + "     ", rows);
            }
        }
    }

    /**
     * Writes the order through FormManager behind a processing overlay. Only a successful write
     * removes the total button and notifies order listeners with the checked-out order; exceptions
     * are logged, and the overlay is disposed in every case.
     */
    private void showTotals() {
        AsyncModal.showProcessing();
        try {
            if (FormManager.writeOrder()) {
                showTotalButton(false);
                summaryContainer.revalidate();
                FormManager.invokeOrderListeners(FormManager.getCheckedOutOrder());
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }       
    
    /**
     * Repeated calls in the same direction do nothing. Showing covers the summary with a TOTAL
     * button; hiding shows the summary again unless amount-due-only mode keeps it hidden.
     */
    public void showTotalButton(boolean show) {        
        if(show && totalButton == null) {
            totalButton = new SelnotoButton.Builder()
                    .setBgColor(0xffff80)
                    .setFontColor(0)
                    .setBorderThickness(1)
                    .setBorderColor(0)
                    .setFont(Utilities.font(Configuration.getLargeFontSize()))
                    .setText(ResourceBundle.getInstance().getString("TOTAL").toUpperCase())
                    .addActionListener(ev -> {
                        showTotals();
                    }).build();
            
            summaryContainer.add(totalButton);
            summary.setVisible(false);
        }
        else if(!show && totalButton != null) {
            totalButton.remove();
            totalButton = null;
            summary.setVisible(!Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY")));
        }
    }

    /**
     * Lays out label and value pairs in two columns under a divider. With dual pricing, the type
     * line moves to the left column and the other-payment total is added on the right. With
     * gratuity on, the gratuity lines go left and total and amount due go right; otherwise total
     * goes left.
     */
    private void createSummary() {
        Divider divider = new Divider(true);
        Font totalsFont = Utilities.font(Configuration.getTotalsFontSize(), "MainLight");
        Font totalsFontBold = Utilities.font(Configuration.getTotalsFontSize(), "MainBold");
        Font totalsFontItalic   = Utilities.font(Configuration.getTotalsFontSize(), "ItalicLight", Font.STYLE_ITALIC);
        Font totalsFontItalicBold   = Utilities.font(Configuration.getTotalsFontSize(), "ItalicBold", Font.STYLE_ITALIC);
        int color = Utilities.FONT_COLOR;
        // Value margins are one eighth of the bold font height; a height of 32 px gives 4 px.
        int margin = totalsFontBold.getHeight() / 8;
        Label subtotalLabel = new Label(ResourceBundle.getInstance().getString("SUB_TOTAL"));
        Label discountLabel = new Label(ResourceBundle.getInstance().getString("DISCOUNT"));
        Label tipLabel = new Label(ResourceBundle.getInstance().getString("TIP"));
        Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));
        Label gratuityPaidLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY_PAID"));
        Label orderTypeLabel = new Label(ResourceBundle.getInstance().getString("TYPE"));
        Label taxLabel = new Label(ResourceBundle.getInstance().getString("TAX"));
        Label amountPaidLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_PAID_SHORT"));
        Label totalLabel = new Label(ResourceBundle.getInstance().getString("TOTAL").toUpperCase());
        Label amountDueLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_DUE_SHORT").toUpperCase());
        Container leftContainer = new Container(BoxLayout.y());
        Container rightContainer = new Container(BoxLayout.y());
        Container subtotalContainer = new Container(new BorderLayout());
        Container discountContainer = new Container(new BorderLayout());
        Container tipContainer = new Container(new BorderLayout());
        Container gratuityContainer = new Container(new BorderLayout());
        Container gratuityPaidContainer = new Container(new BorderLayout());
        Container orderTypeContainer = new Container(new BorderLayout());
        Container taxContainer = new Container(new BorderLayout());
        Container amountPaidContainer = new Container(new BorderLayout());
        Container dualPriceTotalContainer = new Container(new BorderLayout());
        Container totalContainer = new Container(new BorderLayout());
        Container amountDueContainer = new Container(new BorderLayout());
    
        subtotalLabel.getAllStyles().setFgColor(color); 
        discountLabel.getAllStyles().setFgColor(color); 
        tipLabel.getAllStyles().setFgColor(color); 
        gratuityLabel.getAllStyles().setFgColor(color);
        gratuityPaidLabel.getAllStyles().setFgColor(color);
        orderTypeLabel.getAllStyles().setFgColor(color); 
        taxLabel.getAllStyles().setFgColor(color); 
        amountPaidLabel.getAllStyles().setFgColor(color); 
        dualPriceTotalLabel.getAllStyles().setFgColor(color); 
        totalLabel.getAllStyles().setFgColor(0x01c056);
        amountDueLabel.getAllStyles().setFgColor(0xd5305a);
    
        subtotal.getAllStyles().setFgColor(color); 
        discount.getAllStyles().setFgColor(color); 
        tip.getAllStyles().setFgColor(color); 
        gratuity.getAllStyles().setFgColor(color); 
        gratuityPaid.getAllStyles().setFgColor(color);
        orderType.getAllStyles().setFgColor(color); 
        tax.getAllStyles().setFgColor(color); 
        amountPaid.getAllStyles().setFgColor(color); 
        dualPriceTotal.getAllStyles().setFgColor(color); 
        total.getAllStyles().setFgColor(0x01c056);
        amountDue.getAllStyles().setFgColor(0xd5305a);

        subtotal.getAllStyles().setFont(totalsFontBold); 
        discount.getAllStyles().setFont(totalsFontBold); 
        tip.getAllStyles().setFont(totalsFontBold); 
        gratuity.getAllStyles().setFont(totalsFontBold); 
        gratuityPaid.getAllStyles().setFont(totalsFontBold); 
        orderType.getAllStyles().setFont(totalsFontBold); 
        tax.getAllStyles().setFont(totalsFontBold); 
        amountPaid.getAllStyles().setFont(totalsFontBold); 
        dualPriceTotal.getAllStyles().setFont(totalsFontItalicBold); 
        total.getAllStyles().setFont(totalsFontBold); 
        amountDue.getAllStyles().setFont(totalsFontBold); 

        subtotalLabel.getAllStyles().setFont(totalsFont); 
        discountLabel.getAllStyles().setFont(totalsFont); 
        tipLabel.getAllStyles().setFont(totalsFont); 
        gratuityLabel.getAllStyles().setFont(totalsFont); 
        gratuityPaidLabel.getAllStyles().setFont(totalsFont); 
        orderTypeLabel.getAllStyles().setFont(totalsFont); 
        taxLabel.getAllStyles().setFont(totalsFont); 
        amountPaidLabel.getAllStyles().setFont(totalsFont); 
        dualPriceTotalLabel.getAllStyles().setFont(totalsFontItalic); 
        totalLabel.getAllStyles().setFont(totalsFontBold); 
        amountDueLabel.getAllStyles().setFont(totalsFontBold);

        subtotal.getAllStyles().setMargin(margin, margin, 0, 0); 
        discount.getAllStyles().setMargin(margin, margin, 0, 0); 
        tip.getAllStyles().setMargin(margin, margin, 0, 0); 
        gratuity.getAllStyles().setMargin(margin, margin, 0, 0); 
        gratuityPaid.getAllStyles().setMargin(margin, margin, 0, 0); 
        orderType.getAllStyles().setMargin(margin, margin, 0, 0); 
        tax.getAllStyles().setMargin(margin, margin, 0, 0); 
        amountPaid.getAllStyles().setMargin(margin, margin, 0, 0); 
        dualPriceTotal.getAllStyles().setMargin(margin, margin, 0, 0); 
        total.getAllStyles().setMargin(margin, margin, 0, 0); 
        amountDue.getAllStyles().setMargin(margin, margin, 0, 0);
    
        summary.addAll(BoxLayout.encloseXCenter(divider), GridLayout.encloseIn(2, leftContainer, rightContainer));
        leftContainer.getAllStyles().setMarginRight(m * 2);
        rightContainer.getAllStyles().setMarginLeft(m * 2);

        if(dualPrice) {
            leftContainer.add(orderTypeContainer);
        }
        else {
            rightContainer.add(orderTypeContainer);
        }
        
        leftContainer.add(subtotalContainer);
        leftContainer.add(discountContainer);
        leftContainer.add(tipContainer);
    
        rightContainer.add(taxContainer);
        rightContainer.add(amountPaidContainer);
        if(dualPrice) {
            rightContainer.add(dualPriceTotalContainer);
        }

        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            leftContainer.add(gratuityContainer);
            leftContainer.add(gratuityPaidContainer);
            rightContainer.add(totalContainer);
            rightContainer.add(amountDueContainer);
        }
        else {
            leftContainer.add(totalContainer);
            rightContainer.add(amountDueContainer);
        }


        subtotalContainer.add(BorderLayout.WEST, subtotalLabel);
        subtotalContainer.add(BorderLayout.EAST, subtotal);
        discountContainer.add(BorderLayout.WEST, discountLabel);
        discountContainer.add(BorderLayout.EAST, discount);
        tipContainer.add(BorderLayout.WEST, tipLabel);
        tipContainer.add(BorderLayout.EAST, tip);
        orderTypeContainer.add(BorderLayout.WEST, orderTypeLabel);
        orderTypeContainer.add(BorderLayout.EAST, orderType);
        taxContainer.add(BorderLayout.WEST, taxLabel);
        taxContainer.add(BorderLayout.EAST, tax);
        amountPaidContainer.add(BorderLayout.WEST, amountPaidLabel);
        amountPaidContainer.add(BorderLayout.EAST, amountPaid);
        dualPriceTotalContainer.add(BorderLayout.WEST, dualPriceTotalLabel);
        dualPriceTotalContainer.add(BorderLayout.EAST, dualPriceTotal);
        gratuityContainer.add(BorderLayout.WEST, gratuityLabel);
        gratuityContainer.add(BorderLayout.EAST, gratuity);
        gratuityPaidContainer.add(BorderLayout.WEST, gratuityPaidLabel);
        gratuityPaidContainer.add(BorderLayout.EAST, gratuityPaid);
        totalContainer.add(BorderLayout.WEST, totalLabel);
        totalContainer.add(BorderLayout.EAST, total);
        amountDueContainer.add(BorderLayout.WEST, amountDueLabel);
        amountDueContainer.add(BorderLayout.EAST, amountDue);
    
        summaryContainer.add(summary);
        
        // In amount-due-only mode the grid is hidden and the large amount-due line is shown in its
        // place.
        if(Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"))) {
            Container amountDueOnlyContainer  = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
            amountDueLarge.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(), "MainBold"));
            amountDueLarge.getAllStyles().setFgColor(0xd5305a);
            amountDueOnlyContainer.add(BorderLayout.CENTER, amountDueLarge);
            summary.setVisible(false);
            summaryContainer.add(amountDueOnlyContainer);
        }
    }

    /**
     * Five spaces per level, the same step addSubSelections adds per level; a count of 2 gives ten
     * spaces.
     */
    public String indent(int count) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < count; i++) {
            builder.append("     ");
        }
        return builder.toString();
    }

    /**
     * Writes to the static fields, so the next panel built applies this sort again.
     */
    @Override
    public void sortChanged(Integer sortIndex, boolean ascending) {
        Order.sortIndex = sortIndex;
        Order.ascending = ascending;
    }

    /**
     * Refresh is deferred until the panel is attached, because refreshForm does nothing without a
     * form. refreshPending is set by the order constructor and by setOrder.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        if(refreshPending) {
            refreshForm();
        }
    }

    /**
     * Hides the receipt's top and bottom edges and removes the spacing above the summary and the
     * button row.
     */
    public void hideReceipt() {
        bottom.setHidden(true);
        
        summary.getAllStyles().setMargin(0, 0, 0, 0);
        buttonContainer.getAllStyles().setMargin(0, 0, 0, 0);
        
        top.setHidden(true);
    }

    public int getOrderWidth() {
        return width;
    }

    /**
     * Works out the table width with the same six-margin rule as the constructor and makes the
     * title measure itself again against the new width.
     */
    public void setOrderWidth(int width) {
        int w = width - m * 6;
        table.setTableWidth(w);
        this.width = width;
        orderTitle.setShouldCalcPreferredSize(true);
    }

    public Table getTable() {
        return table;
    }
    /**
     * Maps each selected row to its topmost Selection ancestor, so picking a modifier or note
     * counts as picking its item. Duplicates are dropped, and the first appearance sets the order.
     * Rows whose top has no Selection, such as headers and discounts, are skipped.
     */
    public ArrayList<Selection> getSelections() {
        ArrayList<Selection> selections = new ArrayList<>();
        for(Table.RowInfo row : table.getSelectedRows()) {
            Table.RowInfo root = row;
            Table.RowInfo parent = row.getParentRow();

            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                root = parent;
                parent = parent.getParentRow();
            }

            Object object = root.getObject();

            if(object != null && object instanceof Selection && !selections.contains((Selection)object)) {
                selections.add((Selection)object);
            }
        }
        return selections;
    }
    
    /**
     * Walks all rows the same way and returns the distinct top-level item rows rather than their
     * Selections.
     */
    public ArrayList<Table.RowInfo> getSelectionRows() {
        ArrayList<Table.RowInfo> selectionRows = new ArrayList<>();
        for(Table.RowInfo row : table.getRows()) {
            Table.RowInfo root = row;
            Table.RowInfo parent = row.getParentRow();

            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                root = parent;
                parent = parent.getParentRow();
            }

            Object object = root.getObject();

            if(object != null && object instanceof Selection && !selectionRows.contains(root)) {
                selectionRows.add(root);
            }
        }
        return selectionRows;
    }

    /**
     * Header height plus five margins.
     */
    public static int getNonTableHeight() {
        int m = Utilities.getMargin();
        return getHeaderHeight() + m * 5;
    }

    /**
     * Five lines of the totals font.
     */
    public static int getBottomContainerHeight() {
        int h = Utilities.font(Configuration.getTotalsFontSize()).getHeight();
        return h * 5;
    }

    /**
     * Preferred height of a one-letter label in the system button font, plus one more font height.
     */
    public static int getScrollButtonHeight() {
        Font f = Utilities.font(Configuration.getSystemButtonFontSize());
        Label l = new Label("A");
        l.getAllStyles().setFont(f);
        return l.getPreferredH() + f.getHeight();
    }

    /**
     * 3.5 times the detail font size, converted from points to pixels.
     */
    public static int getHeaderHeight() {
        return Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 3.5f);
    }

    /**
     * Unknown types return "". TYPE_ONLINE_TAKE_OUT to TYPE_ONLINE_CURBSIDE all share the online
     * take-out icon.
     */
    public static String getOrderTypeIconUrl(int type) {
        String iconUrl = "";
        switch(type) {
            case CustomerOrder.TYPE_DINE_IN:
                iconUrl = "dine-in";
                break;
            case CustomerOrder.TYPE_DELIVERY:
                iconUrl = "delivery";
                break;
            case CustomerOrder.TYPE_BANQUET:
                iconUrl = "banquet";
                break;
            case CustomerOrder.TYPE_RETAIL:
                iconUrl = "retail";
                break;
            case CustomerOrder.TYPE_BEVERAGE_CART:
                iconUrl = "beverage-cart";
                break;
            case CustomerOrder.TYPE_REFUND:
                iconUrl = "refund";
                break;
            case CustomerOrder.TYPE_DRIVE_THRU:
                iconUrl = "drive-thru";
                break;
            case CustomerOrder.TYPE_CATERING:
                iconUrl = "catering";
                break;
            case CustomerOrder.TYPE_PICK_UP:
                iconUrl = "pick-up";
                break;
            case CustomerOrder.TYPE_TOURNAMENT:
                iconUrl = "tournament";
                break;
            case CustomerOrder.TYPE_ROOM_SERVICE:
                iconUrl = "room-service";
                break;
            case CustomerOrder.TYPE_TAKE_OUT:
                iconUrl = "take-out";
                break;
            case CustomerOrder.TYPE_CURBSIDE:
                iconUrl = "driver";
                break;
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT:
            case CustomerOrder.TYPE_ONLINE_DELIVERY:
            case CustomerOrder.TYPE_ONLINE_BANQUET:
            case CustomerOrder.TYPE_ONLINE_CATERING:
            case CustomerOrder.TYPE_ONLINE_PICK_UP:
            case CustomerOrder.TYPE_ONLINE_DINE_IN:
            case CustomerOrder.TYPE_ONLINE_CURBSIDE:
                iconUrl = "online-take-out";
                break;
        }
        return iconUrl;
    }

    /**
     * Stays false unless dual pricing is on; takes effect at the next refreshForm.
     */
    public void showSwitchPricingButton(boolean showSwitchPricing) {
        this.showSwitchPricing = dualPrice && showSwitchPricing;
    }
}
