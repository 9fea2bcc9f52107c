package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * UI request handlers for orders. Most failures come back as an error Status in the response
 * message rather than as a thrown exception.
 */
public class OrderRest extends CustomerOrderRest {

  /**
   * Merges mergeRemoteId into the order identified by remoteId. That order must already be the
   * checked-out order in the order manager, or an error status is returned.
   */
  private static UIResponseEventMessage mergeOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String mergeRemoteId) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    Manager.getOrderManager().getOrderLock().lock();
    try {
      CustomerOrder order = Manager.getOrderManager().getOrder();
      if(order != null) {
        if(order.getRemoteId().equals(remoteId)) {
          Status status = new Status();
          // Pending changes from the request are written before merging, so the merge works from
          // the order as the client last sent it.
          order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
          if(status.isSuccess()) {
            Manager.fireActivity(new ActivityEvent(35, order));
            // The merged result replaces the current order, and the backup is then reset to it.
            order = Manager.getOrderManager().setOrder(Manager.getOrderManager().mergeOrders(Manager.getUser(), terminal, requestEventMessage.getForcedByUser(store), order.getRemoteId(), mergeRemoteId));
            Manager.getOrderBackupManager().setOrder(order);
            //display the line items
            Display.displayLineItems(store, terminal, order);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
          } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
          }
        } else {
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
        }
      } else {
        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling mergeOrder."));
      }
    } catch (Exception e) {
      responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
      return responseEventMessage;
    } finally {
      Manager.getOrderManager().getOrderLock().unlock();
    }
    return responseEventMessage;
  }

  /**
   * Moves an order to a fixed area location. The global order lock is taken first and the
   * per-order write lock second, and the nested finally blocks release them in reverse order.
   */
  private static UIResponseEventMessage moveOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String areaId, String locationId) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    Manager.getOrderManager().getOrderLock().lock();
    try {
      ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
      orderSafe.lockWriteLock(remoteId);
      try {
        CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
        Status status = new Status();
        // The loaded order is made current so canHandleOrder and writeOrder act on it. Both the
        // current order and the backup are cleared again after writing, so a move never leaves the
        // order checked out.
        order = (CustomerOrder)Manager.getOrderManager().setOrder(order);
        //important, make sure order can be handled and is orderable
        if(Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area)terminal.getArea(), order, status)) {
          // A non-numeric areaId or locationId throws NumberFormatException, which the catch below
          // turns into an error status.
          Area area = (Area)store.getArea(Long.parseLong(areaId));
          AreaLocation location = store.getAreaLocation(Long.parseLong(locationId));
          Manager.getOrderBackupManager().setOrder(order);
          // If no location matches, only the area changes and the old location and floating
          // coordinates are kept.
          if(location != null) {
            // The name follows the location only while it still equals the old location's name, so
            // a custom name survives the move.
            if(order.getAreaLocation() != null && order.getName().equals(order.getAreaLocation().getName())) {
              order.setName(location.getName());
            }
            order.setAreaLocation(location);
            // A fixed location replaces any floating position, so both coordinates are cleared.
            order.setFloatingLocationX(null);
            order.setFloatingLocationY(null);
          }
          order.setArea(area);
          Manager.runPrinterManager(null);
          CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
          Manager.getOrderBackupManager().setOrder(null);
          Manager.getOrderManager().setOrder(null);
          // The response is the refreshed order list, not the moved order.
          responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
        } else {
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
      } catch (Exception e) {
        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
      } finally {
        orderSafe.unlockWriteLock(remoteId);
      }
    } finally {
      Manager.getOrderManager().getOrderLock().unlock();
    }
    return responseEventMessage;
  }

  /**
   * Same as the location move, but places the order at floating coordinates x and y instead of a
   * fixed location. Non-numeric x, y or areaId end up as an error status.
   */
  private static UIResponseEventMessage moveOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String areaId, String x, String y) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    Manager.getOrderManager().getOrderLock().lock();
    try {
      ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
      orderSafe.lockWriteLock(remoteId);
      try {
        CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
        Status status = new Status();
        order = (CustomerOrder)Manager.getOrderManager().setOrder(order);
        //important, make sure order can be handled and is orderable
        if(Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area)terminal.getArea(), order, status)) {
          Area area = (Area)store.getArea(Long.parseLong(areaId));
          Manager.getOrderBackupManager().setOrder(order);
          order.setAreaLocation(null);
          order.setFloatingLocationX(Integer.valueOf(x));
          order.setFloatingLocationY(Integer.valueOf(y));
          order.setArea(area);
          Manager.runPrinterManager(null);
          CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
          Manager.getOrderBackupManager().setOrder(null);
          Manager.getOrderManager().setOrder(null);
          responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
        } else {
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
      } catch (Exception e) {
        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
      } finally {
        orderSafe.unlockWriteLock(remoteId);
      }
    } finally {
      Manager.getOrderManager().getOrderLock().unlock();
    }
    return responseEventMessage;
  }

  /**
   * Prints the order. If it is the checked-out order, the in-memory copy is printed under the
   * order lock. Otherwise the stored order is printed under its write lock.
   */
  private static UIResponseEventMessage printOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean printDirections) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    // This id is read without the lock and checked again below while locked. If the current order
    // changed in between, process stays true and the stored-order path is used.
    String currentOrderRemoteId = Manager.getOrderManager().getOrderRemoteId();
    boolean process = true;
    Status status = new Status();
    if(requestEventMessage.getMappable() instanceof OrderPrint) {
      OrderPrint orderPrint = (OrderPrint)requestEventMessage.getMappable();
      printDirections = orderPrint.isDirections();
    }
    if(currentOrderRemoteId != null && currentOrderRemoteId.equals(remoteId)) {
      Manager.getOrderManager().getOrderLock().lock();
      try {
        CustomerOrder order = Manager.getOrderManager().getOrder();
        if(order != null && order.getRemoteId().equals(remoteId)) {
          // Exceptions on this path are not caught here and propagate to the caller, unlike the
          // stored-order path.
          status = printOrderHelper(requestEventMessage, store, terminal, null, printDirections);
          // if status is not successful or there is status message on successful print that indicates error then print failed and should not return order
          if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()), status);
          }
          // Cleared even when printing failed, so a failed print is not retried through the
          // stored-order path.
          process = false;
        }
      } finally {
        Manager.getOrderManager().getOrderLock().unlock();
      }
    }
    if(process) {
      ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
      orderSafe.lockWriteLock(remoteId);
      try {
        CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
        if(order != null) {
          status = printOrderHelper(requestEventMessage, store, terminal, remoteId, printDirections);
          // if status is not successful or there is status message on successful print that indicates error then print failed and should not return order
          if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, null), status);
          }
        } else {
          status = new Status(true, 0, "Order not found.");
        }
      } catch (Exception e) {
        status = new Status(true, 0, e.getMessage());
      } finally {
        orderSafe.unlockWriteLock(remoteId);
      }
    }
    // A failed print, or a successful one that carries a message, returns only the status without
    // the order.
    if(responseEventMessage == null) {
      responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
    }
    return responseEventMessage;
  }

  /**
   * A null remoteId prints the checked-out order. Otherwise the stored order with that id is
   * printed. The split guide is always null here.
   */
  private static Status printOrderHelper(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean printDirections) throws Exception {
    Status status = new Status();
    // Boolean.parseBoolean yields false for a missing value or anything other than "true" in any
    // case.
    boolean payments = requestEventMessage.getMappable() instanceof MappableMap && Boolean.parseBoolean((String)((MappableMap)requestEventMessage.getMappable()).getMap().get("payments"));
    TreeSet<Integer> splitGuide = null;
    String printerConnType = null;
    String printerUrl = null;
    // OrderPrint overrides both flags and the printer target. SplitOrderInfo supplies only the
    // printer target.
    if(requestEventMessage.getMappable() instanceof OrderPrint) {
      OrderPrint orderPrint = (OrderPrint)requestEventMessage.getMappable();
      printDirections = orderPrint.isDirections();
      payments = orderPrint.isPayments();
      printerConnType = orderPrint.getPrinterConnType();
      printerUrl = orderPrint.getPrinterUrl();
    }
    else if(requestEventMessage.getMappable() instanceof SplitOrderInfo) {
      SplitOrderInfo splitOrderInfo = (SplitOrderInfo)requestEventMessage.getMappable();
      printerConnType = splitOrderInfo.getPrinterConnType();
      printerUrl = splitOrderInfo.getPrinterUrl();
    }
    if(status.isSuccess()) {
      //important, if null then printing from order screen
      if(remoteId == null) {
        status = CustomerOrder.print(requestEventMessage, store, terminal, Manager.getUser(), printDirections, payments, splitGuide, com.selnoto.one.ui.Order.getView(), printerConnType, printerUrl);
      } else {
        status = CustomerOrder.print(requestEventMessage, store, terminal, Manager.getUser(), remoteId, payments, true, true, printDirections, splitGuide, com.selnoto.one.ui.Order.getView(), printerConnType, printerUrl);
      }
    }
    return status;
  }

  /**
   * Prints an archived order by its numeric id. On lookup failure, getArchivedOrder's status is
   * returned. A loaded order is always released, even if printing throws.
   */
  private static UIResponseEventMessage printArchivedOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    Status status = new Status();
    CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
    if(order != null) {
      try {
        if(requestEventMessage.getMappable() instanceof OrderPrint) {
          OrderPrint orderPrint = (OrderPrint)requestEventMessage.getMappable();
          order.print(requestEventMessage, store, terminal, Manager.getUser(), orderPrint.isPayments(), true, true, orderPrint.isDirections(), null, com.selnoto.one.ui.Order.getView(), orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl(), status);
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
      } finally {
        order.release();
      }
    }
    if(responseEventMessage == null) {
      responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
    }
    return responseEventMessage;
  }

  /**
   * When PRINT_SPLIT_GUIDE is true and the request carries no splitGuide, a prompt is set on
   * status and null is returned. Otherwise a supplied guide is parsed into a sorted set without
   * duplicates, e.g. ["3","1","3"] gives {1, 3}.
   */
  private static TreeSet<Integer> getSplitGuide(UIRequestEventMessage requestEventMessage, Store store, Status status) throws Exception{
    TreeSet<Integer> splitGuide = null;
    if(Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE")) &&
        (requestEventMessage.getMappable() == null || !(requestEventMessage.getMappable() instanceof MappableMap) || ((MappableMap)requestEventMessage.getMappable()).getMap().get("splitGuide") == null)) {
      ResourceBundle resource = Selnoto.getResourceBundle();
      Map payload = new HashMap();
      Application.generatePromptFor("promptForSplitGuide", "true", status);
      status.setMessage(resource.getString("SPLIT_GUIDE"));
    } else if(requestEventMessage.getMappable() != null && requestEventMessage.getMappable() instanceof MappableMap) {
      MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
      Map map = ((MappableMap)requestEventMessage.getMappable()).getMap();
      if(map.get("splitGuide") != null) {
        splitGuide = new TreeSet<>();
        for (String split : (List<String>) map.get("splitGuide")) {
          // A non-numeric entry throws NumberFormatException to the caller.
          splitGuide.add(Integer.parseInt(split));
        }
      }
    }
    return splitGuide;
  }

  /**
   * Prints the checked-out order split by seat. Pending changes are written first, and the order
   * must already be checked out.
   */
  private static UIResponseEventMessage printBySeats(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
    UIResponseEventMessage responseEventMessage = null;
    Manager.getOrderManager().getOrderLock().lock();
    try {
      CustomerOrder order = Manager.getOrderManager().getOrder();
      if(order != null) {
        if(order.getRemoteId().equals(remoteId)) {
          Status status = new Status();
          order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
          if(status.isSuccess()) {
            try {
              if(requestEventMessage.getMappable() instanceof OrderPrint) {
                OrderPrint orderPrint = (OrderPrint)requestEventMessage.getMappable();
                ArrayList<Integer> seats = new ArrayList<>();
                if(orderPrint.getSeats() != null) {
                  // Seats are parsed through toString, so "2" and 2 both give 2. Null seats give
                  // an empty list.
                  for(Object seat : orderPrint.getSeats()) {
                    seats.add(Integer.parseInt(seat.toString()));
                  }
                }
                status = CustomerOrder.printBySeats(requestEventMessage, store, Manager.getTerminal(), Manager.getUser(), Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), seats, orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl());
                // The current order is read again so the response reflects the manager's order
                // after printing, not the reference held from before.
                order = Manager.getOrderManager().getOrder();
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()), status);
              } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
              }
            } catch (Exception e) {
              responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
          } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
          }
        } else {
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
        }
      } else {
        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling printBySeats."));
      }
    } finally {
      Manager.getOrderManager().getOrderLock().unlock();
    }
    return responseEventMessage;
  }

}
