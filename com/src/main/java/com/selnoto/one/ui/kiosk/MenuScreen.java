/*
 * Builds the kiosk's menu-browsing screen. It first shows a grid of menu tiles; once a menu is
 * chosen, it shows a side bar and that menu's sections as rows of item buttons, above a dark
 * footer with the order total, recent items, start-over and checkout buttons. Menus are fetched
 * from the web service in the constructor. The rows built for the grid and for each menu live in
 * static caches, so a later instance re-adds them rather than rebuilding them, and cleanCache
 * first rebinds their data and listeners to that instance. The static selectedMenu and scrollY let
 * a recreated screen reopen the last menu at the last scroll offset. StoreChange events trigger
 * adjustAvailability, which refetches the menus and flips affected item buttons between enabled
 * and disabled.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Menu;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuScreen extends Container implements FormManager.OrderListener, MenuSideBar.MenuSelectListener, EventMessageListener {

    /**
     * Rows built by showMenu for each menu, keyed by menu id. The map is static so a later
     * instance can reattach the rows; compareMenus and clearCache drop entries.
     */
    private static final HashMap<Long, List<Component>> menuRowsMap = new HashMap<>();
    /**
     * Menus known to the previous instance; compareMenus checks them against the freshly fetched
     * list to decide which cached rows are stale.
     */
    private static final ArrayList<Menu> menuCache = new ArrayList<>();
    /**
     * Rows of the top-level menu grid built by showMenus; null forces the grid to be rebuilt on
     * the next showMenus call.
     */
    private static List<Component> menusRows;
    /**
     * Last menu shown, shared across instances. The constructor reopens it when no menu is passed.
     * Being non-null is also one of the conditions for showing the recent items strip.
     */
    public static Menu selectedMenu = null;
    /**
     * Item area scroll offset stored by deinitialize and applied once by the next constructor's
     * deferred block.
     */
    public static Integer scrollY = null;
    /**
     * Base spacing unit; every margin and padding on this screen is a multiple of it.
     */
    private final int m = Utilities.getMargin();
    private final SelnotoScrollable itemBox = new SelnotoScrollable();
    private final Container recentItemsBox = new Container(new BorderLayout());
    /**
     * The label starts from the checked-out order's subtotal at construction; after that,
     * orderChanged keeps it current.
     */
    private final Label totalLabel = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
    private final Label orderLabel = new Label(ResourceBundle.getInstance().getString("YOUR_ORDER").toUpperCase());
    private final Label typeLabel = new Label(FormManager.getCheckedOutOrder().getTypeLabel());
    private final RecentItemButtons recentItemButtons;
    /**
     * Menus fetched for this instance by getMenus; adjustAvailability replaces the whole list when
     * a refetch returns menus.
     */
    private final ArrayList<Menu> menus = new ArrayList<>();
    private final Container south = new Container(new BorderLayout());
    /**
     * Opens the review screen through pay. It starts disabled for an empty order, and orderChanged
     * toggles it. Its minimum size is 25% wide and 10% high of the smaller display side.
     */
    private final SelnotoButton checkout = new SelnotoButton.Builder()
        .setBgColor(0x50b9de)
        .setText(ResourceBundle.getInstance().getString("CHECKOUT").toUpperCase())
        .setMargin(0, 0, m * 2, 0)
        .addActionListener(ev -> pay())
        .setFont(Utilities.font(Configuration.getKioskMenuPayFontSize(), "MainBold"))
        .setMinWidth(Math.round(Utilities.getMinSide() * 0.25f))
        .setMinHeight(Math.round(Utilities.getMinSide() * 0.1f))
        .build();
    /**
     * Created lazily by the first showMenu call, so the menu grid view has no side bar.
     */
    private MenuSideBar menuSideBar;

    /**
     * With no menu given, the constructor reopens selectedMenu if one is stored, or shows the menu
     * grid otherwise.
     */
    public MenuScreen() {
        this(null);
    }

    /**
     * Lays out the footer and item area, fetches menus synchronously, then defers filling the item
     * area to a later event-dispatch cycle.
     */
    public MenuScreen(Menu menu) {
        super(new BorderLayout());

        Container center = new Container(new BorderLayout());
        Container totalsBox = new Container(BoxLayout.yCenter());
        Label totalPayment = new Label(ResourceBundle.getInstance().getString("TOTAL_PAYMENT"));
        Label taxLabel = new Label(" + " + ResourceBundle.getInstance().getString("TAX").toLowerCase());
        SelnotoButton startOver = new SelnotoButton.Builder()
            .setBgColor(0xffffff)
            .setFontColor(0x0c0d34)
            .setText(ResourceBundle.getInstance().getString("START_OVER").toUpperCase())
            .setIcon("refresh")
            .setMargin(0, 0, 0, 0)
            .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
            .addActionListener(ev -> startOver())
            .build();

        totalPayment.getAllStyles().setMarginBottom(m);
        totalPayment.getAllStyles().setFgColor(0xffffff);
        totalPayment.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalPaymentLabelFontSize(), "MainBold"));
        totalLabel.getAllStyles().setFgColor(0x50b9de);
        totalLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalFontSize(), "MainBold"));
        taxLabel.getAllStyles().setFgColor(0x86869a);
        taxLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTaxLabelFontSize(), "MainBold"));
        totalsBox.getAllStyles().setMarginRight(m * 2);

        orderLabel.getAllStyles().setFgColor(0xffffff);
        orderLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskYourOrderLabelFontSize(), "MainBold"));
        orderLabel.getAllStyles().setAlignment(CENTER);
        orderLabel.getAllStyles().setMarginBottom(m);
        typeLabel.getAllStyles().setFgColor(0x86869a);
        typeLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskOrderTypeLabelFontSize(), "MainRegular"));
        typeLabel.getAllStyles().setAlignment(CENTER);

        south.getAllStyles().setBgColor(0x0c0d34);
        south.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setPadding(m * 2,m * 2, m * 2, m * 2);
        itemBox.getAllStyles().setPadding(m * 3, m * 3, m * 3, m * 3);
        recentItemsBox.getAllStyles().setPaddingBottom(m * 2);
        // Checkout cannot be pressed while the order has no selections.
        if (FormManager.getCheckedOutOrder().getSelections().isEmpty()) {
            checkout.setEnabled(false);
        }

        center.add(BorderLayout.CENTER, itemBox);

        Container orderNameBox = new Container(BoxLayout.yCenter());
        orderNameBox.getAllStyles().setMargin(m * 2, 0, 0, m * 2);
        orderNameBox.addAll(orderLabel, typeLabel);

        // Width taken by the footer's padding and the order-name block. Recent item buttons get
        // the rest of the display. Example: m = 8 gives 32 of horizontal padding; with a block 200
        // wide and 16 of margin, w = 248, so a 1080-wide display leaves 832.
        int w = south.getStyle().getHorizontalPadding() + orderNameBox.getPreferredW() + orderNameBox.getStyle().getHorizontalMargins();
        // Each recent item button is sized at 15% of the smaller display side.
        recentItemButtons = new RecentItemButtons(Math.round(Utilities.getMinSide() * 0.15f), Display.getInstance().getDisplayWidth() - w);
        recentItemsBox.add(BorderLayout.WEST, orderNameBox);
        recentItemsBox.add(BorderLayout.CENTER, recentItemButtons);

        Container bottomRow = new Container(new BorderLayout());
        totalsBox.addAll(totalPayment, BoxLayout.encloseX(totalLabel, FlowLayout.encloseMiddle(taxLabel)));
        bottomRow.add(BorderLayout.EAST, BoxLayout.encloseX(checkout));
        bottomRow.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(totalsBox));
        bottomRow.add(BorderLayout.WEST, startOver);

        south.add(BorderLayout.CENTER, recentItemsBox);
        south.add(BorderLayout.SOUTH, bottomRow);

        add(BorderLayout.SOUTH, south);
        add(BorderLayout.CENTER, center);
        // The request runs here, before the deferred block, so menus is filled before any rows are
        // built or rebound.
        getMenus();

        // The strip appears only when the order has selections and a menu was opened before, so a
        // first visit to the grid keeps it hidden.
        if (!FormManager.getCheckedOutOrder().getSelections().isEmpty() && selectedMenu != null) {
            recentItemsBox.setHidden(false);
        } else {
            recentItemsBox.setHidden(true);
        }

        // Filling the item area is queued with callSerially so it runs after this constructor
        // returns. The row sizing in showMenus and showMenu reads itemBox's height.
        Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> {
            // Cached rows must get this instance's listeners and fresh item data before showMenu
            // or showMenus reattaches them.
            cleanCache();
            if (menu != null) {
                showMenu(menu);
                selectedMenu = menu;
            } else if (selectedMenu != null) {
                showMenu(selectedMenu);
            } else {
                showMenus();
            }

            // Smooth scrolling is switched off so the saved offset is applied as a jump, then
            // switched back on for user scrolling.
            if (scrollY != null) {
                itemBox.setSmoothScrolling(false);
                itemBox.setScrollY(scrollY);
                itemBox.setSmoothScrolling(true);
            }
        }));

        FormManager.getForm().resetKioskTimeout();
    }

    /**
     * Fetches the item again by id before opening it. An Item response opens the selection screen
     * with the prepared selection. Any other response clears selectedMenu and opens a new screen
     * on the menu grid. A thrown exception is only logged, and the user stays here.
     */
    private  static void newSelection(Selection selection, Item item) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId());
            Mappable mappable = response.getMappable();

            if (mappable instanceof Item) {
                FormManager.show(new SelectionScreen(selection, (Item)mappable, true));
            } else {
                selectedMenu = null;
                FormManager.show(new MenuScreen());
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Adds every returned mappable as a Menu, but only when the response's main mappable is a
     * Menu. On any other response or on an exception, menus stays empty and the grid has no tiles.
     */
    private void getMenus() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu/olo/includeItems");
            Mappable mappable = response.getMappable();
            if (mappable instanceof Menu) {
                for (Mappable m : response.getMappables()) {
                    menus.add((Menu)m);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Linear scan over the whole list; returns the last item with the given id, or null when none
     * matches.
     */
    private Item getItem(List<Item> items, long itemId) {
        Item item = null;
        for (Item it : items) {
            if (it.getId() == itemId) {
                item = it;
            }
        }
        return item;
    }

    /**
     * Linear scan over the whole list; returns the last menu with the given id, or null when none
     * matches.
     */
    private Menu getMenu(ArrayList<Menu> menus, long menuId) {
        Menu menu = null;
        for (Menu m: menus) {
            if (m.getId() == menuId) {
                menu = m;
            }
        }
        return menu;
    }

    /**
     * Collects the ids of cached menus missing from the fresh list and the ids of fresh menus
     * missing from the cache. Cached rows under those ids are dropped, and any collected id also
     * discards the grid rows. Example: cache {1, 2} and fresh {2, 3} give remove = [1, 3]; the
     * grid is rebuilt and only menu 2's rows survive. The cache is then replaced by the fresh
     * list.
     */
    private void compareMenus() {
        ArrayList<Long> remove = new ArrayList<>();
        for (int i = 0; i < menuCache.size(); i++ ) {
            Menu menu = menuCache.get(i);
            Menu newMenu = getMenu(menus, menu.getId());
            if (newMenu == null) {
                remove.add(menu.getId());
            }
        }

        for (int i = 0; i < menus.size(); i++) {
            Menu newMenu = menus.get(i);
            Menu menu = getMenu(menuCache, newMenu.getId());
            if (menu == null) {
                remove.add(newMenu.getId());
                // A stored selectedMenu whose id is among the newly seen menus is swapped for the
                // fresh object, so later lookups by it read current sections.
                if (selectedMenu != null && selectedMenu.getId() == newMenu.getId()) {
                    selectedMenu = newMenu;
                }
            }
        }

        if (!remove.isEmpty()) {
            menusRows = null;
            for (Long id: remove) {
                menuRowsMap.remove(id);
            }
        }
        menuCache.clear();
        menuCache.addAll(menus);
    }

    /**
     * Detaches every cached row from the container it was last added to and rebinds it to this
     * instance. Menu buttons get the fresh menu object and a listener calling this instance's
     * showMenu. Item buttons get the matching item from this instance's menus and the same enabled
     * or disabled treatment addSection applies. compareMenus runs first so rows it discards are
     * not rebound.
     */
    private void cleanCache() {
        compareMenus();
        if (menusRows != null) {
            for (Component cmp: menusRows) {
                // A component can have only one parent, so rows still attached to a previous
                // instance's item area are detached before being added here.
                cmp.remove();
                if (cmp instanceof Container) {
                    for (Component c: ((Container) cmp).getChildrenAsList(true)) {
                        if (c instanceof MenuButton) {
                            MenuButton menuButton = (MenuButton) c;
                            menuButton.update(getMenu(menus, menuButton.getMenu().getId()));
                            menuButton.setActionListener(ev -> showMenu(menuButton.getMenu()));
                        }
                    }
                }
            }
        }

        for (List<Component> cmps: menuRowsMap.values()) {
            for (Component cmp: cmps) {
                cmp.remove();
                if (cmp instanceof Container) {
                    for (Component c: ((Container) cmp).getChildrenAsList(true)) {
                        if (c instanceof ItemButton) {
                            ItemButton itemButton = (ItemButton) c;
                            // The button's old menu id is copied onto the fresh item, so the
                            // selection built below records the menu the row belongs to.
                            Long menu = itemButton.getItem().getMenu();
                            Item item = getItem(((ItemButton) c).getItem().getId());
                            // Buttons whose item is no longer found in the fresh menus keep their
                            // previous state and listener.
                            if (item != null) {
                                item.setMenu(menu);
                                itemButton.update(item);
                                // An item is clickable when it is valid and its available count is
                                // null or nonzero. Otherwise the button looks disabled and
                                // pressing it shows an unavailable notice.
                                if (item.isValid() && (item.getAvailable() == null || item.getAvailable() != 0)) {
                                    Selection selection = new Selection();
                                    selection.setName(item.getName());
                                    selection.setItem(item.getId());
                                    selection.setCharge(item.getPrice());
                                    selection.setMenu(item.getMenu());
                                    selection.setQuantity(1);
                                    itemButton.setActionListener(ev -> newSelection(selection, item));
                                } else {
                                    itemButton.setLookDisabled();
                                    itemButton.setActionListener(ev -> new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("ITEM_UNAVAILABLE")).show());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches each menu's sections, checking a section's subsection items before the section's
     * own items, and returns the first match. Only these two levels are searched; it returns null
     * when no item has the id.
     */
    private Item getItem(long itemId) {
        Item item = null;
        for (Menu menu: menus) {
            List<Section> sections = menu.getSections();
            if (sections != null) {
                for (Section section: sections) {
                    List<Section> subsections = section.getSections();
                    if (subsections != null) {
                        for (Section subsection: subsections) {
                            List<Item> items = subsection.getItems();
                            if (items != null) {
                                for (Item i: items) {
                                    if (i.getId() == itemId) {
                                        item = i;
                                        return item;
                                    }
                                }
                            }
                        }
                    }
                    List<Item> items = section.getItems();
                    if (items != null) {
                        for (Item i: items) {
                            if (i.getId() == itemId) {
                                item = i;
                                return item;
                            }
                        }
                    }
                }
            }
        }
        return item;
    }

    /**
     * Fills the item area with the menu grid, reusing menusRows when present. Otherwise it builds
     * tiles sized from the widest single word of any menu name in the large menu font, so no word
     * has to break. The processing indicator is dismissed in finally even if building throws.
     */
    private void showMenus() {
        AsyncModal.showProcessing();
        try {
            itemBox.removeAll();
            if (menusRows != null) {
                for (Component cmp: menusRows) {
                    itemBox.add(cmp);
                }
            } else {
                int maxWidth = 0;
                Font font = Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold");
                for (Menu menu: menus) {
                    ArrayList<String> words = StringUtils.split(menu.getName(), " ");
                    for (String word: words) {
                        int w = font.stringWidth(word);
                        if (w > maxWidth) {
                            maxWidth = w;
                        }
                    }
                }

                Container row = new Container(BoxLayout.x());
                int sides = itemBox.getStyle().getHorizontalMargins() + itemBox.getStyle().getHorizontalPadding();
                int totalWidth = Display.getInstance().getDisplayWidth() - sides;
                // Column count is how many widest-word tiles plus 4m fit, at least 1 and capped by
                // configuration. Example: totalWidth 1000, maxWidth 180 and m 10 fit floor(1000 /
                // 220) = 4 tiles; a cap of 3 gives num = 3, so width = (1000 - 40) / 3 = 320.
                int num = Math.min(Configuration.getKioskMenuCols(), Math.max(1, (int)Math.floor((double)totalWidth / (maxWidth + (m * 4)))));
                int width = (int) ((float) (totalWidth - (m * 2 * (num - 1))) / (float) num);
                int rows = (int) Math.ceil((double)menus.size() / (double)num);
                int totalHeight = itemBox.getHeight() - itemBox.getStyle().getVerticalPadding();
                int height = width;
                // Tiles are square unless the rows would leave vertical space, in which case they
                // stretch to fill it. Example: 7 menus in 3 columns make 3 rows, taking 3 * 320 +
                // 40 = 1000 of a 1200-high area, so height = (1200 - 40) / 3 = 386.
                if (rows * width + (rows - 1) * (m * 2) < totalHeight) {
                    height = (int) ((float) (totalHeight - (m * 2 * (rows - 1))) / (float) rows);
                }
                for (Menu menu: menus) {
                    MenuButton menuButton = new MenuButton(menu, width, height);
                    menuButton.setActionListener(ev -> showMenu(menu));
                    row.add(menuButton);
                    menuButton.getAllStyles().setMarginBottom(m * 2);
                    // Every tile except the last in a row gets a right gap. A full row is added to
                    // the item area and a new row started, so the final add below may add an empty
                    // row when the count divides evenly.
                    if (row.getComponentCount() < num) {
                        menuButton.getAllStyles().setMarginRight(m * 2);
                    } else {
                        itemBox.add(row);
                        row = new Container(BoxLayout.x());
                    }
                }
                itemBox.add(row);
                // The item area's children at this point are exactly the grid rows, and they
                // become the cached grid.
                menusRows = itemBox.getChildrenAsList(true);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }

        revalidate();
    }

    private void pay() {
        try {
            FormManager.show(new ReviewScreen(false));
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * The confirmation dialog is shown only when the store parameter parses as true; otherwise the
     * short-circuit skips it. The start screen opens only if cancelOrder also returns true.
     */
    private void startOver() {
        if ((!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) ||
                 Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"),
                               ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) &&
                FormManager.cancelOrder()) {
            FormManager.show(new StartScreen());
        }
    }

    /**
     * Adds a heading and divider unless the section is named "Items", then the section's items in
     * rows of num buttons, then recurses into its subsections. The heading is skipped when the
     * section has no items, but its subsections still render. Each item is stamped with the menu
     * id so selections record the menu.
     */
    private void addSection(Section section, Font sectionFont, Font subsectionFont, int num, int width, int height, long menu) {
        Container row = new Container(BoxLayout.x());
        Label label = new Label(section.getName());
        Divider divider = new Divider();
        label.getAllStyles().setFont(sectionFont);
        label.getAllStyles().setFgColor(0x0c0d34);
        divider.getAllStyles().setMargin(m, m, 0, 0);
        divider.getAllStyles().setBgColor(0x275278);

        if (section.getItems() != null && !section.getItems().isEmpty()) {
            if (!section.getName().equals("Items")) {
                itemBox.add(label);
                itemBox.add(divider);
            }

            for (Item item: section.getItems()) {
                item.setMenu(menu);
                ItemButton itemButton = new ItemButton(item, width, height);
                if (item.isValid() && (item.getAvailable() == null || item.getAvailable() != 0)) {
                    Selection selection = new Selection();
                    selection.setName(item.getName());
                    selection.setItem(item.getId());
                    selection.setCharge(item.getPrice());
                    selection.setMenu(item.getMenu());
                    selection.setQuantity(1);
                    itemButton.setActionListener(ev -> newSelection(selection, item));
                } else {
                    itemButton.setLookDisabled();
                    itemButton.setActionListener(ev -> new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("ITEM_UNAVAILABLE")).show());
                }

                row.add(itemButton);
                itemButton.getAllStyles().setMarginBottom(m * 2);
                if (row.getComponentCount() < num) {
                    itemButton.getAllStyles().setMarginRight(m * 2);
                } else {
                    itemBox.add(row);
                    row = new Container(BoxLayout.x());
                }
            }
        }

        // The current row is added even when empty, for example right after a full row was flushed
        // or when the section had no items.
        itemBox.add(row);
        if (section.getSections() != null) {
            for (Section s : section.getSections()) {
                // Nested sections at any depth use the subsection font for their heading.
                addSection(s, subsectionFont, subsectionFont, num, width, height, menu);
            }
        }
    }

    /**
     * The first call adds the side bar, widens the left padding and marks that the side bar must
     * scroll to this menu. Rows come from menuRowsMap when cached. Otherwise they are built inside
     * invokeAndBlock with callSeriallyAndWait, so they exist before the revalidate below, and then
     * they are cached. Menu tiles, the side bar and the constructor all call this method.
     */
    public void showMenu(Menu menu) {
        boolean scrollToMenu = false;
        if (menuSideBar == null) {
            menuSideBar = new MenuSideBar(menus);
            menuSideBar.setMenuSelectListener(this);

            add(BorderLayout.WEST, menuSideBar);
            itemBox.getAllStyles().setPaddingLeft(m * 6);
            scrollToMenu = true;
        }

        itemBox.removeAll();
        List<Component> menuRows = menuRowsMap.get(menu.getId());
        if (menuRows != null) {
            for (Component cmp: menuRows) {
                itemBox.add(cmp);
            }
        } else {
            AsyncModal.showProcessing();
            Display.getInstance().invokeAndBlock(() -> Display.getInstance().callSeriallyAndWait(() -> {
                try {
                    Font sectionFont = Utilities.font(Configuration.getKioskSectionFontSize(), "MainBold");
                    Font subsectionFont = Utilities.font(Configuration.getKioskSubsectionFontSize());
                    int sides = itemBox.getStyle().getHorizontalMargins() + itemBox.getStyle().getHorizontalPadding();
                    // The side bar's preferred width is taken out of the space left for item
                    // columns.
                    int totalWidth = Display.getInstance().getDisplayWidth() - sides - menuSideBar.getPreferredW();
                    // Columns fit as many minimum-width item buttons plus 2m as possible, at least
                    // 1 and capped by configuration.
                    int num = Math.min(Configuration.getKioskMenuItemsCols(), Math.max(1, (int) Math.floor((double) totalWidth / (double) (ItemButton.getMinWidth() + (m * 2)))));
                    int width = (int) ((float) (totalWidth - (m * 2 * (num - 1))) / (float) num);
                    int totalHeight = itemBox.getHeight() - itemBox.getStyle().getVerticalPadding();
                    // Vertical count assumes rows about as tall as the width plus 4m, and the
                    // height then divides the area evenly. Example: totalHeight 1200, width 300
                    // and m 10 give vNum = floor(1200 / 340) = 3, so height = (1200 - 40) / 3 =
                    // 386.
                    int vNum = Math.max(1, (int) Math.floor((double) totalHeight / (double) (width + (m * 4))));
                    int height = (int) ((float) (totalHeight - (m * 2 * (vNum - 1))) / (float) vNum);
                    if (menu.getSections() != null) {
                        for (Section section : menu.getSections()) {
                            addSection(section, sectionFont, subsectionFont, num, width, height, menu.getId());
                        }
                    }
                    // After building, the item area holds only this menu's rows, and they are
                    // cached under its id.
                    menuRowsMap.put(menu.getId(), itemBox.getChildrenAsList(true));
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }));
        }

        // Opening a menu reveals the recent items strip once the order has selections.
        if (recentItemsBox.isHidden() && !FormManager.getCheckedOutOrder().getSelections().isEmpty()) {
            recentItemsBox.setHidden(false);
        }

        revalidate();
        selectedMenu = menu;
        // Scrolling the side bar is deferred to a later cycle after layout and applied without
        // animation.
        if (scrollToMenu) {
            Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> {
                menuSideBar.setMenuBarSmoothScrolling(false);
                menuSideBar.selectMenu(menu, false);
                menuSideBar.setMenuBarSmoothScrolling(true);
            }));
        }
    }

    @Override
    public void menuSelectChanged(Menu menu) {
        showMenu(menu);
    }

    @Override
    public void orderChanged(Order order) {
        if (order != null) {
            totalLabel.setText(Utilities.formatCurrency(order.getSubTotal()));
            checkout.setEnabled(!order.getSelections().isEmpty());
            if (!order.getSelections().isEmpty() && selectedMenu != null) {
                recentItemsBox.setHidden(false);
                recentItemButtons.refresh();
            } else {
                recentItemsBox.setHidden(true);
            }
            revalidate();
        }
    }

    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> {
                if (selectedMenu != null) {
                    adjustAvailability();
                }
            });
        }
    }

    /**
     * Refetches the menus and finds the fresh copy of the selected menu. It pairs its items with
     * the current ones to build enable and disable id lists, then replaces menus and selectedMenu.
     * It then walks the selected menu's cached rows and switches each listed button. done limits
     * the comparison to the first matching fresh menu.
     */
    private void adjustAvailability() {
        ArrayList<Long> disable = new ArrayList<>();
        ArrayList<Long> enable = new ArrayList<>();

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/menu/olo/includeItems");
            Mappable mappable = response.getMappable();
            if (mappable instanceof Menu) {
                ArrayList<Menu> newMenus = new ArrayList(response.getMappables());
                boolean done = false;
                for (int i = 0; i < newMenus.size(); i++) {
                    Menu newMenu = newMenus.get(i);
                    Menu menu = getMenu(menus, newMenu.getId());
                    if (menu != null && newMenu.getId() == menu.getId() && newMenu.getId() == selectedMenu.getId() && !done) {
                        List<Section> newSections = newMenu.getSections();
                        List<Section> sections = menu.getSections();

                        // Sections and subsections are paired by position and compared only when
                        // both lists exist, have equal length and the ids at each position match.
                        // Items are paired by id. When the shapes differ no change is
                        // detected, but menus and selectedMenu are still replaced.
                        if (newSections != null && sections != null && newSections.size() == sections.size()) {
                            for (int j = 0; j < newSections.size(); j++) {
                                Section newSection = newSections.get(j);
                                Section section = sections.get(j);
                                if (newSection.getId() == section.getId()) {
                                    List<Section> newSubsections = newSection.getSections();
                                    List<Section> subsections = section.getSections();
                                    if (newSubsections != null && subsections != null && newSubsections.size() == subsections.size()) {
                                        for (int k = 0; k < newSubsections.size(); k++) {
                                            Section newSubsection = newSubsections.get(k);
                                            Section subsection = subsections.get(k);
                                            if (newSubsection.getId() == subsection.getId()) {
                                                List<Item> newItems = newSubsection.getItems();
                                                List<Item> items = subsection.getItems();
                                                for (int l = 0; newItems != null && items != null && l < newItems.size(); l++) {
                                                    Item newItem = newItems.get(l);
                                                    Item item = getItem(items, newItem.getId());
                                                    if (item == null) {
                                                        continue;
                                                    }
                                                    Integer newAv = newItem.getAvailable();
                                                    Integer av = item.getAvailable();
                                                    // For subsection items, enabled means valid with a
                                                    // null or positive count, and a change either way is
                                                    // recorded. Example: av 0 and a valid newAv 5 put
                                                    // the id in enable.
                                                    boolean wasEnabled = item.isValid() && (av == null || av > 0);
                                                    boolean isEnabled = newItem.isValid() && (newAv == null || newAv > 0);
                                                    if (isEnabled && !wasEnabled) {
                                                        enable.add(item.getId());
                                                    } else if (!isEnabled && wasEnabled) {
                                                        disable.add(item.getId());
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    List<Item> newItems = newSection.getItems();
                                    List<Item> items = section.getItems();
                                    for (int l = 0; newItems != null && items != null && l < newItems.size(); l++) {
                                        Item newItem = newItems.get(l);
                                        Item item = getItem(items, newItem.getId());
                                        if (item == null) {
                                            continue;
                                        }
                                        Integer newAv = newItem.getAvailable();
                                        Integer av = item.getAvailable();
                                        // Top-level section items are enabled only when valid; only a move
                                        // between 0 and null-or-positive counts.
                                        if (newItem.isValid() && (newAv == null || newAv > 0) && (av != null && av == 0)) {
                                            enable.add(item.getId());
                                        } else if ((newAv != null && newAv == 0) && (av == null || av > 0)) {
                                            disable.add(item.getId());
                                        }
                                    }
                                }
                            }
                        }

                        // The fresh copy of the menu becomes selectedMenu whether or not any
                        // change was found.
                        selectedMenu = newMenu;
                        done = true;
                    }
                }
                // On a Menu response, menus is replaced by the fetched list, so later lookups such
                // as getItem read current data.
                menus.clear();
                menus.addAll(newMenus);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // Only cached rows of the selected menu are touched; if none are cached, nothing changes.
        // Each id is removed from its list when applied, and the walk stops once both lists are
        // empty, so only the first button found with a given id is switched.
        if (!disable.isEmpty() || !enable.isEmpty()) {
            List<Component> cmps = menuRowsMap.get(selectedMenu.getId());
            if (cmps != null) {
                for (int i = 0; i < cmps.size() && (!disable.isEmpty() || !enable.isEmpty()); i++) {
                    Component cmp = cmps.get(i);
                    if (cmp instanceof Container) {
                        List<Component> children = ((Container) cmp).getChildrenAsList(true);
                        for (int j = 0; j < children.size() && (!disable.isEmpty() || !enable.isEmpty()); j++) {
                            Component c = children.get(j);
                            if (c instanceof ItemButton) {
                                ItemButton itemButton = (ItemButton) c;
                                if (disable.remove(itemButton.getItem().getId())) {
                                    itemButton.setLookDisabled();
                                    itemButton.setActionListener(ev -> new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("ITEM_UNAVAILABLE")).show());
                                } else if (enable.remove(itemButton.getItem().getId())) {
                                    Selection selection = new Selection();
                                    Item item = itemButton.getItem();
                                    selection.setName(item.getName());
                                    selection.setItem(item.getId());
                                    selection.setCharge(item.getPrice());
                                    // The selection records the selected menu's id rather than any
                                    // menu stored on the item.
                                    selection.setMenu(selectedMenu.getId());
                                    selection.setQuantity(1);

                                    itemButton.setLookEnabled();
                                    itemButton.setActionListener(ev -> newSelection(selection, item));
                                }
                            }
                        }
                    }
                }
                revalidate();
            }
        }
    }

    @Override
    protected void initComponent() {
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        // Saved for the next instance, which restores it in its constructor.
        scrollY = itemBox.getScrollY();
        // When this screen is no longer on the current form, all cached rows are detached so
        // another instance can add them. Grid menu buttons also drop the listeners that call this
        // instance's showMenu.
        if (! FormManager.isOnCurrentForm(this)) {
            for (List<Component> list: menuRowsMap.values()) {
                for (Component cmp: list) {
                    cmp.remove();
                }
            }

            if (menusRows != null) {
                for (Component cmp: menusRows) {
                    cmp.remove();
                    if (cmp instanceof Container) {
                        for (Component c: ((Container) cmp).getChildrenAsList(true)) {
                            if (c instanceof MenuButton) {
                                ((MenuButton) c).setActionListener(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties the row caches and the menu cache so the next screen rebuilds every row;
     * selectedMenu and scrollY are left as they are.
     */
    public static void clearCache() {
        menuRowsMap.clear();
        menuCache.clear();
        menusRows = null;
    }
}
