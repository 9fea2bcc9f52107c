/*
 * Resolves named configuration parameters for a terminal or an announcer within a store, and turns
 * the raw string values into strings, ints, longs or booleans with caller-supplied fallbacks.
 * Every lookup follows one rule: if a terminal (or announcer) is given, it alone is asked, with
 * the store passed along; otherwise the store is asked directly; if neither is given, the value is
 * null and the fallback applies. The key-set helpers merge the keys reported by both sources into
 * one sorted, duplicate-free set. A few fixed-purpose getters build on these with default values.
 */
package com.selnoto;

import com.selnoto.util.ResourceBundle;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds only static members and no instance state, so every lookup reads the current parameters of
 * the objects passed in. Most String constants below are parameter keys. The quoted value, not the
 * Java name, is what gets looked up, and some differ: STARTUP_EMAIL looks up "TS_STARTUP_EMAIL".
 * Renaming a constant is harmless; changing its quoted value stops existing stored parameters from
 * being found.
 */
public class Configuration {
    /**
     * Plain numeric defaults, not parameter keys; nothing in this class reads them.
     */
    public static final int DEFAULT_XML_RPC_PORT = 9090;
    public static final int DEFAULT_REST_API_PORT = 4442;

    // CASH HANDLING MODES
    public static final int CASH_HANDLING_NO_RESTRICTIONS = 0;
    /**
     * Cash handling modes are int codes 0, 1 and 2 rather than key strings; code that compares
     * stored values against them depends on these exact numbers.
     */
    public static final int CASH_HANDLING_ENFORCE_CASH_IN_ON_CASH_DRAWER = 1;
    public static final int CASH_HANDLING_ON_CASH_DRAWER_ONLY = 2;

    /**
     * These keys carry no "TS_" prefix, unlike most of the keys further down, so a prefix search
     * over stored parameters would miss them.
     */
    public static final String TERMINAL_EMAIL = "TERMINAL_EMAIL";
    public static final String SUPPORT_EMAIL = "SUPPORT_EMAIL";
    public static final String EXCEPTION_EMAIL = "EXCEPTION_EMAIL";
    public static final String SYSTEM_EMAIL = "SYSTEM_EMAIL";
    public static final String QS_ORDER_TYPE = "QS_ORDER_TYPE";
    public static final String STARTUP_EMAIL = "TS_STARTUP_EMAIL";

    /**
     * From here on, most keys use the "TS_" prefix on the stored name while the Java name drops
     * it.
     */
    public static final String HANDHELD = "TS_HANDHELD";
    public static final String KIOSK = "TS_KIOSK";
    public static final String KIOSK_USER_ID = "TS_KIOSK_USER_ID";
    public static final String KIOSK_PAY_TIMEOUT = "TS_KIOSK_PAY_TIMEOUT";
    public static final String KIOSK_DONE_TIMEOUT = "TS_KIOSK_DONE_TIMEOUT";
    public static final String KIOSK_ADDL_TIMEOUT = "TS_KIOSK_ADDL_TIMEOUT";
    public static final String KIOSK_MENU_ICON = "TS_KIOSK_MENU_ICON";
    public static final String KIOSK_MENU_COLS = "TS_KIOSK_MENU_COLS";
    public static final String KIOSK_MENU_ITEMS_COLS = "TS_KIOSK_MENU_ITEMS_COLS";
    public static final String KIOSK_DO_NOT_PROMPT_FOR_NUMBER = "TS_KIOSK_DO_NOT_PROMPT_FOR_NUMBER";
    public static final String KIOSK_PROMPT_FOR_NUMBER_MAX = "TS_KIOSK_PROMPT_FOR_NUMBER_MAX";

    /**
     * A flag key; read through getBooleanParam, only a stored "true" (any case) enables it.
     */
    public static final String KIOSK_CUSTOMER_LOGIN_ENABLED = "TS_KIOSK_CUSTOMER_LOGIN_ENABLED";
    
