/*
 * Draws one kitchen order as a card: a header above a row of FixedTable views, one taken from each
 * FixedOrder part. The header holds the order name and type/server/terminal text, an optional
 * icon, dots for other kitchen displays the order depends on, and the time since creation. The
 * constructor detaches each table from its old parent, lays the tables side by side and computes
 * the usable width. setSelected swaps colours and, when the header text overflows, replaces the
 * name and info labels with one scrolling ticker label in the same layer; deselecting restores
 * them.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class KvdOrder extends Container implements OrderComponent {
    private final int margin = Utilities.getMargin();

    private final TableLayout.Constraint[] CONSTRAINTS = new TableLayout.Constraint[]{
            new TableLayout.Constraint().wp(7).ha(Component.CENTER),
            new TableLayout.Constraint().wp(-1).ha(Component.LEFT),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(14).ha(Component.RIGHT),
            new TableLayout.Constraint().wp(7).ha(Component.CENTER),
            new TableLayout.Constraint().wp(7).ha(Component.CENTER)
    };

    /**
     * The order shown on this card; its creation date drives updateElapsed.
     */
    private final Order order;
    private final Label nameLabel = new Label();
    private final Label infoLabel = new Label();
    /**
     * Carries the name and info text as one string and stays hidden until selection needs it; it
     * shares a LayeredLayout cell with the top row so it can occupy the same space.
     */
    private final Label tickerLabel = new Label();
    private final Label timeElapsed = new Label();
    private final Label dependencyLabel = new Label();
    private final Label icon = new Label();

    /**
     * Parts of the order, one FixedTable each, in the left-to-right order they are laid out.
     */
    private final ArrayList<FixedOrder> orders;
    /**
     * Usable card width after this container's own padding and margins; compared with the ticker's
     * preferred width while the card is not yet on a form.
     */
    private final int width;
    private boolean selected;
    private static int view = 0;

    public KvdOrder(Order orderObj, ArrayList<FixedOrder> orders, int width) {
        super(new BorderLayout());

        Container titleBar = new Container(new LayeredLayout());
        Container headerBox = new Container(new BorderLayout(2));
        // One grid cell per FixedOrder, so the tables share the card width equally.
        Container ordersBox = new Container(new GridLayout(orders.size()));

        Font font = Utilities.font(Configuration.getKVDOrderHeaderFontSize());
        // Starts as the abbreviated order type; server and terminal are appended further down.
        String kvdText = CustomerOrder.getAbbreviatedLabel(orderObj.getType());

        titleBar.getAllStyles().setMargin(0, margin, 0, 0);

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setFont(font);
        nameLabel.getAllStyles().setAlignment(Component.LEFT);
        nameLabel.getAllStyles().setPaddingUnit((byte) 0);
        nameLabel.getAllStyles().setMarginUnit((byte) 0);
        nameLabel.getAllStyles().setPadding(0, 0, 0, 0);
        nameLabel.setEndsWith3Points(true);
        nameLabel.setTickerEnabled(true);

        infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        infoLabel.getAllStyles().setFont(font);
        infoLabel.getAllStyles().setAlignment(Component.RIGHT);
        infoLabel.getAllStyles().setPaddingUnit((byte) 0);
        infoLabel.getAllStyles().setMarginUnit((byte) 0);
        infoLabel.getAllStyles().setPadding(0, 0, margin * 2, 0);

        tickerLabel.getAllStyles().setFgColor(0xF7F8FA);
        tickerLabel.getAllStyles().setFont(font);
        tickerLabel.getAllStyles().setAlignment(Component.LEFT);
        tickerLabel.getAllStyles().setPaddingUnit((byte) 0);
        tickerLabel.getAllStyles().setMarginUnit((byte) 0);
        tickerLabel.getAllStyles().setPadding(0, 0, 0, 0);
        tickerLabel.setTickerEnabled(true);
        tickerLabel.setVisible(false);

        dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dependencyLabel.getAllStyles().setFont(font);
        dependencyLabel.getAllStyles().setAlignment(Component.LEFT);
        dependencyLabel.getAllStyles().setPaddingUnit((byte) 0);
        dependencyLabel.getAllStyles().setMarginUnit((byte) 0);
        dependencyLabel.getAllStyles().setPadding(0, 0, 0, margin);
        dependencyLabel.setEndsWith3Points(true);

        timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        timeElapsed.getAllStyles().setFont(font);
        timeElapsed.getAllStyles().setAlignment(Component.RIGHT);
        timeElapsed.getAllStyles().setPaddingUnit((byte) 0);
        timeElapsed.getAllStyles().setMarginUnit((byte) 0);
        timeElapsed.getAllStyles().setPadding(0, 0, margin, 0);
        timeElapsed.setEndsWith3Points(true);

        Container tickerLayer = new Container(new LayeredLayout());
        Container top = new Container(new BorderLayout());
        Container bottom = new Container(new BorderLayout());

        // Dependency dots appear only when there is more than one kitchen display,
        // TS_KVD_SHOW_DEPENDENCIES is on and the dependency list is non-null; otherwise
        // dependencyLabel stays empty.
        if (Manager.getStore().getKitchenDisplaysCount() > 1 && Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES") && orderObj.getDependencies() != null) {
            StringBuilder sb = new StringBuilder();

            // One dot per enabled display other than this terminal's own, in the store's display
            // order, filled when the order depends on that display and hollow otherwise. With the
            // own display, B and C enabled and a dependency on C only, the text is CIRCLE then
            // FILLED_CIRCLE. Disabled displays add nothing, so dot positions shift when one is
            // turned off.
            for (KitchenDisplay kitchenDisplay : Manager.getStore().getKitchenDisplays()) {
                if (!kitchenDisplay.isDisabled()) {

                    if (kitchenDisplay.getId() == Manager.getKVDManager().getKitchenDisplay().getId()) {
                        continue;
                    }

                    boolean dependent = false;

                    for (KitchenDisplay dependency : orderObj.getDependencies()) {
                        if (kitchenDisplay.getId() == dependency.getId()) {
                            dependent = true;
                            break;
                        }
                    }

                    sb.append(ResourceBundle.getInstance().getString(dependent ? "FILLED_CIRCLE" : "CIRCLE"));
                }
            }

            dependencyLabel.setText(sb.toString());
        }

        // The icon is added only for a non-empty URL and is scaled to the header font height so it
        // matches the text row.
        if (orderObj.getIconUrl() != null && !orderObj.getIconUrl().isEmpty()) {
            icon.setIcon(Utilities.getIcon(orderObj.getIconUrl(), font.getHeight()));
            icon.getAllStyles().setPaddingRight(margin / 2);
            bottom.add(BorderLayout.WEST, icon);
        }

        top.add(BorderLayout.CENTER, nameLabel);
        top.add(BorderLayout.EAST, infoLabel);

        bottom.add(BorderLayout.CENTER, dependencyLabel);
        bottom.add(BorderLayout.EAST, timeElapsed);

        // Later children of a LayeredLayout paint over earlier ones, so top covers tickerLabel;
        // setSelected hides the name and info labels whenever the ticker is shown.
        tickerLayer.addAll(tickerLabel, top);
        headerBox.add(BorderLayout.NORTH, tickerLayer);
        headerBox.add(BorderLayout.SOUTH, bottom);
        titleBar.add(headerBox);

        this.getAllStyles().setBgColor(0xF7F8FA);
        this.getAllStyles().setBgTransparency(0xFF);
        // Padding is applied here so the width computed at the end of the constructor already
        // subtracts it.
        this.getAllStyles().setPadding(margin, margin / 2, margin, margin);

        for (int i = 0; i < orders.size(); i++) {
            FixedOrder order = orders.get(i);
            FixedTable selnotoTable = order.getTable();
            // A component can have only one parent, so each table is detached from its previous
            // container before it is added here.
            selnotoTable.remove();
            // Half a margin on each side between tables, with the outer edges zeroed below. With
            // three tables the first gets left 0 and right margin/2, the middle gets margin/2 on
            // both sides and the last gets margin/2 and 0; a single table gets 0 on both sides.
            selnotoTable.getAllStyles().setMargin(0, 0, margin / 2, margin / 2);

            if (i == 0) {
                selnotoTable.getAllStyles().setMarginLeft(0);
            }

            if (i + 1 == orders.size()) {
                selnotoTable.getAllStyles().setMarginRight(0);
            }

            ordersBox.add(selnotoTable);
        }

        add(BorderLayout.NORTH, titleBar);
        add(BorderLayout.CENTER, ordersBox);

        // Server and terminal are each joined with an em dash only when non-empty: type X, server
        // S and terminal T give X—S—T, and without a server the text is X—T.
        if (orderObj.getServer() != null && !orderObj.getServer().isEmpty()) {
            kvdText += "—" + orderObj.getServer();
        }

        if (orderObj.getTerminal() != null && !orderObj.getTerminal().isEmpty()) {
            kvdText += "—" + orderObj.getTerminal();
        }

        nameLabel.setText(orderObj.getName());
        infoLabel.setText(kvdText);

        // Two spaces separate the name from the info text in the single ticker string.
        tickerLabel.setText(orderObj.getName() + "  " + kvdText);

        this.order = orderObj;
        this.orders = orders;
        // Taken after the padding above is set; setSelected compares the ticker's preferred width
        // against this value.
        this.width = width - this.getStyle().getHorizontalPadding() - this.getStyle().getHorizontalMargins();
        // Runs last because updateElapsed revalidates timeElapsed's parent, which exists only
        // after bottom.add above.
        updateElapsed();
    }

    /**
     * A later setSelected call replaces this background with its fixed selected or unselected
     * colour.
     */
    @Override
    public void setColor(int color) {
        getAllStyles().setBgColor(color);
        repaint();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            getAllStyles().setBgColor(0x53657F);
            nameLabel.getAllStyles().setFgColor(0xF7F8FA);
            infoLabel.getAllStyles().setFgColor(0xF7F8FA);
            timeElapsed.getAllStyles().setFgColor(0xF7F8FA);
            dependencyLabel.getAllStyles().setFgColor(0xF7F8FA);

            // shouldTickerStart covers a laid-out label. Before the card is on a form the label
            // has no real size, so its preferred width is compared with the stored width instead.
            // If neither check holds, the name and info labels stay visible even though the
            // colours change.
            if (tickerLabel.shouldTickerStart() || (tickerLabel.getComponentForm() == null && tickerLabel.getPreferredW() > width)) {
                tickerLabel.startTicker();
                nameLabel.setVisible(false);
                infoLabel.setVisible(false);
                tickerLabel.setVisible(true);
            }

        } else {
            getAllStyles().setBgColor(0xF7F8FA);
            nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            // Stopping the ticker and restoring visibility happen on every deselect, even when the
            // ticker never started.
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
     * Counts the FixedOrder parts shown on this card, not a number belonging to the order.
     */
    public int getOrderNum() {
        return orders.size();
    }

    /**
     * Returns milliseconds since the order was created; for example, creation at 10000 ms and a
     * current time of 70000 ms give 60000. It returns null when there is no creation date, and the
     * label then keeps its previous text.
     */
    @Override
    public Long updateElapsed() {
        Long elapsed = null;

        if (order.getDateCreated() != null) {
            elapsed = System.currentTimeMillis() - order.getDateCreated().getTime();
            timeElapsed.setText(DateUtils.formatElapsed(elapsed, true, false));
            // The text width changes as time passes, so the bottom row is laid out again.
            timeElapsed.getParent().revalidate();
        }

        return elapsed;
    }

    @Override
    public Order getOrderObj() {
        return order;
    }

    /**
     * A new list is built on each call; its entries are the same table components placed in this
     * card.
     */
    @Override
    public ArrayList<FixedTable> getTables() {
        ArrayList<FixedTable> tables = new ArrayList<>();

        for (FixedOrder order : orders) {
            tables.add(order.getTable());
        }

        return tables;
    }
}
