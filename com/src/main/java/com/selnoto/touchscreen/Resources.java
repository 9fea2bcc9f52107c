/*
 * Declares the keys that touchscreen code hands to a string dictionary to get display text in the
 * chosen language. Each constant is a String literal, and its value, which mostly spells the same
 * as the constant's name, is the key. The interface extends com.selnoto.Resources, so any type
 * that implements this one, or names a field through it, also reaches the keys declared there. The
 * superinterface is written with its package because inside this file the simple name Resources
 * means this interface, and an interface that extends itself does not compile. No lookup,
 * formatting or mutable state lives here, and no call order applies.
 */
package com.selnoto.touchscreen;

/**
 * Key-Value dictionary of string resources to support internationalization.
 *
 */
public interface Resources extends com.selnoto.Resources {
    
    /**
     * Every field in an interface is implicitly public, static and final, so the modifiers written
     * on each line change nothing. The string value, not the constant's name, is the key that gets
     * looked up. Renaming a constant leaves lookups unchanged as long as its value stays the same.
     * Two constants with the same value point to the same entry.
     */
    public final static String ORDER_SYNCH_DOT              = "ORDER_SYNCH_DOT";
    /**
     * FILLED_CIRCLE contains CIRCLE in both its name and its value, yet the two are unrelated
     * strings. Nothing in this interface builds one key from another, so each one needs its own
     * dictionary entry. Changing the text of one entry leaves the other as it was.
     */
    public final static String FILLED_CIRCLE                = "FILLED_CIRCLE";
    public final static String CIRCLE                       = "CIRCLE";
    
    /**
     * These are compile-time String constants, so Java copies their values into every class that
     * uses them. After changing a value, recompile the code that uses it, or that code will keep
     * looking up the old key.
     */
    public final static String ORIGINAL 					= "ORIGINAL";
    /**
     * CUSTOMER_COPY and MERCHANT_COPY are separate from RECEIPT_CUSTOMER_COPY and
     * RECEIPT_MERCHANT_COPY further down. Editing the text behind one pair does not touch the
     * other pair, so check which constant the calling code names before changing any wording.
     */
    public final static String CUSTOMER_COPY 				= "CUSTOMER_COPY";
    public final static String MERCHANT_COPY 				= "MERCHANT_COPY";
    /**
     * BOTH is a one-word value, like ALL, NONE, OK and IN. Short values are easy to reuse by
     * accident, so before adding a constant, search the existing values, not only the names.
     */
    public final static String BOTH 						= "BOTH";
    /**
     * A field declared here hides any field of the same name in com.selnoto.Resources for code that
     * names it through this interface. A class that implements this interface alongside another
     * one declaring the same field name must qualify the name, or it will not compile.
     */
    public final static String OK                       	= "OK";
    /**
     * CANCEL, CANCEL_ORDER, CANCEL_ORDER_CHANGES and CANCEL_SPLIT are four distinct strings. A
     * shared prefix means nothing to Java string equality, so each key is translated and changed
     * on its own.
     */
    public final static String CANCEL                       = "CANCEL";
    public final static String UNADJUSTED_ONLY				= "UNADJUSTED_ONLY";
    public final static String ALL							= "ALL";
    public final static String ALL_UNADJUSTED_TIPS			= "ALL_UNADJUSTED_TIPS";
    /**
     * The BY_ constants are compile-time constants, so code may use them directly as case labels
     * in a switch on a String. Java rejects a switch with two labels of equal value. Giving two of
     * these the same value would therefore stop any such switch from compiling.
     */
    public final static String BY_USER						= "BY_USER";
    public final static String BY_TERMINAL					= "BY_TERMINAL";
    public final static String BY_ORDER						= "BY_ORDER";
    public final static String BY_PAYMENT					= "BY_PAYMENT";
    public final static String BY_PAYMENT_REF_NUM			= "BY_PAYMENT_REF_NUM";
    public final static String BY_APPROVAL					= "BY_APPROVAL";
    public final static String BY_REF_NUM					= "BY_REF_NUM";
    /**
     * BY_BAR_CODE is separate from BAR_CODE, BAR_CODES and ENTER_BAR_CODE further down. Java
     * string equality is case-sensitive, so a value that differs from another only in letter case
     * is a different key.
     */
    public final static String BY_BAR_CODE					= "BY_BAR_CODE";
    
    // Search Titles.
    public final static String GO                           = "GO";

    // Adjust Screen
    public final static String REPORT                       = "REPORT";
    /**
     * The heading above names the Adjust Screen, and a later section has the same heading.
     * Headings are plain comments, so the two groups can be merged or reordered without changing
     * any value. Field order has no effect here because every initializer is a literal that
     * depends on no other field.
     */
    public final static String DETAILED_REPORT              = "DETAILED_REPORT";
    /**
     * TIP_ADJUST_INFO and TIP_ADJUST_ERROR in the second Adjust Screen group share a prefix but
     * nothing else. No code in this interface relates them, and each one resolves on its own.
     */
    public final static String TIP_ADJUST_INFO              = "TIP_ADJUST_INFO";
    
    // Payment Screen
    public final static String ENTER_ORDER					= "ENTER_ORDER";
    /**
     * ENTER is a bare key, while many others begin with ENTER_. Those are independent entries.
     * Renaming this constant would not affect them, as long as its value stays ENTER.
     */
    public final static String ENTER 						= "ENTER";
    /**
     * VOID, NEW and BREAK match Java keywords only if letter case is ignored. Java identifiers are
     * case-sensitive, so these upper-case names compile as ordinary fields.
     */
    public final static String VOID 						= "VOID";
    /**
     * VOID and VOIDED differ only by a suffix. Each is a separate literal, so code that names one
     * reads a different entry from code that names the other.
     */
    public final static String VOIDED 						= "VOIDED";
    public final static String PRINT 						= "PRINT";
    /**
     * PRINT, PRINT_PAYMENT, PRINT_ALL and the later PRINT_PAYMENT_CONFIRM are kept apart as keys.
     * The dictionary may word them differently, and nothing in this file ties one to another.
     */
    public final static String PRINT_PAYMENT 				= "PRINT_PAYMENT";
    public final static String REORDER 						= "REORDER";
    public final static String NEW 							= "NEW";
    public final static String UPDATE 						= "UPDATE";
    public final static String SKIP 						= "SKIP";
    /**
     * Suffixes such as DETAILS, INFO and DETAILS_INFO are only part of the string. They select no
     * behaviour in this interface, which declares no methods of its own.
     */
    public final static String ORDER_DETAILS                = "ORDER_DETAILS";
    public final static String PAYMENT_DETAILS_INFO         = "PAYMENT_DETAILS_INFO";
    public final static String ACTION                       = "ACTION";
    public final static String PAYMENT                      = "PAYMENT";
    public final static String ENTER_GRATUITY               = "ENTER_GRATUITY";
    public final static String ENTER_TIP                	= "ENTER_TIP";
    /**
     * VOID_PAYMENT_CONFIRM and VOID_PAYMENT are paired by name only. Removing a constant breaks
     * compilation only for source files that name it. Classes compiled earlier still hold the
     * copied literal and do not refer to the field at run time.
     */
    public final static String VOID_PAYMENT_CONFIRM         = "VOID_PAYMENT_CONFIRM";
    public final static String VOID_PAYMENT                 = "VOID_PAYMENT";
    public final static String RECEIPT_TYPE_CONFIRM         = "RECEIPT_TYPE_CONFIRM";
    public final static String PRINT_RECEIPT_CONFIRM        = "PRINT_RECEIPT_CONFIRM";
    public final static String PRINT_RECEIPT                = "PRINT_RECEIPT";
    
    // Enter Payment Screen
    public final static String PROCESS 						= "PROCESS";
    /**
     * FORCE appears alone here and as a suffix in CLOCK_IN_FORCE and CLOCK_OUT_FORCE. The three
     * values are independent keys.
     */
    public final static String FORCE						= "FORCE";
    public final static String PAYMENT_INFO                 = "PAYMENT_INFO";
    public final static String PAYMENT_TYPE                 = "PAYMENT_TYPE";
    public final static String SECURITY_CODE                = "SECURITY_CODE";
    public final static String TAXABLE                 		= "TAXABLE";
    /**
     * The irregular spacing on these lines is whitespace between tokens. It has no effect on the
     * fields that are declared.
     */
    public final static String SWIPE_CARD                = "SWIPE_CARD";
    public final static String SWIPE_AGAIN                = "SWIPE_AGAIN";
    public final static String CARD_READER                = "CARD_READER";
    
    // Void Payment Screen
    public final static String PRINT_REPORT_ERROR 			= "PRINT_REPORT_ERROR";
    /**
     * The heading above places these under the Void Payment Screen, but a heading is only a
     * comment. Each constant can be used by every class that can see this interface.
     */
    public final static String GET_CLOSE_REPORT_ERROR 		= "GET_CLOSE_REPORT_ERROR";
    public final static String SETTLE_ERROR 				= "SETTLE_ERROR";
    public final static String SETTLEMENT 					= "SETTLEMENT";
    
    // Close Order
    public final static String DUPLICATE_ORDER_NAME_CONFIRM = "DUPLICATE_ORDER_NAME_CONFIRM";
    /**
     * CLOSE_ORDER_CONFIRM, CLOSE_ORDER and CLOSE_ORDER_ERROR each name their own entry. If the
     * dictionary has no entry for one of these values, the result depends on the lookup code, not
     * on this interface.
     */
    public final static String CLOSE_ORDER_CONFIRM 			= "CLOSE_ORDER_CONFIRM";
    public final static String CLOSE_ORDER 					= "CLOSE_ORDER";
    public final static String CLOSE_ORDER_ERROR 			= "CLOSE_ORDER_ERROR";
    public final static String PRINT_RECEIPT_ERROR 			= "PRINT_RECEIPT_ERROR";
    /**
     * PRINT_RECEIPT_ORDER_MODIFIED is one of several keys that contain ORDER_MODIFIED, along with
     * PAY_ORDER_MODIFIED, MERGE_ORDER_MODIFIED and the ORDER_MODIFIED group further down. All of
     * them are distinct values.
     */
    public final static String PRINT_RECEIPT_ORDER_MODIFIED = "PRINT_RECEIPT_ORDER_MODIFIED";
    
    // Cancel Order
    public final static String CANCEL_ORDER_CONFIRM 		= "CANCEL_ORDER_CONFIRM";
    public final static String CANCEL_ORDER 				= "CANCEL_ORDER";
    public final static String CANCEL_ORDER_CHANGES_CONFIRM = "CANCEL_ORDER_CHANGES_CONFIRM";
    public final static String CANCEL_ORDER_CHANGES 		= "CANCEL_ORDER_CHANGES";
    
    // Login Screen
    public final static String LOGIN 						= "LOGIN";
    /**
     * CLOCK_IN, CLOCK_IN_FORCE and CLOCK_IN_RPC_ERROR, together with their CLOCK_OUT counterparts,
     * make six values. Adding a key for one side does not create the matching key for the other.
     */
    public final static String CLOCK_IN 					= "CLOCK_IN";
    public final static String CLOCK_IN_FORCE				= "CLOCK_IN_FORCE";
    public final static String CLOCK_OUT 					= "CLOCK_OUT";
    public final static String CLOCK_OUT_FORCE				= "CLOCK_OUT_FORCE";
    public final static String CLOCK_IN_RPC_ERROR 			= "CLOCK_IN_RPC_ERROR";
    public final static String CLOCK_OUT_RPC_ERROR 			= "CLOCK_OUT_RPC_ERROR";
    /**
     * BREAK_START and BREAK_END sit beside BREAK_START_CONFIRM and BREAK_END_CONFIRM as four
     * separate keys. Using the _CONFIRM variant where the plain one is meant reads different text,
     * and the compiler cannot tell the two apart.
     */
    public final static String BREAK 						= "BREAK";
    public final static String BREAK_START_CONFIRM 			= "BREAK_START_CONFIRM";
    public final static String BREAK_END_CONFIRM 			= "BREAK_END_CONFIRM";
    public final static String BREAK_START 					= "BREAK_START";
    public final static String BREAK_END 					= "BREAK_END";
    /**
     * AUTHENTICATE, MANAGER_AUTH, ENTER_USERNAME and ENTER_PASSWORD hold key text only. This
     * interface checks no credentials and stores none.
     */
    public final static String AUTHENTICATE 				= "AUTHENTICATE";
    public final static String ENTER_USERNAME 				= "ENTER_USERNAME";
    public final static String ENTER_PASSWORD 				= "ENTER_PASSWORD";
    public final static String MANAGER_AUTH 				= "MANAGER_AUTH";
    /**
     * Every field here is final and starts from a non-null literal, so none of these keys is ever
     * null. Callers need no null check on a key taken from this interface.
     */
    public final static String UNAUTHORIZED                 = "UNAUTHORIZED";
    public final static String USER_INFO                    = "USER_INFO";

    // Store Order Errors
    public final static String STORE_ORDER_ERROR			= "STORE_ORDER_ERROR";
    /**
     * ERROR is a one-word name. If another type with a static ERROR is also imported on demand
     * with a static import, an unqualified use of ERROR becomes ambiguous. The compiler reports
     * that only where the name is used, and Resources.ERROR settles it.
     */
    public final static String ERROR						= "ERROR";
    public final static String AMOUNT_GREATER_THAN_ZERO		= "AMOUNT_GREATER_THAN_ZERO";
    /**
     * DUPLICATE, DUPLICATE_ORDER_NAME_CONFIRM and DUP_CUSTOMER_FOUND differ in spelling and are
     * matched only as whole strings. Searching for one word form will not find the others.
     */
    public final static String DUPLICATE					= "DUPLICATE";
    // Common
    public final static String PREPARATION					= "PREPARATION";
    
    // Item Info
    public final static String MODIFY						= "MODIFY";
    /**
     * SIDES is separate from SIDE_ITEM_INFO, SIDE_SELECTION_INFO and SIDE_ITEMS_INCLUDED. Singular
     * and plural spellings are different strings.
     */
    public final static String SIDES						= "SIDES";
    public final static String ADDITIONAL_INGREDIENTS		= "ADDITIONAL_INGREDIENTS";
    
    // Split Pane
    public final static String COMPLIMENTARY				= "COMPLIMENTARY";
    public final static String DISCOUNT						= "DISCOUNT";
    /**
     * COMPLIMENTARY_BTN and DISCOUNT_BTN are keys apart from COMPLIMENTARY and DISCOUNT just
     * above. The dictionary can word each pair differently, and changing one pair's text leaves
     * the other pair as it was.
     */
    public final static String COMPLIMENTARY_BTN 			= "COMPLIMENTARY_BTN";
    public final static String DISCOUNT_BTN 				= "DISCOUNT_BTN";
    /**
     * TAX_EXEMPTION and TAX_EXEMPTION_INFO further down are distinct. The second is not produced
     * by adding a suffix to the first anywhere in this code.
     */
    public final static String TAX_EXEMPTION				= "TAX_EXEMPTION";
    public final static String NONE							= "NONE";
    /**
     * DELETE, REMOVE and REMOVED are three unrelated values. Pick the one the calling code uses
     * when changing the wording.
     */
    public final static String DELETE 						= "DELETE";
    
    // Order Screen
    public final static String ORDER_CLOSED 				= "ORDER_CLOSED";
    public final static String ORDER_CANCELLED 				= "ORDER_CANCELLED";
    public final static String MESSAGE 						= "MESSAGE";
    public final static String ORDER_RETRIEVAL_ERROR 		= "ORDER_RETRIEVAL_ERROR";
    /**
     * NEW_ORDER, MAIN_MENU_NEW_ORDER, ORDER_MENU_NEW_ORDER, BILL_PAYMENT_NEW_ORDER and
     * NEW_FLOATING_ORDER are five separate keys. Rewording one of them changes only the callers
     * that name that constant.
     */
    public final static String NEW_ORDER 					= "NEW_ORDER";
    public final static String VOID_ERROR 					= "VOID_ERROR";
    
