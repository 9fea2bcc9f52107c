/*
 * Static helpers that append fixed-width report lines to a list the caller owns. addLabel,
 * addTitle and addTotalLine choose their width the same way: charsPerLine when it reaches the
 * minimum, else charsPerLineSmall. Each overload without a minimum passes 42 on to the fuller
 * form, and the amount overloads format the number before handing it on.
 */
package com.selnoto;

import com.selnoto.util.Formatter;

import java.util.ArrayList;

public abstract class Reports {

    public static void addLine(ArrayList<String> result, String label, long amount, int indentAmount, int charsPerLine, int charsPerLineSmall) {
        addLine(result, label, amount, indentAmount, 42, charsPerLine, charsPerLineSmall);
    }    
    
    public static void addLine(ArrayList<String> result, String label, long amount, int indentAmount, int minCharsPerLineNeeded, int charsPerLine, int charsPerLineSmall) {
        addLine(result, label, Formatter.formatAmount(amount), indentAmount, minCharsPerLineNeeded, charsPerLine, charsPerLineSmall);    
    }
    
    public static void addLine(ArrayList<String> result, String label, String value, int indentValue, int charsPerLine, int charsPerLineSmall) {
        addLine(result, label, value, indentValue, 42, charsPerLine, charsPerLineSmall);
    }
    
    public static void addLine(ArrayList<String> result, String label, String value, int indentValue, int minCharsPerLineNeeded, int charsPerLine, int charsPerLineSmall) {
        // A positive indent uses rpad to lengthen the value to its length plus indentValue, which
        // moves it left of the right edge once it is aligned.
        String indentedValue = indentValue > 0 ? Formatter.rpad(value, ' ', value.length() + indentValue) : value;
        // When even the small width is under the minimum, label and value go on two separate
        // lines, each sized to the small width.
        if (charsPerLine < minCharsPerLineNeeded && charsPerLineSmall < minCharsPerLineNeeded) {
            result.add(Formatter.rpad(label, ' ', charsPerLineSmall));
            result.add(Formatter.lpad(indentedValue, ' ', charsPerLineSmall));
        } else {
            // Otherwise one line is built, with the value padded to the chosen width less the
            // label's length; for example, width 42 and a 5-character label pad the value to 37
            // characters.
            result.add(label + Formatter.lpad(indentedValue, ' ', (charsPerLine < minCharsPerLineNeeded ? charsPerLineSmall : charsPerLine) - label.length()));
        }
    }
    
    public static void addLabel(ArrayList<String> result, String label, int charsPerLine, int charsPerLineSmall) {
        addLabel(result, label, 42, charsPerLine, charsPerLineSmall);
    }
    
    public static void addLabel(ArrayList<String> result, String label, int minCharsPerLineNeeded, int charsPerLine, int charsPerLineSmall) {
        result.add(Formatter.rpad(label, ' ', charsPerLine < minCharsPerLineNeeded ? charsPerLineSmall : charsPerLine));
    }
    
    public static void addTitle(ArrayList<String> result, String title, char filler, int charsPerLine, int charsPerLineSmall) {
        addTitle(result, title, filler, 42, charsPerLine, charsPerLineSmall);
    }
    
    public static void addTitle(ArrayList<String> result, String title, char filler, int minCharsPerLineNeeded, int charsPerLine, int charsPerLineSmall) {
        result.add(Formatter.center(title, filler, charsPerLine < minCharsPerLineNeeded ? charsPerLineSmall : charsPerLine));
    }    

    public static void addTotalLine(ArrayList<String> result, int charsPerLine, int charsPerLineSmall) {
        addTotalLine(result, 42, charsPerLine, charsPerLineSmall);
    }
    
    public static void addTotalLine(ArrayList<String> result, int minCharsPerLineNeeded, int charsPerLine, int charsPerLineSmall) {
        // The underline is sized to the chosen width, the same width as the value column of
        // addLine.
        result.add(Formatter.lpad("__________", ' ', charsPerLine < minCharsPerLineNeeded ? charsPerLineSmall : charsPerLine));
    }
    
    /**
     * Builds a new list on each call: a blank line, then the end marker.
     */
    public static ArrayList<String> getReportFooter() {
        ArrayList<String> result = new ArrayList<>();
        result.add("");
        result.add("------ END OF REPORT ------");
        return result;
    }    
}
