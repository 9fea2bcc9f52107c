/*
 * Connects the app to the native WineEmotion manager and finds the customer orders that its card
 * and taste transactions belong to. Lifecycle calls go through one native implementation, looked
 * up once and shared by every instance, and do nothing when the platform does not support it. The
 * static lookups scan the order manager's orders and match on description values stored under the
 * card-id and transaction-type keys. They can throw ExistingTransactionException when an order
 * already holds a WineEmotionSelection whose ref id equals the incoming transaction id, so callers
 * learn of a repeat before recording it again.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Selection;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.util.ObjectSafe;

import java.util.Enumeration;
import java.util.Map;

public class WineEmotionManager {

    /**
     * Signals that a transaction id is already recorded as a WineEmotionSelection ref id in an
     * order; the message carries that order's remote id.
     */
    public static class ExistingTransactionException extends Exception {
        public ExistingTransactionException(String message) {
            super(message);
        }
    }

    /**
     * Values stored under TAG_TRANSACTION_TYPE in an order's description; the lookups compare them
     * with equals, so case must match exactly.
     */
    public static final String CARD_TRANSACTION = "Card";
    public static final String TASTE_TRANSACTION = "Taste";

    /**
     * Description keys read through getDescriptionValue to tie an order to a card and to its
     * transaction type.
     */
    public static final String TAG_TRANSACTION_TYPE = "transType";
    public static final String TAG_CARD_ID = "cardId";
    public static final String TAG_CARD_TYPE = "cardType";

    /**
     * Resolved once at class load and shared by all instances; each wrapper below checks
     * isSupported first, so on platforms without a native implementation the commands do nothing.
     */
    private static final com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager manager = NativeLookup.create(com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager.class);

    public void start(String tableNumber) {
        if (manager.isSupported()) {
            manager.start(tableNumber);
        }
    }

    public void shutdown() {
        if (manager.isSupported()) {
            manager.shutdown();
        }
    }

    public void suspend() {
        if (manager.isSupported()) {
            manager.suspend();
        }
    }

    public void resume() {
        if (manager.isSupported()) {
            manager.resume();
        }
    }

    /**
     * The queries return false, or 0 for the interval, when unsupported, so false here does not
     * tell "not sleeping" apart from "no native manager".
     */
    public boolean isSleeping() {
        boolean isSleeping = false;
        if (manager.isSupported()) {
            isSleeping = manager.isSleeping();
        }
        return isSleeping;
    }

    public boolean isRunning() {
        boolean isRunning = false;
        if (manager.isSupported()) {
            isRunning = manager.isRunning();
        }
        return isRunning;
    }

    public boolean isSuspended() {
        boolean isSuspended = false;
        if (manager.isSupported()) {
            isSuspended = manager.isSuspended();
        }
        return isSuspended;
    }

    public void setSleepInterval(long sleepInterval) {
        if (manager.isSupported()) {
            manager.setSleepInterval(sleepInterval);
        }
    }

    public long getSleepInterval() {
        long sleepInterval = 0;
        if (manager.isSupported()) {
            sleepInterval = manager.getSleepInterval();
        }
        return sleepInterval;
    }

    /**
     * Looks up the customer whose WINE_EMOTION_OWNER_ID matches, at
     * serverUrl/customer/WINE_EMOTION_OWNER_ID/<id>, authenticating with the store id and device
     * udid and using the configured timeouts. A non-success status, or a parse or mapping failure
     * (which is logged), yields null; exceptions from the fetch itself reach the caller.
     */
    public static com.selnoto.touchscreen.Customer retrieveCustomerByWineEmotionOwnerId(com.selnoto.touchscreen.Store store, String wineEmotionOwnerId) throws Exception {
        com.selnoto.touchscreen.Customer customer = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.get(com.selnoto.touchscreen.RestClient.getServerUrl(store) + "/customer/" + "WINE_EMOTION_OWNER_ID" + "/" + wineEmotionOwnerId).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                customer = factory.create(com.selnoto.touchscreen.Customer.class, data);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return customer;
    }

    /**
     * Same as the four-argument form with the duplicate-transaction check turned on.
     */
    public static CustomerOrder getCardTransactionOrder(String cardId, long transactionId, boolean isRefundCardTransaction) throws ExistingTransactionException {
        return getCardTransactionOrder(cardId, transactionId, isRefundCardTransaction, true);
    }

    /**
     * Scans every order and keeps the last open Card order for cardId whose refund status matches
     * isRefundCardTransaction; for example, with isRefundCardTransaction false a TYPE_REFUND order
     * is skipped. There is no early exit, so when several orders match, the later one in the
     * enumeration wins.
     */
    public static CustomerOrder getCardTransactionOrder(String cardId, long transactionId, boolean isRefundCardTransaction, boolean checkforExistingTransaction) throws ExistingTransactionException {
        CustomerOrder foundOrder = null;
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder currentOrder = (CustomerOrder) orders.nextElement();
            String currentCardId = currentOrder.getDescriptionValue(TAG_CARD_ID);
            if (currentCardId != null && currentCardId.equals(cardId)) {
                // The duplicate check runs before the type and closed filters, so a repeated
                // transaction id in a closed order, or in a Taste order with the same card, still
                // throws.
                if (checkforExistingTransaction) {
                    checkForExistingTransaction(currentOrder, transactionId);
                }
                if (currentOrder.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(CARD_TRANSACTION) && currentOrder.isClosed() == false) {
                    if ((isRefundCardTransaction && currentOrder.getType() == CustomerOrder.TYPE_REFUND) || (!isRefundCardTransaction && currentOrder.getType() != CustomerOrder.TYPE_REFUND)) {
                        foundOrder = currentOrder;
                    }
                }
            }
        }
        return foundOrder;
    }

    /**
     * Returns the last Taste order for cardId, or null when none matches; closed orders count only
     * when includeClosedOrders is set.
     */
    public static CustomerOrder getTasteTransactionOrder(String cardId, boolean includeClosedOrders, boolean checkForExistingTransactionsInAllOrders, long transactionId) throws ExistingTransactionException {
        CustomerOrder foundOrder = null;
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder currentOrder = (CustomerOrder) orders.nextElement();
            String currentCardId = currentOrder.getDescriptionValue(TAG_CARD_ID);
            // With the flag set, every order is checked for the transaction id whatever its card;
            // otherwise only orders for this card are checked, below.
            if (checkForExistingTransactionsInAllOrders) {
                checkForExistingTransaction(currentOrder, transactionId);
            }
            if (currentCardId != null && currentCardId.equals(cardId)) {
                if (!checkForExistingTransactionsInAllOrders) {
                    checkForExistingTransaction(currentOrder, transactionId);
                }
                if (currentOrder.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(TASTE_TRANSACTION) && (includeClosedOrders || currentOrder.isClosed() == false)) {
                    foundOrder = currentOrder;
                }
            }
        }
        return foundOrder;
    }

    /**
     * Matches orders through their customer's WINE_EMOTION_OWNER_ID parameter instead of a card
     * id; orders without a customer never match.
     */
    public static CustomerOrder getTasteTransactionOrderByOwnerId(String ownerId, boolean checkForExistingTransactionsInAllOrders, long transactionId) throws ExistingTransactionException {
        CustomerOrder foundOrder = null;
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder currentOrder = (CustomerOrder) orders.nextElement();
            // Closed and future orders are skipped before any duplicate check, so a transaction id
            // held only by them never throws here.
            if (!currentOrder.isClosed() && !currentOrder.isFutureOrder()) {
                String currentOwnerId = currentOrder.getCustomer() == null ? null : currentOrder.getCustomer().getParam("WINE_EMOTION_OWNER_ID");
                if (checkForExistingTransactionsInAllOrders) {
                    checkForExistingTransaction(currentOrder, transactionId);
                }
                if (currentOwnerId != null && currentOwnerId.equals(ownerId)) {
                    if (!checkForExistingTransactionsInAllOrders) {
                        checkForExistingTransaction(currentOrder, transactionId);
                    }
                    foundOrder = currentOrder;
                }
            }
        }
        return foundOrder;
    }

    /**
     * Returns a clone of the first Taste order for cardId, open or closed, or null; the clone lets
     * the caller use the order after the read lock is released.
     */
    public static CustomerOrder getRestaurantOrder(String cardId) {
        CustomerOrder foundOrder = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) orders.nextElement();
            String orderRemoteId = order.getRemoteId();
            // Locks by remote id, then fetches the order again so the checks use its current
            // state; the finally block releases the lock on continue and break as well.
            orderSafe.lockReadLock(orderRemoteId);
            try {
                order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                // The order may have been removed after the enumeration was taken.
                if (order == null) {
                    continue;
                }

                String currentCardId = order.getDescriptionValue(TAG_CARD_ID);
                if (currentCardId != null && currentCardId.equals(cardId)) {
                    if (order.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(TASTE_TRANSACTION)) {
                        foundOrder = Manager.getOrderManager().cloneOrder(order);
                        break;
                    }
                }
            } finally {
                orderSafe.unlockReadLock(orderRemoteId);
            }
        }
        return foundOrder;
    }

    /**
     * Throws on the first WineEmotionSelection whose ref id equals transactionId; other selection
     * types are ignored.
     */
    private static void checkForExistingTransaction(CustomerOrder order, long transactionId) throws ExistingTransactionException {
        for (Selection selection : order.getSelections()) {
            if (selection instanceof WineEmotionSelection) {
                if (selection.getRefId() == transactionId) {
                    throw new ExistingTransactionException("Order RemoteId: " + order.getRemoteId());
                }
            }
        }
    }
}