    /**
     * Kiosk size keys; they are plain strings here, and getIntegerParam fails on any stored value
     * that is not a bare decimal integer.
     */
    public static final String KIOSK_START_SCREEN_FONT_SIZE = "TS_KIOSK_START_SCREEN_FONT_SIZE";
    public static final String KIOSK_START_OVER_FONT_SIZE = "TS_KIOSK_START_OVER_FONT_SIZE";
    public static final String KIOSK_MENU_LARGE_FONT_SIZE = "TS_KIOSK_MENU_LARGE_FONT_SIZE";
    public static final String KIOSK_MENU_FONT_SIZE = "TS_KIOSK_MENU_FONT_SIZE";
    public static final String KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_BUTTONS_FONT_SIZE";
    public static final String KIOSK_MENU_BAR_ICON_SIZE = "TS_KIOSK_MENU_BAR_ICON_SIZE";
    public static final String KIOSK_MENU_BAR_LABEL_FONT_SIZE = "TS_KIOSK_MENU_BAR_LABEL_FONT_SIZE";
    public static final String KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE = "TS_KIOSK_MENU_BAR_SCROLL_BUTTON_FONT_SIZE";
    public static final String KIOSK_STORE_LOGO_HEIGHT = "TS_KIOSK_STORE_LOGO_HEIGHT";
    public static final String KIOSK_MENU_PAY_FONT_SIZE = "TS_KIOSK_MENU_PAY_FONT_SIZE";
    public static final String KIOSK_SECTION_FONT_SIZE = "TS_KIOSK_SECTION_FONT_SIZE";
    public static final String KIOSK_SUBSECTION_FONT_SIZE = "TS_KIOSK_SUBSECTION_FONT_SIZE";
    public static final String KIOSK_YOUR_ORDER_LABEL_FONT_SIZE = "TS_KIOSK_YOUR_ORDER_LABEL_FONT_SIZE";
    public static final String KIOSK_ORDER_TYPE_LABEL_FONT_SIZE = "TS_KIOSK_ORDER_TYPE_LABEL_FONT_SIZE";
    public static final String KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE = "TS_KIOSK_TOTAL_PAYMENT_LABEL_FONT_SIZE";
    public static final String KIOSK_TOTAL_FONT_SIZE = "TS_KIOSK_TOTAL_FONT_SIZE";
    public static final String KIOSK_TAX_LABEL_FONT_SIZE = "TS_KIOSK_TAX_LABEL_FONT_SIZE";
    
    public static final String KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_QUANTITY_FONT_SIZE";
    public static final String KIOSK_ITEM_NAME_FONT_SIZE = "TS_KIOSK_ITEM_NAME_FONT_SIZE";
    public static final String KIOSK_ITEM_DESC_FONT_SIZE = "TS_KIOSK_ITEM_DESC_FONT_SIZE";
    public static final String KIOSK_ITEM_PRICE_FONT_SIZE = "TS_KIOSK_ITEM_PRICE_FONT_SIZE";
    
    public static final String KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_BUTTON_FONT_SIZE";
    public static final String KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_REQUIRED_FONT_SIZE";
    
    public static final String KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_CATEGORY_FONT_SIZE";
    public static final String KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE = "TS_KIOSK_SELECTION_SCREEN_SEL_DESC_FONT_SIZE";
    
    public static final String KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE = "TS_KIOSK_SPECIAL_INSTRUCTIONS_FONT_SIZE";
    
    public static final String KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_NAME_FONT_SIZE";
    public static final String KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_DESCRIPTION_FONT_SIZE";
    public static final String KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_BUTTON_FONT_SIZE";
    public static final String KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE = "TS_KIOSK_REVIEW_SCREEN_PRICE_FONT_SIZE";
    
    public static final String KIOSK_SELECT_A_NUMBER_FONT_SIZE = "TS_KIOSK_SELECT_A_NUMBER_FONT_SIZE";
    public static final String KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE = "TS_KIOSK_CHOOSE_PAYMENT_METHOD_FONT_SIZE";
    public static final String KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE = "TS_KIOSK_PAYMENT_TYPE_BUTTON_FONT_SIZE";
    public static final String KIOSK_GIFT_OR_FONT_SIZE = "TS_KIOSK_GIFT_OR_FONT_SIZE";
    public static final String KIOSK_GIFT_BUTTONS_FONT_SIZE = "TS_KIOSK_GIFT_BUTTONS_FONT_SIZE";
    public static final String KIOSK_GIFT_SUMMARY_FONT_SIZE = "TS_KIOSK_GIFT_SUMMARY_FONT_SIZE";
    