    // Processing Action Screen
    public final static String CREDIT_URL_MISSING 			= "CREDIT_URL_MISSING";
    /**
     * The URL_MISSING keys name messages only. No address or endpoint is stored in this interface.
     */
    public final static String GIFT_URL_MISSING 			= "GIFT_URL_MISSING";
    public final static String ROOM_CHARGE_URL_MISSING 		= "ROOM_CHARGE_URL_MISSING";
    public final static String BILL_URL_MISSING 			= "BILL_URL_MISSING";
    public final static String BILL_FAILED 					= "BILL_FAILED";
    public final static String DEPOSIT_FAILED 				= "DEPOSIT_FAILED";
    /**
     * DEPOSIT_FAILED_VOID_FAILED is its own value, not a combination of DEPOSIT_FAILED and
     * VOID_ERROR. A caller that wants both texts has to look up each key itself.
     */
    public final static String DEPOSIT_FAILED_VOID_FAILED 	= "DEPOSIT_FAILED_VOID_FAILED";
    
    // Cash Drawer
    public final static String OPEN_DRAWER_ERROR 			= "OPEN_DRAWER_ERROR";
    /**
     * SAFE and SAFES further down differ by one letter and are two dictionary entries. The same
     * holds for CASH_DRAWER and CASH_DRAWERS.
     */
    public final static String SAFE 						= "SAFE";
    public final static String CASH_DRAWER 					= "CASH_DRAWER";

    // Adjust Screen
    public final static String ADJUST_ERROR 				= "ADJUST_ERROR";
    public final static String TIP_ADJUST_ERROR 			= "TIP_ADJUST_ERROR";
    
    // Tip Out Screen
    public final static String TIPS 						= "TIPS";
    /**
     * CASH_GRATUITY, CASH_TIPS, TOTAL_CASH_TIPS, NON_CASH_TIPS and NON_CASH_GRATUITY are labels.
     * No amount, total or split is computed in this interface.
     */
    public final static String CASH_GRATUITY 				= "CASH_GRATUITY";
    public final static String CASH_TIPS 					= "CASH_TIPS";
    public final static String TOTAL_CASH_TIPS 				= "TOTAL_CASH_TIPS";
    public final static String NON_CASH_TIPS  				= "NON_CASH_TIPS";
    public final static String NON_CASH_GRATUITY 			= "NON_CASH_GRATUITY";
    public final static String TIP_OUT 						= "TIP_OUT";
    public final static String NO_UNADJUSTED_TIPS_FOUND 	= "NO_UNADJUSTED_TIPS_FOUND";
    public final static String TIP_ADJUST_FINISHED			= "TIP_ADJUST_FINISHED";
    
    // Associate User
    public final static String USER_ASSOCIATED 				= "USER_ASSOCIATED";
    public final static String ASSOCIATE_USER 				= "ASSOCIATE_USER";
    public final static String CARD_ALREADY_ASSOCIATED 		= "CARD_ALREADY_ASSOCIATED";
    /**
     * The missing space before the equals sign on this line changes nothing, because Java ignores
     * whitespace between tokens.
     */
    public final static String FINGERPRINT_ALREADY_ASSOCIATED= "FINGERPRINT_ALREADY_ASSOCIATED";
    public final static String ASSOCIATE_USER_ERROR 		= "ASSOCIATE_USER_ERROR";    
    
    // RPC Errors
    public final static String NO_INTERNET_CONN 			= "NO_INTERNET_CONN";
    /**
     * SERVER_COMM_ERROR and SERVER_UNAVAILABLE are text keys only. Which one a caller shows for a
     * given failure is decided outside this file.
     */
    public final static String SERVER_COMM_ERROR 			= "SERVER_COMM_ERROR";
    public final static String SERVER_UNAVAILABLE 			= "SERVER_UNAVAILABLE";
    
    // Validation Errors
    public final static String ENTER_CC_NUMBER 				= "ENTER_CC_NUMBER";
    /**
     * These validation keys carry no validation rules. Checks on card numbers, dates or amounts
     * are done by whatever code picks one of these keys.
     */
    public final static String INVALID_CC_NUMBER 			= "INVALID_CC_NUMBER";
    public final static String ENTER_EXP_DATE 				= "ENTER_EXP_DATE";
    public final static String INVALID_EXP_DATE 			= "INVALID_EXP_DATE";
    public final static String CC_EXPIRED 					= "CC_EXPIRED";
    public final static String ENTER_NUMBER 				= "ENTER_NUMBER";
    public final static String INVALID_NUMBER 				= "INVALID_NUMBER";
    public final static String ENTER_ONE_AMOUNT 			= "ENTER_ONE_AMOUNT";
  
    // Payment Errors
    public final static String PROCESSING_PAYMENT 										= "PROCESSING_PAYMENT";
    /**
     * The PROCESSING_PAYMENT keys with and without surcharge and gratuity are four separate
     * values. Choosing among them is left to the caller, because nothing here combines them.
     */
    public final static String PROCESSING_PAYMENT_WITH_GRATUITY 						= "PROCESSING_PAYMENT_WITH_GRATUITY";
    public final static String PROCESSING_PAYMENT_WITH_SURCHARGE 						= "PROCESSING_PAYMENT_WITH_SURCHARGE";
    public final static String PROCESSING_PAYMENT_WITH_SURCHARGE_AND_GRATUITY 			= "PROCESSING_PAYMENT_WITH_SURCHARGE_AND_GRATUITY";
    public final static String PROCESSING_CLOSE_PAYMENT_TERMINAL 						= "PROCESSING_CLOSE_PAYMENT_TERMINAL";
    public final static String PROCESSING_ACTIVATE 										= "PROCESSING_ACTIVATE";
    public final static String PROCESSING_ADD_BALANCE 									= "PROCESSING_ADD_BALANCE";
    public final static String PROCESSING_CHECK_BALANCE 								= "PROCESSING_CHECK_BALANCE";
    public final static String CASH_BACK_CONFIRM 										= "CASH_BACK_CONFIRM";
    public final static String CASH_BACK_GRATUITY_CONFIRM 								= "CASH_BACK_GRATUITY_CONFIRM";
    public final static String REFUND_CASH_BACK_CONFIRM 								= "REFUND_CASH_BACK_CONFIRM";
    public final static String REFUND_UNSUPPORTED_BY_EMV 								= "REFUND_UNSUPPORTED_BY_EMV";
    /**
     * AMOUNT_GREAT_THAN_DUE and AMOUNT_GREAT_THAN_DUE_BEFORE_TAX are spelled as written in both
     * name and value. A dictionary entry must match that exact spelling to be found.
     */
    public final static String AMOUNT_GREAT_THAN_DUE 									= "AMOUNT_GREAT_THAN_DUE";
    public final static String AMOUNT_GREAT_THAN_DUE_BEFORE_TAX 						= "AMOUNT_GREAT_THAN_DUE_BEFORE_TAX";
    public final static String AMOUNT_TENDERED_LESS_THAN_TOTAL 							= "AMOUNT_TENDERED_LESS_THAN_TOTAL";
    public final static String INVALID_AMOUNT 											= "INVALID_AMOUNT";
    public final static String INVALID_GRATUITY_AMOUNT 									= "INVALID_GRATUITY_AMOUNT";
    public final static String INVALID_TIP_AMOUNT 										= "INVALID_TIP_AMOUNT";
    public final static String INVALID_TENDERED_AMOUNT 									= "INVALID_TENDERED_AMOUNT";
    public final static String PHONE_APPROVAL 											= "PHONE_APPROVAL";
    public final static String PAYMENT_ERROR 											= "PAYMENT_ERROR";
    /**
     * PAYMENT_ERROR_MULTIPLE_FOLIOS is a separate key from PAYMENT_ERROR and PICK_FOLIO further
     * down. Sharing a word gives no link between them.
     */
    public final static String PAYMENT_ERROR_MULTIPLE_FOLIOS 							= "PAYMENT_ERROR_MULTIPLE_FOLIOS";
    public final static String ORDER_PAID_CONFIRM 										= "ORDER_PAID_CONFIRM";

    // Settings
    public final static String PRINTER 													= "PRINTER";
    /**
     * USER and USERS further down are different values. The same singular and plural split applies
     * to ORDER and ORDERS, and to TABLE and TABLES.
     */
    public final static String USER 													= "USER";
    public final static String WRONG_USER_CARD 											= "WRONG_USER_CARD";
    public final static String WRONG_USERNAME_PASSWORD 									= "WRONG_USERNAME_PASSWORD";
    /**
     * USE_BIOTMETRICS keeps the same spelling in its name and its value. Correcting only the name
     * keeps lookups working, while correcting the value needs a matching dictionary entry.
     */
    public final static String USE_BIOTMETRICS 											= "USE_BIOTMETRICS";
    public final static String APPROVAL_CODE 											= "APPROVAL_CODE";
    public final static String ENTER_APPROVAL_CODE 										= "ENTER_APPROVAL_CODE";
    /**
     * ENTER_REF_NUM, REF_NUM, BY_REF_NUM, BY_PAYMENT_REF_NUM and REF_HASHTAG are five distinct
     * values, each matched whole.
     */
    public final static String ENTER_REF_NUM 											= "ENTER_REF_NUM";
    public final static String CHANGE_INGREDIENT_INFO 									= "CHANGE_INGREDIENT_INFO";
    public final static String COMP_INFO	 											= "COMP_INFO";
    public final static String CHARITY_INFO	 											= "CHARITY_INFO";
    public final static String DISCOUNT_INFO	 										= "DISCOUNT_INFO";

    /**
     * The font keys name settings but hold no sizes. Every constant here is a String, so any size
     * value is stored and read elsewhere under the key's text.
     */
    public final static String FONT 													= "FONT";
    public final static String NUMPAD_FONT_SIZE 										= "NUMPAD_FONT_SIZE";
    public final static String KEYBOARD_FONT_SIZE 										= "KEYBOARD_FONT_SIZE";
    public final static String FONT_SIZE 												= "FONT_SIZE";
    public final static String SYSTEM_BUTTON_FONT_SIZE 									= "SYSTEM_BUTTON_FONT_SIZE";
    public final static String ORDER_DETAIL_FONT_SIZE 									= "ORDER_DETAIL_FONT_SIZE";
    public final static String PAYMENT_DETAIL_FONT_SIZE 								= "PAYMENT_DETAIL_FONT_SIZE";
    public final static String TOTALS_FONT_SIZE 										= "TOTALS_FONT_SIZE";
    public final static String CONTROL_INFO_FONT_SIZE 									= "CONTROL_INFO_FONT_SIZE";
    public final static String MESSAGE_FONT_SIZE 										= "MESSAGE_FONT_SIZE";
    public final static String ENTER_FONT_SIZE 											= "ENTER_FONT_SIZE";
    public final static String ENTER_NUMPAD_FONT_SIZE 									= "ENTER_NUMPAD_FONT_SIZE";
    public final static String ENTER_KEYBOARD_FONT_SIZE 								= "ENTER_KEYBOARD_FONT_SIZE";
    
    public final static String GENERAL 													= "GENERAL";
    /**
     * SESSION_TIMEOUT and CLOCK_IN_OUT_TIMEOUT are key strings, not durations. Nothing in this
     * interface fixes a unit or a range for the values they label.
     */
    public final static String SESSION_TIMEOUT 											= "SESSION_TIMEOUT";
    public final static String ENTER_SESSION_TIMEOUT 									= "ENTER_SESSION_TIMEOUT";
    public final static String CLOCK_IN_OUT_TIMEOUT 									= "CLOCK_IN_OUT_TIMEOUT";
    public final static String ENTER_CLOCK_IN_OUT_TIMEOUT 								= "ENTER_CLOCK_IN_OUT_TIMEOUT";
    public final static String MIN_BUTTON_HEIGHT 										= "MIN_BUTTON_HEIGHT";
    public final static String ENTER_MIN_BUTTON_HEIGHT 									= "ENTER_MIN_BUTTON_HEIGHT";
    /**
     * SPLIT_PANE_POS and PAYMENT_DETAIL_SPLIT_PANE_POS are separate keys. A position stored under
     * one is not read under the other by anything in this file.
     */
    public final static String SPLIT_PANE_POS 											= "SPLIT_PANE_POS";
    public final static String ENTER_SPLIT_PANE_POS 									= "ENTER_SPLIT_PANE_POS";
    public final static String PAYMENT_DETAIL_SPLIT_PANE_POS 							= "PAYMENT_DETAIL_SPLIT_PANE_POS";

    // Network Connector
    public final static String HOST 													= "HOST";
    public final static String HOST_URL 												= "HOST_URL";
    public final static String STORE_ID 												= "STORE_ID";
    public final static String TERMINAL_ID 												= "TERMINAL_ID";
    /**
     * STORE_PASSWORD holds only its own name as key text. No password or secret is kept in this
     * interface.
     */
    public final static String STORE_PASSWORD 											= "STORE_PASSWORD";
    public final static String ENTER_URL 												= "ENTER_URL";
    public final static String ENTER_STORE_ID 											= "ENTER_STORE_ID";
    public final static String ENTER_TERMINAL_ID 										= "ENTER_TERMINAL_ID";
    public final static String ENTER_STORE_PASSWORD 									= "ENTER_STORE_PASSWORD";

    // Ingredient Info
    public final static String INGREDIENT_INFO 											= "INGREDIENT_INFO";
    
    // New Order Screen
    public final static String MENU_INFO 												= "MENU_INFO";
    public final static String ITEM_INFO 												= "ITEM_INFO";
    public final static String ORDER_ID 												= "ORDER_ID";
    public final static String ORDER_CREATED 											= "ORDER_CREATED";
    public final static String ORDER_ELAPSED 											= "ORDER_ELAPSED";
    public final static String ORDER_NAME 												= "ORDER_NAME";
    /**
     * TABLE, BAR and TOGO are single words that collide easily with future additions. Any new
     * constant whose value matches one of them reads the same entry.
     */
    public final static String TABLE 													= "TABLE";
    public final static String BAR 														= "BAR";
    public final static String TOGO 													= "TOGO";
    public final static String CREATE_ORDER 											= "CREATE_ORDER";
    public final static String ENTER_SEATS 												= "ENTER_SEATS";
    public final static String ENTER_ORDER_NAME 										= "ENTER_ORDER_NAME";
    
    // Order Selection Screen
    public final static String ORDER_INFO 												= "ORDER_INFO";
    public final static String NO_ORDERS_AVAILABLE 										= "NO_ORDERS_AVAILABLE";
    /**
     * YES and NO are plain values. Nothing here maps them to booleans or to dialog results.
     */
    public final static String YES 														= "YES";
    public final static String NO 														= "NO";
    
    // Ingredient Frame
    public final static String MAIN_SELECTION_INFO 										= "MAIN_SELECTION_INFO";
    public final static String GIFT_CARD_SELECTION_INFO 								= "GIFT_CARD_SELECTION_INFO";
    public final static String SIDE_SELECTION_INFO 										= "SIDE_SELECTION_INFO";
    public final static String ORDER_DISCOUNT_INFO 										= "ORDER_DISCOUNT_INFO";
    
    // Recipe Group Frame
    public final static String RECIPE_GROUP_INFO 										= "RECIPE_GROUP_INFO";
    
