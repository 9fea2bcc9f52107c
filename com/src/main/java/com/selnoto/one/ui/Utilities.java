/*
 * Static helpers for the touchscreen UI. They keep a cache of icon images read from the app home
 * directory and refreshed from the server's icon list, and they convert points to pixels using the
 * display's pixel density. They also run the dialog flows that add a selection to the checked-out
 * order, or that print and email receipts after a server response. preloadIcons, preloadImage and
 * getImage share imageMap and imageLastModified, so each icon file is decoded once and reloaded
 * only when its modification time moves forward. newSelection collects weight, quantity and name
 * input before handing off to addSelection, which keeps reposting the selection until the server
 * answers with an order. The other methods cover text entry, colours, date arithmetic, currency
 * denominations and reset codes.
 */
package com.selnoto.one.ui;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.RE;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.one.ui.mobile.EnterText;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utilities {
    /**
     * Built lazily by getIconFont on first use and reused afterwards, so its size is fixed by
     * whatever font size is configured at that first call.
     */
    private static Font ICON_FONT = null;

    public static final String RESOURCE_ICON_URL_PREFIX = "resource://";
    private static final Resources RES = Resources.getGlobalResources();

	public static final int BLUE = 561351;
    public static final int LIGHT_BLUE = 8900331;
    public static final int BLACK = 0;
    public static final int WHITE = 16777215;
    public static final int LIGHT_GREEN = 9498256;
    public static final int GREEN = 114774;
    public static final int LIGHT_GREY = 15921906;
	public static final int GREY = 8421504;
    public static final int SLATE_GREY = 5465471;
    public static final int RED = 13971546;
    public static final int ORANGE = 16753920;
    public static final int VERY_LIGHT_GREY = 15527924;
	public static final int DARK_GREY = 4345957;
	public static final int DARK_BLUE = 17036;
    public static final int LIGHT_BG_COLOR = 0xF7F8FA;
    public static int FONT_COLOR = 0x0F1E43;

    /**
     * Pixels per millimetre, taken from the pixel count the display reports for 10 mm and divided
     * by 10; evaluated once when the class is loaded.
     */
    public static final float PIXELS_PER_MM = Display.getInstance().convertToPixels(10, false) / 10.0f;
    /**
     * Millimetres in one typographic point (1/72 inch, that is 25.4 / 72).
     */
    public static final float MM_PER_PT = 0.35277778f;

    /**
     * Decoded icons keyed by the icon URL exactly as given, a path relative to the app home
     * directory; getImage fills it and preloadIcons prunes it.
     */
    private static final Map<String, Image> imageMap = new HashMap<>();
    /**
     * File modification time of each cached icon at the moment it was loaded; preloadImage
     * compares it with the current value to evict stale entries.
     */
    private static final Map<String, Long> imageLastModified = new HashMap<>();

    /**
     * Logo path whose last load failed; getStoreLogo uses it to show the invalid-logo notification
     * once per failing path instead of on every call.
     */
    private static String failedLogoPath = null;

    /**
     * Fetches the icon URL list from the server (the online-ordering list in kiosk mode) and loads
     * each icon into the cache. It then evicts cached icons that are no longer listed and adds the
     * newly loaded ones, in hidden batches, to a layered pane that is revalidated after each
     * batch.
     */
    public static void preloadIcons() {
        Log.p("preloadIcons");
        ArrayList<String> iconUrls = new ArrayList<>();
        ArrayList<String> newIconUrls = new ArrayList<>();
        ArrayList<String> unusedIconUrls = new ArrayList<>();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(FormManager.getMode() == FormManager.KIOSK ? "/ui/store/iconUrls/olo" : "/ui/store/iconUrls");
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                // Only a list payload is used; any other response leaves iconUrls empty.
                for (String iconUrl : (List<String>) ((MappableList) response.getMappable()).getList()) {
                    Log.p("iconUrl: " + iconUrl);
                    preloadImage(iconUrl, iconUrls, newIconUrls);
                }
            }
        } catch (Exception ex) {
            // When the request fails, iconUrls stays empty, so the loop below evicts every cached
            // icon.
            Log.e(ex);
        }

        // Keys are collected first and removed afterwards, because removing from imageMap while
        // iterating its keySet would throw ConcurrentModificationException.
        for (String iconUrl : imageMap.keySet()) {
            if (!iconUrls.contains(iconUrl)) {
                unusedIconUrls.add(iconUrl);
            }
        }
        for (String iconUrl : unusedIconUrls) {
            imageMap.remove(iconUrl);
        }

        if (!newIconUrls.isEmpty()) {
            Container pane = Display.getInstance().getCurrent().getLayeredPane(Utilities.class, false);
            Container container = new Container();

            // The counter starts at 1 and is incremented before the test, so the first batch
            // closes after 14 icons (i reaches 15) and each later batch after 15 more; 40 new
            // icons give batches of 14, 15 and 11.
            int i = 1;
            for (String iconUrl : newIconUrls) {
                // Container.add(Image) wraps the image in a label.
                container.add(imageMap.get(iconUrl));
                if (++i % 15 == 0) {
                    container.setVisible(false);
                    pane.add(container);
                    pane.revalidate();
                    // Each full batch is detached right after the revalidate, so at most one of
                    // these batch containers stays in the pane at a time.
                    container.remove();
                    container = new Container();
                }
            }

            // The last, possibly partial, batch is added hidden and left in the pane.
            container.setVisible(false);
            pane.add(container);
            pane.revalidate();
        }
        Log.p("preloadIcons done");
    }

    public static void preloadImage(String iconUrl, ArrayList<String> iconUrls, ArrayList<String> newIconUrls) {
        // A cached entry is dropped when its recorded time is older than the file's current
        // modification time, so getImage below reads the file again. iconUrl goes into iconUrls
        // whenever it loads, and also into newIconUrls when it was not cached before this call.
        Long lastModifed = imageLastModified.get(iconUrl);
        if (lastModifed != null && lastModifed < Selnoto.getFileLastModified(iconUrl)){
            imageLastModified.remove(iconUrl);
            imageMap.remove(iconUrl);
        }

        // Captured before getImage, which may fill the cache; after that call a fresh load can no
        // longer be told apart from a cache hit.
        boolean imageDidNotExist = imageMap.get(iconUrl) == null;
        if (getImage(iconUrl) != null) {
            iconUrls.add(iconUrl);
            if (imageDidNotExist) {
                newIconUrls.add(iconUrl);
            }
        }
    }

    public static Image getImage(String iconUrl) {
        // Returns the cached image or loads it from the app home directory on a miss; a null
        // iconUrl or a failed load returns null.
        Image image = imageMap.get(iconUrl);

        // Pre-Load the local iconUrl into 'image', so that it can be used later without causing any freezes
        if (image == null && iconUrl != null) {
            try {
                // On the win platform the file is streamed into an EncodedImage, using the file's
                // length as the byte count; other platforms decode the file by path and then wrap
                // it as an EncodedImage.
                if (Display.getInstance().getPlatformName().equals("win")) {
                    FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                    String path = fileSystemStorage.getAppHomePath() + iconUrl;
                    File file = new File(path);
                    try (InputStream inputStream = fileSystemStorage.openInputStream(path)) {
                        image = EncodedImage.create(inputStream, (int) file.length());
                    }
                } else {
                    image = EncodedImage.createFromImage(Image.createImage(FileSystemStorage.getInstance().getAppHomePath() + iconUrl), true);
                }

            } catch (Exception ex) {
                // A failed load is only logged; image stays null, nothing is cached, and the next
                // call tries the file again.
                Log.e(ex);
            }
            // With icon preloading disabled, loaded images are still returned but never cached, so
            // each call reads the file anew.
            if (image != null && !Configuration.isIconPreloadingDisabled()) {
                imageMap.put(iconUrl, image);
                imageLastModified.put(iconUrl, Selnoto.getFileLastModified(iconUrl));
            }
        }
        return image;
    }

    public static void openExternalUrl(String title, String url) {
        // Shows a modal whose container gets a browser on url and an OK button that closes it
        // through close. The browser is built inside FormManager.THREAD.run and is attached to the
        // container through callSerially, which runs on the EDT.
        AsyncModal.showProcessing();
        try{
            Container container = new Container(new BorderLayout());

            FormManager.THREAD.run(() -> {

                Browser browser = new Browser();
                SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> close(container)).build();
                browser.setURL(url);
                Display.getInstance().callSerially(() -> {
                    container.add(BorderLayout.CENTER, browser);
                    container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
                    container.revalidate();
                });
            });

            Modal modal = new Modal(title, container);
            modal.show(95, 95);
        } finally {
            // The processing indicator is dismissed in finally even when building or showing the
            // modal throws.
            AsyncModal.disposeProcessing();
        }
    }

    /** Gets brightness value of the given color in the range from 0 (black) to 255 (white) */
    public static int getColorBrightness(int color) {
        // Red, green and blue come from bits 16-23, 8-15 and 0-7; any alpha bits are masked off.
        double r = ((color & 0x00FF0000) >> 16);
        double g = ((color & 0x0000FF00) >> 8);
        double b = (color & 0x000000FF);
        // Luma weightings for human perception of each rgb channel
        int luminance = (int)((0.2126 * r) + (0.7152 * g) + (0.0722 * b));
        return luminance;
    }

    /**
     * Scales each channel of the given color by the given factor.
     * Values below 1.0f darken the color, values above 1.0f brighten it;
     * a channel that overflows 255 spreads half of the excess to the other channels.
     *
     * @param rgb the source color int
     * @param amount the factor each channel is multiplied by
     * @return The manipulated color int
     */
    public static int manipulateColor(int rgb, float amount) {
        // Worked example: red 200, green 100 and blue 50 with amount 1.5 become 300, 150 and 75.
        // Red overflows by 45, so 22 (45 / 2, integer division) is added to the others, giving
        // 255, 172 and 97.
        int int_red = (rgb & 0x00FF0000) >> 16;
        int int_green = (rgb & 0x0000FF00) >> 8;
        int int_blue = (rgb & 0x000000FF);

        int_red = Math.round(int_red * amount);
        int_green = Math.round(int_green * amount);
        int_blue = Math.round(int_blue * amount);

        int tempr, tempg, tempb;

        // Plain clamping covers the case without overflow; a negative amount drives every channel
        // to 0.
        tempr = clampInt(int_red, 0, 255);
        tempg = clampInt(int_green, 0, 255);
        tempb = clampInt(int_blue, 0, 255);

        int temp;

        // The overflow branches read the unclamped products, and each branch assigns all three
        // channels. When several channels overflow, the last branch that applies decides the
        // result: blue wins over green, and green wins over red.
        if (int_red > 255) {
            temp = (int_red - 255) / 2;
            tempr = 255;
            tempg = clampInt(int_green + temp, 0, 255);
            tempb = clampInt(int_blue + temp, 0, 255);
        }
        if (int_green > 255) {
            temp = (int_green - 255) / 2;
            tempr = clampInt(int_red + temp, 0, 255);
            tempg = 255;
            tempb = clampInt(int_blue + temp, 0, 255);
        }
        if (int_blue > 255) {
            temp = (int_blue - 255) / 2;
            tempr = clampInt(int_red + temp, 0, 255);
            tempg = clampInt(int_green + temp, 0, 255);
            tempb = 255;
        }

        // The channels are reassembled without an alpha byte, so the top 8 bits of the result are
        // always clear.
        rgb = tempr;
        rgb = (rgb << 8) + tempg;
        rgb = (rgb << 8) + tempb;

        return rgb;
    }

    /**
     * Provides a font at a specific pt size.
     *
     * @param pt the point size of the font.
     * @return a Font object at the provided point size.
     */
    public static Font font(float pt) {
        return font(pt, "MainRegular");
    }

    public static Font font(float pt, String type) {
        return font(pt, type, 0);
    }

    public static Font font(float pt, String type, int style) {
        // Loads the platform font named after the native: prefix and derives a copy sized to
        // ptToPixel(pt) pixels, with style passed through as the style flags.
        return Font.createTrueTypeFont("native:" + type).derive(ptToPixel(pt), style);
    }

    public static Font fontPixels(int pixels) {
        return fontPixels(pixels, "MainRegular");
    }

    public static Font fontPixels(int pixels, String type) {
        // Same as font, but the size is given in raw pixels and the style is always 0.
        return Font.createTrueTypeFont("native:" + type).derive(pixels, 0);
    }

    public static String getSelnotoIconId(String iconName){
        // The icon mapping holds each icon's character code as a decimal string, which is turned
        // into a one-character string for drawing with the icon font. An unmapped name yields
        // null, and a non-numeric id makes parseInt throw NumberFormatException.
        String id = FormManager.getIconMapping().get(iconName);
        return id == null ? null : Character.valueOf((char)Integer.parseInt(id)).toString();
    }

    public static int ptToPixel(float pt) {
        // Converts points to millimetres, then millimetres to pixels, truncating the result; at 10
        // px/mm, 12 pt is 12 × 0.3528 × 10 = 42.3, returned as 42.
        return (int) (pt * MM_PER_PT * PIXELS_PER_MM);
    }

    public static String formatCurrency(Long number){
        // A null amount is shown as zero; the bundle's currency symbol is prepended with no space.
        return (ResourceBundle.getInstance().getString("CURRENCY_SYMBOL") + Formatter.formatCurrency(number == null ? 0 : number));
    }

    public static float getCornerRadius() {
        String param = Configuration.getParam("TS_CORNER_RADIUS");
        // A numeric TS_CORNER_RADIUS parameter wins. Otherwise the radius is 0 when round borders
        // are off, 1 in mobile mode and 2 in any other mode.
        return param != null && StringUtils.isNumeric(param) ? Float.parseFloat(param) : !FormManager.useRoundBorders() ? 0f : FormManager.getMode() == FormManager.MOBILE ? 1f : 2f;
    }

    public static Font getIconFont(){
        if (ICON_FONT == null) {
             // Loaded from the bundled icomoon.ttf and sized from the configured font size, read
             // as points.
             ICON_FONT = Font.createTrueTypeFont("icomoon", "icomoon.ttf").derive(ptToPixel(Configuration.getFontSize()), 0);
        }
        return ICON_FONT;
    }

    public static Image getIcon(String iconUrl, float pointSize){
        return getIcon(iconUrl, WHITE, pointSize);
    }

    /**
     * Gets the icon for the given iconUrl at the given pointSize. <p>
     * If the iconUrl string starts with "resource://", the icon will be loaded as a resource icon and scaled if its height differs from the requested size.<p>
     * If the iconUrl starts with ".", it is treated as a local file path.<p>
     * Otherwise, the iconUrl is expected to be the name of an selnoto font icon.
     * @param iconUrl
     * @param pointSize The point size at which the icon should be returned.
     * @return the icon at the given font size, or null if not found.
     */
    public static Image getIcon(String iconUrl, int color, float pointSize) {
        // Converts the point size to pixels and delegates to the pixel overload.
        return getIcon(iconUrl, color, ptToPixel(pointSize));
    }

    public static Image getIcon(String iconUrl, int pixelSize){
        return getIcon(iconUrl, WHITE, pixelSize);
    }

    /**
     * Gets the icon for the given iconUrl at the given pixelSize. <p>
     * If the iconUrl string starts with "resource://", the icon will be loaded as a resource icon and scaled if its height differs from the pixelSize.<p>
     * If the iconUrl starts with ".", it is treated as a local file path.<p>
     * Otherwise, the iconUrl is expected to be the name of an selnoto font icon.
     * @param iconUrl
     * @param pixelSize The pixelSize at which the icon should be returned.
     * @return the icon at the given font size, or null if not found.
     */
    public static Image getIcon(String iconUrl, int color, int pixelSize) {
        Image image = null;

        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Local files go through the shared cache, which keeps the unscaled image.
            // scaledHeight returns a new image, so the cached copy keeps its original size for
            // other callers.
            if (iconUrl.startsWith(".")) {
                try {
                    image = getImage(iconUrl);
                    if (image != null && image.getHeight() != pixelSize) {
                        image = image.scaledHeight(pixelSize);
                    }
                } catch (Exception ex) {
                    // getImage handles its own load errors, so this handler sees failures from
                    // measuring or scaling. Besides logging, it queues a report to the configured
                    // exception address that names the store, the terminal when one is set, and
                    // the URL.
                    Log.e(ex);
                    // Nothing is queued when no email manager exists.
                    EmailManager emailManager = Manager.getEmailManager();
                    if (emailManager != null){
                        emailManager.addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getExtendedName() + ": Image.createImage failed" +
                            (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "Store: " + Manager.getStore().getExtendedName() + " (ID: " + Manager.getStore().getId() + ")" + "\nURL: " + iconUrl);
                    }
                }
            } else if (iconUrl.startsWith(RESOURCE_ICON_URL_PREFIX)){
                // The prefix is stripped to get the image name inside the global resource bundle.
                image = Resources.getGlobalResources().getImage(iconUrl.substring(RESOURCE_ICON_URL_PREFIX.length()));
                if (image != null && image.getHeight() != pixelSize) {
                    image = image.scaledHeight(pixelSize);
                }
            } else {
                String selnotoIconId = getSelnotoIconId(iconUrl);
                if (selnotoIconId != null) {
                    // Font icons are drawn as a square of pixelSize by pixelSize in the given
                    // colour; the colour argument has no effect on the two image branches above.
                    image = com.codename1.ui.FontImage.createFixed(selnotoIconId, getIconFont(), color, pixelSize, pixelSize);
                }
            }
        }
        return image;
    }

    public static int clampInt(int value, int min, int max) {
        // clampInt(300, 0, 255) is 255 and clampInt(-4, 0, 255) is 0; if min exceeds max, the
        // result is min.
        return Math.max(min, Math.min(value, max));
    }

    public static Image getStoreLogo(){
        // Returns null when the store has no logo path, when loading throws, or when the loaded
        // image has no size.
        Image storeLogo = null;
        String logoPath = Manager.getStore().getLogoFullPath();
        if (logoPath != null) {
            try {
                storeLogo = Image.createImage(FileSystemStorage.getInstance().getAppHomePath() + logoPath);
                // An image with neither width nor height is treated as a failed load.
                if (storeLogo.getHeight() <= 0 && storeLogo.getWidth() <= 0){
                    storeLogo = null;
                }
            } catch (Exception ex) {
                Log.e(ex);
                storeLogo = null;
            }

            // Notifies once per failing path: failedLogoPath remembers the path, so repeated calls
            // with the same bad path stay quiet, while a different bad path notifies again.
            if (storeLogo == null && (failedLogoPath == null || !failedLogoPath.equals(logoPath))){
                failedLogoPath = logoPath;
                // callSerially places the notification on the EDT, whatever thread called this.
                Display.getInstance().callSerially(() -> new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("STORE_LOGO_INVALID_MSG")).show());
            } else if (storeLogo != null && failedLogoPath != null && failedLogoPath.equals(logoPath)){
                failedLogoPath = null;
            }
        }

        return storeLogo;
    }

	/**
	 * Closes the form hosting cmp and reports whether it was a Modal or a Dialog; a component on
	 * any other form is left alone and false is returned. Modal is tested first, so a Modal gets
	 * forceDispose and cmp is also detached from its parent.
	 */
	public static boolean close(Component cmp) {
        boolean closed = false;
        if (cmp.getComponentForm() instanceof Modal) {
            ((Modal)cmp.getComponentForm()).forceDispose();
			cmp.remove();
            closed = true;
        } else if (cmp.getComponentForm() instanceof Dialog) {
			((Dialog) cmp.getComponentForm()).dispose();
            closed = true;
        }
        return closed;
    }

    public static boolean newSelection(Selection selection){
        return newSelection(selection, null);
    }

    public static boolean newSelection(Selection selection, Menu menu){
        // For a selection with an item id, fetches the item and then prompts, in order, for scale
        // weight, quantity and name where the item asks for them. Cancelling any prompt sets
        // error, which skips the later prompts and the add. Returns true only when addSelection
        // succeeds. A failed item fetch also refreshes the given menu, if there is one.
        boolean error = false;
        boolean exception = false;
        if (selection.getItem() != null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem());
                Mappable mappable = response.getMappable();
                if (mappable instanceof Item) {
                    Item item = (Item) mappable;
                    if (item.isUseScale()){
                        // GetWeight returns null when the user cancels, and that aborts the whole
                        // selection.
                        Manager.Weight weight = GetWeight.show();
                        if (weight != null){
                            selection.setWeight(weight.getWeight());
                            selection.setWeightManual(weight.isManual());
                        } else {
                            error = true;
                        }
                    }

                    if (!error && item.isPromptForQuantity()) {
                        Long quantity = Numpad.getNumber(ResourceBundle.getInstance().getString("QUANTITY"), 1L, 1, 4);
                        if (quantity != null){
                            // Only a quantity above 1 is written, so entering 1 keeps whatever
                            // quantity the selection already had.
                            if (quantity > 1){
                                selection.setQuantity(quantity.intValue());
                            }
                        } else {
                            error = true;
                        }
                    }
                    if (!error && item.isPromptForName()) {
                        // The input starts with the item name and a dash for the user to extend;
                        // an empty answer counts as a cancel.
                        String name = getText(ResourceBundle.getInstance().getString("NAME"), item.getName() + " - ", true);
                        if (name != null && !name.isEmpty()){
                            selection.setName(name);
                        } else {
                            error = true;
                        }
                    }
                } else {
                    // A response that is not an Item is handled like an exception, so the menu is
                    // refreshed.
                    error = true;
                    exception = true;
                }
            } catch (Exception ex) {
                Log.e(ex);
                error = true;
                exception = true;
            }
        }

        // A selection with no item id reaches this point without any prompts.
        if (!error){
            error = !addSelection(selection);
        }

        if (exception && menu != null){
            menu.refresh();
        }

        return !error;
    }

    public static TerminalClient getSwipeButtonTerminalClient() {
        // Returns the store's client for the terminal's payment terminal only when that client can
        // read card data and no separate card reader is configured; otherwise null.
        TerminalClient terminalClient = null;
        if (Manager.getTerminal().getPaymentTerminal() != null){
            TerminalClient tc = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            if (tc.supportsGetPaymentCardData() && Manager.getCardReader() == null){
                terminalClient = tc;
            }
        }
        return terminalClient;
    }

    public static TerminalClient getMifareClassicTerminalClient() {
        // Same lookup, kept only when the client supports MIFARE Classic; there is no card-reader
        // check here.
        TerminalClient terminalClient = null;
        if (Manager.getTerminal().getPaymentTerminal() != null){
            TerminalClient tc = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            if (tc.supportsMifareClassic()){
                terminalClient = tc;
            }
        }
        return terminalClient;
    }

    private static boolean addSelection(Selection selection){
        // Posts the selection to the checked-out order and acts on the reply. An Order reply
        // becomes the current order and yields true. A map reply may carry an updated selection
        // and one prompt: preparation group, sides, combo group or price. The answer is written
        // into the matching node and the whole selection is posted again by recursion, until an
        // Order arrives or the user cancels, which yields false. No checked-out order, or any
        // exception, also yields false.
        boolean success = false;
        if (FormManager.getCheckedOutOrder() != null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection", selection);
                Mappable mappable = response.getMappable();

                // Server status messages are shown before the payload is examined.
                handleStatus(response);

                if (mappable instanceof MappableMap) {
                    MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map map = ((MappableMap) mappable).getMap();
                    if (map.get("selection") != null) {
                        // The server's copy replaces the local selection, so the lookups by
                        // selectionRemoteId below search the server's version of the tree.
                        selection = factory.create(Selection.class, (Map) map.get("selection"));
                    }
                    // Only one prompt is handled per reply, checked in the order preparation
                    // group, sides, combo group, price.
                    if (map.get("promptForPreparationGroup") != null) {
                        PreparationGroup preparationGroup = new PreparationGroup();
                        String selectionRemoteId = (String) map.get("selectionRemoteId");
                        // Finds the nested node the prompt is for; if it is missing, nothing is
                        // shown and false is returned.
                        Selection needsPreparation = getSelection(selection, selectionRemoteId);
                        preparationGroup.read(factory, (Map) map.get("promptForPreparationGroup"));
                        if (needsPreparation != null) {
                            // root keeps the top of the tree. The edits below go into
                            // needsPreparation, a node inside that same tree, so reposting root
                            // carries them.
                            Selection root = selection;
                            SelectPreparations selectPreparations = new SelectPreparations(preparationGroup);
                            ArrayList<Preparation> preparations = SelectPreparations.show(needsPreparation.getName() + ": " + preparationGroup.getName(), selectPreparations);
                            if (preparations != null) {
                                if (needsPreparation.getPreparations() == null){
                                    // New preparations are appended after any the node already
                                    // has.
                                    needsPreparation.setPreparations(new ArrayList(preparations));
                                } else {
                                    needsPreparation.getPreparations().addAll(new ArrayList(preparations));
                                }

                                if (needsPreparation.getPreparationGroups() == null){
                                    // The group id is recorded on the same node, next to the
                                    // preparations chosen for it.
                                    needsPreparation.setPreparationGroups(new ArrayList(Arrays.asList(preparationGroup.getId())));
                                } else{
                                    needsPreparation.getPreparationGroups().add(preparationGroup.getId());
                                }

                                // findAndUpdateSelection returns root, which already holds the
                                // edited node.
                                success = addSelection(findAndUpdateSelection(root, needsPreparation));
                            }
                        }
                    } else if (map.get("promptForSides") != null) {
                        Item item = factory.create(Item.class, (Map) map.get("promptForSides"));
                        String selectionRemoteId = (String) map.get("selectionRemoteId");
                        Selection needsSides = getSelection(selection, selectionRemoteId);
                        if (needsSides != null) {
                            Selection root = selection;
                            SelectItems selectSides = new SelectItems(item.getItems(), item.getMenu(), item.getSideCount(), true, null);
                            ArrayList<Selection> sides = SelectItems.show(needsSides.getName() + ": " + ResourceBundle.getInstance().getString("SIDES"), selectSides);
                            if (sides != null) {
                                // Sides replace any existing sub-selections of the node, unlike
                                // preparations and combo items, which are appended.
                                needsSides.setSelections(new ArrayList(sides));
                                success = addSelection(findAndUpdateSelection(root, needsSides));
                            }
                        }
                    } else if (map.get("promptForComboGroup") != null) {
                        ComboGroup comboGroup = factory.create(ComboGroup.class, (Map) map.get("promptForComboGroup"));
                        // A combo group always applies to the top-level selection, not to a node
                        // found by remote id.
                        Selection needsComboGroup = selection;
                        SelectItems selectComboItems = new SelectItems(comboGroup.getItems(), selection.getMenu(), comboGroup.getItemCount(), true, comboGroup.getId());
                        ArrayList<Selection> comboItems = SelectItems.show(comboGroup.getName(), selectComboItems);
                        if (comboItems != null) {
                            if (needsComboGroup.getSelections() == null){
                                needsComboGroup.setSelections(new ArrayList(comboItems));
                            } else {
                                needsComboGroup.getSelections().addAll(new ArrayList(comboItems));
                            }
                            success = addSelection(needsComboGroup);
                        }
                    } else if (map.get("promptForPrice") != null) {
                        String selectionRemoteId = (String) map.get("selectionRemoteId");
                        Selection needsPrice = getSelection(selection, selectionRemoteId);
                        if (FormManager.getCheckedOutOrder().isModuleDualPrice()){
                            // With dual pricing, the numpad edits the base, cash and credit
                            // prices, seeding cash and credit with the base price when they are
                            // unset.
                            DualPriceNumpad dualPriceNumpad = DualPriceNumpad.getPrice(
                                needsPrice.getPrice(),
                                (needsPrice.getPriceCash() != null ? needsPrice.getPriceCash() : needsPrice.getPrice()),
                                (needsPrice.getPriceCredit() != null ? needsPrice.getPriceCredit() : needsPrice.getPrice()));

                            if (dualPriceNumpad.isSubmitted()){
                                needsPrice.setPrice(dualPriceNumpad.getPrice());

                                needsPrice.setPriceCash(dualPriceNumpad.getPrice(false));
                                needsPrice.setPriceCredit(dualPriceNumpad.getPrice(true));

                                success = addSelection(findAndUpdateSelection(selection, needsPrice));
                            }

                        } else {
                            Long price = Numpad.getAmount(ResourceBundle.getInstance().getString("ENTER_PRICE"), needsPrice.getPrice());
                            if (price != null) {
                                // Single pricing stores the entered price as both the base and the
                                // cash price and clears the credit price.
                                needsPrice.setPrice(price);

                                needsPrice.setPriceCash(price);
                                needsPrice.setPriceCredit(null);

                                success = addSelection(findAndUpdateSelection(selection, needsPrice));
                            }
                        }
                    }
                } else if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
					FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    success = true;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return success;
    }

    public static boolean isSurchargeEnabled(){
        boolean surchargeEnabled = false;

            // Surcharging counts as enabled when the store defines a non-empty flat fee or a
            // non-empty percentage.
            String flatFee = Manager.getStore().getParam("CC_SURCHARGE_FLAT_FEE");
            String percentage = Manager.getStore().getParam("CC_SURCHARGE_PERCENTAGE");
            if ((flatFee != null && !flatFee.isEmpty()) || (percentage != null && !percentage.isEmpty())){
                surchargeEnabled = true;
            }


        return surchargeEnabled;
    }

    private static Selection findAndUpdateSelection(Selection selection, Selection update){
        // Callers pass a node they have already edited in place. Because getSelection hands out
        // the tree's own nodes, the root returned here already contains the change.
        Selection old = getSelection(selection, update.getRemoteId());
        old = update;
        return selection;
    }

    private static Selection getSelection(Selection selection, String remoteId){
        // Depth-first, pre-order search of the selection tree for the node whose remote id equals
        // remoteId, returning the first match or null. Nodes without a remote id never match, and
        // a null remoteId matches nothing.
        Selection match = null;
        if (selection.getRemoteId() != null && selection.getRemoteId().equals(remoteId)){
            match = selection;
        } else  if (selection.getSelections() != null) {
            for (Selection subselection : selection.getSelections()) {
                if ((match = getSelection(subselection, remoteId)) != null){
                    break;
                }
            }
        }
        return match;
    }

    public static boolean isEmail(String email){
        // Null or empty input is false. Otherwise the whole string must match the pattern below.
        boolean isEmail = false;
        if (email != null && !email.isEmpty()){
            // The pattern requires letters, digits or _+&*- with single dots between runs, then an
            // @. After that come one or more labels of letters, digits and hyphens, each ending in
            // a dot, and a final suffix of 2 to 7 letters.
            String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\."+ "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z" + "A-Z]{2,7}$";
            RE re = new RE(emailRegex);
            isEmail =  re.match(email);
        }
        return isEmail;
    }

    public static Long parseLong(String s){
        // Returns null instead of throwing for null, empty, non-numeric or out-of-range text;
        // "12x" gives null and "-7" gives -7.
        Long l = null;
        try {
            l = Long.parseLong(s);
        } catch (Exception ex){
            l = null;
        }
        return l;
    }

	public static String getDeliveryChargeLabel(){
		String deliveryChargeLabel = ResourceBundle.getInstance().getString("DELIVERY_CHARGE");
		String label = Manager.getStore().getParam("DELIVERY_CHARGE_LABEL");
		// A non-empty DELIVERY_CHARGE_LABEL store parameter overrides the localized default.
		if (label != null && !label.isEmpty()) {
			deliveryChargeLabel = label;
		}
		return deliveryChargeLabel;
	}

	public static int getMargin() {
        // TS_MARGIN is read in points, with half the configured font size as the fallback (integer
        // division, so a size of 15 gives 7), and then converted to pixels.
        return ptToPixel(Configuration.getIntegerParam("TS_MARGIN", Configuration.getFontSize()/2));
    }

	public static void handlePrint(ResponseEventMessage response, String orderRemoteId, boolean customerPayment){
        // Acts on the print instructions in a response and does nothing on kiosk terminals. A
        // PaymentPrint may ask which copies to print and offer to email the receipt before posting
        // to printPayment; an OrderPrint may ask about directions before posting to print. One
        // printer choice is shared across all mappables and asked for at most once. Cancelling the
        // picker sets process to false, which also stops every later print in the same response.
        if (response != null && response.getMappables() != null && !Manager.getTerminal().isKiosk()) {
            Printer printer = null;
            boolean process = true;
            for (Mappable mappable : response.getMappables()) {
                if (mappable instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) mappable;
                    String emailAddress = null;

                    if (customerPayment) {
                        // A payment made by the customer never prints the merchant copy.
                        paymentPrint.setMerchantCopy(false);
                    }

                    // With no prompt text, the copy flags from the server are used unchanged. When
                    // both copies are wanted, a dialog lets the user choose each copy.
                    if (paymentPrint.getPromptYesNo() == null){

                    } else if (paymentPrint.isMerchantCopy() && paymentPrint.isCustomerCopy()){
                        Log.p("****** Showing PrintReceipt ******");
                        PrintReceipt printReceipt = PrintReceipt.show();
                        Log.p("****** PrintReceipt Closed ******");
                        paymentPrint.setMerchantCopy(printReceipt.isPrintMerchantCopy());
                        paymentPrint.setCustomerCopy(printReceipt.isPrintCustomerCopy());
                    } else if (!Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), paymentPrint.getPromptYesNo())){
                        paymentPrint.setMerchantCopy(false);
                        paymentPrint.setCustomerCopy(false);
                    }

                    // Email is offered only for the checked-out order, only when the store enables
                    // EMAIL_CUSTOMER_RECEIPT, only while a customer copy is still wanted, and only
                    // when the customer did not pay. The dialog's print answer then sets both
                    // copies.
                    if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getRemoteId().equals(orderRemoteId)
                        && Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT")) && paymentPrint.isCustomerCopy() && !customerPayment){
                        PromptEmailPrint promptEmailPrint = PromptEmailPrint.show();
                        paymentPrint.setMerchantCopy(promptEmailPrint.isPrint());
                        paymentPrint.setCustomerCopy(promptEmailPrint.isPrint());
                        if (promptEmailPrint.isEmail()){
                            Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                            if (customer != null) {
                                if (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty()){
                                    // Asks again until the text is a valid address; cancelling
                                    // returns null and abandons the email.
                                    String e = getText(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"), false);
                                    while (e != null && !isEmail(e)){
                                        e = getText(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"), false);
                                    }
                                    if (e != null){
                                        customer.setEmailAddress(e);
                                        AsyncModal.showProcessing();
                                        try{
                                            // The address is saved on the customer. A Status
                                            // wrapping a Customer also counts as saved, and its
                                            // message is shown.
                                            RequestEventMessage r = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                                            Mappable m = r.getMappable();
                                            if (m instanceof Customer){
                                                emailAddress = e;
                                            } else if (m instanceof Status) {
                                                Status status = (Status) m;
                                                m = status.getStatus();
                                                if (m instanceof Customer) {
                                                    new Notification(ResourceBundle.getInstance().getString("CUSTOMER"), status.getMessage()).show();
                                                    emailAddress = e;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e(ex);
                                        } finally {
                                            AsyncModal.disposeProcessing();
                                        }
                                    }
                                } else {
                                    // An address already stored on the customer is used without
                                    // asking.
                                    emailAddress = customer.getEmailAddress();
                                }
                            } else {
                                String e = getText(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"), false);
                                while (e != null && !isEmail(e)){
                                    e = getText(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"), false);
                                }
                                if (e != null){
                                    // With no customer on the order, a new one is created whose
                                    // name is the address and whose first and last names are
                                    // empty.
                                    customer = new Customer();
                                    customer.setFirstName("");
                                    customer.setLastName("");
                                    customer.setName(e);
                                    customer.setEmailAddress(e);
                                    AsyncModal.showProcessing();
                                    try{
                                        RequestEventMessage r = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                                        Mappable m = r.getMappable();
                                        if (m instanceof Customer){
                                            customer = (Customer)m;
                                            UpdateOrder updateOrder = new UpdateOrder();
                                            updateOrder.setCustomer(customer);
                                            // The receipt is emailed only if the new customer was
                                            // attached to the order.
                                            if(FormManager.updateOrder(updateOrder)){
                                                emailAddress = e;
                                            }
                                        } else if (m instanceof Status) {
                                            Status status = (Status) m;
                                            m = status.getStatus();
                                            if (m instanceof Customer) {
                                                customer = (Customer)m;
                                                UpdateOrder updateOrder = new UpdateOrder();
                                                updateOrder.setCustomer(customer);
                                                if(FormManager.updateOrder(updateOrder)){
                                                    emailAddress = e;
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e(ex);
                                    } finally {
                                        AsyncModal.disposeProcessing();
                                    }
                                }
                            }
                        }
                    }
                    if (emailAddress != null && !emailAddress.isEmpty() && Manager.getEmailManager() != null){
                        // Queues the receipt for orderRemoteId to that address; printing below
                        // runs regardless of the email.
                        Manager.getEmailManager().addOrderReceipt(emailAddress, orderRemoteId);
                    }

                    // A drawer-open request is posted even when no copy is printed; only printing
                    // copies can require a printer choice.
                    if (paymentPrint.isMerchantCopy() || paymentPrint.isCustomerCopy() || paymentPrint.isOpenDrawerIfNeeded()) {
                        if (((paymentPrint.isMerchantCopy() || paymentPrint.isCustomerCopy()) && paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty())) {
                            if (printer == null) {
                                printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                            }
                            if (printer != null) {
                                paymentPrint.setPrinterConnType(printer.getConnType());
                                paymentPrint.setPrinterUrl(printer.getConnURL());
                            } else {
                                process = false;
                            }
                        }

                        if (process) {
                            Log.p("SHOWING PRINT PAYMENT PROCESSING MODAL");
                            AsyncModal.showProcessing();
                            try {
                                FormManager.WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/printPayment", paymentPrint);
                            } catch (Exception ex) {
                                Log.e(ex);
                            } finally {
                                Log.p("DISPOSING PRINT PAYMENT PROCESSING MODAL");
                                AsyncModal.disposeProcessing();
                            }
                        }
                    }
                } else if (mappable instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint) mappable;
                    // An order print asks for a printer only when the server lists candidates, and
                    // it reuses any printer picked earlier.
                    if ((orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty())) {
                        if (printer == null) {
                            printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), orderPrint.getPromptForPrinter());
                        }
                        if (printer != null) {
                            orderPrint.setPrinterConnType(printer.getConnType());
                            orderPrint.setPrinterUrl(printer.getConnURL());
                        } else {
                            process = false;
                        }
                    }

                    // The directions question has three outcomes: yes or no sets the flag, while
                    // dismissing it cancels this print and all later ones.
                    if (process && orderPrint.isDirections() && Boolean.parseBoolean(Manager.getStore().getParam("PROMPT_FOR_DIRECTIONS_ON_RECEIPT"))) {
                        Boolean directions = Options.yesNoNull(Selnoto.getResourceBundle().getString("PRINT"), Selnoto.getResourceBundle().getString("PRINT_DIRECTIONS_CONFIRM"));
                        if (directions != null){
                            orderPrint.setDirections(directions);
                        } else {
                            process = false;
                        }
                    }

					if (process) {
						AsyncModal.showProcessing();
						try {
							FormManager.WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/print", orderPrint);
						} catch (Exception ex) {
							Log.e(ex);
						} finally {
							AsyncModal.disposeProcessing();
						}
					}
                }
            }
        }
	}

    public static void handleStatus(ResponseEventMessage response){
        // Shows each non-empty Status message as a notification titled MESSAGE or ERROR. A failing
        // status in the first position is not shown; statuses in later positions are shown whether
        // they succeeded or failed.
        if (response != null && response.getMappables() != null) {
            boolean first = true;
            for (Mappable mappable : response.getMappables()) {
                if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                    if (status.getMessage() != null && !status.getMessage().isEmpty() && (!first || status.isSuccess())) {
                        new Notification(ResourceBundle.getInstance().getString(status.isSuccess() ? "MESSAGE" : "ERROR"), status.getMessage()).show();
                    }
                }
                // first is cleared after every mappable, not only statuses, so a status in second
                // place is shown even when the first mappable was something else.
                first = false;
            }
        }
    }

    public static String getText(String titleText, String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password){
        return getText(titleText, init, min, max, shiftFirstLetter, password, null);
    }

    public static String getText(String titleText, String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password, Keyboard.Validator validator){
        String s = null;
        // Mobile mode uses EnterText, which receives no validator, so validator only takes effect
        // through Keyboard.
        if (FormManager.getMode() == FormManager.MOBILE) {
            s = EnterText.show(titleText, init, min, max, shiftFirstLetter, password);
        } else {
            s = Keyboard.show(titleText, init, min, max, shiftFirstLetter, password, validator);
        }
        return s;
    }

    public static String getText(String titleText, String init, boolean shiftFirstLetter){
        return getText(titleText, init, null, null, shiftFirstLetter, false);
    }

    public static String getText(String titleText, boolean shiftFirstLetter){
        return getText(titleText, null, shiftFirstLetter);
    }

    public static String getComment(String titleText, String init, boolean enforce, Integer max){
        String s = null;
        if (FormManager.getMode() == FormManager.MOBILE) {
            // In the mobile dialog, enforce becomes a minimum length of 1; Keyboard receives the
            // flag as given.
            s = EnterText.show(titleText, init, enforce ? 1 : 0, max, true, false);
        } else {
            s = Keyboard.comment(titleText, init, enforce, max, true);
        }
        return s;
    }

    public static String getMonthStr(int month) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before the month so the date stays valid: on a 31st, setting a 30-day month
        // would roll over into the following month under Calendar's lenient handling.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        return new SimpleDateFormat("MMM").format(calendar.getTime());
    }

	public static int getDaysInMonth(int month, int year) {
		// month is a 0-based Calendar constant. April, June, September and November fall through
		// to the default of 30, as does any value outside 0 to 11.
		int days = 30;
		switch(month) {
			case Calendar.JANUARY:
			case Calendar.MARCH:
			case Calendar.MAY:
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.OCTOBER:
			case Calendar.DECEMBER:
				days = 31;
				break;
			case Calendar.FEBRUARY:
				// Gregorian leap rule: divisible by 4 and not by 100, or divisible by 400.
				days = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
				break;
		}
		return days;
	}

	public static int getDayOfYear(Calendar calendar) {
		// The 1-based day of the year is the sum of the whole preceding months plus the day of
		// month; month index 2, day 5 of a non-leap year gives 31 + 28 + 5 = 64.
		int m = calendar.get(Calendar.MONTH);
		int y = calendar.get(Calendar.YEAR);
		int doy = 0;
		for(int i = 0; i < m; ++i) {
			doy += getDaysInMonth(i, y);
		}
		doy += calendar.get(Calendar.DAY_OF_MONTH);
		return doy;
	}

	public static CurrencyDenominations getCurrencyDenominations(String currency) {
		// Reads the bundled file named cashIn plus the currency code, falling back to
		// cashInDefault.json, and maps its JSON into CurrencyDenominations. Any failure, including
		// both files being missing, is logged and yields null.
		CurrencyDenominations currencyDenominations = null;

		try {
			MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
			FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
			JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
			InputStream stream = Display.getInstance().getResourceAsStream(Utilities.class, fileSystemStorage.getFileSystemSeparator() + "cashIn" + currency + ".json");
			if (stream == null) {
				stream = Display.getInstance().getResourceAsStream(Utilities.class, fileSystemStorage.getFileSystemSeparator() + "cashInDefault.json");
			}
			// try-with-resources closes the reader, and with it the underlying stream.
			try (InputStreamReader reader = new InputStreamReader(stream)) {
				Map map = jsonParser.parseJSON(reader);
				currencyDenominations = factory.create(CurrencyDenominations.class, map);
			}
		} catch (Exception ex) {
			Log.e(ex);
		}

		return currencyDenominations;
	}

	public static int getDisplayHeight(boolean forModal){
		// Display height minus the preferred height of the title component's parent; the
		// subtraction is skipped only in the simulator when forModal is true.
		int displayHeight = Display.getInstance().getDisplayHeight();
		if (!Display.getInstance().isSimulator() || !forModal) {
			// FormManager's form is preferred, with the form Display currently shows as the
			// fallback.
			displayHeight -= (FormManager.getForm() != null ? FormManager.getForm() : Display.getInstance().getCurrent()).getTitleComponent().getParent().getPreferredH();
		}
		return displayHeight;
	}

    public static int getMinSide(){
        // Shorter side of the usable screen, with the title area excluded from the height.
        return Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false));
    }

    public static Selection getSearchItemSelection(SearchItem item) {
        // Builds a one-unit selection for a search hit, tagged with the current course and seat.
        // An item bar code can also supply a weight, truncated to int, and a price through its
        // formatter. A null item gives null.
        Selection selection = null;
        if (item != null){
            selection = new Selection();
            selection.setItem(item.getId());
            selection.setMenu(item.getMenuId());
            selection.setQuantity(1);
            selection.setCourse(FormManager.getCourse());
            selection.setSeat(FormManager.getSeat());

            if (item.getBarCode() != null && !item.getBarCode().isEmpty()){
                BarCodeFormatter formatter = Configuration.getBarCodeFormatter(item.getBarCode());
                if (formatter.getWeight() != null){
                    selection.setWeight(formatter.getWeight().intValue());
                }
                if (formatter.getPrice() != null){
                    selection.setPrice(formatter.getPrice());
                }
            }
        }
        return selection;
    }

    private static String getResetCodePart(int num, int steps){
        // Shifts each decimal digit of a two-digit number by steps modulo 10; num 47 with steps 13
        // gives 7 and 0, returned as "70". For num from 0 to 9 the tens digit is 0.
        int firstDigit = (int)Math.floor(num / 10.0);
        int secondDigit = num % 10;
        return Integer.toString((firstDigit + steps) % 10) + Integer.toString((secondDigit + steps) % 10);
    }

    public static String generateResetCode(Calendar calendar) {
        // Builds a four-digit code from the calendar fields, the store id and, once the UI has
        // started, the terminal id (-1 before that).
        int dow = calendar.get(Calendar.DAY_OF_WEEK); //1 = sunday, 7 = saturday
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int hod = calendar.get(Calendar.HOUR_OF_DAY);
        // HOUR is the 12-hour clock value from 0 to 11, while HOUR_OF_DAY runs from 0 to 23.
        int h = calendar.get(Calendar.HOUR);
        int doy = getDayOfYear(calendar);
        int t = FormManager.isUIStarted() ? (int)Manager.getTerminal().getId() : -1;
        int s = (int)Manager.getStore().getId();
        // dow + hod is at least 1, so the divisor is never zero. Example: day of week 2, day of
        // month 10, hour of day 14 (h 2), day of year 100, terminal 3 and store 7 give steps =
        // floor((100 + (2 + 5 + 3) × 67) / 16) = floor(770 / 16) = 48.
        int steps = (int) Math.floor(((doy + (((h + 5) + t) * 67))) / (double)(dow + hod));
        // Continuing the example, (10 × 7 + 14) % 100 = 84 shifts to "62" and (2 × 3) % 100 = 6
        // shifts to "84", so the code is "6284".
        return getResetCodePart((d * s + hod) % 100, steps) + getResetCodePart((h * t) % 100, steps);
    }
}
