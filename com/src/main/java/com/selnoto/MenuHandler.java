/*
 * Declares named int constants and nothing else, with no methods, no state and no calls. The first
 * block holds three triples: DATE_UPDATED, DATE_UPDATED_MILLIS and DATA take 0 to 2; OBJ_TYPE,
 * OBJ_DISABLED and OBJ_DATA take 0 to 2 again; and the TYPE codes take 0 to 22. Every later block,
 * set off by a blank line, names the members of one kind of record. Each block numbers its names
 * consecutively from zero with no gaps, so the same number recurs in many blocks and means
 * something only together with the block it comes from. All values are compile-time constants, so
 * classes that use them keep copies of the numbers and must be recompiled after any change here.
 */
package com.selnoto;

/**
 * Interface fields are implicitly public, static and final, so an implementing class, or one that
 * imports them statically, can use these names unqualified; implementing it adds no methods to
 * write.
 */
public interface MenuHandler {

   /**
    * DATE_UPDATED and OBJ_TYPE are both 0, and DATA and OBJ_DATA are both 2; all are plain ints,
    * so the compiler cannot catch a name taken from the wrong triple.
    */
   static final int DATE_UPDATED = 0;
   static final int DATE_UPDATED_MILLIS = 1;
   static final int DATA = 2;
   static final int OBJ_TYPE = 0;
   static final int OBJ_DISABLED = 1;
   static final int OBJ_DATA = 2;
   /**
    * Codes 0 to 13 follow the alphabetical order of their names and 14 to 22 do not; the next
    * unused code is 23, and putting a new code in alphabetical place would renumber every code
    * after it.
    */
   static final int TYPE_ADDITIONAL_INGREDIENT = 0;
   static final int TYPE_INGREDIENT = 1;
   static final int TYPE_ITEM = 2;
   static final int TYPE_MAIN_ITEM = 3;
   static final int TYPE_MENU = 4;
   static final int TYPE_PREPARATION = 5;
   static final int TYPE_PREPARATION_GROUP = 6;
   static final int TYPE_PRINTER = 7;
   static final int TYPE_RECIPE = 8;
   static final int TYPE_RECIPE_INGREDIENT = 9;
   static final int TYPE_RECIPE_PREPARATION = 10;
   static final int TYPE_SECTION = 11;
   static final int TYPE_SIDE_ITEM = 12;
   static final int TYPE_SPECIAL_ITEM = 13;
   static final int TYPE_RECIPE_GROUP = 14;
   static final int TYPE_SCHEDULE = 15;
   /**
    * Backup printers, dependent printers and dependent kitchen displays have codes of their own,
    * 16, 20 and 22, apart from TYPE_PRINTER at 7 and TYPE_KITCHEN_DISPLAY at 19.
    */
   static final int TYPE_BACKUP_PRINTER = 16;
   static final int TYPE_COMBO_GROUP = 17;
   static final int TYPE_COMBO_ITEM = 18;
   static final int TYPE_KITCHEN_DISPLAY = 19;
   static final int TYPE_DEPENDENT_PRINTER = 20;
   static final int TYPE_COMP = 21;
   static final int TYPE_DEPENDENT_KITCHEN_DISPLAY = 22;

   /**
    * ID through RECIPE_ID, 0 to 3, match the ITEM, MAIN_ITEM, SIDE_ITEM and SPECIAL_ITEM blocks,
    * and the match with MAIN_ITEM and SIDE_ITEM holds up to VALID_TO at 6; from 7 on they part,
    * for example 7 is TAXES here but ADDITION_PRICE for a side item, whose TAXES is 8.
    */
   static final int ADDITIONAL_INGREDIENT_ID = 0;
   static final int ADDITIONAL_INGREDIENT_NAME = 1;
   static final int ADDITIONAL_INGREDIENT_PRICE = 2;
   static final int ADDITIONAL_INGREDIENT_RECIPE_ID = 3;
   static final int ADDITIONAL_INGREDIENT_AVAILABLE = 4;
   static final int ADDITIONAL_INGREDIENT_VALID_FROM = 5;
   static final int ADDITIONAL_INGREDIENT_VALID_TO = 6;
   static final int ADDITIONAL_INGREDIENT_TAXES = 7;

   static final int INGREDIENT_ID = 0;
   static final int INGREDIENT_NAME = 1;
   static final int INGREDIENT_ANNOUNCER_NAME = 2;

   static final int ITEM_ID = 0;
   static final int ITEM_NAME = 1;
   static final int ITEM_PRICE = 2;
   static final int ITEM_RECIPE_ID = 3;

