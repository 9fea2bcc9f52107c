package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

/**
 * REST handlers for the checked-out order. Each handler that changes the order takes the order
 * manager's lock first and only then a per-remoteId lock on the order safe, never the reverse.
 * Most handlers report failures as a Status response rather than throwing.
 */
public class OrderRest extends CustomerOrderRest {
    
    private static void handleAddCurrentToOrder(Store store, Terminal terminal, User user, String remoteId) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // The write lock is on the destination's remoteId, not on the order being merged away,
            // because only the destination is written back.
            orderSafe.lockWriteLock(remoteId);
            try {
                CustomerOrder destOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                // setOrder returns the instance that is now current, and later steps must use that
                // instance. The reassignment makes the clone, backup and write all target the
                // managed copy.
                destOrder = Manager.getOrderManager().setOrder(destOrder);
                Manager.getOrderBackupManager().setOrder(destOrder);
                for (MainSelection sel : order.getActiveSelections()) {
                    destOrder.add(Manager.getOrderManager().cloneSelection(destOrder, sel, false));
                }
                // The source order is released only after every active selection has been cloned
                // out of it. Moving this above the loop would copy from a released order.
                order.release();
                Manager.runPrinterManager();
                CustomerOrder.writeOrder(store, terminal, user, destOrder, Manager.getOrderBackupManager(), false, true, true);
                // After the merge no order is checked out. Callers must check out again before any
                // remoteId-matched handler will accept a request.
                Manager.getOrderManager().setOrder(null);
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        } catch (Exception ex) {
            // Failures, including a null current order, are only logged. The caller gets no
            // signal, but both locks are still released.
            Log.e(ex);            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage printKitchenInstruction(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    if (requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof KitchenInstruction) {
                        KitchenInstruction kitchenInstruction = (KitchenInstruction) requestEventMessage.getMappable();
                        Vector printers = new Vector();
                        StringBuilder logName = new StringBuilder();
                        StringBuilder logDesc = new StringBuilder();
                        Status status = new Status();
                        // Printer ids that do not resolve in the store are skipped. The names of
                        // those that do are joined with newlines, for example "Grill\nBar".
                        for (Long id : kitchenInstruction.getPrinters()) {
                            Printer printer = (Printer)store.getPrinter(id);
                            if (printer != null) {
                                printers.add(printer);
                                logName.append(logName.length() > 0 ? "\n" : "").append(printer.getName());
                            }
                        }

                        // If no printer resolves, nothing is printed or logged, and the response
                        // stays null, as it does on success.
                        if (!printers.isEmpty()) {
                            PrinterManager printerManager = new PrinterManager(store, terminal);
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();                                
                            for (String instruction : kitchenInstruction.getInstructions()) {
                                printerManager.addKitchenInstruction(instruction, printers, kitchenInstruction.isBold());
                                logDesc.append(logDesc.length() > 0 ? "\n" : "").append(instruction);
                            }  
                            printerManager.processKitchenInstructions(order, store.getPrinters());                            
                            Manager.runPrinterManager();
                            // The write lock covers only the activity log entry and the
                            // write-back, after printing has been queued.
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal), 
                                    store,
                                    order.getId(),
                                    terminal.getId(),
                                    user.getId(),
                                    -1L,
                                    12,
                                    0,
                                    0,
                                    0L,
                                    0L,
                                    logName.toString(),
                                    logDesc.toString()
                                ));

                                // The written order replaces the managed one, and the backup
                                // manager is pointed at that same instance.
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }      
        return responseEventMessage;        
    }    
    
    private static UIResponseEventMessage addDeliveryCharge(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String charge, String zone) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    // The credit flag is read before the charge changes so that repricing uses the
                    // order's state as checked out.
                    Boolean paidCredit = order.getPaidCredit();
                    Status status = new Status();
                    // An empty or null zone is treated as voiding the charge and needs the
                    // VOID_DELIVERY_CHARGE grant. If it is refused, status is no longer successful
                    // and its message becomes the response.
                    if ((zone == null || zone.isEmpty()) && !requestEventMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }

                    if (status.isSuccess()) {                        
                        // A charge of 0 removes the delivery charge. Non-numeric text throws
                        // NumberFormatException, which is caught below and returned as an error
                        // status.
                        if (Long.parseLong(charge) == 0) {
                            order.removeDeliveryCharge();
                        } else {
                            CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(charge), zone);  
                        }
                        order.switchPricing(store, paidCredit != null && paidCredit);
                        // The order is re-read from the manager so the response shows the order it
                        // holds after the change and the repricing.
                        order = Manager.getOrderManager().getOrder();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }    
        return responseEventMessage;
    }    
    
    public static void order(Selection selection, int amount) {
        // Future orders and orders of type -9 do not move recipe counts. Combos recurse only when
        // this check passes.
        if (!selection.getOrder().isFutureOrder() && selection.getOrder().getType() != -9) {
            if (selection.getRecipe() != null) {
                selection.getRecipe().order(amount);
            }
            if (selection instanceof ComboSelection) {
                for (MainSelection main : ((ComboSelection)selection).getActiveSelections())  {
                    // Each combo component gets the parent amount scaled by its own quantity and
                    // multiplier, then rounded. For example, -100 × 2 × 1 = -200.
                    order(main, (int)Math.round(amount * main.getQuantity() * main.getMultiplierForCalculation()));
                }
            }
        }        
    }
      
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User forcedBy, String reason) {
        return removeSelection(order, selection, forcedBy, reason, false);
    }
    
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User forcedBy, String reason, boolean allowDisplay) {
        int size = order.size();

        Manager.fireActivity(new ActivityEvent(10, selection));

        // Rules tied to the selection are removed before the selection itself.
        for (Enumeration r = order.getRules(selection).elements(); r.hasMoreElements();) {
            Rule rule = (Rule)r.nextElement();            
            order.remove(rule, selection);
        }
        
        // The inventory reversal and the deletion stamps apply only while the order still holds
        // the selection. Display and release below run either way.
        if (order.contains(selection)) {
            // The inventory amount is the selection's quantity times 100 times its multiplier,
            // negated. For example, quantity 2 with multiplier 1.5 gives -300.
            int amount = -(int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation());
            order(selection, amount);
            order.remove(selection);
            selection.setDeletedBy(Manager.getUser());
            if (forcedBy != null) {
                selection.setDeletedForcedBy(forcedBy);
            }
            selection.setDeletedReason(reason);            
        }        
        if (allowDisplay) {
            Display.displaySelection(order, selection, true);
        }
        
        selection.release();
        // The result is true on every path.
        return true;
    }    
    
    public static String getDirectionsUrl(Store store, Customer customer) {
        String directionsUrl = null;
        
        // Any failure building the URL is logged, and null is returned.
        try {      
            directionsUrl = getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode());
        } catch (Exception e) {
            Log.e(e);
        }        
        return directionsUrl;                        
    }    
    
    public static String getMapUrl(Store store, Customer customer, boolean delivery) {
        String directions = customer.getDrivingDirections(store);
        // The store address is sent only when the customer has no stored driving directions.
        boolean getDirections = directions == null || directions.isEmpty();
        String mapUrl = null;
        
        try {
            mapUrl = getMapUrl(
                store, 
                customer.getAddress(), 
                customer.getCity(), 
                customer.getState(), 
                customer.getPostalCode(),
                customer.getLatitude(),
                customer.getLongitude(),
                delivery,
                getDirections
            );
        } catch (Exception e) {
            Log.e(e);
        }        
        return mapUrl;                
    }
    
    public static String getMapUrl(Store store, String address, String city, String state, String zip, String latitude, String longitude, boolean delivery, boolean getDirections) throws Exception {
        StringBuilder url = new StringBuilder();
        
        // Parameters appear in a fixed sequence: key, optional coordinates, optional store
        // address, customer address, then optional map settings. The key is appended without
        // encoding.
        url.append(store.getParam("GOOGLE_MAP_URL"));
        url.append("?key=");
        url.append(store.getParam("GOOGLE_API_KEY"));
        // Latitude and longitude are sent only when present.
        if (latitude != null) {
            url.append("&latitude=").append(com.codename1.io.Util.encodeUrl(latitude, "UTF-8"));
        }
        if (longitude != null) {
            url.append("&longitude=").append(com.codename1.io.Util.encodeUrl(longitude, "UTF-8"));
        }        
        
        if (getDirections) {
            url.append("&store_address=").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
            url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
            url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
            url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        }
        
        url.append("&address=").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        // City, state and zip are each encoded together with their leading ", " separator. The
        // separator therefore goes out percent-encoded, unlike the literal commas in the store
        // address.
        url.append(com.codename1.io.Util.encodeUrl(", " + city, "UTF-8"));
        url.append(com.codename1.io.Util.encodeUrl(", " + state, "UTF-8"));
        url.append(com.codename1.io.Util.encodeUrl(", " + zip, "UTF-8"));
        // Zoom, map type and KML id are sent only when the store parameter exists.
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            url.append("&zoom=");
            url.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            url.append("&mapTypeId=");
            url.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        if (store.getParam("GOOGLE_MAP_KML_MSID") != null) {
            url.append("&kmlMsid=");
            url.append(store.getParam("GOOGLE_MAP_KML_MSID"));
        }

        // Boolean.parseBoolean yields true only for "true", ignoring case. A missing or other
        // value leaves the flag off.
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            url.append("&avoidHighways=true");
        }
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            url.append("&avoidTolls=true");
        }        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            url.append("&showTraffic=true");
        }    
        return url.toString();
    }
    
    public static String getDirectionsUrl(Store store, String address, String city, String state, String zip) throws Exception {
        StringBuilder url = new StringBuilder();
        
        url.append(store.getParam("GOOGLE_MAP_DIRECTIONS_URL"));
        url.append("?key=");
        url.append(store.getParam("GOOGLE_API_KEY"));
        // Start is the store and end is the customer. Every part is null-guarded and joined with
        // literal commas.
        url.append("&start=").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));

        url.append("&end=").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(city), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(state), "UTF-8"));
        url.append(",").append(com.codename1.io.Util.encodeUrl(StringUtils.getNonNullValue(zip), "UTF-8"));

        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            url.append("&zoom=");
            url.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            url.append("&mapTypeId=");
            url.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            url.append("&avoidHighways=true");
        }
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            url.append("&avoidTolls=true");
        }        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            url.append("&showTraffic=true");
        }    
        return url.toString();                
    }
    
    private static UIResponseEventMessage reOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String id) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // A non-numeric id throws here and becomes an error status. A null archived
                    // order returns whatever status getArchivedOrder filled in.
                    CustomerOrder archivedOrder = getArchivedOrder(store, Long.parseLong(id), status);
                    if (archivedOrder != null) {
                        try {
                            TreeSet<String> dataNotFound = Manager.getOrderManager().reOrder(Manager.getUser(), archivedOrder, status);
                            if (!dataNotFound.isEmpty()) {
                                StringBuilder msg = new StringBuilder();
                                // The message is a singular or plural header, a blank line, then
                                // one item per line. For example, two items give "header\n\nA\nB".
                                msg.append(dataNotFound.size() == 1 ? ResourceBundle.getInstance().getString("CANNOT_REORDER_ITEM") : ResourceBundle.getInstance().getString("CANNOT_REORDER_ITEMS"));
                                msg.append("\n");
                                for (String s : dataNotFound) {
                                    msg.append("\n");
                                    msg.append(s);
                                }
                                status.setMessage(msg.toString());
                            }

                            // The current order's view is returned even when some items could not
                            // be reordered.
                            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                        } finally {
                            // The archived copy is released even if reOrder throws.
                            archivedOrder.release();
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        } 
        return responseEventMessage;        
    }

    /**
     * No order manager lock is taken here. The safe's read lock is held only while the response is
     * built.
     */
    private static UIResponseEventMessage getOrderFromServer(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;

        try {
            OrderClient orderClient = new OrderClient();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // When the manager reports this remoteId as updated, process(true) runs before the
            // server copy is fetched.
            if (Manager.getOrderManager().isUpdated(remoteId)) {
                Manager.getOrderManager().process(true);
            }
            orderClient.getOrderByRemoteId(
                RestClient.getServerUrl(Manager.getStore()),
                Manager.getStore(),
                remoteId,
                true
            );
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }
        } catch (Exception e) {
            Log.e(e);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    }
}
