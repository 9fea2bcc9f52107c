/*
 * Builds the desktop ordering menu: a row of menu buttons, one button bar per level of nested
 * sections, and a grid of item buttons, all sized to a fixed width and height. refresh loads the
 * menus from FormManager.WSSERVICE, and choosing a menu runs setMenu, then setSection, which may
 * recurse into subsections and fetch each section, then createItems, which fills itemBar. An
 * alternative product view built from the "/ui/sacoa/products" JSON reuses the same section and
 * item bars, and a Wineemotion view can replace the item area entirely. While attached, the
 * container also listens for service event messages; in admin mode a search result jumps to the
 * matching menu and section. Seat, quantity and course selectors sit around the items, and the
 * shared sectionBars list must match the nesting depth shown in sectionBox.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.IntegrationManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.CourseSeatSelector;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.SacoaButton;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.Shortcuts;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Depending on the constructor flags, the center shows one of three things: item browsing
 * (sectionBox above itemBox), a grid of menu buttons when there are no shortcuts, or a
 * WineemotionOrder panel.
 */
public class Menu extends Container implements EventMessageListener {
    
    /**
     * Receives the chosen item; the button argument is null when the item comes from a search
     * event rather than from a tap.
     */
    public interface Listener {
        void itemSelected(Item item, ItemButton button);
    }

    /**
     * Margin from Utilities.getMargin(), used for the spacing of the east buttons and in the
     * row-width calculation in refresh.
     */
    private final int m = Utilities.getMargin();
    /**
     * Menus loaded by refresh; openToItem looks up menu ids here, and grid buttons select by
     * position in this list.
     */
    private final ArrayList<com.selnoto.touchscreen.ui.Menu> menus = new ArrayList<>();
    /**
     * Vertical stack holding the menu bar row (when not sacoaOnly) followed by one enclosed
     * section bar per nesting level.
     */
    private final Container sectionBox = new Container(BoxLayout.y());
    /**
     * Item area: optional seat/quantity selectors in NORTH, itemBar in CENTER and, when course
     * view is on, the course selector in SOUTH.
     */
    private final Container itemBox = new Container(new BorderLayout());
    private final Container northItemBox = new Container(BoxLayout.y());
    /**
     * Holds infoButton and, when scanning is supported, a bar-code button, placed east of the menu
     * bar.
     */
    private final Container eastButtons = new Container(BoxLayout.x());
    private final ButtonBar menuBar = new ButtonBar();
    /**
     * One ButtonBar per section nesting level, where list index equals depth; each bar's parent is
     * the encloseY wrapper added to sectionBox, which is what gets removed when a level is
     * dropped.
     */
    private final ArrayList<ButtonBar> sectionBars = new ArrayList<>();
    private final ButtonBar itemBar = new ButtonBar();
    private final Font menuBarFont = Utilities.font(Configuration.getMenuBarFontSize());
    private final Font menuFont = Utilities.font(Configuration.getMenuFontSize());
    /**
     * The three selectors are always created, even when their boxes are not shown, because item
     * buttons and Shortcuts are handed them directly.
     */
    private final CourseSeatSelector seatSelector;
    private final CourseSeatSelector courseSelector;
    private final CourseSeatSelector quantitySelector;
    /**
     * When null, items are built as ItemButtons carrying a Selection (the ordering path); when
     * set, a tap only reports the item to this listener.
     */
    private Listener itemListener = null;
    private ItemButton.ItemAddedListener itemAddedListener = null;
    private boolean admin = false;
    private boolean enableCombos = true;
    /**
     * While true, every item button is enabled and a tap opens the item's information report
     * instead of ordering.
     */
    private boolean infoMode = false;
    private boolean sacoaOnly = false;
    private com.selnoto.touchscreen.ui.Menu currentMenu;
    private Container courseBox;
    private Container seatBox;
    private Container quantityBox;
    /**
     * Stored size reported by calcPreferredSize; fixedWidth is also applied to every section bar
     * created later.
     */
    private int fixedWidth;
    private int fixedHeight;
    /**
     * Toggles info mode; setInfoMode also keeps this button's selected state in sync with the
     * flag.
     */
    private final SelnotoButton infoButton = new SelnotoButton.Builder()
            .setFont(menuBarFont)
            .setIcon("info")
            .setMargin(0, 0, m, 0)
            .addActionListener(ev -> setInfoMode(!infoMode))
            .build();
    
    /**
     * Ordering menu with no item listener, not admin, combos enabled and the full menu view.
     */
    public Menu(int fixedWidth, int fixedHeight) {
        this(null, false, true, false, fixedWidth, fixedHeight);
    }

    public Menu(Listener itemListener, int fixedWidth, int fixedHeight) {
        this(itemListener, false, true, false, fixedWidth, fixedHeight);
    }

