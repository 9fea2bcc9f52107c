/*
 * Shows a modal list of drivers for one order, fetched by show after a permission check, and lets
 * the user assign a driver or, when the order already has one, remove the assignment. Picking a
 * row or pressing deassign sends a PUT of an UpdateOrder for the order's remoteId. A reply holding
 * an order replaces the checked-out order when it is the same one and closes the dialog, while any
 * other reply or an exception shows an error notice. The current driver's row is marked but cannot
 * be picked.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class AssignDriver extends Container implements Table.SelectListener {
    private final int m = Utilities.getMargin();
    /**
     * One column, so widths and alignments each hold a single entry to match the single header.
     */
    private final int[] widths = new int[]{100};
    private final int[] alignments = new int[]{Label.LEFT};

    private final Table table;
    private final String remoteId;    
    /**
     * Row of the current driver, kept so that it can be highlighted once the table has been
     * filled.
     */
    private Table.RowInfo driverRow;
    
    private AssignDriver(ArrayList<User> drivers, String remoteId, Long currentDriver) {
        super(new BorderLayout());
        
        Container buttons;
        buttons = new Container(BoxLayout.xCenter());
        Label header = new Label(ResourceBundle.getInstance().getString("DRIVER"));
        Component[] headers = new Component[]{header};
        
        int width = 0;
        
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setMargin(0, 0, 0, 0)
                .addActionListener(ev -> Utilities.close(this) ).build();
        buttons.add(cancel);
        
        // Deassign appears only when a driver is set, and it is inserted at index 0 so it sits to
        // the left of cancel.
        if(currentDriver != null){
            
            SelnotoButton deassign = new SelnotoButton.Builder().setMargin(0, 0, 0, m/2)
                    .setText(ResourceBundle.getInstance().getString("DEASSIGN").toUpperCase())
                    .setBgColor(0)
                    .addActionListener(ev -> deassign())
                    .build();  
            
            cancel.getAllStyles().setMarginLeft(m/2);
            
            setSameSize(cancel, deassign);
            
            buttons.addComponent(0, deassign);
            // The width sums both buttons and their margin and is then raised to at least 40% of
            // the display: buttons of 200 and 180 with m of 20 give 400, but a 1280-pixel display
            // lifts it to 512.
            width = cancel.getPreferredW() + deassign.getPreferredW() + m;
        } else {
            width = cancel.getPreferredW();
        }
        
        width = Math.max(width, Math.round(Display.getInstance().getDisplayWidth()*0.4f));
        
        header.getAllStyles().setFont(Utilities.font(Configuration.getOrderListFontSize(), "MainBold"));
        header.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        table = new Table(headers, widths, alignments, width, 0);
        
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        Font font = Utilities.font(Configuration.getOrderDetailFontSize());
        
        for(User driver : drivers){
            
            Label name = new Label(driver.getName());
            Component[] components = new Component[]{name};
            Table.RowInfo row = new Table.RowInfo(components, Long.toString(driver.getId()), driver);
            
            name.getAllStyles().setFont(font);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            // The current driver's row is made unselectable, so choosing the same driver again
            // sends no request.
            if(currentDriver != null && currentDriver == driver.getId()){
                row.setSelectable(false);
                driverRow = row;
            }
            rows.add(row);
        }
        
        table.setAlternateColors();
        // Sorts on the only column, the driver name, by default.
        table.setSortingEnabled(true);
        table.setDefaultSort(0, true);
        table.setSelectListener(this);
        table.fillTable(rows);
        if(driverRow != null){
            table.getRowComponent(driverRow).setLookSelected();
        }
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);
        
        // remoteId is read only by the button and selection handlers, which run after
        // construction, so setting it last is enough.
        this.remoteId = remoteId;
    }
    
    /**
     * Sends resetDriver instead of a driver id; the reply is handled the same way as for a
     * selection.
     */
    private void deassign(){
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setResetDriver(true);
        try{
            ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + remoteId, updateOrder);
            Mappable mappable = response.getMappable();
            if(mappable instanceof com.selnoto.touchscreen.ui.Order){
                // Only a checked-out order with the same remoteId is replaced, so a different open
                // order is left as it is.
                if(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getRemoteId().equals(remoteId)){
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                }
                Utilities.close(this);
            } else {
                new Notification(
                        ResourceBundle.getInstance().getString("ERROR"),
                        ResourceBundle.getInstance().getString("NOT_ASSIGNED")
                ).show();
            }
        } catch(Exception e){
            Log.e(e);
            new Notification(
                    ResourceBundle.getInstance().getString("ERROR"),
                    ResourceBundle.getInstance().getString("NOT_ASSIGNED")
            ).show();
        }        
        
    }
    
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        if(!rows.isEmpty()){
            // The row's object is the User stored when the row was built.
            User driver = (User)rows.get(0).getObject();
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setDriver(driver.getId());
            try{
                ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + remoteId, updateOrder);
                Mappable mappable = response.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Order){
                    if(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getRemoteId().equals(remoteId)){
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    }
                    Utilities.close(this);
                } else {
                    new Notification(
                            ResourceBundle.getInstance().getString("ERROR"),
                            ResourceBundle.getInstance().getString("NOT_ASSIGNED")
                    ).show();
                }
            } catch(Exception e){
                Log.e(e);
                new Notification(
                        ResourceBundle.getInstance().getString("ERROR"),
                        ResourceBundle.getInstance().getString("NOT_ASSIGNED")
                ).show();
            }
            
        }
    }
    
    /**
     * isGranted must return a non-null value for anything to happen. The modal opens only when the
     * mappable of the driver request is a User, so a reply of another type shows nothing, and an
     * exception is logged without a notice.
     */
    public static void show(String remoteId, Long currentDriver){
        if(FormManager.isGranted("ASSIGN_DRIVER") != null){
            try{
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/driver");
                Mappable mappable = response.getMappable();
                if(mappable instanceof User){
                    ArrayList<User> drivers = new ArrayList(response.getMappables());
                    new Modal(
                            ResourceBundle.getInstance().getString("ASSIGN_DRIVER"), 
                            new AssignDriver(drivers, remoteId, currentDriver)).show();
                }
            } catch(Exception e){
                Log.e(e);
            }
        }
    }
    
}
