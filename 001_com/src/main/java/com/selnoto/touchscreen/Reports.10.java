package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {

    /**
     * Builds the shift list from store parameters. Each key starting with "SHIFT_ID_" holds an id,
     * and that id is then used to look up the shift's name, start and end parameters.
     */
    public static Vector<Shift> getShifts(com.selnoto.Store store) {
        TreeSet<Shift> sorted = new TreeSet<Shift>();
        for (String k : store.getParamKeys("SHIFT_ID_")) {
            String id = store.getParam(k);
            // A shift is skipped unless both its start and end are set. The name alone is
            // optional.
            if (store.getParam("SHIFT_START_" + id) != null && store.getParam("SHIFT_END_" + id) != null) {
                Shift s = new Shift();
                s.name = store.getParam("SHIFT_NAME_" + id);
                // Start and end must be whole numbers. Any other text makes parseInt throw a
                // NumberFormatException, which ends the whole call rather than skipping one shift.
                s.start = Integer.parseInt(store.getParam("SHIFT_START_" + id));
                s.end = Integer.parseInt(store.getParam("SHIFT_END_" + id));
                // A missing name becomes "?", so toString never returns null for a shift built
                // here.
                if (s.name == null) {
                    s.name = "?";                    
                }
                // The set orders shifts by start hour only. Two different shifts with the same
                // start hour compare equal, so only the first one added is kept.
                sorted.add(s);
            }
        }
        // The returned Vector is in ascending start-hour order.
        return new Vector<Shift>(sorted);
    }
    
    /**
     * A named block of hours within a day. The start hour is inclusive and the end hour is
     * exclusive, and both are compared against HOUR_OF_DAY (0 to 23).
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
         * Checks if the supplied date is included in the shift
         */
        public boolean isInShift(Date d) {
            boolean r = false;
            // The hour is read in the default time zone, so the same Date can land in a different
            // shift on a device set to another zone.
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            int h = c.get(Calendar.HOUR_OF_DAY);
            // When start is not before end, the shift wraps past midnight. For example, start 22
            // and end 6 covers hours 22, 23, 0 through 5. When start equals end, the test is true
            // for every hour.
            if (start >= end) {
                if (h >=start || h < end) {
                    r = true;
                }
            } else {
                // A normal same-day range. For example, start 6 and end 14 covers hours 6 through
                // 13, so a time of 14:00 already falls outside it.
                if (h >= start && h < end) {
                    r = true;
                }                
            }
            return r;
        }

        /**
         * Orders shifts by start hour only. A non-Shift argument that is not this same object
         * causes a ClassCastException.
         */
        public int compareTo(Object o) {
            int r = 0;
            // equals is the identity check inherited from Object, so only the same instance
            // short-circuits to 0. Distinct shifts with equal starts still reach the comparisons
            // and also get 0.
            if(!this.equals(o)) {
                if(start < ((Shift)o).start) {
                    r = -1;
                } else if(start > ((Shift)o).start) {
                    r = 1;
                }
            }
            return r;
        }
    }
    
    
    /*******************************************************************************
     * REPORT HELPER OBJECTS
     */

    
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;
        
        
        public String getName() {
            return name;
        }

        /**
         * The count is stored as an int and widened to long here.
         */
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

    public static class OrderTotal {
        protected String name;
        protected int quantity;

        public OrderTotal() {            
        }
        
        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }
    }
    
    
    public static class PaymentTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long cashBack;
        protected long total;
        protected String type;
        
        public PaymentTotal() {            
        }

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getCashBack() {
            return cashBack;
        }
        
        public long getTotal() {
            return total;
        }
        
        public String getType() {
            return type;
        }
    }

    public static class AreaTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long total;
        protected String name;

        public AreaTotal() {            
        }
        
        
        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getTotal() {
            return total;
        }
        
        public String getName() {
            return name;
        }
    }

    public static class ItemTotal {
        private String group;
        private String name;
        private long price;
        private int quantity;
        private long amount;

        public ItemTotal() {            
        }
        
        public String getGroup () {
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

    public static class DiscountTotal {
        private String name;
        private int quantity;
        private long total;

        public DiscountTotal() {            
        }
        
        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class CompTotal {
        private String name;
        private int quantity;
        private long total;

        public CompTotal() {            
        }
        
        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;

        public TaxExemptTotal() {            
        }
        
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
    
    
    ////////////////////////////////////////////////////////////////////
    /////// DEMO ECR PRINT DATA ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    
    public static ArrayList<String> getDemoCashOutReport() {
        // Fixed sample lines for demo mode. Only the dates and the user name come from live state,
        // and every figure is hard-coded.
        ArrayList<String> data = new ArrayList<String>();
        data.add("*********************************************");
        data.add("**************** DEMO MODE  *****************");
        data.add("*********************************************");
        data.add("");
        data.add("--- CASH IN/OUT REPORT ---");
        data.add("");
        // FROM and TO both take the current time, so the sample covers a zero-length range.
        data.add("FROM: " + Formatter.formatDate(new Date()));
        data.add("  TO: " + Formatter.formatDate(new Date()));
        data.add("");
        data.add(Manager.getUser().getName());
        data.add("Cash Drawer: CD1");
        data.add("==========================================");
        data.add("");
        data.add("CASH IN BREAK DOWN:");
        data.add("");
        data.add("10   x      0.01 =                    0.10");
        data.add("5    x      0.05 =                    0.25");
        data.add("5    x      0.10 =                    0.50");
        data.add("14   x      0.25 =                    3.50");
        data.add("10   x      1.00 =                   10.00");
        data.add("2    x      5.00 =                   10.00");
        data.add("3    x     10.00 =                   30.00");
        data.add("5    x     20.00 =                  100.00");
        data.add("");
        // The cash-in lines sum as 0.10 + 0.25 + 0.50 + 3.50 + 10.00 + 10.00 + 30.00 + 100.00 =
        // 154.35. This total must be changed together with the lines above it.
        data.add("                       Total:       154.35");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PAYMENTS:");
        data.add("");
        data.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        data.add("-----------------------------------------------------");
        data.add("28631      Cash            42.80*     0.00      0.00 ");
        data.add("28637      Cash            64.20*     0.00      0.00 ");
        data.add("28666      Cash             2.14*     0.00      0.00 ");
        data.add("28679      Cash             5.35*     0.00      0.00 ");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PETTY CASH:");
        data.add("");
        data.add("SERVER                                   DATE     AMOUNT");
        data.add("  TYPE: NOTE                                            ");
        data.add("--------------------------------------------------------");
        data.add("Acme Cafe              Jan 16 2009 - 11:32:43      -2.67");
        data.add("  User Cash Out: Server 1                               ");
        data.add("Acme Cafe              Jan 16 2009 - 11:33:07     -25.89");
        data.add("  User Cash Out: Server 2                               ");

        data.add("                                              __________");
        // -2.67 + -25.89 = -28.56.
        data.add("                                     Total:       -28.56");
        data.add("");
        data.add("==========================================");
        data.add("");
        // 42.80 + 64.20 + 2.14 + 5.35 = 114.49, matching the payment rows.
        data.add("        Total Order Payments:       114.49");
        data.add("      Total Interim Deposits:         0.00");
        data.add("            Total Petty Cash:       -28.56");
        data.add("                                __________");
        // 114.49 + 0.00 - 28.56 = 85.93.
        data.add("              Total Activity:        85.93");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("Cash Out BREAK DOWN:                      ");
        data.add("");
        // The calculated total is the cash-in total plus activity: 154.35 + 85.93 = 240.28.
        data.add("            Calculated Total:       240.28");
        data.add("");
        data.add("5    x      0.05 =                    0.25");
        data.add("10   x      0.10 =                    1.00");
        data.add("4    x      0.25 =                    1.00");
        data.add("8    x      1.00 =                    8.00");
        data.add("20   x      5.00 =                  100.00");
        data.add("9    x     10.00 =                   90.00");
        data.add("2    x     20.00 =                   40.00");
        data.add("");
        // The counted denominations sum as 0.25 + 1.00 + 1.00 + 8.00 + 100.00 + 90.00 + 40.00 =
        // 240.25.
        data.add("           Total (Counts: 4):       240.25");
        data.add("            Calculated Total:       240.28");
        data.add("                                __________");
        // 240.28 - 240.25 = 0.03. Editing any sample amount means reworking the totals down this
        // whole chain.
        data.add("                    Shortage:         0.03");
        
        data.add("");
        data.add("");
        data.add("------ END OF REPORT ------");
        return data;
    }
    
    /**
     * The preview variant of the demo report adds a preview banner, shows a single current date
     * instead of a FROM/TO pair, and stops after the calculated total with no counted breakdown or
     * shortage. Its figures up to that point mirror getDemoCashOutReport and have to be kept in
     * step with it.
     */
    public static ArrayList<String> getDemoViewCashOutReport() {
        ArrayList<String> data = new ArrayList<String>();
        data.add("*********************************************");
        data.add("**************** DEMO MODE  *****************");
        data.add("*********************************************");
        data.add("");
        data.add("*********************************************");
        data.add("********* CASH IN/OUT PREVIEW ONLY  *********");
        data.add("*********************************************");
        data.add("");
        data.add("--- CASH IN/OUT REPORT ---");
        data.add("");
        data.add(Formatter.formatDate(new Date()));
        data.add("");
        data.add(Manager.getUser().getName());
        data.add("Cash Drawer: CD1");
        data.add("==========================================");
        data.add("");
        data.add("CASH IN BREAK DOWN:");
        data.add("");
        data.add("10   x      0.01 =                    0.10");
        data.add("5    x      0.05 =                    0.25");
        data.add("5    x      0.10 =                    0.50");
        data.add("14   x      0.25 =                    3.50");
        data.add("10   x      1.00 =                   10.00");
        data.add("2    x      5.00 =                   10.00");
        data.add("3    x     10.00 =                   30.00");
        data.add("5    x     20.00 =                  100.00");
        data.add("");
        data.add("                       Total:       154.35");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PAYMENTS:");
        data.add("");
        data.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        data.add("-----------------------------------------------------");
        data.add("28631      Cash            42.80*     0.00      0.00 ");
        data.add("28637      Cash            64.20*     0.00      0.00 ");
        data.add("28666      Cash             2.14*     0.00      0.00 ");
        data.add("28679      Cash             5.35*     0.00      0.00 ");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("PETTY CASH:");
        data.add("");
        data.add("SERVER                                   DATE     AMOUNT");
        data.add("  TYPE: NOTE                                            ");
        data.add("--------------------------------------------------------");
        data.add("Acme Cafe              Jan 16 2009 - 11:32:43      -2.67");
        data.add("  User Cash Out: Server 1                               ");
        data.add("Acme Cafe              Jan 16 2009 - 11:33:07     -25.89");
        data.add("  User Cash Out: Server 2                               ");

        data.add("                                              __________");
        data.add("                                     Total:       -28.56");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("        Total Order Payments:       114.49");
        data.add("      Total Interim Deposits:         0.00");
        data.add("            Total Petty Cash:       -28.56");
        data.add("                                __________");
        data.add("              Total Activity:        85.93");
        data.add("");
        data.add("==========================================");
        data.add("");
        data.add("Cash Out BREAK DOWN:                      ");
        data.add("");
        // The 240.28 here relies on the same 154.35 + 85.93 sum as the full report.
        data.add("            Calculated Total:       240.28");
        data.add("");
        data.add("");
        data.add("");
        data.add("------ END OF REPORT ------");
        return data;
    }
    
}
