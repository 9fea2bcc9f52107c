/*
 * Defines a large set of int constants, plus two User lookup methods, in one interface. The
 * constants fall into groups under heading comments, and most groups count up from 0 in steps of
 * one. So the same number recurs across many groups, and only the name shows which group a value
 * belongs to. Some groups hold code values instead, such as the TYPE_ kinds, the alert and rule
 * kinds, the customer search modes and the SINCE modes. Both methods take a Store and return User
 * objects, and their behaviour comes from whichever class implements the interface.
 */
package com.selnoto;

import java.util.List;

/**
 * Every field here is implicitly public, static and final. Any class that implements StoreHandler
 * can use the names unqualified, and other classes write StoreHandler.NAME. Each field is a
 * compile-time constant, so the compiler copies its number into every class that reads it, and a
 * changed value only reaches those classes after they are recompiled. An implementing class must
 * also provide the two abstract methods at the bottom.
 */
public interface StoreHandler {

    
    /**
     * DATE_UPDATED through CURRENT_TIME form an unheaded group numbered 0 to 3. Its numbers
     * overlap the OBJ_ group below: DATE_UPDATED and OBJ_TYPE are both 0, and DATA and OBJ_DATA
     * are both 2. An int on its own therefore never says which of the two groups it came from, and
     * the reading code must know that from context.
     */
    public static final int DATE_UPDATED = 0;
    /**
     * A name added to this group takes 4, the first free value. Reusing 1, 2 or 3 would make two
     * names in the same group compare equal.
     */
    public static final int DATE_UPDATED_MILLIS = 1;
    public static final int DATA = 2;
    public static final int CURRENT_TIME = 3;
    
    
    
    /**
     * OBJ_TYPE, OBJ_DISABLED and OBJ_DATA take 0, 1 and 2. The TYPE_ names under the next heading
     * are separate values that go with OBJ_TYPE, not more members of this sequence, which is why
     * TYPE_COMP can also be 0.
     */
    public static final int OBJ_TYPE = 0;
    public static final int OBJ_DISABLED = 1;
    public static final int OBJ_DATA = 2;
    
    // OBJ_TYPE
    public static final int TYPE_COMP = 0;
    /**
     * The TYPE_ values are all distinct. They run from TYPE_COMP at 0 to
     * TYPE_CUSTOM_MEASUREMENT_UNIT at 32, and 11 is unassigned between TYPE_AREA (10) and
     * TYPE_AREA_SHAPE (12). Because no two are equal, all of them can be case labels in one
     * switch. A new kind must take a free number, 11 or 33 upward, to keep that true.
     */
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_PERMISSION = 2;
    public static final int TYPE_PARAM = 3;
    /**
     * The STORE_ group below carries the TYPE_STORE heading, but TYPE_STORE's own value 4 is only
     * a kind code. STORE_STATE is also 4, and the two numbers are unrelated.
     */
    public static final int TYPE_STORE = 4;
    public static final int TYPE_TAX = 5;
    public static final int TYPE_TERMINAL = 6;
    public static final int TYPE_USER = 7;
    public static final int TYPE_PREPARATION = 8;
    public static final int TYPE_PREPARATION_GROUP = 9;
    public static final int TYPE_AREA = 10;
    public static final int TYPE_AREA_SHAPE = 12;
    public static final int TYPE_AREA_LOCATION = 13;
    public static final int TYPE_ATTENDANCE = 14;
    public static final int TYPE_CASH_IN_OUT = 15;
    public static final int TYPE_CASH_DRAWER = 16;
    public static final int TYPE_CASH_IN_OUT_PETTY_CASH = 17;
    public static final int TYPE_ROLE = 18;
    public static final int TYPE_DISCOUNT = 19;
    public static final int TYPE_MAPPOINT = 20;
    public static final int TYPE_CASH_IN_OUT_PETTY_CASH_TYPES = 21;
    public static final int TYPE_ALERT = 22;
    public static final int TYPE_RULE = 23;
    public static final int TYPE_LOYALTY = 24;
    public static final int TYPE_AUTH_REQUEST = 25;
    public static final int TYPE_BROADCAST_MESSAGE = 26;
    public static final int TYPE_SCHEDULE = 27;
    public static final int TYPE_SAFE = 28;
    public static final int TYPE_PAYMENT_TERMINAL = 29;
    public static final int TYPE_CUSTOM_PAYMENT_TYPE = 30;
    public static final int TYPE_CHARITY = 31;
    public static final int TYPE_CUSTOM_MEASUREMENT_UNIT = 32;
    
    // TYPE_STORE
    public static final int STORE_ID = 0;
    /**
     * The store field group runs without gaps from STORE_ID at 0 to STORE_CHARITIES at 55.
     * STORE_STORE_PASSWORDS at 28 matches the STORE_PASSWORD group further down by name, and that
     * group restarts its own numbering at 0.
     */
    public static final int STORE_NAME = 1;
    public static final int STORE_ADDRESS = 2;
    public static final int STORE_CITY = 3;
    public static final int STORE_STATE = 4;
    public static final int STORE_ZIP = 5;
    public static final int STORE_TEL = 6;
    public static final int STORE_COMPS = 7;
    public static final int STORE_MENUS = 8;
    public static final int STORE_MESSAGES = 9;
    public static final int STORE_ORDER_TYPES = 10;
    /**
     * The STORE_PAYMENT_TYPES names are scattered rather than adjacent: 11 here, then 22, 32, 39,
     * 46 and 47, and 52 to 54. Code that handles all of them must list each name, because no range
     * or fixed step covers the set.
     */
    public static final int STORE_PAYMENT_TYPES = 11;
    public static final int STORE_TAXES = 12;
    public static final int STORE_TERMINALS = 13;
    public static final int STORE_USERS = 14;
    public static final int STORE_PRINTERS = 15;
    public static final int STORE_PREPARATION_GROUPS = 16;
    public static final int STORE_AREAS = 17;
    /**
     * STORE_OPENED_BY, STORE_OPENED_FROM and STORE_OPENED_ON take 18, 19 and 20. The RET_STATUS
     * group near the end orders its matching names BY 1, ON 2, FROM 3, so ON and FROM swap places
     * between the groups. A value cannot be moved from one group to the other by relative
     * position.
     */
    public static final int STORE_OPENED_BY = 18;
    public static final int STORE_OPENED_FROM = 19;
    public static final int STORE_OPENED_ON = 20;
    public static final int STORE_BATCH_ID = 21;
    public static final int STORE_PAYMENT_TYPES_ALLOW_CASH_BACK = 22;
    public static final int STORE_ROLES = 23;
    public static final int STORE_DISCOUNTS = 24;
    public static final int STORE_MAPPOINTS = 25;
    public static final int STORE_WEBSITE = 26;
    public static final int STORE_FAX = 27;
    public static final int STORE_STORE_PASSWORDS = 28;
    public static final int STORE_KITCHEN_DISPLAYS = 29;
    public static final int STORE_ALERTS = 30;
    public static final int STORE_RULES = 31;
    public static final int STORE_PAYMENT_TYPES_OPEN_DRAWER = 32;
    public static final int STORE_AUTH_REQUESTS = 33;
    public static final int STORE_LOCALE = 34;
    public static final int STORE_RECEIPT_LOCALE = 35;
    public static final int STORE_DISPLAY_LOCALE = 36;
    public static final int STORE_ANNOUNCER_LOCALE = 37;
    public static final int STORE_BROADCAST_MESSAGES = 38;
    public static final int STORE_PAYMENT_TYPES_BEFORE_TAX_ONLY = 39;
    /**
     * The three card discount rates are 40, 41 and 42 here. The same three rates in the
     * CASH_IN_OUT group are 203, 228 and 229, so no fixed offset maps one group onto the other.
     */
    public static final int STORE_CREDIT_CARD_DISCOUNT_RATE = 40;
    public static final int STORE_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 41;
    public static final int STORE_DEBIT_CARD_DISCOUNT_RATE = 42;
    public static final int STORE_CURRENCY_CODE = 43;
    public static final int STORE_FOREIGN_CURRENCY_CODES = 44;
    public static final int STORE_HISTORY_FOREIGN_CURRENCY_CODES = 45;
    public static final int STORE_PAYMENT_TYPES_NO_GRATUITY_BY_DEFAULT = 46;
    public static final int STORE_PAYMENT_TYPES_NO_TIP_LINE = 47;
    /**
     * Each logo path is followed directly by its last-modified field: 48 and 49 for
     * STORE_LOGO_PATH, and 50 and 51 for STORE_RECEIPT_LOGO_PATH. In both cases the path value
     * plus 1 gives the matching last-modified value.
     */
    public static final int STORE_LOGO_PATH = 48;
    public static final int STORE_LOGO_LAST_MODIFIED = 49;
    public static final int STORE_RECEIPT_LOGO_PATH = 50;
    public static final int STORE_RECEIPT_LOGO_LAST_MODIFIED = 51;
    public static final int STORE_PAYMENT_TYPES_MERCHANT_RECEIPT = 52;
    public static final int STORE_PAYMENT_TYPES_CUSTOMER_RECEIPT = 53;
    public static final int STORE_PAYMENT_TYPES_PROMPT_FOR_RECEIPT = 54;
    public static final int STORE_CHARITIES = 55;
    
    // STORE_PASSWORD
    public static final int STORE_PASSWORD_SALT = 0;
    /**
     * STORE_PASSWORD_SALT, STORE_PASSWORD_HASH and STORE_PASSWORD_DATE_CREATED take 0, 1 and 2, a
     * numbering separate from the store group. STORE_PASSWORD_HASH equals STORE_NAME at 1, so a
     * value read with one group's names means nothing under the other's.
     */
    public static final int STORE_PASSWORD_HASH = 1;
    public static final int STORE_PASSWORD_DATE_CREATED = 2;
    
    // TYPE_LOYALTY 
    public static final int LOYALTY_PRICE_MULTIPLIER = 0;
    /**
     * The loyalty group runs 0 to 11. Its price pair and its redemption pair sit three apart:
     * LOYALTY_PRICE_MULTIPLIER 0 and LOYALTY_PRICE_ROUNDING_METHOD 1, against
     * LOYALTY_REDEMTPION_PRICE_MULTIPLIER 3 and LOYALTY_REDEMTPION_PRICE_ROUNDING_METHOD 4. Any
     * reference must use the names exactly as they are spelled.
     */
    public static final int LOYALTY_PRICE_ROUNDING_METHOD = 1;
    public static final int LOYALTY_POINT_PER_VISIT = 2;
    public static final int LOYALTY_REDEMTPION_PRICE_MULTIPLIER = 3;
    public static final int LOYALTY_REDEMTPION_PRICE_ROUNDING_METHOD = 4;
    public static final int LOYALTY_POINTS_THRESHOLD = 5;
    public static final int LOYALTY_PARTIAL_LOYALTY_ON_COMP = 6;
    public static final int LOYALTY_PARTIAL_LOYALTY_ROUNDING_METHOD = 7;
    public static final int LOYALTY_LOYALTY_ON_DISCOUNTED_ORDERS = 8;
    public static final int LOYALTY_PARAMS = 9;
    public static final int LOYALTY_VISIT_MINIMUM_PURCHASE = 10;
    public static final int LOYALTY_ALLOWANCE = 11;
    
    // TYPE_AREA
    public static final int AREA_ID = 0;
    /**
     * Area fields run 0 to 4, with AREA_LOCATIONS last at 4. The AREA_LOCATION group, which
     * matches it by name, restarts at 0, so AREA_ID and AREA_LOCATION_ID share the value 0.
     */
    public static final int AREA_NAME = 1;
    public static final int AREA_DESCRIPTION = 2;
    public static final int AREA_RGB_BACKGROUND_COLOR = 3;
    public static final int AREA_LOCATIONS = 4;
    
