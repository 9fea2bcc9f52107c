/*
 * Exposes touchscreen settings as static getters, each reading a named parameter through the
 * inherited terminal-and-store lookups and supplying a fallback value, together with platform
 * checks, payment-terminal capability probes and UI start and stop. Many fallbacks are themselves
 * other getters, so an unset key inherits its value through a chain; for example the menu bar size
 * falls back to the menu size, which falls back to the system button size. The shared state is the
 * platform string and the native command object, both captured when the class initializes.
 * Parameter getters consult Manager's current terminal and store on every call. Capability probes
 * ask the client of the terminal's own payment terminal when one is assigned, and otherwise accept
 * the first store payment terminal whose client reports the feature.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.one.Cmd;
import com.selnoto.one.ui.FormManager;
import com.selnoto.terminal.TerminalClient;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

public class Configuration extends com.selnoto.Configuration {
    /**
     * The platform name is read once when the class initializes, so the Display must already exist
     * by then. Every is* check compares against that captured value. The desktop port answers
     * "win" on every desktop that is not a Mac, so off Windows the JVM's os.name stands instead.
     */
    private final static String OS = com.codename1.ui.Display.getInstance().getPlatformName().equals("win") && !System.getProperty("os.name").startsWith("Windows") ? System.getProperty("os.name") : com.codename1.ui.Display.getInstance().getPlatformName();
    
    /**
     * Built once by the static initializer through NativeLookup, so getCmd hands every caller the
     * same instance for as long as the class stays loaded.
     */
    private final static Cmd cmd;
    
    private static FormManager formManager = null;
    
    static {
        // Static initializers run in textual order, so this runs after OS has been computed, and
        // therefore after the Display has already been queried.
        cmd = NativeLookup.create(Cmd.class);
    }
    public static Cmd getCmd() { 
        return cmd; 
    }
    
    /**
     * Platform codes are the short names captured in OS ("and", "ios", "win", "mac", "js"),
     * compared case-sensitively with equals, so each check is a plain string match against the
     * value fixed at startup.
     */
    public static boolean isAndroid() {
        return OS.equals("and");
    }
    
    public static boolean isIOS() {
        return OS.equals("ios");
    }
    
    public static boolean isWindows() {
        // OS holds os.name for non-Mac desktops outside Windows. On a Linux desktop, for instance,
        // it stores "Linux", so this check, isMacOS and every other platform check all return
        // false there.
        return OS.equals("win");
    }
    
    /**
     * True only when the captured platform is Windows and the current terminal's reported
     * operating system string contains "Windows XP". A null operating system string yields false,
     * but the terminal itself must be set, since it is dereferenced twice.
     */
    public static boolean isWindowsXP() {
        return isWindows() && 
            Manager.getTerminal().getOperatingSystem() != null && 
            Manager.getTerminal().getOperatingSystem().indexOf("Windows XP") != -1;
    }
    
    public static boolean isMacOS() {
        return OS.equals("mac");
    }
    
    public static boolean isJavascript() {
        return OS.equals("js");
    }
    
    /**
     * XP terminals and Mac desktops both get true; Android, iOS, the browser port, newer Windows
     * and any desktop whose os.name was captured get false.
     */
    public static boolean disableBrowser() {
        return isWindowsXP() || isMacOS();
    }
    
    /**
     * These overloads pass Manager's current terminal and store to the inherited lookups at every
     * call. Nothing is cached here, so a switch of store or terminal is seen on the very next
     * read.
     */
    public static String getParam(String param) {
        return getParam(Manager.getTerminal(), Manager.getStore(), param);
    }
    
    public static String getParam(String param, String defaultValue) {
        return getParam(Manager.getTerminal(), Manager.getStore(), param, defaultValue);
    }
    
    public static Enumeration getParamKeys(String prefix) {
        return getParamKeys(Manager.getTerminal(), Manager.getStore(), prefix);
    }
    
    public static Set getParamKeySet(String prefix) {
        return getParamKeySet(Manager.getTerminal(), Manager.getStore(), prefix);
    }
    
    public static int getIntegerParam(String param, int defaultValue) {
        return getIntegerParam(Manager.getTerminal(), Manager.getStore(), param, defaultValue);
    }
    
    public static long getLongParam(String param, long defaultValue) {
        return getLongParam(Manager.getTerminal(), Manager.getStore(), param, defaultValue);
    }
    
    public static boolean getBooleanParam(String param) {
        return getBooleanParam(Manager.getTerminal(), Manager.getStore(), param);
    }
    
    /**
     * The e-mail getters read the application resource bundle rather than terminal or store
     * parameters, so they cannot be changed per store through the parameter lookups.
     */
    public static String getTerminalEmail() {
        return Selnoto.getResourceBundle().getString("TERMINAL_EMAIL");
    }
    
    public static String getSupportEmail() {
        return Selnoto.getResourceBundle().getString("SUPPORT_EMAIL");
    }
    
    public static String getExceptionEmail() {
        return Selnoto.getResourceBundle().getString("EXCEPTION_EMAIL");
    }
    
    public static String getSystemEmail() {
        return Selnoto.getResourceBundle().getString("SYSTEM_EMAIL");
    }
    
    public static int getQSOrderType() {
        return getIntegerParam("QS_ORDER_TYPE", -1);
    }
    
    // Font sizes
    
    public static int getFontSize() {
        // Base size for many layout and kiosk fallbacks below. Changing this default shifts every
        // getter derived from it, such as the payment modal size at twice this value or the kiosk
        // order label at one and a half times it.
        return getIntegerParam("TS_FONT_SIZE", 12);
    }
    
    public static int getLargeFontSize() {
        return getIntegerParam("TS_LARGE_FONT_SIZE", 24);
    }
    
    public static int getProcessDialogFontSize() {
        return getIntegerParam("TS_PROCESS_DIALOG_FONT_SIZE", 24);
    }
    
    public static int getSystemButtonFontSize() {
        return getIntegerParam("TS_SYSTEM_BUTTON_FONT_SIZE", 24);
    }
    
    public static int getMainMenuFontSize() {
        // Java evaluates the fallback argument before the call, so this also performs the system
        // button size lookup even when TS_MAIN_MENU_FONT_SIZE is set. The same holds for every
        // getter below whose default is another getter.
        return getIntegerParam("TS_MAIN_MENU_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getStatusBarFontSize() {
        return getIntegerParam("TS_STATUS_BAR_FONT_SIZE", 15);
    }
    
    public static int getKeyboardFontSize() {
        return getIntegerParam("TS_KEYBOARD_FONT_SIZE", 20);
    }
    
    public static int getSmallKeyboardFontSize() {
        return getIntegerParam("TS_KEYBOARD_SMALL_FONT_SIZE", 20);
    }
    
    public static boolean setShiftFirstLetter() {
        // Reads the store directly instead of using the terminal-and-store lookup. With no current
        // store it returns false, and Boolean.parseBoolean accepts only a case-insensitive "true",
        // so a missing or misspelled value also yields false.
        return Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("SHIFT_FIRST_LETTER"));
    } 
    
    public static int getNumpadFontSize() {
        return getIntegerParam("TS_NUMPAD_FONT_SIZE", 16);
    }
    
    public static int getOrderListFontSize() {
        return getIntegerParam("TS_ORDER_LIST_FONT_SIZE", 20);
    }
    
    public static boolean getOrderListFontBold() {
        return getBooleanParam("TS_ORDER_LIST_FONT_BOLD");
    }
    
    public static int getOrderDetailFontSize() {
        return getIntegerParam("TS_ORDER_DETAIL_FONT_SIZE", 24);
    }
    
    public static boolean getOrderDetailFontBold() {
        return getBooleanParam("TS_ORDER_DETAIL_FONT_BOLD");
    }
    
    public static int getSessionTimeout() {
        // Default of -1 when TS_SESSION_TIMEOUT is absent; the kiosk pay, done and additional
        // timeouts inherit this value when their own keys are unset.
        return getIntegerParam("TS_SESSION_TIMEOUT", -1);
    }
    
    public static boolean isSecondaryOrderDetailEnabled() {
        return getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED");
    }
    
    public static int getSecondaryOrderDetailWidth() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WIDTH", 800);
    }
    
    public static int getSecondaryOrderDetailHeight() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_HEIGHT", 600);
    }
    
    public static int getSecondaryOrderDetailFontSize() {
        // The secondary display sizes for lines, totals and amount due all inherit the order
        // detail size, so with nothing set they all resolve to 24, and setting
        // TS_ORDER_DETAIL_FONT_SIZE alone moves all three.
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static boolean getSecondaryOrderDetailFontBold() {
        return getBooleanParam("TS_SECONDARY_ORDER_DETAIL_FONT_BOLD");
    }
    
    public static int getSecondaryOrderDetailTotalsFontSize() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static int getSecondaryOrderDetailAmountDueFontSize() {
        return getIntegerParam("TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static String getSecondaryOrderDetailTopLeftURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL");
    }
    
    public static String getSecondaryOrderDetailTopRightURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL");
    }
    
    public static String getSecondaryOrderDetailBottomURL() {
        return getParam("TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL");
    }
    
    public static int getKVDFontSize() {
        return getIntegerParam("TS_KVD_FONT_SIZE", 20);
    }
    
    public static boolean getKVDFontBold() {
        return getBooleanParam("TS_KVD_FONT_BOLD");
    }
    
    public static int getKVDStatusFontSize() {
        return getIntegerParam("TS_KVD_STATUS_FONT_SIZE", 20);
    }
    
    public static boolean getKVDStatusFontBold() {
        return getBooleanParam("TS_KVD_STATUS_FONT_BOLD");
    }
    
    public static int getKVDOrderHeaderFontSize() {
        return getIntegerParam("TS_KVD_ORDER_HEADER_FONT_SIZE", 20);
    }
    
    public static boolean getKVDOrderHeaderFontBold() {
        return getBooleanParam("TS_KVD_ORDER_HEADER_FONT_BOLD");
    }
    
    public static int getKVDOrderFontSize() {
        return getIntegerParam("TS_KVD_ORDER_FONT_SIZE", 20);
    }
    
    public static boolean getKVDOrderFontBold() {
        return getBooleanParam("TS_KVD_ORDER_FONT_BOLD");
    }
    
    public static boolean isKVDDebug() {
        return getBooleanParam("TS_KVD_DEBUG"); 
    }
    
    public static int getPaymentDetailFontSize() {
        return getIntegerParam("TS_PAYMENT_DETAIL_FONT_SIZE", 12);
    }
    
    public static boolean getPaymentDetailFontBold() {
        return getBooleanParam("TS_PAYMENT_DETAIL_FONT_BOLD");
    }
    
    public static int getTotalsFontSize() {
        return getIntegerParam("TS_TOTALS_FONT_SIZE", 12);
    }
    
    public static int getControlInfoFontSize() {
        return getIntegerParam("TS_CONTROL_INFO_FONT_SIZE", 12);
    }
    
    public static int getMessageFontSize() {
        return getIntegerParam("TS_MESSAGE_FONT_SIZE", 12);
    }
    
    public static int getMessageHeaderFontSize() {
        // Derived default: with TS_MESSAGE_FONT_SIZE unset the base is 12 and Math.round(12 *
        // 1.5f) gives 18; with the base set to 15 it gives round(22.5) = 23, since Math.round
        // rounds halves up.
        return getIntegerParam("TS_MESSAGE_HEADER_FONT_SIZE", Math.round(getMessageFontSize() * 1.5f));
    }
    
    public static int getMenuBarFontSize() {
        // Three-level chain: with none of TS_MENU_BAR_FONT_SIZE, TS_MENU_FONT_SIZE or
        // TS_SYSTEM_BUTTON_FONT_SIZE set the result is 24. Setting only the system button size to
        // 30 makes this 30, and setting the menu size to 28 makes it 28 regardless of the system
        // button size.
        return getIntegerParam("TS_MENU_BAR_FONT_SIZE", getMenuFontSize());
    }
    
    public static int getMenuBarRows() {
        return getIntegerParam("TS_MENU_BAR_ROWS", 2);
    }
    
    /**
     * Returns null, not a number, when the key is missing or empty, so callers can tell an unset
     * column count from any configured one. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of this getter.
     */
    public static Integer getMenuBarCols() {
        String menuBarCols = getParam("TS_MENU_BAR_COLS");
        return menuBarCols != null && !menuBarCols.isEmpty() ? Integer.parseInt(menuBarCols) : null;
    }
    
    public static Integer getMenuItemCols() {
        String menuItemCols = getParam("TS_MENU_ITEM_COLS");
        return menuItemCols != null && !menuItemCols.isEmpty() ? Integer.parseInt(menuItemCols) : null;
    }
    
    public static boolean isMenuItemsFillHeight() {
        return getBooleanParam("TS_MENU_ITEMS_FILL_HEIGHT");
    }
    
    public static int getMenuFontSize() {
        return getIntegerParam("TS_MENU_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getTableLayoutFontSize() {
        return getIntegerParam("TS_TABLE_LAYOUT_FONT_SIZE", getFontSize());
    }
    
    public static int getPaymentModalFontSize() {
        // With TS_FONT_SIZE unset the default is 12 * 2 = 24. This uses integer multiplication, so
        // no rounding step is involved, unlike the float-scaled defaults below.
        return getIntegerParam("TS_PAYMENT_MODAL_FONT_SIZE", getFontSize() * 2);
    }
    
    public static int getQSBarRows() {
        return getIntegerParam("TS_QS_BAR_ROWS", 1);
    }
    
    public static int getZoneButtonsCols() {
        return getIntegerParam("TS_ZONE_BUTTONS_COLS", 8);
    }
    
    public static String getDateFormat() {
        return getParam("TS_DATE_FORMAT", "MMM d yyyy h:mm:ss a");
    }

    public static String getShortDateFormat() {
        return getParam("TS_SHORT_DATE_FORMAT", "MM/dd/yyyy");
    }

    public static String getTimeFormat() {
        return getParam("TS_TIME_FORMAT", "h:mm a");
    }

    public static int getMinButtonHeight() {
        return getIntegerParam("TS_MIN_BUTTON_HEIGHT", 40);
    }
    
    public static int getOrderDetailMinButtonHeight() {
        return getIntegerParam("TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT", 40);
    }
    
    public static int getMainSplitPanePos() {
        // Falls back to the general split position, so TS_SPLIT_PANE_POS sets both unless this key
        // overrides the main one. With neither set the value is 45; the payment detail split below
        // is independent and defaults to 30.
        return getIntegerParam("TS_MAIN_SPLIT_PANE_POS", getSplitPanePos());
    }
    
    public static int getSplitPanePos() {
        return getIntegerParam("TS_SPLIT_PANE_POS", 45);
    }
    
    public static int getPaymentDetailSplitPanePos() {
        return getIntegerParam("TS_PAYMENT_DETAIL_SPLIT_PANE_POS", 30);
    }
    
    public static int getModalOrderLimit() {
        return getIntegerParam("TS_MODAL_ORDER_LIMIT", 1000);
    }
    
    public static int getOrderLimit() {
        return getIntegerParam("TS_ORDER_LIMIT", 1000);
    }
    
    public static boolean isShowQuantityButtons() {
        return getBooleanParam("SHOW_QUANTITY_BUTTONS");
    }
    
    public static boolean isIconPreloadingDisabled() {
        return getBooleanParam("TS_ICON_PRELOADING_DISABLED");
    }
 
    public static long getKioskUserId() {
        return getLongParam("TS_KIOSK_USER_ID", -1);
    }
    
    public static int getKioskPayScreenTimeout() {
        // The three kiosk timeouts default to the session timeout, which itself defaults to -1, so
        // with no keys set all of them are -1, and setting TS_SESSION_TIMEOUT alone moves all
        // three.
        return getIntegerParam("TS_KIOSK_PAY_TIMEOUT", getSessionTimeout());
    }
    
    public static int getKioskDoneScreenTimeout() {
        return getIntegerParam("TS_KIOSK_DONE_TIMEOUT", getSessionTimeout());
    }
    
    public static int getKioskAdditionalTimeout() {
        return getIntegerParam("TS_KIOSK_ADDL_TIMEOUT", getSessionTimeout());
    }
    
    public static String getKioskMenuIcon(long menuId) {
        // The menu id is appended to the key, so menu 42 is looked up as TS_KIOSK_MENU_ICON_42. No
        // default is passed, so an unconfigured menu gets whatever the one-argument lookup returns
        // for a missing key.
        return getParam("TS_KIOSK_MENU_ICON_" + menuId);
    }
    
    public static int getKioskMenuCols() {
        return getIntegerParam("TS_KIOSK_MENU_COLS", 3);
    }
    
    public static int getKioskMenuItemsCols() {
        return getIntegerParam("TS_KIOSK_MENU_ITEMS_COLS", 2);
    }
    
    public static boolean isKioskDoNotPromptForNumber() {
        return getBooleanParam("TS_KIOSK_DO_NOT_PROMPT_FOR_NUMBER");
    }
    
    public static int getKioskPromptForNumberMax() {
        return getIntegerParam("TS_KIOSK_PROMPT_FOR_NUMBER_MAX", 99);
    }
    
    public static boolean isKioskCustomerLoginEnabled() {
        return getBooleanParam("TS_KIOSK_CUSTOMER_LOGIN_ENABLED");
    }
    
    public static int getKioskStartScreenFontSize() {
        // With TS_LARGE_FONT_SIZE unset, Math.round(24 * 1.5f) = 36. The kiosk menu large size
        // below reaches the same 36 through the menu size chain instead.
        return getIntegerParam("TS_KIOSK_START_SCREEN_FONT_SIZE", Math.round(getLargeFontSize() * 1.5f));
    }
    
    public static int getKioskStartOverFontSize() {
        return getIntegerParam("TS_KIOSK_START_OVER_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getKioskMenuLargeFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_LARGE_FONT_SIZE", Math.round(getMenuFontSize() * 1.5f));
    }
    
    public static int getKioskMenuFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_FONT_SIZE", getMenuFontSize());
    }
    
    public static int getKioskYourOrderButtonsFontSize() {
        return getIntegerParam("TS_KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskMenuBarIconSize() {
        // Derived from the system button size. At the default of 24, round(24 * 3.2f) =
        // round(76.8) = 77, and the scroll button size two getters below gives round(24 * 2.4f) =
        // round(57.6) = 58.
        return getIntegerParam("TS_KIOSK_MENU_BAR_ICON_SIZE", Math.round(getSystemButtonFontSize() * 3.2f));
    }
    
    public static int getKioskMenuBarLabelFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_BAR_LABEL_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getKioskMenuBarScrollButtonSize() {
        return getIntegerParam("TS_KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE", Math.round(getSystemButtonFontSize() * 2.4f));
    }
    
    public static int getKioskStoreLogoHeight() {
        return getIntegerParam("TS_KIOSK_STORE_LOGO_HEIGHT", getLargeFontSize());
    }
    
    public static int getKioskMenuPayFontSize() {
        return getIntegerParam("TS_KIOSK_MENU_PAY_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getKioskSectionFontSize() {
        return getIntegerParam("TS_KIOSK_SECTION_FONT_SIZE", getMenuFontSize());
    }
    
    public static int getKioskSubsectionFontSize() {
        // Two derived steps: the section size falls back to the menu size, which falls back to 24,
        // and then round(24 * 0.8f) = round(19.2) = 19. Setting TS_KIOSK_SECTION_FONT_SIZE to 30
        // would make this 24.
        return getIntegerParam("TS_KIOSK_SUBSECTION_FONT_SIZE", Math.round(getKioskSectionFontSize() * 0.8f));
    }
    
    public static int getKioskYourOrderLabelFontSize() {
        return getIntegerParam("TS_KIOSK_YOUR_ORDER_LABEL_FONT_SIZE", Math.round(getFontSize() * 1.5f));
    }
    
    public static int getKioskOrderTypeLabelFontSize() {
        return getIntegerParam("TS_KIOSK_ORDER_TYPE_LABEL_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskTotalPaymentLabelFontSize() {
        return getIntegerParam("TS_KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskTotalFontSize() {
        return getIntegerParam("TS_KIOSK_TOTAL_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskTaxLabelFontSize() {
        // Scales the totals size, whose default is 12, so the result is round(12 * 0.75f) = 9.
        return getIntegerParam("TS_KIOSK_TAX_LABEL_FONT_SIZE", Math.round(getTotalsFontSize() * 0.75f));
    }
    
    public static int getKioskSelectionScreenQuantityFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskItemNameFontSize() {
        return getIntegerParam("TS_KIOSK_ITEM_NAME_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskItemDescFontSize() {
        // From the large size of 24: the description size is round(14.4) = 14, and the price and
        // required-label sizes further down are round(16.8) = 17.
        return getIntegerParam("TS_KIOSK_ITEM_DESC_FONT_SIZE", Math.round(getLargeFontSize() * 0.6f));
    }
    
    public static int getKioskItemPriceFontSize() {
        return getIntegerParam("TS_KIOSK_ITEM_PRICE_FONT_SIZE", Math.round(getLargeFontSize() * 0.7f));
    }
    
    public static int getKioskSelectionScreenButtonFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getKioskSelectionScreenRequiredFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE", Math.round(getLargeFontSize() * 0.7f));
    }
    
    public static int getKioskSelectionScreenCategoryFontSize() {
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskSelectionScreenSelDescFontSize() {
        // Half the system button size: 12 at the default of 24, and round(12.5) = 13 if the button
        // size is set to 25.
        return getIntegerParam("TS_KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE", Math.round(getSystemButtonFontSize() * 0.5f));
    }
    
    public static int getKioskSpecialInstructionsFontSize() {
        return getIntegerParam("TS_KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskReviewScreenNameFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE", Math.round(getOrderDetailFontSize() * 1.5f));
    }
    
    public static int getKioskReviewScreenDescriptionFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static int getKioskReviewScreenButtonFontSize() {
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE", getOrderDetailFontSize());
    }
    
    public static int getKioskReviewScreenPriceFontSize() {
        // Twice the order detail size, giving 48 at the default of 24; the review name size above
        // gives round(36.0) = 36.
        return getIntegerParam("TS_KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE", Math.round(getOrderDetailFontSize() * 2.0f));
    }
    
    public static int getKioskSelectANumberFontSize() {
        return getIntegerParam("TS_KIOSK_SELECT_A_NUMBER_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskChoosePaymentMethodFontSize() {
        return getIntegerParam("TS_KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskPaymentTypeButtonFontSize() {
        return getIntegerParam("TS_KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskGiftOrFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_OR_FONT_SIZE", getLargeFontSize());
    }
    
    public static int getKioskGiftButtonsFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_BUTTONS_FONT_SIZE", getSystemButtonFontSize());
    }
    
    public static int getKioskGiftSummaryFontSize() {
        return getIntegerParam("TS_KIOSK_GIFT_SUMMARY_FONT_SIZE", getTotalsFontSize());
    }
    
    public static int getKioskDoneCheckmarkSize() {
        return getIntegerParam("TS_KIOSK_DONE_CHECKMARK_SIZE", getLargeFontSize());
    }
    
    public static int getKioskDonePaymentSuccessFontSize() {
        // At a large size of 24, the success text is round(21.6) = 22, the order number label
        // round(18.0) = 18, the order number 60, and the countdown further down 72.
        return getIntegerParam("TS_KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE", Math.round(getLargeFontSize() * 0.9f));
    }
    
    public static int getKioskDoneOrderNumberLabelFontSize() {
        return getIntegerParam("TS_KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE", Math.round(getLargeFontSize() * 0.75f));
    }
    
    public static int getKioskDoneOrderNumberFontSize() {
        return getIntegerParam("TS_KIOSK_DONE_ORDER_NUMBER_FONT_SIZE", Math.round(getLargeFontSize() * 2.5f));
    }
    
    public static int getKioskTimeoutLabelFontSize() {
        return getIntegerParam("TS_KIOSK_TIMEOUT_LABEL_FONT_SIZE", getFontSize());
    }
    
    public static int getKioskTimeoutCountdownFontSize() {
        return getIntegerParam("TS_KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE", Math.round(getLargeFontSize() * 3f));
    }
    
    public static int getKioskCommentCharLimit() {
        return getIntegerParam("TS_KIOSK_COMMENT_CHAR_LIMIT", 100);
    }
    
    public static boolean isKioskGiftCardSwipingDisabled() {
        return getBooleanParam("TS_KIOSK_GIFT_CARD_SWIPING_DISABLED");
    }
    
    public static boolean isKioskBarcodeScanningDisabled() {
        return getBooleanParam("TS_KIOSK_BARCODE_SCANNING_DISABLED");
    }
    
    public static int getSocketConnectTimeout() {
        return getIntegerParam("TS_SOCKET_CONNECT_TIMEOUT", 1000);
    }
    
    public static int getSocketReadTimeout() {
        // Independent defaults: the connect timeout is 1000, the read timeout 25000 and the long
        // read timeout 120000; changing one does not move the others.
        return getIntegerParam("TS_SOCKET_READ_TIMEOUT", 25000);
    }
    
    public static int getSocketLongReadTimeout() {
        return getIntegerParam("TS_SOCKET_LONG_READ_TIMEOUT", 120000);
    }
    
    public static int getSocketStoreHandlerReadTimeout() {
        // The store, menu and order handler read timeouts all fall back to
        // TS_SOCKET_LONG_READ_TIMEOUT, so raising that one key raises every handler timeout that
        // is not set individually. With nothing set each is 120000.
        return getIntegerParam("TS_SOCKET_STORE_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }
    
    public static int getSocketMenuHandlerReadTimeout() {
        return getIntegerParam("TS_SOCKET_MENU_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }
    
    public static int getSocketOrderHandlerReadTimeout() {
        return getIntegerParam("TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT", getSocketLongReadTimeout());
    }
    
    public static int getPaymentSocketConnectTimeout() {
        // Payment and printer connect timeouts default to 500, half the general connect timeout,
        // and do not fall back to it, so TS_SOCKET_CONNECT_TIMEOUT does not affect them.
        return getIntegerParam("TS_PAYMENT_SOCKET_CONNECT_TIMEOUT", 500);
    }
    
    public static int getPrinterSocketConnectTimeout() {
        return getIntegerParam("TS_PRINTER_SOCKET_CONNECT_TIMEOUT", 500);
    }
    
    public static int getPrinterSocketReadTimeout() {
        return getIntegerParam("TS_PRINTER_SOCKET_READ_TIMEOUT", 5000);
    }
    
    public static String getPrinterConnectionType() {
        return getParam("TS_PRINTER_CONNECTION_TYPE");
    }
    
    public static String getPrinterUrl() {
        return getParam("TS_PRINTER_URL");
    }
    
    public static boolean isCachePrinterConnection() {
        return getBooleanParam("TS_CACHE_PRINTER_CONNECTION");
    }
    
    public static String getDisplayProtocolType() {
        // The display string getters pass an empty string as their default, whereas the printer
        // and sequence-number strings pass none and rely on the one-argument lookup.
        return getParam("TS_DISPLAY_PROTOCOL_TYPE", "");
    }
    
    public static String getDisplayConnectionType() {
        return getParam("TS_DISPLAY_CONNECTION_TYPE", "");
    }
    
    public static int getDisplayNumColumns() {
        return getIntegerParam("TS_DISPLAY_NUM_COLUMNS", 20);
    }
    
    public static String getDisplayUrl() {
        return getParam("TS_DISPLAY_URL", "");
    }
    
    public static String getDisplayGreetingLine1() {
        return getParam("TS_DISPLAY_GREETING_LINE_1", "");
    }
    
    public static String getDisplayGreetingLine2() {
        return getParam("TS_DISPLAY_GREETING_LINE_2", "");
    }
    
    public static int getFloatingOrderWidth() {
        return getIntegerParam("TS_FLOATING_ORDER_WIDTH", 20);
    }
    
    public static int getFloatingOrderHeight() {
        return getIntegerParam("TS_FLOATING_ORDER_HEIGHT", 20);
    }
    
    public static int getReceiptPrinterCharsPerLine() {
        // The normal and small receipt widths, 42 and 56, are separate keys; setting one does not
        // scale the other.
        return getIntegerParam("TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
    }
    
    public static int getReceiptPrinterCharsPerLineSmall() {
        return getIntegerParam("TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);
    }
    
    public static int getReceiptPrinterTrailingBlankLines() {
        return getIntegerParam("TS_RECEIPT_PRINTER_TRAILING_BLANK_LINES", 0);
    }
    
    public static boolean isReceiptPrinterBoldDoubleWidthSupportOnly() {
        return getBooleanParam("TS_RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY");
    }
    
    public static int getTableLayoutScaleX() {
        // Each axis defaults to 100 and is read from its own key, so setting one scale leaves the
        // other at its default.
        return getIntegerParam("TABLE_LAYOUT_SCALE_X", 100);
    }
    
    public static int getTableLayoutScaleY() {
        return getIntegerParam("TABLE_LAYOUT_SCALE_Y", 100);
    }
    
    public static int getCashHandlingMode() {
        // Defaults to the inherited CASH_HANDLING_ENFORCE_CASH_IN_ON_CASH_DRAWER constant when
        // CASH_HANDLING_MODE is absent.
        return getIntegerParam("CASH_HANDLING_MODE", CASH_HANDLING_ENFORCE_CASH_IN_ON_CASH_DRAWER);
    }
    
    public static String getTidelHost() {
        return getParam("TIDEL_HOST");
    }
    
    public static int getTidelPort() {
        return getIntegerParam("TIDEL_PORT", -1);
    }
    
    public static boolean useTidel(Store store) {
        // Reads the given store's own TIDEL_ENABLED parameter rather than using the
        // terminal-and-store lookup that serves the Tidel host and port. The result is false
        // unless the value is a case-insensitive "true".
        return Boolean.parseBoolean(store.getParam("TIDEL_ENABLED"));
    }
    
    /**
     * PAYMENT_CREDIT and PAYMENT_CREDIT_AUTH_ONLY count as in-house credit unless the store sets
     * EXTERNAL_CREDIT_PROCESSING. PAYMENT_CREDIT is therefore exactly one of real or external
     * credit, PAYMENT_CREDIT_AUTH_ONLY is never external, and PAYMENT_EXT_CREDIT is never real.
     */
    public static boolean isRealCredit(Store store,int pmtType) {
        // Both credit helpers take the store explicitly and read its own parameter, so they can be
        // asked about a store other than Manager's current one.
        return (pmtType == Payment.PAYMENT_CREDIT || pmtType == Payment.PAYMENT_CREDIT_AUTH_ONLY) &&
            !Boolean.parseBoolean(store.getParam("EXTERNAL_CREDIT_PROCESSING"));
    }
    /**
     * PAYMENT_EXT_CREDIT is external credit whatever the store flag says. PAYMENT_CREDIT is
     * external only when EXTERNAL_CREDIT_PROCESSING parses as true.
     */
    public static boolean isExtCredit(Store store,int pmtType) {
        return (pmtType == Payment.PAYMENT_CREDIT && Boolean.parseBoolean(store.getParam("EXTERNAL_CREDIT_PROCESSING"))) 
                || pmtType == Payment.PAYMENT_EXT_CREDIT;
    }
    public static boolean isExtDebit(int pmtType) {
        return pmtType == Payment.PAYMENT_EXT_DEBIT;
    }
    
    public static String getSeqNoXmlHandlerUrl() {
        return getParam("SEQ_NO_XML_HANDLER_URL");
    }
    
    public static String getSeqNoXmlHandlerFilepath() {
        return getParam("SEQ_NO_XML_HANDLER_FILEPATH");
    }
    
    public static int getSeqNoXmlHandlerReplicatorPort() {
        // The only sequence-number setting with a positive default, 4460. The minimum, maximum and
        // digit count default to -1, and the URL, path, prefix and postfix strings have no
        // default.
        return getIntegerParam("SEQ_NO_XML_HANDLER_REPLICATOR_PORT",4460);
    }
    
    public static long getSeqNoXmlHandlerMinValue() {
        return getLongParam("SEQ_NO_XML_HANDLER_MIN_VALUE",-1);
    }
    
    public static long getSeqNoXmlHandlerMaxValue() {
        return getLongParam("SEQ_NO_XML_HANDLER_MAX_VALUE",-1);
    }
    
    public static boolean getSeqNoXmlHandlerResetAfterMax() {
        return getBooleanParam("SEQ_NO_XML_HANDLER_RESET_AFTER_MAX");
    }
    
    public static int getSeqNoXmlHandlerDigits() {
        return getIntegerParam("SEQ_NO_XML_HANDLER_DIGITS",-1);
    }
    
    public static String getSeqNoXmlHandlerPrefix() {
        return getParam("SEQ_NO_XML_HANDLER_PREFIX");
    }
    
    public static String getSeqNoXmlHandlerPostfix() {
        return getParam("SEQ_NO_XML_HANDLER_POSTFIX");
    }
    
    public static String getGroupBackgroundColor() {
        // The default is six hexadecimal digits with no leading '#'.
        return getParam("GROUP_BACKGROUND_COLOR", "ADD8E6");
    }
    
    /**
     * Credit is handled when a credit payment handler is registered, or when the terminal reports
     * PAYMENT_CREDIT as supported by its payment terminal. Either condition alone is enough.
     */
    public static boolean handleCredit() {
        // The terminal query runs only when no credit payment handler is registered, because of
        // short-circuiting, and at that point it needs a current terminal.
        return Manager.getCreditPaymentHandler() != null || 
            Manager.getTerminal().isSupportedByPaymentTerminal(Manager.getStore(),Payment.PAYMENT_CREDIT);
    }
    
    public static boolean handleCreditThroughExternalTerminal() {
        return false; 
    } 
    

    public static boolean isSidesAutoApply() {
        return getBooleanParam("SIDES_AUTO_APPLY");
    }
    
    public static boolean isSidesAutoApplyAfterEachSelection() {
        return getBooleanParam("SIDES_AUTO_APPLY_AFTER_EACH_SELECTION");
    }

    public static boolean isClosePaymentTerminalIgnoreOpenOrders() {
        return getBooleanParam("TS_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS");
    }

    public static boolean skipSynchronizeAllOrdersToCloseTerminal() {
        // Requires a current store, which is dereferenced. The result is true only when that
        // store's MODULE_CASH_IN_OUT parses as true and TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH is set;
        // the second lookup is skipped when the first is false.
        return Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) &&
            isCashInOutDoNotVerifySynch(); 
    }

    public static boolean isCashInOutDoNotVerifySynch() { 
        return getBooleanParam("TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH");
    }
    
    public static boolean isCardReaderKeyboardWedge() {  
        // The match is exact and case-sensitive, so "keyboardwedge" or a value with spaces reads
        // as false, and an unset type is false as well. The bar code reader check below follows
        // the same rule.
        String cardReaderType = getParam("TS_CARD_READER_TYPE");
        return cardReaderType != null && cardReaderType.equals("KeyboardWedge");
    }
    
    public static boolean isBarcodeReaderKeyboardWedge() {  
        String barcodeReaderType = getParam("TS_BAR_CODE_READER_TYPE");
        return barcodeReaderType != null && barcodeReaderType.equals("KeyboardWedge");
    } 
    
    public static BarCodeFormatter getBarCodeFormatter(String barCode) {
        BarCodeFormatter formatter;
        // A null or empty BAR_CODE_FORMAT selects the one-argument constructor, leaving the
        // formatter's own behavior in place. Any non-empty format string is handed over exactly as
        // configured.
        String format = getParam("BAR_CODE_FORMAT");
        if (format != null && format.length() > 0) {
            formatter = new BarCodeFormatter(barCode, format);
        } else {
            formatter = new BarCodeFormatter(barCode);
        }
        return formatter;
    } 
    
    public static boolean calculateSeats(Store store) {
        // Example: SEAT_VIEW true with SEAT_VIEW_SET_SEATS unset gives true. Setting
        // SEAT_VIEW_SET_SEATS to true forces false, even when seat view or the seat-count recipe
        // group would otherwise enable it.
        boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
        boolean allowSetSeats = Boolean.parseBoolean(store.getParam("SEAT_VIEW_SET_SEATS"));
        return (seatView || store.hasUseForSeatCountRecipeGroup()) && !allowSetSeats;
    }
    
    public static boolean supportsPaymentTerminal(Store store,Terminal terminal) {
        // A payment terminal assigned to the terminal is enough. Otherwise the loop checks only
        // that store.getPaymentTerminals(true, true) yields at least one entry, and breaks on the
        // first.
        boolean hasPaymentTerminal = terminal.getPaymentTerminal()!=null;
        if (!hasPaymentTerminal) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                hasPaymentTerminal = true;
                break;
            }
        }
        return hasPaymentTerminal;
    }
    
    public static boolean hasQ20L() {
        String architecture = Manager.getTerminal().getArchitecture();
        // Because of short-circuiting, the architecture string is searched only after a payment
        // terminal exists and reports line-item display support. It must then contain "PAX" plus
        // one of "E500", "E600" or "E700", so "PAX E600" passes and "PAX" alone fails.
        return 
            Manager.getTerminal().getPaymentTerminal()!=null && 
            Manager.getTerminal().getPaymentTerminal().supportsDisplayLineItem() &&
            architecture.indexOf("PAX")!=-1 &&
            (architecture.indexOf("E500")!=-1 || architecture.indexOf("E600")!=-1 || architecture.indexOf("E700")!=-1);
    }
    
    public static boolean supportsCloseBatch(Store store,Terminal terminal) {
        // With an assigned payment terminal, only that terminal's client is asked, and a null
        // client means false even if other store payment terminals could close a batch. With none
        // assigned, each entry of store.getPaymentTerminals(true, true) is cast to
        // com.selnoto.PaymentTerminal and its client queried, stopping at the first that supports
        // it; an empty list gives false.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsCloseBatch()) {
                    supports = true;
                    break;
                }
            }            
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsCloseBatch();
        }
        return supports;
    }

    public static boolean supportsRegister(Store store,Terminal terminal) {
        // Same shape as the close-batch probe, asking each candidate client for register support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsRegister()) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsRegister();
        }
        return supports;
    }

    public static boolean supportsUnregister(Store store,Terminal terminal) {
        // Same shape again, for unregister support; only the capability method differs.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsUnregister()) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsUnregister();
        }
        return supports;
    }

    public static boolean supportsReset(Store store,Terminal terminal) {
        // Same shape, for reset support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsReset()) {
                    supports = true;
                    break;
                }
            }        
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsReset();
        }
        return supports;
    }

    public static boolean supportsSale(Store store) {
        // Unlike the other probes, the branch depends on Manager's current terminal client rather
        // than on a passed terminal. When that client exists it alone decides, with no null check
        // needed because the branch is taken only when it is non-null.
        boolean supports = false;
        TerminalClient tc;
        if (Manager.getTerminalClient()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsSale()) {
                    supports = true;
                    break;
                }
            }
        } else {
            supports = Manager.getTerminalClient().supportsSale();
        }
        return supports;
    }

    public static boolean supportsAuthorize(Store store,Terminal terminal) {
        // The client is given the store and terminal, so its answer can depend on them as well as
        // on the device; the adjust and line-item probes below do the same.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsAuthorize(store,terminal)) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsAuthorize(store,terminal);
        }
        return supports;
    }

    public static boolean supportsRefund(Store store,Terminal terminal) {
        // Same shape as the close-batch probe, for refund support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsRefund()) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsRefund();
        }
        return supports;
    }

    public static boolean supportsForce(Store store,Terminal terminal) {
        // Same shape, for force support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsForce()) {
                    supports = true;
                    break;
                }
            }  
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsForce();
        }
        return supports;
    }

    public static boolean supportsCancel(Store store,Terminal terminal) {
        // Same shape, for cancel support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsCancel()) {
                    supports = true;
                    break;
                }
            }            
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsCancel();
        }
        return supports;
    }

    public static boolean supportsAdjust(Store store,Terminal terminal) {
        // Passes the store and terminal through to the client, as the authorize probe does.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsAdjust(store,terminal)) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsAdjust(store,terminal);
        }
        return supports;
    }

    public static boolean supportsDisplayLineItem(Store store,Terminal terminal) {
        // Per-store check with the same shape; hasQ20L above instead tests only the current
        // terminal's payment terminal and its architecture.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsDisplayLineItem(store,terminal)) {
                    supports = true;
                    break;
                }
            } 
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsDisplayLineItem(store,terminal);
        }
        return supports;
    }
    
    public static boolean supportsAuthorizedManualEntry(Store store,Terminal terminal) {
        // Same shape, for authorized manual entry support.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsAuthorizedManualEntry()) {
                    supports = true;
                    break;
                }
            }   
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsAuthorizedManualEntry();
        }
        return supports;
    }
    
    public static boolean supportsPrint(Store store,Terminal terminal) {
        // Scans with the one-argument getPaymentTerminals(true), unlike the two-argument form most
        // probes use, so the set of store payment terminals consulted can differ. The reprint and
        // reprint-last probes below do the same.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsPrint()) {
                    supports = true;
                    break;
                }
            }
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsPrint();
        }
        return supports;
    }
    
    public static boolean supportsReprint(Store store,Terminal terminal) {
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsReprint()) {
                    supports = true;
                    break;
                }
            } 
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsReprint(); 
        }
        return supports;
    }
    
    public static boolean supportsReprintLast(Store store,Terminal terminal) {
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsReprintLast()) {
                    supports = true;
                    break;
                }
            }   
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsReprintLast();
        }
        return supports;
    }
    
    public static boolean supportsLogBatch(Store store,Terminal terminal) {
        // Scans getPaymentTerminals(false, true), with false as the first argument where the other
        // two-argument probes pass true.
        boolean supports = false;
        TerminalClient tc;
        if (terminal.getPaymentTerminal()==null) {
            for (Object pt:store.getPaymentTerminals(false,true)) {
                tc = Manager.getTerminalClient(store, (com.selnoto.PaymentTerminal) pt);
                if (tc!=null && tc.supportsLogBatch()) {
                    supports = true;
                    break;
                }
            }  
        } else {
            tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            supports = tc!=null && tc.supportsLogBatch();
        }
        return supports;
    }
    
    public static void startUI() {
        // Logs before delegating, so the log records the start request even if starting the UI
        // then fails.
        Log.p("startUI");
        FormManager.startUI();
    }
    
    public static void stopUI() {
        Log.p("stopUI");
        // Logs and then deinitializes the instance returned by FormManager.getInstance, the
        // counterpart of the static start call above.
        FormManager.getInstance().deinitialize();
    }
    
    public static boolean showSupportNumber() {
        // True with no current store or with a store id below 1471, and only otherwise is
        // SHOW_SUPPORT_NUMBER consulted, so for those stores the parameter cannot hide the number.
        // For example, id 1470 always gives true, while id 1471 depends on the parameter.
        return Manager.getStore() == null || Manager.getStore().getId() < 1471 ||
               getBooleanParam("SHOW_SUPPORT_NUMBER");
    }
}
