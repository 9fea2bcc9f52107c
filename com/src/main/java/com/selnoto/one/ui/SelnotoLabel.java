/*
 * Label whose font size is taken from the configuration setting that matches its UIID, so that,
 * for example, all totals labels share the totals size. The size is resolved in a field
 * initializer and applied by each constructor.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.selnoto.touchscreen.Configuration;

public class SelnotoLabel extends Label {
    /**
     * Field initializers run after super(...), so getUIID already returns the uiid passed to the
     * constructor; the one-argument constructor keeps Label's default UIID and gets the general
     * font size.
     */
    private int fontSize = getConfigurationFontSize();
    private int fontStyle = getFontStyle();

    public SelnotoLabel(String text) {
        super(text);

        getAllStyles().setFont(Utilities.font(fontSize));
    }

    public SelnotoLabel(String text, String uiid) {
        super(text, uiid);

        getAllStyles().setFont(Utilities.font(fontSize));
    }

    public SelnotoLabel(String text, Image icon, String uiid) {
        super(text, icon, uiid);

        getAllStyles().setFont(Utilities.font(fontSize));
        // The icon is scaled so its height equals the font size, for example 24 px tall for size
        // 24.
        setIcon(icon.scaledHeight(fontSize));
    }

    /**
     * UIIDs not listed here fall back to the general font size.
     */
    private int getConfigurationFontSize() {
        switch (getUIID()) {
            case "SummaryTable":
            case "Total":
            case "AmountDue":
            case "SummaryTableValue":
                return Configuration.getTotalsFontSize();
            case "OrderDetail":
            case "OrderPreparation":
                return Configuration.getOrderDetailFontSize();
            case "StatusBar":
                return Configuration.getStatusBarFontSize();
            case "OrderList":
            case "Table":
            case "TableIndent":
                return Configuration.getOrderListFontSize();
            case "Message":
                return Configuration.getMessageFontSize();
            default:
                return Configuration.getFontSize();
        }
    }

    private int getFontStyle() {
        switch (getUIID()) {
            case "OrderPreparation":
                return Font.STYLE_ITALIC;
            default:
                return Font.STYLE_PLAIN;
        }
    }

    public void setColor(int color) {
        getAllStyles().setFgColor(color);
    }

    @Override
    public void setAlignment(int align) {
        getAllStyles().setAlignment(align);
    }

    public void setFontSize (int size) {
        fontSize = size;
        // The new font is derived from the current one with a plain style, so an italic style is
        // not kept.
        getAllStyles().setFont(getStyle().getFont().derive(fontSize, Font.STYLE_PLAIN));
    }

    public int getFontSize() {
        return fontSize;
    }

}
