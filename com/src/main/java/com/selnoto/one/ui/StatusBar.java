/*
 * Builds the terminal's status strip. A west row shows icons, the time, the terminal name, a
 * master marker, and a disable icon plus name for each unreachable terminal. A centered row shows
 * the store name, the user, the job title, and either cash-out counts or a store-closed notice. A
 * caller ID bar is added above both rows only when store parameters, configuration and mode allow
 * it. While the component is initialized, a java.util.Timer posts clock() to the EDT every two
 * seconds to refresh the time label, and deinitialize() cancels it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.desktop.CallerIdBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Status Bar
 */
public class StatusBar extends Container {
    /**
     * Read once per instance and applied as a pixel margin, because each child that uses it sets
     * its margin unit to pixels.
     */
    private final int margin                = Utilities.getMargin();

    /**
     * Created in initComponent() and cancelled and nulled in deinitialize(), so it exists only
     * while the bar is initialized.
     */
    private Timer timer;
    private Container container             = new Container(new BorderLayout());
    private Container westContainer;
    private Container centerContainer;
    /**
     * The placeholder text is replaced by the current time in the constructor; clock() compares
     * against this text to decide whether to repaint.
     */
    private SelnotoLabel timeLabel      = new SelnotoLabel("00:00 AM", "StatusBarLabel");
    /**
     * Stays null unless every caller ID condition in the constructor holds; hideCallerID() checks
     * for that.
     */
    private CallerIdBar callerIdBar;

    /**
     * Default Constructor
     */
    public StatusBar() {
        // Takes the status from FormManager; getStatusBarHeight() relies on this constructor.
        this(FormManager.getTerminalStatus());
    }

    /**
     * Constructor
     *
     * @param terminalStatus Terminal Status
     */
    public StatusBar(TerminalStatus terminalStatus) {
        // Selnoto Icon
        Label selnotoIcon = new Label();
        // Icon height is 1.4 times the status bar font size, converted from points to pixels; a
        // font size of 10 gives 14pt. Every icon in the west row uses this height.
        int iconsHeight = Utilities.ptToPixel(1.4f * Configuration.getStatusBarFontSize());
        // Picks the terminal icon: "system-status" when the IP is valid, otherwise "disable".
        boolean hasValidIP = Selnoto.getManager().isHasValidIP();
        selnotoIcon.setIcon(Utilities.getIcon("selnoto-x", 0xffffff, iconsHeight));

        // System Icon
        Label terminalIcon = new Label();
        terminalIcon.setIcon(Utilities.getIcon(hasValidIP ? "system-status" : "disable", 0xffffff, iconsHeight));

        // Terminal Name
        SelnotoLabel terminalName = new SelnotoLabel(terminalStatus.getTerminalName(), "StatusBarLabel");

        // Master Terminal Label
        SelnotoLabel masterLabel = new SelnotoLabel("(MASTER)", "StatusBarLabel");

        // Time Label
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        // Uses the same "hh:mm a" pattern as clock(), a 12-hour clock with AM/PM, so 14:05 shows
        // as "02:05 PM".
        Date now = new Date();
        String time = dateFormat.format(now);
        timeLabel.setText(time);

        // West Container
        westContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
        westContainer.add(selnotoIcon);
        selnotoIcon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        selnotoIcon.getAllStyles().setMarginLeft(margin);

        // The time label is left out of the layout in MOBILE mode, but clock() still updates its text.
        if (FormManager.getMode() != FormManager.MOBILE) {
            westContainer.add(timeLabel);
        }

        // These margins are set even in MOBILE mode, where the label is not in the layout.
        timeLabel.getAllStyles().setMarginLeft(margin);
        timeLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        westContainer.add(terminalIcon);
        terminalIcon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        terminalIcon.getAllStyles().setMarginLeft(margin);

        westContainer.add(terminalName);
        terminalName.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        terminalName.getAllStyles().setMarginLeft(margin);

        if (terminalStatus.isMaster()) {
            westContainer.add(masterLabel);
            masterLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            masterLabel.getAllStyles().setMarginLeft(margin);
        }

        // Adds one disable icon and one name label per unreachable terminal, in list order; an
        // empty list adds nothing.
        for (String terminal : terminalStatus.getTerminalsNotReachable()) {
            Label icon = new Label();
            icon.setIcon(Utilities.getIcon("disable", 0xffffff, iconsHeight));
            westContainer.add(icon);
            icon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            icon.getAllStyles().setMarginLeft(margin);
            masterLabel.getAllStyles().setMarginRight(margin);
            westContainer.add(new SelnotoLabel(terminal, "StatusBarLabel"));
        }

        // Center Container
        BoxLayout layout = new BoxLayout(BoxLayout.X_AXIS);
        Label storeLabel = new SelnotoLabel(terminalStatus.getStoreName(), "StatusBarLabel");
        layout.setAlign(Component.CENTER);
        centerContainer = new Container(layout);
        storeLabel.getAllStyles().setMarginLeft(margin);

        centerContainer.add(storeLabel);
        // The store name is always shown; the user name and job title each get a " | " prefix and
        // appear only when non-null.
        if (terminalStatus.getUserName() != null) {
            centerContainer.add(new SelnotoLabel(" | " + terminalStatus.getUserName(), "StatusBarLabel"));
        }
        if (terminalStatus.getJobTitle() != null) {
            centerContainer.add(new SelnotoLabel(" | " + terminalStatus.getJobTitle(), "StatusBarLabel"));
        }

        // For an open store, counts appear only when MODULE_CASH_IN_OUT parses as true;
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case.
        // With 2 drawers and 3 users the two labels read " (CASH OUT: CDs: 2" and ", USERS: 3)". A
        // closed store shows the translated STORE_CLOSED text upper-cased in parentheses.
        if(terminalStatus.isOpen()) {
            if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT"))) {
                centerContainer.add(new SelnotoLabel(" (CASH OUT: CDs: " + terminalStatus.getCashedInCashDrawers().size(), "StatusBarLabel"));
                centerContainer.add(new SelnotoLabel(", USERS: " + terminalStatus.getUsersNotCashedOut().size() + ")", "StatusBarLabel"));
            }
        } else {
            centerContainer.add(new SelnotoLabel(" (" + ResourceBundle.getInstance().getString("STORE_CLOSED").toUpperCase() + ")" , "StatusBarLabel"));
        }

