package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class Reports extends com.selnoto.Reports {
        
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;
        
        public String getName() {
            return this.name;
        }
        
        public long getQuantity() {
            return quantity;
        }
        
        public long getTotal() {
            return total;
        }
        
        public long getCompTotal() {
            return compTotal;
        }
    }
    
    public static ArrayList<String> getSalesByGroupReport(TreeMap recipeGroupTotals, Long compTotal, Long discountTotal, int charsPerLine, 
             int charsPerLineSmall, boolean afterComp) {
        ArrayList<String> result = new ArrayList<String>();
        int quantityTotal = 0;
        result.add(Formatter.rpad("", '=', charsPerLine));
        result.add("");
        result.add(Formatter.center("SALES BY GROUP" + (afterComp ? " AFTER COMP" : ""), ' ', charsPerLineSmall));
        // These sums use gross group totals, so comps are never deducted here.
        long total = 0;
        Iterator recipeGroupTotalsIter = recipeGroupTotals.values().iterator();
        while (recipeGroupTotalsIter.hasNext()){
            RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal)recipeGroupTotalsIter.next();
            total += recipeGroupTotal.getTotal();
            quantityTotal += recipeGroupTotal.getQuantity();
        }
        
        // narrow paper: group name and figures go on separate lines
        if (charsPerLineSmall < 56) {
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            result.add(Formatter.rpad("Group", ' ', charsPerLineSmall));
            result.add(Formatter.lpad("Qty        Total    Pct", ' ', charsPerLineSmall));
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
        } else {
            result.add("--------------------------------------------------------");
            result.add("Group                            Qty        Total    Pct");
            result.add("--------------------------------------------------------");
        }        
        // TreeMap key order sets the print order. The keys must be Strings and are printed as the
        // group label.
        recipeGroupTotalsIter = recipeGroupTotals.keySet().iterator();
        while (recipeGroupTotalsIter.hasNext()){
            String current = (String)recipeGroupTotalsIter.next();
            RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal)recipeGroupTotals.get(current);
            String line;
            if (charsPerLineSmall < 56) {
                line = Formatter.rpad(current, ' ', charsPerLineSmall);
                result.add(line);
                // On narrow paper the quantity gets charsPerLineSmall - 20 columns, and the amount
                // (1+12) and percent (1+6) fields fill the last 20.
                line = Formatter.lpad(Long.toString(recipeGroupTotal.getQuantity()), ' ', charsPerLineSmall - 20);
            } else {
                // The wide row widths add up to charsPerLineSmall: the name takes w-27, then 7, 13
                // and 7 go to quantity, amount and percent.
                line = Formatter.rpad(current, ' ', charsPerLineSmall - 27);
                line += " " + Formatter.lpad(Long.toString(recipeGroupTotal.getQuantity()), ' ', 6);
            }
            line += " " + Formatter.lpad(Formatter.formatAmount(recipeGroupTotal.getTotal() - (afterComp ? recipeGroupTotal.getCompTotal() : 0)), ' ', 12);
            // Each group's share is scaled by 10000 and integer-divided by the gross total, which
            // excludes comps even when afterComp is set. For example, a net of 2500 out of a total
            // of 10000 gives 2500. The zero check avoids division by zero.
            line += " " + Formatter.lpad(Formatter.formatAmount(total == 0 ? 0 : Formatter.parseAmount(Long.toString(10000 * (recipeGroupTotal.getTotal() - (afterComp ? recipeGroupTotal.getCompTotal() : 0)) / total))), ' ', 6);
            result.add(line);
        }
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        String line = Formatter.rpad("Total", ' ', charsPerLineSmall - 27);
        line += " " + Formatter.lpad(Long.toString(quantityTotal), ' ', 6);
        // Padding to 20 leaves the percent column blank.
        line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total + (afterComp ? compTotal : 0)), ' ', 12), ' ', 20);
        result.add(line);
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        // The comp row is left out in after-comp mode because the group amounts already have comps
        // taken off.
        if (!afterComp) {
            line = Formatter.rpad("Comp Total", ' ', charsPerLineSmall - 20);
            // A zero or negative amount prints its negation inside parentheses, so a zero amount
            // also appears in parentheses.
            if (compTotal <= 0) {
                line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-compTotal), ' ', 12) + ")", ' ', 20);
            } else {
                line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12), ' ', 20);
            }
            result.add(line);
        }
        line = Formatter.rpad(charsPerLineSmall < 56 ? "Disc Total" : "Discount Total", ' ', 
                charsPerLineSmall - 20);
        if (discountTotal <= 0) {
            line += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-discountTotal), ' ', 12) + ")", ' ', 20);
        } else {
            line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12), ' ', 20);
        }
        result.add(line);
        line = Formatter.rpad("Total", ' ', charsPerLineSmall - 20);
        // The grand total always adds both comp and discount. compTotal and discountTotal must be
        // non-null, or unboxing throws.
        line += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total + compTotal + discountTotal), ' ', 12), ' ', 20);
        result.add(line);
        result.add("");
        return result;
    }

}