    // TYPE_AREA_SHAPE
    public static final int AREA_SHAPE_ID = 0;
    /**
     * Shape fields run 0 to 8, with AREA_SHAPE_X at 2 and AREA_SHAPE_Y at 3. The location group
     * below puts its X and Y at 3 and 4 instead. Coordinates therefore cannot be read from one
     * group using the other group's names, even though the names look alike.
     */
    public static final int AREA_SHAPE_TYPE = 1;
    public static final int AREA_SHAPE_X = 2;
    public static final int AREA_SHAPE_Y = 3;
    public static final int AREA_SHAPE_WIDTH = 4;
    public static final int AREA_SHAPE_HEIGHT = 5;
    public static final int AREA_SHAPE_RGB_STROKE_COLOR = 6;
    public static final int AREA_SHAPE_RGB_FILL_COLOR = 7;
    public static final int AREA_SHAPE_ANGLE = 8;

    // TYPE_AREA_LOCATION
    public static final int AREA_LOCATION_ID = 0;
    public static final int AREA_LOCATION_NAME = 1;
    public static final int AREA_LOCATION_SHORT_NAME = 2;
    public static final int AREA_LOCATION_X = 3;
    public static final int AREA_LOCATION_Y = 4;
    public static final int AREA_LOCATION_SEATS = 5;
    public static final int AREA_LOCATION_RGB_TEXT_COLOR = 6;
    public static final int AREA_LOCATION_AREA_SHAPE_ID = 7;
    /**
     * AREA_LOCATION_AREA_SHAPE and AREA_LOCATION_AREA_SHAPE_ID are both 7. They compare equal, and
     * any lookup keyed by either name reaches the same entry. They also cannot both be case labels
     * in one switch, because the compiler rejects duplicate labels.
     */
    public static final int AREA_LOCATION_AREA_SHAPE = 7;
    
    // TYPE_COMP
    public static final int COMP_ID = 0;
    /**
     * Comp fields run 0 to 4. COMP_SCHEDULES at 4 matches the SCHEDULE group below by name, and
     * that group also restarts at 0. CUSTOMER_COMP_PERCENTAGE is 20 in the customer group, against
     * COMP_PERCENTAGE 2 here.
     */
    public static final int COMP_NAME = 1;
    public static final int COMP_PERCENTAGE = 2;
    public static final int COMP_PERMISSION = 3;
    public static final int COMP_SCHEDULES = 4;
    
    // TYPE_SCHEDULE
    public static final int SCHEDULE_ID = 0;
    /**
     * Schedule fields 0 to 5 hold two start/end pairs: the dates at 1 and 2 and the daily times at
     * 3 and 4. In each pair the end value is the start value plus 1. SCHEDULE_DAYS_OF_WEEK closes
     * the group at 5.
     */
    public static final int SCHEDULE_START_DATE = 1;
    public static final int SCHEDULE_END_DATE = 2;
    public static final int SCHEDULE_START_DAILY_TIME = 3;
    public static final int SCHEDULE_END_DAILY_TIME = 4;
    public static final int SCHEDULE_DAYS_OF_WEEK = 5;
    
    // TYPE_DISCOUNT
    public static final int DISCOUNT_ID = 0;
    /**
     * Discount fields run 0 to 5, ending with DISCOUNT_LOYALTY_POINTS_NEEDED. DISCOUNT_AMOUNT at 2
     * has the same number as COMP_PERCENTAGE in the comp group. This is one of many cases where
     * equal numbers in different groups are unrelated.
     */
    public static final int DISCOUNT_NAME = 1;
    public static final int DISCOUNT_AMOUNT = 2;
    public static final int DISCOUNT_ROLES = 3;
    public static final int DISCOUNT_TYPES = 4;
    public static final int DISCOUNT_LOYALTY_POINTS_NEEDED = 5;
    
    // TYPE_MESSAGE
    public static final int MESSAGE_ID = 0;
    /**
     * Message fields run 0 to 7. The expiry null flag and the expiry date take the adjacent values
     * 3 and 4. MESSAGE_READ at 7 shares its name with the heading of the next group, whose own
     * values restart at 0.
     */
    public static final int MESSAGE_DESCRIPTION = 1;
    public static final int MESSAGE_VALID_DATE = 2;
    public static final int MESSAGE_IS_EXPIRE_DATE_NULL = 3;
    public static final int MESSAGE_EXPIRE_DATE = 4;
    public static final int MESSAGE_TYPE = 5;
    public static final int MESSAGE_RECIPIENTS = 6;
    public static final int MESSAGE_READ = 7;
    
    // MESSAGE_READ
    public static final int MESSAGE_READ_USER_ID = 0;
    /**
     * MESSAGE_READ_USER_ID, MESSAGE_READ_TERMINAL_ID and MESSAGE_READ_DATE take 0, 1 and 2. The
     * value of MESSAGE_READ itself (7) lies outside this range.
     */
    public static final int MESSAGE_READ_TERMINAL_ID = 1;
    public static final int MESSAGE_READ_DATE = 2;
    
    // TYPE_BROADCAST_MESSAGE
    public static final int BROADCAST_MESSAGE_ID = 0;
    /**
     * Broadcast message fields run 0 to 3 and do not follow the message group.
     * BROADCAST_MESSAGE_TYPE is 3 where MESSAGE_TYPE is 5, and only this group has a NAME field,
     * at 1.
     */
    public static final int BROADCAST_MESSAGE_NAME = 1;
    public static final int BROADCAST_MESSAGE_DESCRIPTION = 2;
    public static final int BROADCAST_MESSAGE_TYPE = 3;
    
    
    
    // TYPE_PERMISSION
    public static final int PERMISSION_ID = 0;
    /**
     * Permission fields are just 0 and 1. ROLE_PERMISSIONS (2), USER_PERMISSIONS (7) and
     * AUTH_REQUEST_PERMISSIONS (6) use the same word in other groups at unrelated numbers.
     */
    public static final int PERMISSION_NAME = 1;
    
    // TYPE_ROLE
    public static final int ROLE_ID = 0;
    /**
     * Role fields run 0 to 7. ROLE_HOURLY_WAGES (5) and ROLE_TIP_WEIGHT (6) have name twins
     * elsewhere at other numbers: ATTENDANCE_HOURLY_WAGES at 13 and USER_TIP_WEIGHT at 12. A field
     * number therefore never carries over between these groups.
     */
    public static final int ROLE_NAME = 1;
    public static final int ROLE_PERMISSIONS = 2;
    public static final int ROLE_JOB_TITLE = 3;
    public static final int ROLE_WAIT_STAFF = 4;
    public static final int ROLE_HOURLY_WAGES = 5;
    public static final int ROLE_TIP_WEIGHT = 6;
    public static final int ROLE_GROUP = 7;
    
    // TYPE_PARAM
    public static final int PARAM_KEY = 0;
    /**
     * PARAM_KEY and PARAM_VALUE are 0 and 1. Many groups have their own params name, each numbered
     * within its own group: TERMINAL_PARAMS 6, USER_PARAMS 14, LOYALTY_PARAMS 9, CUSTOMER_PARAMS
     * 34, ALERT_PARAMS 6, RULE_PARAMS 2, AUTH_REQUEST_PARAMS 7 and PAYMENT_TERMINAL_PARAMS 2.
     */
    public static final int PARAM_VALUE = 1;
    
    // TYPE_PREPARATION
    public static final int PREPARATION_ID = 0;
    /**
     * Preparation fields run 0 to 9, and the preparation group fields below run 0 to 7. Both end
     * with their two colour names, but at 8 and 9 here and 6 and 7 there, so the colour names do
     * not share numbers across the two groups.
     */
    public static final int PREPARATION_NAME = 1;
    public static final int PREPARATION_PRICE = 2;
    public static final int PREPARATION_TAXES = 3;
    public static final int PREPARATION_ANNOUNCER_NAME = 4;
    public static final int PREPARATION_MULTIPLIER = 5;
    public static final int PREPARATION_PREFIX = 6;
    public static final int PREPARATION_PREP_TIME = 7;
    public static final int PREPARATION_BACKGROUND_COLOR = 8;
    public static final int PREPARATION_FONT_COLOR = 9;
    
    // TYPE_PREPARATION_GROUP
    public static final int PREPARATION_GROUP_ID = 0;
    /**
     * PREPARATION_GROUP_MAX_ALLOWED is 2 and PREPARATION_GROUP_MIN_ALLOWED is 3, so max comes
     * first. Reading them by position while assuming min comes first would swap the two limits.
     */
    public static final int PREPARATION_GROUP_NAME = 1;
    public static final int PREPARATION_GROUP_MAX_ALLOWED = 2;
    public static final int PREPARATION_GROUP_MIN_ALLOWED = 3;
    public static final int PREPARATION_GROUP_STORE_WIDE = 4;
    public static final int PREPARATION_GROUP_PREPARATIONS = 5;
    public static final int PREPARATION_GROUP_BACKGROUND_COLOR = 6;
    public static final int PREPARATION_GROUP_FONT_COLOR = 7;
    
    // TYPE_TAX
    public static final int TAX_ID = 0;
    /**
     * Tax fields run 0 to 6. TAX_ROUNDING_METHOD at 4 has the same number as
     * LOYALTY_REDEMTPION_PRICE_ROUNDING_METHOD, but the two belong to different groups and are
     * unrelated.
     */
    public static final int TAX_NAME = 1;
    public static final int TAX_TYPE = 2;
    public static final int TAX_PERCENTAGE = 3;
    public static final int TAX_ROUNDING_METHOD = 4;
    public static final int TAX_BEFORE_LOYALTY = 5;
    public static final int TAX_TAX_GRATUITY = 6;
    
    // TYPE_TERMINAL
    public static final int TERMINAL_ID = 0;
    /**
     * Terminal fields run 0 to 13. Two area names sit apart, TERMINAL_AREA_ID at 2 and
     * TERMINAL_AREA_DISPLAYED_ID at 11. TERMINAL_PENDING_SETUPS (5) and TERMINAL_CASH_DRAWERS (8)
     * match the TERMINAL_SETUP and TERMINAL_CASH_DRAWER groups by name, and each of those restarts
     * at 0.
     */
    public static final int TERMINAL_NAME = 1;
    public static final int TERMINAL_AREA_ID = 2;
    public static final int TERMINAL_RETRIEVE_LOG = 3;
    public static final int TERMINAL_RETRIEVE_ALL_LOGS = 4;
    public static final int TERMINAL_PENDING_SETUPS = 5;
    public static final int TERMINAL_PARAMS = 6;
    public static final int TERMINAL_NETWORK_NAME = 7;
    public static final int TERMINAL_CASH_DRAWERS = 8;
    public static final int TERMINAL_NUMBER = 9;
    public static final int TERMINAL_COMMAND = 10;
    public static final int TERMINAL_AREA_DISPLAYED_ID = 11;
    public static final int TERMINAL_DISABLED_BY_USER_ID = 12;
    /**
     * TERMINAL_PAYMENT_TERMINAL_ID at 13 is the terminal group's highest value. The
     * PAYMENT_TERMINAL group it names runs only 0 to 2, with PAYMENT_TERMINAL_ID at 0.
     */
    public static final int TERMINAL_PAYMENT_TERMINAL_ID = 13;
    
