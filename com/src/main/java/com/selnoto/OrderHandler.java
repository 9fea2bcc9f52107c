/*
 * Declares groups of int constants that number the entries of order-related records, plus one
 * method, getUser, that each implementor supplies. The groups are told apart by prefix: header and
 * return entries for orders, customers, selections and payments, and field numbers for orders,
 * selections, discounts, changes, preparation charges, sides, payments, taxes, customers, activity
 * logs, rules and params. Numbers are distinct within a group and overlap freely across groups.
 * Because every constant is a plain int, the compiler cannot catch a constant from one group used
 * in place of another. Implementing classes see every constant unqualified.
 */
package com.selnoto;

public interface OrderHandler {

    /**
     * Header group, 0 to 5. Each date entry is followed by a _MILLIS twin, so a date is given in
     * two forms side by side. The same date/millis pairing for store and menu dates repeats in the
     * RET_ orders, order, customer-order and payment groups.
     */
    public static final int UPDATE = 0;
    public static final int DATA = 1;
    public static final int STORE_DATE_UPDATED = 2;
    public static final int STORE_DATE_UPDATED_MILLIS = 3;
    public static final int MENU_DATE_UPDATED = 4;
    public static final int MENU_DATE_UPDATED_MILLIS = 5;


    /**
     * Order fields, 0 to 46 with no gaps. Add new fields from 47 rather than renumbering. Static
     * final int constants are inlined into compiled callers, so a changed number goes unnoticed
     * until those callers are recompiled.
     */
    public static final int ORDER_ID = 0;
    public static final int ORDER_DATE_UPDATED = 1;
    public static final int ORDER_DATE_UPDATED_MILLIS = 2;
    public static final int ORDER_SERVER_ID = 3;
    public static final int ORDER_AREA_ID = 4;
    public static final int ORDER_TYPE = 5;
    public static final int ORDER_NAME = 6;
    public static final int ORDER_SEATS = 7;
    public static final int ORDER_ADDRESS = 8;
    public static final int ORDER_CITY = 9;
    public static final int ORDER_STATE = 10;
    public static final int ORDER_ZIP = 11;
    public static final int ORDER_TEL = 12;
    /**
     * ORDER_TAXES, ORDER_SELECTIONS, ORDER_PAYMENTS, ORDER_CUSTOMER, ORDER_ACTIVITY_LOGS,
     * ORDER_DISCOUNTS and ORDER_RULES share names with the TAX_, SELECTION_, PAYMENT_, CUSTOMER_,
     * ORDER_ACTIVITY_LOG_, DISCOUNT_ and RULE_ groups further down.
     */
    public static final int ORDER_TAXES = 13;
    public static final int ORDER_SELECTIONS = 14;
    public static final int ORDER_PAYMENTS = 15;
    public static final int ORDER_CLOSED = 16;
    public static final int ORDER_TERMINAL_ID = 17;
    public static final int ORDER_STORE_ID = 18;
    public static final int ORDER_CUSTOMER = 19;
    public static final int ORDER_GRATUITY_PERCENTAGE = 20;
    public static final int ORDER_GRATUITY_MIN_SEATS = 21;
    public static final int ORDER_ACTIVITY_LOGS = 22;
    public static final int ORDER_AREA_LOCATION_ID = 23;
    public static final int ORDER_FLOATING_LOCATION_X = 24;
    public static final int ORDER_FLOATING_LOCATION_Y = 25;
    /**
     * ORDER_REMOTE_ID is separate from ORDER_ID. Likewise ORDER_MASTER (27) and ORDER_WAS_MASTER
     * (34) are distinct entries, and so are ORDER_LOCAL_CREATED (32) and ORDER_LOCAL_CLOSED (46).
     */
    public static final int ORDER_REMOTE_ID = 26;
    public static final int ORDER_MASTER = 27;
    public static final int ORDER_ELAPSED = 28;
    public static final int ORDER_LATEST_ELAPSED = 29;
    public static final int ORDER_VERSION = 30;
    public static final int ORDER_BATCH_ID = 31;
    public static final int ORDER_LOCAL_CREATED = 32;
    public static final int ORDER_DISCOUNTS = 33;
    public static final int ORDER_WAS_MASTER = 34;
    public static final int ORDER_DRIVER_ID = 35;
    public static final int ORDER_DRIVER_ASSIGNED_DATE = 36;
    public static final int ORDER_QUICK_SALE = 37;
    public static final int ORDER_TAX_OVERRIDE = 38;
    public static final int ORDER_RULES = 39;
    public static final int ORDER_CLEARED_DATE = 40;
    public static final int ORDER_LAST_PRINTED = 41;
    public static final int ORDER_TIP_AND_GRATUITY_AFTER_TAX = 42;
    public static final int ORDER_TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC = 43;
    public static final int ORDER_EXT_ORDER_ID = 44;
    public static final int ORDER_DESCRIPTION = 45;
    public static final int ORDER_LOCAL_CLOSED = 46;

