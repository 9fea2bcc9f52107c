/*
 * Base screen for the app, laid out as a BorderLayout with the current content in the center and,
 * outside KIOSK mode, a StatusBar footer that is rebuilt whenever a TerminalStatus event arrives
 * from the websocket service. It also drives two TimerTasks on one shared Timer: a one-shot kiosk
 * timeout that shows the Timeout screen, and a task that repeats every 30 seconds while an order
 * is checked out outside KIOSK mode. Whenever either task is scheduled, the form registers itself
 * for pointer presses and character keys, and each such input restarts both tasks. Listeners
 * passed to waitForOrientationChange are called once, on the next orientation change, and are then
 * dropped.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.IntegrationManager;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.desktop.OrderScreen;
import com.selnoto.one.ui.kiosk.Timeout;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SelnotoForm extends Form implements EventMessageListener, ActionListener, KeyEventListener {

    /**
     * One-shot listeners: orientationChange empties this list before calling them, so each one
     * runs for at most one orientation change and must be added again to hear the next.
     */
    private final ArrayList<ActionListener> orientationListeners = new ArrayList<>();
    protected Container content;
    protected Container footer;

    /**
     * Shared by the kiosk and order tasks and created on first use. java.util.Timer runs its tasks
     * on its own background thread, which is why the tasks hand UI work to callSerially.
     */
    private Timer timer;
    private TimerTask kioskTask;
    private TimerTask orderTask;
    /**
     * In seconds; startKioskTask multiplies it by 1000, so 60 gives a delay of 60000 ms.
     */
    private int kioskTimeout;
    /**
     * Records whether this form is currently registered as pointer and key listener, so the start
     * methods never register it twice and the cancel methods only unregister it once.
     */
    private boolean timerListenersActive;

    public SelnotoForm() {
        super(new BorderLayout());

        this.kioskTimeout = Configuration.getSessionTimeout();

        // KIOSK mode gets an opaque white background and no footer. Every other mode uses the
        // "Background" UIID and a StatusBar footer.
        if (FormManager.getMode() == FormManager.KIOSK) {
            getAllStyles().setBgColor(0xffffff);
            getAllStyles().setBgTransparency(255);
        } else  {
            setUIID("Background");
        }
        setTransitionInAnimator(CommonTransitions.createEmpty());
        setTransitionOutAnimator(CommonTransitions.createEmpty());
        addOrientationListener((ev) -> orientationChange(ev));

        // In KIOSK mode footer stays null, which turns updateFooter into a no-op.
        if (FormManager.getMode() != FormManager.KIOSK) {
            this.footer = getFooter();
            add (BorderLayout.SOUTH, footer);
        }

        // Event messages from the service reach this form through fireEvent.
        FormManager.WSSERVICE.addEventMessageListener(this);

    }

    public SelnotoForm(Container content) {
        this();
        this.content = content;
        add (BorderLayout.CENTER, content);
    }

    public void setContent(Container content) {
        this.content = content;
        // The layered pane is looked up before the new content is added, so that overlays left by
        // the previous content can be cleared once the new content is in place.
        Container layeredPane = getLayeredPaneIfExists();
        if (footer instanceof StatusBar) {
            ((StatusBar)footer).hideCallerID(content instanceof OrderScreen);
        }
        add (BorderLayout.CENTER, content);

        if (layeredPane != null) {
            repaint();
            layeredPane.removeAll();
        }
        // Safe-area insets are applied to the content in every mode except MOBILE.
        if(FormManager.getMode() != FormManager.MOBILE) {
            content.setSafeArea(true);
        }
    }

    public Container getContent() {
        return content;
    }

    private Container getFooter() {
        return getFooter(null);
    }

    /**
     * A null status yields a StatusBar built with its no-argument constructor.
     */
    private Container getFooter(TerminalStatus terminalStatus) {
        StatusBar statusBar = terminalStatus == null ? new StatusBar() : new StatusBar(terminalStatus);
        // Caller ID is hidden while an OrderScreen is shown; setContent applies the same rule to
        // the existing footer, so both paths agree.
        if (content instanceof OrderScreen) {
            statusBar.hideCallerID(true);
        }
        return statusBar;
    }

    public void waitForOrientationChange(ActionListener listener) {
        orientationListeners.add(listener);
    }

    private void orientationChange(ActionEvent ev) {
        if (!orientationListeners.isEmpty()) {
            // The listeners are iterated over a copy, so a listener that calls
            // waitForOrientationChange again lands in the emptied list and waits for the next
            // change instead of running in this loop.
            ArrayList<ActionListener> copy = new ArrayList<>(orientationListeners);
            orientationListeners.clear();
            for (ActionListener listener : copy) {
                Display.getInstance().invokeAndBlock(() -> {
                    // Each listener is queued with callSerially and therefore runs on the EDT
                    // after the current event has been handled.
                    Display.getInstance().callSerially(() -> listener.actionPerformed(ev) );
                });
            }
        }
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Payloads other than TerminalStatus are ignored.
        if (event.getMappable() instanceof TerminalStatus) {
           updateFooter((TerminalStatus)event.getMappable());
        }
    }

    public void updateFooter(TerminalStatus terminalStatus)  {
        // May be called from any thread, so the swap is posted to the EDT. When footer is null
        // (KIOSK mode), nothing happens.
        Display.getInstance().callSerially(() -> {
            if (footer != null) {
                removeComponent(footer);
                footer = getFooter(terminalStatus);
                add(BorderLayout.SOUTH, footer);
                footer.revalidate();
            }
        });
    }

    /**
     * Runs on every pointer press and character key, so both countdowns start again from zero
     * after each interaction.
     */
    private synchronized void startTimeouts() {
        startKioskTask();
        startOrderTask();
    }

    /**
     * Enabling restarts both tasks, and each task checks its own mode conditions. Disabling
     * cancels both, which also removes the input listeners.
     */
    public synchronized void setTimeoutEnabled (boolean enable) {
        if (enable) {
            startTimeouts();
        } else {
            cancelKioskTask();
            cancelOrderTask();
        }
    }

    /**
     * A timeout of zero or less cancels any pending kiosk task instead of scheduling one.
     */
    public synchronized void setKioskTimeout (int timeout) {
        this.kioskTimeout = timeout;
        if (timeout > 0) {
            startKioskTask();
        } else {
            cancelKioskTask();
        }
    }

    /**
     * Restores the configured session timeout, discarding any value set through setKioskTimeout.
     */
    public synchronized void resetKioskTimeout () {
        this.kioskTimeout = Configuration.getSessionTimeout();
        if (kioskTimeout > 0) {
            startKioskTask();
        } else {
            cancelKioskTask();
        }
    }

    public synchronized void startKioskTask() {
        // This does nothing outside KIOSK mode or with a non-positive timeout, and an already
        // scheduled task is left as it is.
        if (FormManager.getMode() == FormManager.KIOSK && kioskTimeout > 0) {
            try {
                // The previous task is cancelled first, so at most one kiosk timeout is pending
                // and every call restarts the full countdown.
                if (kioskTask != null) {
                    kioskTask.cancel();
                }
                kioskTask = new TimerTask(){
                    @Override
                    public void run() {
                        Display.getInstance().callSerially(() -> {
                            new Timeout().show();
                        });

                    }
                };

                if (timer == null) {
                    timer = new Timer();
                }

                // This schedules a single run; with kioskTimeout 90 it fires 90000 ms after the
                // last restart. Values above 2147483 overflow the int product, and schedule then
                // throws on the negative delay, which the catch below logs.
                timer.schedule(kioskTask, kioskTimeout * 1000);
            } catch (Exception e) {
                Log.e(e);
            }

            // Registration is posted to the EDT and re-checked under the form's lock, because a
            // cancel may run between scheduling and this callback.
            Display.getInstance().callSerially(() -> {
                synchronized (SelnotoForm.this) {
                    if (!timerListenersActive && (kioskTask != null || orderTask != null)) {
                        addPointerPressedListener(this);
                        KeyEventDispatcher.getInstance().addKeyEventListener(this);
                        timerListenersActive = true;
                    }
                }
            });
        }
    }

    public synchronized void cancelKioskTask() {
        if (kioskTask != null) {
            kioskTask.cancel();
            kioskTask = null;

            // The listeners are removed only when the order task is gone too, because either task
            // alone keeps them registered.
            if (timerListenersActive && orderTask == null)  {
                removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        }
    }

    public synchronized void startOrderTask() {
        // This runs only while an order is checked out and never in KIOSK mode.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getMode() != FormManager.KIOSK) {
            try {
                // Same replace pattern as the kiosk task: one order task at most, restarted on
                // each call.
                if (orderTask != null) {
                    orderTask.cancel();
                }

                orderTask = new TimerTask(){
                    @Override
                    public void run() {

                        try {
                            // Processing is triggered only when Nosher is used for the store or
                            // the app runs in the simulator, an order is still checked out at run
                            // time, the order manager reports its remote id as updated, and the
                            // server is online.
                            if ((IntegrationManager.useNosher(Manager.getStore()) || Display.getInstance().isSimulator())
                                && FormManager.getCheckedOutOrder() != null
                                && Manager.getOrderManager().isUpdated(FormManager.getCheckedOutOrder().getRemoteId())
                                && Manager.isServerOnline()){
                                Manager.getOrderManager().processLater(true);
                            }
                        } catch (Exception e) {
                            // Exceptions are caught inside the task, because an exception escaping
                            // a TimerTask ends the Timer's thread, which would also stop the kiosk
                            // task on the same Timer.
                            Log.e(e);
                        }
                    }
                };

                if (timer == null) {
                    timer = new Timer();
                }

                // First run 30 s after scheduling, then every 30 s. Because each user input
                // reschedules the task, the checks run only after 30 s without input.
                timer.scheduleAtFixedRate(orderTask, 30000, 30000);
            } catch (Exception e) {
                Log.e(e);
            }

            Display.getInstance().callSerially(() -> {
                synchronized (SelnotoForm.this) {
                    if (!timerListenersActive && (kioskTask != null || orderTask != null)) {
                        addPointerPressedListener(this);
                        KeyEventDispatcher.getInstance().addKeyEventListener(this);
                        timerListenersActive = true;
                    }
                }
            });
        }
    }

    public synchronized void cancelOrderTask() {
        if (orderTask != null) {
            orderTask.cancel();
            orderTask = null;

            // Mirror of cancelKioskTask: the listeners go only once the kiosk task is also gone.
            if (timerListenersActive && kioskTask == null) {
                removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        }
    }

    /**
     * Pointer-press callback registered by the start methods.
     */
    @Override public void actionPerformed(ActionEvent evt) {
        startTimeouts();
    }

    @Override public void keyCharPressed(char keyChar) {
        startTimeouts();
    }

    /**
     * Only character keys restart the timeouts; key codes are ignored.
     */
    @Override public void keyCodePressed(int keyCode) {
    }

}