    // TERMINAL_SETUP
    public static final int TERMINAL_SETUP_NAME = 0;
    /**
     * Setup fields run 0 to 4, and TERMINAL_SETUP_NAME takes 0, where most groups put an id.
     */
    public static final int TERMINAL_SETUP_INSTALL_DATE = 1;
    public static final int TERMINAL_SETUP_JAR_FILENAME = 2;
    public static final int TERMINAL_SETUP_RESTART = 3;
    public static final int TERMINAL_SETUP_CHECK_STORE_CLOSED = 4;
    
    // TERMINAL_CASH_DRAWER
    public static final int TERMINAL_CASH_DRAWER_ID = 0;
    /**
     * This drawer layout has its id at 0 and its URL at 1. The CASH_DRAWER group further down also
     * starts its id at 0 but puts NAME at 1, so the two layouts agree only at 0.
     */
    public static final int TERMINAL_CASH_DRAWER_URL = 1;
          
    // TERMINAL_INFO
    public static final int TERMINAL_INFO_ID = 0;
    /**
     * Terminal info runs 0 to 8. The three version names sit together at 5, 6 and 7, and
     * TERMINAL_INFO_IP is last at 8. No field in the terminal group above carries the
     * TERMINAL_INFO name.
     */
    public static final int TERMINAL_INFO_OS = 1;
    public static final int TERMINAL_INFO_ARCHITECTURE = 2;
    public static final int TERMINAL_INFO_CPUS = 3;
    public static final int TERMINAL_INFO_RAM = 4;
    public static final int TERMINAL_INFO_SDK_VERSION = 5;
    public static final int TERMINAL_INFO_APP_VERSION = 6;
    public static final int TERMINAL_INFO_LIB_VERSION = 7;
    public static final int TERMINAL_INFO_IP = 8;
    
    // TYPE_PAYMENT_TERMINAL
    public static final int PAYMENT_TERMINAL_ID = 0;
    public static final int PAYMENT_TERMINAL_NAME = 1;
    public static final int PAYMENT_TERMINAL_PARAMS = 2;
    
    // TYPE_USER
    public static final int USER_ID = 0;
    /**
     * User fields run 0 to 14. USER_TRACK1 (5) and USER_FMD (13) share their names with the
     * headings of two groups further down. Those groups restart at 0 with a store id and a user id
     * at 0 and 1; they do not continue this group's numbering.
     */
    public static final int USER_FIRST_NAME = 1;
    public static final int USER_LAST_NAME = 2;
    public static final int USER_EMAIL = 3;
    public static final int USER_PASSWORD = 4;    
    public static final int USER_TRACK1 = 5;
    public static final int USER_EMPLOYEE_NUMBER = 6;
    public static final int USER_PERMISSIONS = 7;
    public static final int USER_ROLES = 8;
    public static final int USER_MAX_COMP = 9;
    public static final int USER_SMS = 10;
    public static final int USER_LOCALE = 11;
    public static final int USER_TIP_WEIGHT = 12;
    public static final int USER_FMD = 13;
    public static final int USER_PARAMS = 14;
    
    // TYPE_ATTENDANCE
    public static final int ATTENDANCE_ID = 0;
    /**
     * Attendance fields run without gaps from ATTENDANCE_ID at 0 to ATTENDANCE_DELIVERY_CHARGES at
     * 44. ATTENDANCE_ID (0) and ATTENDANCE_REMOTE_ID (8) are separate values, as are
     * ATTENDANCE_USER_ID (1) and ATTENDANCE_ROLE_ID (14).
     */
    public static final int ATTENDANCE_USER_ID = 1;
    public static final int ATTENDANCE_START = 2;
    public static final int ATTENDANCE_END = 3;
    public static final int ATTENDANCE_START_FORCED_BY_ID = 4;
    public static final int ATTENDANCE_START_FORCED_REASON = 5;
    public static final int ATTENDANCE_CASH_TIPS = 6;
    public static final int ATTENDANCE_UPDATED = 7;
    public static final int ATTENDANCE_REMOTE_ID = 8;
    public static final int ATTENDANCE_ELAPSED = 9;
    /**
     * The end-reconciled triple at 10, 11 and 12 is mirrored by the start-reconciled triple at 20,
     * 21 and 22, exactly ten higher. For example, ATTENDANCE_END_RECONCILED_BY 11 pairs with
     * ATTENDANCE_START_RECONCILED_BY 21.
     */
    public static final int ATTENDANCE_END_RECONCILED = 10;
    public static final int ATTENDANCE_END_RECONCILED_BY = 11;
    public static final int ATTENDANCE_END_RECONCILED_NOTE = 12;
    public static final int ATTENDANCE_HOURLY_WAGES = 13;
    public static final int ATTENDANCE_ROLE_ID = 14;
    public static final int ATTENDANCE_NON_CASH_TIPS = 15;
    public static final int ATTENDANCE_TIP_OUT = 16;
    public static final int ATTENDANCE_GROSS_SALES = 17;
    public static final int ATTENDANCE_TAX = 18;
    /**
     * ATTENDANCE_BREAKS at 19 matches the ATTENDANCE_BREAK group by name, and that group's five
     * fields restart at 0. ATTENDANCE_RUNNING_TOTAL_BREAKS at 28 is a different field in this
     * group.
     */
    public static final int ATTENDANCE_BREAKS = 19;
    public static final int ATTENDANCE_START_RECONCILED = 20;
    public static final int ATTENDANCE_START_RECONCILED_BY = 21;
    public static final int ATTENDANCE_START_RECONCILED_NOTE = 22;
    public static final int ATTENDANCE_PAY_PERIOD_START = 23;
    public static final int ATTENDANCE_PAY_PERIOD_END = 24;
    /**
     * The first and second overtime tiers are not a fixed distance apart. ATTENDANCE_REGULAR_HOURS
     * 25 and ATTENDANCE_REGULAR_HOURS_2 30 differ by 5, ATTENDANCE_OVERTIME_RATE 26 and
     * ATTENDANCE_OVERTIME_RATE_2 32 by 6, and ATTENDANCE_RUNNING_TOTAL_HOURS 27 and its _2 name at
     * 33 by 6. Each tier's name must be used directly rather than computed from the other tier.
     */
    public static final int ATTENDANCE_REGULAR_HOURS = 25;
    public static final int ATTENDANCE_OVERTIME_RATE = 26;
    public static final int ATTENDANCE_RUNNING_TOTAL_HOURS = 27;
    public static final int ATTENDANCE_RUNNING_TOTAL_BREAKS = 28;
    public static final int ATTENDANCE_OVERTIME_MODE = 29;
    public static final int ATTENDANCE_REGULAR_HOURS_2 = 30;
    public static final int ATTENDANCE_EXTRA_OVERTIME_HOURS = 31;
    public static final int ATTENDANCE_OVERTIME_RATE_2 = 32;
    public static final int ATTENDANCE_RUNNING_TOTAL_HOURS_2 = 33;
    public static final int ATTENDANCE_EXTRA_OVERTIME_HOURS_THRESHOLD = 34;
    public static final int ATTENDANCE_EXTRA_OVERTIME_RATE = 35;
    /**
     * The consecutive-days overtime names take 36 to 39. ATTENDANCE_RUNNING_CONSECUTIVE_DAYS sits
     * at 41, after ATTENDANCE_RUNNING_TOTAL_HOURS_TIMES_WAGES at 40, so it lies outside that
     * four-value block.
     */
    public static final int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME = 36;
    public static final int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_HOURS = 37;
    public static final int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_RATE = 38;
    public static final int ATTENDANCE_CONSECUTIVE_DAYS_OVERTIME_RATE_2 = 39;
    public static final int ATTENDANCE_RUNNING_TOTAL_HOURS_TIMES_WAGES = 40;
    public static final int ATTENDANCE_RUNNING_CONSECUTIVE_DAYS = 41;
    public static final int ATTENDANCE_WEIGHTED_AVERAGE_HOURLY_WAGES = 42;
    public static final int ATTENDANCE_PREVIOUS_SHIFT_FINAL_START = 43;
    public static final int ATTENDANCE_DELIVERY_CHARGES = 44;
    
	// ATTENDANCE_BREAK
    public static final int ATTENDANCE_BREAK_START = 0;
    /**
     * Break fields run 0 to 4. The start and end names at 0 and 1 have reconciled counterparts at
     * 2 and 3, each the raw value plus 2. There is a single RECONCILED_BY name at 4, whereas the
     * attendance group has two, for start at 21 and for end at 11.
     */
    public static final int ATTENDANCE_BREAK_END = 1;
    public static final int ATTENDANCE_BREAK_START_RECONCILED = 2;
    public static final int ATTENDANCE_BREAK_END_RECONCILED = 3;
    public static final int ATTENDANCE_BREAK_RECONCILED_BY = 4;
    
