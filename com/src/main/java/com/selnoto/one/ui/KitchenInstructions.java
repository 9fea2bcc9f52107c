/*
 * A modal form that sends free-text and preset kitchen instructions for the checked-out order to
 * one or more printers. The constructor builds a printer table filled from the server, a bar of
 * toggle buttons, a message box and, in course view, a course selector. Toggling a button,
 * changing the printer selection or editing the message calls updateSend, which enables the send
 * button only when at least one printer and at least one instruction are chosen. send gathers the
 * selected printer ids and instruction lines, posts them for the current order and then closes the
 * form.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class KitchenInstructions extends Container implements Table.SelectListener {
    /**
     * One width and one alignment entry each, because the table has a single printer-name column.
     */
    private final int[] widths = new int[] {100};
    private final int[] alignments = new int[] {Component.LEFT};

    private final Table table;
    private final Font font = Utilities.font(Configuration.getFontSize());

    private final ButtonBar actions = new ButtonBar();
    private final SelnotoInput messageBox = new SelnotoInput();
    private final CourseSeatSelector courseSelector;
    private final int m = Utilities.getMargin();
    /**
     * Created as a field so its listener can call send(); it starts disabled and is switched only
     * by updateSend.
     */
    private SelnotoButton send = SelnotoButton.Builder.ok().addActionListener(ev -> send()).build();

    public KitchenInstructions(int width) {
        super(new BorderLayout());

        Font largeFont = Utilities.font(Configuration.getLargeFontSize() * 0.6f);

        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
        // Shared template: every action button copied from it is a toggle whose clicks re-run
        // updateSend.
        SelnotoButton.Builder base = new SelnotoButton.Builder().setToggle().addActionListener(ev -> updateSend());
        SelnotoButton rush = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("KITCHEN_INSTR_RUSH")).setIcon("rush").build();
        SelnotoButton dontMake = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("KITCHEN_INSTR_DO_NOT_MAKE")).setIcon("cancel").build();
        SelnotoButton toGo = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("KITCHEN_INSTR_TO_GO")).setIcon("take-out").build();

        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();

        Container printersBox = new Container(new BorderLayout());
        Container cancelSend = BoxLayout.encloseXCenter(cancel, send);

        Label courseLabel = new Label("COURSE SELECTION");
        Label courseIcon = new Label(Utilities.getIcon("course-selection", Utilities.FONT_COLOR, (int)(largeFont.getHeight() * 1.4f)));

        Label header = new Label(ResourceBundle.getInstance().getString("PRINTER"));
        table = new Table(new Component[] {header}, widths, alignments, width, 0);
        courseSelector = new CourseSeatSelector(width, true);

        // Boolean.parseBoolean gives false for a missing or non-"true" parameter, so in that case
        // the bar gets five buttons with hold and fire first; otherwise it gets only rush,
        // do-not-make and to-go.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
            SelnotoButton hold = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("KITCHEN_INSTR_HOLD")).setIcon("stop").build();
            SelnotoButton fire = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("KITCHEN_INSTR_FIRE")).setIcon("fire").build();
            actions.setButtons(hold, fire, rush, dontMake, toGo);
        } else {
            actions.setButtons(rush, dontMake, toGo);
        }

        header.getAllStyles().setFont(font);
        messageBox.getAllStyles().setFont(largeFont);
        courseLabel.getAllStyles().setFont(largeFont);

        header.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageBox.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        courseLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        courseLabel.getAllStyles().setMarginRight(m);

        table.setSortingEnabled(true);
        table.setAlternateColors();
        // Multiselect lets one instruction go to several printers at once; selection changes reach
        // selectChanged through the listener set next.
        table.setMultiselectOnly(true);
        table.setSelectListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);

        messageBox.setRows(4);
        messageBox.setMaxSize(300);
        messageBox.setGrowByContent(false);
        messageBox.setSingleLineTextArea(false);
        messageBox.getAllStyles().setBorder(Border.createLineBorder(1, Utilities.FONT_COLOR));
        messageBox.getAllStyles().setPadding(m, m, m, m);

        // In MOBILE mode the box is typed into directly, so every edit re-checks the send button.
        if (FormManager.getMode() == FormManager.MOBILE) {
            messageBox.addDataChangedListener((t, i) -> updateSend());
        } else {
            // Text is entered through the on-screen keyboard modal
            messageBox.setFocusable(true);
            messageBox.setGrabsPointerEvents(true);
            messageBox.addPointerReleasedListener(ev -> setMessage());
        }

        printersBox.add(BorderLayout.CENTER, table);
        printersBox.add(BorderLayout.EAST, BoxLayout.encloseY(scrollUp, scrollDown));
        send.setEnabled(false);

        getPrinters();

        Container bottomBox = new Container(BoxLayout.y());

        if (FormManager.getCheckedOutOrder().isCourseView()) {
            bottomBox.addAll(
                BoxLayout.encloseXCenter(courseLabel, courseIcon),
                courseSelector
            );
        }

        bottomBox.add(cancelSend);

        // Switches the message box's margin unit to pixels so the margin m set below is applied as
        // pixels.
        messageBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        printersBox.getAllStyles().setMarginBottom(m);
        actions.getAllStyles().setMarginBottom(m);
        messageBox.getAllStyles().setMarginBottom(m);
        cancelSend.getAllStyles().setMarginTop(m);
        setSameSize(cancel, send);

        add(BorderLayout.NORTH, BoxLayout.encloseY(printersBox, actions));
        add(BorderLayout.CENTER, messageBox);
        add(BorderLayout.SOUTH, bottomBox);
    }

    /**
     * Fetches the printer list and fills the table; each row's id is the printer id as a string,
     * which send parses back to a long.
     */
    private void getPrinters() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/printer");

            List<Mappable> mappables = response.getMappables();
            // Rows are built only when the response's single mappable is a Printer; for any other
            // type, or on an exception, the table is filled with an empty list.
            if (response.getMappable() instanceof Printer) {
                for (Mappable mappable: mappables) {
                    Printer printer = (Printer)mappable;
                    Label printer_label = new Label(printer.getName());
                    Table.RowInfo row = new Table.RowInfo(new Component[] {printer_label}, String.valueOf(printer.getId()));
                    printer_label.getAllStyles().setFont(font);
                    printer_label.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                    rows.add(row);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        table.fillTable(rows);
        table.revalidate();
    }

    /**
     * The course header added by getAllInstructions does not count, so choosing only a course
     * leaves send disabled.
     */
    private void updateSend() {
        send.setEnabled(!table.getSelectedRows().isEmpty() && !getInstructions().isEmpty());
    }

    /**
     * Opens the on-screen keyboard pre-filled with the current text; only a submitted input
     * replaces the message and re-checks send, so cancelling leaves everything unchanged.
     */
    private void setMessage() {
        Keyboard keyboard = new Keyboard(messageBox.getText());
        keyboard.setRows(3);
        keyboard.setShiftFirstLetter();
        new Modal(ResourceBundle.getInstance().getString("MESSAGE"), keyboard).show();

        String message = keyboard.isSubmitted() ? keyboard.getInput() : null;
        if (message != null) {
            messageBox.setText(message);
            updateSend();
        }
    }

    /**
     * Collects the text of each selected toggle in bar order, then each line of the message box.
     * Example: rush selected and a two-line message give three entries: the rush label and both
     * lines.
     */
    private List<String> getInstructions() {
        List<String> instructions = new ArrayList<>();
        for(Component cmp: actions.getButtons()) {
            SelnotoButton button = (SelnotoButton)cmp;
            if (button.isSelected()) {
                instructions.add(button.getText());
            }
        }

        if (!messageBox.getText().isEmpty()) {
            for (int i = 0; i < messageBox.getLines(); i++) {
                instructions.add(messageBox.getTextAt(i));
            }

        }

        return instructions;
    }

    /**
     * Adds the course marker at index 0 so it prints above everything else, e.g. "*** " + the
     * COURSE string + ": 2 ***" when course 2 is selected.
     */
    private List<String> getAllInstructions() {
        List<String> instructions = getInstructions();
        if (FormManager.getCheckedOutOrder().isCourseView() && courseSelector.getSelected() != null) {
            instructions.add(0, "*** " + ResourceBundle.getInstance().getString("COURSE") + ": " + courseSelector.getSelected() + " ***");
        }
        return instructions;
    }

    /**
     * The order's remote id goes into the endpoint path; the instruction is always sent as bold.
     */
    public void send() {
        String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/printKitchenInstruction";
        KitchenInstruction kitchenInstruction = new KitchenInstruction();
        List<Long> printers = new ArrayList<>();

        for(String id : table.getSelectedRowIds()) {
            printers.add(Long.parseLong(id));
        }

        kitchenInstruction.setPrinters(printers);
        kitchenInstruction.setInstructions(getAllInstructions());
        kitchenInstruction.setBold(true);

        // A failed post is only logged, and the form closes either way.
        try {
            FormManager.WSSERVICE.postRequest(endpoint, new Mappable[] {kitchenInstruction});
        } catch (Exception e) {
            Log.e(e);
        }
        Utilities.close(this);
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        updateSend();
    }

    public static void show() {
        // Sizes the form to 60% of the modal content width.
        new Modal(ResourceBundle.getInstance().getString("KITCHEN_INSTRUCTIONS"), new KitchenInstructions(Modal.getContentWidthFromPercentage(0.6f))).show(60, true);
    }
}
