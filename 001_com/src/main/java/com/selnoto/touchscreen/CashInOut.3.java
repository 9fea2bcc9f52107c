package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Builds the payment totals report, which groups non-cash payments by type and card type
     * and writes subtotal, gratuity, tip and surcharge lines into a result list.
     */
    protected void getPaymentTotalsReport(final OrderManager orderManager, final Hashtable<String,String> payments, final ArrayList<String> result, int charsPerLine, int charsPerLineSmall) {
        String locale = Selnoto.getResourceBundleLocale();
        // Sorted by type label, then by card type label, so report rows come out in alphabetical
        // order whatever order the hashtable keys arrive in.
        TreeMap<String, TreeMap<String, Vector<Payment>>> treeMap = new TreeMap<String, TreeMap<String, Vector<Payment>>>();
        // These labels use the same store and locale as the grouping keys below, so the string
        // comparison that picks out card types can match.
        String creditCardType = Payment.getLabel(store, 2, locale);
        String extCreditCardType = Payment.getLabel(store, 8, locale);
        String onlineCreditCardType = Payment.getLabel(store, 14, locale);
        String debitCardType = Payment.getLabel(store, 3, locale);
        String extDebitCardType = Payment.getLabel(store, 9, locale);
        boolean hasSurcharge = false;
        int surchargePos = 0;

        result.add("NON CASH PAYMENT SUMMARY:");
        result.add("");
        if(charsPerLineSmall < 56) {
            result.add("TYPE" + Formatter.lpad("#", ' ', charsPerLineSmall - 4));
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
            result.add(Formatter.lpad("  SUB TOTAL   GRATUITY        TIP", ' ', charsPerLineSmall));
            // Remember the index of the dashed rule so a SURCHARGE header can be inserted just
            // above it at the end, only if some group has a nonzero surcharge.
            surchargePos = result.size();
            result.add(Formatter.rpad("", '-', charsPerLineSmall));
        } else {
            result.add("TYPE                  #  SUB TOTAL   GRATUITY        TIP");
            surchargePos = result.size();
            result.add("--------------------------------------------------------");
        }
        Enumeration e = payments.keys();
        while (e.hasMoreElements()) {
            String remoteId = (String)e.nextElement();
            Payment payment = orderManager.getPayment(remoteId);
            boolean process = true;
            // type 1 is cash
            if(!payment.isVoid() && payment.getType() != 1) {

                // On this user's own orders, a payment counts when totals go by order creator or
                // when the user took it. On other orders, it counts only when totals go by payment
                // creator and the user took it.
                if(payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    if(!paymentsByOrderCreator && !payment.getCreatedBy().equals(user)) {
                        process = false;
                    } 
                } else {
                    if(paymentsByOrderCreator || !payment.getCreatedBy().equals(user)) {
                        process = false;
                    } 
                }
                if(process) {
                    String type = Payment.getLabel(store, payment.getType(), locale);
                    String cardType = Payment.getCardTypeLabel(payment.getCardType());
                    TreeMap<String, Vector<Payment>> cardTypeMap = treeMap.get(type);
                    if(cardTypeMap == null) {
                        cardTypeMap = new TreeMap<String, Vector<Payment>>();
                        treeMap.put(type, cardTypeMap);
                    }
                    Vector<Payment> v = cardTypeMap.get(cardType);
                    if(v == null) {
                        v = new Vector<Payment>();
                        cardTypeMap.put(cardType, v);
                    }    
                    v.addElement(payment);
                }
            } 
        }
        Iterator<String> i = treeMap.keySet().iterator();
        while(i.hasNext()) {
            String type = i.next();
            TreeMap<String, Vector<Payment>> cardTypeMap = treeMap.get(type);

            // Card types get a heading with the count summed over all card brands, then one
            // indented row per brand. Other types print one row per card type key under their own
            // label.
            boolean card = type.equals(creditCardType) || type.equals(extCreditCardType) || type.equals(onlineCreditCardType) || type.equals(debitCardType) || type.equals(extDebitCardType);
            if(card) {
                int count = 0;
                for(Vector<Payment> value : cardTypeMap.values()) {
                    count += value.size();
                }    
                result.add(Formatter.rpad(type + " (Count: " + count + ")", ' ', charsPerLineSmall));                            
            }
            Iterator<String> i1 = cardTypeMap.keySet().iterator();
            while(i1.hasNext()) {
                String cardType = i1.next();
                String label = card ? " " + cardType : type;
                Vector<Payment> v = cardTypeMap.get(cardType);
                int countTotal = 0;
                // Sums are signed because refunds subtract, so a group can total below zero.
                long subTotal = 0;
                long surcharge = 0;
                long gratuityTotal = 0;
                long tipTotal = 0;

                for (Payment payment : v) {
                    countTotal++;
                    // order type -9 is a refund, so its amounts are subtracted
                    if(payment.getOrder().getType() == -9) {
                        subTotal -= payment.getSubTotal();
                        surcharge -= payment.getSurcharge();
                        gratuityTotal -= payment.getGratuity();
                        tipTotal -= payment.getTip();
                    } else {
                        subTotal += payment.getSubTotal();
                        surcharge += payment.getSurcharge();
                        gratuityTotal += payment.getGratuity();
                        tipTotal += payment.getTip();                                            
                    }
                }
                // Narrow paper splits each group over two lines: label and count, then three
                // 10-char amount columns. The wide layout is 17+1+5+1+10+1+10+1+10 = 56 chars,
                // matching its fixed header.
                if(charsPerLineSmall < 56) {
                    result.add(label + " " + Formatter.lpad(Integer.toString(countTotal), ' ', charsPerLineSmall - label.length() - 1));
                    result.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(gratuityTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tipTotal), ' ', 10),                                                                 
                            ' ', charsPerLineSmall));                                        
                } else {
                    result.add(Formatter.rpad(label, ' ', 17) + " " +
                            Formatter.lpad(Integer.toString(countTotal), ' ', 5) + " " +
                            Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " + 
                            Formatter.lpad(Formatter.formatAmount(gratuityTotal), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tipTotal), ' ', 10));                                        
                }
                if(surcharge != 0) {
                    // The four trailing spaces match those after SURCHARGE in the header, so the
                    // amount's right edge lines up under the word.
                    result.add(Formatter.lpad(Formatter.formatAmount(surcharge) + "    ", ' ', charsPerLineSmall));
                    hasSurcharge = true;
                }            
            }
        }    
        if(hasSurcharge) {
            // Nothing was inserted before surchargePos, so the index still points at the rule.
            // Later lines shift down by one.
            result.add(surchargePos, Formatter.lpad("SURCHARGE    ", ' ', charsPerLineSmall));
        }    
    }

}