    // TYPE_CASH_IN_OUT
    // PK
    public static final int CASH_IN_OUT_ID = 0;
    /**
     * The cash-in-out group is the largest here, numbered in unbroken sequence from CASH_IN_OUT_ID
     * at 0 to the last surcharge name at 274. The WRITE_CASH_IN_OUT group near the end inserts a
     * store id at 1. That shifts its early names one higher than here, and CASH_IN_OUT_USER_ID 1
     * becomes WRITE_CASH_IN_OUT_USER_ID 2.
     */
    public static final int CASH_IN_OUT_USER_ID = 1;
    public static final int CASH_IN_OUT_BATCH_ID = 2;
    // C
    public static final int CASH_IN_OUT_CASH_DRAWER_ID = 3;
    /**
     * The cash-in names at 4 to 8 line up with the cash-out names at 11 to 15, seven apart: amount
     * 4 and 11, date 5 and 12, terminal id 6 and 13, forced-by id 7 and 14, break-down 8 and 15.
     * The cash-out side also has two names before its run, the calculated amount at 9 and the
     * count at 10.
     */
    public static final int CASH_IN_OUT_CASH_IN_AMOUNT = 4;
    public static final int CASH_IN_OUT_CASH_IN_DATE = 5;
    public static final int CASH_IN_OUT_CASH_IN_TERMINAL_ID = 6;
    public static final int CASH_IN_OUT_CASH_IN_FORCED_BY_ID = 7;
    public static final int CASH_IN_OUT_CASH_IN_BREAK_DOWN = 8;
    // CO
    public static final int CASH_IN_OUT_CALCULATED_CASH_OUT_AMOUNT = 9;
    public static final int CASH_IN_OUT_CASH_OUT_COUNT = 10;
    public static final int CASH_IN_OUT_CASH_OUT_AMOUNT = 11;
    public static final int CASH_IN_OUT_CASH_OUT_DATE = 12;
    public static final int CASH_IN_OUT_CASH_OUT_TERMINAL_ID = 13;
    public static final int CASH_IN_OUT_CASH_OUT_FORCED_BY_ID = 14;
    public static final int CASH_IN_OUT_CASH_OUT_BREAK_DOWN = 15;
    // PAYMENTS
    public static final int CASH_IN_OUT_CASH_SUB_TOTAL = 16;
    /**
     * From 16 the payment totals come as triples of sub total, gratuity and tip, each name one
     * above the last: cash at 16 to 18 and non-cash at 19 to 21. The adjustment triples follow at
     * 22 to 27, so an adjustment value is its plain value plus 6; for example, cash tip 18 becomes
     * 24.
     */
    public static final int CASH_IN_OUT_CASH_GRATUITY = 17;
    public static final int CASH_IN_OUT_CASH_TIP = 18;
    public static final int CASH_IN_OUT_NON_CASH_SUB_TOTAL = 19;
    public static final int CASH_IN_OUT_NON_CASH_GRATUITY = 20;
    public static final int CASH_IN_OUT_NON_CASH_TIP = 21;
    public static final int CASH_IN_OUT_ADJUSTMENT_CASH_SUB_TOTAL = 22;
    public static final int CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY = 23;
    public static final int CASH_IN_OUT_ADJUSTMENT_CASH_TIP = 24;
    public static final int CASH_IN_OUT_ADJUSTMENT_NON_CASH_SUB_TOTAL = 25;
    public static final int CASH_IN_OUT_ADJUSTMENT_NON_CASH_GRATUITY = 26;
    public static final int CASH_IN_OUT_ADJUSTMENT_NON_CASH_TIP = 27;
    public static final int CASH_IN_OUT_PAYMENTS_BY_ORDER_CREATOR = 28;
    /**
     * CASH_IN_OUT_UPDATED at 29 has no write-group counterpart, and the write group uses 29 for
     * PAYMENTS_BY_ORDER_CREATOR instead. From 30 onward the two groups give every matching name
     * the same number.
     */
    public static final int CASH_IN_OUT_UPDATED = 29;
    // PC
    public static final int CASH_IN_OUT_PAYMENTS_SUB_TOTAL = 30;
    /**
     * The PC run is 30 to 32. Its middle name, PAYMENTS_GRATUITY_AND_TIP, is one combined value,
     * not the separate gratuity and tip positions that the triples around it use.
     */
    public static final int CASH_IN_OUT_PAYMENTS_GRATUITY_AND_TIP = 31;    
    public static final int CASH_IN_OUT_PETTY_CASH = 32;    
    // ALT
    public static final int CASH_IN_OUT_CASH_GRATUITY_IN_CASH_DRAWER = 33;
    /**
     * The ALT section opens with four in-drawer names at 33 to 36, and each adjustment name is its
     * plain name plus 2. For example, CASH_GRATUITY_IN_CASH_DRAWER 33 becomes
     * ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER 35. The per-tender triples follow from 37.
     */
    public static final int CASH_IN_OUT_CASH_TIP_IN_CASH_DRAWER = 34;
    public static final int CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 35;
    public static final int CASH_IN_OUT_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 36;
    public static final int CASH_IN_OUT_CREDIT_SUB_TOTAL = 37;
    /**
     * The tender triples run three apart in a fixed order: credit 37, ext credit 40, debit 43, ext
     * debit 46, coupon 49, check 52, gift 55 and bill 58. Within each triple, gratuity is the sub
     * total plus 1 and tip is the sub total plus 2, so credit gives 37, 38 and 39.
     */
    public static final int CASH_IN_OUT_CREDIT_GRATUITY = 38;
    public static final int CASH_IN_OUT_CREDIT_TIP = 39;
    public static final int CASH_IN_OUT_EXT_CREDIT_SUB_TOTAL = 40;
    public static final int CASH_IN_OUT_EXT_CREDIT_GRATUITY = 41;
    public static final int CASH_IN_OUT_EXT_CREDIT_TIP = 42;
    public static final int CASH_IN_OUT_DEBIT_SUB_TOTAL = 43;
    public static final int CASH_IN_OUT_DEBIT_GRATUITY = 44;
    public static final int CASH_IN_OUT_DEBIT_TIP = 45;
    public static final int CASH_IN_OUT_EXT_DEBIT_SUB_TOTAL = 46;
    public static final int CASH_IN_OUT_EXT_DEBIT_GRATUITY = 47;
    public static final int CASH_IN_OUT_EXT_DEBIT_TIP = 48;
    public static final int CASH_IN_OUT_COUPON_SUB_TOTAL = 49;
    public static final int CASH_IN_OUT_COUPON_GRATUITY = 50;
    public static final int CASH_IN_OUT_COUPON_TIP = 51;
    public static final int CASH_IN_OUT_CHECK_SUB_TOTAL = 52;
    public static final int CASH_IN_OUT_CHECK_GRATUITY = 53;
    public static final int CASH_IN_OUT_CHECK_TIP = 54;
    public static final int CASH_IN_OUT_GIFT_SUB_TOTAL = 55;
    public static final int CASH_IN_OUT_GIFT_GRATUITY = 56;
    public static final int CASH_IN_OUT_GIFT_TIP = 57;
    public static final int CASH_IN_OUT_BILL_SUB_TOTAL = 58;
    public static final int CASH_IN_OUT_BILL_GRATUITY = 59;
    public static final int CASH_IN_OUT_BILL_TIP = 60;
    public static final int CASH_IN_OUT_ADJUSTMENT_CREDIT_SUB_TOTAL = 61;
    /**
     * The adjustment triples from 61 to 84 repeat the same eight tenders in the same order, each
     * 24 above its plain counterpart. ADJUSTMENT_CREDIT_SUB_TOTAL is 37 + 24 = 61, and
     * ADJUSTMENT_BILL_TIP is 60 + 24 = 84.
     */
    public static final int CASH_IN_OUT_ADJUSTMENT_CREDIT_GRATUITY = 62;
    public static final int CASH_IN_OUT_ADJUSTMENT_CREDIT_TIP = 63;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 64;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_GRATUITY = 65;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_TIP = 66;
    public static final int CASH_IN_OUT_ADJUSTMENT_DEBIT_SUB_TOTAL = 67;
    public static final int CASH_IN_OUT_ADJUSTMENT_DEBIT_GRATUITY = 68;
    public static final int CASH_IN_OUT_ADJUSTMENT_DEBIT_TIP = 69;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 70;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_GRATUITY = 71;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_TIP = 72;
    public static final int CASH_IN_OUT_ADJUSTMENT_COUPON_SUB_TOTAL = 73;
    public static final int CASH_IN_OUT_ADJUSTMENT_COUPON_GRATUITY = 74;
    public static final int CASH_IN_OUT_ADJUSTMENT_COUPON_TIP = 75;
    public static final int CASH_IN_OUT_ADJUSTMENT_CHECK_SUB_TOTAL = 76;
    public static final int CASH_IN_OUT_ADJUSTMENT_CHECK_GRATUITY = 77;
    public static final int CASH_IN_OUT_ADJUSTMENT_CHECK_TIP = 78;
    public static final int CASH_IN_OUT_ADJUSTMENT_GIFT_SUB_TOTAL = 79;
    public static final int CASH_IN_OUT_ADJUSTMENT_GIFT_GRATUITY = 80;
    public static final int CASH_IN_OUT_ADJUSTMENT_GIFT_TIP = 81;
    public static final int CASH_IN_OUT_ADJUSTMENT_BILL_SUB_TOTAL = 82;
    public static final int CASH_IN_OUT_ADJUSTMENT_BILL_GRATUITY = 83;
    public static final int CASH_IN_OUT_ADJUSTMENT_BILL_TIP = 84;
    
    /**
     * EXT_GIFT (85) and ROOM_CHARGE (88) sit outside that 24-wide layout, and their adjustment
     * triples are at 91 and 94, six above. OTHER (98) has its adjustment triple at 101, three
     * above. No single offset links plain and adjustment values across all tenders.
     */
    public static final int CASH_IN_OUT_EXT_GIFT_SUB_TOTAL = 85;
    public static final int CASH_IN_OUT_EXT_GIFT_GRATUITY = 86;
    public static final int CASH_IN_OUT_EXT_GIFT_TIP = 87;
    
    public static final int CASH_IN_OUT_ROOM_CHARGE_SUB_TOTAL = 88;
    public static final int CASH_IN_OUT_ROOM_CHARGE_GRATUITY = 89;
    public static final int CASH_IN_OUT_ROOM_CHARGE_TIP = 90;
        
    
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 91;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_GRATUITY = 92;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_TIP = 93;
    
    public static final int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 94;
    public static final int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 95;
    public static final int CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_TIP = 96;
    
    /**
     * This single name sits at 97, between the room-charge adjustments and the OTHER triples, and
     * belongs to neither sequence.
     */
    public static final int CASH_IN_OUT_GRATUITY_AND_TIP_BY_SELECTION_CREATOR = 97;
    
    public static final int CASH_IN_OUT_OTHER_SUB_TOTAL = 98;
    public static final int CASH_IN_OUT_OTHER_GRATUITY = 99;
    public static final int CASH_IN_OUT_OTHER_TIP = 100;
    public static final int CASH_IN_OUT_ADJUSTMENT_OTHER_SUB_TOTAL = 101;
    public static final int CASH_IN_OUT_ADJUSTMENT_OTHER_GRATUITY = 102;
    public static final int CASH_IN_OUT_ADJUSTMENT_OTHER_TIP = 103;
    
    public static final int CASH_IN_OUT_TIP_POOL_NAME = 104;
    /**
     * The tip pool names take 104 to 107, while the two time-based tip pool names sit at 245 and
     * 246. The tip pool fields therefore do not form one contiguous range.
     */
    public static final int CASH_IN_OUT_TIP_POOL_REMOTE_ID = 105;
    public static final int CASH_IN_OUT_TIP_POOL_CASH_TIP_TOTAL = 106;
    public static final int CASH_IN_OUT_TIP_POOL_WEIGHT = 107;
    
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CASH_SUB_TOTAL = 108;
    /**
     * The selection-creator block from 108 to 148 has its own layout. It holds cash at 108,
     * non-cash at 111 and in-drawer names at 114 and 115, then credit 116, ext credit 119, debit
     * 122, ext debit 125, coupon 128, check 131, gift 134, ext gift 137, bill 140, room charge 143
     * and other 146. The offsets from the plain names vary, cash 16 to 108 being +92 and credit 37
     * to 116 being +79.
     */
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY = 109;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP = 110;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SUB_TOTAL = 111;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_GRATUITY = 112;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_TIP = 113;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY_IN_CASH_DRAWER = 114;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP_IN_CASH_DRAWER = 115;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SUB_TOTAL = 116;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_GRATUITY = 117;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_TIP = 118;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SUB_TOTAL = 119;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_GRATUITY = 120;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_TIP = 121;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_SUB_TOTAL = 122;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_GRATUITY = 123;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_TIP = 124;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_SUB_TOTAL = 125;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_GRATUITY = 126;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_TIP = 127;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_COUPON_SUB_TOTAL = 128;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_COUPON_GRATUITY = 129;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_COUPON_TIP = 130;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CHECK_SUB_TOTAL = 131;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CHECK_GRATUITY = 132;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CHECK_TIP = 133;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_GIFT_SUB_TOTAL = 134;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_GIFT_GRATUITY = 135;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_GIFT_TIP = 136;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_SUB_TOTAL = 137;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_GRATUITY = 138;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_TIP = 139;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_BILL_SUB_TOTAL = 140;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_BILL_GRATUITY = 141;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_BILL_TIP = 142;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_SUB_TOTAL = 143;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_GRATUITY = 144;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_TIP = 145;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_OTHER_SUB_TOTAL = 146;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_OTHER_GRATUITY = 147;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_OTHER_TIP = 148;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_SUB_TOTAL = 149;
    /**
     * The selection-creator adjustment block from 149 to 189 follows the selection-creator block
     * name for name, always 41 higher. SELECTION_CREATOR_ADJUSTMENT_CASH_SUB_TOTAL is 108 + 41 =
     * 149, and SELECTION_CREATOR_ADJUSTMENT_OTHER_TIP is 148 + 41 = 189.
     */
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY = 150;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP = 151;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SUB_TOTAL = 152;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_GRATUITY = 153;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_TIP = 154;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 155;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 156;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SUB_TOTAL = 157;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_GRATUITY = 158;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_TIP = 159;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 160;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_GRATUITY = 161;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_TIP = 162;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_SUB_TOTAL = 163;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_GRATUITY = 164;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_TIP = 165;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 166;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_GRATUITY = 167;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_TIP = 168;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_SUB_TOTAL = 169;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_GRATUITY = 170;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_TIP = 171;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_SUB_TOTAL = 172;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_GRATUITY = 173;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_TIP = 174;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_SUB_TOTAL = 175;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_GRATUITY = 176;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_TIP = 177;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 178;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_GRATUITY = 179;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_TIP = 180;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_SUB_TOTAL = 181;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_GRATUITY = 182;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_TIP = 183;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 184;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 185;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_TIP = 186;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_SUB_TOTAL = 187;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_GRATUITY = 188;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_TIP = 189;
    /**
     * The selection-creator run ends at 190. The plain CALCULATED_CASH_OUT_AMOUNT is 9, far from
     * this value.
     */
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CALCULATED_CASH_OUT_AMOUNT = 190;
    
