/*
 * Builds a modal picker listing every payment terminal from the server, and health-checks each one
 * on its own background thread the first time the picker is initialized. A shared map of finished
 * results is written by those threads under a lock and read on the EDT. Its size drives the
 * progress slider, and each outcome recolours the button. Pressing a button reruns the check for
 * that terminal and calls the listener only if it passes; otherwise a communication-error
 * notification is shown.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.Slider;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentTerminals extends Container {

    private final int margin = Utilities.getMargin();
    private final Slider slider = new Slider();
    /**
     * Holds the latest check result for each button. Its size is the number of distinct terminals
     * checked so far, and it is guarded by synchronizing on the map itself.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final String titleText;
    /**
     * Called only for a terminal that passes the check run on press.
     */
    private final Listener listener;
    private final ArrayList<Component> buttons = new ArrayList<>();
    
    public interface Listener {
        public void clicked(com.selnoto.PaymentTerminal paymentTerminal);
    }

    /**
     * Ensures the background checks start only the first time initComponent runs.
     */
    private boolean initialized = false;
    
    public PaymentTerminals(String titleText, Listener listener) {
        super(new BorderLayout());

        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev->Utilities.close(this)).build();
        Label label = new Label(Manager.getTerminal().getName()+" IP: "+Manager.getTerminal().getIp());
        Font font = Utilities.font(Configuration.getFontSize());

        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(font);
        label.getAllStyles().setMarginBottom(margin);

        slider.setRenderValueOnTop(true);
        slider.setMinValue(0);
        // Max starts at 1 and is replaced by the terminal count below. If the fetch throws first,
        // it stays at 1.
        slider.setMaxValue(1);
        slider.getAllStyles().setFont(font);

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal");
            List<Mappable> mappables = response.getMappables();
            // Max is set from the full list before the type check, e.g. 3 terminals give a range
            // of 0 to 3 that the progress fills as checks finish.
            slider.setMaxValue(mappables.size());
            if (response.getMappable() instanceof com.selnoto.PaymentTerminal) {
                for (Mappable m : mappables) {
                    com.selnoto.PaymentTerminal paymentTerminal = (com.selnoto.PaymentTerminal) m;
                    SelnotoButton button = new SelnotoButton();
                    if(!Manager.getTerminal().isHandheld()){
                        button.setTextPosition(Component.BOTTOM);
                    }
                    button.setText(paymentTerminal.hasSharedBatch()? paymentTerminal.getSharedBatchName():paymentTerminal.getName());
                    button.setIcon("payment-terminal");
                    button.setBgColor(13971546);
                    // The model is stored on the button so runTest and processButton can cast it
                    // back to get the terminal id and name.
                    button.setSource(paymentTerminal);
                    button.addActionListener(ev->processButton(button));
                    buttons.add(button);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

        add(BorderLayout.NORTH, label);
        add(BorderLayout.CENTER, new VButtonBar(buttons));
        add(BorderLayout.SOUTH, BoxLayout.encloseY(
                    slider, 
                    BoxLayout.encloseXCenter(ok)
        ));
        this.titleText = titleText;
        this.listener = listener;
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Starts one background check per button, so the slider advances as each one completes.
        if(!initialized){
            initialized = true;
            for(Component button : buttons) {
                runTestLater((SelnotoButton)button);
            }
        }
    }    
    
    /**
     * Called both from worker threads and directly from processButton. Every UI change goes
     * through callSerially, so it applies on the EDT in either case.
     */
    private void runTest(SelnotoButton button){
        boolean passed = false;
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/tools/status/paymentTerminal/"+((com.selnoto.PaymentTerminal)button.getSource()).getId(), 5000, false);
            // The check passes when a response exists and its payload is either not a Status or a
            // successful Status. A null response or a failed Status fails it, and an exception
            // leaves passed false with the colour unchanged.
            if(response != null && (!(response.getMappable() instanceof Status) || response.getMappable () instanceof Status && ((Status) response.getMappable()).isSuccess())){
                Display.getInstance().callSerially(()->button.setBgColor(4767929));
                passed = true;
            } else {
                Display.getInstance().callSerially(()->button.setBgColor(13971546));
            }
        } catch (Exception ex) {
            Log.e(ex);
        } 

        synchronized (finished) {
            // A rerun overwrites this button's entry, so the count never exceeds the number of
            // buttons.
            finished.put(button, passed);
        }
            
        Display.getInstance().callSerially(()->{
            button.setLoading(false);
            int count;
            // The count is read under the same lock the workers write under.
            synchronized (finished) {
                count = finished.size();
            }
            slider.setProgress(count);
        });
        
    }    
    
    private void runTestLater(SelnotoButton button){
        Thread th = new Thread(()->runTest(button), "Health");
        // Loading is set before start so the worker's later callSerially that clears it cannot run
        // first.
        button.setLoading(true);
        th.start();
    } 
    
    private void processButton(SelnotoButton button){
        com.selnoto.PaymentTerminal paymentTerminal = (com.selnoto.PaymentTerminal)button.getSource();
        AsyncModal.showProcessing();
        try {
            // The result of a fresh check is used rather than the earlier background one, so a
            // terminal that has gone offline since the picker opened is rejected.
            runTest(button);
            Boolean result;
            synchronized (finished) {
                result = finished.get(button);
            }
            if(result != null && result){
                listener.clicked(paymentTerminal);
            } else {
                // The message parameter is the button text, which may be a shared batch name,
                // while the title uses the terminal's own name.
                String[] params = {button.getText()};
                new Notification(titleText+" - "+paymentTerminal.getName(), ResourceBundle.getInstance().getString("TERMINAL_COMM_ERROR", params)).show();
            }
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }   
    
    public static void show(String titleText, Listener listener){
         new Modal(titleText, new PaymentTerminals(titleText, listener)).showSerially();
    }

}