    /**
     * admin hides the seat/quantity/course controls and turns on search handling; sacoaOnly skips
     * the menu bar row and opens the Sacoa products straight away instead of calling refresh.
     */
    public Menu(Listener itemListener, boolean admin, boolean enableCombos, boolean sacoaOnly, int fixedWidth, int fixedHeight) {
        super(new BorderLayout());
        this.itemListener = itemListener;
        this.admin = admin;
        this.enableCombos = enableCombos;
        this.sacoaOnly = sacoaOnly;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        // Course and seat selectors appear only when a checked-out order exists and has that view
        // switched on.
        boolean showCourse = FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isCourseView();
        boolean showSeat = FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isSeatView();
        boolean showQuantity = Configuration.isShowQuantityButtons();

        menuBar.setName("MENU");
        
        // The menu bar row, with the info button east of it, is the first entry in sectionBox, so
        // section bars added later stack below it.
        if (!sacoaOnly) {
            Container menuBox = new Container(new BorderLayout());
            menuBox.add(BorderLayout.CENTER, menuBar);
            menuBox.add(BorderLayout.EAST, eastButtons);
            eastButtons.add(infoButton);
            sectionBox.addAll(BoxLayout.encloseY(menuBox, new Divider()));
        }
        
        courseSelector = CourseSeatSelector.course(fixedWidth);
        seatSelector = CourseSeatSelector.seat(fixedWidth);
        quantitySelector = CourseSeatSelector.quantity(fixedWidth);
        itemBar.setName("ITEM");
        itemBar.setPrevButtonEnabled(true);
        // Lets the item buttons stretch vertically to fill the space left over by
        // refreshFixedHeight.
        if (Configuration.isMenuItemsFillHeight()) {
            itemBar.setFillHeight(true);
        }
        
        menuBar.setFixedColumns(Configuration.getMenuBarCols());
        itemBar.setFixedColumns(Configuration.getMenuItemCols());

        // Admin mode adds none of the selector boxes, so seatBox, quantityBox and courseBox stay
        // null and refreshFixedHeight subtracts nothing for them.
        if (!admin) {
            if (showSeat) {
                seatBox = new Container(BoxLayout.y());
                seatBox.addAll(seatSelector, new Divider());
                northItemBox.add(seatBox);
                seatSelector.setListener((seat) -> {
                    FormManager.setSeat(seat);
                });
            }
            
            if (showQuantity) {
                quantityBox = new Container(BoxLayout.y());
                quantityBox.addAll(quantitySelector, new Divider());
                northItemBox.add(quantityBox);
                quantitySelector.setListener((quantity) -> {
                    FormManager.setQuantity(quantity);
                });
            }
            
            // The course box goes below the items with its divider above it, while seat and
            // quantity boxes stack above the items.
            if (showCourse) { 
                courseBox = new Container(BoxLayout.y());
                courseBox.addAll(new Divider(), courseSelector);
                itemBox.add(BorderLayout.SOUTH, courseBox);
                courseSelector.setListener((course) -> {
                    FormManager.setCourse(course);
                });
            }
            itemBox.add(BorderLayout.NORTH, northItemBox);
        }
        
        itemBox.add(BorderLayout.CENTER, itemBar);

        // sacoaOnly must attach both boxes here, because refresh, which would otherwise attach
        // them, is not called on this path.
        if (sacoaOnly) {
            add(BorderLayout.NORTH, sectionBox);
            add(BorderLayout.CENTER, itemBox);
            openSacoa();
        } else {
            refresh();
        }
    }