   static final int MAIN_ITEM_ID = 0;
   static final int MAIN_ITEM_NAME = 1;
   static final int MAIN_ITEM_PRICE = 2;
   static final int MAIN_ITEM_RECIPE_ID = 3;
   static final int MAIN_ITEM_AVAILABLE = 4; 
   static final int MAIN_ITEM_VALID_FROM = 5; 
   static final int MAIN_ITEM_VALID_TO = 6; 
   static final int MAIN_ITEM_SIDE_COUNT = 7; 
   static final int MAIN_ITEM_SIDE_ITEMS = 8;
   static final int MAIN_ITEM_EXEMPTIONS = 9;
   static final int MAIN_ITEM_SHORTCUT = 10;
   static final int MAIN_ITEM_PROMPT_FOR_PRICE = 11;
   static final int MAIN_ITEM_PREP_CHARGES = 12;
   static final int MAIN_ITEM_BACKGROUND_COLOR = 13;
   static final int MAIN_ITEM_FONT_COLOR = 14;
   static final int MAIN_ITEM_USE_SCALE = 15;
   static final int MAIN_ITEM_TIME_BASED = 16;
   static final int MAIN_ITEM_PROMPT_FOR_QUANTITY = 17;
   static final int MAIN_ITEM_TAXES = 18;
   static final int MAIN_ITEM_PROMPT_FOR_NAME = 19;
   
   /**
    * Names that read alike are not interchangeable with the main-item block: SIDE_COUNT is 3 here
    * but 7 there, and TAXES is 23 here but 18 there.
    */
   static final int COMBO_ITEM_ID = 0;
   static final int COMBO_ITEM_NAME = 1;
   static final int COMBO_ITEM_PRICE = 2;
   static final int COMBO_ITEM_SIDE_COUNT = 3;
   static final int COMBO_ITEM_SIDE_ITEMS = 4;
   static final int COMBO_ITEM_EXEMPTIONS = 5;
   static final int COMBO_ITEM_SHORTCUT = 6;
   static final int COMBO_ITEM_MAIN_ITEMS = 7;
   static final int COMBO_ITEM_COMBO_GROUPS = 8;
   static final int COMBO_ITEM_AVAILABLE = 9; 
   static final int COMBO_ITEM_PROMPT_FOR_PRICE = 10;
   static final int COMBO_ITEM_PREP_CHARGES = 11;
   static final int COMBO_ITEM_BACKGROUND_COLOR = 12;
   static final int COMBO_ITEM_FONT_COLOR = 13;
   static final int COMBO_ITEM_LOYALTY_POINTS = 14; 
   static final int COMBO_ITEM_LOYALTY_POINTS_NEEDED = 15; 
   static final int COMBO_ITEM_VIDEO_PATH = 16;
   static final int COMBO_ITEM_VIDEO_LAST_MODIFIED = 17;
   static final int COMBO_ITEM_ICON_PATH = 18;
   static final int COMBO_ITEM_ICON_LAST_MODIFIED = 19;
   static final int COMBO_ITEM_USE_SCALE = 20;
   static final int COMBO_ITEM_TIME_BASED = 21;
   static final int COMBO_ITEM_PROMPT_FOR_QUANTITY = 22;
   static final int COMBO_ITEM_TAXES = 23;
   static final int COMBO_ITEM_ANNOUNCER_NAME = 24;
   static final int COMBO_ITEM_PROMPT_FOR_NAME = 25;

   /**
    * A separate two-member block, 0 and 1, distinct from COMBO_ITEM_COMBO_GROUPS, which is 8 in
    * the combo-item block.
    */
   static final int COMBO_ITEM_COMBO_GROUP_ID = 0;
   static final int COMBO_ITEM_COMBO_GROUP_ITEM_COUNT = 1;

   static final int COMBO_GROUP_ID = 0;
   static final int COMBO_GROUP_NAME = 1;
   static final int COMBO_GROUP_MAIN_ITEMS = 2;
   
   /**
    * ADDITION_PRICE and ADDITION_TAXES sit at 1 and 2 here but at 7 and 9 in the side-item block.
    */
   static final int COMBO_GROUP_MAIN_ITEM_ID = 0;
   static final int COMBO_GROUP_MAIN_ITEM_ADDITION_PRICE = 1;
   static final int COMBO_GROUP_MAIN_ITEM_ADDITION_TAXES = 2;
      
   static final int MENU_ID = 0;
   static final int MENU_NAME = 1;
   static final int MENU_FILLER_DATE_0 = 2;
   static final int MENU_FILLER_BOOLEAN = 3; // NOT USED
   static final int MENU_FILLER_DATE_1 = 4; // NOT USED
   static final int MENU_SECTIONS = 5;
   static final int MENU_SIDE_ITEMS = 6;
   static final int MENU_ADDL_INGREDIENTS = 7;
   static final int MENU_SCHEDULES = 8;
   static final int MENU_PREP_CHARGES = 9;
   static final int MENU_AREAS = 10;
   static final int MENU_COMBINE_SIDES = 11;
   static final int MENU_GROUP_SIDE_BUTTONS = 12;
   static final int MENU_BACKGROUND_COLOR = 13;
   static final int MENU_FONT_COLOR = 14;