    public static final int CASH_IN_OUT_ONLINE_CREDIT_SUB_TOTAL = 191;
    /**
     * Online credit uses four triples, three apart: plain 191, adjustment 194, selection creator
     * 197 and selection-creator adjustment 200. Play card repeats that order at 230, 233, 236 and
     * 239. Gratuity tax (248 to 251) and delivery charges (253 to 256) keep the same four-step
     * order with one name per step.
     */
    public static final int CASH_IN_OUT_ONLINE_CREDIT_GRATUITY = 192;
    public static final int CASH_IN_OUT_ONLINE_CREDIT_TIP = 193;
    public static final int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 194;
    public static final int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 195;
    public static final int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_TIP = 196;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SUB_TOTAL = 197;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_GRATUITY = 198;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_TIP = 199;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 200;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 201;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_TIP = 202;
    

    /**
     * The card discount rates are spread out in this group, with credit at 203 and online credit
     * and debit at 228 and 229. In the store group the same three rates are adjacent at 40 to 42.
     */
    public static final int CASH_IN_OUT_CREDIT_CARD_DISCOUNT_RATE = 203;
    
    public static final int CASH_IN_OUT_NON_CASH_DISCOUNT_AMOUNT = 204;
    /**
     * Discount amounts form four blocks of six, each ordered non-cash, credit, ext credit, debit,
     * ext debit, online credit. The blocks are plain 204 to 209, adjustment 210 to 215, selection
     * creator 216 to 221 and selection-creator adjustment 222 to 227. Each kind steps by 6 from
     * block to block; debit, for example, is 207, 213, 219 and 225.
     */
    public static final int CASH_IN_OUT_CREDIT_DISCOUNT_AMOUNT = 205;
    public static final int CASH_IN_OUT_EXT_CREDIT_DISCOUNT_AMOUNT = 206;
    public static final int CASH_IN_OUT_DEBIT_DISCOUNT_AMOUNT = 207;
    public static final int CASH_IN_OUT_EXT_DEBIT_DISCOUNT_AMOUNT = 208;
    public static final int CASH_IN_OUT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 209;
    
    public static final int CASH_IN_OUT_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 210;
    public static final int CASH_IN_OUT_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 211;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 212;
    public static final int CASH_IN_OUT_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 213;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 214;
    public static final int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 215;
    
    public static final int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_DISCOUNT_AMOUNT = 216;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_DISCOUNT_AMOUNT= 217;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_DISCOUNT_AMOUNT = 218;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_DEBIT_DISCOUNT_AMOUNT= 219;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_DISCOUNT_AMOUNT= 220;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_DISCOUNT_AMOUNT= 221;
    
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 222;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 223;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 224;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 225;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 226;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 227;
    
    public static final int CASH_IN_OUT_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 228;
    public static final int CASH_IN_OUT_DEBIT_CARD_DISCOUNT_RATE = 229;
    
    public static final int CASH_IN_OUT_PLAY_CARD_SUB_TOTAL = 230;
    public static final int CASH_IN_OUT_PLAY_CARD_GRATUITY = 231;
    public static final int CASH_IN_OUT_PLAY_CARD_TIP = 232;
    public static final int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 233;
    public static final int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_GRATUITY = 234;
    public static final int CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_TIP = 235;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_SUB_TOTAL = 236;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_GRATUITY = 237;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_TIP = 238;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 239;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_GRATUITY = 240;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_TIP = 241;
    
    public static final int CASH_IN_OUT_CURRENCY_CODE = 242;
    /**
     * The currency code at 242 is followed by the foreign cash-out name at 243 and its break-down
     * at 244. The unheaded FOREIGN_CURRENCY_CASH_OUT groups after this group match these two
     * names, and each restarts at 0.
     */
    public static final int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT = 243;
    public static final int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 244;
    
    public static final int CASH_IN_OUT_TIP_POOL_TIME_BASED = 245;
    public static final int CASH_IN_OUT_TIP_POOL_TIME_BASED_GROUP = 246;
    
    public static final int CASH_IN_OUT_ROUND_CASH_DUE = 247;
    
    public static final int CASH_IN_OUT_GRATUITY_TAX_AMOUNT = 248;
    public static final int CASH_IN_OUT_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 249;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_GRATUITY_TAX_AMOUNT = 250;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 251;
    
    /**
     * CASH_IN_OUT_ATTENDANCE_REMOTE_ID is 252 here, while ATTENDANCE_REMOTE_ID in the attendance
     * group is 8. They are separate constants whose values are unrelated.
     */
    public static final int CASH_IN_OUT_ATTENDANCE_REMOTE_ID = 252;
    
    public static final int CASH_IN_OUT_DELIVERY_CHARGES = 253;
    public static final int CASH_IN_OUT_ADJUSTMENT_DELIVERY_CHARGES = 254;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_DELIVERY_CHARGES = 255;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DELIVERY_CHARGES = 256;
    
    /**
     * The recover-shortage break-downs at 257 and 258 keep the order of the break-downs they are
     * named after, CASH_OUT_BREAK_DOWN 15 and FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN 244: local
     * first, foreign second.
     */
    public static final int CASH_IN_OUT_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 257;
    public static final int CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 258;
    
    public static final int CASH_IN_OUT_NON_CASH_SURCHARGE = 259;
    /**
     * Surcharges form four blocks of four, each ordered non-cash, credit, ext credit, online
     * credit. The blocks are plain 259 to 262, adjustment 263 to 266, selection creator 267 to 270
     * and selection-creator adjustment 271 to 274. Each kind steps by 4, so credit is 260, 264,
     * 268 and 272.
     */
    public static final int CASH_IN_OUT_CREDIT_SURCHARGE = 260;
    public static final int CASH_IN_OUT_EXT_CREDIT_SURCHARGE = 261;
    public static final int CASH_IN_OUT_ONLINE_CREDIT_SURCHARGE = 262;
    public static final int CASH_IN_OUT_ADJUSTMENT_NON_CASH_SURCHARGE = 263;
    public static final int CASH_IN_OUT_ADJUSTMENT_CREDIT_SURCHARGE = 264;
    public static final int CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 265;
    public static final int CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 266;
    
    public static final int CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SURCHARGE = 267;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SURCHARGE = 268;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SURCHARGE = 269;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SURCHARGE = 270;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SURCHARGE = 271;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SURCHARGE = 272;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 273;
    public static final int CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 274;
    // TYPE_CASH_IN_OUT
    
    public static final int FOREIGN_CURRENCY_CASH_OUT_CURRENCY_CODE = 0;
    /**
     * Foreign cash-out fields run 0 to 5, with the currency code first. CASH_TENDERED at 1 and
     * ADJUSTMENT_CASH_TENDERED at 5 are four apart. The calculated amount, count and amount at 2,
     * 3 and 4 keep the relative order of CASH_IN_OUT's 9, 10 and 11.
     */
    public static final int FOREIGN_CURRENCY_CASH_OUT_CASH_TENDERED = 1;
    public static final int FOREIGN_CURRENCY_CASH_OUT_CALCULATED_CASH_OUT_AMOUNT = 2;
    public static final int FOREIGN_CURRENCY_CASH_OUT_CASH_OUT_COUNT = 3;
    public static final int FOREIGN_CURRENCY_CASH_OUT_CASH_OUT_AMOUNT = 4;
    public static final int FOREIGN_CURRENCY_CASH_OUT_ADJUSTMENT_CASH_TENDERED = 5;
    
    
    public static final int FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN_CURRENCY_CODE = 0;
    /**
     * The foreign break-down entry has just the currency code at 0 and the break-down at 1.
     * SAFE_CURRENCY_CODE and SAFE_BREAK_DOWN use the same two-name layout further down.
     */
    public static final int FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 1;
    
    
    // CASH_IN_OUT_PAYMENT
    public static final int CASH_IN_OUT_PAYMENT_REMOTE_ID = 0;
    /**
     * Both payment names are remote ids, 0 for the payment and 1 for its order. This two-entry
     * layout has no name for a local id.
     */
    public static final int CASH_IN_OUT_PAYMENT_ORDER_REMOTE_ID = 1;
    
    // TYPE_CASH_DRAWER
    public static final int CASH_DRAWER_ID = 0;
    public static final int CASH_DRAWER_NAME = 1;
    
    // TYPE_CASH_IN_OUT_PETTY_CASH
    public static final int PETTY_CASH_USER_ID = 0;
    /**
     * Petty cash fields run 0 to 10 with no id name, so PETTY_CASH_USER_ID takes 0.
     * PETTY_CASH_TYPE at 8 matches the two-name group under the CashInOutPettyCashType heading by
     * name, and PETTY_CASH_CURRENCY_CODE is last at 10.
     */
    public static final int PETTY_CASH_TERMINAL_ID = 1;
    public static final int PETTY_CASH_CASH_DRAWER_ID = 2;
    public static final int PETTY_CASH_AMOUNT = 3;
    public static final int PETTY_CASH_NOTE = 4;
    public static final int PETTY_CASH_DATE = 5;
    public static final int PETTY_CASH_UPDATED = 6;
    public static final int PETTY_CASH_BATCH_ID = 7;
    public static final int PETTY_CASH_TYPE = 8;
    public static final int PETTY_CASH_INTERIM_DEPOSIT = 9;
    public static final int PETTY_CASH_CURRENCY_CODE = 10;
    
    // CashInOutPettyCashType
    public static final int PETTY_CASH_TYPE_NAME = 0;
    /**
     * PETTY_CASH_TYPE_NAME and PETTY_CASH_TYPE_CREDIT_DEBIT are 0 and 1. This group has no id
     * name, so these two values are its whole range.
     */
    public static final int PETTY_CASH_TYPE_CREDIT_DEBIT = 1;
    
    // CustomPaymentType
    public static final int CUSTOM_PAYMENT_TYPE_ID = 0;
    /**
     * Custom payment types and charities share one layout, with the id at 0 and the name at 1.
     */
    public static final int CUSTOM_PAYMENT_TYPE_NAME = 1;
    
    // Charity
    public static final int CHARITY_ID = 0;
    public static final int CHARITY_NAME = 1;
    
    public static final int CUSTOM_MEASUREMENT_UNIT_ID = 0;
    /**
     * This group has no heading of its own, but its prefix matches TYPE_CUSTOM_MEASUREMENT_UNIT
     * (32). It runs 0 to 4 with the id at 0, like most groups.
     */
    public static final int CUSTOM_MEASUREMENT_UNIT_NAME = 1;
    public static final int CUSTOM_MEASUREMENT_UNIT_TYPE = 2;
    public static final int CUSTOM_MEASUREMENT_UNIT_UNIT = 3;
    public static final int CUSTOM_MEASUREMENT_UNIT_VALUE = 4;
   
    // RET_OBJ
    public static final int RET_PROCESSED = 0;
    /**
     * RET_PROCESSED 0 and RET_MESSAGE 1 form a two-value result layout. RET_USER_CLOCK below keeps
     * these same first two numbers and adds two more. RET_CUSTOMER keeps PROCESSED at 0 but puts
     * an id, not a message, at 1.
     */
    public static final int RET_MESSAGE = 1;
    
