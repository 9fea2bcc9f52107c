package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class Reports extends com.selnoto.Reports {
    
    public static ArrayList<String> getSalesByAreaReport(Store store, OrderManager orderManager, Date from, 
                int charsPerLine, int charsPerLineSmall) {

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<String>();
        TreeMap areaRecipeGroups = new TreeMap();
        TreeMap areaCompTotals = new TreeMap();
        TreeMap areaDiscountTotals = new TreeMap();
        TreeMap areaNetTotals = new TreeMap();
        Long areaComp, areaDiscount, areaNet;
        String title = " AREA REPORT ";
        int charsPerLineNeeded = 30;
        
        addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);        
        result.add("");
        if ( from != null ) {
            result.add("FROM: " + formatter.format(from));
        }
        result.add("  TO: " + formatter.format(new Date()));
        result.add("");
                
        for ( Enumeration orders = orderManager.getOrders(); orders.hasMoreElements(); ) {
            
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            
            // Future orders are left out, so only orders already placed count toward the totals.
            if ( order.isFutureOrder() ) {
                continue;
            }
            
            // Orders without an area are pooled under this label. The TreeMap sorts it
            // alphabetically among the real area names.
            String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
            TreeMap recipeGroups = (TreeMap)areaRecipeGroups.get(area);
            areaComp = (Long)areaCompTotals.get(area);
            areaDiscount = (Long)areaDiscountTotals.get(area);
            areaNet = (Long)areaNetTotals.get(area);
            
            // An area gets an entry even when none of its selections count. It then prints with a
            // zero subtotal.
            if ( recipeGroups == null ) {
                areaRecipeGroups.put(area, recipeGroups = new TreeMap());
            }

            for ( com.selnoto.MainSelection s : order.getActiveSelections() ) {
                // Deposits and delivery charges are not sales, so they are kept out of both the
                // group totals and the subtotal.
                if ( s instanceof com.selnoto.DepositSelection || s instanceof com.selnoto.DeliveryChargeSelection ) {
                    continue;
                }
                String group = CustomerOrder.getGroupName(store, s);
                Long recipeGroupTotal = (Long)recipeGroups.get(group);
                // order type -9 counts its charges negatively
                long charge = order.getType() == -9 ? -s.getCharge() : s.getCharge();
                areaNet = (areaNet == null ? 0 : areaNet) + charge;
                areaNetTotals.put(area, areaNet);
                recipeGroups.put(group, recipeGroupTotal == null ? new Long(charge) : new Long(recipeGroupTotal + charge));
                // The label column widens to the longest group name, never below 30. It is shared
                // by every area, so the amounts line up across the whole report.
                charsPerLineNeeded = Math.max(charsPerLineNeeded, group.length());
            }

            areaComp = (areaComp == null ? 0 : areaComp) + order.getNetCompTotal();
            areaDiscount = (areaDiscount == null ? 0 : areaDiscount) + order.getNetDiscountTotal();
            areaCompTotals.put(area, areaComp);
            areaDiscountTotals.put(area, areaDiscount);
        }    
        
        for ( Iterator iter = areaRecipeGroups.keySet().iterator(); iter.hasNext(); ) {        
            String area = (String)iter.next();        
            TreeMap recipeGroups =  (TreeMap)areaRecipeGroups.get(area);
            // Comp and discount totals are stored for every order that reaches the area map, so
            // these are never null here.
            areaComp = (Long)areaCompTotals.get(area);
            areaDiscount = (Long)areaDiscountTotals.get(area);
            areaNet = (Long)areaNetTotals.get(area);
            long total = 0;
            
            result.add(Formatter.rpad(area, ' ', charsPerLine));
            
            for ( Iterator iter1 = recipeGroups.keySet().iterator(); iter1.hasNext(); ) {
                String recipeGroup = (String)iter1.next();        
                Long groupTotal = (Long)recipeGroups.get(recipeGroup);
                total += groupTotal;
                // Negative totals print as their absolute value in parentheses. Positive totals
                // are padded with spaces to the same width.
                addLine(result, "  " + recipeGroup + ":", (groupTotal < 0 ? "(" : " ") + Formatter.formatAmount(Math.abs(groupTotal)) + (groupTotal < 0 ? ")" : " "), 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            }
            addTotalLine(result, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addLine(result, "  Sub Total:", " " + Formatter.formatAmount(total) + " ", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addLine(result, "  Comp Total:", "(" + Formatter.formatAmount(Math.abs(areaComp)) + ")", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addLine(result, "  Discount Total:", "(" + Formatter.formatAmount(Math.abs(areaDiscount)) + ")", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            // Net adds comp and discount with their stored signs. A subtotal of 1000 with comp
            // -200 and discount -50 gives 750.
            addLine(result, "  Net Sales:", " " + Formatter.formatAmount(total + areaComp + areaDiscount) + " ", 0, charsPerLineNeeded, charsPerLine, charsPerLineSmall);
            result.add("");
        }
        
        result.add("");
        result.add("------ END OF REPORT ------");        
        return result;
    }
            
}
