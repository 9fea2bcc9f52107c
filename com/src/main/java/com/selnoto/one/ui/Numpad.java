/*
 * Shows an on-screen numeric keypad with a display field on top, a four-by-three grid of digit,
 * backspace and clear keys, and a submit button below, all placed by the inner KeyLayout. Both
 * tapped keys and characters arriving through the key event dispatcher end in setInput. setInput
 * caps the length at max, clears the hint, reformats the text for the field and re-evaluates
 * whether submit is enabled. Typed digits live in input, and hint holds a default that getInput
 * falls back to when nothing is typed. Submitting marks the pad as submitted and passes getInput's
 * value to the current Listener; the static helpers wrap this in a modal and convert the result.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.TextArea;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As a KeyEventListener it receives typed characters while attached to a form; initComponent and
 * deinitialize add and remove it from the dispatcher.
 */
public class Numpad extends Container implements KeyEventListener {
    
    private static final Resources RES = Resources.getGlobalResources();
    /**
     * Rows of the key grid in display order; getKey turns BACK and CLEAR into icon keys and treats
     * every other entry as a digit key that appends its own text.
     */
    private static final String[][] KEYS = new String[][]{{"7", "8", "9"}, {"4", "5", "6"}, {"1", "2", "3"}, {"0","BACK", "CLEAR"}};
    /**
     * keyMap index for the backspace key: keyCharPressed looks up keyChar - '0', so the backspace
     * character (code 8) gives 8 - 48 = -40 and finds the BACK button.
     */
    private static final int BACKSPACE = -40;
    private static final int ENTER = -38;
    
    /**
     * Display modes for formatString; CURRENCY also makes getInput return "0" instead of an empty
     * string.
     */
    public static final int NOFILTER = 0;
    public static final int CURRENCY = 1;
    
    /**
     * Returned by the Long helpers when the pad was submitted with nothing typed and no hint, so
     * callers can tell an empty entry (-1) from a dismissal (null).
     */
    public static final int EMPTY = -1;
    
    /**
     * Shared spacing for key padding, the submit button's top margin and KeyLayout's gaps; it must
     * stay declared before keyLayout, whose margin field copies it when the layout is created.
     */
    private final int m = Utilities.getMargin();
    /**
     * KIOSK mode uses its own palette for key text, the enter button and borders.
     */
    private final int buttonColor = FormManager.getMode() == FormManager.KIOSK ? 0x0C0D34 : Utilities.FONT_COLOR;
    private final int enterColor = FormManager.getMode() == FormManager.KIOSK ? 0x50B9DE : 0x0890C7;
    private final int borderColor = FormManager.getMode() == FormManager.KIOSK ? 0xB1B1B1 : Utilities.FONT_COLOR;
    
    /**
     * Wraps the display field in the TOP slot, so setField can swap the field inside this box
     * without touching the pad's own layout constraints.
     */
    protected final Container fieldBox = new Container(new LayeredLayout());
    
    protected Font numpadFont = Utilities.font(Configuration.getNumpadFontSize(), "MainRegular");
    protected Font fieldFont = Utilities.font(Configuration.getNumpadFontSize(), "MainRegular");
    
    /**
     * Raw typed digits, without formatting; never null because it starts empty and only setInput
     * writes it.
     */
    private String input = "";
    
    /**
     * Appends text to the displayed value; formatString consults it only when neither the currency
     * filter nor decimal points are active.
     */
    public interface Suffixer {
        String getSuffix(String value);
    }
    
    /**
     * Receives getInput's value when submit runs; the pad holds one at a time and addSubmitAction
     * replaces it.
     */
    public interface Listener {
        void onSubmit(String value);
    }
    
    private Suffixer suffixer = null;
    
    private ArrayList<SelnotoButton> characterKeys = new ArrayList<SelnotoButton>();
    
    protected Container keys = new Container();
    /**
     * Base styling for every grid key. Field initializers run in textual order, so buttonColor,
     * borderColor and numpadFont must stay declared above this one, or the builder would receive
     * their defaults (0 and null).
     */
    private SelnotoButton.Builder keyBase  = new SelnotoButton.Builder()
                                                        .setBgColor(0xFFFFFF)
                                                        .setFontColor(buttonColor)
                                                        .setBorderThickness(1)
                                                        .setBorderColor(borderColor)
                                                        .setFont(numpadFont)
                                                        .setSquare();
    
