/*
 * Shows a modal error panel saying the terminal is disabled, with Enable and Exit buttons. show()
 * and hide() are synchronized and guarded by onScreen, so repeated calls open at most one modal.
 * Enable sends an enable request; on success it closes the panel, and if future orders were
 * deleted it keeps attempting an exit until one succeeds. Bump-bar keys, mapped by a configured
 * bar type, move the selection between the two buttons and press the selected one.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

/**
 * Terminal Disabled form
 */
public class TerminalDisabled extends Container implements KeyEventListener {
    private final int            margin = Utilities.getMargin();
    /**
     * Set before the modal is shown and cleared in hide(); show() checks it to avoid stacking
     * modals.
     */
    protected boolean onScreen = false;
    protected SelnotoButton enableTerminal = new SelnotoButton.Builder()
            .setIcon("terminal")
            .setText(ResourceBundle.getInstance().getString("TERMINAL_ENABLE").toUpperCase())
            .setBgColor(0x48c0b9)
            .addActionListener((ev) -> enableTerminal()).build();
    protected SelnotoButton exit = new SelnotoButton.Builder()
            .setIcon("logout")
            .setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase())
            .setBgColor(0xd5305a)
            .addActionListener((ev) -> exit()).build();
    /**
     * Type codes 0, 1 and 2 choose the key map in keyCodePressed(); any other configured value
     * matches no branch, so all keys are ignored.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private SpanLabel label = new SpanLabel();
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;
    public TerminalDisabled() {
        super(new BorderLayout());
        label.setText(ResourceBundle.getInstance().getString("TERMINAL_DISABLED"));
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getTextAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        // Gives both buttons the same size so the row is symmetrical.
        Component.setSameSize(enableTerminal, exit);
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        // Enable starts selected, so the first enter key acts on it.
        enableTerminal.setSelected(true);
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(enableTerminal, exit));
    }

    private void enableTerminal() {
        // The processing overlay is removed in finally, even when the request throws.
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/terminal/enable/true");
            Mappable mappable = response.getMappable();
            // Only a Status response reporting success closes the panel; any other response leaves
            // it open.
            if (mappable instanceof Status && ((Status) mappable).isSuccess()) {
                Utilities.close(this);
                // When future orders were deleted the app must restart. A notification is shown,
                // then the exit is retried, showing the notification again after each failed
                // attempt.
                if (Terminal.deleteFutureOrders()) {
                    new Notification(ResourceBundle.getInstance().getString("MESSAGE"), ResourceBundle.getInstance().getString("NEEDS_RESTART")).show();
                    // Must exit
                    while (! FormManager.exit()) {
                        new Notification(ResourceBundle.getInstance().getString("MESSAGE"), ResourceBundle.getInstance().getString("NEEDS_RESTART")).show();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Sends the exit request and ignores the response; this method does not close the panel
     * itself.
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
        if (! onScreen) {
            Modal modal = new Modal(ResourceBundle.getInstance().getString("ERROR"), this);
            // With no close button and no dismissal by tapping outside, only the buttons or hide()
            // can close the modal.
            modal.hideX(true);
            modal.setDisposeWhenPointerOutOfBounds(false);
            // Enable is clickable only when a user disabled the terminal; the message text is
            // chosen by the same flag.
            enableTerminal.setEnabled(FormManager.getTerminalStatus().isDisabledByUser());
            label.setText(FormManager.getTerminalStatus().isDisabledByUser()
                    ? ResourceBundle.getInstance().getString("TERMINAL_DISABLED_BY_USER")
                    : ResourceBundle.getInstance().getString("TERMINAL_DISABLED"));
            onScreen = true;
            modal.show();
        }
    }

    /**
     * The flag is cleared before closing, so a later show() can open the modal again.
     */
    public synchronized void hide() {
        if (onScreen) {
            onScreen = false;
            Utilities.close(this);
        }
    }

    /**
     * With only two buttons, every arrow key swaps the selection; if neither is selected, nothing
     * changes.
     */
    private void arrowKey() {
        if (enableTerminal.isSelected()) {
            enableTerminal.setSelected(false);
            exit.setSelected(true);
        } else if (exit.isSelected()) {
            enableTerminal.setSelected(true);
            exit.setSelected(false);
        }
    }
    /**
     * Presses whichever button is selected; does nothing when neither is.
     */
    private void enter() {
        if (enableTerminal.isSelected()) {
            enableTerminal.press(true);
        } else if (exit.isSelected()) {
            exit.press(true);
        }
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Key events reach this panel only between initComponent() and deinitialize().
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
        // Handled on the EDT because the handlers change button state.
        Display.getInstance().callSerially(() -> {
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    // Arrow keys
                    case VK_LEFT:
                    case VK_UP:
                    case VK_RIGHT:
                    case VK_DOWN:
                        arrowKey();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // TG3_20 bars: 7, 9, A and C move the selection, and 5 acts as enter.
                switch (keyCode) {
                    // Arrow keys
                    case VK_7:
                    case VK_9:
                    case VK_A:
                    case VK_C:
                        arrowKey();
                        break;
                    case VK_5:
                        enter();
                        break;

                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                // QSR bars: D through G move the selection, and H acts as enter.
                switch (keyCode) {
                    // Arrow keys
                    case VK_D:
                    case VK_E:
                    case VK_F:
                    case VK_G:
                        arrowKey();
                        break;
                    case VK_H:
                        enter();
                        break;

                }
            }
        });
    }
}