    // Main Menu
    public final static String CLOSE_CONFIRM											= "CLOSE_CONFIRM";
    /**
     * CLOSE and CLOSED further down are independent, as are CLOSE_ALL and
     * CLOSE_ALL_PAYMENT_TERMINALS_CONFIRM. A prefix match gives no link between them.
     */
    public final static String CLOSE													= "CLOSE";
    public final static String CLOSE_PAYMENT_TERMINAL_CONFIRM							= "CLOSE_PAYMENT_TERMINAL_CONFIRM";
    public final static String CLOSE_ALL												= "CLOSE_ALL";
    public final static String CLOSE_ALL_PAYMENT_TERMINALS_CONFIRM						= "CLOSE_ALL_PAYMENT_TERMINALS_CONFIRM";
    public final static String VIEW_BATCH												= "VIEW_BATCH";
    public final static String UNADJUSTED_TIPS_CONFIRM 									= "UNADJUSTED_TIPS_CONFIRM";
    public final static String OPEN_ORDERS_CONFIRM 										= "OPEN_ORDERS_CONFIRM";
    /**
     * The letters X and Y in names such as OPEN_ORDERS_FOR_USER_X_CONFIRM are just part of the
     * identifier and its value. These constants carry no arguments, and anything inserted into the
     * text comes from the code that reads the key.
     */
    public final static String OPEN_ORDERS_FOR_USER_X_CONFIRM 							= "OPEN_ORDERS_FOR_USER_X_CONFIRM";
    public final static String OPEN_ORDERS_EXIST_CONFIRM 								= "OPEN_ORDERS_EXIST_CONFIRM";
    public final static String OPEN_ORDERS_FOR_USER_X_EXIST_CONFIRM 					= "OPEN_ORDERS_FOR_USER_X_EXIST_CONFIRM";
    
    // Portion Info
    public final static String ENTER_AMOUNT 											= "ENTER_AMOUNT";
    public final static String PORTION_INFO 											= "PORTION_INFO";
    
    // Item Price Info
    public final static String ENTER_PRICE 												= "ENTER_PRICE";
    public final static String SET_PRICE 												= "SET_PRICE";
    /**
     * SET_PRICE, MODIFY_PRICE, ENTER_PRICE and INCREASE_PRICE further down are separate keys. None
     * of them holds or limits a price.
     */
    public final static String MODIFY_PRICE 											= "MODIFY_PRICE";
    
    // Preparation Group Info
    public final static String PREPARATION_GROUP_INFO 									= "PREPARATION_GROUP_INFO";
    public final static String PREPARATION_INFO 										= "PREPARATION_INFO";
    
    // Save
    public final static String SAVE 													= "SAVE";
    /**
     * SAVE and REMOVE are among the shortest values. Because every value must be unique to keep
     * its own entry, check the whole file for the same literal before adding a constant.
     */
    public final static String REMOVE 													= "REMOVE";
    
    // Profile
    public final static String PROFILE 													= "PROFILE";
    public final static String ENTER_PROFILE_NAME 										= "ENTER_PROFILE_NAME";
    /**
     * DELETE_LAST_PROFILE_ERROR names a message only. Whether deleting the last profile is blocked
     * is decided in code that is not part of this interface.
     */
    public final static String DELETE_LAST_PROFILE_ERROR 								= "DELETE_LAST_PROFILE_ERROR";
    public final static String TEL 														= "TEL";
    public final static String FAX 														= "FAX";
    // More
    public final static String SERVER 													= "SERVER";
    public final static String CUSTOMER 												= "CUSTOMER";
    public final static String GROUP 													= "GROUP";
    public final static String ORDER 													= "ORDER";
    
    /**
     * AMOUNT_PAID_SHORT, AMOUNT_DUE_SHORT and AMOUNT_DUE_CASH_SHORT are their own keys. They are
     * not shortened forms produced from longer keys anywhere here.
     */
    public final static String AMOUNT_PAID_SHORT 										= "AMOUNT_PAID_SHORT";
    public final static String AMOUNT_DUE_SHORT 										= "AMOUNT_DUE_SHORT";
    public final static String AMOUNT_DUE_CASH_SHORT 									= "AMOUNT_DUE_CASH_SHORT";    
    public final static String TOTAL_CASH 												= "TOTAL_CASH";
    public final static String NOT_ASSIGNED 											= "NOT_ASSIGNED";
    public final static String REF_NUM 													= "REF_NUM";
    /**
     * A digit inside an identifier such as LAST_4_DIGITS is legal in Java as long as the name does
     * not start with it. The digit is also part of the key string.
     */
    public final static String LAST_4_DIGITS 											= "LAST_4_DIGITS";
    public final static String REF_HASHTAG 												= "REF_HASHTAG";
    
    public final static String MANUAL 													= "MANUAL";
    public final static String SWIPED 													= "SWIPED";
    public final static String SIGNATURE 												= "SIGNATURE";

    /**
     * The extra spaces after static and before the literal do not change the declaration. This
     * field is a String constant like its neighbours.
     */
    public final static   String BALANCE                                               =  "BALANCE";

    public final static String RECEIPT_VOID                                                 = "RECEIPT_VOID";
    public final static String RECEIPT_MERCHANT_COPY                                        = "RECEIPT_MERCHANT_COPY";
    public final static String RECEIPT_CUSTOMER_COPY                                        = "RECEIPT_CUSTOMER_COPY";
    public final static String RECEIPT_REPRINT                                                 = "RECEIPT_REPRINT";
    /**
     * RECEIPT_DISCLAIMER_1 to RECEIPT_DISCLAIMER_3 are three fixed keys. Nothing counts or loops
     * over them here, so another numbered line would need a new constant and code that names it.
     */
    public final static String RECEIPT_DISCLAIMER_1                                         = "RECEIPT_DISCLAIMER_1";
    public final static String RECEIPT_DISCLAIMER_2                                         = "RECEIPT_DISCLAIMER_2";
    public final static String RECEIPT_DISCLAIMER_3                                         = "RECEIPT_DISCLAIMER_3";
    
    // Section Info
    public final static String SECTION_INFO                                                 = "SECTION_INFO";    
    public final static String TAX_EXEMPTION_INFO                                           = "TAX_EXEMPTION_INFO";
    
    // Connection Timeout 
    public final static String CONNECTION_TIMEOUT                                           = "CONNECTION_TIMEOUT";
    /**
     * ENTER_TIMEOUT and ENTER_PRINTER_TIMEOUT are separate keys, as are CONNECTION_TIMEOUT and
     * PRINTER_CONNECTION_TIMEOUT.
     */
    public final static String ENTER_TIMEOUT                                                = "ENTER_TIMEOUT";    
    
    // Printer Timeout 
    public final static String PRINTER_CONNECTION_TIMEOUT                                   = "PRINTER_CONNECTION_TIMEOUT";
    public final static String ENTER_PRINTER_TIMEOUT                                        = "ENTER_PRINTER_TIMEOUT";  
        
    // Users Track1 Info
    public final static String USER_TRACK1_INFO                                             = "USER_TRACK1_INFO";    
    
    // Internationalization
    public final static String LANGUAGE                                                     = "LANGUAGE";    
    /**
     * CURRENCY_FORMAT, like DATE_FORMAT further down, is only the key text. No format pattern is
     * stored in this interface.
     */
    public final static String CURRENCY_FORMAT                                              = "CURRENCY_FORMAT";   
    
    // Split Order
    public final static String SPLIT                                                        = "SPLIT";
    /**
     * SPLIT, SPLIT_BY_SEATS and the three names declared together below are each their own entry.
     * Removing a word from a value makes it a different key.
     */
    public final static String SPLIT_BY_SEATS 												= "SPLIT_BY_SEATS";
    /**
     * This one declaration also defines SPLIT_ITEM and SPLIT_ITEMS_ALREADY_PAID. The modifiers
     * apply to all three, so moving or splitting the line must keep all three fields.
     */
    public final static String SPLIT_BY_ITEM 												= "SPLIT_BY_ITEM",
    						   SPLIT_ITEM 														= "SPLIT_ITEM",
    						   SPLIT_ITEMS_ALREADY_PAID 										= "SPLIT_ITEMS_ALREADY_PAID";
    
    // Validator
    public final static String EXCEEDED_MAX_LENGTH                                          = "EXCEEDED_MAX_LENGTH";
    /**
     * The validator keys state no limits. Minimum and maximum lengths and counts come from the
     * code that reports these messages.
     */
    public final static String BELOW_MIN_LENGTH                                             = "BELOW_MIN_LENGTH";
    public final static String EXCEEDED_MAX_ALLOWED_PREPS                                   = "EXCEEDED_MAX_ALLOWED_PREPS";
    public final static String BELOW_MIN_ALLOWED_PREPS                                      = "BELOW_MIN_ALLOWED_PREPS";
    public final static String PICK_X                                                       = "PICK_X";
    public final static String PICK_UP_TO_X                                                 = "PICK_UP_TO_X";
    /**
     * PICK_X, PICK_UP_TO_X and PICK_AT_LEAST_X_UP_TO_Y are three keys. The letters in them are
     * part of the string and are not replaced by anything in this file.
     */
    public final static String PICK_AT_LEAST_X_UP_TO_Y                                      = "PICK_AT_LEAST_X_UP_TO_Y";
    
    public final static String APPLY_PREPARATIONS                                           = "APPLY_PREPARATIONS";     
    /**
     * APPLY_PREPARATIONS, APPLY_SIDE_ITEMS and the later APPLY_COMBO_GROUP_ITEMS share a prefix
     * but are independent entries.
     */
    public final static String APPLY_SIDE_ITEMS                                             = "APPLY_SIDE_ITEMS";     
    public final static String ADDITIONAL_INGREDIENT_INFO                                   = "ADDITIONAL_INGREDIENT_INFO";  
    public final static String SIDE_ITEM_INFO                                               = "SIDE_ITEM_INFO";      
    		
    public final static String QUANTITY                                                     = "QUANTITY";      
    public final static String SPECIALS                                                     = "SPECIALS";      
    public final static String CUSTOMER_INFO                                                = "CUSTOMER_INFO";
    public final static String RESET                                                        = "RESET";
    /**
     * RESET_CODE_INCORRECT names a message. No reset code is stored or compared here.
     */
    public final static String RESET_CODE_INCORRECT                                         = "RESET_CODE_INCORRECT";
    
    // RFID
    public final static String REPLACE_RFID                                                 = "REPLACE_RFID";
    public final static String SEARCH                                                       = "SEARCH";
    public final static String SEARCH_CUSTOMER                                              = "SEARCH_CUSTOMER";
    public final static String NO_CUSTOMER_FOUND                                            = "NO_CUSTOMER_FOUND";
    public final static String DUP_CUSTOMER_FOUND                                           = "DUP_CUSTOMER_FOUND";
    public final static String MISSING_TRACK_INFO                                           = "MISSING_TRACK_INFO";
    public final static String ENTER_CUSTOMER                                               = "ENTER_CUSTOMER";
    public final static String SEARCH_BY_ID                                                 = "SEARCH_BY_ID";
    public final static String SEARCH_BY_NAME                                               = "SEARCH_BY_NAME";
    /**
     * The uneven spacing before the equals signs in this group is whitespace. It has no effect on
     * names or values.
     */
    public final static String SEARCH_BY_PHONE                                               = "SEARCH_BY_PHONE";
    public final static String SEARCH_BY_CARD_NUMBER                                        = "SEARCH_BY_CARD_NUMBER";
    public final static String SEARCH_BY_EMAIL                                               = "SEARCH_BY_EMAIL";
    public final static String GET_DIRECTIONS                                               = "GET_DIRECTIONS";
    public final static String GET_MAP                                                      = "GET_MAP";

    // Order Properties Screen
    public final static String ORDER_PROPERTIES_INFO                                        = "ORDER_PROPERTIES_INFO";
    
    // Order Properties
    public final static String DINE_IN_ABBREV                                               = "DINE_IN_ABBREV";
    /**
     * Each _ABBREV key is separate from its ONLINE_ counterpart further down. Changing
     * DINE_IN_ABBREV, for example, does not change ONLINE_DINE_IN_ABBREV.
     */
    public final static String TAKE_OUT_ABBREV                                              = "TAKE_OUT_ABBREV";
    public final static String DELIVERY_ABBREV                                              = "DELIVERY_ABBREV";
    public final static String DRIVE_THRU_ABBREV                                            = "DRIVE_THRU_ABBREV";
    public final static String CATERING_ABBREV                                              = "CATERING_ABBREV";
    public final static String PICK_UP_ABBREV                                               = "PICK_UP_ABBREV";
    
    public final static String RETAIL_ABBREV                                                = "RETAIL_ABBREV";
    public final static String CURBSIDE_ABBREV                                              = "CURBSIDE_ABBREV";
    
    public final static String ONLINE_TAKE_OUT_ABBREV                                       = "ONLINE_TAKE_OUT_ABBREV";    
    public final static String ONLINE_DELIVERY_ABBREV                                       = "ONLINE_DELIVERY_ABBREV";
    public final static String ONLINE_BANQUET_ABBREV                                        = "ONLINE_BANQUET_ABBREV";    
    public final static String ONLINE_CATERING_ABBREV                                       = "ONLINE_CATERING_ABBREV";
    public final static String ONLINE_PICK_UP_ABBREV                                        = "ONLINE_PICK_UP_ABBREV";
    public final static String ONLINE_DINE_IN_ABBREV                                        = "ONLINE_DINE_IN_ABBREV";
    public final static String ONLINE_CURBSIDE_ABBREV                                       = "ONLINE_CURBSIDE_ABBREV";
    
    // Menu Buttons
    public final static String MAIN_MENU_NEW_ORDER                                          = "MAIN_MENU_NEW_ORDER";
    /**
     * These constants are usable as annotation element values and in other constant expressions,
     * because each is a static final String initialized from a literal.
     */
    public final static String MAIN_MENU_QUICK_SALE                                         = "MAIN_MENU_QUICK_SALE";
    public final static String MAIN_MENU_GIFT                                               = "MAIN_MENU_GIFT";
    public final static String MAIN_MENU_DEPOSITS                                           = "MAIN_MENU_DEPOSITS"; 
    public final static String MAIN_MENU_ADMIN                                              = "MAIN_MENU_ADMIN";
    public final static String MAIN_MENU_TIPS                                               = "MAIN_MENU_TIPS";
    public final static String MAIN_MENU_REPORTS                                            = "MAIN_MENU_REPORTS";
    public final static String MAIN_MENU_NO_SALE                                            = "MAIN_MENU_NO_SALE";
    
    public final static String MAIN_MENU_CLOSE_STORE                                        = "MAIN_MENU_CLOSE_STORE";
    public final static String MAIN_MENU_OPEN_STORE                                         = "MAIN_MENU_OPEN_STORE";
    public final static String MAIN_MENU_SETUP                                              = "MAIN_MENU_SETUP";
    
    public final static String MAIN_MENU_CUSTOMER_SETUP                                     = "MAIN_MENU_CUSTOMER_SETUP";
    
    public final static String MAIN_MENU_LOGOUT                                             = "MAIN_MENU_LOGOUT";
    /**
     * MAIN_MENU_REFRESH and the plain REFRESH further down are different keys, so rewording one
     * leaves the other unchanged.
     */
    public final static String MAIN_MENU_REFRESH                                            = "MAIN_MENU_REFRESH";
    public final static String MAIN_MENU_RE_OPEN_ORDER                                      = "MAIN_MENU_RE_OPEN_ORDER";
    public final static String MAIN_MENU_RE_PRINT                                           = "MAIN_MENU_RE_PRINT";

    // Order Menu Buttons
    public final static String TEST_ORDERS                                                  = "TEST_ORDERS";
    /**
     * TEST_ORDERS and CLOSE_TEST_ORDERS are keys only. No test mode is switched on or off by this
     * interface.
     */
    public final static String CLOSE_TEST_ORDERS                                            = "CLOSE_TEST_ORDERS";
    
