/*
 * Shows a vertical bar of payment-terminal actions fetched from the server when the panel is
 * built, and routes each press to a handler by the button's action string. Register, unregister
 * and reset send the button's own request message and wait for it, with the processing modal shown
 * meanwhile. Close asks for confirmation, sends the request, then reports the returned Status.
 * Close-all hands off to PaymentTerminalsCloseAll. View-batch opens the PaymentTerminals picker
 * and shows the chosen terminal's batch report.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class PaymentTerminal extends Container {

    public PaymentTerminal() {
        super(BoxLayout.y());

        ArrayList<Component> buttons = new ArrayList<>();
        try {
            // The menu is fetched synchronously while the panel is built. Any failure is only
            // logged, and the bar is still added with whatever buttons were made before it,
            // possibly none.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/paymentTerminalMenu");
            Mappable mappable = response.getMappable();
            int fontSize = Configuration.getSystemButtonFontSize();
            // Only the first mappable's type is checked. Each element is then cast, and a cast
            // failure ends the loop through the catch below.
            if (mappable instanceof Button) {
                for(Mappable m : response.getMappables()){
                    Button b = (Button)m;
                    SelnotoButton button = new SelnotoButton(b, fontSize);
                    button.setTextPosition(Component.BOTTOM);
                    // The listener captures the server model b rather than the UI button, so
                    // handlers read the action, label and request message from the model.
                    button.addActionListener(ev -> processButton(b));
                    buttons.add(button);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        add(new VButtonBar(buttons));
    }
    
    private void processButton(Button button){
        // Any action not listed is ignored. Both close actions share one handler, and the
        // difference between them travels in the button's request message.
        switch(button.getAction()){
            case "REGISTER_PAYMENT_TERMINAL":
                register(button);
                break;
            case "UNREGISTER_PAYMENT_TERMINAL":
                unregister(button);
                break;
            case "RESET_PAYMENT_TERMINAL":
                reset(button);
                break;
            case "CLOSE_PAYMENT_TERMINAL":
            case "FORCE_CLOSE_PAYMENT_TERMINAL":
                close(button);
                break;
            case "CLOSE_ALL":
                closeAll(button);
                break;
            case "VIEW_BATCH":
                view(button);
                break;
        }        
    }
    
    private void register(Button button){
        // The modal is disposed in finally so it goes away even when the send throws. The response
        // is not inspected, and errors are only logged.
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }    

    /**
     * Same steps as register; only the request message carried by the button differs.
     */
    private void unregister(Button button){
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }    
    
    /**
     * Same steps as register; only the request message carried by the button differs.
     */
    private void reset(Button button){
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }    
    
    private void close(Button button){
        // Declining the confirmation returns without sending anything.
        if (Options.yesNo(button.getLabel(), ResourceBundle.getInstance().getString("CLOSE_PAYMENT_TERMINAL_CONFIRM"))) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
                Mappable mappable = response.getMappable();
                // A payload other than Status, or a failed Status, produces no notification.
                if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                    if (status.isSuccess()) {
                        if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                            // The title is the localized text of the button's action, so normal
                            // and forced closes get different titles. The server message is shown
                            // when present, otherwise the localized "CLOSED" text.
                            new Notification(ResourceBundle.getInstance().getString(button.getAction()), status.getMessage()).show();
                        } else {
                            new Notification(ResourceBundle.getInstance().getString(button.getAction()), ResourceBundle.getInstance().getString("CLOSED")).show();
                        }
                        if (FormManager.getMode() == FormManager.MOBILE) {
                            // a locally attached payment terminal was closed, so disable it
                            TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
                            // A null client skips the check. The prefix matches loopback addresses
                            // such as 127.0.0.1.
                            if (terminalClient != null && terminalClient.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                                FormManager.disableTerminal();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }        
        }
    }    
    
    private void closeAll(Button button){
        if (Options.yesNo(button.getLabel(), ResourceBundle.getInstance().getString("CLOSE_ALL_PAYMENT_TERMINALS_CONFIRM"))) {
            // Synchronization checks and the per-terminal closing happen inside
            // PaymentTerminalsCloseAll.show.
            PaymentTerminalsCloseAll.show();
        }
    }  
    
    private void view(Button button){
        // The picker runs a fresh health check on the pressed terminal and calls this lambda only
        // if that check passes.
        PaymentTerminals.show(ResourceBundle.getInstance().getString("VIEW_BATCH"), paymentTerminal -> {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal/"+paymentTerminal.getId()+"/viewBatch");
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Report) {
                    com.selnoto.touchscreen.ui.Report report = (com.selnoto.touchscreen.ui.Report) mappable;
                    // The title uses the shared batch name when the terminal has one, otherwise
                    // its own name, matching the picker's button text.
                    Report.showReportAuto(ResourceBundle.getInstance().getString("VIEW_BATCH") + ": " + (paymentTerminal.hasSharedBatch()? paymentTerminal.getSharedBatchName():paymentTerminal.getName()), report.getLines());
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }            
        });
    }

}