   static final int PREPARATION_ID = 0;
   static final int PREPARATION_NAME = 1;
   static final int PREPARATION_PRICE = 2;
   static final int PREPARATION_TAXES = 3;
   static final int PREPARATION_ANNOUNCER_NAME = 4;
   static final int PREPARATION_MULTIPLIER = 5;
   static final int PREPARATION_PREFIX = 6;
   static final int PREPARATION_PREP_TIME = 7;
   static final int PREPARATION_BACKGROUND_COLOR = 8;
   static final int PREPARATION_FONT_COLOR = 9;

   static final int PREPARATION_GROUP_ID = 0;
   static final int PREPARATION_GROUP_NAME = 1;
   static final int PREPARATION_GROUP_MAX_ALLOWED = 2;
   static final int PREPARATION_GROUP_MIN_ALLOWED = 3;
   static final int PREPARATION_GROUP_STORE_WIDE = 4;
   static final int PREPARATION_GROUP_PREPARATIONS = 5;
   static final int PREPARATION_GROUP_BACKGROUND_COLOR = 6;
   static final int PREPARATION_GROUP_FONT_COLOR = 7;

   /**
    * Printer and kitchen-display names that match differ in value, because PRINTER_TYPE takes 2
    * here: URL is 3 for a printer but 2 for a kitchen display, CHANGES_ONLY through ORDER_TYPES
    * are shifted by one, and PARAMS is 19 against 7.
    */
   static final int PRINTER_ID = 0;
   static final int PRINTER_NAME = 1;
   static final int PRINTER_TYPE = 2;
   static final int PRINTER_URL = 3;
   static final int PRINTER_CHANGES_ONLY = 4;
   static final int PRINTER_RECIPES = 5;
   static final int PRINTER_AREAS = 6;
   static final int PRINTER_ORDER_TYPES = 7;
   static final int PRINTER_TRAILING_BLANK_LINES = 8;
   static final int PRINTER_ORDER_AREAS = 9;
   static final int PRINTER_ANNOUNCE_INDIVIDUALLY = 10;
   static final int PRINTER_HANDHELD_PRINTER = 11;
   static final int PRINTER_CHAR_SET = 12;
   static final int PRINTER_CHANGES_PRINT_MODE = 13;
   static final int PRINTER_NEW_ITEMS_ONLY = 14;
   static final int PRINTER_GROUP_BY = 15;
   static final int PRINTER_LABEL_PRINTER = 16;
   static final int PRINTER_CHARS_PER_LINE = 17;
   static final int PRINTER_LEADING_BLANK_LINES = 18;
   static final int PRINTER_PARAMS = 19;

   static final int PARAM_KEY = 0;
   static final int PARAM_VALUE = 1;

   /**
    * The backup-printer, dependent-printer and dependent-kitchen-display blocks share one shape,
    * an id at 0 and a second entry at 1.
    */
   static final int PRINTER_BACKUP_ID = 0;
   static final int PRINTER_BACKUP_PRINTERS = 1;

   static final int PRINTER_DEPENDENT_ID = 0;
   static final int PRINTER_DEPENDENT_PRINTERS = 1;
   
   static final int KITCHEN_DISPLAY_ID = 0;
   static final int KITCHEN_DISPLAY_NAME = 1;
   static final int KITCHEN_DISPLAY_URL = 2;
   static final int KITCHEN_DISPLAY_CHANGES_ONLY = 3;
   static final int KITCHEN_DISPLAY_RECIPES = 4;
   static final int KITCHEN_DISPLAY_AREAS = 5;
   static final int KITCHEN_DISPLAY_ORDER_TYPES = 6;
   static final int KITCHEN_DISPLAY_PARAMS = 7;

   static final int KITCHEN_DISPLAY_DEPENDENT_ID = 0;
   static final int KITCHEN_DISPLAY_DEPENDENT_KITCHEN_DISPLAYS = 1;
   
   /**
    * RECIPE_GROUP_ID, which is 0, is the first name of the recipe-group block below and not the
    * recipe's own group entry; that entry is RECIPE_RECIPE_GROUP_ID at 4.
    */
   static final int RECIPE_ID = 0;
   static final int RECIPE_NAME = 1;
   static final int RECIPE_INGREDIENTS = 2;
   static final int RECIPE_PREPARATIONS = 3;
   static final int RECIPE_RECIPE_GROUP_ID = 4;
   static final int RECIPE_BAR_CODE = 5;
   static final int RECIPE_USE_AVAILABILITY = 6;
   static final int RECIPE_AVAILABLE = 7; 
   static final int RECIPE_LOYALTY_POINTS = 8; 
   static final int RECIPE_LOYALTY_POINTS_NEEDED = 9; 
   static final int RECIPE_VIDEO_PATH = 10;
   static final int RECIPE_VIDEO_LAST_MODIFIED = 11;
   static final int RECIPE_DESCRIPTION = 12;
   static final int RECIPE_ICON_PATH = 13;
   static final int RECIPE_ICON_LAST_MODIFIED = 14;
   static final int RECIPE_CALORIES = 15;
   static final int RECIPE_ANNOUNCER_NAME = 16;
   static final int RECIPE_PREP_TIME = 17;