    public final static String ORDER_MENU_CHANGE_MENU                                       = "ORDER_MENU_CHANGE_MENU";
    public final static String ORDER_MENU_PAY_CASH_FULL                                     = "ORDER_MENU_PAY_CASH_FULL";
    /**
     * ORDER_MENU_PAY_CASH_FULL, ORDER_MENU_PAY_CASH_NEXT_UP and ORDER_MENU_PAY_CASH are three
     * values. Which label a caller shows is its own choice.
     */
    public final static String ORDER_MENU_PAY_CASH_NEXT_UP                                  = "ORDER_MENU_PAY_CASH_NEXT_UP";
    public final static String ORDER_MENU_PAY_CASH                                          = "ORDER_MENU_PAY_CASH";    
    /**
     * ORDER_MENU_UP and ORDER_MENU_DOWN are distinct from UP and DOWN further down. The prefix
     * makes them separate strings.
     */
    public final static String ORDER_MENU_UP                                                = "ORDER_MENU_UP";    
    public final static String ORDER_MENU_DOWN                                              = "ORDER_MENU_DOWN";
    public final static String ORDER_MENU_TOOLS                                             = "ORDER_MENU_TOOLS";
    public final static String ORDER_MENU_SPLIT                                             = "ORDER_MENU_SPLIT";
    public final static String ORDER_MENU_PAY                                               = "ORDER_MENU_PAY";
    public final static String ORDER_MENU_CLOSE                                             = "ORDER_MENU_CLOSE";
    public final static String ORDER_MENU_CANCEL                                            = "ORDER_MENU_CANCEL";
    public final static String ORDER_MENU_TRANSFER                                          = "ORDER_MENU_TRANSFER";
    public final static String ORDER_MENU_DONE                                              = "ORDER_MENU_DONE";
    public final static String ORDER_MENU_PRINT                                             = "ORDER_MENU_PRINT";    
    public final static String ORDER_MENU_MERGE                                             = "ORDER_MENU_MERGE";
    public final static String ORDER_MENU_PRINT_BY_SEATS                                    = "ORDER_MENU_PRINT_BY_SEATS";
    public final static String ORDER_MENU_RE_PRINT_LAST                                     = "ORDER_MENU_RE_PRINT_LAST";
    public final static String ORDER_MENU_NEW_ORDER                                         = "ORDER_MENU_NEW_ORDER";

    // Managers Sleep Intervals
    
    public final static String STORE_MANAGER_SLEEP_INTERVAL                                 = "STORE_MANAGER_SLEEP_INTERVAL";
    /**
     * The SLEEP_INTERVAL keys are Strings, not numbers of milliseconds or any other unit. No
     * interval is stored in this interface.
     */
    public final static String MENU_MANAGER_SLEEP_INTERVAL                                  = "MENU_MANAGER_SLEEP_INTERVAL";
    public final static String ORDER_MANAGER_SLEEP_INTERVAL                                 = "ORDER_MANAGER_SLEEP_INTERVAL";
    public final static String PAYMENT_MANAGER_SLEEP_INTERVAL                               = "PAYMENT_MANAGER_SLEEP_INTERVAL";
    public final static String EMAIL_MANAGER_SLEEP_INTERVAL                                 = "EMAIL_MANAGER_SLEEP_INTERVAL";
    public final static String THREADS                                                      = "THREADS";
    
    /**
     * KITCHEN_PRINTER_FAILURE_LINE_1 and _2, and BACKUP_PRINTER_LINE_1 to _4, are fixed numbered
     * keys. No line count is derived from them here.
     */
    public final static String KITCHEN_PRINTER_FAILURE_LINE_1                               = "KITCHEN_PRINTER_FAILURE_LINE_1";
    public final static String KITCHEN_PRINTER_FAILURE_LINE_2                               = "KITCHEN_PRINTER_FAILURE_LINE_2";
    public final static String BACKUP_PRINTER_LINE_1                                        = "BACKUP_PRINTER_LINE_1";
    public final static String BACKUP_PRINTER_LINE_2                                        = "BACKUP_PRINTER_LINE_2";
    public final static String BACKUP_PRINTER_LINE_3                                        = "BACKUP_PRINTER_LINE_3";
    public final static String BACKUP_PRINTER_LINE_4                                        = "BACKUP_PRINTER_LINE_4";
    public final static String SEAT_SELECTION_INFO                                          = "SEAT_SELECTION_INFO";
    
    // Transfer Order
    public final static String TRANSFER_ORDER_TITLE                                         = "TRANSFER_ORDER_TITLE";        
    /**
     * INFO and IN are among the shortest values. A static import of this interface brings such
     * short names into scope, where they may shadow or clash with other short identifiers.
     */
    public final static String INFO                                                         = "INFO";        
    public final static String IN                                                           = "IN";        
    public final static String AVAILABILITY                                                 = "AVAILABILITY";        

    public final static String CANNOT_CANCEL_NEW_ORDER                                      = "CANNOT_CANCEL_NEW_ORDER";

    public final static String COMMENTS                                                     = "COMMENTS";
    /**
     * X_CHAR_REQ and X_CHAR_REM begin with a letter, not a digit, so they are legal identifiers.
     * Their values are the same text.
     */
    public final static String X_CHAR_REQ                                                   = "X_CHAR_REQ";
    public final static String X_CHAR_REM                                                   = "X_CHAR_REM";
    public final static String COURSE_SELECTION_INFO                                        = "COURSE_SELECTION_INFO";
    public final static String DATE_FORMAT                                                  = "DATE_FORMAT";
    public final static String ENTER_DATE_FORMAT                                            = "ENTER_DATE_FORMAT";
    
    /**
     * Reading one of these fields does not trigger initialization of this interface. Under the
     * Java rules, a constant variable's value is used directly, without a field access.
     */
    public final static String PAY_ORDER_MODIFIED                                           = "PAY_ORDER_MODIFIED";
    public final static String STORE_OPENED                                                 = "STORE_OPENED";
    public final static String STORE_CLOSED                                                 = "STORE_CLOSED";
    public final static String MERGE_ORDER_MODIFIED                                         = "MERGE_ORDER_MODIFIED";
    public final static String MERGE_ORDER_INFO                                             = "MERGE_ORDER_INFO";
    public final static String MERGE_ERROR_PAYMENTS_PRESENT                                 = "MERGE_ERROR_PAYMENTS_PRESENT";
    public final static String MERGE_ERROR                                                  = "MERGE_ERROR";
    public final static String MERGE_ORDER_CONFIRM                                          = "MERGE_ORDER_CONFIRM";
    public final static String BILL_PAYMENT_NEW_ORDER                                       = "BILL_PAYMENT_NEW_ORDER";
    public final static String EXIT_APP_CONFIRM                                             = "EXIT_APP_CONFIRM";
    public final static String EXIT_PLEASE_WAIT                                             = "EXIT_PLEASE_WAIT";
    /**
     * QR_CODE_PAYMENT_PLEASE_WAIT and EXIT_PLEASE_WAIT are distinct entries, and
     * ORDER_MODIFIED_PLEASE_WAIT further down is a third.
     */
    public final static String QR_CODE_PAYMENT_PLEASE_WAIT                                  = "QR_CODE_PAYMENT_PLEASE_WAIT";
    
    public final static String AREA                                                         = "AREA";
    public final static String BOLD                                                         = "BOLD";
    public final static String SIDE_ITEMS_INCLUDED                                          = "SIDE_ITEMS_INCLUDED";
    
    public final static String REPORT_INFO                                          		= "REPORT_INFO";
    
    /**
     * The report keys beginning with REPORT_ and RPT_ follow two prefixes. Searching for one
     * prefix alone misses the other group.
     */
    public final static String REPORT_DAILY                               					= "REPORT_DAILY";
    public final static String RPT_SALES_BY_SERVER_BY_GROUP                               	= "RPT_SALES_BY_SERVER_BY_GROUP";	
    public final static String RPT_PPA                               						= "RPT_PPA";	
    public final static String RPT_CASH_OUT                               					= "RPT_CASH_OUT";	
    
    public final static String RPT_SALES_STATUS                                           	= "RPT_SALES_STATUS";
    public final static String RPT_AREAS                                           			= "RPT_AREAS";
    public final static String RPT_PAYMENTS                                           		= "RPT_PAYMENTS";
    public final static String RPT_TIMESHEET                                           		= "RPT_TIMESHEET";
    public final static String RPT_SERVER_DETAIL                                           	= "RPT_SERVER_DETAIL";
    public final static String RPT_SERVER_CREDIT_CARDS                                      = "RPT_SERVER_CREDIT_CARDS";

    public final static String RPT_SALES_SERVER_LAST_OPEN                                   = "RPT_SALES_SERVER_LAST_OPEN";
    public final static String RPT_SALES_SERVER_LAST_CLOCKIN                                = "RPT_SALES_SERVER_LAST_CLOCKIN";
    public final static String RPT_SALES_SERVER_BY_DATE                                     = "RPT_SALES_SERVER_BY_DATE";
    
    public final static String RPT_HOURLY_SALES                                      		= "RPT_HOURLY_SALES";

    public final static String RPT_HOURLY_LABOR_COST                                      	= "RPT_HOURLY_LABOR_COST";
    public final static String RPT_LABOR_COST_BY_SHIFT                                      = "RPT_LABOR_COST_BY_SHIFT";
    
    public final static String NON_GROUPED													= "NON_GROUPED";
    public final static String VIEW 														= "VIEW";
    /**
     * EMPTY holds the five-letter text EMPTY, not an empty string. It is a key like any other.
     */
    public final static String EMPTY 														= "EMPTY";
    
    public final static String DESCRIPTION 													= "DESCRIPTION";
    public final static String EMAIL_ADDRESS 												= "EMAIL_ADDRESS";
    public final static String DATE_OF_BIRTH 												= "DATE_OF_BIRTH";
    public final static String HOME_NUMBER 													= "HOME_NUMBER";
    public final static String CELL_NUMBER 													= "CELL_NUMBER";
    public final static String DIRECTIONS 													= "DIRECTIONS";
    public final static String BILLABLE 													= "BILLABLE";
    /**
     * TRACK_INFO, MISSING_TRACK_INFO and USER_TRACK1_INFO earlier are separate values, so none of
     * them stands in for another.
     */
    public final static String TRACK_INFO  													= "TRACK_INFO";   
    public final static String CARD_NUMBER													= "CARD_NUMBER";
    public final static String CUSTOMER_DETAIL_INFO											= "CUSTOMER_DETAIL_INFO";

    public final static String ORDER_NOT_FOUND 												= "ORDER_NOT_FOUND";
    public final static String SELECT_PAYMENT_TYPE											= "SELECT_PAYMENT_TYPE";
    
    // Customer Edit
    public final static String NAME_MISSING 												= "NAME_MISSING";
    public final static String PHONE_NUMBER_MISSING 										= "PHONE_NUMBER_MISSING";
    
    /**
     * The EXCEEDED_ keys name messages only. The maximum gratuity, original gratuity and tip
     * percentage they mention are checked outside this interface.
     */
    public final static String EXCEEDED_MAX_GRATUITY 										= "EXCEEDED_MAX_GRATUITY";
    public final static String EXCEEDED_ORIGINAL_GRATUITY 									= "EXCEEDED_ORIGINAL_GRATUITY";
    public final static String EXCEEDED_TIP_PERCENTAGE 										= "EXCEEDED_TIP_PERCENTAGE";

    public final static String PAYMENT_ORDER_PAID_IN_FULL 									= "PAYMENT_ORDER_PAID_IN_FULL";    
    public final static String PAYMENT_ORDER_OVERPAID 										= "PAYMENT_ORDER_OVERPAID";    
    public final static String ORDER_OVERPAID_EMPTY 										= "ORDER_OVERPAID_EMPTY";    
    
    /**
     * ORDER_OVERPAID_X_Y, ORDER_OVERPAID_EMPTY and PAYMENT_ORDER_OVERPAID are three different
     * keys. Using the wrong one reads unrelated text without any compiler error.
     */
    public final static String ORDER_OVERPAID_X_Y 											= "ORDER_OVERPAID_X_Y";   

    public final static String CODE 														= "CODE";    
    public final static String ENTER_CODE 													= "ENTER_CODE";   
    public final static String INVALID_CODE 												= "INVALID_CODE";   
    /**
     * UNEXPECTED_ERROR is a key. Which failures lead to it is decided by its callers.
     */
    public final static String UNEXPECTED_ERROR												= "UNEXPECTED_ERROR";
    public final static String ORDER_UPDATED												= "ORDER_UPDATED";
    
    public final static String EXIT															= "EXIT";
    public final static String CLEAR														= "CLEAR";
    public final static String SEND_ALL														= "SEND_ALL";
    public final static String PRINT_ALL													= "PRINT_ALL";
    public final static String NEW_FLOATING_ORDER											= "NEW_FLOATING_ORDER";   
    /**
     * Modifier order does not matter in Java; "public static final" here is the same as "public
     * final static" on the other lines.
     */
    public static final String MOVE                                                         = "MOVE";
    public static final String UP                                                           = "UP";
    public static final String DOWN                                                         = "DOWN";
    public final static String VOID_ORDER_CONFIRM 											= "VOID_ORDER_CONFIRM";
    public final static String VOID_ORDER 													= "VOID_ORDER";
    public final static String VOID_ORDER_PAYMENTS_EXIST									= "VOID_ORDER_PAYMENTS_EXIST";
    public final static String BACK															= "BACK";
    /**
     * COMP_GREATER_THAN_100 has digits in both its name and its value. The number is part of the
     * key and sets no limit here.
     */
    public final static String COMP_GREATER_THAN_100										= "COMP_GREATER_THAN_100";   
    public final static String OPEN_COMP													= "OPEN_COMP";
    
    public final static String THREAD_NOT_RUNNING_ERROR										= "THREAD_NOT_RUNNING_ERROR"; 
    public final static String PAPER_WIDTH													= "PAPER_WIDTH";
    
    public final static String BAR_CODES													= "BAR_CODES";
    public final static String BAR_CODE														= "BAR_CODE";
    public final static String ENTER_BAR_CODE												= "ENTER_BAR_CODE";
    public final static String ENTER_NAME													= "ENTER_NAME";
    public final static String SEARCH_ITEM_BAR_CODE											= "SEARCH_ITEM_BAR_CODE";
    public final static String SEARCH_ITEM_NAME												= "SEARCH_ITEM_NAME";
    