    private int filter;
    protected SelnotoInput field;
    protected SelnotoButton submit;
    private int columns;
    private int rows;
    private String hint;
    /**
     * Maps a digit value 0-9, or BACKSPACE, to its button so a typed character presses the
     * matching key; CLEAR has no entry, so no typed character reaches it.
     */
    private final HashMap<Integer, SelnotoButton> keyMap = new HashMap<Integer, SelnotoButton>();
    /**
     * Set by submit and never cleared; the blocking helpers read it after the modal to tell a
     * submission from a dismissal.
     */
    private boolean submitted;
    private boolean wasPortrait;
    private boolean allowKeyboard = true;
    /**
     * min and max bound the number of typed characters, not the numeric value; null means no
     * bound. max truncates input, while min only disables submit.
     */
    private Integer min;
    private Integer max;
    private Integer decimalPoints;
    private Listener listener;
    /**
     * Created during field initialization, after m, because KeyLayout copies m into its margin.
     */
    private KeyLayout keyLayout = new KeyLayout();

    public Numpad() {
        this.setLayout(keyLayout);

        field = new SelnotoInput();
        submit = new SelnotoButton.Builder().setBgColor(enterColor)
                .setFontColor(0xFFFFFF)
                .setFont(getFont())
                .build();
        submit.getAllStyles().setMarginTop(m / 2);
        // The field's preferred height is read here, before fieldFont is applied a few lines
        // below.
        submit.setMinHeight(field.getPreferredH());

        field.setFont(fieldFont);
        field.setEditable(false);
        field.setFontColor(buttonColor);
        field.getAllStyles().setMargin(0, 0, 0, 0);
        // Gives hint a non-null empty value so getInput and backInput can call isEmpty on it;
        // setHint also runs updateSubmit, which is why submit must already exist.
        this.setHint(""); 

        // Styles the hint like typed text so a default value reads as an entry, padded from the
        // left by m pixels.
        Style s = field.getHintLabel().getAllStyles();
        s.setFont(fieldFont);
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setPaddingLeft(m);
        s.setFgColor(buttonColor);

        columns = 3;
        rows = KEYS.length;

        fieldBox.add(field);
        // KeyLayout stacks TOP components in add order above the key grid.
        this.add(KeyLayout.TOP, fieldBox);
        for (int row = 0; row < rows; row++) {
            // columns is reset to each row's length; KeyLayout keeps its own fixed 4 by 3 grid.
            columns = KEYS[row].length;
            for (int column = 0; column < columns; column++) {
                // getKey also registers digit and BACK buttons in keyMap for keyboard input.
                SelnotoButton key = getKey(KEYS[row][column]);
                this.add(KeyLayout.KEY, key);
            }
        }

        this.add(KeyLayout.BOTTOM, submit);
        // Tapping submit calls submit(), which forwards to whichever listener addSubmitAction
        // installed last.
        submit.addActionListener(ev -> submit());
    }
    
    public Numpad(String text, String icon, Listener listener) {
        this();
        this.addSubmitAction(text, icon, listener);
    }
    
    /**
     * With allowKeyboard false, initComponent skips registration, so the pad ignores typed
     * characters and reacts only to taps.
     */
    public Numpad(String text, String icon, Listener listener, boolean allowKeyboard) {
        this(text, icon, listener);
        this.allowKeyboard = allowKeyboard;
        if (!allowKeyboard) {
            KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        }
    }
    
    public void setLayoutBottomVertically(boolean layoutBottomVertically) {
        keyLayout.setLayoutBottomVertically(layoutBottomVertically);
    }
    
    public SelnotoInput getField() {
        return field;
    }
    
    public void setSuffixer(Suffixer suffixer) {
        this.suffixer = suffixer;
    }
    
    /**
     * Strips borders from the field and from each SelnotoButton among the pad's children, which
     * covers the grid keys and submit, then lays the pad out again.
     */
    public void removeBorders() {
        field.setBorder(null);
        for (Component cmp : getChildrenAsList(true)) {
            if (cmp instanceof SelnotoButton) {
                ((SelnotoButton)cmp).setBorder(null);
            }
        }
        this.revalidate();
    }
    
