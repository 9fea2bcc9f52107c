/*
 * Shows a modal error panel saying the terminal is not authorized. It has an Exit button, plus a
 * Reset button that prompts for a reset on non-KVD terminals. show() and hide() are synchronized
 * and guarded by onScreen, so only one modal is open at a time. Bump-bar keys support only enter,
 * mapped by the configured bar type, and it always presses Exit.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

/**
 * Terminal Not Authorized form
 */
public class TerminalNotAuthorized extends Container implements KeyEventListener {
    private final int margin = Utilities.getMargin();
    protected boolean onScreen = false;
    protected SelnotoButton exit = new SelnotoButton.Builder()
            .setIcon("logout")
            .setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase())
            .setBgColor(0xd5305a)
            .setMargin(0, 0, 0, 0)
            .addActionListener((ev) -> exit()).build();

    /**
     * Calls FormManager.promptForReset with true; it is added only on non-KVD terminals.
     */
    protected SelnotoButton reset = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("RESET").toUpperCase())
            .setIcon("logout")
            .setBgColor(0xd5305a)
            .setMargin(0, 0, 0, 0)
            .addActionListener((ev) -> FormManager.promptForReset(true)).build();

    /**
     * Same type codes as the disabled-terminal panel: 0 is the default, 1 and 2 change the enter
     * key, and other values ignore all keys.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    public TerminalNotAuthorized() {
        super(new BorderLayout());
        SpanLabel label = new SpanLabel(ResourceBundle.getInstance().getString("TERMINAL_NOT_AUTHORIZED"));
        Container buttons = new Container(BoxLayout.xCenter());
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getTextAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        // Exit starts selected because it is the only button the keys can reach.
        exit.setSelected(true);
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        buttons.add(exit);
        if (!FormManager.isKVD()) {
            buttons.add(reset);
            // Half the margin on each facing side gives one full margin between the buttons; a
            // margin of 10 gives 5 plus 5.
            exit.getAllStyles().setMarginRight(margin / 2);
            reset.getAllStyles().setMarginLeft(margin / 2);
        }
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, buttons);
    }

    /**
     * Sends the exit request and ignores the response; the panel stays open until hide() or other
     * code closes it.
     */
    private void exit() {
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.getRequest("/ui/terminal/exit");
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    public synchronized void show() {
        if (!onScreen) {
            Modal modal = new Modal(ResourceBundle.getInstance().getString("ERROR"), this);
            // With no close button and no dismissal by tapping outside, the modal closes only
            // through hide() or other code.
            modal.hideX(true);
            modal.setDisposeWhenPointerOutOfBounds(false);
            onScreen = true;
            modal.show();
        }
    }

    public synchronized void hide() {
        if (onScreen) {
            // The flag is cleared before closing, so a later show() can open the modal again.
            onScreen = false;
            Utilities.close(this);
        }
    }

    private void enter() {
        // Always presses Exit, whatever is selected, so Reset cannot be reached by keys.
        exit.press(true);
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The listener is registered only while the panel is initialized and is removed in
        // deinitialize().
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char keyChar) {
        // Do nothing, overriding interface
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Runs on the EDT because pressing the button triggers UI work.
        Display.getInstance().callSerially(() -> {
            int code = keyCode;
            // The enter key is ENTER for LOGIC_CONTROLS, 5 for TG3_20 and H for QSR; every other
            // key is ignored.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_ENTER:
                        enter();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_5:
                        enter();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_H:
                        enter();
                        break;
                }
            }
        });
    }
}
