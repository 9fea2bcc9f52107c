/*
 * Shows a cash management menu. The server's response to the launching button's request becomes a
 * vertical list of buttons, and each button dispatches on its action string either to a sub-screen
 * for safes, cash drawers, users, tip pooling or reports, or, for STATUS, to fetching and showing
 * a text report. The constructor loads the menu once, and initComponent reloads it on every later
 * initialisation under a processing indicator. The static show method is the entry point and
 * builds the modal inside callSerially.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagement extends Container {
    protected Button button;
    private Container box = new Container(BoxLayout.y());
    /**
     * Starts true because the constructor has already loaded the menu, so the first initComponent
     * skips the reload.
     */
    private boolean init = true;

    
    private CashManagement(Button button){
        super(new BorderLayout());
        add(BorderLayout.CENTER, box);
        this.button = button;
        loadMenu();
    }

    private  void loadMenu(){
        try{
            // A blocking request. Every returned mappable is cast to Button, so any other type
            // throws here and the exception is caught and logged below.
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);

            List<Mappable> mappables= response.getMappables();

            // Emptying the box first makes a reload replace the buttons instead of adding a second
            // set.
            box.removeAll();
            for(Mappable mappable : mappables) {
                SelnotoButton selnotoButton = new SelnotoButton();
                selnotoButton.setTextPosition(Component.BOTTOM); 
                selnotoButton.setButton((Button) mappable);
                selnotoButton.addActionListener(ev->processButton(selnotoButton));
                selnotoButton.setSource(mappable);
                box.add(selnotoButton);
            }
            revalidate();
        }
        catch(Exception e){
            Log.e(e);
        }
    }
    
    
    
    @Override
    protected void initComponent(){
        super.initComponent();
        // initComponent runs again when the container is shown anew, for example after a
        // sub-screen closes, and the reload then picks up server-side changes.
        if(init){
            init = false;
        }
        else{
            Display.getInstance().callSerially(()->{
                AsyncModal.showProcessing();
                try{
                    loadMenu();
                }
                finally{
                    AsyncModal.disposeProcessing();
                }
            });
        }
    }
        
        
    /**
     * Dispatches on the action string; an action matching none of the branches does nothing.
     */
    private void processButton(SelnotoButton selnotoButton){
        Button button = (Button) selnotoButton.getSource();
        
        if(button.getAction().equals("SAFES")){
            CashManagementSafes.show(button);
        }
        else if(button.getAction().equals("CASH_DRAWERS")){
            CashManagementCashDrawers.show(button);
        }
        else if(button.getAction().equals("USERS")){
            CashManagementUsers.show(button);
        }
        else if(button.getAction().equals("TIP_POOLING")){
            CashManagementTipPooling.show(button);
        }
        else if(button.getAction().equals("REPORTS")){
            CashManagementReports.show(button);
        }
        else if(button.getAction().equals("STATUS")){
            AsyncModal.showProcessing();
            try{
                ResponseEventMessage response=
                FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl(), 60000, true);
                if(response!=null && response.getMappable() instanceof MappableList){
                    ArrayList<String> lines=(ArrayList<String>)((MappableList)response.getMappable()).getList();

                    ArrayList<ArrayList<String>> report = new ArrayList<>();

                    // The single list of lines is wrapped as the only element of the outer list
                    // that showReport takes.
                    report.add(lines);

                    Report.showReport(button.getLabel(), report);
                }
            }
            catch(Exception e){
                Log.e(e);
            }
            finally{
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * The processing indicator is shown right away, and the modal is built later through
     * callSerially; disposeProcessing runs after the modal's show call returns.
     */
    public static void show(Button button){
        AsyncModal.showProcessing();

        Display.getInstance().callSerially(()->{
            new Modal(button.getLabel(), new CashManagement(button)).show();
            AsyncModal.disposeProcessing();
        });
    }
}
