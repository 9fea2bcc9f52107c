/*
 * Pairs an entity kind from the nested Type enum with a string id, and either builds or parses
 * that pair. The string constructor reads text such as "orderType_12": it maps the first
 * underscore-separated token to a kind by its suffix and keeps the second token as the id. The
 * static factories instead take a fixed kind and turn an Integer id, or a name, into text. Both
 * paths leave the kind and id in the inherited type and id fields, which equals compares.
 */
package com.selnoto.one.push.id;

import java.util.StringTokenizer;

public class Instance extends Identity { 
    
    /**
     * Each constant's suffix is the short text that identifies it in parsed strings, while its
     * label is the constant name, so ORDER_TYPE has suffix "orderType" and label "ORDER_TYPE".
     */
    public enum Type implements IdentityType {
        STORE("store"),
        SETTING("setting"),
        URL("url"),
        AREA("area"),
        ORDER_TYPE("orderType"),
        ORDER_AREA("orderArea"),
        SETUP("setup"),
        SALES_GROUP("salesGroup"),
        TAX("tax"),
        DISCOUNT("discount"),
        COMP("comp"),
        PAY_TYPE("payType"),
        DONATION("donation"),
        CHARITY("charity"),
        CURRENCY("currency"),
        ORDER("order"),
        SELECTION("selection"),
        PAYMENT("payment"),
        CASH_IN_OUT("cashInOut"),
        BATCH("batch"),
        MENU("menu"),
        SECTION("section"),
        ITEM("item"),
        RECIPE("recipe"),
        RECIPE_GROUP("recipeGroup"),
        MOD("mod"),
        CHOICE("choice"),
        COMBO_GROUP("comboGroup"),
        COMBO_CHOICE("comboChoice"),
        TERMINAL("terminal"),
        DRAWER("drawer"),
        EMV("emv"),
        PRINTER("printer"),
        PRINTER_BACKUP("printerBackup"),
        PRINTER_DEPENDENT("printerDependent"),
        SAFE("safe"),
        KVD("kvd"),
        KVD_DEPENDENT("kvdDependent"),
        INGREDIENT("ingredient"),
        USER("user"),
        ROLE("role"),
        SHIFT("shift"),
        ATTENDANCE("attendance"),
        COMMUNITY("community"),
        ENTERPRISE("enterprise"),
        CUSTOMER("customer");
    
        private final String suffix;

