/*
 * Shows a modal error panel saying the terminal needs an upgrade, with one exit button that sends
 * an exit request to the web service. show and hide are synchronized and guarded by onScreen, so
 * repeated calls open at most one modal and close it once. While the panel is initialized it is
 * registered with the key dispatcher. A bump-bar key picked by the configured bar type then
 * presses the exit button, so a keyboard-only terminal can leave the screen.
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

public class TerminalUpgradeRequired extends Container implements KeyEventListener {

    private final int margin = Utilities.getMargin();

    protected boolean onScreen = false;
    protected SelnotoButton exit = new SelnotoButton.Builder()
            .setIcon("logout")
            .setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase())
            .setBgColor(0xd5305a)
            .addActionListener(ev->exit())
            .build();

    /**
     * Defaults to the logic-controls type (0) until the constructor reads the configured value.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    public TerminalUpgradeRequired() {
        super(new BorderLayout());

        SpanLabel label = new SpanLabel(ResourceBundle.getInstance().getString("TERMINAL_UPGRADE_REQUIRED"));
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getTextAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);

        // Starts selected; enter() later acts on this same button.
        exit.setSelected(true);

        // The configured value must be 0, 1 or 2 to match a branch in keyCodePressed; any other
        // value makes every key press do nothing.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(exit));

    }

    private void exit() {
        // The processing overlay covers the blocking request, and the finally block removes it
        // even when the request throws; the exception is only logged.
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
        if(!onScreen) {
            Modal modal = new Modal(ResourceBundle.getInstance().getString("ERROR"), this);
            modal.hideX(true);
            modal.setDisposeWhenPointerOutOfBounds(false);
            // The flag is set before the modal is shown, so another show() call made while it is
            // displayed sees true and returns.
            onScreen = true;
            modal.show();
        }
    }

    public synchronized void hide() {
        if(onScreen) {
            // Cleared before closing so a later show() can open a fresh modal.
            onScreen = false;
            Utilities.close(this);
        }
    }

    private void enter() {
        // Goes through the exit button rather than calling exit() directly, so a key press takes
        // the same path as a tap.
        exit.press(true);
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registration is paired with removal in deinitialize, so keys are handled only while the
        // panel is attached.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // The key work is queued on the UI thread, because enter() presses a UI component.
        Display.getInstance().callSerially(()->{
            int code = keyCode;
            // Each bar type has one confirm key: Enter for logic controls, 5 for TG3-20 and H for
            // QSR.
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_ENTER: enter(); break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_5: enter(); break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_H: enter(); break;
                }
            }
        });
    }
}
