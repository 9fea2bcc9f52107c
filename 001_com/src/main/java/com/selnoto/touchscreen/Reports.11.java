package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Report builders for the touchscreen. The demo report is fixed text, and the hourly report is
 * built from the orders held by an OrderManager.
 */
public abstract class Reports extends com.selnoto.Reports {
    /**
     * Builds a fixed close report for demo mode. Only the two date lines are live. Every count and
     * amount is hard-coded text and is never computed, so changing one figure means fixing each
     * subtotal and total that repeats or sums it by hand. One line is added per call, in print
     * order. Blank strings are spacer lines.
     */
    public static ArrayList<String> getDemoCloseReport() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("*********************************************");
        lines.add("**************** DEMO MODE  *****************");
        lines.add("*********************************************");
        lines.add("");
        lines.add("--- CLOSE REPORT ---");
        lines.add("");
        // FROM and TO each make their own Date when this runs. Both show the current moment, and
        // they can differ only by the time between the two calls.
        lines.add("FROM: " + Formatter.formatDate(new Date()));
        lines.add("  TO: " + Formatter.formatDate(new Date()));
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("ORDERS:                                   ");
        lines.add("");
        // Each order-type block lists its tenders and then a TOTALS section. The section headings
        // are padded with spaces so every header line has the same width.
        lines.add("      ----- Dine-In: 7 Orders -----       ");
        lines.add("");
        lines.add("Cash: 6                                   ");
        lines.add("  Sub Total:                         50.30");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             50.30");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                         50.30");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             50.30");
        lines.add("");
        lines.add("      ----- Delivery: 3 Orders -----      ");
        lines.add("");
        lines.add("Cash: 3                                   ");
        lines.add("  Sub Total:                         22.50");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             22.50");
        lines.add("");
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                         22.50");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                             22.50");
        lines.add("");
        lines.add("     ----- Take Out: 118 Orders -----     ");
        lines.add("");
        lines.add("Cash: 96                                  ");
        lines.add("  Sub Total:                      1,492.96");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                          1,492.96");
        lines.add("");
        lines.add("Ext Credit: 9                             ");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("");
        // Take Out totals add its two tenders. Sub total is 1,492.96 + 168.47 = 1,661.43, and
        // total is 1,661.43 + 28.56 tip = 1,689.99.
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                      1,661.43");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                          1,689.99");
        lines.add("==========================================");
        lines.add("");
        lines.add("PAYMENTS:                                 ");
        lines.add("");
        lines.add("Ext Credit: 9                             ");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("");
        lines.add("Cash: 105                                 ");
        lines.add("  Sub Total:                      1,565.76");
        lines.add("  Tip:                                0.00");
        lines.add("  Total:                          1,565.76");
        lines.add("");
        // Payment totals add the listed tenders. Sub total is 168.47 + 1,565.76 = 1,734.23, and
        // total is 1,734.23 + 28.56 = 1,762.79.
        lines.add("TOTALS:                                   ");
        lines.add("  Sub Total:                      1,734.23");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                          1,762.79");
        lines.add("");
        lines.add("Credit Card SUMMARY:                      ");
        lines.add("  Cards:                                 9");
        lines.add("  Sub Total:                        168.47");
        lines.add("  Tip:                               28.56");
        lines.add("  Total:                            197.03");
        lines.add("==========================================");
        lines.add("");
        lines.add("TAXES:                                    ");
        lines.add("");
        lines.add("  Florida State (6.00%):            103.56");
        lines.add("  More Tax (1.00%):                  17.55");
        // The tax total is the sum of the rates above: 103.56 + 17.55 = 121.11. The same figure
        // appears again as the deduction under SALES.
        lines.add("  Total:                            121.11");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES:                                    ");
        lines.add("");
        lines.add("  Total Seats: 79                         ");
        lines.add("");
        // Net Sales is gross less taxes: 1,858.56 - 121.11 = 1,737.45. That also matches the total
        // in SALES BY GROUP below.
        lines.add("  Gross Sales:                   1,858.56 ");
        lines.add("  Taxes:                          (121.11)");
        lines.add("  Net Sales:                     1,737.45 ");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES BY GROUP:                           ");
        lines.add("");
        lines.add("  Beverage:                         622.72");
        lines.add("  Combo:                            590.50");
        lines.add("  Delivery Charge:                   15.00");
        lines.add("  Food:                             530.83");
        lines.add("");
        // Group sub total is 622.72 + 590.50 + 15.00 + 530.83 = 1,759.05. Less the 21.60 comp, it
        // gives 1,737.45.
        lines.add("  Sub Total:                      1,759.05");
        lines.add("  Comp Total:                        21.60");
        lines.add("  Discount Total:                     0.00");
        lines.add("  Total:                          1,737.45");
        lines.add("==========================================");
        lines.add("");
        lines.add("SALES BY AREA:                            ");
        lines.add("");
        lines.add("main:                                     ");
        // Per area, gross is payments less tip, and net is gross less taxes. For example, 1,721.05
        // - 28.56 = 1,692.49, and 1,692.49 - 118.37 = 1,574.12.
        lines.add("  Payments:                      1,721.05");
        lines.add("  Tip:                             (28.56)");
        lines.add("  Gross Sales:                   1,692.49");
        lines.add("  Taxes:                          (118.37)");
        lines.add("  Net Sales:                     1,574.12");
        lines.add("");
        lines.add("test:                                     ");
        lines.add("  Payments:                         41.74");
        lines.add("  Tip:                              (0.00)");
        lines.add("  Gross Sales:                      41.74");
        lines.add("  Taxes:                            (2.74)");
        lines.add("  Net Sales:                        39.00");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("GROUP SALES BY AREA:                      ");
        lines.add("");
        lines.add("main                                      ");
        lines.add("  Beverage:                        593.72 ");
        lines.add("  Combo:                           560.50 ");
        lines.add("  Delivery Charge:                  15.00 ");
        lines.add("  Food:                            530.83 ");
        lines.add("                            --------------");
        // Area sub total is the group lines summed: 593.72 + 560.50 + 15.00 + 530.83 = 1,700.05.
        // Less the 1.60 comp, that is 1,698.45.
        lines.add("  Sub Total:                     1,700.05 ");
        lines.add("  Comp Total:                       (1.60)");
        lines.add("  Discount Total:                   (0.00)");
        lines.add("                            --------------");
        lines.add("  Net Sales:                     1,698.45 ");
        lines.add("");
        lines.add("test                                      ");
        lines.add("  Beverage:                         29.00 ");
        lines.add("  Combo:                            30.00 ");
        lines.add("                            --------------");
        lines.add("  Sub Total:                        59.00 ");
        lines.add("  Comp Total:                      (20.00)");
        lines.add("  Discount Total:                   (0.00)");
        lines.add("                            --------------");
        lines.add("  Net Sales:                        39.00 ");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("ITEMS SOLD:                               ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        // Item tables use fixed columns under this header: name, then PRICE, count, and AMOUNT
        // right-aligned. Each row's AMOUNT is PRICE times count, for example 2.00 * 146 = 292.00.
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("AmberBock Draft                1.88     4       7.52");
        lines.add("Apple juice                    2.00     1       2.00");
        lines.add("Coke                           2.00   146     292.00");
        lines.add("Diet Coke                      2.00    80     160.00");
        lines.add("Espresso                       1.50     1       1.50");
        lines.add("Ice Tea                        2.00     1       2.00");
        lines.add("Milk                           1.50    18      27.00");
        lines.add("Orange                         2.00    22      44.00");
        lines.add("Pink Lemonade                  2.00     7      14.00");
        lines.add("Root Beer                      1.50     1       1.50");
        lines.add("Spring Water                   2.00     3       6.00");
        lines.add("Sprite                         2.00    29      58.00");
        lines.add("");
        lines.add("Delivery Charge");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Delivery Charge                5.00     3      15.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("BBQ Cheeseburger               7.99    15     119.85");
        lines.add("Cheeseburger                   6.50    20     130.00");
        lines.add("Drums (10 pc) (App)            8.99     2      17.98");
        lines.add("Patty Melt                     7.95     3      23.85");
        lines.add("Vegetarian Sandwich            7.95    22     174.90");
        lines.add("recipe with ing                2.00     7      14.00");
        lines.add("test2                          1.00    10      10.00");
        lines.add("test2                          5.00     1       5.00");
        lines.add("tuna salad wrap                7.45     4      29.80");
        lines.add("");
        lines.add("SIDES:                                    ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Asparagus (Included)           0.00     1       0.00");
        lines.add("French Fries (Default)         0.00    38       0.00");
        // Names longer than the name column are cut to 24 characters. That is why "Sauteed Spinach
        // (Include" loses its ending.
        lines.add("Sauteed Spinach (Include       0.50     3       1.50");
        lines.add("Steamed Vegetables (Incl       0.00     1       0.00");
        lines.add("");
        lines.add("ADDITIONAL INGREDIENTS:                   ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Blackened Grouper              3.95     1       3.95");
        lines.add("");
        lines.add("PREPARATIONS:                             ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Cherry                         0.00     2       0.00");
        lines.add("Lemon                          0.00     6       0.00");
        lines.add("Lemon                          0.40    13       5.20");
        lines.add("Lime                           0.50     4       2.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Add Cheese                     0.00     1       0.00");
        lines.add("Add Chocolate Syrup            0.00    10       0.00");
        lines.add("Add Mayo                       0.00     1       0.00");
        lines.add("American Cheese                0.00    13       0.00");
        lines.add("Blue Cheese                    0.00     7       0.00");
        lines.add("Medium                         0.00    28       0.00");
        lines.add("Medium Rare                    0.00     1       0.00");
        lines.add("Medium Well                    0.00     1       0.00");
        lines.add("No Salsa                       0.00     3       0.00");
        lines.add("Normal                         0.00     3       0.00");
        lines.add("Rare                           0.00    15       0.00");
        lines.add("");
        lines.add("SIDE PREPARATIONS:                        ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Salt                           0.00    38       0.00");
        lines.add("");
        lines.add("COMBOS SOLD:                              ");
        lines.add("");
        lines.add("Combo");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("addl price                     0.00     4       0.00");
        lines.add("sides combo                   10.00    25     250.00");
        lines.add("test                           5.00     6      30.00");
        lines.add("test combo                    10.00    24     240.00");
        lines.add("");
        lines.add("COMBO ITEMS SOLD:                         ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        // Combo item rows carry only a count. Their price is part of the combo line in COMBOS
        // SOLD.
        lines.add("ITEM                                    #           ");
        lines.add("----------------------------------------------------");
        lines.add("AmberBock Draft                        33           ");
        lines.add("Budweiser Draft                        20           ");
        lines.add("Coke                                   25           ");
        lines.add("Foster's Draft                         19           ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                                    #           ");
        lines.add("----------------------------------------------------");
        lines.add("Chicken Quesadilla (App)                2           ");
        lines.add("Dougout Surf n' Turf                   43           ");
        lines.add("Jalapeno Poppers (App)                  2           ");
        lines.add("Pork Chops                              7           ");
        lines.add("Salmon Oscar                           24           ");
        lines.add("");
        lines.add("COMBO ITEM SIDES:                         ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Dugout Rice (Included)         0.00     2       0.00");
        lines.add("French Fries (Default)         0.00     9       0.00");
        lines.add("French Fries (Included)        0.00     1       0.00");
        lines.add("Garlic Smashed Potatoes        0.00     9       0.00");
        lines.add("Garlic Smashed Potatoes        0.00    57       0.00");
        lines.add("Sauteed Spinach (Default       0.00     2       0.00");
        lines.add("Sauteed Spinach (Include       0.50     1       0.50");
        lines.add("Steamed Vegetables (Defa       0.00     9       0.00");
        lines.add("Steamed Vegetables (Incl       0.00    49       0.00");
        lines.add("");
        lines.add("COMBO ITEM ADDITIONAL INGREDIENTS:        ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Bacon                          1.00     1       1.00");
        lines.add("");
        lines.add("COMBO ITEM PREPARATIONS:                  ");
        lines.add("");
        lines.add("Beverage");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Cherry                         0.00     1       0.00");
        lines.add("Lemon                          0.00     4       0.00");
        lines.add("Lime                           0.00     4       0.00");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Medium                         0.00    10       0.00");
        lines.add("Medium Rare                    0.00    33       0.00");
        lines.add("Mint                           0.00     1       0.00");
        lines.add("Olives                         0.00     2       0.00");
        lines.add("");
        lines.add("COMBO ITEM SIDE PREPARATIONS:             ");
        lines.add("");
        lines.add("Food");
        lines.add("");
        lines.add("ITEM                          PRICE     #     AMOUNT");
        lines.add("----------------------------------------------------");
        lines.add("Crispy                         0.00     7       0.00");
        lines.add("Salt                           0.00     3       0.00");
        lines.add("");
        lines.add("==========================================");
        lines.add("");
        lines.add("MISCELLANEOUS:                            ");
        lines.add("");
        lines.add("Cash - Non Cash Tips:            1,537.20");
        lines.add("");
        lines.add("");
        lines.add("------ END OF REPORT ------");
        lines.add("");
        return lines;
    }

    /**
     * Builds an HTML hourly sales page from every order in the manager that is not a future order.
     * Rows are grouped by hour of day (0-23) in the default Calendar time zone. Only hours that
     * have at least one order or one counted selection get a row.
     */
    public static StringBuilder getHourlySalesReport(Store store, OrderManager orderManager) {
        StringBuilder sb = new StringBuilder();
        // TreeMap keeps the hours in ascending order, so the rows print from earliest to latest
        // hour.
        TreeMap<Integer, HourlySales> sales = new TreeMap<Integer, HourlySales>();
        // max is the largest hourly net (amount - comp) seen at any point while summing. It is the
        // 100% mark for the bars. netSales and discount are running totals across all hours.
        long max = 0;
        long netSales = 0;
        long discount = 0;
        
        Enumeration o = orderManager.getOrders();
        while(o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) o.nextElement();
            // Future orders are left out entirely. They add nothing to order, seat or item counts.
            if (!order.isFutureOrder()) {
                Calendar orderCreated = Calendar.getInstance();
                orderCreated.setTime(order.getDateCreated());
                
                // An order's count and seats go to the hour the order was created. Each
                // selection's money goes to the hour the selection was created. So one order can
                // add to several hours, and an hour can show items but zero orders.
                Integer hourOrderCreated = orderCreated.get(Calendar.HOUR_OF_DAY);
                HourlySales sale = sales.get(hourOrderCreated);
                if (sale == null) {
                    sale = new HourlySales();
                    sales.put(hourOrderCreated, sale);
                }
                // The hour is set every time because a new bucket starts with hour 0.
                sale.hour = hourOrderCreated;
                sale.seats += order.getSeats();
                sale.orderCount++;
                
                for (com.selnoto.MainSelection selection: order.getActiveSelections()) {
                    // Deposit and delivery charge selections are left out of amounts, comps, item
                    // counts and discounts.
                    if (!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        Calendar selCreated = Calendar.getInstance();
                        // getLocalCreated is taken as epoch milliseconds, which is what the
                        // Date(long) constructor expects.
                        selCreated.setTime(new Date(selection.getLocalCreated()));
                        
                        Integer hourSelCreated = selCreated.get(Calendar.HOUR_OF_DAY);
                        // order type -9 counts negatively (refund)
                        long amount = order.getType() == -9 ? -selection.getCharge() : selection.getCharge();
                        // Comp follows the same sign rule as the charge, so a refund order lowers
                        // the hour's comp too.
                        long comp = order.getType() == -9 ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();
                        
                        // sale is reused here for the selection's hour bucket, which may differ
                        // from the order's bucket above.
                        sale = sales.get(hourSelCreated);
                        if (sale == null) {
                            sale = new HourlySales();
                            sales.put(hourSelCreated, sale);
                        }
                        sale.hour = hourSelCreated;
                        sale.amount += amount;
                        sale.comp += comp;
                        sale.itemCount++;
                        // The sub total is the sum of (amount - comp) over every counted
                        // selection. Before any refunds, it equals the sum of the hourly net
                        // column.
                        netSales += (amount - comp);
                        // Discounts are taken per selection from the order and negated for refunds
                        // like the charge. They are only kept as a grand total and are never shown
                        // per hour.
                        discount += order.getType() == -9 ? -order.getSelectionDiscount(selection) : order.getSelectionDiscount(selection);
                        // max is checked after each selection, so it holds the peak running value.
                        // A later refund in the same hour can leave that hour's final net below
                        // max.
                        if ((sale.amount - sale.comp) > max) {
                            max = sale.amount - sale.comp;
                        }
                    }
                }
            }
        }
        
        sb.append("<HTML>");
        sb.append("<HEAD>");
        sb.append("<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        sb.append("<TITLE>PosSuite</TITLE>");
        sb.append("<LINK HREF=\"http://secure.possuite.example/possuite.css\" REL=\"stylesheet\" TYPE=\"text/css\">");
        sb.append("</HEAD>");
        sb.append("<BODY>");
        sb.append("<TABLE CELLPADDING=0 CELLSPACING=0 valign=top width=700 border=\"0\">");
        sb.append("<TR>");
        sb.append("<TD>");
        sb.append("<TABLE width=\"100%\">");
        sb.append("<TR>");
        sb.append("<TD align=\"left\"><font size=7><strong>Hourly Sales</strong></font></TD>");
        sb.append("</TR>");
        sb.append("</TABLE>");
        sb.append("</TD>");
        sb.append("</TR>");
        sb.append("<TR><TD HEIGHT=30></TD></TR>");
        sb.append("<TR>");
        sb.append("<TD>");
        sb.append("<TABLE width=100% align=\"center\">");
        sb.append("<TR>");
        sb.append("<TD width=\"1%\"><b><u>Hour</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Orders</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Seats</u></b></TD>");
        sb.append("<TD align=\"right\"><b><u>Items</u></b></TD>");
        sb.append("<TD align=\"right\" nowrap><b><u>Amount</u></b></TD>");
        sb.append("<TD align=\"right\" nowrap><b><u>Comp</u></b></TD>");
        sb.append("<TD colspan=\"2\" align=\"right\" nowrap><b><u>Net Sales</u></b></TD>");
        sb.append("<TD></TD>");
        sb.append("</TR>");
        Iterator<HourlySales> iter = sales.values().iterator();
        while(iter.hasNext()) {
            HourlySales sale = iter.next();
            // Bars are scaled so that max maps to 600 pixels. For example, with max 200.00 and an
            // hour net of 50.00, the bar is 50/200 * 600 = 150. The result is truncated to an int.
            int barSize = (int)(((float)(sale.amount - sale.comp)/(float)max)*600);
            sb.append("<TR>");
            sb.append("<TD align=\"right\">" + sale.hour + ":00</TD>");
            sb.append("<TD align=\"right\">" + sale.orderCount + "</TD>");
            sb.append("<TD align=\"right\">" + sale.seats + "</TD>");
            sb.append("<TD align=\"right\">" + sale.itemCount + "</TD>");
            sb.append("<TD align=\"right\">" + Formatter.formatAmount(sale.amount) + "</TD>");
            sb.append("<TD align=\"right\">" + Formatter.formatAmount(sale.comp) + "</TD>");
            sb.append("<TD colspan=\"2\" align=\"right\">" + Formatter.formatAmount(sale.amount - sale.comp) + "</TD>");
            // A bar that rounds to 0 still gets width 1 with no content, so the cell keeps its
            // div.
            sb.append("<TD><div style=\"float: left; background-color: blue; color: white; width:" + (barSize == 0 ? 1 : barSize) + "; visibility:visible\">" + (barSize == 0 ? "" : "&nbsp;") + "</div></TD>");
            sb.append("</TR>");
        }
        // Footer rows span 8 columns: 6 or 7 blank ones, then the label and the value. This places
        // them under the two-column Net Sales header.
        sb.append("<TR>");
        sb.append("<TD colspan=\"7\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD align=\"right\"><HR></TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD nowrap>Sub Total</TD>");
        // This is netSales before discounts, that is, the sum of (amount - comp) over all hours.
        sb.append("<TD align=\"right\">" + Formatter.formatAmount(netSales) + "</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD nowrap>Discount Total</TD>");
        sb.append("<TD align=\"right\">" + Formatter.formatAmount(discount) + "</TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"7\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD align=\"right\"><HR></TD>");
        sb.append("</TR>");
        sb.append("<TR>");
        sb.append("<TD colspan=\"6\" align=\"right\">&nbsp;</TD>");
        sb.append("<TD width=\"1%\" nowrap>Net Sales</TD>");
        // Net Sales is the sub total less the discount total. For example, a sub total of 1,000.00
        // with 50.00 discount gives 950.00.
        sb.append("<TD width=\"1%\" align=\"right\">" + Formatter.formatAmount(netSales - discount) + "</TD>");
        sb.append("</TR>");
        sb.append("</TABLE>");
        sb.append("</TD>");
        sb.append("</TR>");
        sb.append("<TR><TD HEIGHT=30></TD></TR>");
        sb.append("</TABLE>");
        sb.append("</BODY>");
        sb.append("</HTML>");
        return sb;
    }
    
    /**
     * Per-hour totals for the hourly sales report. orderCount and seats are counted by order
     * creation time, while itemCount, amount and comp are counted by selection creation time.
     * amount and comp can go negative when refunds outweigh sales in that hour.
     */
    public static class HourlySales {
        int hour;
        int orderCount;
        int itemCount;
        int seats;
        long amount;
        long comp;
    }
}