    // RET_APPEND_BATCH_OBJ
    public static final int RET_ALL_ORDERS_CLOSED = 0;
    /**
     * RET_ALL_ORDERS_CLOSED and RET_PAYMENT_REFS are 0 and 1, the same numbers as RET_PROCESSED
     * and RET_MESSAGE. A returned value must be read with the group that matches where it came
     * from.
     */
    public static final int RET_PAYMENT_REFS = 1;
    
    // RET_SPLIT_BATCH
    public static final int RET_SALE_COUNT = 1;
    /**
     * The split-batch names run 1 to 4, with counts and totals alternating: sale count 1, sale
     * total 2, refund count 3 and refund total 4. No name in this group takes 0, and for both
     * kinds the count is the total's value minus 1.
     */
    public static final int RET_SALE_TOTAL = 2;
    public static final int RET_REFUND_COUNT = 3;
    public static final int RET_REFUND_TOTAL = 4;
    
    // USER_TRACK1
    public static final int USER_TRACK1_STORE_ID= 0;
    /**
     * The USER_TRACK1 layout is STORE_ID 0, USER_ID 1, the track value 2 and FORCE 3. USER_FMD
     * below uses the same first three positions, with FMD at 2, and has no FORCE name.
     */
    public static final int USER_TRACK1_USER_ID = 1;
    public static final int USER_TRACK1_TRACK1 = 2;
    public static final int USER_TRACK1_FORCE = 3;

    // RET_USER_TRACK1
    public static final int RET_USER_TRACK1_PROCESSED = 0;
    /**
     * RET_USER_TRACK1_USER_ID takes 1, the value RET_MESSAGE uses in the two-value result layout.
     * In this result the second entry is an id rather than a message.
     */
    public static final int RET_USER_TRACK1_USER_ID = 1;
    
    // USER_FMD
    public static final int USER_FMD_STORE_ID = 0;
    public static final int USER_FMD_USER_ID = 1;
    public static final int USER_FMD_FMD = 2;
    
    // RET_USER_CLOCK
    public static final int RET_USER_CLOCK_PROCESSED = 0;
    /**
     * Clock results run 0 to 3. After the PROCESSED and MESSAGE pair at 0 and 1, an attendance id
     * sits at 2 and an attendance entry at 3.
     */
    public static final int RET_USER_CLOCK_MESSAGE = 1;
    public static final int RET_USER_CLOCK_ATTENDANCE_ID = 2;
    public static final int RET_USER_CLOCK_ATTENDANCE = 3;
    
// RET_WRITE_CASH_IN_OUT
    public static final int WRITE_CASH_IN_OUT_ID = 0;
    /**
     * The write layout follows CASH_IN_OUT but inserts WRITE_CASH_IN_OUT_STORE_ID at 1, which
     * pushes USER_ID to 2 and BATCH_ID to 3 (1 and 2 in CASH_IN_OUT). Every name from
     * CASH_DRAWER_ID through PAYMENTS_BY_ORDER_CREATOR is therefore one higher here:
     * CASH_DRAWER_ID is 4 against 3, and PAYMENTS_BY_ORDER_CREATOR is 29 against 28.
     */
    public static final int WRITE_CASH_IN_OUT_STORE_ID = 1;
    public static final int WRITE_CASH_IN_OUT_USER_ID = 2;
    public static final int WRITE_CASH_IN_OUT_BATCH_ID = 3;
    // C
    public static final int WRITE_CASH_IN_OUT_CASH_DRAWER_ID = 4;
    /**
     * The seven-apart pairing of cash-in and cash-out names holds here too, shifted up by one.
     * WRITE_CASH_IN_OUT_CASH_IN_AMOUNT is 5 and WRITE_CASH_IN_OUT_CASH_OUT_AMOUNT is 12, against 4
     * and 11 in CASH_IN_OUT.
     */
    public static final int WRITE_CASH_IN_OUT_CASH_IN_AMOUNT = 5;
    public static final int WRITE_CASH_IN_OUT_CASH_IN_DATE = 6;
    public static final int WRITE_CASH_IN_OUT_CASH_IN_TERMINAL_ID = 7;
    public static final int WRITE_CASH_IN_OUT_CASH_IN_FORCED_BY_ID = 8;
    public static final int WRITE_CASH_IN_OUT_CASH_IN_BREAK_DOWN = 9;
    // CO
    public static final int WRITE_CASH_IN_OUT_CALCULATED_CASH_OUT_AMOUNT = 10;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_COUNT = 11;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_AMOUNT = 12;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_DATE = 13;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_TERMINAL_ID = 14;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_FORCED_BY_ID = 15;
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_BREAK_DOWN = 16;
    // PAYMENTS
    public static final int WRITE_CASH_IN_OUT_CASH_SUB_TOTAL = 17;
    public static final int WRITE_CASH_IN_OUT_CASH_GRATUITY = 18;
    public static final int WRITE_CASH_IN_OUT_CASH_TIP = 19;
    public static final int WRITE_CASH_IN_OUT_NON_CASH_SUB_TOTAL = 20;
    public static final int WRITE_CASH_IN_OUT_NON_CASH_GRATUITY = 21;
    public static final int WRITE_CASH_IN_OUT_NON_CASH_TIP = 22;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_SUB_TOTAL = 23;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY = 24;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_TIP = 25;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_SUB_TOTAL = 26;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_GRATUITY = 27;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_TIP = 28;
    /**
     * The one-step shift ends here. There is no write name for CASH_IN_OUT_UPDATED, so the next
     * name, WRITE_CASH_IN_OUT_PAYMENTS_SUB_TOTAL, is 30, equal to CASH_IN_OUT_PAYMENTS_SUB_TOTAL.
     * From there the two groups agree name for name up to 274.
     */
    public static final int WRITE_CASH_IN_OUT_PAYMENTS_BY_ORDER_CREATOR = 29;
    // PC
    public static final int WRITE_CASH_IN_OUT_PAYMENTS_SUB_TOTAL = 30;
    public static final int WRITE_CASH_IN_OUT_PAYMENTS_GRATUITY_AND_TIP = 31;    
    public static final int WRITE_CASH_IN_OUT_PETTY_CASH = 32;    
    // ALT
    public static final int WRITE_CASH_IN_OUT_CASH_GRATUITY_IN_CASH_DRAWER = 33;
    public static final int WRITE_CASH_IN_OUT_CASH_TIP_IN_CASH_DRAWER = 34;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 35;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 36;
    /**
     * From here every number matches CASH_IN_OUT, so the tender triples and the 24-wide adjustment
     * layout apply unchanged. Credit is 37 to 39 and its adjustment 61 to 63 in both groups.
     */
    public static final int WRITE_CASH_IN_OUT_CREDIT_SUB_TOTAL = 37;
    public static final int WRITE_CASH_IN_OUT_CREDIT_GRATUITY = 38;
    public static final int WRITE_CASH_IN_OUT_CREDIT_TIP = 39;
    public static final int WRITE_CASH_IN_OUT_EXT_CREDIT_SUB_TOTAL = 40;
    public static final int WRITE_CASH_IN_OUT_EXT_CREDIT_GRATUITY = 41;
    public static final int WRITE_CASH_IN_OUT_EXT_CREDIT_TIP = 42;
    public static final int WRITE_CASH_IN_OUT_DEBIT_SUB_TOTAL = 43;
    public static final int WRITE_CASH_IN_OUT_DEBIT_GRATUITY = 44;
    public static final int WRITE_CASH_IN_OUT_DEBIT_TIP = 45;
    public static final int WRITE_CASH_IN_OUT_EXT_DEBIT_SUB_TOTAL = 46;
    public static final int WRITE_CASH_IN_OUT_EXT_DEBIT_GRATUITY = 47;
    public static final int WRITE_CASH_IN_OUT_EXT_DEBIT_TIP = 48;
    public static final int WRITE_CASH_IN_OUT_COUPON_SUB_TOTAL = 49;
    public static final int WRITE_CASH_IN_OUT_COUPON_GRATUITY = 50;
    public static final int WRITE_CASH_IN_OUT_COUPON_TIP = 51;
    public static final int WRITE_CASH_IN_OUT_CHECK_SUB_TOTAL = 52;
    public static final int WRITE_CASH_IN_OUT_CHECK_GRATUITY = 53;
    public static final int WRITE_CASH_IN_OUT_CHECK_TIP = 54;
    public static final int WRITE_CASH_IN_OUT_GIFT_SUB_TOTAL = 55;
    public static final int WRITE_CASH_IN_OUT_GIFT_GRATUITY = 56;
    public static final int WRITE_CASH_IN_OUT_GIFT_TIP = 57;
    public static final int WRITE_CASH_IN_OUT_BILL_SUB_TOTAL = 58;
    public static final int WRITE_CASH_IN_OUT_BILL_GRATUITY = 59;
    public static final int WRITE_CASH_IN_OUT_BILL_TIP = 60;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_SUB_TOTAL = 61;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_GRATUITY = 62;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_TIP = 63;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 64;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_GRATUITY = 65;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_TIP = 66;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_SUB_TOTAL = 67;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_GRATUITY = 68;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_TIP = 69;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 70;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_GRATUITY = 71;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_TIP = 72;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_SUB_TOTAL = 73;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_GRATUITY = 74;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_COUPON_TIP = 75;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_SUB_TOTAL = 76;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_GRATUITY = 77;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CHECK_TIP = 78;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_SUB_TOTAL = 79;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_GRATUITY = 80;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_GIFT_TIP = 81;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_SUB_TOTAL = 82;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_GRATUITY = 83;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_BILL_TIP = 84;
    
    public static final int WRITE_CASH_IN_OUT_EXT_GIFT_SUB_TOTAL = 85;
    public static final int WRITE_CASH_IN_OUT_EXT_GIFT_GRATUITY = 86;
    public static final int WRITE_CASH_IN_OUT_EXT_GIFT_TIP = 87;
    
    public static final int WRITE_CASH_IN_OUT_ROOM_CHARGE_SUB_TOTAL = 88;
    public static final int WRITE_CASH_IN_OUT_ROOM_CHARGE_GRATUITY = 89;
    public static final int WRITE_CASH_IN_OUT_ROOM_CHARGE_TIP = 90;
        
    
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 91;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_GRATUITY = 92;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_GIFT_TIP = 93;
    
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 94;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 95;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ROOM_CHARGE_TIP = 96;
    
    public static final int WRITE_CASH_IN_OUT_GRATUITY_AND_TIP_BY_SELECTION_CREATOR = 97;
    
    public static final int WRITE_CASH_IN_OUT_OTHER_SUB_TOTAL = 98;
    public static final int WRITE_CASH_IN_OUT_OTHER_GRATUITY = 99;
    public static final int WRITE_CASH_IN_OUT_OTHER_TIP = 100;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_SUB_TOTAL = 101;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_GRATUITY = 102;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_OTHER_TIP = 103;
    
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_NAME = 104;
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_REMOTE_ID = 105;
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_CASH_TIP_TOTAL = 106;
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_WEIGHT = 107;
    
