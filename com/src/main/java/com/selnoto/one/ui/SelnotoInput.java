/*
 * Text field that, when the device keyboard is not used, becomes non-editable and opens the app's
 * own entry UI on tap: a text dialog from Utilities.getText for STRING, a Numpad for NUMBER, and
 * Numpad amount entry for AMOUNT. The result is written back, and the optional Listener receives
 * the old and new text. AMOUNT fields hold their value as a long and show it formatted as
 * currency, and setText parses incoming strings into that long. The constructor styles the field
 * with a line border in KIOSK mode and a rounded border otherwise.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Font;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

public class SelnotoInput extends TextField {

    /**
     * When the device keyboard is used, STRING and NUMBER are passed unchanged to setConstraint.
     * AMOUNT always uses the Numpad.
     */
    public static final int STRING = 0;
    public static final int NUMBER = 2;
    public static final int AMOUNT = 5;

    /**
     * Pixel size used as padding on every side and halved for margins; with m = 10, padding is 10
     * and margins are 5.
     */
    private final int m = Utilities.getMargin();
    /**
     * Backing value for AMOUNT fields; the shown text is Formatter.formatCurrency of this number.
     */
    private long amount;
    private boolean shiftFirstLetter;
    private boolean password;
    /**
     * Stays null until setInputConstraint runs, and setText then takes the plain-text path. That
     * also covers calls made while the object is still being constructed.
     */
    private Integer constraint;
    /**
     * min and max are handed as they are to Utilities.getText for STRING and to the Numpad for
     * NUMBER; AMOUNT entry does not receive them.
     */
    private Integer min;
    private Integer max;
    private Integer fieldWidth;
    private Listener listener;

    private Keyboard.Validator validator;

    public SelnotoInput() {
        setHint("");

        Font font = Utilities.font(Configuration.getFontSize());
        Style s = getAllStyles();
        Style h = getHintLabel().getAllStyles();

        int borderColor = FormManager.getMode() == FormManager.KIOSK ? 0x86869a : Utilities.FONT_COLOR;

        Border b;
        if (FormManager.getMode() == FormManager.KIOSK) {
            b = Border.createLineBorder(1, borderColor);
        } else {
            b = RoundRectBorder.create().
                    strokeOpacity(255).
                    strokeColor(borderColor).
                    stroke(1, false).
                    cornerRadius(Utilities.getCornerRadius());
        }

        // Without the device keyboard the field cannot be typed into; setInputConstraint decides
        // how it is edited instead.
        setEditable(useDeviceKeyboard());
        setMaxSize(500);

        s.setBorder(b);
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setPadding(m, m, m, m);
        s.setFgColor(Utilities.FONT_COLOR);
        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        s.setMargin(m / 2, m /2, m / 2, m / 2);
        s.setFont(font);
        setScrollVisible(false);

        // Disabled state keeps a rounded border but is drawn at reduced opacity.
        getDisabledStyle().setOpacity(100);
        getDisabledStyle().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));

        h.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        h.setPadding(m, m, m, m);
        h.setFgColor(Utilities.FONT_COLOR);
        h.setFont(font);
        h.setMargin(m / 2, m /2, m / 2, m / 2);
    }

    public SelnotoInput(int constraint) {
        this();
        setInputConstraint(constraint);
    }

    public SelnotoInput(String text) {
        this();
        setText(text);
    }

    public SelnotoInput(int constraint, String text) {
        this(constraint);
        setText(text);
    }

    public SelnotoInput(int constraint, String text, Integer min, Integer max) {
        this(constraint);
        setText(text);
        this.min = min;
        this.max = max;
    }

    public SelnotoInput(String name, long amount) {
        this(AMOUNT);
        setName(name);
        setAmount(amount);
    }

    public SelnotoInput(int constraint, String text, String name, Integer min, Integer max) {
        this(constraint, text, min, max);
        setName(name);
    }

    public void setPassword () {
        this.password = true;
        // Adds the PASSWORD bit to the current constraint and sets the flag that makes the text
        // dialog and the Numpad mask the input.
        setConstraint(getConstraint() | TextField.PASSWORD);
    }

    public void setFieldWidth (int fieldWidth) {
        this.fieldWidth = fieldWidth;
    }

    public void setInputConstraint (int constraint) {

        // AMOUNT always goes through the Numpad, even where the device keyboard is available.
        if (!useDeviceKeyboard() || constraint == AMOUNT) {
            setEditable(false);
            addPointerReleasedListener((ev) -> {
                // A tap only opens the entry UI while the field is on a form.
                if(getComponentForm() != null) {
                    getListener(constraint).actionPerformed(new ActionEvent(this));
                }
            });
        } else {
            setConstraint(constraint);
            setEditable(true);
        }

        // The constraint is stored last, and setText reads it to choose between amount parsing and
        // plain text.
        this.constraint = constraint;
    }

    /**
     * The device keyboard is used in MOBILE mode once the UI has started. Before that it is used on
     * Android or iOS.
     */
    public static boolean useDeviceKeyboard() {
        // For example, once the UI has started in KIOSK mode this is false even on Android.
        return (FormManager.isUIStarted() && FormManager.getMode() == FormManager.MOBILE) ||
               !FormManager.isUIStarted() && (Configuration.isAndroid() || Configuration.isIOS());
    }

    public void setShiftFirstLetter() {
        // The configuration call decides whether the flag is set; if it returns false, the field
        // keeps its current setting.
        if (Configuration.setShiftFirstLetter()) {
            shiftFirstLetter = true;
        }
    }

    public void setValidator (Keyboard.Validator validator) {
        this.validator = validator;
    }

    private ActionListener getListener(int constraint) {
        ActionListener listener = null;
        switch (constraint) {
            case STRING:
                listener = ev -> string();
                break;
            case NUMBER:
                listener = ev -> number();
                break;
            case AMOUNT:
                listener = ev -> amount();
                break;
        }

        return listener;
    }

    private void string() {
        // A null result leaves the text unchanged and the listener is not called.
        String text = Utilities.getText(getName(), getText(), min, max, shiftFirstLetter, password, validator);
        if (text != null) {
            String oldText = getText();
            setText (text);
            if (listener != null) {
                listener.textChanged(oldText, text);
            }
        }
    }

    private void number() {
        // Current text is offered as the Numpad hint only when it is non-empty and numeric.
        String init = !getText().isEmpty() && StringUtils.isNumeric(getText()) ? getText() : null;
        Numpad numpad = new Numpad();
        numpad.setMin(min);
        numpad.setMax(max);

        if (password) {
            numpad.setPassword();
        }

        if (fieldWidth != null) {
            numpad.setFieldWidth(fieldWidth);
        }

        if (init != null) {
            numpad.setHint(init);
        }

        String number = Numpad.getNumberStr(getName(), numpad);
        // A null or empty Numpad result keeps the old text, so this path cannot clear the field.
        if (number != null && !number.isEmpty()) {
            String oldText = getText();
            setText(number);
            if (listener != null) {
                listener.textChanged(oldText, number);
            }
        }
    }

    private void amount() {
        // The current amount is passed as the starting value; a null result leaves it unchanged.
        Long amount = Numpad.getAmount(getName(), getAmount());
        if (amount != null) {
            String oldText = getText();
            setAmount(amount);
            if (listener != null) {
                // The new text is read back after setAmount, so the listener receives the
                // formatted currency string.
                listener.textChanged(oldText, getText());
            }
        }
    }

    @Override public void setText (String text) {
        // For AMOUNT, a plain long such as "1250" is tried first, then Formatter.parseAmount for
        // formatted input. If both fail, the failure is logged and the previous amount and text
        // are kept.
        if (constraint != null && constraint == AMOUNT) {
            try {
                setAmount(Long.parseLong(text));
            } catch (Exception e) {
                try {
                    setAmount(Formatter.parseAmount(text));
                } catch (Exception ex) {
                    Log.p("Amount string " + text + " is imparsable");
                }
            }
        } else {
            super.setText(text);
        }
    }

    public void setAmount(long amount) {
        this.amount = amount;
        // super.setText is used so the formatted string does not go back through the parsing in
        // setText.
        super.setText(Formatter.formatCurrency(amount));
    }

    public long getAmount() {
        return amount;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    /**
     * These setters apply to every style state (normal, selected, pressed, disabled).
     */
    public void setFont(Font font) {
        getAllStyles().setFont(font);
    }

    public void setFontColor(int color) {
        getAllStyles().setFgColor(color);
    }

    public void setBgTransparency(int value) {
        getAllStyles().setBgTransparency(value);
    }

    public void setBorder(Border border) {
        getAllStyles().setBorder(border);
    }

    /**
     * Stored as the component name, which each entry method passes as the first argument to its
     * dialog.
     */
    public void setTitle(String title) {
        setName(title);
    }

    /**
     * Called only after an entry dialog returns a value that was applied to the field.
     */
    public interface Listener {
        void textChanged(String oldText, String newText);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
