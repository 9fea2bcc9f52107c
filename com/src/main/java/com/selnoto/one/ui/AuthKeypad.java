/*
 * Provides a password-style numeric keypad that resolves a staff user in one of three ways. The
 * user can type an employee number, which is looked up at /ui/user/employeeNumber/; swipe a card,
 * whose track 1 is Base64-decoded and matched in the local store; or be delivered as an AuthUser
 * event from WSSERVICE while the keypad is shown. All three paths end in submit(AuthUser), which
 * notifies the optional listener. Inside a Dialog it also stores the user, marks the keypad
 * submitted and closes the dialog. initComponent starts the readers and registers for events, and
 * deinitialize undoes both.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.Base64;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class AuthKeypad extends Numpad implements EventMessageListener {
    
    public interface AuthListener {
        public void userFound(AuthUser authUser);
    }
    
    private AuthListener listener;
    /**
     * Set only when a user is accepted inside a Dialog; authenticate reads it to decide whether to
     * return a user.
     */
    private boolean submitted = false;
    private Label cardIcon;
    /**
     * Holds a user that came from a swipe or an event, or was accepted by submit. While it is set,
     * getAuthUser returns it without a lookup, and any key press discards it.
     */
    private AuthUser authUser;
    
    public AuthKeypad(String text) {
        super();
        submit.setText(text);
        submit.setIcon("login");
        setPassword();
    }
    
    public AuthKeypad(String text, AuthListener listener) {
        this(text);
        this.listener = listener;
        
    }
    
    public void setListener(AuthListener listener){
        this.listener = listener;
    }
    
    public String getNumber() {
        return getInput();
    }
    
    /**
     * Also drops the held user and removes the card icon along with the centering container it was
     * wrapped in.
     */
    @Override
    public void clearInput() {
        super.clearInput();
        authUser = null;
        if(cardIcon!=null){
            cardIcon.getParent().remove();
            cardIcon.remove();
            cardIcon = null;
        }
    }
    
    /**
     * With a held user, back clears everything instead of deleting one digit, since the field
     * shows an icon or a number that was filled in rather than typed.
     */
    @Override
    protected void backInput() {
        if(authUser!=null){
            clearInput();
        } else {
            super.backInput();
        }
    }
    
    /**
     * Typing after a held user starts over, so the new digit begins a fresh entry instead of being
     * appended.
     */
    @Override
    protected void appendInput(String c) {
        if (authUser != null) {
            clearInput();
        }
        super.appendInput(c);
    }
    
    /**
     * Returns the held user if there is one; otherwise it looks up the typed number on the server.
     * A missing, non-User or disabled result shows the wrong-password notification, clears the
     * field and returns null. An exception is only logged and also returns null.
     */
    public AuthUser getAuthUser()  {
        AuthUser authUser = null;
        if(this.authUser != null) {
            authUser = this.authUser;
        } else {
            boolean success = false;
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/user/employeeNumber/" + getInput());
                Mappable mappable = response.getMappable();
                if (mappable instanceof User) {
                    User user = (User)mappable;
                    if (!user.isDisabled()) {
                        authUser = new AuthUser(user);
                        success = true;
                    }
                }
                if(!success) {
                    new Notification(submit.getText(), ResourceBundle.getInstance().getString("WRONG_PASSWORD")).show(); 
                    clearInput();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return authUser;

    }
    
    public static AuthUser authenticate() {
        // The title is AUTHENTICATE in mobile mode and MANAGER_AUTH otherwise.
        return authenticate(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "AUTHENTICATE" : "MANAGER_AUTH"));
    }
    
    public static AuthUser authenticate(String titleText) {
        AuthKeypad authKeyPad = new AuthKeypad(ResourceBundle.getInstance().getString("AUTHENTICATE").toUpperCase());
        Modal modal = new Modal(titleText, FlowLayout.encloseCenter(authKeyPad));
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            // The swipe option appears only when a swipe-capable terminal client exists.
            modal.setSwipe(ev->authKeyPad.swipe());
        }
        modal.show();
        // Once show returns, a submitted keypad yields the user stored by submit, so no second
        // server lookup happens.
        return authKeyPad.isSubmitted() ? authKeyPad.getAuthUser() : null;
    }
    
    @Override
    public boolean isSubmitted() {
        return submitted;
    }

    @Override
    protected void submit() {
        submit(getAuthUser());
    }
    
    /**
     * A null user is ignored. Outside a Dialog the listener still hears about the user, but
     * nothing is stored or closed.
     */
    private void submit(AuthUser authUser) {
        if (authUser != null) {
            if (listener != null) {
                listener.userFound(authUser);
            }
            if (getComponentForm() instanceof Dialog) {
                submitted = true;
                this.authUser = authUser;
                ((Dialog) getComponentForm()).dispose();
            }
        }
    }

    /**
     * Reads a card through the terminal inside invokeAndBlock, so the UI keeps painting while the
     * read blocks. The ResponseEventMessage only carries the result out of the lambda. A failed
     * read or an empty track 1 leads to no action, and the swipe indicator is disposed in every
     * case.
     */
    public void swipe(){
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                final ResponseEventMessage response = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(()->{
                    try {
                       response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null) {
                    String track1 = paymentCardData.getTrack1();
                    if (track1 != null && !track1.isEmpty()) {
                        byte[] decoded = Base64.decode(track1.getBytes());
                        User user = Manager.getStore().getUser(decoded);
                        if (user != null) {
                            submit(new AuthUser(user, AuthUser.METHOD_SWIPE));
                        } else {
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("UNAUTHORIZED")).show();
                        }
                    }
                }
            } finally {
                if (swipe != null) {
                    swipe.dispose();
                }                        
            }
        }
    }
        
    /**
     * A delivered user with an employee number is shown as that number. One without gets an icon
     * instead: force for the biometric method, staff-card otherwise. The icon is rebuilt only when
     * there is no held user or the method differs from the held user's. Either way the user is
     * then held and submitted at once.
     */
    private void userEvent(AuthUser authUser) {
        if(authUser.getUser().getEmployeeNumber() != null && !authUser.getUser().getEmployeeNumber().isEmpty()){
            setInput(authUser.getUser().getEmployeeNumber());
        } else {
            if(this.authUser==null || this.authUser.getMethod()!=authUser.getMethod()){
                if (cardIcon != null) {
                    cardIcon.getParent().remove();
                    cardIcon.remove();
                }
                cardIcon = new Label(Utilities.getIcon(authUser.getMethod() == AuthUser.METHOD_BIOMETRIC ? "force" : "staff-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getNumpadFontSize()) + (Utilities.getMargin() * 2)));
                fieldBox.add(FlowLayout.encloseCenterMiddle(cardIcon));
                fieldBox.revalidate();
                setInput("");
            }
        }
        this.authUser = authUser;
        submit(authUser);
    }

    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof AuthUser) {
            // callSerially moves the handling onto the UI thread before any component is touched.
            Display.getInstance().callSerially(()->userEvent((AuthUser)event.getMappable()));
        } else if (event.getMappable() instanceof Status) {
            Status status = (Status)event.getMappable();
            String msg = status.getMessage();
            if (msg != null && !msg.isEmpty()) {
            }
        }
    }

    /**
     * Each time the keypad is initialized, the card reader is put in user mode, the biometric
     * reader is started and this keypad is registered for events. deinitialize removes the
     * listener and stops the biometric reader but leaves the card reader mode as it was set.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_USER);
        Manager.startBiometricReader();
        FormManager.WSSERVICE.addEventMessageListener(this);
    }
    
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.stopBiometricReader();
        super.deinitialize();
    }

}