    /**
     * The selection-creator values match CASH_IN_OUT one for one from 108 to 190. That includes
     * the +41 step from each selection-creator name to its adjustment.
     */
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_SUB_TOTAL = 108;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY = 109;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP = 110;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SUB_TOTAL = 111;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_GRATUITY = 112;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_TIP = 113;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_GRATUITY_IN_CASH_DRAWER = 114;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CASH_TIP_IN_CASH_DRAWER = 115;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SUB_TOTAL = 116;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_GRATUITY = 117;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_TIP = 118;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SUB_TOTAL = 119;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_GRATUITY = 120;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_TIP = 121;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_SUB_TOTAL = 122;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_GRATUITY = 123;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_TIP = 124;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_SUB_TOTAL = 125;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_GRATUITY = 126;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_TIP = 127;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_SUB_TOTAL = 128;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_GRATUITY = 129;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_COUPON_TIP = 130;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_SUB_TOTAL = 131;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_GRATUITY = 132;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CHECK_TIP = 133;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_SUB_TOTAL = 134;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_GRATUITY = 135;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GIFT_TIP = 136;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_SUB_TOTAL = 137;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_GRATUITY = 138;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_GIFT_TIP = 139;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_SUB_TOTAL = 140;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_GRATUITY = 141;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_BILL_TIP = 142;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_SUB_TOTAL = 143;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_GRATUITY = 144;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ROOM_CHARGE_TIP = 145;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_SUB_TOTAL = 146;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_GRATUITY = 147;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_OTHER_TIP = 148;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_SUB_TOTAL = 149;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY = 150;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP = 151;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SUB_TOTAL = 152;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_GRATUITY = 153;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_TIP = 154;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_GRATUITY_IN_CASH_DRAWER = 155;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CASH_TIP_IN_CASH_DRAWER = 156;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SUB_TOTAL = 157;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_GRATUITY = 158;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_TIP = 159;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SUB_TOTAL = 160;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_GRATUITY = 161;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_TIP = 162;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_SUB_TOTAL = 163;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_GRATUITY = 164;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_TIP = 165;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_SUB_TOTAL = 166;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_GRATUITY = 167;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_TIP = 168;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_SUB_TOTAL = 169;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_GRATUITY = 170;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_COUPON_TIP = 171;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_SUB_TOTAL = 172;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_GRATUITY = 173;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CHECK_TIP = 174;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_SUB_TOTAL = 175;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_GRATUITY = 176;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GIFT_TIP = 177;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_SUB_TOTAL = 178;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_GRATUITY = 179;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_GIFT_TIP = 180;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_SUB_TOTAL = 181;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_GRATUITY = 182;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_BILL_TIP = 183;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_SUB_TOTAL = 184;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_GRATUITY = 185;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ROOM_CHARGE_TIP = 186;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_SUB_TOTAL = 187;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_GRATUITY = 188;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_OTHER_TIP = 189;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CALCULATED_CASH_OUT_AMOUNT = 190;
    
    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_SUB_TOTAL = 191;
    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_GRATUITY = 192;
    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_TIP = 193;
        
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 194;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 195;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_TIP = 196;
    
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SUB_TOTAL = 197;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_GRATUITY = 198;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_TIP = 199;
    
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SUB_TOTAL = 200;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_GRATUITY = 201;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_TIP = 202;

    /**
     * The card discount rates keep their CASH_IN_OUT numbers: credit at 203, and online credit and
     * debit at 228 and 229.
     */
    public static final int WRITE_CASH_IN_OUT_CREDIT_CARD_DISCOUNT_RATE = 203;

    public static final int WRITE_CASH_IN_OUT_NON_CASH_DISCOUNT_AMOUNT = 204;
    public static final int WRITE_CASH_IN_OUT_CREDIT_DISCOUNT_AMOUNT = 205;
    public static final int WRITE_CASH_IN_OUT_EXT_CREDIT_DISCOUNT_AMOUNT = 206;
    public static final int WRITE_CASH_IN_OUT_DEBIT_DISCOUNT_AMOUNT = 207;
    public static final int WRITE_CASH_IN_OUT_EXT_DEBIT_DISCOUNT_AMOUNT = 208;
    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 209;

    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 210;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 211;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 212;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 213;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 214;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 215;

    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_DISCOUNT_AMOUNT = 216;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_DISCOUNT_AMOUNT= 217;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_DISCOUNT_AMOUNT = 218;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DEBIT_DISCOUNT_AMOUNT= 219;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_DEBIT_DISCOUNT_AMOUNT= 220;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_DISCOUNT_AMOUNT= 221;

    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_DISCOUNT_AMOUNT = 222;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_DISCOUNT_AMOUNT = 223;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_DISCOUNT_AMOUNT = 224;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DEBIT_DISCOUNT_AMOUNT = 225;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_DEBIT_DISCOUNT_AMOUNT = 226;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_DISCOUNT_AMOUNT = 227;

    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_CARD_DISCOUNT_RATE = 228;
    public static final int WRITE_CASH_IN_OUT_DEBIT_CARD_DISCOUNT_RATE = 229;
    
    public static final int WRITE_CASH_IN_OUT_PLAY_CARD_SUB_TOTAL = 230;
    public static final int WRITE_CASH_IN_OUT_PLAY_CARD_GRATUITY = 231;
    public static final int WRITE_CASH_IN_OUT_PLAY_CARD_TIP = 232;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 233;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_GRATUITY = 234;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_PLAY_CARD_TIP = 235;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_SUB_TOTAL = 236;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_GRATUITY = 237;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_PLAY_CARD_TIP = 238;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_SUB_TOTAL = 239;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_GRATUITY = 240;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_PLAY_CARD_TIP = 241;
    
    public static final int WRITE_CASH_IN_OUT_CURRENCY_CODE = 242;
    public static final int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT = 243;
    public static final int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_BREAK_DOWN = 244;
    
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_TIME_BASED = 245;
    public static final int WRITE_CASH_IN_OUT_TIP_POOL_TIME_BASED_GROUP = 246;
    
    public static final int WRITE_CASH_IN_OUT_ROUND_CASH_DUE = 247;
    
    public static final int WRITE_CASH_IN_OUT_GRATUITY_TAX_AMOUNT = 248;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 249;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_GRATUITY_TAX_AMOUNT = 250;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_GRATUITY_TAX_AMOUNT = 251;
    
    public static final int WRITE_CASH_IN_OUT_ATTENDANCE_REMOTE_ID = 252;
    
    public static final int WRITE_CASH_IN_OUT_DELIVERY_CHARGES = 253;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_DELIVERY_CHARGES = 254;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_DELIVERY_CHARGES = 255;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_DELIVERY_CHARGES = 256;
    
    public static final int WRITE_CASH_IN_OUT_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 257;
    public static final int WRITE_CASH_IN_OUT_FOREIGN_CURRENCY_CASH_OUT_RECOVER_SHORTAGE_BREAK_DOWN = 258;
    
    /**
     * The write group's surcharge blocks end at 274, the same as CASH_IN_OUT, so both groups have
     * 275 values. A name added to one group at 275 needs its counterpart at 275 in the other to
     * keep them aligned.
     */
    public static final int WRITE_CASH_IN_OUT_NON_CASH_SURCHARGE = 259;
    public static final int WRITE_CASH_IN_OUT_CREDIT_SURCHARGE = 260;
    public static final int WRITE_CASH_IN_OUT_EXT_CREDIT_SURCHARGE = 261;
    public static final int WRITE_CASH_IN_OUT_ONLINE_CREDIT_SURCHARGE = 262;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_NON_CASH_SURCHARGE = 263;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_CREDIT_SURCHARGE = 264;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 265;
    public static final int WRITE_CASH_IN_OUT_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 266;
    
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_NON_CASH_SURCHARGE = 267;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_CREDIT_SURCHARGE = 268;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_EXT_CREDIT_SURCHARGE = 269;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ONLINE_CREDIT_SURCHARGE = 270;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_NON_CASH_SURCHARGE = 271;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_CREDIT_SURCHARGE = 272;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_EXT_CREDIT_SURCHARGE = 273;
    public static final int WRITE_CASH_IN_OUT_SELECTION_CREATOR_ADJUSTMENT_ONLINE_CREDIT_SURCHARGE = 274;
    
    // TYPE_CUSTOMER
    public static final int CUSTOMER_ID = 0;
    /**
     * Customer fields run without gaps from CUSTOMER_ID at 0 to CUSTOMER_ALLOWANCE at 35.
     * CUSTOMER_NAME at 1 is separate from the first-name, middle-initial and last-name fields at
     * 2, 3 and 4. CUSTOMER_ID (0) and CUSTOMER_REMOTE_ID (14) are distinct values.
     */
    public static final int CUSTOMER_NAME = 1;
    public static final int CUSTOMER_FIRST_NAME = 2;
    public static final int CUSTOMER_MIDDLE_INITIAL = 3;
    public static final int CUSTOMER_LAST_NAME = 4;
    public static final int CUSTOMER_DESCRIPTION = 5;
    public static final int CUSTOMER_EMAIL_ADDRESS = 6;
    public static final int CUSTOMER_HOME_NUMBER = 7;
    public static final int CUSTOMER_CELL_NUMBER = 8;
    public static final int CUSTOMER_ADDRESS = 9;
    public static final int CUSTOMER_CITY = 10;
    public static final int CUSTOMER_STATE = 11;
    public static final int CUSTOMER_ZIP = 12;
    public static final int CUSTOMER_NET_ON = 13;
    public static final int CUSTOMER_REMOTE_ID = 14;
    /**
     * The three track fields sit at 15, 16 and 17, so track n is CUSTOMER_TRACK1 + n - 1. These
     * are field numbers, not the SEARCH_BY_TRACK codes below, which use 1, 2 and 3 for the same
     * tracks.
     */
    public static final int CUSTOMER_TRACK1 = 15;
    public static final int CUSTOMER_TRACK2 = 16;
    public static final int CUSTOMER_TRACK3 = 17;
    public static final int CUSTOMER_CARD_NUMBER = 18;
    public static final int CUSTOMER_DRIVING_DIRECTIONS = 19;
    public static final int CUSTOMER_COMP_PERCENTAGE = 20;
    public static final int CUSTOMER_ORDERS = 21;
    public static final int CUSTOMER_DATE_CREATED = 22;
    public static final int CUSTOMER_MESSAGE = 23;
    public static final int CUSTOMER_DATE_OF_BIRTH = 24;
    public static final int CUSTOMER_LOYALTY_POINTS = 25;
    public static final int CUSTOMER_COMPS = 26;
    
    public static final int CUSTOMER_FACEBOOK_USERNAME = 27;
    public static final int CUSTOMER_FACEBOOK_UID = 28;
    public static final int CUSTOMER_SUBSCRIBE = 29;
    public static final int CUSTOMER_UNSUBSCRIBE = 30;

    public static final int CUSTOMER_DATE_LAST_LOGIN = 31;
    public static final int CUSTOMER_LATITUDE = 32;
    public static final int CUSTOMER_LONGITUDE = 33;    
    public static final int CUSTOMER_PARAMS = 34;
    public static final int CUSTOMER_ALLOWANCE = 35;
    
    // RET_CUSTOMER
    public static final int RET_CUSTOMER_PROCESSED = 0;
    public static final int RET_CUSTOMER_ID = 1;
    
    // SEARCH_CUSTOMER
    public static final int SEARCH_BY_NAME = 1;
    /**
     * The customer search modes are 1 to 4, with no 0. SEARCH_BY_NAME, SEARCH_BY_PHONE and
     * SEARCH_BY_CARD_NUMBER equal SEARCH_BY_TRACK_1, SEARCH_BY_TRACK_2 and SEARCH_BY_TRACK_3. A
     * mode number therefore has meaning only together with the search it is given to, and names
     * from both sets cannot be case labels in one switch.
     */
    public static final int SEARCH_BY_PHONE = 2;
    public static final int SEARCH_BY_CARD_NUMBER = 3;
    public static final int SEARCH_BY_EMAIL = 4;    
    
