/*
 * Builds the kiosk welcome screen and guards a hidden staff reset gesture. The constructor stacks
 * the visible layout (a store-logo band on top, a start message with order-type buttons in the
 * middle, a footer logo) with four invisible corner targets laid over it. Tapping the corners in
 * the set order arms the next corner, and each step restarts a shared 5-second timer that disarms
 * everything if it fires. Completing the sequence reveals a reset button. While the screen is
 * attached, it stops the form's kiosk task, and it restarts that task when the screen is detached.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoForm;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides a welcome screen for kiosk mode
 */
public class StartScreen extends Container {
    
    /**
     * Base spacing unit; the layout below uses multiples of it (margin * 2, * 3, * 4).
     */
    private final int margin = Utilities.getMargin();

    /**
     * Empty corner hit targets, padded to a square-ish size in the constructor; whether each one
     * reacts is switched by setGrabsPointerEvents.
     */
    private final Container topLButton = new Container();
    private final Container topRButton = new Container();
    private final Container bottomRButton = new Container();
    private final Container bottomLButton = new Container();
    private Timer timer;
    private ResetTimeoutTask resetTask;
    private SelnotoButton reset;
    /**
     * Counts taps on the top-right, bottom-right and bottom-left corners since the last timeout or
     * success; topLeft compares it against 6.
     */
    private int resetStep;

    public StartScreen() {
        super(new LayeredLayout());
        
        Container container = new Container(new BorderLayout(2));
        // Forces the header band to 30% of display height whatever its content wants, e.g. 576 px
        // on a 1920 px tall display.
        Container north = new Container(new BorderLayout()) { 
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setHeight((int)(Utilities.getDisplayHeight(false) * 0.3f));
                return dim;
            }

        };
        Container center = new Container(BoxLayout.yCenter());
        Container south = new Container(new BorderLayout());
        
        Image storeLogoImage = Utilities.getStoreLogo();
        Image selnotoLogoImage = Resources.getGlobalResources().getImage("tonic_primarylogo_login.png");
        
        Label storeLogo = new Label();
        Label startMsg = new Label(ResourceBundle.getInstance().getString("KIOSK_START_MESSAGE"));
        Font font = Utilities.font(Configuration.getKioskStartScreenFontSize());
        Font boldFont = Utilities.font(Configuration.getKioskStartScreenFontSize(), "MainBold");
        
        // Corner targets are sized from 10% of the shorter screen side, e.g. 108 px of top and
        // bottom padding on a 1080 x 1920 screen, set in pixel units.
        int cornerSize = Math.round(com.selnoto.one.ui.Utilities.getMinSide() * 0.1f);

        topRButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomRButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        bottomRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        topLButton.getAllStyles().setPadding(cornerSize, 0, cornerSize, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        // Only the top-right corner is armed at first, so the gesture always begins there; nothing
        // ever disarms it.
        topRButton.setGrabsPointerEvents(true); // Starting state
        
        topLButton.addPointerReleasedListener(ev -> topLeft());
        topRButton.addPointerReleasedListener(ev -> topRight());
        bottomLButton.addPointerReleasedListener(ev -> bottomLeft());
        bottomRButton.addPointerReleasedListener(ev -> bottomRight());
        
        startMsg.getAllStyles().setFont(font);
        startMsg.getAllStyles().setFgColor(0x0C0D34);
        startMsg.getAllStyles().setMarginBottom(margin * 4);
        
        // Tall store logos are scaled down to 10% of display height (192 px on a 1920 px display);
        // smaller ones keep their size.
        if(storeLogoImage != null) {
            int maxHeight = (int)(Utilities.getDisplayHeight(false) * 0.1f);
            if(storeLogoImage.getHeight() > maxHeight) {
                storeLogoImage = storeLogoImage.scaledHeight(maxHeight);
            }
            storeLogo.setIcon(storeLogoImage); 
        }
        Label selnotoLogo = new Label(selnotoLogoImage);
        
        center.add(startMsg);
        
        /*
         * Dine in button (order type -3)
         */
        if (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN) && !Configuration.getBooleanParam("TS_KIOSK_HIDE_DINE_IN")) {
            SelnotoButton dineIn = new SelnotoButton.Builder()
                    .setBgColor(0x50B9DE)
                    .setText(ResourceBundle.getInstance().getString("DINE_IN").toUpperCase())
                    .addActionListener(ev -> newOrder(CustomerOrder.TYPE_DINE_IN))
                    .setMargin(0, margin / 2, 0, 0)
                    .setFont(boldFont)
                    .build();
            center.add(dineIn);
        }
        
