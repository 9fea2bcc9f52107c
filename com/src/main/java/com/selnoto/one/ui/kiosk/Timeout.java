/*
 * Shows a modal "are you still there" countdown for an idle kiosk session. Once attached, and when
 * the session timeout is positive, startTimer runs a one-shot task that ends the session after the
 * configured seconds and a once-a-second task that updates the display. Any pointer press on the
 * modal or any key press closes the modal and re-enables the form's timeout. Detaching always
 * cancels the timer and unregisters the listeners.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.Timer;
import java.util.TimerTask;

public class Timeout extends Modal implements ActionListener, KeyEventListener {
    private final Container container = new Container(new BorderLayout());
    private final Label label;
    private final Label countdown = new Label();
    /**
     * This value drives both the session end (timeout * 1000 ms) and the starting countdown value.
     */
    private final int timeout = Configuration.getKioskAdditionalTimeout(); // Seconds

    private Timer timer;
    private boolean timerListenersActive;
    /**
     * Only decremented by the countdown task; it is set from timeout just once, at construction.
     */
    private int secondsLeft = timeout; 

    public Timeout() {
        super(ResourceBundle.getInstance().getString("ARE_YOU_STILL_THERE"));
        label = new Label();
        updateLabel();
        countdown.setText(Integer.toString(secondsLeft));
        
        label.getAllStyles().setFont(Utilities.font(Configuration.getKioskTimeoutLabelFontSize(), "MainBold"));
        label.getAllStyles().setFgColor(0x0C0D34);
        label.getAllStyles().setAlignment(Component.CENTER);
        countdown.getAllStyles().setFont(Utilities.font(Configuration.getKioskTimeoutCountdownFontSize(), "MainBold"));
        countdown.getAllStyles().setFgColor(0x0C0D34);
        countdown.getAllStyles().setAlignment(Component.CENTER);
        
        setContent(container);
        container.add(BorderLayout.SOUTH, label);
        container.add(BorderLayout.CENTER, countdown);
        
        hideX(true);
    }
 
    /**
     * The one-second case uses its own string; any other count is passed as a parameter, e.g. 5
     * fills the "X seconds" message.
     */
    private void updateLabel() {
        if(secondsLeft == 1) {
            label.setText(ResourceBundle.getInstance().getString("LOGGING_OUT_IN_1_SECOND"));
        } else {
            String[] params = { Integer.toString(secondsLeft) };
            label.setText(ResourceBundle.getInstance().getString("LOGGING_OUT_IN_X_SECONDS", params));
        }
    }
    
    public void startTimer() {
        try {
            // Cancelling the old Timer first keeps a second call from leaving two sets of tasks
            // running.
            if(timer != null) {
                timer.cancel();
            } 
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On the EDT, it closes the modal, abandons any order still checked out and
                    // returns to the welcome screen. With a 30-second timeout this runs at 30000
                    // ms.
                    Display.getInstance().callSerially(() -> {
                        Utilities.close(Timeout.this);
                        if (FormManager.getCheckedOutOrder() != null) {
                            FormManager.cancelOrder();
                        }
                        FormManager.show(new StartScreen());
                    });
                }
            }, timeout * 1000);
            // The first tick comes after 1 s and then every second, so the display counts 29, 28
            // and so on down toward the moment the session ends.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Display.getInstance().callSerially(() -> {
                        --secondsLeft;
                        updateLabel();
                        countdown.setText(Integer.toString(secondsLeft));
                        revalidate();
                    });
                }
            }, 1000, 1000);
        } catch(Exception e) {
            Log.e(e);
        }
        // The flag keeps repeated startTimer calls from registering the same listeners twice;
        // cancelTimer clears it.
        if(!timerListenersActive) {
            addPointerPressedListener(this);
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
            timerListenersActive = true;
        }
    } 

    public void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerListenersActive) {
            removePointerPressedListener(this);
            KeyEventDispatcher.getInstance().removeKeyEventListener(this);
            timerListenersActive = false;
        }
    }
    
    /**
     * Closing the modal detaches it, which cancels the timer through deinitialize, and the form's
     * own timeout starts counting idle time again.
     */
    private void restartTimer() {
        Utilities.close(this);
        FormManager.getForm().setTimeoutEnabled(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        restartTimer();
    }

    @Override
    public void keyCharPressed(char keyChar) {
        // Key events are routed through callSerially so the modal is closed on the EDT.
        Display.getInstance().callSerially(() -> restartTimer());
    }
    
    @Override
    public void keyCodePressed(int keyCode) {
       Display.getInstance().callSerially(() -> restartTimer());
    }
    
    @Override
    public void deinitialize() {
        // The timer and listeners are cleaned up before the modal detaches, so a countdown never
        // outlives the modal.
        cancelTimer();
        super.deinitialize();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        
        // A non-positive session timeout turns the countdown off; the modal then just shows its
        // initial count.
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }

}
