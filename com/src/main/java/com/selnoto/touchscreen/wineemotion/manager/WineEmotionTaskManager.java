/*
 * Polls an external MariaDB transactions database on each task run and turns every new row into a
 * selection on a point-of-sale order. doTask opens and caches the JDBC connection, then reads rows
 * whose ID is above the highest ID seen so far. It resolves each row to an item and to an existing
 * or newly created order, edits a working copy of that order under a per-order write lock, and
 * writes it back. Taste rows are matched to items by wine name and poured volume, while card rows
 * use configured recharge or deposit items. Only the connection and the last processed ID carry
 * over between runs; an uncaught failure closes and drops the connection so the next run
 * reconnects.
 */
package com.selnoto.touchscreen.wineemotion.manager;

import com.codename1.io.Log;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.TaskManager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.util.MeasurementAdapter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Volume;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

/**
 * Polls the WineEmotion transactions database and turns each new card or taste transaction into a
 * selection on an Selnoto order.
 */
public class WineEmotionTaskManager extends TaskManager {

    /**
     * The five card kinds match the CARD_KIND strings the query compares: User and Loyalty are
     * prepaid, Vip and Restaurant are postpaid, and Service is neither, so it gets its own
     * branches below.
     */
    public static final String CARD_TYPE_VIP = "Vip";
    public static final String CARD_TYPE_USER = "User";
    public static final String CARD_TYPE_LOYALTY = "Loyalty";
    public static final String CARD_TYPE_SERVICE = "Service";
    public static final String CARD_TYPE_RESTAURANT = "Restaurant";

    /**
     * The five action codes match the ACTION IN list of the query; only 1 is a taste, and every
     * other code comes back with TRANSACTION_TYPE 'Card'.
     */
    protected static final int ACTION_TASTE = 1;
    protected static final int ACTION_CARD_DEPOSIT = 7;
    protected static final int ACTION_CARD_RECHARGE = 4;
    protected static final int ACTION_CARD_DEPOSIT_REFUND = 8;
    protected static final int ACTION_CARD_BALANCE_REFUND = 9;

    /**
     * Rows come back in ascending ID order, so lastTransactionId only grows within a pass. The
     * LEFT JOIN on PERSONS lets cards without an owner through; CARD_OWNER_NAME is then null,
     * which the order name and comp description check for. The single parameter is the last
     * processed transaction ID.
     */
    protected static final String SQL_CHECK_LATEST_TRANSACTIONS = "SELECT CONCAT(P.FIRST_NAME, ' ', P.LAST_NAME) CARD_OWNER_NAME, TE.ID, TE.ACTION, TE.WINE_NAME, TE.POUR_VALUE, TE.POUR_MLS, TE.CARD_KIND," +
            " C.OWNER_ID, C.FIRST_NUMERATOR, (if(TE.ACTION = 1,'Taste','Card')) TRANSACTION_TYPE," +
            " (if(TE.CARD_KIND ='User' or TE.CARD_KIND = 'Loyalty',true,false)) IS_PREPAID_CARD," +
            " (if(TE.CARD_KIND ='Vip' or TE.CARD_KIND = 'Restaurant',true,false)) IS_POSTPAID_CARD" +
            " FROM TRANSACTIONS_EXPO TE" +
            " JOIN TRANSACTIONS T on T.ID = TE.ID" +
            " JOIN CARDS C on C.ID = T.CARD_ID" +
            " LEFT JOIN PERSONS P on P.ID = C.OWNER_ID" +
            " WHERE TE.ID > ?" +
            " AND TE.ACTION IN (1,7,4,8,9)" +
            " ORDER BY TE.ID";

    /**
     * Used only when the WINE_EMOTION_PORT configuration value is not supplied.
     */
    public static final int DEFAULT_PORT = 33333;
    
    /**
     * Created lazily in doTask and reused across runs; reset to null after any failure so the next
     * run opens a new connection.
     */
    protected Connection conn = null;
    /**
     * Highest transaction ID already handled in memory; starts at -1 so the first query takes
     * every row with a higher ID.
     */
    protected int lastTransactionId = - 1;

