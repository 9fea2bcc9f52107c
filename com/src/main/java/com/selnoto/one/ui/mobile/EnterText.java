/*
 * Shows a modal text input with optional minimum and maximum lengths, and returns the entered text
 * or null. Every text change updates the enter button and the character counter. The keyboard's
 * done action presses enter only when it is enabled. The enter button marks the entry as submitted
 * and closes the modal, so show can read the result.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class EnterText extends Container implements DataChangedListener, ActionListener {
    private final Integer min;
    private final Integer max;
    private final SelnotoInput input = new SelnotoInput();
    private final SelnotoButton enter = SelnotoButton.Builder.ok()
            .setText(ResourceBundle.getInstance().getString("ENTER"))
            .addActionListener(ev -> enter()).build();
    /**
     * Stays null until getCharLabel is called, and until then updateCharLabel does nothing.
     */
    private Label charLabel;
    private boolean submitted;

    private EnterText(String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password) {
        super(new BorderLayout());
        
        input.setEditable(true);
        input.setText(init);
        // The listener is added after the initial text is set, so that setText does not trigger
        // dataChanged.
        input.addDataChangedListener(this);
        input.setDoneListener(this);
        if (shiftFirstLetter) {
            input.setConstraint(TextField.INITIAL_CAPS_SENTENCE);
        }
        if (password) {
            // The password flag is OR-ed in, so an earlier initial-caps constraint is kept.
            input.setConstraint(input.getConstraint() | TextArea.PASSWORD);
        }
        
        if (max != null) {
            input.setMaxSize(max);
        }
        
        add(BorderLayout.CENTER, input);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(enter));
        this.min = min;
        this.max = max;
        
        // Runs after min is assigned because it reads it; with init "ab" and min 3, enter starts
        // disabled.
        updateEnter();
    }

    private void enter() {
        submitted = true;
        Utilities.close(this);
    }

    private boolean isSubmitted() {
        return submitted;
    }

    private String getText() {
        String text = input.getText();
        // Text longer than max is cut back to the first max characters.
        return max != null && text.length() > max ? text.substring(0, max) : text;
    }

    private void updateEnter() {
        // Leading and trailing spaces do not count towards the minimum.
        enter.setEnabled(min == null || input.getText().trim().length() >= min);
    }
    
    private void updateCharLabel(){
        if (charLabel != null) {
            // The minimum check uses trimmed length, while the maximum and the remaining count use
            // the raw length. Example: with max 10, typing 10 characters shows 0 remaining in red.
            boolean aboveMin = min == null || input.getText().trim().length() >= min;
            boolean belowMax = max == null || input.getText().length() < max;
            String charStr = null;
            if(!aboveMin){
                // With min 4 and text "ab " this shows 2 characters required.
                charStr = ResourceBundle.getInstance().getString("X_CHAR_REQ", new String[]{Integer.toString(min - input.getText().trim().length())} );
            } else if (max != null) {
                charStr = ResourceBundle.getInstance().getString("X_CHAR_REM", new String[]{Integer.toString(max - input.getText().length())} );
            }
            charLabel.setText(charStr);
            charLabel.getAllStyles().setFgColor(aboveMin && belowMax ? Utilities.FONT_COLOR : 0xd5305a);
            revalidate();
        }
    }
    
    public Label getCharLabel() {
        // Each call creates and stores a new label, so only the most recently returned label is
        // updated.
        charLabel = new Label();
        charLabel.getAllStyles().setFont(com.selnoto.one.ui.Utilities.font(Configuration.getLargeFontSize()/2, "MainBold"));
        updateCharLabel();
        return charLabel;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Editing starts and the virtual keyboard opens once the component is initialized, so the
        // user can type at once.
        Display.getInstance().invokeAndBlock(() -> {
            Display.getInstance().callSerially(() -> {
                input.startEditing();
                Display.getInstance().fireVirtualKeyboardEvent(true);
            });
        });
    }        

    @Override
    public void dataChanged(int type, int index) {
        updateEnter();
        updateCharLabel();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (enter.isEnabled()) {
            enter.press(true);
        }
    }

    /**
     * Returns null unless enter was pressed, and a submitted result is cut down to max characters.
     */
    public static String show(String titleText, String init, Integer min, Integer max, boolean shiftFirstLetter, boolean password) {
        EnterText enterText = new EnterText(init, min, max, shiftFirstLetter, password);
        Modal modal = new Modal(titleText, enterText);
        modal.addTopRight(enterText.getCharLabel());
        modal.show(90, true);

        return enterText.isSubmitted() ? enterText.getText() : null;
    }
}
