/*
 * Shows stock availability as a two-column grid: items that are not available ("86") on the left,
 * and available items with their counts on the right. Each column is its own scrollable white box
 * with scroll buttons, and a print button sits beside the available list. updateAvailability
 * rebuilds both lists from FormManager.getAvailability(). It runs at construction, on a
 * StoreChange event, after an edit that moves an item between the lists, and from the static
 * update(). initComponent registers for web-service events and records this container as the
 * static instance; deinitialize unregisters and may clear it. Outside MOBILE mode, a user granted
 * MODIFY_AVAILABILITY can tap a header to open EditAvailability, or tap an item that has a recipe
 * to edit its count.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class Availability86 extends Container implements EventMessageListener {
    /**
     * Set by initComponent and read by update(). It is cleared when this container is
     * deinitialized while not on the current form, or when update() finds it has no form.
     */
    private static Availability86 instance   = null;

    private final int margin                 = Utilities.getMargin();
    private final Font font                  = Utilities.font(Configuration.getMessageFontSize());
    /**
     * Both scrollables are emptied and refilled in place by updateAvailability, which lets their
     * scroll offsets be saved and restored across a rebuild.
     */
    private final SelnotoScrollable availableContent = new SelnotoScrollable();
    private final SelnotoScrollable notAvailableContent = new SelnotoScrollable();
    /**
     * Evaluated once, at construction. A null user or MOBILE mode turns off every edit listener for
     * this instance's lifetime.
     */
    private final boolean canEditAvailability = FormManager.getMode() != FormManager.MOBILE && Manager.getUser() != null && Manager.getUser().isGranted("MODIFY_AVAILABILITY");

    public Availability86() {
        super(new GridLayout(1, 2));

        Container availableContainer  = new Container(new BorderLayout());
        Container notAvailableContainer = new Container(new BorderLayout());
        Container availableEast        = new Container(new BorderLayout());

        SelnotoButton notAvailableScrollUp   = SelnotoButton.Builder.scrollButton(true).setMargin(0, margin / 2, margin, 0).build();
        SelnotoButton notAvailableScrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(margin / 2, 0, margin, 0).build();
        SelnotoButton availableScrollUp      = SelnotoButton.Builder.scrollButton(true).setMargin(0, margin / 2, margin, 0).build();
        SelnotoButton availableScrollDown    = SelnotoButton.Builder.scrollButton(false).setMargin(margin / 2, 0, margin, 0).build();
        // Built with the scroll-button builder but given a print icon; it calls print(), which
        // writes the current availability as a report as wide as the receipt printer.
        SelnotoButton print             = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin, 0).setIcon("print").addActionListener(ev -> print()).build();

        PlainButton availableLabel = new PlainButton(ResourceBundle.getInstance().getString("AVAILABLE").toUpperCase());
        PlainButton notAvailableLabel = new PlainButton("86");

        availableContent.setUIID("WhiteBox");
        availableContent.getAllStyles().setPadding(margin, margin, margin, margin);
        availableContent.setScrollUp(availableScrollUp);
        availableContent.setScrollDown(availableScrollDown);

        availableLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        availableLabel.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        availableLabel.getAllStyles().setAlignment(Component.LEFT);
        availableContainer.getAllStyles().setPadding(margin, margin, margin, margin);

        notAvailableContent.setUIID("WhiteBox");
        notAvailableContent.getAllStyles().setPadding(margin, margin, margin, margin);
        notAvailableContent.setScrollUp(notAvailableScrollUp);
        notAvailableContent.setScrollDown(notAvailableScrollDown);

        notAvailableLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        notAvailableLabel.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        notAvailableLabel.getAllStyles().setAlignment(Component.LEFT);
        notAvailableContainer.getAllStyles().setPadding(margin, margin, margin, margin);

        print.setName("AVAILABILITY_PRINT");

        availableEast.add(BorderLayout.CENTER, BoxLayout.encloseY(availableScrollUp, availableScrollDown));
        availableEast.add(BorderLayout.SOUTH, print);

        availableContainer.add(BorderLayout.NORTH, availableLabel);
        availableContainer.add(BorderLayout.CENTER, availableContent);
        availableContainer.add(BorderLayout.EAST, availableEast);

        notAvailableContainer.add(BorderLayout.NORTH, notAvailableLabel);
        notAvailableContainer.add(BorderLayout.CENTER, notAvailableContent);
        notAvailableContainer.add(BorderLayout.EAST, BoxLayout.encloseY(notAvailableScrollUp, notAvailableScrollDown));
        
        // The not-available container is added first, so GridLayout(1, 2) puts the 86 list in the
        // left cell and the available list in the right.
        addAll(notAvailableContainer, availableContainer);
        
        if (canEditAvailability) {
            availableLabel.addActionListener(ev -> EditAvailability.show());
            notAvailableLabel.addActionListener(ev -> EditAvailability.show());
        }

        // updateAvailability only reads FormManager.getAvailability(), so the data is fetched into
        // FormManager before the first fill.
        FormManager.refreshAvailability();
        updateAvailability();
    }

    private void updateAvailability() {
        Availability availability = FormManager.getAvailability();
        // One table row per available item, each holding a count cell and a name cell.
        TableLayout layout = new TableLayout(availability.availability.size(), 2);
        // Offsets are captured before removeAll and reapplied after revalidate, so a refresh keeps
        // the user's place instead of jumping to the top.
        int scrollPos = availableContent.getScrollY();
        int scrollPos86 = notAvailableContent.getScrollY();
        availableContent.removeAll();
        notAvailableContent.removeAll();
        layout.setGrowHorizontally(true);
        availableContent.setLayout(layout);
        
        for (AvailabilityItem item : availability.availability) {
            PlainButton label = new PlainButton(Integer.toString(item.getAvailable()));
            PlainButton itemName = new PlainButton(item.getName());
            // Only items with a recipe can be edited. Both the count and the name pass the count
            // label, so a small change can update the number in place.
            if (canEditAvailability && item.getRecipe() != null) {
                itemName.addActionListener(ev -> editAvailability(item, label));
                label.addActionListener(ev -> editAvailability(item, label));
            }
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(0xd5305a);
            label.getAllStyles().setAlignment(Component.RIGHT);
            label.getAllStyles().setPadding(0, 0, 0, 0);
            label.getAllStyles().setMargin(0, 0, 0, 0);

            itemName.getAllStyles().setAlignment(Component.LEFT);
            itemName.getAllStyles().setFont(font);
            itemName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            itemName.getAllStyles().setPadding(0, 0, 0, 0);
            itemName.getAllStyles().setMargin(0, 0, margin, 0);
            itemName.getAllStyles().setMarginUnit((byte)0);

            // The count goes in the first column, right-aligned; the name goes top-aligned in the
            // second. The name's bottom margin provides the row spacing.
            availableContent.add(new TableLayout.Constraint().ha(Component.RIGHT).va(Component.TOP), label);
            availableContent.add(new TableLayout.Constraint().va(Component.TOP), itemName);
        }

        for (AvailabilityItem item : availability.notAvailable) {
            PlainButton label = new PlainButton(item.getName());
            // Not-available entries show no count, so they pass a null label; editAvailability
            // then either rebuilds or only updates the item.
            if (canEditAvailability && item.getRecipe() != null) {
                label.addActionListener(ev -> editAvailability(item, null));
            }
            label.getAllStyles().setAlignment(Component.LEFT);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setFont(font);
            label.getAllStyles().setPadding(0, 0, 0, 0);
            label.getAllStyles().setMargin(0, 0, 0, 0);
            notAvailableContent.add(label);
        }
        
        // Layout is revalidated before the saved offsets are restored, so the offsets apply to the
        // refilled content.
        revalidate();
        availableContent.setScrollY(scrollPos);
        notAvailableContent.setScrollY(scrollPos86);
    }

    private void editAvailability(AvailabilityItem item, Label label) {
        int available = item.getAvailable();
        // A null result leaves the item and the display unchanged.
        Long newAvailable = FormManager.editAvailability(item.getName(), item.getRecipe(), item.getAvailable());
        if (newAvailable != null) {
            // A full rebuild happens when the result is -1 or the count crosses zero, because the
            // item then belongs in the other list. For example, 0 to 5 or 3 to 0 rebuilds, while 3
            // to 5 only updates the item and its label.
            if (newAvailable == -1 || ((available == 0 && newAvailable > 0) || (available > 0 && newAvailable == 0))) {
                // If 86 changed then just refresh the entire thing
                FormManager.refreshAvailability();
                updateAvailability();
            } else {
                // For an 86 entry the label is null, so only the cached item changes and nothing
                // is redrawn.
                item.setAvailable(newAvailable.intValue());
                if (label != null) {
                    label.setText(Long.toString(newAvailable));
                    revalidate();
                }
            }
        }
    }

    private void print() {
        int charPerLine = Configuration.getReceiptPrinterCharsPerLine();
        
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<ArrayList<String>> report = new ArrayList<>();
        Availability availability = FormManager.getAvailability();
        // The header is a row of charPerLine asterisks, a centered title padded with asterisks,
        // another asterisk row, then a blank line.
        lines.add(Formatter.lpad("", '*', charPerLine));
        lines.add(Formatter.center(" AVAILABILITY ", '*', charPerLine));
        lines.add(Formatter.lpad("", '*', charPerLine));
        lines.add("");

        // Each section is written only when its list is non-empty, so an empty list leaves just
        // the header.
        if (!availability.notAvailable.isEmpty()) {
            lines.add(Formatter.rpad("86: ", ' ', charPerLine));
            lines.add("");
            for (AvailabilityItem item : availability.notAvailable) {
                lines.add(Formatter.rpad(item.getName(), ' ', charPerLine));
            }
            lines.add("");
        }

        if (!availability.availability.isEmpty()) {
            // maxDigits is the length of the longest count string, at least 1. Counts are padded
            // to it so the " - " separators line up; for example, counts 5 and 120 give maxDigits
            // 3.
            int maxDigits = 1;
            for (AvailabilityItem item : availability.availability) {
                maxDigits = Math.max(maxDigits, Integer.toString(item.getAvailable()).length());
            }
            
            lines.add(Formatter.rpad("Available: ", ' ', charPerLine));
            lines.add("");
            for (AvailabilityItem item : availability.availability) {
                lines.add(Formatter.rpad(
                    Formatter.rpad(Integer.toString(item.getAvailable()), ' ', maxDigits) + " - " + item.getName(), ' ', charPerLine));
            }
            lines.add("");
        }

        // All the lines form a single group in the report passed to Report.showReportAuto.
        report.add(lines);
        Report.showReportAuto(ResourceBundle.getInstance().getString("AVAILABLE"), report);
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Only StoreChange events cause a rebuild. callSerially runs the rebuild on the EDT, where
        // the component tree is changed.
        if (event.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> updateAvailability());
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Event delivery is tied to the time this container is initialized; the listener is
        // removed again in deinitialize.
        FormManager.WSSERVICE.addEventMessageListener(this);
        instance = this;
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
        // The static reference is kept while this container is still on the current form.
        if (!FormManager.isOnCurrentForm(this)) {
            instance = null;
        }
    }

    /**
     * Lets other code refresh the view currently shown. An instance without a form is dropped
     * instead of updated.
     */
    public static void update() {
        if (instance != null) {
            if (instance.getComponentForm() != null) {
                FormManager.refreshAvailability();
                instance.updateAvailability();
            } else {
                instance = null;
            }
        }
    }
}