    /**
     * Centres the pad horizontally in a Modal with the given title and shows it.
     */
    public void showInModal(String title) {
        Modal modal = new Modal(title, BoxLayout.encloseXCenter(this));
        modal.show();
    }
    
    /**
     * Listener variant: the wrapper installed by addSubmitAction replaces the listener given to
     * the constructor. On submit it disposes the enclosing Dialog, if the pad sits in one, and
     * then forwards the value to the caller's listener.
     */
    public static void getNumber(String title, Long init, Integer min, Integer max, Listener listener) {
        Numpad keypad = new Numpad(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", listener);
        keypad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            if (keypad.getComponentForm() instanceof Dialog) {
                ((Dialog)keypad.getComponentForm()).dispose();
            }
            listener.onSubmit(input);
        });
        
        keypad.setMin(min);
        keypad.setMax(max);
        
        if (init != null) {
            // The initial value becomes a hint, not typed input, so the first key press replaces
            // it: with hint "12", pressing 5 gives input "5".
            keypad.setHint(String.valueOf(init));
        }
        
        keypad.showInModal(title);
    }
    
    public static void getNumber(String title, Listener listener) {
        getNumber(title, null, null, null, listener);
    }
    
    public static Long getNumber(String title) {
        return getNumber(title, new Numpad());
    }
    
    /**
     * Example: min 4 keeps submit disabled until four digits are typed, unless the hint already
     * has four characters.
     */
    public static Long getNumber(String title, Integer min, Integer max) {
        Numpad numpad = new Numpad();

        numpad.setMin(min);
        numpad.setMax(max);
        
        return getNumber(title, numpad);
    }
    
    public static Long getNumber(String title, Long init, Integer min, Integer max) {
        Numpad numpad = new Numpad();
        
        numpad.setMin(min);
        numpad.setMax(max);
        
        if (init != null) {
            numpad.setHint(String.valueOf(init));
        }
        
        return getNumber(title, numpad);
    }
    
    /**
     * fieldColumns widens the display field to that many key cells; KeyLayout computes sizes only
     * once, so this must happen before the pad is laid out.
     */
    public static Long getNumberWithSuffix(String title, Long init, Integer min, Integer max, Suffixer suffixer, Integer fieldColumns) {
        Numpad numpad = new Numpad();
        
        numpad.setSuffixer(suffixer);
        numpad.setMin(min);
        numpad.setMax(max);
        
        if (fieldColumns != null) {
            numpad.setFieldWidth(fieldColumns);
        }
        
        if (init != null) {
            numpad.setHint(String.valueOf(init));
        }
        
        return getNumber(title, numpad);
    }
    
    public static Long getNumber(String title, Long init, Integer min, Integer max, int fieldColumns) {
        Numpad numpad = new Numpad();
        
        numpad.setMin(min);
        numpad.setMax(max);
        numpad.setFieldWidth(fieldColumns);
        
        if (init != null) {
            numpad.setHint(String.valueOf(init));
        }
        
        return getNumber(title, numpad);
    }
    
    /**
     * Reads the pad once showInModal returns. Returns null when not submitted, EMPTY when
     * submitted with nothing typed and no hint, and otherwise the parsed value; for example, hint
     * "25" with no typing gives 25.
     */
    public static Long getNumber(String title, Numpad numpad) {
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            Utilities.close(numpad);
        });
        
        numpad.showInModal(title);
        String number = numpad.getInput();
        return numpad.isSubmitted() && number != null ? number.isEmpty() ? Long.valueOf(EMPTY): Utilities.parseLong(number) : null;
    }

    /**
     * Same flow but returns the text unparsed; a result that is neither empty nor numeric, which
     * can come from a hint, gives null.
     */
    public static String getNumberStr(String title, Numpad numpad) {
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            Utilities.close(numpad);
        });
        
        numpad.showInModal(title);
        String number = numpad.getInput();
        return numpad.isSubmitted() && number != null && (number.isEmpty() || StringUtils.isNumeric(number)) ? number : null;
    }    
    
    /**
     * With decimalPoints set, getInput returns "0" when nothing is typed or hinted. The digits are
     * kept as a plain integer string, shown through Formatter.formatDecimalPoints and parsed with
     * Formatter.parseDecimalPoints using the same count.
     */
    public static Long getDecimal(String title, int decimalPoints, Long init) {
        Numpad numpad = new Numpad();
        numpad.setDecimalPoints(decimalPoints);
        
        if (init != null) {
            numpad.setHint(String.valueOf(init));
        }        
        
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            Utilities.close(numpad);
        });
        
        numpad.showInModal(title);
        String number = numpad.getInput();
        return numpad.isSubmitted() && number != null ? number.isEmpty() ? EMPTY: Formatter.parseDecimalPoints(number, decimalPoints) : null;
    }
    
    /**
     * The hint always holds init, and CURRENCY turns an empty result into "0", so the result is
     * null only when the pad was not submitted. Input is capped at 11 characters; for example,
     * init 1500 with no typing returns parseAmount("1500").
     */
    public static Long getAmount(String title, long init) {
        Numpad numpad = new Numpad();
        numpad.setFilter(CURRENCY);
        numpad.setMax(11);
        numpad.setHint(String.valueOf(init));
        
        numpad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            Utilities.close(numpad);
        });
        
        numpad.showInModal(title);
        String number = numpad.getInput();
        return numpad.isSubmitted() && number != null && !number.isEmpty() ? Formatter.parseAmount(number) : null;
    }
    
    /**
     * Caps input at 8 characters, while min 0 never disables submit; the listener receives
     * Formatter.parseAmount's result as a decimal string instead of the raw digits.
     */
    public static void getAmount(String title, long init, Listener listener) {
        Numpad keypad = new Numpad();
        keypad.addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            if (keypad.getComponentForm() instanceof Dialog) {
                ((Dialog)keypad.getComponentForm()).dispose();
            }
            listener.onSubmit(Long.toString(Formatter.parseAmount(input)));
        });
        
        keypad.setMin(0);
        keypad.setMax(8);
                        
        keypad.setFilter(CURRENCY);
        keypad.setHint(String.valueOf(init));
        keypad.showInModal(title);      
    }
    
    public static void getAmount(String title, Listener listener) {
        getAmount(title, 0, listener);
    }
    
    /**
     * Font for the submit button, three quarters of the configured numpad font size.
     */
    public static Font getFont() {
        return Utilities.font(Configuration.getNumpadFontSize() * 0.75f);
    }
    
    public void setFilter(int filter) {
        this.filter = filter;
    }

    /**
     * Replaces any earlier listener, so only the last one registered is called on submit; text and
     * icon go on the current submit button.
     */
    public void addSubmitAction(String text, String icon, Listener listener) {
        this.listener = listener;
        submit.setText(text);
        submit.setIcon(icon);
    }    
    
    /**
     * Sets the TOP row width in key cells: with key size 100 and margin 10, 4 cells give 4*100 +
     * 3*10 = 430.
     */
    public void setFieldWidth(int columns) {
        keyLayout.setTopWidth(columns);
    }
    
    public SelnotoButton getSubmitButton() {
        return submit;
    }

    /**
     * The replacement takes the old field's place in fieldBox, and later setInput and setHint
     * calls write to it. It does not receive the font, colour, editability or hint styling set in
     * the constructor.
     */
    public void setField(SelnotoInput field) {
        fieldBox.removeComponent(this.field);
        this.field = field;
        fieldBox.add(field);
        this.revalidate();
    }
    
    /**
     * Re-evaluates submit at once, since the bound may now be met or missed.
     */
    public void setMin(Integer min) {
        this.min = min;
        updateSubmit();
    }

    /**
     * Truncation goes through setInput, which also refreshes the field and submit state; without
     * truncation, submit is not re-evaluated here.
     */
    public void setMax(Integer max) {
        this.max = max;
        if (max != null && input.length() > max) {
            setInput(input.substring(0, max));
        }
    }    
    
    public void setDecimalPoints(Integer decimalPoints) {
        this.decimalPoints = decimalPoints;
    }

    /**
     * Enabled when typed text or hint reaches min, and typed text or hint stays within max (a null
     * hint also passes). Example: with min 3, input "12" and hint "500", the hint enables it; with
     * hint "" it stays disabled until a third digit.
     */
    private void updateSubmit() {
        submit.setEnabled((min == null || input.length() >= min || (hint != null && hint.length() >= min)) && 
                (max == null || input.length() <= max || hint == null || hint.length() <= max)); 
    }

    /**
     * The old button is removed from its parent, and the new one is wired to submit() and the
     * enable rule. Placing it in a container is left to the caller, and the text and icon from
     * addSubmitAction stay on the old button.
     */
    public void setSubmitButton(SelnotoButton submit) {
        this.submit.remove(); 
        this.submit = submit;
        
        submit.addActionListener(ev -> submit());
        updateSubmit();
    }
    
    /**
     * ORs PASSWORD into the field's existing constraints, keeping any already set.
     */
    public void setPassword() {
        field.setConstraint(field.getConstraint() | TextArea.PASSWORD);
    }

    public boolean isSubmitted() {
        return submitted;
    }
    
    /**
     * Uses getInput, so the hint or "0" fallback applies, and sets submitted before the listener
     * runs so the flag is already true inside it.
     */
    protected void submit() {
        String output = getInput();
        submitted = true;
        if (listener != null) {
            listener.onSubmit(output);
        }
    }
    
    /**
     * Builds one grid button from a KEYS entry. BACK and CLEAR get icons and the 0xD5305A accent,
     * as background in KIOSK mode and as text colour otherwise; any other entry is treated as a
     * single digit.
     */
    private SelnotoButton getKey(String key) {
        SelnotoButton button;
        
        switch (key) {
            case "BACK":
                if (FormManager.getMode() == FormManager.KIOSK) {
                    button = new SelnotoButton.Builder(keyBase)
                            .setBorderThickness(0)
                            .setBgColor(0xD5305A)
                            .setFontColor(0xFFFFFF)
                            .setFontSize(Math.round(Configuration.getNumpadFontSize() * 0.75f))
                            .addActionListener(ev -> backInput())
                            .build();
                    button.setActiveBgColor(Utilities.FONT_COLOR);
                    button.setActiveFontColor(0xFFFFFF);
                    button.setIcon("arrow-left-single", 1f);
                } else {
                    button = new SelnotoButton.Builder(keyBase)
                            .setBorderColor(Utilities.FONT_COLOR)
                            .setFontColor(0xD5305A)
                            .setFontSize(Math.round(Configuration.getNumpadFontSize() * 0.75f))
                            .addActionListener(ev -> backInput())
                            .build();
                    button.setActiveBgColor(0xD5305A);
                    button.setActiveFontColor(0xFFFFFF);
                    button.setIcon("arrow-left-single", 1f);
                }
                // Registered under BACKSPACE so a typed backspace character presses this button.
                keyMap.put(BACKSPACE, button);
                break;
            case "CLEAR":
                if (FormManager.getMode() == FormManager.KIOSK) {
                    button = new SelnotoButton.Builder(keyBase)
                            .setBorderThickness(0)
                            .setBgColor(0xD5305A)
                            .setFontColor(0xFFFFFF)
                            .addActionListener(ev -> clearInput())
                            .build();
                    button.setActiveBgColor(Utilities.FONT_COLOR);
                } else {
                    button = new SelnotoButton.Builder(keyBase)
                            .setBorderColor(Utilities.FONT_COLOR)
                            .setFontColor(0xD5305A)
                            .addActionListener(ev -> clearInput())
                            .build();
                    button.setActiveBgColor(0xD5305A);
                }
                button.setActiveFontColor(0xFFFFFF);
                // CLEAR is not put in keyMap, so it works only by tapping.
                button.setIcon("arrow-left-double", 1f);
                break;
            default:
                button = new SelnotoButton.Builder(keyBase)
                                        .setText(key)
                                        .addActionListener(ev -> appendInput(key))
                                        .build();
                button.setActiveBgColor(buttonColor);
                button.setActiveFontColor(0xFFFFFF);
                characterKeys.add(button);
                // Stores a digit key under its numeric value: "7" goes to '7' - '0' = 7, the same
                // index keyCharPressed computes.
                keyMap.put((key.charAt(0) - '0'), button);
                break;
        }
        button.setPadding(m);
        return button;
    }

    /**
     * Returns typed text, else a non-empty hint, else "". An empty result becomes "0" under
     * CURRENCY or decimal points, so the parse helpers receive a number; for example, input ""
     * with hint "250" gives "250".
     */
    public String getInput() {
        String i = !input.isEmpty() ? input : hint != null && !hint.isEmpty() ? hint : "";
        return i.isEmpty() && (this.filter == CURRENCY || decimalPoints != null) ? "0" : i;
    }

    protected void appendInput(String c) {
        setInput(input + c);
    }

    public void clearInput() {
        setInput("");
    }

    /**
     * clearInput puts formatString("") in the field, which is a formatted zero under CURRENCY or
     * decimal points; setting the text to null empties the field before the new hint is set.
     */
    public void clearAndShowHint(String hint) {
        clearInput();
        field.setText(null);
        setHint(hint);
    }
    
    /**
     * With nothing typed, this deletes from the hint instead: hint "250" becomes typed input "25",
     * and setInput clears the hint. With both empty it does nothing.
     */
    protected void backInput() {
        if (!input.isEmpty()) {
            setInput(input.substring(0, input.length() - 1));
        } else if (!hint.isEmpty()) {
            setInput(hint.substring(0, hint.length() - 1));
        }
    }

    /**
     * Every edit passes through here: the value is cut to max characters (max 3 turns "1234" into
     * "123"), the hint is cleared, the field shows the formatted value, and submit is
     * re-evaluated.
     */
    public void setInput(String input) {
        if (max != null && input.length() > max) {
            input = input.substring(0, max);
        }
        this.input = input;
        setHint("");
        field.setText(formatString(input));
        updateSubmit();
    }
    
    /**
     * Keeps the raw hint for getInput and backInput while the field shows its formatted form.
     */
    public void setHint(String hint) {
        this.hint = hint;
        field.setHint(formatString(hint));
        field.repaint();

        updateSubmit();
    }

    /**
     * Formats for display only, so input and hint stay raw digits. Currency and decimal modes
     * parse to a long and use 0 for empty or unparsable text, so "" shows as a formatted zero; the
     * suffixer appends only when neither mode is on.
     */
    private String formatString(String s) {
        if (filter == CURRENCY) {
            long l = 0;
            if (!s.isEmpty()) {
                Long parsed = Utilities.parseLong(s);
                if (parsed != null) {
                    l = parsed;
                }
            }
            s = Formatter.formatCurrency(l);
        } else if (decimalPoints != null) {
            long l = 0;
            if (!s.isEmpty()) {
                Long parsed = Utilities.parseLong(s);
                if (parsed != null) {
                    l = parsed;
                }
            }
            s = Formatter.formatDecimalPoints(l, decimalPoints, true);
        } else if (suffixer != null) {
            s += suffixer.getSuffix(s);
        }        
        return s;
    }
    
    /**
     * Turns the character into a keyMap index with keyChar - '0'; characters with no button do
     * nothing. callSerially queues the work on the EDT because it presses a button and changes the
     * field.
     */
    @Override
    public void keyCharPressed(final char keyChar) {
        SelnotoButton button = keyMap.get(keyChar - '0');
        
        int keyInt = keyChar - '0';
        Display.getInstance().callSerially(() -> {
            if (button != null) {
                switch (keyInt) {
                    case BACKSPACE:
                        // Besides pressing the button, the input is edited here directly through
                        // backInput or appendInput.
                        button.press(false);
                        backInput();
                        break;
                    default:
                        button.press(false);
                        // keyChar + "" makes the one-character string appendInput expects.
                        appendInput(keyChar + "");
                        break;
                }
            }
        });
    }

    /**
     * Key codes are ignored; only characters reach the pad.
     */
    @Override
    public void keyCodePressed(int keyCode) {
    }

    /**
     * Runs on attachment to a form: it switches the bar code and card readers to their plain modes
     * through Manager and records the current orientation.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        // Registration happens every time a keyboard-enabled pad is attached to a form. deinitialize
        // undoes it, so a detached pad stops consuming key events.
        if (allowKeyboard) {
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
        }
        wasPortrait = Display.getInstance().isPortrait();
    }

    @Override
    protected void deinitialize() {
        // Unregisters whether or not allowKeyboard was set.
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    /**
     * Places components by Integer constraint rather than grid order. TOP components span the top
     * width, MIDDLE ones take their preferred height, KEY ones fill a fixed 4 by 3 grid of square
     * cells, and BOTTOM ones share a row or stack. Cell size comes from the first component's
     * preferred height.
     */
    public class KeyLayout extends GridLayout {
        
        public final static int TOP = 0;
        public final static int KEY = 1;
        public final static int BOTTOM = 2;
        public final static int BOTTOM_FIRST = 3;
        public final static int MIDDLE = 4;

        private int margin = m;
        /**
         * Fixed here rather than taken from KEYS, so four key rows of height are always reserved.
         */
        private int rows = 4;
        private int columns = 3;
        private int count = 0;
        private int topColumns = 3;
        
        private ArrayList<Component> top = new ArrayList<Component>();
        private ArrayList<Component> keys = new ArrayList<Component>();
        private ArrayList<Component> bottom = new ArrayList<Component>();
        private ArrayList<Component> middle = new ArrayList<Component>();
        
        /**
         * pSize and laidOut cache the first result; changes to components, topColumns or
         * layoutBottomVertically after that are not reflected.
         */
        private Dimension pSize;
        private boolean laidOut = false;
        private boolean layoutBottomVertically;
        
        public KeyLayout() {
            super(4, 3);
        }
        
        @Override
        @SuppressWarnings("empty-statement")
        public void layoutContainer(Container parent) {
            // Bounds are computed on the first call only; later calls keep them.
            if (!laidOut) {
                laidOut = true;
                Style s = parent.getStyle();
                s.getPaddingLeft(parent.isRTL());
                int y = s.getPaddingTop();
                // With size 100, margin 10 and topColumns 3: topWidth 320, keysWidth 320, and a
                // single bottom button gets bottomW 320, so totalWidth is 320 and initX is 0.
                int size = getSize();
                int bottomW = getBottomWidth();
                int topWidth = size * topColumns + margin * (topColumns - 1);
                // Buttons in a horizontal bottom row are separated by twice the margin.
                int bottomTotal = layoutBottomVertically ? bottomW : bottomW * bottom.size() + margin * 2 * (bottom.size() - 1);
                int totalWidth = Math.max(bottomTotal, topWidth);
                int keysWidth = getKeysWidth();
                int initX = totalWidth / 2 - keysWidth / 2;
                
                {
                    Component cmp;
                    for (int i = 0; i < top.size(); i++) {
                        cmp = top.get(i);
                        cmp.setWidth(topWidth);
                        cmp.setHeight(size);
                        cmp.setX(totalWidth / 2 - topWidth / 2);
                        cmp.setY(y);
                        // Each TOP component takes one cell height plus a margin.
                        y += cmp.getHeight() + margin;
                    }
                    
                    for (int i = 0; i < middle.size(); i++) {
                        cmp = middle.get(i);
                        // MIDDLE components use their own margins and preferred height instead of
                        // the cell size.
                        y += cmp.getStyle().getMarginTop();
                        cmp.setWidth(topWidth);
                        cmp.setHeight(cmp.getPreferredH());
                        cmp.setX(totalWidth / 2 - topWidth / 2);
                        cmp.setY(y);
                        y += cmp.getHeight() + cmp.getStyle().getMarginBottom();
                    }

                    for (int i = 0; i < keys.size(); i++) {
                        // Row is 1-based: index 4 with 3 columns is row 2, col 1, placed at initX
                        // + 110 and y + 110 with the sample numbers.
                        int row = i / columns + 1;
                        int col = i % columns;
                        cmp = keys.get(i);
                        cmp.setWidth(size);
                        cmp.setHeight(size);
                        cmp.setX(initX + col * (size + margin));
                        cmp.setY(y + (row - 1) * (size + margin));
                    }
                    
                    // Steps past four rows even if fewer keys were added, so the bottom row's
                    // position does not depend on the key count.
                    y += rows * (size + margin);
                    
                    for (int i = 0; i < bottom.size(); i++) {
                        cmp = bottom.get(i);
                        cmp.setWidth(bottomW);
                        cmp.setHeight(size);
                        // Stacked buttons share one x and step down by a cell; a row of buttons
                        // steps right by bottomW plus two margins.
                        if (layoutBottomVertically) {
                            cmp.setX(totalWidth / 2 - bottomTotal / 2);
                            cmp.setY(y + i * (size + margin));
                        } else {
                            cmp.setX(totalWidth / 2 - bottomTotal / 2 + i * (bottomW + margin * 2));
                            cmp.setY(y);
                        }
                    }                    
                }
            }
        }

        /**
         * Height is one cell per TOP component, the four key rows and the bottom rows, with
         * margins between cells, plus each MIDDLE outer height. With size 100, margin 10, one TOP
         * and one BOTTOM: vCells 6, height 600 + 50 = 650 before the parent's padding.
         */
        @Override
        public Dimension getPreferredSize(Container parent) {
            if (pSize == null) {
                int size = getSize();
                int bottomRows = layoutBottomVertically ? bottom.size() : !bottom.isEmpty() ? 1 : 0;
                int bottomTotal = layoutBottomVertically ? getBottomWidth() : (bottom.size() * getBottomWidth() + margin * 2 * (bottom.size() - 1));
                int vCells = top.size() + rows + bottomRows;
                int width = Math.max(size * columns + m, bottomTotal);
                
                int height = size * vCells + margin * (vCells - 1);
                width = Math.max(width, size * topColumns + margin * (topColumns - 1));
                
                for (Component cmp : middle) {
                    height += cmp.getOuterPreferredH();
                }                
                
                Style s = parent.getStyle();
                pSize = new Dimension(width + s.getHorizontalPadding(), height + s.getVerticalPadding());
            }
            return pSize;
        }

        /**
         * Takes the preferred height of the first key, else of the first TOP or BOTTOM component,
         * else 0; keys are built with setSquare, so that height also serves as cell width.
         */
        public int getSize() {
            int size = 0;
            if (!keys.isEmpty()) {
                size = keys.get(0).getPreferredH();
            } else if (!top.isEmpty()) {
                size = top.get(0).getPreferredH();
            } else if (!bottom.isEmpty()) {
                size = bottom.get(0).getPreferredH();
            }
            return size;
        }

        public int getKeysWidth() {
            return getSize() * columns + margin * (columns - 1);
        }
        
        public void setTopWidth(int cells) {
            topColumns = cells;
        }

        /**
         * Bottom buttons share a width: the widest preferred width, stretched if together they are
         * narrower than the key grid. With keysWidth 320 and two buttons preferring 120, 240 <
         * 320, so each gets (320 - 10) / 2 = 155.
         */
        public int getBottomWidth() {
            int width = 0;
            if (!bottom.isEmpty()) {
                int keysWidth = getKeysWidth();
                for (Component cmp : bottom) {
                    width = Math.max(width, cmp.getPreferredW());
                }
                if (width * bottom.size() < keysWidth) {
                    width = (keysWidth - margin * (bottom.size() - 1))/bottom.size();
                }
            }
            
            return width;
        }
        
        /**
         * Gives bottom buttons the same padding m as the grid keys.
         */
        private void addBottom(int index, Component cmp) {
            bottom.add(index, cmp);
            if (cmp instanceof SelnotoButton) {
                ((SelnotoButton)cmp).setPadding(m);
            }
        }

        /**
         * Controls whether the bottom buttons are stacked vertically instead of placed in a single row.
         * @param layoutBottomVertically 
         */
        public void setLayoutBottomVertically(boolean layoutBottomVertically) {
            this.layoutBottomVertically = layoutBottomVertically;
        }
        
        /**
         * Returning true makes the container pass each component's constraint to
         * addLayoutComponent, which sorts it into its list.
         */
        @Override
        public boolean isConstraintTracking() {
            return true;
        }


        /**
         * A component added without an Integer constraint, or with an unknown one, is kept in no
         * list and is never positioned.
         */
        @Override
        public void addLayoutComponent(Object name, Component comp, Container c) {
            if (name instanceof Integer) {
                switch ((Integer)name) {
                    case TOP:
                        top.add(comp);
                        break;
                    case KEY:
                        keys.add(comp);
                        break;
                    case BOTTOM:
                        addBottom(bottom.size(), comp);
                        break;
                    case BOTTOM_FIRST:
                        addBottom(0, comp);
                        break;
                    case MIDDLE:
                        this.middle.add(comp);
                        break;
                }
            }
        }

        /**
         * Tries top, then keys, then bottom, stopping at the first list that held the component.
         */
        @Override
        public void removeLayoutComponent(Component comp) {
            if (!top.remove(comp) && !keys.remove(comp)) {
                bottom.remove(comp);
            }
        }        
    }

}
