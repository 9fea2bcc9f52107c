/*
 * Writes receipts and slips to a printer output stream by sending printer escape commands and
 * padded text lines. Covered are customer order receipts, per-payment card or cash slips, customer
 * cards, item labels, petty-cash slips, clock-in, clock-out and break slips, and plain line lists.
 * The top-level entry points start with the store header and then call shared section writers for
 * order details, totals, taxes, donations, loyalty, payments and tip or split guides. Most entry
 * points end in a finally block that feeds paper and flushes, so partial output is still ejected
 * after an IOException. Many store parameters read through Configuration switch sections on or
 * off, and demo mode prints zero in place of amounts. With dual pricing, a cloned order is
 * switched to the other pricing and released in an outer finally.
 */
package com.selnoto.touchscreen;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.RE;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.ChangeInfo;
import com.selnoto.CompInfo;
import com.selnoto.LoyaltyInfo;
import com.selnoto.MainSelection;
import com.selnoto.Preparation;
import com.selnoto.PreparationInfo;
import com.selnoto.RuleInfo;
import com.selnoto.Selection;
import com.selnoto.db.Serializable;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.PAXPrinterAdapter;
import com.selnoto.device.Printer;
import com.selnoto.one.util.Barcode;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.rule.XForY;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds no fields; every routine is static and receives the printer, stream, store and data it
 * needs as arguments, so the routines can be called in any order without setup.
 */
public class Receipt {
    
    /**
     * Prints the store block at the top of every slip: an optional logo, the store name, address,
     * a combined "City, State Postal" line, a phone and fax line, the website, an optional dated
     * rule, the three custom header lines and, in demo mode, a banner. charsPerLine only sizes the
     * dated rule. The caller decides whether the logo and date appear; payment slips pass false
     * for the logo on merchant copies.
     */
    public static void printHeader(Printer printer, OutputStream out, Store store, boolean printDate, boolean printLogo, int charsPerLine) throws IOException {
        StringBuilder location = new StringBuilder();
        String locale = store.getReceiptLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);

        // The reset command is sent twice before anything else, so a new slip starts from the
        // printer's default modes whatever the previous job left set.
        printer.escape(out, '@');
        printer.escape(out, '@');

        printer.escape(out, 'a', 1);
        // The logo is only attempted when requested and a non-empty filename is configured. Any
        // exception from loading or printing the image is discarded, so a missing or unreadable
        // logo file never stops the rest of the receipt.
        if (printLogo && store.getReceiptLogoFilename() != null && !store.getReceiptLogoFilename().isEmpty()) {
            try {
                printer.printImage(out, new File(store.getReceiptLogoFullPath()));
            } catch (Exception e) {
            }
        }

        // The modes are reset again after the image, because the image output may have changed
        // them before the text block starts.
        printer.escape(out, '@');
        printer.escape(out, '@');
        printer.escape(out, 'a', 1);
        // If the configured date pattern is rejected by SimpleDateFormat, the default pattern is
        // used instead, so a bad setting still prints a date.
        SimpleDateFormat formatter;
        try {
          formatter = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception e) {
          formatter = new SimpleDateFormat();
        }
        printer.escape(out, 'M', 0);
        // Emphasis is turned on for the store name unless the printer is configured as supporting
        // bold only together with double width, in which case the name prints plain.
        printer.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
        printer.writeLine(out, store.getName());

        if (store.getAddress() != null && store.getAddress().length() > 0) {
            printer.writeLine(out, store.getAddress());
        }

        // Builds the location line so that separators appear only between parts that exist. For
        // example, city "Ottawa", state "ON" and postal "K1A" give "Ottawa, ON K1A"; with no city
        // the result is "ON K1A".
        if (store.getCity() != null && store.getCity().length() > 0) {
            location.append(store.getCity());
        }

        if (store.getState() != null && store.getState().length() > 0) {
            if (location.length() > 0) {
                location.append(", ");
            }
            location.append(store.getState());
        }

        if (store.getPostalCode() != null && store.getPostalCode().length() > 0) {
            if (location.length() > 0) {
                location.append(" ");
            }
            location.append(store.getPostalCode());
        }

        if (location.length() > 0) {
            printer.writeLine(out, location.toString());
        }

        // Phone and fax share one line. Both set gives "555-1234 (FAX: 555-9999)"; only a fax
        // gives "FAX: 555-9999"; neither leaves line null and nothing is printed.
        String line = null;
        if (store.getTelNumber() != null && store.getTelNumber().length() > 0) {
            line = store.getTelNumber();
        }

        if (store.getFaxNumber() != null && store.getFaxNumber().length() > 0) {
            if (line == null) {
                line = resource.getString("FAX") + ": " + store.getFaxNumber();
            } else {
                line += " (" + resource.getString("FAX") + ": " + store.getFaxNumber() + ")";
            }
        }

        if (line != null) {
            printer.writeLine(out, line);
        }


        if (store.getWebsite() != null && store.getWebsite().length() > 0) {
            printer.writeLine(out, store.getWebsite());
        }

        if (printDate) {
            printer.writeLine(out);
            // The current date and time are wrapped in spaces and centred in a rule of dashes that
            // fills charsPerLine characters.
            printer.writeLine(out, Formatter.center(" " + formatter.format(new Date()) + " ", '-', charsPerLine));
        }

        // The custom header lines come after the dated rule and before the blank separator line,
        // so they sit directly under the store details.
        printCustomHeader(printer, out, store);
        printer.writeLine(out);

