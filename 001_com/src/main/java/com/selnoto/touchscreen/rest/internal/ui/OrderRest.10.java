package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.TimeBasedSelection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {
    /**
     * Every order action in this class follows the same contract. It holds the order manager's
     * lock for the whole step. It acts only when an order is checked out and its remote id matches
     * the one given. Otherwise it answers with an error status rather than throwing. Any exception
     * becomes an error status carrying the exception's message, and the lock is always released in
     * finally.
     */
    private static UIResponseEventMessage commentSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    Selection s = order.getSelection(selectionRemoteId, true);
                    String comment = getComment(requestEventMessage);
                    s.setDescription(comment);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling commentSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }


    /**
     * Redeems a selection against a customer's loyalty points, or undoes an earlier redemption of
     * it. The rules are the same as for the other order actions: the order must be checked out,
     * and its remote id must match.
     */
    private static UIResponseEventMessage redeemLoyaltySelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        // The permission is checked before the order lock is taken. A denied request returns the
        // permission status and never touches the order.
        if(requestEventMessage.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    if(order.getRemoteId().equals(remoteId)) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                        com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                        // The point count is taken with no redeemer set on the selection, and the
                        // original redeemer is put back straight after. The selection is left as
                        // it was until the server has accepted the change.
                        boolean isLoyaltyRedemption = selection.isLoyaltyRedemption();
                        User loyaltyBy = (User)selection.getLoyaltyBy();
                        if (isLoyaltyRedemption){
                            selection.setLoyaltyBy(null);
                        }
                        // The sign sets the direction of the request. Undoing a redemption sends a
                        // negative count and a new redemption sends a positive one. For example,
                        // if 50 points are needed, an undo sends -50 and a redemption sends 50.
                        int points = (isLoyaltyRedemption ? -1 : 1) * store.getLoyalty().getPointsNeeded(selection);
                        if (isLoyaltyRedemption){
                            selection.setLoyaltyBy(loyaltyBy);
                        }
                        // When no points are involved, the server is not called and the
                        // selection's redeemer is left untouched.
                        if(points != 0) {
                            redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                            redeemPointsData.setUser(Manager.getUser().getId());
                            redeemPointsData.setOrder(order.getId());
                            redeemPointsData.setOrderName(order.getName());
                            redeemPointsData.setDate(new Date());
                            redeemPointsData.setPoints(points);
                            redeemPointsData.setName(selection.getQuantity() + " - " + selection.getNameIncludingMultiplierAndPrefix());
                            redeemPointsData.setDescription("");
                            redeemPointsData.setForce(false);
                            int connectTimeout = Configuration.getSocketConnectTimeout();
                            int readTimeout = Configuration.getSocketReadTimeout();
                            // This call runs while the order lock is held, so it can keep the lock
                            // for up to the connect and read timeouts. The store id and this
                            // device's UDID are sent as basic-auth credentials.
                            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/customer/" + customerId + "/redeem").
                                    timeout(connectTimeout).
                                    readTimeout(readTimeout).
                                    body(mapper.writeValueAsString(redeemPointsData)).
                                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                                    jsonContent(), connectTimeout, readTimeout);
                            // The redeemer changes only after the server reports success. An undo
                            // clears it. A redemption records the forcing user, or the current
                            // user when none forced the request.
                            if (result.getStatus().isSuccess()) {
                                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                                User forcedBy = requestEventMessage.getForcedByUser(store);
                                if (isLoyaltyRedemption){
                                    selection.setLoyaltyBy(null);
                                } else {
                                    // A forcing user takes precedence over the signed-in user as
                                    // the one credited with the redemption.
                                    selection.setLoyaltyBy(forcedBy == null ? Manager.getUser() : forcedBy);
                                }
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                Manager.runPrinterManager();
                                // The order safe's write lock is keyed by the order's remote id.
                                // The rewritten order replaces both the current order and the
                                // backup's copy under that lock, and the lock is released even if
                                // the write throws.
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(data));
                            } else if (result.getResponse() != null && result.getResponse().getResponseCode() == 406){
                                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                                Customer customer = factory.create(Customer.class, data);
                                ResourceBundle resource = ResourceBundle.getInstance();
                                // The first parameter is the count that was sent, and the second
                                // is the balance the server returned for this store.
                                String[] params = {Integer.toString(redeemPointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store))};
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("REDEEM_LOYALTY_POINTS_FAILED", params)));
                            } else {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
                            }
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling redeemLoyaltySelection."));
                }
            } catch(Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage taxExemptSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String remoteTaxId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    // The selections come from the request message, and the tax is looked up on
                    // the order by its remote id.
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    handleTaxSelections(store, (CustomerOrderTax)order.getTax(remoteTaxId), selections);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptSelections."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage taxExemptRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName, String remoteTaxId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    // This variant applies the tax to the order's selections in the named recipe
                    // group rather than to selections listed in the request.
                    handleTaxSelections(store, (CustomerOrderTax)order.getTax(remoteTaxId), getSelections(store, order, recipeGroupName));
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptRecipeGroupSelection."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage removeTaxExemptSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    // Tax handling is cleared only on the selections named in the request; the
                    // rest of the order keeps its taxes.
                    handleRemoveTaxSelections(store, selections);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptSelections."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage removeTaxExemptRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    // Tax handling is cleared on every selection in the named recipe group.
                    handleRemoveTaxSelections(store, getSelections(store, order, recipeGroupName));
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptRecipeGroupSelection."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage weightSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String weight, boolean manual) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    // The weight must be a whole-number string. A value such as "1.5" or an empty
                    // string makes parseInt throw, and the caller gets that message back as an
                    // error status.
                    handleWeight(store, terminal, Manager.getUser(), requestEventMessage.getForcedByUser(store), order, selection, Integer.parseInt(weight), manual);
                    // The reply is the selection's menu view rather than the plain order, so the
                    // caller can continue with the weighed selection.
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling weightSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage finalizeSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    // Only time-based selections are finalized; any other selection is returned
                    // unchanged. The store's PRO_RATE_TIME_BASED_ITEMS setting is passed through
                    // to the finalize call.
                    if(selection instanceof TimeBasedSelection) {
                        ((TimeBasedSelection)selection).finalize(Configuration.getBooleanParam("PRO_RATE_TIME_BASED_ITEMS"));
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling finalizeSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Answers true only for a selection on the checked-out order that is none of the listed kinds.
     * A missing order, a different order, or any exception during the lookup all answer false.
     */
    private static UIResponseEventMessage canComment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId)) {
                Selection s = order.getSelection(selectionRemoteId, true);
                // This list of selection kinds must stay the same as the one in isSingleSelect,
                // because the two answers are meant to be opposites.
                if(!(s.isSystemSelection() || s.isLoyaltyRedemption() ||
                        (s instanceof EBeerSelection) || (s instanceof  WineEmotionSelection) ||
                        (s instanceof PercentageSelection) || (s instanceof DonationSelection) ||
                        (s instanceof OverageSelection)|| (s instanceof SacoaSelection) )) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
                }
            }
        } catch(Exception e) {

        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        if(responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(false));
        }
        return responseEventMessage;
    }


    /**
     * This is the opposite of canComment for a selection that is found. When the order is missing,
     * different or the lookup fails, it answers true, so both methods then treat the selection as
     * not open to comments.
     */
    private static UIResponseEventMessage isSingleSelect(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId)) {
                Selection s = order.getSelection(selectionRemoteId, true);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(s.isSystemSelection() || s.isLoyaltyRedemption() ||
                        (s instanceof EBeerSelection) || (s instanceof  WineEmotionSelection) ||
                        (s instanceof PercentageSelection) || (s instanceof DonationSelection) ||
                        (s instanceof OverageSelection)|| (s instanceof SacoaSelection) ));
            }
        } catch(Exception e) {

        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        if(responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
        }
        return responseEventMessage;
    }

}
