package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.Selection;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {

    public static class Shift implements Comparable {
        public String name;
        public int start;
        public int end;
        public Vector details = new Vector();

        public String toString() {
            return name;
        }
        
        public boolean isInShift(Date date) {
            boolean inShift = false;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // When start >= end the shift wraps past midnight: with start 22 and end 6, hours 22,
            // 23 and 0 to 5 match. When start equals end, every hour matches. The end hour is
            // always excluded.
            if(start >= end) {
                if(hour >= start || hour < end) {
                    inShift = true;
                }
            } else {
                if(hour >= start && hour < end) {
                    inShift = true;
                }
            }
            return inShift;
        }

        /**
         * Only the start hour is compared, so two different shifts with the same start compare as
         * 0. A TreeSet or TreeMap keyed on Shift keeps just one of them. Shift does not override
         * equals, so the equals check is an identity test.
         */
        public int compareTo(Object o) {
            int result = 0;
            if(!equals(o)) {
                if(start < ((Shift)o).start) {
                    result = -1;
                } else if(start > ((Shift)o).start) {
                    result = 1;
                }
            }
            return result;
        }
    }

    public static class ItemTotal {
        private String group;
        private String name;
        private long price;
        private int quantity;
        private long amount;

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }
        
        public long getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getAmount() {
            return amount;
        }
    }
    
    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;

        public String getName() {
            return name;
        }

        public int getOrderCount() {
            return orderCount;
        }

        public int getItemCount() {
            return itemCount;
        }

        public long getTotal() {
            return total;
        }
    }
    
    /**
     * The first total seen for a name is stored as the same object from orderTaxExemptTotals.
     * Later totals for that name are added into it, which also changes that object as seen through
     * the order's map.
     */
    private static void addOrderTaxExemptTotals(TreeMap<String, TaxExemptTotal> taxExemptTotals, TreeMap<String, TaxExemptTotal> orderTaxExemptTotals) {
        for(TaxExemptTotal tet : orderTaxExemptTotals.values()) {
            TaxExemptTotal total = taxExemptTotals.get(tet.getName());
            if(total == null) {
                taxExemptTotals.put(tet.getName(), tet);
            } else {
                total.orderCount += tet.orderCount;
                total.itemCount += tet.itemCount;
                total.total += tet.total;
            }
        }
    }
    
    /**
     * The map is keyed "group,name" and each value is a TreeMap keyed by price. Rows come out
     * sorted by group, then name, then ascending price. Entries of one group sit next to each
     * other, so a group header is printed only when the group changes. The title and the trailing
     * blank line appear only when the map has entries. Rows whose quantity nets to zero are not
     * printed.
     */
    private static void populateItemsSold(TreeMap map, String title, ArrayList<String> result, int charsPerLineSmall, boolean showPricing) {
        Iterator iter = map.keySet().iterator();
        String currentGroup = null;
        if(iter.hasNext()) {
            result.add(title);
        }
        while(iter.hasNext()) {
            String key = (String)iter.next();
            TreeMap itemsByPrice = (TreeMap)map.get(key);
            Iterator iter2 = itemsByPrice.keySet().iterator();
            while(iter2.hasNext()) {
                Long price = (Long)iter2.next();
                ItemTotal item = (ItemTotal)itemsByPrice.get(price);
                if(item.getQuantity() != 0) {
                    if(currentGroup == null || !currentGroup.equals(item.group)) {
                        currentGroup = item.group;
                        result.add("");
                        result.add(item.group);
                        result.add("");
                        // Below 56 columns each item takes two lines: the name and count, then the
                        // price and amount. At 56 or more it takes one line, with fixed
                        // 56-character headers.
                        if(charsPerLineSmall < 56) {
                            result.add(Formatter.rpad("ITEM", ' ', charsPerLineSmall - 7) + "     # ");
                            if(showPricing) result.add(Formatter.lpad("PRICE     AMOUNT", ' ', charsPerLineSmall));
                            result.add(Formatter.rpad("", '-', charsPerLineSmall));
                        } else {
                            if(showPricing) {
                                result.add("ITEM                              PRICE     #     AMOUNT");
                            } else {
                                result.add("ITEM                                        #           ");
                            }
                            result.add("--------------------------------------------------------");
                        }
                    }
                    
                    String line;
                    if(charsPerLineSmall < 56) {
                        // The count is padded to 5 and framed by spaces, 7 characters in all, so
                        // the name is padded to the width minus 7. The headers use the same width.
                        line = " " + Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " ";
                        line = Formatter.rpad(item.getName(), ' ', charsPerLineSmall - line.length()) + line;
                        result.add(line);
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
                        // The price takes the width minus 11, then a space and a 10-character
                        // amount, so the line fills the full width.
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getPrice()) : "", ' ', charsPerLineSmall - 11) + 
                                    " " + line;
                    } else {
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
                        line = Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " " + line;
                        line = Formatter.lpad(showPricing ? Formatter.formatAmount(item.getPrice()) : "", ' ', 10) + " " + line;
                        // The price (10), the count (5), the amount (10) and two spaces take 27
                        // characters. The name is padded to the width minus 28, and one more space
                        // separates it from the numbers.
                        line = Formatter.rpad(item.getName(), ' ', charsPerLineSmall - line.length() - 1) + " " + line;
                    }
                    result.add(line);
                }
            }
        }
        if(currentGroup != null) result.add("");
    }

    /**
     * Returns the TreeMaps under keys such as "ITEMS_SOLD" and "COMBO_SIDES_SOLD". A null shift
     * includes every non-future order. Otherwise an order is included only if its local creation
     * hour falls in the shift.
     */
    public static Hashtable getItemsSold(Store store, OrderManager orderManager, Shift shift) {
        Hashtable sold = new Hashtable();
        TreeMap itemsSold = new TreeMap();
        TreeMap combosSold = new TreeMap();
        TreeMap comboItemsSold = new TreeMap();
        TreeMap sidesSold = new TreeMap();
        TreeMap comboSidesSold = new TreeMap();
        TreeMap addlIngredientsSold = new TreeMap();
        TreeMap comboAddlIngredientsSold = new TreeMap();
        TreeMap preparationsSold = new TreeMap();
        TreeMap comboPreparationsSold = new TreeMap();
        TreeMap sidePreparationsSold = new TreeMap();
        TreeMap comboSidePreparationsSold = new TreeMap();
        Vector orders = new Vector();
        long total = 0;
        
        sold.put("ITEMS_SOLD", itemsSold);
        sold.put("COMBOS_SOLD", combosSold);
        sold.put("COMBO_ITEMS_SOLD", comboItemsSold);
        sold.put("SIDES_SOLD", sidesSold);
        sold.put("COMBO_SIDES_SOLD", comboSidesSold);
        sold.put("ADDL_INGREDIENTS_SOLD", addlIngredientsSold);
        sold.put("COMBO_ADDL_INGREDIENTS_SOLD", comboAddlIngredientsSold);
        sold.put("PREPARATIONS_SOLD", preparationsSold);
        sold.put("COMBO_PREPARATIONS_SOLD", comboPreparationsSold);
        sold.put("SIDE_PREPARATIONS_SOLD", sidePreparationsSold);
        sold.put("COMBO_SIDE_PREPARATIONS_SOLD", comboSidePreparationsSold);

        Enumeration e = orderManager.getOrders();
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if(!order.isFutureOrder() && (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    // Deposits and delivery charges are never counted as items sold.
                    if(selection instanceof com.selnoto.DepositSelection || selection instanceof com.selnoto.DeliveryChargeSelection) continue;
                    if(!(selection instanceof com.selnoto.ComboSelection)) {
                        total += populateMainSelectionInfo(selection, itemsSold, sidesSold, addlIngredientsSold, preparationsSold, sidePreparationsSold, store);
                    } else {
                        // The combo itself goes into combosSold and its components go into
                        // comboItemsSold. Sides, ingredients and preparations of both share the
                        // combo maps.
                        total += populateMainSelectionInfo(selection, combosSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
                        for(com.selnoto.MainSelection comboSel : ((ComboSelection)selection).getActiveSelections()) {
                            total += populateMainSelectionInfo(comboSel, comboItemsSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
                        }
                    }
                }
            }
        }
        return sold;    
    }

    public static ArrayList<String> getAttendanceReport(Store store, boolean showDisabledUsers, int charsPerLine) {
        ArrayList<String> lines = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        // Entries are listed in Attendance's natural order.
        TreeSet<Attendance> treeSet = new TreeSet<Attendance>(store.getAttendanceVector());
        lines.add("------ ATTENDANCE ------");
        lines.add("");
        lines.add("DATE: " + formatter.format(new Date()));
        lines.add("");
        for(Attendance a : treeSet) {
            if(a.getUser().isDisabled() && !showDisabledUsers) continue;
                
            String line = " " + Formatter.formatDate(a.getFinalStart());
            line = Formatter.rpad(a.getUser().getName(), ' ', charsPerLine - line.length()) + line;
            lines.add(line);
            // An open attendance with no end gets a blank second line, so every entry takes two
            // lines.
            if(a.getFinalEnd() != null) {
                String tips = "  Tips: " + Formatter.formatAmount(a.getCashTips() + a.getNonCashTips());
                String endDate = Formatter.formatDate(a.getFinalEnd());
                lines.add(Formatter.rpad(tips, ' ', charsPerLine - endDate.length()) + endDate);
            } else {
                lines.add("");
            }
        }
        lines.add("");
        lines.add("------ END ------");
        return lines;
    }
    
    public static ArrayList<String> getCustomerBalanceReport(Store store, Customer customer, long balance, int charsPerLine) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        ArrayList<String> lines = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        // Boolean.parseBoolean is true only for "true", ignoring case. A missing (null) parameter
        // turns the loyalty section off.
        boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
        
        lines.add("------ CUSTOMER BALANCE ------");
        lines.add("");
        lines.add("DATE: " + formatter.format(new Date()));
        lines.add("");
        lines.add(customer.getName());
        lines.add("");
        // With loyalty enabled, the points and the balance are right-aligned to charsPerLine.
        // Without it, the balance follows its label directly.
        if (moduleLoyalty) {
            String line = " " + customer.getLoyaltyPoints(store);
            lines.add(Formatter.rpad(resource.getString("LOYALTY_POINTS_BALANCE") + ": ", ' ', 
                charsPerLine - line.length()) + line);
            lines.add("");
            line = " " + Formatter.formatAmount(balance);
            lines.add(Formatter.rpad(resource.getString("BALANCE") + ": ", ' ', 
                charsPerLine - line.length()) + line);
            
        } else {
            lines.add(resource.getString("BALANCE") + ": " + Formatter.formatAmount(balance));
        }
        lines.add("");
        lines.add("------ END ------");
        return lines;
    }

    /**
     * Adds one row for the selection, keyed by group, name and price, then its sides, added
     * ingredients and preparations. Returns the sum of all their amounts.
     */
    private static long populateMainSelectionInfo(com.selnoto.MainSelection selection, 
            TreeMap<String, TreeMap<Long, ItemTotal>> itemsSold,
            TreeMap<String, TreeMap<Long, ItemTotal>> sidesSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> addlIngredientsSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> preparationsSold,
            TreeMap<String, TreeMap<Long, ItemTotal>> sidePreparationsSold, 
            Store store) {
        long total = 0;
        String group = CustomerOrder.getGroupName(store, selection);
        String multiplier = (String)selection.getMultiplierToString();
        String key = group;                         
        ItemTotal item = new ItemTotal();                    
        item.group = group;
        item.name = (multiplier == null ? "" : multiplier + " ") + selection.getName();
        // The price is the multiplier times the unit price, rounded up. For example, 0.5 × 199 =
        // 99.5 becomes 100.
        item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * selection.getPrice());
        // An order type of -9 makes the quantity and the amount negative. Such rows net against
        // other rows with the same key and price.
        item.quantity = (selection.getOrder().getType() == -9 ? -1 : 1) * selection.getAbsoluteQuantity();
        // The amount is rounded up once on the product, not computed as price × quantity. For
        // example, 0.5 × 199 × 3 = 298.5 becomes 299, while the stored price is 100.
        item.amount = (long)(selection.getOrder().getType() == -9 ? -1 : 1) * 
                             (long)Math.ceil(selection.getMultiplierForCalculation() * selection.getPrice() * selection.getAbsoluteQuantity());
        total += item.amount;
        key += "," + item.name;
        TreeMap<Long, ItemTotal> itemsByPrice = itemsSold.get(key);
        if(itemsByPrice == null) {
            itemsByPrice = new TreeMap<Long, ItemTotal>();
            itemsSold.put(key, itemsByPrice);
        }
        // Rows with the same key but different prices stay separate. Rows with a matching price
        // accumulate into the first ItemTotal stored.
        ItemTotal existing = itemsByPrice.get(item.price);
        if(existing == null) {
            itemsByPrice.put(item.price, item);
        } else {
            existing.quantity += item.quantity;
            existing.amount += item.amount;
        }
        total += populateSideInfo(selection, sidesSold, sidePreparationsSold, store);
        total += populateAddlIngredientsSold(selection, addlIngredientsSold, store);
        total += populatePreparationsSold(selection, preparationsSold, store);
        return total;
    }

    /**
     * Each side is split into up to three rows. "(Default)" rows carry no charge. "(Included)"
     * rows are the side quantity minus default and extra counts, priced at the addition price.
     * "(Extra)" rows are priced at the side's full price. Every count is scaled by the parent
     * selection's absolute quantity.
     */
    private static long populateSideInfo(com.selnoto.MainSelection selection, 
            TreeMap<String, TreeMap<Long, ItemTotal>> sidesSold, 
            TreeMap<String, TreeMap<Long, ItemTotal>> sidePreparationsSold, Store store) {
        long total = 0;
        for(com.selnoto.MainSelection.Side side : selection.getActiveSides()) {
            // A side with no recipe, or whose recipe has no group, is listed under "Non Grouped".
            RecipeGroup recipeGroup = side.getSelection().getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(side.getSelection().getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = (String)side.getSelection().getMultiplierToString();
            if(side.getDefaultCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Default)";
                // Default sides are counted but always add 0 to the price and the total.
                sideItem.price = 0;
                sideItem.quantity = (side.getSelection().getOrder().getType() == -9 ? -1 : 1) * 
                                            selection.getAbsoluteQuantity() * side.getDefaultCount();
                sideItem.amount = 0;
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }
            
            // This count is the side quantity minus default and extra counts. For example,
            // quantity 3 with 1 default and 1 extra gives 1 included.
            if(side.getSelection().getQuantity() - side.getDefaultCount() - side.getExtraCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Included)";
                sideItem.price = (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getAdditionPrice());
                sideItem.quantity = (side.getSelection().getOrder().getType() == -9 ? -1 : 1) *
                                            selection.getAbsoluteQuantity() * (side.getSelection().getQuantity() - side.getExtraCount() - side.getDefaultCount());
                sideItem.amount = (long)(side.getSelection().getOrder().getType() == -9 ? -1 : 1) *
                                            (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getAdditionPrice() * sideItem.quantity);
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }

            if(side.getExtraCount() != 0) {
                ItemTotal sideItem = new ItemTotal();
                sideItem.group = group;
                sideItem.name = (multiplier == null ? "" : multiplier + " ") + side.getSelection().getName() + " (Extra)";
                sideItem.price = (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getPrice());
                sideItem.quantity = (side.getSelection().getOrder().getType() == -9 ? -1 : 1) *
                                            selection.getAbsoluteQuantity() * side.getExtraCount();
                sideItem.amount = (long)(side.getSelection().getOrder().getType() == -9 ? -1 : 1) *
                                            (long)Math.ceil(selection.getMultiplierForCalculation() * side.getSelection().getPrice() * sideItem.quantity);
                String key = group + "," + sideItem.name;
                total += sideItem.amount;
                TreeMap<Long, ItemTotal> itemsByPrice = sidesSold.get(key);
                if(itemsByPrice == null) {
                    itemsByPrice = new TreeMap<Long, ItemTotal>();
                    sidesSold.put(key, itemsByPrice);
                }
                ItemTotal existing = itemsByPrice.get(sideItem.price);
                if(existing == null) {
                    itemsByPrice.put(sideItem.price, sideItem);
                } else {
                    existing.quantity += sideItem.quantity;
                    existing.amount += sideItem.amount;
                }
            }

            // Preparations on a side go to the side-preparation map, not the main preparation map.
            total += populatePreparationsSold(side.getSelection(), sidePreparationsSold, store);
        }
        return total;
    }

    private static long populateAddlIngredientsSold(com.selnoto.MainSelection selection, TreeMap<String, TreeMap<Long, ItemTotal>> addlIngredientsSold, Store store) {
        long total = 0;
        for(Selection.Change change : selection.getChanges()) {                      
            // The group comes from the parent selection's recipe, not from the ingredient.
            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = (String)selection.getMultiplierToString();
            ItemTotal item = new ItemTotal();                    
            item.group = group;
            item.name = (multiplier == null ? "" : multiplier + " ") + change.getIngredient().getName();
            item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * change.getCharge());
            // The quantity is the selection quantity times the change quantity. For example, 2
            // items each with 3 of an ingredient count 6.
            item.quantity = (selection.getOrder().getType() == -9 ? -1 : 1) * selection.getAbsoluteQuantity() * change.getQuantity();
            item.amount = (long)(selection.getOrder().getType() == -9 ? -1 : 1) *
                         (long)Math.ceil(selection.getMultiplierForCalculation() * change.getCharge() * selection.getAbsoluteQuantity() * change.getQuantity());
            String key = group + "," + item.name;
            total += item.amount;
            TreeMap<Long, ItemTotal> itemsByPrice = addlIngredientsSold.get(key);
            if(itemsByPrice == null) {
                itemsByPrice = new TreeMap<Long, ItemTotal>();
                addlIngredientsSold.put(key, itemsByPrice);
            }
            ItemTotal existing = itemsByPrice.get(item.price);
            if(existing == null) {
                itemsByPrice.put(item.price, item);
            } else {
                existing.quantity += item.quantity;
                existing.amount += item.amount;
            }
        }
        return total;
    }

    private static long populatePreparationsSold(Selection selection, TreeMap<String, TreeMap<Long, ItemTotal>> preparationsSold, Store store) {
        long total = 0;
        for(Selection.PreparationCharge pc : selection.getPreparationCharges()) {                      
            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            String group = recipeGroup == null ? "Non Grouped" : recipeGroup.getName();
            String multiplier = (String)selection.getMultiplierToString();
            ItemTotal item = new ItemTotal();                    
            item.group = group;
            item.name = (multiplier == null ? "" : multiplier + " ") + pc.getPreparation().getName();
            item.price = (long)Math.ceil(selection.getMultiplierForCalculation() * pc.getCharge());
            // A preparation charge counts once per unit of the selection, with no per-change
            // quantity.
            item.quantity = (selection.getOrder().getType() == -9 ? -1 : 1) * selection.getAbsoluteQuantity();
            item.amount = (long)(selection.getOrder().getType() == -9 ? -1 : 1) *
                         (long)Math.ceil(selection.getMultiplierForCalculation() * pc.getCharge() * selection.getAbsoluteQuantity());
            String key = group + "," + item.name;
            total += item.amount;
            TreeMap<Long, ItemTotal> itemsByPrice = preparationsSold.get(key);
            if(itemsByPrice == null) {
                itemsByPrice = new TreeMap<Long, ItemTotal>();
                preparationsSold.put(key, itemsByPrice);
            }
            ItemTotal existing = itemsByPrice.get(item.price);
            if(existing == null) {
                itemsByPrice.put(item.price, item);
            } else {
                existing.quantity += item.quantity;
                existing.amount += item.amount;
            }
        }
        return total;
    }

}