        Type(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
            
        public String getLabel() {
            return name();
        }
        
        /**
         * Scans the constants in declaration order and returns the first whose suffix equals the
         * text ignoring case, so "ORDERTYPE" and "ordertype" both give ORDER_TYPE; unmatched or
         * null text yields null, since equalsIgnoreCase(null) is false.
         */
        public static Type fromString(String text) {
            for (Type b : Type.values()) {
                if (b.suffix.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }        
        
    }    
    
    /**
     * Parses "suffix_id" text. A string without an underscore sets only the kind and leaves the id
     * unassigned, and tokens after the second are dropped, so "item_5_x" gives ITEM with id "5".
     * An unknown suffix leaves the kind null, but the id is still read.
     */
    public Instance(String string) {
        // StringTokenizer skips empty tokens, so leading or repeated underscores vanish: "_5"
        // yields the single token "5", which matches no suffix, and then no id is read.
        StringTokenizer st = new StringTokenizer(string, "_");
        if(st.hasMoreTokens()) {
            String nt = st.nextToken();
            type = Type.fromString(nt);
            if(type == null) {
                type = Type.fromString(nt);
            }
        }
        // Only the second token becomes the id; for "store_7" that is "7".
        if(st.hasMoreTokens()) {
            id = st.nextToken();
        }        
    }
 
    /**
     * Used by every static factory below, each of which fixes the kind and passes the id already
     * converted to text.
     */
    protected Instance(Type type, String id) {
        super(type, id);
    }
    
    /**
     * Each Integer-taking factory stores id.toString(), so Store(42) holds id "42"; a null Integer
     * throws NullPointerException before construction.
     */
    public static Instance Store(Integer id) {
        return new Instance(Type.STORE, id.toString());
    }

    public static Instance Setting(Integer id) {
        return new Instance(Type.SETTING, id.toString());
    }

    /**
     * Name-based overload that stores the text unchanged as the id, so a setting can be keyed by
     * name or by number.
     */
    public static Instance Setting(String name) {
        return new Instance(Type.SETTING, name);
    }

    public static Instance Url(Integer id) {
        return new Instance(Type.URL, id.toString());
    }

    public static Instance Area(Integer id) {
        return new Instance(Type.AREA, id.toString());
    }

    public static Instance OrderType(Integer type) {
        return new Instance(Type.ORDER_TYPE, type.toString());
    }

    public static Instance OrderArea(Integer id) {
        return new Instance(Type.ORDER_AREA, id.toString());
    }

    /**
     * Takes only a name; no numeric form of this kind is offered here.
     */
    public static Instance Setup(String name) {
        return new Instance(Type.SETUP, name);
    }

    public static Instance SalesGroup(Integer id) {
        return new Instance(Type.SALES_GROUP, id.toString());
    }

    public static Instance Tax(Integer id) {
        return new Instance(Type.TAX, id.toString());
    }

    public static Instance Discount(Integer id) {
        return new Instance(Type.DISCOUNT, id.toString());
    }

    public static Instance Comp(Integer id) {
        return new Instance(Type.COMP, id.toString());
    }

    public static Instance PayType(Integer id) {
        return new Instance(Type.PAY_TYPE, id.toString());
    }

    public static Instance Donation(Integer id) {
        return new Instance(Type.DONATION, id.toString());
    }

    public static Instance Charity(Integer id) {
        return new Instance(Type.CHARITY, id.toString());
    }

    public static Instance Currency(Integer id) {
        return new Instance(Type.CURRENCY, id.toString());
    }

    public static Instance Order(Integer id) {
        return new Instance(Type.ORDER, id.toString());
    }

    public static Instance Selection(Integer id) {
        return new Instance(Type.SELECTION, id.toString());
    }

    public static Instance Payment(Integer id) {
        return new Instance(Type.PAYMENT, id.toString());
    }

    public static Instance CashInOut(Integer id) {
        return new Instance(Type.CASH_IN_OUT, id.toString());
    }

    public static Instance Batch(Integer id) {
        return new Instance(Type.BATCH, id.toString());
    }

    public static Instance Menu(Integer id) {
        return new Instance(Type.MENU, id.toString());
    }

    public static Instance Section(Integer id) {
        return new Instance(Type.SECTION, id.toString());
    }

    public static Instance Item(Integer id) {
        return new Instance(Type.ITEM, id.toString());
    }

    public static Instance Recipe(Integer id) {
        return new Instance(Type.RECIPE, id.toString());
    }

    public static Instance RecipeGroup(Integer id) {
        return new Instance(Type.RECIPE_GROUP, id.toString());
    }

    /**
     * Named Modifier but builds the MOD kind, whose suffix is "mod".
     */
    public static Instance Modifier(Integer id) {
        return new Instance(Type.MOD, id.toString());
    }

    public static Instance Choice(Integer id) {
        return new Instance(Type.CHOICE, id.toString());
    }

    public static Instance ComboGroup(Integer id) {
        return new Instance(Type.COMBO_GROUP, id.toString());
    }

    public static Instance ComboChoice(Integer id) {
        return new Instance(Type.COMBO_CHOICE, id.toString());
    }

    public static Instance Terminal(Integer id) {
        return new Instance(Type.TERMINAL, id.toString());
    }

    public static Instance Drawer(Integer id) {
        return new Instance(Type.DRAWER, id.toString());
    }

    public static Instance Emv(Integer id) {
        return new Instance(Type.EMV, id.toString());
    }

    public static Instance Printer(Integer id) {
        return new Instance(Type.PRINTER, id.toString());
    }

    public static Instance PrinterBackup(Integer id) {
        return new Instance(Type.PRINTER_BACKUP, id.toString());
    }

    public static Instance PrinterDependent(Integer id) {
        return new Instance(Type.PRINTER_DEPENDENT, id.toString());
    }

    public static Instance Safe(Integer id) {
        return new Instance(Type.SAFE, id.toString());
    }

    public static Instance Kvd(Integer id) {
        return new Instance(Type.KVD, id.toString());
    }

    public static Instance KvdDependent(Integer id) {
        return new Instance(Type.KVD_DEPENDENT, id.toString());
    }

    public static Instance Ingredient(Integer id) {
        return new Instance(Type.INGREDIENT, id.toString());
    }

    public static Instance User(Integer id) {
        return new Instance(Type.USER, id.toString());
    }

    public static Instance Role(Integer id) {
        return new Instance(Type.ROLE, id.toString());
    }

    public static Instance Shift(Integer id) {
        return new Instance(Type.SHIFT, id.toString());
    }

    public static Instance Attendance(Integer id) {
        return new Instance(Type.ATTENDANCE, id.toString());
    }

    public static Instance Community(Integer id) {
        return new Instance(Type.COMMUNITY, id.toString());
    }

    public static Instance Enterprise(Integer id) {
        return new Instance(Type.ENTERPRISE, id.toString());
    }

    public static Instance Customer(Integer id) {
        return new Instance(Type.CUSTOMER, id.toString());
    }

    /**
     * Two instances are equal when both id and kind match, each compared with null equal only to
     * null; a non-Instance argument, including null, returns false because instanceof fails.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Instance)) {
            return false;
        }
        Instance other = (Instance) object;
        // The id is checked first; a null id on one side and a non-null id on the other fails in
        // either direction.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        if ((this.type == null && other.type != null) || (this.type != null && !this.type.equals(other.type))) {
            return false;
        }
        return true;
    }
    
}