    /**
     * Runs when the container is attached to a form: schedules a relayout, starts receiving
     * service events and switches the bar-code reader to item mode.
     */
    @Override
    protected void initComponent() {
        // invokeWithoutBlocking runs the block off the event thread, and callSerially then queues
        // revalidate back onto the EDT, so the relayout happens after the current initialization
        // pass.
        Display.getInstance().invokeWithoutBlocking(() -> {
            Display.getInstance().callSerially(() -> {
            revalidate();
            });
        });
        // Paired with the removal in deinitialize, so fireEvent only receives messages while the
        // menu is on screen.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    /**
     * Handles search results pushed by the service; ignored unless in admin mode and the message
     * carries a MappableMap.
     */
    @Override
    public void fireEvent(EventMessage event) {
        
        // Expects a map whose "root" entry is a list of raw objects, turned into typed mappables
        // through the store-backed factory.
        if (event.getMappable() instanceof MappableMap && admin) {
            Map map = ((MappableMap)event.getMappable()).getMap();
            List list = (List)map.get("root");
            if (list != null && !list.isEmpty()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                List<Mappable> mappables = ObjectMapper.generateMappables(factory, list);
                if (!mappables.isEmpty() && mappables.get(0) instanceof SearchItem) {
                    // UI work, including the possibly modal SearchItems.show, is deferred to the
                    // EDT with callSerially.
                    Display.getInstance().callSerially(() -> {
                        ArrayList<SearchItem> items = new ArrayList(mappables);
                        // With several results and combos enabled the user picks one; otherwise
                        // the first result is used, e.g. three hits with combos off take
                        // items.get(0).
                        SearchItem item = items.size() > 1 && enableCombos ? SearchItems.show(items) : items.get(0);
                        Selection selection = Utilities.getSearchItemSelection(item);
                        
                        if (selection != null) {
                            if (itemListener != null) {
                                try {
                                    // Fetches the full item by id so the listener gets an Item
                                    // rather than a SearchItem; a failure is only logged and
                                    // navigation below still runs.
                                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId());
                                    Mappable mappable = response.getMappable();
                                    if (mappable instanceof Item) {
                                        itemListener.itemSelected((Item)mappable, null);
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                            // Jumps the menu to the item's menu and section only when Utilities
                            // produced a selection for it.
                            openToItem(item.getMenuId(), item.getSectionId());
                        }
                    });
                }
            }
        }
    }    
    
    /**
     * Rebuilds the menu buttons from "/ui/menu" and chooses the layout: with shortcuts, the
     * section/item view with shortcuts in itemBar; without, a grid of menu buttons, auto-selecting
     * when there is exactly one menu. It then adds the optional bar-code button and reapplies the
     * fixed size.
     */
    public void refresh() {
        ArrayList<SelnotoButton> menuButtons = new ArrayList<>();
        
        String cardId = null;

        // The Wineemotion button needs a non-empty WINE_EMOTION_CARD_ID parameter on the current
        // user; with no user the id stays null.
        if (Manager.getUser() == null) {
            cardId = null;
        } else {
            cardId = (Manager.getUser().getParam("WINE_EMOTION_CARD_ID"));
        }

        menus.clear();
        
        // Integration buttons are placed ahead of the menu buttons, so in menuBar they take the
        // first positions.
        if (!admin && IntegrationManager.useWineEmotion(Manager.getStore()) && cardId != null && !cardId.isEmpty()) {
            SelnotoButton wineemotion = new SelnotoButton.Builder()
                    .setBgColor(0x425065)
                    .setIcon(Resources.getGlobalResources().getImage("wineemotion.png"))
                    .addActionListener((ev) -> openWineemotion())
                    .build();
            menuButtons.add(wineemotion);
        }
        
        // The Sacoa button is offered only outside admin and when there is no checked-out order or
        // it is not a future order.
        if (!admin && IntegrationManager.useSacoa(Manager.getStore()) && (FormManager.getCheckedOutOrder() == null || !FormManager.getCheckedOutOrder().isFutureOrder())) {
            SelnotoButton sacoa = new SelnotoButton.Builder()
                    .setBgColor(0xFFFFFF)
                    .setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25))
                    .addActionListener((ev) -> openSacoa())
                    .build();
            menuButtons.add(sacoa);
        }
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu");
            // A Status mappable signals an error response, in which case no menus are loaded and
            // the layout below is skipped.
            if (response != null && response.getMappables() != null && !(response.getMappable() instanceof Status)) {
                for (Mappable m : response.getMappables()) {
                    menus.add((com.selnoto.touchscreen.ui.Menu)m);
                }
                // In the shortcut layout a menu button clears every section bar before setMenu
                // rebuilds level 0, keeping sectionBars in step with what sectionBox shows.
                for (com.selnoto.touchscreen.ui.Menu menu : menus) {                  
                    SelnotoButton button = new SelnotoButton(menu);
                    button.setFont(menuBarFont);
                    button.addActionListener(ev -> {
                        clearSectionBars();                        
                        setMenu(menu);
                        revalidate();
                    });
                    menuButtons.add(button);
                }
                menuBar.setButtons(menuButtons);
                menuBar.setRows(Configuration.getMenuBarRows());
                menuBar.setGroup();
                
                // Shortcuts are never built in admin mode, so admin always takes the menu-grid
                // branch.
                Shortcuts shortcuts = null;
                if (!admin) {
                    shortcuts = new Shortcuts(courseSelector, seatSelector, quantitySelector, this, menuFont);
                }
                
                // Shortcut buttons fill itemBar until a menu is chosen; menuBar itself lives in
                // sectionBox's first row.
                if (shortcuts != null && !shortcuts.isEmpty()) {
                    itemBar.setButtons(new ArrayList(shortcuts));
                    add(BorderLayout.NORTH, sectionBox);
                    add(BorderLayout.CENTER, itemBox);
                } else {
                    // The grid needs its own integration buttons because the ones already put into
                    // menuBar belong to that bar and a component can have only one parent.
                    ArrayList<Component> buttons = new ArrayList<Component>();                    
                    
                    if (!admin && IntegrationManager.useWineEmotion(Manager.getStore()) && cardId != null && !cardId.isEmpty()) {
                        SelnotoButton wineemotion = new SelnotoButton.Builder()
                                .setBgColor(0x425065)
                                .setIcon(Resources.getGlobalResources().getImage("wineemotion.png"))
                                .addActionListener((ev) -> openWineemotion())
                                .build();
                        buttons.add(wineemotion);
                    }
                    
                    if (!admin && IntegrationManager.useSacoa(Manager.getStore()) && (FormManager.getCheckedOutOrder() == null || !FormManager.getCheckedOutOrder().isFutureOrder())) {
                        SelnotoButton sacoa = new SelnotoButton.Builder()
                                .setBgColor(0xFFFFFF)
                                .setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25))
                                .addActionListener((ev) -> openSacoa())
                                .build();
                        buttons.add(sacoa);
                    }
                    
                    // Each grid button captures its loop index, so selectMenu(index) picks
                    // menus.get(index); e.g. the third menu button calls selectMenu(2).
                    for (int i = 0; i < menus.size(); i++) {
                        com.selnoto.touchscreen.ui.Menu menu = menus.get(i);
                        SelnotoButton button = new SelnotoButton(menu);
                        final int index = i;
                        button.setFont(menuBarFont);
                        button.addActionListener((ev) -> {
                            selectMenu(index);
                        });
                        buttons.add(button);
                    }
                    ButtonBar noShortcutMenuBar = new ButtonBar(buttons);
                    noShortcutMenuBar.setFixedWidth(fixedWidth);
                    noShortcutMenuBar.setFixedColumns(Configuration.getMenuItemCols());
                    add(BorderLayout.CENTER, noShortcutMenuBar);
                    // With a single menu the grid is replaced immediately by that menu's sections
                    // and items.
                    if (menus.size() == 1) {
                        selectMenu(0);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        
        // The bar-code button goes beside infoButton; the layout of eastButtons depends on whether
        // the menu bar row leaves room for both side by side.
        if (Manager.supportsScan()) {
            int compNum = menuBar.getButtons().length;
            SelnotoButton barCode = new SelnotoButton.Builder()
                    .setFont(menuBarFont)
                    .setIcon("bar-code")
                    .setMargin(0, 0, m, 0)
                    .addActionListener(ev -> Manager.scan())
                    .build();
            // Estimates the menu bar row width from the first button's preferred width, assuming
            // all buttons share it.
            int buttonWidth = compNum == 0 ? 0 : menuBar.getButtons()[0].getPreferredW();
            // Example: 4 buttons of width 100 and m = 10 give 4*100 + 3*(5*2) = 430; m/2 is
            // integer division, so m = 5 gives a gap of 4.
            int rowWidth = compNum * buttonWidth + (compNum - 1) * ((int) Math.floor(m/2) * 2);
            // Side by side if the row fits beside both buttons and two margins; e.g. fixedWidth
            // 800, button widths 60 and 60, m 10 leaves 660, and 430 fits.
            if (rowWidth < fixedWidth - infoButton.getPreferredW() - barCode.getPreferredW() - m*2) {
                eastButtons.setLayout(BoxLayout.x());
            } else {
                // Otherwise the two buttons stack in a 2x1 grid, splitting the margin between
                // them.
                eastButtons.setLayout(new GridLayout(2, 1));
                infoButton.getAllStyles().setMarginBottom(m/2);
                barCode.getAllStyles().setMarginTop(m/2);
                int pWidth = infoButton.getPreferredW();
                // When the row still fits beside a single button width, both buttons are padded to
                // fill the stacked slot; e.g. font height 20, pWidth 60, m 10 give vPadding 10 and
                // hPadding 35 + 10 = 45.
                if (rowWidth < fixedWidth - pWidth - m) {
                    int vPadding = infoButton.getFont().getHeight()/2;
                    int hPadding = (pWidth + m)/2 + vPadding;
                    infoButton.setPadding(vPadding, vPadding, hPadding, hPadding);
                    barCode.setPadding(vPadding, vPadding, hPadding, hPadding);
                }
            }
            // Equal sizes keep the stacked or side-by-side pair aligned.
            setSameSize(barCode, infoButton);
            eastButtons.addAll(barCode);
        }

        // Reapplied after the east buttons change, because setFixedWidth subtracts eastButtons'
        // preferred width from the menu bar.
        setFixedWidth(fixedWidth);
        setFixedHeight(fixedHeight);
        revalidate();
    }
    
    /**
     * Removes each section bar's wrapper from sectionBox, then empties the list, so no nesting
     * level remains.
     */
    private void clearSectionBars() {
        
        for (ButtonBar sectionBar : sectionBars) {
            sectionBar.getParent().remove();
        }
        
        sectionBars.clear();
    }
    
    /**
     * Shows the Sacoa product categories as one section bar and the first category's buttons in
     * itemBar, hiding seat, quantity and course controls; the processing overlay is shown for the
     * whole request and removed in finally.
     */
    private void openSacoa() {
        AsyncModal.showProcessing();
        
        // Coming from the grid or the Wineemotion view, itemBox may be detached, so both boxes are
        // attached again.
        if (itemBox.getParent() == null) {
            add(BorderLayout.NORTH, sectionBox);
            add(BorderLayout.CENTER, itemBox);
        }

        // Hidden boxes are not removed; refreshFixedHeight still subtracts their preferred height.
        if (seatBox != null) {
            seatBox.setHidden(true);
        }
        
        if (quantityBox != null) {
            quantityBox.setHidden(true);
        }
        
        if (courseBox != null) {
            courseBox.setHidden(true);
        }
        
        // Recomputes the item bar height before the products are loaded.
        refreshFixedHeight();

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/sacoa/products");
            String rawMappables = response.getRawMappables();
            
            if (rawMappables != null) {
                // The raw response is parsed as JSON with a "body" holding errorCode, msg and
                // payLoad, where payLoad lists categories with label, colors and a "buttons" list.
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(rawMappables));
                Map<String, Object> body = (Map<String, Object>)data.get("body");
                if (body != null) {
                    Number errorCode = (Number)body.get("errorCode");
                    // Only errorCode 0 builds the view; any other code is logged with the body's
                    // msg and the current view is left as it was.
                    if (errorCode.intValue() == 0) {
                        ArrayList<Map<String, Object>> payload = (ArrayList)body.get("payLoad");
                        ArrayList<SelnotoButton> sectionButtons = new ArrayList<>();
                        // Filtering runs before the bars are rebuilt, so only the categories
                        // allowed for this mode get buttons.
                        filterSacoa(payload);     
                        clearSectionBars();
                        
                        // Each category button keeps its raw map as source and, when tapped, loads
                        // its own "buttons" list into itemBar.
                        for (Map map : payload) {
                            ArrayList<Map<String, Object>> buttonMaps = (ArrayList)map.get("buttons");
                            final SelnotoButton button = new SelnotoButton();
                            button.setBgColor((String)map.get("backGround"));
                            button.setFontColor((String)map.get("textColor"));
                            button.setText((String)map.get("label"));
                            button.setSource(new MappableMap(map));
                            button.addActionListener((ev) -> {
                                setSacoaSection(buttonMaps, button);
                            });
                            sectionButtons.add(button);   
                        }
                        ButtonBar sectionBar = new ButtonBar(sectionButtons);
                        sectionBar.setFixedWidth(fixedWidth);
                        sectionBar.setFixedColumns(Configuration.getMenuBarCols());
                        sectionBar.setGroup();

                        // The category bar becomes level 0 in sectionBars, since clearSectionBars
                        // emptied the list just before.
                        sectionBox.add(BoxLayout.encloseY(sectionBar, new Divider()));
                        sectionBars.add(sectionBar);
                        
                        // Opens the first category automatically; an empty payload leaves itemBar
                        // as it was.
                        if (!sectionButtons.isEmpty()) {
                            SelnotoButton button = sectionButtons.get(0);
                            Map<String, Object> map = ((MappableMap)button.getSource()).getMap();
                            ArrayList<Map<String, Object>> buttonMaps = (ArrayList)map.get("buttons");
                            setSacoaSection(buttonMaps, button);
                        }
                        revalidate();
                    } else {
                        Log.p("sacoa/products failed with error code " + errorCode + ": " + body.get("msg"));
                    }
                } else {
                    // A response without a body is reported to the user with the top-level
                    // statusCode.
                    new Notification(ResourceBundle.getInstance().getString("SACOA"), "Error Code " + data.get("statusCode")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // The overlay is removed on every path, including parse errors and non-zero error
            // codes.
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Admin mode keeps only categories labelled "Administrative"; other modes drop them;
     * categories with no label are kept in both.
     */
    private void filterSacoa(ArrayList<Map<String, Object>> payload) {
        ArrayList<Map<String, Object>> mapsToRemove = new ArrayList<>();

        for (Map<String, Object> map : payload) {
            if (admin && map.get("label") != null && !map.get("label").equals("Administrative")) {
                mapsToRemove.add(map);
            } else if (!admin && map.get("label") != null && map.get("label").equals("Administrative")) {
                mapsToRemove.add(map);
            }
        }

        // Removal is deferred to this second loop because removing while iterating payload would
        // break the first loop.
        for (Map<String, Object> map : mapsToRemove) {
            payload.remove(map);
        }
    }
    
    /**
     * Fills itemBar with one SacoaButton per map, ordered by location Y, then X.
     */
    private void setSacoaSection(ArrayList<Map<String, Object>> buttonMaps, SelnotoButton sectionButton) {
        ArrayList<SacoaButton> buttons = new ArrayList<>();

        for (Map<String, Object> buttonMap : buttonMaps) {
            SacoaButton button = new SacoaButton(buttonMap);
            // The comparator never returns 0, so binarySearch never reports a match and always
            // yields -(insertion point) - 1; negating back gives the insertion point. Example:
            // buttons at (y0,x1) and (y0,x3), then (y0,x2) is inserted at index 1.
            int index = -1 - Collections.binarySearch(buttons, button, (a, b) -> {
                int i = Integer.compare(a.getLocationY(), b.getLocationY());
                if (i == 0) {
                    i = Integer.compare(a.getLocationX(), b.getLocationX());
                }
                if (i == 0) {
                    i = 1;
                }
                return i;
            });
            buttons.add(index, button);
        }

        itemBar.setButtons(buttons);

        revalidate();
    }
    
    /**
     * Swaps the item area and all section bars for a WineemotionOrder panel; does nothing while
     * itemBox is detached, e.g. while the menu grid is showing.
     */
    private void openWineemotion() {
        if (itemBox.getParent() != null) {
            // Width left for the order pane by the split position; e.g. display 1280 and split 60
            // give round(768) = 768, leaving 512.
            int orderWidth = Display.getInstance().getDisplayWidth() - Math.round(Display.getInstance().getDisplayWidth() * Configuration.getSplitPanePos() / 100f);
            WineemotionOrder wineemotionOrder = new WineemotionOrder(orderWidth);
            // Removing itemBox clears the CENTER slot so the new panel can take it; setMenu or
            // openSacoa reattach itemBox later.
            itemBox.remove();
            ArrayList<ButtonBar> sectionsToRemove = new ArrayList<ButtonBar>();

            for (int i = 0; i < sectionBars.size(); i++) {

                sectionBars.get(i).getParent().remove();
                sectionsToRemove.add(sectionBars.get(i));
            }

            for (ButtonBar sectionBar : sectionsToRemove) {
                sectionBars.remove(sectionBar);                
            }

            add(BorderLayout.CENTER, wineemotionOrder);
            revalidate();
        }
    }
    
    /**
     * Replaces the menu grid with the section/item view and opens the menu at this position in
     * menus.
     */
    private void selectMenu(int index) {
        removeAll();
        add(BorderLayout.NORTH, sectionBox);
        add(BorderLayout.CENTER, itemBox);
        // Selects by index within menuBar, whose buttons begin with any integration buttons added
        // in refresh.
        menuBar.setSelected(index);
        setMenu(menus.get(index));
        revalidate();
    }
    
    /**
     * Rewires every current item button for the new mode; each button's action listener is removed
     * first, so only one handler remains.
     */
    private void setInfoMode(boolean infoMode) {
        this.infoMode = infoMode;
        infoButton.setSelected(infoMode);
        // Every component in itemBar is cast to ItemButton.
        for ( Component cmp : itemBar.getButtons() ) {
            ItemButton button = (ItemButton)cmp;
            Item item = button.getSource();
            button.removeActionListener();
            // Info mode enables all items so even unavailable ones can show their information.
            if (infoMode) {
                button.setEnabled(true);
                button.addActionListener(ev -> openInfoModal(item));
            } else {
                Order order = FormManager.getCheckedOutOrder();
                boolean notAvailable = item.getAvailable() != null && item.getAvailable().intValue() == 0;
                boolean notRefund = order == null || order.getType() != CustomerOrder.TYPE_REFUND;
                // Leaving info mode only ever disables buttons. A button is disabled when it has
                // no recipe while combos are off, or, outside admin, when it is invalid or its
                // available count is 0 and the order type is not TYPE_REFUND.
                if ((item.getRecipe() == null && !enableCombos) || ((!admin) && (!item.isValid() || (notAvailable && notRefund)))) {
                    button.setEnabled(false);
                }
                // Restores the same tap behaviour createItems sets up: report to itemListener, or
                // otherwise add through the item-added listener.
                if (itemListener != null) {
                    button.addActionListener(ev -> itemListener.itemSelected(item, button));
                } else {
                    button.addItemAddedListener(itemAddedListener); 
                }
            }
        }
    }
    
    /**
     * Applies the width to every bar; the menu bar gets less so it fits next to eastButtons.
     */
    public void setFixedWidth(int fixedWidth) {
        // eastButtons' preferred width depends on the info and bar-code buttons, so this must be
        // called after they are added.
        menuBar.setFixedWidth( fixedWidth - eastButtons.getPreferredW() );
        for (ButtonBar sectionBar : sectionBars) {
            sectionBar.setFixedWidth(fixedWidth);
        }
        itemBar.setFixedWidth(fixedWidth);
        this.fixedWidth = fixedWidth;
    }
    
    /**
     * itemBar gets what is left of fixedHeight after sectionBox and any selector boxes; e.g. 700 -
     * 120 - 60 - 50 = 470.
     */
    protected void refreshFixedHeight() {
        int remainingHeight = fixedHeight;
        remainingHeight -= sectionBox.getPreferredH();
        if (seatBox != null) {
            remainingHeight -= seatBox.getPreferredH();
        }
        if (quantityBox != null) {
            remainingHeight -= quantityBox.getPreferredH();
        }
        if (courseBox != null) {
            remainingHeight -= courseBox.getPreferredH();
        }
        itemBar.setFixedHeight(remainingHeight);
    }
    
    /**
     * Also recalculates the item bar height, since it is derived from fixedHeight.
     */
    public void setFixedHeight(int fixedHeight) {
        this.fixedHeight = fixedHeight;
        refreshFixedHeight();
    }
    
    /**
     * Loads "/ui/system/com.selnoto.Item/" for the item and shows the returned lines as a report;
     * any response other than a MappableList shows nothing.
     */
    private void openInfoModal(Item item) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + item.getId());
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;                
                ArrayList<String> lines = (ArrayList<String>)mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList<ArrayList<String>>();
                // Prepends the item name so the report's single row starts with it.
                lines.add(0, item.getName());
                report.add(lines);
                Report.showReportAuto(item.getName(), report);
                // Info mode is left after one report, so the next tap orders again.
                setInfoMode(false);
            }
            
        } catch(Exception e) {
            Log.e(e);
            
        }
        
    }
    
    /**
     * Shows a menu: ensures itemBox is in CENTER, highlights its menu button, and opens its first
     * section, adding a level-0 section bar only if there are two or more sections.
     */
    protected void setMenu(com.selnoto.touchscreen.ui.Menu menu) {
        // Whatever occupies CENTER (the menu grid or the Wineemotion panel) is removed to make
        // room for itemBox.
        if (itemBox.getParent() == null) {
            Component center = ((BorderLayout)getLayout()).getCenter();
            if (center != null) {
                center.remove();
            }
            add(BorderLayout.CENTER, itemBox);
        }
        currentMenu = menu;
        
        for (Component cmp : menuBar.getButtons()) {
            SelnotoButton button = (SelnotoButton)cmp;
            if (button.getId() == menu.getId()) {
                menuBar.getGroup().setSelected(button);
                break;
            }
        }
        // A menu with no sections leaves section bars and itemBar unchanged.
        ArrayList<Section> sections = (ArrayList)menu.getSections();
        if (sections != null && !sections.isEmpty()) {
            Section section = sections.get(0);
            int index = -1;
            // index stays -1 for a single section, so setSection skips highlighting and that
            // section's subsections become level 0.
            if (sections.size() > 1) {
                ButtonBar sectionBar = createSections(sections, 0);
                sectionBar.setName(menu.getName());
                // sectionBars.get(0) is the bar just created only when sectionBars was empty,
                // which the menu-button and openToItem callers arrange by clearing first.
                sectionBars.get(0).getGroup().setSelected(0);
                index++;
            }            
            // Opens the first section, at level 0 when a section bar was created and at -1
            // otherwise.
            setSection(section, index);
        }
    }
    
    /**
     * Shows a section at level index: highlights its button in that level's bar, fetches its full
     * data, then either shows its items or adds a bar for its subsections one level deeper.
     */
    protected void setSection(Section section, int index) {
        if (section != null) {
            // Out-of-range levels (such as -1 from setMenu) skip the highlight but the section is
            // still opened.
            if (index >= 0 && index < sectionBars.size()) {
                ButtonBar sectionBar = sectionBars.get(index);
                for (Component cmp : sectionBar.getButtons()) {
                    SelnotoButton button = (SelnotoButton)cmp;
                    if (button.getId() == section.getId()) {
                        sectionBar.getGroup().setSelected(button);
                        break;
                    }
                }
            }
            // Subsections and items come from the fetched copy; if the fetch fails the passed
            // section is used as it is.
            section = getSectionInfo(section);            
            ArrayList<Section> subsections = (ArrayList)section.getSections();
            // A section with subsections always gets a new bar at level index+1.
            if (subsections != null && !subsections.isEmpty()) {
                ButtonBar sectionBar = createSections(subsections, index+1);
                sectionBar.setName(section.getName());
                // When the section has its own items they are shown and no subsection is opened;
                // otherwise the first subsection is opened recursively, descending until a section
                // with items or without subsections.
                if (section.getItems() != null && !section.getItems().isEmpty()) {
                    createItems(section);
                } else {
                    // The recursive call creates deeper bars before the next line highlights the
                    // first button at level index+1.
                    setSection(subsections.get(0), index+1);
                    sectionBars.get(index+1).getGroup().setSelected(0);
                }
            } else {
                createItems(section);
            }
        }
    }
    
    /**
     * Appends a bar of section buttons to sectionBox as a new nesting level; index is the level
     * the buttons' taps will open at.
     */
    protected ButtonBar createSections(ArrayList<Section> sections, int index) {
        ArrayList<SelnotoButton> sectionButtons = new ArrayList<>();
        for (Section section : sections) {            
            final SelnotoButton button = new SelnotoButton(section);
            button.setFont(menuBarFont);
            // A tap drops every deeper level, then reopens from this level; e.g. with levels 0-2,
            // a tap in level 0 removes bars 1 and 2.
            button.addActionListener(ev -> {
                ArrayList<ButtonBar> sectionsToRemove = new ArrayList<ButtonBar>();
                // Bars are collected first and removed afterwards, so the loop's indexes over
                // sectionBars stay valid.
                for (int i = index + 1; i < sectionBars.size(); i++) {                    
                    sectionBars.get(i).getParent().remove();
                    sectionsToRemove.add(sectionBars.get(i));
                }
                for (ButtonBar sectionBar : sectionsToRemove) {
                    sectionBars.remove(sectionBar);                    
                }
                
                setSection(section, index);
                revalidate();
            });
            sectionButtons.add(button);
        }
        ButtonBar sectionBar = new ButtonBar(sectionButtons);
        sectionBar.setFixedWidth(fixedWidth);
        sectionBar.setFixedColumns(Configuration.getMenuBarCols());
        sectionBar.setGroup();
        sectionBox.add(BoxLayout.encloseY(sectionBar, new Divider()));
        sectionBars.add(sectionBar);
        return sectionBar;
    }
    
    /**
     * Builds item buttons for the given sections into itemBar, then recomputes the height and
     * relayouts.
     */
    protected void createItems(Section... sections) {
        ArrayList<SelnotoButton> itemButtons = new ArrayList<>();
        for (Section section : sections) {
            ArrayList<Item> items = (ArrayList)section.getItems();
            // Items missing from the section object are fetched from the service; a failed fetch
            // leaves them null and the section adds nothing.
            if (items == null) {
                section = getSectionInfo(section);
                items = (ArrayList)section.getItems();
            }
            if (items != null && !items.isEmpty()) {
                for (Item item : items) {
                    final ItemButton button;
                    // The ordering path builds a Selection of quantity 1 for the current menu, so
                    // currentMenu must already be set by setMenu.
                    if (itemListener == null) {
                        Selection selection = new Selection();
                        selection.setItem(item.getId());
                        selection.setMenu(currentMenu.getId());
                        selection.setQuantity(1);
                        button = new ItemButton(item, selection);
                        button.setFont(menuFont);
                        button.setCourseSelector(courseSelector);
                        button.setSeatSelector(seatSelector);
                        button.setQuantitySelector(quantitySelector);
                        button.setMenu(this);
                        if (itemAddedListener != null) {
                            button.removeActionListener();
                            button.addItemAddedListener(itemAddedListener);                            
                        }
                    } else {
                        button = new ItemButton(item);
                        button.setFont(menuFont);
                        button.addActionListener(ev -> itemListener.itemSelected(item, button));
                    }
                    // Outside admin and info mode only items valid for sale are enabled;
                    // in admin or info mode every item is enabled, and in info mode a
                    // click shows the item's information.
                    if ( (!admin) && (!infoMode) ) {
                        if (!item.isValid()) {
                            button.setEnabled(false);
                        }
                    } else {
                        button.setEnabled(true);
                    }
                    
                    if (infoMode) {
                        button.removeActionListener();
                        button.addActionListener(ev -> openInfoModal(item));
                    }
                    
                    
                    // Checked after the mode rules, so with combos off an item without a recipe is
                    // disabled even in admin or info mode.
                    if (item.getRecipe() == null && !enableCombos) {
                        button.setEnabled(false);
                    }                    
                    itemButtons.add(button);
                }
            }
        }
        itemBar.setButtons(itemButtons);
        refreshFixedHeight();
        revalidate();
    }
    
    
    
    /**
     * Returns the section fetched from "/ui/section/" or, when the response is not a Section or
     * the request fails, the section passed in.
     */
    protected Section getSectionInfo(Section section) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/section/" + section.getId());
            Mappable mappable = response.getMappable(); 
            if (mappable instanceof Section) {
                section = (Section)response.getMappable();            
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return section;
    }

    /**
     * Opens the menu with menuId and, if sectionId is given, that section at level 0; an unknown
     * menuId does nothing.
     */
    public void openToItem(long menuId, Long sectionId) {
        com.selnoto.touchscreen.ui.Menu itemMenu = null;
        Section itemSection = null;
        for (com.selnoto.touchscreen.ui.Menu menu : menus) {
            if (menu.getId() == menuId) {
                itemMenu = menu;
                break;
            }
        }

        if (itemMenu != null) {
            clearSectionBars();
            setMenu(itemMenu);
            menuBar.getParent().revalidate();
            if (sectionId != null) {
                // Only the menu's top-level sections are searched, so a nested section id is not
                // found and the view stays on the menu's first section.
                for (Section section : itemMenu.getSections()) {
                    if (section.getId() == sectionId.longValue()) {
                        itemSection = section;
                        break;
                    }
                }

                if (itemSection != null) {
                    // Opening at level 0 highlights the matching button in the first section bar.
                    setSection(itemSection, 0);
                    revalidate();
                }
            }
        }
    }

    /**
     * Stored for item buttons created later and applied at once to every current button, replacing
     * its action listener; every itemBar button is cast to ItemButton.
     */
    public void setItemAddedListener(ItemButton.ItemAddedListener itemAddedListener) {
        this.itemAddedListener = itemAddedListener;
        for (Component cmp : itemBar.getButtons()) {
            SelnotoButton button = (SelnotoButton)cmp;
            button.removeActionListener();
            (((ItemButton)button)).addItemAddedListener(itemAddedListener);            
        }
    }
        
    /**
     * Reports the stored fixed size so the parent layout gives the menu exactly fixedWidth by
     * fixedHeight regardless of its content.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        dim.setWidth(fixedWidth);
        dim.setHeight(fixedHeight);
        return dim;
    }    
}