    public static final String KIOSK_DONE_CHECKMARK_SIZE = "TS_KIOSK_DONE_CHECKMARK_SIZE";
    public static final String KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE = "TS_KIOSK_DONE_PAYMENT_SUCCESS_FONT_SIZE";
    public static final String KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_LABEL_FONT_SIZE";
    public static final String KIOSK_DONE_ORDER_NUMBER_FONT_SIZE = "TS_KIOSK_DONE_ORDER_NUMBER_FONT_SIZE";
    public static final String KIOSK_TIMEOUT_LABEL_FONT_SIZE = "TS_KIOSK_TIMEOUT_LABEL_FONT_SIZE";
    public static final String KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE = "TS_KIOSK_TIMEOUT_COUNTDOWN_FONT_SIZE";
    /**
     * A count limit rather than a size; it is read the same way, with the caller's fallback used
     * when the value is absent or empty.
     */
    public static final String KIOSK_COMMENT_CHAR_LIMIT = "TS_KIOSK_COMMENT_CHAR_LIMIT";
    
    public static final String KIOSK_GIFT_CARD_SWIPING_DISABLED = "TS_KIOSK_GIFT_CARD_SWIPING_DISABLED";
    
    public static final String KIOSK_BARCODE_SCANNING_DISABLED = "TS_KIOSK_BARCODE_SCANNING_DISABLED";
    
    /**
     * Main-screen font and layout keys. The *_BOLD keys are flags, and the *_SIZE keys are numbers
     * parsed by the caller.
     */
    public static final String FONT_NAME = "TS_FONT_NAME";
    public static final String FONT_SIZE = "TS_FONT_SIZE";
    public static final String LARGE_FONT_SIZE = "TS_LARGE_FONT_SIZE";
    public static final String PROCESS_DIALOG_FONT_SIZE = "TS_PROCESS_DIALOG_FONT_SIZE";
    public static final String SYSTEM_BUTTON_FONT_SIZE = "TS_SYSTEM_BUTTON_FONT_SIZE";
    public static final String MAIN_MENU_FONT_SIZE = "TS_MAIN_MENU_FONT_SIZE";
    public static final String STATUS_BAR_FONT_SIZE = "TS_STATUS_BAR_FONT_SIZE";
    public static final String KEYBOARD_FONT_SIZE = "TS_KEYBOARD_FONT_SIZE";
    public static final String KEYBOARD_SMALL_FONT_SIZE = "TS_KEYBOARD_SMALL_FONT_SIZE";
    public static final String NUMPAD_FONT_SIZE = "TS_NUMPAD_FONT_SIZE";
    public static final String ORDER_LIST_FONT_SIZE = "TS_ORDER_LIST_FONT_SIZE";
    public static final String ORDER_LIST_FONT_BOLD = "TS_ORDER_LIST_FONT_BOLD";
    public static final String ORDER_DETAIL_FONT_SIZE = "TS_ORDER_DETAIL_FONT_SIZE";
    public static final String ORDER_DETAIL_FONT_BOLD = "TS_ORDER_DETAIL_FONT_BOLD";
    
    /**
     * The secondary order detail group mixes a flag, a colour, dimensions, font sizes and three
     * URL keys. The type of each value is decided by whichever typed getter the caller uses.
     */
    public static final String SECONDARY_ORDER_DETAIL_ENABLED = "TS_SECONDARY_ORDER_DETAIL_ENABLED";
    public static final String SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR = "TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR";
    public static final String SECONDARY_ORDER_DETAIL_WIDTH = "TS_SECONDARY_ORDER_DETAIL_WIDTH";
    public static final String SECONDARY_ORDER_DETAIL_HEIGHT = "TS_SECONDARY_ORDER_DETAIL_HEIGHT";
    public static final String SECONDARY_ORDER_DETAIL_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_FONT_SIZE";
    public static final String SECONDARY_ORDER_DETAIL_FONT_BOLD = "TS_SECONDARY_ORDER_DETAIL_FONT_BOLD";
    public static final String SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE";
    public static final String SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE = "TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE";
    public static final String SECONDARY_ORDER_DETAIL_TOP_LEFT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL";
    public static final String SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL = "TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL";
    public static final String SECONDARY_ORDER_DETAIL_BOTTOM_URL = "TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL";
    
