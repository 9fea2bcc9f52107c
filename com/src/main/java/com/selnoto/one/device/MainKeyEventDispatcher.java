/*
 * Acts as a singleton AWT KeyEventDispatcher. While registered with the current
 * KeyboardFocusManager, it copies key presses from the standard key area into
 * com.selnoto.util.KeyEventDispatcher without consuming them.
 */
package com.selnoto.one.device;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

public class MainKeyEventDispatcher implements java.awt.KeyEventDispatcher {
    private static MainKeyEventDispatcher mainKeyEventDispatcher = null;

    private MainKeyEventDispatcher() {}

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls get the same object.
     */
    public static synchronized MainKeyEventDispatcher getInstance() {
        if (mainKeyEventDispatcher == null) {
            mainKeyEventDispatcher = new MainKeyEventDispatcher();
        }
        return mainKeyEventDispatcher;
    }

    public void connect() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    public void disconnect() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Keypad and left or right keys such as Shift are skipped. Example: 'a' gives
        // keyCharPressed('a') then keyCodePressed(VK_A), while F1 gives only keyCodePressed
        // because it has no character.
        if(keyEvent.getID() == KeyEvent.KEY_PRESSED && keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_STANDARD) {
            if(keyEvent.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                com.selnoto.util.KeyEventDispatcher.getInstance().keyCharPressed(keyEvent.getKeyChar());
            }
            com.selnoto.util.KeyEventDispatcher.getInstance().keyCodePressed(keyEvent.getKeyCode());
        }
        // Returning false lets AWT keep dispatching the event to the focused component.
        return false;
    }

}
