/*
 * Base for login screens: it wires an authentication keypad, break clock-in/out and a hidden
 * corner-tap gesture that reveals a reset control. Subclasses place the four corner containers and
 * the keypad, and implement showReset to show or hide the reset control. The gesture is a small
 * state machine: each correct tap enables the next corner's pointer events and restarts a
 * five-second timer, and the timer's expiry disables the later corners again. clockBreak locks the
 * user on the server, toggles their break after confirmation and always unlocks once the lock
 * request has returned.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Timer;
import java.util.TimerTask;

public abstract class LoginAdapter extends Container implements AuthKeypad.AuthListener  {
    protected final Container topLButton = new Container(), topRButton = new Container(), bottomRButton = new Container(), bottomLButton = new Container();
    protected AuthKeypad keypad = new AuthKeypad(ResourceBundle.getInstance().getString("LOGIN").toUpperCase(), this);
    protected boolean showReset;

    private Timer timer;
    private ResetTimeoutTask resetTask;

    protected LoginAdapter(Layout layout) {
        super(layout);

        // Corner hit areas scale with the screen: a minimum side of 800 pixels gives 80-pixel
        // padding.
        int cornerSize = Math.round(Utilities.getMinSide() * 0.1f);

        topRButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomRButton .getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomRButton .getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        topLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        // Tapping the corners top-right, bottom-right, bottom-left, top-left within the timeout shows reset
        topRButton.setGrabsPointerEvents(true);

        topLButton.addPointerReleasedListener(ev -> topLeft());
        topRButton.addPointerReleasedListener(ev -> topRight());
        bottomLButton.addPointerReleasedListener(ev -> bottomLeft());
        bottomRButton.addPointerReleasedListener(ev -> bottomRight());

        keypad.removeBorders();
    }

    protected void reset() {
        FormManager.promptForReset(false);
        setShowReset(false);
    }

    /**
     * Calls the subclass hook before storing the flag, so the hook sees the old value in the
     * field.
     */
    private void setShowReset(boolean showReset) {
        showReset(showReset);
        this.showReset = showReset;
    }

    /**
     * Hides any shown reset and starts the timeout; this corner stays active, so tapping it again
     * restarts the sequence.
     */
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        setShowReset(false);
        startTask();
    }

    private void bottomRight() {
        bottomLButton.setGrabsPointerEvents(true);
        bottomRButton.setGrabsPointerEvents(false);
        startTask();
    }

    private void bottomLeft() {
        topLButton.setGrabsPointerEvents(true);
        bottomLButton.setGrabsPointerEvents(false);
        startTask();
    }

    /**
     * Final tap: shows reset and stops the timer so the reset control stays visible.
     */
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);
        setShowReset(true);
        stopTask();
    }

    /**
     * Returns the gesture to its start by disabling every corner except top-right.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);
        bottomLButton.setGrabsPointerEvents(false);
        bottomRButton.setGrabsPointerEvents(false);
    }

    /**
     * Creates the Timer lazily and cancels any pending task first, so each tap gives a fresh
     * five-second window.
     */
    private void startTask() {
        if (timer == null) {
            timer = new Timer();
        }

        stopTask();
        resetTask = new ResetTimeoutTask();
        timer.schedule(resetTask, 5000);
    }

    private void stopTask() {
        if (resetTask != null) {
            resetTask.cancel();
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so it is nulled for startTask to
     * recreate; a pending timeout is resolved at once by resetting the corners.
     */
    @Override
    protected void deinitialize() {
        super.deinitialize();
        if (timer != null) {
            timer.cancel();
            timer = null;
            if (resetTask != null) {
                resetTask = null;
                resetTimeout();
            }
        }
    }

    /**
     * The unlock in the inner finally runs whenever the lock request returned, even if it failed
     * or the user declined; if the lock request throws, no unlock is sent. The processing overlay
     * is always disposed.
     */
    protected void clockBreak(User user) {
        AsyncModal.showProcessing();
        try {
            if (user != null) {
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                try {
                    if (response != null && response.getMappable() instanceof Status) {
                        Status status = (Status)response.getMappable();
                        if (status.isSuccess()) {
                            response = FormManager.WSSERVICE.getRequest("/ui/attendance/" + user.getId() + "/isOnBreak");
                            if (response != null && response.getMappable() instanceof MappableBoolean) {
                                boolean process = false;
                                // A true isOnBreak value asks to end the break, otherwise to start
                                // one; the same break request is sent in both cases, only after a
                                // yes answer.
                                if (((MappableBoolean)response.getMappable()).getValue()) {
                                    if (Options.yesNo(ResourceBundle.getInstance().getString("BREAK"), ResourceBundle.getInstance().getString("BREAK_END_CONFIRM"))) {
                                        process = true;
                                    }
                                } else {
                                    if (Options.yesNo(ResourceBundle.getInstance().getString("BREAK"), ResourceBundle.getInstance().getString("BREAK_START_CONFIRM"))) {
                                        process = true;
                                    }
                                }
                                if (process) {
                                    FormManager.WSSERVICE.getRequest("/ui/attendance/" + user.getId() + "/break");
                                }
                            }
                        }
                    }
                } finally {
                    FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Prompts for credentials titled with the BREAK string; a null result means no user was
     * authenticated and nothing is sent.
     */
    protected void clockBreak() {
        AuthUser authUser = AuthKeypad.authenticate(ResourceBundle.getInstance().getString("BREAK"));
        if (authUser != null) {
            clockBreak(authUser.getUser());
        }
    }

    @Override
    public void userFound(AuthUser authUser) {
        // A failed login clears the keypad so the next code starts empty.
        if (!FormManager.login(authUser.getUser(), false)) {
            keypad.clearInput();
        }
    }

    protected abstract void showReset(boolean show);

    /**
     * Runs on the timer thread, so the state change is passed to the UI thread through
     * callSerially.
     */
    private class ResetTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                resetTask = null;
                resetTimeout();
            });
        }
    }
}