    /**
     * Numbers 2 to 5 for store and menu dates match the header group exactly. The two groups
     * differ only at 0 and 1, where UPDATE and DATA become RET_ORDERS and RET_REMOVABLE_ORDERS.
     */
    public static final int RET_ORDERS                                         = 0;
    public static final int RET_REMOVABLE_ORDERS                               = 1;
    public static final int RET_STORE_DATE_UPDATED                             = 2;
    public static final int RET_STORE_DATE_UPDATED_MILLIS                      = 3;
    public static final int RET_MENU_DATE_UPDATED                              = 4;
    public static final int RET_MENU_DATE_UPDATED_MILLIS                       = 5;

    /**
     * Selection fields, 0 to 40. SELECTION_ID, SELECTION_REMOTE_ID and SELECTION_GROUP_REMOTE_ID
     * are three separate entries. So are SELECTION_MULTIPLIER at 25 and SELECTION_MULTIPLIER_4 at
     * 40, so new entries go at 41 and the second multiplier keeps its own slot.
     */
    public static final int SELECTION_ACTION = 0;
    public static final int SELECTION_ID = 1;
    public static final int SELECTION_DESCRIPTION = 2;
    public static final int SELECTION_RECIPE_ID =3;
    public static final int SELECTION_MENU_ID =4;
    public static final int SELECTION_NAME = 5;
    public static final int SELECTION_PRICE = 6;
    public static final int SELECTION_ADDITION_PRICE = 7;
    public static final int SELECTION_SIDE_COUNT = 8;
    public static final int SELECTION_SEAT = 9;
    public static final int SELECTION_COURSE = 10;
    public static final int SELECTION_QUANTITY = 11;
    public static final int SELECTION_ORDERED_BY = 12;
    public static final int SELECTION_COMP_NAME = 13;
    public static final int SELECTION_COMP_PERCENTAGE = 14;
    public static final int SELECTION_COMP_BY = 15;
    public static final int SELECTION_INGREDIENTS = 16;
    public static final int SELECTION_PREPARATIONS = 17;
    public static final int SELECTION_EXEMPTIONS = 18;
    public static final int SELECTION_SIDES = 19;
    public static final int SELECTION_DEFAULT_SIDES = 20;
    public static final int SELECTION_DEFAULT_EXEMPTIONS = 21;
    public static final int SELECTION_REMOTE_ID = 22;
    public static final int SELECTION_CHANGED_BY = 23;
    public static final int SELECTION_COMP_DESCRIPTION = 24;
    public static final int SELECTION_MULTIPLIER = 25;
    public static final int SELECTION_ELAPSED = 26;
    public static final int SELECTION_LOCAL_CREATED = 27;
    public static final int SELECTION_TYPE = 28;
    public static final int SELECTION_REF_NUMBER = 29;
    public static final int SELECTION_REF_ID = 30;
    public static final int SELECTION_MAIN_SELECTIONS  = 31;
    public static final int SELECTION_LOYALTY_BY = 32;
    public static final int SELECTION_GROUP_REMOTE_ID = 33;
    public static final int SELECTION_COMP_ID = 34;
    public static final int SELECTION_TAXES = 35;
    public static final int SELECTION_ADDITION_TAXES = 36;
    public static final int SELECTION_COMBINE_SIDES = 37;
    public static final int SELECTION_HOLD = 38;
    public static final int SELECTION_SET_CHARGE = 39;
    public static final int SELECTION_MULTIPLIER_4 = 40;

