/*
 * Shows a startup screen with a centred logo and spinning progress icon, and hides a reset gesture
 * in its four corners. Each corner is an empty padded container layered over the logo, and tapping
 * them in the order top right, bottom right, bottom left, top left passes pointer grabbing from
 * corner to corner and finally reveals a reset button. Every tap before the last restarts a five
 * second Timer whose task, run back on the UI thread, takes grabbing away from every corner but
 * the top right, so the sequence must start over. The reset button, once the code is verified,
 * deletes stored terminal and profile data and exits.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.ResourceBundle;

import java.util.Timer;
import java.util.TimerTask;

public class SplashForm extends Form {
    private final Container topLButton = new Container();
    private final Container topRButton = new Container();
    private final Container bottomRButton = new Container();
    private final Container bottomLButton = new Container();
    /**
     * Created lazily by showReset the first time the sequence completes; afterwards it is only
     * shown or hidden.
     */
    private SelnotoButton reset;
    /**
     * Created on the first tap and dropped in deinitialize, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer timer;
    /**
     * Latest scheduled timeout; stopTask cancels it, but only the task itself or deinitialize sets
     * it to null.
     */
    private ResetTimeoutTask resetTask;
    
    public SplashForm(Resources res) {
        super(new LayeredLayout());
        
        Container container = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
        InfiniteProgress progress = new InfiniteProgress();
        Container loading = FlowLayout.encloseCenterMiddle(progress);
        // Corner hit areas scale with the shorter screen side: on a 1080 by 1920 display minSide
        // is 1080, cornerSize is 108 pixels, and the progress icon gets 54.
        int minSide = Math.min(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight());
        int cornerSize = Math.round(minSide * 0.1f);
        setUIID("Background");
        progress.setAnimation(Utilities.getIcon("refresh", 0xffffff, cornerSize / 2));
        progress.getStyle().setFgColor(0xffffff);
        loading.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        loading.getAllStyles().setMarginTop(16);
        // The containers are empty, so this pixel padding is what gives each corner its touchable
        // size.
        topRButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomRButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        topLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Hidden reset sequence: top right, bottom right, bottom left, top left
        topRButton.setGrabsPointerEvents(true);
        // Only the top right corner grabs pointer events at first, so it is the one entry point to
        // the sequence.
        topLButton.addPointerReleasedListener(ev -> {
            topLeft();
        });
        topRButton.addPointerReleasedListener(ev -> {
            topRight();
        });
        bottomLButton.addPointerReleasedListener(ev -> {
            bottomLeft();
        });
        bottomRButton.addPointerReleasedListener(ev -> {
            bottomRight();
        });
        // The logo layer is added first so the four corner layers, each pinned by its FlowLayout
        // wrapper, sit above it in the LayeredLayout.
        container.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(new Label(res.getImage("tonic_primarylogo.png")), loading));
        add(container);
        add(FlowLayout.encloseIn(topLButton));
        add(FlowLayout.encloseRight(topRButton));
        add(FlowLayout.encloseBottom(bottomLButton));
        add(FlowLayout.encloseRightBottom(bottomRButton));
        
    }
    
    private void reset() {
        // Nothing happens unless FormManager.verifyResetCode returns true; data is deleted before
        // exiting, and an exception is only logged, leaving the app running.
        if (FormManager.verifyResetCode()) {
            try {
                Terminal.deleteStore(null, false);
                Profile.delete();
                Display.getInstance().exitApplication();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * The first call with true builds the button and adds it as a top-left layer; later calls only
     * toggle it, and false before any true just revalidates.
     */
    private void showReset(boolean showReset) {
        if (showReset && reset == null) {
            // Button font and margins come from 3% of the shorter screen side, for example
            // round(1080 * 0.03) = 32 pixels.
            int size = Math.round(Math.min(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight()) * 0.03f);
            Utilities.fontPixels(size);
            reset = new SelnotoButton.Builder()
                 .setText(ResourceBundle.getInstance().getString("RESET").toUpperCase())
                 .setIcon("logout").setBgColor(0xd5305a).setMargin(size / 2, 0, size / 2, 0)
                 .setFont(Utilities.fontPixels(size))
                 .addActionListener(ev -> {
                       reset();
            }).build();
            add(FlowLayout.encloseIn(reset));
        }
        if (reset != null) {
            reset.setVisible(showReset);
        }
        // Revalidate so a newly added or re-shown button gets laid out.
        revalidate();
    }
    
    /**
     * First step: arms the bottom right corner and hides any reset button left from an earlier
     * run. Top right never loses grabbing, so tapping it again restarts the sequence.
     */
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        showReset(false);
        startTask();
    }
    
    /**
     * Passes grabbing on to the next corner and drops it here, so repeated taps on this corner
     * count once; each step gives a fresh five seconds.
     */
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
     * Final step: disarms top left (the other corners were disarmed by earlier steps), shows the
     * button and cancels the pending timeout.
     */
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);
        showReset(true);
        stopTask();
    }
    
    /**
     * Restores the starting state where only top right grabs events; the reset button's visibility
     * is left as it is.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);
        bottomLButton.setGrabsPointerEvents(false);
        bottomRButton.setGrabsPointerEvents(false);
    }
    
    /**
     * Cancels any pending timeout before scheduling a new one, so only the five seconds after the
     * latest tap count.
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
     * Leaving the form stops the timer and, if a timeout was ever scheduled and not yet cleared,
     * disarms the corners at once.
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
     * Runs on the Timer's background thread, so the field and component changes are posted to the
     * UI thread through callSerially.
     */
    private class ResetTimeoutTask extends TimerTask
    {
        public void run() 
        {
            Display.getInstance().callSerially(() -> {
                resetTask = null;
                resetTimeout();
            });
        }
    }
}
