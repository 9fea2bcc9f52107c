/*
 * Turns a long holding a scaled amount into decimal text, and turns text back into a long by
 * dropping every non-digit. The constructor probes the platform locale once to pick the decimal
 * and grouping separators. Format then splits the digits at log10(multiplier) places, pads both
 * parts to the minimums, groups the whole part in threes and joins the parts around the decimal
 * separator. Setters change padding, scale and grouping for later calls.
 */
package com.selnoto.ordyximpl;

import com.codename1.l10n.L10NManager;
import com.codename1.util.MathUtil;
import com.codename1.util.regex.RE;
import com.selnoto.util.Formatter;

public class DecimalFormat {
    protected RE noNumbersRegEx = new RE("[^0-9]");
    protected RE numbersOnlyRegEx = new RE("[0-9]");
    protected int minimumIntegerDigits = 1;
    protected int minimumFractionDigits = 2;
    protected long multiplier = 100;
    protected boolean groupingUsed = true;
    protected char  decimalSeparator;
    protected char groupingSeparator;

    public DecimalFormat() {
        L10NManager l10NManager = L10NManager.getInstance();
        // Formats 0.5 for the locale and keeps only the non-digits, so "0,5" leaves ",". Any other
        // result, including nothing, means '.' for decimals and ',' for grouping.
        String separator = l10NManager.format(0.5);
        separator = numbersOnlyRegEx.subst(separator, "", 2);
        if ( separator.equals(",")) {
            this.decimalSeparator = ',';
            this.groupingSeparator = '.';
        } else {
            this.decimalSeparator = '.';
            this.groupingSeparator = ',';
        }
    }

    /**
     * Every non-digit is removed, including a minus sign and separators, so "-1.234,56" yields
     * 123456. Text without digits makes Long.parseLong throw NumberFormatException.
     */
    public long parse(String source) {
        return Long.parseLong(noNumbersRegEx.subst(source, "", 2));

    }
    
    public String format(long number) {
        boolean isNegative = number < 0;
        if (isNegative) {
            number = - number;
        }
        // Multiplier 100 gives log10 2, so 123456 splits into whole "1234" and fraction "56". A
        // value that is not a power of ten, such as 50, rounds 1.7 up to 2.
        int decimalPoints = (int) MathUtil.round(MathUtil.log10(multiplier));
        String numberFactor = Long.toString(number) ;
        // With fewer digits than that count, all digits become the fraction and whole is empty, so
        // 5 pads to "0" and "05" and prints as 0.05.
        String fraction = numberFactor.length() < decimalPoints ? numberFactor :  numberFactor.substring(numberFactor.length()-decimalPoints);
        String whole = numberFactor.length() < decimalPoints ? "" : numberFactor.substring(0, numberFactor.length()-decimalPoints);
       
        if (fraction.length() < minimumFractionDigits) {
            fraction = Formatter.lpad(fraction, '0', minimumFractionDigits);
        }
        if (whole.length() < minimumIntegerDigits) {
            whole = Formatter.lpad(whole, '0', minimumIntegerDigits);
        }
        // Walks the whole part right to left, adding the separator after each group of three
        // digits, then reverses it, so "1234567" becomes "1,234,567".
        if ( whole.length() > 3 && groupingUsed) {
            StringBuilder sb = new StringBuilder();
            int posAux = whole.length() - 1;
            for ( int i = 0; i < whole.length();  i++) {
                if ( i != 0 && i % 3 == 0) {
                    sb.append(groupingSeparator);
                }
                sb.append( whole.charAt(posAux));
                posAux = posAux - 1;
            }
            whole = sb.reverse().toString();
        }
        return (isNegative ?  "-" : "") + whole + decimalSeparator + fraction;
    }
    
    public int getMinimumIntegerDigits(){
        return minimumIntegerDigits ;
    }
   
    public void setMinimumIntegerDigits(int newValue){
        minimumIntegerDigits = newValue ;
    }
    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int newValue) {
        minimumFractionDigits = newValue;
    }

    public long getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int newValue) {
        multiplier = newValue;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean newValue) {
        groupingUsed = newValue;
    }
}
