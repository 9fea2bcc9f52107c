/*
 * Base for clock-in and clock-out screens that talk to the attendance web service. Each step locks
 * the user on the server, posts a ClockIn or ClockOut stamped with the current time, and unlocks
 * in a finally block, all while a processing indicator is shown. When the server answers with a
 * prompt (a role on clock-in, tip details on clock-out) the user is asked and the request is sent
 * again. Subclasses provide the keypad, which force() reads to find the user being clocked in.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Role;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ClockInOutAdapter extends Container {
    /**
     * force() dereferences this, so a subclass must set it before force() can run.
     */
    protected AuthKeypad keypad;
    
    public ClockInOutAdapter(Layout layout) {
        super(layout);
    }    
    
    /**
     * roleId is null on a first attempt, and forcedBy is null unless another user authorised it in
     * force(); both are passed unchanged to any retry.
     */
    protected void clockIn(User user, String roleId, User forcedBy) {
        AsyncModal.showProcessing();
        try {
            if (user != null) {
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                try {
                    // Nothing is posted unless the lock call answers with a successful Status.
                    if (response != null && response.getMappable() instanceof Status) {
                        Status status = (Status) response.getMappable();
                        if (status.isSuccess()) {
                            ClockIn clockIn = new ClockIn();
                            String endpoint = "/ui/attendance/" + user.getId() + "/clockIn";
                            List<Mappable> payload = new ArrayList<>();
                            clockIn.setDate(new Date());
                            payload.add(clockIn);
                            // roleId must be a decimal number; otherwise Long.parseLong throws and
                            // the outer catch logs it.
                            if(roleId != null) {
                                clockIn.setRole(Long.parseLong(roleId));
                            }
                            response = FormManager.WSSERVICE.request(endpoint, Configuration.getSocketReadTimeout(), true, "POST", payload, forcedBy);
                            if (response != null && response.getMappable() instanceof Status) {
                                status = (Status) response.getMappable();
                                if (status.isSuccess()) {
                                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                        new Notification(ResourceBundle.getInstance().getString("CLOCK_IN"), status.getMessage()).show();
                                    }
                                    FormManager.showLogin();
                                    MessageModal.checkMessages(user);
                                } else {
                                    // A failure that carries a promptForRole list asks the user to
                                    // pick a role, then retries with that role id. The retry runs
                                    // inside this call, so its own lock and unlock happen before
                                    // this call's unlock.
                                    if(status.getStatus() instanceof MappableMap) {
                                        ArrayList<Role> map = (ArrayList) ((MappableMap)status.getStatus()).getMap().get("promptForRole");
                                        if(map != null) {
                                            SerializableAdapter r = Dropdown.pickOne(ResourceBundle.getInstance().getString("CLOCK_IN"), map);
                                            if(r != null) {
                                                clockIn(user, String.valueOf(r.getId()), forcedBy);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs once the lock request has returned, whatever its result and even if a
                    // later step throws.
                    FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }    
    
    protected void force() {
        // Does nothing when the keypad has no authenticated user.
        if (keypad.getAuthUser() != null) {                
            // A second user authenticates and must hold FORCE_CLOCK_IN; that user is recorded as
            // forcedBy, and no role is preselected.
            AuthUser authUser = AuthKeypad.authenticate();
            if (authUser != null && authUser.getUser().isGranted("FORCE_CLOCK_IN")) {
                clockIn(keypad.getAuthUser().getUser(), null, authUser.getUser());
            } else {
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("UNAUTHORIZED")).show();
            }
        }            
    }    

    /**
     * cashTips is optional; when null the ClockOut carries no cash tips value. A null user gets an
     * unauthorized notice instead of any request.
     */
    protected void clockOut(User user, Long cashTips) {
         AsyncModal.showProcessing();
        try {
            if (user != null) {
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                try {
                    if (response != null && response.getMappable() instanceof Status) {
                        Status status = (Status) response.getMappable();
                        if (status.isSuccess()) {
                            ClockOut clock = new ClockOut();
                            clock.setDate(new Date());
                            if(cashTips != null) {
                                clock.setCashTips(cashTips);
                            }
                            clockOut(clock, user);
                        }
                    }
                } finally {
                    FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                }
            } else {
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("UNAUTHORIZED")).show();
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Posts the clock-out and handles the reply. An error status carrying promptForTips fills the
     * server's deliveryCharges and nonCashTips into the ClockOut, lets the user review it in
     * ClockOutTips, and posts again, repeating for as long as the server keeps prompting; a null
     * result from the dialog stops without clocking out.
     */
    private void clockOut(ClockOut clockOut, User user) {
        try { 
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/attendance/" + user.getId() + "/clockOut", Configuration.getSocketReadTimeout(), new Mappable[]{clockOut});
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status) mappable;
                if (status.isError()) {
                    mappable = status.getStatus();
                    if (mappable != null && mappable instanceof MappableMap) {
                        MappableMap mappableMap = (MappableMap)mappable;
                        Map map = mappableMap.getMap();
                        if (map.get("promptForTips") != null) {
                            HashMap<String, String> promptForTips = (HashMap)map.get("promptForTips");
                            // The values arrive as strings; a missing or non-numeric one throws
                            // NumberFormatException, which the catch below logs.
                            clockOut.setDeliveryCharges(Long.parseLong(promptForTips.get("deliveryCharges")));
                            clockOut.setNonCashTips(Long.parseLong(promptForTips.get("nonCashTips")));
                            clockOut = ClockOutTips.show(user.getName(), clockOut);
                            if (clockOut != null) {
                                clockOut(clockOut, user);
                            } 
                        } 
                    }
                } else {
                    // Success returns to the login form, after showing the server's message if it
                    // sent one.
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        new Notification(ResourceBundle.getInstance().getString("CLOCK_OUT"), status.getMessage()).show();
                    }
                    FormManager.showLogin();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }         
    }    
        
}
