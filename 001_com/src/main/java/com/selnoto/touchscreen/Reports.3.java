package com.selnoto.touchscreen;
import com.selnoto.CashInOutDeposit;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Touchscreen report builders. Each method returns the report as a list of printable text lines,
 * sized for a line width of charsPerLine, with charsPerLineSmall passed through to the shared
 * helpers.
 */
public abstract class Reports extends com.selnoto.Reports {
    
    /**
     * Builds the deposit report for the store's current batch from every CashInOut the store
     * holds. Tender sections appear only when they have a nonzero value, so an idle batch prints
     * only the cash block.
     */
    public static ArrayList<String> getDepositReport(Store store, int charsPerLine, int charsPerLineSmall) {
        ArrayList<String> result = new ArrayList<String>();
        
        // Every tender section printed below clears this flag. The combined non-cash block
        // therefore prints only when no individual tender block did, which keeps the same amounts
        // from being listed twice.
        boolean showNonCashTotals = true;
        // Boolean.parseBoolean yields false for a missing (null) parameter or any text other than
        // "true" in any letter case, so the overage/shortage block is hidden by default.
        boolean cashOutMismatchAllowed = Boolean.parseBoolean(store.getParam("CASH_OUT_MISMATCH_ALLOWED"));

        // Totals are accumulated per batch id. Every CashInOut returned by the store is added, in
        // enumeration order.
        CashInOutDeposit cashInOutDeposit = new CashInOutDeposit(store, store.getBatchId());
        Enumeration cashInOuts = store.getCashInOut();
        while (cashInOuts.hasMoreElements()) {
            CashInOut cashInOut = (CashInOut)cashInOuts.nextElement();
            cashInOutDeposit.add(cashInOut);
        }
        
        // The header is right-padded with spaces to the full line width.
        result.add(Formatter.rpad("DEPOSIT:", ' ', charsPerLine));
        result.add("");
        // Sales lines pass 0 in the fourth argument, while surcharge, gratuity and tip lines below
        // pass 6. Keep that pattern when adding lines to a section.
        addLine(result, "Payments in Cash Drawer(s): ", cashInOutDeposit.getCashTotal(), 0, charsPerLine, charsPerLineSmall);
        addLine(result, "Petty Cash: ", cashInOutDeposit.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
        // The user cash-out total is an object that may be null. The check skips the line instead
        // of failing on longValue(), so "User Cash Outs" appears only when a total exists.
        if (cashInOutDeposit.getUserCashOutTotal() != null) {
            addLine(result, "User Cash Outs: ", cashInOutDeposit.getUserCashOutTotal().longValue(), 0, charsPerLine, charsPerLineSmall);
        }
        // The total rule goes under the summed lines and before the activity line that totals
        // them.
        addTotalLine(result, charsPerLine, charsPerLineSmall);
        addLine(result, "Cash Activity/Deposit: ", cashInOutDeposit.getCashTotalActivity(), 0, charsPerLine, charsPerLineSmall);
        // When mismatches are allowed, this block prints even for a zero overage/shortage.
        // Otherwise it prints only when the drawer count differs from the expected amount.
        if (cashOutMismatchAllowed || cashInOutDeposit.getOverageShortage() != 0) {
            addLine(result, "Overage/Shortage: ", cashInOutDeposit.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Cash Deposit: ", cashInOutDeposit.getCashTotalDeposit(), 0, charsPerLine, charsPerLineSmall);
            addLabel(result, "(inc. Overage/Shortage)", charsPerLine, charsPerLineSmall);
        }
        
        // A section is triggered only by subtotal, gratuity or tip. A surcharge alone never opens
        // the credit section, and the surcharge line inside it is printed only when nonzero.
        if (cashInOutDeposit.getCreditSubTotal() != 0 || 
            cashInOutDeposit.getCreditGratuity() != 0 ||
            cashInOutDeposit.getCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Credit Card Sales: ", cashInOutDeposit.getCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            if (cashInOutDeposit.getCreditSurcharge() != 0) {
                addLine(result, "Credit Card Surcharge: ", cashInOutDeposit.getCreditSurcharge(), 6, charsPerLine, charsPerLineSmall);
            }
            addLine(result, "Credit Card Gratuity: ", cashInOutDeposit.getCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Credit Card Tips: ", cashInOutDeposit.getCreditTip(), 6, charsPerLine, charsPerLineSmall);
            // The combined figure is summed here rather than taken from the deposit object. For
            // example, gratuity 150 and tip 200 print 350, while the section total below still
            // comes from getCreditTotal().
            addLine(result, "Credit Card Gratuity + Tips: ", cashInOutDeposit.getCreditGratuity() + cashInOutDeposit.getCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Credit Card Deposit: ", cashInOutDeposit.getCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getExtCreditSubTotal() != 0 || 
            cashInOutDeposit.getExtCreditGratuity() != 0 ||
            cashInOutDeposit.getExtCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Credit Card Sales: ", cashInOutDeposit.getExtCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            if (cashInOutDeposit.getExtCreditSurcharge() != 0) {
                addLine(result, "Ext Credit Card Surcharge: ", cashInOutDeposit.getExtCreditSurcharge(), 6, charsPerLine, charsPerLineSmall);
            }
            addLine(result, "Ext Credit Card Gratuity: ", cashInOutDeposit.getExtCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Credit Card Tips: ", cashInOutDeposit.getExtCreditTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Credit Card Gratuity + Tips: ", cashInOutDeposit.getExtCreditGratuity() + cashInOutDeposit.getExtCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Credit Card Deposit: ", cashInOutDeposit.getExtCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getDebitSubTotal() != 0 || 
            cashInOutDeposit.getDebitGratuity() != 0 ||
            cashInOutDeposit.getDebitTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Debit Card Sales: ", cashInOutDeposit.getDebitSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Gratuity: ", cashInOutDeposit.getDebitGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Tips: ", cashInOutDeposit.getDebitTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Debit Card Gratuity + Tips: ", cashInOutDeposit.getDebitGratuity() + cashInOutDeposit.getDebitTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Debit Card Deposit: ", cashInOutDeposit.getDebitTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getExtDebitSubTotal() != 0 || 
            cashInOutDeposit.getExtDebitGratuity() != 0 ||
            cashInOutDeposit.getExtDebitTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Debit Card Sales: ", cashInOutDeposit.getExtDebitSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Gratuity: ", cashInOutDeposit.getExtDebitGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Tips: ", cashInOutDeposit.getExtDebitTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Debit Card Gratuity + Tips: ", cashInOutDeposit.getExtDebitGratuity() + cashInOutDeposit.getExtDebitTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Debit Card Deposit: ", cashInOutDeposit.getExtDebitTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getCouponSubTotal() != 0 || 
            cashInOutDeposit.getCouponGratuity() != 0 ||
            cashInOutDeposit.getCouponTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Coupon Sales: ", cashInOutDeposit.getCouponSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Gratuity: ", cashInOutDeposit.getCouponGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Tips: ", cashInOutDeposit.getCouponTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Coupon Gratuity + Tips: ", cashInOutDeposit.getCouponGratuity() + cashInOutDeposit.getCouponTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Coupon Deposit: ", cashInOutDeposit.getCouponTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getCheckSubTotal() != 0 || 
            cashInOutDeposit.getCheckGratuity() != 0 ||
            cashInOutDeposit.getCheckTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Check Sales: ", cashInOutDeposit.getCheckSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Gratuity: ", cashInOutDeposit.getCheckGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Tips: ", cashInOutDeposit.getCheckTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Check Gratuity + Tips: ", cashInOutDeposit.getCheckGratuity() + cashInOutDeposit.getCheckTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Check Deposit: ", cashInOutDeposit.getCheckTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getGiftSubTotal() != 0 || 
            cashInOutDeposit.getGiftGratuity() != 0 ||
            cashInOutDeposit.getGiftTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Gift Card Sales: ", cashInOutDeposit.getGiftSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Gratuity: ", cashInOutDeposit.getGiftGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Tips: ", cashInOutDeposit.getGiftTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Gift Card Gratuity + Tips: ", cashInOutDeposit.getGiftGratuity() + cashInOutDeposit.getGiftTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Gift Card Deposit: ", cashInOutDeposit.getGiftTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getExtGiftSubTotal() != 0 || 
            cashInOutDeposit.getExtGiftGratuity() != 0 ||
            cashInOutDeposit.getExtGiftTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Ext Gift Card Sales: ", cashInOutDeposit.getExtGiftSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Gratuity: ", cashInOutDeposit.getExtGiftGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Tips: ", cashInOutDeposit.getExtGiftTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Ext Gift Card Gratuity + Tips: ", cashInOutDeposit.getExtGiftGratuity() + cashInOutDeposit.getExtGiftTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Ext Gift Card Deposit: ", cashInOutDeposit.getExtGiftTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getBillSubTotal() != 0 || 
            cashInOutDeposit.getBillGratuity() != 0 ||
            cashInOutDeposit.getBillTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Bill Sales: ", cashInOutDeposit.getBillSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Gratuity: ", cashInOutDeposit.getBillGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Tips: ", cashInOutDeposit.getBillTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Bill Gratuity + Tips: ", cashInOutDeposit.getBillGratuity() + cashInOutDeposit.getBillTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Bill Deposit: ", cashInOutDeposit.getBillTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getRoomChargeSubTotal() != 0 || 
            cashInOutDeposit.getRoomChargeGratuity() != 0 ||
            cashInOutDeposit.getRoomChargeTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Room Charge Sales: ", cashInOutDeposit.getRoomChargeSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Gratuity: ", cashInOutDeposit.getRoomChargeGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Tips: ", cashInOutDeposit.getRoomChargeTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Room Charge Gratuity + Tips: ", cashInOutDeposit.getRoomChargeGratuity() + cashInOutDeposit.getRoomChargeTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Room Charge Deposit: ", cashInOutDeposit.getRoomChargeTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getOnlineCreditSubTotal() != 0 || 
            cashInOutDeposit.getOnlineCreditGratuity() != 0 ||
            cashInOutDeposit.getOnlineCreditTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Online Credit Sales: ", cashInOutDeposit.getOnlineCreditSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Gratuity: ", cashInOutDeposit.getOnlineCreditGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Tips: ", cashInOutDeposit.getOnlineCreditTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Online Credit Gratuity + Tips: ", cashInOutDeposit.getOnlineCreditGratuity() + cashInOutDeposit.getOnlineCreditTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Online Credit Deposit: ", cashInOutDeposit.getOnlineCreditTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (cashInOutDeposit.getOtherSubTotal() != 0 || 
            cashInOutDeposit.getOtherGratuity() != 0 ||
            cashInOutDeposit.getOtherTip() != 0) {
            showNonCashTotals = false;
            result.add("");
            addLine(result, "Other Sales: ", cashInOutDeposit.getOtherSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Gratuity: ", cashInOutDeposit.getOtherGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Tips: ", cashInOutDeposit.getOtherTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Other Gratuity + Tips: ", cashInOutDeposit.getOtherGratuity() + cashInOutDeposit.getOtherTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Other Deposit: ", cashInOutDeposit.getOtherTotal(), 0, charsPerLine, charsPerLineSmall);
        }
        
        if (showNonCashTotals) {
            // Show non cash only if none of the above  
            result.add("");
            addLine(result, "Non Cash Sales: ", cashInOutDeposit.getNonCashSubTotal(), 0, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Gratuity: ", cashInOutDeposit.getNonCashGratuity(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Tips: ", cashInOutDeposit.getNonCashTip(), 6, charsPerLine, charsPerLineSmall);
            addLine(result, "Non Cash Gratuity + Tips: ", cashInOutDeposit.getNonCashGratuity() + cashInOutDeposit.getNonCashTip(), 0, charsPerLine, charsPerLineSmall);
            addTotalLine(result, charsPerLine, charsPerLineSmall);
            addLine(result, "Total Non Cash Deposit: ", cashInOutDeposit.getNonCashTotal(), 0, charsPerLine, charsPerLineSmall);
        }
            
        // Foreign Currency
        if (cashInOutDeposit.getCurrencyCodeCount() > 0) {
            // One block is printed per currency code, separated from the previous output by two
            // blank lines. This loop runs only when the count above is positive.
            for (String code : cashInOutDeposit.getCurrencyCodes()) {
                CashInOutDeposit.ForeignCurrencyDeposit fcd = cashInOutDeposit.getForeignCurrencyDeposit(code);
                result.add("");
                result.add("");
                addLabel(result, "FOREIGN CURRENCY: " + code, charsPerLine, charsPerLineSmall);
                result.add("");

                addLine(result, "Cash Tendered: ", fcd.getCashTendered(), 0, charsPerLine, charsPerLineSmall);
                addLine(result, "Petty Cash: ", fcd.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
                addTotalLine(result, charsPerLine, charsPerLineSmall);
                // Unlike the base-currency lines, activity and deposit for a foreign currency are
                // computed here from their parts. For example, tendered 5000 plus petty cash 300
                // gives 5300, and an overage/shortage of -200 then gives a cash deposit of 5100.
                addLine(result, "Cash Activity/Deposit: ", fcd.getCashTendered() + fcd.getPettyCash(), 0, charsPerLine, charsPerLineSmall);
                // This uses the same visibility rule as the base-currency overage/shortage block,
                // applied to each currency's own figure.
                if (cashOutMismatchAllowed || fcd.getOverageShortage() != 0) {
                    addLine(result, "Overage/Shortage: ", fcd.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
                    addTotalLine(result, charsPerLine, charsPerLineSmall);
                    addLine(result, "Cash Deposit: ", fcd.getCashTendered() + fcd.getPettyCash() + fcd.getOverageShortage(), 0, charsPerLine, charsPerLineSmall);
                    addLabel(result, "(inc. Overage/Shortage)", charsPerLine, charsPerLineSmall);
                }
            }
        }
        return result;
    }
    
    /**
     * Builds the tip-pool dues report: one "TOTAL CASH DUE" line per code returned for the pool,
     * framed by a start and end banner.
     */
    public static ArrayList<String> getTipPoolCashDueTotalReport(Store store, String tipPoolRemoteId, int charsPerLine, int charsPerLineSmall) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        ArrayList<String> result = new ArrayList<String>();

        // Both flags default to false when the parameter is absent. They are passed straight into
        // the store's due calculation, so they change the amounts, not the layout.
        boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        
        // A TreeMap iterates its keys in sorted order, so the due lines always print sorted by
        // code regardless of insertion order.
        TreeMap<String, Long> totals = store.getTipPoolCashDueTotal(tipPoolRemoteId, payOutNonCashTips, payOutDeliveryCharges);
        Iterator iter = totals.keySet().iterator();
        // The pool name is read from the first of the pool's CashInOut records only. If the pool
        // has none, the name stays empty and the header reads "<label>: " with nothing after it.
        String tipPoolName = ""; 
        Enumeration tipPoolCashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId).elements();
        if (tipPoolCashInOuts.hasMoreElements()) {
            CashInOut cashInOut= (CashInOut)tipPoolCashInOuts.nextElement();
            tipPoolName = cashInOut.getTipPoolName();
        }

        result.add("--- TIP POOL TOTAL DUES ---");
        result.add("");
        // The timestamp is the moment the report is built, not a time taken from the underlying
        // records.
        result.add(Formatter.formatDate(new Date()));
        result.add("");

        // The label comes from the resource bundle, so its text depends on the active locale,
        // while the surrounding banners are fixed strings.
        result.add(resource.getString("TIP_POOL") + ": " + tipPoolName);
        result.add("");
        while (iter.hasNext()) {
            String code = (String)iter.next();
            // The key comes from the map's own key set, so the lookup finds an entry. The value is
            // then unboxed to a primitive long.
            long total = totals.get(code).longValue();
            // This uses the addLine overload with an extra argument, unlike the deposit report. If
            // the map is empty, no due lines are printed and only the header and banners remain.
            addLine(result, "TOTAL CASH DUE (" + code + "): ", total, 0, 32, charsPerLine, charsPerLineSmall);
        }

        result.add("");
        result.add("");
        result.add("------ END OF REPORT ------");
        return result;
    }    
}
