/*
 * Closes the batch on every payment terminal at once, with one background request per terminal
 * started when the panel is first initialized. Each worker recolours its button, groups the
 * terminal under the status message it returned, records pass or fail in a shared map, and
 * advances the slider on the EDT. When every terminal has a result, a single summary modal lists
 * the closed terminals and each distinct message. Pressing a failed button retries just that
 * terminal with error alerts, forced if the toggle is selected. The static show runs
 * order-synchronization checks first and opens the panel only if they all pass.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentTerminalsCloseAll extends Container {
    
    private final Slider slider = new Slider();
    /**
     * Latest result for each button, guarded by its own lock. Its size drives the slider and
     * decides when the summary appears.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    /**
     * Maps each status message to the distinct button texts that returned it. It is guarded by its
     * own lock and emptied once the summary has rendered it.
     */
    private final HashMap<String, ArrayList<String>> statuses = new HashMap<>();
    private final int margin = Utilities.getMargin();
    /**
     * Each worker reads this toggle when it builds its endpoint, and it is cleared on the EDT
     * after every close finishes, so each forced retry needs it selected again.
     */
    private final SelnotoButton force = new SelnotoButton.Builder()
        .setBgColor(561351)
        .setText(ResourceBundle.getInstance().getString("FORCE"))
        .setIcon("force")
        .setToggle()
        .build();
    private boolean initialized = false;
    /**
     * Set on the EDT the first time all results are in, so the summary is shown only once per
     * panel.
     */
    private boolean init;
    
    public PaymentTerminalsCloseAll() {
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
        slider.setMaxValue(1);
        slider.getAllStyles().setFont(font);

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal");
            Mappable mappable = response.getMappable();
            List<Mappable> mappables = response.getMappables();
            // A null list leaves the slider range at 0 to 0.
            slider.setMaxValue(mappables == null ? 0 : mappables.size());
            if (mappable instanceof com.selnoto.PaymentTerminal) {
                for (Mappable m : response.getMappables()) {
                    com.selnoto.PaymentTerminal paymentTerminal = (com.selnoto.PaymentTerminal) m;
                    SelnotoButton button = new SelnotoButton();
                    if(!Manager.getTerminal().isHandheld()){
                        button.setTextPosition(Component.BOTTOM);
                    }                    
                    button.setText(paymentTerminal.hasSharedBatch()? paymentTerminal.getSharedBatchName():paymentTerminal.getName());
                    button.setIcon("payment-terminal");
                    button.setBgColor(13971546);
                    button.setSource(paymentTerminal);
                    button.addActionListener(ev->processButton(button));
                    buttons.add(button);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

        setSameSize(ok, force);
        
        add(BorderLayout.NORTH, label);
        // The buttons are copied into a list of Component, because a list of SelnotoButton cannot
        // be passed where a list of Component is expected.
        add(BorderLayout.CENTER, new VButtonBar(new ArrayList<>(buttons)));
        add(BorderLayout.SOUTH, BoxLayout.encloseY(
                    slider, 
                    BoxLayout.encloseXCenter(ok, force)
        ));
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        if(!initialized){
            initialized = true;
            for(SelnotoButton button : buttons) {
                // Alerts are off for the first pass because failures are reported together in the
                // summary.
                close(button, false);
            }
        }
    }    
    
    private void close(SelnotoButton button, boolean errorAlert) {
        Thread th = new Thread(() -> {
            // For example, terminal id 7 with force unselected gives
            // "/ui/paymentTerminal/7/close/noSync", and with force selected
            // "/ui/paymentTerminal/7/forceClose/noSync".
            String endpoint = "/ui/paymentTerminal/"+((com.selnoto.PaymentTerminal)button.getSource()).getId()+"/"+ (force.isSelected() ? "forceClose":"close")+"/noSync";
            boolean passed = false;
            try {
                // Manual retries pass true, so the request layer can alert on their errors.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest(endpoint, 5000, errorAlert);
                Mappable mappable = response.getMappable();
                if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                    if (status.isSuccess()) {
                        Display.getInstance().callSerially(()->button.setBgColor(4767929));
                        // The notification title is picked by testing the endpoint for
                        // "/forceClose/".
                        if(status.getMessage() != null && !status.getMessage().isEmpty()){
                            // This notification is posted to the EDT, in addition to the grouped
                            // summary entry.
                            Display.getInstance().callSerially(()->new Notification(ResourceBundle.getInstance().getString(endpoint.contains("/forceClose/") ? "FORCE_CLOSE_PAYMENT_TERMINAL":"CLOSE_PAYMENT_TERMINAL"), status.getMessage()).show());
                        }
                        passed = true;
                    } else {
                        Display.getInstance().callSerially(()->button.setBgColor(13971546));
                    }
                    // group terminal names by the status message they returned
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        // Messages from both successful and failed closes are grouped, and a name
                        // already in a group is not added again. For example, A and B both
                        // returning the same message give one entry listing A and B.
                        synchronized(statuses) {
                            if(statuses.get(status.getMessage()) != null) {
                                if(!statuses.get(status.getMessage()).contains(button.getText())) {
                                    statuses.get(status.getMessage()).add(button.getText());
                                }
                            } else {
                                statuses.put(status.getMessage(), new ArrayList<>(Arrays.asList(button.getText())));
                            }
                        }
                    } 
                }
            } catch (Exception ex) {
                Log.e(ex);
            } 

            synchronized(finished){
                // A retry overwrites the button's earlier entry, so the size counts distinct
                // terminals.
                finished.put(button, passed);
            }
            
            Display.getInstance().callSerially(()->{
                force.setSelected(false);
                slider.setProgress(finished.size());
                button.setLoading(false);
                // Fires once when every button has a result. Later retries only update colour and
                // progress, because init stays true.
                if(finished.size() == buttons.size() && !init){
                    init = true;
                    showStatus();
                }
            });
        }, "Health");
        
        button.setLoading(true);
        th.start();
    }    
    
    /**
     * Runs on the EDT from a worker's callSerially. It builds one line of closed terminals, then
     * one label per distinct status message.
     */
    private void showStatus() {
        Container container = new Container(BoxLayout.y());
        SpanLabel closedLabel = new SpanLabel();
        String closed = ResourceBundle.getInstance().getString("CLOSED")+":";
        Font font = Utilities.font(Configuration.getFontSize());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev->Utilities.close(container)).build();
        boolean closedEmpty = true;

        closedLabel.getTextAllStyles().setFont(font);
        closedLabel.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        closedLabel.getAllStyles().setMarginBottom(margin*2);

        container.add(closedLabel);

        // The names come out in HashMap order, so the closed line is not sorted, unlike the
        // message groups.
        for(Map.Entry<SelnotoButton, Boolean> element : finished.entrySet()){
            SelnotoButton button = element.getKey();

            if(element.getValue()){
                if(closedEmpty){
                    // The first name follows a space and later ones a comma, e.g. passed A and C
                    // give the localized closed text, then ": A, C".
                    closed+=" "+button.getText();
                    closedEmpty = false;
                } else {
                    closed+=", "+button.getText();
                }
            }
        }

        synchronized(statuses) {
        for(Map.Entry<String, ArrayList<String>> element : statuses.entrySet()) {
            ArrayList<String> terminals = element.getValue();
            Collections.sort(terminals);

            // This is always present because each group is created holding one name.
            String terminalString = terminals.get(0);

            for(int i=1; i<terminals.size(); i++){
                terminalString += ", "+terminals.get(i);
            }

            SpanLabel label = new SpanLabel(terminalString + ": " + element.getKey());

            label.getTextAllStyles().setFont(font);
            label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setMarginBottom(margin*2);

            container.add(label);
        }

        // The closed label was added first so it heads the list. It is removed when no terminal
        // closed successfully.
        if(closedEmpty){
            closedLabel.remove();
        }

        container.add(ok);

        closedLabel.setText(closed);

        // Emptying the groups after they are rendered means later retries on this panel start new
        // groupings.
        statuses.clear();
        }

        new Modal(ResourceBundle.getInstance().getString("STATUS"), container).show();
    }    
    
    private void processButton(SelnotoButton button){
        // Only buttons whose close finished and failed are retried. Clicks on buttons still
        // running or already closed do nothing.
        if(finished.get(button) != null && !finished.get(button)){
            close(button, true);
        }
    }    
    
    public static void show(){
        AsyncModal.showProcessing();
        try {
            // invokeAndBlock runs the synchronization checks off the EDT while the processing
            // modal stays responsive.
            Display.getInstance().invokeAndBlock(() -> {
                Log.p("PaymentTerminalsCloseAll() check synchronization");
                Status status = new Status();
                // The checks short-circuit in order, so the first failing one skips the rest. The
                // shared Status then carries that check's message to the error notification.
                if (!Manager.getStoreManager().hasUpdatesPending(status)
                        && !Manager.getStoreManager().hasUpdatesPending(status)
                        && Manager.getOrderManager().confirmIsOrdersSynchronized(status)
                        && Manager.getStoreManager().synchronizeAllOrders(status, false)) {
                    Log.p("PaymentTerminalsCloseAll() checked synchronization");                    
                    // The panel is built and shown on the EDT, and this thread waits until that is
                    // done before the processing modal is disposed.
                    Display.getInstance().callSeriallyAndWait(()->
                        new Modal(ResourceBundle.getInstance().getString("CLOSE_ALL"), new PaymentTerminalsCloseAll()).show()
                    );
                } else {
                    Display.getInstance().callSeriallyAndWait(()->Notification.error(status.getMessage()));
                }
            });
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }

}