    /**
     * Closes the cached connection before the base shutdown; a close error is only logged so that
     * super.shutdown still runs.
     */
    @Override
    public void shutdown() {
        try {
            if(conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            Log.e(e);
        }
        
        super.shutdown();
    }
    
    /**
     * Does nothing while the store is closed or the integration is off, and the cached connection
     * is left open in that case. Any exception in a pass is rethrown after the connection has been
     * dropped.
     */
    @Override
    public void doTask() throws Exception {
        Store store = Manager.getStore();
        if(store.isOpen() && IntegrationManager.useWineEmotion(store)) {
            try {
                int lastTransactionIdFromServer;
                // parseBoolean returns false for a missing parameter, so debug logging is off
                // unless WINE_EMOTION_DEBUG is set to true.
                boolean debug = Boolean.parseBoolean(store.getParam("WINE_EMOTION_DEBUG"));
                
                if(debug) Log.p("WineEmotionManager.doTask()");
                if(conn == null) {
                    // The URL is built from store parameters for the host and credentials and from
                    // configuration for the port, with winestormexternal as the database name.
                    conn = DriverManager.getConnection("jdbc:mariadb://" + store.getParam("WINE_EMOTION_HOST") + ":" + Configuration.getIntegerParam("WINE_EMOTION_PORT", DEFAULT_PORT) + "/winestormexternal", store.getParam("WINE_EMOTION_USERNAME"), store.getParam("WINE_EMOTION_PASSWORD"));
                }
                // A missing parameter counts as -1, while a value that is not a number makes
                // parseInt throw and ends the pass through the outer catch.
                lastTransactionIdFromServer = store.getParam("WINE_EMOTION_LAST_TRANSACTION_ID") == null ? -1 : Integer.parseInt(store.getParam("WINE_EMOTION_LAST_TRANSACTION_ID"));
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                // May be null when no user holds the WINE_EMOTION_USER grant; the same value is
                // used as server, comp approver and writer for every row in this pass.
                User wineMotionUser = getWineMotionUser();
                
                // take the larger of the persisted transaction id or the one held in memory
                lastTransactionId = lastTransactionIdFromServer > lastTransactionId ? lastTransactionIdFromServer : lastTransactionId;

                PreparedStatement stmt = conn.prepareStatement(SQL_CHECK_LATEST_TRANSACTIONS);
                try {
                    stmt.setInt(1, lastTransactionId);
                    ResultSet rs = stmt.executeQuery();
                    try {
                        if(debug) Log.p("WineEmotionManager.doTask() lastTransactionId: " + lastTransactionId);
                        // Each row is handled independently; workingOrder and the backup manager
                        // are cleaned up in the inner finally whether the row succeeds or not.
                        while(rs.next()) {
                            if(debug) Log.p("WineEmotionManager.doTask() processing ID: " + rs.getInt("ID"));
                            int transactionId = rs.getInt("ID");
                            long amount = rs.getLong("POUR_VALUE");
                            long millilitersPoured = rs.getLong("POUR_MLS");
                            String cardType = rs.getString("CARD_KIND");
                            String cardId = rs.getString("FIRST_NUMERATOR");
                            String ownerId = rs.getString("OWNER_ID");
                            String wineName = rs.getString("WINE_NAME");
                            String transactionType = rs.getString("TRANSACTION_TYPE");
                            String cardOwnerName = rs.getString("CARD_OWNER_NAME");
                            int action = rs.getInt("ACTION");
                            // -1 means no multiplier is set on the selection; it changes only on
                            // the inventory path when no exact volume match is found.
                            int multiplier = -1;
                            Item item = null;
                            boolean isPrepaidCard = rs.getBoolean("IS_PREPAID_CARD");
                            boolean isPostpaidCard = rs.getBoolean("IS_POSTPAID_CARD");
                            // Refund rows get the refund order type when a new order is created,
                            // and the flag is also passed to the card order lookup.
                            boolean isRefundCardTransaction = (action == ACTION_CARD_BALANCE_REFUND || action == ACTION_CARD_DEPOSIT_REFUND);
                            boolean newOrder = false, setItemName = false, setOrderTags = false;
                            CustomerOrder order, workingOrder = null;

                            try {
                                // if this is a card transaction (top up / refund)
                                if (transactionType.equals("Card")) {

                                    // Balance recharge and balance refund share the recharge item,
                                    // and deposit and deposit refund share the deposit item; the
                                    // sign of the money movement comes from the order type.
                                    if (action == ACTION_CARD_RECHARGE || action == ACTION_CARD_BALANCE_REFUND) {
                                        item = store.getItem(Long.parseLong(store.getParam("WINE_EMOTION_PREPAID_CARD_RECHARGE_ITEM_ID")));
                                    } else if (action == ACTION_CARD_DEPOSIT || action == ACTION_CARD_DEPOSIT_REFUND) {
                                        item = store.getItem(Long.parseLong(store.getParam("WINE_EMOTION_CARD_DEPOSIT_ITEM_ID")));
                                    }

                                    // ExistingTransactionException from this block is caught
                                    // below, where such a row is logged and skipped but still
                                    // advances lastTransactionId.
                                    order = com.selnoto.touchscreen.wineemotion.WineEmotionManager.getCardTransactionOrder(cardId, transactionId, isRefundCardTransaction);
                                } else {    // if this is a taste transaction

                                    // With inventory on, the item is chosen by poured volume so
                                    // that recipe quantities can be ordered; without it, only a
                                    // menu lookup by exact wine name is done and the multiplier
                                    // stays -1.
                                    if (Boolean.parseBoolean(store.getParam("MODULE_INVENTORY"))) {  // if inventory is being tracked
                                    //iterates through items   example: cabernet sauvignon 6oz
                                        Item candidateItem = null;
                                        long candidateMilliliterAmount = -1;
                                        for (Enumeration itemsEnum = store.getItems(); itemsEnum.hasMoreElements(); ) {
                                            Item currentItem = (Item) itemsEnum.nextElement();
                                            // A case-sensitive substring test, so the trimmed name
                                            // Merlot matches both Merlot 6oz and Merlot Reserve;
                                            // the volume test below then chooses between them.
                                            if (!currentItem.getName().contains(wineName.trim())) {
                                                continue;
                                            }

                                            Recipe currentRecipe = (Recipe) currentItem.getRecipe();

                                            if (currentRecipe != null) {
                                                //iterates through ingredients  example: cabernet sauvignon
                                                for (Ingredient ingredient : currentRecipe.getIngredients()) {
                                                    // The scaling below is applied to the clone rather
                                                    // than directly to the object getQuantity returned.
                                                    MeasurementAdapter quantity = (MeasurementAdapter) currentRecipe.getQuantity(ingredient).clone();
                                                    quantity.setValue(quantity.longValue() / 10000.0); // amount in milliliters
                                                    // Only milliliter volumes can be compared with
                                                    // POUR_MLS; ingredients measured in any other unit
                                                    // are ignored.
                                                    if (quantity instanceof Volume && quantity.getUnit() == Volume.UNIT_MILLILITER) {
                                                        // if we found an exact match in our menu for the wine we need the exact amount. Break out.
                                                        if (quantity.longValue() == millilitersPoured) {
                                                            item = currentItem;
                                                            // This leaves only the ingredient loop; the check
                                                            // after the loop then leaves the item loop as well.
                                                            break;
                                                        }
                                                        // Otherwise keep the item with the smallest amount and multiply the quantity at the end
                                                        else if (candidateItem == null || candidateMilliliterAmount > quantity.longValue()) {
                                                            candidateItem = currentItem;
                                                            candidateMilliliterAmount = quantity.longValue();
                                                        }
                                                    }
                                                }
                                            }

                                            if (item != null) {
                                                break;
                                            }
                                        }
                                        // Reached without an exact match; item becomes the
                                        // smallest candidate, which may itself be null.
                                        if (item == null) {
                                            item = candidateItem;
                                            if (candidateMilliliterAmount == -1) { // no exact match and no candidate item containing the wine name was found
                                                // No milliliter candidate was found, so the raw pour
                                                // is scaled by 10000; a 150 ml pour gives 1500000.
                                                multiplier = (int) (millilitersPoured * 10000);
                                            }
                                            else { // adjust the quantity to match the amount of milliliters poured
                                                // Scales the pour against the candidate volume; 150
                                                // ml against a 50 ml candidate gives round(1500000 /
                                                // 50) = 30000.
                                                multiplier = (int) Math.round((millilitersPoured * (double)10000) / candidateMilliliterAmount);
                                            }
                                        }
                                    } else {
                                        Menu menu = (Menu) store.getMenuByItemName(wineName);
                                        item = (menu == null ? null : menu.getItem(wineName));
                                    }

                                    // A prepaid, Service or Restaurant card sets the second
                                    // argument to true. If no order is found and the card is
                                    // postpaid, the lookup is repeated by owner ID and the card
                                    // tags are written onto that order.
                                    order = com.selnoto.touchscreen.wineemotion.WineEmotionManager.getTasteTransactionOrder(cardId, (isPrepaidCard || cardType.equals(CARD_TYPE_SERVICE) || cardType.equals(CARD_TYPE_RESTAURANT)), true, transactionId);
                                    if (order == null && isPostpaidCard) {
                                        order = com.selnoto.touchscreen.wineemotion.WineEmotionManager.getTasteTransactionOrderByOwnerId(ownerId, true, transactionId);
                                        setOrderTags = true;
                                    }
                                }

                                // if no item was found above, fall back to the card deposit item and keep the wine name on the selection
                                if (item == null) {
                                    // parseLong throws when this parameter is absent, which ends
                                    // the whole pass through the outer catch instead of skipping
                                    // the row.
                                    item = store.getItem(Long.parseLong(store.getParam("WINE_EMOTION_CARD_DEPOSIT_ITEM_ID")));
                                    setItemName = true;
                                }

                                // add the item to the existing order or to a new one
                                if (item != null) {
                                    String remoteId;
                                    if(order != null) {
                                        remoteId = order.getRemoteId();
                                    }
                                    else {
                                        // todo should we do something with the ordine order type?
                                        String orderName = "WE " + (cardType.equals(CARD_TYPE_LOYALTY) || cardType.equals(CARD_TYPE_VIP) ? (cardOwnerName != null ? cardOwnerName : "") : (cardType.equals(CARD_TYPE_SERVICE) ? cardType : "")) + " " + cardId;   // todo put in params?

                                        workingOrder = Manager.getOrderManager().newOrder();
                                        setOrderTags = true;
                                        workingOrder.setTerminal(Manager.getTerminal());
                                        workingOrder.setArea(Manager.getTerminal().getArea());
                                        workingOrder.setSeats(0);
                                        workingOrder.setName(orderName);
                                        workingOrder.setServer(wineMotionUser);

                                        // Refund takes precedence over the card kind. Prepaid and
                                        // postpaid types are applied only when their parameter is
                                        // set, and a Service card keeps the type newOrder gave it.
                                        if (isRefundCardTransaction) {
                                            workingOrder.setType(CustomerOrder.TYPE_REFUND);
                                        } else if (isPrepaidCard) {
                                            String orderType = store.getParam("WINE_EMOTION_PREPAID_ORDER_TYPE");
                                            if(orderType != null) {
                                                workingOrder.setType(Integer.parseInt(orderType));
                                            }
                                        } else if (isPostpaidCard) {
                                            String orderType = store.getParam("WINE_EMOTION_POSTPAID_ORDER_TYPE");
                                            if(orderType != null) {
                                                workingOrder.setType(Integer.parseInt(orderType));
                                            }
                                        }

                                        //these lines fires a process order from any Terminal happen in central office and this line prevents to print card.
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, workingOrder));

                                        newOrder = true;
                                        remoteId = workingOrder.getRemoteId();
                                    }

                                    // Locked by remote ID so that other writers of the same order
                                    // are kept out until the finally below runs.
                                    orderSafe.lockWriteLock(remoteId);
                                    try {
                                        if(!newOrder) {
                                            // Existing orders are edited through a clone of the
                                            // stored order and written back as a whole; new orders
                                            // are already a working copy.
                                            workingOrder = Manager.getOrderManager().cloneOrder((CustomerOrder)Manager.getOrderManager().getOrder(remoteId));
                                        }
                                        if (workingOrder.isClosed()) {
                                            workingOrder.reOpen();
                                        }
                                        // The backup manager is shared across rows in this pass
                                        // and is pointed at each row's working order before the
                                        // selection is added.
                                        orderBackupManager.setOrder(workingOrder);
                                        MainSelection selection = new WineEmotionSelection(workingOrder);
                                        workingOrder.initSelection(selection, item, store, (Menu)store.getMenu(item), wineMotionUser, 1, 1, 1);
                                        if (setItemName) {
                                            selection.setName(wineName);
                                        }

                                        // Stores the transaction ID on the selection.
                                        selection.setRefId(transactionId);

                                        // Left at the selection's default when -1, which is the
                                        // case for exact volume matches and for the non-inventory
                                        // path.
                                        if (multiplier != -1) {
                                            selection.setMultiplier(multiplier);
                                        }

                                        // taste transactions set a charge, card transactions set the price
                                        if(!transactionType.equals("Card")) {
                                            // For a taste, POUR_VALUE is set as a charge; for a
                                            // card row, the same column becomes the selection's
                                            // price.
                                            selection.setSetCharge(amount);
                                        }
                                        else {
                                            selection.setPrice(amount);
                                        }
                                        workingOrder.add(selection);

                                        // Set for every new order and for postpaid orders found by
                                        // owner ID; orders found by card ID keep their existing
                                        // tags.
                                        if (setOrderTags) {
                                            workingOrder.setDescriptionValue("cardId", cardId);
                                            workingOrder.setDescriptionValue("transType", transactionType);
                                            workingOrder.setDescriptionValue("cardType", cardType);
                                        }

                                        // Passes the selection quantity times its calculation
                                        // multiplier, scaled by 100 and rounded, to the recipe's
                                        // order method.
                                        selection.getRecipe().order((int) Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));

                                        // tastes on prepaid or service cards are fully comped and the order is closed
                                        if (transactionType.equals("Taste") && (isPrepaidCard || cardType.equals(CARD_TYPE_SERVICE))) {
                                            Comp wineMotionComp = new Comp(-1);

                                            String compName;
                                            if(isPrepaidCard) {
                                                // Each comp name falls back to a fixed default when
                                                // its store parameter is missing.
                                                compName = store.getParam("WINE_EMOTION_PREPAID_CARD_COMP_NAME") == null ? "WineEmotion Prepaid Card" : store.getParam("WINE_EMOTION_PREPAID_CARD_COMP_NAME");
                                            }
                                            else {
                                                compName = store.getParam("WINE_EMOTION_SERVICE_CARD_COMP_NAME") == null ? "WineEmotion Service Card" : store.getParam("WINE_EMOTION_SERVICE_CARD_COMP_NAME");
                                            }
                                            wineMotionComp.setName(compName);
                                            wineMotionComp.setPercentage(10000);

                                            selection.setComplimentary(wineMotionComp, wineMotionUser);
                                            selection.setComplimentaryDescription("Card Id: " + cardId + (cardOwnerName != null ? " Card Owner: " + cardOwnerName : ""));

                                            try {
                                                // A close failure is only logged, so the order is
                                                // still written with the comp applied.
                                                workingOrder.close();
                                            } catch (Exception e) {
                                                Log.e(e);
                                            }
                                        }
                                        Manager.fireAddItemActivity(selection, 1, store, Manager.getTerminal(), wineMotionUser, false);
                                        // Add the customer to the order if it hasn't been set
                                        if(workingOrder.getCustomer() == null) {
                                            try {
                                                Customer customer = com.selnoto.touchscreen.wineemotion.WineEmotionManager.retrieveCustomerByWineEmotionOwnerId(store, ownerId);
                                                if(customer != null) {
                                                    workingOrder.setCustomer(customer);
                                                }
                                            } catch (Exception e) {
                                                Log.e(e);
                                            }
                                        }
                                        Manager.getOrderManager().writeOrder(workingOrder, orderBackupManager, wineMotionUser, true, false);
                                        // Cleared after a successful write so that the outer
                                        // finally does not release the order that was just
                                        // written.
                                        workingOrder = null;
                                    } finally {
                                        orderSafe.unlockWriteLock(remoteId);
                                    }
                                }
                            }
                            catch(com.selnoto.touchscreen.wineemotion.WineEmotionManager.ExistingTransactionException ete) {
                                Log.p("Existing transaction found: " + ete.getMessage());
                            }
                            finally {
                                // Non-null only when the row failed after a working order was
                                // created or cloned, so that copy is released here.
                                if(workingOrder != null) {
                                    workingOrder.release();
                                }
                                orderBackupManager.release();
                            }
                            // Updated only after the row has been handled or skipped as an
                            // existing transaction; any other exception skips this and leaves the
                            // ID at the last completed row.
                            lastTransactionId = transactionId;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                // Dropping the connection on any failure makes the next doTask reconnect; the
                // exception is still rethrown to the caller.
                if(conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    conn = null;
                }
                throw e;
            }
        }
    }

    @Override
    public void notifyThreadFailed(String text) {
        // The subject names the store, the terminal name and the terminal ID; the body is empty
        // and a new Exception is passed in.
        sendExceptionEmail(text + " - " + Manager.getStore().getExtendedName() + ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", "", new Exception());
    }

    /**
     * Returns the first store user granted WINE_EMOTION_USER, in the order getUsers gives them, or
     * null when none has the grant.
     */
    private User getWineMotionUser() {
        User user = null;
        for(com.selnoto.User u : Manager.getStore().getUsers()) {
            if(u.isGranted(Manager.getStore(), "WINE_EMOTION_USER")) {
                user = (User) u;
                break;
            }
        }
        return user;
    }
}