	/**
	 * From here the lines are indented with tabs instead of spaces. Indentation has no effect on
	 * Java, so these fields are members of the same interface in the same way.
	 */
	public final static String SYSTEM_STATUS												= "SYSTEM_STATUS";
	public final static String HEALTH														= "HEALTH";
	public final static String STATUS														= "STATUS";
	public final static String PAYMENT_TERMINAL												= "PAYMENT_TERMINAL";
	public final static String REGISTER_PAYMENT_TERMINAL									= "REGISTER_PAYMENT_TERMINAL";
	public final static String UNREGISTER_PAYMENT_TERMINAL									= "UNREGISTER_PAYMENT_TERMINAL";
	public final static String RESET_PAYMENT_TERMINAL										= "RESET_PAYMENT_TERMINAL";   
	public final static String CLOSE_PAYMENT_TERMINAL										= "CLOSE_PAYMENT_TERMINAL";  
	public final static String FORCE_CLOSE_PAYMENT_TERMINAL									= "FORCE_CLOSE_PAYMENT_TERMINAL";
	public final static String TEST															= "TEST";   
	/**
	 * UNREACHABLE and NOT_REACHABLE are two keys with similar meanings and different values. Each
	 * one needs its own dictionary entry.
	 */
	public final static String UNREACHABLE													= "UNREACHABLE";   
	public final static String NOT_REACHABLE												= "NOT_REACHABLE";
	public final static String RECEIPT_PRINTER												= "RECEIPT_PRINTER";
	public final static String PRINT_TEST_ERROR 											= "PRINT_TEST_ERROR";
	/**
	 * The ORDER_MANAGER_ and PAYMENT_MANAGER_ status keys come in PENDING and NOT_PENDING pairs.
	 * Each half of a pair is a separate entry, not a negation of the other.
	 */
	public final static String ORDER_MANAGER_TASK_EXECUTOR_PENDING							= "ORDER_MANAGER_TASK_EXECUTOR_PENDING";
	public final static String ORDER_MANAGER_STATUS_PENDING									= "ORDER_MANAGER_STATUS_PENDING"; 
	public final static String ORDER_MANAGER_STATUS_NOT_PENDING								= "ORDER_MANAGER_STATUS_NOT_PENDING"; 
	public final static String PAYMENT_MANAGER_STATUS_PENDING								= "PAYMENT_MANAGER_STATUS_PENDING"; 
	public final static String PAYMENT_MANAGER_STATUS_NOT_PENDING							= "PAYMENT_MANAGER_STATUS_NOT_PENDING"; 
	public final static String SHRINK														= "SHRINK";
	public final static String FINALIZE_ERROR 												= "FINALIZE_ERROR";
	public final static String FINALIZE_AMOUNT_CONFIRM 										= "FINALIZE_AMOUNT_CONFIRM";
	/**
	 * Each STARTUP_ERROR key is separate. Nothing here starts a handler or reports a failure,
	 * because these are only names for messages.
	 */
	public final static String PAYMENT_HANDLER_STARTUP_ERROR 								= "PAYMENT_HANDLER_STARTUP_ERROR";
	public final static String GIFT_HANDLER_STARTUP_ERROR 									= "GIFT_HANDLER_STARTUP_ERROR";
	public final static String ROOM_CHARGE_HANDLER_STARTUP_ERROR 							= "ROOM_CHARGE_HANDLER_STARTUP_ERROR";
	public final static String CALLER_ID_HANDLER_STARTUP_ERROR 								= "CALLER_ID_HANDLER_STARTUP_ERROR";
	public final static String SEQ_NO_HANDLER_STARTUP_ERROR 								= "SEQ_NO_HANDLER_STARTUP_ERROR";
	public final static String SEQ_NO_HANDLER_X_UNREACHABLE 								= "SEQ_NO_HANDLER_X_UNREACHABLE";
	public final static String EXT_CREDIT_REPRINT	 										= "EXT_CREDIT_REPRINT";
	public final static String EXT_DEBIT_REPRINT	 										= "EXT_DEBIT_REPRINT";
	public final static String REASON	 													= "REASON";
	public final static String ENTER_QUANTITY	 											= "ENTER_QUANTITY";
	public final static String SELECT_SHRINK_REASON	 										= "SELECT_SHRINK_REASON";
	public final static String REASON_USAGE 												= "REASON_USAGE";
	public final static String MENU_INACTIVE 												= "MENU_INACTIVE";
	public final static String MENU_BACK 													= "MENU_BACK";
	public final static String ADMIN_TIPS_ORDER_OPEN 										= "ADMIN_TIPS_ORDER_OPEN";
	public final static String CONFIRM_DISCARD_MODIFIED_PAYMENTS 							= "CONFIRM_DISCARD_MODIFIED_PAYMENTS";
	public final static String NO_PAYMENTS_FOUND 											= "NO_PAYMENTS_FOUND";
	public final static String CASH_MANAGEMENT 												= "CASH_MANAGEMENT";
	/**
	 * CASH_MANAGEMENT and CASH_MANAGEMENT_ABBREVIATION are independent keys. Shortening is not
	 * derived from the longer one anywhere in this file.
	 */
	public final static String CASH_MANAGEMENT_ABBREVIATION 								= "CASH_MANAGEMENT_ABBREVIATION";
	public final static String CASH_IN 														= "CASH_IN";
	public final static String CASH_IN_CONFIRM 												= "CASH_IN_CONFIRM";
	public final static String ASSIGN_USER_CONFIRM 											= "ASSIGN_USER_CONFIRM";
	public final static String CASH_OUT 													= "CASH_OUT";
	public final static String CASH_OUT_CONFIRM 											= "CASH_OUT_CONFIRM";
	public final static String DEASSIGN_USER_CONFIRM 										= "DEASSIGN_USER_CONFIRM";
	public final static String CASH_OUT_UNADJUSTED_TIPS_CONFIRM 							= "CASH_OUT_UNADJUSTED_TIPS_CONFIRM";
	public final static String CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM 					= "CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM";
	/**
	 * TOTAL_MATCH, TOTAL_MISMATCH and TOTAL_MISMATCH_CONFIRM are three values, and none compares
	 * any totals.
	 */
	public final static String TOTAL_MATCH 													= "TOTAL_MATCH";
	public final static String TOTAL_MISMATCH 												= "TOTAL_MISMATCH";
	public final static String TOTAL_MISMATCH_CONFIRM 										= "TOTAL_MISMATCH_CONFIRM";
	public final static String CASH_IN_OUT_DIALOG_CLEAR_CONFIRM 							= "CASH_IN_OUT_DIALOG_CLEAR_CONFIRM";
	public final static String CASH_OUT_CASH_DRAWER 										= "CASH_OUT_CASH_DRAWER";
	public final static String CASH_OUT_CASH_DRAWER_OR_REASSIGN 							= "CASH_OUT_CASH_DRAWER_OR_REASSIGN";
	public final static String CASH_OUT_USER 												= "CASH_OUT_USER";
	public final static String CASH_OUT_USER_X_CONFIRM 										= "CASH_OUT_USER_X_CONFIRM";
	public final static String CASH_OUT_POOL 												= "CASH_OUT_POOL";
	public final static String CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS 					= "CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS";
	public final static String ITEM_MENU_INVALID 											= "ITEM_MENU_INVALID";
	public final static String ORDER_MODIFIED_PLEASE_WAIT 									= "ORDER_MODIFIED_PLEASE_WAIT";
	public final static String ORDER_MODIFIED 												= "ORDER_MODIFIED";
	public final static String ORDER_MODIFIED_CLOSED										= "ORDER_MODIFIED_CLOSED";
	public final static String ORDER_MODIFIED_PAYMENT										= "ORDER_MODIFIED_PAYMENT";
	public final static String ORDER_MODIFIED_TITLE											= "ORDER_MODIFIED_TITLE";
	public final static String CLOSED														= "CLOSED";
	public final static String NO_IP 														= "NO_IP";
	public final static String TERMINAL_HAS_UPDATES_PENDING									= "TERMINAL_HAS_UPDATES_PENDING";
	public final static String TERMINAL_IS_LOGGED_IN 										= "TERMINAL_IS_LOGGED_IN";
	public final static String TERMINAL_COMM_ERROR 											= "TERMINAL_COMM_ERROR";
	public final static String TERMINALS_COMM_ERROR 										= "TERMINALS_COMM_ERROR";
	/**
	 * The TERMINAL_ status keys are strings. Nothing here disables, enables or upgrades a
	 * terminal.
	 */
	public final static String TERMINAL_DISABLED 											= "TERMINAL_DISABLED";
	public final static String TERMINAL_NOT_AUTHORIZED 										= "TERMINAL_NOT_AUTHORIZED";
	public final static String TERMINAL_DISABLED_BY_USER 									= "TERMINAL_DISABLED_BY_USER";
	public final static String TERMINAL_DISABLE_UPDATES_PENDING								= "TERMINAL_DISABLE_UPDATES_PENDING";
	public final static String TERMINAL_DISABLE_CONFIRM 									= "TERMINAL_DISABLE_CONFIRM";
	public final static String TERMINAL_DISABLE 											= "TERMINAL_DISABLE";
	public final static String TERMINAL_ENABLE												= "TERMINAL_ENABLE";
	public final static String TERMINAL_DISABLED_MULTIPLE_NETWORK_CONNECTIONS 				= "TERMINAL_DISABLED_MULTIPLE_NETWORK_CONNECTIONS";
	public final static String TERMINAL_UPGRADE_REQUIRED	 								= "TERMINAL_UPGRADE_REQUIRED";
	
	public final static String CASH_OUT_OPEN_INIT_ERROR										= "CASH_OUT_OPEN_INIT_ERROR";
	/**
	 * The DISPLAY_ keys form their own group apart from similar keys such as AMOUNT_PAID_SHORT and
	 * TOTAL_CASH. Changing one group does not change the other.
	 */
	public final static String DISPLAY_TOTAL												= "DISPLAY_TOTAL";
	public final static String DISPLAY_CHANGE_DUE											= "DISPLAY_CHANGE_DUE";
	public final static String DISPLAY_CASH_TENDERED										= "DISPLAY_CASH_TENDERED";
	public final static String DISPLAY_CASH_REFUNDED										= "DISPLAY_CASH_REFUNDED";
	public final static String DISPLAY_CASH_VOIDED											= "DISPLAY_CASH_VOIDED";
	public final static String DISPLAY_AMOUNT_PAID											= "DISPLAY_AMOUNT_PAID";
	public final static String DISPLAY_AMOUNT_REFUNDED										= "DISPLAY_AMOUNT_REFUNDED";
	public final static String DISPLAY_AMOUNT_VOIDED										= "DISPLAY_AMOUNT_VOIDED";
	public final static String DISPLAY_PAYMENT_TYPE											= "DISPLAY_PAYMENT_TYPE";
	public final static String DISPLAY_REGISTER_CLOSED										= "DISPLAY_REGISTER_CLOSED";
	public final static String NEEDS_RESTART 												= "NEEDS_RESTART";
	/**
	 * DEMO and DEMO_MODE differ by a suffix and are separate entries. DEMO_MODE_ON_CONFIRM and
	 * DEMO_MODE_OFF_CONFIRM are two more.
	 */
	public final static String DEMO 														= "DEMO";
	public final static String DEMO_MODE													= "DEMO_MODE";
	public final static String DEMO_MODE_UPDATES_PENDING									= "DEMO_MODE_UPDATES_PENDING";
	public final static String DEMO_MODE_ON_CONFIRM											= "DEMO_MODE_ON_CONFIRM";
	public final static String DEMO_MODE_OFF_CONFIRM  										= "DEMO_MODE_OFF_CONFIRM";
	public final static String ASSOCIATE_CUSTOMER  											= "ASSOCIATE_CUSTOMER";
	public final static String ATTENDANCE  													= "ATTENDANCE";
	public final static String USER_LOGIN_NOT_CLOCKED_IN  									= "USER_LOGIN_NOT_CLOCKED_IN";
	public final static String USER_LOGIN_ON_BREAK  										= "USER_LOGIN_ON_BREAK";
	public final static String CLOCK_IN_OFFLINE_FORCE_NEEDED  								= "CLOCK_IN_OFFLINE_FORCE_NEEDED";
	public final static String USER_HAS_OPEN_ORDERS  										= "USER_HAS_OPEN_ORDERS";
	public final static String PRICING 														= "PRICING";
	/**
	 * CASH_PRICE and CARD_PRICE, along with their ENTER_ forms, hold label text only. No prices or
	 * price rules live in this interface.
	 */
	public final static String CASH_PRICE  													= "CASH_PRICE";   
	public final static String CARD_PRICE  													= "CARD_PRICE";   
	public final static String ENTER_CASH_PRICE  											= "ENTER_CASH_PRICE";   
	public final static String ENTER_CARD_PRICE  											= "ENTER_CARD_PRICE";   
	public final static String ALREADY_CASHED_IN  											= "ALREADY_CASHED_IN";   
	public final static String ALREADY_CASHED_OUT  											= "ALREADY_CASHED_OUT";   
	public final static String NO_CASH_DRAWER_CONNECTED  									= "NO_CASH_DRAWER_CONNECTED";   
	public final static String CASH_OUT_WRONG_TERMINAL  									= "CASH_OUT_WRONG_TERMINAL";   
	public final static String CASH_IN_OUT_HAS_UPDATES_PENDING  							= "CASH_IN_OUT_HAS_UPDATES_PENDING";   
	public final static String CASH_DRAWER_NOT_CASHED_IN  									= "CASH_DRAWER_NOT_CASHED_IN";   
	public final static String CASH_DRAWER_USER_NOT_ASSIGNED   								= "CASH_DRAWER_USER_NOT_ASSIGNED";
	public final static String CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT_CONFIRM   	= "CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT_CONFIRM";
	public final static String CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT   			= "CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT";
	public final static String CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS   					= "CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS";
	public final static String CANNOT_VOID_PAYMENT_ALREADY_CASHED_OUT   					= "CANNOT_VOID_PAYMENT_ALREADY_CASHED_OUT";
	/**
	 * USE_TERMINAL_X_TO_VOID_PAYMENT and USE_TERMINAL_X_TO_ADJUST_PAYMENT are separate keys.
	 * Neither value contains anything that code here replaces.
	 */
	public final static String USE_TERMINAL_X_TO_VOID_PAYMENT   							= "USE_TERMINAL_X_TO_VOID_PAYMENT";
	public final static String CANNOT_VOID_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X   			= "CANNOT_VOID_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X";
	public final static String CANNOT_ADJUST_PAYMENT_ALREADY_CASHED_OUT_X_ON_Y   			= "CANNOT_ADJUST_PAYMENT_ALREADY_CASHED_OUT_X_ON_Y";
	public final static String USE_TERMINAL_X_TO_ADJUST_PAYMENT   							= "USE_TERMINAL_X_TO_ADJUST_PAYMENT";
	public final static String CANNOT_ADJUST_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X   		= "CANNOT_ADJUST_PAYMENT_NOT_ASSIGNED_TO_CASH_DRAWER_X";
	/**
	 * USER_LOCKED, CASH_DRAWER_LOCKED and SYSTEM_LOCKED are message keys. No lock is held or
	 * checked in this interface.
	 */
	public final static String USER_LOCKED   												= "USER_LOCKED";
	public final static String CASH_DRAWER_LOCKED   										= "CASH_DRAWER_LOCKED";
	public final static String SYSTEM_LOCKED   												= "SYSTEM_LOCKED";
	public final static String CASH_DRAWER_USAGE   											= "CASH_DRAWER_USAGE";
	public final static String DETAILS   													= "DETAILS";
	public final static String NET_CASH_DUE   												= "NET_CASH_DUE";
	public final static String SAFES   														= "SAFES";
	public final static String CASH_DRAWERS   												= "CASH_DRAWERS";
	public final static String USERS   														= "USERS";
	public final static String CASHIERS   													= "CASHIERS";
	public final static String TIP_CALCULATOR   											= "TIP_CALCULATOR";
	public final static String TIP_POOLING   												= "TIP_POOLING";
	public final static String REPORTS   													= "REPORTS";
	public final static String ASSIGN_CASH_DRAWER   										= "ASSIGN_CASH_DRAWER";
	public final static String DEASSIGN_CASH_DRAWER   										= "DEASSIGN_CASH_DRAWER";
	/**
	 * CLOCK_OUT_SUCCESS_LIST and CLOCK_OUT_FAILURE_LIST are two independent entries. No list is
	 * built here.
	 */
	public final static String CLOCK_OUT_AT_CLOSING_CONFIRM  								= "CLOCK_OUT_AT_CLOSING_CONFIRM";   
	public final static String CLOCK_OUT_SUCCESS_LIST										= "CLOCK_OUT_SUCCESS_LIST";
	public final static String CLOCK_OUT_FAILURE_LIST										= "CLOCK_OUT_FAILURE_LIST";
	public final static String CLOCK_OUT_CASH_OUT_USER										= "CLOCK_OUT_CASH_OUT_USER";
	public final static String PAYMENT_HANDLER_COMM_ERROR									= "PAYMENT_HANDLER_COMM_ERROR";
	public final static String CASH_IN_BEFORE_PAYMENTS										= "CASH_IN_BEFORE_PAYMENTS";
	public final static String CASH_IN_BEFORE_PAYMENTS_ASSIGN_CONFIRM						= "CASH_IN_BEFORE_PAYMENTS_ASSIGN_CONFIRM";
	public final static String CASH_IN_BEFORE_CASH_PAYMENTS									= "CASH_IN_BEFORE_CASH_PAYMENTS";
	public final static String CASH_IN_BEFORE_CASH_PAYMENT_ASSIGN_CONFIRM					= "CASH_IN_BEFORE_CASH_PAYMENT_ASSIGN_CONFIRM";
	public final static String CASH_PAYMENT_USE_CASH_DRAWER									= "CASH_PAYMENT_USE_CASH_DRAWER";
	public final static String CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER					= "CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER";
	public final static String CASH_IN_BEFORE_NO_SALE										= "CASH_IN_BEFORE_NO_SALE";
	/**
	 * NEXT and PREVIOUS are plain one-word values. Any new constant with one of these values would
	 * share the entry.
	 */
	public final static String NEXT 														= "NEXT";
	public final static String PREVIOUS 													= "PREVIOUS";
	public final static String GIFT_CARD_ACTIVATE 											= "GIFT_CARD_ACTIVATE";
	public final static String GIFT_CARD_ADD_BALANCE 										= "GIFT_CARD_ADD_BALANCE";
	public final static String GIFT_CARD_GET_BALANCE 										= "GIFT_CARD_GET_BALANCE";
	public final static String GIFT_CARD_TRANSFER_BALANCE 									= "GIFT_CARD_TRANSFER_BALANCE";
	public final static String GIFT_CARD_TRANSFER_BALANCE_FROM 								= "GIFT_CARD_TRANSFER_BALANCE_FROM";
	public final static String GIFT_CARD_TRANSFER_BALANCE_TO 								= "GIFT_CARD_TRANSFER_BALANCE_TO";
    /**
     * Indentation switches back to spaces for three lines, which has no effect on these fields.
     */
    public final static String E_BEER_ACTIVATE 												= "E_BEER_ACTIVATE";
    public final static String E_BEER_ADD_BALANCE 											= "E_BEER_ADD_BALANCE";
    public final static String E_BEER_GET_BALANCE 											= "E_BEER_GET_BALANCE";
	/**
	 * WINEEMOTION has no underscore, while the WINE_EMOTION_ keys below do. A search for
	 * WINE_EMOTION will not find this one.
	 */
	public final static String WINEEMOTION 													= "WINEEMOTION";
	public final static String WINE_EMOTION_ACTIVATE 										= "WINE_EMOTION_ACTIVATE";
	public final static String WINE_EMOTION_ADD_BALANCE 									= "WINE_EMOTION_ADD_BALANCE";
	public final static String WINE_EMOTION_GET_BALANCE 									= "WINE_EMOTION_GET_BALANCE";
	public final static String WINE_EMOTION_LOCK 											= "WINE_EMOTION_LOCK";
	public final static String WINE_EMOTION_UNLOCK 											= "WINE_EMOTION_UNLOCK";
	public final static String WINE_EMOTION_TERMINATE 										= "WINE_EMOTION_TERMINATE";
	public final static String OPEN_WINE_EMOTION_ORDER										= "OPEN_WINE_EMOTION_ORDER";
	public final static String CARD_IS_STAFF_CARD 											= "CARD_IS_STAFF_CARD";   
	/**
	 * COMBO_GROUP_INFO and COMBO_GROUPS_INFO further down differ by a single letter and are two
	 * separate keys.
	 */
	public final static String COMBO_GROUP_INFO 											= "COMBO_GROUP_INFO";   
	public final static String COMBO_GROUP_ITEMS_INCLUDED									= "COMBO_GROUP_ITEMS_INCLUDED";
	
