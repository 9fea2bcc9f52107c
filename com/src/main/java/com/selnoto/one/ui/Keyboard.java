/*
 * An on-screen letter keyboard that collects a line or block of text inside a modal and hands it
 * back when the enter key is pressed. The constructor turns the KEYS table into buttons laid out
 * by KeyLayout, with a span number as each button's constraint. Key taps, physical key presses
 * (keyCharPressed) and payment card events (fireEvent) all end in setInput. setInput trims the
 * text to max, refreshes the field and the enter key's enabled state, re-arms shift and updates
 * the character label. The static show and comment helpers configure an instance and return its
 * input if it was submitted, or null otherwise.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.util.Base64;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Keyboard extends Container implements KeyEventListener, EventMessageListener {
    /**
     * Places the keys on a fixed grid of square cells, with the optional text field above it and
     * the optional enter button below it; margin and font are read from the enclosing Keyboard at
     * the time of each call.
     */
    public class KeyLayout extends FlowLayout {
        /**
         * Negative constraints mark the two special components so they cannot be mistaken for a
         * positive key span.
         */
        private final static int ENTER = -1;
        private final static int FIELD = -2;
        /**
         * Each row of KEYS spans exactly 13 cells (row 0: ten single keys, BACK and CLEAR-2 = 13),
         * which is what makes the column wrap in layoutContainer line up with the table rows.
         */
        private final int columns = 13;
        private final int rows = 5;
        /**
         * Keys are kept in the order they were added, which is the left-to-right, top-to-bottom
         * reading order of KEYS.
         */
        private ArrayList<Component> keys = new ArrayList<>();
        private LinkedHashMap<Component, Integer> cmpSpan = new LinkedHashMap<>();
        private Dimension pSize;
        private Component enter;
        private SelnotoInput field;
        /**
         * Once set, later layout passes leave the positions as they are, so changes to margin or
         * key size after the first pass do not move anything.
         */
        private boolean laidOut;

        @Override
        public void layoutContainer(Container parent) {
            if (!laidOut) {
                laidOut = true;
                Style s = parent.getStyle();
                int x = s.getPaddingLeft(parent.isRTL());
                int y = s.getPaddingTop();

                int row = 0, col = 0;
                int size = getSize();
                int width = getWidth(size);
                int initX = x;

                // A hidden or absent field takes no vertical space, and the key grid starts right
                // at the top padding.
                if (field != null && !field.isHidden()) {
                    int fieldSize = getFieldSize(size);
                    field.setWidth(width);
                    field.setHeight(fieldSize);
                    field.setX(initX);
                    field.setY(y);
                    y += fieldSize + margin;
                }

                for (int i = 0; i < keys.size(); i++) {
                    // The cursor wraps when the spans used reach 13; a key that starts on column
                    // 12 with span 2 would overhang instead of wrapping.
                    if (col >= columns) {
                        row++;
                        col = 0;
                    }
                    Component cmp = keys.get(i);
                    int span = cmpSpan.get(cmp);
                    // A spanned key also covers the gaps it crosses, e.g. size 40, margin 8, SPACE
                    // span 6: 40*6 + 8*5 = 280 px.
                    cmp.setWidth(size * span + margin * (span - 1));
                    cmp.setHeight(size);
                    cmp.setX(initX + col * (size + margin));
                    cmp.setY(y + row * (size + margin));
                    col += span;
                }

                // The grid height is always five rows, whatever number of keys was added.
                y += rows * (size + margin);

                if (enter != null && !enter.isHidden()) {
                    enter.setWidth(width);
                    enter.setHeight(size);
                    enter.setX(initX);
                    enter.setY(y);
                }
            }
        }

        /**
         * The field is at least one cell tall and grows to fit its line count, e.g. a 3-row field
         * with a 30 px font and 40 px cells gets max(40, 90) = 90.
         */
        public int getFieldSize(int cellSize) {
            return field != null && !field.isHidden() ? Math.max(cellSize, font.getHeight() * field.getRows()) : 0;
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // The size is computed once and cached, so it reflects the key size and margin at the
            // first call.
            if (pSize == null) {
                Log.p("*****CalculatingKeypadSize*****");
                Style s = parent.getStyle();

                int size = getSize();
                int vCells = rows + (enter != null && !enter.isHidden() ? 1 : 0);
                // E.g. size 40, margin 8, enter shown: six cells give 40*6 + 8*5 = 280, plus the
                // field height and one more margin.
                int height = size * vCells + margin * (vCells - 1) + (getFieldSize(size) + margin);
                pSize = new Dimension(
                        getWidth(size) + s.getHorizontalPadding(),
                        height + s.getVerticalPadding()
                );
            }
            return pSize;
        }

        /**
         * Cell size is the preferred height of the first key, so every cell is square at that
         * size; with no keys it is 0.
         */
        public int getSize() {
            int size = 0;
            if (!keys.isEmpty()) {
                size = keys.get(0).getPreferredH();
            }
            return size;
        }

        /**
         * The width is taken from getSize() and not from the argument: 13 cells plus 12 gaps, e.g.
         * 40*13 + 8*12 = 616.
         */
        public int getWidth(int size) {
            return getSize() * columns + margin * (columns - 1);
        }

        @Override
        public boolean isConstraintTracking() {
            return true;
        }

        @Override
        public void addLayoutComponent(Object name, Component comp, Container c) {
            // A missing constraint counts as a single-cell key. A negative value other than ENTER
            // or FIELD is ignored, as is FIELD on anything but an SelnotoInput.
            if (name == null) {
                name = 1;
            }
            if (name instanceof Integer) {
                Integer constraint = (Integer) name;
                if (constraint > 0) {
                    cmpSpan.put(comp, constraint);
                    keys.add(comp);
                } else if (constraint == ENTER) {
                    enter = comp;
                } else if (constraint == FIELD && comp instanceof SelnotoInput) {
                    field = (SelnotoInput) comp;
                }
            }
        }
    }

    /**
     * These codes are compared with (char - 48) in keyCharPressed and used as keyMap keys.
     */
    private static final int BACKSPACE = -40;
    private static final int ENTER = -38;
    private static final int CAPS = 65487;
    private static final int SPACE = -16;
    /**
     * A "-N" suffix gives a key a span of N cells; otherwise a key takes one cell.
     */
    private final static String [] []KEYS = {
            { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "BACK", "CLEAR-2" },
            { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "'", "_", "*" },
            { "a", "s", "d", "f", "g", "h", "j", "k", "l", ":", ".", ",", "#" },
            { "z", "x", "c", "v", "b", "n", "m", "!", "?", ";", "\"", "/", "&" },
            { "CAPS-2", "SHIFT-2", "SPACE-6", "@", "-", "+" }
    };

    /**
     * Only plain character keys, the ones whose labels flip case in shift() and caps().
     */
    private final ArrayList<SelnotoButton> characterKeys = new ArrayList<>();
    /**
     * Maps (key char - 48) for character keys, plus the BACKSPACE, CAPS and SPACE codes, to the
     * button to flash on a physical key press; CLEAR and SHIFT have no entry.
     */
    private final HashMap<Integer, SelnotoButton> keyMap = new HashMap<>();
    private final Font font = Utilities.font(Configuration.getKeyboardFontSize(), "MainRegular");
    /**
     * Holds the same text as the field; it is written only through setInput.
     */
    private String input = "";
    private SelnotoInput field = new SelnotoInput();
    private String hint;
    private Integer max;
    private Integer min;
    private Container container;
    private SelnotoButton shiftButton;
    private SelnotoButton capsButton;
    private Validator validator;
    private Label charLabel;
    /**
     * Set only by enter(), and read by the static show helpers to choose between returning the
     * text and returning null.
     */
    private boolean submitted;
    private boolean caps;
    private boolean shift;
    /**
     * When true, shift is re-armed every time the input becomes empty.
     */
    private boolean shiftFirstLetter;
    private int margin = Utilities.getMargin(); // In px
    private SelnotoButton.Builder keyBase = new SelnotoButton.Builder()
            .setBgColor(0xffffff)
            .setFontColor(Utilities.FONT_COLOR)
            .setBorderThickness(1)
            .setBorderColor(Utilities.FONT_COLOR)
            .setFont(font)
            .setSquare();
    /**
     * The background color depends on the FormManager mode; the button starts enabled until
     * updateSubmit first runs.
     */
    private SelnotoButton enter = new SelnotoButton.Builder()
            .setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x50B9DE : 0x48C0B9)
            .setFont(font)
            .setText(ResourceBundle.getInstance().getString("ENTER").toUpperCase())
            .build();

    public Keyboard() {
        super(new FlowLayout(CENTER));

        container = new Container(new KeyLayout());
        // Margin is recalculated from the font before any key is built, because getKey pads each
        // button with it.
        margin = font.getHeight() / 5;
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        field.setFont(font);
        field.setEditable(false);
        enter.setPadding(margin);

        // Gives the field a non-null empty hint, which getInput and setInput then test with
        // isEmpty().
        setHint("");
        Style s = field.getHintLabel().getAllStyles();
        s.setFont(font);
        s.setFgColor(Utilities.FONT_COLOR);
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setPaddingLeft(margin);

        container.add(KeyLayout.FIELD, field);

        for (int row = 0; row < KEYS.length; row++) {
            for (int column = 0; column < KEYS[row].length; column++) {
                String keyString = KEYS[row][column];
                // E.g. "SPACE-6" splits into "SPACE" and "6", giving the label SPACE and a span of
                // 6.
                ArrayList<String> segments = StringUtils.split(keyString, "-");
                int span = 1;
                if (segments.size() > 1) {
                    keyString = segments.get(0);
                    span = Integer.parseInt(segments.get(1));
                }
                SelnotoButton key = getKey(keyString);
                container.add(span, key);
                buttons.add(key);
            }
        }
        container.add(KeyLayout.ENTER, enter);
        enter.addActionListener((ev) -> {
            enter();
        });
        add(container);
    }

    public Keyboard(String init) {
        this();
        setInput(StringUtils.getNonNullValue(init));
    }

    /**
     * Shows the keyboard in a movable modal without the text field or enter key, so typed text
     * reaches the caller only through the listener. Buttons are given a smaller font and padding.
     */
    public AsyncModal showAsync(String titleText, DataChangedListener listener) {
        AsyncModal modal = new AsyncModal(titleText, this);
        Font font = Utilities.font(Configuration.getSmallKeyboardFontSize(), "MainRegular");
        margin = font.getHeight() / 5;
        for (Component c : container.getChildrenAsList(true)) {
            if (c instanceof SelnotoButton) {
                ((SelnotoButton) c).setFont(font);
                ((SelnotoButton) c).setPadding(margin);
            }
        }
        field.addDataChangedListener(listener);
        // Hidden components are skipped by KeyLayout, and getFieldSize then returns 0.
        field.setHidden(true);
        enter.setHidden(true);
        modal.setMovable();
        modal.showInPosition();
        return modal;
    }

    /**
     * Switches the field to multi-line; KeyLayout's field height grows with the row count.
     */
    public void setRows(int rows) {
        field.setSingleLineTextArea(false);
        field.setRows(rows);
    }

    /**
     * Does nothing while updateSubmit keeps enter disabled, so the min, max and validator rules
     * cannot be bypassed.
     */
    private void enter() {
        if (enter.isEnabled()) {
            submitted = true;
            Utilities.close(this);
        }
    }

    public boolean isSubmitted() {
        return submitted;
    }

    private void shift() {
        shift = !shift;
        // The labels are uppercase when exactly one of caps and shift is on, e.g. caps on plus
        // shift on gives lowercase.
        if (caps ^ shift) {
            for (SelnotoButton button : characterKeys) {
                button.setText(button.getText().toUpperCase());
            }
        } else {
            for (SelnotoButton button : characterKeys) {
                button.setText(button.getText().toLowerCase());
            }
        }
        shiftButton.setSelected(shift);
        revalidate();
    }

    private void caps() {
        caps = !caps;
        if (caps ^ shift) {
            for (SelnotoButton button : characterKeys) {
                button.setText(button.getText().toUpperCase());
            }
        } else {
            for (SelnotoButton button : characterKeys) {
                button.setText(button.getText().toLowerCase());
            }
        }
        capsButton.setSelected(caps);
        revalidate();
    }

    /**
     * Takes effect only if Configuration.setShiftFirstLetter() returns true; it may shift right
     * away if the input is already empty.
     */
    public void setShiftFirstLetter() {
        if (Configuration.setShiftFirstLetter()) {
            shiftFirstLetter = true;
            updateShift();
        }
    }

    private void updateShift() {
        if (shiftFirstLetter) {
            // The !shift test keeps shift() from toggling an already active shift back off.
            if (input.isEmpty() && !shift) {
                shift();
            }
        }
    }

    /**
     * Builds the button for one KEYS label, wires its action, and records it in keyMap,
     * characterKeys, capsButton or shiftButton as fits.
     */
    private SelnotoButton getKey(String key) {
        SelnotoButton button;
        switch (key) {
            case "BACK":
                button = new SelnotoButton.Builder(keyBase)
                        .setBorderThickness(0)
                        .setBgColor(0xD5305A)
                        .setFontColor(0xffffff)
                        .addActionListener(ev -> backInput())
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                button.setIcon("arrow-left-single", 1f);
                keyMap.put(BACKSPACE, button);
                break;
            case "CLEAR":
                button = new SelnotoButton.Builder(keyBase)
                        .setBorderThickness(0)
                        .setBgColor(0xD5305A)
                        .setFontColor(0xffffff)
                        .addActionListener(ev -> clearInput())
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                button.setIcon("arrow-left-double", 1.4f);
                break;
            case "CAPS":
                button = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener((ev) -> caps())
                        .setToggle()
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                capsButton = button;
                keyMap.put(CAPS, button);
                break;
            case "SHIFT":
                button = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener((ev) -> shift())
                        .setToggle()
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                shiftButton = button;
                break;
            case "SPACE":
                button = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener(ev -> appendInput(" "))
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                keyMap.put(SPACE, button);
                break;
            default:
                button = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener(ev -> appendInput(key))
                        .build();
                button.setActiveBgColor(Utilities.FONT_COLOR);
                button.setActiveFontColor(0xffffff);
                characterKeys.add(button);
                // E.g. "a" gives 97 - 48 = 49, the same value keyCharPressed computes from a
                // lowercased typed 'a'.
                keyMap.put((int) key.charAt(0) - 48, button);
                break;
        }
        button.setPadding(margin);
        return button;
    }

    public String getInput() {
        // Falls back to the hint when the field is empty, so an untouched prefilled hint is
        // returned as the answer.
        return !field.getText().isEmpty() ? field.getText() : !field.getHint().isEmpty() ? field.getHint() : "";
    }

    private void appendInput(String c) {
        // Case follows the caps XOR shift rule, and shift is one-shot: it is released right after
        // one character.
        if (caps ^ shift) {
            c = c.toUpperCase();
        }
        if (shift) {
            shift();
        }
        setInput(field.getText() + c);
    }

    private void clearInput() {
        // The first press clears the typed text; a second press on empty text also removes the
        // hint.
        if (input.length() > 0) {
            setInput("");
        } else if (field.getHint() != null && !field.getHint().isEmpty()) {
            setHint("");
        }
    }

    private void backInput() {
        String s = field.getText();
        if (!s.isEmpty()) {
            setInput(s.substring(0, s.length() - 1));
        } else if (hint != null && !hint.isEmpty()) {
            setInput(hint.substring(0, hint.length() - 1));
        }
    }

    /**
     * The single path for changing the text. It trims to max (e.g. max 5, "abcdefg" gives "abcde")
     * and then refreshes every piece of state that depends on the text.
     */
    public void setInput(String input) {
        if (max != null && input.length() > max) {
            input = input.substring(0, max);
        }
        this.input = input;
        // The hint is cleared before setText because setHint empties the field text.
        if (!field.getHint().isEmpty()) {
            setHint("");
        }
        field.setText(input);
        updateSubmit();
        updateShift();
        updateCharLabel();
    }

    public void setHint(String hint) {
        this.hint = hint;
        field.setHint(hint);
        field.setText("");
        field.repaint();
    }

    public void setMin(Integer min) {
        this.min = min;
        updateSubmit();
    }

    public void setMax(Integer max) {
        this.max = max;
        if (max != null && input.length() > max) {
            setInput(input.substring(0, max));
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    private void setPassword() {
        field.setConstraint(field.getConstraint() | TextArea.PASSWORD);
    }

    private void updateSubmit() {
        // Min counts trimmed characters but max counts raw ones, e.g. min 3 with " ab " (trimmed
        // length 2) keeps enter disabled.
        boolean enabled = (min == null || input.trim().length() >= min)
                && (max == null || input.length() <= max)
                && (validator == null || validator.isValid(input));
        if (enabled != enter.isEnabled()) {
            enter.setEnabled(enabled);
        }
    }

    private void updateCharLabel() {
        // Does nothing until getCharLabel has created the label.
        if (charLabel != null) {
            boolean aboveMin = min == null || input.trim().length() >= min;
            // Strict comparison, so text exactly at max already turns the label red, e.g. max 10
            // and length 10 shows 0 remaining in red.
            boolean belowMax = max == null || input.length() < max;
            String charStr = null;
            // "Required" takes priority over "remaining"; with no min shortfall and no max, the
            // text is set to null.
            if (!aboveMin) {
                String [] params = new String[] {Integer.toString(min - input.trim().length())};
                charStr = ResourceBundle.getInstance().getString("X_CHAR_REQ", params);
            } else if (max != null) {
                String [] params = new String[] {Integer.toString(max - input.length())};
                charStr = ResourceBundle.getInstance().getString("X_CHAR_REM", params);
            }
            charLabel.setText(charStr);
            charLabel.getAllStyles().setFgColor(aboveMin && belowMax ? Utilities.FONT_COLOR : 0xD5305A);
            revalidate();
        }
    }

    public Label getCharLabel() {
        // Each call makes a new label and replaces the one updateCharLabel refreshes.
        charLabel = new Label();
        charLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() / 2, "MainBold"));
        updateCharLabel();
        return charLabel;
    }

    @Override
    public void keyCharPressed(char keyChar) {
        // The lookup lowercases the character but keyInt does not, so an uppercase letter flashes
        // its key and is appended as typed, with appendInput still applying the caps/shift rule.
        SelnotoButton button = keyMap.get(Character.toLowerCase(keyChar) - 48);
        int keyInt = keyChar - 48;
        // The work runs on the EDT through callSerially, and characters with no keyMap entry are
        // dropped.
        Display.getInstance().callSerially(() -> {
            if (button != null) {
                switch (keyInt) {
                    case BACKSPACE:
                        button.press(false);
                        backInput();
                        break;
                    // A CAPS code is swallowed: no flash, no toggle, no text.
                    case CAPS:
                        break;
                    default:
                        button.press(false);
                        appendInput("" + keyChar);
                        break;
                }
            }
        });
    }

    @Override
    public void keyCodePressed(int keyCode) {
    }

    @Override
    protected void initComponent() {
        // While on screen, the keyboard sets reader modes, takes exclusive delivery of
        // PaymentCardData messages and listens to physical keys; deinitialize undoes both
        // registrations.
        super.initComponent();
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        // A card event replaces the input with the text before any card number found in it,
        // followed by "-" and the card holder name.
        if (event.getMappable() instanceof PaymentCardData) {
            PaymentCardData paymentCardData = (PaymentCardData) event.getMappable();
            String in = getInput();
            try {
                int pos = -1;
                if (paymentCardData.getTrack1() != null) {
                    pos = trackPos(in, paymentCardData.getTrack1());
                    if (pos != -1) {
                        in = in.substring(0, pos);
                    }
                }
                // Tracks are tried in order 1, 2, 3, and the first one found in the input stops
                // the search.
                if (pos == -1 && paymentCardData.getTrack2() != null) {
                    pos = trackPos(in, paymentCardData.getTrack2());
                    if (pos != -1) {
                        in = in.substring(0, pos);
                    }
                }
                if (pos == -1 && paymentCardData.getTrack3() != null) {
                    pos = trackPos(in, paymentCardData.getTrack3());
                    if (pos != -1) {
                        in = in.substring(0, pos);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
            // E.g. input "Table 5" with no track match and name "DOE" gives "Table 5-DOE"; empty
            // input gives just "DOE".
            final String newInput = in + (in.isEmpty() ? "" : "-") + paymentCardData.getName();
            Display.getInstance().callSerially(()->setInput(newInput));
        }
    }

    private int trackPos(String in, String track) {
        // Decrypts the Base64 track and searches the input for its first 10 characters. Any error,
        // such as a track shorter than 10 characters, is logged and treated as not found (-1).
        try {
            return in.indexOf(new String(
                    Security.getInstance().decrypt(Base64.decode(track.getBytes()))
            ).substring(0, 10));
        } catch (Exception e) {
            Log.e(e);
            return -1;
        }
    }

    /**
     * Returns the typed text only if enter() marked the keyboard submitted, otherwise null.
     */
    private static String show(String titleText, Keyboard keyboard) {
        new Modal(titleText, keyboard).show();
        return keyboard.isSubmitted() ? keyboard.getInput() : null;
    }

    public static String show(String titleText, boolean shiftFirstLetter) {
        Keyboard keyboard = new Keyboard();
        if (shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }
        return show(titleText, keyboard);
    }

    public static String show(String titleText, String init, boolean shiftFirstLetter) {
        Keyboard keyboard = new Keyboard(init);
        if (shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }
        return show(titleText, keyboard);
    }

    public static String show(String titleText, String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password) {
        return show(titleText, init, min, max, shiftFirstLetter, password, null);
    }

    public static String show(String titleText, String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password, Validator validator) {
        // Min and max are applied before the validator, so their updateSubmit runs do not consult
        // it; the validator first counts at the next setInput.
        Keyboard keyboard = new Keyboard(init);
        keyboard.setMin(min);
        keyboard.setMax(max);
        keyboard.setValidator(validator);
        if (shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }
        if (password) {
            keyboard.setPassword();
        }
        return show(titleText, keyboard);
    }

    public static String show(String titleText, String init, int rows, boolean shiftFirstLetter) {
        Keyboard keyboard = new Keyboard(init);
        keyboard.setRows(rows);
        if (shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }
        return show(titleText, keyboard);
    }

    public static String comment(String titleText) {
        return comment(titleText, null);
    }

    public static String comment(String titleText, String init) {
        return comment(titleText, init, false, null, true);
    }

    public static String comment(String titleText, String init, boolean enforce, Integer max, boolean hideX) {
        // Multi-line comment entry: three rows, a min of 1 only when enforce is set, first-letter
        // shift, and a character counter in the modal's top right corner.
        Keyboard keyboard = new Keyboard(init);
        Modal modal = new Modal(titleText, keyboard);
        keyboard.setRows(3);
        keyboard.setMin(enforce ? 1 : 0);
        keyboard.setMax(max);
        keyboard.setShiftFirstLetter();
        modal.hideX(hideX);
        modal.addTopRight(keyboard.getCharLabel());
        modal.show();
        return keyboard.isSubmitted() ? keyboard.getInput() : null;
    }

    /**
     * Accepts input only when Utilities.isEmail does; updateSubmit calls it on each change.
     */
    public static class EmailValidator implements Validator {
        @Override
        public boolean isValid(String input) {
            return Utilities.isEmail(input);
        }
    }

    /**
     * A test on the whole current input that updateSubmit uses to decide whether enter is enabled.
     */
    public interface Validator {
        boolean isValid(String input);
    }

}