    /**
     * Selection type codes, 0 to 14. Several of these kinds also appear as OrderActivityLog
     * removal actions, but the numbers differ. For example, SACOA is 7 here and
     * REMOVE_SACOA_SELECTION is 22 there, and rounding is 10 here against 21 there. A type code
     * therefore cannot stand in for an action code.
     */
    public static final int SELECTION_TYPE_MAIN_SELECTION = 0;
    public static final int SELECTION_TYPE_SIDE_SELECTION = 1;
    public static final int SELECTION_TYPE_GIFT_CARD_SELECTION = 2;
    public static final int SELECTION_TYPE_COMBO_SELECTION = 3;
    public static final int SELECTION_TYPE_DELIVERY_CHARGE_SELECTION = 4;
    public static final int SELECTION_TYPE_DEPOSIT_SELECTION = 5;
    public static final int SELECTION_TYPE_TIME_BASED_SELECTION = 6;
    public static final int SELECTION_TYPE_SACOA_SELECTION = 7;
    public static final int SELECTION_TYPE_PERCENTAGE_SELECTION = 8;
    public static final int SELECTION_TYPE_OVERAGE_SELECTION = 9;
    public static final int SELECTION_TYPE_ROUNDING_SELECTION = 10;
    public static final int SELECTION_TYPE_WINE_EMOTION = 11;
    public static final int SELECTION_TYPE_DONATION = 12;
    public static final int SELECTION_TYPE_TAX_ADJUSTMENT = 13;
    public static final int SELECTION_TYPE_E_BEER = 14;

    /**
     * Like DELETED_DISCOUNT_, this group starts at 1 rather than 0. Every other group here starts
     * at 0, so copying the numbering from a neighbouring group would shift each entry by one.
     */
    public static final int DELETED_SELECTION_ID = 1;
    public static final int DELETED_SELECTION_CHANGED_BY = 2;
    public static final int DELETED_SELECTION_REMOTE_ID = 3;

    /**
     * Discount fields, 0 to 9. DISCOUNT_DISC_BY and DISCOUNT_AUTH_BY are separate entries.
     * DISCOUNT_REMOTE_ID is 7 here but 2 in the deleted-discount group.
     */
    public static final int DISCOUNT_ACTION = 0;
    public static final int DISCOUNT_ID = 1;
    public static final int DISCOUNT_NAME = 2;
    public static final int DISCOUNT_DESCRIPTION = 3;
    public static final int DISCOUNT_AMOUNT = 4;
    public static final int DISCOUNT_DISC_BY = 5;
    public static final int DISCOUNT_AUTH_BY = 6;
    public static final int DISCOUNT_REMOTE_ID = 7;
    public static final int DISCOUNT_ELAPSED = 8;
    public static final int DISCOUNT_LOYALTY_POINTS_NEEDED = 9;

    public static final int DELETED_DISCOUNT_ID = 1;
    public static final int DELETED_DISCOUNT_REMOTE_ID = 2;

    /**
     * Change fields, 0 to 5. The tax entries sit at unrelated numbers in their own groups:
     * CHANGE_TAXES is 5, PREP_CHARGE_TAXES 2, SELECTION_TAXES 35 and SELECTION_ADDITION_TAXES 36.
     */
    public static final int CHANGE_ID = 0;
    public static final int CHANGE_TYPE = 1;
    public static final int CHANGE_CHARGE = 2;
    public static final int CHANGE_QUANTITY = 3;
    public static final int CHANGE_RECIPE_ID = 4;
    public static final int CHANGE_TAXES = 5;

    public static final int PREP_CHARGE_PREPARATION_ID = 0;
    public static final int PREP_CHARGE_CHARGE = 1;
    public static final int PREP_CHARGE_TAXES = 2;

    /**
     * Side entries, 0 to 2: the default count, the extra count, then SIDE_DATA.
     */
    public static final int SIDE_DEFAULT_COUNT = 0;
    public static final int SIDE_EXTRA_COUNT = 1;
    public static final int SIDE_DATA = 2;

    /**
     * Single-order return group, 0 to 11. The id, message and closed flag come first, so the store
     * and menu dates sit at 7 to 10, not at 2 to 5 as in RET_ORDERS. RET_CUSTOMER_ORDER_ puts the
     * same dates at 2 to 5, and RET_PAYMENT_ at 5 to 8.
     */
    public static final int RET_ORDER_ID = 0;
    public static final int RET_ORDER_MESSAGE = 1;
    public static final int RET_ORDER_CLOSED = 2;
    public static final int RET_ORDER_DATE_UPDATED = 3;
    public static final int RET_ORDER_DATE_UPDATED_MILLIS = 4;
    public static final int RET_SELECTIONS = 5;
    public static final int RET_CUSTOMER_ID = 6;
    public static final int RET_ORDER_STORE_DATE_UPDATED = 7;
    public static final int RET_ORDER_STORE_DATE_UPDATED_MILLIS = 8;
    public static final int RET_ORDER_MENU_DATE_UPDATED = 9;
    public static final int RET_ORDER_MENU_DATE_UPDATED_MILLIS = 10;
    public static final int RET_ORDER_DATA = 11;