	public final static String APPLY_COMBO_GROUP_ITEMS                                      = "APPLY_COMBO_GROUP_ITEMS";     
	
	public final static String CALLER_ID_PROCESS_CURRENT_ORDER_FIRST 						= "CALLER_ID_PROCESS_CURRENT_ORDER_FIRST";
	
	public final static String COMBO_GROUPS_INFO											= "COMBO_GROUPS_INFO";
	public final static String ASSIGN_DRIVER                                                = "ASSIGN_DRIVER";
	public final static String DRIVER                                                   	= "DRIVER";
	
	public final static String ZONE                                                   		= "ZONE";
	
	public final static String COMBO_ITEM_MODIFIED											= "COMBO_ITEM_MODIFIED";
	public final static String COMBO_ITEM_SET_AVAIL_ERROR									= "COMBO_ITEM_SET_AVAIL_ERROR";
	public final static String COMBO_ITEM_SET_BAR_CODE_ERROR								= "COMBO_ITEM_SET_BAR_CODE_ERROR";
	public final static String COMBO_ITEM_SHRINK_ERROR										= "COMBO_ITEM_SHRINK_ERROR";
	
	public final static String INCREASE_PRICE                                               = "INCREASE_PRICE";
	
	/**
	 * Each KITCHEN_INSTR_ key is independent of KITCHEN_INSTRUCTIONS. Adding a new instruction
	 * means adding both a constant and its dictionary entry.
	 */
	public final static String KITCHEN_INSTRUCTIONS                                          = "KITCHEN_INSTRUCTIONS";
	public final static String KITCHEN_INSTR_SELECT_PRINTER                                  = "KITCHEN_INSTR_SELECT_PRINTER";
	public final static String KITCHEN_INSTR_SELECT_INSTR                                    = "KITCHEN_INSTR_SELECT_INSTR";
	public final static String KITCHEN_INSTR_HOLD                                            = "KITCHEN_INSTR_HOLD";
	public final static String KITCHEN_INSTR_FIRE                                            = "KITCHEN_INSTR_FIRE";
	public final static String KITCHEN_INSTR_RUSH                                            = "KITCHEN_INSTR_RUSH";
	public final static String KITCHEN_INSTR_DO_NOT_MAKE                                     = "KITCHEN_INSTR_DO_NOT_MAKE";
	public final static String KITCHEN_INSTR_TO_GO                                           = "KITCHEN_INSTR_TO_GO";
	public final static String KITCHEN_INSTR_FIRE_COURSE_X                                   = "KITCHEN_INSTR_FIRE_COURSE_X"; 
	public final static String FIRE_ALL_CONFIRM												= "FIRE_ALL_CONFIRM";
	public final static String CASH_IN_BEFORE_USER_CASH_OUT									= "CASH_IN_BEFORE_USER_CASH_OUT";
	
	
	
	/**
	 * GOOGLE_API_FIELDS_MISSING and ADDRESS_FIELDS_MISSING name messages. No address data or
	 * service settings are kept here.
	 */
	public final static String GOOGLE_API_FIELDS_MISSING                                     = "GOOGLE_API_FIELDS_MISSING";   
	public final static String ADDRESS_FIELDS_MISSING                                        = "ADDRESS_FIELDS_MISSING";      
	public final static String DEFAULT_STORE_URL                                             = "DEFAULT_STORE_URL";      
	public final static String SUPPORT_NUMBER                                                = "SUPPORT_NUMBER";       
	public final static String DELIVERY_CHARGE                                               = "DELIVERY_CHARGE";    
	public final static String OVERAGE                                                       = "OVERAGE";
	public final static String ROUNDING                                                      = "ROUNDING";
	
	public final static String ASSIGN_DRIVER_PAYMENT_CASHED_OUT                              = "ASSIGN_DRIVER_PAYMENT_CASHED_OUT";
	
	public final static String EDIT															= "EDIT";
	
	/**
	 * The three clock-time ordering keys name rule messages. The time comparisons they describe
	 * are done by the calling code.
	 */
	public final static String CLOCK_IN_NEEDS_TO_BE_BEFORE_CLOCK_OUT						= "CLOCK_IN_NEEDS_TO_BE_BEFORE_CLOCK_OUT";
	public final static String CLOCK_IN_NEEDS_TO_BE_BEFORE_EARLIEST_BREAK_START				= "CLOCK_IN_NEEDS_TO_BE_BEFORE_EARLIEST_BREAK_START";
	public final static String CLOCK_OUT_NEEDS_TO_BE_AFTER_LATEST_BREAK_END                 = "CLOCK_OUT_NEEDS_TO_BE_AFTER_LATEST_BREAK_END";
	
	public final static String MESSAGES                                                      = "MESSAGES";
	
	// Hours
	public final static String TOTAL_HOURS                                                   = "TOTAL_HOURS";
	/**
	 * The HOURS keys are labels. No hours are counted or split into overtime in this interface.
	 */
	public final static String OVERTIME_HOURS                                                = "OVERTIME_HOURS";
	public final static String TOTAL_OVERTIME_HOURS                                          = "TOTAL_OVERTIME_HOURS";
	public final static String EXTRA_OVERTIME_HOURS                                          = "EXTRA_OVERTIME_HOURS";
	public final static String TOTAL_EXTRA_OVERTIME_HOURS                                    = "TOTAL_EXTRA_OVERTIME_HOURS";
	public final static String HOURS														= "HOURS";
	public final static String MINUTES														= "MINUTES";
	
	public final static String CLOCKED_IN   												= "CLOCKED_IN";
	/**
	 * PAYMENT_X_OF_Y is one key. Both letters are literal text in the value.
	 */
	public final static String PAYMENT_X_OF_Y												 = "PAYMENT_X_OF_Y";

	public final static String CUSTOMER_SINCE                                                = "CUSTOMER_SINCE";
	
	public final static String ORDERS                                                        = "ORDERS";
	public final static String OPENED_ON                                                     = "OPENED_ON";
	public final static String CLOSED_ON                                                     = "CLOSED_ON";
	public final static String DEASSIGN                                                      = "DEASSIGN";
	public final static String CLEAR_CUSTOMER_MESSAGE_CONFIRM                                = "CLEAR_CUSTOMER_MESSAGE_CONFIRM";
	
	/**
	 * WRONG_PASSWORD and STORE_NOT_AUTHENTICATED are message keys, separate from
	 * WRONG_USERNAME_PASSWORD earlier.
	 */
	public final static String WRONG_PASSWORD                                                = "WRONG_PASSWORD";		
	public final static String STORE_NOT_AUTHENTICATED                                       = "STORE_NOT_AUTHENTICATED";	
	public final static String JOB_TITLE                                                     = "JOB_TITLE";	
	public final static String QUEUE                                                         = "QUEUE";
	public final static String TABLES                                                        = "TABLES";
	
	// Wait List Dialog
	public final static String LAST_CLOCKIN                                                  = "LAST_CLOCKIN";		
	/**
	 * LAST_HOUR, LAST_30_MIN, LAST and MIN are independent values. LAST and MIN are not joined to
	 * form the others.
	 */
	public final static String LAST_HOUR                                                     = "LAST_HOUR";		
	public final static String LAST_30_MIN                                                   = "LAST_30_MIN";		
	public final static String LAST                                                   		 = "LAST";		
	public final static String MIN                                                	 		 = "MIN";		
	public final static String BY_TABLES                                                	 = "BY_TABLES";		
	public final static String BY_SEATS                                                		 = "BY_SEATS";		
	public final static String BY_NET_SALES                                                  = "BY_NET_SALES";
	public final static String REFRESH                                                       = "REFRESH";
	public final static String SINCE                                                         = "SINCE";	
	public final static String TYPE                                                          = "TYPE";
	/**
	 * String constants like CHECKS are interned, so equal literals share one object. Strings built
	 * at run time are not interned in general, so compare keys with equals rather than with ==.
	 */
	public final static String CHECKS                                                        = "CHECKS";
	
	public final static String PETTY_CASH_INFO                                               = "PETTY_CASH_INFO";
	public final static String ATTENDANCE_TIPS_NO_RESET                                      = "ATTENDANCE_TIPS_NO_RESET";
	
	// Tip Pooling
	public final static String EXCEEDED_TIP_OUT_PERCENTAGE									= "EXCEEDED_TIP_OUT_PERCENTAGE";
	/**
	 * TIP_OUT_MORE_THAN_TOTAL_TIPS and EXCEEDED_TIP_OUT_PERCENTAGE are messages. No tip totals or
	 * percentages are checked here.
	 */
	public final static String TIP_OUT_MORE_THAN_TOTAL_TIPS									= "TIP_OUT_MORE_THAN_TOTAL_TIPS";	
	
	public final static String INTERIM_DEPOSIT                                               = "INTERIM_DEPOSIT";
	/**
	 * CASH_DRAWER_LIMIT_REACHED and CASH_DRAWER_LIMIT_WARNING_REACHED are separate keys. No limit
	 * value is stored with them.
	 */
	public final static String CASH_DRAWER_LIMIT_REACHED                                     = "CASH_DRAWER_LIMIT_REACHED";
	public final static String CASH_DRAWER_LIMIT_WARNING_REACHED                             = "CASH_DRAWER_LIMIT_WARNING_REACHED";
	public final static String CASH_DRAWER_NOT_ENOUGH_FUNDS                                  = "CASH_DRAWER_NOT_ENOUGH_FUNDS";
	public final static String CASH_DRAWER_NOT_ENOUGH_FUNDS_SHORT_X                          = "CASH_DRAWER_NOT_ENOUGH_FUNDS_SHORT_X";
	
	public final static String PAY                                                           = "PAY";
	public final static String NO_MORE_ORDER_AVAILABLE                                       = "NO_MORE_ORDER_AVAILABLE";
	
	public final static String TERMINAL                                                      = "TERMINAL";
	
	public final static String ROOM_NUMBER                                                   = "ROOM_NUMBER";
	
	/**
	 * USER_MAX_COMP_OF_X_REACHED and MAX_DISCOUNT_OF_X_EXCEEDED hold no maximums. The X is part of
	 * each value.
	 */
	public final static String USER_MAX_COMP_OF_X_REACHED                                    = "USER_MAX_COMP_OF_X_REACHED";	
	public final static String QUANTITY_UNAVAILABLE                                          = "QUANTITY_UNAVAILABLE";
	public final static String READ                                                          = "READ";
	public final static String SNOOZE                                                        = "SNOOZE";
	
	public final static String ADD_TO_ORDER_ERROR                                            = "ADD_TO_ORDER_ERROR";
	public final static String PRINTED_TO_LOCAL_PRINTER                                      = "PRINTED_TO_LOCAL_PRINTER";
	public final static String RETRY                                                         = "RETRY";
	
	public final static String ORDER_NOT_DISCOUNTABLE                                        = "ORDER_NOT_DISCOUNTABLE";	
	public final static String MAX_DISCOUNT_OF_X_EXCEEDED                                    = "MAX_DISCOUNT_OF_X_EXCEEDED";	
	/**
	 * ITEM_NOT_COMPABLE and RECIPE_GROUP_NOT_COMPABLE are spelled the same in name and value. The
	 * dictionary entry must use that spelling.
	 */
	public final static String ITEM_NOT_COMPABLE                                             = "ITEM_NOT_COMPABLE";	
	public final static String RECIPE_GROUP_NOT_COMPABLE                                     = "RECIPE_GROUP_NOT_COMPABLE";	
	
	/**
	 * The REDEEM_LOYALTY_ keys and LOYALTY_REDEMPTION_NOT_MODIFIABLE are independent. Each needs
	 * its own dictionary entry.
	 */
	public final static String REDEEM_LOYALTY_POINTS				                         = "REDEEM_LOYALTY_POINTS";
	public final static String REDEEM_LOYALTY_POINTS_FAILED			                         = "REDEEM_LOYALTY_POINTS_FAILED";
	public final static String REDEEM_LOYALTY_NOT_ALLOWED					                 = "REDEEM_LOYALTY_NOT_ALLOWED";
	
	public final static String LOYALTY_REDEMPTION_NOT_MODIFIABLE					         = "LOYALTY_REDEMPTION_NOT_MODIFIABLE";
	public final static String LOYALTY_INFO					                                 = "LOYALTY_INFO";
	
	public final static String FINALIZE                  	                             = "FINALIZE";
	