        // In demo mode a large banner is printed with print mode 16+32, and the mode is reset to 0
        // right away so the order text that follows prints at normal size.
        if (Selnoto.isDemoMode()) {
            printer.escape(out, '!', 16 + 32);
            printer.writeLine(out, "**** " + resource.getString("DEMO").toUpperCase() + " ****");
            printer.escape(out, '!', 0);
            printer.writeLine(out);
        }
    }

    public static void printCustomHeader(Printer printer, OutputStream out, Store store) throws IOException {
        printCustomLines(printer, out, store, store.getParam("RECEIPT_HEADER_LINE_1"), store.getParam("RECEIPT_HEADER_LINE_2"), store.getParam("RECEIPT_HEADER_LINE_3"));
    }

    /**
     * Same as printCustomHeader but with the footer parameters.
     */
    public static void printCustomFooter(Printer printer, OutputStream out, Store store) throws IOException {
        printCustomLines(printer, out, store, store.getParam("RECEIPT_FOOTER_LINE_1"), store.getParam("RECEIPT_FOOTER_LINE_2"), store.getParam("RECEIPT_FOOTER_LINE_3"));
    }

    /**
     * Prints up to three configured lines, centred and in the header font. Trailing empty lines
     * are dropped, but an empty line that precedes a later non-empty one is still printed as a
     * blank, so the lines keep their positions. For example, (null, "B", "") prints "" then "B";
     * (null, null, "C") prints two blank lines then "C".
     */
    public static void printCustomLines(Printer printer, OutputStream out, Store store, String line1, String line2, String line3) throws IOException {
        boolean line1Empty = line1 == null || line1.length() == 0;
        boolean line2Empty = line2 == null || line2.length() == 0;
        boolean line3Empty = line3 == null || line3.length() == 0;
        // When all three lines are empty, the method returns before sending any escape commands,
        // so the caller's alignment and font state are left untouched.
        if (line1Empty && line2Empty && line3Empty) {
            return;
        }
        
        printer.escape(out, 'a', 1);
        printer.escape(out, 'M', 0);
        printer.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
        printer.writeLine(out, line1 == null ? "" : line1);
        
        if (!line2Empty || !line3Empty) {
            printer.writeLine(out, line2 == null ? "" : line2);
        }
        
        if (!line3Empty) {
            printer.writeLine(out, line3 == null ? "" : line3);
        }
    }

    /**
     * Prints a customer loyalty card: the header with date and logo, the customer name, an
     * optional CODE_128 barcode of the card number, the card number as text, the footer and the
     * requested trailing blank lines. IOExceptions are logged rather than thrown, and the finally
     * block always feeds paper and flushes the stream.
     */
    public static void printCustomerCard(Printer printer, OutputStream out, Store store, Customer customer, int charsPerLine, int trailingBlankLines) {
        try {
            printHeader(printer, out, store, true, true, charsPerLine);
            printer.escape(out, 'a', 1);
            printer.escape(out, 'M', 0);
            printer.escape(out, 'E', 0);
            if (customer.getName() != null && !customer.getName().isEmpty()) {
                printer.writeLine(out, customer.getName());
            }
            // The barcode bitmap is 400 wide on narrow paper (fewer than 42 characters per line)
            // and 500 otherwise, with a height of 50.
            if (Configuration.getBooleanParam(store, "MODULE_BAR_CODE")) {
                printCode128BarCode(printer, out, customer.getCardNumber(store), charsPerLine < 42 ? 400 : 500, 50);
            }
            printer.escape(out, 'a', 1);
            printer.writeLine(out, customer.getCardNumber(store));
            printer.escape(out, '!', 0);
            printer.writeLine(out);
            printCustomFooter(printer, out, store);
            printer.writeLine(out);
            // Feeds trailingBlankLines lines before the final paper feed in the finally block,
            // leaving space before the cut.
            printer.escape(out, 'd', trailingBlankLines);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                // Runs even after a write failure, so the printer still ejects what it received. A
                // failure here is logged too, so this method never throws.
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints the customer's name, address, location line, home and cell numbers, description and,
     * for delivery orders when requested, driving directions. Nothing at all is printed when the
     * order has no customer; otherwise the block ends with a blank line.
     */
    public static void printCustomerInfo(Printer printer, OutputStream out, Store store, CustomerOrder order, boolean printDirections) throws IOException {
        if (order.getCustomer() != null) {
            StringBuilder location = new StringBuilder();
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);

            // The order's customer is cast to the touchscreen Customer type, whose store-aware
            // getters (such as driving directions) are used below.
            Customer customer = (Customer)order.getCustomer();
            printer.writeLine(out, customer.getName());

            if (customer.getAddress() != null && customer.getAddress().length() > 0) {
                printer.writeLine(out, customer.getAddress());
            }

            if (customer.getCity() != null && customer.getCity().length() > 0) {
                location.append(customer.getCity());
            }

            if (customer.getState() != null && customer.getState().length() > 0) {
                if (location.length() > 0) {
                    location.append(", ");
                }
                location.append(customer.getState());
            }

            if (customer.getPostalCode() != null && customer.getPostalCode().length() > 0) {
                if (location.length() > 0) {
                    location.append(" ");
                }
                location.append(customer.getPostalCode());
            }

            if (location.length() > 0) {
                printer.writeLine(out, location.toString());
            }

            if (customer.getHomeNumber() != null && customer.getHomeNumber().length() > 0) {
                printer.writeLine(out, resource.getString("TEL") + ": " + customer.getHomeNumber());
            }

            if (customer.getCellNumber() != null && customer.getCellNumber().length() > 0) {
                printer.writeLine(out, resource.getString("TEL") + ": " + customer.getCellNumber());
            }

            if (customer.getDescription() != null && customer.getDescription().length() > 0) {
                printer.writeLine(out);
                printer.writeLine(out, customer.getDescription());
            }

            // Directions are printed only when asked for, the order is a delivery and the customer
            // has non-empty directions for this store.
            if (printDirections && order.getType() == CustomerOrder.TYPE_DELIVERY && customer.getDrivingDirections(store) != null && customer.getDrivingDirections(store).length() > 0) {
                // Non-greedy pattern that matches one angle-bracket tag at a time, so text between
                // two tags is kept.
                RE regex = new RE("\\<.*?\\>");
                String drivingDirections = customer.getDrivingDirections(store);
                // "<BR>" is turned into a newline before the generic tag removal on the next
                // lines. Reversing the order would remove the breaks as ordinary tags and run the
                // directions together.
                drivingDirections = StringUtil.replaceAll(drivingDirections, "<BR>", "\n");
                drivingDirections = StringUtil.replaceAll(drivingDirections, "&nbsp;", " ");
                drivingDirections = regex.subst(drivingDirections, "");
                drivingDirections = StringUtil.replaceAll(drivingDirections, "\u00a9", "(c)");

                // Start the first 'Destination' on a new line
                int pos = drivingDirections.indexOf("Destination");
                // Puts the first "Destination" at the start of a new line. The test pos > 1 skips
                // the cases where the word is missing (pos is -1) or sits at index 0 or 1, and a
                // newline is not inserted twice when one already precedes it.
                if (pos > 1 && drivingDirections.charAt(pos - 1) != '\n') {
                    drivingDirections = drivingDirections.substring(0, pos) + "\n" + drivingDirections.substring(pos);
                }

                printer.writeLine(out);
                // Directions print in font 1 and the font goes back to 0 afterwards, so later
                // sections use the normal font.
                printer.escape(out, 'M', 1);
                printer.writeLine(out, drivingDirections);
                printer.escape(out, 'M', 0);
            }
            printer.writeLine(out);
        }
    }

    /**
     * Prints the item table: a rule, the QTY/ITEM/PRICE heading, every active selection grouped by
     * seat, then order discounts and optional per-group totals. Selections that share a
     * selection-group id print once with the group's quantity and charge. The aggregation option
     * works on a merged clone that is released in the finally block. Rule annotations are still
     * looked up on the original order o, because the clone has its rules removed.
     */
    public static void printOrderDetails(Printer printer, OutputStream out, Store store, CustomerOrder o, boolean groupTotalsView, int charsPerLine) throws IOException {
        boolean aggregateItems = Configuration.getBooleanParam(store, "PRINT_ORDER_AGGREGATE_ITEMS");
        boolean pricedItemsOnly = Configuration.getBooleanParam(store, "PRINT_PRICED_ITEMS_ONLY");
        boolean mainItemsOnly = Configuration.getBooleanParam(store, "PRINT_MAIN_ITEMS_ONLY");
        boolean printCompTotalOnly = Configuration.getBooleanParam(store, "PRINT_COMP_TOTAL_ONLY");
        boolean printCompPercentageOnly = Configuration.getBooleanParam(store, "PRINT_COMP_PERCENTAGE_ONLY");
        boolean taxInclusive = Configuration.getBooleanParam(store, "PRINT_ORDER_TAX_INCLUSIVE");
        // order starts as the caller's order and is replaced by the aggregated clone when
        // PRINT_ORDER_AGGREGATE_ITEMS is set; o stays the original.
        CustomerOrder order = o;
        int maxCharsPerLine = charsPerLine;
        int maxQuantity = 0;
        int qtyColumnWidth = 3;;
        // The price column is at least 5 characters and is widened to the formatted order total,
        // so every item price fits under the total's width.
        int priceColumnWidth = Math.max(5, Formatter.formatAmount(o.getTotal()).length());
        int itemColumnWidth = 1;
        
        for (MainSelection selection : order.getActiveSelections()) {
            maxQuantity = Math.max(maxQuantity, selection.getQuantity());
        }
        // The quantity column is at least 3 wide and widens to the digit count of the largest
        // quantity. The item column takes the rest minus two separating spaces. For example, 42
        // characters, largest quantity 12 and a total "123.45" give qty 3, price 6 and item
        // 42-3-6-2 = 31.
        qtyColumnWidth = Math.max(3, String.valueOf(maxQuantity).length());
        itemColumnWidth = maxCharsPerLine - qtyColumnWidth - priceColumnWidth - 2;

        printer.writeLine(out, Formatter.lpad("", '_', maxCharsPerLine));
        printer.writeLine(out);
        printer.writeLine(out, Formatter.rpad("QTY", ' ', qtyColumnWidth) + " " + Formatter.rpad("ITEM", ' ', itemColumnWidth) + " " + Formatter.lpad("PRICE", ' ', priceColumnWidth));

        // The widths above come from the original order before aggregation, so merged quantities
        // can be longer than the measured maximum.
        if (aggregateItems) {
            order = aggregateItems(order, pricedItemsOnly, mainItemsOnly, printCompTotalOnly);
        }
        
        try {
            long total = order.getTotal();
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            boolean seatView = Configuration.getBooleanParam(store, "SEAT_VIEW") && !Configuration.getBooleanParam(store, "IGNORE_SEATS_ON_CUSTOMER_RECEIPT");
            boolean groupTotalsSeatView = Configuration.getBooleanParam(store, "GROUP_TOTALS_SEAT_VIEW") && !Configuration.getBooleanParam(store, "IGNORE_SEATS_ON_CUSTOMER_RECEIPT");
            // Splits the active selections into one vector per seat. The last flag leaves out
            // zero-priced main items when PRINT_IGNORE_ZERO_PRICED_MAIN_ITEMS is set.
            Collection<Vector<MainSelection>> selectionVectors = CustomerOrder.getSelectionsBySeat(order.getActiveSelections(), true, Configuration.getBooleanParam(store, "PRINT_IGNORE_ZERO_PRICED_MAIN_ITEMS"));
            // groupTotals and groupTaxes hold per-seat sums and are replaced at each new seat.
            // groupGrandTotals and groupTotalTaxes accumulate over the whole order. All four are
            // keyed by recipe group name, and a TreeMap makes them print in name order.
            TreeMap<String, Long> groupTotals = new TreeMap<String, Long>();
            TreeMap<String, Long> groupTaxes = new TreeMap<String, Long>();
            TreeMap<String, Long> groupGrandTotals = new TreeMap<String, Long>();
            TreeMap<String, Long> groupTotalTaxes = new TreeMap<String, Long>();
            // Records selection-group ids already printed, so only the first member of each group
            // produces a line.
            Vector selectionGroupsProcessed = new Vector();

            // newSeat marks the first processed selection of each seat vector, which is where the
            // previous seat's group totals and the new seat heading are printed.
            for (Vector<MainSelection> selections : selectionVectors) {
                boolean newSeat = true;
                long subTotalPerSeat = 0;
                for (MainSelection selection : selections) {
                    // The matching selection in the original order is found by remote id. When
                    // aggregation is on, the current selection belongs to the rule-free clone, and
                    // the rule must come from the original.
                    MainSelection originalSelection = (MainSelection)o.getSelection(selection.getRemoteId());
                    boolean process = false;

                    // A selection is processed when it has no group id or when its group has not
                    // yet been seen; the group id is recorded on first sight.
                    if (!selection.hasSelectionGroupRemoteId() || !selectionGroupsProcessed.contains(selection.getSelectionGroupRemoteId())) {
                        if (selection.hasSelectionGroupRemoteId()) {
                            selectionGroupsProcessed.addElement(selection.getSelectionGroupRemoteId());
                        }
                        process = true;
                    }

                    if (process) {
                        Rule rule = null;
                        Rule originalRule = o.getSelectionChargeRule(originalSelection);
                        // Selections without a recipe, or whose recipe has no group, are counted
                        // under the localized NON_GROUPED name. They are not added to any of the
                        // group sums, because that step needs a non-null group.
                        RecipeGroup group = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                        String groupName = group == null ? resource.getString("NON_GROUPED") : group.getName();
                        // Missing map entries read as 0, so the first selection of a group starts
                        // its running sums from zero.
                        Long groupTotal = groupTotals.get(groupName) == null ? 0 : groupTotals.get(groupName);
                        Long groupTax = groupTaxes.get(groupName) == null ? 0 : groupTaxes.get(groupName);
                        Long groupGrandTotal = groupGrandTotals.get(groupName) == null ? 0 : groupGrandTotals.get(groupName);
                        Long groupTotalTax = groupTotalTaxes.get(groupName) == null ? 0 : groupTotalTaxes.get(groupName);

                        // The rule is only passed on for printing when it is an XForY rule that
                        // groups items, or when the selection charge rule reports itself applied
                        // to the original selection.
                        if (originalRule != null) {
                            if (originalRule instanceof XForY && ((XForY)originalRule).isGroupItems() || ((SelectionChargeRule)originalRule).isApplied(originalSelection)) {
                                rule = originalRule;
                            }
                        }

                        // At the start of each seat, the previous seat's positive group totals are
                        // printed (when group totals per seat are enabled), followed by a blank
                        // line and a centred seat heading.
                        if (seatView && newSeat) {
                            for (String name : groupTotals.keySet()) {
                                long total1 = groupTotals.get(name);
                                long tax = groupTaxes.get(name);
                                if (groupTotalsSeatView && total1 > 0) {
                                    printer.writeLine(out, name + " " + resource.getString("TOTAL") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : total1) + " (" + resource.getString("TAX") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : tax) + ")");
                                }
                            }
                            printer.writeLine(out);
                            printer.escape(out, 'a', 1);
                            printer.writeLine(out, "--- " + resource.getString("SEAT") + ": " + selection.getSeat() + " ---");
                            printer.escape(out, 'a', 0);
                            // The per-seat maps are replaced, and the local groupTotal and
                            // groupTax, read from the old maps a few lines above, are zeroed too.
                            // Otherwise the old seat's sums would be carried into the new seat's
                            // first entry.
                            groupTotals = new TreeMap<String, Long>();
                            groupTaxes = new TreeMap<String, Long>();
                            groupTotal = new Long(0);
                            groupTax = new Long(0);
                            newSeat = false;
                        }

                        // Each group sum adds charge minus comp minus order discount plus tax. For
                        // example, charge 1000, comp 100, discount 50 and tax 85 add 935 to the
                        // group total and 85 to its tax.
                        if (group != null) {
                            long tax = selection.getTax();
                            long compAmount = selection.getComplimentaryAmount();
                            long discAmount = order.getSelectionDiscount(selection);
                            long charge = selection.getCharge();
                            groupTotals.put(groupName, groupTotal + charge - compAmount - discAmount + tax);
                            groupTaxes.put(groupName, groupTax + tax);
                            groupGrandTotals.put(groupName, groupGrandTotal + charge - compAmount - discAmount + tax);
                            groupTotalTaxes.put(groupName, groupTotalTax + tax);
                        }

                        long charge = 0;
                        // For a selection group, the group's combined quantity and charge are
                        // printed. With PRINT_ORDER_TAX_INCLUSIVE the tax is added to the printed
                        // charge in both branches.
                        if (selection.hasSelectionGroupRemoteId()) {
                            charge = selection.getOrder().getSelectionGroupCharge(selection.getSelectionGroupRemoteId()) + (taxInclusive ? selection.getOrder().getSelectionGroupTax(selection.getSelectionGroupRemoteId()) : 0);
                            print(printer, out, store, order, selection, selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()), charge, seatView, pricedItemsOnly, mainItemsOnly, printCompTotalOnly, printCompPercentageOnly, rule, qtyColumnWidth, itemColumnWidth, priceColumnWidth, charsPerLine);
                        } else {
                            charge = selection.getCharge() + (taxInclusive ? selection.getTax() : 0);
                            print(printer, out, store, order, selection, selection.getQuantity(), charge, seatView, pricedItemsOnly, mainItemsOnly, printCompTotalOnly, printCompPercentageOnly, rule, qtyColumnWidth, itemColumnWidth, priceColumnWidth, charsPerLine);
                        }

                        // The per-seat subtotal sums the charges as printed, so it includes tax
                        // when the tax-inclusive option is on.
                        subTotalPerSeat += charge;
                    }
                }
                // A seat subtotal is printed only when there is more than one seat and this seat's
                // vector holds more than one selection.
                if (seatView && selectionVectors.size() > 1 && selections.size() > 1) {
                    printer.writeLine(out, Formatter.lpad(resource.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(subTotalPerSeat), ' ', charsPerLine));
                }
            }

            // Order-level discounts are printed after all items, each truncated to the line width.
            for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                print(printer, out, store, (CustomerOrderDiscount)discount, charsPerLine);
            }

            // The per-seat loop prints a seat's group totals only when the next seat starts, so
            // the last seat's totals are printed here.
            if (groupTotalsSeatView) {
                for (String name : groupTotals.keySet()) {
                    long total1 = groupTotals.get(name);
                    long tax = groupTaxes.get(name);
                    if (total1 > 0) {
                        printer.writeLine(out, name + " " + resource.getString("TOTAL") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : total1) + " (" + resource.getString("TAX") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : tax) + ")");
                    }
                }
            }

            // When the caller asks for the group totals view, whole-order sums per group are
            // printed after a blank line; groups whose total is not positive are skipped.
            if (groupTotalsView) {
                printer.writeLine(out);
                for (String name : groupGrandTotals.keySet()) {
                    long total1 = groupGrandTotals.get(name);
                    long tax = groupTotalTaxes.get(name);
                    if (total1 > 0) {
                        printer.writeLine(out, name + " " + resource.getString("TOTAL") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : total1) + " (" + resource.getString("TAX") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : tax) + ")");
                    }
                }
            }
        }
        finally {
            // Releases the aggregated clone, including when printing threw an exception. The
            // caller's order is never released here.
            if (aggregateItems) {
                order.release();
            }
        }
    }
    
    /**
     * Returns one line with a label on the left and an amount in a right-hand column. PAX printers
     * get "label:" plus the right-align marker plus the amount, and do the layout themselves.
     * Other printers get the label field padded to the line width minus the column width, then the
     * amount padded to the column width. totalWidth is the length of the formatted order total,
     * used so all amounts share one column.
     */
    public static String formatLabelAndAmount(Printer printer, String label, String amount, int totalWidth, int charsPerLine, boolean doubleWidth) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (printer instanceof PAXPrinterAdapter) {
            sb.append(label);
            sb.append(":");
            sb.append("@PAX_RIGHT_ALIGN@");
            sb.append(amount);
        } else {
            // Worked example for normal width: 42 characters and totalWidth 6 give a column of
            // (6+1)*2 = 14, leaving 28 for "LABEL:". In double width the line is 21 and the column
            // 7, leaving 14.
            sb.append(Formatter.lpad(label + ":", ' ', getMaxCharsPerLine(charsPerLine, doubleWidth) - getColumnWidth(totalWidth, doubleWidth)));
            sb.append(Formatter.lpad(amount, ' ', getColumnWidth(totalWidth, doubleWidth)));
        }
        return sb.toString();
    }
    
    /**
     * Returns one item row: quantity padded to its column, a space, then the item text cut to the
     * item column. On non-PAX printers the item is padded, followed by a space and the price
     * padded into the price column; PAX printers get the right-align marker before the price.
     */
    public static String formatLineItem(Printer printer, String quantity, String item, String price, int qtyColumnWidth, int itemColumnWidth, int priceColumnWidth) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(Formatter.rpad(quantity, ' ', qtyColumnWidth));
        sb.append(" ");
        if (printer instanceof PAXPrinterAdapter) {
            // Long item names are truncated, never wrapped, so every row fits on one printed line.
            sb.append(item.length() > itemColumnWidth ? Formatter.trunc(item, itemColumnWidth) : item);
            sb.append("@PAX_RIGHT_ALIGN@");
            sb.append(price);
        } else {
            sb.append(Formatter.rpad(item.length() > itemColumnWidth ? Formatter.trunc(item, itemColumnWidth) : item, ' ', itemColumnWidth));
            sb.append(" ");
            sb.append(Formatter.lpad(price, ' ', priceColumnWidth));
        }
        return sb.toString();
    }

    /**
     * Prints the totals block: subtotal, percentage-based selections, comps and discounts, taxes,
     * suggested gratuity, the large TOTAL (or cash and non-cash totals), the pre-discount original
     * total and then paid and due amounts. When excludePayment is given, that payment is removed
     * from paid and added back to due, so a payment slip shows the balance before this payment.
     * With dual pricing and a credit-paid order, a cash-priced clone supplies an extra cash-due
     * line and is released in the finally block.
     */
    public static void printOrderTotals(Printer printer, OutputStream out, Store store, CustomerOrder order, int charsPerLine, Payment excludePayment) throws IOException {
        boolean dualPricing = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        // The clone copies the order with every copy flag set. It is made only when dual pricing
        // is enabled and the order is flagged as paid by credit; otherwise orderCash stays null
        // and the cash line is skipped.
        CustomerOrder orderCash = dualPricing && order.getPaidCredit() != null && order.getPaidCredit() ? Manager.getOrderManager().cloneOrder(order, true, true, true, true, true) : null; 
        try {
            long total = order.getTotal();
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            // Comps and discounts are summed into one figure; a non-zero value turns on both the
            // combined line and the "original" total line.
            long compDiscTotal = order.getCompTotal() + order.getDiscountTotal();
            long amountPaid = order.getAmountPaid();
            // Credit-type payments (credit, external credit, online credit and the NOSHER type)
            // are summed so that the cash-discount calculation below can work on the cash-paid
            // portion only.
            long amountPaidCredit = order.getAmountPaid(Payment.PAYMENT_CREDIT) + order.getAmountPaid(Payment.PAYMENT_EXT_CREDIT) + order.getAmountPaid(Payment.PAYMENT_ONLINE_CREDIT) + order.getAmountPaid(Payment.PAYMENT_NOSHER);
            long surchargePaid = order.getSurcharge();
            long amountDue = order.getBalanceDue();
            long gratuity = order.getGratuity();
            long gratuitySuggested = order.getGratuitySuggested();
            long nonCashAdj = 0;
            boolean hasPercentageSelection = order.hasPercentageSelection();
            boolean taxInclusive = Configuration.getBooleanParam(store, "PRINT_ORDER_TAX_INCLUSIVE");
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");
            boolean supportsDoubleHeight = supportsDoubleHeight(printer);
            boolean doubleWidth = false;

            String gratuityLabel = Configuration.getGratuityLabel(store, resource);
            String total1 = Formatter.formatAmount(order.getTotal());

            // The clone is switched to cash pricing (false), while the order itself keeps the
            // pricing it was passed with.
            if (dualPricing && orderCash != null) {
                orderCash.switchPricing(store, false);
            }

            printer.escape(out, '!', 0);

            printer.writeLine(out, Formatter.lpad("", '_', getMaxCharsPerLine(charsPerLine, doubleWidth)));
            printer.writeLine(out);

            // The subtotal line is skipped only when tax-inclusive printing is on and there are no
            // comps, discounts, suggested gratuity or percentage selections, since the TOTAL line
            // then says the same thing.
            if (!taxInclusive || compDiscTotal != 0 || gratuitySuggested != 0 || hasPercentageSelection) {
                // The subtotal leaves out the percentage-selection charge, because those
                // selections get their own lines next.
                printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("SUB_TOTAL"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : order.getSubTotal() - order.getPercentageSelectionCharge()), total1.length(), charsPerLine, doubleWidth));
            }

            if (hasPercentageSelection) {
                for (MainSelection s : order.getActiveSelections()) {
                    if (s instanceof PercentageSelection) {
                        // Percentage selections are negated on refunds and include their tax when
                        // printing is tax-inclusive.
                        printer.writeLine(out, formatLabelAndAmount(printer, s.getName(), Formatter.formatAmount((order.getType() == CustomerOrder.TYPE_REFUND ? -s.getCharge() : s.getCharge()) + (taxInclusive ? s.getTax() : 0)), total1.length(), charsPerLine, doubleWidth));
                    }
                }
            }

            if (compDiscTotal != 0) {
               printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("COMP_DISC_TOTAL"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : compDiscTotal), total1.length(), charsPerLine, doubleWidth));
            }

            // With tip and gratuity calculated after tax, taxes print before the gratuity line;
            // otherwise they print after it.
            if (!taxInclusive && order.isTipAndGratuityAfterTax()) {
                printOrderTaxes(printer, out, store, order, charsPerLine);
            }

            if (gratuitySuggested != 0) {
                String gs = Formatter.formatAmount(Selnoto.isDemoMode() ? 0 : gratuitySuggested);
                String p = Formatter.formatPercentage(order.getGratuityPercentage());

                // A percentage ending in "00" loses its last three characters, so "18.00" becomes
                // "18" in the label.
                if (p.endsWith("00")) {
                    p = p.substring(0, p.length() - 3);
                }

                // toPrint is only used to measure. When the padded label plus the amount would
                // exceed the line, the label goes on one line and the amount on the next,
                // right-aligned.
                String toPrint = Formatter.lpad(gratuityLabel + (order.isGratuityPercentage() ? (Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE") ? " (" + p + "%)" : "") : "") + ":", ' ', getMaxCharsPerLine(charsPerLine, doubleWidth) - getColumnWidth(total1, doubleWidth));

                if (getTextWidth(toPrint, doubleWidth) + gs.length() > getMaxCharsPerLine(charsPerLine, doubleWidth)) {
                    printer.writeLine(out, gratuityLabel + (order.isGratuityPercentage() ? (Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE") ? " (" + p + "%)" : "") : "") + ": ");
                    printer.writeLine(out, formatLabelAndAmount(printer, "", gs, total1.length(), charsPerLine, doubleWidth));
                } else {
                    printer.writeLine(out, formatLabelAndAmount(printer, gratuityLabel + (order.isGratuityPercentage() ? (Configuration.getBooleanParam(store, "PRINT_GRATUITY_PERCENTAGE") ? " (" + p + "%)" : "") : ""), gs, total1.length(), charsPerLine, doubleWidth));
                }
            }

            if (!taxInclusive && !order.isTipAndGratuityAfterTax()) {
                printOrderTaxes(printer, out, store, order, charsPerLine);
            }

            // The blank separator before TOTAL uses the same test as the subtotal line apart from
            // the percentage-selection term.
            if (!taxInclusive || compDiscTotal != 0 || gratuitySuggested != 0) {
                printer.writeLine(out);
            }

            // The total lines print in the larger mode: 16 when the printer supports it, and 8
            // otherwise.
            printer.escape(out, '!', supportsDoubleHeight ? 16 : 8);

            // With the cash-discount setting on, a non-cash surcharge is worked out on the part
            // not yet paid in cash: total minus (all paid minus credit-type paid). For example,
            // total 10000, 4000 paid of which 1000 by credit, gives a surcharge computed on 10000
            // - 3000 = 7000.
            if (cashDiscount && order.getTotal() - (amountPaid - amountPaidCredit) != 0) {
                nonCashAdj = Payment.calculateSurcharge(store, order.getTotal() - (amountPaid - amountPaidCredit));
                if (nonCashAdj != 0) {
                    String totalLabel = resource.getString("TOTAL").toUpperCase();
                    String cashLabel = totalLabel + " (" + resource.getString("CASH") + ")";
                    String nonCashLabel = totalLabel + " (" + resource.getString("NON_CASH") + ")";
                    printer.writeLine(out, formatLabelAndAmount(printer, cashLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTotal()+gratuitySuggested), total1.length(), charsPerLine, doubleWidth));
                    printer.writeLine(out, formatLabelAndAmount(printer, nonCashLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTotal()+gratuitySuggested+nonCashAdj), total1.length(), charsPerLine, doubleWidth));
                }
            }

            // The single TOTAL line prints whenever there is no non-cash adjustment, including
            // when cash discount is off. Both forms add the suggested gratuity to the order total.
            if (nonCashAdj == 0) {
                printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TOTAL").toUpperCase(), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTotal()+gratuitySuggested), total1.length(), charsPerLine, doubleWidth));
            }

            // The "original" line shows subtotal plus tax without comps and discounts, plus the
            // suggested gratuity and, with cash discount on, the surcharge on that amount. It
            // prints in normal mode and returns to the larger mode only on paper of 42 or more
            // characters.
            if (compDiscTotal != 0) {
                // getTax(false) is the overload used for the pre-discount tax figure, paired with
                // the subtotal.
                long origTotal = order.getSubTotal() + order.getTax(false);
                String toPrint = Formatter.lpad(resource.getString("ORIGINAL") + ":" + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:origTotal+gratuitySuggested+(cashDiscount ? Payment.calculateSurcharge(store, origTotal) : 0)), ' ', charsPerLine);
                printer.escape(out, '!', 0);
                 doubleWidth = false;
                printer.writeLine(out, toPrint);
                if (charsPerLine >= 42) {
                    printer.escape(out, '!', supportsDoubleHeight ? 16 : 8);
                }
            }
            // Refund and petty-cash orders show no paid or due lines.
            if (!(order.getType() == CustomerOrder.TYPE_REFUND || order.getType() == CustomerOrder.TYPE_PETTY_CASH)) {
                // Any suggested gratuity not yet collected is added to the amount due; a negative
                // difference adds nothing.
                long gratuityDue = gratuitySuggested - gratuity;
                amountDue += gratuityDue <= 0 ? 0 : gratuityDue;

                if (excludePayment != null) {
                    // Backs out excludePayment. Its subtotal always comes out of paid and goes
                    // into due. For the gratuity part: while gratuity is still owed, the payment's
                    // own gratuity moves; otherwise the shortfall that would remain without this
                    // payment moves. Example: suggested 300, collected 300, this payment's
                    // gratuity 200 and subtotal 5000 give paidGratuity 100, a shortfall of 200,
                    // and 5200 moved from paid to due.
                    long paidGratuity = gratuity - excludePayment.getGratuity();
                    amountPaid -= excludePayment.getSubTotal() + (gratuityDue > 0 ? excludePayment.getGratuity() : (paidGratuity < gratuitySuggested ? gratuitySuggested - paidGratuity : 0));
                    amountDue += excludePayment.getSubTotal() + (gratuityDue > 0 ? excludePayment.getGratuity() : (paidGratuity < gratuitySuggested ? gratuitySuggested - paidGratuity : 0));
                }

                // Paid and due lines appear only once something has been paid or any gratuity
                // recorded.
                if (amountPaid != 0 || gratuity != 0) {
                    long paid = amountPaid + gratuity;
                    long due = amountDue;
                    // With cash discount on, the surcharge already paid counts as paid, and the
                    // non-cash due is the unpaid amount plus the outstanding part of the
                    // adjustment.
                    if (cashDiscount) {
                        paid += surchargePaid;
                        due += nonCashAdj - surchargePaid;
                    }
                    printer.escape(out, '!', 0);
                    printer.writeLine(out);
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("AMOUNT_PAID_SHORT"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:paid), total1.length(), charsPerLine, doubleWidth));
                    // Without cash discount, a collected surcharge is listed on its own line under
                    // the paid amount.
                    if (!cashDiscount && surchargePaid != 0) {
                        printer.writeLine(out, formatLabelAndAmount(printer, Payment.getSurchargeLabel(store, resource), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:surchargePaid), total1.length(), charsPerLine, doubleWidth));
                    }
                    printer.writeLine(out);
                    printer.escape(out, '!', supportsDoubleHeight ? 16 : 8);
                    // With a non-cash adjustment, due is shown twice: the cash figure is amountDue
                    // and the non-cash figure includes the adjustment; otherwise one AMOUNT DUE
                    // line is printed.
                    if (cashDiscount && nonCashAdj != 0) {
                        String dueLabel = resource.getString("DUE").toUpperCase();
                        String cashLabel = dueLabel + " (" + resource.getString("CASH") + ")";
                        String nonCashLabel = dueLabel + " (" + resource.getString("NON_CASH") + ")";
                        printer.writeLine(out, formatLabelAndAmount(printer, cashLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:amountDue), total1.length(), charsPerLine, doubleWidth));
                        printer.writeLine(out, formatLabelAndAmount(printer, nonCashLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:due), total1.length(), charsPerLine, doubleWidth));
                    } else {
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("AMOUNT_DUE_SHORT"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:due), total1.length(), charsPerLine, doubleWidth));
                    }
                }
                // The sections below appear only while a balance remains, in normal print mode.
                if (amountDue != 0) {
                    printer.escape(out, '!', 0);
                    doubleWidth = false;
                    // The cash-priced due from the clone is shown only for cash-only orders. It
                    // repeats the gratuity and excludePayment adjustments made for the main
                    // figure, so both describe the same moment.
                    if (dualPricing && orderCash != null && order.isCashOnly()) {
                        long amountDueCash = orderCash.getBalanceDue();
                        long gratuityCash = orderCash.getGratuity();
                        long gratuitySuggestedCash = orderCash.getGratuitySuggested();
                        long gratuityDueCash = gratuitySuggestedCash - gratuityCash;
                        // The label comes from the DP_LABEL_CASH setting when set, otherwise from
                        // a resource string. It reads as a total when the order has no payments
                        // yet and as an amount due once payments exist.
                        String dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
                        amountDueCash += gratuityDueCash <= 0 ? 0 : gratuityDueCash;
                        if (excludePayment != null) {
                            long paidGratuityCash = gratuityCash - excludePayment.getGratuity();
                            amountDueCash += excludePayment.getSubTotal() + (gratuityDueCash > 0 ? excludePayment.getGratuity() : (paidGratuityCash < gratuitySuggestedCash ? gratuitySuggestedCash - paidGratuityCash : 0));
                        }
                        String cashTotalStr;
                        if (order.getPaymentCount(false) == 0) {
                            cashTotalStr = (dpLabelCash == null || dpLabelCash.isEmpty()) ? resource.getString("TOTAL_CASH") : resource.getString("TOTAL") + " (" + dpLabelCash + ")";
                        } else {
                            cashTotalStr = (dpLabelCash == null || dpLabelCash.isEmpty()) ? resource.getString("AMOUNT_DUE_CASH_SHORT") : resource.getString("AMOUNT_DUE_SHORT") + " (" + dpLabelCash + ")";
                        }
                        printer.writeLine(out);
                        printer.writeLine(out, formatLabelAndAmount(printer, cashTotalStr, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:amountDueCash), total1.length(), charsPerLine, doubleWidth));
                    }

                    // Optionally shows, under a rule and centred, the card surcharge that would
                    // apply to the remaining balance; nothing is printed when that surcharge is 0.
                    if (Configuration.getBooleanParam(store, "CC_SURCHARGE_ON_ORDER_RECEIPT")) {
                        printer.writeLine(out, Formatter.lpad("", '_', getMaxCharsPerLine(charsPerLine, doubleWidth)));
                        printer.writeLine(out);

                        long surcharge = Payment.calculateSurcharge(store, amountDue);
                        if (surcharge != 0) {
                            printer.escape(out, 'a', 1);
                            String toPrint = Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:surcharge);
                            printer.writeLine(out);
                            printer.writeLine(out, toPrint);
                        }
                    }
                    printer.escape(out, 'a', 0);
                }
            }

            // With tax-inclusive printing, taxes appear once at the very end as a breakdown,
            // rather than inside the sum above.
            if (taxInclusive) {
                printer.writeLine(out);
                printOrderTaxes(printer, out, store, order, charsPerLine);
            }
        }
        finally {
            // Releases the cash-priced clone even when printing fails.
            if (orderCash != null) {
                orderCash.release();
            }
        }
    }
    
    /**
     * Double width halves the characters that fit on a line, e.g. 42 becomes 21.
     */
    private static int getMaxCharsPerLine(int charsPerLine, boolean doubleWidth) {
        return doubleWidth ? charsPerLine / 2 : charsPerLine;
    }

    /**
     * Measures the column for a formatted amount string.
     */
    private static int getColumnWidth(String text, boolean doubleWidth) {
        return getColumnWidth(text.length(), doubleWidth);
    }
    
    /**
     * Amount column width used by the label/amount layout: length + 1 in double width, (length +
     * 1) * 2 otherwise. A 6-character total gives 7 or 14.
     */
    private static int getColumnWidth(int textLength, boolean doubleWidth) {
        return doubleWidth ? textLength + 1 : (textLength + 1) * 2;
    }

    /**
     * Approximate printed width of a string: half its length in double width, its full length
     * otherwise.
     */
    private static int getTextWidth(String text, boolean doubleWidth) {
        return doubleWidth ? text.length() / 2 : text.length();
    }
    
    /**
     * Prints tax lines in normal width. With PRINT_ORDER_SUM_TAXES one TAX line shows the order's
     * total tax. Otherwise there is one line per order tax, as "name (rate%)" unless
     * PRINT_ORDER_HIDE_TAX_RATE is set. These two flags are read through the overload that takes
     * no store.
     */
    public static void printOrderTaxes(Printer printer, OutputStream out, Store store, CustomerOrder order, int charsPerLine) throws IOException {
        String locale = store.getReceiptLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        boolean sumTaxes = Configuration.getBooleanParam("PRINT_ORDER_SUM_TAXES");
        boolean hideTaxRate = Configuration.getBooleanParam("PRINT_ORDER_HIDE_TAX_RATE");
        String total = Formatter.formatAmount(order.getTotal());

        if (sumTaxes) {
            printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TAX"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTax()), total.length(), charsPerLine, false));
        } else {
            for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                // The full single-line form "name (rate%):amount" is built only to test whether it
                // fits within charsPerLine.
                String toPrint = tax.getName() + (hideTaxRate ? ":" : " (" + Formatter.formatPercentage(tax.getPercentage()) + "%):") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTax(tax));

                // When it does not fit, the name goes on its own line. If the rate is shown, it
                // moves to the next line next to the amount; if the rate is hidden, the name is
                // printed as a label with an empty amount and the amount follows with an empty
                // label.
                if (toPrint.length() > charsPerLine) {
                    toPrint = tax.getName();

                    if (hideTaxRate) {
                        printer.writeLine(out, formatLabelAndAmount(printer, toPrint, "", total.length(), charsPerLine, false));
                        toPrint = "";
                    } else {
                        printer.writeLine(out, toPrint);
                        toPrint = "(" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    }
                } else {
                    // When it fits, the label drops the colon, because formatLabelAndAmount
                    // appends one.
                    toPrint = tax.getName() + (hideTaxRate ? "" : " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)");
                }
                printer.writeLine(out, formatLabelAndAmount(printer, toPrint, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getTax(tax)), total.length(), charsPerLine, false));
            }
        }
    }

    /**
     * Prints a donation section: a title from STORE_DONATION_TITLE, or the store name when unset,
     * then one charity and amount line per Donation rule on the order. Print mode 32 with
     * double-width layout is used on paper of 42 or more characters, and the mode is left set for
     * the caller to reset.
     */
    public static void printOrderDonations(Printer printer, OutputStream out, Store store, CustomerOrder order, int charsPerLine) throws IOException {
        String total = Formatter.formatAmount(order.getTotal());
        boolean doubleWidth = false;

        if (charsPerLine >= 42) {
            printer.escape(out, '!', 32);
            doubleWidth = true;
        } else {
            printer.escape(out, '!', 0);
        }

        printer.writeLine(out);
        printer.writeLine(out, (store.getParam("STORE_DONATION_TITLE") == null ? store.getName() : store.getParam("STORE_DONATION_TITLE")) + ":");
        // Rules are selected by the Donation class name, and each one is cast to Donation to read
        // the charity and amount.
        for (Rule rule : order.getRules(Donation.class.getName())) {
            Donation donation = (Donation)rule;
            printer.writeLine(out, formatLabelAndAmount(printer, donation.getCharity(), Formatter.formatAmount(donation.getAmount()), total.length(), charsPerLine, doubleWidth));
        }
    }

    /**
     * Prints points earned by this order, points redeemed (only when non-zero) and the customer's
     * balance. It then optionally fetches loyalty promotion text from the store service and prints
     * it. Wide paper (42 or more characters) uses print mode 32 with double-width layout and the
     * long label strings; narrow paper uses normal mode and the _SHORT labels.
     */
    public static void printCustomerLoyalty(Printer printer, OutputStream out, Store store, CustomerOrder order, Customer customer, int charsPerLine) throws IOException {
        String locale = store.getReceiptLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        // The amount column is sized to the longer of the balance and earned-points digit counts,
        // so the three numbers line up. A redeemed count with more digits would overflow the
        // column.
        int longestChars = Math.max(Integer.toString(customer.getLoyaltyPoints(store)).length(), Integer.toString(store.getLoyalty().getPoints(order)).length());
        boolean doubleWidth = false;

        if (charsPerLine >= 42) {
            printer.escape(out, '!', 32);
            doubleWidth = true;
        } else {
            printer.escape(out, '!', 0);
        }

        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString(charsPerLine >= 42 ? "LOYALTY_POINTS_EARNED" : "LOYALTY_POINTS_EARNED_SHORT"), Integer.toString(store.getLoyalty().getPoints(order)), longestChars, charsPerLine, doubleWidth));

        int pointsRedeemed = store.getLoyalty().getPointsRedeemed(order);
        if (pointsRedeemed != 0) {
            printer.writeLine(out, formatLabelAndAmount(printer, resource.getString(charsPerLine >= 42 ? "LOYALTY_POINTS_REDEEMED" : "LOYALTY_POINTS_REDEEMED_SHORT"), Integer.toString(pointsRedeemed), longestChars, charsPerLine, doubleWidth));
        }
        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString(charsPerLine >= 42 ? "LOYALTY_POINTS_BALANCE" : "LOYALTY_POINTS_BALANCE_SHORT"), Integer.toString(customer.getLoyaltyPoints(store)), longestChars, charsPerLine, doubleWidth));
        printer.escape(out, '!', 0);

        // Promotion lines are requested for the configured receipt width. Any exception, including
        // a network failure, is discarded so the receipt still completes, and a null result prints
        // nothing.
        if (Configuration.getBooleanParam(store, "PRINT_RECEIPT_LOYALTY_PROMOTIONS")) {
            try {
                StoreClient storeClient = new StoreClient();
                ArrayList<String> lines = storeClient.getLoyaltyPromotionReport(store, customer.getId(), Configuration.getReceiptPrinterCharsPerLine());
                if (lines != null) {
                  printer.escape(out, 'a', 1);
                  printer.writeLine(out);
                  // Lines longer than charsPerLine are printed in the smaller font by the
                  // line-list printer.
                  print(printer, out, lines, charsPerLine);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prints a full customer order receipt. The order is: header, reprint and closed markers,
     * order name, id, server and order type, driver, sequence number, time and seats, barcode,
     * requested date, customer info, item details, totals, donations, loyalty, payments, tip
     * guide, split guide, fill-in lines, pay-by-phone QR code, footer and feed. Flags choose the
     * optional sections. IOExceptions are logged, paper is always fed and flushed, and any
     * dual-pricing clone is released in the outer finally.
     */
    public static void print(Printer printer, OutputStream out, Store store, CustomerOrder o, boolean payments, boolean tipGuide, TreeSet<Integer> splitGuide, boolean footer, boolean groupTotalsView, int charsPerLine, int trailingBlankLines, boolean printDirections) {
        boolean dualPricing = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        // With dual pricing, the order is cloned and switched to credit pricing below. The clone
        // is printed only when the original does not allow closing for this store; otherwise the
        // original is used and the clone is simply released.
        CustomerOrder orderCredit = dualPricing ? Manager.getOrderManager().cloneOrder(o, true, true, true, true, true) : null;
        try {
            CustomerOrder order = orderCredit != null && !o.allowClose(store) ? orderCredit : o;
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            boolean isReceiptPrinterBoldDoubleWidthSupportOnly = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();
            String nosherPayUrl = order.getNosherPayUrl();
            // The "in" time uses a fixed 12-hour pattern, independent of the configured date
            // format used elsewhere.
            SimpleDateFormat hmaDate = new SimpleDateFormat("hh:mm a");
            String time = hmaDate.format(new Date(order.getLocalCreated()));

            if (dualPricing && orderCredit != null) {
                orderCredit.switchPricing(store, true);
            }
            
            SimpleDateFormat formatter;
            try {
              formatter = new SimpleDateFormat(Configuration.getDateFormat());
            } catch (Exception e) {
              formatter = new SimpleDateFormat();
            }

            try {
                printHeader(printer, out, store, true, true, charsPerLine);

                // Reprints are marked when the order reports it was already printed.
                if (order.isPrinted()) {
                    printer.escape(out, 'a', 1);
                    printer.escape(out, 'M', 0);
                    printer.escape(out, 'E', isReceiptPrinterBoldDoubleWidthSupportOnly ? 0 : 1);
                    printer.writeLine(out, resource.getString("RECEIPT_REPRINT").toUpperCase());
                    printer.writeLine(out);
                }

                if (order.isClosed()) {
                    printer.escape(out, 'a', 1);
                    printer.escape(out, 'M', 0);
                    printer.escape(out, 'E', isReceiptPrinterBoldDoubleWidthSupportOnly ? 0 : 1);
                    printer.writeLine(out, "******" + resource.getString("CLOSED").toUpperCase() + "******");
                }

                // Alignment, font and emphasis go back to defaults before the order details, after
                // the centred markers above.
                printer.escape(out, 'a', 0);
                printer.escape(out, 'M', 0);
                printer.escape(out, 'E', 0);

                if (order.getName() != null && !order.getName().equals("")) {
                    // A large order name is centred, in mode 8+16, and printed reversed, with a
                    // space on each side so the reversed block has margins. All three settings are
                    // undone right after.
                    boolean large = Configuration.getBooleanParam(store, "PRINT_ORDER_NAME_LARGE");
                    if (large) {
                        printer.escape(out, 'a', 1);
                        printer.escape(out, '!', 8 + 16);
                        printer.printReversed(out, true);
                    }

                    // The future-order notice only appears when the order has a name, because it
                    // is inside that block.
                    if (order.isFutureOrder()) {
                        printer.writeLine(out, " " + Formatter.trunc(resource.getString("FUTURE_ORDER") + " ", charsPerLine));
                    }

                    printer.writeLine(out, (large ? " " : "") + Formatter.trunc(resource.getString("ORDER_NAME") + ": " + order.getName(), charsPerLine) + (large ? " " : ""));

                    if (large) {
                        printer.escape(out, 'a', 0);
                        printer.escape(out, '!', 0);
                        printer.printReversed(out, false);
                    }
                }

                // New orders have no id to show yet.
                if (!order.isNew()) {
                    printer.writeLine(out, Formatter.trunc(resource.getString("ORDER_ID") + ": " + order.getId(), charsPerLine));
                }

                if (order.getServer() != null) {
                    String toPrint = Formatter.trunc(resource.getString("SERVER") + ": " + ((User)order.getServer()).getFirstName(), charsPerLine);
                    // The order-type label is right-aligned in the space left after the server
                    // text and one separating space. For example, "SERVER: Ann" (11 characters) on
                    // 42 gives a label field of 30.
                    toPrint += " " + Formatter.lpad(CustomerOrder.getLabel(order.getType(), locale), ' ', charsPerLine - toPrint.length() - 1);
                    printer.writeLine(out, toPrint);
                }

                if (order.getDriver() != null) {
                    printer.writeLine(out, Formatter.trunc(resource.getString("DRIVER") + ": " + ((User)order.getDriver()).getFirstName(), charsPerLine));
                }

                // The time line is built here but printed after the optional sequence-number line,
                // with the seat count right-aligned on the same line when seats are set.
                String toPrint = Formatter.trunc(resource.getString("IN") + "@ " + time, charsPerLine);
                if (order.getSeats() > 0) {
                    // The seat text is right-aligned in the space that remains after the time and
                    // one separating space, using the same arithmetic as the server line.
                    toPrint += " " + Formatter.lpad(resource.getString("SEATS") + ": " + order.getSeats(), ' ', charsPerLine - toPrint.length() - 1);
                }

                // When RECEIPT_SEQ_NO_LABEL is unset, the external order id prints with no label.
                if (order.getExtOrderId() != null && order.getExtOrderId().length() > 0) {
                    printer.writeLine(out, (store.getParam("RECEIPT_SEQ_NO_LABEL") == null ? "" : store.getParam("RECEIPT_SEQ_NO_LABEL") + ": ") + order.getExtOrderId());
                }

                printer.writeLine(out, toPrint);

                // The barcode prints when the bar code module is on and the customer-receipt
                // barcode is not suppressed.
                if (Configuration.getBooleanParam(store, "MODULE_BAR_CODE") && !Configuration.getBooleanParam(store, "CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) {
                    printCode128BarCode(printer, out, order.getBarCode(), charsPerLine < 42 ? 400 : 500, 50);
                }

                // Future orders show their close date as the requested time; other orders show a
                // requested date only when one is set.
                if (order.isFutureOrder()) {
                    printer.writeLine(out);
                    printer.writeLine(out, resource.getString("REQUESTED") + ": " + formatter.format(order.getCloseDate()));
                } else {
                    Date requestedDate = order.getRequestedDate();
                    if (requestedDate != null) {
                        printer.writeLine(out);
                        printer.writeLine(out, resource.getString("REQUESTED") + ": " + formatter.format(requestedDate));
                    }
                }

                printer.writeLine(out);

                // Order of the main sections. Totals receive a null excludePayment, so paid and
                // due reflect all payments.
                printCustomerInfo(printer, out, store, order, printDirections);
                printOrderDetails(printer, out, store, order, groupTotalsView, charsPerLine);
                printOrderTotals(printer, out, store, order, charsPerLine, null);
                // Donations print only when the order carries at least one Donation rule.
                if (!order.getRules(Donation.class.getName()).isEmpty()) {
                    printOrderDonations(printer, out, store, order, charsPerLine);
                }

                if (order.getCustomer() != null && Configuration.getBooleanParam(store, "MODULE_LOYALTY")) {
                    printer.writeLine(out);
                    printCustomerLoyalty(printer, out, store, order, (Customer)order.getCustomer(), charsPerLine);
                    printer.writeLine(out);
                }

                // Resets the print mode left by the donation or loyalty sections before the
                // optional payment sections.
                printer.escape(out, '!', 0);

                if (payments) {
                    printer.writeLine(out);
                    printPayments(printer, out, store, order, charsPerLine);
                }

                if (tipGuide) {
                    printTipGuide(printer, out, store, order, null, charsPerLine);
                }

                // The split guide checks its own inputs, so it is called unconditionally.
                printSplitGuide(printer, out, store, order, splitGuide, charsPerLine);

                // Open orders at stores that support room charges get fill-in lines for tip,
                // total, room number, name and signature. Otherwise, when
                // PRINT_TIP_LINE_ON_ORDER_RECEIPT is set, only tip and total fill-in lines are
                // printed.
                if (!order.isClosed() && store.isPaymentTypeSupported(Payment.PAYMENT_ROOM_CHARGE)) {
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("TIP") + ": ", '_', charsPerLine));
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("TOTAL") + ": ", '_', charsPerLine));
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("ROOM_NUMBER") + ": ", '_', charsPerLine));
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("NAME") + ": ", '_', charsPerLine));
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("SIGNATURE") + ": ", '_', charsPerLine));
                } else if (!order.isClosed() && Configuration.getBooleanParam(store, "PRINT_TIP_LINE_ON_ORDER_RECEIPT")) {
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("TIP") + ": ", '_', charsPerLine));
                    printer.writeLine(out);
                    printer.writeLine(out);
                    printer.writeLine(out, Formatter.rpad(resource.getString("TOTAL") + ": ", '_', charsPerLine));
                }

                // When the order has a pay-by-phone URL and the native barcode component is
                // available, a 250 by 250 QR code is printed centred under a prompt. If the
                // component is unsupported, nothing is printed.
                if (nosherPayUrl != null) {
                    Barcode barcode = NativeLookup.create(com.selnoto.one.util.Barcode.class);
                    if (barcode.isSupported()) {
                        byte[] bitmap = barcode.generate(nosherPayUrl, "QR_CODE", 250, 250);
                        printer.writeLine(out);
                        printer.escape(out, 'a', 1);
                        printer.writeLine(out, resource.getString("SCAN_CODE_TO_PAY_BY_PHONE"));
                        printer.printImage(out, bitmap, null);
                    }
                }

                if (footer) {
                    printer.writeLine(out);
                    printCustomFooter(printer, out, store);
                }

                printer.writeLine(out);
                // Feeds the caller's number of blank lines. The finally below adds the paper feed
                // and flush even after an error.
                printer.escape(out, 'd', trailingBlankLines);
            } catch (IOException e) {
                Log.e(e);
            } finally {
                try {
                    printer.paperFeed(out);
                    out.flush();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }
        finally {
            // Releases the credit-priced clone whether or not printing succeeded.
            if (orderCredit != null) {
                orderCredit.release();
            }
        }
    }
    
    /**
     * Prints one selection and everything under it. The main line depends on the selection kind,
     * then rule, comp, loyalty, tax-exemption and weigh-only notes, descriptions, preparations and
     * ingredient changes. Sides are printed recursively with the same parent, and combo components
     * recursively with the combo as parent and a charge of 0. Calories come last. parent decides
     * indentation: top-level lines under the order get no extra tab.
     */
    protected static void print(Printer printer, OutputStream out, Store store, Serializable parent, Selection selection, int quantity, long charge, boolean seatView, boolean pricedItemsOnly, boolean mainItemsOnly, boolean printCompTotalOnly, boolean printCompPercentageOnly, Rule rule, int qtyColumnWidth, int itemColumnWidth, int priceColumnWidth, int charsPerLine) throws IOException {
        String locale = store.getReceiptLocale();
        // In demo mode the price prints as 0.
        String price = Formatter.formatAmount(Selnoto.isDemoMode() ? 0:charge);
        boolean side = false;
        // Components inside a combo show no price of their own; the combo line carries it.
        boolean partOfCombo = parent instanceof ComboSelection;
        // Anything whose parent is not the order, i.e. combo components and their sides, is
        // indented by two spaces.
        String tab = parent instanceof CustomerOrder ? "" : "  ";
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        // The instanceof chain is tested top to bottom and the first match wins, so a selection of
        // one of the earlier kinds never reaches the MainSelection branch.
        if (selection instanceof GiftCardSelection) {
            String itemLine = ((GiftCardSelection)selection).getNameIncludingMultiplierAndPrefix();

            if (!partOfCombo) {
                printer.writeLine(out, formatLineItem(printer, String.valueOf(quantity), tab + itemLine, price, qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            } else {
                printer.writeLine(out, formatLineItem(printer, String.valueOf(quantity), tab + itemLine, "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        } else if (selection instanceof DepositSelection || selection instanceof ComboSelection || selection instanceof OverageSelection || selection instanceof RoundingSelection || selection instanceof TimeBasedSelection || selection instanceof SacoaSelection || selection instanceof PercentageSelection) {
            printer.writeLine(out, formatLineItem(printer, String.valueOf(quantity), tab + selection.getNameIncludingMultiplierAndPrefix(), price, qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            if (selection instanceof SacoaSelection && selection.getDescription() != null && !selection.getDescription().isEmpty()) {
                printer.writeLine(out, formatLineItem(printer, "", tab + "  " + selection.getDescription(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        } else if (selection instanceof DeliveryChargeSelection) {
            if (selection.getPrice() != 0) {
                printer.writeLine(out, formatLineItem(printer, String.valueOf(quantity), tab + selection.getNameIncludingMultiplierAndPrefix(), price, qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        } else if (selection instanceof MainSelection && !(selection instanceof TaxAdjustmentSelection)){
            if (!partOfCombo) {
                // Items sold by scale show no quantity, since the quantity is already part of the
                // displayed name.
                printer.writeLine(out, formatLineItem(printer, selection.usesScale(store) ? "" : String.valueOf(quantity), tab + ((MainSelection)selection).getNameIncludingMultiplierAndPrefix(), price, qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            } else {
                // Inside a combo, a quantity other than 1 goes into the item text, padded to 4
                // characters, and the QTY and PRICE columns stay empty.
                printer.writeLine(out, formatLineItem(printer, "", tab + ((!selection.usesScale(store) && selection.getQuantity() != 1) ? Formatter.rpad(quantity + " ", ' ', 4) : "") + selection.getNameIncludingMultiplierAndPrefix(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        } else if (selection instanceof SideSelection && !mainItemsOnly){
            side = true;
            String itemLine = tab + "  " + quantity + " - " + ((SideSelection)selection).getNameIncludingMultiplierAndPrefix();
            // A charged side shows its price in parentheses inside the item text. A free side is
            // hidden when only priced items are printed.
            if (charge != 0) {
                itemLine += " (" + price + ")";
                printer.writeLine(out, formatLineItem(printer, "", itemLine, "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            } else if (!pricedItemsOnly) {
                printer.writeLine(out, formatLineItem(printer, "", itemLine, "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        }

        // The notes for MainSelection selections are printed after the item line, in this order.
        if (selection instanceof MainSelection) {
            if (rule != null) {
                RuleInfo ruleInfo = new RuleInfo(parent, (MainSelection)selection, rule);
                printer.writeLine(out, formatLineItem(printer, "", tab + "  " + ruleInfo.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }

            // Comp notes are skipped when only the comp total is printed. With
            // PRINT_COMP_PERCENTAGE_ONLY they show "-pct% (-amount)" instead of the full comp
            // description.
            if (selection.isComplimentary() && !printCompTotalOnly) {
                if (printCompPercentageOnly) {
                    printer.writeLine(out, formatLineItem(printer, "", tab + "  -" + Formatter.formatPercentage(selection.getComplimentaryPercentage()) + "% (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")", "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                } else {
                    CompInfo compInfo = new CompInfo(parent, (MainSelection)selection);
                    printer.writeLine(out, formatLineItem(printer, "", tab + "  " + compInfo.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                }
            }

            // Loyalty redemption notes are left out for items whose parent is a combo.
            if (selection.isLoyaltyRedemption() && !(selection.getParent() instanceof ComboSelection)) {
                LoyaltyInfo loyaltyInfo = new LoyaltyInfo(ResourceBundle.getInstance(), parent, (MainSelection)selection);
                printer.writeLine(out, formatLineItem(printer, "", tab + "  " + loyaltyInfo.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }

            // Each tax exemption on the selection gets its own note line, except for gift cards
            // and deposits.
            if (!(selection instanceof GiftCardSelection) && !(selection instanceof DepositSelection)) {
                for(Enumeration taxesEnum = ((MainSelection)selection).getExemptions(); taxesEnum.hasMoreElements();) {
                    CustomerOrderTax tax = (CustomerOrderTax)taxesEnum.nextElement();
                    printer.writeLine(out, formatLineItem(printer, "", tab + "  " + tax.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                }
            }

            if (((MainSelection)selection).isWeighOnly(store)) {
                printer.writeLine(out, formatLineItem(printer, "", tab + "  WEIGH ONLY", "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        }

        // Descriptions are printed line by line, split on newlines. Under PRINT_PRICED_ITEMS_ONLY
        // only gift cards and deposits keep them.
        if (!pricedItemsOnly || selection instanceof GiftCardSelection || selection instanceof DepositSelection) {
            if (selection.getDescription() != null && selection.getDescription().length() > 0) {
                // Each line is indented one space further for sides, to sit under the side text.
                for (String desc : StringUtils.split(selection.getDescription(), "\n")) {
                    printer.writeLine(out, formatLineItem(printer, "", tab + (side ? "   " : "  ") + desc, "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                }
            }
        }

        // Preparations and ingredient changes are hidden under PRINT_MAIN_ITEMS_ONLY. Under
        // PRINT_PRICED_ITEMS_ONLY only those with a positive charge are shown.
        if (!mainItemsOnly) {
            for (Preparation prep : selection.getPreparations()) {
                // Prefix preparations are skipped here.
                if (prep.isPrefix()) {
                    continue;
                }
                PreparationInfo prepInfo = new PreparationInfo(parent, selection, prep);
                if (!pricedItemsOnly || selection.getCharge(prep) > 0) {
                    printer.writeLine(out, formatLineItem(printer, "", tab + (side ? "   " : "  ") + prepInfo.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                }
            }

            // Only ingredients whose change type is not NO_CHANGE produce a note.
            for (com.selnoto.Ingredient ingredient : selection.getChangedIngredients()) {
                int type = selection.getChangeType(ingredient);
                if (type != Selection.NO_CHANGE) {
                    if (!pricedItemsOnly || selection.getCharge(ingredient) > 0) {
                        ChangeInfo changeInfo = new ChangeInfo(Selnoto.getResourceBundle(), parent, selection, (Ingredient)ingredient, (Recipe)selection.getRecipe(ingredient));
                        printer.writeLine(out, formatLineItem(printer, "", tab + (side ? "   " : "  ") + changeInfo.toString(), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
                    }
                }
            }
        }

        // Active sides are printed through this same method with the side's own quantity and
        // charge, and no rule.
        if (selection instanceof MainSelection) {
            for (MainSelection.Side s : ((MainSelection)selection).getActiveSides()) {
                SideSelection sel = (SideSelection)s.getSelection();
                print(printer, out, store, parent, sel, sel.getQuantity(), s.getCharge(), seatView, pricedItemsOnly, mainItemsOnly, printCompTotalOnly, printCompPercentageOnly, null, qtyColumnWidth, itemColumnWidth, priceColumnWidth, charsPerLine);
            }
        }

        // Combo components are printed unless PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS is set. Passing
        // the combo as parent turns on the indent and hides component prices.
        if (selection instanceof ComboSelection && !Configuration.getBooleanParam(store, "PRINT_ORDER_DO_NOT_PRINT_COMBO_ITEMS")) {
            ComboSelection comboSelection = (ComboSelection)selection;
            for (MainSelection main : comboSelection.getActiveSelections()) {
                print(printer, out, store, comboSelection, main, main.getQuantity(), 0, seatView, pricedItemsOnly, mainItemsOnly, printCompTotalOnly, printCompPercentageOnly, null, qtyColumnWidth, itemColumnWidth, priceColumnWidth, charsPerLine);
            }
        }

        if (selection instanceof MainSelection) {
            // A calorie value of -1 is skipped.
            if (selection.getRecipe() != null && selection.getRecipe().getCalories() != -1) {
                printer.writeLine(out, formatLineItem(printer, "", tab + "  " + resource.getString("CALORIES") + ": " + (selection.getRecipe().getCalories()), "", qtyColumnWidth, itemColumnWidth, priceColumnWidth));
            }
        }
    }

    /**
     * Prints the discount's own text representation, truncated to the line.
     */
    protected static void print(Printer printer, OutputStream out, Store store, CustomerOrderDiscount discount, int charsPerLine) throws IOException {
        printer.writeLine(out, Formatter.trunc(discount.toString(), charsPerLine));
    }

    /**
     * Lists each payment: name with any foreign tender and voided marker, amount, surcharge,
     * gratuity, and tip and total lines. With more than one payment, grand totals follow. Amounts
     * are negated on refund orders. Voided payments are listed but left out of the grand totals.
     * Nothing is printed when the order has no payments.
     */
    protected static void printPayments(Printer printer, OutputStream out, Store store, CustomerOrder order, int charsPerLine) throws IOException {
        if (order.getPaymentCount() > 0) {
            // Every amount column here is sized from the formatted order total, for alignment with
            // the totals block.
            int totalWidth = Formatter.formatAmount(order.getTotal()).length();
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            String gratuityLabel = Configuration.getGratuityLabel(store, resource);
            boolean hideTipLine = Configuration.getBooleanParam("HIDE_TIP_LINE");
            boolean showTipTotal = false;
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");

            long amount = 0;
            long surcharge = 0;
            long gratuity = 0;
            long tip = 0;
            long total = 0;

            printer.escape(out, 'a', 1);
            printer.writeLine(out, resource.getString("PAYMENTS"));
            printer.writeLine(out);
            printer.escape(out, 'a', 0);
            // amount, surcharge, gratuity, tip and total accumulate the grand totals over non-void
            // payments.
            for (Object pay : order.getPayments()) {
                Payment payment = (Payment)pay;
                long subTotal = payment.getSubTotal();
                // With the cash-discount setting on, the surcharge is folded into the amount and
                // never listed on its own; the grand total does the same below.
                if (cashDiscount) {
                    subTotal += payment.getSurcharge();
                }
                printer.writeLine(out, payment.getPaymentName(locale) + (payment.getType() == Payment.PAYMENT_CASH && payment.getForeignCurrencyCode() != null ? " - " + resource.getString("TENDERED") + " (" + payment.getForeignCurrencyCode() + "): " +  Formatter.formatAmount(payment.getForeignCurrencyTendered()) : "") + (payment.isVoid() ? " (" + resource.getString("VOIDED").toUpperCase() +")" : ""));
                // In demo mode 0 is printed; otherwise the sign is flipped for refunds.
                printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("AMOUNT"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getType() == CustomerOrder.TYPE_REFUND ? -subTotal : subTotal), totalWidth, charsPerLine, false));
                if (!cashDiscount && payment.getSurcharge() != 0) {
                    printer.writeLine(out, formatLabelAndAmount(printer, Payment.getSurchargeLabel(store, resource), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getType() == CustomerOrder.TYPE_REFUND ? -payment.getSurcharge() : payment.getSurcharge()), totalWidth, charsPerLine, false));
                }
                if (payment.getGratuity() != 0) {
                    printer.writeLine(out, formatLabelAndAmount(printer, gratuityLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getType() == CustomerOrder.TYPE_REFUND ? -payment.getGratuity() : payment.getGratuity()), totalWidth, charsPerLine, false));
                }
                // The tip and total lines appear when the tip line is not hidden globally or for
                // this payment type and the payment balance is null or non-zero, or whenever a tip
                // was recorded. Any payment that shows them also turns on the tip lines in the
                // grand totals.
                if ((!hideTipLine && !(store.noTipLine(payment.getType())) && (payment.getBalance() == null || payment.getBalance() != 0)) || payment.getTip() != 0) {
                    showTipTotal = true;
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TIP"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getType() == CustomerOrder.TYPE_REFUND ? -payment.getTip() : payment.getTip()), totalWidth, charsPerLine, false));
                    String line = resource.getString("TOTAL") + ": ";
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TOTAL"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:order.getType() == CustomerOrder.TYPE_REFUND ? -payment.getTotal() : payment.getTotal()), totalWidth, charsPerLine, false));
                    printer.writeLine(out);
                }
                // Refunds subtract each component so the grand totals come out negative, like the
                // per-payment lines.
                if (!payment.isVoid()) {
                    if (order.getType() == CustomerOrder.TYPE_REFUND) {
                        amount -= payment.getSubTotal();
                        surcharge -= payment.getSurcharge();
                        gratuity -= payment.getGratuity();
                        tip -= payment.getTip();
                        total -= payment.getTotal();
                    } else {
                        amount += payment.getSubTotal();
                        surcharge += payment.getSurcharge();;
                        gratuity += payment.getGratuity();
                        tip += payment.getTip();
                        total += payment.getTotal();
                    }
                }
            }
            // Grand totals are printed only when there is more than one payment.
            if (order.getPaymentCount() > 1) {
                printer.escape(out, 'a', 1);
                printer.writeLine(out, resource.getString("GRAND_TOTALS").toUpperCase());
                printer.writeLine(out);
                printer.escape(out, 'a', 0);
                // The grand amount includes the surcharge only with cash discount, matching the
                // per-payment amount lines.
                printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("AMOUNT"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:amount + (cashDiscount ? surcharge : 0)), totalWidth, charsPerLine, false));
                if (!cashDiscount && surcharge != 0) {
                    printer.writeLine(out, formatLabelAndAmount(printer, Payment.getSurchargeLabel(store, resource), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:surcharge), totalWidth, charsPerLine, false));
                }
                if (gratuity != 0) {
                    printer.writeLine(out, formatLabelAndAmount(printer, gratuityLabel, Formatter.formatAmount(Selnoto.isDemoMode() ? 0:gratuity), totalWidth, charsPerLine, false));
                }
                if (showTipTotal || tip != 0) {
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TIP"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:tip), totalWidth, charsPerLine, false));
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TOTAL"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:total), totalWidth, charsPerLine, false));
                    printer.writeLine(out);
                }
            }
        }
    }

    /**
     * Prints a slip for a single payment, as a merchant or customer copy and optionally marked as
     * a reprint. Cash payments get the full order details and totals with this payment backed out,
     * followed by tendered, applied and change. Other payments get amount, surcharge, gratuity,
     * subtotal, tip and total lines, some blank for hand entry, plus signature, balance and
     * disclaimers when required. Errors are logged; paper is fed and flushed in finally, and any
     * dual-pricing clone is released in the outer finally.
     */
    public static void printPayment(Printer printer, OutputStream out, Store store, Payment payment, int charsPerLine, int trailingBlankLines, boolean merchantCopy, boolean reprint) {
        boolean dualPricing = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
        CustomerOrder o = (CustomerOrder)payment.getOrder();
        // As on the order receipt, a credit-priced clone is used only when the order does not
        // allow closing.
        CustomerOrder orderCredit = dualPricing ? Manager.getOrderManager().cloneOrder(o, true, true, true, true, true) : null;
        try {
            CustomerOrder order = orderCredit != null && !o.allowClose(store) ? orderCredit : o;
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            boolean isKiosk = Manager.getTerminal().isKiosk();
            // The tip line is hidden for kiosks, for payment types configured with no tip line,
            // under HIDE_TIP_LINE, and when the payment's balance is exactly 0.
            boolean hideTipLine = store.noTipLine(payment.getType()) || Configuration.getBooleanParam("HIDE_TIP_LINE") || isKiosk || (payment.getBalance() != null && payment.getBalance() == 0);
            // A gift payment counts as a gift card only when a gift terminal id is configured.
            // This affects the number line, the name under the signature and the disclaimers.
            boolean isGiftCard = payment.getType() == Payment.PAYMENT_GIFT && store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0;
            boolean printCustomerCopySignatureLine = Configuration.getBooleanParam(store, "PRINT_CUSTOMER_COPY_SIGNATURE_LINE") && !isKiosk;
            boolean printCustomerCopyOrderDetails = Configuration.getBooleanParam(store, "PRINT_CUSTOMER_COPY_ORDER_DETAILS") && !isKiosk;
            boolean isReceiptPrinterBoldDoubleWidthSupportOnly = Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly();
            boolean cashDiscount = Configuration.getBooleanParam(store, "CASH_DISCOUNT_ENABLED");
            int maxCharsPerLine = charsPerLine;
            boolean doubleWidth = false;

            if (dualPricing && orderCredit != null) {
                orderCredit.switchPricing(store, true);
            }
            // Formatted order total, whose length sizes the amount columns below.
            String total = Formatter.formatAmount(order.getTotal());

            try {
                // Merchant copies are printed without the logo.
                printHeader(printer, out, store, true, !merchantCopy, charsPerLine);

                if (reprint) {
                    printer.escape(out, 'a', 1);
                    printer.escape(out, 'M', 0);
                    printer.escape(out, 'E', isReceiptPrinterBoldDoubleWidthSupportOnly ? 0 : 1);
                    printer.writeLine(out, resource.getString("RECEIPT_REPRINT"));
                    printer.writeLine(out);
                }

                if (payment.isVoid()) {
                    printer.escape(out, 'a', 1);
                    printer.escape(out, 'M', 0);
                    printer.escape(out, 'E', isReceiptPrinterBoldDoubleWidthSupportOnly ? 0 : 1);
                    printer.writeLine(out, resource.getString("RECEIPT_VOID"));
                }

                printer.escape(out, 'E', 0);
                printer.escape(out, 'a', 0);

                if (order.getDriver() != null) {
                    printer.writeLine(out, resource.getString("DRIVER") + ": " +  ((User)order.getDriver()).getFirstName());
                }

                if (order.getName() != null && !order.getName().equals("")) {
                    printer.writeLine(out, resource.getString("ORDER_NAME") + ": " + order.getName());
                }

                // Order id and server share a line when both fit, otherwise they go on separate
                // lines. The length check adds the server label and name to the id text plus 4
                // separator characters.
                if (!order.isNew()) {
                    String toPrint = Formatter.trunc(resource.getString("ORDER_ID") + ": " + order.getId(), charsPerLine);
                    if (order.getServer() != null) {
                        if (toPrint.length() + (resource.getString("SERVER").length() + order.getServer().getFirstName().length() + 4) > charsPerLine) {
                            printer.writeLine(out, toPrint);
                            toPrint = Formatter.trunc(resource.getString("SERVER") + ": " + order.getServer().getFirstName(), charsPerLine);
                        } else {
                            toPrint += " " + Formatter.lpad(resource.getString("SERVER") + ": " + order.getServer().getFirstName(), ' ', charsPerLine - toPrint.length() - 1);
                        }
                    }
                    printer.writeLine(out, toPrint);
                } else if (order.getServer() != null) {
                    printer.writeLine(out, resource.getString("SERVER") + ": " + order.getServer().getFirstName());
                }

                if (order.getExtOrderId() != null && order.getExtOrderId().length() > 0) {
                    printer.writeLine(out, (store.getParam("RECEIPT_SEQ_NO_LABEL") == null ? "" : store.getParam("RECEIPT_SEQ_NO_LABEL") + ": ") + order.getExtOrderId());
                }

                // The approval code line also carries the order-type label, right-aligned in the
                // remaining width.
                if (payment.getApproval() != null && !payment.getApproval().equals("")) {
                    String toPrint = resource.getString("APPROVAL") + ": " + payment.getApproval();
                    toPrint += " " + Formatter.lpad(CustomerOrder.getLabel(order.getType(), locale), ' ', charsPerLine - toPrint.length() - 1);
                    printer.writeLine(out, toPrint);
                }

                String toPrint;
                // Credit-type payments show the card brand label when a card type is set,
                // otherwise the generic payment label.
                if (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_ONLINE_CREDIT) {
                    if (payment.getCardType() == 0) {
                        toPrint = Payment.getLabel(store, payment.getType(), locale);
                    } else {
                        int cardType = payment.getCardType();
                        // For the two named Paymentech handler classes, card type 6 is printed
                        // with the label for 5, and non-refund orders get a "SALE: " prefix.
                        if (payment.getType() == Payment.PAYMENT_CREDIT && store.getParam("PAYMENT_CREDIT_CLASSNAME") != null && (store.getParam("PAYMENT_CREDIT_CLASSNAME").equals("com.selnoto.host.paymentech.PaymentHandler") ||store.getParam("PAYMENT_CREDIT_CLASSNAME").equals("com.d2asystems.host.paymentech.PaymentHandler"))) {
                            if (cardType == 6) {
                                cardType = 5;
                            }
                            toPrint = (order.getType() == CustomerOrder.TYPE_REFUND ? "" : "SALE: ") + Payment.getCardTypeLabel(cardType);
                        } else {
                            toPrint = Payment.getCardTypeLabel(cardType);
                        }
                    }
                } else {
                    toPrint = Payment.getLabel(store, payment.getType(), locale);
                }

                // The card line always names a currency: the payment's foreign code when present,
                // otherwise the store's. A reference number is right-aligned after it.
                String card = resource.getString("CARD") + ": " + toPrint.toUpperCase() + " (" + (payment.getForeignCurrencyCode() == null ? store.getCurrencyCode() : payment.getForeignCurrencyCode()) + ")";
                if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().equals("")) {
                    card = card + " " + Formatter.lpad(resource.getString("REF_HASHTAG") + ": " + payment.getReferenceNumber(), ' ', charsPerLine - card.length() - 1);
                }
                printer.writeLine(out, card);

                if (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || isGiftCard) {
                    // A masked number (one containing '*') is preferred; otherwise the last four
                    // digits are shown, each with the card entry mode.
                    if (payment.getNumber() != null && payment.getNumber().contains("*")) {
                        printer.writeLine(out, resource.getString("NUMBER") + ": " + payment.getNumber() + " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                    } else if (payment.getLast4Digits() != null && !payment.getLast4Digits().equals("")) {
                        printer.writeLine(out, resource.getString("LAST_4_DIGITS") + ": " + payment.getLast4Digits() + " (" + Payment.getCardEntryModeLabel(payment.getCardEntryMode()) + ")");
                    }
                } else if (payment.getType() == Payment.PAYMENT_BILL && payment.getName() != null && !payment.getName().equals("")) {
                    printer.writeLine(out, resource.getString("CUSTOMER") + ": " + payment.getName());
                }

                String appLabel = payment.getValue("emvApplab");
                String aid = payment.getValue("emvAid");
                String tc = payment.getValue("emvTc");
                // EMV values are printed only when present. The app label moves to its own line
                // when it is longer than charsPerLine - 11, 11 being the length of "APP LABEL: ".
                if (appLabel != null) {
                    if (appLabel.length() > charsPerLine - 11) {
                        printer.writeLine(out, "APP LABEL: ");
                        printer.writeLine(out, appLabel);
                    } else {
                        printer.writeLine(out, "APP LABEL: " + appLabel);
                    }
                }
                if (aid != null) {
                    printer.writeLine(out, "AID: " + aid);
                }
                if (tc != null) {
                    printer.writeLine(out, "TC: " + tc);
                }

                // The payment's tax appears only for non-void credit-type payments.
                if (!payment.isVoid() && (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_ONLINE_CREDIT)) {
                    printer.writeLine(out, resource.getString("TAX") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTax()));
                }

                // The order barcode prints here only on EpsonT88 printers, and only when both
                // barcode settings are on.
                if (Configuration.getBooleanParam(store, "MODULE_BAR_CODE") && Configuration.getBooleanParam(store, "PAYMENT_PRINT_BAR_CODE") && printer instanceof EpsonT88) {
                    printCode128BarCode(printer, out, order.getBarCode(), charsPerLine < 42 ? 400 : 500, 50);
                }

                printer.writeLine(out);

                // Non-void cash payments reprint the item details and totals. Passing this payment
                // as excludePayment makes the due line show the balance before it was applied.
                if (payment.getType() == Payment.PAYMENT_CASH && !payment.isVoid()) {
                    printOrderDetails(printer, out, store, order, false, charsPerLine);
                    printer.writeLine(out);
                    printOrderTotals(printer, out, store, order, charsPerLine, payment);
                    printer.writeLine(out);
                    // On paper of 42 or more characters the tender lines use print mode 32 and the
                    // double-width layout, with maxCharsPerLine halved to match.
                    if (charsPerLine >= 42) {
                        printer.escape(out, '!', 32);
                        maxCharsPerLine = charsPerLine / 2;
                        doubleWidth = true;
                    }
                    // In the home currency, tendered is the applied total plus change, e.g. 1850
                    // applied + 150 change = 2000. In a foreign currency the amount tendered in
                    // that currency is printed.
                    if (payment.getForeignCurrencyCode() == null) {
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TENDERED"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getForeignCurrencyCode() == null ? payment.getTotal() + payment.getChange() : payment.getForeignCurrencyTendered()), total.length(), charsPerLine, doubleWidth));
                    } else {
                        String tenderedFormatted = Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getForeignCurrencyCode() == null ? payment.getTotal() + payment.getChange() : payment.getForeignCurrencyTendered());
                        toPrint =  resource.getString("TENDERED") + (payment.getForeignCurrencyCode() == null ? ":" : " (" + payment.getForeignCurrencyCode() + ")");
                        // A foreign tendered line that would not fit is split: the label on one
                        // line, the currency code and amount on the next.
                        if (tenderedFormatted.length() + toPrint.length() + 1 > maxCharsPerLine) {
                            printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TENDERED"), "", total.length(), charsPerLine, doubleWidth));
                            printer.writeLine(out, formatLabelAndAmount(printer, payment.getForeignCurrencyCode() == null ? ":" : " (" + payment.getForeignCurrencyCode() + ")", tenderedFormatted, total.length(), charsPerLine, doubleWidth));
                        } else {
                            printer.writeLine(out, formatLabelAndAmount(printer, toPrint, tenderedFormatted, total.length(), charsPerLine, doubleWidth));
                        }
                    }
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("APPLIED").toUpperCase(), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTotal()), total.length(), charsPerLine, doubleWidth));
                    printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("CHANGE_DUE"), Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getChange()), total.length(), charsPerLine, doubleWidth));
                } else {
                    // On non-cash customer copies, the order details and totals can be printed
                    // first when configured, followed by a PAYMENT heading that names the seat
                    // tagged on the payment.
                    if (!merchantCopy && printCustomerCopyOrderDetails && !payment.isVoid()) {
                        String tagSeat = payment.getValue("seat");
                        printOrderDetails(printer, out, store, order, false, charsPerLine);
                        printer.writeLine(out);
                        printOrderTotals(printer, out, store, order, charsPerLine, payment);
                        printer.writeLine(out);
                        printer.writeLine(out, resource.getString("PAYMENT") + (tagSeat==null || tagSeat.isEmpty() ? "" : " (" + resource.getString("SEAT") + ": " + tagSeat + ")") + ": ");
                    }

                    // printTotalLine records whether an amount line was printed, which decides
                    // below whether a rule is drawn above the final total.
                    boolean printTotalLine = false;
                    if (charsPerLine >= 42) {
                        printer.escape(out, '!', 32);
                        maxCharsPerLine = charsPerLine / 2;
                        doubleWidth = true;
                    }
                    // The amount line appears when there is a separate surcharge, a gratuity, a
                    // tip or an open tip line. With cash discount on, the surcharge is folded into
                    // it.
                    if ((!cashDiscount && payment.getSurcharge() != 0) || payment.getGratuity() != 0 || payment.getTip() != 0 || !hideTipLine) {
                        long subTotal = payment.getSubTotal();
                        if (cashDiscount) {
                            subTotal += payment.getSurcharge();
                        }
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("AMOUNT"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:subTotal), total.length(), charsPerLine, doubleWidth));
                        printTotalLine = true;
                    }
                    if (!cashDiscount && payment.getSurcharge() != 0) {
                        printer.writeLine(out, formatLabelAndAmount(printer, Payment.getSurchargeLabel(store, resource), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getSurcharge()), total.length(), charsPerLine, doubleWidth));
                    }
                    if (payment.getGratuity() != 0) {
                        printer.writeLine(out, formatLabelAndAmount(printer, Configuration.getGratuityLabel(store, resource), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getGratuity()), total.length(), charsPerLine, doubleWidth));
                    }
                    // A rule and a subtotal of amount, surcharge and gratuity are added when a
                    // surcharge or gratuity exists and the tip is already adjusted, an open tip
                    // line follows on a non-refund order, or no amount line was printed.
                    if ((!cashDiscount && payment.getSurcharge() != 0) || payment.getGratuity() != 0) {
                        if (payment.isTipAdjusted(store) || !hideTipLine && !payment.isTipAdjusted(store) && order.getType() != CustomerOrder.TYPE_REFUND || !printTotalLine) {
                            printer.writeLine(out, formatLabelAndAmount(printer, "", Formatter.lpad("", '_', getColumnWidth(total, doubleWidth)), total.length(), charsPerLine, doubleWidth));
                            printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("SUB_TOTAL"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity()), total.length(), charsPerLine, doubleWidth));
                        }
                    }

                    // A tip that is already adjusted prints as an amount. Otherwise, on non-refund
                    // orders, a blank line is left to be filled in by hand.
                    if (payment.getTip() != 0 || !hideTipLine) {
                        String toPrint1;
                        // When a gratuity already applies, the tip can be labelled as an
                        // additional tip if PRINT_ADDL_TIP_FOR_TIP_WHEN_GRATUITY is set.
                        if (payment.getGratuity() != 0 && Configuration.getBooleanParam(store, "PRINT_ADDL_TIP_FOR_TIP_WHEN_GRATUITY")) {
                            toPrint1 = resource.getString("ADDL_TIP");
                        } else {
                            toPrint1 = resource.getString("TIP");
                        }
                        if (payment.isTipAdjusted(store)) {
                            printer.writeLine(out, formatLabelAndAmount(printer, toPrint1, (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTip()), total.length(), charsPerLine, doubleWidth));
                        } else if (order.getType() != CustomerOrder.TYPE_REFUND){
                            printer.writeLine(out);
                            printer.writeLine(out);
                            printer.writeLine(out, formatLabelAndAmount(printer, toPrint1, (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.lpad("", '_', getColumnWidth(total, doubleWidth)), total.length(), charsPerLine, doubleWidth));
                        }
                    }

                    // Payment types that allow cash back print tendered, applied and change when
                    // change was given.
                    if (store.allowCashBack(payment.getType()) && payment.getChange() != 0) {
                        printer.writeLine(out);
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TENDERED"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTotal() + payment.getChange()), total.length(), charsPerLine, doubleWidth));
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("APPLIED"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTotal()), total.length(), charsPerLine, doubleWidth));
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("CHANGE_DUE"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getChange()), total.length(), charsPerLine, doubleWidth));
                    } else if (!hideTipLine && !payment.isTipAdjusted(store) && order.getType() != CustomerOrder.TYPE_REFUND) {
                        printer.writeLine(out);
                        printer.writeLine(out);
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TOTAL"), Formatter.lpad("", '_', getColumnWidth(total, doubleWidth)), total.length(), charsPerLine, doubleWidth));
                    } else {
                        if (printTotalLine) {
                            printer.writeLine(out, formatLabelAndAmount(printer, "", Formatter.lpad("", '_', getColumnWidth(total, doubleWidth)), total.length(), charsPerLine, doubleWidth));
                        }
                        printer.writeLine(out, formatLabelAndAmount(printer, resource.getString("TOTAL"), (order.getType() == CustomerOrder.TYPE_REFUND ? "-" :  "") + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getTotal()), total.length(), charsPerLine, doubleWidth));
                    }
                }
                // Back to normal print mode and single width for the signature and footer
                // sections.
                printer.escape(out, '!', 0);
                doubleWidth = false;

                // The signature block applies to merchant copies, or customer copies when
                // configured, and only for payment types that need a signature.
                if ((merchantCopy || printCustomerCopySignatureLine) && requiresSignature(store, payment.getType())) {
                    // A captured signature image is printed centred when present; otherwise a
                    // blank signature line is drawn.
                    if (payment.getCaptured() != null && payment.getCaptured().length > 0) {
                        printer.escape(out, 'a', 1);
                        printer.printImage(out, payment.getCaptured(), payment.getMimeType());
                        printer.escape(out, 'a', 0);
                    } else {
                        printer.writeLine(out);
                        printer.writeLine(out);
                        printer.writeLine(out, Formatter.rpad(resource.getString("SIGNATURE") + ": ", '_', charsPerLine));
                    }
                    // The cardholder name is indented under the signature, except for gift cards.
                    if (payment.getName() != null && payment.getName().length() > 0 && !isGiftCard) {
                        printer.writeLine(out);
                        printer.writeLine(out, "            " + (payment.getName() == null ? "" : payment.getName()));
                    }
                    printer.writeLine(out);
                    // A known balance is printed, except for bill payments when
                    // PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE is set. The same rule applies in
                    // the branch without a signature.
                    if (payment.getBalance() != null && (payment.getType() != Payment.PAYMENT_BILL || !Configuration.getBooleanParam(store, "PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE"))) {
                        printer.writeLine(out, resource.getString("BALANCE") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getBalance().longValue()));
                        printer.writeLine(out);
                    }
                    // Disclaimers exist only for credit-type payments and are printed centred,
                    // never for gift cards.
                    Vector disclaimerLines = getDisclaimerLines(store, payment.getType());
                    if (disclaimerLines != null && !disclaimerLines.isEmpty() && !isGiftCard) {
                        printer.writeLine(out);
                        printer.escape(out, 'a', 1);
                        for(int i = 0, size = disclaimerLines.size(); i < size; i++) {
                            printer.writeLine(out, (String)disclaimerLines.elementAt(i));
                        }
                    }
                } else {
                    if (payment.getBalance() != null && (payment.getType() != Payment.PAYMENT_BILL || !Configuration.getBooleanParam(store, "PRINT_ORDER_HIDE_CUSTOMER_ACCOUNT_BALANCE"))) {
                        printer.writeLine(out);
                        printer.writeLine(out, resource.getString("BALANCE") + ": " + Formatter.formatAmount(Selnoto.isDemoMode() ? 0:payment.getBalance().longValue()));
                    }
                }

                // Loyalty details go only on the customer copy.
                if (!merchantCopy && order.getCustomer() != null && Configuration.getBooleanParam(store, "MODULE_LOYALTY")) {
                    printer.writeLine(out);
                    printCustomerLoyalty(printer, out, store, order, (Customer)order.getCustomer(), charsPerLine);
                    printer.writeLine(out);
                }

                printer.escape(out, '!', 0);
                doubleWidth = false;

                // The copy label is centred after two blank lines.
                printer.escape(out, 'a', 1);
                printer.writeLine(out);
                printer.writeLine(out);

                if (merchantCopy) {
                    printer.writeLine(out, resource.getString("RECEIPT_MERCHANT_COPY"));
                } else {
                    printer.writeLine(out, resource.getString("RECEIPT_CUSTOMER_COPY"));
                }

                // The tip guide is printed while the tip is still open, based on this payment's
                // amounts.
                if (!hideTipLine && !payment.isTipAdjusted(store) && order.getType() != CustomerOrder.TYPE_REFUND) {
                    printTipGuide(printer, out, store, order, payment, charsPerLine);
                }

                // The footer always prints on cash slips and on other slips only when
                // PRINT_RECEIPT_FOOTER_ON_PAYMENT is set.
                if (payment.getType() == Payment.PAYMENT_CASH || Configuration.getBooleanParam(store, "PRINT_RECEIPT_FOOTER_ON_PAYMENT")) {
                    printer.writeLine(out);
                    printCustomFooter(printer, out, store);
                }

                // For gift payments handled by the MYSINGLELINK host, the host's response message
                // is printed at the end.
                if (payment.getType() == Payment.PAYMENT_GIFT) {
                    String host = store.getParam("PAYMENT_GIFT_HOST");
                    if (payment.getResponseMsg() != null && payment.getResponseMsg().length() > 0 && host != null && host.equals("MYSINGLELINK")) {
                        printer.writeLine(out);
                        printer.writeLine(out, payment.getResponseMsg());
                    }
                }

                printer.writeLine(out);
                printer.escape(out, 'd', trailingBlankLines);
            } catch (IOException e) {
                Log.e(e);
            } finally {
                try {
                    printer.paperFeed(out);
                    out.flush();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }
        finally {
            if (orderCredit != null) {
                orderCredit.release();
            }
        }
    }
    
    /**
     * Prints an item label on a separately configured printer. It opens its own connection from
     * that printer's type and URL and always writes with EpsonT88 commands. The label shows order
     * name and type, item name and charge, unit price and the current date. Paper is advanced to
     * the next start position and the connection closed in nested finally blocks. Any exception,
     * including a connection failure, is logged and not thrown.
     */
    public static void printLabel(Store store, com.selnoto.touchscreen.Printer printer, MainSelection selection) {
        String locale = store.getReceiptLocale();

        try {
            // conn and out start as null, so the finally blocks can tell whether the connection
            // was opened.
            PrinterConnection conn = null;
            OutputStream out = null;
            EpsonT88 epsonT88 = new EpsonT88();
            SimpleDateFormat dateFormatter;
            
            try {
                dateFormatter = new SimpleDateFormat(Configuration.getDateFormat());
            } catch (Exception e) {
                dateFormatter = new SimpleDateFormat();
            }
            
            try {
                conn = new PrinterConnection();
                conn.connect(printer.getConnType(), printer.getConnURL());
                out = conn.getOutputStream();

                epsonT88.escape(out, '@');
                epsonT88.escape(out, '@');
                epsonT88.escape(out, 'a', 0);

                CustomerOrder order = (CustomerOrder)selection.getOrder();
                String line;

                // The order-type label is right-aligned by padding the order name to the label's
                // remaining width.
                line = " " + CustomerOrder.getLabel(order.getType(), locale);
                line = Formatter.rpad(order.getName(), ' ', printer.getCharsPerLine() - line.length()) + line;
                epsonT88.escape(out, 'M', 0);
                epsonT88.escape(out, '!', 128);
                epsonT88.writeLine(out, line);

                epsonT88.escape(out, '!', 0);
                epsonT88.writeLine(out);
                // The item charge is right-aligned after the name, and the unit price follows on
                // the next line after "@".
                line = " " + selection.getNameIncludingMultiplierAndPrefix();
                line += Formatter.lpad(Formatter.formatAmount(selection.getCharge()), ' ', printer.getCharsPerLine() - line.length());
                epsonT88.writeLine(out, line);
                epsonT88.writeLine(out, " @" + Formatter.formatAmount(selection.getPrice()));

                epsonT88.writeLine(out);
                epsonT88.writeLine(out, Formatter.rpad(" " + dateFormatter.format(new Date()), ' ', printer.getCharsPerLine()));
            } finally {
                try {
                    epsonT88.paperFeedToNextStartingPosition(out);
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
        } catch (Exception e) {
            // Catches every exception from connecting, writing or closing, so a failing label
            // never reaches the caller.
            Log.e(e);
        }
    }
    
    /**
     * Prints a petty-cash or interim-deposit slip: the header without logo, a centred title, the
     * user, the cash drawer, the amount, an optional type and the note. IOExceptions are logged,
     * and paper is always fed and flushed.
     */
    public static void printPettyCash(Printer printer, OutputStream out, Store store, CashInOutPettyCash pc, int charsPerLine, int trailingBlankLines) {
        ResourceBundle resource = Selnoto.getResourceBundle();

        try {
            printHeader(printer, out, store, true, false, charsPerLine);
            printer.escape(out, 'E', 0);
            printer.escape(out, 'a', 1);
            printer.writeLine(out, "***** " + (pc.isInterimDeposit() ? resource.getString("INTERIM_DEPOSIT") : resource.getString("PETTY_CASH")) + " *****");
            printer.writeLine(out);
            printer.escape(out, 'a', 0);
            printer.writeLine(out);
            if (pc.getUser() != null) {
                printer.writeLine(out, resource.getString("SERVER") + ": " + pc.getUser().getName());
            }
            if (pc.getCashDrawer() != null) {
                printer.writeLine(out, resource.getString("CASH_DRAWER") + ": " + pc.getCashDrawer().getName());
            }
            printer.writeLine(out, resource.getString("AMOUNT") + ": " + Formatter.formatAmount(pc.getAmount()));
            if (pc.getType() != null && pc.getType().length() != 0) {
                printer.writeLine(out, resource.getString("TYPE") + ": " + pc.getType());
            }
            // The note shares the label's line when both fit within charsPerLine. For example, a
            // 6-character "NOTE: " and a 30-character note fit on 42; a longer note goes on the
            // next line.
            String tmp = resource.getString("NOTE") + ": ";
            if (tmp.length() + pc.getNote().length() <= charsPerLine) {
                printer.writeLine(out, tmp + pc.getNote());
            } else {
                printer.writeLine(out, tmp);
                printer.writeLine(out, pc.getNote());
            }
            printer.writeLine(out);
            printer.escape(out, 'd', trailingBlankLines);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Same as the next overload with the header printed.
     */
    public static void print(Printer printer, OutputStream out, Store store, ArrayList<String> lines, int charsPerLine, int trailingBlankLines) throws IOException {
        print(printer, out, store, lines, charsPerLine, trailingBlankLines, true);
    }

    /**
     * Prints a list of text lines, with the store header optional, then feeds trailingBlankLines.
     * Unlike the receipt printers, write failures propagate to the caller, but the finally still
     * feeds paper and flushes.
     */
    public static void print(Printer printer, OutputStream out, Store store, ArrayList<String> lines, int charsPerLine, int trailingBlankLines, boolean printHeader) throws IOException {
        try {
            if (printHeader) {
                printHeader(printer, out, store, true, false, charsPerLine);
            }
            print(printer, out, lines, charsPerLine);
            printer.escape(out, 'd', trailingBlankLines);;
        } finally {
            try {
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Writes each line as given. Lines longer than charsPerLine switch to font 1 and shorter ones
     * back to font 0. The command is sent only when the state changes, so a run of long lines
     * costs one switch. If the last line is long, font 1 stays active.
     */
    public static void print(Printer printer, OutputStream out, ArrayList<String> lines, int charsPerLine) throws IOException {
        boolean smallFont = false;
        for (String line : lines) {
            if (line.length() > charsPerLine) {
                if (!smallFont) {
                    smallFont = true;
                    printer.escape(out, 'M', 1);
                }
            } else if (smallFont) {
                smallFont = false;
                printer.escape(out, 'M', 0);
            }
            printer.writeLine(out, line);
        }
    }
    
    /**
     * Prints suggested tip amounts for up to three configured percentages. Without a payment, the
     * base is the order subtotal, plus comp and discount totals unless the tip-before-comp flag is
     * set, plus tax when tips follow tax. With a payment, the base is its subtotal, minus its comp
     * and discount amount when that flag is set, minus its tax unless tips follow tax. Nothing
     * prints unless PRINT_TIP_GUIDE is set, no gratuity is suggested and the base is positive.
     */
    protected static void printTipGuide(Printer printer, OutputStream out, Store store, CustomerOrder order, Payment payment, int charsPerLine) throws IOException {
        String locale = store.getReceiptLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        boolean printTipGuide = Configuration.getBooleanParam(store, "PRINT_TIP_GUIDE");
        long amount = payment == null ? order.getSubTotal() + (order.isTipAndGratuityBeforeCompAndDisc() ? 0 : order.getCompTotal() + order.getDiscountTotal()) + (order.isTipAndGratuityAfterTax() ? order.getTax() : 0) : payment.getSubTotal() - (order.isTipAndGratuityBeforeCompAndDisc() ? payment.getCompAndDiscountAmount() : 0) - (order.isTipAndGratuityAfterTax() ? 0 : payment.getTax());

        if (printTipGuide && order.getGratuitySuggested() == 0 && amount > 0) {
            String strPercent1 = store.getParam("PAYMENT_TIP_PERCENTAGE_1");
            String strPercent2 = store.getParam("PAYMENT_TIP_PERCENTAGE_2");
            String strPercent3 = store.getParam("PAYMENT_TIP_PERCENTAGE_3");
            String title = store.getParam("PRINT_TIP_GUIDE_TITLE") == null || store.getParam("PRINT_TIP_GUIDE_TITLE").length() == 0 ? resource.getString("TIP_GUIDE") : store.getParam("PRINT_TIP_GUIDE_TITLE");
            // PRINT_TIP_GUIDE_MODE is used directly as the print mode value. A non-numeric value,
            // like a non-numeric percentage below, throws NumberFormatException out of this
            // method.
            int mode = store.getParam("PRINT_TIP_GUIDE_MODE") == null ? 0 : Integer.parseInt(store.getParam("PRINT_TIP_GUIDE_MODE"));
            boolean bold = Configuration.getBooleanParam(store, "PRINT_TIP_GUIDE_BOLD");

            // Missing or blank percentages become 0 and are skipped.
            long percentage1 = (strPercent1 == null || strPercent1.length() == 0 ? 0 : Long.parseLong(strPercent1));
            long percentage2 = (strPercent2 == null || strPercent2.length() == 0 ? 0 : Long.parseLong(strPercent2));
            long percentage3 = (strPercent3 == null || strPercent3.length() == 0 ? 0 : Long.parseLong(strPercent3));

            printer.writeLine(out);
            // The mode covers the title and the amounts and is reset to 0 at the end, together
            // with bold.
            printer.escape(out, '!', mode);
            if (bold) {
                printer.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
            }
            printer.escape(out, 'a', 1);
            printer.writeLine(out, title);
            printer.writeLine(out);
            printer.escape(out, 'a', 0);
            String line = "";
            if (percentage1 > 0) {
                line += percentage1 + "%: ";
                // Each tip is rounded to the nearest unit: base 4250 at 18% gives 4250 * 18 / 100
                // = 765.
                String tipAmount = Formatter.formatAmount(Selnoto.isDemoMode() ? 0:Math.round(amount * percentage1 / 100D));
                line += tipAmount + "   ";
                // With bit 32 set in the mode, each percentage goes on its own line; otherwise all
                // are joined on one line printed after the last.
                if ((mode & 32) != 0) {
                    printer.writeLine(out, line);
                    line = "";
                }
            }
            if (percentage2 > 0) {
                line += percentage2 + "%: ";
                String tipAmount = Formatter.formatAmount(Selnoto.isDemoMode() ? 0:Math.round(amount * percentage2 / 100D));
                line += tipAmount + "   ";
                if ((mode & 32) != 0) {
                    printer.writeLine(out, line);
                    line = "";
                }
            }
            if (percentage3 > 0) {
                line += percentage3 + "%: ";
                String tipAmount = Formatter.formatAmount(Selnoto.isDemoMode() ? 0:Math.round(amount * percentage3 / 100D));
                line += tipAmount + "   ";
                if ((mode & 32) != 0) {
                    printer.writeLine(out, line);
                    line = "";
                }
            }
            if ((mode & 32) == 0) {
                printer.writeLine(out, line);
            }
            printer.writeLine(out);
            printer.escape(out, '!', 0);
            if (bold) {
                printer.escape(out, 'E', 0);
            }
        }
    }
    
    /**
     * Prints how the remaining balance divides among each requested number of payers, in ascending
     * order from the TreeSet. It is skipped for a null or empty set and when nothing is due. The
     * mode only affects the title; the split lines print in normal mode.
     */
    protected static void printSplitGuide(Printer printer, OutputStream out, Store store, CustomerOrder order, TreeSet<Integer> splitGuide, int charsPerLine) throws IOException {
        if (splitGuide != null && !splitGuide.isEmpty()) {
            String locale = store.getReceiptLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            long amountDue = order.getBalanceDue();
        
            if (amountDue > 0) {
                String title = store.getParam("PRINT_SPLIT_GUIDE_TITLE") == null || store.getParam("PRINT_SPLIT_GUIDE_TITLE").length() == 0 ? resource.getString("SPLIT_GUIDE") : store.getParam("PRINT_SPLIT_GUIDE_TITLE");
                int mode = store.getParam("PRINT_SPLIT_GUIDE_MODE") == null ? 0 : Integer.parseInt(store.getParam("PRINT_SPLIT_GUIDE_MODE"));
                boolean bold = Configuration.getBooleanParam(store, "PRINT_SPLIT_GUIDE_BOLD");

                printer.writeLine(out);
                printer.escape(out, '!', mode);
                if (bold) {
                    printer.escape(out, 'E', Configuration.isReceiptPrinterBoldDoubleWidthSupportOnly() ? 0 : 1);
                }
                printer.escape(out, 'a', 1);
                printer.writeLine(out, title);
                printer.writeLine(out);
                printer.escape(out, 'a', 0);
                printer.escape(out, '!', 0);

                for (Integer split : splitGuide) {
                    printer.writeLine(out, getSplits(resource, amountDue, split));
                }

                printer.writeLine(out);
                printer.escape(out, '!', 0);
                if (bold) {
                    printer.escape(out, 'E', 0);
                }
            }
        }
    }

    /**
     * Splits amount into split parts that differ by at most 1, larger parts last, and groups equal
     * parts. For 1000 in 3: 1000/3 = 333 leaves 667, 667/2 = 333 leaves 334, 334/1 = 334. The
     * result is "3 PAYMENTS: 2 x 333, 1 x 334", with the amounts formatted. A split of 0 or less
     * adds no parts and returns only the prefix.
     */
    public static String getSplits(ResourceBundle resource, long amount, int split) {
        StringBuilder sb = new StringBuilder();
        TreeMap<Long, Integer> splits = new TreeMap<Long, Integer>();
        // Dividing what remains by the number of parts still to come is what pushes the remainder
        // into the later parts.
        for (int s = split; s > 0; s--) {
            long splitAmount = amount / s;
            Integer count = splits.get(splitAmount);
            splits.put(splitAmount, count == null ? 1 : count + 1);
            amount -= splitAmount;
        }
        sb.append(split).append(" ").append(resource.getString("PAYMENTS")).append(": ");
        // The TreeMap iterates in ascending amount order, with a comma between groups.
        for (Map.Entry<Long, Integer> entry : splits.entrySet()) {
            sb.append(entry.getValue()).append(" x ").append(Formatter.formatAmount(entry.getKey()));
            if (splits.lastKey() != entry.getKey()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Prints a clock-in slip: the header without date or logo, a title, the user name, an optional
     * job title line and the clock-in time. Labels are padded to one width so the values line up.
     * Errors are logged, and paper is always fed and flushed.
     */
    public static void printClockIn(Printer printer, OutputStream out, Store store, Attendance attendance, Date start, int trailingBlankLines, int charsPerLine) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        String jobTitle = resource.getString("JOB_TITLE") + ": ";
        String clockIn = resource.getString("CLOCK_IN") + ": ";
        // Start with the wider of the two labels so both values begin in the same column.
        int stringLength = Math.max(jobTitle.length(), clockIn.length());
        SimpleDateFormat formatter;

        try {
          formatter = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception e) {
          formatter = new SimpleDateFormat();
        }

        try {
            printHeader(printer, out, store, false, false, charsPerLine);
            printer.writeLine(out, resource.getString("CLOCK_IN"));
            printer.writeLine(out, attendance.getUser().getName());

            if (attendance.getRole() != null) {
                stringLength = Math.max(stringLength, jobTitle.length());
                jobTitle = Formatter.rpad(jobTitle, ' ', stringLength);
                jobTitle += attendance.getRole().getName();
            }

            clockIn = Formatter.rpad(clockIn, ' ', stringLength);
            clockIn += formatter.format(start);

            // With a role, both lines are padded to the longer full line; without one, only the
            // clock-in line is padded.
            if (attendance.getRole() != null) {
                stringLength = Math.max(jobTitle.length(), clockIn.length());
                jobTitle = Formatter.rpad(jobTitle, ' ', stringLength);
                printer.writeLine(out, jobTitle);
            } else {
                stringLength = Math.max(stringLength, clockIn.length());
            }

            clockIn = Formatter.rpad(clockIn, ' ', stringLength);
            printer.writeLine(out, clockIn);
            printer.writeLine(out);

            printer.escape(out, 'd', trailingBlankLines);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints a clock-out slip with in and out times, shift hours split into regular, overtime and
     * extra overtime, optional net sales with warnings, tips, and pay-period totals. Hours are
     * whole numbers in hundredths of an hour. Errors are logged, and paper is always fed and
     * flushed.
     */
    public static void printClockOut(Printer printer, OutputStream out, Store store, Attendance attendance, long netSales, int trailingBlankLines, int charsPerLine) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean ignoreBreaks = Configuration.getBooleanParam(store, "CLOCK_IN_OUT_IGNORE_BREAKS");
        String jobTitle = resource.getString("JOB_TITLE") + ": ";
        String clockIn = resource.getString("CLOCK_IN") + ": ";
        String clockOut = resource.getString("CLOCK_OUT") + ": ";
        int stringLength = Math.max(clockIn.length(), clockOut.length());
        int breaksTotal = attendance.getBreaksTotal();
        // Milliseconds divided by 36000 give hundredths of an hour: a 9:00 to 17:30 shift is
        // 30,600,000 ms, or 850. Breaks are subtracted unless CLOCK_IN_OUT_IGNORE_BREAKS is set.
        int currentHours = (int)Math.round((attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime()) / 36000D) - (ignoreBreaks ? 0 : breaksTotal);
        // The Attendance methods split the current shift into regular and overtime portions,
        // taking into account the running totals before this shift.
        int hours = attendance.getHours(attendance.getRunningTotalHours(), attendance.getRunningTotalHours2(), currentHours);
        int overtimeHours = attendance.getOvertimeHours(attendance.getRunningTotalHours(), attendance.getRunningTotalHours2(), currentHours);
        // Extra overtime is whatever is left after the regular and overtime portions.
        int extraOvertimeHours = currentHours - hours - overtimeHours;
        // Pay-period regular hours add the running total, capped at the regular-hour limit. For
        // example, running 3500 with limit 4000 and this shift's regular 850 gives 4350.
        int totalHours = hours + (attendance.getRunningTotalHours() <= attendance.getRegularHours() ? attendance.getRunningTotalHours() : attendance.getRegularHours());
        // Running hours above the regular limit are added to the pay-period overtime.
        int totalOvertimeHours = overtimeHours + (attendance.getRunningTotalHours() > attendance.getRegularHours() ? attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);
        // Running hours above the second limit are counted as extra overtime, unless that limit is
        // -1.
        int totalExtraOvertimeHours = extraOvertimeHours + (attendance.getRegularHours2() != -1 && attendance.getRunningTotalHours2() > attendance.getRegularHours2()? attendance.getRunningTotalHours2() - attendance.getRegularHours2() : 0);
        // An unset HOUR_FORMAT becomes an empty pattern for DateUtils.formatHours.
        String hourFormat = store.getParam("HOUR_FORMAT") == null ? "" : store.getParam("HOUR_FORMAT");
        SimpleDateFormat formatter;
        
        try {
          formatter = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception e) {
          formatter = new SimpleDateFormat();
        }

        try {
            printHeader(printer, out, store, false, false, charsPerLine);
            printer.writeLine(out, resource.getString("CLOCK_OUT"));
            printer.writeLine(out, attendance.getUser().getName());

            // Labels are padded to a shared width, as on the clock-in slip, with the clock-out
            // line added.
            if (attendance.getRole() != null) {
                stringLength = Math.max(stringLength, jobTitle.length());
                jobTitle = Formatter.rpad(jobTitle, ' ', stringLength);
                jobTitle += attendance.getRole().getName();
            }

            clockIn = Formatter.rpad(clockIn, ' ', stringLength);
            clockIn += formatter.format(attendance.getFinalStart());

            clockOut = Formatter.rpad(clockOut, ' ', stringLength);
            clockOut += formatter.format(attendance.getFinalEnd());

            if (attendance.getRole() != null) {
                stringLength = Math.max(jobTitle.length(), Math.max(clockIn.length(), clockOut.length()));
                jobTitle = Formatter.rpad(jobTitle, ' ', stringLength);
                printer.writeLine(out, jobTitle);
            } else {
                stringLength = Math.max(clockIn.length(), clockOut.length());
            }

            clockIn = Formatter.rpad(clockIn, ' ', stringLength);
            clockOut = Formatter.rpad(clockOut, ' ', stringLength);
            printer.writeLine(out, clockIn);
            printer.writeLine(out, clockOut);
            printer.writeLine(out);

            printer.writeLine(out, Formatter.rpad(resource.getString("HOURS") + ": ", ' ', 30) + Formatter.lpad(DateUtils.formatHours(hourFormat, hours), ' ', 8));
            // Overtime prints whenever it is non-zero. It shows "N/A" when regular hours are -1;
            // extra overtime is left out in that case.
            if (overtimeHours != 0 ) {
                printer.writeLine(out, Formatter.rpad(resource.getString("OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, overtimeHours), ' ', 8));
            }
            if (extraOvertimeHours != 0 && attendance.getRegularHours() != -1) {
                printer.writeLine(out, Formatter.rpad(resource.getString("EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad(DateUtils.formatHours(hourFormat, extraOvertimeHours), ' ', 8));
            }

            // Net sales are printed when the store setting is "true". A warning follows when the
            // store is closed, or when the user clocked in before the store's current opening
            // time.
            if (Boolean.parseBoolean(store.getParam("NET_SALES_ON_CLOCK_OUT_RECEIPT"))) {
                printer.writeLine(out, Formatter.rpad("NET SALES: ", ' ',  20) + Formatter.formatAmount(netSales));
                if (!store.isOpen()) {
                    printer.writeLine(out);
                    printer.writeLine(out, "****************************************");
                    printer.writeLine(out, "* NET SALES OF PREVIOUS OPEN/CLOSE ARE *");
                    printer.writeLine(out, "************* NOT INCLUDE **************");
                    printer.writeLine(out, "****************************************");
                    printer.writeLine(out);
                } else if (attendance.getFinalStart().getTime() < store.getOpenedOn().getTime()) {
                    printer.writeLine(out);
                    printer.writeLine(out, "****************************************");
                    printer.writeLine(out, "* NET SALES MAY NOT INCLUDE ALL ORDERS *");
                    printer.writeLine(out, "**** USER CLOCKED IN BEFORE CURRENT ****");
                    printer.writeLine(out, "************* STORE OPEN ***************");
                    printer.writeLine(out, "****************************************");
                    printer.writeLine(out);
                }
            }

            // Cash tips, non-cash tips and tip-out are shown unless
            // CLOCK_OUT_RECEIPT_HIDE_TIP_INFO is set.
            if (!Configuration.getBooleanParam(store, "CLOCK_OUT_RECEIPT_HIDE_TIP_INFO")) {
                printer.writeLine(out);
                printer.writeLine(out, Formatter.rpad(resource.getString("CASH_TIPS") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(attendance.getCashTips()), ' ', 8));
                printer.writeLine(out, Formatter.rpad(resource.getString("NON_CASH_TIPS") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(attendance.getNonCashTips()), ' ', 8));
                printer.writeLine(out, Formatter.rpad(resource.getString("TIP_OUT") + ": ", ' ', 30) + Formatter.lpad(Formatter.formatAmount(attendance.getTipOut()), ' ', 8));
            }

            // Pay-period totals appear only when a pay-period start is known. Overtime and
            // extra-overtime totals appear only when positive.
            if (attendance.getPayPeriodStart() != null) {
                printer.writeLine(out);
                printer.writeLine(out, resource.getString("SINCE") + " " + formatter.format(attendance.getPayPeriodStart()));
                printer.writeLine(out);
                printer.writeLine(out, Formatter.rpad(resource.getString("TOTAL_HOURS") + ": ", ' ', 30) + Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, totalHours), ' ', 8));
                if (totalOvertimeHours > 0) {
                    printer.writeLine(out, Formatter.rpad(resource.getString("TOTAL_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, totalOvertimeHours), ' ', 8));
                }
                if (totalExtraOvertimeHours > 0) {
                    printer.writeLine(out, Formatter.rpad(resource.getString("TOTAL_EXTRA_OVERTIME_HOURS") + ": ", ' ', 30) + Formatter.lpad(attendance.getRegularHours() == -1 ? "N/A" : DateUtils.formatHours(hourFormat, totalExtraOvertimeHours), ' ', 8));
                }
            }

            printer.writeLine(out);

            printer.escape(out, 'd', trailingBlankLines);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Prints a break slip: the header, a title, the user, the break start and, once ended, the
     * break end and duration in minutes. Errors are logged, and paper is always fed and flushed.
     */
    public static void printBreak(Printer printer, OutputStream out, Store store, User user, Attendance attendance, com.selnoto.Attendance.Break b, int trailingBlankLines, int charsPerLine) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        String breakStart = resource.getString("BREAK_START") + ": ";
        String breakEnd = resource.getString("BREAK_END") + ": ";
        // Rounded to whole minutes, e.g. 930,000 ms gives 15.5, which rounds to 16. A break that
        // has not ended counts as 0.
        long minutes = b.getEnd() == null ? 0 : Math.round((b.getEnd().getTime() - b.getStart().getTime()) / 60000D);
        SimpleDateFormat formatter;

        try {
          formatter = new SimpleDateFormat(Configuration.getDateFormat());
        } catch (Exception e) {
          formatter = new SimpleDateFormat();
        }

        try {
            printHeader(printer, out, store, false, false, charsPerLine);
            printer.writeLine(out, resource.getString("BREAK"));
            printer.writeLine(out, user.getName());

            // The shorter label is padded to the longer one so both times start in the same
            // column.
            if (breakStart.length() > breakEnd.length()) {
                breakEnd = Formatter.rpad(breakEnd, ' ', breakStart.length());
            } else if (breakEnd.length() > breakStart.length()) {
                breakStart = Formatter.rpad(breakStart, ' ', breakEnd.length());
            }

            printer.writeLine(out, breakStart + formatter.format(b.getStart()));
            if (b.getEnd() != null) {
                printer.writeLine(out, breakEnd + formatter.format(b.getEnd()));
                printer.writeLine(out);
                printer.writeLine(out, Formatter.rpad(resource.getString("MINUTES") + ": ", ' ', 20) + minutes);
            }

            printer.escape(out, 'd', trailingBlankLines);
        } catch (IOException e) {
            Log.e(e);
        } finally {
            try {
                printer.paperFeed(out);
                out.flush();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Returns true for every payment type except cash, check and coupon. Gift payments are also
     * excluded unless a gift terminal id is configured.
     */
    private static boolean requiresSignature(Store store, int paymentType) {
        boolean value = false;
        if (paymentType != Payment.PAYMENT_CASH && (paymentType != Payment.PAYMENT_GIFT || (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0))) {
            if (paymentType != Payment.PAYMENT_CHECK && paymentType != Payment.PAYMENT_COUPON) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Returns the three disclaimer lines for credit, external credit and online credit payments,
     * and an empty vector, never null, for any other type.
     */
    private static Vector getDisclaimerLines(Store store, int paymentType) {
        Vector disclaimers = new Vector();
        String locale = store.getReceiptLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);

        if (paymentType == Payment.PAYMENT_CREDIT || paymentType == Payment.PAYMENT_EXT_CREDIT || paymentType == Payment.PAYMENT_ONLINE_CREDIT) {
            disclaimers.addElement(resource.getString("RECEIPT_DISCLAIMER_1"));
            disclaimers.addElement(resource.getString("RECEIPT_DISCLAIMER_2"));
            disclaimers.addElement(resource.getString("RECEIPT_DISCLAIMER_3"));
        }

        return disclaimers;
    }

    /**
     * Returns a clone in which selections that print the same are merged into one, with their
     * quantities added. The clone has all rules removed, and selections that had a charge rule
     * applied get their pricing cleared. The caller must release the clone. The passed order is
     * only read.
     */
    private static CustomerOrder aggregateItems(CustomerOrder order, boolean pricedItemsOnly, boolean mainItemsOnly, boolean printCompTotalOnly) {
        CustomerOrder clone = Manager.getOrderManager().cloneOrder(order);
        Vector selections = new Vector();
        // Rules are removed so that rule-driven pricing does not keep lines apart; the original
        // order still holds the rules used for annotations.
        clone.removeAllRules();

        for (MainSelection s : order.getActiveSelections()) {
            selections.addElement(s);
        }

        for (int i = 0; i < selections.size(); i++) {
            MainSelection sel = (MainSelection)selections.elementAt(i);
            MainSelection selClone = (MainSelection)clone.getSelection(sel.getRemoteId());
            // Only the surviving selection's clone is cleared; merged duplicates are removed from
            // the clone anyway.
            if (sel.isSelectionChargeRuleApplied()) {
                selClone.clearPricing();
            }
            if (i + 1 < selections.size()) {
                // The scan runs backwards from the end toward i+1, so removing element j does not
                // shift entries that have not been checked yet.
                for (int j = selections.size() - 1; j > i; j--) {
                    MainSelection s = (MainSelection)selections.elementAt(j);
                    // A match is added into the surviving clone's quantity and deleted from both
                    // the working list and the clone.
                    if (printsEquivalent(sel, s, pricedItemsOnly, mainItemsOnly, printCompTotalOnly)) {
                        MainSelection sClone = (MainSelection)clone.getSelection(s.getRemoteId());
                        selClone.setQuantity(selClone.getQuantity() + sClone.getQuantity());
                        selections.removeElementAt(j);
                        clone.remove(sClone);
                    }
                }
            }
        }
        return clone;
    }

    /**
     * Decides whether two selections would print identically and may be merged. A full equivalence
     * test is tried first. Otherwise, and only when printing priced items only, selections match
     * by seat, name, unit charge, priced preparations and ingredient changes, and comp amount.
     * Sides and combo components are compared recursively, matched by recipe. Both must agree on
     * whether a selection charge rule was applied.
     */
    private static boolean printsEquivalent(Selection selection1, Selection selection2, boolean pricedItemsOnly, boolean mainItemsOnly, boolean printCompTotalOnly) {
        boolean printsEquivalent = true;

        if (selection1.isEquivalent(selection2, !printCompTotalOnly, false, true, false, false, true, true, true, false)) {
            return selection1.isSelectionChargeRuleApplied() == selection2.isSelectionChargeRuleApplied();
        }

        // Gift cards, deposits, delivery charges, overages and rounding selections are never
        // merged on this path, and neither is anything when not printing priced items only. The
        // unit charge uses integer division, so 1000/3 and 666/2 both give 333 and count as equal.
        if (selection1 instanceof GiftCardSelection || selection1 instanceof DepositSelection || selection1 instanceof DeliveryChargeSelection || selection1 instanceof OverageSelection || selection1 instanceof RoundingSelection || !pricedItemsOnly || selection1.getSeat() != selection2.getSeat() || !selection1.getName().equals(selection2.getName()) || selection1.getCharge() / selection1.getQuantity() != selection2.getCharge() / selection2.getQuantity()) {
            printsEquivalent = false;
        } else {
            // Only charges that are positive on selection1 are compared with selection2.
            if (!mainItemsOnly) {
                for (Preparation prep : selection1.getPreparations()) {
                    long charge = selection1.getCharge(prep);
                    if (charge > 0 && charge != selection2.getCharge(prep)) {
                        printsEquivalent = false;
                        break;
                    }
                }
                for (com.selnoto.Ingredient ingredient : selection1.getChangedIngredients()) {
                    long charge = selection1.getCharge(ingredient);
                    if (charge > 0 && charge != selection2.getCharge(ingredient)) {
                        printsEquivalent = false;
                        break;
                    }
                }
            }
            // Comp amounts must match unless only the comp total is printed.
            if (!printCompTotalOnly && selection1.getComplimentaryAmount() != selection2.getComplimentaryAmount()) {
                printsEquivalent = false;
            }
        }

        if (printsEquivalent) {
            // Both selections must have the same number of sides, and each side with a recipe must
            // find a matching side on the other.
            if (selection1 instanceof MainSelection && selection2 instanceof MainSelection) {
                if (((MainSelection)selection1).getSideCount() == ((MainSelection)selection2).getSideCount()) {
                    for (MainSelection.Side s1 : ((MainSelection)selection1).getActiveSides()) {
                        SideSelection sel1 = (SideSelection)s1.getSelection();
                        if (sel1.getRecipe() != null) {
                            MainSelection.Side s2 = ((MainSelection)selection2).getSide(sel1.getRecipe());
                            if (s2 != null) {
                                printsEquivalent = printsEquivalent && printsEquivalent(sel1, s2.getSelection(), pricedItemsOnly, mainItemsOnly, printCompTotalOnly);
                            } else {
                                printsEquivalent = false;
                            }
                        }
                    }
                } else {
                    printsEquivalent = false;
                }
            }

            // Each combo component with a recipe needs a matching, equivalent component in the
            // other combo.
            if (printsEquivalent && selection1 instanceof ComboSelection && selection2 instanceof ComboSelection) {
                ComboSelection comboSelection1 = (ComboSelection)selection1;
                for (MainSelection main1 : comboSelection1.getActiveSelections()) {
                    if (main1.getRecipe() != null) {
                        MainSelection main2 = ((ComboSelection)selection2).getMainSelection(main1.getRecipe());
                        if (main2 != null) {
                            if (!printsEquivalent(main1, main2, pricedItemsOnly, mainItemsOnly, printCompTotalOnly)) {
                                printsEquivalent = false;
                                break;
                            }
                        } else {
                            printsEquivalent = false;
                            break;
                        }
                    }
                }
            }
        }

        // The final check on charge-rule state, also applied after the relaxed comparison.
        if (printsEquivalent) {
            if (selection1.isSelectionChargeRuleApplied() != selection2.isSelectionChargeRuleApplied()) {
                printsEquivalent = false;
            }
        }

        return printsEquivalent;
    }
    
    /**
     * When TS_PRINTER_NATIVE_BAR_CODE is set, the printer's own CODE_128 command is used with only
     * the height. Otherwise a bitmap of the given width and height is generated by the native
     * Barcode component and printed as an image, or nothing is printed if that component is
     * unsupported.
     */
    private static void printCode128BarCode(Printer printer, OutputStream out, String barCode, int width, int height) throws IOException {
        if (Configuration.getBooleanParam("TS_PRINTER_NATIVE_BAR_CODE")) {
            printer.printCode128BarCode(out, barCode, height);
        } else {
            com.selnoto.one.util.Barcode barcode = NativeLookup.create(com.selnoto.one.util.Barcode.class);
            if (barcode.isSupported()) {
                byte[] bitmap = barcode.generate(barCode, "CODE_128", width, height);
                printer.printImage(out, bitmap, null);
            }
        }
    }
    
    /**
     * Returns false for PAX printers and for EpsonT88 printers that report either of the two
     * character-set flags, and true otherwise. printOrderTotals uses mode 16 for its large total
     * lines when this is true and 8 when it is false.
     */
    private static boolean supportsDoubleHeight(Printer printer) {
        return (!(printer instanceof EpsonT88) || (!((EpsonT88)printer).isCharSet936() && !((EpsonT88)printer).isCharSet950())) && !(printer instanceof PAXPrinterAdapter);
    }
}
