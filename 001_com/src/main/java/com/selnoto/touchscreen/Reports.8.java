package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {

    /**
     * A named span of whole hours from start to end, used to filter orders by the hour they were
     * created.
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
         * Only the hour of the date is checked, in the default Calendar's time zone. The start
         * hour is inclusive and the end hour is exclusive.
         */
        public boolean isInShift(Date date) {
            boolean ret = false;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // A shift whose start is at or after its end wraps past midnight. With start 22 and
            // end 6, hours 22, 23 and 0 to 5 are in and hour 6 is out. When start equals end,
            // every hour matches, so the shift covers the whole day.
            if(start >= end) {
                if(hour >= start || hour < end) {
                    ret = true;
                }
            } else if(hour >= start && hour < end) {
                ret = true;
            }
            return ret;
        }
        
        /**
         * Shifts are ordered by start hour alone. Two different shifts with the same start compare
         * as 0, so a TreeMap or TreeSet keeps only one of them. Comparing against anything other
         * than a Shift throws ClassCastException.
         */
        public int compareTo(Object object) {
            int result = 0;
            if(!equals(object)) {
                if(start < ((Shift)object).start) {
                    result = -1;
                } else if(start > ((Shift)object).start) {
                    result = 1;
                }
            }
            return result;
        }
    }
    
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;
        
        public String getName() {
            return this.name;
        }
        public long getQuantity() {
            return this.quantity;
        }
        public long getTotal() {
            return this.total;
        }
        public long getCompTotal() {
            return this.compTotal;
        }
    }
    
    public static class OrderTotal {
        protected String name;
        protected int quantity;

        public String getName() {
            return this.name;
        }
        public int getQuantity() {
            return this.quantity;
        }
    }
    
    /**
     * Totals for one combination of order type, payment type and card type. The type field holds
     * the display label built when the row is first created.
     */
    public static class PaymentTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long cashBack;
        protected long total;
        protected String type;
        
        public int getCount() {
            return this.count;
        }
        public long getSubTotal() {
            return this.subTotal;
        }
        public long getSurcharge() {
            return this.surcharge;
        }
        public long getGratuity() {
            return this.gratuity;
        }
        public long getTip() {
            return this.tip;
        }
        public long getCashBack() {
            return this.cashBack;
        }
        public long getTotal() {
            return this.total;
        }
        public String getType() {
            return this.type;
        }
    }
    
    /**
     * Totals for one area. Here count is the number of payments, not orders.
     */
    public static class AreaTotal {
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long total;
        protected String name;
        
        public int getCount() {
            return this.count;
        }
        public long getSubTotal() {
            return this.subTotal;
        }
        public long getSurcharge() {
            return this.surcharge;
        }
        public long getGratuity() {
            return this.gratuity;
        }
        public long getTip() {
            return this.tip;
        }
        public long getTotal() {
            return this.total;
        }
        public String getName() {
            return this.name;
        }
    }
    
    public static class DiscountTotal {
        private String name;
        private int quantity;
        private long total;
        
        public String getName() {
            return this.name;
        }
        public int getQuantity() {
            return this.quantity;
        }
        public long getTotal() {
            return this.total;
        }
    }
    
    public static class CompTotal {
        private String name;
        private int quantity;
        private long total;
        
        public String getName() {
            return this.name;
        }
        public int getQuantity() {
            return this.quantity;
        }
        public long getTotal() {
            return this.total;
        }
    }
    
    /**
     * Totals of exempt items for one tax. The order count is raised at most once per order.
     */
    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;
        
        public String getName() {
            return this.name;
        }
        public int getOrderCount() {
            return this.orderCount;
        }
        public int getItemCount() {
            return this.itemCount;
        }
        public long getTotal() {
            return this.total;
        }
    }
    
    /**
     * Builds a table of report totals from the orders held by the order manager, optionally
     * limited to one shift. Map values are TreeMaps keyed by name or type, so iteration is sorted.
     * Sums and counts are stored as Long values.
     */
    private static Hashtable getTotals(Store store, OrderManager orderManager, Shift shift) {
        String locale = Selnoto.getResourceBundleLocale();
        
        Hashtable totals = new Hashtable();
        TreeMap<Integer,OrderTotal> orderTotals = new TreeMap<Integer, OrderTotal>();
        TreeMap<Integer,TreeMap<Integer, TreeMap<Integer, PaymentTotal>>> paymentTotals = new TreeMap<Integer,TreeMap<Integer, TreeMap<Integer, PaymentTotal>>>();
        TreeMap<String,Long> taxTotals = new TreeMap<String,Long>();
        TreeMap<String,RecipeGroupTotal> recipeGroupTotals = new TreeMap<String, RecipeGroupTotal>();
        TreeMap<String,AreaTotal> areaTotals = new TreeMap<String, AreaTotal>();
        TreeMap<String,TreeMap<String,Long>> areaRecipeGroups = new TreeMap<String,TreeMap<String,Long>>();
        TreeMap<String,Long> areaCompTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> areaDiscountTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> areaNetTotals = new TreeMap<String,Long>();
        TreeMap<String,Long> taxByAreaTotals = new TreeMap<String,Long>();
        TreeMap<String, DiscountTotal> discountTotals = new TreeMap<String, DiscountTotal>();
        TreeMap<String, Long> percentageTotals = new TreeMap<String, Long>();
        TreeMap<String, CompTotal> compTotals = new TreeMap<String, CompTotal>();
        TreeMap<String, TaxExemptTotal> taxExemptTotals = new TreeMap<String, TaxExemptTotal>();
        long otherIncomeTotal = 0;
        long seatCount = 0;
        long orderCount = 0;
        long creditDiscountAmount = 0;
        long onlineCreditDiscountAmount = 0;
        long debitDiscountAmount = 0;
        
        totals.put("ORDER_TOTALS", orderTotals);
        totals.put("PAYMENT_TOTALS", paymentTotals);
        totals.put("TAX_TOTALS", taxTotals);
        totals.put("RECIPE_GROUP_TOTALS", recipeGroupTotals);
        totals.put("AREA_TOTALS", areaTotals);
        totals.put("AREA_RECIPE_GROUPS", areaRecipeGroups);
        totals.put("AREA_COMP_TOTALS", areaCompTotals);
        totals.put("AREA_DISCOUNT_TOTALS", areaDiscountTotals);
        totals.put("AREA_NET_TOTALS", areaNetTotals);
        totals.put("TAX_BY_AREA_TOTALS", taxByAreaTotals);
        totals.put("DISCOUNT_TOTALS", discountTotals);
        totals.put("PERCENTAGE_TOTALS", percentageTotals);
        totals.put("COMP_TOTALS", compTotals);
        totals.put("TAX_EXEMPT_TOTALS", taxExemptTotals);
        
        totals.put("DEPOSIT_TOTALS", 0L);
        totals.put("DEPOSIT_COMP_TOTALS", 0L);
        totals.put("DEPOSIT_DISCOUNT_TOTALS", 0L);
        totals.put("GIFT_CARD_TOTALS", 0L);
        totals.put("GIFT_CARD_COMP_TOTALS", 0L);
        totals.put("GIFT_CARD_DISCOUNT_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_COMP_TOTALS", 0L);
        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", 0L);

        totals.put("SUB_TOTAL", 0L);
        totals.put("SUB_TOTAL_DINE_IN", 0L);
        totals.put("TAX_TOTAL", 0L);
        totals.put("TAX_TOTAL_DINE_IN", 0L);
        totals.put("COMP_TOTAL", 0L);
        totals.put("COMP_TOTAL_DINE_IN", 0L);
        totals.put("DISCOUNT_TOTAL", 0L);
        totals.put("DISCOUNT_TOTAL_DINE_IN", 0L);
        
        Enumeration orders = orderManager.getOrders();
        while(orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            // Future orders are always left out. With a null shift every other order counts;
            // otherwise an order counts only if the hour of its local creation time falls inside
            // the shift.
            if(!order.isFutureOrder() && 
               (shift == null || shift.isInShift(new Date(order.getLocalCreated())))) {
                
                Integer orderType = order.getType();
                OrderTotal orderTotal = orderTotals.get(orderType);
                TreeMap<Integer,TreeMap<Integer, PaymentTotal>> pOrderTypeTotals = paymentTotals.get(orderType); 
                // Orders without an area are grouped under one fixed name. A real area with that
                // name would share its row.
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                AreaTotal areaTotal = areaTotals.get(area);
                TreeMap<String,Long> recipeGroups = areaRecipeGroups.get(area);
                Long areaComp = areaCompTotals.get(area);
                Long areaDiscount = areaDiscountTotals.get(area);
                Long areaNet = areaNetTotals.get(area);
                TreeMap<String, TaxExemptTotal> orderTaxExemptTotals = new TreeMap<String, TaxExemptTotal>();
                
                order.getTotal();
                seatCount += order.getSeats();
                orderCount++;
                
                if(orderTotal == null) {
                    orderTotal = new OrderTotal();
                    orderTotal.name = CustomerOrder.getLabel(order.getType(), locale); 
                    orderTotals.put(orderType, orderTotal);
                }
                orderTotal.quantity++;
                if(areaTotal == null) {
                    areaTotal = new AreaTotal();
                    areaTotal.name = area;
                    areaTotals.put(area, areaTotal);
                }
                
                if(recipeGroups == null) {
                    recipeGroups = new TreeMap<String, Long>();
                    areaRecipeGroups.put(area, recipeGroups);
                }
                
                if(pOrderTypeTotals == null) {
                    pOrderTypeTotals = new TreeMap<Integer,TreeMap<Integer, PaymentTotal>>();
                    paymentTotals.put(orderType, pOrderTypeTotals);
                }

                // Orders of type -9 are counted against the totals
                for(com.selnoto.Payment payment : order.getPayments()) {
                    if(!payment.isVoid()) {
                        // Payment totals are nested by order type, then payment type, then card
                        // type, so each combination gets its own row.
                        TreeMap<Integer, PaymentTotal> pTypeTotals = pOrderTypeTotals.get(payment.getType());
                        if(pTypeTotals == null) {
                            pTypeTotals = new TreeMap<Integer, PaymentTotal>();
                            pOrderTypeTotals.put(payment.getType(), pTypeTotals);
                        }
    
                        PaymentTotal paymentTotal = pTypeTotals.get(payment.getCardType());
                        if(paymentTotal == null) {
                            int pmtType = payment.getType();
                            int cardType = payment.getCardType();
                            // For payment types 2, 8 and 14 with a non-zero card type, the card
                            // type label is appended to the payment label. Other payments use the
                            // payment label alone.
                            String type = (pmtType == 2 || pmtType == 8 || pmtType == 14) ? 
                                (cardType == 0 ? Payment.getLabel(store, pmtType, locale) :
                                Payment.getLabel(store, pmtType, locale) + ": " + Payment.getCardTypeLabel(cardType)) :
                                Payment.getLabel(store, pmtType, locale);
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = type;
                            pTypeTotals.put(cardType, paymentTotal);
                        }
                        paymentTotal.count++;
                        paymentTotal.subTotal += payment.getSubTotal();
                        paymentTotal.surcharge += payment.getSurcharge();
                        paymentTotal.total += payment.getTotal();
                        paymentTotal.gratuity += payment.getGratuity();
                        paymentTotal.tip += payment.getTip();
                        // Each payment on a type -9 order takes one off the area count and its
                        // amounts off the area totals. The PaymentTotal count above still goes up
                        // by one for these payments.
                        if(order.getType() == -9) {
                            areaTotal.count--;
                            areaTotal.subTotal -= payment.getSubTotal();
                            areaTotal.surcharge -= payment.getSurcharge();
                            areaTotal.total -= payment.getTotal();
                            areaTotal.gratuity -= payment.getGratuity();
                            areaTotal.tip -= payment.getTip();
                            // For every payment type except 1, the change moves both total and
                            // cashBack. The sign is flipped for type -9 orders.
                            if(payment.getType() != 1) {
                                paymentTotal.total -= payment.getChange();
                                paymentTotal.cashBack -= payment.getChange();
                            }                
                        } else {
                            // Area counts are raised once per non-void payment, not once per
                            // order, so an order split over two payments counts twice for its
                            // area.
                            areaTotal.count++;
                            areaTotal.subTotal += payment.getSubTotal();
                            areaTotal.surcharge += payment.getSurcharge();
                            areaTotal.total += payment.getTotal();
                            areaTotal.gratuity += payment.getGratuity();
                            areaTotal.tip += payment.getTip();

                            if(payment.getType() != 1) {
                                paymentTotal.total += payment.getChange();
                                paymentTotal.cashBack += payment.getChange();
                            }
                        }
                        
                        // The rate is divided by 10000 and applied to gratuity plus tip of every
                        // non-void payment, whatever its payment type. For example, 500 at a rate
                        // of 250 gives 12.5, which Math.round makes 13. On type -9 orders the
                        // rounded amount is subtracted.
                        if(store.getCreditCardDiscountRate() != 0) { 
                            if(order.getType() == -9) {
                                creditDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000d);
                            } else {
                                creditDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000d);
                            }
                        }

                        if(store.getOnlineCreditCardDiscountRate() != 0) { 
                            if(order.getType() == -9) {
                                onlineCreditDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000d);
                            } else {
                                onlineCreditDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000d);
                            }
                        }
                        
                        if(store.getDebitCardDiscountRate() != 0) { 
                            if(order.getType() == -9) {
                                debitDiscountAmount -= Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000d);
                            } else {
                                debitDiscountAmount += Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000d);
                            }
                        }
                    }
                }
                
                for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    // The label joins the tax name and its percentage, so the same name at two
                    // rates gives two rows. The amount is added as returned for every order type.
                    String taxLabel = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long amount = taxTotals.get(taxLabel);
                    amount = (amount == null ? 0L : amount.longValue()) + order.getTax(tax);
                    taxTotals.put(taxLabel, amount);
                }
                
                for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    // The charge is negated for type -9 orders. The complimentary amounts and
                    // selection discounts added below keep their sign for deposits, delivery
                    // charges, gift cards and donations.
                    long charge = order.getType() == -9 ? -selection.getCharge() : selection.getCharge();
                    if(selection instanceof com.selnoto.DepositSelection) {
                        totals.put("DEPOSIT_TOTALS", (Long)totals.get("DEPOSIT_TOTALS") + charge);
                        totals.put("DEPOSIT_COMP_TOTALS", (Long)totals.get("DEPOSIT_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("DEPOSIT_DISCOUNT_TOTALS", (Long)totals.get("DEPOSIT_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        // Other income is the charge less its complimentary amount and its
                        // selection discount. For example, a charge of 1000 with 200 comp and 100
                        // discount adds 700.
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else if(selection instanceof com.selnoto.DeliveryChargeSelection) {
                        totals.put("DELIVERY_CHARGE_TOTALS", (Long)totals.get("DELIVERY_CHARGE_TOTALS") + charge);
                        totals.put("DELIVERY_CHARGE_COMP_TOTALS", (Long)totals.get("DELIVERY_CHARGE_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", (Long)totals.get("DELIVERY_CHARGE_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);

                    } else if(selection instanceof com.selnoto.PercentageSelection) {
                        Long t = percentageTotals.get(selection.getName());
                        percentageTotals.put(selection.getName(), charge + (t == null ? 0 : (long)t));
                        // Percentage selections add their full charge to other income, with
                        // nothing taken off for comps or discounts.
                        otherIncomeTotal += charge;
                        
                    } else if(selection instanceof com.selnoto.GiftCardSelection) {
                        totals.put("GIFT_CARD_TOTALS", (Long)totals.get("GIFT_CARD_TOTALS") + charge);
                        totals.put("GIFT_CARD_COMP_TOTALS", (Long)totals.get("GIFT_CARD_COMP_TOTALS") + selection.getComplimentaryAmount());
                        totals.put("GIFT_CARD_DISCOUNT_TOTALS", (Long)totals.get("GIFT_CARD_DISCOUNT_TOTALS") + order.getSelectionDiscount(selection));
                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else if(selection instanceof com.selnoto.DonationSelection) {
                        // The DONATION_* maps are created only when a donation selection is seen.
                        // Readers of the result must allow for these keys being absent.
                        TreeMap<String, Long> t = (TreeMap<String, Long>)totals.get("DONATION_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + charge);

                        t = (TreeMap<String, Long>)totals.get("DONATION_COMP_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_COMP_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + selection.getComplimentaryAmount());

                        t = (TreeMap<String, Long>)totals.get("DONATION_DISCOUNT_TOTALS");
                        if(t == null) {
                            t = new TreeMap<String, Long>();
                            totals.put("DONATION_DISCOUNT_TOTALS", t);
                        }
                        t.put(selection.getName(), (t.get(selection.getName()) == null ? 0 : t.get(selection.getName())) + order.getSelectionDiscount(selection));

                        otherIncomeTotal += charge - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                        
                    } else {
                        String group = CustomerOrder.getGroupName(store, selection);
                        RecipeGroupTotal recipeGroupTotal = recipeGroupTotals.get(group);
                        Long areaRecipeGroupTotal = recipeGroups.get(group);
                        if(recipeGroupTotal == null) {
                            recipeGroupTotal = new RecipeGroupTotal();
                            recipeGroupTotal.name = group;
                            recipeGroupTotals.put(group, recipeGroupTotal);
                        }

                        if(selection.isComplimentary()) {
                            // Comps are grouped by complimentary name, not by recipe group. Their
                            // quantity and amount are added without regard to order type.
                            CompTotal compTotal = compTotals.get(selection.getComplimentaryName());
                            if(compTotal == null) {
                                compTotal = new CompTotal();
                                compTotal.name = selection.getComplimentaryName();
                                compTotals.put(selection.getComplimentaryName(), compTotal);
                            }
                            compTotal.quantity += selection.getQuantity();
                            compTotal.total += selection.getComplimentaryAmount();
                        }

                        recipeGroupTotal.quantity += selection.getQuantity();
                        recipeGroupTotal.total += charge;
                        // Unlike the deposit, gift card and delivery comp totals, the recipe group
                        // comp total is negated for type -9 orders.
                        recipeGroupTotal.compTotal += order.getType() == -9 ? -selection.getComplimentaryAmount() :  selection.getComplimentaryAmount();
                        // Only recipe group selections feed the area net total. An area whose
                        // orders have none of them gets no AREA_NET_TOTALS entry.
                        areaNet = (areaNet == null ? 0L : (long)areaNet) + charge;
                        areaNetTotals.put(area, areaNet);
                        recipeGroups.put(group, areaRecipeGroupTotal == null ? charge : areaRecipeGroupTotal + charge);
                    }

                    // System selections are skipped. Every other selection, deposits and gift
                    // cards included, is checked against each tax of the order.
                    if(!selection.isSystemSelection()) {
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            if(selection.isExempt(tax)){
                                TaxExemptTotal tet = orderTaxExemptTotals.get(tax.getName());
                                if(tet == null) {
                                    tet = new TaxExemptTotal();
                                    tet.name = tax.getName();
                                    // The exempt totals are built per order and seeded with
                                    // orderCount 1, so an order counts once per tax however many
                                    // exempt items it has.
                                    tet.orderCount = 1;
                                    orderTaxExemptTotals.put(tax.getName(), tet);
                                }    

                                tet.itemCount += selection.getQuantity();
                                // The unsigned charge is used here, not the sign-flipped charge,
                                // so type -9 orders add to exempt totals.
                                tet.total += selection.getCharge();
                            }
                        }                                            
                    }
                }
                
                for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                    DiscountTotal total = discountTotals.get(discount.getName());
                    if(total == null) {
                        total = new DiscountTotal();
                        total.name = discount.getName();
                        discountTotals.put(discount.getName(), total);
                    }
                    
                    // The quantity counts discount entries, so one order with the same discount
                    // twice adds 2.
                    total.quantity++;
                    total.total += discount.getAmount();
                }                
                
                // These keys are seeded with 0L before the loop, so the null guards below only
                // matter if that seeding is removed.
                Long subTotal = (Long) totals.get("SUB_TOTAL");
                Long subTotalDineIn = (Long) totals.get("SUB_TOTAL_DINE_IN");
                Long taxTotal = (Long) totals.get("TAX_TOTAL");
                Long taxTotalDineIn = (Long) totals.get("TAX_TOTAL_DINE_IN");
                Long compTotal = (Long) totals.get("COMP_TOTAL");
                Long compTotalDineIn = (Long) totals.get("COMP_TOTAL_DINE_IN");
                Long discountTotal = (Long) totals.get("DISCOUNT_TOTAL");
                Long discountTotalDineIn = (Long) totals.get("DISCOUNT_TOTAL_DINE_IN");
                Long taxByAreaTotal = taxByAreaTotals.get(area);
                
                subTotal = (subTotal == null ? 0L : subTotal) + order.getNetTotal();
                taxTotal = (taxTotal == null ? 0L : taxTotal) + order.getTax();
                compTotal = (compTotal == null ? 0L : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0L : discountTotal) + order.getNetDiscountTotal();
                // Only orders of type -3 feed the _DINE_IN keys.
                if (order.getType() == -3)  {
                    subTotalDineIn = (subTotalDineIn == null ? 0L : subTotalDineIn) + order.getNetTotal();
                    taxTotalDineIn = (taxTotalDineIn == null ? 0L : taxTotalDineIn) + order.getTax();
                    compTotalDineIn = (compTotalDineIn == null ? 0L : compTotalDineIn) + order.getNetCompTotal();
                    discountTotalDineIn = (discountTotalDineIn == null ? 0L : discountTotalDineIn) + order.getNetDiscountTotal();
                }

                taxByAreaTotal = (taxByAreaTotal == null ? 0L : taxByAreaTotal) + order.getTax();
                areaComp = (areaComp == null ? 0L : areaComp) + order.getNetCompTotal();
                areaDiscount = (areaDiscount == null ? 0L : areaDiscount) + order.getNetDiscountTotal();
                areaCompTotals.put(area, areaComp);
                areaDiscountTotals.put(area, areaDiscount);

                totals.put("SUB_TOTAL", subTotal == null ? new Long(0) : subTotal);
                totals.put("SUB_TOTAL_DINE_IN", subTotalDineIn == null ? new Long(0) : subTotalDineIn);
                totals.put("TAX_TOTAL", taxTotal == null ? new Long(0): taxTotal);
                totals.put("TAX_TOTAL_DINE_IN", taxTotalDineIn == null ? new Long(0): taxTotalDineIn);
                totals.put("COMP_TOTAL", compTotal == null ? new Long(0): compTotal);
                totals.put("COMP_TOTAL_DINE_IN", compTotalDineIn == null ? new Long(0): compTotalDineIn);
                totals.put("DISCOUNT_TOTAL", discountTotal == null ? new Long(0): discountTotal);
                totals.put("DISCOUNT_TOTAL_DINE_IN", discountTotalDineIn == null ? new Long(0): discountTotalDineIn);
                
                taxByAreaTotals.put(area, taxByAreaTotal);

                
                // The per-order exempt totals are passed with the report-wide map only after all
                // selections of the order are seen.
                addOrderTaxExemptTotals(taxExemptTotals, orderTaxExemptTotals);
            }
        }
                
        
        // These running counters are stored only after the loop, so they are present even when no
        // order matches.
        totals.put("OTHER_INCOME_TOTAL", otherIncomeTotal);
        totals.put("SEAT_COUNT", seatCount);
        totals.put("ORDER_COUNT", orderCount);
        totals.put("CREDIT_DISCOUNT_AMOUNT", creditDiscountAmount);
        totals.put("ONLINE_CREDIT_DISCOUNT_AMOUNT", onlineCreditDiscountAmount);
        totals.put("DEBIT_DISCOUNT_AMOUNT", debitDiscountAmount);
        
        return totals;
    }
    
}
