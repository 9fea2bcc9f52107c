package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;
import java.util.StringTokenizer;

/**
 * Routes order requests by walking the URL tokens one at a time. Fixed keywords come first. Any
 * other first token is treated as an order remoteId, and the tokens after it pick the action.
 * Every path that matches no route, or that uses a request method the route does not accept,
 * leaves the response null.
 */
public class OrderRest extends CustomerOrderRest {
    public static final int REGULAR_VIEW = 0;
    public static final int GROUP_VIEW = 1;
    public static final int ELAPSED_VIEW = 2;
    public static final int COURSE_VIEW = 3;

    /**
     * The tokenizer is consumed as routing proceeds, so each nextToken() call moves the position
     * forward. A route that checks for a following token must read it in that same branch.
     * hasMoreElements() and hasMoreTokens() return the same result on a StringTokenizer and are
     * used interchangeably here. A missing token would make nextToken() throw
     * NoSuchElementException, which is why most reads are guarded first.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, final Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // With no tokens at all, control drops to the else branch at the end, which returns the
        // unfiltered order list.
        if(urlTokenizer.hasMoreElements()){
            String token = urlTokenizer.nextToken();
            switch(token){
                case "open":
                    if(requestEventMessage.isGet()){
                        // "open" is the only list that uses the eight-argument orderList overload.
                        // The other list routes pass seven arguments. The third and fourth
                        // arguments must be reference types, because some routes pass null there.
                        responseEventMessage = orderList(requestEventMessage, store, false, null, false, true, false, true);
                    }
                    break;
                case "closed":
                    if(requestEventMessage.isGet()){
                        responseEventMessage = orderList(requestEventMessage, store, true, null, false, true, false);
                    }
                    break;
                case "areaLayout":
                    if(requestEventMessage.isGet()){
                        responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
                    }
                    break;
                case "mergeable":
                    if(requestEventMessage.isGet()){
                        responseEventMessage = orderList(requestEventMessage, store, false, false, false, true, true);
                    }
                    break;
                case "withPayments":
                    if(requestEventMessage.isGet()){
                        // Unlike "mergeable", this passes null as the first flag and true as the
                        // second.
                        responseEventMessage = orderList(requestEventMessage, store, null, true, false, true, true);
                    }
                    break;
                case "cancel":
                    if(requestEventMessage.isGet()){
                        // Cancel without an order id requires GET. The per-order cancel under the
                        // default branch accepts any method.
                        responseEventMessage = cancel(requestEventMessage, store, terminal);
                    }
                    break;
                case "checkOut":
                    if(requestEventMessage.isPost()){
                        // This overload takes no remoteId and needs POST. The per-order
                        // "checkOutNewOrder" route takes the id and needs GET.
                        responseEventMessage = checkOutNewOrder(requestEventMessage, store, terminal);
                    }
                    break;    
                case "checkOutByBarCode":
                    // The bar code is the next token. Checking it exists before reading keeps
                    // nextToken() from throwing when the path ends at the keyword.
                    if(requestEventMessage.isGet() && urlTokenizer.hasMoreTokens()){
                        responseEventMessage = checkOutByBarCode(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                    }
                    break;
                case "workingOrder":
                    if(requestEventMessage.isGet()){
                        responseEventMessage = getWorkingOrder(requestEventMessage, store);
                    }
                    break;
                case "checkOutNextQS":
                    if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                        responseEventMessage = checkOutNextQS(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                    }
                    break;
                case "reprintLast":
                    // No request-method check is made here, so any verb reaches reprintLast.
                    responseEventMessage = reprintLast(requestEventMessage, store, terminal);
                    break;
                case "deposit":
                    if(requestEventMessage.isPost()){
                        // The deposit route without an id. The per-order "deposit" route below
                        // passes the remoteId to another overload.
                        responseEventMessage = addDeposit(requestEventMessage, store, terminal);
                    }
                    break;
                case "nosherHomePay":
                    if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                        responseEventMessage = nosherHomePay(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                    }
                    break;
                case "customer":
                    if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                        responseEventMessage = getCustomerOrders(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                    }
                    break;
                default:
                    // Any first token that is not one of the keywords above is taken as an order
                    // remoteId. An order whose id equals a keyword such as "open" or "closed"
                    // therefore cannot be addressed through this path, because the keyword case
                    // wins.
                    String remoteId = token;
                    // Nothing follows the id in the else branch at the end. There, GET fetches the
                    // order, PUT updates it and DELETE removes selections.
                    if(urlTokenizer.hasMoreElements()){
                        token = urlTokenizer.nextToken();
                        switch(token){
                            // "archived" with no further token returns the archived order on GET.
                            // A following token picks print, printPayment or paymentInfo. Any
                            // other token, or a method that does not match, yields null.
                            case "archived":
                                if(urlTokenizer.hasMoreTokens()){
                                    token = urlTokenizer.nextToken();
                                    if(token.equals("print")){
                                        if(requestEventMessage.isPost()){
                                            responseEventMessage = printArchivedOrder(requestEventMessage, store, terminal, remoteId);
                                        }
                                    } else if (token.equals("printPayment")) {
                                        if(requestEventMessage.isPost()){
                                            responseEventMessage = printArchivedPayment(requestEventMessage, store, terminal, remoteId);
                                        }
                                    } else if (token.equals("paymentInfo") && requestEventMessage.isGet()) {
                                        responseEventMessage = getArchivedPaymentInfo(requestEventMessage, store, remoteId);
                                    }
                                } else if (requestEventMessage.isGet()){
                                    responseEventMessage = getArchivedOrder(requestEventMessage, store, remoteId);
                                }
                                break;
                            case "cancel":
                                // No method check is made here, unlike the id-less cancel route.
                                responseEventMessage = cancel(requestEventMessage, store, terminal, remoteId);
                                break;                            
                            case "checkIn":
                                // Both GET and POST are accepted.
                                if(requestEventMessage.isGet() || requestEventMessage.isPost()){
                                    responseEventMessage = checkIn(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "isSendable":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = isSendable(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "writeOrder":
                                if(requestEventMessage.isGet() || requestEventMessage.isPost()){
                                    // writeOrder reports its outcome through this Status rather
                                    // than by return value. Success is read from the status before
                                    // the returned order is used.
                                    Status status = new Status();
                                    CustomerOrder order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
                                    if(status.isSuccess()){
                                        // On success the order is wrapped in an Order view built
                                        // with the backup manager. On failure the Status itself
                                        // becomes the response body.
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    } else {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                    }
                                }
                                break;
                            case "writeOrderToServer":
                                if(requestEventMessage.isGet() || requestEventMessage.isPost()){
                                    Status status = new Status();
                                    // Same response shape as "writeOrder", but the order comes
                                    // from writeOrderToServer.
                                    CustomerOrder order = writeOrderToServer(requestEventMessage, store, terminal, remoteId, status);
                                    if(status.isSuccess()){
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    } else {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                    }
                                }
                                break;
                            case "checkOut":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, false);
                                }
                                break;
                            case "checkOutNoReOpen":
                                if(requestEventMessage.isGet()){
                                    // Identical to "checkOut" except that the final argument is
                                    // true.
                                    responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, true);
                                }
                                break;
                            case "clear":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = clear(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "close":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = close(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "comp":
                                // comp/open/<value> passes null as the fourth argument and the
                                // value as the fifth. comp/<token> passes the token as the fourth
                                // and null as the fifth. Both forms require PUT. With no token
                                // after "comp", GET lists comps, POST returns selection comps and
                                // DELETE calls the same add/remove method with both values null.
                                if(urlTokenizer.hasMoreElements()){
                                    token = urlTokenizer.nextToken();
                                    if(token.equals("open")){
                                        // If "open" has no value after it, or the method is not
                                        // PUT, nothing is returned. The "open" token has already
                                        // been consumed at that point.
                                        if(urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                            responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, null, urlTokenizer.nextToken());
                                        }
                                    } else {
                                        if(requestEventMessage.isPut()){
                                            responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, token, null);
                                        }
                                    }
                                } else {
                                    if(requestEventMessage.isGet()){
                                        responseEventMessage = getOrderComps(requestEventMessage, store, remoteId);
                                    } else if(requestEventMessage.isPost()){
                                        responseEventMessage = getOrderSelectionsComps(requestEventMessage, store, remoteId);
                                    } else if(requestEventMessage.isDelete()){
                                        responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, null, null);
                                    }
                                }
                                break;
                            case "charity":
                                // charity/<id>/<value> adds a donation on GET. charity/<id> with
                                // nothing further yields null. A bare "charity" lists charities on
                                // GET.
                                if(urlTokenizer.hasMoreElements()){
                                    String id = urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                                        responseEventMessage = addDonation(requestEventMessage, store, terminal, remoteId, id, urlTokenizer.nextToken());
                                    }
                                } else {
                                    if(requestEventMessage.isGet()){
                                        responseEventMessage = getCharities(requestEventMessage, store, remoteId);
                                    }
                                }
                                break;
                            case "decrement":
                                if(requestEventMessage.isDelete()){
                                    responseEventMessage = decrementSelections(requestEventMessage, store, remoteId);
                                }
                                break;
                            case "increment":
                                if(requestEventMessage.isPut()){
                                    responseEventMessage = incrementSelections(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "seat":
                                // The seat value is the next token. Without it, nothing is
                                // returned.
                                if(urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                    responseEventMessage = setSeatSelections(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "course":
                                if(urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                    responseEventMessage = setCourseSelections(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "toggleFireHold":
                                if(requestEventMessage.isPut()){
                                    // toggleFireHold and indefiniteHold call the same method,
                                    // differing only in the final flag (false and true).
                                    responseEventMessage = toggleFireHoldSelections(requestEventMessage, store, terminal, remoteId, false);
                                }
                                break;
                            case "indefiniteHold":
                                if(requestEventMessage.isPut()){
                                    responseEventMessage = toggleFireHoldSelections(requestEventMessage, store, terminal, remoteId, true);
                                }
                                break;
                            case "hold":
                                if(urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                    responseEventMessage = setHoldSelections(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "taxExempt":
                                // A token after "taxExempt" sets exemption with that value and
                                // requires PUT. With no token, GET returns order taxes, POST
                                // returns selection taxes and DELETE removes the exemptions.
                                if(urlTokenizer.hasMoreElements()){
                                    if(requestEventMessage.isPut()){
                                        responseEventMessage = taxExemptSelections(requestEventMessage, store, remoteId, urlTokenizer.nextToken());
                                    }
                                } else {
                                    if(requestEventMessage.isGet()){
                                        responseEventMessage = getOrderTaxes(requestEventMessage, store, terminal, remoteId);
                                    } else if(requestEventMessage.isPost()){
                                        responseEventMessage = getSelectionTaxes(requestEventMessage, store, remoteId);
                                    } else if(requestEventMessage.isDelete()){
                                        responseEventMessage = removeTaxExemptSelections(requestEventMessage, store, remoteId);
                                    }
                                }
                                break;
                            case "properties":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = getOrderPropertiesMenu(requestEventMessage, store, remoteId);
                                }
                                break;
                            case "printKitchenInstruction":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = printKitchenInstruction(requestEventMessage, store, terminal, remoteId);
                                }
                                break;  
                            case "deliveryCharge":
                                // deliveryCharge/<charge> adds the charge on GET.
                                // deliveryCharge/<charge>/zone/<zone> passes the zone as well. If
                                // the token after the charge is not "zone", or "zone" has no value
                                // after it, nothing is returned.
                                if(urlTokenizer.hasMoreElements()){
                                    String charge = urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreTokens()){
                                        token = urlTokenizer.nextToken();
                                        if (token.equals("zone") && urlTokenizer.hasMoreTokens()){
                                            responseEventMessage = addDeliveryCharge(requestEventMessage, store, terminal, remoteId, charge, urlTokenizer.nextToken());
                                        }
                                    } else  if(requestEventMessage.isGet()){
                                        responseEventMessage = addDeliveryCharge(requestEventMessage, store, terminal, remoteId, charge, null);
                                    }
                                }
                                break;
                            case "discount":
                                // discount/<id> adds the discount on POST and removes it on
                                // DELETE. A bare "discount" lists the order's discounts on GET.
                                if(urlTokenizer.hasMoreElements()){
                                    if(requestEventMessage.isPost()){
                                        responseEventMessage = addOrderDiscount(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                    } else  if(requestEventMessage.isDelete()){
                                        responseEventMessage = removeOrderDiscount(requestEventMessage, store, remoteId, urlTokenizer.nextToken());
                                    }
                                } else {
                                    if(requestEventMessage.isGet()){
                                        responseEventMessage = getOrderDiscounts(requestEventMessage, store, remoteId);
                                    }
                                }
                                break;
                            case "isUpdated":
                                if(requestEventMessage.isGet()){
                                    // Only the remoteId is passed here. Neither the store nor the
                                    // terminal is used by this route.
                                    responseEventMessage = isUpdated(requestEventMessage, remoteId);
                                }
                                break;
                            case "increasePrice":
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                                    responseEventMessage = increasePrice(requestEventMessage, store, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "merge":
                                if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                    responseEventMessage = mergeOrder(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                }
                                break;  
                            case "move":
                                // move/<area>/<token> and move/<area>/<token>/<token> call two
                                // moveOrder overloads, both on GET. A path that ends at the area
                                // returns nothing.
                                if(urlTokenizer.hasMoreElements()){
                                    String area = urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreTokens()){
                                        token = urlTokenizer.nextToken();
                                        if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                                            responseEventMessage = moveOrder(requestEventMessage, store, terminal, remoteId, area, token, urlTokenizer.nextToken());
                                        } else if(requestEventMessage.isGet()){
                                            responseEventMessage = moveOrder(requestEventMessage, store, terminal, remoteId, area, token);
                                        }
                                    }
                                }
                                break;
                            case "print":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = printOrder(requestEventMessage, store, terminal, remoteId, true);
                                }
                                break;
                            case "printBySeat":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = printBySeats(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "printPayment":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = printPayment(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "payCash":
                                // Any request method is accepted. The optional trailing token is
                                // passed through, or null when absent.
                                if(urlTokenizer.hasMoreElements()){
                                    responseEventMessage = payCash(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                } else {
                                    responseEventMessage = payCash(requestEventMessage, store, terminal, remoteId, null);
                                }
                                break;
                            case "payCreditAutoProcess":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = payCreditAutoProcess(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "recipeGroup":
                                // recipeGroup/<name>/<action> routes on the recipe group name.
                                // There is no default case in the inner switch, so an unknown
                                // action, or a path ending at the name, returns null.
                                if(urlTokenizer.hasMoreElements()){
                                    String recipeGroupName = urlTokenizer.nextToken();
                                    if(urlTokenizer.hasMoreElements()){
                                        token = urlTokenizer.nextToken();
                                        switch(token){
                                            case "comp":
                                                // This mirrors the order-level "comp" handling.
                                                // "open" takes a value, and any other token is
                                                // passed as the fourth argument. POST is not handled
                                                // here when no token follows.
                                                if(urlTokenizer.hasMoreElements()){
                                                    token = urlTokenizer.nextToken();
                                                    if(token.equals("open")){
                                                        if(urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                                            responseEventMessage = addRemoveOrderRecipeGroupSelectionComp(requestEventMessage, store, remoteId, null, urlTokenizer.nextToken(), recipeGroupName);
                                                        }
                                                    } else if(requestEventMessage.isPut()){
                                                        responseEventMessage = addRemoveOrderRecipeGroupSelectionComp(requestEventMessage, store, remoteId, token, null, recipeGroupName);
                                                    }
                                                } else {
                                                    if(requestEventMessage.isGet()){
                                                        responseEventMessage = getOrderRecipeGroupComps(requestEventMessage, store, remoteId, recipeGroupName);
                                                    } else if(requestEventMessage.isDelete()){
                                                        responseEventMessage = addRemoveOrderRecipeGroupSelectionComp(requestEventMessage, store, remoteId, null, null, recipeGroupName);
                                                    }
                                                }
                                                break;
                                            case "decrement":
                                                // The route matches only when "decrement" is the
                                                // last token. A trailing extra token makes it return
                                                // null.
                                                if(!urlTokenizer.hasMoreElements() && requestEventMessage.isDelete()){
                                                    responseEventMessage = decrementRecipeGroupSelection(requestEventMessage, store, remoteId, recipeGroupName);
                                                }
                                                break;
                                            case "increment":
                                                if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                    responseEventMessage = incrementRecipeGroupSelection(requestEventMessage, store, terminal, remoteId, recipeGroupName);
                                                }
                                                break;
                                            case "properties":
                                                if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                    responseEventMessage = getRecipeGroupSelectionMenu(requestEventMessage, store, remoteId, recipeGroupName);
                                                }
                                                break;
                                            case "taxExempt":
                                                // At recipe-group level a trailing token sets tax
                                                // exemption on GET. The order-level "taxExempt"
                                                // route uses PUT for the same form. DELETE ignores
                                                // any trailing token.
                                                if(requestEventMessage.isGet()){
                                                    if(urlTokenizer.hasMoreElements()){
                                                        responseEventMessage = taxExemptRecipeGroupSelection(requestEventMessage, store, remoteId, recipeGroupName, urlTokenizer.nextToken());
                                                    } else {
                                                        responseEventMessage = getRecipeGroupSelectionTaxes(requestEventMessage, store, remoteId, recipeGroupName);
                                                    }
                                                } else if(requestEventMessage.isDelete()){
                                                    responseEventMessage = removeTaxExemptRecipeGroupSelection(requestEventMessage, store, remoteId, recipeGroupName);
                                                }
                                                break;
                                        }
                                    }
                                }
                                break;
                            case "selection":
                                // A bare "selection" adds a selection on POST.
                                // selection/properties returns the selections menu on POST. Any
                                // other token is taken as a selectionRemoteId, so a selection
                                // whose id is "properties" cannot be addressed here.
                                if(urlTokenizer.hasMoreElements()){
                                    token = urlTokenizer.nextToken();
                                    if(token.equals("properties")){
                                        if(requestEventMessage.isPost()){
                                            responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, null, null);
                                        }
                                    } else {
                                        String selectionRemoteId = token;
                                        // If the path ends at the selectionRemoteId, nothing is
                                        // returned.
                                        if(urlTokenizer.hasMoreElements()){
                                            token = urlTokenizer.nextToken();
                                            switch(token){
                                                case "preparation":
                                                    // preparation/<value> reads a preparation group
                                                    // entry on GET. A bare "preparation" adds or removes
                                                    // preparations on PUT.
                                                    if(urlTokenizer.hasMoreElements()){
                                                        if(requestEventMessage.isGet()){
                                                            responseEventMessage = getSelectionPreparationGroupByPreparation(requestEventMessage, store, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                        }
                                                    } else if(requestEventMessage.isPut()){
                                                        responseEventMessage = addRemovePreparations(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "preparationGroup":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = getSelectionPreparationGroup(requestEventMessage, store, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "comboGroup":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = getSelectionComboGroup(requestEventMessage, store, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "selection":
                                                    // Like several actions below, this matches only when
                                                    // it is the last token, so extra segments yield
                                                    // null.
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                                        responseEventMessage = addRemoveSelections(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "multiply":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = multiplySelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "quantity":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = quantitySelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "duplicate":
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = duplicateSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "price":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        // price/<p> passes p as both price arguments and
                                                        // null as the third. For price/<p>/<a>/<b>, Java
                                                        // evaluates arguments left to right, so <a> becomes
                                                        // the second price argument and <b> the third. For
                                                        // example, "price/5" becomes ("5", "5", null).
                                                        String price = urlTokenizer.nextToken();
                                                        if(urlTokenizer.hasMoreElements()){
                                                            responseEventMessage = priceSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, price, urlTokenizer.nextToken(), urlTokenizer.nextToken());
                                                        } else {
                                                            responseEventMessage = priceSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, price, price, null);
                                                        }
                                                    }
                                                    break;
                                                case "redeemLoyalty":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = redeemLoyaltySelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "weight":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        // weight and weightManual differ only in the final
                                                        // flag (false and true).
                                                        responseEventMessage = weightSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken(), false);
                                                    }
                                                    break;
                                                case "weightManual":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = weightSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken(), true);
                                                    }
                                                    break;
                                                case "finalize":
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = finalizeSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "canComment":
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = canComment(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "isSingleSelect":
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = isSingleSelect(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "additionalIngredient":
                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                        responseEventMessage = addAdditionalIngredient(requestEventMessage, store, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "ingredient":
                                                    // ingredient/<id>/menu on GET opens the modify menu.
                                                    // Any other action token, and also "menu" on a
                                                    // non-GET method, goes to addIngredient with that
                                                    // token. A path ending at the ingredient id returns
                                                    // nothing.
                                                    if(urlTokenizer.hasMoreElements()){
                                                        String ingredientId = urlTokenizer.nextToken();
                                                        if(urlTokenizer.hasMoreElements()){
                                                            token = urlTokenizer.nextToken();
                                                            if (token.equals("menu") && requestEventMessage.isGet()){
                                                                responseEventMessage = modifyIngredientMenu(requestEventMessage, store, remoteId, selectionRemoteId, ingredientId);
                                                            } else {
                                                                responseEventMessage = addIngredient(requestEventMessage, store, remoteId, selectionRemoteId, ingredientId, token);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case "print":
                                                    // The token after "print" is passed through, and the
                                                    // route requires GET.
                                                    if(urlTokenizer.hasMoreElements()  && requestEventMessage.isGet()){
                                                        responseEventMessage = printSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, urlTokenizer.nextToken());
                                                    }
                                                    break;
                                                case "comment":
                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isPut()){
                                                        responseEventMessage = commentSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId);
                                                    }
                                                    break;
                                                case "sideSelection":
                                                    // sideSelection/<sideId>/<action> takes decrement,
                                                    // increment, quantity or properties. Decrement and
                                                    // increment pass a count of 1, and decrement passes
                                                    // false as its flag. A bare sideSelection/<sideId>
                                                    // on DELETE calls decrement with the flag true and
                                                    // the count null.
                                                    if(urlTokenizer.hasMoreElements()){
                                                        String sideRemoteId = urlTokenizer.nextToken();
                                                        if(urlTokenizer.hasMoreElements()){
                                                            token = urlTokenizer.nextToken();
                                                            switch(token){
                                                                case "decrement":
                                                                    if(requestEventMessage.isDelete()){
                                                                        responseEventMessage = decrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, false, 1);
                                                                    }
                                                                    break;
                                                                case "increment":
                                                                    if(requestEventMessage.isGet()){
                                                                        responseEventMessage = incrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, 1);
                                                                    }
                                                                    break;
                                                                case "quantity":
                                                                    if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                                        responseEventMessage = quantitySideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, urlTokenizer.nextToken());
                                                                    }
                                                                    break;
                                                                case "properties":
                                                                    if(!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()){
                                                                        responseEventMessage = getSideSelectionMenu(requestEventMessage, store, remoteId, null, selectionRemoteId, sideRemoteId);
                                                                    }
                                                                    break;
                                                            }
                                                        } else if (requestEventMessage.isDelete()) {
                                                            responseEventMessage = decrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, true, null);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                } else {
                                    if(requestEventMessage.isPost()){
                                        responseEventMessage = addSelection(requestEventMessage, store, terminal, remoteId);
                                    }
                                }
                                break;
                            case "switchPricing":
                                if(requestEventMessage.isGet()){
                                    // The trailing token is read without first checking that one
                                    // exists.
                                    responseEventMessage = switchPricing(requestEventMessage, store, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "toolsMenu":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = getToolsMenu(requestEventMessage, store, remoteId);
                                }
                                break;
                            // Despite the name, this takes the order's remoteId and requires GET,
                            // unlike the top-level "checkOut" route, which requires POST.
                            case "checkOutNewOrder":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = checkOutNewOrder(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "paymentTypes":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = getPaymentTypes(requestEventMessage, store, terminal);
                                }
                                break;
                            case "paymentType":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = selectPaymentType(requestEventMessage, store, terminal);
                                }
                                break;
                            case "seatInfo":
                                if(requestEventMessage.isPost()){
                                    responseEventMessage = getSeatInfo(requestEventMessage, store, terminal);
                                }
                                break;
                            case "paymentInfo":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = getPaymentInfo(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "split":
                                // split/validate, split/send and split/print all require POST. The
                                // two flags are (true, false), (false, false) and (false, true)
                                // respectively. Any other token, or a bare "split", returns null.
                                if(urlTokenizer.hasMoreElements()){
                                    token = urlTokenizer.nextToken();
                                    if(requestEventMessage.isPost()){
                                        if(token.equals("validate")){
                                            responseEventMessage = splitOrder(requestEventMessage, store, terminal, remoteId, true, false);
                                        } else if(token.equals("send")){
                                            responseEventMessage = splitOrder(requestEventMessage, store, terminal, remoteId, false, false);
                                        } else if(token.equals("print")){
                                            responseEventMessage = splitOrder(requestEventMessage, store, terminal, remoteId, false, true);
                                        }
                                    }
                                }
                                break;
                            case "deposit":
                                if(requestEventMessage.isPost()){
                                    // The overload with the order id. The top-level "deposit"
                                    // route calls the one without it.
                                    responseEventMessage = addDeposit(requestEventMessage, store, terminal, remoteId);
                                }
                                break;
                            case "reOrder":
                                // The next token is passed to reOrder, which requires GET.
                                if(urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()){
                                    responseEventMessage = reOrder(requestEventMessage, store, terminal, remoteId, urlTokenizer.nextToken());
                                }
                                break;
                            case "fromServer":
                                if(requestEventMessage.isGet()){
                                    responseEventMessage = getOrderFromServer(requestEventMessage, store, remoteId);
                                }
                                break;
                        }
                    } else if(requestEventMessage.isGet()){
                        responseEventMessage = getOrder(requestEventMessage, store, remoteId);
                    } else if(requestEventMessage.isPut()){
                        responseEventMessage = updateOrder(requestEventMessage, store, terminal, remoteId);
                    } else if(requestEventMessage.isDelete()){
                        responseEventMessage = removeSelections(requestEventMessage, store, terminal, remoteId);
                    }
            }
        } else {
            // With no tokens at all, GET returns the order list with both Boolean filters null and
            // the remaining flags false.
            if(requestEventMessage.isGet()){
                responseEventMessage = orderList(requestEventMessage, store, null, null, false, false, false);
            }
        }
        // Null here means no route matched the path and request method.
        return responseEventMessage;
    }

}