    /**
     * The KVD keys pair each size with a bold flag in the same way as the main-screen order keys
     * above.
     */
    public static final String KVD_FONT_SIZE = "TS_KVD_FONT_SIZE";
    public static final String KVD_FONT_BOLD = "TS_KVD_FONT_BOLD";
    public static final String KVD_STATUS_FONT_SIZE = "TS_KVD_STATUS_FONT_SIZE";
    public static final String KVD_STATUS_FONT_BOLD = "TS_KVD_STATUS_FONT_BOLD";
    public static final String KVD_ORDER_HEADER_FONT_SIZE = "TS_KVD_ORDER_HEADER_FONT_SIZE";
    public static final String KVD_ORDER_HEADER_FONT_BOLD = "TS_KVD_ORDER_HEADER_FONT_BOLD";
    public static final String KVD_ORDER_FONT_SIZE = "TS_KVD_ORDER_FONT_SIZE";
    public static final String KVD_ORDER_FONT_BOLD = "TS_KVD_ORDER_FONT_BOLD";

    public static final String KVD_DEBUG = "TS_KVD_DEBUG";

    public static final String PAYMENT_DETAIL_FONT_SIZE = "TS_PAYMENT_DETAIL_FONT_SIZE";
    public static final String PAYMENT_DETAIL_FONT_BOLD = "TS_PAYMENT_DETAIL_FONT_BOLD";
    public static final String TOTALS_FONT_SIZE = "TS_TOTALS_FONT_SIZE";
    
    public static final String CONTROL_INFO_FONT_SIZE = "TS_CONTROL_INFO_FONT_SIZE";
    public static final String MESSAGE_FONT_SIZE = "TS_MESSAGE_FONT_SIZE";
    public static final String MESSAGE_HEADER_FONT_SIZE = "TS_MESSAGE_HEADER_FONT_SIZE";
    
    public static final String MENU_BAR_FONT_SIZE = "TS_MENU_BAR_FONT_SIZE";
    public static final String MENU_BAR_ROWS = "TS_MENU_BAR_ROWS";
    public static final String MENU_BAR_COLS = "TS_MENU_BAR_COLS";
    public static final String MENU_ITEM_COLS = "TS_MENU_ITEM_COLS";
    public static final String MENU_ITEMS_FILL_HEIGHT = "TS_MENU_ITEMS_FILL_HEIGHT";
   
    public static final String MENU_FONT_SIZE = "TS_MENU_FONT_SIZE";

    public static final String TABLE_LAYOUT_FONT_SIZE = "TS_TABLE_LAYOUT_FONT_SIZE";
    
    public static final String PAYMENT_MODAL_FONT_SIZE = "TS_PAYMENT_MODAL_FONT_SIZE";
        
    /**
     * The two limit keys are separate, so the modal and non-modal limits can be set independently.
     */
    public static final String MODAL_ORDER_LIMIT = "TS_MODAL_ORDER_LIMIT";
    public static final String ORDER_LIMIT = "TS_ORDER_LIMIT";

    /**
     * SHOW_QUANTITY_BUTTONS keeps the same string on both sides, with no "TS_" prefix, unlike its
     * neighbours.
     */
    public static final String SHOW_QUANTITY_BUTTONS = "SHOW_QUANTITY_BUTTONS";
    public static final String QS_BAR_ROWS = "TS_QS_BAR_ROWS";
    public static final String ZONE_BUTTONS_COLS = "TS_ZONE_BUTTONS_COLS";
    public static final String SESSION_TIMEOUT = "TS_SESSION_TIMEOUT";
    public static final String ORDERS_AUTO_REFRESH = "TS_ORDERS_AUTO_REFRESH";
    public static final String DATE_FORMAT = "TS_DATE_FORMAT";
    public static final String SHORT_DATE_FORMAT = "TS_SHORT_DATE_FORMAT";
    public static final String TIME_FORMAT = "TS_TIME_FORMAT";
    public static final String MIN_BUTTON_HEIGHT = "TS_MIN_BUTTON_HEIGHT";
    public static final String ORDER_DETAIL_MIN_BUTTON_HEIGHT = "TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT";
    public static final String SPLIT_PANE_POS = "TS_SPLIT_PANE_POS";
    public static final String MAIN_SPLIT_PANE_POS = "TS_MAIN_SPLIT_PANE_POS";
    public static final String PAYMENT_DETAIL_SPLIT_PANE_POS = "TS_PAYMENT_DETAIL_SPLIT_PANE_POS";
    