    /**
     * Like the single-order group but without a closed flag or selections. That is why the data
     * entry lands at 6 here rather than 11.
     */
    public static final int RET_CUSTOMER_ORDER_ID = 0;
    public static final int RET_CUSTOMER_ORDER_MESSAGE = 1;
    public static final int RET_CUSTOMER_ORDER_STORE_DATE_UPDATED = 2;
    public static final int RET_CUSTOMER_ORDER_STORE_DATE_UPDATED_MILLIS = 3;
    public static final int RET_CUSTOMER_ORDER_MENU_DATE_UPDATED = 4;
    public static final int RET_CUSTOMER_ORDER_MENU_DATE_UPDATED_MILLIS = 5;
    public static final int RET_CUSTOMER_ORDER_DATA = 6;

    /**
     * Only two entries per returned selection: its id and its quantity.
     */
    public static final int RET_SELECTION_ID = 0;
    public static final int RET_SELECTION_QUANTITY = 1;

    /**
     * Payment fields, 0 to 46. PAYMENT_TERMINAL_ID (13) and PAYMENT_PAYMENT_TERMINAL_ID (42) are
     * distinct entries. Several order-level entries also appear here: the order id, store, dates,
     * remote id, latest elapsed, version and master flags at 18 to 21, 25, 28 to 30 and 32.
     */
    public static final int PAYMENT_ID = 0;
    public static final int PAYMENT_NAME = 1;
    public static final int PAYMENT_TYPE = 2;
    public static final int PAYMENT_VOID_BY = 3;
    public static final int PAYMENT_CREATED_BY = 4;
    public static final int PAYMENT_NUMBER = 5;
    public static final int PAYMENT_EXP_DATE = 6;
    public static final int PAYMENT_SUB_TOTAL = 7;
    public static final int PAYMENT_TIP = 8;
    public static final int PAYMENT_APPROVAL = 9;
    public static final int PAYMENT_PAYROLL_TIP = 10;
    public static final int PAYMENT_RESP_CODE = 11;
    public static final int PAYMENT_REF_NUMBER = 12;
    public static final int PAYMENT_TERMINAL_ID = 13;
    public static final int PAYMENT_CARD_TYPE = 14;
    public static final int PAYMENT_TRACK1 = 15;
    public static final int PAYMENT_TRACK2 = 16;
    public static final int PAYMENT_TRACK3 = 17;
    public static final int PAYMENT_ORDER_ID = 18;
    public static final int PAYMENT_STORE_ID = 19;
    public static final int PAYMENT_ORDER_DATE_UPDATED = 20;
    public static final int PAYMENT_ORDER_DATE_UPDATED_MILLIS = 21;
    public static final int PAYMENT_MANUAL = 22;
    public static final int PAYMENT_GRATUITY = 23;
    public static final int PAYMENT_REMOTE_ID = 24;
    public static final int PAYMENT_ORDER_REMOTE_ID = 25;
    public static final int PAYMENT_CHANGE = 26;
    public static final int PAYMENT_ELAPSED = 27;
    public static final int PAYMENT_ORDER_LATEST_ELAPSED = 28;
    public static final int PAYMENT_ORDER_VERSION = 29;
    public static final int PAYMENT_ORDER_MASTER = 30;
    public static final int PAYMENT_CASH_DRAWER_ID = 31;
    public static final int PAYMENT_ORDER_WAS_MASTER = 32;
    public static final int PAYMENT_HOST_DATA = 33;
    /**
     * Each foreign-currency entry pairs with a local one: sub-total 7 with 35, gratuity 23 with
     * 36, tip 8 with 37, and surcharge 45 with 46. Tendered at 38 has no local counterpart in this
     * group.
     */
    public static final int PAYMENT_FOREIGN_CURRENCY_CODE = 34;
    public static final int PAYMENT_FOREIGN_CURRENCY_SUB_TOTAL = 35;
    public static final int PAYMENT_FOREIGN_CURRENCY_GRATUITY = 36;
    public static final int PAYMENT_FOREIGN_CURRENCY_TIP = 37;
    public static final int PAYMENT_FOREIGN_CURRENCY_TENDERED = 38;
    public static final int PAYMENT_BALANCE = 39;
    public static final int PAYMENT_CAPTURED = 40;
    public static final int PAYMENT_MIME_TYPE = 41;
    public static final int PAYMENT_PAYMENT_TERMINAL_ID = 42;
    public static final int PAYMENT_CARD_ENTRY_MODE = 43;
    public static final int PAYMENT_JSON_DATA = 44;
    public static final int PAYMENT_SURCHARGE = 45;
    public static final int PAYMENT_FOREIGN_CURRENCY_SURCHARGE = 46;

