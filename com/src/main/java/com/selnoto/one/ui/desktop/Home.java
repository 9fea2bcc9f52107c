/*
 * Desktop home screen split in two: on the left a message box above the main menu, on the right
 * the order list with its bottom buttons. The bottom row holds a bar-code button when scanning is
 * supported, the assign-driver button when the store has drivers, and always pay-cash. It also
 * enforces the session timeout: a timer logs out after the configured seconds, and pointer
 * presses, table cell actions and key presses restart it. The timer starts on initComponent when
 * the timeout is positive and stops on deinitialize.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SessionTimeoutComponent;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends HomeAdapter implements ActionListener, KeyEventListener, SessionTimeoutComponent {

    private final int m = Utilities.getMargin();

    private Container leftContainer;
    private Container rightContainer;
    private MessageItemBox messageItemBox;
    private MainMenu mainMenu;
    
    private Timer timer;
    private boolean timerListenersActive;

    public Home() {
        
        super(new SplitLayout(Configuration.getMainSplitPanePos(), Utilities.getMargin(), 0));
        
        getAllStyles().setMargin(m, m, m, m);

        leftContainer = new Container(new BorderLayout());
        rightContainer = new Container(new BorderLayout());
        
        messageItemBox = new MessageItemBox();
        // Menu width is the split percentage of the display minus 3 margins (both outer edges and
        // the gap). A 1000 px display with m = 10 and 40% gives round(970 * 40 / 100) = 388.
        mainMenu = new MainMenu(this, Math.round(((Display.getInstance().getDisplayWidth() - (3 * m)) * Configuration.getMainSplitPanePos() / 100.0f)));

        messageItemBox.getAllStyles().setMarginBottom(m / 2);
        messageItemBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        mainMenu.getAllStyles().setMarginTop(m / 2);
        mainMenu.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        leftContainer.add(BorderLayout.CENTER, messageItemBox);
        leftContainer.add(BorderLayout.SOUTH, mainMenu);


        // bottomButtonGroup, assignDriverButton, payCashButton and orderList are not declared here
        // and come from HomeAdapter.
        bottomButtonGroup.setDeselectable(true);
        
        ArrayList<SelnotoButton> buttons = new ArrayList();   
        ButtonBar bottomButtons = new ButtonBar();
        
        if (Manager.supportsScan()) {
            SelnotoButton barCodeButton = new SelnotoButton.Builder()
               .setText(ResourceBundle.getInstance().getString("BAR_CODE").toUpperCase())
               .setIcon("bar-code")
               .addActionListener((event) -> {
                   Manager.scan();
               })
               .build();   
                                                          
            buttons.add(barCodeButton);
        }

        if (Manager.getStore().hasDeliveryDrivers()) {
            buttons.add(assignDriverButton);
        }
        
        buttons.add(payCashButton);
       
        bottomButtons.setButtons(buttons);
                        
        orderList.setBottomButtons(bottomButtons);

        // Cell actions reach actionPerformed, so working in the table also restarts the session
        // timer.
        orderList.getTable().setCellListener(this);
        
        add(leftContainer);
        add(rightContainer);

        com.selnoto.touchscreen.Display.displayGreeting();
        showOrders();
    }
   
    @Override
    public void showOrders()  {
        rightContainer.removeAll();
        rightContainer.add(BorderLayout.CENTER, orderList);
        rightContainer.revalidate();
    }

    /**
     * With no form, nothing happens. An existing timer is cancelled first, so only one logout is
     * ever pending, and the delay is seconds times 1000 ms. The logout task runs on the UI thread
     * through callSerially. Listener registration is queued the same way and guarded by
     * timerListenersActive, so repeated calls add them once.
     */
    @Override
    public void startTimer() {
        Form form = getComponentForm();
        if (form != null) {
            try {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Display.getInstance().callSerially(() -> FormManager.logout());
                    }
                }, (Configuration.getSessionTimeout() * 1000));
            } catch (Exception e) {
                Log.e(e);
            }
            Display.getInstance().callSerially(() -> {
                if (!timerListenersActive) {
                    form.addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }

    @Override
    public void cancelTimer() {
        // The form is read now and used later inside the queued removal.
        Form form = getComponentForm();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Display.getInstance().callSerially(() -> {
            if (timerListenersActive) {
                form.removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        });
    }
        
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Pointer presses and cell actions restart the timer only when a timeout is set.
        if (Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }

    @Override
    public void keyCharPressed(char keyChar) {
        // Key presses restart the timer without checking the timeout; this listener is only
        // registered by startTimer.
        startTimer();
    }

    @Override
    public void keyCodePressed(int keyCode) {
        startTimer();
    }
    
    @Override
    public void deinitialize() {
        // Cancelling first stops a pending logout and the listeners once the screen is removed.
        cancelTimer();
        super.deinitialize();
    }

     @Override
    protected void initComponent() {
        super.initComponent();
        if (Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }
}
