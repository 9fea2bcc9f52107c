/*
 * Draws a menu item tile: a rounded upper area with the item's image or a flat colour, with the
 * name anchored at its bottom, and a rounded price strip below. The constructor builds the tile
 * once. update compares a new Item with the stored one and rebuilds only the image area, name or
 * price that changed. setActionListener attaches one listener to the name, the price and the
 * name's box, so a tap on any of them triggers it. calcPreferredSize fixes the width and keeps the
 * height large enough for the price plus four lines of the name.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;

public class ItemButton extends Container {

    private final int m = Utilities.getMargin();
    /**
     * A bottom-aligned vertical box holding the name; createCenter moves it into each new center
     * container.
     */
    private final Container box = new Container(BoxLayout.yBottom());
    private final SpanButton name = new SpanButton();
    private final Button price = new PlainButton();
    private final Font nameFont = Utilities.font(Configuration.getKioskMenuFontSize(), "MainBold");
    private final int width;
    private final int height;
    /**
     * Replaced rather than restyled whenever the background changes, so no image or colour from
     * the earlier state stays on it.
     */
    private Container center;
    private Item item;
    private ActionListener listener;
    private Image image;

    public ItemButton(Item item, int width, int height) {
        super(new BorderLayout());
        image = Utilities.getImage(item.getIconUrl());
        createCenter();

        name.getTextAllStyles().setAlignment(Component.CENTER);
        name.getTextAllStyles().setFont(nameFont);
        name.getTextAllStyles().setFgColor(789812);
        name.getAllStyles().setPadding(m, m, m, m);
        name.getAllStyles().setPaddingUnit((byte) 0);
        // With an image, the name gets a partly see-through backing (200 of 255) so it stays
        // readable over the picture. Without an image, the whole area is opaque and the name sits
        // on it directly.
        if (image != null) {
            center.getAllStyles().setBgImage(image);
            name.getAllStyles().setBgColor(14079708);
            name.getAllStyles().setBgTransparency(200);
        } else {
            center.getAllStyles().setBgColor(14079708);
            center.getAllStyles().setBgTransparency(255);
        }
        price.getAllStyles().setFont(Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold"));
        price.getAllStyles().setFgColor(16777215);
        price.getAllStyles().setBgColor(5290462);
        price.getAllStyles().setBgTransparency(255);
        price.getAllStyles().setAlignment(Component.CENTER);
        price.getAllStyles().setPadding(m, m, m, m);
        price.getAllStyles().setPaddingUnit((byte) 0);
        price.getAllStyles().setBorder(RoundRectBorder.create().bottomOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));

        name.setText(item.getName());
        price.setText(Utilities.formatCurrency(item.getPrice()));
        price.setEndsWith3Points(true);

        box.add(name);
        add("South", price);
        this.item = item;
        this.width = width;
        this.height = height;
    }

    /**
     * Removes the previous listener from all three targets before adding the new one, so it never
     * ends up attached twice. Passing null just clears it.
     */
    public void setActionListener(ActionListener listener) {
        if (this.listener != null) {
            box.removePointerReleasedListener(this.listener);
            name.removeActionListener(this.listener);
            price.removeActionListener(this.listener);
        }
        if (listener != null) {
            box.addPointerReleasedListener(listener);
            name.addActionListener(listener);
            price.addActionListener(listener);
        }
        this.listener = listener;
    }

    public Item getItem() {
        return item;
    }

    /**
     * Opacity 100 out of 255 dims the tile, and setLookEnabled restores 255. Only the look
     * changes; the listener stays attached.
     */
    public void setLookDisabled() {
        center.getAllStyles().setOpacity(100);
        price.getAllStyles().setOpacity(100);
        getAllStyles().setOpacity(100);
    }

    public void setLookEnabled() {
        center.getAllStyles().setOpacity(255);
        price.getAllStyles().setOpacity(255);
        getAllStyles().setOpacity(255);
    }

    /**
     * box.remove detaches the name box from the old center before it is added to the new one,
     * because a component can have only one parent. The caller removes the old center from this
     * container first.
     */
    private void createCenter() {
        center = new Container(new LayeredLayout());
        center.getAllStyles().setBorder(RoundRectBorder.create().topOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));
        center.getAllStyles().setBackgroundType((byte) 33);
        box.remove();
        center.add(box);
        add("Center", center);
    }

    /**
     * Compares against the stored item, so the last line, which stores i, must stay after all the
     * comparisons.
     */
    public void update(Item i) {
        // First case: there is no image yet and the new item has a URL. If the image loads, the
        // center is rebuilt around it and the name gets its translucent backing; if the load
        // fails, the plain look stays.
        if (image == null && i.getIconUrl() != null) {
            image = Utilities.getImage(i.getIconUrl());
            if (image != null) {
                center.remove();
                createCenter();
                center.getAllStyles().setBgImage(image);
                center.getAllStyles().setBgTransparency(0);
                name.getAllStyles().setBgColor(14079708);
                name.getAllStyles().setBgTransparency(200);
                revalidate();
            }
        } else if (image != null) {
            // A null or empty URL drops the image. A changed URL loads the new image, and if that
            // load fails image becomes null as well. Both paths then fall through to the plain
            // rebuild below.
            if (i.getIconUrl() == null || i.getIconUrl().isEmpty()) {
                image = null;
            } else if (item.getIconUrl() != null && !item.getIconUrl().equals(i.getIconUrl())) {
                image = Utilities.getImage(i.getIconUrl());
                if (image != null) {
                    center.remove();
                    createCenter();
                    center.getAllStyles().setBgImage(image);
                    revalidate();
                }
            }
            if (image == null) {
                center.remove();
                createCenter();
                center.getAllStyles().setBgColor(14079708);
                center.getAllStyles().setBgTransparency(255);
                revalidate();
            }
        }
        // The name text is reset only when the name actually differs from the stored item's.
        if (!item.getName().equals(i.getName())) {
            name.setText(i.getName());
        }
        // A changed price, for example 450 to 500, is reformatted through
        // Utilities.formatCurrency; an equal price leaves the text alone.
        if (item.getPrice() != i.getPrice()) {
            price.setText(Utilities.formatCurrency(i.getPrice()));
        }
        item = i;
    }

    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        // The minimum height covers the price strip, the name's vertical padding and four lines of
        // the name font. With a price height of 60, padding of 20 and a font height of 30 that is
        // 200, so a requested height of 150 grows to 200 while 250 is kept.
        int minHeight = price.getPreferredH() + name.getStyle().getVerticalPadding() + nameFont.getHeight() * 4;
        dim.setWidth(width);
        if (height < minHeight) {
            dim.setHeight(minHeight);
        } else {
            dim.setHeight(height);
        }
        return dim;
    }

    /**
     * Width of the sample price string in the large price font plus one margin on each side.
     */
    public static int getMinWidth() {
        return Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold").stringWidth("$4444.44") + Utilities.getMargin() * 2;
    }

}
