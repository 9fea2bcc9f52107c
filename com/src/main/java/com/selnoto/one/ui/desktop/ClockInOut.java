/*
 * Builds a keypad screen whose mode, fixed at construction, decides whether a successful keypad
 * authentication clocks the user in or out. The keypad callback hands the authenticated user to
 * clockIn or clockOut here. Each applies the store's biometrics-only rule, then passes the user to
 * the inherited clock method. Cancel returns to the login screen, and the force button, shown only
 * for clock in, calls the inherited force().
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.ClockInOutAdapter;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;

/**
 * Login-screen panel that clocks a user in or out through the keypad.
 */
public class ClockInOut extends ClockInOutAdapter {

    /**
     * The constructor expects one of these two modes.
     */
    public static final int CLOCK_IN = 0;
    public static final int CLOCK_OUT = 1;

    /**
     * Kept as a field because the constructor reads several labels from it before any handler
     * runs.
     */
    private ResourceBundle resource = ResourceBundle.getInstance();
    private Resources res = Resources.getGlobalResources();

    public ClockInOut(int mode) {
        
        super(new BorderLayout());

        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .setFont(Numpad.getFont())
                .build();

        SelnotoButton force = new SelnotoButton.Builder()
                .setText(resource.getString("FORCE").toUpperCase())
                .setBgColor(Utilities.FONT_COLOR)
                .setFont(Numpad.getFont())
                .setIcon("force")
                .build();
        
        Label logo = new Label(res.getImage("tonic_primarylogo_login.png"));
        logo.getAllStyles().setMarginBottom(Utilities.getMargin());
        
        // keypad is an inherited field, so the adapter's force and clock methods work with the
        // same keypad built here.
        if (mode == CLOCK_IN) {
            keypad =  new AuthKeypad(resource.getString("CLOCK_IN").toUpperCase(), (authUser) -> clockIn(authUser)); 
        } else if (mode == CLOCK_OUT) {
            keypad =  new AuthKeypad(resource.getString("CLOCK_OUT").toUpperCase(), (authUser) -> clockOut(authUser)); 
        }

        // Leaving this way clocks nothing; it only swaps back to the login screen.
        cancel.addActionListener(event -> FormManager.showLogin());
        
        force.addActionListener(event -> force());
        
        // Only clock in offers the force option. It is added before cancel, so it comes first.
        if (mode == CLOCK_IN) {
            keypad.add(Integer.valueOf(2), force);
            keypad.add(Integer.valueOf(2), cancel);
        } else {
            keypad.add(Integer.valueOf(2), cancel);
        }
        
        // Borders come off because the keypad sits inside this panel's own centered stack rather
        // than standing alone.
        keypad.removeBorders();

        // The logo sits centered above the keypad, and the whole stack is centered both ways in
        // the panel's center region.
        add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(BoxLayout.encloseY(FlowLayout.encloseCenter(logo), keypad)));

    }
    
    public void clockIn(AuthUser authUser) {
        // When this store param is true, only biometric authentication is accepted. Any other
        // method gets an error notice and nothing is clocked.
        if (Boolean.parseBoolean(Manager.getStore().getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && authUser.getMethod() != AuthUser.METHOD_BIOMETRIC) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                             ResourceBundle.getInstance().getString("USE_BIOTMETRICS")).show();
        } else {
            clockIn(authUser.getUser(), null, null);
        }
    }
    
    /**
     * Applies the same biometrics-only rule as clockIn. An accepted user goes to the inherited
     * two-argument clockOut with null as the second value.
     */
    public void clockOut(AuthUser authUser) {
        if (Boolean.parseBoolean(Manager.getStore().getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && authUser.getMethod() != AuthUser.METHOD_BIOMETRIC) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                             ResourceBundle.getInstance().getString("USE_BIOTMETRICS")).show();
        } else {
            clockOut(authUser.getUser(), null);
        }
    }
}
