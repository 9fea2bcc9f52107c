/*
 * Base screen for splitting one checked-out order into several. It holds the server order, its UI
 * order panels (main first, then splits) and a SplitOrderInfo that accumulates the requested
 * changes. Actions append split items or property changes to splitOrderInfo and post it to the
 * order's split/validate endpoint; a SplitOrderInfo reply goes to the subclass's
 * processSplitOrderInfo. Print and send post the same info to split/print or split/send and, on an
 * Order reply, store it and return to the order screen. Table selection changes drive the
 * per-panel move buttons and, through enableSplitItem, the split item control.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.util.Resources;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.touchscreen.ui.SplitOrderInfo.SplitItemInfo;
import com.selnoto.touchscreen.ui.SplitOrderInfo.SplitOrderPropChange;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SplitAdapter  extends Container implements Table.SelectableDelegate, Table.SelectListener, RequiresOrder {
    protected final int m = Utilities.getMargin();
    /**
     * Server order being split; its remote id forms every split URL. It is a different type from
     * the UI Order panels below.
     */
    protected com.selnoto.touchscreen.ui.Order order;
    protected Order mainOrder;
    protected ArrayList<Order> splitOrders = new ArrayList<>();
    /**
     * Accumulates split items and property changes across calls, so each validate request resends
     * everything asked for so far.
     */
    protected SplitOrderInfo splitOrderInfo;
    protected Resources res = Resources.getGlobalResources();
    protected ResourceBundle bundle = ResourceBundle.getInstance();
    /**
     * Last server reply, overwritten by each request.
     */
    protected ResponseEventMessage response;
    /**
     * Set when validation returns an error status or the order is checked back in instead; read
     * through isError.
     */
    protected boolean error;

    public SplitAdapter(Layout layout) {
        super(layout);
    }
    
    public boolean isError() {
        return error;
    }

    /**
     * Returns to the order screen only when FormManager.checkOutOrder returns true for the
     * checked-out order's remote id; exceptions are logged and the screen stays.
     */
    protected void cancel() {
        try {
            if (FormManager.checkOutOrder(FormManager.getCheckedOutOrder().getRemoteId())) {
                FormManager.orderScreen();
            } 
         } catch (Exception e) {  
            Log.e(e);
         }    
    }
    
    /**
     * Clears selections in every panel, then refreshes buttons as if nothing were selected.
     */
    protected void processClear() {
        mainOrder.getTable().clearAllSelectedRows();
        for (Order order : splitOrders) {
            order.getTable().clearAllSelectedRows();
        }
        selectChanged(null);
    }
    
    protected void processPrintAll() {
        try {
            Print print = new Print(Manager.getStore(), Manager.getTerminal());
            boolean process = true;
        
            // When the print setup lists printers to prompt for, the user must pick one;
            // dismissing the pick skips the request entirely.
            if (print.getPromptForPrinter() != null && !print.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer)Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), print.getPromptForPrinter());
                if (printer != null) {
                    splitOrderInfo.setPrinterConnType(printer.getConnType());
                    splitOrderInfo.setPrinterUrl(printer.getConnURL());
                } else {
                    process = false;
                }
            }
            if (process) {
                response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/print", splitOrderInfo);
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    // This local shadows the order field; it is the updated order returned by the
                    // server.
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                    FormManager.setOrder(order);
                    FormManager.orderScreen();
                }
            }
        } catch (Exception e) {  
            Log.e(e);
        }
    }
    
    protected void processSend() {
        try {
            response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/send", splitOrderInfo);
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                FormManager.orderScreen();
            }
        } catch (Exception e) {  
            Log.e(e);
        }
    }    

    /**
     * Collects splittable selections from every panel, main first, into one batch sent in a single
     * validate call.
     */
    protected void processSplitItem() {
        ArrayList<SplitItemInfo> splitItems = new ArrayList<>();
        for (Order order : allOrders()) {
            for (Selection selection : order.getSelections()) {
                if (isSplittable(selection)) {
                    SplitItemInfo splitItemInfo = new SplitItemInfo();
                    // The request names the item's own order as both source and destination.
                    splitItemInfo.setSourceOrderName(order.getOrder().getName());
                    splitItemInfo.setDestOrderName(order.getOrder().getName());
                    splitItemInfo.setRemoteId(selection.getRemoteId());
                    // For a single item the quantity sent is the multiplier the user enters; a
                    // null answer leaves the item out. Larger quantities are sent unchanged, for
                    // example 3 for a quantity of 3.
                    if (selection.getQuantity() == 1) {
                        Integer multiplier = MultiplyItem.show(selection.getName());
                        if (multiplier != null) {
                            splitItemInfo.setQuantity(multiplier);
                            splitItems.add(splitItemInfo);
                        }
                    } else {
                        splitItemInfo.setQuantity(selection.getQuantity());
                        splitItems.add(splitItemInfo);
                    }
                }        
            }
            // Selections are cleared in each panel, even one with nothing splittable.
            order.getTable().clearAllSelectedRows();
        }
        if (!splitItems.isEmpty()) {
            try {
                // add the available splitItems in an earlier call if any and then we will pick up any new ones.
                splitOrderInfo.getSplitItems().addAll(splitItems);
                response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/validate", splitOrderInfo);
                if (response.getMappable() instanceof SplitOrderInfo) {
                    processSplitOrderInfo((SplitOrderInfo)response.getMappable());
                }
            } catch (Exception e) {  
                Log.e(e);
            }
        }        
        // Refreshes move buttons and the split item control now that all selections are cleared.
        selectChanged(null);
    }
    
    protected void processSplitBySeats() {
        if (splitOrderInfo.getCanSplitBySeats()) {
            AsyncModal.showProcessing();
            try {
                // Splitting by seats replaces any pending item splits instead of adding to them.
                splitOrderInfo.setSplitBySeats(true);
                splitOrderInfo.setSplitItems(new ArrayList());
                response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/validate", splitOrderInfo);
                if (response.getMappable() instanceof SplitOrderInfo) {
                    processSplitOrderInfo((SplitOrderInfo)response.getMappable());
                }
            } catch (Exception e) {  
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }      
        } else {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), "Unable to split by seats").show();
        }
    }
        
    /**
     * Returns a new list, main panel at index 0, so callers may change it without touching
     * splitOrders.
     */
    protected ArrayList<Order> allOrders() {
        ArrayList<Order> orders = new ArrayList<>(splitOrders);
        orders.add(0, mainOrder);
        return orders;
    }
    
    /**
     * With init true the current info is validated unchanged; otherwise one more order is
     * requested through a quantity 1 item with no remote id, named after the order and the current
     * order count, for example T5-2 when the info lists two orders.
     */
    protected void splitOrder(boolean init) {
        AsyncModal.showProcessing();
        try {
            if (!init) {
                SplitItemInfo splitItemInfo = new SplitItemInfo();
                splitItemInfo.setQuantity(1);
                splitItemInfo.setDestOrderName(order.getName() + "-" + splitOrderInfo.getOrders().size());
                splitOrderInfo.getSplitItems().add(splitItemInfo);
            }
            response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/validate", splitOrderInfo);
            Mappable mappable = response.getMappable();
            if (mappable instanceof SplitOrderInfo) {
                processSplitOrderInfo((SplitOrderInfo)response.getMappable());
            } else if (mappable instanceof Status) {
                Status status = (Status)mappable;
                // If handleCheckInErrors supplies a CheckInOrder, the order is checked back in and
                // error is set: success goes home, failure shows a merge error.
                CheckInOrder checkInOrder = FormManager.handleCheckInErrors(status);
                if (checkInOrder != null) {
                    response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/checkIn", checkInOrder);
                    error = true;
                    if (response != null && response.getMappable() instanceof Status) {
                        status = (Status)response.getMappable();
                        if (status.isSuccess()) {
                            FormManager.home();
                        } else {
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("MERGE_ERROR")).show();
                        }
                    }
                } else if (status.isError()) {
                    // cancel navigates away, so it is skipped while this component is not on a
                    // form.
                    if (getComponentForm() != null) {
                        cancel();
                    }
                    error = true;
                }    
            }
        } catch (Exception e) {  
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }    
    }
    
    protected abstract void processSplitOrderInfo(SplitOrderInfo splitOrderInfo);
    
    /**
     * Every selection in every panel, including any already in the destination, becomes a move
     * item to orderName; all are appended before one validate call.
     */
    protected void moveSelection(String orderName) {
        for (Order order : allOrders()) {
            for (Selection selection : order.getSelections()) {
                SplitItemInfo splitItemInfo = new SplitItemInfo();
                splitItemInfo.setRemoteId(selection.getRemoteId());
                splitItemInfo.setQuantity(selection.getQuantity());
                splitItemInfo.setSourceOrderName(order.getOrder().getName());
                splitItemInfo.setDestOrderName(orderName);
                splitOrderInfo.getSplitItems().add(splitItemInfo);
            }
        }  
        AsyncModal.showProcessing();
        try {
            response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/validate", splitOrderInfo);
            if (response != null && response.getMappable() instanceof SplitOrderInfo) {
                processSplitOrderInfo((SplitOrderInfo)response.getMappable());
            }
        } catch (Exception e) {  
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }            

    /**
     * The icon is 1.5 times the line height of a font at 1.5 times the order detail size. The
     * button stays hidden until selectChanged shows it, and clicking it moves all selections into
     * this panel.
     */
    protected void addMoveButton(Order order) {
        PlainButton move = new PlainButton(Utilities.getIcon("insert", Utilities.FONT_COLOR, (int)(1.5 * Utilities.font(Configuration.getOrderDetailFontSize() * 1.5f).getHeight())));
        move.getAllStyles().setBorder(null);
        move.getAllStyles().setPadding(0, 0, 0, 0);
        move.addActionListener(ev -> {
            moveSelection(order.getOrder().getName());
        });
        move.setVisible(false);
        order.setTopLeft(move);
    }

    @Override
    public boolean isUnselectable(RowInfo row) {
        boolean unselectable = false;
        if (row.getObject() instanceof Selection) {
            Selection selection = (Selection)row.getObject();
            if (selection.getType().equals("com.selnoto.touchscreen.PercentageSelection")) {
                unselectable = true;
            } 
        }
        return unselectable;
    }

    @Override
    public void selectChanged(ArrayList<RowInfo> rows) {
        ArrayList<Order> ordersWithoutMoveButton  = new ArrayList<Order>(allOrders());
        boolean splittableItems = false;
        
        for (Order order : allOrders()) {
            if (order.getTable().getSelectedRows().size() > 0) {
                Iterator<Order> iterator = ordersWithoutMoveButton.iterator();
                while (iterator.hasNext()) {
                    Order next = iterator.next();
                    if (next != order) {
                        next.getTopLeft().setVisible(true);
                        next.repaint();
                        iterator.remove();
                    }
                }         
                for (Selection selection : order.getSelections()) {
                    if (isSplittable(selection)) {
                        splittableItems = true;
                        break;
                    }    
                }
            }
        }        
        for (Order order : ordersWithoutMoveButton) {
            order.getTopLeft().setVisible(false);
            order.repaint();
        }
        enableSplitItem(splittableItems);
    }
    
    /**
     * Returns the first split item whose destination is name and whose generated remote id equals
     * remoteId, or null if none matches.
     */
    public SplitItemInfo getSplitItemInfo(String name, String remoteId) {
        for (SplitItemInfo splitItem : splitOrderInfo.getSplitItems()) {
            if (name.equals(splitItem.getDestOrderName()) && splitItem.getGeneratedRemoteId().equals(remoteId)) {
                return splitItem;
            }
        }
        return null;
    }
    
    private boolean isSplittable(Selection selection) {
        // Splittable when there is no multiplier, the multiplier is exactly DEFAULT_MULTIPLIER, or
        // the quantity exceeds one.
        return (selection.getMultiplier() == null || selection.getMultiplier() == com.selnoto.Selection.DEFAULT_MULTIPLIER || selection.getQuantity() > 1);
    }
    
    protected abstract void enableSplitItem(boolean enable);
    
    protected void setMainOrderName() {    
        // Renaming needs a user granted RENAME_ORDER. A null name from the prompt changes nothing;
        // otherwise the change is keyed by the main order's current name and validated at once.
        User user = FormManager.isGranted("RENAME_ORDER");

        if (user != null) {
            String orderName = Utilities.getText(ResourceBundle.getInstance().getString("ORDER_NAME"), mainOrder.getOrder().getName(), 1, 100, true, false);
            if (orderName != null) {
                SplitOrderPropChange splitOrderPropChange = new SplitOrderPropChange();
                splitOrderPropChange.setName(orderName);
                splitOrderInfo.getOrderPropChanges().put(mainOrder.getOrder().getName(), splitOrderPropChange);
                try {
                    response = FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/split/validate", splitOrderInfo);
                    processSplitOrderInfo((SplitOrderInfo)response.getMappable());
                } catch (Exception e) {  
                    Log.e(e);
                }
            }  
        }
    }    

    /**
     * Moves only when some other panel has selected rows, for example clicking main while rows in
     * a split are selected; selections only in the clicked panel do nothing.
     */
    protected void moveItemsToClickedOrder(Order order) {
        boolean itemsSelected = false;
        for (Order o : allOrders()) {
            if (o != order) {
                if (!o.getTable().getSelectedRows().isEmpty()) {
                   itemsSelected = true;
                   break;
                }
            }
        }
        if (itemsSelected) {
            moveSelection(order.getOrder().getName());
        }    
    }

    protected void setOrderName(Order order) {
        
    }
}