    /**
     * Each *_SLEEP_INTERVAL key is separate, so each manager's interval can be tuned on its own;
     * the interval units are set by whoever reads them.
     */
    public static final String ICON_PRELOADING_DISABLED = "TS_ICON_PRELOADING_DISABLED";
    public static final String STORE_MANAGER_SLEEP_INTERVAL = "TS_STORE_MANAGER_SLEEP_INTERVAL";
    public static final String MENU_MANAGER_SLEEP_INTERVAL = "TS_MENU_MANAGER_SLEEP_INTERVAL";
    public static final String ORDER_MANAGER_SLEEP_INTERVAL = "TS_ORDER_MANAGER_SLEEP_INTERVAL";
    public static final String PAYMENT_MANAGER_SLEEP_INTERVAL = "TS_PAYMENT_MANAGER_SLEEP_INTERVAL";
    public static final String EMAIL_MANAGER_SLEEP_INTERVAL = "TS_EMAIL_MANAGER_SLEEP_INTERVAL";
    public static final String NO_SALE_MANAGER_SLEEP_INTERVAL = "TS_NO_SALE_MANAGER_SLEEP_INTERVAL";
    public static final String PRINTER_MANAGER_SLEEP_INTERVAL = "TS_PRINTER_MANAGER_SLEEP_INTERVAL";

    /**
     * The per-handler read-timeout keys fall back to SOCKET_READ_TIMEOUT through the getters near
     * the end of the class.
     */
    public static final String SOCKET_CONNECT_TIMEOUT = "TS_SOCKET_CONNECT_TIMEOUT";
    public static final String SOCKET_READ_TIMEOUT = "TS_SOCKET_READ_TIMEOUT";
    public static final String SOCKET_LONG_READ_TIMEOUT = "TS_SOCKET_LONG_READ_TIMEOUT";
    public static final String SOCKET_STORE_HANDLER_READ_TIMEOUT = "TS_SOCKET_STORE_HANDLER_READ_TIMEOUT";
    public static final String SOCKET_MENU_HANDLER_READ_TIMEOUT = "TS_SOCKET_MENU_HANDLER_READ_TIMEOUT";
    public static final String SOCKET_ORDER_HANDLER_READ_TIMEOUT = "TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT";

    /**
     * Payment and printer socket timeouts are separate keys with no fallback getters here, so
     * callers supply their own defaults.
     */
    public static final String PAYMENT_SOCKET_CONNECT_TIMEOUT = "TS_PAYMENT_SOCKET_CONNECT_TIMEOUT";
    
    public static final String PRINTER_SOCKET_CONNECT_TIMEOUT = "TS_PRINTER_SOCKET_CONNECT_TIMEOUT";
    public static final String PRINTER_SOCKET_READ_TIMEOUT = "TS_PRINTER_SOCKET_READ_TIMEOUT";
    
    /**
     * Device keys name a reader, scale or display type together with its connection type and URL;
     * the values are interpreted by the device code, not here.
     */
    public static final String CARD_READER_TYPE = "TS_CARD_READER_TYPE";
    public static final String CARD_READER_CONNECTION_TYPE = "TS_CARD_READER_CONNECTION_TYPE";
    public static final String BAR_CODE_READER_TYPE = "TS_BAR_CODE_READER_TYPE";
    public static final String RFID_READER_CONNECTION_TYPE = "TS_RFID_READER_CONNECTION_TYPE";
    public static final String RFID_READER_URL = "TS_RFID_READER_URL";
    public static final String SCALE_PROTOCOL_TYPE = "TS_SCALE_PROTOCOL_TYPE";
    public static final String SCALE_CONNECTION_TYPE = "TS_SCALE_CONNECTION_TYPE";
    public static final String SCALE_URL = "TS_SCALE_URL";
    public static final String SCALE_UNIT = "TS_SCALE_UNIT";
    public static final String SCALE_MANUAL = "TS_SCALE_MANUAL";
    public static final String SCALE_DECIMAL_POINTS = "TS_SCALE_DECIMAL_POINTS";
    
    public static final String PRINTER_CONNECTION_TYPE = "TS_PRINTER_CONNECTION_TYPE";
    public static final String PRINTER_URL = "TS_PRINTER_URL";
    public static final String CACHE_PRINTER_CONNECTION = "TS_CACHE_PRINTER_CONNECTION";
    