    /**
     * Payment return group, 0 to 9. The processed flag comes before the message and id, unlike the
     * order return groups, which lead with the id.
     */
    public static final int RET_PAYMENT_PROCESSED = 0;
    public static final int RET_PAYMENT_MESSAGE = 1;
    public static final int RET_PAYMENT_ID = 2;
    public static final int RET_PAYMENT_ORDER_DATE_UPDATED = 3;
    public static final int RET_PAYMENT_ORDER_DATE_UPDATED_MILLIS = 4;
    public static final int RET_PAYMENT_STORE_DATE_UPDATED = 5;
    public static final int RET_PAYMENT_STORE_DATE_UPDATED_MILLIS = 6;
    public static final int RET_PAYMENT_MENU_DATE_UPDATED = 7;
    public static final int RET_PAYMENT_MENU_DATE_UPDATED_MILLIS = 8;
    public static final int RET_PAYMENT_ORDER_DATA = 9;

    /**
     * Tax fields, 0 to 5.
     */
    public static final int TAX_NAME = 0;
    public static final int TAX_TYPE = 1;
    public static final int TAX_PERCENTAGE = 2;
    public static final int TAX_ROUNDING_METHOD = 3;
    public static final int TAX_BEFORE_LOYALTY = 4;
    public static final int TAX_TAX_GRATUITY = 5;

    /**
     * Customer fields, 0 to 35. CUSTOMER_NAME is separate from the first, middle and last name
     * entries. CUSTOMER_SUBSCRIBE and CUSTOMER_UNSUBSCRIBE are two distinct entries, not one flag.
     */
    public static final int CUSTOMER_ID = 0;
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

    /**
     * Activity-log fields, 0 to 11. Eight of the entries match OrderActivityLog's fields. It also
     * has name, description, remote id and creation date, but no store or order entry. The order
     * differs from OrderActivityLog.write: for example, name (6) falls between the quantities and
     * the old price.
     */
    public static final int ORDER_ACTIVITY_LOG_TERMINAL_ID = 0;
    public static final int ORDER_ACTIVITY_LOG_USER_ID = 1;
    public static final int ORDER_ACTIVITY_LOG_FORCED_BY_ID = 2;
    public static final int ORDER_ACTIVITY_LOG_ACTION = 3;
    public static final int ORDER_ACTIVITY_LOG_OLD_QUANTITY = 4;
    public static final int ORDER_ACTIVITY_LOG_NEW_QUANTITY = 5;
    public static final int ORDER_ACTIVITY_LOG_NAME = 6;
    public static final int ORDER_ACTIVITY_LOG_OLD_PRICE = 7;
    public static final int ORDER_ACTIVITY_LOG_DESCRIPTION = 8;
    public static final int ORDER_ACTIVITY_LOG_NEW_PRICE = 9;
    public static final int ORDER_ACTIVITY_LOG_REMOTE_ID = 10;
    public static final int ORDER_ACTIVITY_LOG_DATE_CREATED = 11;

    /**
     * Rule fields, 0 to 2. Each item under RULE_PARAMS is read with the PARAM_ group below, key at
     * 0 and value at 1.
     */
    public static final int RULE_NAME = 0;
    public static final int RULE_TYPE = 1;
    public static final int RULE_PARAMS = 2;

    public static final int PARAM_KEY = 0;
    public static final int PARAM_VALUE = 1;

    /**
     * These have no public modifier, but interface fields are implicitly public, static and final,
     * so they are as visible as every other constant here. They share their wording with
     * SELECTION_ACTION and DISCOUNT_ACTION, both at position 0.
     */
    static final int ACTION_ADD = 0;
    static final int ACTION_UPDATE = 1;
    static final int ACTION_DELETE = 2;

    /**
     * Implicitly public and abstract, so each implementor must supply it. What it returns for an
     * id of -1, which OrderActivityLog uses as the default userId and forcedById, depends on the
     * implementation.
     */
    User getUser(Store store, long userId);

}
