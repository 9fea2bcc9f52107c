/*
 * A quantity button that keeps its value in seconds and shows it as whole minutes rounded up,
 * followed by a minutes label. Increment and decrement step by 60 seconds. A repeating timer takes
 * 5 seconds off every 5 seconds while the value is positive, so the shown minutes count down. For
 * example, 65 seconds shows "2", and after one tick 60 seconds shows "1". When the value is
 * already zero, toggle tells a ToggleListener instead of clearing the value.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Display;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;

import java.util.Timer;
import java.util.TimerTask;

public class TimeButton extends QuantityButton {

    ToggleListener toggleListener;
    Timer timer;

    public TimeButton(Button button) {
        super();
        center.setIcon(button.getIconUrl());
        if(button.getBackgroundColor() != null) {
            center.setBgColor(button.getBackgroundColor());
        }
        if(button.getFontColor() != null) {
            center.setFontColor(button.getFontColor());
        }
        setEnabled(!button.isDisabled());
        center.setSelected(button.isSelected());
    }

    protected void increment() {
        setQuantity(quantity + 60);
        evokeListeners();
    }

    protected void decrement() {
        if(quantity > 0) {
            // Clamped so a partial minute clears to zero: 30 seconds minus 60 becomes 0, which
            // stops the timer.
            setQuantity(Math.max(0, quantity - 60));
            evokeListeners();
        }
    }

    protected void toggle() {
        // A running value is cleared. At zero the listener is asked to turn the button on.
        if(quantity > 0) {
            setQuantity(0);
            evokeListeners();
        } else if(toggleListener != null) {
            toggleListener.toggledOn();
        }
    }

    public void setQuantity(int quantity) {

        // Any value of zero or below becomes 0 and stops the countdown. The timer starts only when
        // the value moves up from zero, so repeated increments do not reset the 5-second schedule.
        if(quantity <= 0) {
            stopTimer();
            quantity = 0;
        } else if(this.quantity <= 0) {
            startTimer();
        }

        super.setQuantity(quantity);
    }

    protected void updateText() {
        center.setText(getQuantity() + " - " + ResourceBundle.getInstance().getString("MIN"));
        revalidate();
    }

    public int getQuantity() {
        // Rounds up so a partial minute still shows: 61 seconds gives 2, and 0 gives 0.
        return (int) Math.ceil(quantity / 60.0);
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public interface ToggleListener {
        void toggledOn();
    }

    public void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startTimer() {
        stopTimer();
        // The first tick comes 5 seconds after starting, then every 5 seconds.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Display.getInstance().callSerially(()->{
                   // Runs on the UI thread. At 60 seconds, twelve ticks reach 0, and setQuantity
                   // then cancels this timer.
                   setQuantity(quantity - 5);
                });
            }
        }, 5000, 5000);
    }

    @Override
    protected void deinitialize() {
        // Cancels the timer when the button is removed, so ticks stop changing a detached
        // component.
        stopTimer();
        super.deinitialize();
    }
}