	/**
	 * The four CARD_CONF_VALUE_ keys are separate strings. Nothing here maps them to card-reader
	 * codes.
	 */
	public final static String CARD_CONF_VALUE_NOT_PROVIDED                                  = "CARD_CONF_VALUE_NOT_PROVIDED";
	public final static String CARD_CONF_VALUE_PRESENT                                       = "CARD_CONF_VALUE_PRESENT";
	public final static String CARD_CONF_VALUE_ILLEGIBLE                                     = "CARD_CONF_VALUE_ILLEGIBLE";
	public final static String CARD_CONF_VALUE_NOT_ON_CARD                                   = "CARD_CONF_VALUE_NOT_ON_CARD";

	public final static String ENTER_ZIP                                                     = "ENTER_ZIP";
	public final static String BIRTHDAY_MESSAGE                                              = "BIRTHDAY_MESSAGE";
	
	public final static String DEPOSIT                                                       = "DEPOSIT";
	public final static String REFERENCE                                                     = "REFERENCE";
	public final static String DEPOSIT_SELECTION_INFO                                        = "DEPOSIT_SELECTION_INFO";
	
	public final static String DONATION_SELECTION_INFO                                       = "DONATION_SELECTION_INFO";
	/**
	 * Each LOYALTY_POINTS_ key has a _SHORT counterpart that is a separate value. Rewording the
	 * long form does not change the short one.
	 */
	public final static String LOYALTY_POINTS_EARNED										 = "LOYALTY_POINTS_EARNED";
	public final static String LOYALTY_POINTS_REDEEMED										 = "LOYALTY_POINTS_REDEEMED";
	public final static String LOYALTY_POINTS_BALANCE										 = "LOYALTY_POINTS_BALANCE";
	public final static String LOYALTY_POINTS_EARNED_SHORT									 = "LOYALTY_POINTS_EARNED_SHORT";
	public final static String LOYALTY_POINTS_REDEEMED_SHORT								 = "LOYALTY_POINTS_REDEEMED_SHORT";
	public final static String LOYALTY_POINTS_BALANCE_SHORT									 = "LOYALTY_POINTS_BALANCE_SHORT";
	public final static String REMAINING_BALANCE		                                     = "REMAINING_BALANCE";
	public final static String AUTH_REQUEST                                                  = "AUTH_REQUEST";
	public final static String ORDER_CLOSED_PLEASE_RE_OPEN                                   = "ORDER_CLOSED_PLEASE_RE_OPEN";
	public final static String NEW_VERSION_WILL_BE_INSTALLED                                 = "NEW_VERSION_WILL_BE_INSTALLED";
	/**
	 * This line uses the other modifier order and means the same thing as its neighbours.
	 */
	public static final String NEW_VERSION_WILL_BE_INSTALLED_LOGOUT                          = "NEW_VERSION_WILL_BE_INSTALLED_LOGOUT"; 
	/**
	 * SECONDS here and MINUTES and HOURS earlier are unit labels only. No time arithmetic uses
	 * them in this interface.
	 */
	public final static String SECONDS                                                       = "SECONDS";
	public final static String EXCESSIVE_SEATS                                               = "EXCESSIVE_SEATS";
	public final static String REMOVED                                                       = "REMOVED";
	public final static String PAID_IN_FULL                                                  = "PAID_IN_FULL";
	public final static String PARTIALLY_PAID                                                = "PARTIALLY_PAID";
	public final static String ITEMS_ORDERED                                                 = "ITEMS_ORDERED";
	/**
	 * ITEMS_ORDERED and ITEMS_SENT_TO_X are distinct keys, and the X is literal text in the value.
	 */
	public final static String ITEMS_SENT_TO_X                                               = "ITEMS_SENT_TO_X";
	public final static String OPEN_ORDER                                                    = "OPEN_ORDER";
	public final static String ORDER_CLOSED_RE_OPEN_CONFIRM                                  = "ORDER_CLOSED_RE_OPEN_CONFIRM";
	public final static String SCAN_BAR_CODE                                                 = "SCAN_BAR_CODE";
	public final static String SCAN_CODE_TO_PAY_BY_PHONE                                     = "SCAN_CODE_TO_PAY_BY_PHONE";
	public final static String BROADCAST_MESSAGES                                            = "BROADCAST_MESSAGES";
	public final static String BROADCAST_MESSAGE                                             = "BROADCAST_MESSAGE";
	
	public final static String PRINT_PAYMENT_CONFIRM                                         = "PRINT_PAYMENT_CONFIRM";
	public final static String PRINT_DIRECTIONS_CONFIRM                                      = "PRINT_DIRECTIONS_CONFIRM";
	/**
	 * PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD has extra spaces before its equals sign, which does not
	 * change the field.
	 */
	public final static String PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD                            = "PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD";
	public final static String COMP_INVALID                                                  = "COMP_INVALID";
	
	/**
	 * ONLY_1_WAS_ADDED_INSTEAD_OF_X and ONLY_X_WERE_ADDED_INSTEAD_OF_Y are two keys. Choosing
	 * between them is done by the calling code, since nothing here counts items.
	 */
	public final static String ONLY_1_WAS_ADDED_INSTEAD_OF_X                                 = "ONLY_1_WAS_ADDED_INSTEAD_OF_X";
	public final static String ONLY_X_WERE_ADDED_INSTEAD_OF_Y                                = "ONLY_X_WERE_ADDED_INSTEAD_OF_Y";

	// Orders From Customer
	public static final String MY_ORDERS                                                     = "MY_ORDERS";
	
	/**
	 * CUSTOMER_NUMBER_ALREADY_ASSOCIATED and CUSTOMER_CARD_ALREADY_ASSOCIATED are separate from
	 * CARD_ALREADY_ASSOCIATED earlier. Each is matched as a whole value.
	 */
	public final static String CUSTOMER_NUMBER_ALREADY_ASSOCIATED                            = "CUSTOMER_NUMBER_ALREADY_ASSOCIATED";
	public final static String CUSTOMER_CARD_ALREADY_ASSOCIATED                              = "CUSTOMER_CARD_ALREADY_ASSOCIATED";
	
	// Tip Pools
	public final static String TIP_POOL                                  					 = "TIP_POOL";
	/**
	 * TIP_POOL_ and TIP_POOLING_ are two prefixes in use here. A search for one misses keys with
	 * the other.
	 */
	public final static String TIP_POOL_ADD_USER                                             = "TIP_POOL_ADD_USER";
	public final static String TIP_POOLING_ADD_POOL											 = "TIP_POOLING_ADD_POOL";
	public final static String TIP_POOLING_EDIT_POOL                                         = "TIP_POOLING_EDIT_POOL";
	
	public final static String TIP_POOL_WEIGHT                                               = "TIP_POOL_WEIGHT";
	public final static String TIP_POOL_CASH_TIP_TOTAL										 = "TIP_POOL_CASH_TIP_TOTAL";
	public final static String ENTER_TIP_POOL_NAME                                           = "ENTER_TIP_POOL_NAME";
	public final static String ADD_AT_LEAST_ONE_USER                                         = "ADD_AT_LEAST_ONE_USER";
	public final static String ALREADY_PART_OF_TIP_POOL_X                                    = "ALREADY_PART_OF_TIP_POOL_X";
	public final static String TIP_POOL_NAME_ALREADY_EXISTS                                  = "TIP_POOL_NAME_ALREADY_EXISTS";
	public final static String TIP_POOL_ALREADY_CASHED_OUT                                   = "TIP_POOL_ALREADY_CASHED_OUT";
	/**
	 * TIP_POOL_ADD_USER_NEEDS_CASH_OUT and TIP_POOL_ADD_USER_NEEDS_CLOCK_IN name two conditions as
	 * messages. The conditions themselves are checked elsewhere.
	 */
	public final static String TIP_POOL_ADD_USER_NEEDS_CASH_OUT                            	 = "TIP_POOL_ADD_USER_NEEDS_CASH_OUT";
	public final static String TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING                      = "TIP_POOL_CASH_OUT_USER_X_USE_TIP_POOLING";
	public final static String TIP_POOL_CASH_TIP_REPORTED_SO_FAR						     = "TIP_POOL_CASH_TIP_REPORTED_SO_FAR";
	public final static String TIP_POOL_ADD_USER_NEEDS_CLOCK_IN								 = "TIP_POOL_ADD_USER_NEEDS_CLOCK_IN";
	
	public final static String SUBSCRIBE                                                     = "SUBSCRIBE";
	public final static String DELIVERY_MINIMUM_ORDER_TOTAL_OF_X_NOT_MET                     = "DELIVERY_MINIMUM_ORDER_TOTAL_OF_X_NOT_MET";
	/**
	 * FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE holds no deposit or percentage. Both
	 * letters are plain text in the key.
	 */
	public final static String FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE        = "FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE";
	public final static String LOYALTY_POINT_THRESHOLD                                       = "LOYALTY_POINT_THRESHOLD";
	public final static String ENTER_CREDIT_CARD_SECURITY_CODE                               = "ENTER_CREDIT_CARD_SECURITY_CODE";
	public final static String PICK_FOLIO                                                    = "PICK_FOLIO";
	
	/**
	 * EXCHANGE_RATE labels a value and holds no rate.
	 */
	public final static String EXCHANGE_RATE                                                 = "EXCHANGE_RATE";
	public final static String NO_SAFE_CONFIGURED                                            = "NO_SAFE_CONFIGURED";
	public final static String EMPTY_SAFE_CONFIRM                                            = "EMPTY_SAFE_CONFIRM";
	public final static String CLEAR_ORDER_CONFIRM                                           = "CLEAR_ORDER_CONFIRM";
	
	public final static String FACEBOOK_ICON_MSG                                             = "FACEBOOK_ICON_MSG";
	public final static String COMP_GIFT_CARDS_CONFIRM                                       = "COMP_GIFT_CARDS_CONFIRM";
	public final static String COMP_DEPOSITS_CONFIRM                                         = "COMP_DEPOSITS_CONFIRM";
	public final static String COMP_DELIVERY_CHARGES_CONFIRM                                 = "COMP_DELIVERY_CHARGES_CONFIRM";
	
	/**
	 * COMP_SACOA_CONFIRM sits with the other COMP_ confirm keys but is a separate entry from the
	 * SACOA_ group further down.
	 */
	public final static String COMP_SACOA_CONFIRM                                            = "COMP_SACOA_CONFIRM";
	public final static String PHONEBOOK                                                     = "PHONEBOOK";
	
	public final static String RELOAD                                                        = "RELOAD";
	public final static String RELOAD_CONFIRM                                                = "RELOAD_CONFIRM";	
	/**
	 * PARTIAL_APPROVAL and APPROVAL are distinct keys, as are PARTIAL and PARTIAL_AMOUNT.
	 */
	public final static String PARTIAL_APPROVAL                                              = "PARTIAL_APPROVAL";
	public final static String APPROVAL                                                      = "APPROVAL";
	
	public final static String TAB_FUNDS_LOW_WARNING_REACHED                                 = "TAB_FUNDS_LOW_WARNING_REACHED";
	public final static String TAB_FUNDS_THRESHOLD_REACHED                                   = "TAB_FUNDS_THRESHOLD_REACHED";
	public final static String ARCHIVED_ORDERS                                               = "ARCHIVED_ORDERS";
	public final static String FOR_EACH_PARENT_YOU_NEED_X_OF_CHILD                           = "FOR_EACH_PARENT_YOU_NEED_X_OF_CHILD";
	public final static String PRINT_TO_FISCAL_PRINTER                                       = "PRINT_TO_FISCAL_PRINTER";
	public final static String MANUAL_ENTRY                                                  = "MANUAL_ENTRY";
	
	public final static String DONATION                                                      = "DONATION";
	public final static String DONATION_CONFIRM                                              = "DONATION_CONFIRM";
	public final static String X_REPORT                                                      = "X_REPORT";
	/**
	 * NOW and TODAY_AT are text keys. No clock or date is read in this interface.
	 */
	public final static String NOW												             = "NOW";			 
	public final static String TODAY_AT													     = "TODAY_AT";	
	
	public final static String FUTURE_ORDER													 = "FUTURE_ORDER";
	public final static String FUTURE_ORDERS												 = "FUTURE_ORDERS";
	public final static String REQUESTED													 = "REQUESTED";
	public final static String REQUESTED_DATE_IN_PAST										 = "REQUESTED_DATE_IN_PAST";
	/**
	 * REQUESTED_DATE_IN_PAST and FUTURE_DATE_BEYOND_TODAY name date rules as messages. The date
	 * checks happen in their callers.
	 */
	public final static String FUTURE_DATE_BEYOND_TODAY										 = "FUTURE_DATE_BEYOND_TODAY";	
	public final static String FUTURE_ORDER_ASSOCIATE_CUSTOMER               				 = "FUTURE_ORDER_ASSOCIATE_CUSTOMER";
	public final static String CASH_BACK	             									 = "CASH_BACK";
	public final static String NO_WAIT_STAFF_AVAILABLE										 = "NO_WAIT_STAFF_AVAILABLE";
	public final static String CONFIGURE													 = "CONFIGURE";
	public final static String CANNOT_REORDER_ITEM											 = "CANNOT_REORDER_ITEM";
	public final static String CANNOT_REORDER_ITEMS											 = "CANNOT_REORDER_ITEMS";
	public final static String ORDER_NO_ITEMS                                                = "ORDER_NO_ITEMS";
	public final static String WEIGHT                                                        = "WEIGHT";
	public final static String WEIGH_ONLY                                                    = "WEIGH_ONLY";
	/**
	 * TRANSFER_OF_A_FROM_X_TO_Y_COMPLETED contains three placeholder-like letters that are literal
	 * text in the value. This interface does not supply anything to replace them.
	 */
	public final static String TRANSFER_OF_A_FROM_X_TO_Y_COMPLETED                           = "TRANSFER_OF_A_FROM_X_TO_Y_COMPLETED";
	
	public final static String RFID_DOES_NOT_MATCH_CUSTOMER								 	 = "RFID_DOES_NOT_MATCH_CUSTOMER";
	public final static String RFID_ALREADY_ASSOCIATED_TO_X									 = "RFID_ALREADY_ASSOCIATED_TO_X";
	public final static String INVALID_EMAIL                                                 = "INVALID_EMAIL";
	public final static String MENU                                                          = "MENU";
	public final static String PARTIAL_AMOUNT                                                = "PARTIAL_AMOUNT";
	public final static String PARTIAL                                                       = "PARTIAL";
	/**
	 * EVEN_SPLIT, PAY_IN_FULL and PARTIAL are separate entries from SPLIT_PAYMENT, BY_AMOUNT and
	 * BY_ITEMS further down.
	 */
	public final static String EVEN_SPLIT                                                    = "EVEN_SPLIT";
	public final static String PAY_IN_FULL                                                   = "PAY_IN_FULL";
	
	public final static String SPLIT_BY_ITEM_MESSAGE                                         = "SPLIT_BY_ITEM_MESSAGE";
	public final static String ITEM_SPLIT                                                    = "ITEM_SPLIT";	
	public final static String SELECT_ALL                                                    = "SELECT_ALL";
	public final static String PAYMENT_COMPLETED                                             = "PAYMENT_COMPLETED";
	public final static String PAYMENT_APPROVED                                              = "PAYMENT_APPROVED";
	public final static String ENTER_EMAIL_FOR_RECEIPT                                       = "ENTER_EMAIL_FOR_RECEIPT";
	public final static String CUSTOMER_PAYMENT                                              = "CUSTOMER_PAYMENT";
	public final static String EMAIL_NOT_SENT                                                = "EMAIL_NOT_SENT";
	public final static String EMAIL_SENT_SUCCESSFULLY                                       = "EMAIL_SENT_SUCCESSFULLY";
	
