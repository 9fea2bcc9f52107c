/*
 * Builds the kiosk screen for choosing or editing one menu item in the checked-out order. It shows
 * a working copy of the given Selection with quantity buttons, an item card, an optional image and
 * description, button groups for preparations, sides and combo items, and a special-instructions
 * field. layout() and createPreparationsAndSides() register each button group in
 * preparationButtonGroups or itemButtonGroups under path keys such as "1-<itemId>", and chosen
 * sides and combo items sit in selectionMap under path-plus-position keys. Group listeners go
 * through changeSelectedItems() and updateAddToOrder(), which dims the add area while a required
 * preparation group, combo count or side count is unmet. saveSelection() rebuilds the Selection
 * tree from those maps with fillSelection(), posts it, and then shows the service's prompts or
 * returns to the menu or review screen; the keys written in layout() and read in fillSelection()
 * must use the same numbering.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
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
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionScreen extends Container {
    
    /**
     * Base spacing unit; most paddings and margins below are multiples of it, and center's
     * horizontal padding, also built from it, is taken off the display width in layout().
     */
    private final int margin = Utilities.getMargin();
    /**
     * Scrolling body column: optional description, then prepsAndIngrBox, then the
     * special-instructions label and field.
     */
    private final Container center = new Container(BoxLayout.y());
    /**
     * Receives every preparation, side and combo ButtonGroup in the order layout() creates them.
     */
    private final Container prepsAndIngrBox = new Container(BoxLayout.y());

    /**
     * Read-only field showing the comment; tapping it opens the keyboard dialog, and
     * saveSelection() stores its text, or null when empty, as the selection's comment.
     */
    private final TextArea specialInstructions = new TextArea();

    /**
     * Preparation groups per item, keyed by path id plus "-" plus item id, e.g. "1-<id>" for the
     * main item or "12-<id>" for its second bundled item; items without groups get no entry.
     */
    private final HashMap<String, ArrayList<ButtonGroup>> preparationButtonGroups = new HashMap<>();
    /**
     * Side or combo groups, keyed like preparationButtonGroups; a side entry holds exactly one
     * group, while the main item's combo entry holds one group for each combo group that has items
     * and a positive item count.
     */
    private final HashMap<String, ArrayList<ButtonGroup>> itemButtonGroups = new HashMap<>();
    /**
     * Sub-selections chosen through side and combo buttons, keyed by path id, 1-based position and
     * item id, e.g. "13-<id>"; fillSelection() reads these keys back and getSideCount() sums the
     * entries without a ref id.
     */
    private final HashMap<String, Selection> selectionMap = new HashMap<String, Selection>();
    
    private final Font titleFont = Utilities.font(Configuration.getKioskSelectionScreenCategoryFontSize(), "MainBold");
    /**
     * Add-to-order or save area; a PlainButton set as its lead component makes the whole container
     * clickable, and updateAddToOrder() changes its opacity to show whether the choice is
     * complete.
     */
    private final Container addToOrder = new Container(new BorderLayout());

    /**
     * Shows "x" followed by the current quantity; incrementQuantity() and decrementQuantity()
     * rewrite it.
     */
    private final Label quantityLabel;

    /**
     * Working copy that this screen edits and posts; assigned at the end of the constructor.
     */
    private final Selection selection;
    /**
     * True when the selection had no remote id on entry; when false, a successful save also
     * deletes the entry with the old remote id from the order.
     */
    private final boolean isNew;
    /**
     * Chooses the screen back() shows: the menu screen when true, otherwise the review screen.
     */
    private final boolean menuScreen;

    /**
     * Quantity buttons; their enabled state keeps the quantity between 1 and the lower of the
     * item's available count and Utilities.getMaxQuantity().
     */
    private final SelnotoButton plus = new SelnotoButton.Builder().setBgColor(789812).setFontColor(16777215).setIcon("plus").setMargin(0, 0, 0, margin).addActionListener(ev -> incrementQuantity()).build();
    private final SelnotoButton minus = new SelnotoButton.Builder().setBgColor(789812).setFontColor(16777215).setIcon("minus").setMargin(0, 0, margin, margin).addActionListener(ev -> decrementQuantity()).build();
    
    
    /**
     * Not final because the constructor may swap the passed item for one fetched from the service.
     */
    private Item item;
    
    public SelectionScreen(Selection s, Item item, boolean menuScreen) {
        super(new BorderLayout());
        
        // Changes are made to a new Selection read back from s's written form instead of to s
        // itself; if the copy throws, the error is only logged and construction continues with
        // whatever was read.
        Selection selection = new Selection();
        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        try {
            selection.read(factory, s.write(factory, false));
        } catch (Exception e) {
            Log.e(e);
        }
        
        Container container = new SelnotoScrollable();
        Container north = new Container(new LayeredLayout());
        Container south = new Container(new BorderLayout());
        Container southBox = new Container(new BorderLayout(2));
        Container centerTop = new Container(new SplitLayout(50, margin * 4));
        Container minusPlus = new Container(BoxLayout.x());
        Container quantityBox = new Container(BoxLayout.x());
        Container itemInfo = new Container(BoxLayout.yCenter());
        SpanLabel itemName = new SpanLabel(selection.getName());
        Label price = new Label(Utilities.formatCurrency(selection.getCharge()));
        Label specialInstructionsLabel = new Label(ResourceBundle.getInstance().getString("SPECIAL_INSTRUCTIONS"));
        
        Label addToOrderLabel = new Label();
        
        Font buttonFont = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
        Font quantityFont = Utilities.font(Configuration.getKioskSelectionScreenQuantityFontSize(), "MainBold");
        
        Button button = new PlainButton();
        // The icon comes from the item as passed in, before the refetch further down can replace
        // it.
        Image image = Utilities.getImage(item.getIconUrl());
         
        SelnotoButton startOver = new SelnotoButton.Builder().setBgColor(16777215).setFontColor(789812).
                setText(ResourceBundle.getInstance().getString("START_OVER").toUpperCase()).setIcon("refresh").setMargin(0,0,0, 0).
                setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold")).addActionListener(ev -> startOver()).
                setMinHeight(Math.round(Utilities.getMinSide()* 0.1f)).build();
         
        SelnotoButton cancel = new SelnotoButton.Builder().setFontColor(789812).setBgColor(14079708).
                    setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase()).setMargin(0, 0, 0, margin).addActionListener(ev -> back(false)).
                    setFont(buttonFont).setMinWidth(Math.round(Utilities.getMinSide() * 0.25f)).setMinHeight(Math.round(Utilities.getMinSide() * 0.10f)).build();
         
         quantityLabel = new Label("x" + selection.getQuantity()){
            @Override
            protected Dimension calcPreferredSize(){
                Dimension dim = super.calcPreferredSize();
                // Preferred size ignores the current text: the width is the quantity font's width
                // of "x999" and the height equals it, so the box does not change size as the count
                // changes.
                dim.setWidth(quantityFont.stringWidth("x999"));
                dim.setHeight(dim.getWidth());
                return dim;
            }
        };
        
        // Codename One setPadding and setMargin take top, bottom, left and right; south gets two
        // margins of pixel padding on every side.
        south.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        south.getAllStyles().setBgColor(789812);
        south.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // center gets no top padding here; when there is no description, four margins of top
        // padding are added further down.
        center.getAllStyles().setPadding(0, margin * 4, margin * 4, margin * 4);
        center.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        // The left and right margins are each 5% of the display width.
        centerTop.getAllStyles().setMargin(margin, margin * 4, Display.getInstance().getDisplayWidth() * 0.05f, Display.getInstance().getDisplayWidth() * 0.05f);
        
        quantityLabel.getAllStyles().setFont(quantityFont);
        quantityLabel.getAllStyles().setFgColor(789812);
        quantityLabel.getAllStyles().setMarginLeft(margin * 2);
        quantityLabel.getAllStyles().setAlignment(Component.CENTER);
        quantityLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        quantityBox.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        quantityBox.getAllStyles().setBgColor(16777215);
        quantityBox.getAllStyles().setBgTransparency(200);
        quantityBox.getAllStyles().setPadding(margin/2,margin/2,margin/2,margin/2);
        itemName.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskItemNameFontSize(), "MainBold"));
        itemName.getTextAllStyles().setFgColor(789812);
        price.getAllStyles().setFont(Utilities.font(Configuration.getKioskItemPriceFontSize(), "MainBold"));
        price.getAllStyles().setFgColor(789812);
        price.getAllStyles().setMarginTop(margin/2);
        
        itemInfo.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        itemInfo.getAllStyles().setBgColor(16777215);
        itemInfo.getAllStyles().setBgTransparency(200);
        itemInfo.getAllStyles().setPadding(margin, margin, margin, margin);
        
        specialInstructionsLabel.getAllStyles().setFont(titleFont);
        specialInstructionsLabel.getAllStyles().setFgColor(789812);
        
        specialInstructions.getAllStyles().setFont(Utilities.font(Configuration.getKioskSpecialInstructionsFontSize()));
        specialInstructions.getAllStyles().setFgColor(789812);
        specialInstructions.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        specialInstructions.getAllStyles().setBorder(Border.createLineBorder(1, 8816282));
        
        addToOrder.getAllStyles().setBgColor(5290462);
        addToOrder.getPressedStyle().setBgColor(Utilities.manipulateColor(5290462, 0.7f));
        addToOrder.getAllStyles().setBgTransparency(255);
        // Vertical padding is half the button font height and horizontal padding one full font
        // height, so the area grows with the configured font size.
        addToOrder.getAllStyles().setPadding(buttonFont.getHeight()/2, buttonFont.getHeight()/2, buttonFont.getHeight(), buttonFont.getHeight());
        addToOrder.getAllStyles().setMarginLeft(margin);
        addToOrder.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        
        addToOrderLabel.getAllStyles().setFgColor(16777215);
        addToOrderLabel.getAllStyles().setFont(buttonFont);
        addToOrderLabel.getAllStyles().setAlignment(Component.CENTER);
        
        // A selection without a remote id has not been sent to the order yet; the same test sets
        // isNew below and decides whether saving deletes the old copy once the new one is added.
        if (selection.getRemoteId() == null) {
            addToOrderLabel.setText(ResourceBundle.getInstance().getString("ADD_TO_ORDER").toUpperCase());
        } else {
            addToOrderLabel.setText(ResourceBundle.getInstance().getString("SAVE").toUpperCase());
        }
        
        // Cancel and the add or save area are given the same size so they match in the footer.
        setSameSize(cancel, addToOrder);

        // Initial button states follow the copied quantity: minus is off at the lower bound 1, and
        // plus is off at the maximum quantity.
        if (selection.getQuantity() == 1) {
            minus.setEnabled(false);
        } else if (selection.getQuantity() == Utilities.getMaxQuantity()) {
            plus.setEnabled(false);
        }
        
        // A known availability also caps the quantity; with 3 available and a quantity of 3, plus
        // starts disabled.
        if (item.getAvailable() != null && selection.getQuantity() == item.getAvailable()) {
            plus.setEnabled(false);
        }
        
        minusPlus.addAll(minus, plus);
        quantityBox.addAll(FlowLayout.encloseMiddle(minusPlus), FlowLayout.encloseMiddle(quantityLabel));
        centerTop.addAll(FlowLayout.encloseMiddle(quantityBox), FlowLayout.encloseCenterMiddle(itemInfo));
        // The field shows three rows and cannot be edited in place; releasing the pointer on it
        // calls specialInstructions(), which edits the text through the keyboard dialog.
        specialInstructions.setRows(3);
        specialInstructions.setGrowByContent(false);
        specialInstructions.setEditable(false);
        specialInstructions.addPointerReleasedListener(ev -> specialInstructions());
        specialInstructions.getAllStyles().setMargin(0, 0, 0, 0);
        
        container.addAll(north, center);
        
        button.addActionListener(ev -> saveSelection());
        // The lead component forwards presses anywhere on addToOrder to saveSelection().
        addToOrder.setLeadComponent(button);
        addToOrder.add(BorderLayout.CENTER, addToOrderLabel);
        
        south.add(BorderLayout.CENTER, southBox);
        southBox.add(BorderLayout.WEST, startOver);
        southBox.add(BorderLayout.EAST, BoxLayout.encloseXCenter(cancel, addToOrder));
        
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, south);
        
        //If this is a selection the user is editing, fill in the current order selection
        if (selection.getComment() != null) {
            specialInstructions.setText(selection.getComment());
        }
        
        // An item without a menu reference is reloaded from "/ui/item/<id>/force"; if the call
        // throws or returns something other than an Item, the passed item is kept and the error is
        // only logged.
        if (item.getMenu() == null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId() + "/force");
                Mappable mappable = response.getMappable();
                if (mappable instanceof Item) {
                    item = (Item)mappable;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        boolean smallImage = false;
        
        if (image != null) {
            int displayW = Display.getInstance().getDisplayWidth();
            // Ratio of display width to image width; a 1080-pixel display and an 800-pixel image
            // give 1.35.
            float scale = (float)displayW / (float)image.getWidth();

            Log.p(item.getName() + " scale : " + scale);
            // An image wider than half the display becomes a full-width banner a quarter of the
            // display height tall in the header. A narrower one, such as 400 pixels on 1080 (scale
            // 2.7), is shown at its own size inside the item card and sets smallImage.
            if (scale < 2) {
                Dimension imageSize = new Dimension(displayW, Math.round(Utilities.getDisplayHeight(false) * 0.25f));
                Container imageBox = new Container(){
                    @Override
                    protected Dimension calcPreferredSize() {
                        return imageSize;
                    }
                };
                imageBox.getAllStyles().setBgImage(image);
                imageBox.getAllStyles().setBackgroundType((byte) 33);
                north.add(BoxLayout.encloseY(imageBox));
            } else {
                Dimension imageSize = new Dimension(image.getWidth(), image.getHeight());
                Container imageBox = new Container(){
                    @Override
                    protected Dimension calcPreferredSize() {
                        return imageSize;
                    }
                };
                imageBox.getAllStyles().setBgImage(image);
                imageBox.getAllStyles().setBackgroundType((byte) 33);
                imageBox.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
                itemInfo.add(BoxLayout.encloseXCenter(imageBox));
                smallImage = true;
            }
        }
        
        // With a small image and no description, the name and price are centred under the image;
        // otherwise they are left-aligned.
        if (smallImage && (item.getDescription() == null || item.getDescription().isEmpty())) {
            itemInfo.add(BoxLayout.encloseXCenter(itemName));
        } else {
            itemInfo.add(BoxLayout.encloseX(itemName));
        }
        
        if (smallImage && (item.getDescription() == null || item.getDescription().isEmpty())) {
            itemInfo.add(BoxLayout.encloseXCenter(price));
        } else {
            itemInfo.add(BoxLayout.encloseX(price));
        }
        
        // An empty description counts the same as null: nothing is added and center gets extra top
        // padding instead.
        if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            TextArea description = new TextArea();
            description.setEditable(false);
            description.setFocusable(false);
            description.setUIID("Label");
            description.getAllStyles().setFont(Utilities.font(Configuration.getKioskItemDescFontSize(), "MainLight"));
            description.getAllStyles().setFgColor(789812);
            description.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);
            description.setText(item.getDescription());
            center.add(description);
        } else {
            //nothing to display so add some space between prep groups and ingredients
            center.getAllStyles().setPaddingTop(margin * 4);
        }
        north.add(centerTop);

        // prepsAndIngrBox is added while still empty; layout() fills it below.
        center.addAll(prepsAndIngrBox, specialInstructionsLabel, specialInstructions);
        //selection needs a reference to Item.menu
        selection.setMenu(item.getMenu());
        
        
        // Every selection and direct sub-selection has a list, possibly empty, before layout()
        // reads them.
        if (selection.getSelections() == null) {
            selection.setSelections(new ArrayList<Selection>());
        } else {
            for (Selection subSelection : selection.getSelections()) {
                if (subSelection.getSelections() == null) {
                    subSelection.setSelections(new ArrayList<Selection>());
                }
            }
        }
        // The fields are set only here, after the copy and any refetch, because layout() and
        // updateAddToOrder() below read this.selection and this.item.
        this.selection = selection;
        this.item = item;
        isNew = selection.getRemoteId() == null;
        this.menuScreen = menuScreen;

        // layout() must run first because updateAddToOrder() checks the group maps and
        // selectionMap that layout() fills.
        layout();
        updateAddToOrder();
        // Opening the screen counts as kiosk activity and restarts the inactivity timeout.
        FormManager.getForm().resetKioskTimeout();

        // A final revalidate is queued with callSerially, so it runs in a later EDT cycle rather
        // than inside the constructor.
        Display.getInstance().invokeWithoutBlocking(() -> {
            Display.getInstance().callSerially(() -> {
                revalidate();
            });
        });
    }
    /**
     * Returns a required preparation group whose selected count is below its minimum, or null when
     * none is. The break leaves only the inner list, so with several unmet groups the one returned
     * comes from the list HashMap iteration visits last.
     */
    private PreparationGroup getUnsatisfiedPreparationGroup() {
        PreparationGroup unsatisfiedPreparationGroup = null;
        for (ArrayList<ButtonGroup> buttonGroups: preparationButtonGroups.values()) {
            for (ButtonGroup buttonGroup : buttonGroups) {
                PreparationGroup preparationGroup = buttonGroup.getPreparationGroup();
                // With a minimum of 1 and nothing selected, 1 > 0 marks the group unmet; a group
                // that is not required never counts, whatever its minimum.
                if (preparationGroup.isRequired() && 
                        preparationGroup.getMinAllowed() > buttonGroup.getSelected().size()) {
                    unsatisfiedPreparationGroup = buttonGroup.getPreparationGroup();
                    break;
                }
            }
        }
        return unsatisfiedPreparationGroup;
    }
    /**
     * Sums the quantities of selectionMap entries without a ref id. Combo picks made in
     * changeSelectedItems() carry their combo group's id, so two sides at quantity 1 plus one
     * combo pick give 2.
     */
    private int getSideCount() {
        int sideCount = 0;
        for (Selection s: selectionMap.values()) {
            if (s.getRefId() == null) {
                sideCount += s.getQuantity();
            }
        }
        return sideCount;
    }
    /**
     * Returns a combo group whose selected buttons' quantities do not add up to exactly its item
     * count, or null. Too many counts as unmet as well as too few: an item count of 2 with
     * quantities 1 and 2 totals 3 and fails. As in the preparation check, break ends only the
     * inner loop.
     */
    private ComboGroup getUnsatisfiedComboGroup() {
        ComboGroup unsatisfiedComboGroup = null;
        for (ArrayList<ButtonGroup> buttonGroups: itemButtonGroups.values()) {
            for (ButtonGroup buttonGroup : buttonGroups) {
                ComboGroup comboGroup = buttonGroup.getComboGroup();
                if (comboGroup != null) {
                    int itemCount = 0;
                    for (SelectableButton selectableButton: buttonGroup.getSelectedButtons()) {
                        itemCount += selectableButton.getQuantity();
                    }
                    if(comboGroup.getItemCount() != itemCount) {
                        unsatisfiedComboGroup = comboGroup;
                        break;
                    }
                }
            }
        }
        return unsatisfiedComboGroup;
    }
    /**
     * When every preparation, combo and side-count rule holds, the area is made fully opaque with
     * a darker pressed colour; otherwise it drops to opacity 100 and its pressed colour matches
     * the normal one, so a press shows no feedback. saveSelection() is still called on a press in
     * either state.
     */
    private void updateAddToOrder() {
        if ((getUnsatisfiedPreparationGroup() == null) && (getUnsatisfiedComboGroup() == null) &&
                (item.getSideCount() == null || getSideCount() >= item.getSideCount())) {
            addToOrder.getAllStyles().setOpacity(255);
            addToOrder.getAllStyles().setBgTransparency(255);
            addToOrder.getPressedStyle().setBgColor(Utilities.manipulateColor(5290462, 0.7f));
        } else {
            addToOrder.getAllStyles().setOpacity(100);
            addToOrder.getAllStyles().setBgTransparency(100);
            addToOrder.getPressedStyle().setBgColor(5290462);
        }
    } 
    
    /**
     * Opens the keyboard comment dialog with the current text and the configured character limit;
     * a null result leaves the field unchanged.
     */
    private void specialInstructions() {
        String title = ResourceBundle.getInstance().getString("SPECIAL_INSTRUCTIONS");

        String text = Keyboard.comment(title, specialInstructions.getText(), false, Configuration.getKioskCommentCharLimit(), false);
        if (text != null) {
            specialInstructions.setText(text);
        }
    }
    
    /**
     * Confirmation is asked only when the store parameter CANCEL_ORDER_CONFIRM parses as true; a
     * missing value parses as false and skips the dialog. The start screen is shown only if
     * FormManager.cancelOrder() returns true.
     */
    private void startOver() {
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"), ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
            if (FormManager.cancelOrder()) {
                FormManager.show(new StartScreen());
            }
        }
    }
    /**
     * Rebuilds s's preparation and sub-selection lists from the current button states, using the
     * same path ids as layout(). id is the path of item i ("1" for the main item); group keys are
     * id + "-" + itemId and selectionMap keys are id + position + "-" + itemId.
     */
    private void fillSelection(Selection s, Item i, String id) {
        ArrayList<ButtonGroup> pButtonGroups = preparationButtonGroups.get(id + "-" + i.getId());
        ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + i.getId());
        ArrayList<Selection> selections = new ArrayList<>();
        
        // Only items that have preparation groups get their preparation lists replaced; for other
        // items they stay as they were.
        if (pButtonGroups != null) {
            ArrayList<Long> preparationGroups = new ArrayList<>();
            ArrayList<Preparation> preparations = new ArrayList<>();
            for (ButtonGroup buttonGroup: pButtonGroups) {
                PreparationGroup preparationGroup = buttonGroup.getPreparationGroup();
                // Only ids of required groups with a minimum of zero go into the group list, while
                // every selected Preparation from every group goes into the preparations list.
                if (preparationGroup.isRequired() && preparationGroup.getMinAllowed() == 0) {
                    preparationGroups.add(preparationGroup.getId());
                }
                for (Mappable selected: buttonGroup.getSelected()) {
                    preparations.add((Preparation)selected);                
                }
            }
            s.setPreparationGroups(preparationGroups);
            s.setPreparations(preparations);
        }
        // num numbers i's children in the order layout() used: bundled items first, then every
        // button of each item group.
        int num = 1;
        // Bundled items (sub-items of an item without a side count) are not chosen on screen; each
        // gets a new quantity-1 selection, filled recursively under path id + num, e.g. "11" and
        // "12" under "1".
        if (i.getItems() != null && i.getSideCount() == null) {
            for (Item it: i.getItems()) {
                Selection newSelection = new Selection();
                newSelection.setName(it.getName());
                newSelection.setMenu(item.getMenu());
                newSelection.setItem(it.getId());
                newSelection.setQuantity(1);
                fillSelection(newSelection, it, id + num);
                selections.add(newSelection);
                num++;
            }
        } 
        if (iButtonGroups != null) {
            for (ButtonGroup buttonGroup: iButtonGroups) {
                // num advances for every button, chosen or not, so each key matches the position
                // used when the entry was stored; after two bundled items num is 3, so the first
                // combo button is looked up as "13-<id>".
                for (SelectableButton button: buttonGroup.getButtons()) {
                    if (buttonGroup.getSelectedButtons().contains(button)) {
                        Item selectedItem = (Item)button.getMappable();                    
                        String selectedItemId = id + num + "-" + selectedItem.getId();
                        Selection itemSelection = selectionMap.get(selectedItemId);
                        // A selected button with no selectionMap entry adds nothing.
                        if (itemSelection != null) {
                            selections.add(itemSelection);
                        }
                    }
                    num++;
                }
            }
        }
        s.setSelections(selections);
    }
    
    /**
     * Only the side count is checked locally before the post; other problems come back from the
     * service as prompt keys instead of an order.
     */
    private void saveSelection() {
        if (item.getSideCount() != null && getSideCount() < item.getSideCount()) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("NOT_ENOUGH_SIDES_MSG")).show();
        } else {
            fillSelection(selection, item, "1");
            // An empty field clears the comment rather than storing an empty string.
            if (!specialInstructions.getText().isEmpty()) {
                selection.setComment(specialInstructions.getText());
            } else {
                selection.setComment(null);
            }
            try {
                // The response is either a MappableMap of prompts or the updated Order; any other
                // type changes nothing and the screen stays open. Any exception, including one
                // from the checked-out order lookup, is logged and reported in a generic
                // notification.
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection", new Mappable[]{selection});
                Mappable mappable = response.getMappable();
                if (mappable instanceof MappableMap) {
                    MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map<String, Object> map = ((MappableMap) mappable).getMap();
                    String prompts = "";
                    // The returned selection is built and its name logged; nothing else here reads
                    // it.
                    if (map.get("selection") != null) {
                        Selection selection = factory.create(Selection.class, (Map)map.get("selection"));
                        selection.getAuthRequestStatus();
                        Log.p(selection.getName());
                    }
                    // Each prompt key shows its own notification; combo and preparation prompts
                    // name the group, and any other key starting with "promptFor" is reported as
                    // an item set-up problem.
                    for (String key : map.keySet()) {
                        if (key.equals("promptForComboGroup")) {
                            ComboGroup comboGroup = factory.create(ComboGroup.class, (Map)map.get(key));
                            String[] params = {comboGroup.getName()};
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("NOT_ENOUGH_SELECTED_MSG", params)).show();
                        } else if (key.equals("promptForPreparationGroup")) {
                            PreparationGroup preparationGroup = factory.create(PreparationGroup.class, (Map)map.get(key));
                            String[] params = {preparationGroup.getName()};
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("NOT_ENOUGH_SELECTED_MSG", params)).show();
                        } else if (key.startsWith("promptFor")) {
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), "Item set up incorrectly: " + key + " not allowed on kiosk menu items.").show();
                        }
                    }
                } else if (mappable instanceof Order) {
                    FormManager.setOrder((Order)mappable);
                    // When editing, the old copy is deleted only once the edited one is in the
                    // order; a failed delete is only logged.
                    if (!isNew) {
                        //if we are editing the selection, it has already been added to the order. Remove the old one using the remoteId,
                        //now that it was added again.
                        HashMap map = new HashMap();
                        MappableMap mappableMap = new MappableMap(map);
                        ArrayList<String> selections = new ArrayList<String>();
                        // This is the field, not the local Selection above; fillSelection() does
                        // not change its remote id, so this is still the id the screen opened
                        // with.
                        selections.add(selection.getRemoteId());

                        map.put("selections", selections);
                        try {
                            response = FormManager.WSSERVICE.deleteRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId(), mappableMap);
                            mappable = response.getMappable();
                            if (mappable instanceof Order) {
                                FormManager.setOrder((Order)mappable);
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    // Only this path leaves the screen; a prompt map keeps the user here to
                    // correct the choice.
                    back(true);
                }

            } catch (Exception e) {
                Log.e(e);
                new Notification(ResourceBundle.getInstance().getString("ERROR"), "The item could not be added to the order.").show();
            }                
        }
    }
    /**
     * Sizes one button grid shared by all groups from the widest label, then creates the groups.
     * For a bundle (sub-items without a side count) or an item with combo groups, there is one set
     * per bundled item and one group per combo group; otherwise the main item's own preparations
     * and sides are built.
     */
    private void layout() {
        Font requiredFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainBold");
        // Optional groups use the required font size, in the regular face instead of bold.
        Font optionalFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainRegular");
        Font buttonFont = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
        Font descriptionFont = Utilities.font(Configuration.getKioskSelectionScreenSelDescFontSize(), "MainBold");

        // The width available to the grid is the display width minus center's horizontal margins
        // and padding.
        int sides = center.getStyle().getHorizontalMargins() + center.getStyle().getHorizontalPadding();
        int totalWidth =  Display.getInstance().getDisplayWidth() - sides;
        // Twelve W's plus one font height; dividing the widest label by it gives the number of
        // text lines a button needs.
        int minWidth = buttonFont.stringWidth("WWWWWWWWWWWW") + buttonFont.getHeight();
        int maxWidth = 0;
        
        if ((item.getSideCount() == null && item.getItems() != null && !item.getItems().isEmpty()) || 
                (item.getComboGroups() != null && !item.getComboGroups().isEmpty())) {

            if (item.getItems() != null && !item.getItems().isEmpty()) {
                for (Item i: item.getItems()) {
                    maxWidth = getMaxWidth(i, buttonFont, maxWidth, true);
                }
            }
            if (item.getComboGroups() != null && !item.getComboGroups().isEmpty()) {
                for (ComboGroup comboGroup: item.getComboGroups()) {
                    for (Item i: comboGroup.getItems()) {
                        // Combo labels take the name, any non-zero price, " - WW" and six font
                        // heights, the same allowance getMaxWidth() uses for sides; the combo
                        // items' own preparations are not measured.
                        maxWidth = Math.max(maxWidth, buttonFont.stringWidth((i.getPrice() != 0L ? 
                                i.getName() + " (" + Utilities.formatCurrency(i.getPrice())+ ")" : i.getName()) +  " - WW")+ buttonFont.getHeight() * 6);
                        maxWidth = getMaxWidth(i, buttonFont, maxWidth, false);
                    }
                }
            }
        } else {
            maxWidth = getMaxWidth(item, buttonFont, maxWidth, true);
        }
        // At least two columns. With totalWidth 1000, maxWidth 300 and margin 10 there are
        // floor(1000 / 320) = 3 columns, each (1000 - 40) / 3 = 320 wide.
        int cols = Math.max(2, (int)Math.floor(((double)totalWidth)/((double)maxWidth + (double)margin * 2)));
        // With minWidth 250, a 300-wide label needs ceil(1.2) = 2 lines, so buttons are three font
        // heights tall.
        int lines = (int)Math.ceil(maxWidth/(float)minWidth);
        int width = (int)((float)(totalWidth - margin * 2 * (cols-1))/(float)cols); 
        int height = (lines +1) *buttonFont.getHeight(); //one extra line below the text
       
        // The main item's path is "1"; bundled items get "11", "12", and so on, and combo buttons
        // continue the same counter.
        String id = "1";
        if ((item.getSideCount() == null && item.getItems() != null && !item.getItems().isEmpty()) || 
                (item.getComboGroups() != null && !item.getComboGroups().isEmpty())) {
            int num = 1;
                    
            if (item.getItems() != null && !item.getItems().isEmpty()) {
                for (Item i: item.getItems()) {
                    Selection s = null;
                    // Finds the existing sub-selection for this bundled item by item id; s stays
                    // null when there is none.
                    if (selection.getSelections() != null) {
                        for (Selection select: selection.getSelections()) {
                            if (select.getItem() == i.getId()) {
                                s = select;
                                break;
                            }
                        }                
                    }
                    createPreparationsAndSides(i, requiredFont, optionalFont, descriptionFont, cols, width, height, buttonFont, prepsAndIngrBox, s, id + num);
                    num++;
                }
            }
            
            if (item.getComboGroups() != null && !item.getComboGroups().isEmpty()) {

                ArrayList<ButtonGroup> comboButtonGroups = new ArrayList<>();

                for (ComboGroup comboGroup: item.getComboGroups()) {
                    if (comboGroup.getItemCount() > 0 && comboGroup.getItems() != null && !comboGroup.getItems().isEmpty()) {
                        // n fixes this group's first position for its listener, since num keeps
                        // changing in the loop.
                        int n = num;
                         ButtonGroup.Listener listener = (selected, index, item, quantity, prevItem) -> {
                            changeSelectedItems(new ArrayList<Item>(comboGroup.getItems()), id, n, (Item)item, comboGroup, quantity, this.item, (Item)prevItem, descriptionFont);
                        };
                        ButtonGroup comboButtonGroup = new ButtonGroup(comboGroup, item, buttonFont, titleFont, cols, width, height, requiredFont);
                        comboButtonGroup.getAllStyles().setMarginBottom(margin * 3);
                        comboButtonGroups.add(comboButtonGroup);
                        prepsAndIngrBox.add(comboButtonGroup);
                        // Restores earlier combo picks: buttons are selected from the saved list,
                        // and each saved selection whose ref id equals this group's id is put in
                        // selectionMap at position num + j, with its description shown on the
                        // button.
                        if (selection != null && selection.getSelections() != null) {
                           comboButtonGroup.selectSelectionList(selection.getSelections());
                            for (int j = 0; j < comboGroup.getItems().size(); j++) {
                                Item i = comboGroup.getItems().get(j);
                                for (Selection s: selection.getSelections()) {
                                    if (s.getItem() == i.getId() && s.getRefId() !=null && s.getRefId() == comboGroup.getId()) {
                                        selectionMap.put(id + (num+j) + "-" + i.getId() , s);
                                        SelectableButton button = comboButtonGroup.getButton(i.getId());
                                        button.setDescription(new SelectionDescription(s, descriptionFont, 16777215));
                                        revalidate();
                                        break;
                                    }
                                }                 
                            }
                        }
                        // The listener is attached only after the restored picks are registered.
                        comboButtonGroup.setListener(listener);
                    }
                    num += comboGroup.getItems().size(); // add the size of the comboGroup to the identifiers.
                }     
                // All combo groups of the main item share one entry, "1-<itemId>", which
                // getItemButtonGroup() splits by position.
                itemButtonGroups.put(id + "-" +item.getId(), comboButtonGroups);
            }
        } else {           
            // Item without bundled items or combos: its own preparations and sides use path "1"
            // and the full selection for restoring.
            createPreparationsAndSides(item, requiredFont, optionalFont, descriptionFont, cols, width, height, buttonFont, prepsAndIngrBox, selection, "1");
        }
    }
    /**
     * Called by side and combo listeners when a button changes. items is the group's item list and
     * num the position of its first entry, so walking them in order gives each item the key
     * layout() used. A positive quantity on a new item creates its selection directly or through
     * ItemModal, quantity 0 removes it, and prevItem, when set, has its selection dropped. Ends by
     * refreshing the add area.
     */
    private void changeSelectedItems(ArrayList<Item> items, String id, int num, Item changedItem, ComboGroup comboGroup, int quantity, Item parent, Item prevItem, Font descriptionFont) {
        for (Item item: items) {
            String itemId;
            if (item.getId() == changedItem.getId()) {
                itemId = id + num + "-" + item.getId();
                // An item already in the map only gets its quantity updated; its button
                // description is left unchanged.
                if(quantity > 0) {
                    Selection s = selectionMap.get(itemId); 
                    if (s != null) {
                        s.setQuantity(quantity);
                    } else {
                        // Items with no preparation groups and either no side count or no
                        // sub-items need no set-up, so a quantity-1 selection is built at once.
                        if (item.getPreparationGroups() == null && (item.getSideCount() == null || item.getItems() == null || item.getItems().isEmpty())) {
                            //nothing to configure for these items, so create and save the selection directly
                            Selection newSelection = new Selection();
                            newSelection.setName(item.getName());
                            newSelection.setMenu(item.getMenu());
                            newSelection.setItem(item.getId());
                            newSelection.setQuantity(1);
                            if (comboGroup != null) {
                                newSelection.setRefId(comboGroup.getId());
                            }
                            selectionMap.put(itemId, newSelection);
                            ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + parent.getId());
                            // n turns the counter into a position among the main item's combo
                            // buttons by removing the bundled items in front of them; with 2
                            // bundled items, position 6 becomes 4. Side entries hold a single
                            // group, so getItemButtonGroup() ignores n for them.
                            int n = this.item.getItems() != null ? num - this.item.getItems().size() : num;
                            SelectableButton button = getItemButtonGroup(iButtonGroups, n).getButton(item.getId());
                            button.setDescription(new SelectionDescription(newSelection, descriptionFont, 16777215));        
                        } else { 
                            //Let the user configure the item; deselect it if cancelled
                            Selection newSelection = ItemModal.show(item);
                            if (newSelection != null) {
                                newSelection.setName(item.getName());
                                newSelection.setMenu(item.getMenu());
                                newSelection.setItem(item.getId());
                                newSelection.setQuantity(1);
                                if (comboGroup != null) {
                                    newSelection.setRefId(comboGroup.getId());
                                }
                                selectionMap.put(itemId, newSelection);
                                ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + parent.getId());
                                int n = this.item.getItems() != null ? num - this.item.getItems().size() : num;
                                SelectableButton button = getItemButtonGroup(iButtonGroups, n).getButton(item.getId());
                                button.setDescription(new SelectionDescription(newSelection, descriptionFont, 16777215));
                            } else {
                                 ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + parent.getId());
                                 for (ButtonGroup buttonGroup: iButtonGroups) {
                                     buttonGroup.deselectItem(item.getId());
                                 }                            
                            }
                        }
                        revalidate();
                    }
                } else {                  
                    // Quantity 0 clears the button's description and removes the entry from
                    // selectionMap.
                    ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + parent.getId());
                    int n = this.item.getItems() != null ? num - this.item.getItems().size() : num;
                    SelectableButton button = getItemButtonGroup(iButtonGroups, n).getButton(item.getId());
                    button.setDescription(null);
                    selectionMap.remove(itemId);
                }
            } else if (prevItem != null && item.getId() == prevItem.getId()) {
                ArrayList<ButtonGroup> iButtonGroups = itemButtonGroups.get(id + "-" + parent.getId());
                int n = this.item.getItems() != null ? num - this.item.getItems().size() : num;
                SelectableButton button = getItemButtonGroup(iButtonGroups, n).getButton(item.getId());
                button.setDescription(null);
                selectionMap.remove(id + num + "-" + prevItem.getId());                 
            }
            // num advances for every item so the keys stay aligned with layout()'s numbering.
            num++;
        }
        // Runs after every change so the add area reflects the new side and combo counts.
        updateAddToOrder();
    }
    
    /**
     * Finds the group holding 1-based position num across the combined buttons. A single group is
     * returned directly; otherwise group sizes are subtracted until num fits, so sizes 3 and 4
     * with num 4 give the second group. Returns null when num lies past the last button.
     */
    private ButtonGroup getItemButtonGroup(ArrayList<ButtonGroup> buttonGroups, int num) {
        ButtonGroup buttonGroup = null;
        if (buttonGroups.size() == 1) {
            buttonGroup = buttonGroups.get(0);
        } else {
            for (ButtonGroup bg: buttonGroups) {
                // When num equals a group's size, that group is chosen: position 3 with a first
                // group of 3 stays in the first group.
                if (bg.getButtons().size() < num) {
                    num -= bg.getButtons().size();
                } else {
                    buttonGroup = bg;
                    break;
                }
            }
        }
        return buttonGroup;
    }
    
    /**
     * Returns the larger of maxWidth and the widest label among this item's preparations (only
     * when doPreparations is true) and its sides (only when it has a side count and sub-items); a
     * non-zero charge or price is added in parentheses.
     */
    private int getMaxWidth(Item item, Font buttonFont, int maxWidth, boolean doPreparations) {
        if (doPreparations && item.getPreparationGroups() != null && !item.getPreparationGroups().isEmpty()) {
            for (PreparationGroup preparationGroup: item.getPreparationGroups()) {
                for (Preparation preparation: preparationGroup.getPreparations()) {
                    String name = preparation.getName();
                    Long charge = preparation.getCharge();
                    String s = charge != null && charge != 0L ? name + " (" + Utilities.formatCurrency(charge) + ")" : name;
                    maxWidth = Math.max(maxWidth, buttonFont.stringWidth(s) + buttonFont.getHeight()); // add height for margin/padding
                }
            }
        }
        if ((item.getSideCount() != null) && (item.getItems() != null) && (!item.getItems().isEmpty())) {
            for (Item side: item.getItems()) {
                // Side labels add " - WW" and six font heights, the same allowance layout() gives
                // combo items.
                maxWidth = Math.max(maxWidth, buttonFont.stringWidth((side.getPrice() != 0L ? 
                                side.getName() + " (" + Utilities.formatCurrency(side.getPrice()) + ")" : side.getName()) +  " - WW")+ buttonFont.getHeight() * 6);
            }
        }
        return maxWidth;
    }
    
    /**
     * Builds one preparation group at the shared grid size and selects the given selection's
     * preparations in it, when there are any.
     */
    private ButtonGroup createPreparationButtonGroup(PreparationGroup prepGroup, Item item, Font buttonFont, Font titleFont, int cols, int width, int height, Font requiredFont, Font optionalFont, Selection selection) {
        ButtonGroup prepButtonGroup = new ButtonGroup(prepGroup, item, buttonFont, titleFont, cols, width, height, requiredFont, optionalFont);
        prepButtonGroup.getAllStyles().setMarginBottom(margin * 3);
        if (selection != null && selection.getPreparations() != null) {
            prepButtonGroup.selectPreparationList(selection.getPreparations());
        }
        return prepButtonGroup;        
    }
    
    /**
     * Adds item's preparation groups and, when it has a side count and sub-items, one side group
     * to box, registering them under id + "-" + itemId. Preparation listeners only refresh the add
     * area; the side listener goes through changeSelectedItems() starting at position 1.
     */
    private void createPreparationsAndSides(Item item, Font requiredFont, Font optionalFont, Font descriptionFont, int cols, int width, int height, Font buttonFont, Container box, Selection selection, String id) {
        if (item.getPreparationGroups() != null) {
            ArrayList<ButtonGroup> preparationButtonGroups = new ArrayList<>();
            for (PreparationGroup preparationGroup: item.getPreparationGroups()) {
                ButtonGroup.Listener listener = (ArrayList<Mappable> selected, int index, Mappable mappable, int quantity, Mappable prevItem) -> {
                    updateAddToOrder();
                };
                ButtonGroup preparationButtonGroup = createPreparationButtonGroup(preparationGroup, item, buttonFont, titleFont, cols, width, height, requiredFont, optionalFont, selection);
                preparationButtonGroup.setListener(listener);
                preparationButtonGroups.add(preparationButtonGroup);
                box.add(preparationButtonGroup);
            }
            // An item whose group list ends up empty gets no map entry, so fillSelection() leaves
            // its preparations unchanged.
            if (!preparationButtonGroups.isEmpty()) {
                this.preparationButtonGroups.put(id + "-" + item.getId(), preparationButtonGroups);
            }
        }
        if ((item.getSideCount() != null) && (item.getItems() != null) && (!item.getItems().isEmpty())) {
            Item parent = item;
            // Positions start at 1 because sides are built only for items with a side count, and
            // fillSelection() never expands those as bundled items, so no bundled entries come
            // first.
            ButtonGroup.Listener listener = (ArrayList<Mappable> selected, int index, Mappable mappable, int quantity, Mappable prevItem) -> {
                changeSelectedItems(new ArrayList<Item>(item.getItems()), id, 1, (Item)mappable, null, quantity, parent, (Item)prevItem, descriptionFont);
            };
            ButtonGroup sideButtonGroup = new ButtonGroup(item, buttonFont, titleFont, cols, width, height, requiredFont);
            ArrayList<ButtonGroup> sideButtonGroups = new ArrayList<>();
            sideButtonGroups.add(sideButtonGroup);
            itemButtonGroups.put(id + "-" + item.getId(), sideButtonGroups);
            sideButtonGroup.getAllStyles().setMarginBottom(margin * 3);
            box.add(sideButtonGroup);
            // Restores saved sides: for each side item, the first saved selection with its id goes
            // into selectionMap under id + (j + 1), e.g. "111-<id>" for the first side of bundled
            // item "11", and its button shows the description.
            if (selection != null && selection.getSelections() != null) {
                sideButtonGroup.selectSelectionList(selection.getSelections());
                for (int j = 0; j < item.getItems().size(); j++) {
                    Item i = item.getItems().get(j);
                    for (Selection s: selection.getSelections()) {
                        if (s.getItem() == i.getId()) {
                            selectionMap.put(id + (j + 1) + "-" + i.getId() , s);
                            SelectableButton button = sideButtonGroup.getButton(i.getId());
                            button.setDescription(new SelectionDescription(s, descriptionFont, 16777215));
                            revalidate();
                            break;
                        }
                    }                 
                }
            }
            // The listener is attached only after the restored sides are registered.
            sideButtonGroup.setListener(listener);
        }
    }
    
    /**
     * Raises the quantity by one and updates the label; minus is re-enabled, and plus is disabled
     * once the quantity reaches the available count or the maximum. The upper limit holds only
     * because plus is disabled there; this method does not check it.
     */
    private void incrementQuantity() {
        selection.setQuantity(selection.getQuantity() + 1);
        quantityLabel.setText("x" + selection.getQuantity());
        
        if (!minus.isEnabled()) {
            minus.setEnabled(true);
        }

        if ((item.getAvailable() != null && selection.getQuantity() == item.getAvailable()) ||
                selection.getQuantity() == Utilities.getMaxQuantity()) {
            plus.setEnabled(false);
        }
    }
    /**
     * Lowers the quantity by one; minus is disabled at 1, which keeps the quantity from reaching
     * 0, and plus is re-enabled.
     */
    private void decrementQuantity() {
        selection.setQuantity(selection.getQuantity() - 1);
        quantityLabel.setText("x" + selection.getQuantity());

        if (selection.getQuantity() == 1) {
            minus.setEnabled(false);
        }

        if (!plus.isEnabled()) {
            plus.setEnabled(true);
        }
    }
    /**
     * addedItem is passed only to the review screen; the menu screen is shown the same way in both
     * cases.
     */
    private void back(boolean addedItem) {
        if (menuScreen) {
            FormManager.show(new MenuScreen());
        } else {
            FormManager.show(new ReviewScreen(addedItem));

        }
    }
    
}