        /*
         * Take out Button (order type -1)
         */
        if (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT) && !Configuration.getBooleanParam("TS_KIOSK_HIDE_TAKE_OUT")) {
            SelnotoButton takeOut = new SelnotoButton.Builder()
                    .setBgColor(0xD6D6DC)
                    .setFontColor(0x0C0D34)
                    .setText(ResourceBundle.getInstance().getString("TAKE_OUT").toUpperCase())
                    .addActionListener(ev -> newOrder(CustomerOrder.TYPE_TAKE_OUT))
                    .setMargin(margin * 3, 0, 0, 0)
                    .setFont(boldFont)
                    .setBorderThickness(1)
                    .setBorderColor(0x0C0D34)
                    .build();
            center.add(takeOut);
        }
        
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS"))) {
            new SelnotoButton.Builder()
                    .setBgColor(0xFFFFFF)
                    .setFontColor(0x0C0D34)
                    .setText(ResourceBundle.getInstance().getString("CHECK_LOYALTY_BALANCE").toUpperCase())
                    .setIcon("loyalty-points")
                    .setBorderThickness(1)
                    .setBorderColor(0x0C0D34)
                    .setMargin(0, margin * 2, margin * 2, 0)
                    .build();
        }

        // The header and footer share the same dark fill, and the opaque transparency makes that
        // fill actually paint.
        south.add(BorderLayout.EAST, selnotoLogo);
        
        north.getAllStyles().setBgColor(0x0C0D34);
        north.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setBgColor(0x0C0D34);
        south.getAllStyles().setBgTransparency(255);
        south.getAllStyles().setPaddingTop(margin * 2);
        

        storeLogo.getAllStyles().setAlignment(Component.CENTER);
        selnotoLogo.getAllStyles().setMargin(0, margin * 2, 0, margin * 2);
        
        north.add(BorderLayout.CENTER, storeLogo);

        container.add(BorderLayout.NORTH, north);
        container.add(BorderLayout.CENTER, center);
        container.add(BorderLayout.SOUTH, south);
        
        // LayeredLayout paints children in add order, so the main layout sits underneath and the
        // corner targets added afterwards lie on top of it.
        add(container);

        add(FlowLayout.encloseIn(topLButton));
        add(FlowLayout.encloseRight(topRButton));
        add(FlowLayout.encloseBottom(bottomLButton));
        add(FlowLayout.encloseRightBottom(bottomRButton));
    }

    /**
     * Hands off to FormManager's reset prompt, then hides the button again so it only appears
     * after a fresh gesture.
     */
    private void reset() {
        FormManager.promptForReset(false);
        setShowReset(false);        
    }
    
    /**
     * The reset button is built and layered over the top-left corner only the first time it is
     * shown; after that, calls only toggle its visibility, and revalidate relayouts the screen
     * either way.
     */
    private void setShowReset(boolean showReset) {
        if(showReset && reset == null) {
            reset = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("RESET").toUpperCase())
                .setIcon("logout")
                .setBgColor(0xD5305A)
                .setMargin(margin, 0, margin, 0)
                .addActionListener(ev -> reset())
                .build();
            add(FlowLayout.encloseIn(reset));
            
        }
        if(reset != null) {
            reset.setVisible(showReset);
        }
        revalidate();
    }
    
    /**
     * First step of the gesture: it arms bottom-right, hides any visible reset button and restarts
     * the 5-second window. Because top-right stays armed, tapping it again at any point still adds
     * to resetStep.
     */
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        setShowReset(false);        
        startTask();
        ++resetStep;
    }

    /**
     * Second step: it hands the armed state from bottom-right to bottom-left and restarts the
     * window.
     */
    private void bottomRight() {
        bottomLButton.setGrabsPointerEvents(true);
        bottomRButton.setGrabsPointerEvents(false);
        startTask();
        ++resetStep;
    }

    /**
     * Third step: it hands the armed state to top-left and restarts the window.
     */
    private void bottomLeft() {
        topLButton.setGrabsPointerEvents(true);
        bottomLButton.setGrabsPointerEvents(false);
        startTask();
        ++resetStep;
    }

    /**
     * Closes a round without counting it. Traced: TR, BR, BL gives step 3, then TL does nothing;
     * TR, BR, BL again gives step 6, and TL now shows reset. So the full loop must be done twice,
     * with each counted tap within 5 s of the previous one.
     */
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);        
        if(resetStep == 6) {
            setShowReset(true);
            stopTask();
            resetStep = 0;
        } 
    }
    
    /**
     * Runs when the 5-second window expires: it disarms all corners but top-right and starts the
     * count over.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);  
        bottomLButton.setGrabsPointerEvents(false);  
        bottomRButton.setGrabsPointerEvents(false);  
        resetStep = 0;
    }
    
    /**
     * Each call cancels any pending timeout and schedules a new one, so the window is measured
     * from the latest step. The Timer thread is created lazily because deinitialize discards it.
     */
    private void startTask() {
        if(timer == null) {
            timer = new Timer();
        }
        stopTask();
        resetTask = new ResetTimeoutTask();
        timer.schedule(resetTask, 5000);
    }
    
    /**
     * Cancel alone is enough; a cancelled TimerTask never runs, so the stale reference left in
     * resetTask is harmless.
     */
    private void stopTask() {
        if(resetTask != null) {
            resetTask.cancel();
        }
    }
    
    private class ResetTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // The task fires on the Timer thread; callSerially moves the state changes onto the
            // EDT, where the corner listeners also run.
            Display.getInstance().callSerially(() -> {
                resetTask = null;
                resetTimeout();
            });
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        
        Form form = getComponentForm();
        
        // While this screen is attached to a SelnotoForm, that form's kiosk task is stopped so it
        // cannot act on the welcome screen itself.
        if(form instanceof SelnotoForm) {
            SelnotoForm selnotoForm = (SelnotoForm) form;

            selnotoForm.cancelKioskTask();
        }
    }
    
    @Override
    protected void deinitialize() {
        super.deinitialize();
        
        // Stops the Timer thread when the screen leaves the UI; a later startTask builds a fresh
        // one.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        
        // The kiosk task is restarted only when this screen is no longer the current form's
        // content.
        if(!FormManager.isOnCurrentForm(this)) {
            FormManager.getForm().startKioskTask();
        }
    }

    /**
     * Starts an order of the given type. Only when FormManager accepts it are the static menu
     * selection and scroll positions cleared, so MenuScreen opens at its default state. On an
     * exception it logs the error and the screen stays as it is.
     */
    private void newOrder(int orderType) {
        try {
            if(FormManager.newOrder(true, orderType)) {
                MenuScreen.selectedMenu = null;
                MenuScreen.scrollY = null;
                ReviewScreen.scrollY = null;
                FormManager.show(new MenuScreen());
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
}