	/**
	 * The value of UNFINALIZED_NOSHER_PAYMENTS is the same text as its name, and the dictionary
	 * entry must match it exactly.
	 */
	public final static String UNFINALIZED_NOSHER_PAYMENTS                                   = "UNFINALIZED_NOSHER_PAYMENTS";
	public final static String REQUIRED                                                      = "REQUIRED";
	public final static String REVIEW_ORDER                                                  = "REVIEW_ORDER";
	public final static String RETURN_TO_MENU                                                = "RETURN_TO_MENU";
	public final static String CHECKOUT                                                      = "CHECKOUT";
	public final static String CHOOSE_YOUR_PAYMENT_METHOD                                    = "CHOOSE_YOUR_PAYMENT_METHOD";
	public final static String CARD                                                          = "CARD";
	public final static String LOYALTY_POINTS                                                = "LOYALTY_POINTS";
	
	public final static String TOTAL_ITEMS                                                   = "TOTAL_ITEMS";
	public final static String LOYALTY_BALANCE                                               = "LOYALTY_BALANCE";
	public final static String ENROLL_IN_LOYALTY                                             = "ENROLL_IN_LOYALTY";
	public final static String INSERT_CARD                                                   = "INSERT_CARD";
	public final static String CANCEL_SPLIT                                                  = "CANCEL_SPLIT";
	public final static String SPLIT_PAYMENT                                                 = "SPLIT_PAYMENT";
	public final static String BY_AMOUNT                                                     = "BY_AMOUNT";
	public final static String BY_ITEMS                                                      = "BY_ITEMS";
	public final static String TOTAL_REMAINING                                               = "TOTAL_REMAINING";
	
	/**
	 * This value reads PAYMENT_PROCESSED_MESSAGE, which is spelled differently from the constant's
	 * name. The dictionary entry must use the value's spelling, and a text search for the
	 * constant's name will not find the key.
	 */
	public final static String PAYMENT_PROCCESSED_MESSAGE                                    = "PAYMENT_PROCESSED_MESSAGE";
	public final static String YOUR_ORDER_NUMBER_IS                                          = "YOUR_ORDER_NUMBER_IS";
	public final static String EMAIL_RECEIPT                                                 = "EMAIL_RECEIPT";
	public final static String EMAIL                                                         = "EMAIL";
	public final static String OR                                                            = "OR";	
	
	public final static String ITEM_UNAVAILABLE                                              = "ITEM_UNAVAILABLE";
	public final static String ARE_YOU_STILL_THERE                                           = "ARE_YOU_STILL_THERE";
	
	/**
	 * LOGGING_OUT_IN_X_SECONDS and LOGGING_OUT_IN_1_SECOND are two keys. Choosing between them by
	 * count is left to the caller.
	 */
	public final static String LOGGING_OUT_IN_X_SECONDS                                      = "LOGGING_OUT_IN_X_SECONDS";
	public final static String LOGGING_OUT_IN_1_SECOND                                       = "LOGGING_OUT_IN_1_SECOND";
	public final static String GIFT_CARD_NOT_FOUND                                           = "GIFT_CARD_NOT_FOUND";
	public final static String KIOSK_EXIT_CONFIRM                                            = "KIOSK_EXIT_CONFIRM";
	public final static String OPTIONAL                                                      = "OPTIONAL";
	
	/**
	 * SELECT_A_NUMBER and SELECT_A_NUMBER_MSG are separate, as are TABLE_NUMBER_TOO_HIGH and the
	 * two NOT_ENOUGH_ message keys.
	 */
	public final static String SELECT_A_NUMBER                                               = "SELECT_A_NUMBER";
	public final static String SELECT_A_NUMBER_MSG                                           = "SELECT_A_NUMBER_MSG";
	public final static String TABLE_NUMBER_TOO_HIGH                                         = "TABLE_NUMBER_TOO_HIGH";
	public final static String NOT_ENOUGH_SELECTED_MSG                                       = "NOT_ENOUGH_SELECTED_MSG";
	public final static String NOT_ENOUGH_SIDES_MSG                                          = "NOT_ENOUGH_SIDES_MSG";
	public final static String KIOSK_ITEM_SET_UP_INCORRECT                                   = "KIOSK_ITEM_SET_UP_INCORRECT";
	public final static String START_OVER                                                    = "START_OVER";
	public final static String YOUR_ORDER                                                    = "YOUR_ORDER";
	/**
	 * PASSWORD is key text only, separate from ENTER_PASSWORD and WRONG_PASSWORD, and it holds no
	 * credential.
	 */
	public final static String PASSWORD                                                      = "PASSWORD";
	public final static String KIOSK_START_MESSAGE											 = "KIOSK_START_MESSAGE";
	public final static String CHECK_LOYALTY_BALANCE										 = "CHECK_LOYALTY_BALANCE";
	public final static String TOTAL_PAYMENT												 = "TOTAL_PAYMENT";
	public final static String ORDER_ITEM_NAME												 = "ORDER_ITEM_NAME";
	/**
	 * MAKE_IT_DEFAULT, CUSTOMIZE, CHANGE and EXTRA are plain values. CHANGE is also distinct from
	 * DISPLAY_CHANGE_DUE.
	 */
	public final static String MAKE_IT_DEFAULT                                               = "MAKE_IT_DEFAULT";
	public final static String CUSTOMIZE                                                     = "CUSTOMIZE";
	public final static String CHANGE                                                        = "CHANGE";
	public final static String EXTRA                                                         = "EXTRA";
	public final static String SPECIAL_INSTRUCTIONS                                          = "SPECIAL_INSTRUCTIONS";
	public final static String ADD_TO_ORDER                                                  = "ADD_TO_ORDER";
	public final static String PAYMENT_PROFILE_REQUIRED                                      = "PAYMENT_PROFILE_REQUIRED";
	
	public final static String STORE_LOGO_INVALID_MSG                                        = "STORE_LOGO_INVALID_MSG";
	
	/**
	 * SACOA is a bare key, apart from the SACOA_ keys below it and from COMP_SACOA_CONFIRM
	 * earlier.
	 */
	public final static String SACOA                                                         = "SACOA";
	public final static String SACOA_GAME_FUNCTIONS                                          = "SACOA_GAME_FUNCTIONS";
	public final static String SACOA_CARD_SALE_FUNCTIONS                                     = "SACOA_CARD_SALE_FUNCTIONS";
	public final static String SACOA_CARD_ADMIN_FUNCTIONS                                    = "SACOA_CARD_ADMIN_FUNCTIONS";
	public final static String SACOA_DUPLICATE_CARD                                          = "SACOA_DUPLICATE_CARD";
	public final static String SACOA_NO_MANUAL_ENTRY_ALLOWED                                 = "SACOA_NO_MANUAL_ENTRY_ALLOWED";
	public final static String SACOA_BULK                                                    = "SACOA_BULK";
	public final static String SACOA_RANGE                                                   = "SACOA_RANGE";
	public final static String SACOA_RANGE_START                                             = "SACOA_RANGE_START";
	public final static String SACOA_RANGE_END                                               = "SACOA_RANGE_END";
	public final static String SACOA_SERVER_COMM_ERROR                                       = "SACOA_SERVER_COMM_ERROR";
	public final static String SACOA_PLEASE_SELECT_ONE_CARD                                  = "SACOA_PLEASE_SELECT_ONE_CARD";
	/**
	 * SACOA_PLEASE_SELECT_ONE_CARD and SACOA_PLEASE_SELECT_X_CARDS are two keys. Choosing between
	 * them by count is done by the caller.
	 */
	public final static String SACOA_PLEASE_SELECT_X_CARDS                                   = "SACOA_PLEASE_SELECT_X_CARDS";
	
	// Biometrics
	public final static String DIGITAL_PERSONA_BAD_QUALITY                                   = "DIGITAL_PERSONA_BAD_QUALITY";
	/**
	 * DIGITAL_PERSONA_BAD_QUALITY and DIGITAL_PERSONA_READER_STATUS are message keys. No reader is
	 * accessed here.
	 */
	public final static String DIGITAL_PERSONA_READER_STATUS                                 = "DIGITAL_PERSONA_READER_STATUS";
	
	// SaaS Messages
	public final static String HOT_SCHEDULES_COMM_ERROR                                      = "HOT_SCHEDULES_COMM_ERROR";
	/**
	 * Each COMM_ERROR key for an outside service is separate. Nothing in this interface connects
	 * to those services.
	 */
	public final static String CTUIT_COMM_ERROR                                              = "CTUIT_COMM_ERROR";
	public final static String SEVEN_SHIFTS_COMM_ERROR                                       = "SEVEN_SHIFTS_COMM_ERROR";
	
	// Repeat Rewards
	public final static String REPEAT_REWARDS_ENTER_CERTIFICATE_PROMOTION                    = "REPEAT_REWARDS_ENTER_CERTIFICATE_PROMOTION";
	
	/**
	 * The REPEAT_REWARDS_ keys share a prefix only, and each one is its own value.
	 */
	public final static String REPEAT_REWARDS_CERTIFICATE                                    = "REPEAT_REWARDS_CERTIFICATE";
	public final static String REPEAT_REWARDS_CERTIFICATE_NUMBER                             = "REPEAT_REWARDS_CERTIFICATE_NUMBER";
	
	public final static String REPEAT_REWARDS_PROMOTION                                      = "REPEAT_REWARDS_PROMOTION";
	public final static String REPEAT_REWARDS_PROMOTION_CODE                                 = "REPEAT_REWARDS_PROMOTION_CODE";
	
	public final static String REPEAT_REWARDS_MEMBER_NUMBER                                  = "REPEAT_REWARDS_MEMBER_NUMBER";
	
	public final static String REPEAT_REWARDS_WAS_REDEEMED                                   = "REPEAT_REWARDS_WAS_REDEEMED";
	public final static String REPEAT_REWARDS_REDEEM                                         = "REPEAT_REWARDS_REDEEM";
	public final static String REPEAT_REWARDS_ADD                                            = "REPEAT_REWARDS_ADD";
	
	public final static String REPEAT_REWARDS_INVALID_CERTIFICATE_PROMOTION                  = "REPEAT_REWARDS_INVALID_CERTIFICATE_PROMOTION";
	/**
	 * REPEAT_REWARDS_ADDL_CERTS_PROMO and REPEAT_REWARDS_ORDER_HAS_CERTS_PROMOS use short word
	 * forms that are part of the exact key text.
	 */
	public final static String REPEAT_REWARDS_ADDL_CERTS_PROMO                               = "REPEAT_REWARDS_ADDL_CERTS_PROMO";
	public final static String REPEAT_REWARDS_ORDER_HAS_CERTS_PROMOS                         = "REPEAT_REWARDS_ORDER_HAS_CERTS_PROMOS";
	public final static String REPEAT_REWARDS_COMM_ERROR                                     = "REPEAT_REWARDS_COMM_ERROR";
	
	// Fiscal Printer Panama
	public final static String FISCAL_PRINTER_PANAMA_FISCAL_RUC_SOC_REASON  				 = "FISCAL_PRINTER_PANAMA_FISCAL_RUC_SOC_REASON";
	/**
	 * Class.getFields on this interface returns these public constants together with the public
	 * fields inherited from com.selnoto.Resources. Code that lists every key by reflection
	 * therefore sees both sets.
	 */
	public final static String FISCAL_PRINTER_PANAMA_PRINT_FISCAL_INVOICE_ERROR  			 = "FISCAL_PRINTER_PANAMA_PRINT_FISCAL_INVOICE_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PAYMENT_TYPE_NOT_SET  				 	 = "FISCAL_PRINTER_PANAMA_PAYMENT_TYPE_NOT_SET";
	public final static String FISCAL_PRINTER_PANAMA_PRINTER_SERIAL_NOT_SET  				 = "FISCAL_PRINTER_PANAMA_PRINTER_SERIAL_NOT_SET";
	public final static String FISCAL_PRINTER_PANAMA_NO_TAX_INFORMATION_FOUND  			 	 = "FISCAL_PRINTER_PANAMA_NO_TAX_INFORMATION_FOUND";
	public final static String FISCAL_PRINTER_PANAMA_LAST_INVOICE_NUMBER_ERROR  			 = "FISCAL_PRINTER_PANAMA_LAST_INVOICE_NUMBER_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_LAST_CREDIT_NOTE_NUMBER_ERROR  		 = "FISCAL_PRINTER_PANAMA_LAST_CREDIT_NOTE_NUMBER_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PRINT_LAST_INVOICE_ERROR  				 = "FISCAL_PRINTER_PANAMA_PRINT_LAST_INVOICE_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PRINT_LAST_CREDIT_NOTE_ERROR  			 = "FISCAL_PRINTER_PANAMA_PRINT_LAST_CREDIT_NOTE_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PRINT_CREDIT_NOTE_ERROR  				 = "FISCAL_PRINTER_PANAMA_PRINT_CREDIT_NOTE_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PRINT_Z_REPORT_ERROR  				 	 = "FISCAL_PRINTER_PANAMA_PRINT_Z_REPORT_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_PRINT_X_REPORT_ERROR  				 	 = "FISCAL_PRINTER_PANAMA_PRINT_X_REPORT_ERROR";
	public final static String FISCAL_PRINTER_PANAMA_ITEM_MULTIPLE_TAXES  				 	 = "FISCAL_PRINTER_PANAMA_ITEM_MULTIPLE_TAXES";
	public final static String FISCAL_PRINTER_PANAMA_CANCEL_TRANSACTION_FAIL  				 = "FISCAL_PRINTER_PANAMA_CANCEL_TRANSACTION_FAIL";
	public final static String FISCAL_PRINTER_PANAMA_CANNOT_OPEN_FROM_THIS_TERMINAL  		 = "FISCAL_PRINTER_PANAMA_CANNOT_OPEN_FROM_THIS_TERMINAL";
	public final static String FISCAL_PRINTER_PANAMA_CANNOT_REOPEN_REFUND_ORDERS  			 = "FISCAL_PRINTER_PANAMA_CANNOT_REOPEN_REFUND_ORDERS";
	public final static String FISCAL_PRINTER_PANAMA_ENTER_FISCAL_INVOICE_NUMBER  			 = "FISCAL_PRINTER_PANAMA_ENTER_FISCAL_INVOICE_NUMBER";
	public final static String FISCAL_PRINTER_PANAMA_ENTER_CLIENT_RUC  			 	 		 = "FISCAL_PRINTER_PANAMA_ENTER_CLIENT_RUC";
	public final static String FISCAL_PRINTER_PANAMA_ENTER_CLIENT_SOCIAL_REASON  			 = "FISCAL_PRINTER_PANAMA_ENTER_CLIENT_SOCIAL_REASON";
	/**
	 * These two long names are on one line each. Line length has no effect on the field, and the
	 * value matches the name.
	 */
	public final static String FISCAL_PRINTER_PANAMA_ERROR_ENTER_FISCAL_INVOICE_NUMBER_MANUALLY = "FISCAL_PRINTER_PANAMA_ERROR_ENTER_FISCAL_INVOICE_NUMBER_MANUALLY";
	public final static String FISCAL_PRINTER_PANAMA_ERROR_ENTER_FISCAL_CREDIT_NOTE_NUMBER_MANUALLY = "FISCAL_PRINTER_PANAMA_ERROR_ENTER_FISCAL_CREDIT_NOTE_NUMBER_MANUALLY";
	public final static String FISCAL_PRINTER_PANAMA_NEED_FISCAL_PRINTER_TO_CLOSE  			 = "FISCAL_PRINTER_PANAMA_NEED_FISCAL_PRINTER_TO_CLOSE";
	/**
	 * This constant's name ends in REOPEN, but its value ends in TO_OPEN. Lookups use the value,
	 * so the dictionary entry must be stored under the TO_OPEN spelling.
	 */
	public final static String FISCAL_PRINTER_PANAMA_NEED_FISCAL_PRINTER_TO_REOPEN  		 = "FISCAL_PRINTER_PANAMA_NEED_FISCAL_PRINTER_TO_OPEN";
}
