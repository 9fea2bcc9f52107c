package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.StoreLoyaltyHistory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {
    /**
     * Shift is a TreeMap key in the PPA report, and compareTo looks only at start. Two different
     * shifts with the same start hour compare as 0, so they share one key.
     */
    public static class Shift implements Comparable {
        public String name;
        public int start;
        public int end;
        public Vector details = new Vector();
    
        public String toString() {
            return name;
        }
        
        /**
         * Only the hour of the local time counts, and end is exclusive. When start >= end the
         * shift wraps past midnight: start 22, end 6 covers hours 22, 23 and 0 to 5. When start ==
         * end, every hour is in the shift.
         */
        public boolean isInShift(Date date) {
            boolean inShift = false;
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (start >= end) {
                if (hour >= start || hour < end) {
                    inShift = true;
                }
            } else {
                if (hour >= start && hour < end) {
                    inShift = true;
                }            
            }            
            
            return inShift;
        }
        
        /**
         * Returns 0 for equal objects and for shifts with the same start. Otherwise shifts are
         * ordered by start hour.
         */
        public int compareTo(Object o) {
            int result = 0;
            
            if (!equals(o)) {
                if (start < ((Shift)o).start) {
                    result = -1;
                } else if (start > ((Shift)o).start) {
                    result = 1;
                }            
            }
            
            return result;
        }
    }
    
    public static ArrayList<String> getLoyaltyReport(Store store, OrderManager orderManager, Shift shift, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        // The history is built fresh for the current batch and only filled in here. Its totals
        // come only from orders held by orderManager.
        StoreLoyaltyHistory storeLoyaltyHistory = new StoreLoyaltyHistory(store, store.getBatchId());

        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            // Only non-future orders with a customer count. A null shift takes all of them,
            // otherwise only those created locally within the shift hours.
            if (!order.isFutureOrder() && order.getCustomer() != null && (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                // Each qualifying order counts as one visit, so one customer with three orders
                // adds three.
                storeLoyaltyHistory.setCustomerVisits(storeLoyaltyHistory.getCustomerVisits() + 1);
                storeLoyaltyHistory.setPointsEarned(storeLoyaltyHistory.getPointsEarned() + store.getLoyalty().getPoints(order));
                storeLoyaltyHistory.setPointsRedeemed(storeLoyaltyHistory.getPointsRedeemed() + store.getLoyalty().getPointsRedeemed(order));                
                storeLoyaltyHistory.setRedemptionAmount(storeLoyaltyHistory.getRedemptionAmount() + store.getLoyalty().getRedemptionAmount(order));                
                storeLoyaltyHistory.setCustomerGrossSales(storeLoyaltyHistory.getCustomerGrossSales() + order.getTotalExcludingOtherIncome());
                // Net sales is the total without other income, minus tax.
                storeLoyaltyHistory.setCustomerNetSales(storeLoyaltyHistory.getCustomerNetSales() + order.getTotalExcludingOtherIncome() - order.getTax());
            }
        }
        addLabel(result, "LOYALTY SUMMARY:", charsPerLine, charsPerLineSmall);        
        result.add("");
        addLine(result, "Customer Visits: ", Long.toString(storeLoyaltyHistory.getCustomerVisits()), 0, 33, charsPerLine, charsPerLineSmall);
        addLine(result, "Total Points Earned: ", Long.toString(storeLoyaltyHistory.getPointsEarned()), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Total Points Redeemed: ", Long.toString(storeLoyaltyHistory.getPointsRedeemed()), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Total Points Amount: ", storeLoyaltyHistory.getRedemptionAmount(), 0, 33, charsPerLine, charsPerLineSmall);        
        addLine(result, "Customer Gross Sales: ", storeLoyaltyHistory.getCustomerGrossSales(), 0, 33, charsPerLine, charsPerLineSmall);
        addLine(result, "Customer Net Sales: ", storeLoyaltyHistory.getCustomerNetSales(), 0, 33, charsPerLine, charsPerLineSmall);        
                
        return result;
    }
    
    public static ArrayList<String> getSalesStatusReport(Store store, OrderManager orderManager, Date from, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        
        ArrayList<String> result = new ArrayList<String>();
        TreeMap<String, Long> taxes = new TreeMap<String, Long>();
        long gross = 0;
        long net = 0;
        int minCharsPerLineNeeded = 30;
        
		String title = " SALES STATUS REPORT ";
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");        
        
        // from is only printed in the header. The orders counted are whatever orderManager holds,
        // apart from future orders.
        if (from != null) {
            result.add("FROM: " + formatter.format(from));        	
        }    	
        result.add("  TO: " + formatter.format(new Date()));        

        result.add("");
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                // Gross is net total plus tax, so gross minus net equals the total of all tax
                // amounts.
                gross += order.getNetTotal() + order.getTax();
                net += order.getNetTotal();
                for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    // The key holds both name and rate, so one tax name at two rates gives two
                    // lines. TreeMap prints them sorted by label.
                    String taxLabel = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long amount = taxes.get(taxLabel);
                    amount = (amount == null ? 0 : amount) + order.getTax(tax);
                    taxes.put(taxLabel, amount);
                    // The label column widens to the longest tax label, with at least 30 chars.
                    minCharsPerLineNeeded = Math.max(minCharsPerLineNeeded, taxLabel.length());
                }            
            }         
        }  
        
        addLine(result, "GROSS SALES TOTAL", Formatter.lpad(Formatter.formatAmount(gross), ' ', 12) + " ", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        Iterator<String> t = taxes.keySet().iterator();
        while (t.hasNext()) {
            String label = t.next();            
            addLine(result, label, "(" + Formatter.formatAmount(taxes.get(label)) + ")", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        }
        
        // The rule under the tax lines is drawn only when some tax was charged.
        if (gross != net) {
            addTotalLine(result, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);
        }
        addLine(result, "NET SALES TOTAL", Formatter.lpad(Formatter.formatAmount(net), ' ', 12) + " ", 0, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);    
        result.add("");
        result.add("------ END OF REPORT ------");
        return result;
    }             
    
    public static ArrayList<String> getSalesByServerByGroupReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat clockInFormat = new SimpleDateFormat("hh:mm a");
        
        ArrayList<String> result = new ArrayList<String>();
        TreeMap<User, Long> net = new TreeMap<User, Long>();
        TreeMap<User, Integer> quantity = new TreeMap<User, Integer>();

        boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));        
        
		String title = " SALES BY SERVER BY GROUP REPORT ";
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");              
        
        if (from != null) {
            result.add("FROM: " + formatter.format(from));        	
        }    	
        result.add("  TO: " + formatter.format(new Date()));        
        result.add("");
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                User owner = (User)order.getOwner();
                for (com.selnoto.MainSelection s : order.getActiveSelections()) {
                    // Deposits and delivery charges are left out of server sales in both this
                    // report and the PPA report.
                    if (!(s instanceof com.selnoto.DepositSelection) && !(s instanceof com.selnoto.DeliveryChargeSelection)) {
                        if (s.getRecipe() != null) {
                            RecipeGroup rg = (RecipeGroup)store.getRecipeGroup(s.getRecipe()); 
                            // The filter matches either the RecipeGroup itself or, when a String
                            // is passed, the group's getGroup() value.
                            if (rg != null && (recipeGroup.equals(rg) || (recipeGroup instanceof String && ((String)recipeGroup).equals(rg.getGroup())))) {
                                // Only servers with at least one matching selection become keys,
                                // so servers with no sales in the group are not listed.
                                Long n = net.get(owner);
                                Integer q = quantity.get(owner);
                                net.put(owner, (n == null ? s.getCharge() : n + s.getCharge()));
                                quantity.put(owner, (q == null ? s.getQuantity() : q + s.getQuantity()));
                            }
                        }
                    }
                }
            }
        }  
        
        
        String line;
        // Below 56 small chars each server takes two lines: the name, with the clock-in in the
        // last 9 columns, then quantity and amount.
        if (charsPerLineSmall < 56) {
            if (moduleTimeAttendance) {
                // The last 9 columns hold a space and an 8-char "hh:mm a" clock-in time.
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall - 9) + " CLOCK IN";             
                result.add(line);
            } else {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                result.add(line);
            }   
            line = " QTY ";
        } else {
            if (moduleTimeAttendance) {
                line = "SERVER               CLOCK IN QTY "; 
            } else {
                line = "SERVER               QTY "; 
            }
        }  

        // The amount column takes the remaining width. At 42 chars narrow, " QTY " is 5 chars,
        // leaving 37.
        int recipeGroupColWidth = charsPerLineSmall - line.length();
        if (recipeGroup instanceof RecipeGroup) {
            line += Formatter.lpad(((RecipeGroup)recipeGroup).getName(), ' ', recipeGroupColWidth);
        } else if (recipeGroup instanceof String) {
            line += Formatter.lpad((String)recipeGroup, ' ', recipeGroupColWidth);            
        }
        result.add(line);         
        result.add(Formatter.rpad("", '-', charsPerLineSmall));

        Iterator<User> e = net.keySet().iterator();
        while (e.hasNext()) {
            User u = e.next();
            // The clock-in shown is the open attendance if the server is clocked in. Otherwise it
            // is the one with the latest final start, and it stays null when the server has none.
            Attendance attendance = null;
            if (moduleTimeAttendance) {
                attendance = store.getClockedInAttendance(u);
                if (attendance == null) {
                    Vector a = store.getAttendanceVector(u);
                    Enumeration e1 = a.elements();
                    while (e1.hasMoreElements()) {
                        Attendance current = (Attendance)e1.nextElement();
                        if (attendance == null || attendance.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                            attendance = current;
                        }
                    }
                }
            }
            
            if (charsPerLineSmall < 56) {
                if (moduleTimeAttendance) {
                    result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall - 9) + " " + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())));
                } else {
                    result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                }
                // The 4-char quantity plus a space matches the 5-char " QTY " header.
                result.add(Formatter.lpad(quantity.get(u).toString(), ' ', 4) + " " +Formatter.lpad(Formatter.formatAmount(net.get(u)), ' ', recipeGroupColWidth));
            } else {                
                result.add(
                    Formatter.rpad(u.getName(), ' ', 20) 
                    + " " 
                    + (attendance == null ? (moduleTimeAttendance ? "        " : "") : clockInFormat.format(attendance.getFinalStart())) 
                    + " " 
                    + Formatter.lpad(quantity.get(u).toString(), ' ', 3) 
                    + " " 
                    + Formatter.lpad(Formatter.formatAmount(net.get(u)), ' ', recipeGroupColWidth));
            }
        }                    
        
        result.add("");
        result.add("------ END OF REPORT ------");
        
        return result;
    }              

    public static ArrayList<String> getPPAReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int charsPerLine, int charsPerLineSmall) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat clockInFormat = new SimpleDateFormat("hh:mm a");

        ArrayList<String> result = new ArrayList<String>();
        // Servers are listed in User's natural order, since both maps are TreeMaps keyed by User.
        TreeMap<User, Long> net = new TreeMap<User, Long>();
        TreeMap<User, Integer> seats = new TreeMap<User, Integer>();
        
        // Shift sections are printed in getShifts order. Only shifts that got at least one seated
        // order have a map here.
        TreeMap<Shift, TreeMap<User, Long>> netByShift = new TreeMap<Shift, TreeMap<User, Long>>();
        TreeMap<Shift, TreeMap<User, Integer>> seatsByShift = new TreeMap<Shift, TreeMap<User, Integer>>();
        Vector<Shift> shifts = getShifts(store);
        
        boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        ResourceBundle resource = Selnoto.getResourceBundle();
        String all = resource.getString("ALL");
        
		String title = " PPA REPORT ";
		addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");              
        
        if (from != null) {
            result.add("FROM: " + formatter.format(from));
        }    	
        result.add("  TO: " + formatter.format(new Date()));        
        result.add("");
        
        // The group line is printed only when the report is narrowed to one group.
        if (recipeGroup != null && !recipeGroup.equals(all)) {
            result.add(recipeGroup.toString());
            result.add("");
        }        
        
        Enumeration o = orderManager.getOrders();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)o.nextElement();
            if (!order.isFutureOrder()) {
                User owner = (User)order.getOwner();
                Integer seatCount = seats.get(owner);
                long userNet = 0;
                // Orders with no seats are skipped whole, both sales and shifts, which keeps the
                // PPA division away from a zero seat count.
                if (order.getSeats() > 0) {
                    for (com.selnoto.MainSelection s : order.getActiveSelections()) {
                        if (!(s instanceof com.selnoto.DepositSelection) && !(s instanceof com.selnoto.DeliveryChargeSelection)) {
                            boolean add = false;
                            
                            // A null recipeGroup, or one equal to the localized "ALL" text, counts
                            // every selection. Otherwise a selection counts when its RecipeGroup
                            // equals recipeGroup, or recipeGroup is a String equal to that group's
                            // getGroup().
                            if (recipeGroup != null && !recipeGroup.equals(all)) {
                                if (s.getRecipe() != null) {
                                    RecipeGroup rg = (RecipeGroup)store.getRecipeGroup(s.getRecipe()); 
                                    if (rg != null && (recipeGroup.equals(rg) || (recipeGroup instanceof String && ((String)recipeGroup).equals(rg.getGroup())))) {
                                        add = true;
                                    }
                                }
                            } else {
                                add = true;
                            }
                            
                            if (add) {
                                Long n = net.get(owner);
                                net.put(owner, (n == null ? s.getCharge() : n + s.getCharge()));
                                userNet += s.getCharge();
                            } else {
                                Long n = net.get(owner);
                                if (n == null) {
                                    // A server whose seated orders had no matching selection still
                                    // gets a 0 entry. The listing below walks net's keys, so they
                                    // show up with their seats and a zero net.
                                    net.put(owner, 0L);
                                }                                
                            }
                        }
                    }
                    // Seats are added for every seated order, even when none of its selections
                    // matched the group. This lowers the server's PPA for that group.
                    seats.put(owner, (seatCount == null ? order.getSeats() : seatCount + order.getSeats()));

                    Iterator<com.selnoto.touchscreen.Reports.Shift> s = shifts.iterator();
                    while (s.hasNext()) {
                        com.selnoto.touchscreen.Reports.Shift shift = s.next(); 
                        
                        // An order goes to the first shift in getShifts order whose hours hold its
                        // creation hour. The break stops an order in overlapping shifts from being
                        // counted twice.
                        if (shift.isInShift(new Date(order.getLocalCreated()))) {
                            TreeMap<User, Long> netByUser = netByShift.get(shift);
                            TreeMap<User, Integer> seatsByUser = seatsByShift.get(shift);

                            if (netByUser == null) {
                                netByUser = new TreeMap<User, Long>();
                                netByShift.put(shift, netByUser);
                            }
                            
                            if (seatsByUser == null) {
                                seatsByUser = new TreeMap<User, Integer>();
                                seatsByShift.put(shift, seatsByUser);
                            }
                            
                            Long n = netByUser.get(owner);
                            Integer sc = seatsByUser.get(owner);
                            // userNet is only this order's matching charges, so shift totals add
                            // up per order rather than copying the running total in net.
                            netByUser.put(owner, n == null ? userNet : userNet + n);
                            seatsByUser.put(owner, sc == null ? order.getSeats() : order.getSeats() + sc);
                            break;
                        }                         
                    }                    
                }
            }
        }  
        
        String line;
        if (charsPerLineSmall < 56) {
            if (moduleTimeAttendance) {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall - 9) + " CLOCK IN";             
                result.add(line);
            } else {
                line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                result.add(line);                
            }   
            line = "SEATS   NET SALES ";
        } else {
            if (moduleTimeAttendance) {
                line = "SERVER               CLOCK IN SEATS   NET SALES ";
            } else {
                line = "SERVER                        SEATS   NET SALES "; 
            }  
        }     
        
        // The PPA column takes whatever width is left. At 64 small chars the wide header is 48
        // chars, leaving 16.
        int ppaColWidth = charsPerLineSmall - line.length();
        line += Formatter.lpad("PPA", ' ', ppaColWidth);
        result.add(line);        
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        
        Iterator<User> e = net.keySet().iterator();
        while (e.hasNext()) {
            User u = e.next();
            Attendance attendance = null;
            if (moduleTimeAttendance) {
                attendance = store.getClockedInAttendance(u);
                if (attendance == null) {
                    Vector a = store.getAttendanceVector(u);
                    Enumeration e1 = a.elements();
                    while (e1.hasMoreElements()) {
                        Attendance current = (Attendance)e1.nextElement();
                        if (attendance == null || attendance.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                            attendance = current;
                        }
                    }
                }
            }
            
            // Every key of net was added inside the seated-order branch, just before seats.put, so
            // seats always holds this user and the unboxing is safe.
            int seatCount = seats.get(u);
            if (seatCount > 0) {
                Long userNet = net.get(u);
                if (charsPerLineSmall < 56) {
                    if (moduleTimeAttendance) {
                        result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall - 9) + " " + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())));                    
                    } else {
                        result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                    }
                    result.add(
                            Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                            + " " 
                            + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                            + " "
                            + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                        );
                } else {                
                    result.add(
                        Formatter.rpad(u.getName(), ' ', 20) 
                        + " " 
                        + (attendance == null ? "        " : clockInFormat.format(attendance.getFinalStart())) 
                        + " "
                        + Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                        + " "                             
                        + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                        + " "
                        + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                    
                    );
                }
            }
        }                    
        
        Iterator<com.selnoto.touchscreen.Reports.Shift> s = shifts.iterator();
        while (s.hasNext()) {
            com.selnoto.touchscreen.Reports.Shift shift = s.next(); 

            if (netByShift.get(shift) != null) {
                result.add("");
                result.add("");
                addTitle(result, shift.name, ' ', shift.name.length(), charsPerLine, charsPerLineSmall);
                result.add("");              
                
                if (charsPerLineSmall < 56) {
                    line = Formatter.rpad("SERVER", ' ', charsPerLineSmall);
                    result.add(line);                
                    line = "SEATS   NET SALES ";
                } else {
                    // Per-shift sections have no clock-in column. The 29-char name plus one space
                    // fills the 30 chars before SEATS in this header.
                    line = "SERVER                        SEATS   NET SALES ";                    
                }
                
                ppaColWidth = charsPerLineSmall - line.length();
                line += Formatter.lpad("PPA", ' ', ppaColWidth);
                result.add(line);
                result.add(Formatter.rpad("", '-', charsPerLineSmall));            
            
                TreeMap<User, Long> netByUser = netByShift.get(shift);
                Iterator<User> ui = netByUser.keySet().iterator();
                while (ui.hasNext()) {
                    User u = ui.next();
                    // netByUser and seatsByUser are always created and filled together, so every
                    // user key here also has a seat count.
                    int seatCount = seatsByShift.get(shift).get(u);
                    if (seatCount > 0) {
                        Long userNet = netByShift.get(shift).get(u);
                        if (userNet != null) {
                            if (charsPerLineSmall < 56) {
                                result.add(Formatter.rpad(u.getName(), ' ', charsPerLineSmall));
                                result.add(
                                    Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                                    + " " 
                                    + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                                    + " "
                                    + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                                );
                            } else {
                                result.add(
                                    Formatter.rpad(u.getName(), ' ', 29) 
                                    + " "                             
                                    + Formatter.lpad(Integer.toString(seatCount), ' ', 5)
                                    + " "                             
                                    + Formatter.lpad(Formatter.formatAmount(userNet), ' ', 11)
                                    + " "
                                    + Formatter.lpad(Formatter.formatAmount(Math.round((double)userNet / (double)seatCount)), ' ', ppaColWidth)
                                );
                            }
                        }
                    } 
                }
            }
        }
        
        result.add("");
        result.add("------ END OF REPORT ------");
                
        return result;
    }              
}
