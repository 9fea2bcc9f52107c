/*
 * Static text helpers: padding, centering and truncating strings, turning long values into
 * fixed-point text through DecimalFormat and back, formatting dates with one shared pattern,
 * keeping only digits, and wrapping text into a Vector of lines. The number helpers all set a
 * multiplier of 10 to the power of the decimal places: 2 places for amounts, currency and
 * percentages, 6 for exchange rates.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.ordyximpl.SimpleDateFormat;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class Formatter {

    public static char THOUSANDS_SEPARATOR = ',';
    public static char DECIMAL_SEPARATOR = '.';
    
    /**
     * Pads src on the left with c up to len characters. A longer src is cut to its first len
     * characters, and a len of 0 or less returns src unchanged. Example: lpad("7", '0', 2) gives
     * "07", and lpad("123", '0', 2) gives "12".
     */
    public static String lpad(String src, char c, int len) {
        StringBuilder dest = new StringBuilder();
        if (src.length() < len) {
            for (int i = 0; i < len - src.length(); i++) {
                dest.append(c);
            }
            dest.append(src);
            return dest.toString();
        } else if (src.length() == len) {
            return src;            
        } else {
            if (len > 0) {
                return src.substring(0, len);            
            }
            return src;
        }
    }

    /**
     * Right-padding counterpart of lpad, with the same truncation and len rules.
     */
    public static String rpad(String src, char c, int len) {
        StringBuilder dest = new StringBuilder(src);
        if (src.length() < len) {
            for (int i = 0; i < len - src.length(); i++) {
                dest.append(c);
            }
            return dest.toString();
        } else if (src.length() == len) {
            return src;            
        } else {
            if (len > 0) {
                return src.substring(0, len);            
            }
            return src;            
        }
    }
    
    /**
     * Pads right by half the gap rounded up, then left up to len. Example: center("ab", '*', 5)
     * first makes "ab**", then "*ab**". If src is longer than len, rpad returns it as is and lpad
     * then cuts it to len.
     */
    public static String center(String src, char c, int len) {
        String dest = rpad(src, c, src.length() + ((len - src.length() + 1) / 2)); // Bias to the left
        return lpad(dest, c, len);
    }

    /**
     * formatAmount, formatCurrency and formatPercentage all call formatDecimalPoints with 2
     * places. Only formatAmount(long, boolean) can turn grouping off.
     */
    public static String formatAmount(long amount) {
        return formatAmount(amount, true);
    }

    public static String formatAmount(long amount, boolean useGrouping) {
        return formatDecimalPoints(amount, 2, useGrouping);
    }

    public static String formatCurrency(long amount) {
        return formatDecimalPoints(amount, 2, true);
    }

    public static long parseAmount(String formattedAmount) {
        return parseDecimalPoints(formattedAmount, 2);
    }

    public static long parseExchangeRate(String formattedExchangeRate) {
        return parseDecimalPoints(formattedExchangeRate, 6);
    }

    /**
     * Parsing counterpart of formatDecimalPoints, using the same multiplier of 10 to the power of
     * decimalPoints. A new parser is built on every call.
     */
    public static long parseDecimalPoints(String formatted, int decimalPoints) {
        DecimalFormat decimalParser = new DecimalFormat();
        decimalParser.setMinimumIntegerDigits(decimalPoints);
        decimalParser.setMultiplier((int)com.selnoto.ordyximpl.Math.pow(10, decimalPoints));
        return decimalParser.parse(formatted);
    }

    public static String formatPercentage(long percentage) {
        return formatDecimalPoints(percentage, 2, true);
    }
    
    public static String formatExchangeRate(long exchangeRate) {
        return formatDecimalPoints(exchangeRate, 6, true);
    }

    /**
     * Builds a new formatter on every call with at least one integer digit, decimalPoints fraction
     * digits and the power-of-ten multiplier cast to int.
     */
    public static String formatDecimalPoints(long number, int decimalPoints, boolean useGrouping) {
        DecimalFormat decimalPointsFormatter = new DecimalFormat();
        decimalPointsFormatter.setMinimumIntegerDigits(1);
        decimalPointsFormatter.setMinimumFractionDigits(decimalPoints);
        decimalPointsFormatter.setMultiplier((int)com.selnoto.ordyximpl.Math.pow(10, decimalPoints));
        decimalPointsFormatter.setGroupingUsed(useGrouping);
        return decimalPointsFormatter.format(number);
    }

    private final static String dateFormatterPattern = "MMM dd yyyy - HH:mm:ss";
    
    /**
     * Uses the formatter's default zone. The TimeZone overload sets the zone explicitly through
     * getDateFormatter.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);
        return dateFormatter.format(date);
    }

    public static String formatDate(TimeZone timeZone, Date date) {
        return getDateFormatter(timeZone).format(date);
    }

    public static SimpleDateFormat getDateFormatter(TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormatterPattern);
        formatter.setTimeZone(timeZone);
        return formatter;
    }
    
    /**
     * Cuts src to len characters including a "..." suffix, so trunc("abcdefgh", 6) gives "abc...".
     * len must be at least the suffix length, or substring gets a negative end.
     */
    public static String trunc(String src, int len) {
        if (src.length() > len) {
            String suffix = "...";
            return src.substring(0, len - suffix.length()) + suffix;
        } else {
            return src;
        }
    }
    
    public static String trunc(String src, String suffix, int len) {
        if (src.length() > len) {
            return src.substring(0, len - suffix.length()) + suffix;
        } else {
            return src;
        }
    }
    
    /**
     * Keeps only the characters for which Character.isDigit is true, so "a-1b2" gives "12".
     */
    public static String parseNumbersOnly(String src) {    
        StringBuilder dest = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (Character.isDigit(c)) {
                dest.append(c);
            }
        }
        return dest.toString();
    }

    /**
     * Splits on newlines first, keeping each "\n" as a token, then wraps each line. A single
     * newline only ends a line. Each further consecutive newline adds an empty line, so "a\n\nb"
     * gives "a", "", "b".
     */
    public static Vector wrap(String src, int charsPerLine) {
        Vector result = new Vector();
        StringTokenizer st = new StringTokenizer(src, "\n", true);
        int pos = 0;
        boolean insertEmptyLine = false;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\n")) {
                if (insertEmptyLine) {
                    result.addElement("");
                }
                insertEmptyLine = true;
            } else {
                insertEmptyLine = false;
                wrapProcessToken(token, charsPerLine, result);
            }
        }
        return result;
    }
    
    /**
     * Wraps one line recursively. A line that fits is added whole. A longer line breaks at its
     * last space before charsPerLine and drops that space; if there is no space, or the first
     * space lies past charsPerLine, it is cut hard at charsPerLine. Example with 10: "hello big
     * world" breaks at index 9, giving "hello big" and then "world".
     */
    private static void wrapProcessToken(String token, int charsPerLine, Vector result) {
        if (token.length() > charsPerLine) {
            int pos = token.indexOf(" ");
            if (pos == -1 || pos > charsPerLine) {
                result.addElement(token.substring(0, charsPerLine));
                wrapProcessToken(token.substring(charsPerLine), charsPerLine, result);
            } else {
                // Reached only when the line is exactly charsPerLine characters plus one trailing
                // space. Example: "abcde " with 5 gives "abcde".
                if (pos == token.length() - 1) {
                    result.addElement(token.substring(0, token.length() - 1));
                } else {
                    // Moves pos forward to each later space that still lies before charsPerLine,
                    // searching again from pos + 1 each time.
                    for (int nextPos = token.indexOf(" ", pos + 1); nextPos != -1 && nextPos < charsPerLine; nextPos = token.indexOf(" ", pos + 1)) {
                        pos = nextPos;
                    }
                    result.addElement(token.substring(0, pos));
                    // A break at the final character leaves nothing to wrap, so the recursion
                    // stops.
                    if (pos < token.length() - 1) {
                        wrapProcessToken(token.substring(pos + 1), charsPerLine, result);
                    }
                }
            }
        } else {
            result.addElement(token);
        }
    }

}
