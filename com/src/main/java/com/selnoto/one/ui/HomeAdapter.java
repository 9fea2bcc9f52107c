/*
 * Provides the base container for the home screen: it handles taps on rows of the open-orders
 * table and turns bar-code scans, reader cards and customer events from the web-service channel
 * into an order check-out. initComponent switches the readers on and registers this object as an
 * event listener, and deinitialize undoes both, so events only arrive while the component is on a
 * shown form. For a row tap, the amount column prints the order; otherwise the button selected in
 * the bottom group picks a one-shot action (assign driver or pay cash), and with neither selected
 * the order is checked out. Every event path defers its UI work through callSerially, and a
 * successful check-out switches to the order screen.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HomeAdapter extends Container implements Table.CellListener, EventMessageListener {
    // orderListWidth takes the share of the screen left of the split-pane position, minus a margin
    // on each side; for example a position of 60 gives 0.4, and on a 1280-pixel display with m of
    // 10 that is round(512) - 20 = 492.
    protected final int m = Utilities.getMargin();
    protected final float orderListPercent = (100 - Configuration.getMainSplitPanePos()) / 100.0f;
    protected final int orderListWidth = Math.round(orderListPercent * Display.getInstance().getDisplayWidth()) - 2*m;
    protected OrderList orderList = new OrderList("open", orderListWidth);

    protected final SelnotoButton assignDriverButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ASSIGN_DRIVER").toUpperCase()).setBgColor(0xeceff4).setFontColor(Utilities.FONT_COLOR).setIcon("driver").build();
    protected final SelnotoButton payCashButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ORDER_MENU_PAY_CASH").toUpperCase()).setBgColor(0xeceff4).setFontColor(Utilities.FONT_COLOR).setIcon("cash").build();
    // The selected button in this group acts as a mode for the next row tap, and each branch
    // clears it so the mode applies to one row only.
    protected final SelnotoButton.Group bottomButtonGroup = new SelnotoButton.Group(assignDriverButton, payCashButton);

    // Time of the last card lookup whose response was not an order; fireEvent skips card lookups
    // for 5000 ms after it.
    private Date prevCardError;
    // Set while a card lookup runs on the EDT, so card events that reach the guard in the meantime
    // are dropped rather than queued.
    private boolean ignoreCardEvents;
    
    protected HomeAdapter(Layout layout) {
        super(layout);
    }

    public void showOrders() {
    }

    public void showAdmin() {
    }
    
    @Override
    public void deinitialize() {
        // Reverses initComponent, so a removed home screen no longer gets scan, card or customer
        // events and the chip reader is switched off.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }    

    @Override
    protected void initComponent() {
        super.initComponent();
        // The readers are enabled each time the component is initialized, because deinitialize
        // switches the chip reader off again.
        Manager.setChipReaderEnabled(true);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        FormManager.WSSERVICE.addEventMessageListener(this); 
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int columnNum, ArrayList<Table.RowInfo> prevSelected) {
        String remoteId = row.getId();
        if(columnNum == OrdersTable.COLUMN_AMOUNT) {// Print
            FormManager.printOrder(remoteId);
            // The row is deselected after printing so the table does not keep a stale highlight.
            orderList.getTable().clearAllSelectedRows();
        } else if(bottomButtonGroup.getSelected() == assignDriverButton) {
            // The mode is cleared before the dialog opens, so the next tap goes back to the
            // default check-out.
            bottomButtonGroup.clearSelected(false);            
            AssignDriver.show(remoteId, ((OrderInfo)row.getObject()).getDriver());
            orderList.getTable().clearAllSelectedRows();
        } else if(bottomButtonGroup.getSelected() == payCashButton) {
            // A null result skips the whole branch, leaving the pay-cash button selected and the
            // row still highlighted.
            if(FormManager.isGranted("ORDER_LIST_PAY_CASH") != null) {
                AsyncModal.showProcessing();
                try {
                    bottomButtonGroup.clearSelected(false);            
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/payCash");
                    if(response != null) {
                        Utilities.handlePrint(response, remoteId, false);
                        if(response.getMappable() instanceof Status) {
                            Status status = (Status)response.getMappable();
                            // When the status carries a map, it may hold a promptForCashDrawer
                            // list; picking a drawer repeats the request with that drawer's id
                            // appended. The success notification is only shown when the status
                            // payload is not a map.
                            if(status.getStatus() instanceof MappableMap) {
                                MappableMap mappable = (MappableMap)status.getStatus();
                                ArrayList<Map> list = (ArrayList<Map>)mappable.getMap().get("promptForCashDrawer");
                                if(list != null) {
                                    Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWER"), ResourceBundle.getInstance().getString("NAME"), item -> {
                                        try {
                                            // This runs later from the picker's callback, outside
                                            // the try block below, so its failures are logged
                                            // here.
                                            ResponseEventMessage resp = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/payCash/" + (String)((Map)item).get("id"));
                                            Utilities.handlePrint(resp, remoteId, false);
                                        } catch(Exception e) {
                                            Log.e(e);
                                        }
                                    }, list);
                                }
                            } else if(status.isSuccess()) {
                                if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                    Notification notification = new Notification(payCashButton.getText(), status.getMessage());
                                    notification.show();
                                }
                            }
                        }
                    }
                    // The list is refreshed even when the response was null, so the pay-cash
                    // result shows up in the table.
                    orderList.refreshForm(false);
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    AsyncModal.disposeProcessing();
                    orderList.getTable().clearAllSelectedRows();
                }
            }
        } else {
            AsyncModal.showProcessing();
            try {
                // On a failed or refused check-out the screen stays put; the row is only
                // deselected when an exception was thrown.
                if(FormManager.checkOutOrder(remoteId)) {
                    FormManager.orderScreen();
                }
            } catch (Exception e) {
                Log.e(e);
                orderList.getTable().clearAllSelectedRows();
            } finally {
                AsyncModal.disposeProcessing();
            }        
        }
    }
    
    // Runs on the EDT; if a processing modal is already showing, the scan is dropped, so a second
    // scan during a check-out does not start another one.
    private void processScan(String content) {
        Display.getInstance().callSerially(() -> {
            if(AsyncModal.getProcessingModal() == null) {
                AsyncModal.showProcessing();
                try {
                    if(FormManager.checkOutByBarCode(content)) {
                        FormManager.orderScreen();
                    }
                } catch (Exception e) {
                    Log.e(e);
                    orderList.getTable().clearAllSelectedRows();                    
                } finally {
                    AsyncModal.disposeProcessing();
                }        
            }
        });
    }

    @Override
    public void fireEvent(EventMessage event) {
        if(event.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter barCodeFormatter = (BarCodeFormatter)event.getMappable();
            // For a formatted bar code, only its product id is used as the scan content.
            processScan(barCodeFormatter.getProductId());
        } else if(event.getMappable() instanceof Scan) {
            Scan scan = (Scan)event.getMappable();
            processScan(scan.getContent());
        } else if(event.getMappable() instanceof Card) {
            Card card = (Card)event.getMappable();
            String sessionId = card.getCodeFirst();
            // An empty or null first code, or a missing kind, ignores the card without a notice.
            if(sessionId != null && !sessionId.isEmpty() && card.getKind() != null
                    && (card.getKind().equals("3") || card.getKind().equals("4"))) {
                Display.getInstance().callSerially(() -> {
                    if(!ignoreCardEvents) {
                        ignoreCardEvents = true;
                        Date date = new Date();
                        // Throttle after a failed lookup: with prevCardError at 10000 ms, a card
                        // at 13000 ms is skipped and one at 15000 ms is looked up again.
                        if(prevCardError == null || prevCardError.getTime() + 5000 <= date.getTime()) {
                            try {
                                ResponseEventMessage response =
                                        FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + sessionId + "/order");
                                Mappable mappable = response.getMappable();
                                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) mappable;
                                    // The modal is shown now and the check-out is queued as a
                                    // separate EDT task, whose finally block hides the modal
                                    // again.
                                    AsyncModal.showProcessing();
                                    Display.getInstance().callSerially(() -> {
                                        try {
                                            if(FormManager.checkOutOrder(order.getRemoteId())) {
                                                FormManager.orderScreen();
                                            }
                                        } catch (Exception e) {
                                            Log.e(e);
                                        } finally {
                                            AsyncModal.disposeProcessing();
                                        }
                                    });
                                } else {
                                    // Only a response that is not an order starts the 5-second
                                    // pause; an exception is logged without setting it.
                                    prevCardError = date;
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        // Cleared in the same task that set it, also after an exception, because
                        // the catch above swallows every error.
                        ignoreCardEvents = false;
                    }
                });
            } else if("5".equals(card.getKind())) {
                Display.getInstance().callSerially(() -> {
                    Notification notification = new Notification(
                        ResourceBundle.getInstance().getString("OPEN_WINE_EMOTION_ORDER"),
                        ResourceBundle.getInstance().getString("CARD_IS_STAFF_CARD"));
                    notification.show();
                });
            }
        } else if(event.getMappable() instanceof Customer) {
            Customer customer = (Customer)event.getMappable();
            Display.getInstance().callSerially(() -> {
                try {
                    ResponseEventMessage response =
                            FormManager.WSSERVICE.getRequest("/ui/order/customer/" + customer.getId());
                    Mappable mappable = response.getMappable();
                    // The type of the first payload decides; all returned payloads are then
                    // offered to the user, and cancelling the pick (null) does nothing.
                    if (mappable instanceof OrderInfo) {
                        ArrayList<OrderInfo> orders = new ArrayList(response.getMappables());
                        OrderInfo order = OrdersTable.pickOrder(customer.getName(), orders);
                        if(order != null) {
                            AsyncModal.showProcessing();
                            Display.getInstance().callSerially(() -> {
                                try {
                                    if(FormManager.checkOutOrder(order.getRemoteId())) {
                                        FormManager.orderScreen();
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                } finally {
                                    AsyncModal.disposeProcessing();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            });
        }
    }

}