    public static final String DISPLAY_PROTOCOL_TYPE = "TS_DISPLAY_PROTOCOL_TYPE";
    public static final String DISPLAY_CONNECTION_TYPE = "TS_DISPLAY_CONNECTION_TYPE";
    public static final String DISPLAY_NUM_COLUMNS = "TS_DISPLAY_NUM_COLUMNS";
    public static final String DISPLAY_URL = "TS_DISPLAY_URL";
    public static final String DISPLAY_GREETING_LINE_1 = "TS_DISPLAY_GREETING_LINE_1";
    public static final String DISPLAY_GREETING_LINE_2 = "TS_DISPLAY_GREETING_LINE_2";

    public static final String FLOATING_ORDER_WIDTH = "TS_FLOATING_ORDER_WIDTH";
    public static final String FLOATING_ORDER_HEIGHT = "TS_FLOATING_ORDER_HEIGHT";

    /**
     * Debug switches are flag keys, so an unset key reads as false through getBooleanParam.
     */
    public static final String OM_DBG = "TS_OM_DBG";
    public static final String DYN_MS_DBG = "TS_DYN_MS_DBG";
    public static final String WS_DBG = "TS_WS_DBG";
    public static final String EVENT_MULTI_CASTER_DBG = "TS_EVENT_MULTI_CASTER_DBG";
    public static final String EVENT_RECEIVER_DBG = "TS_EVENT_RECEIVER_DBG";
    
    public static final String MONITOR_LAST_CHANGE_EVENT = "TS_MONITOR_LAST_CHANGE_EVENT";
    
    /**
     * Receipt printer keys mix numbers (characters per line, trailing blank lines) with flags.
     */
    public static final String RECEIPT_PRINTER_CHARS_PER_LINE = "TS_RECEIPT_PRINTER_CHARS_PER_LINE";
    public static final String RECEIPT_PRINTER_CHARS_PER_LINE_SMALL = "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL";
    public static final String RECEIPT_PRINTER_TRAILING_BLANK_LINES = "TS_RECEIPT_PRINTER_TRAILING_BLANK_LINES";
    public static final String RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY = "TS_RECEIPT_PRINTER_BOLD_DOUBLE_WIDTH_SUPPORT_ONLY";
    public static final String SET_WEIGHT_MANUALLY = "TS_SET_WEIGHT_MANUALLY";
    
    public static final String CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS = "TS_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS";
    public static final String CASH_IN_OUT_DO_NOT_VERIFY_SYNCH = "TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH";

    /**
     * The table layout scale keys have no "TS_" prefix.
     */
    public static final String TABLE_LAYOUT_SCALE_X = "TABLE_LAYOUT_SCALE_X";
    public static final String TABLE_LAYOUT_SCALE_Y = "TABLE_LAYOUT_SCALE_Y";

    public static final String DEMO_MODE = "DEMO_MODE";
    
    public static final String USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE = "USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE";
    
    /**
     * The sequence-number handler keys share the "SEQ_NO_XML_HANDLER_" prefix, so a key-set query
     * can gather them together.
     */
    public static final String SEQ_NO_XML_HANDLER_URL = "SEQ_NO_XML_HANDLER_URL";
    public static final String SEQ_NO_XML_HANDLER_FILEPATH = "SEQ_NO_XML_HANDLER_FILEPATH";
    public static final String SEQ_NO_XML_HANDLER_REPLICATOR_PORT = "SEQ_NO_XML_HANDLER_REPLICATOR_PORT";
    public static final String SEQ_NO_XML_HANDLER_MIN_VALUE = "SEQ_NO_XML_HANDLER_MIN_VALUE";
    public static final String SEQ_NO_XML_HANDLER_MAX_VALUE = "SEQ_NO_XML_HANDLER_MAX_VALUE";
    public static final String SEQ_NO_XML_HANDLER_RESET_AFTER_MAX = "SEQ_NO_XML_HANDLER_RESET_AFTER_MAX";
    public static final String SEQ_NO_XML_HANDLER_DIGITS = "SEQ_NO_XML_HANDLER_DIGITS";
    public static final String SEQ_NO_XML_HANDLER_PREFIX = "SEQ_NO_XML_HANDLER_PREFIX";
    public static final String SEQ_NO_XML_HANDLER_POSTFIX = "SEQ_NO_XML_HANDLER_POSTFIX";
    