    public static final int SEARCH_BY_TRACK_1 = 1;
    /**
     * Each combined track mode writes its tracks as decimal digits: SEARCH_BY_TRACK_12 is 12 and
     * SEARCH_BY_TRACK_123 is 123. These values are not bit flags, since 1 | 2 is 3, not 12.
     * SEARCH_BY_TRACK_1_OR_2_OR_3 is 0, the only value in the set not built from track numbers.
     */
    public static final int SEARCH_BY_TRACK_2 = 2;
    public static final int SEARCH_BY_TRACK_3 = 3;
    public static final int SEARCH_BY_TRACK_12 = 12;
    public static final int SEARCH_BY_TRACK_13 = 13;
    public static final int SEARCH_BY_TRACK_23 = 23;
    public static final int SEARCH_BY_TRACK_123 = 123;
    public static final int SEARCH_BY_TRACK_1_OR_2_OR_3 = 0;
    
    // RET_SEARCH_CUSTOMER
    public static final int RET_SEARCH_CUSTOMER_ID = 0;
    /**
     * Search results number their fields 0 to 7 and do not follow the customer group. Address is 3
     * here but CUSTOMER_ADDRESS is 9, email is 7 against CUSTOMER_EMAIL_ADDRESS 6, and a single
     * phone name sits at 2 where the customer group has two numbers at 7 and 8.
     */
    public static final int RET_SEARCH_CUSTOMER_NAME = 1;
    public static final int RET_SEARCH_CUSTOMER_PHONE = 2;
    public static final int RET_SEARCH_CUSTOMER_ADDRESS = 3;
    public static final int RET_SEARCH_CUSTOMER_CITY = 4;
    public static final int RET_SEARCH_CUSTOMER_STATE = 5;
    public static final int RET_SEARCH_CUSTOMER_ZIP = 6;
    public static final int RET_SEARCH_CUSTOMER_EMAIL = 7;
    
    // TYPE_ALERT
    public static final int ALERT_ID = 0;
    /**
     * Alert fields run 0 to 7, with TO, CC and BCC at 2, 3 and 4 and SMS at 5. ALERT_TYPE at 1 is
     * a field number. The ALERT_TYPE_ names under the next heading are a separate sequence
     * numbered 0 to 14.
     */
    public static final int ALERT_TYPE = 1;
    public static final int ALERT_TO = 2;
    public static final int ALERT_CC = 3;
    public static final int ALERT_BCC = 4;
    public static final int ALERT_SMS = 5;
    public static final int ALERT_PARAMS = 6;
    public static final int ALERT_USER_ID = 7;
    
    // AlertType
    public static final int ALERT_TYPE_STORE_OPENED = 0;
    /**
     * The alert kinds run without gaps from ALERT_TYPE_STORE_OPENED at 0 to
     * ALERT_TYPE_ORDER_ZEROED at 14, all distinct, so they can share one switch.
     * ALERT_TYPE_STORE_OPENED shares 0 with ALERT_ID, so kind values and field numbers must not be
     * mixed.
     */
    public static final int ALERT_TYPE_STORE_CLOSED = 1;
    public static final int ALERT_TYPE_ORDER_COMPED_MORE_THAN = 2;
    public static final int ALERT_TYPE_ORDER_FULLY_COMPED = 3;
    public static final int ALERT_TYPE_ORDER_TOTAL_MORE_THAN = 4;
    public static final int ALERT_TYPE_MAIN_ITEM_AVAILABILITY_CHANGE = 5;
    public static final int ALERT_TYPE_MAIN_ITEM_PRICE_CHANGE = 6;
    public static final int ALERT_TYPE_SHIFT_LONGER_THAN = 7;
    public static final int ALERT_TYPE_REPORTED_TIPS_LOWER_THAN = 8;
    public static final int ALERT_TYPE_ATTENDANCE = 9;
    public static final int ALERT_TYPE_SELECTION_REMOVED = 10;
    public static final int ALERT_TYPE_ASSIGNED_DRIVER = 11;
    public static final int ALERT_TYPE_ITEM_SOLD = 12;
    public static final int ALERT_TYPE_PAYMENT_VOIDED = 13;
    public static final int ALERT_TYPE_ORDER_ZEROED = 14;

    // TYPE_RULE
    public static final int RULE_ID = 0;
    /**
     * Rule fields run 0 to 3, with RULE_NAME last at 3, after RULE_PARAMS at 2. RULE_TYPE here is
     * the field at 1, and the RULE_TYPE_ names below are a separate set that share only the
     * prefix.
     */
    public static final int RULE_TYPE = 1;
    public static final int RULE_PARAMS = 2;
    public static final int RULE_NAME = 3;
    
    // RuleType
    public static final int RULE_TYPE_CUSTOMER_ORDER_DEFAULT_ITEM = 0;
    /**
     * The rule kinds run 0 to 7, all distinct. RULE_TYPE_CUSTOMER_ORDER_DEFAULT_ITEM equals
     * RULE_ID at 0, and RULE_TYPE_NON_COMPABLE_RECIPE_GROUP equals the RULE_TYPE field at 1. A
     * rule kind should therefore be compared only against RULE_TYPE_ names.
     */
    public static final int RULE_TYPE_NON_COMPABLE_RECIPE_GROUP = 1;
    public static final int RULE_TYPE_NON_DISCOUNTABLE_RECIPE_GROUP = 2;
    public static final int RULE_TYPE_X_FOR_Y = 3;
    public static final int RULE_TYPE_PERCENTAGE_DEFAULT_ITEM = 4;
    public static final int RULE_TYPE_CUSTOMER_ORDER_TAX_EXEMPT = 5;
    public static final int RULE_TYPE_CUSTOMER_ORDER_RECIPE_GROUPS = 6;
    public static final int RULE_TYPE_DONATION = 7;
    
    // TYPE_AUTH_REQUEST
    public static final int AUTH_REQUEST_ID = 0;
    /**
     * Auth request fields run 0 to 13, with AUTH_REQUEST_ID at 0 and AUTH_REQUEST_REMOTE_ID at 1
     * as separate values. The decision maker, reason and decided-on fields sit together at 8 to
     * 10, followed by APPLIED_ON 11, LOCAL_CREATED 12 and UPDATED 13.
     */
    public static final int AUTH_REQUEST_REMOTE_ID = 1;
    public static final int AUTH_REQUEST_CREATOR_ID = 2;
    public static final int AUTH_REQUEST_NOTE = 3;
    public static final int AUTH_REQUEST_STATUS = 4;
    public static final int AUTH_REQUEST_RECIPIENTS = 5;
    public static final int AUTH_REQUEST_PERMISSIONS = 6;
    public static final int AUTH_REQUEST_PARAMS = 7;
    public static final int AUTH_REQUEST_DECISION_MAKER_ID = 8;
    public static final int AUTH_REQUEST_DECISION_REASON = 9;
    public static final int AUTH_REQUEST_DECIDED_ON = 10;
    public static final int AUTH_REQUEST_APPLIED_ON = 11;
    public static final int AUTH_REQUEST_LOCAL_CREATED = 12;
    public static final int AUTH_REQUEST_UPDATED = 13;
    
    // TYPE_SAFE
    public static final int SAFE_ID = 0;
    /**
     * Safe fields run 0 to 4. SAFE_BREAK_DOWN_BY_CURRENCY_CODE (3) and SAFE_DEPOSIT_WITHDRAWALS
     * (4) match the two groups after them by name, and both of those restart at 0.
     */
    public static final int SAFE_NAME = 1;
    public static final int SAFE_USE_BREAK_DOWN = 2;
    public static final int SAFE_BREAK_DOWN_BY_CURRENCY_CODE = 3;
    public static final int SAFE_DEPOSIT_WITHDRAWALS = 4;
    
    // TYPE_SAFE   
    // SAFE_BREAK_DOWN_BY_CURRENCY_CODE
    public static final int SAFE_CURRENCY_CODE = 0;
    /**
     * SAFE_BREAK_DOWN here is 1, while SAFE_USE_BREAK_DOWN in the safe group is 2. The similar
     * names belong to different groups and hold unrelated values.
     */
    public static final int SAFE_BREAK_DOWN = 1;
    
    // SAFE_DEPOSIT_WITHDRAWAL
    public static final int SAFE_DEPOSIT_WITHDRAWAL_TERMINAL_ID = 0;
    /**
     * Deposit and withdrawal fields run 0 to 6 and start with the terminal id. The group has no
     * name for a store or a safe.
     */
    public static final int SAFE_DEPOSIT_WITHDRAWAL_USER_ID = 1;
    public static final int SAFE_DEPOSIT_WITHDRAWAL_FORCED_BY_ID = 2;
    public static final int SAFE_DEPOSIT_WITHDRAWAL_CURRENCY_CODE = 3;
    public static final int SAFE_DEPOSIT_WITHDRAWAL_RESET = 4;
    public static final int SAFE_DEPOSIT_WITHDRAWAL_DATE_CREATED = 5;
    public static final int SAFE_DEPOSIT_WITHDRAWAL_BREAK_DOWN = 6;
    
    // WRITE_SAFE_DEPOSIT_WITHDRAWAL
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_STORE_ID = 0;
    /**
     * The write layout adds WRITE_SAFE_DEPOSIT_WITHDRAWAL_STORE_ID at 0 and
     * WRITE_SAFE_DEPOSIT_WITHDRAWAL_SAFE_ID at 1. Every shared name is exactly two higher than in
     * SAFE_DEPOSIT_WITHDRAWAL: TERMINAL_ID 0 becomes 2, and BREAK_DOWN 6 becomes 8. A name added
     * to one group needs the same +2 counterpart in the other.
     */
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_SAFE_ID = 1;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_TERMINAL_ID = 2;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_USER_ID = 3;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_FORCED_BY_ID = 4;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_CURRENCY_CODE = 5;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_RESET = 6;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_DATE_CREATED = 7;
    public static final int WRITE_SAFE_DEPOSIT_WITHDRAWAL_BREAK_DOWN = 8;
    
    // SINCE
    public static final int SINCE_LAST_OPEN = 0;
    /**
     * The three SINCE modes are distinct, 0 to 2, so they can be switched on. Their numbers
     * coincide with REASON_ID, REASON_NAME and the RET_STATUS fields, which causes no trouble only
     * while modes and field numbers are kept apart.
     */
    public static final int SINCE_LAST_CLOCKIN = 1;
    public static final int SINCE_DATE_SPECIFIED = 2;
    
    // REASON
    public static final int REASON_ID = 0;
    /**
     * REASON_ID 0 and REASON_NAME 1 use the id-then-name layout also found in the permission, cash
     * drawer, custom payment type and charity groups.
     */
    public static final int REASON_NAME = 1;
    
    // RET_STATUS
    public static final int RET_STATUS_BATCH_ID = 0;
    /**
     * Status results run 0 to 3 with the batch id at 0. The store group holds STORE_BATCH_ID at
     * 21, so these numbers do not carry over between the two groups.
     */
    public static final int RET_STATUS_LOCAL_OPENED_BY = 1;
    public static final int RET_STATUS_LOCAL_OPENED_ON = 2;
    public static final int RET_STATUS_LOCAL_OPENED_FROM = 3;
    
    /**
     * Takes a Store and a long id and returns one User. The interface fixes only this signature.
     * What comes back for an id with no match, or for a null store, depends on the implementing
     * class, and callers must handle whatever that class returns.
     */
    public User getUser(Store store, long id);
    /**
     * Returns a List of User for the given Store. The interface does not say whether the list can
     * be empty or null, or whether the caller may change it. Code that edits the list or relies on
     * its order depends on the implementing class.
     */
    public List<User> getStoreGroupDisabledUsers(Store store);
    
}
