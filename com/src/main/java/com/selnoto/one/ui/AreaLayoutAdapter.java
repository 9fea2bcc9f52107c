/*
 * Base container for screens that list orders: subclasses supply getOrderList, which this class
 * calls on an order-change notice and when a one-shot refresh timer fires. While it is on screen
 * it listens for web service events and puts the card reader in customer mode with the chip reader
 * on; removal drops both listeners and turns the chip reader off. Card events of certain kinds
 * look up and open the linked order, and customer events let the user pick one of that customer's
 * orders to open.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AreaLayoutAdapter extends Container implements FormManager.OrderListener, EventMessageListener {

    protected final Font font = Utilities.font(Configuration.getTableLayoutFontSize());
    
    /**
     * Not created in this class; while it stays null, startRefreshTask schedules nothing.
     */
    protected Timer timer;
    protected RefreshTask refreshTask;
    
    /**
     * Time of the last card lookup whose reply was not an order, used to hold off further lookups
     * for 5000 ms.
     */
    private Date prevCardError;
    /**
     * Read and written only inside blocks that run on the event dispatch thread; it is set while a
     * card lookup is in progress, so overlapping card events are dropped rather than queued.
     */
    private boolean ignoreCardEvents;
    
    protected AreaLayoutAdapter(Layout layout){
        super(layout);
    }
    
    /**
     * Requires the container to be on a form. A TimerTask cannot be scheduled twice, so any
     * pending task is cancelled and a new one is made, and schedule with a single delay runs it
     * once, 60000 ms from now, not repeatedly.
     */
    protected void startRefreshTask(){
        Form form = getComponentForm();
        if(form != null){
            try{
                if(timer != null){
                    if(refreshTask != null){
                        refreshTask.cancel();
                    }
                    refreshTask = new RefreshTask();
                    timer.schedule(refreshTask, 60000);
                }
            } catch(Exception e){
                Log.e(e);
            }
        }
    }
    
    protected void cancelRefreshTask(){
        if(timer != null && refreshTask != null){
            refreshTask.cancel();
        }
    }
    
    /**
     * Runs on the timer's thread, so the reload is handed to the event dispatch thread before it
     * touches any component.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(()->{
                getOrderList();
            });
        }
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        
        FormManager.addOrderListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setChipReaderEnabled(true);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }
    
    @Override
    protected void deinitialize() {
        FormManager.removeOrderListener(this);
        Manager.setChipReaderEnabled(false);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    protected abstract void getOrderList(); 
    
    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order checkedOutOrder) {
        getOrderList();
    }

    /**
     * Every reaction is posted through callSerially, so the lookups and dialogs run on the event
     * dispatch thread whichever thread delivered the event.
     */
    @Override
    public void fireEvent(EventMessage event) {
        
        // Show order for wine emotion cards...
        if(event.getMappable() instanceof Card){
            Card card = (Card)event.getMappable();
            String cardId = card.getCodeFirst();
            // Only kinds 3 and 4 with a non-empty first code trigger a lookup; the equals calls
            // come after the null check on the kind.
            if(cardId != null && !cardId.isEmpty() && card.getKind() != null && 
                    (card.getKind().equals("3") || card.getKind().equals("4"))){
                Display.getInstance().callSerially(() -> {
                    if(!ignoreCardEvents){
                        ignoreCardEvents = true;
                        Date date = new Date();
                        // Cooldown check: with prevCardError at 10000 ms and a card at 14000,
                        // 10000+5000 is greater than 14000, so the card is ignored; at 15000 the
                        // lookup runs again.
                        if(prevCardError == null || prevCardError.getTime()+5000 <= date.getTime()){
                            try{
                                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + cardId + "/order");
                                Mappable mappable = response.getMappable();
                                if(mappable instanceof com.selnoto.touchscreen.ui.Order){
                                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                                    AsyncModal.showProcessing();
                                    try{
                                        if(FormManager.checkOutOrder(order.getRemoteId())){
                                            FormManager.orderScreen();
                                        }
                                    } catch(Exception e){
                                        Log.e(e);
                                    } finally {
                                        AsyncModal.disposeProcessing();
                                    } 
                                } else {
                                    // Only a reply that is not an order starts the cooldown; a
                                    // thrown exception is just logged, and the next card is looked
                                    // up at once.
                                    prevCardError = date;
                                }
                            } catch(Exception e){
                                Log.e(e);
                            }
                        }   
                        ignoreCardEvents = false;
                    }
                });                
            } else if("5".equals(card.getKind())){
                Display.getInstance().callSerially(()->{
                    new Notification(
                        ResourceBundle.getInstance().getString("OPEN_WINE_EMOTION_ORDER"),
                        ResourceBundle.getInstance().getString("CARD_IS_STAFF_CARD")
                    ).show();
                });
            }
            
        // Pick order for customers
        } else if(event.getMappable() instanceof Customer){
            
            Customer customer = (Customer)event.getMappable();
            Display.getInstance().callSerially(()->{
                try{
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/customer/" + customer.getId());
                    Mappable mappable = response.getMappable();
                    if(mappable instanceof OrderInfo){
                        // The list is built only when getMappable is an OrderInfo, and the whole
                        // getMappables collection is then copied for the picker.
                        ArrayList<OrderInfo> orders = new ArrayList(response.getMappables());
                        OrderInfo order = OrdersTable.pickOrder(customer.getName(), orders);
                        // A null pick opens nothing and shows no processing indicator.
                        if(order != null){
                            AsyncModal.showProcessing();
                            // Checkout is posted as a separate call after the processing indicator
                            // is requested, and the finally block removes the indicator whether
                            // checkout succeeds, returns false or throws.
                            Display.getInstance().callSerially(()->{
                                try{
                                    if(FormManager.checkOutOrder(order.getRemoteId())){
                                        FormManager.orderScreen();
                                    }
                                } catch(Exception e){
                                    Log.e(e);
                                } finally {
                                    AsyncModal.disposeProcessing();
                                }                               
                            });       
                        }
                    }
                } catch(Exception e){
                    Log.e(e);
                }
            });          
        }
    }    
}