    /**
     * Read by getGratuityLabel, which falls back to a localized resource string.
     */
    public static final String GRATUITY_LABEL = "GRATUITY_LABEL";
    
    /**
     * This is a value, not a parameter key: it is a default sort setting, unlike the key names
     * around it.
     */
    public static final String DEFAULT_ORDER_LIST_SORT = "NAME";
    
    public static final String GROUP_BACKGROUND_COLOR = "GROUP_BACKGROUND_COLOR";
    
    /**
     * Read by getDownloadFileUrl and getUploadFileUrl, which supply fixed fallback addresses when
     * the key is unset.
     */
    public static final String DOWNLOAD_FILE_URL = "DOWNLOAD_FILE_URL";
    public static final String UPLOAD_FILE_URL = "UPLOAD_FILE_URL";
    
    /**
     * The cast to Terminal picks the Terminal overload. A bare null would be ambiguous, because a
     * matching Announcer overload also exists.
     */
    public static String getParam(Store store, String name) {
        return getParam((Terminal)null, store, name);
    }

    public static String getParam(Terminal terminal, Store store, String name) {
        // With a terminal, only the terminal is asked, and it receives the store itself. With no
        // terminal, the store is read directly, or null is returned when it is also missing.
        return terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
    }

    public static String getParam(Store store, String name, String def) {
        return getParam((Terminal)null, store, name, def);
    }

    /**
     * The fallback replaces only null. An empty string found for the key is returned as is, unlike
     * the numeric getters, which treat empty as unset.
     */
    public static String getParam(Terminal terminal, Store store, String name, String def) {
        String param = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return param == null ? def : param;
    }

    /**
     * The enumeration walks a Vector copied from the merged set, so it yields keys in sorted order
     * and is not affected by later changes to the sources.
     */
    public static Enumeration getParamKeys(Terminal terminal, Store store, String name) {
        return new Vector<>(getParamKeySet(terminal, store, name)).elements();
    }

    /**
     * Terminal keys and store keys are merged into a TreeSet, so a key present in both appears
     * once and the result is in natural order. With both sources null, the result is an empty set,
     * not null.
     */
    public static Set getParamKeySet(Terminal terminal, Store store, String name) {
        TreeSet set = new TreeSet();
        if(terminal != null) {
            set.addAll(terminal.getParamKeySet(name));
        }
        if(store != null) {
            set.addAll(store.getParamKeySet(name));
        }
        return set;
    }

    /**
     * This is a Store-only shortcut; it passes a null terminal so the value is read from the store
     * alone.
     */
    public static int getIntegerParam(Store store, String name, int def) {
        return getIntegerParam((Terminal)null, store, name, def);
    }

    /**
     * Null and empty values both yield def. Anything else goes through Integer.parseInt, so "250"
     * gives 250, but " 250" or "12.5" throws NumberFormatException to the caller instead of
     * falling back.
     */
    public static int getIntegerParam(Terminal terminal, Store store, String name, int def) {
        String param = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return (param == null || param.length() == 0) ? def : Integer.parseInt(param);
    }

    /**
     * The int fallback is widened to long when passed to the Terminal overload.
     */
    public static long getLongParam(Store store, String name, int def) {
        return getLongParam((Terminal)null, store, name, def);
    }

