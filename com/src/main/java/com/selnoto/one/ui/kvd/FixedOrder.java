/*
 * Builds a kitchen display card for one order: a title bar with the order name, a
 * type/server/terminal info text, dependency dots, an icon and the elapsed time, above a
 * four-column table of quantity, name, charge and seat. The constructor fixes the column widths
 * from the given width. refreshForm rewrites the title texts and then calls fillTable, which
 * clears the table and adds one row per selection. After each selection row come its child rows
 * for rules, complimentary notes, tax exemptions and loyalty redemption, then comments,
 * preparations, changed ingredients and sub-selections added recursively by
 * fillSelectionModifiers; discount rows and a payment status row come last. Child rows are linked
 * to their item with setParent, and getSelections and getSelectionRows follow those links back up
 * to the top Selection row.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the shown order, the selected flag and the single FixedTable; every table row, including
 * the header, is built with the same CONSTRAINTS and columnSizes, so the columns line up.
 */
public class FixedOrder extends Container implements OrderComponent {

    /**
     * These configuration-derived fields are read once when the instance is created, so a later
     * configuration change only reaches cards built after it.
     */
    private final float orderDetailSize = Configuration.getKVDOrderFontSize();
    private final Resources RES = Resources.getGlobalResources();
    /**
     * Icon size is 1.4 times the order font size in points, converted to pixels; for example, 10pt
     * gives a 14pt icon.
     */
    private final int ICON_SIZE = Utilities.ptToPixel(orderDetailSize * 1.4f);
    private final int decimalPoints = Configuration.getIntegerParam(Manager.getTerminal(), Manager.getStore(), "TS_SCALE_DECIMAL_POINTS", 2);
    private final Font font = Utilities.font(orderDetailSize,  "MainRegular");
    private final int margin = Utilities.getMargin();
    /**
     * Alignments for the four columns in row order: quantity centered, name left, charge right,
     * seat centered; each row passes exactly four components in this same order.
     */
    private final TableLayout.Constraint[] CONSTRAINTS = {new TableLayout.Constraint().ha(Component.CENTER), new TableLayout.Constraint().ha(Component.LEFT), new TableLayout.Constraint().ha(Component.RIGHT), new TableLayout.Constraint().ha(Component.CENTER)};
    private final Label nameLabel = new Label();
    private final Label infoLabel = new Label();
    private final Label tickerLabel = new Label();
    private final Label dependencyLabel = new Label();
    private final Label timeElapsed = new Label();
    private final Label icon = new Label();

    private final boolean hideAmount = Configuration.getBooleanParam("TS_KVD_HIDE_AMOUNT");
    private final boolean seatView = Configuration.getBooleanParam("SEAT_VIEW");
    private final int width;

    //dimensions of table
    private final int quantitySize;
    private final int nameSize;
    private final int chargeSize;
    private final int seatSize;

    /**
     * Pixel widths in the same column order as CONSTRAINTS, shared by the header row and every row
     * fillTable builds.
     */
    private final int[] columnSizes;

    //width in percent relative to total width of orderview
    private float quantityPercent = 0.1f;
    /**
     * The constructor sets this to zero when amounts are hidden, and sets seatPercent to zero when
     * seat view is off; the name column then takes the freed width.
     */
    private float chargePercent = 0.25f;
    private float seatPercent = 0.1f;

    /**
     * Null until an order is given; refreshForm does nothing while it is null.
     */
    private Order orderObj;

    private FixedTable fixedTable;

    private boolean selected;

