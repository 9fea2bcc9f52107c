/*
 * Builds a horizontal strip of cards for the selections in the checked-out order. Each card shows
 * the item's icon, or a white background when there is none, its name and quantity, and remove and
 * edit buttons over its top edge. refresh() rebuilds the strip from scratch: it drops selections
 * with no item, fetches each item's icon from the web service, and stops adding cards once the
 * next one would exceed the width budget. If cards are left over, it gives up the last one or two
 * shown cards for a "more" card that opens the review screen. Edit fetches the item again and
 * opens its selection screen, while remove sends a DELETE for that one selection and passes any
 * returned order to FormManager.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentItemButtons extends Container {

    /**
     * Spacing unit in pixels, used for label padding, the gap between cards (margin * 2) and the
     * button margins.
     */
    private final int margin = Utilities.getMargin();

    /**
     * Fixed strip height, also used as the minimum width of each card, so a card is never narrower
     * than the strip is tall.
     */
    private final int height;
    
    /**
     * Horizontal budget in pixels that the cards and the "more" card must fit within; refresh()
     * shadows it with a local running total, so this.width is the budget.
     */
    private final int width; 
    
    public RecentItemButtons(int height, int width) {
        super(BoxLayout.x());
        this.height = height;
        this.width = width;
        // The strip is filled at construction; later changes to the order only show after
        // refresh() is called again.
        refresh();
    }

    /**
     * Clears and rebuilds every child from the current checked-out order; an empty order leaves
     * the strip empty.
     */
    public void refresh() {
        
        removeAll();

        Order order = FormManager.getCheckedOutOrder();
        // Copied so that items can be removed below without changing the order's own list.
        ArrayList<Selection> selections = new ArrayList<>(order.getSelections());
        if (!selections.isEmpty()) {

            int width = 0;
            int fontSize = Configuration.getKioskYourOrderButtonsFontSize();
            Font font = Utilities.font(fontSize, "MainBold");
            Font smallFont = Utilities.font(fontSize * 0.8f, "MainBold");

            ArrayList<Component> cmps = new ArrayList<>();
            
            // Remove selections with no item.
            ArrayList<Selection> noItem = new ArrayList<>();
            for (Selection selection : selections) {
                if (selection.getItem() == null) {
                    noItem.add(selection);
                }
            }
            for (Selection selection : noItem) {
                selections.remove(selection);
            }
            
            for (int i = 0; i < selections.size(); i++) {
                Selection selection = selections.get(i);

                Image image = null;
                try {
                    // Each card costs a blocking request; any failure is logged and the card falls
                    // back to the plain white style.
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force");
                    Mappable mappable = response.getMappable();
                    if(mappable instanceof Item) {
                        Item item = (Item)mappable ;
                        if (item.getIconUrl() != null) {
                            image = Utilities.getImage(item.getIconUrl());
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }

                Container removeEdit = new Container(BoxLayout.xCenter());
                Container buttonContainer = new Container(new LayeredLayout());
                SpanLabel label = new SpanLabel();
                Button button = new PlainButton();
                // Layered container whose preferred width is raised to the strip height, keeping
                // narrow names from making a sliver of a card.
                Container itemButton = new Container(new LayeredLayout() ) {
                    protected Dimension calcPreferredSize() {
                        Dimension dim = super.calcPreferredSize();
                        if (dim.getWidth() < height)
                            dim.setWidth(height); 
                        return dim;
                    }
                };

                // Quantity is shown only above one, e.g. "Fries x 3"; a single item shows just its
                // name.
                label.setText(selection.getQuantity() > 1 ? selection.getName() + " x " + selection.getQuantity() : selection.getName());
                label.getTextAllStyles().setFgColor(0x0c0d34);
                label.getTextAllStyles().setFont(font);
                label.getTextAllStyles().setAlignment(Component.CENTER);
                label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                label.getAllStyles().setPadding(margin, margin, margin, margin);
                label.getAllStyles().setBorder(RoundRectBorder.create().bottomOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));

                button.addActionListener(ev -> {
                    editSelection(selection);
                });

                itemButton.getAllStyles().setBgTransparency(255);
                // Top padding of one text line leaves room under the remove/edit buttons that
                // overlap the card's top edge.
                itemButton.getAllStyles().setPadding(font.getHeight(), 0,0,0);
                itemButton.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));

                // The button row is layered over the card, centred, so it sits on top of the card
                // rather than beside it.
                buttonContainer.addAll(itemButton, FlowLayout.encloseCenter(removeEdit));

                if (image != null) {
                    itemButton.getAllStyles().setBgImage(image);
                    itemButton.getAllStyles().setBackgroundType((byte) 33);
                    label.getAllStyles().setBgColor(0xffffff);
                    // A partly transparent white label keeps the name readable over the icon
                    // image.
                    label.getAllStyles().setBgTransparency(200);
                    itemButton.add(BoxLayout.encloseYBottom(label));
                } else {
                    itemButton.getAllStyles().setBgColor(0xffffff);
                    itemButton.getPressedStyle().setBgColor(Utilities.manipulateColor(0xffffff, 0.7F));
                    button.getPressedStyle().setBgColor(Utilities.manipulateColor(0xffffff, 0.7F));
                    
                    itemButton.add(BoxLayout.encloseYBottom(label));
                }
                // Making the invisible button the lead component turns a tap anywhere on the card
                // into editSelection().
                itemButton.setLeadComponent(button);

                SelnotoButton edit = new SelnotoButton.Builder().
                        setBgColor(0x275278).
                        setFontColor(0xffffff).
                        setIcon("edit").
                        setFont(smallFont).
                        setMargin(0, 0, margin, margin * 2).
                        addActionListener(ev -> editSelection(selection)).
                        build();

                SelnotoButton remove = new SelnotoButton.Builder().
                        setBgColor(0x50b9de).
                        setFontColor(0xffffff).
                        setIcon("cancel").
                        setFont(smallFont).
                        setMargin(0, 0, margin * 2, margin).
                        addActionListener(ev -> removeSelection(selection.getRemoteId())).
                        build();

                if (i > 0) {
                    buttonContainer.getAllStyles().setMarginLeft(margin * 2);
                }

                // Pushing the card down by half the remove button's height makes the buttons
                // straddle the card's top border.
                itemButton.getAllStyles().setMarginTop(remove.getPreferredH()/2);
                removeEdit.addAll(remove, edit);

                // The first card that does not fit ends the loop, so cmps holds a prefix of
                // selections; later, smaller cards are not tried.
                if (width + buttonContainer.getPreferredW() > this.width) {
                    Log.p("DONE");
                    break;
                }
                    
                cmps.add(buttonContainer);
                // The running total counts each card plus a margin * 2 gap, matching the left
                // margin set on every card after the first.
                width += margin * 2 + buttonContainer.getPreferredW();
            }

            // Reached only when some selections got no card; then room must be made for the "more"
            // card.
            if (cmps.size() != selections.size()) {
                
                MoreButton moreButton = new MoreButton(new LayeredLayout());
                SpanLabel label = new SpanLabel();
                RoundRectBorder border = RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).stroke(margin/4, false).strokeColor(0x0c0d34);
                Button button = new PlainButton();
                Font moreFont = Utilities.font(fontSize, "MainRegular");
                // Width of the widest word in the label measured with a three-digit count, plus
                // one line height of slack, so the reserved width does not depend on the real
                // count.
                int moreMinW = getLongestWordLength(getMoreSelectionsStr(999), moreFont) + moreFont.getHeight();
                Container itemButton = new Container(new BorderLayout());
        
                border.setThickness(3);
                // Tapping the "more" card opens the review screen, where every selection is
                // listed.
                button.addActionListener(ev -> {
                    FormManager.show(new ReviewScreen(false));
                });

                itemButton.getAllStyles().setBgTransparency(255);
                itemButton.getAllStyles().setPadding(moreFont.getHeight()/2, moreFont.getHeight()/2,0,0);
                itemButton.getAllStyles().setBorder(border);

                moreButton.add(itemButton);
                    
                itemButton.getAllStyles().setBgColor(0x86869a);
                itemButton.getPressedStyle().setBgColor(Utilities.manipulateColor(0xffffff, 0.7F));
                button.getPressedStyle().setBgColor(Utilities.manipulateColor(0xffffff, 0.7F));

                label.getTextAllStyles().setFgColor(0xffffff);
                label.getTextAllStyles().setFont(moreFont);
                label.getTextAllStyles().setAlignment(Component.CENTER);
                label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                
                itemButton.add(BorderLayout.CENTER, label);
                itemButton.setLeadComponent(button);

                moreButton.getAllStyles().setMargin(smallFont.getHeight() * 1.20f, 0, margin * 2, 0);

                width = 0;
                
                // All but the last two fitted cards are always kept; the last two are placed below
                // only if the "more" card still fits after them.
                for (int i = 0; i < cmps.size() - 2; i++) {
                    Component cmp = cmps.get(i);
                    add(cmp);
                    width += margin * 2 + cmp.getPreferredW();
                }

                if (cmps.size() > 1) {
                    Component secondLast = cmps.get(cmps.size() - 2);
                    Component last = cmps.get(cmps.size() - 1);
                    
                    // Three cases, e.g. 6 selections with 4 fitted: if card 3 plus "more"
                    // overflows, drop cards 3 and 4 and show "and 4 more" (6 - 4 + 2); if card 4
                    // also overflows, keep card 3 and show "and 3 more"; otherwise keep both and
                    // show "and 2 more".
                    if (width + secondLast.getPreferredW() + margin * 2 + moreMinW > this.width) {
                        label.setText(getMoreSelectionsStr(selections.size() - cmps.size() + 2));
                        // Stretches the "more" card over whatever width is left after the cards
                        // added so far.
                        moreButton.setW(this.width - getPreferredW() - margin * 2);
                        add(moreButton);
                    } else if (width + secondLast.getPreferredW() + margin * 2 + last.getPreferredW() + margin * 2  + moreMinW > this.width) {
                        label.setText(getMoreSelectionsStr(selections.size() - cmps.size() + 1));
                        add(secondLast);
                        moreButton.setW(this.width - getPreferredW() - margin * 2);
                        add(moreButton);
                    } else {
                        label.setText(getMoreSelectionsStr(selections.size() - cmps.size()));
                        addAll(secondLast, last);
                        moreButton.setW(this.width - getPreferredW() - margin * 2);
                        add(moreButton);
                    }
                } else if (cmps.size() == 1) {
                    Component last = cmps.get(0);
                
                    if (width + last.getPreferredW() + margin * 2 + moreMinW > this.width) {
                        label.setText(getMoreSelectionsStr(selections.size() - cmps.size()  + 1));
                        add(moreButton);
                    } else {                    
                        label.setText(getMoreSelectionsStr(selections.size() - cmps.size()));
                        addAll(last, moreButton);
                    }
                }

            } else{ 
                for (Component cmp : cmps) {
                    add(cmp);
                }
            }
        }
    }
    
    /**
     * Singular wording for exactly one, e.g. 1 gives "and 1 more selection" and 3 gives "and 3
     * more selections".
     */
    private String getMoreSelectionsStr(int num) {
        String str = null;
        if (num == 1) {
            str = "and 1 more selection";
        } else {
            str = "and " + num + " more selections";
        }
        return str;
    }
    
    /**
     * Fetches the item again instead of caching it from refresh(); if the response is not an Item,
     * or the request fails, nothing is shown.
     */
    private void editSelection(Selection selection) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force");
            Mappable mappable = response.getMappable();
            if (mappable instanceof Item) {
                Item item = (Item)mappable ;
                FormManager.show(new SelectionScreen(selection, item, true));
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Sends a blocking DELETE for the order with the selection id in the body; if the reply is a
     * SelectionMenu carrying an order, that order replaces the one in FormManager, and errors are
     * only logged.
     */
    private void removeSelection(String selectionRemoteId) {
        String url = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() ;
        UIRequestEventMessage request =  new UIRequestEventMessage("DELETE", url) ;
        request.setMappable(getPayload(selectionRemoteId));
        try {                    
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            Mappable mappable = response.getMappable();
            if (mappable instanceof SelectionMenu) {
                SelectionMenu selectionMenu = (SelectionMenu)mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Body of the form {"selections": [id]}, a list holding the one id to delete.
     */
    private Mappable getPayload(String selectionRemoteId) {
        HashMap map = new HashMap<String, Object>();
        MappableMap mappablemMap = new MappableMap(map);
        ArrayList<String> selections = new ArrayList<String>();
        selections.add(selectionRemoteId);
        map.put("selections", selections);
        return mappablemMap;
    }
    
    /**
     * Pins the strip to the constructor height whatever its content, so an empty strip still takes
     * up its row.
     */
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        dim.setHeight(height);
        return dim;
    }   

    /**
     * Container whose preferred width can be forced through setW(); until then it keeps its
     * natural width.
     */
    private class MoreButton extends Container {

        /**
         * Null means no override, so calcPreferredSize keeps the layout's width.
         */
        private Integer width;

        public MoreButton(Layout layout) {
            super(layout);
        }

        private void setW(int width) {
            this.width = width;
        }
        
        protected Dimension calcPreferredSize() {
            Dimension dim = super.calcPreferredSize();
            if (width != null)
                dim.setWidth(width);
            return dim;
        }     
    }
    
    /**
     * Splits on spaces and returns the widest word in pixels, the narrowest width at which the
     * wrapping label can still show every word unbroken.
     */
    private int getLongestWordLength(String s, Font font) {
        int size = 0;
        ArrayList<String> words = StringUtils.split(s, " ");
        for (String word : words) {
            int w = font.stringWidth(word);
            if (w > size) {
                size = w;
            }
        }
        return size;
    }    
  
}