   static final int RECIPE_GROUP_ID = 0;
   static final int RECIPE_GROUP_NAME = 1;
   static final int RECIPE_GROUP_PARENT_ID = 2;
   static final int RECIPE_GROUP_USE_FOR_SEAT_COUNT = 3;
   static final int RECIPE_GROUP_GROUP = 4;

   static final int RECIPE_INGREDIENT_ID = 0;
   static final int RECIPE_INGREDIENT_REQUIRED = 1;
   static final int RECIPE_INGREDIENT_MODIFIABLE = 2;
   static final int RECIPE_INGREDIENT_RECIPE_ID = 3;
   static final int RECIPE_INGREDIENT_MEASUREMENT_TYPE = 4;
   static final int RECIPE_INGREDIENT_MEASUREMENT_UNIT = 5;
   static final int RECIPE_INGREDIENT_MEASUREMENT_VALUE = 6;

   /**
    * These names begin with RECIPE_PREPARATION_GROUP, while the nearest type code is
    * TYPE_RECIPE_PREPARATION at 10; no TYPE code carries the longer name.
    */
   static final int RECIPE_PREPARATION_GROUP_ID = 0;
   static final int RECIPE_PREPARATION_GROUP_REQUIRED = 1;
   static final int RECIPE_PREPARATION_GROUP_RECIPE_ID = 2;

   static final int SECTION_ID = 0;
   static final int SECTION_NAME = 1;
   static final int SECTION_ITEMS = 2;
   static final int SECTION_SECTIONS = 3;
   static final int SECTION_PREP_CHARGES = 4;
   
   static final int SCHEDULE_ID = 0;
   static final int SCHEDULE_START_DATE = 1;
   static final int SCHEDULE_END_DATE = 2;
   static final int SCHEDULE_START_DAILY_TIME = 3;
   static final int SCHEDULE_END_DAILY_TIME = 4;
   static final int SCHEDULE_DAYS_OF_WEEK = 5;

   static final int SIDE_ITEM_ID = 0;
   static final int SIDE_ITEM_NAME = 1;
   static final int SIDE_ITEM_PRICE = 2;
   static final int SIDE_ITEM_RECIPE_ID = 3;
   static final int SIDE_ITEM_AVAILABLE = 4;
   static final int SIDE_ITEM_VALID_FROM = 5;
   static final int SIDE_ITEM_VALID_TO = 6;
   static final int SIDE_ITEM_ADDITION_PRICE = 7;
   static final int SIDE_ITEM_TAXES = 8;
   static final int SIDE_ITEM_ADDITION_TAXES = 9;

   /**
    * Special items part from main and side items after RECIPE_ID: SIDE_COUNT is 4 here but 7 for a
    * main item, and AVAILABLE is 6 here but 4 for main and side items.
    */
   static final int SPECIAL_ITEM_ID = 0;
   static final int SPECIAL_ITEM_NAME = 1;
   static final int SPECIAL_ITEM_PRICE = 2;
   static final int SPECIAL_ITEM_RECIPE_ID = 3;
   static final int SPECIAL_ITEM_SIDE_COUNT = 4;
   static final int SPECIAL_ITEM_SIDE_ITEMS = 5;
   static final int SPECIAL_ITEM_AVAILABLE = 6;
   static final int SPECIAL_ITEM_VALID_FROM = 7;
   static final int SPECIAL_ITEM_VALID_TO = 8;

   /**
    * Same shape as the combo-group main-item block, with an id at 0, an amount at 1 and taxes at
    * 2, though the names differ.
    */
   static final int MENU_PREP_CHARGE_PREPARATION_ID = 0;
   static final int MENU_PREP_CHARGE_CHARGE = 1;
   static final int MENU_PREP_CHARGE_TAXES = 2;

   /**
    * COMP_SCHEDULES, 4, and SCHEDULE_ID, 0, belong to different blocks; like every block here,
    * this one starts at 0 with no gaps, so its six names take 0 to 5.
    */
   static final int COMP_ID = 0;
   static final int COMP_NAME = 1;
   static final int COMP_PERCENTAGE = 2;
   static final int COMP_PERMISSION = 3;
   static final int COMP_SCHEDULES = 4;
   static final int COMP_RECIPE_GROUPS = 5;

}