    /**
     * Set only by the constructor that takes an order, so the first fill waits until initComponent
     * runs.
     */
    private boolean refreshPending;
    /**
     * Static, so it is shared by all cards; the class only reads it. Group header rows are added
     * only when it is 1 and course header rows only when it is 3, so with 0 neither kind is shown
     * and item rows get no parent.
     */
    private static int view = 0;
    public FixedOrder(int width) {

        super(new BorderLayout());


        // These percentages must be settled before the column sizes are computed below.
        if(hideAmount) {
            chargePercent = 0;
        }

        if(!seatView) {
            seatPercent = 0;
        }

        Container top = new Container(new BorderLayout());
        Container bottom = new Container(new BorderLayout());
        Container tickerLayer = new Container(new LayeredLayout());
        Container titleBar = new Container(new LayeredLayout());
        Container headerBox = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));

        Label quantityHeader = new Label("#");
        Label nameHeader = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label chargeHeader = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        Label seatHeader = new Label();

        Font tableHeaderFont = Utilities.font(orderDetailSize, "MainBold");
        Font headerFont = Utilities.font(Configuration.getKVDOrderHeaderFontSize());

        Component[] headers = {quantityHeader, nameHeader, chargeHeader, seatHeader};

        quantityHeader.getAllStyles().setFont(tableHeaderFont);
        nameHeader.getAllStyles().setFont(tableHeaderFont);
        chargeHeader.getAllStyles().setFont(tableHeaderFont);

        seatHeader.setIcon(Utilities.getIcon("seat", Utilities.FONT_COLOR, tableHeaderFont.getHeight()));

        quantityHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        chargeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);


        // Applied to all styles so the card keeps this background until setSelected or setColor
        // changes it.
        getAllStyles().setBgColor(0xf7f8fa);
        getAllStyles().setBgTransparency(255);

        getAllStyles().setPadding(margin, margin, margin, margin);
        getAllStyles().setMargin(0, 0, 0, 0);
        // The margins were just set to zero, so this reduces the width by the horizontal padding
        // read from the style.
        width -= getStyle().getHorizontalPadding() - getStyle().getHorizontalMargins();

        // Each fixed column is a share of the reduced width, truncated to an int. For example, a
        // width of 1000 gives quantity 100, charge 250, seat 100 and a name column of 550; with
        // amounts hidden the charge column is 0 and the name column is 650.
        quantitySize = (int) (width * quantityPercent);
        chargeSize = (int) (width * chargePercent);
        seatSize = (int) (width * seatPercent);

        // The name column takes what is left, so the four sizes always add up to the reduced
        // width, with truncation losses going to the name column.
        nameSize = width - quantitySize - chargeSize - seatSize;


        columnSizes = new int[]{quantitySize, nameSize, chargeSize, seatSize};

        // The header row uses the fixed id "HEADER" and is passed to the table's constructor, not
        // added through addRow, so clearAllRows in fillTable is expected to keep it.
        FixedTable.Row row = new FixedTable.Row(CONSTRAINTS, headers,"HEADER", columnSizes);

        fixedTable = new FixedTable(row);

        fixedTable.setAlternateColors();

        titleBar.getAllStyles().setMargin(0, margin, 0, 0);

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setAlignment(Component.LEFT);
        nameLabel.getAllStyles().setPaddingUnit((byte)0);
        nameLabel.getAllStyles().setMarginUnit((byte)0);
        nameLabel.getAllStyles().setPadding(0, 0, 0, 0);
        nameLabel.getAllStyles().setFont(headerFont);
        nameLabel.setEndsWith3Points(true);

        infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        infoLabel.getAllStyles().setFont(headerFont);
        infoLabel.getAllStyles().setAlignment(Component.RIGHT);
        infoLabel.getAllStyles().setPaddingUnit((byte)0);
        infoLabel.getAllStyles().setMarginUnit((byte)0);
        infoLabel.getAllStyles().setPadding(0, 0, margin * 2, 0);

        // The ticker text is light, which is readable on the dark background used while the card
        // is selected.
        tickerLabel.getAllStyles().setFgColor(0xf7f8fa);
        tickerLabel.getAllStyles().setFont(headerFont);
        tickerLabel.getAllStyles().setAlignment(Component.LEFT);
        tickerLabel.getAllStyles().setPaddingUnit((byte)0);
        tickerLabel.getAllStyles().setMarginUnit((byte)0);
        tickerLabel.getAllStyles().setPadding(0, 0, 0, 0);
        // The ticker starts hidden and is shown only by setSelected when the title text overflows.
        tickerLabel.setTickerEnabled(true);
        tickerLabel.setVisible(false);

        dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dependencyLabel.getAllStyles().setFont(headerFont);
        dependencyLabel.getAllStyles().setAlignment(Component.LEFT);
        dependencyLabel.getAllStyles().setPaddingUnit((byte)0);
        dependencyLabel.getAllStyles().setMarginUnit((byte)0);
        dependencyLabel.getAllStyles().setPadding(0, 0, 0, margin);
        dependencyLabel.setEndsWith3Points(true);

        timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        timeElapsed.getAllStyles().setFont(headerFont);
        timeElapsed.getAllStyles().setAlignment(Component.RIGHT);
        timeElapsed.getAllStyles().setPaddingUnit((byte)0);
        timeElapsed.getAllStyles().setMarginUnit((byte)0);
        timeElapsed.getAllStyles().setPadding(0, 0, margin, 0);
        timeElapsed.setEndsWith3Points(true);

        icon.getAllStyles().setPaddingLeft(margin / 2);

        top.add(BorderLayout.CENTER, nameLabel);
        top.add(BorderLayout.EAST, infoLabel);

        bottom.add(BorderLayout.WEST, icon);
        bottom.add(BorderLayout.CENTER, dependencyLabel);
        bottom.add(BorderLayout.EAST, timeElapsed);

        // In a LayeredLayout both children take the same area, so the ticker and the name/info row
        // are stacked, and setSelected switches between them by changing visibility.
        tickerLayer.addAll(tickerLabel, top);

        headerBox.add(BorderLayout.NORTH, tickerLayer);
        headerBox.add(BorderLayout.SOUTH, bottom);

        titleBar.add(headerBox);
        add(BorderLayout.NORTH, titleBar);
        add(BorderLayout.CENTER, fixedTable);

        // Stores the width after padding was taken off; setSelected compares the ticker's
        // preferred width with this value.
        this.width = width;
    }

    public FixedOrder(Order order, int width) {
        this(width);
        this.orderObj = order;
        // Unlike setOrderObj, which refreshes at once, this constructor only flags the refresh so
        // it runs in initComponent.
        refreshPending = true;
    }

    @Override
    public Order getOrderObj() {
        return orderObj;
    }

    /**
     * With a null order, refreshForm returns without change, so the previous title and rows stay
     * on screen.
     */
    public void setOrderObj(Order orderObj) {
        this.orderObj = orderObj;
        refreshForm();
        revalidate();
    }

    public void setPadding(int top, int bottom, int left, int right){
        getAllStyles().setPadding(top, bottom, left, right);
    }

    public void setTitle(String text) {
        nameLabel.setText(text);
        // The ticker repeats the name and the info text separated by two spaces, so it must be
        // rebuilt whenever the name changes.
        tickerLabel.setText(text + "  " + infoLabel.getText());
        nameLabel.repaint();
        tickerLabel.repaint();
    }


    @Override
    public Long updateElapsed() {
        Long elapsed = null;
        if (orderObj != null && orderObj.getDateCreated() != null) {
            elapsed = System.currentTimeMillis() - orderObj.getDateCreated().getTime();
            timeElapsed.setText(DateUtils.formatElapsed(elapsed, true, false));
            // The parent is the bottom container, which is laid out again because the new time
            // text can change its width.
            timeElapsed.getParent().revalidate();
        }
        return elapsed;
    }

    public void refreshForm() {
        if (orderObj != null) {
            ArrayList<Selection> selections = orderObj.getSelections();
            ArrayList<Discount> discounts = orderObj.getDiscounts();

            // The elapsed time is brought up to date on each full refresh, not only when
            // updateElapsed is called from outside.
            updateElapsed();

            // The info text is the abbreviated order type, followed by an em dash and the server,
            // then an em dash and the terminal, each only when present. For example, type label
            // "X", server "S1" and terminal "T2" give "X—S1—T2", and without a server it is
            // "X—T2".
            String kvdText = CustomerOrder.getAbbreviatedLabel(orderObj.getType());

            if (orderObj.getServer() != null && !orderObj.getServer().isEmpty()) {
                kvdText += "\u2014" + orderObj.getServer();
            }

            if (orderObj.getTerminal() != null && !orderObj.getTerminal().isEmpty()) {
                kvdText += "\u2014" + orderObj.getTerminal();
            }

            // The dependency dots are shown only when the store has more than one kitchen display
            // and the parameter is on. If the order has no dependencies, the label is cleared.
            if(Manager.getStore().getKitchenDisplaysCount() > 1 && Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES")) {
                // When the outer condition is false, the label is left as it was, not cleared.
                if(orderObj.getDependencies() != null) {
                    StringBuilder sb = new StringBuilder();
                    // One circle per enabled kitchen display other than the one this device shows,
                    // in store order; it is filled when the order lists that display as a
                    // dependency. For example, three such displays with only the second one listed
                    // give CIRCLE, FILLED_CIRCLE, CIRCLE.
                    for(KitchenDisplay kitchenDisplay : Manager.getStore().getKitchenDisplays()) {
                        if (!kitchenDisplay.isDisabled() && kitchenDisplay.getId() != Manager.getKVDManager().getKitchenDisplay().getId()) {
                            boolean dependent = false;

                            for(KitchenDisplay dependency : orderObj.getDependencies()) {
                                if(kitchenDisplay.getId() == dependency.getId()) {
                                    dependent = true;
                                    break;
                                }
                            }

                            sb.append(ResourceBundle.getInstance().getString(dependent ? "FILLED_CIRCLE" : "CIRCLE"));
                        }
                    }

                    dependencyLabel.setText(sb.toString());
                } else {
                    dependencyLabel.setText("");
                }
            }

            // The icon and its right padding are set when the order has an icon URL, and cleared
            // otherwise.
            if(orderObj.getIconUrl() != null && !orderObj.getIconUrl().isEmpty()) {
                // The icon is scaled to the height of the order-detail font, so it matches the
                // table text.
                icon.setIcon(Utilities.getIcon(orderObj.getIconUrl(), font.getHeight()));
                icon.getAllStyles().setPaddingRight(margin / 2);
            } else {
                icon.setIcon(null);
                icon.getAllStyles().setPaddingRight(0);
            }

            nameLabel.setText(orderObj.getName());
            infoLabel.setText(kvdText);

            // Set here directly instead of through setTitle, because infoLabel only gets its new
            // text on the line above.
            tickerLabel.setText(orderObj.getName() + "  " + kvdText);

            repaint();
            // The table is rebuilt last, from the selection and discount lists read at the start
            // of this method.
            fillTable(selections, discounts);
        }
    }

    @Override
    public void setColor(int color) {
        // Overwrites the background until setSelected is next called, which sets its own fixed
        // colors.
        getAllStyles().setBgColor(color);
        repaint();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            getAllStyles().setBgColor(0x53657f);
            nameLabel.getAllStyles().setFgColor(0xf7f8fa);
            infoLabel.getAllStyles().setFgColor(0xf7f8fa);
            timeElapsed.getAllStyles().setFgColor(0xf7f8fa);
            dependencyLabel.getAllStyles().setFgColor(0xf7f8fa);
            // The ticker takes over only when the label says it should start, or when the card is
            // not yet in a form (so that check cannot rely on layout) and the ticker text is wider
            // than the card. Otherwise, even when selected, the plain name and info labels stay
            // visible.
            if (tickerLabel.shouldTickerStart() || ((tickerLabel.getComponentForm() == null && tickerLabel.getPreferredW() > width))) {
                tickerLabel.startTicker();
                nameLabel.setVisible(false);
                infoLabel.setVisible(false);
                tickerLabel.setVisible(true);
            }


        } else {
            getAllStyles().setBgColor(0xf7f8fa);
            nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            // Deselecting always restores the plain labels, whether or not the ticker was started.
            tickerLabel.stopTicker();
            nameLabel.setVisible(true);
            infoLabel.setVisible(true);
            tickerLabel.setVisible(false);

        }

        this.selected = selected;

        repaint();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Builds a table cell with the order-detail font; long text ends with "..." and the label is
     * enabled for ticker scrolling.
     */
    private Label getLabel(String text) {
        Label label = new Label(text);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(font);
        label.setEndsWith3Points(true);
        label.setTickerEnabled(true);
        return label;
    }

    private void fillTable(ArrayList<Selection> selections, ArrayList<Discount> discounts) {
        // Each refresh starts from an empty table, so rows from an earlier order or an earlier
        // state never remain.
        fixedTable.clearAllRows();

        // These maps give one group header row per group name and one course header row per course
        // number within this fill; later selections with the same key reuse the stored row as
        // their parent.
        HashMap<String, FixedTable.Row> groups = new HashMap<String, FixedTable.Row>();
        HashMap<Integer, FixedTable.Row> courses = new HashMap<Integer, FixedTable.Row>();

        if(selections != null) {
            Font font = Utilities.font(orderDetailSize);
            for (Selection selection : selections) {
                //add group labels if selections use groups and current group doesn't have existing label
                if (!groups.containsKey(selection.getGroup())) {
                    // The header row is created and stored for each new group in every view, but
                    // it is added to the table only when view is 1.
                    Component[] comps = {new Label(""), getLabel(selection.getGroup()), new Label(""), new Label("")};
                    FixedTable.Row group = new FixedTable.Row(CONSTRAINTS, comps, selection.getGroup(), columnSizes);
                    // Colors are hex strings parsed in base 16, so "ff0000" gives 0xff0000; a
                    // string that is not valid hex throws NumberFormatException and stops the
                    // fill.
                    group.setBgColor(Integer.parseInt(Configuration.getGroupBackgroundColor(), 16));
                    group.setType("RECIPEGROUP");

                    groups.put(selection.getGroup(), group);
                    if(view == 1) {
                        fixedTable.addRow(false, group);
                    }
                }

                if (!courses.containsKey(selection.getCourse())) {
                    Component[] comps = {new Label(""), getLabel(ResourceBundle.getInstance().getString("COURSE") + " " + selection.getCourse()), new Label(""), new Label("")};
                    FixedTable.Row course = new FixedTable.Row(CONSTRAINTS, comps, ResourceBundle.getInstance().getString("COURSE") + " " + selection.getCourse(), columnSizes);
                    course.setBgColor(Integer.parseInt(Configuration.getGroupBackgroundColor(), 16));
                    course.setType("COURSE");

                    courses.put(selection.getCourse(), course);
                    if(view == 3) {
                        fixedTable.addRow(false, course);
                    }
                }

                // Weighed items show no quantity, and a missing seat, below, shows as blank.
                Label quantity = getLabel(selection.isWeighed() ? "" : String.valueOf(selection.getQuantity()));
                Label name = getLabel(selection.getName());
                Label charge = getLabel(hideAmount ? "" : Formatter.formatCurrency(selection.getCharge()));


                String s = selection.getSeat() != null ? String.valueOf(selection.getSeat()) : "";
                Label seat = getLabel(s);
                Component[] components = {quantity, name, charge, seat};

                String complimentary = selection.getComplimentary();
                String rule = selection.getRule();
                String multiplier;
                ArrayList<String> taxExemptions = selection.getTaxExempt();

                multiplier = com.selnoto.Selection.getMultiplierToString(selection.getMultiplier().intValue());

                charge.getAllStyles().setAlignment(Component.RIGHT);

                // A non-null multiplier text is placed before the name with one space, so a
                // multiplier M with name N shows "M N".
                name.setText((multiplier == null ? "" : multiplier + " ") + selection.getName());
                // The id includes the current row count, which grows with each row added, so two
                // selections with the same remote id still get different row ids.
                FixedTable.Row item = new FixedTable.Row(CONSTRAINTS, components, selection.getRemoteId() + fixedTable.getRows().size() , columnSizes, selection);


                if(view == 1) {
                    item.setParent(groups.get(selection.getGroup()));
                }
                else if (view == 3) {
                    item.setParent(courses.get(selection.getCourse()));
                }

                if (selection.getFontColor() != null) {
                    item.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null) {
                    item.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }

                item.setSingleSelect(selection.isSingleSelect());

                // The item row is added before its child rows, so each child appears directly
                // under its item.
                fixedTable.addRow(false, item);

                if (rule != null && !rule.isEmpty()) {
                    // The five leading spaces indent child text under the item name;
                    // fillSelectionModifiers uses the same step for each nesting level.
                    Label ruleLabel = getLabel("     " + rule);
                    Component[] ruleComps = {new Label(""), ruleLabel, new Label(""), new Label("")};
                    FixedTable.Row ruleRow = new FixedTable.Row(CONSTRAINTS, ruleComps, selection.getRemoteId() + "-RULE", columnSizes);
                    ruleRow.setParent(item);
                    ruleRow.setType("RULE");

                    if (selection.getFontColor() != null) {
                        ruleRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null) {
                        ruleRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }

                    fixedTable.addRow(false, ruleRow);
                }

                if (complimentary != null && !complimentary.isEmpty()) {
                    Label complimentaryLabel = getLabel("     " + complimentary);
                    Component[] compComps = {new Label(""), complimentaryLabel, new Label(""), new Label("")};
                    FixedTable.Row compRow = new FixedTable.Row(CONSTRAINTS, compComps, selection.getRemoteId() + "-COMP", columnSizes);
                    compRow.setParent(item);
                    compRow.setType("COMPLIMENTARY");

                    if (selection.getFontColor() != null) {
                        compRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null) {
                        compRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }

                    fixedTable.addRow(false, compRow);
                }

                // Tax-exemption rows are skipped for the four listed gift-card and deposit
                // selection type names.
                if (taxExemptions != null
                        && !selection.getType().equals("com.restoware.touchscreen.GiftCardSelection")
                        && !selection.getType().equals("com.restoware.touchscreen.DepositSelection")
                        && !selection.getType().equals("com.selnoto.touchscreen.GiftCardSelection")
                        && !selection.getType().equals("com.selnoto.touchscreen.DepositSelection")) {
                    for (String taxExemption : taxExemptions) {
                        Label taxLabel = getLabel("     " + taxExemption);
                        Component[] taxComps = {new Label(""), taxLabel, new Label(""), new Label("")};
                        // Every exemption gets its own row, with its text in the id so rows for
                        // the same selection differ.
                        FixedTable.Row taxRow = new FixedTable.Row(CONSTRAINTS, taxComps, selection.getRemoteId() + taxExemption + "-TAX", columnSizes);
                        taxRow.setParent(item);
                        taxRow.setType("TAX_EXEMPTION");

                        if (selection.getFontColor() != null) {
                            taxRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                        }
                        if (selection.getBackgroundColor() != null) {
                            taxRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                        }
                        fixedTable.addRow(false, taxRow);
                    }
                }

                if (selection.isLoyaltyRedemption()) {
                    Label redemptionLabel = getLabel("     " + ResourceBundle.getInstance().getString("LOYALTY_REDEMPTION"));
                    Component[] redemptionComps = {new Label(""), redemptionLabel, new Label(""), new Label("")};
                    FixedTable.Row redemptionRow = new FixedTable.Row(CONSTRAINTS, redemptionComps, selection.getRemoteId() + "-" + ResourceBundle.getInstance().getString("LOYALTY_REDEMPTION"), columnSizes);
                    redemptionRow.setParent(item);
                    redemptionRow.setType("LOYALTY_REDEMPTION");

                    if (selection.getFontColor() != null) {
                        redemptionRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null) {
                        redemptionRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    fixedTable.addRow(false, redemptionRow);
                }

                // Comments, preparations, changed ingredients and sub-selections are added after
                // the rows above, starting one indent level deep.
                fillSelectionModifiers(item, selection, "     ");
            }
        }

        if (discounts != null) {
            // Discounts follow all selections. Each one gets a single-select row holding the
            // Discount object, with its amount in the charge column and no child rows.
            for (Discount discount : discounts) {
                Label name = getLabel(discount.getName());
                Label charge = getLabel(hideAmount ? "" : Formatter.formatCurrency(discount.getCharge()));

                Label[] discountComps = {new Label(""), name, charge, new Label("")};
                FixedTable.Row discountRow = new FixedTable.Row(CONSTRAINTS, discountComps, discount.getRemoteId() + "-DISCOUNT", columnSizes, discount);
                discountRow.setType("DISCOUNT");
                discountRow.setSingleSelect(true);

                if (discount.getFontColor() != null) {
                    discountRow.setFgColor(Integer.parseInt(discount.getFontColor(), 16));
                }
                if (discount.getBackgroundColor() != null) {
                    discountRow.setBgColor(Integer.parseInt(discount.getBackgroundColor(), 16));
                }

                fixedTable.addRow(false, discountRow);
            }
        }

        // The status row appears only when something has been paid: a balance due of zero gives
        // the paid-in-full row, and any other balance gives the partially paid row; with nothing
        // paid, no row is added.
        if(orderObj.getPaid() > 0) {
            if (orderObj.getBalanceDue() == 0) {
                Label label = getLabel(ResourceBundle.getInstance().getString("PAID_IN_FULL"));
                label.getAllStyles().setFont(Utilities.font(Configuration.getKVDOrderFontSize(), "MainBold"));
                Component[] comps = {new Label(""), label, new Label(""), new Label("")};
                FixedTable.Row row = new FixedTable.Row(CONSTRAINTS, comps, "PAID_IN_FULL", columnSizes);
                row.setBgColor(0x00ff00);

                fixedTable.addRow(false, row);
            } else {
                Label label = getLabel(ResourceBundle.getInstance().getString("PARTIALLY_PAID"));
                label.getAllStyles().setFont(Utilities.font(Configuration.getKVDOrderFontSize(), "MainBold"));
                Component[] comps = {new Label(""), label, new Label(""), new Label("")};
                FixedTable.Row row = new FixedTable.Row(CONSTRAINTS, comps, "PARTIALLY_PAID", columnSizes);
                row.setBgColor(0xc8ffc8);

                fixedTable.addRow(false, row);
            }
        }

        // Every row above is added with addRow(false, ...), and this single call follows once all
        // of them are in.
        fixedTable.refresh();
    }

    private void fillSelectionModifiers(FixedTable.Row item, Selection selection, String indent) {
        // The comment rows come from getComments but are built only when getComment is non-empty,
        // and they use a plain Label, so they lack the font and ellipsis that getLabel gives.
        if (selection.getComment() != null && !selection.getComment().isEmpty()) {
            List<String> comments = selection.getComments();
            for (int i = 0; i < comments.size(); i++) {
                Label commentLabel = new Label(indent + comments.get(i));
                Component[] commentComps = {new Label(""), commentLabel, new Label(""), new Label("")};
                // The index i keeps the ids of several comments on the same selection distinct.
                FixedTable.Row commentRow = new FixedTable.Row(CONSTRAINTS, commentComps, selection.getRemoteId() + "-COMMENT-" + i, columnSizes);
                commentRow.setParent(item);
                commentRow.setType("COMMENT");

                if (selection.getFontColor() != null) {
                    commentRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null) {
                    commentRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, commentRow);
            }
        }

        if (selection.getPreparations() != null) {
            for (Preparation prep : selection.getPreparations()) {
                // A preparation with a positive charge shows that charge in parentheses after its
                // name unless amounts are hidden; a zero or negative charge shows only the name.
                Label prepLabel = getLabel(indent + prep.getName() + (prep.getCharge().longValue() > 0 && !hideAmount ?
                        " (" + Formatter.formatCurrency(prep.getCharge().longValue()) + ")" : ""));

                String uniqueId = "";
                Component[] prepComps = {new Label(""), prepLabel, new Label(""), new Label("")};
                FixedTable.Row tempParent = item;

                // Joins the ids of the item and each of its ancestor rows, starting from the item.
                // For example, an item "A" under a row "B" gives "AB", and the prep row id becomes
                // "AB-" plus the prep id, so the same prep under different items gets different
                // ids.
                while(tempParent != null) {
                    uniqueId += tempParent.getId();
                    tempParent = tempParent.getParentRow();
                }

                FixedTable.Row prepRow = new FixedTable.Row(CONSTRAINTS, prepComps, uniqueId + '-' + Long.toString(prep.getId()), columnSizes, prep);
                prepRow.setParent(item);

                if (selection.getFontColor() != null) {
                    prepRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null) {
                    prepRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, prepRow);
            }
        }


        if (selection.getChangedIngredients() != null) {
            for (ChangedIngredient ingredient : selection.getChangedIngredients()) {
                Label ingredientLabel = getLabel(indent + ingredient.getName());
                String uniqueId = "";
                Component[] ingredientComps = {new Label(""), ingredientLabel, new Label(""), new Label("")};
                FixedTable.Row tempParent = item;

                // Same ancestor-id chain as for preparations, so ingredient rows under different
                // items get different ids.
                while(tempParent != null) {
                    uniqueId += tempParent.getId();
                    tempParent = tempParent.getParentRow();
                }

                FixedTable.Row ingredientRow = new FixedTable.Row(CONSTRAINTS, ingredientComps, uniqueId + '-' + Long.toString(ingredient.getId()), columnSizes, ingredient);
                ingredientRow.setParent(item);

                if (selection.getFontColor() != null) {
                    ingredientRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null) {
                    ingredientRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, ingredientRow);
            }
        }

        //add sub selections to list
        if (selection.getSelections() != null) {
            for (Selection sel : selection.getSelections()) {

                String label = sel.getName();
                String uniqueId = "";
                FixedTable.Row tempParent = item;

                Label quantity = new Label();
                Label charge = new Label();

                // A sub-selection shows its quantity in front only when it is above 1; for
                // example, 2 of N gives "2 - N", and a positive charge adds " (amount)" unless
                // amounts are hidden.
                if (sel.getQuantity() > 1) {
                    label = sel.getQuantity() + " - " + label;
                }

                if(sel.getCharge() > 0 && !hideAmount) {
                    label += " (" + Formatter.formatCurrency(sel.getCharge()) + ")";
                }

                while(tempParent != null) {
                    uniqueId += tempParent.getId();
                    tempParent = tempParent.getParentRow();
                }

                Component[] components = {new Label(""), getLabel(indent + label), new Label(""), new Label("")};

                FixedTable.Row row = new FixedTable.Row(CONSTRAINTS, components, uniqueId + '-' + sel.getRemoteId(), columnSizes, sel);
                row.setParent(item);

                if (sel.getFontColor() != null) {
                    row.setFgColor(Integer.parseInt(sel.getFontColor(), 16));
                }

                if (sel.getBackgroundColor() != null) {
                    row.setBgColor(Integer.parseInt(sel.getBackgroundColor(), 16));
                }

                fixedTable.addRow(false, row);

                // Recurses with the sub-selection row as the parent and five more spaces of
                // indent, so nested items appear as deeper levels under their parent, each level
                // one step further right.
                fillSelectionModifiers(row, sel, indent + "     ");

            }
        }
    }

    /**
     * Returns count groups of five spaces, the same step used for nesting; for example, 2 gives
     * ten spaces, and zero or a negative count gives an empty string.
     */
    public String indent(int count) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < count; i++) {
            builder.append("     ");
        }
        return builder.toString();
    }


    @Override
    protected void initComponent() {
        super.initComponent();
        // refreshPending is cleared first, so the deferred fill runs only once per order given to
        // the constructor.
        if (refreshPending) {
            refreshPending = false;
            refreshForm();
        }
    }

    public FixedTable getTable() {
        return fixedTable;
    }

    /**
     * Each call builds a new one-element list, so changing the returned list does not affect the
     * card.
     */
    @Override
    public ArrayList<FixedTable> getTables() {
        return new ArrayList<FixedTable>(Arrays.asList(new FixedTable[]{ fixedTable }));
    }

    /**
     * For each selected row, climbs parent links while the parent holds a Selection, so picking a
     * preparation, comment or sub-selection row yields its top-level item's Selection. Rows whose
     * top holds no Selection, such as discounts and payment status, are skipped, and a Selection
     * is added once even if several of its rows are selected.
     */
    public ArrayList<Selection> getSelections() {

        ArrayList<Selection> selections = new ArrayList<Selection>();

        for(FixedTable.Row row : fixedTable.getSelectedRows()) {
                FixedTable.Row root = row;
                FixedTable.Row parent = row.getParentRow();

                while (parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                    root = parent;
                    parent = parent.getParentRow();
                }

                Object object = root.getObject();

                if (object != null && object instanceof Selection) {
                    if(!selections.contains((Selection)object)) {
                        selections.add((Selection)object);
                    }
                }
        }

        return selections;
    }

    /**
     * Like getSelections, but over all rows, and it returns the distinct top-level Selection rows
     * in the order their first row appears in the table.
     */
    public ArrayList<FixedTable.Row> getSelectionRows() {

        ArrayList<FixedTable.Row> selectionRows = new ArrayList();

        for(FixedTable.Row row : fixedTable.getRows()) {
            FixedTable.Row root = row;
            FixedTable.Row parent = row.getParentRow();

            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                root = parent;
                parent = parent.getParentRow();
            }

            Object object = root.getObject();

            if(object != null && object instanceof Selection) {
                if(!selectionRows.contains(root)) {
                    selectionRows.add(root);
                }
            }
        }

        return selectionRows;
    }

    /**
     * The header height plus one margin above and one below.
     */
    public static int getNonTableHeight() {
        return getHeaderHeight() + Utilities.getMargin() * 2;
    }

    /**
     * Five lines' worth of the totals font height; for example, a font height of 20 gives 100.
     */
    public static int getBottomContainerHeight() {
        int h = Utilities.font(Configuration.getTotalsFontSize()).getHeight();

        return h * 5;

    }

    /**
     * The preferred height of a one-letter label in the system button font, plus one more font
     * height as extra space.
     */
    public static int getScrollButtonHeight() {
        Font f = Utilities.font(Configuration.getSystemButtonFontSize());
        Label l = new Label("A");
        l.getAllStyles().setFont(f);
        return l.getPreferredH() + f.getHeight();
    }

    /**
     * Two lines of the header font, for the name/info row and the dependency/time row, plus one
     * margin; for example, a font height of 20 and a margin of 4 give 44, and getNonTableHeight
     * then gives 52.
     */
    public static int getHeaderHeight() {
        return Utilities.font(Configuration.getKVDOrderHeaderFontSize()).getHeight() * 2 + Utilities.getMargin();
    }
}