    /**
     * Follows the same rule as getIntegerParam, but parses with Long.parseLong, so values beyond
     * the int range are accepted.
     */
    public static long getLongParam(Terminal terminal, Store store, String name, long def) {
        String param = terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name);
        return (param == null || param.length() == 0) ? def : Long.parseLong(param);
    }

    /**
     * There is no default parameter; an unset key reads as false.
     */
    public static boolean getBooleanParam(Store store, String name) {
        return getBooleanParam((Terminal)null, store, name);
    }

    public static boolean getBooleanParam(Terminal terminal, Store store, String name) {
        // Boolean.parseBoolean returns true only for "true" in any letter case. Null, empty, "yes"
        // and "1" all give false, so a missing store and a missing key behave the same.
        return Boolean.parseBoolean(terminal == null ? (store == null ? null : store.getParam(name)) : terminal.getParam(store, name));
    }

    /**
     * These Announcer overloads mirror the Terminal ones: when an announcer is present, it alone
     * is asked, with the store passed along.
     */
    public static String getParam(Announcer announcer, Store store, String name) {
        return announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
    }

    /**
     * As with the Terminal version, only null falls back to def; an empty string is returned
     * unchanged.
     */
    public static String getParam(Announcer announcer, Store store, String name, String def) {
        String param = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return param == null ? def : param;
    }

    /**
     * Yields the merged announcer and store keys in sorted order, as a snapshot.
     */
    public static Enumeration getParamKeys(Announcer announcer, Store store, String name) {
        return new Vector<>(getParamKeySet(announcer, store, name)).elements();
    }

    /**
     * Follows the same merge as the Terminal key set: sorted, duplicates collapsed, empty when
     * both sources are null.
     */
    public static Set getParamKeySet(Announcer announcer, Store store, String name) {
        TreeSet set = new TreeSet();
        if(announcer != null) {
            set.addAll(announcer.getParamKeySet(name));
        }
        if(store != null) {
            set.addAll(store.getParamKeySet(name));
        }
        return set;
    }

    /**
     * Resolves the value inline rather than delegating. Empty or null gives def; other text must
     * parse as an int or an exception is thrown.
     */
    public static int getIntegerParam(Announcer announcer, Store store, String name, int def) {
        String param = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return (param == null || param.length() == 0) ? def : Integer.parseInt(param);
    }

    /**
     * Empty or null gives def; any other text must parse as a long.
     */
    public static long getLongParam(Announcer announcer, Store store, String name, long def) {
        String param = announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name);
        return (param == null || param.length() == 0) ? def : Long.parseLong(param);
    }

    /**
     * Only a stored "true" (any case) gives true; everything else, including no announcer and no
     * store, gives false.
     */
    public static boolean getBooleanParam(Announcer announcer, Store store, String name) {
        return Boolean.parseBoolean(announcer == null ? (store == null ? null : store.getParam(name)) : announcer.getParam(store, name));
    }
    
    /**
     * Reads from the store only, with a fallback of 500 when the key is unset or empty.
     */
    public static int getSocketConnectTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_CONNECT_TIMEOUT, 500);
    }
    
    /**
     * The fallback is 0 when the key is unset or empty; this result also serves as the default for
     * the three handler-specific timeouts below.
     */
    public static int getSocketReadTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_READ_TIMEOUT, 0);
    }
    
    public static int getSocketLongReadTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_LONG_READ_TIMEOUT, 0);
    }
    
    /**
     * The general read timeout is computed first, as the fallback, so the store is queried twice.
     * With SOCKET_READ_TIMEOUT "3000" and the handler key unset, the result is 3000; with both
     * unset, it is 0.
     */
    public static int getSocketStoreHandlerReadTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_STORE_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }
    
    /**
     * Uses the same two-level fallback: the menu handler key, then the general read timeout, then
     * 0.
     */
    public static int getSocketMenuHandlerReadTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_MENU_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }
    
    /**
     * Uses the same two-level fallback: the order handler key, then the general read timeout, then
     * 0.
     */
    public static int getSocketOrderHandlerReadTimeout(Store store){
        return getIntegerParam(store, Configuration.SOCKET_ORDER_HANDLER_READ_TIMEOUT, getSocketReadTimeout(store));
    }

    /**
     * The resource string is fetched before the lookup, even when the store has the key set, so
     * resource must not be null. An empty stored label is returned as is and does not fall back.
     */
    public static String getGratuityLabel(Store store, ResourceBundle resource) {
        return Configuration.getParam(store, Configuration.GRATUITY_LABEL, resource.getString("GRATUITY"));
    }

    /**
     * Only a null lookup falls back to the fixed address; an empty stored value is returned
     * unchanged.
     */
    public static String getDownloadFileUrl(Store store) {
        return Configuration.getParam(store, Configuration.DOWNLOAD_FILE_URL, "https://secure.pos.example/DownloadFile.jsp");
    }

    /**
     * Follows the same rule as the download URL: a fixed address is used when the key is unset,
     * and the stored value is used otherwise, even when empty.
     */
    public static String getUploadFileUrl(Store store) {
        return Configuration.getParam(store, Configuration.UPLOAD_FILE_URL, "https://secure.pos.example/UploadFile.jsp");
    }
}