        // The bar uses BorderLayout so the caller ID bar can sit NORTH above the colored container
        // in CENTER.
        setLayout(new BorderLayout());
        container.getStyle().setBgTransparency(255);
        container.getStyle().setBgColor(0x890c7);
        container.setSafeArea(true);

        container.add(BorderLayout.WEST, westContainer);
        container.add(BorderLayout.CENTER, centerContainer);

        add(BorderLayout.CENTER, container);

        // Caller ID bar
        if (Manager.getStore() != null && Manager.getStore().isLoaded() &&
                Manager.getStore().getParam("CALLER_ID_TERMINAL_ID") != null && !Manager.getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty() &&
                Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE") != null && !Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE").isEmpty() &&
                Configuration.getBooleanParam("TS_CALLER_ID_MONITOR") &&
                !FormManager.isKVD() && FormManager.getMode() != FormManager.MOBILE) {
            // Reached only when the store is loaded, both caller ID parameters are non-empty,
            // TS_CALLER_ID_MONITOR is on, and the terminal is neither KVD nor MOBILE; the line
            // count defaults to 4.
            callerIdBar = new CallerIdBar(Configuration.getIntegerParam("CALLER_ID_LINES", 4));
            callerIdBar.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // No top margin, the shared margin on the other sides.
            callerIdBar.getAllStyles().setMargin(0, margin, margin, margin);
            add(BorderLayout.NORTH, callerIdBar);
        }
    }

    /**
     * Clock timer used to update the time
     */
    private void clock() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        Date now = new Date();
        String time = dateFormat.format(now);
        // Repaint only when the displayed time changes
        if (!timeLabel.getText().equals(time)) {
            timeLabel.setText(time);
            timeLabel.repaint();
        }
    }

    /**
     * Hide Caller ID
     *
     * @param hide true to hide, false to show
     */
    public void hideCallerID(boolean hide) {
        // Does nothing when no caller ID bar was built.
        if (callerIdBar != null) {
            callerIdBar.setHidden(hide);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        try {
            // A TimerTask runs on the timer's own thread, so the tick is handed to the EDT through
            // callSerially before it touches the label.
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Display.getInstance().callSerially(() -> {
                        StatusBar.this.clock();
                    });

                }
            };
            // The first tick comes after 2 seconds and then every 2 seconds, so a minute change
            // can show up to about 2 seconds late.
            timer.schedule(task, 2000, 2000);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deinitialize() {
        // A cancelled Timer cannot be rescheduled, so it is nulled here and initComponent() builds
        // a new one.
        timer.cancel();
        timer = null;
        super.deinitialize();
    }

    /**
     * Measures a throwaway instance built from the current terminal status. The caller ID bar
     * counts only when it was built and includeCallerID is true. The instance is never added to a
     * form here, so its timer does not start.
     */
    public static int getStatusBarHeight(boolean includeCallerID) {
        StatusBar statusBar = new StatusBar();
        if(!includeCallerID) {
            statusBar.hideCallerID(true);
        }
        return statusBar.getPreferredH();
    }
}
