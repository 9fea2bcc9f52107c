package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    
    /**
     * This date is used by the tip pool section only while cashOutDate is still null.
     */
    protected Date preCashOutDate = null;
    
    /**
     * Builds the cash-out report as a list of text lines. Amounts are right-aligned to
     * charsPerLine, and charsPerLineSmall below 45 selects the narrow banners. The store
     * cash-in/out lock is held for the whole build, so the recomputed totals and the stored totals
     * compared against them are read in one pass.
     */
    public ArrayList<String> getReport(OrderManager orderManager, boolean details, int charsPerLine, int charsPerLineSmall) {
        synchronized(store.getCashInOutLock()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            ArrayList<String> result = new ArrayList<String>();
            Hashtable<String, String> payments = getPaymentsHashtable();
            // There are three cases. In selection-creator mode with no cashOutDate there is no
            // cut-off, so zero totals are used. In that mode with a date, the selection-creator
            // totals up to that date are used. Otherwise the regular totals are used.
            CalculatedCashInOutTotals calcT = gratuityAndTipBySelectionCreator ? cashOutDate == null ? 
                    ZERO_CALCULATED_TOTALS : calculateSelectionCreatorTotals(orderManager, cashOutDate) : 
                        calculateTotals(orderManager);
            CashInOutTotals t = calcT.cashInOutTotals;
            TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyT = calcT.foreignCurrencyTotals;
            // diff is the recomputed totals minus the totals stored at cash out, and every "(+x)"
            // or "(x)" marker below prints a part of it. Example: a stored cash sub total of 10000
            // against a recomputed 10500 gives a diff of 500, shown with a "(+" prefix.
            CashInOutTotals diff = t.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : totals);
            // The comparison with stored totals only counts once cashOutDate is set. The foreign
            // currency comparison is outside that guard, so a foreign currency mismatch marks the
            // report as changed even before cash out.
            boolean totalsChanged = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? !selectionCreatorTotals.equals(t) : 
                !totals.equals(t))) || !foreignCurrencyT.equals(this.foreignCurrencyTotals);
            boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
            boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
            if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                // In a tip pool, tips and gratuities are taken from the pool totals
                CalculatedCashInOutTotals calcTipPoolTotals = cashOutDate == null ? 
                        ZERO_CALCULATED_TOTALS : calculateTipPoolTotals(orderManager, cashOutDate);
                CashInOutTotals calculatedTipPoolTotals = calcTipPoolTotals.cashInOutTotals;
                // Tips and gratuity are cleared from the user's own totals, and sub totals and
                // surcharges from the pool totals. The sum therefore takes sales from the user and
                // tips from the pool, with neither counted twice.
                CashInOutTotals.resetTipAndGratuity(t);
                CashInOutTotals.resetSubTotalsAndSurcharges(calculatedTipPoolTotals);
                t = t.plus(calculatedTipPoolTotals);
                // diff and totalsChanged must be recomputed after t is replaced, or the markers
                // would ignore the pool tips. This recomputed flag no longer includes the foreign
                // currency comparison.
                diff = t.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : totals);
                totalsChanged = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? !selectionCreatorTotals.equals(t) : 
                    !totals.equals(t)));
            }
            
            result.add("--- CASH OUT REPORT ---");
            result.add("");
            if(cashOutDate != null) {
                result.add(Formatter.formatDate(cashOutDate));
            }
            result.add("");
            result.add(user.getName());
            if(cashDrawer != null) {
                result.add(resource.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if(cashOutTerminal != null) {
                result.add(resource.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                result.add(resource.getString("TIP_POOL") + ": " + getTipPoolName());
            }
            result.add("");
            if(totalsChanged) {
                // The wide banner is 45 characters. Narrower paper gets the 30-character banner
                // split over more lines.
                if(charsPerLineSmall < 45) {
                    result.add("******************************");
                    result.add("*** PAYMENTS WERE MODIFIED ***");
                    result.add("***     AFTER CASH OUT     ***");
                    result.add("******************************");
                } else {
                    result.add("*********************************************");
                    result.add("*** PAYMENTS WERE MODIFIED AFTER CASH OUT ***");
                    result.add("*********************************************");
                }
                result.add("");
            }
            if(hasAdjustments()) {
                if(charsPerLineSmall < 45) {
                    result.add("******************************");
                    result.add("**** CASH OUT CONTAINS    ****");
                    result.add("**** ADJUSTMENT(S) OF     ****");
                    result.add("**** PAYMENTS FROM        ****");
                    result.add("**** PREVIOUS CASH OUT(S) ****");
                    result.add("******************************");
                } else {
                    result.add("*********************************************");
                    result.add("**** CASH OUT CONTAINS ADJUSTMENT(S) OF *****");
                    result.add("**** PAYMENTS FROM PREVIOUS CASH OUT(S) *****");
                    result.add("*********************************************");
                }
                result.add("");
            }

            // In selection-creator mode the payment detail is printed even when there are no
            // payments.
            if(payments.size() > 0 || gratuityAndTipBySelectionCreator) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                getReport(orderManager, payments, result, details, Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_SALES")), 
                        charsPerLine, charsPerLineSmall);
            }
            
            if((Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_NON_CASH_PAYMENT_SUMMARY"))) && payments.size() > 0 || gratuityAndTipBySelectionCreator) {
                result.add(Formatter.rpad("", '=', charsPerLine));
                result.add("");
                getPaymentTotalsReport(orderManager, payments, result, charsPerLine, charsPerLineSmall);
            }
            // Before cash out, preCashOutDate serves as the cut-off date for the tip pool section.
            getTipPoolReport(orderManager, cashOutDate == null ? preCashOutDate : cashOutDate, result, charsPerLine, charsPerLineSmall);

            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");

            
            result.add("CASH OUT TOTALS:");
            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            result.add("CASH:");
            // Each label is 16 characters, the optional marker is left-padded to 12, and the
            // amount fills the rest. Example: with charsPerLine 40, 16 + 12 = 28, so the amount is
            // padded to 12.
            String line = "Sub Total:      ";
            if(totalsChanged) {
                if(diff.getCashSubTotal() != 0) {
                    line += Formatter.lpad((diff.getCashSubTotal() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashSubTotal()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashSubTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Gratuity:       ";
            if(totalsChanged) {
                if(diff.getCashGratuity() != 0) {
                    line += Formatter.lpad((diff.getCashGratuity() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashGratuity()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashGratuity()), ' ', charsPerLine - line.length());
            result.add(line);
            
            // This line is printed when there is a drawer amount or a change to report, so a
            // change down to zero still shows.
            if(getCashGratuityInCashDrawer() != 0 || (totalsChanged && diff.getCashGratuityInCashDrawer() != 0)) {
                line = Formatter.rpad("Gratuity In     ", ' ', charsPerLine);
                result.add(line);
                line = "Cash Drawer:    ";
                if(totalsChanged) {
                    if(diff.getCashGratuityInCashDrawer() != 0) {
                        line += Formatter.lpad((diff.getCashGratuityInCashDrawer() > 0 ? "(+" : "(") + 
                                Formatter.formatAmount(diff.getCashGratuityInCashDrawer()) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashGratuityInCashDrawer()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            line = "Tip:            ";
            if(totalsChanged) {
                if(diff.getCashTip() != 0) {
                    line += Formatter.lpad((diff.getCashTip() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getCashTip()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            if(getCashTipInCashDrawer() != 0 || (totalsChanged && diff.getCashTipInCashDrawer() != 0)) {
                line = Formatter.rpad("Tip In          ", ' ', charsPerLine);
                result.add(line);
                line = "Cash Drawer:    ";
                if(totalsChanged) {
                    if(diff.getCashTipInCashDrawer() != 0) {
                        line += Formatter.lpad((diff.getCashTipInCashDrawer() > 0 ? "(+" : "(") + 
                                Formatter.formatAmount(diff.getCashTipInCashDrawer()) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashTipInCashDrawer()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            line = "Total:          ";
            if(totalsChanged) {
                // The marker sums the diffs of the five cash parts printed above.
                long d = diff.getCashSubTotal() + diff.getCashGratuity() + diff.getCashGratuityInCashDrawer() + diff.getCashTip() + 
                        diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashTotal()), ' ', charsPerLine - line.length());
            result.add(line);
            
            result.add("");
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getCashGratuity() + diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + 
                    getCashTipInCashDrawer()), ' ', charsPerLine - line.length());
            result.add(line);

            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            result.add("NON CASH:");
            line = "Sub Total:      ";
            if(totalsChanged) {
                if(diff.getNonCashSubTotal() != 0) {
                    line += Formatter.lpad((diff.getNonCashSubTotal() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashSubTotal()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashSubTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Surcharge:      ";
            if(totalsChanged) {
                if(diff.getNonCashSurcharge() != 0) {
                    line += Formatter.lpad((diff.getNonCashSurcharge() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashSurcharge()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashSurcharge()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Gratuity:       ";
            if(totalsChanged) {
                if(diff.getNonCashGratuity() != 0) {
                    line += Formatter.lpad((diff.getNonCashGratuity() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashGratuity()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Tip:            ";
            if(totalsChanged) {
                if(diff.getNonCashTip() != 0) {
                    line += Formatter.lpad((diff.getNonCashTip() > 0 ? "(+" : "(") + Formatter.formatAmount(diff.getNonCashTip()) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            line = "Total:          ";
            if(totalsChanged) {
                long d = diff.getNonCashSubTotal() + diff.getNonCashSurcharge() + diff.getNonCashGratuity() + 
                        diff.getNonCashTip();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashTotal()), ' ', charsPerLine - line.length());
            result.add(line);

            result.add("");
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getNonCashGratuity() + diff.getNonCashTip();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip()), ' ', charsPerLine - line.length());
            result.add(line);

            result.add("");
            result.add(Formatter.rpad("", '-', charsPerLine));
            result.add(Formatter.rpad("Total", ' ', charsPerLine));
            line = "Gratuity + Tip: ";
            if(totalsChanged) {
                long d = diff.getNonCashGratuity() + diff.getNonCashTip() + diff.getCashGratuity() + 
                        diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer();
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + 
                    getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', 
                    charsPerLine - line.length());
            result.add(line);
            
            if(getCreditCardDiscountRate() != 0) {
                // The label here is longer than 16 characters and varies with the rate, so the
                // marker is padded to 10.
                line = "CC Disc. (" + Formatter.formatPercentage(getCreditCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCreditDiscountAmount() + getExtCreditDiscountAmount()), ' ', 
                        charsPerLine - line.length());
                result.add(line);
            }
            
            if(getOnlineCreditCardDiscountRate() != 0) {
                line = Formatter.rpad("Online", ' ', charsPerLine);
                result.add(line);
                line = "CC Disc. (" + Formatter.formatPercentage(getOnlineCreditCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getOnlineCreditDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getOnlineCreditDiscountAmount()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            if(getDebitCardDiscountRate() != 0) {
                line = "DC Disc. (" + Formatter.formatPercentage(getDebitCardDiscountRate()) + "%): ";
                if(totalsChanged) {
                    long d = diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getDebitDiscountAmount() + getExtDebitDiscountAmount()), ' ', 
                        charsPerLine - line.length());
                result.add(line);
            }

            // The Net section appears only when some card discount rate is set. It subtracts every
            // card discount from the combined gratuity and tip.
            if(getCreditCardDiscountRate() != 0 || getOnlineCreditCardDiscountRate() != 0 || getDebitCardDiscountRate() != 0) {
                result.add("");
                result.add(Formatter.rpad("Net", ' ', charsPerLine));
                line = "Gratuity + Tip: ";
                if(totalsChanged) {
                    long d = diff.getNonCashGratuity() + diff.getNonCashTip() + diff.getCashGratuity() + 
                            diff.getCashGratuityInCashDrawer() + diff.getCashTip() + diff.getCashTipInCashDrawer() - 
                            (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + diff.getOnlineCreditDiscountAmount() + 
                            diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + 
                        getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer() - 
                        (getCreditDiscountAmount() + getExtCreditDiscountAmount() + getOnlineCreditDiscountAmount() + 
                        getDebitDiscountAmount() + getExtDebitDiscountAmount())), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            // The line also prints when only the diff is non-zero, so delivery charges that
            // dropped to zero after cash out stay visible.
            if(getDeliveryCharges() != 0 || diff.getDeliveryCharges() != 0) {
                line = "Delivery Charges: ";
                if(totalsChanged) {
                    long d = diff.getDeliveryCharges();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 10);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getDeliveryCharges()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            result.add(Formatter.rpad("", '=', charsPerLine));
            result.add("");
            result.add("DUES:");
            result.add("");
                    
            // The tip pool cash condition is repeated at 374 and 388. All three copies must stay
            // identical, or the printed line, the due amount and its marker will disagree.
            if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                    (store.getTipPoolCashInOut(user).size() > 0 && ( 
                    (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) &&
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                line = "Tip Pool Cash:  ";
                if(totalsChanged) {
                    long d = diff.getCashGratuity() + diff.getCashTip();
                    if(d != 0) {
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashTip()), ' ', charsPerLine - line.length());
                result.add(line);
            }

            line = "Net Cash Due:   ";
            if(totalsChanged) {
                // This marker follows the shape of getCashDue: the cash sub total, minus non-cash
                // tips net of card discounts when PAY_OUT_NON_CASH_TIPS is set, minus delivery
                // charges when PAY_OUT_DELIVERY_CHARGES is set.
                long d = diff.getCashSubTotal() - (payOutNonCashTips ? diff.getNonCashGratuity() + 
                        diff.getNonCashTip() - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + 
                        diff.getOnlineCreditDiscountAmount() + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount()) : 0) - 
                        (payOutDeliveryCharges ? diff.getDeliveryCharges() : 0);
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 12);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(getCashDue(payOutNonCashTips, payOutDeliveryCharges)), ' ', charsPerLine - line.length());
            result.add(line);
            
            result.add("");
            long due = getCashDue(payOutNonCashTips, payOutDeliveryCharges);
            if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                    (store.getTipPoolCashInOut(user).size() > 0 && ( 
                    (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) && 
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                // Under the tip pool condition, cash gratuity and tips go to the pool, so they are
                // taken off what the employee owes the store.
                due -= (getCashGratuity() + getCashTip());
            }
            // The sign sets the direction, and the amount is printed as an absolute value.
            // Example: a due of -2500 prints "Due to EMPLOYEE" with 2500. A due of zero also goes
            // to the employee.
            if(due <= 0) {
                line = "Due to EMPLOYEE: ";
            } else {
                line = "Due to STORE:    ";
            }
            if(totalsChanged) {
                long d = diff.getCashSubTotal() - (payOutNonCashTips ? diff.getNonCashGratuity() + 
                        diff.getNonCashTip() : 0);
                if(((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || 
                        (store.getTipPoolCashInOut(user).size() > 0 && ( 
                        (diff.getCashGratuity() + diff.getCashTip() != 0 || getCashGratuity() + getCashTip() != 0)))) && 
                        !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    d -= (diff.getCashGratuity() + diff.getCashTip() - (diff.getCreditDiscountAmount() + 
                        diff.getExtCreditDiscountAmount() + diff.getOnlineCreditDiscountAmount() + diff.getDebitDiscountAmount() + 
                        diff.getExtDebitDiscountAmount()));
                }
                if(d != 0) {
                    line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 11);
                }
            }
            line += Formatter.lpad(Formatter.formatAmount(Math.abs(due)), ' ', charsPerLine - line.length());
            result.add(line);
            
            // The loop runs over the stored currency codes. A code with no recomputed totals is
            // compared against zero, so its diff is the negated stored amount.
            for(String code : getForeignCurrencyCodes()) {
                ForeignCurrencyCashOutTotals foreignCurrencyTotals = getForeignCurrencyTotals(code);
                ForeignCurrencyCashOutTotals calcFct = foreignCurrencyT.get(code);
                if(calcFct == null) {
                    calcFct = ZERO_FOREIGN_CURRENCY_TOTALS;
                }
                ForeignCurrencyCashOutTotals foreignCurrencyDiff = calcFct.minus(foreignCurrencyTotals);
                // Only the stored cash tendered decides the direction. A null stored total gives
                // 0, which prints as due to the employee. Unlike the local amount, this is printed
                // signed.
                due = foreignCurrencyTotals == null ? 0 : foreignCurrencyTotals.getCashTendered();
                if(due <= 0) {
                    line = "Due to EMPL (" + code + "):  ";
                } else {
                    line = "Due to STORE (" + code + "): ";
                }
                if(totalsChanged) {
                    long d = foreignCurrencyDiff == null ? 0 : foreignCurrencyDiff.getCashTendered();
                    if(d != 0) {
                        // The marker is padded to 8 rather than 12 because the label grows with
                        // the currency code.
                        line += Formatter.lpad((d > 0 ? "(+" : "(") + Formatter.formatAmount(d) + ")", ' ', 8);
                    }
                }
                line += Formatter.lpad(Formatter.formatAmount(due), ' ', charsPerLine - line.length());
                result.add(line);
            }
            
            result.add(Formatter.rpad("", '=', charsPerLine));
            
            String footer = store.getParam("CASH_OUT_USER_FOOTER");
            // The footer and signature line are added only when CASH_OUT_USER_FOOTER is non-empty.
            if(footer != null && footer.length() > 0) {
                result.add("");
                result.add("");
                result.addAll(Formatter.wrap(footer, charsPerLine));
                result.add("");
                result.add("");
                result.add(Formatter.rpad(resource.getString("SIGNATURE") + ": ", '_', charsPerLine));
            }
            result.add("");
            result.add("");
            result.add("------ END OF REPORT ------");
            return result;      
        }  
    }

}
