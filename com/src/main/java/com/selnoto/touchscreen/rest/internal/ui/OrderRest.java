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
import com.selnoto.db.MappableMap;
import com.selnoto.layout.AreaLocation;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.host.PaymentCardData;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import java.util.Vector;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.util.StringUtils;
import java.util.Date;
import java.util.Enumeration;
import com.codename1.io.Log;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.CustomPaymentType;
import com.selnoto.rule.Rule;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.SeatInfo;
import java.util.Set;
import java.util.TreeMap;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.TimeBasedSelection;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.Ingredient;
import com.selnoto.Tax;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.PreparationGroup;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.Section;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import java.util.Collections;
import com.selnoto.MainItem;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PermissionDenied;
import java.util.Iterator;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.Discount;
import com.selnoto.util.DateUtils;
import com.selnoto.Charity;
import com.codename1.charts.util.ColorUtil;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.Contact;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.ui.Deposit;
import java.util.Hashtable;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.touchscreen.OrderBackupManager;
import com.codename1.io.Util;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.ui.KitchenInstruction;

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
            Manager.fireActivity(new ActivityEvent(ActivityEvent.MERGE_ORDER, order));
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
        // current order and the backup are cleared again after writing, or when the move is
        // refused or fails, so a move never leaves the order checked out.
        order = Manager.getOrderManager().setOrder(order);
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
          Manager.getOrderManager().setOrder(null);
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
      } catch (Exception e) {
        Manager.getOrderBackupManager().setOrder(null);
        Manager.getOrderManager().setOrder(null);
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
        order = Manager.getOrderManager().setOrder(order);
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
          Manager.getOrderManager().setOrder(null);
          responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
      } catch (Exception e) {
        Manager.getOrderBackupManager().setOrder(null);
        Manager.getOrderManager().setOrder(null);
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

    /**
     * Takes a cash payment for the order remoteId and returns the updated order, the payment
     * receipt and, if the balance reaches zero, the result of closing it. A null cashDrawerId
     * means the drawer is chosen here; a non-numeric one makes Long.parseLong throw before any
     * lock is taken. Errors inside the order lock go back in the response instead of being thrown.
     */
    private static UIResponseEventMessage payCash(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String cashDrawerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();

        CashDrawer cashDrawer = cashDrawerId == null ? null : (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));
        PaymentPrint paymentPrint = null;
        // Locks are nested in this order: the cash-in/out lock, then the order lock, then the
        // per-order write lock. Each one is released in a finally block.
        synchronized (store.getCashInOutLock()) {
            if (cashDrawer == null) {
                // A drawer is picked automatically only when exactly one is cashed in on this
                // terminal. With none or several, allowCashHandlingOnTerminal decides and may
                // return a drawer in the status.
                Vector cashDrawers = store.getCashedInCashDrawers(terminal);
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                }
            }
            Status status;
            if (cashDrawer == null) {
                status = store.allowCashHandlingOnTerminal(requestEventMessage, user, terminal);
                if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                    cashDrawer = (CashDrawer)status.getStatus();
                }
            } else {
                status = store.allowCashHandling(requestEventMessage, user, terminal, cashDrawer);
            }
            if (status.isSuccess()) {
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    CustomerOrder order = null;
                    Payment p = null;
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(remoteId);
                    try {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                        if (order != null) {
                            try {
                                // The order becomes the current order for the whole payment and is
                                // cleared again after the close step.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                if (order.switchPricingNewPayment(store, true)) {
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, false));
                                }
                                long gratuitySuggested = order == null ? 0 : order.getGratuitySuggested();
                                long gratuity = order == null ? 0 : order.getGratuity();
                                long subTotal = order == null ? 0 : order.getBalanceDue();
                                // The amount due includes any suggested gratuity not yet covered.
                                // For example, a balance of 5000, suggested gratuity 800 and
                                // gratuity 300 give 5500, and 500 of that is passed as the
                                // gratuity part.
                                long balanceDue = order == null ? 0 : order.getBalanceDue() + gratuitySuggested - gratuity;
                                // When nothing is owed, no payment is created and the response is
                                // the plain order view.
                                if (balanceDue > 0) {
                                    p = Payment.populateCashPayment(requestEventMessage, store, terminal, cashDrawer, user, order, subTotal, gratuitySuggested - gratuity, balanceDue, status);
                                    if (p != null) {
                                        // A payment over the drawer's cash limit is released and
                                        // dropped, and the response then carries status.
                                        if (CashDrawer.isCashLimitReached(store, p, false, status)) {
                                            p.release();
                                            p = null;
                                        } else {
                                            if (p.getChange() > 0) {
                                                Manager.fireActivity(new ActivityEvent(ActivityEvent.CHANGE_DUE_PAYMENT, p));
                                            }
                                        }
                                    }
                                    if (p != null) {
                                        order = Manager.getOrderManager().setOrder(Payment.writePayment(p, true));
                                        // The payment is read back from the order that
                                        // writePayment returned, so p is the instance that order
                                        // holds.
                                        p = (Payment) order.getPayment(p.getRemoteId());
                                        Manager.getOrderBackupManager().setOrder(order);
                                    } else {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                    }
                                }
                                if (responseEventMessage == null) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                }
                            } catch (Exception e) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                        }
                    } catch (Exception e) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        // Display, printing and closing below run after the per-order write lock
                        // is released but while the order lock is still held.
                        orderSafe.unlockWriteLock(remoteId);
                    }

                    if (order != null) {
                        // DISPLAY
                        if (p != null) {
                            Display.displayPayment(store, p);
                            // PRINT
                            paymentPrint = new PaymentPrint(store, terminal, p, true);
                        }

                        // CLOSE
                        if (order.getBalanceDue() == 0) {
                            // If closing fails, its status replaces the order view as the
                            // response, and the receipt is still attached to it below.
                            if (!CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        }

                        if (paymentPrint != null) {
                            responseEventMessage.getMappables().add(paymentPrint);
                        }
                        // Runs even when an exception was turned into an error response, so the
                        // order never stays current after this call.
                        Manager.getOrderManager().setOrder(null);
                    }
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
            } else if (status.getMessage() != null && status.getMessage().equals(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER")) && store.getCashedInCashDrawersNoLock(terminal).size() > 0) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                List<Map> list = new ArrayList<>();
                for (com.selnoto.CashDrawer cd : store.getCashedInCashDrawersNoLock(terminal)) {
                    list.add(cd.write(factory, false));
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForCashDrawer", list));
            } else if (paymentPrint != null) {
                List<Mappable> list = new ArrayList<>();
                list.add(status);
                list.add(paymentPrint);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        return responseEventMessage;
    }

    /**
     * Turns card data into a card payment for the order currently checked out, which must be
     * remoteId. If auto-processing is off, the payment types are unsupported or the terminal
     * supports type 2 itself, nothing is charged and the initial status is returned.
     */
    private static UIResponseEventMessage payCreditAutoProcess(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getUser();
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    if (requestEventMessage.getMappable() instanceof PaymentCardData) {
                        if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) &&
                                (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT))) {
                            if (!terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {
                                // && binds tighter than ||: this continues when a balance is owed,
                                // or when no payment exists yet and type 10 with the tab-close
                                // prompt is enabled.
                                if (order.getBalanceDue() > 0 || order.getPaymentCount() == 0 && store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE")) {
                                    order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
                                    if (status.isSuccess()) {
                                        long subTotal = order.getBalanceDue();
                                        long surcharge = Payment.calculateSurcharge(store, subTotal);
                                        long gratuitySuggested = order.getGratuitySuggested();
                                        long gratuity = order.getGratuity();
                                        // Type 2 is preferred when the store supports both.
                                        int paymentType = store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) ? Payment.PAYMENT_CREDIT : Payment.PAYMENT_EXT_CREDIT;

                                        // The tab-close choice applies only to orders not of type
                                        // -9 with no payments yet, when type 10 and the prompt are
                                        // enabled and the terminal is not a kiosk.
                                        if (order.getType() != CustomerOrder.TYPE_REFUND && order.getPaymentCount() == 0 && store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY)
                                                && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE") && !terminal.isKiosk()) {
                                            if (order.getBalanceDue() > 0) {
                                                // The choice comes as a second request mappable, a
                                                // MappableMap holding "tabClose". Only the value
                                                // "tab" switches to type 10; any other value pays
                                                // the balance.
                                                if (requestEventMessage.getMappables() != null && requestEventMessage.getMappables().size() == 2 && requestEventMessage.getMappables().get(1) instanceof MappableMap && ((MappableMap) requestEventMessage.getMappables().get(1)).getMap().get("tabClose") != null) {
                                                    if (((String) ((MappableMap) requestEventMessage.getMappables().get(1)).getMap().get("tabClose")).equals("tab")) {
                                                        paymentType = Payment.PAYMENT_CREDIT_AUTH_ONLY;
                                                        // CREDIT_AUTH_ONLY_AMOUNT must hold a whole number,
                                                        // or Long.parseLong throws. The surcharge is
                                                        // recomputed for it and gratuity is dropped.
                                                        subTotal = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                        surcharge = Payment.calculateSurcharge(store, subTotal);
                                                        gratuitySuggested = 0;
                                                        gratuity = 0;
                                                    }
                                                } else {
                                                    // Without a choice, a promptForTabClose prompt is
                                                    // put into status. The payment at 203 runs only if
                                                    // status still reports success.
                                                    Application.generatePromptFor("promptForTabClose", "tabClose", status);
                                                }
                                            } else {
                                                // Nothing is owed here, so the only path left is
                                                // type 10 for the configured amount.
                                                paymentType = Payment.PAYMENT_CREDIT_AUTH_ONLY;
                                                subTotal = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                surcharge = Payment.calculateSurcharge(store, subTotal);
                                                gratuitySuggested = 0;
                                                gratuity = 0;
                                            }
                                        }
                                        if (status.isSuccess()) {
                                            PaymentCardData paymentCardData = (PaymentCardData) requestEventMessage.getMappable();
                                            NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                                            newPaymentInfo.setSubTotal(subTotal);
                                            newPaymentInfo.setSurcharge(surcharge);
                                            // A gratuity shortfall is charged. For order type -9
                                            // an excess is charged as its absolute value, so
                                            // suggested 300 against gratuity 500 gives 200.
                                            // Otherwise no gratuity is added.
                                            if (gratuitySuggested - gratuity > 0) {
                                                newPaymentInfo.setGratuity(gratuitySuggested - gratuity);
                                            } else if (order.getType() == CustomerOrder.TYPE_REFUND && gratuitySuggested - gratuity < 0) {
                                                newPaymentInfo.setGratuity(-(gratuitySuggested - gratuity));
                                            } else {
                                                newPaymentInfo.setGratuity(0);
                                            }
                                            newPaymentInfo.setTip(0);
                                            // Tendered is the full charge. For example, subtotal
                                            // 1000, a final surcharge of 30 and gratuity 150 give
                                            // 1180.
                                            newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                                            newPaymentInfo.setType(paymentType);
                                            newPaymentInfo.setPaymentCardData(paymentCardData);
                                            // The entry counts as manual only when none of the
                                            // three tracks is present.
                                            newPaymentInfo.setManualEntry(paymentCardData.getTrack1() == null && paymentCardData.getTrack2() == null && paymentCardData.getTrack3() == null);
                                            // The request is changed in place so
                                            // PaymentRest.process receives the NewPaymentInfo
                                            // instead of the card data.
                                            requestEventMessage.setMappable(newPaymentInfo);
                                            responseEventMessage = PaymentRest.process(requestEventMessage, store, terminal);
                                        }
                                    }
                                } else {
                                    // The balance is zero or below and no tab-close path applies:
                                    // zero means paid in full, and below zero means overpaid.
                                    if (order.getBalanceDue() == 0) {
                                        status.setError(true);
                                        status.setMessage(resource.getString("PAYMENT_ORDER_PAID_IN_FULL"));
                                    } else {
                                        status.setError(true);
                                        status.setMessage(resource.getString("PAYMENT_ORDER_OVERPAID"));
                                    }
                                }
                            }
                        }
                    }
                    if (responseEventMessage == null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ""));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Closes the checked-out order remoteId and tells the client where to go next. Failures go
     * back as status rather than being thrown.
     */
    private static UIResponseEventMessage close(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(remoteId);
                    try {                        
                        // A negative balance on a bill used as a tab with a type 7 amount paid is
                        // recorded as an overage. For a balance of -250 that is 250. This needs
                        // the CLOSE_WITH_OVERAGE permission, and a refusal in status stops the
                        // close at 269.
                        if (order.getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && order.getAmountPaid(Payment.PAYMENT_BILL) > 0) {
                            if (requestEventMessage.isGranted(store, "CLOSE_WITH_OVERAGE", status)) {
                                CustomerOrder.addOverage(store, user, Math.abs(order.getBalanceDue()));
                            }
                        }
                        
                        if (status.isSuccess()) {                            
                            if (CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                Display.removeLineItems(store, terminal);
                                // Only the first matching case applies: kiosk, logout permission,
                                // quick sale with one order at a time, type -10, other quick
                                // sales, then home.
                                if (Manager.getTerminal().isKiosk()) {
                                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                                } else if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                } else if (order.isQuickSale() && Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                    Application.generateMap(status).put("home", true);
                                } else if (order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                    Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU);
                                } else if (order.isQuickSale()) {
                                    Application.generateNextQS(status, Configuration.getQSOrderType());
                                } else {
                                    Application.generateMap(status).put("home", true);
                                }
                            } else {
                                // When closing fails, the status carries the current order view
                                // back to the client.
                                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                            }
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } catch (Exception e) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));

                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Reprints the last order using the options in the request's OrderPrint. It returns false when
     * there is no last order, and errors go back in the response.
     */
    private static UIResponseEventMessage reprintLast(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
            String remoteId = Manager.getOrderManager().getLastOrderRemoteId();
            if (remoteId != null) {
                if (requestEventMessage.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint) requestEventMessage.getMappable();
                    CustomerOrder.print(requestEventMessage, store, terminal, Manager.getUser(), remoteId, orderPrint.isPayments(), false, true, orderPrint.isDirections(), null, com.selnoto.one.ui.Order.getView(), orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(false));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    }

    /**
     * A read lock is enough because the payment is only printed. The order does not have to be the
     * checked-out one.
     */
    private static UIResponseEventMessage printPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                if (requestEventMessage.getMappable() instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    if (payment != null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment.print(store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(), paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()));
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            orderSafe.unlockReadLock(remoteId);
        }
        return responseEventMessage;
    }

    /**
     * Prints a payment of an archived order. A non-numeric id or an exception while printing is
     * thrown to the caller, and the loaded order is always released.
     */
    private static UIResponseEventMessage printArchivedPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
        if (order != null) {
            try {
                if (requestEventMessage.getMappable() instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    if (payment != null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment.print(store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(), paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()));
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } finally {
                order.release();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Builds a NewOrder that copies area, location, position, seats, server and type from the
     * order with this remoteId, under a numbered name. Any exception while copying, including one
     * from a missing area, location or server, is returned as an error status.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        NewOrder newOrder = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                boolean nameUnique = false;
                ArrayList<String> split = StringUtils.split(order.getName(), "-");
                String base = order.getName();
                int index = 1;
                if (split.size() > 1) {
                    String numStr = split.get(split.size()-1);
                    if (numStr != null && !numStr.isEmpty() && StringUtils.isNumeric(numStr)) {
                        // Strips only the last numeric suffix: "Bar-12" gives base "Bar", and
                        // "Bar-Top" keeps "Bar-Top" as its base. The empty check covers a name
                        // that ends in "-".
                        base = order.getName().substring(0, order.getName().lastIndexOf("-" + numStr));
                    }
                }
                // Picks the smallest N for which no open order is named base-N. Closed orders do
                // not block a name. For example, with "Bar-1" and "Bar-2" open, copying "Bar-2"
                // yields "Bar-3".
                while (!nameUnique) {
                    boolean found = false;
                    Enumeration e = Manager.getOrderManager().getOrders();
                    while (e.hasMoreElements()) {
                        CustomerOrder o = (CustomerOrder) e.nextElement();
                        if (!o.isClosed() && o.getName().equals(base + "-" + index)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        nameUnique = true;
                    } else {
                        index++;
                    }
                }
                newOrder = new NewOrder();
                newOrder.setName(base + "-" + index);
                newOrder.setArea(order.getArea().getId());
                newOrder.setAreaLocation(order.getAreaLocation().getId());
                newOrder.setFloatingLocationX(order.getFloatingLocationX());
                newOrder.setFloatingLocationY(order.getFloatingLocationY());
                newOrder.setSeats(order.getSeats());
                newOrder.setServer(order.getServer().getId());
                newOrder.setType(order.getType());
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            orderSafe.unlockReadLock(remoteId);
        }
        // This delegation runs after the source order's read lock has been released, so the order
        // lock taken by the two-argument overload is never held together with that read lock.
        if (newOrder != null) {
            requestEventMessage.setMappable(newOrder);
            responseEventMessage = checkOutNewOrder(requestEventMessage, store, terminal);
        }
        return responseEventMessage;
    }

    /**
     * Creates and checks out a new order. This requires an open store (or demo mode), a NewOrder
     * mappable, no order already checked out, and NEW_ORDER or NEW_ORDER_FOR_OTHERS. When neither
     * permission is granted, no response is built and null is returned.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        UIResponseEventMessage responseEventMessage = null;
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            Manager.getStoreManager().getStatus();
        }
        // The store state is re-read through getStatus before this second check, so the order is
        // refused only if the store is still closed after that call. Demo mode skips both checks.
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(resource.getString("ORDERHANDLER_STORE_IS_CLOSED")));
        } else if (requestEventMessage.getMappable() instanceof NewOrder) {
            NewOrder newOrder = (NewOrder) requestEventMessage.getMappable();
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if (Manager.getOrderManager().getOrder() == null) {
                    User user = Manager.getUser();
                    Status status = new Status();
                    if (requestEventMessage.isGranted(store, "NEW_ORDER", status) ||
                            requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                        CustomerOrder o = Manager.newOrder();
                        if (newOrder.getServer() != null) {
                            o.setServer(store.getUser(newOrder.getServer().longValue()));
                        } else {
                            o.setServer(user);
                        }
                        o.setTerminal(terminal);
                        o.setArea(terminal.getArea());
                        o.setQuickSale(newOrder.isQuickSale());
                        if (newOrder.getType() != null) {
                            o.setType(newOrder.getType());
                        } else if (newOrder.isQuickSale()) {
                            o.setType(Configuration.getQSOrderType());
                        }
                        if (!o.isQuickSale() && Configuration.getBooleanParam("QS_STORE")) {
                            // A dine-in order becomes a quick sale only when no location was given
                            o.setQuickSale(o.getType() != CustomerOrder.TYPE_DINE_IN || newOrder.getAreaLocation() == null && newOrder.getFloatingLocationX() == null && newOrder.getFloatingLocationY() == null);
                        }
                        if (o.isQuickSale()) {
                            String id = CustomerOrder.incrementQuickSaleId(store);
                            String nextId = id;
                            boolean found = true;
                            String name = null;
                            while (found) {
                                // Quick-sale names are "# " + terminal number + sequence id, plus
                                // " - " and the requested name if one was given. For example,
                                // terminal "2", id "15" and name "Joe" give "# 215 - Joe".
                                name = "# " + terminal.getNumberString() + nextId + (newOrder.getName() == null ? "" : " - " + newOrder.getName());
                                found = false;
                                Enumeration e = Manager.getOrderManager().getOrders();
                                while (e.hasMoreElements()) {
                                    CustomerOrder order = (CustomerOrder) e.nextElement();
                                    if (!order.isClosed() && order.getName().equals(name)) {
                                        nextId = CustomerOrder.incrementQuickSaleId(store);
                                        // Each clash with an open order advances the store's
                                        // quick-sale counter. The loop stops once the counter
                                        // comes back to the id it started from, so it cannot spin
                                        // forever, but the last name tried may still match an open
                                        // order.
                                        if (!nextId.equals(id)) {
                                            found = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            o.setName(name);
                        } else if (newOrder.getName() != null) {
                            o.setName(newOrder.getName());
                        }
                        if (newOrder.getSeats() != null) {
                            o.setSeats(newOrder.getSeats());
                        }
                        if (newOrder.getArea() != null) {
                            o.setArea(store.getArea(newOrder.getArea()));
                        }
                        if (newOrder.getAreaLocation() != null) {
                            o.setAreaLocation(store.getAreaLocation(newOrder.getAreaLocation()));
                        }
                        if (newOrder.getFloatingLocationX() != null) {
                            o.setFloatingLocationX(newOrder.getFloatingLocationX());
                        }
                        if (newOrder.getFloatingLocationY() != null) {
                            o.setFloatingLocationY(newOrder.getFloatingLocationY());
                        }
                        // The customer is loaded from the server using basic auth with the store
                        // id and device udid, bounded by the configured connect and read timeouts.
                        if (newOrder.getCustomer() != null) {
                            final int connectTimeout = Configuration.getSocketConnectTimeout();
                            final int readTimeout = Configuration.getSocketReadTimeout();
                            FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + newOrder.getCustomer())
                                    .timeout(connectTimeout)
                                    .readTimeout(readTimeout)
                                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                            if (result.getStatus().isSuccess()) {
                                try {
                                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                                    Map<String,Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                                    Customer customer = factory.create(Customer.class, data);
                                    o.setName("");
                                    o.setName(customer, customer.getName());
                                    o.setCustomer(customer);
                                    o.applyCustomerComp(store, user);
                                } catch (Exception e) {
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                            } else {
                                status = result.getStatus();
                            }
                        }
                        // The new order becomes current only on success. If the customer fetch or
                        // parse failed, the order is dropped and the fetch status is returned.
                        if (status.isSuccess()) {
                            o = Manager.getOrderManager().setOrder(o, false);
                            // A nonzero DELIVERY_CHARGE is added for type -2, and for type -11
                            // unless CATERING_NO_SEARCH_CUSTOMER is set. A non-numeric value
                            // throws, and the outer catch turns that into an error status. The
                            // call is given no order, so it comes after setOrder.
                            if ((o.getType() == CustomerOrder.TYPE_DELIVERY ||
                                    (o.getType() == CustomerOrder.TYPE_CATERING &&
                                    !store.getBooleanParam("CATERING_NO_SEARCH_CUSTOMER"))) &&
                                    store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0) {
                                CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(store.getParam("DELIVERY_CHARGE")));
                            }
                            Manager.getOrderBackupManager().setOrder(o);
                            RuleManager.applyDefaults(store);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, o));
                            Display.displayLineItems(store, terminal, o);
                            Order order = new Order(store, o, Manager.getOrderBackupManager());
                            // The name prompt is shown when QS_PROMPT_NAME applies to a quick sale
                            // or the order has no name. It is never shown on a kiosk.
                            if (((o.isQuickSale() && Configuration.getBooleanParam("QS_PROMPT_NAME")) || o.getName() == null || o.getName().isEmpty()) && !terminal.isKiosk()) {
                                order.setPromptForName(true);
                            }
                            if (!o.isQuickSale() && !terminal.isKiosk() && (
                                    (o.getType() == CustomerOrder.TYPE_TAKE_OUT && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                    (o.getType() == CustomerOrder.TYPE_DELIVERY && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||

                                    (o.getType() == CustomerOrder.TYPE_DINE_IN && (!Configuration.calculateSeats(store) && (!Boolean.parseBoolean(store.getParam("SEAT_VIEW")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))))) {
                                order.setPromptForSeats(true);
                            }
                            if (requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                                // The TreeSet sorts the wait staff and drops duplicates before the
                                // list is offered.
                                order.setPromptForServer(new ArrayList<>(new TreeSet(store.getWaitStaff())));
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, order);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin to check in current order before checking out the next order."));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * The public entry point skips the canHandleOrder check. The barcode and next-quick-sale paths
     * go through the overload that enforces it.
     */
    protected static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        return checkOut(requestEventMessage, store, terminal, remoteId, false, false);
    }

    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean noReOpen) {
        return checkOut(requestEventMessage, store, terminal, remoteId, noReOpen, true);
    }

    /**
     * Lock order is the order lock first, then this remoteId's write lock. Both are released in
     * finally blocks. Asking again for the order that is already checked out returns it unchanged,
     * while asking for any other order is refused until a check-in.
     */
    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean noReOpen, boolean checkCanHandleOrder) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Status status = new Status();
                boolean process = true;
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        if (checkCanHandleOrder && !Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        } else {
                            // With noReOpen false, a closed order is reopened. An activity log
                            // with code 7 is recorded with the current total as both amounts, the
                            // order is written back, and activity 48 fires. An open order fires
                            // activity 5 instead.
                            if (order.isClosed() && !noReOpen) {
                                User user = Manager.getUser();
                                // The order is made current and backed up before reOpen, so the
                                // reopen and its log entry apply to the tracked instance. The
                                // instance returned by writeOrder then replaces it.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                order.reOpen();
                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), -1L, OrderActivityLog.RE_OPEN_ORDER, 0, 0, order.getTotal(), order.getTotal(), "", ""));
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.RE_OPEN_ORDER, order));
                            } else {
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.ACCESS_ORDER, order));
                            }
                            // The backup is set again because setOrder and writeOrder may hand
                            // back a different instance than the one backed up earlier.
                            Manager.getOrderBackupManager().setOrder(order);
                            Display.displayLineItems(store, terminal, order);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } else {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
                }
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * A barcode is accepted only when nothing is checked out, a user is set and the code is longer
     * than 5 characters. Its batch must match the store's current batch, unless the batch is -1
     * and the remoteId starts with "F".
     */
    private static UIResponseEventMessage checkOutByBarCode(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String barCode) {
        UIResponseEventMessage responseEventMessage = null;
        if (Manager.getOrderManager().getOrder() == null && Manager.getUser() != null && barCode.length() > 5) {
            long batchId = CustomerOrder.getBatchIdFromBarCode(barCode);
            String remoteId = CustomerOrder.getRemoteIdFromBarCode(barCode);
            if (batchId != store.getBatchId() && !(batchId == -1 && remoteId.startsWith("F"))) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
            } else {
                responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, false);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
        }
        return responseEventMessage;

    }

    private static UIResponseEventMessage checkOutNextQS(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String type) {
        UIResponseEventMessage responseEventMessage = null;
        // The type must be an integer string. Otherwise parseInt throws out of this method.
        String remoteId = Manager.getOrderManager().getOldestOpenOrderRemoteId(Manager.getUser(), (Area) terminal.getArea(), Integer.parseInt(type));
        if (remoteId == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("NO_MORE_ORDER_AVAILABLE")));
        } else {
            responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, false);
        }
        return responseEventMessage;
    }

    /**
     * Checks the order out, stamps the cleared date, writes it, then releases it as current. All
     * of this happens under the order lock, so no other checkout sees the order in between. The
     * response is the area layout order list.
     */
    private static UIResponseEventMessage clear(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        order = Manager.getOrderManager().setOrder(order);
                        Manager.getOrderBackupManager().setOrder(order);
                        order.setClearedDate(new Date());
                        CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, false);
                        Manager.getOrderManager().setOrder(null);
                        requestEventMessage.setUrl(requestEventMessage.getUrl() + "areaLayout");
                        responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
                    } else {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
                }
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Answers only for the order that is currently checked out. Any other remoteId, or no
     * checked-out order, returns an error status.
     */
    private static UIResponseEventMessage isSendable(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // The flag is false only for a new, empty quick sale that the order manager
                    // does not hold yet.
                    order.isSendable(store, false, !order.isQuickSale() || !order.isNew() ||  order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before check if the next order is sendable."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage checkIn(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        return checkIn(requestEventMessage, store, terminal, remoteId, false, false);
    }

    protected static UIResponseEventMessage checkIn(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                                    final String remoteId, final boolean kiosk, final boolean withoutSelections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // Released in the finally block, so every exit path unlocks.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    User user = Manager.getUser();

                    Status status = new Status();
                    // Only a clone is written, with its selections released and removed. The
                    // working order stays checked out unchanged.
                    if(kiosk && withoutSelections) {
                        CustomerOrder o = Manager.getOrderManager().cloneOrder(order);
                        for(MainSelection s : o.getSelections()) {
                            s.release();
                        }
                        o.removeAllSelections();
                        CustomerOrder.writeOrder(store, terminal, user, o, Manager.getOrderBackupManager(), false, true, true);
                    } else if(order.isSendable(store, false, (!order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId())), status)) {
                        boolean addedCurrentToOrder = false;

                        // The duplicate-name check applies only to new, non-empty, non-future
                        // orders without payments that the manager does not already hold.
                        if (order.isNew() && order.size() != 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder() && order.getPaymentCount() == 0) {
                            Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                            boolean promptForDuplicate = true;
                            if (!openOrders.isEmpty()) {
                                // A POST carrying CheckInOrder with the duplicate name confirmed
                                // merges this order into the first open order with the same name,
                                // instead of prompting.
                                if(requestEventMessage.isPost() && requestEventMessage.getMappable() instanceof CheckInOrder) {
                                    CheckInOrder checkInOrder = (CheckInOrder)requestEventMessage.getMappable();
                                    if (checkInOrder.isDuplicateOrderNameConfirmed()) {
                                        promptForDuplicate = false;
                                        handleAddCurrentToOrder(store, terminal, user, openOrders.firstElement().getRemoteId());
                                        addedCurrentToOrder = true;
                                    }
                                }

                                if(promptForDuplicate) {
                                    // This replaces the status filled by isSendable, so the
                                    // success check below reads the prompt's status.
                                    status = Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed");
                                    status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                }
                            }
                        }

                        if(status.isSuccess()) {
                            Area area = (Area)order.getArea();

                            // The send path runs when the order was merged into an existing order,
                            // or when it is not an empty new order that is unknown to the manager
                            // and has no payments. Such an empty order is discarded in the else
                            // branch instead of being sent.
                            if (addedCurrentToOrder || !(order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && order.getPaymentCount() == 0)) {
                                if(!addedCurrentToOrder) {
                                    try {
                                        // A failed cart commit is only logged and does not stop
                                        // the send.
                                        SacoaRest.commitCart(store, terminal, order, status);
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                    // From here on, order refers to the sent order, so the quick
                                    // sale and type checks below read its values. When the order
                                    // was merged, the original working order is neither sent nor
                                    // released here.
                                    order = Manager.sendWorkingOrder();
                                    if(order.isQuickSale()) {
                                        CustomerOrder.setQSLastOrderTotal(order.getTotal() + order.getGratuity());
                                    }
                                    order.release();
                                    Manager.getOrderManager().setOrder(null);
                                }

                                // Kiosk check-ins never produce a logout or next-quick-sale
                                // instruction.
                                if (!kiosk) {
                                    if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                        Application.generateLogout(status);
                                    } else if (order.isQuickSale() && !Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                        if (order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                            Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU);
                                        } else {
                                            Application.generateNextQS(status, Configuration.getQSOrderType());
                                        }
                                    }
                                }
                            } else {
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                                if (order.isQuickSale()) {
                                    // The discarded quick sale gives back its id.
                                    CustomerOrder.decrementQuickSaleId(store);
                                }
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                }
                            }
                            // Line items are cleared on both the send path and the discard path.
                            Display.removeLineItems(store, terminal);
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Returns the checked-out order, the sent order when processing went ahead, or null when no
     * order is checked out. The caller reads the status to tell these outcomes apart.
     */
    public static CustomerOrder writeOrder(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                           final String remoteId, final Status status) {
        CustomerOrder order = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId) && order.isSendable(store, false, (!order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId())), status)) {
                boolean process = true;
                // Unlike checkIn, this duplicate check does not require a non-empty order or zero
                // payments. After a confirmed merge, the working order is still sent.
                if (order.isNew() && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder()) {
                    Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                    if (!openOrders.isEmpty()) {
                        boolean promptForDuplicate = true;
                        if(requestEventMessage.isPost() && requestEventMessage.getMappable() instanceof CheckInOrder) {
                            CheckInOrder checkInOrder = (CheckInOrder)requestEventMessage.getMappable();
                            if (checkInOrder.isDuplicateOrderNameConfirmed()) {
                                handleAddCurrentToOrder(store, terminal, Manager.getUser(), openOrders.firstElement().getRemoteId());
                                promptForDuplicate = false;
                            }
                        }

                        if(promptForDuplicate) {
                            // Here the prompt is written into the caller's status, and process is
                            // cleared so nothing is sent.
                            Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed", status);
                            status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                            process = false;
                        }
                    }
                }

                if(process) {
                    order = Manager.sendWorkingOrder();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    private static CustomerOrder writeOrderToServer(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                                    final String remoteId, final Status status) {
        CustomerOrder order = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId)) {
                // writeOrder takes the same order lock again while it is held here.
                order = OrderRest.writeOrder(requestEventMessage, store, terminal, remoteId, status);
                if(status.isSuccess()) {
                    try {
                        // Server processing runs only after a successful write. A failure turns
                        // the status into an error, but the written order is still returned.
                        Manager.getOrderManager().process(true);
                    } catch(Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    private static UIResponseEventMessage isUpdated(final UIRequestEventMessage requestEventMessage, final String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Map map = new HashMap();
                    // The order counts as updated if any field differs from the backup, or if
                    // selections or discounts were deleted, or if payments changed.
                    map.put("isUpdated", Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true) ||
                            Manager.getOrderBackupManager().getDeletedMainSelections(order).hasMoreElements() ||
                            Manager.getOrderBackupManager().getDeletedDiscounts(order).hasMoreElements() ||
                            Manager.getOrderBackupManager().hasUpdatedPayments(order));
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage increasePrice(final UIRequestEventMessage requestEventMessage, final Store store, final String remoteId, final String percentage) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    for(MainSelection sel : order.getActiveSelections()) {
                        // The percentage is parsed as a whole number and applied with rounding to
                        // the nearest unit. For example, price 1000 at 15 gives 1150, and -20
                        // gives 80% of the price. A non-numeric percentage throws out of this
                        // method after the lock is released.
                        sel.setPrice(Math.round(sel.getPrice()*(Long.parseLong(percentage)+100)/100.0));
                        sel.setPriceCash(Math.round(sel.getPriceCash()*(Long.parseLong(percentage)+100)/100.0));
                        // Credit price is scaled only when one is set.
                        if(sel.getPriceCredit() != null) {
                            sel.setPriceCredit(Math.round(sel.getPriceCredit()*(Long.parseLong(percentage)+100)/100.0));
                        }
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, sel, Manager.getUser()));
                    }
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage cancel(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal) {
        return cancel(requestEventMessage, store, terminal, null);
    }

    private static UIResponseEventMessage cancel(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                         final String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // A null remoteId cancels whichever order is checked out.
                if (remoteId == null || remoteId.equals(order.getRemoteId())) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                    // Changes to selections are undone before the kiosk path empties the order.
                    undoOrderedSelections(order);
                    if(terminal.isKiosk() && order.size() != 0) {
                        try {
                            // The payment info is built before the order is emptied and rewritten.
                            // Matching below is by payment remote id.
                            OrderPaymentInfo orderPaymentInfo = order.getPaymentCount() == 0 ? null : new OrderPaymentInfo(store, order);
                            for (MainSelection main : order.getActiveSelections()) {
                                // Quantities are passed in hundredths, with the sign giving the
                                // direction. For example, quantity 1.5 with multiplier 1 gives
                                // -150 here. Each active selection is reversed and released before
                                // the selections are removed from the order.
                                order((Selection)main, -((int) Math.round(100 * main.getAbsoluteQuantity() * main.getMultiplierForCalculation())));
                                main.release();
                            }
                            order.removeAllSelections();

                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order,
                                                                                                Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);


                            if(orderPaymentInfo != null) {
                                // The payments are copied into a separate list first, because
                                // PaymentRest.cancel can change the order's payments while this
                                // loop runs.
                                ArrayList<com.selnoto.Payment> payments = new ArrayList<com.selnoto.Payment>();
                                for(com.selnoto.Payment p : order.getPayments()) {
                                    payments.add(p);
                                }
                                for(com.selnoto.Payment p : payments) {
                                    PaymentInfo paymentInfo = null;
                                    for(PaymentInfo pi : orderPaymentInfo.getPayments()) {
                                        if(pi.getRemoteId().equals(p.getRemoteId())) {
                                            paymentInfo = pi;
                                            break;
                                        }
                                    }
                                    if(paymentInfo != null) {
                                        UIRequestEventMessage request = new UIRequestEventMessage();
                                        request.setMappable(paymentInfo);
                                        PaymentRest.cancel(request, store, terminal, false);
                                        // PaymentRest.cancel may replace the checked-out order, so
                                        // it is fetched again after every cancelled payment.
                                        order = Manager.getOrderManager().getOrder();
                                    }
                                }
                            }

                            // A non-future order left with nothing due is closed and written
                            // again.
                            if(! order.isFutureOrder() && order.getBalanceDue() == 0) {
                                order.close();
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order,
                                                                                     Manager.getOrderBackupManager(), false, true, true));
                            }
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                    order.release();
                    Manager.getOrderManager().setOrder(null);
                    Manager.resetDoNoSendOnPay();

                    // The local reference still holds the cancelled order after the manager is
                    // cleared. A quick sale id is given back only if the manager never held this
                    // order.
                    if (! Manager.getOrderManager().contains(order.getRemoteId()) && order.isQuickSale()) {
                        CustomerOrder.decrementQuickSaleId(Manager.getStore());
                    }
                    Display.removeLineItems(store, terminal);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(false));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static void undoOrderedSelections(final CustomerOrder order) {
        for(MainSelection sel : order.getSelections()) {
            if(Manager.getOrderBackupManager().isUpdated(sel, false, false, false, true, false, false, true, true, true)) {
                MainSelection origMainSel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                // For each changed selection, the current quantity is reversed and the backed-up
                // quantity is ordered again, so the net change is original minus current. For
                // example, current 3 and original 2 gives -300 then +200.
                OrderRest.order((Selection)sel, -(int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                if(origMainSel != null) {
                    OrderRest.order((Selection)origMainSel, (int)Math.round(100 * origMainSel.getQuantity() * origMainSel.getMultiplierForCalculation()));
                }
                if(sel instanceof SacoaSelection) {
                    ((SacoaSelection)sel).cancel(Manager.getStore(), Manager.getUser());
                }
            }
        }
        // Selections deleted since the backup are ordered again from their backed-up copy. Those
        // without a backup are skipped.
        Enumeration s = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        while(s.hasMoreElements()) {
            Selection sel = (Selection)s.nextElement();
            sel = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            if(sel != null) {
                OrderRest.order(sel, (int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
            }
            if(sel instanceof SacoaSelection) {}
        }
    }

    private static UIResponseEventMessage switchPricing(final UIRequestEventMessage requestEventMessage, final Store store, final String remoteId,
                                                        final String creditStr) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    // Any value other than "true", ignoring case, means cash pricing.
                    boolean credit = Boolean.parseBoolean(creditStr);
                    // Cash pricing applies only to cash-only orders. Otherwise no response is
                    // built and null is returned.
                    if(credit || order.isCashOnly()) {
                        order.switchPricing(store, credit);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling switchPricing."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Builds the tools menu and the order type labels for the current order. The order lock is
     * held for the whole build, including the response, so the order cannot change between checks.
     */
    private static UIResponseEventMessage getToolsMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            Map map = new HashMap();

            // With no current order, or an order of type -9, the response is an empty map with
            // neither "orderTypes" nor "menu" keys.
            if(order != null && order.getType() != CustomerOrder.TYPE_REFUND) {

                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

                boolean isFutureOrder = order.isFutureOrder();

                String locale = Manager.getUser().getLocale();
                ResourceBundle resource = ResourceBundle.getInstance(locale);
                Map<String, String> orderTypes = new HashMap<String, String>();
                ArrayList<Map> toolsMenu = new ArrayList<Map>();
                map.put("orderTypes", orderTypes);
                map.put("menu", toolsMenu);
                Enumeration orderTypesEnum = store.getOrderTypes();
                while (orderTypesEnum.hasMoreElements()) {
                    Integer type = (Integer) orderTypesEnum.nextElement();
                    // Types at or below -100, and type -9, are left out. Keys are the type as a
                    // string, for example "3", and values are upper-cased labels.
                    if (type > -100 && type != CustomerOrder.TYPE_REFUND) {
                        orderTypes.put(type.toString(), CustomerOrder.getLabel(type, Manager.getUser().getLocale()).toUpperCase());
                    }
                }
                if(Configuration.getBooleanParam("MODULE_CUSTOMER_PAYMENT") && Manager.getTerminal().getPaymentTerminal() != null) {
                    TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                    // customer payment is offered only for a payment terminal on the local host
                    if(terminalClient.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                        toolsMenu.add(new Button("CUSTOMER_PAYMENT", resource.getString("CUSTOMER_PAYMENT").toUpperCase(), "pay", (UIRequestEventMessage)null).write(factory, false));
                    }
                }

                // Future orders get no split or merge, transfer, new order, driver, gift, deposit
                // or kitchen instruction buttons.
                if (!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_SPLIT", resource.getString("ORDER_MENU_SPLIT").toUpperCase(), "split", (UIRequestEventMessage)null);
                    // Split is disabled as soon as the order carries any discount.
                    button.setDisabled(order.getDiscountCount() != 0);
                    toolsMenu.add(button.write(factory, false));
                    toolsMenu.add(new Button("ORDER_MENU_MERGE", resource.getString("ORDER_MENU_MERGE").toUpperCase(), "merge", (UIRequestEventMessage)null).write(factory, false));
                }

                if(Boolean.parseBoolean(store.getParam("SEAT_VIEW"))) {

                    // The scan stops at the first XForY rule that is applied to any active
                    // selection.
                    boolean isXForYApplied = false;
                    for(Rule r : order.getRules(XForY.class.getName())) {
                        XForY rule = (XForY)r;
                        for(MainSelection sel : order.getActiveSelections()) {
                            if(rule.isApplied(sel)) {
                                isXForYApplied = true;
                                break;
                            }
                        }
                        if(isXForYApplied) {
                            break;
                        }
                    }
                    Button button = new Button("ORDER_MENU_PRINT_BY_SEATS", resource.getString("ORDER_MENU_PRINT_BY_SEATS").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/"+remoteId+"/printBySeat");
                    // Printing by seat is disabled while discounts exist or an XForY rule is
                    // applied.
                    button.setDisabled(order.getDiscountCount() != 0 || isXForYApplied);
                    toolsMenu.add(button.write(factory, false));
                }
                if(order.isQuickSale()) {
                    Button button = new Button("ORDER_MENU_RE_PRINT_LAST", resource.getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/reprintLast");
                    // Stays disabled until the order manager has recorded a last order remote id.
                    button.setDisabled(Manager.getOrderManager().getLastOrderRemoteId() == null);
                    toolsMenu.add(button.write(factory, false));
                }
                if (!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_TRANSFER", resource.getString("ORDER_MENU_TRANSFER").toUpperCase(), "transfer", (UIRequestEventMessage)null);
                    button.setDisabled(!allowTransfer(order));
                    toolsMenu.add(button.write(factory, false));

                    // A new order is offered only when both area and location are set.
                    if(order.getArea() != null && order.getAreaLocation() != null) {
                        toolsMenu.add(new Button("ORDER_MENU_NEW_ORDER", resource.getString("ORDER_MENU_NEW_ORDER").toUpperCase(), "new-order", (UIRequestEventMessage)null).write(factory, false));
                    }
                    if (store.hasDeliveryDrivers()) {
                        toolsMenu.add(new Button("ASSIGN_DRIVER", resource.getString("ASSIGN_DRIVER").toUpperCase(), "driver", (UIRequestEventMessage)null).write(factory, false));
                    }
                }
                if(Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                    toolsMenu.add(new Button("SEARCH_ITEM_BAR_CODE", resource.getString("SEARCH_ITEM_BAR_CODE").toUpperCase(), "search", (UIRequestEventMessage)null).write(factory, false));
                }
                toolsMenu.add(new Button("SEARCH_ITEM_NAME", resource.getString("SEARCH_ITEM_NAME").toUpperCase(), "search", (UIRequestEventMessage)null).write(factory, false));
                if (!isFutureOrder) {

                    // Gift is offered when the store has a non-empty gift terminal id, or when
                    // this terminal's payment terminal supports type 4.
                    if((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) ||
                            (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supports(Payment.PAYMENT_GIFT))) {
                        toolsMenu.add(new Button("MAIN_MENU_GIFT", resource.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", (UIRequestEventMessage)null).write(factory, false));
                    }
                    // Deposits need the customer accounts module and a non-empty bill URL.
                    if (Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) &&
                            store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0) {
                        toolsMenu.add(new Button("MAIN_MENU_DEPOSITS", resource.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", (UIRequestEventMessage)null).write(factory, false));
                    }
                    toolsMenu.add(new Button("KITCHEN_INSTRUCTIONS", resource.getString("KITCHEN_INSTRUCTIONS").toUpperCase(), "kitchen-instructions", (UIRequestEventMessage)null).write(factory, false));
                }
                if (store.getCharityCount(true) > 0) {
                    toolsMenu.add(new Button("DONATION", resource.getString("DONATION").toUpperCase(), "donation", (UIRequestEventMessage)null).write(factory, false));
                }
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

	/**
	 * Lists payment type buttons in the sequence of the checks below, not in numeric type order.
	 * With no current order, the list is empty.
	 */
	private static UIResponseEventMessage getPaymentTypes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
		ArrayList<Mappable> paymentTypes = new ArrayList<Mappable>();
		Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
            	// A null value counts as not demo mode. In demo mode only type 1 buttons,
            	// including foreign currency variants, are listed, and custom types are skipped
            	// too.
            	Boolean demoMode = Configuration.getBooleanParam("DEMO_MODE");
                if (store.isPaymentTypeSupported(Payment.PAYMENT_CASH)) {
                    Button b = getPaymentTypeButton(store, order, Payment.PAYMENT_CASH);
                    paymentTypes.add(b);
                    // Each foreign currency code adds one more type 1 button after the plain one.
                    if (store.getStoreHistoryForeignCurrencyCodeCount() > 0) {
                        for (String code : store.getStoreHistoryForeignCurrencyCodes()) {
                            paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_CASH, code));
                        }
                    }
                }
                if (demoMode == null || !demoMode.booleanValue()) {
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT)) {
                        Button credit = getPaymentTypeButton(store, order, Payment.PAYMENT_CREDIT);
                        // Credit is still listed when credit handling is off, but it is shown
                        // disabled.
                        credit.setDisabled(!Configuration.handleCredit());
                        paymentTypes.add(credit);
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_CREDIT));
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT_AUTH_ONLY) &&
                            order.getType() != CustomerOrder.TYPE_REFUND &&
                            ((terminal.getPaymentTerminal() != null && terminal.getPaymentTerminal().supports(Payment.PAYMENT_CREDIT_AUTH_ONLY)) ||
                                    (terminal.getPaymentTerminal() == null && Configuration.supportsAuthorize(store, terminal)) || !store.getPaymentTerminals(true, true).iterator().hasNext())) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_CREDIT_AUTH_ONLY));
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_DEBIT)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_DEBIT));
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_DEBIT)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_DEBIT));
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_GIFT)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_GIFT));
                    }
                    if(store.isPaymentTypeSupported(Payment.PAYMENT_EXT_GIFT)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_EXT_GIFT));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_COUPON)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_COUPON));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_CHECK)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_CHECK));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_BILL)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_BILL));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_ROOM_CHARGE)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_ROOM_CHARGE));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_PLAY_CARD)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_PLAY_CARD));
                    }
                    if (store.isPaymentTypeSupported(Payment.PAYMENT_OTHER)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, Payment.PAYMENT_OTHER));
                    }

                    // Disabled custom types are omitted.
                    for (CustomPaymentType type : store.getCustomPaymentTypes()) {
                        if(!type.isDisabled()) {
                            // Custom types are passed as the negated id, so id 7 becomes -7 and
                            // cannot collide with the positive built-in types. The negative value
                            // matches no switch case, so it gets no icon.
                            paymentTypes.add(getPaymentTypeButton(store, order, -(int)type.getId()));
                        }
                    }
                }
            }
        } finally {
            // The response is built after unlocking, from the list that was already collected.
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(requestEventMessage, paymentTypes);
    }

    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type) {
        return getPaymentTypeButton(store, order, type, null);
    }

    /**
     * The label locale comes from Selnoto.getResourceBundleLocale, not from the user locale used by
     * the tools menu.
     */
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type, String currencyCode) {
        String locale = Selnoto.getResourceBundleLocale();
        // A type 1 button with a currency code uses the code itself as its action, for example
        // "EUR" instead of "1". Its label gets " (EUR)" appended.
        String action = type == Payment.PAYMENT_CASH && currencyCode != null ? currencyCode : Integer.valueOf(type).toString(); 
        String label = Payment.getLabel(store, type, locale) + (currencyCode == null ? "" : " (" + currencyCode + ")");
        Button button = new Button(action, label);
        // Types without a case here, such as 13 and the negative custom types, keep no icon.
        switch(type) {
            case Payment.PAYMENT_CASH:
                button.setIconUrl("cash");
                break;
            case Payment.PAYMENT_CREDIT:
                button.setIconUrl("credit");
                break;
            case Payment.PAYMENT_DEBIT:
                button.setIconUrl("debit");
                break;
            case Payment.PAYMENT_GIFT:
                button.setIconUrl("gift");
                break;
            case Payment.PAYMENT_COUPON:
                button.setIconUrl("coupon");
                break;
            case Payment.PAYMENT_CHECK:
                button.setIconUrl("check");
                break;
            case Payment.PAYMENT_BILL:
                button.setIconUrl("bill");
                break;
            case Payment.PAYMENT_EXT_CREDIT:
                button.setIconUrl("credit");
                break;
            case Payment.PAYMENT_EXT_DEBIT:
                button.setIconUrl("debit");
                break;
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                button.setIconUrl("credit");
                // Disabled for orders of type -9.
                button.setDisabled(order.getType() == CustomerOrder.TYPE_REFUND);
                break;
            case Payment.PAYMENT_EXT_GIFT:
                button.setIconUrl("gift");
                break;
            case Payment.PAYMENT_ROOM_CHARGE:
                button.setIconUrl("room-charge");
                // With ROOM_CHARGE_SEND_GROUPS set to true, room charge is disabled once the order
                // has any payment.
                button.setDisabled(Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")) && order.getPaymentCount() != 0);
                break;
            case Payment.PAYMENT_PLAY_CARD:
                button.setIconUrl("sacoa");
                break;
        }
        return button;
    }
    /**
     * Fills in the NewPaymentInfo taken from the request for a new payment on the working order:
     * which fields are disabled, plus subtotal, gratuity, tip, surcharge and tendered. The same
     * object is returned, and it is returned unchanged when there is no working order.
     */
    private static UIResponseEventMessage selectPaymentType(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {		
		NewPaymentInfo newPaymentInfo = (NewPaymentInfo) requestEventMessage.getMappable();
				
	    // Every read and write of the working order happens under this lock. The finally block
	    // releases it even when repricing, writing or parsing throws.
	    Manager.getOrderManager().getOrderLock().lock(); 
		try {	
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				// A true result means the repricing changed the order, so it must be written
				// before any amounts are read from it.
				boolean writeOrder = order.switchPricingNewPayment(store, newPaymentInfo.getType() == Payment.PAYMENT_CASH);
				// These first values only feed the rounding call below. After that they are
				// recomputed from the written order, or replaced by the per-seat figures.
				long originalAmount = newPaymentInfo.getOriginalAmount(order);
				long originalAmountBeforeTax = newPaymentInfo.getOriginalAmountBeforeTax(order);
				long originalGratuity = newPaymentInfo.getOriginalGratuity(order);
				
				boolean allowCashTip = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
				boolean isSupportedByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType());
				boolean enableManualEntryCheckBox = isSupportedByPaymentTerminal && (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_DEBIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY);

				boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
				
				newPaymentInfo.setForceDisabled(!(newPaymentInfo.getType() == Payment.PAYMENT_BILL || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT));
				newPaymentInfo.setSplitBySeatsDisabled(!seatView);
				newPaymentInfo.setNumberDisabled(isSupportedByPaymentTerminal || newPaymentInfo.getType() == Payment.PAYMENT_CASH || 
						((newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && Configuration.handleCreditThroughExternalTerminal()));
				newPaymentInfo.setNameDisabled(!(newPaymentInfo.getType() == Payment.PAYMENT_BILL || (newPaymentInfo.getType() == Payment.PAYMENT_ROOM_CHARGE && Boolean.parseBoolean(store.getParam("ROOM_NUMBER_ALPHA_NUMERIC")))));
				newPaymentInfo.setExpDateDisabled(isSupportedByPaymentTerminal || ((newPaymentInfo.getType() != Payment.PAYMENT_CREDIT && newPaymentInfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY || Configuration.handleCreditThroughExternalTerminal()) && newPaymentInfo.getType() != Payment.PAYMENT_COUPON && newPaymentInfo.getType() != Payment.PAYMENT_DEBIT && newPaymentInfo.getType() != Payment.PAYMENT_GIFT));
				newPaymentInfo.setManualEntryDisabled(!enableManualEntryCheckBox);
				newPaymentInfo.setTenderedDisabled(order.getType() == CustomerOrder.TYPE_REFUND || (newPaymentInfo.getType() != Payment.PAYMENT_CASH && !store.allowCashBack(newPaymentInfo.getType()) && !store.allowTendered(newPaymentInfo.getType())));
				newPaymentInfo.setSubTotalDisabled(false);
				newPaymentInfo.setCashBack(Payment.showCashBack(store, newPaymentInfo.getType()));
				newPaymentInfo.setGratuityDisabled(newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY);
				newPaymentInfo.setTipDisabled(isSupportedByPaymentTerminal || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || (newPaymentInfo.getType() == Payment.PAYMENT_CASH && !allowCashTip));
				newPaymentInfo.setSecurityCodeDisabled(isSupportedByPaymentTerminal || !((newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && !Configuration.handleCreditThroughExternalTerminal()));
				newPaymentInfo.setInfoDisabled(newPaymentInfo.getForeignCurrencyCode() != null);
				newPaymentInfo.setCashButtonsDisabled(order.getType() == CustomerOrder.TYPE_REFUND || (newPaymentInfo.getType() != Payment.PAYMENT_CASH && !store.allowCashBack(newPaymentInfo.getType())));
				newPaymentInfo.setSplitDisabled((newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit() != 1) || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY);
				newPaymentInfo.setQrCode(order.getNosherPayUrl(Manager.getTerminal().isKiosk(), false));
				
				if (newPaymentInfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && isCreditOrDebit(newPaymentInfo.getType()) && !isCreditOrDebit(newPaymentInfo.getType())) {
				}

				newPaymentInfo.setPaymentCardData(null);
				newPaymentInfo.setName(null);
				newPaymentInfo.setNumber(null);
				newPaymentInfo.setManualEntry(true);
				
				if (Configuration.getBooleanParam("TS_ROUND_ON_CASH")) {
					if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && newPaymentInfo.getForeignCurrencyCode() == null) {
						// Rounding is based on the amount plus gratuity, unless this type has no
						// gratuity by default. For example, an amount of 1000 with gratuity 150
						// rounds on 1150, or on 1000 when gratuity is off by default.
						CustomerOrder.addRounding(store, Manager.getUser(), originalAmount + (store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : originalGratuity));
					} else {
						CustomerOrder.removeRounding();
					}	
					// Adding or removing rounding changes the order, so whenever this parameter is
					// set the order is always written.
					writeOrder = true;
				}
				
				if (writeOrder) {
					// Later reads use the order returned here, so totals include the repricing and
					// rounding.
					order = writeOrder(requestEventMessage, store, terminal, order.getRemoteId(), new Status());
					newPaymentInfo.setOrder(new Order(store, order, Manager.getOrderBackupManager()));
				}
				
				
				if (newPaymentInfo.getSeat() != null) {
					Log.p("********** splitOrderBySeats (selectPaymentType) **********");
					long orderGratuitySuggested = order.getGratuitySuggested();
					long orderGratuity = order.getGratuity();
					
					// Each seat copy is released inside the loop, including seats that were not
					// selected.
					TreeMap<Integer, CustomerOrder> orders = Manager.getOrderManager().splitOrderBySeats(order);
					Set<Integer> keys = orders.keySet();
					for (Integer seat : keys) {
						CustomerOrder o = orders.get(seat);
						if (newPaymentInfo.getSeat() == seat) {
							// The seat's remaining gratuity is what its copy suggests minus what
							// that seat has already paid.
							long gratuitySuggested = o.getGratuitySuggested() - order.getGratuityBySeat(seat);
							long total = Math.abs(o.getTotal()) - order.getAmountPaidBySeat(seat);
							// The seat's gratuity is capped by what remains unpaid for the whole
							// order. For example, with 300 suggested and 200 paid, 100 remains. A
							// seat suggesting 150 gets 100, and a seat suggesting 80 gets 80.
							if (orderGratuitySuggested - orderGratuity > 0) {
								if (orderGratuitySuggested - orderGratuity >= gratuitySuggested) {
									originalGratuity = gratuitySuggested;
									newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : gratuitySuggested);
								} else {
									originalGratuity = orderGratuitySuggested - orderGratuity;
									newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : orderGratuitySuggested - orderGratuity);
								}
							} else {
								originalGratuity = 0;
								newPaymentInfo.setGratuity(0);
							}
							
							
							originalAmount = total;
							originalAmountBeforeTax = total - o.getTax();
							// This is clamped at zero when the seat's tax exceeds what remains: a
							// total of 50 with tax 80 would otherwise give -30.
							if (originalAmountBeforeTax < 0) {
								originalAmountBeforeTax = 0l;
							}							
							
							if (store.beforeTaxOnly(newPaymentInfo.getType())) {
								newPaymentInfo.setSubTotal(originalAmountBeforeTax);
							} else {
								newPaymentInfo.setSubTotal(originalAmount);
							}
						}
						o.release();
					}
				} else { 
					// These are recomputed because the order may have been rewritten above.
					originalAmount = newPaymentInfo.getOriginalAmount(order);
					originalAmountBeforeTax = newPaymentInfo.getOriginalAmountBeforeTax(order);
					originalGratuity = newPaymentInfo.getOriginalGratuity(order);
					
					if (store.beforeTaxOnly(newPaymentInfo.getType())) {
						newPaymentInfo.setSubTotal(originalAmountBeforeTax);
					} else {
						newPaymentInfo.setSubTotal(originalAmount);
					}
					newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0 : originalGratuity);
					
					if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
						// Type 10 uses a fixed amount from a store parameter. When the parameter
						// is absent the amount is 0, and the subtotal then stays editable. A
						// non-numeric value throws here; the lock is still released.
						long creditAuthOnlyAmount = store.getParam("CREDIT_AUTH_ONLY_AMOUNT") == null ? 0 : Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
						long surcharge = Payment.calculateSurcharge(store, creditAuthOnlyAmount);
						
						newPaymentInfo.setSurcharge(surcharge);
						newPaymentInfo.setSubTotal(creditAuthOnlyAmount);
						newPaymentInfo.setTip(0l);
						newPaymentInfo.setGratuity(0l);
						newPaymentInfo.setTenderedDisabled(true);
						newPaymentInfo.setSubTotalDisabled(creditAuthOnlyAmount != 0);
						newPaymentInfo.setTipDisabled(true);
						newPaymentInfo.setGratuityDisabled(true);						
					}					
				}
				
				// This runs after both branches, so the type 1 tip is cleared even in the seat
				// case.
				if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
					newPaymentInfo.setTip(0l);
				}
				
				// The surcharge must follow the final subtotal, so this runs after the seat and
				// non-seat logic. For type 10 it replaces the surcharge set above.
				if (newPaymentInfo.getType() == Payment.PAYMENT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_EXT_CREDIT || newPaymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) { 
					newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, newPaymentInfo.getSubTotal()));
				} else {
					newPaymentInfo.setSurcharge(0l);
				}
				
				if (Payment.showCashBack(store, newPaymentInfo.getType())) {
					newPaymentInfo.setTendered(0l);					
				} else {
					// Tendered is prefilled with the full amount due. For example, subtotal 1000 +
					// surcharge 30 + gratuity 100 + tip 0 = 1130.
					newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
				}
				
				// A disabled tendered field overrides the prefill above.
				if (newPaymentInfo.isTenderedDisabled()) {
					newPaymentInfo.setTendered(0l);
				}
				
				// Subtotal, gratuity and tip are converted separately and then summed, and the
				// surcharge is dropped. Because this runs last, it sets tendered even when the
				// tendered field is disabled.
				if (newPaymentInfo.getType() == Payment.PAYMENT_CASH && newPaymentInfo.getForeignCurrencyCode() != null) {
					Long exchangeRate = store.getExchangeRate(newPaymentInfo.getForeignCurrencyCode());
					
					long a = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getSubTotal());
					long g = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getGratuity());
					long t = Payment.exchangeToForeignCurrency(exchangeRate, newPaymentInfo.getTip());
					
					newPaymentInfo.setTendered(a + g + t);
					newPaymentInfo.setSubTotal(a);
					newPaymentInfo.setGratuity(g);
					newPaymentInfo.setTip(t);
					newPaymentInfo.setSurcharge(0);
					
				}
				
				newPaymentInfo.setOrderTotal(order.getTotal());
				newPaymentInfo.setOrderTaxTotal(order.getTax());
				newPaymentInfo.setOrderCompTotal(order.getCompTotal());
				newPaymentInfo.setOrderDiscountTotal(order.getDiscountTotal());
				newPaymentInfo.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
				newPaymentInfo.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
			}
			
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return Application.generateResponseMessage(requestEventMessage, newPaymentInfo);		
	}

    private static UIResponseEventMessage getSeatInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
    	ArrayList<Mappable> seatInfo = new ArrayList<Mappable>();
    	
	    Manager.getOrderManager().getOrderLock().lock(); 
		try {	
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				TreeMap<Integer, CustomerOrder> orders = Manager.getOrderManager().splitOrderBySeats(order);
				Set<Integer> keys = orders.keySet();
				for (Integer seat : keys) {
					CustomerOrder o = orders.get(seat);
					// A seat is flagged when its remaining amount, the absolute seat total minus
					// what that seat has paid, is exactly zero.
					seatInfo.add(new SeatInfo(seat, Math.abs(o.getTotal()) - order.getAmountPaidBySeat(seat) == 0));
					o.release();
				}				
			}
			
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return Application.generateResponseMessage(requestEventMessage, seatInfo);				
	}
	
    private static boolean isCreditOrDebit(int paymentType) {
    	return paymentType == Payment.PAYMENT_CREDIT || paymentType == Payment.PAYMENT_EXT_CREDIT || paymentType == Payment.PAYMENT_CREDIT_AUTH_ONLY || paymentType == Payment.PAYMENT_DEBIT || paymentType == Payment.PAYMENT_EXT_DEBIT;
    }

	private static UIResponseEventMessage getOrder(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
		UIResponseEventMessage responseEventMessage = null;
		
		// Reading a specific order takes the per-remoteId read lock of the order safe, not the
		// working-order lock.
		ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
		orderSafe.lockReadLock(remoteId);
		try {
			CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
			if (order != null) { 
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, null));
			} else {
				String locale = Manager.getUser().getLocale();
				ResourceBundle resource = ResourceBundle.getInstance(locale);
				// A missing order is reported as an error status, in the current user's locale.
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
			}
			
		} finally {
			orderSafe.unlockReadLock(remoteId);
		}
		
		return responseEventMessage;
	}    
	
	private static UIResponseEventMessage getWorkingOrder(UIRequestEventMessage requestEventMessage, Store store) {
		
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
			} else {
				// When no order is checked out, a default Status is returned rather than an error.
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status()); 						
			}
		} catch (Exception e) {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}

		return responseEventMessage;
	}	

	/**
	 * Returns null on any failure, with the error recorded in status instead of thrown. The caller
	 * must release a non-null order.
	 */
	private static CustomerOrder getArchivedOrder(Store store, long id, Status status) throws Exception {
		CustomerOrder order = null;
		
		try {
			int connectTimeout = Configuration.getSocketConnectTimeout();
			int readTimeout = Configuration.getSocketReadTimeout(); 
			FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/order/" + id).
						timeout(connectTimeout).
						readTimeout(readTimeout).
						basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
						jsonContent(), connectTimeout, readTimeout, status);

			if (status.isSuccess()) {
				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);				
				Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
				order = factory.create(CustomerOrder.class, data);
			}
		} catch (Exception e) {
			status.setError(true);
			status.setMessage(e.getMessage());
		}
		
		return order;
	}
	
	private static UIResponseEventMessage getArchivedOrder(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
		UIResponseEventMessage responseEventMessage = null;
		
		Status status = new Status();			
		// A non-numeric id throws here, before any request is made.
		CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
		if (order != null) {
			try {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, null));
			} finally {
				// The order is released only after the Order view has been built from it.
				order.release();
			}							
		} else {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
		}
		
		
		
		return responseEventMessage;
	}
	
	private static UIResponseEventMessage incrementSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				// Only the currently checked-out order may be changed, so the requested remoteId
				// must match it.
				if (order.getRemoteId().equals(remoteId)) {
					responseEventMessage = incrementSelections(requestEventMessage, store, terminal, remoteId, getSelections(order, requestEventMessage));
				} else {
					responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")); 
				}
			} else {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections.")); 			
			}
		} catch (Exception e) {
			// Failures become an error status response, so this method does not throw to its
			// caller.
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return responseEventMessage;
		
	}

	private static UIResponseEventMessage incrementRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String recipeGroupName) throws Exception {
		UIResponseEventMessage responseEventMessage = null;

		Manager.getOrderManager().getOrderLock().lock(); 
		try {			
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) { 
				if (order.getRemoteId().equals(remoteId)) {
					// Selections come from the named recipe group instead of from the request,
					// then follow the same increment path.
					responseEventMessage = incrementSelections(requestEventMessage, store, terminal, remoteId, getSelections(store, order, recipeGroupName));
				} else {
					responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")); 
				}
			} else {
				responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementRecipeGroupSelection.")); 			
			}
		} catch (Exception e) {
			responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock(); 
		}
		
		return responseEventMessage;
		
	}
    /**
     * Adds one unit to each given selection, either by raising its quantity in place or by adding
     * a duplicate line, then returns the selections menu.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // The lock covers both the remoteId check and the edits, so the checked-out order cannot
        // change between them. The finally block always releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<String> groupsProcessed = new ArrayList<>();
                    requestEventMessage.getForcedByUser(store);
                    Status status = new Status();
                    for (MainSelection selection : selections) {
                        // A selection is changed only when allowDuplicate returns 1. Messages from
                        // every selection collect in one status and are shown with the menu.
                        if (allowDuplicate(requestEventMessage, store, selection, 1, status) == 1) {
                            boolean process = false;
                            // The quantity grows in place only when there is no selection charge
                            // rule and USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE is off.
                            // Otherwise a separate duplicate line is added.
                            if (!order.hasSelectionChargeRule(selection) && !Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE")) {
                                selection.setQuantity(selection.getQuantity() + 1);
                                // The multiplier is passed in hundredths. For example, 1.5 becomes
                                // 150.
                                order(selection, (int)Math.round(100.0 * selection.getMultiplierForCalculation()));
                                process = true;
                            } else {
                                // grouped selections are duplicated only once per group
                                if (!selection.hasSelectionGroupRemoteId() || !groupsProcessed.contains(selection.getSelectionGroupRemoteId())) {
                                    MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
                                    if (duplicate != null) {
                                        // The duplicate takes the source's group id so it stays in
                                        // the same group.
                                        duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            // A group is recorded only after a duplicate succeeds,
                                            // so if one member fails, a later member of that group
                                            // can still be duplicated.
                                            groupsProcessed.add(selection.getSelectionGroupRemoteId());
                                        }
                                        process = true;
                                    }
                                }
                            }
                            // Display and activity refer to the source selection with a count of
                            // 1, and happen only when something changed.
                            if (process) {
                                Display.displaySelectionLock(selection, false);
                                Manager.fireAddItemActivity(selection, 1, store, terminal, Manager.getUser(), true);
                            }
                        }
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), status.getMessage());
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Adds a side to a main selection count times, where a null count means 1. A count of zero or
     * less adds nothing, but the activity still fires with that count.
     */
    private static UIResponseEventMessage incrementSideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, Integer count) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    for (int i = 0; i < (count == null ? 1 : count); i++) {
                        selection.add(sideSel);
                    }
                    // The side takes the main selection's hold state.
                    sideSel.setHold(selection.getHold());
                    Display.displaySelectionLock(selection, false);
                    Manager.fireAddItemActivity(sideSel, count == null ? 1 : count, store, terminal, Manager.getUser(), false);
                    responseEventMessage = getSideSelectionMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideRemoteId);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "3."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the selections picked from the request. This takes the lock and the nested
     * overload takes it again, so the lock must allow re-entry by the same thread.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = decrementSelections(requestEventMessage, store, remoteId, getSelections(order, requestEventMessage));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the selections of the order that belong to the named recipe group.
     */
    private static UIResponseEventMessage decrementRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = decrementSelections(requestEventMessage, store, remoteId, getSelections(store, order, recipeGroupName));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementRecipeGroupSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Moves a side toward an absolute quantity. For example, at 3, a request for 5 adds 2, a
     * request for 1 removes 2, and a request for 0 voids all 3. When the quantity already matches,
     * the method returns null.
     */
    private static UIResponseEventMessage quantitySideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, String quantity) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    // A non-numeric quantity throws here and becomes an error response below.
                    int q = Integer.parseInt(quantity);
                    if (sideSel.getQuantity() < q) {
                        // The called method takes the order lock again while this thread already
                        // holds it.
                        responseEventMessage = incrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, (q - sideSel.getQuantity()));
                    } else if (sideSel.getQuantity() > q) {
                        responseEventMessage = decrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, q == 0, (sideSel.getQuantity() - q));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySideSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the given selections under the order lock. The menu is returned only when the
     * status reports success; otherwise the status itself is returned.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId, ArrayList<MainSelection> selections) throws Exception{
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    String reason = getReason(requestEventMessage);
                    Status status = new Status();
                    decrementSelections(requestEventMessage, order, selections, false, reason, status);
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Removes count units of a side from a main selection, or all units when isVoid is set.
     * Permission may be needed depending on the backed-up copy.
     */
    private static UIResponseEventMessage decrementSideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, boolean isVoid, Integer count) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    MainSelection.Side side = selection.getSide(sideSel);
                    SideSelection sel = (SideSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sideSel);
                    int prevQuantity = sideSel.getQuantity();
                    // newQuantity is used only for the activity log.
                    int newQuantity = isVoid ? 0:sideSel.getQuantity() - 1;
                    // For example, a void of a side at quantity 3 removes 3, and a null count
                    // removes 1.
                    int removeCount = isVoid ? sideSel.getQuantity():count == null ? 1:count;
                    // removal needs no permission unless it goes below the backed-up quantity
                    boolean allowed = (sel == null || (!isVoid && (sel.getQuantity() <= sideSel.getQuantity() - removeCount)));
                    Status status = new Status();
                    // A void always needs REMOVE_ITEM permission once a backed-up copy of the side
                    // exists.
                    if (allowed || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sideSel), status)) {
                        // A removal is logged only when it needed permission and the side carries
                        // a charge: it has extras, or it has no default count and a nonzero
                        // addition price.
                        if (!allowed && (side.getExtraCount() != 0 || ((side.getDefaultCount() == 0 && sideSel.getAdditionPrice() != 0L)))) {
                            boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            String description = getReason(requestEventMessage);
                            User forcedBy = requestEventMessage.getForcedByUser(store);
                            // When REMOVE_SIDE_SELECTION_COMMENTS is on, a missing reason, or an
                            // empty one while ENFORCE_COMMENTS is on, replaces the status with a
                            // reason prompt. The removal below then runs only if that status is
                            // not an error.
                            if (promptRemoveComments && (description == null || (enforceComment && description.isEmpty()))) {
                                status = Application.generatePromptForReason();
                            } else {
                                // A void charges the whole side charge. Otherwise the charge is
                                // the per-unit share, truncated by integer division. For example,
                                // a charge of 300 at quantity 3 gives 100.
                                long charge = isVoid ? side.getCharge():(side.getCharge() / sideSel.getQuantity());
                                long oldPrice = selection.getAbsoluteQuantity() * side.getCharge();
                                // For example, with a main quantity of 2, a side charge of 300,
                                // and a side quantity going from 3 to 2, the log records quantity
                                // 6 to 4 and price 600 to 400.
                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), forcedBy == null ? -1L:forcedBy.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION, (selection.getAbsoluteQuantity() * prevQuantity), (selection.getAbsoluteQuantity() * newQuantity), oldPrice, (oldPrice - ((selection.getAbsoluteQuantity() * charge))), sideSel.getNameIncludingMultiplierAndPrefix(), description));
                            }
                        }
                        if (!status.isError()) {
                            // The activity fires before the units are removed.
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_SIDE, sideSel, Integer.valueOf(removeCount)));
                            for (int i = 0; i < removeCount; i++) {
                                selection.remove(sideSel);
                            }
                            // The side is released only once no unit of it is left on the main
                            // selection.
                            if (!selection.contains(sideSel)) {
                                sideSel.release();
                            }
                            Display.displaySelection(order, selection, false);
                        }
                    }
                    // An error from the permission check or the reason prompt is returned in place
                    // of the menu.
                    if (status.isError()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } else {
                        responseEventMessage = getSideSelectionMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideRemoteId);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSideSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Sets a selection's multiplier. When the selection belongs to a group, every member of that
     * group gets the same multiplier.
     */
    private static UIResponseEventMessage multiplySelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String multiplier) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    Vector selections = new Vector();
                    if (selection.hasSelectionGroupRemoteId()) {
                        selections = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                    } else {
                        selections.addElement(selection);
                    }
                    // A non-numeric multiplier throws here and becomes an error response below.
                    Status status = changeMultiplierSelections(requestEventMessage, store, selections, Integer.parseInt(multiplier));
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling multiplySelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * This sets the total quantity of a selection, or of its whole selection group, to the parsed
     * quantity. It may add duplicates, trim group lines, or remove the selection entirely.
     */
    private static UIResponseEventMessage quantitySelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String quantity) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Only the order currently checked out may be changed. Any other remote id gets an
                // error reply and the order is left untouched.
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    // For a grouped selection, the starting quantity is the total across the
                    // group, not this line alone.
                    int prevQuantity = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
                    int newQuantity = Integer.parseInt(quantity);
                    Integer available = selection.getAvailable();
                    // The availability figures are scaled by 100, so needed = 100 * delta. For
                    // example, going from 2 to 5 needs 300, and available = 250 is reported as 2
                    // in the message.
                    int needed = 100 * (newQuantity - prevQuantity);
                    String message = null;
                    Status status = new Status();
                    if (prevQuantity == newQuantity) {
                        // No changes need to be made
                    } else if (available != null && prevQuantity < newQuantity && available < needed) {
                        message = resource.getString("QUANTITY_UNAVAILABLE", new String [] { Integer.toString(available / 100) });
                    } else { 
                        MainSelection sel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                        int backupQuantity = sel == null ? 0 : sel.hasSelectionGroupRemoteId() ? sel.getOrder().getSelectionGroupQuantity(sel.getSelectionGroupRemoteId()) : sel.getQuantity();
                        // A cut needs REMOVE_ITEM only when the backup copy exists, the request is
                        // a decrease, and the new quantity drops below the backup quantity. For
                        // example, backup 3, current 3, requested 1 is not allowed without a
                        // grant, while backup 1, current 3, requested 2 is allowed.
                        boolean allowed = 
                                sel == null ||
                                backupQuantity <= newQuantity ||
                                prevQuantity < newQuantity;
                        String reason = getReason(requestEventMessage);
                        User forcedBy = requestEventMessage.getForcedByUser(store);
                        // If the grant is refused, nothing is changed, and the reply at the end is
                        // built from status.
                        if (allowed || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status)) {
                            if (!allowed) {
                                // This is the per-unit charge used to log and alert the new price.
                                // When the selection is grouped, the group total is split over the
                                // group quantity. For example, a group charge of 1500 over 3 units
                                // gives 500, and a new quantity of 1 logs 500. When the new
                                // quantity is 0 the division is skipped, since newQuantity *
                                // charge is 0 anyway.
                                long charge = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupCharge(selection.getSelectionGroupRemoteId()) : selection.getCharge();
                                long oldPrice = selection.getCharge();
                                if (newQuantity != 0) {
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        charge /= order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                                    } else {
                                        charge /= selection.getQuantity();
                                    }
                                }
                                // The activity log entry and alert are written only for a cut that
                                // needed the REMOVE_ITEM grant. Cuts that stay at or above the
                                // backup quantity leave no log entry here.
                                order.add(new OrderActivityLog(
                                        StoreManager.generateRemoteId(terminal), 
                                        store,
                                        order.getId(), 
                                        terminal.getId(), 
                                        Manager.getUser().getId(), 
                                        forcedBy == null ? -1L : forcedBy.getId(), 
                                        OrderActivityLog.REMOVE_MAIN_SELECTION,
                                        prevQuantity,
                                        newQuantity,
                                        oldPrice,
                                        newQuantity * charge,
                                        selection.getNameIncludingMultiplierAndPrefix(),
                                        reason));
                                AlertManager.sendSelectionRemoved(store, terminal, Manager.getUser(), forcedBy, selection, prevQuantity, newQuantity, oldPrice, newQuantity * charge, reason);
                            } 
                            // A new quantity of 0 is handled by the removal branches below instead
                            // of changing quantities.
                            if (newQuantity != 0) {
                                boolean process = true;
                                int add = newQuantity - prevQuantity;
                                // When a charge rule applies or the duplicate setting is on, an
                                // increase adds one duplicated line per extra unit instead of
                                // raising the line's quantity. Each duplicate joins the original's
                                // selection group.
                                if (newQuantity > prevQuantity && 
                                    (order.hasSelectionChargeRule(selection) ||
                                     Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
                                    // The loop stops at the first failed duplicate, leaving add
                                    // equal to the units not added.
                                    for(; add > 0; add--) {
                                        MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
                                        if (duplicate != null) {
                                            duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        } else {
                                            message = status.getMessage(); 
                                            break;
                                        }
                                    }
                                    // newQuantity - prevQuantity - add is the number actually
                                    // added. For example, going from 1 to 4 with a failure after
                                    // one duplicate leaves add = 2, so 1 is reported as added
                                    // instead of 3.
                                    Manager.fireAddItemActivity(selection, newQuantity - prevQuantity - add, store, terminal, Manager.getUser(), false);
                                    if (add > 0) {
                                        if (newQuantity - prevQuantity - add == 1) {
                                            message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(newQuantity - prevQuantity) });
                                        } else {
                                            message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(newQuantity - prevQuantity - add), Integer.toString(newQuantity - prevQuantity)  });
                                        }
                                    }
                                    // After this, newQuantity is the quantity actually reached,
                                    // not the one requested.
                                    newQuantity -= add;
                                } else if (newQuantity < prevQuantity && selection.hasSelectionGroupRemoteId()) { 
                                    // A grouped decrease trims lines from the end of the group.
                                    // Whole lines are removed until the remainder fits inside the
                                    // last line, which is then reduced. For example, lines of 2
                                    // and 3 reduced by 4 remove the 3-line and leave the first
                                    // line at 1.
                                    Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                    int remove = prevQuantity - newQuantity;
                                    // prevQuantity is the group total, so the lines always cover
                                    // the amount to remove. An empty group would make lastElement
                                    // throw, and the catch below would answer with an error.
                                    while(remove > 0) {
                                        MainSelection s = (MainSelection)group.lastElement();
                                        if (s.getQuantity() > remove) {
                                            s.setQuantity(s.getQuantity() - remove);
                                            Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, s, -remove));
                                            remove = 0;
                                        } else {
                                            remove -= s.getQuantity();
                                            removeSelection(order, s, requestEventMessage.getForcedByUser(store), reason, true);
                                            group.removeElementAt(group.size() - 1);
                                            Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, s, -s.getQuantity()));
                                        }
                                    }
                                    // The change passed on is in hundredths and scaled by the
                                    // selection multiplier. For example, removing 2 with a
                                    // multiplier of 0.5 passes -100.
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                } else if (newQuantity < prevQuantity){
                                    selection.setQuantity(newQuantity);
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, sel, newQuantity - prevQuantity));                                
                                } else if ((add = allowDuplicate(requestEventMessage, store, selection, add, status)) > 0) {
                                    if (add < newQuantity - prevQuantity) {
                                        if (add == 1) {
                                            message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(newQuantity - prevQuantity) });
                                        } else {
                                            message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(add), Integer.toString(newQuantity - prevQuantity)  });
                                        }
                                    }
                                    // This starts from the line's own quantity, not prevQuantity,
                                    // because prevQuantity may be a group total.
                                    newQuantity = selection.getQuantity() + add;
                                    selection.setQuantity(newQuantity);
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                    if (newQuantity > prevQuantity) {
                                        Manager.fireAddItemActivity(selection, newQuantity - prevQuantity, store, terminal, Manager.getUser(), true);
                                    } else {
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection, newQuantity - prevQuantity));                                
                                    }
                                } else {
                                    process = false;
                                }
                                // The display is refreshed only when one of the branches above
                                // changed the order.
                                if (process) {
                                    Display.displaySelection(order, selection, false);
                                }
                            } else if (selection.hasSelectionGroupRemoteId()) {
                                Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                Enumeration g = group.elements();
                                while(g.hasMoreElements()) {
                                    MainSelection s = (MainSelection)g.nextElement();
                                    removeSelection(order, s, requestEventMessage.getForcedByUser(store), reason, true);
                                }
                            } else {
                                removeSelection(order, selection, requestEventMessage.getForcedByUser(store), reason, true);
                            }
                        }
                    }
                    // message, which can hold a partial-add or unavailability note, is shown only
                    // with a successful status. Otherwise the status itself is returned.
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), message);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySelection."));
            }
        } catch (Exception e) {
            // Any exception, including a non-numeric quantity or a missing selection, becomes an
            // error status carrying the exception's message. The finally block still releases the
            // lock.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
            
    /**
     * This assigns one seat to every selection named by the request.
     */
    private static UIResponseEventMessage setSeatSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String seat) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        // The seat is parsed inside the loop. A non-numeric value throws on the
                        // first selection, before any seat is set. With no selections it is never
                        // parsed and the menu is returned unchanged.
                        selection.setSeat(Integer.parseInt(seat));
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setSeatSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This assigns one course to every selection named by the request. Parsing happens inside the
     * loop, as with seats.
     */
    private static UIResponseEventMessage setCourseSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String course) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        selection.setCourse(Integer.parseInt(course));
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setCourseSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This toggles fire/hold on the requested selections in a single call, passing them as a
     * Vector.
     */
    private static UIResponseEventMessage toggleFireHoldSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean indefiniteHold) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    CustomerOrder.toggleFireHold(store, new Vector(selections), indefiniteHold);
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling toggleFireHoldSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
        
    /**
     * This holds each requested selection for the given number of minutes.
     */
    private static UIResponseEventMessage setHoldSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String minutes) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        // Minutes are converted to milliseconds in int arithmetic, for example 5
                        // becomes 300000. Values above 35791 overflow.
                        CustomerOrder.holdSelection(selection, Integer.parseInt(minutes) * 60 * 1000);
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setHoldSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * This adds one duplicate of a selection and returns the menu focused on that duplicate.
     */
    private static UIResponseEventMessage duplicateSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    requestEventMessage.getForcedByUser(store);
                    String message = null;
                    MainSelection duplicate;
                    Status status = new Status();
                    if ((duplicate = duplicateSelection(requestEventMessage, store, selection, status)) != null) {
                        // A duplicate with a smaller quantity than the original means only part of
                        // it could be added. The message reports how much.
                        if (duplicate.getQuantity() < selection.getQuantity()) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            if (duplicate.getQuantity() == 1) {
                                message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(selection.getQuantity()) });
                            } else {
                                message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(duplicate.getQuantity()), Integer.toString(selection.getQuantity())  });
                            }                        
                        }
                        // A duplicate of a grouped selection starts its own group, keyed by the
                        // duplicate's remote id, rather than joining the original's group.
                        if (selection.hasSelectionGroupRemoteId()) {
                            duplicate.setSelectionGroupRemoteId(duplicate.getRemoteId());
                        }
                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, terminal, Manager.getUser(), true);
                    } else {
                        // When duplication fails, duplicate is null and the status message
                        // explains why.
                        message = status.getMessage();
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), duplicate, message);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling duplicateSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This sets a selection's price, with optional separate cash and credit prices.
     */
    private static UIResponseEventMessage priceSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String price, String priceCash, String priceCredit) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    handleItemPrice(store, 
                            terminal, 
                            Manager.getUser(), 
                            requestEventMessage.getForcedByUser(store), 
                            order, 
                            selection, 
                            Long.parseLong(price), 
                            priceCash == null || priceCash.isEmpty() ? null : Long.parseLong(priceCash), 
                            priceCredit == null || priceCredit.isEmpty() ? null : Long.parseLong(priceCredit));
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling priceSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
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
                            // The order is written and sent first, so a new one has an id to
                            // attach the redemption to, and the balance the server answers holds
                            // the order as last written here.
                            Manager.runPrinterManager();
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                            selection = (MainSelection)order.getSelection(selectionRemoteId);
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
                        if (responseEventMessage == null || !(responseEventMessage.getMappable() instanceof Status)) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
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

    /**
     * Builds the menu of ingredient change buttons for one selection. The number at the end of
     * each button URL is the change type that addIngredient parses and switches on.
     */
    private static UIResponseEventMessage modifyIngredientMenu(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String ingredientId) {

        UIResponseEventMessage responseEventMessage = null;
        // The lock is taken before the try, so a failed lock() never reaches the unlock in
        // finally. Every path after it, including exceptions, releases the lock.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        User user = Manager.getUser();
                        String locale = user.getLocale();
                        ResourceBundle resource = ResourceBundle.getInstance(locale);

                        ArrayList<Mappable> buttons = new ArrayList<>();
                        // A non-numeric ingredientId throws here and comes back as an error Status
                        // from the catch block.
                        com.selnoto.touchscreen.Ingredient ingredient = (com.selnoto.touchscreen.Ingredient) store.getIngredient(Long.parseLong(ingredientId));
                        
                        // Current change applied to this ingredient on the selection
                        int changeType = selection.getChangeType(ingredient);
                        String changeIngredientFontColor = store.getParam("CHANGE_INGREDIENT_FONT_COLOR");
                        String changeIngredientButtonColor = store.getParam("CHANGE_INGREDIENT_BUTTON_COLOR");
                        // Ingredients in the selection's recipe get change options. Any other
                        // ingredient gets only a remove button.
                        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {

                            // The button for the change type already applied is left out. An
                            // unchanged ingredient (type 0) therefore shows no NO_CHANGE button.
                            if (changeType != Selection.NO_CHANGE) {
                                Button button = new Button("NO_CHANGE", resource.getString("NO_CHANGE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + Selection.NO_CHANGE);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }
                            // Required recipe ingredients are never offered type 1.
                            if (changeType != Selection.CHANGE_NONE && !selection.getRecipe().isRequired(ingredient)) {
                                Button button = new Button("CHANGE_NONE", resource.getString("CHANGE_NONE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + Selection.CHANGE_NONE);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }
                            if (changeType != Selection.CHANGE_ON_THE_SIDE) {

                                Button button = new Button("CHANGE_ON_THE_SIDE", resource.getString("CHANGE_ON_THE_SIDE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + Selection.CHANGE_ON_THE_SIDE);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }

                        } else {
                            // This sends type 1, the only type addIngredient acts on for an
                            // ingredient outside the recipe.
                            Button button = new Button("REMOVE", resource.getString("REMOVE").toUpperCase(), "cancel", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + Selection.CHANGE_NONE);
                            button.setFontColor(changeIngredientFontColor);
                            button.setBackgroundColor(changeIngredientButtonColor);
                            buttons.add(button);
                        }

                        // When the selection is not found, no message is built and the method
                        // returns null.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, buttons);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Applies change type changeType to one ingredient of a selection and returns the refreshed
     * order view, or a failure Status.
     */
    private static UIResponseEventMessage addIngredient(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String ingredientId, String changeType) throws Exception {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        // Read before the change so the later repricing uses the selection's
                        // paid-credit flag. A null flag is treated as false.
                        Boolean paidCredit = selection.getPaidCredit();
                        com.selnoto.touchscreen.Ingredient ingredient = (com.selnoto.touchscreen.Ingredient) store.getIngredient(Long.parseLong(ingredientId));
                        int type = Integer.parseInt(changeType);
                        Status status = new Status();
                        
                        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
                            
                            // A type outside 0 to 4 changes nothing here, but the selection is
                            // still repriced.
                            switch (type) {
                                case Selection.NO_CHANGE:
                                    selection.reset(ingredient);
                                    break;
                                case Selection.CHANGE_LIGHT:
                                    // Reset first so the removal is applied to the unchanged
                                    // ingredient rather than on top of an earlier change.
                                    selection.reset(ingredient);
                                    selection.remove(ingredient, true);
                                    break;
                                case Selection.CHANGE_NONE:
                                    selection.remove(ingredient, false);
                                    break;
                                case Selection.CHANGE_ON_THE_SIDE:
                                    selection.add(ingredient, true);
                                    break;
                                case Selection.CHANGE_EXTRA:
                                    selection.add(ingredient, false);
                                    break;
                            }

                            // Runs after every recipe change so the selection's pricing reflects
                            // the new state.
                            selection.switchPricing(store, paidCredit != null && paidCredit);
                        } else {
                            // For an ingredient outside the recipe only type 1 acts. Any other
                            // type returns the order unchanged.
                            if (type == Selection.CHANGE_NONE) {
                                // An ingredient with no charge is removed without any permission
                                // check or log.
                                if(selection.getCharge(ingredient) != 0L) {
                                    Selection.Change change = selection.getChange(ingredient);
                                    Selection.Change oldChange = Manager.getOrderBackupManager().getBackupOrderSelectionChange(change);
                                    // Authorization is asked only when the backup order already
                                    // holds this change. A change with no backup entry is removed
                                    // freely.
                                    if(oldChange == null || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, ingredient), status)) {
                                        if(oldChange != null) {
                                            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_ADDL_INGRED_COMMENTS"));
                                            String description = getComment(requestEventMessage);
                                            // When the store parameter asks for comments and none
                                            // came with the request, the status is handed to the
                                            // reason prompt. The removal below goes ahead only if
                                            // the status still reports success.
                                            if(promptRemoveComments && description == null) {
                                                Application.generatePromptForReason(status);
                                            }
                                            if(status.isSuccess()) {
                                                User forcedBy = requestEventMessage.getForcedByUser(store);
                                                long charge = change.getCharge();
                                                
                                                // Quantities and charge are scaled by the
                                                // selection's absolute quantity. For example, an
                                                // absolute quantity of 2, an old quantity of 3 and a
                                                // charge of 50 log 6 before, 4 after and 100. A
                                                // missing forced-by user is logged as -1.
                                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(Manager.getTerminal()), store, order.getId(),
                                                    Manager.getTerminal().getId(), Manager.getUser().getId(), forcedBy == null ? -1L : forcedBy.getId(), 
                                                        OrderActivityLog.REMOVE_ADDL_INGRED, selection.getAbsoluteQuantity() * oldChange.getQuantity(), 
                                                            selection.getAbsoluteQuantity() * (oldChange.getQuantity() - 1), selection.getAbsoluteQuantity() * charge, 
                                                            0L, ingredient.getName(), description));
                                            }
                                        }
                                        if(status.isSuccess()) {
                                            selection.remove(ingredient, false);
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                                        }
                                    }
                                } else {
                                    selection.remove(ingredient, false);
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                                }
                            }
                        }
                        
                        // This sets the final response for every path above, so a failure status
                        // from authorization or the reason prompt is what the caller receives.
                        if(status.isSuccess()) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status); 
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Adds an item as an additional ingredient on a selection. The item is looked up by id and
     * cast to AdditionalIngredient.
     */
    private static UIResponseEventMessage addAdditionalIngredient(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String id) throws Exception {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        AdditionalIngredient additionalIngredient = (AdditionalIngredient) store.getItem(Long.parseLong(id));
                        
                        Boolean paidCredit = selection.getPaidCredit();
                        // The add uses the order's paid-credit flag. The repricing below uses the
                        // selection's flag read just before.
                        selection.add(additionalIngredient.getRecipe(), additionalIngredient.getPrice(), 
                            Long.valueOf(additionalIngredient.getPrice()), additionalIngredient.getPriceCredit(), order.getPaidCredit());
                        // Tax amounts are attached to the first ingredient of the item's recipe.
                        // An empty recipe throws here and is reported through the catch block.
                        Ingredient i = additionalIngredient.getRecipe().getIngredients().iterator().next();
                        for(Tax t : additionalIngredient.getTaxAmounts()){
                            CustomerOrderTax tax = (CustomerOrderTax)order.getTax(t.getName());
                            // Taxes the order does not carry are skipped.
                            if(tax != null) {
                                selection.addTaxAmount(i, tax, additionalIngredient.getTaxAmount(t).longValue());
                            }
                        }

                        selection.switchPricing(store, paidCredit != null && paidCredit);
                    }
                    // The order view is returned even when the selection is not found.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Prints a label for one main selection and then returns the selections menu with that
     * selection.
     */
    private static UIResponseEventMessage printSelection(UIRequestEventMessage requestEventMessage,
        Store store, Terminal terminal, String remoteId, String selectionRemoteId, String printerId) throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                    // Weigh-only selections are not printed, but the menu is still returned.
                    if(!selection.isWeighOnly(store)) {
                        Printer printer = (Printer)store.getPrinter(Long.parseLong(printerId));
                        Receipt.printLabel(store, printer, selection);
                    }
                    
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store,
                        remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling printSelection."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Removes the selections named in the request. The reason from the request is passed along
     * with any decrement.
     */
    private static UIResponseEventMessage removeSelections(UIRequestEventMessage requestEventMessage,
        Store store, Terminal terminal, String remoteId) {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    String reason = getReason(requestEventMessage);
                    Status status = new Status();
                    // With several selections, all are decremented together, whatever their types.
                    if (selections.size() > 1) {
                        decrementSelections(requestEventMessage, order, selections, true, reason, status);
                    } else {
                        if (selections.size() == 1) {
                            MainSelection selection = selections.get(0);
                            // The type checks run in this order, so the first matching type
                            // decides which voidSelection overload handles the selection. Types
                            // not listed fall through to a decrement.
                            if (selection instanceof GiftCardSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (GiftCardSelection) selection, status);
                            } else if (selection instanceof DepositSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DepositSelection) selection, status);
                            } else if (selection instanceof DeliveryChargeSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DeliveryChargeSelection) selection, status);
                            } else if (selection instanceof RoundingSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (RoundingSelection) selection, status);
                            } else if(selection instanceof SacoaSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (SacoaSelection)selection, status); 
                            } else if(selection instanceof PercentageSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (PercentageSelection)selection, status);
                            } else if(selection instanceof DonationSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DonationSelection)selection, status); 
                            } else if(selection instanceof OverageSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (OverageSelection)selection, status);
                            } else {
                                decrementSelections(requestEventMessage, order, selections, true, reason, status);
                            }
                        }
                    }
                    // A failure from voiding or decrementing is returned as the status instead of
                    // the menu.
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling removeSelections."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Returns the selections menu with no selection passed.
     */
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, Order o, String message) {
        return getSelectionsMenu(requestEventMessage, store, remoteId, o, null, message);
    }
    
    // Builds the action menu for the selections of the checked-out order.
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId, Order o, MainSelection selection, String message) {
        // Builds the action menu for the checked-out order's current selections. It returns an
        // error Status if no order is checked out, if a different order is checked out, or if
        // anything throws. It returns a bare menu with no buttons when there are no selections, a
        // combined menu for two or more, and a full per-selection menu for exactly one.
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = com.selnoto.util.ResourceBundle.getInstance();
        // The lock is taken before the try, so the finally only unlocks a lock that was actually
        // acquired. Every return path, including the exception path, releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order whose remoteId matches the checked-out order may be read. Every
                // button URL below is built from this remoteId.
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    String compFontColor = store.getParam("COMP_FONT_COLOR");
                    String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                    String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
                    // Boolean.parseBoolean yields false for null or any text other than "true" (in
                    // any case), so an unset parameter turns the feature off.
                    boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                    boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                    boolean customerAccounts = Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS"));
                    SelectionMenu selectionMenu = new SelectionMenu();
                    // The extra selection is counted in the size test below, so it can push a
                    // single selection into the combined-menu branch.
                    if(selection != null) {
                        selections.add(selection);
                    }
                    selectionMenu.setSeatView(seatView);
                    selectionMenu.setCourseView(courseView);
                    selectionMenu.setOrder(o);
                    selectionMenu.setMessage(message);
                    // With several selections, a button is shown only if it suits every selection,
                    // and one special selection can hide a button for the whole group.
                    if(selections.size() > 1) {
                        boolean allTaxesExemptByDefault = true;
                        boolean allowQuantityChange = true;
                        boolean showIncrementDecrement = true;
                        boolean showComp = true;
                        boolean showTaxExempt = true;
                        boolean showFireHold = true;
                        boolean showVoid = true;
                        boolean showCustomer = false;
                        boolean loyaltyRedemption = false;
                        // Seat and course stay null until the first selection, then become -1 once
                        // two selections differ. For example, seats 2, 2, 3 end as -1, so no seat
                        // is set on the menu.
                        Integer seat = null;
                        Integer course = null;
                        for(MainSelection s : selections) {
                            if(seat == null) {
                                seat = s.getSeat();
                            } else if(seat != s.getSeat()) {
                                seat = -1;
                            }
                            if(course == null) {
                                course = s.getCourse();
                            } else if(course != s.getCourse()) {
                                course = -1;
                            }
                            if(s.isLoyaltyRedemption()) {
                                loyaltyRedemption = true;
                            }
                            // Fixed-amount and external-system selections, and any selection with
                            // a set charge, cannot change quantity, be tax-exempted or be
                            // fired/held. One such selection removes these options for the whole
                            // group.
                            if(s instanceof GiftCardSelection ||
                                    s instanceof DepositSelection ||
                                    s instanceof OverageSelection ||
                                    s instanceof RoundingSelection || 
                                    s instanceof PercentageSelection || 
                                    s instanceof DonationSelection || 
                                    s instanceof SacoaSelection || 
                                    s instanceof WineEmotionSelection || 
                                    s instanceof EBeerSelection || 
                                    s.getSetCharge() != null) {
                                allowQuantityChange = false;
                                showIncrementDecrement = false;
                                showTaxExempt = false;
                                showFireHold = false;
                            }
                            // Void is hidden for the group if any selection is a wine or eBeer
                            // selection, or a finalized Sacoa selection.
                            if(s instanceof WineEmotionSelection || 
                                    s instanceof EBeerSelection || 
                                    (s instanceof SacoaSelection && ((SacoaSelection)s).isFinalized())) {
                                showVoid = false;
                            }
                            // A delivery charge anywhere in the group is what brings up the
                            // customer buttons, and only when customer accounts are enabled.
                            if(s instanceof DeliveryChargeSelection) {
                                showCustomer = true;
                            }
                            if(s instanceof OverageSelection || 
                                    s instanceof RoundingSelection || 
                                    s instanceof PercentageSelection || 
                                    s instanceof DonationSelection) {
                                showComp = false;
                            }
                            // A scale-weighed selection keeps the +/- buttons visible but
                            // disabled. The void button shares this flag, so it is disabled too.
                            if(s.usesScale(store)) {
                                allowQuantityChange = false;
                            }
                            // This stays true only if every selection is exempt by default from
                            // every order tax. Once it is false, the scan is skipped for the
                            // remaining selections. An order with no taxes leaves it true, which
                            // disables the tax-exempt button.
                            if(allTaxesExemptByDefault) {
                                for(com.selnoto.CustomerOrderTax tax : s.getOrder().getTaxes()) {
                                    if(!s.isExemptByDefault(tax)) {
                                        allTaxesExemptByDefault = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if(seat != null && seat != -1) {
                            selectionMenu.setSeat(seat);
                        }
                        if(course != null && course != -1) {
                            selectionMenu.setCourse(course);
                        }
                        // If any selection is a loyalty redemption, the combined menu has no
                        // action buttons at all, only the seat, course, order and message.
                        if(!loyaltyRedemption) {
                            if(showIncrementDecrement) {
                                Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/decrement");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                button.setDisabled(!allowQuantityChange);
                                selectionMenu.getMain().add(button);
                                button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/increment");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                button.setDisabled(!allowQuantityChange);
                                selectionMenu.getMain().add(button);
                            }
                            if(showVoid) {
                                Button button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                button.setDisabled(!allowQuantityChange);
                                selectionMenu.getMain().add(button);
                            }
                            if(showComp) {
                                Button button = new Button("COMPLIMENTARY_BTN", resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp");
                                button.setFontColor(compFontColor);
                                button.setBackgroundColor(compButtonColor);
                                selectionMenu.getMain().add(button);
                            }
                            if(showTaxExempt) {
                                Button button = new Button("TAX_EXEMPTION", resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                                button.setFontColor(taxFontColor);
                                button.setBackgroundColor(taxButtonColor);
                                button.setDisabled(allTaxesExemptByDefault);
                                selectionMenu.getMain().add(button);
                            }
                            // Fire/hold also needs the MODULE_FIRE_HOLD store parameter. It gets
                            // the whole selection list, not just one selection.
                            if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && showFireHold) {
                                addFireHoldButtons(store, selectionMenu, order, selections);
                            }
                            if(customerAccounts && showCustomer) {
                                // Directions and map need an attached customer, a GOOGLE_API_KEY
                                // on Manager's store (not the store passed in), and an enabled
                                // browser. The CUSTOMER button is added either way, with the
                                // "new-customer" action when no customer is attached.
                                if(order.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                                    Customer customer = (Customer)order.getCustomer();
                                    selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resource.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                                    selectionMenu.getMain().add(new Button("GET_MAP", resource.getString("GET_MAP").toUpperCase()));
                                }
                                selectionMenu.getMain().add(new Button("CUSTOMER", resource.getString("CUSTOMER").toUpperCase(), order.getCustomer() == null ? "new-customer" : "customer"));
                            }
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    } else if(selections.size() == 1) {
                        // A null entry falls through to the UNAUTHORIZED status below instead of a
                        // menu.
                        MainSelection s = selections.get(0);
                        if(s != null) {
                            Item item = s.getItem(store, false);
                            selectionMenu.setSeat(s.getSeat());
                            selectionMenu.setCourse(s.getCourse());
                            if(item != null) {
                                selectionMenu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                            }
                            // Fixed-amount selections get only a void button here. A finalized
                            // Sacoa selection is left out, so it gets no void, matching the
                            // combined menu.
                            if(s instanceof GiftCardSelection || 
                                    s instanceof DepositSelection || 
                                    s instanceof DeliveryChargeSelection || 
                                    s instanceof RoundingSelection || 
                                    (s instanceof SacoaSelection && !((SacoaSelection)s).isFinalized()) || 
                                    s instanceof PercentageSelection || 
                                    s instanceof OverageSelection || 
                                    s instanceof DonationSelection || 
                                    s.getSetCharge() != null) {
                                // Sacoa is the only one of these types offered +/-, and those
                                // buttons are never disabled here.
                                if(s instanceof SacoaSelection) {
                                    Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/decrement");
                                    button.setFontColor(quantityFontColor);
                                    button.setBackgroundColor(quantityButtonColor);
                                    selectionMenu.getMain().add(button);
                                    button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/increment");
                                    button.setFontColor(quantityFontColor);
                                    button.setBackgroundColor(quantityButtonColor);
                                    selectionMenu.getMain().add(button);
                                }
                                Button button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                selectionMenu.getMain().add(button);
                            }
                            // Comp in the single view comes only from this list or from the
                            // regular-item block below. Rounding, percentage and donation
                            // selections never get one.
                            if(s instanceof GiftCardSelection || 
                                    s instanceof DepositSelection || 
                                    s instanceof EBeerSelection || 
                                    s instanceof WineEmotionSelection || 
                                    s instanceof DeliveryChargeSelection || 
                                    s instanceof OverageSelection || 
                                    s instanceof SacoaSelection ||
                                    s.getSetCharge() != null) {
                                Button button = new Button("COMPLIMENTARY_BTN", resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp");
                                button.setFontColor(compFontColor);
                                button.setBackgroundColor(compButtonColor);
                                selectionMenu.getMain().add(button);
                            }
                            // The balance lookup is keyed by the selection's refId, not by the
                            // order or customer.
                            if(s instanceof DepositSelection) {
                                Button button = new Button("GET_BALANCE", resource.getString("GET_BALANCE").toUpperCase(), "ok", "GET", "http://localhost/rest/internal/ui/customer/balance/" + s.getRefId());
                                selectionMenu.getMain().add(button);
                            }
                            if(customerAccounts && s instanceof DeliveryChargeSelection) {
                                if(order.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                                    Customer customer = (Customer)order.getCustomer();
                                    selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resource.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                                    selectionMenu.getMain().add(new Button("GET_MAP", resource.getString("GET_MAP").toUpperCase()));
                                }
                                selectionMenu.getMain().add(new Button("CUSTOMER", resource.getString("CUSTOMER").toUpperCase(), order.getCustomer() == null ? "new-customer" : "customer"));
                            }
                            // Only regular selections get the full editing block. System
                            // selections, external-system selections and set-charge selections
                            // keep just the buttons added above. A loyalty redemption gets only
                            // the remove button in the else-if below.
                            if(!s.isSystemSelection() && 
                                    !(s.isLoyaltyRedemption()) && 
                                    !(s instanceof EBeerSelection) && 
                                    !(s instanceof WineEmotionSelection) && 
                                    !(s instanceof PercentageSelection) && 
                                    !(s instanceof DonationSelection) && 
                                    !(s instanceof OverageSelection) && 
                                    !(s instanceof SacoaSelection) && 
                                    s.getSetCharge() == null) {
                                MainSelection mainSelection = s;
                                boolean isComboSelection = mainSelection instanceof ComboSelection;
                                boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                                boolean modifiable = false;
                                String sideFontColor = store.getParam("SIDE_ITEM_FONT_COLOR");
                                String sideButtonColor = store.getParam("SIDE_ITEM_BUTTON_COLOR");
                                String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                                String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                                String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                                String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
                                // This is 0 when the selection is not grouped. A group larger than
                                // 1 disables sides and hides the per-order modify button.
                                int selectionGroupSize = mainSelection.hasSelectionGroupRemoteId() ? mainSelection.getOrder().getSelectionGroup(mainSelection.getSelectionGroupRemoteId()).size() : 0;
                                Menu menu = (Menu)store.getMenu(mainSelection.getMenuId());
                                // A top-level selection gets the full set of buttons. A selection
                                // inside a combo gets only sides, comments, modify, fire/hold and
                                // info, since quantity, price and void do not apply to a combo
                                // child here.
                                if(!(mainSelection.getParent() instanceof ComboSelection)) {
                                    String duplicateFontColor = store.getParam("DUPLICATE_FONT_COLOR");
                                    String duplicateButtonColor = store.getParam("DUPLICATE_BUTTON_COLOR");
                                    String modifyPriceFontColor = store.getParam("MODIFY_PRICE_FONT_COLOR");
                                    String modifyPriceButtonColor = store.getParam("MODIFY_PRICE_BUTTON_COLOR");
                                    String redeemLoyaltyPointsFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                                    String redeemLoyaltyPointsButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                                    String finalizeFontColor = store.getParam("FINALIZE_FONT_COLOR");
                                    String finalizeButtonColor = store.getParam("FINALIZE_BUTTON_COLOR");
                                    boolean allTaxesExemptByDefault = true;
                                    boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                                    Recipe recipe = (Recipe)mainSelection.getRecipe();
                                    // This replaces the item from getItem with the menu's main
                                    // item for the recipe. It becomes null when there is no
                                    // recipe, which hides the sides and weight buttons. The
                                    // combo-child branch keeps the earlier item.
                                    item = recipe == null ? null : menu.getMainItem(recipe);
                                    // modifiable stays false for inline modifiers or combos. The
                                    // MODIFY button is not added in those cases anyway.
                                    if(!showModifiers && !isComboSelection) {
                                        modifiable = isModifiable(store, menu, mainSelection);
                                    }
                                    Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/decrement");
                                    button.setFontColor(quantityFontColor);
                                    button.setBackgroundColor(quantityButtonColor);
                                    selectionMenu.getMain().add(button);
                                    button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/increment");
                                    button.setFontColor(quantityFontColor);
                                    button.setBackgroundColor(quantityButtonColor);
                                    // Only + is disabled for scale items. - and void stay enabled
                                    // so a weighed selection can still be reduced or removed.
                                    button.setDisabled(s.usesScale(store));
                                    selectionMenu.getMain().add(button);
                                    button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                                    button.setFontColor(quantityFontColor);
                                    button.setBackgroundColor(quantityButtonColor);
                                    selectionMenu.getMain().add(button);
                                    if(Boolean.parseBoolean(store.getParam("SELECTION_MULTIPLIER"))) {
                                        button = new Button("/", "/", "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/multiply");
                                        button.setFontColor(quantityFontColor);
                                        button.setBackgroundColor(quantityButtonColor);
                                        // Multiplying is disabled for weigh-only selections, whose
                                        // quantity comes from the scale.
                                        button.setDisabled(mainSelection.isWeighOnly(store));
                                        selectionMenu.getMain().add(button);
                                    }
                                    if(Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                                        button = new Button("QUANTITY", resource.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/quantity");
                                        button.setFontColor(quantityFontColor);
                                        button.setBackgroundColor(quantityButtonColor);
                                        selectionMenu.getMain().add(button);
                                    }
                                    button = new Button("DUPLICATE", resource.getString("DUPLICATE").toUpperCase(), "duplicate", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/duplicate");
                                    button.setFontColor(duplicateFontColor);
                                    button.setBackgroundColor(duplicateButtonColor);
                                    selectionMenu.getMain().add(button);
                                    // menu is dereferenced here before the null test in
                                    // setDisabled, so that test only applies once getSideItemCount
                                    // has returned.
                                    if(menu.getSideItemCount() > 0 && !isComboSelection && item !=  null) {
                                        button = new Button("SIDES", resource.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + item.getId());
                                        button.setFontColor(sideFontColor);
                                        button.setBackgroundColor(sideButtonColor);
                                        button.setDisabled(menu == null || selectionGroupSize > 1 || !menu.getSideItems().hasMoreElements());
                                        selectionMenu.getMain().add(button);
                                    }
                                    button = new Button("COMPLIMENTARY_BTN", resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp");
                                    button.setFontColor(compFontColor);
                                    button.setBackgroundColor(compButtonColor);
                                    selectionMenu.getMain().add(button);
                                    button = new Button("TAX_EXEMPTION", resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                                    button.setFontColor(taxFontColor);
                                    button.setBackgroundColor(taxButtonColor);
                                    // Disabled when the selection is exempt by default from every
                                    // order tax, including when the order has no taxes.
                                    for(com.selnoto.CustomerOrderTax tax : mainSelection.getOrder().getTaxes()) {
                                        if(!mainSelection.isExemptByDefault(tax)) {
                                            allTaxesExemptByDefault = false;
                                            break;
                                        }
                                    }
                                    button.setDisabled(allTaxesExemptByDefault);
                                    selectionMenu.getMain().add(button);
                                    if(!isComboSelection) {
                                        button = new Button("COMMENTS", resource.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/comment");
                                        button.setFontColor(commentsFontColor);
                                        button.setBackgroundColor(commentsButtonColor);
                                        // Disabled once the description is 254 characters or more.
                                        // For example, 253 + 1 = 254 is below 255 and stays
                                        // enabled, while 254 + 1 = 255 is disabled.
                                        button.setDisabled(s.getDescription() != null && s.getDescription().length() + 1 >= 255);
                                        selectionMenu.getMain().add(button);
                                    }
                                    button = new Button("MODIFY_PRICE", resource.getString("MODIFY_PRICE").toUpperCase(), "price", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/price");
                                    button.setFontColor(modifyPriceFontColor);
                                    button.setBackgroundColor(modifyPriceButtonColor);
                                    selectionMenu.getMain().add(button);
                                    if(!showModifiers && !isComboSelection && selectionGroupSize <= 1) {
                                        button = new Button("MODIFY", resource.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/modifyMenu");
                                        button.setFontColor(ingredientFontColor);
                                        button.setBackgroundColor(ingredientButtonColor);
                                        button.setDisabled(!modifiable);
                                        selectionMenu.getMain().add(button);
                                    }
                                    // The outer branch already excludes loyalty redemptions and
                                    // combo children, so this test always passes here.
                                    if(!s.isLoyaltyRedemption() && !(s.getParent() instanceof ComboSelection)) {
                                        button = new Button("REDEEM_LOYALTY_POINTS", resource.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/redeemLoyalty");
                                        button.setFontColor(redeemLoyaltyPointsFontColor);
                                        button.setBackgroundColor(redeemLoyaltyPointsButtonColor);
                                        // Redemption is disabled without the loyalty module, when
                                        // the order has any discount, or when the selection is in
                                        // a selection group.
                                        button.setDisabled(!moduleLoyalty || s.getOrder().getDiscountCount() != 0 || s.hasSelectionGroupRemoteId());
                                        selectionMenu.getMain().add(button);
                                    }
                                    if(s instanceof TimeBasedSelection) {
                                        button = new Button("FINALIZE", resource.getString("FINALIZE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/finalize");
                                        button.setFontColor(finalizeFontColor);
                                        button.setBackgroundColor(finalizeButtonColor);
                                        // Finalize stays visible after use but is disabled, so the
                                        // time-based charge cannot be finalized twice.
                                        button.setDisabled(((TimeBasedSelection)s).isFinalized());
                                        selectionMenu.getMain().add(button);
                                    }
                                    if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && !(s instanceof WineEmotionSelection) && !(s instanceof EBeerSelection)) {
                                        addFireHoldButtons(store, selectionMenu, order, selections);
                                    }
                                    // Weight is enabled only for weigh-only selections, and Print
                                    // only for the others. When both buttons appear, exactly one
                                    // is active.
                                    if(item != null && item.useScale()) {
                                        button = new Button("WEIGHT", resource.getString("WEIGHT").toUpperCase(), "scale", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/weight");
                                        button.setDisabled(!s.isWeighOnly(store));
                                        selectionMenu.getMain().add(button);
                                        // The label printer count is read from Manager's store,
                                        // not from the store passed in.
                                        if(Manager.getStore().getLabelPrinterCount() > 0) {
                                            button = new Button("PRINT", resource.getString("PRINT").toUpperCase(), "print", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/print");
                                            button.setDisabled(s.isWeighOnly(store));
                                            selectionMenu.getMain().add(button);
                                        }
                                    }
                                    button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/info");
                                    selectionMenu.getMain().add(button);
                                } else {
                                    // A loyalty redemption inside a combo gets no buttons at all.
                                    if(!s.isLoyaltyRedemption()) {
                                        if(!showModifiers) {
                                            modifiable = isModifiable(store, menu, mainSelection);
                                        }
                                        if(menu.getSideItemCount() > 0 && item != null) {
                                            Button button = new Button("SIDES", resource.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + item.getId());
                                            button.setFontColor(sideFontColor);
                                            button.setBackgroundColor(sideButtonColor);
                                            button.setDisabled(menu == null || selectionGroupSize > 1 || !menu.getSideItems().hasMoreElements());
                                            selectionMenu.getMain().add(button);
                                        }
                                        Button button = new Button("COMMENTS", resource.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/comment");
                                        button.setFontColor(commentsFontColor);
                                        button.setBackgroundColor(commentsButtonColor);
                                        button.setDisabled(s.getDescription() != null && s.getDescription().length() + 1 >= 255);
                                        selectionMenu.getMain().add(button);
                                        if(!showModifiers) {
                                            button = new Button("MODIFY", resource.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/modifyMenu");
                                            button.setFontColor(ingredientFontColor);
                                            button.setBackgroundColor(ingredientButtonColor);
                                            button.setDisabled(!modifiable);
                                            selectionMenu.getMain().add(button);
                                        }
                                        if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                                            addFireHoldButtons(store, selectionMenu, order, selections);
                                        }
                                        // Unlike the top-level info button, this one points at the
                                        // order's info endpoint rather than the selection's.
                                        button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/info");
                                        selectionMenu.getMain().add(button);
                                    }
                                }
                                // Combo groups are listed in the modifiers area, not in the main
                                // button row. They appear only for a combo item that passes
                                // verification.
                                if(isComboSelection) {
                                    ComboSelection comboSelection = (ComboSelection)s;
                                    if(comboSelection.getComboItem() != null && comboSelection.verifyComboItem(store)) {
                                        for(Enumeration groupsEnum = comboSelection.getComboItem().getComboItemComboGroups(); groupsEnum.hasMoreElements();) {
                                            ComboItem.ComboItemComboGroup group =  (ComboItem.ComboItemComboGroup)groupsEnum.nextElement();
                                            // A group with only one main item offers no choice, so
                                            // it gets no button.
                                            if(group.getComboGroup().getComboGroupMainItemCount() > 1) {
                                                // order.getRemoteId() equals remoteId here because
                                                // of the match checked above.
                                                Button button = new Button(group.getComboGroup().getClass().getName(), group.getComboGroup().getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + s.getRemoteId() + "/comboGroup/" + group.getComboGroup().getId());
                                                button.setFontColor(sideFontColor);
                                                button.setBackgroundColor(sideButtonColor);
                                                selectionMenu.getModifiers().add(button);
                                            }
                                        }
                                    }
                                } else if(showModifiers) {
                                    // With SHOW_MODIFIERS on, modifiers are listed inline instead
                                    // of through a MODIFY button.
                                    selectionMenu.getModifiers().addAll(getModifiers(store, order, s));
                                }
                            } else if(s.isLoyaltyRedemption()) {
                                String redeemLoyaltyPointsFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                                String redeemLoyaltyPointsButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                                // This uses the same endpoint as the redeem button but is labelled
                                // as a removal.
                                Button button = new Button("REDEEM_LOYALTY_POINTS", resource.getString("REMOVE").toUpperCase() + " - " + resource.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/redeemLoyalty");
                                button.setFontColor(redeemLoyaltyPointsFontColor);
                                button.setBackgroundColor(redeemLoyaltyPointsButtonColor);
                                selectionMenu.getMain().add(button);
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                        }
                    } else {
                        // No selections is not an error. The client gets an empty menu carrying
                        // only the view flags, order and message.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionsMenu."));
            }
        } catch(Exception e) {
            // Any failure, including a null menu or item lookup, becomes an error Status carrying
            // the exception message, which may be null, instead of propagating.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    

    /**
     * Builds the action menu for one side selection of a main selection in the checked-out order.
     * Every outcome, including a failure, comes back as a response message rather than as a thrown
     * exception.
     */
    private static UIResponseEventMessage getSideSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId, 
                                            Order o, String selectionRemoteId, 
                                            String sideRemoteId) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        // The lock is taken before the try so that the finally block only unlocks a lock this call
        // holds. The return inside the catch still runs the finally block, so the lock is released
        // on every path.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Only the single order held by the order manager is served. A request for any
                // other order id gets a status instead of a menu.
                if (order.getRemoteId().equals(remoteId)) {
                    // If the selection found is not a MainSelection, the cast throws and the catch
                    // turns it into a status carrying the exception message.
                    MainSelection mainSelection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    Selection s = mainSelection.getSelection(sideRemoteId);
                    String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                    String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");                
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");  
                    boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                    boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));             
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));             
                    SelectionMenu selectionMenu = new SelectionMenu();
                    selectionMenu.setSeatView(seatView);
                    selectionMenu.setCourseView(courseView);
                    selectionMenu.setOrder(o);
                    // A missing selection, or one that is not a SideSelection, still gets a
                    // response. That menu has only the view flags and the order set, with no seat,
                    // course, item or buttons.
                    if(s != null && s instanceof SideSelection){
                        selectionMenu.setSeat(s.getSeat());
                        selectionMenu.setCourse(s.getCourse());
                        Item item = s.getItem(store, false);
                        if(item != null){
                            selectionMenu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                        }
                        // Loyalty redemptions get no quantity, void, comment, modify, fire/hold or
                        // info buttons. They can still get inline modifiers below.
                        if (!mainSelection.isLoyaltyRedemption()){                            
                            String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                            String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");

                            Menu menu = (Menu)store.getMenu(s.getMenuId());                            
                            Recipe recipe = (Recipe)s.getRecipe();
                            item = recipe == null ? null : menu.getSideItem(recipe);
                            // The quantity and void URLs address the side through its main
                            // selection. The comment and info URLs use only the side's own id.
                            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/decrement");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            button = new Button("+", "", "add", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/increment");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId());
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            if(Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))){                                
                                button = new Button("QUANTITY", resource.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/quantity");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);                                
                                selectionMenu.getMain().add(button);                                
                            }
                            button = new Button("COMMENTS", resource.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);                            
                            // The button is disabled once the description reaches 254 characters.
                            // For example, 253 characters gives 254, which is below 255, so the
                            // button stays enabled. 254 characters gives 255, which disables it. A
                            // null description leaves it enabled.
                            button.setDisabled(s.getDescription() != null && s.getDescription().length() + 1 >= 255);
                            selectionMenu.getMain().add(button);
                            // SHOW_MODIFIERS swaps between two layouts. When it is false,
                            // modifiers open from a separate MODIFY button. When it is true, they
                            // are embedded in the menu below.
                            if(!showModifiers){
                                button = new Button("MODIFY", resource.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/modifyMenu");
                                button.setFontColor(ingredientFontColor);
                                button.setBackgroundColor(ingredientButtonColor);                            
                                button.setDisabled(!isModifiable(store, menu, s));
                                selectionMenu.getMain().add(button);
                            }
                            // Fire/hold buttons need the module switched on, and they are never
                            // added for wine or beer dispenser selections. The helper takes a
                            // list, so the single side is wrapped in one.
                            if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && 
                               !(s instanceof WineEmotionSelection) && !(s instanceof EBeerSelection)){
                                ArrayList<Selection> selections = new ArrayList<Selection>();
                                selections.add(s);
                                addFireHoldButtons(store, selectionMenu, order, selections);
                            }        
                            button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/info");
                            selectionMenu.getMain().add(button);                            
                        }
                        if(showModifiers){
                            selectionMenu.setModifiers(getModifiers(store, order, s));
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    }
                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSideSelectionMenu."));                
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
     * Builds the modifier buttons in a fixed order. First come the recipe's preparation groups,
     * then the store-wide groups not already listed, then the recipe ingredients the guest may
     * change, and last the menu's additional ingredients that are not in the recipe. The
     * "processed" set keeps a group from being listed twice when it belongs to both the recipe and
     * the store.
     */
    private static ArrayList<Mappable> getModifiers(Store store, CustomerOrder order, Selection selection){
        ArrayList<Mappable> modifiers = new ArrayList<Mappable>();
        // A TreeSet orders its elements and checks membership by comparison, not by equals. The
        // objects put in it must therefore be mutually comparable.
        TreeSet<SerializableAdapter> processed = new TreeSet<SerializableAdapter>();
        // The menu may be null. Only the additional-ingredient step depends on it, and that step
        // is skipped when it is null.
        Menu menu = (Menu)store.getMenu(selection.getMenuId());                            
        Recipe recipe = (Recipe)selection.getRecipe();       
        String prepFontColor = store.getParam("PREP_GROUP_FONT_COLOR");
        String prepButtonColor = store.getParam("PREP_GROUP_BUTTON_COLOR");
        String addlIngredientFontColor = store.getParam("ADDITIONAL_INGREDIENT_FONT_COLOR");
        String addlIngredientButtonColor = store.getParam("ADDITIONAL_INGREDIENT_BUTTON_COLOR");                                                    
        String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
        String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");                                                    
        if(recipe != null){
            Enumeration prepGroupsEnum = recipe.getPreparationGroups();
            while(prepGroupsEnum.hasMoreElements()){
                PreparationGroup prepGroup = (PreparationGroup)prepGroupsEnum.nextElement();
                if(!prepGroup.isDisabled()){
                    // Recipe preparation groups always use the store's preparation-group colours.
                    // Store-wide groups below may override them with their own.
                    Button button = new Button(prepGroup.getClass().getName(), prepGroup.getName(), "", 
                                               "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + prepGroup.getId());
                    button.setFontColor(prepFontColor);
                    button.setBackgroundColor(prepButtonColor);                                                    
                    modifiers.add(button);
                    processed.add(prepGroup);
                }
            }
        }
        Enumeration prepGroupsEnum = store.getPreparationGroups(true);
        while(prepGroupsEnum.hasMoreElements()){
            PreparationGroup prepGroup = (PreparationGroup)prepGroupsEnum.nextElement();
            // This check is what keeps a preparation group that is both in the recipe and
            // store-wide from appearing twice.
            if(!prepGroup.isDisabled() && !processed.contains(prepGroup)){
                Button button = new Button(prepGroup.getClass().getName(), prepGroup.getName(), "", 
                                           "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + prepGroup.getId());
               // Group colours are stored as integers and passed as their decimal string, the same
               // form as the store parameters.
               button.setFontColor(prepGroup.hasFontColor() ? Integer.toString(prepGroup.getFontColor()) : prepFontColor);
               button.setBackgroundColor(prepGroup.hasBackgroundColor() ? Integer.toString(prepGroup.getBackgroundColor()) : prepButtonColor);                                                    
                modifiers.add(button);
                processed.add(prepGroup);
            }
        }
        if(recipe != null){
            for(Ingredient ingredient : recipe.getIngredients()){
                if (!ingredient.isDisabled()){
                    // Required ingredients are shown only if they are marked modifiable. Optional
                    // ingredients are always shown, unless they are disabled.
                    if(!recipe.isRequired(ingredient) || recipe.isModifiable(ingredient)){
                        Button button = new Button(ingredient.getClass().getName(), ingredient.getName(), "", 
                                                   "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + ingredient.getId() + "/menu");
                        button.setFontColor(ingredientFontColor);
                        button.setBackgroundColor(ingredientButtonColor);                                                    
                        modifiers.add(button);
                        processed.add(ingredient);
                    }
                }
            }
        }
        // Additional ingredients are offered only for main selections, and only when the
        // selection's menu was found.
        if(selection instanceof MainSelection && menu != null){
            
            Enumeration itemsEnum = menu.getAdditionalIngredients();
            while(itemsEnum.hasMoreElements()){
                AdditionalIngredient addlIngredient = (AdditionalIngredient)itemsEnum.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = addlIngredient.getIngredient();
                // When there is no recipe, every enabled additional ingredient is offered.
                // Otherwise, ingredients already in the recipe are left out so they are not listed
                // twice.
                if(!addlIngredient.isDisabled() && (recipe == null || !recipe.contains(ingredient))){
                    Button button = new Button(addlIngredient.getClass().getName(), addlIngredient.getName(), "", 
                                               "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/additionalIngredient/" + addlIngredient.getId());
                    button.setFontColor(addlIngredientFontColor);
                    button.setBackgroundColor(addlIngredientButtonColor);                                                    
                    modifiers.add(button);
                    processed.add(ingredient);
                }
            }
        }
        return modifiers;
    }

    /**
     * Builds the action menu for all active selections that share one recipe group. Comp, quantity
     * and void act on the group, while the tax exemption button acts on the order.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId, 
                                                   String recipeGroupName) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    // An unknown group name yields an "Invalid group." status, not an empty menu.
                    RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(recipeGroupName);
                    if(recipeGroup != null){
                        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
                        String compFontColor = store.getParam("COMP_FONT_COLOR");
                        String compButtonColor = store.getParam("COMP_BUTTON_COLOR");                
                        String taxFontColor = store.getParam("TAX_FONT_COLOR");
                        String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");            
                        String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                        String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
                        SelectionMenu selectionMenu = new SelectionMenu();
                        // The flag starts true and turns false as soon as any matching selection
                        // is not exempt by default from some order tax. After that the inner loop
                        // is skipped. With no matching selections or no taxes it stays true, and
                        // the tax exemption button is disabled.
                        boolean allTaxesExemptByDefault = true;
                        boolean usesScale = false;
                        for (MainSelection selection : order.getActiveSelections()) {                    
                            if (CustomerOrder.getGroupName(store, selection).equals(recipeGroupName)) {
                                selections.add(selection);
                                // A single scale-weighed selection in the group is enough to
                                // disable the "+" button for the whole group.
                                if (selection.usesScale(store)){
                                    usesScale = true;
                                }                        
                                if(allTaxesExemptByDefault){
                                    for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                                        if(!selection.isExemptByDefault(tax)){
                                            allTaxesExemptByDefault = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        selectionMenu.getMain().add(button);
                        // Group increment is sent as PUT, while side-selection increment uses GET.
                        // Each must match the handler registered for its URL.
                        button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/increment");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        button.setDisabled(usesScale);
                        selectionMenu.getMain().add(button);
                        button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        selectionMenu.getMain().add(button);
                        // The group name goes into the URL path exactly as given.
                        button = new Button("COMPLIMENTARY_BTN", resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/comp");
                        button.setFontColor(compFontColor);
                        button.setBackgroundColor(compButtonColor);                            
                        selectionMenu.getMain().add(button);
                        button = new Button("TAX_EXEMPTION", resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);                            
                        button.setDisabled(allTaxesExemptByDefault);
                        selectionMenu.getMain().add(button);

                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Invalid group."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionMenu."));                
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
     * Lists one exemption button per order tax, followed by a NONE button that clears exemption.
     * With no taxes, the menu holds only the NONE button.
     */
    private static UIResponseEventMessage getOrderTaxes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal,
                                     String remoteId) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                    String fontColor = store.getParam("TAX_FONT_COLOR");
                    String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                    for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                        // The tax is identified in the URL by its name, so the handler behind this
                        // URL looks the tax up by name. The label uses the tax's string form.
                        Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt/" +  tax.getName()); 
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                    }
                    // NONE is sent as DELETE on the bare taxExempt URL. The per-tax buttons use
                    // PUT with the tax name appended.
                    Button button = new Button("TAX", resource.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                    button.setFontColor(fontColor);
                    button.setBackgroundColor(buttonColor);
                    taxMenu.add(button);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderTaxes."));                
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
     * Builds the tax exemption menu for the selections the request names on the checked-out order.
     * Errors and exceptions come back as a Status in the response and are never thrown.
     */
    private static UIResponseEventMessage getSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        // The lock is taken before the try, so the finally block unlocks only a lock this call
        // holds, and every return path releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order currently checked out may be served, and any other remoteId is
                // refused.
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                        String fontColor = store.getParam("TAX_FONT_COLOR");
                        String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            // A tax is listed when at least one selection is still charged it.
                            // Taxes every selection is already exempt from are left out.
                            boolean isExempt = true;
                            for(MainSelection selection : selections) {
                                if(!selection.isExempt(tax)) {
                                    isExempt = false;
                                }
                            }
                            if(!isExempt) {
                                Button button = new Button("TAX", 
                                        tax.toString(), 
                                        null, "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt/" + tax.getName());
                                button.setFontColor(fontColor);
                                button.setBackgroundColor(buttonColor);
                                taxMenu.add(button);
                            }
                        }
                        // The NONE entry is always appended last and sends DELETE to the taxExempt
                        // path with no tax name.
                        Button button = new Button("TAX", 
                                resource.getString("NONE").toUpperCase(), 
                                null, "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                    } else {
                        // An empty selection list is answered with UNAUTHORIZED.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionTaxes."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * This builds the same menu as getSelectionTaxes, but for the selections of one recipe group,
     * and every button URL carries the group name.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupName);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                        String fontColor = store.getParam("TAX_FONT_COLOR");
                        String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            boolean isExempt = true;
                            for(MainSelection selection : selections) {
                                if(!selection.isExempt(tax)) {
                                    isExempt = false;
                                }
                            }
                            if(!isExempt) {
                                Button button = new Button("TAX", 
                                        tax.toString(), 
                                        null, "PUT", 
                                        "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/taxExempt/" + tax.getName());
                                button.setFontColor(fontColor);
                                button.setBackgroundColor(buttonColor);
                                taxMenu.add(button);
                            }
                        }
                        Button button = new Button("TAX", 
                                resource.getString("NONE").toUpperCase(), 
                                null, "DELETE",
                                "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/taxExempt");
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionTaxes."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }

    /**
     * Builds the order properties menu from the module flags, the order details and the action
     * buttons, in display order.
     */
    private static UIResponseEventMessage getOrderPropertiesMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        
        User user = Manager.getUser();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    OrderPropertiesMenu orderPropertiesMenu = new OrderPropertiesMenu();

                    String compFontColor = store.getParam("COMP_FONT_COLOR");
                    String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
                    String discFontColor = store.getParam("DISCOUNT_FONT_COLOR");
                    String discButtonColor = store.getParam("DISCOUNT_BUTTON_COLOR");
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    
                    // Boolean.parseBoolean yields false for a missing parameter or for any text
                    // other than "true" in any case, so each option is off unless set.
                    boolean allowIncreasePrice = Boolean.parseBoolean(store.getParam("ALLOW_INCREASE_PRICE"));
                    
                    orderPropertiesMenu.setCustomerAccounts(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")));
                    orderPropertiesMenu.setFireHold(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")));
                    orderPropertiesMenu.setFutureOrders(Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS")));
                    orderPropertiesMenu.setGratuityModule(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")));

                    // An order the order manager does not yet hold is shown as new.
                    orderPropertiesMenu.setNewOrder(!Manager.getOrderManager().contains(order));
                    orderPropertiesMenu.setId(order.getId());
                    orderPropertiesMenu.setCreated(new Date(order.getLocalCreated()));
                    // Future orders show their close date as the requested time.
                    orderPropertiesMenu.setRequested(order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
                    orderPropertiesMenu.setSeats(order.getSeats());
                    orderPropertiesMenu.setGratuityPercentage(order.isGratuityPercentage());
                    orderPropertiesMenu.setMessage(order.getCustomer() == null ? null : order.getCustomer().getMessage(store));

                    // Gratuity is set only when one is suggested, and always as a non-negative
                    // value.
                    if(order.getGratuitySuggested() > 0) {
                        orderPropertiesMenu.setGratuity(Math.abs(order.getGratuityPercentage()));
                    }
                    // For a percentage gratuity, the current percentage reuses the value set just
                    // above. Otherwise it is the order's computed percent.
                    if(order.isGratuityPercentage()) {
                        orderPropertiesMenu.setCurrentGratuityPercentage(orderPropertiesMenu.getGratuity());
                    } else {
                        orderPropertiesMenu.setCurrentGratuityPercentage(order.getGratuityPercent());
                    }
        
                    Button button = new Button("COMPLIMENTARY_BTN", 
                            resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    button = new Button("DISCOUNT_BTN", 
                            resource.getString("DISCOUNT_BTN").toUpperCase(), "discount", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/discount");
                    button.setFontColor(discFontColor);
                    button.setBackgroundColor(discButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    button = new Button("TAX_EXEMPTION", 
                            resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    orderPropertiesMenu.getMenu().add(button);

                    // The VOID button borrows the discount colors.
                    button = new Button("VOID", 
                            resource.getString("VOID").toUpperCase(), "", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                    button.setFontColor(discFontColor);
                    button.setBackgroundColor(discButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    if(orderPropertiesMenu.isCustomerAccounts()) {
                        // Directions and map need customer accounts, a customer on the order, a
                        // GOOGLE_API_KEY and an enabled browser.
                        if(order.getCustomer() != null && 
                                Manager.getStore().getParam("GOOGLE_API_KEY") != null &&
                                !Configuration.disableBrowser()) {
                            Customer customer = (Customer)order.getCustomer();
                            String directions = customer.getDrivingDirections(store);
                            // The map is asked to fetch directions only when the customer has none
                            // stored.
                            boolean getDirections = directions == null || directions.isEmpty();
                            button = new Button("GET_DIRECTIONS", 
                                    resource.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode()));
                            orderPropertiesMenu.getMenu().add(button);
                            button = new Button("GET_MAP", 
                                    resource.getString("GET_MAP").toUpperCase(), "", getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), order.isDelivery() || order.isOnlineDelivery() || order.isCatering() || order.isOnlineCatering(), getDirections));
                            orderPropertiesMenu.getMenu().add(button);
                        }
                        // Without a customer on the order, this button opens the new-customer
                        // view.
                        button = new Button("CUSTOMER", 
                                resource.getString("CUSTOMER").toUpperCase(), 
                                order.getCustomer() == null ? "new-customer" : "customer", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                        
                        button = new Button("LOYALTY", 
                                resource.getString("LOYALTY").toUpperCase(), "loyalty", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    // Price increases need both the MODIFY_ITEM_PRICE permission and
                    // ALLOW_INCREASE_PRICE.
                    if(user.isGranted("MODIFY_ITEM_PRICE") && allowIncreasePrice) {
                        button = new Button("INCREASE_PRICE", 
                                    resource.getString("INCREASE_PRICE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/increasePrice");
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    // order types -2 and -11 take a delivery charge
                    if(order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING) {
                        button = new Button("DELIVERY_CHARGE", 
                                resource.getString("DELIVERY_CHARGE").toUpperCase(), "", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, orderPropertiesMenu);                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderPropertiesMenu."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    
    /**
     * Voids the given selections, or takes one unit off each, asking REMOVE_ITEM permission for
     * quantities the backup copy already held.
     */
    private static void decrementSelections(UIRequestEventMessage requestEventMessage, CustomerOrder order, 
            ArrayList<MainSelection> selections, boolean isVoid, String reason, Status status) throws Exception {
        Store store = Manager.getStore();
        int removed = 0;
        boolean allowed = false;
        boolean granted = false;
        Vector groupsProcessed = new Vector();
        Vector<MainSelection> s = new Vector<MainSelection>(selections);
        Vector<MainSelection> toBeProcessed = new Vector();
        Vector<MainSelection> selectionsToBeLogged = new Vector();
        // Works on a reversed copy, so the caller's list is untouched and the last selections are
        // visited first.
        Collections.reverse(s);
        
        for(MainSelection sel : s) {
            MainSelection origSel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            boolean process = false;
            if(isVoid) {
                process = true;
            } else {
                // For a decrement, only the first selection met from each selection group is
                // taken, which is the group's last one in the original list. Ungrouped selections
                // are always taken.
                if(!sel.hasSelectionGroupRemoteId() || !groupsProcessed.contains(sel.getSelectionGroupRemoteId())) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        groupsProcessed.addElement(sel.getSelectionGroupRemoteId());
                    }
                    process = true;
                }
            }
            
            if(process) {
                // A void leaves gift cards, delivery charges, deposits, finalized Sacoa
                // selections, WineEmotion and EBeer selections and loyalty redemptions on the
                // order. A decrement processes them like any other selection.
                if(!isVoid || 
                        !(sel instanceof GiftCardSelection ||
                        sel instanceof DeliveryChargeSelection ||
                        sel instanceof DepositSelection ||
                        (sel instanceof SacoaSelection && ((SacoaSelection)sel).isFinalized()) ||
                        sel instanceof WineEmotionSelection ||
                        sel instanceof EBeerSelection ||
                        sel.isLoyaltyRedemption())) {
                    toBeProcessed.addElement(sel);
                    // No permission is needed when the selection has no backup copy, or, for a
                    // decrement, when it now holds more than its backup did. Example: backup
                    // quantity 2 and current 3 lets one unit go freely, but at current 2 the
                    // REMOVE_ITEM check runs. allowed keeps only the result for the last selection
                    // examined.
                    allowed = origSel == null || (!isVoid && origSel.getQuantity() < sel.getQuantity());
                    if(!allowed) {
                        // Once one grant succeeds, the short-circuit skips isGranted for every
                        // later selection, so one authorization covers the whole batch. A refusal
                        // stops the scan at that selection, and with allowed and granted both
                        // false nothing below is changed.
                        granted = granted || 
                                requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sel), status);
                        if(granted) {
                            selectionsToBeLogged.addElement(sel);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        
        if(!allowed && granted) {
            boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));

            // A reason is asked for only when a grant was needed. A null reason always prompts,
            // while an empty one prompts only when ENFORCE_COMMENTS is true.
            if(promptRemoveComments && (reason == null || (enforceComment && reason.isEmpty()))) {
                Application.generatePromptForReason(status);
            }
        }        
        
        // Granted selections change only if status still reports success after any prompt above.
        // Freely allowed ones go through regardless of status.
        if(allowed || (granted && status.isSuccess())) {
            Terminal terminal = Manager.getTerminal();
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            for(MainSelection sel : toBeProcessed) {
                int prevQuantity = sel.getQuantity();
                int newQuantity = isVoid ? 0 : sel.getQuantity() - 1;
                
                // Only selections that needed a grant are written to the activity log and raised
                // as alerts.
                if(selectionsToBeLogged.contains(sel)) {
                    // The amount taken off is the whole charge for a void, or else one unit's
                    // share by integer division. Example: charge 1000 at quantity 3 removes 333,
                    // so the log shows 1000 going to 667.
                    long charge = isVoid ? sel.getCharge() : sel.getCharge() / sel.getQuantity();
                    long oldPrice = sel.getCharge();
                    order.add(new OrderActivityLog(
                            StoreManager.generateRemoteId(terminal), 
                            store, 
                            order.getId(), 
                            terminal.getId(), 
                            user.getId(), 
                            forcedBy == null ? -1L : forcedBy.getId(), 
                            OrderActivityLog.REMOVE_MAIN_SELECTION, 
                            prevQuantity, 
                            newQuantity, 
                            oldPrice, 
                            oldPrice - charge, 
                            sel.getNameIncludingMultiplierAndPrefix(), 
                            reason));
                    AlertManager.sendSelectionRemoved(store, terminal, user, forcedBy, sel, prevQuantity, newQuantity, oldPrice, oldPrice - charge, reason == null ? "" : reason);
                }
                // A last unit is removed as a whole selection instead of being left at quantity 0.
                if(isVoid || sel.getQuantity() <= 1) {
                    removeSelection(order, sel, requestEventMessage.getForcedByUser(store), reason, true);
                    removed++;
                } else {
                    sel.setQuantity(newQuantity);
                    // The adjustment is the multiplier scaled by 100 and negated, so a multiplier
                    // of 0.5 gives -50.
                    order(sel, -(int)Math.round((100.0 * sel.getMultiplierForCalculation())));
                    Display.displaySelection(order, sel, false);
                    if(newQuantity > prevQuantity) {
                        Manager.fireAddItemActivity(sel, newQuantity - prevQuantity, store, terminal, user, false);
                    } else {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, sel, Integer.valueOf(prevQuantity - newQuantity)));
                    }                
                }
            }
        }

        // If removals leave just one selection and it is a tax adjustment, it is removed as well,
        // so the order is not left holding only an adjustment.
        if(removed > 0 && order.size() == 1) {
            MainSelection selection = order.getSelections().iterator().next();
            if(selection instanceof TaxAdjustmentSelection) {
                removeSelection(order, selection, requestEventMessage.getForcedByUser(store), reason, false);
            }
        }
    }
    
    /**
     * Adds one selection from the request's Selection mappable: an item when one is named, or else
     * a Sacoa selection when the type names that class. With neither, nothing is added and status
     * stays as constructed.
     */
    private static UIResponseEventMessage addSelection(UIRequestEventMessage requestEventMessage, Store store, 
            Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    User user = Manager.getUser();
                    
                    com.selnoto.touchscreen.ui.Selection source = 
                            (com.selnoto.touchscreen.ui.Selection)requestEventMessage.getMappable();
                            
                    if(source.getItem() != null) {
                        Item item = store.getItem(source.getItem());
                        // The menu and section come from the request, and a missing menu raises an
                        // exception that is returned as a Status.
                        Menu menu = (Menu)store.getMenu(source.getMenu());
                        Section section = menu.getSection(item);
                        addSelection(requestEventMessage, store, terminal, user, order, order, item, section, 
                                menu, source, false, status);
                    } else if(source.getType() != null && source.getType().equals(SacoaSelection.class.getName())) {
                        addSacoaSelection(requestEventMessage, store, terminal, user, order, order, source, status);
                    }
                    if(status.isSuccess()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                                new Order(store, order, Manager.getOrderBackupManager()), status);
                    } else {
                        // A nested status, when present, is reported instead of the outer one.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus() == null ? status : status.getStatus());
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));                
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));                
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

	/**
	 * Builds one main or combo selection from a UI selection and adds it to the order or to the
	 * parent combo. Seat and course default to 1.
	 */
	private static MainSelection addSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, RemoteSerializableAdapter parent, Item item, Section section, Menu menu, com.selnoto.touchscreen.ui.Selection source, boolean recursive, Status status) throws Exception {
		ResourceBundle resource = Selnoto.getResourceBundle();
		MainSelection selection = order.newSelection(item, store, menu, user, source.getSeat() == null ? 1 : source.getSeat(), source.getCourse() == null ? 1 : source.getCourse(), source.getQuantity());
		Integer available = selection.getAvailable(); 
		Integer duplicates = null;
		// Availability is compared in hundredths of a unit, so needed is quantity times 100. For
		// quantity 3, needed is 300; an available of 250 fails, and the message reports 250 / 100
		// = 2.
		int needed = 100 * source.getQuantity();
		if (source.getComment() != null) {
			selection.setDescription(source.getComment());
		}
        if (item instanceof ComboItem) {
        	// When the client sends no combo contents, every main item of the combo is added at
        	// zero price.
        	if (source.getSelections() == null || source.getSelections().isEmpty()) {
        		Enumeration mainItems = ((ComboItem)item).getMainItems();
        		while (mainItems.hasMoreElements()) {
        			MainItem mainItem = (MainItem)mainItems.nextElement();
        			MainSelection mainSelection = order.newSelection(mainItem, store, (Menu)store.getMenu(mainItem), user, source.getSeat() == null ? 1 : source.getSeat(), source.getCourse() == null ? 1 : source.getCourse(), 1);
        			mainSelection.setPrice(0L);
        			mainSelection.setPriceCash(0L);
        			((ComboSelection)selection).add(mainSelection);
        		}
        	}
        }
        // Orders of type -9 skip the availability check. A null available also passes.
        if (order.getType() != CustomerOrder.TYPE_REFUND && available != null && available < needed) {
    		String[] params = {Integer.toString(available / 100)};
    		selection.release();
    		selection = null;
    		status.setError(true);
    		status.setStatus(new Status(true, 0, resource.getString("QUANTITY_UNAVAILABLE", params)));
    	} else {
    		Rule rule = item instanceof MainItem ? store.getSelectionChargeRule((MainItem)item) : null;
			RuleManager.apply(store, selection);
    		// With a charge rule or the duplicate setting, the quantity is never set on this
    		// selection. Instead, quantity - 1 copies are added after it, so quantity 3 gives one
    		// selection plus 2 duplicates.
    		if (parent instanceof CustomerOrder && (rule != null || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
    			int add = source.getQuantity() - 1;
    			if (rule != null) {
					order.add(rule, selection);
					if (rule instanceof XForY && ((XForY)rule).isGroupItems()) { //Items purchased with the rule stay grouped together.
						// The group id is this selection's own remote id. The duplicates below
						// copy it, which keeps all units bought under the rule in one group.
						selection.setSelectionGroupRemoteId(selection.getRemoteId());
					}
    			}
    			duplicates = add;
    		} else {
				selection.setQuantity(source.getQuantity());
    		}
    		if (source.getPreparations() != null) {
    			for (Preparation p : source.getPreparations()) {
    				com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
    				selection.add(preparation, preparation.getCharge(item, section, menu), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
    				for (Tax tax : preparation.getTaxAmounts()) {
    					Long amount = preparation.getTaxAmount(item, section, menu, tax);
    					// A null tax amount means the tax does not apply in this item, section and
    					// menu, so it is removed instead of added.
    					if (amount != null) {
    						selection.addTaxAmount(preparation, order.getTax(tax.getName()), amount);
    					} else {
    						selection.removeTaxAmount(preparation, order.getTax(tax.getName()));
    					}
    				}
    			}
    		}
    		if (source.getSelections() != null) {
    			for (com.selnoto.touchscreen.ui.Selection s : source.getSelections()) {
    				if (selection instanceof ComboSelection) {
    					MainItem mainItem = (MainItem)store.getItem(s.getItem());
    					Menu m = (Menu)store.getMenu(mainItem);
    					// Combo contents reuse this method with the combo as parent. In that call
    					// the duplicate and required checks are skipped, because parent is not the
    					// order.
    					MainSelection mainSelection = addSelection(requestEventMessage, store, terminal, user, order, selection, mainItem, m.getSection(mainItem), m, s, true, status);
    					if (status.isSuccess()) {
	    					// A combo part with a ref id takes the addition price of that combo
	    					// group. Without one it is free.
	    					if (s.getRefId() != null) {
	    						ComboGroup comboGroup = (ComboGroup)store.getComboGroup(s.getRefId());
	    						mainSelection.setRefId(s.getRefId());
	    						mainSelection.setPrice(comboGroup.getAdditionPrice(mainItem));
	    						mainSelection.setPriceCash(comboGroup.getAdditionPrice(mainItem));
	    						mainSelection.setPriceCredit(comboGroup.getAdditionPriceCredit(mainItem));
	    					} else {
		    					mainSelection.setPrice(0L);
		    					mainSelection.setPriceCash(0L);
	    					}
    					}
	    				
    				} else {
    					SideItem sideItem = (SideItem)store.getItem(s.getItem());
						MainSelection.Side side = selection.getSide(sideItem);
						SideSelection sideSelection = null;
						// An existing side for the same item is reused, and its quantity is
						// overwritten with the new value rather than added to.
						if (side == null) {
							sideSelection = order.newSideSelection(selection, sideItem, (Menu)store.getMenu(s.getMenu()), user);
							selection.add(sideSelection);
						} else {
							sideSelection = (SideSelection)side.getSelection();
						}
						sideSelection.setQuantity(s.getQuantity());
						if (s.getPreparations() != null) {
							for (Preparation p : s.getPreparations()) {
								com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
								// Side preparation charges are looked up with the parent item,
								// section and menu, not with the side item's own.
								sideSelection.add(preparation, preparation.getCharge(item, section, menu), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
								for (Tax tax : preparation.getTaxAmounts()) {
									Long amount = preparation.getTaxAmount(item, section, menu, tax);
									if (amount != null) {
										sideSelection.addTaxAmount(preparation, order.getTax(tax.getName()), amount);
									} else {
										sideSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
									}
								}
								for (Tax tax : preparation.getTaxAmountsCredit()) {
									Long amount = preparation.getTaxAmountCredit(item, section, menu, tax);
									if (amount != null) {
										sideSelection.addTaxAmountCredit(preparation, order.getTax(tax.getName()), amount);
									} else {
										sideSelection.removeTaxAmountCredit(preparation, order.getTax(tax.getName()));
									}
								}
							}
						}
    				}
    			}
    		}
			if (source.getName() != null) {
				selection.setName(source.getName());
			}
    		// Scale and prompt-price items without a price or weight set an error whose payload is
    		// the serialized selection and its remote id. That error status means the selection is
    		// released further down, so the client keeps only this snapshot.
    		if (source.getPrice() == null && source.getWeight() == null) {
    			if (item.useScale()) {
    				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    				Map map = new HashMap();
    				map.put("useScale", true);
    				map.put("selection", new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(factory, false));
    				map.put("selectionRemoteId", selection.getRemoteId());
    				status.setError(true);
    				status.setStatus(new MappableMap(map));
    			} else if (item.promptForPrice()) {
    				MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
    				Map map = new HashMap();
    				map.put("promptForPrice", true);
    				map.put("selection", new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(factory, false));
    				map.put("selectionRemoteId", selection.getRemoteId());
    				status.setError(true);
    				status.setStatus(new MappableMap(map));
    			}
    		} else if (source.getPrice() != null && source.getWeight() != null) {
    			handleItemPriceAndWeight(requestEventMessage, store, terminal, selection, source.getPrice(), source.getPriceCash(), source.getPriceCredit(), source.getWeight(), source.isWeightManual());
    		} else if (source.getPrice() != null) {
    			handleItemPrice(requestEventMessage, store, terminal, selection, source.getPrice(), source.getPriceCash(), source.getPriceCredit());
    		} else if (source.getWeight() != null) {
    			handleWeight(requestEventMessage, store, selection, source.getWeight(), source.isWeightManual());
    		}
    		if (status.isSuccess()) {
    			if (parent instanceof CustomerOrder) {
    				checkRequired(store, item, section, menu, selection, selection, source, source, status);
    			}
    			if (status.isSuccess()) {
    				if (duplicates != null) {
    					// Each duplicate stands for one unit, so the original is cut to 1 before
    					// it is added. Otherwise a quantity of 3 would be counted as 3 + 2.
    					selection.setQuantity(1);
    				}
    				if (parent instanceof CustomerOrder) {
    					addSelection(store, order, selection, true, !recursive, status);
    				} else {
    					addSelection(store, (ComboSelection)parent, selection, !recursive);
    				}
					// Every copy takes the original's group id. The loop stops at the first copy
					// that comes back null, leaving fewer copies than asked for.
					if (duplicates != null) {
						for (int i = 0; i < duplicates; i++) {
							MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
							if (duplicate != null) {
								duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
							} else {
								break;
							}
						}
					}
		    		// This is fired once for the full requested quantity, not once per duplicate.
		    		Manager.fireAddItemActivity(selection, source.getQuantity(), store, terminal, user, true);
    			} else {
    				selection.release();
    				selection = null;
    			}
    		} else {
    			selection.release();
    			selection = null;
    		}
    	}
    	// Null whenever the quantity, price prompt or required checks failed; the reason is in
    	// status.
    	return selection;
    }

	/**
	 * Adds a Sacoa selection straight to the order with the client's price, name and data. It does
	 * no availability, rule or required checks.
	 */
	private static MainSelection addSacoaSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, RemoteSerializableAdapter parent, com.selnoto.touchscreen.ui.Selection source, Status status) throws Exception {
		Selnoto.getResourceBundle();
		SacoaSelection selection = new SacoaSelection(order);
		Manager.getOrderManager().initSelection(selection, true);
		// When this store parameter is true, each order tax is passed to addDefault on the new
		// selection.
		if (Boolean.parseBoolean(store.getParam("SACOA_TAX_EXEMPT"))) {
			for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
				selection.addDefault(tax);
			}
		}
		if (source.getComment() != null) {
			selection.setDescription(source.getComment());
		}
		selection.setQuantity(source.getQuantity());
		selection.setName(source.getName());
		selection.setPrice(source.getPrice());
		selection.setPriceCash(source.getPriceCash());
		selection.setPriceCredit(source.getPriceCredit());
		selection.setQuantity(source.getQuantity());
		selection.setOrderedBy(user);
		// Sacoa selections are always placed on seat 0.
		selection.setSeat(0);
		selection.setJsonData(source.getJsonData());
		order.add(selection);
		addSelection(store, order, selection, true, false, status);
		Manager.fireAddItemActivity(selection, source.getQuantity(), store, terminal, user, true);
    	return selection;
    }

	/**
	 * Sets price and weight under the order lock. A grouped selection updates every member of its
	 * group, and each member is compared on its own so that only real changes are logged.
	 */
	private static void handleItemPriceAndWeight(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, MainSelection selection, long price, Long priceCash, Long priceCredit, int weight, boolean isWeightManual) throws Exception {
		User user = Manager.getUser();
		User forcedBy = requestEventMessage.getForcedByUser(store);
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
			if (selection.getPrice() != price || selection.getMultiplier() != weight) {
				if (selection.hasSelectionGroupRemoteId()) {
					Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
					Enumeration g = group.elements();
					while (g.hasMoreElements()) {
						selection = (MainSelection)g.nextElement();
						// The charge is read before the price changes so the log records both the
						// old and the new charge.
						long oldPrice = selection.getCharge();
						if (selection.getPrice() != price) {
							selection.setPrice(price);
							// A missing cash price falls back to the main price. The credit price
							// is copied as given, even when null.
							selection.setPriceCash(priceCash == null ? price: priceCash);
							selection.setPriceCredit(priceCredit);
							order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
							Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
						}
						if (selection.getMultiplier() != weight) {
							((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
						}
					}
				} else {
					if (selection.getPrice() != price) {
						long oldPrice = selection.getCharge();
						selection.setPrice(price);
						selection.setPriceCash(priceCash == null ? price: priceCash);
						selection.setPriceCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
					}
					if (selection.getMultiplier() != weight) {
						((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
					}
				}
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}
	
	/**
	 * Wine Emotion and eBeer selections store the entered amount as their set charge; all others
	 * store it as price. Both paths run under the order lock.
	 */
	private static void handleItemPrice(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, MainSelection selection, long price, Long priceCash, Long priceCredit) throws Exception {
		User user = Manager.getUser();
		User forcedBy = requestEventMessage.getForcedByUser(store);
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
			if (selection instanceof WineEmotionSelection || selection instanceof EBeerSelection) {
				// Cash and credit count as changed when exactly one side is null. A stored cash
				// price of 500 against a null priceCash is therefore a change, and so is a null
				// stored value against 500.
				if (selection.getSetCharge() != price 
						|| (selection.getSetChargeCash() != null && !selection.getSetChargeCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getSetChargeCash()))
						|| (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getSetChargeCredit()))) {
					if (selection.hasSelectionGroupRemoteId()) {
						Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
						Enumeration g = group.elements();
						// Unlike the price-and-weight path, each group member is updated and
						// logged without checking whether its own price differs.
						while (g.hasMoreElements()) {
							selection = (MainSelection)g.nextElement();
							long oldPrice = selection.getSetCharge();
							selection.setSetCharge(price);
							selection.setSetChargeCash(priceCash == null ? price: priceCash);
							selection.setSetChargeCredit(priceCredit);
							order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
							Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
						}
					} else {
						long oldPrice = selection.getSetCharge();
						selection.setSetCharge(price);
						selection.setSetChargeCash(priceCash == null ? price: priceCash);
						selection.setSetChargeCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
					}
				}
			} else if (selection.getPrice() != price 
					|| (selection.getPriceCash() != null && !selection.getPriceCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getPriceCash()))
					|| (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getPriceCredit()))) {
				if (selection.hasSelectionGroupRemoteId()) {
					Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
					Enumeration g = group.elements();
					while (g.hasMoreElements()) {
						selection = (MainSelection)g.nextElement();
						long oldPrice = selection.getCharge();
						selection.setPrice(price);
						selection.setPriceCash(priceCash == null ? price: priceCash);
						selection.setPriceCredit(priceCredit);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
					}
				} else {
					long oldPrice = selection.getCharge();
					selection.setPrice(price);
					selection.setPriceCash(priceCash == null ? price: priceCash);
					selection.setPriceCredit(priceCredit);
					order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
					Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
				}
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Sets the weight on the selection, or on every member of its group, under the order lock.
	 * Equal weights are not skipped.
	 */
	private static void handleWeight(UIRequestEventMessage requestEventMessage, Store store, MainSelection selection, int weight, boolean isWeightManual) {
		User user = Manager.getUser();
		Manager.getOrderManager().getOrderLock().lock();
		try {
			com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
			if (selection.hasSelectionGroupRemoteId()) {
				Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
				Enumeration g = group.elements();
				while (g.hasMoreElements()) {
					selection = (MainSelection)g.nextElement();
					((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
				}
			} else {
				((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, isWeightManual);
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}
	
	/**
	 * Checks run in order: preparation groups, then sides, then combo contents. Each later check
	 * runs only while status is still a success. Side checks apply only to main selections on a
	 * menu that has side items.
	 */
	private static boolean checkRequired(Store store, Item item, Section section, Menu menu, Selection rootSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootSource, com.selnoto.touchscreen.ui.Selection source, Status status) {
		checkRequiredPreparationGroups(store, item, section, menu, rootSelection, selection, rootSource, source, status);
		if (status.isSuccess()) {
			if (selection instanceof MainSelection) {
	    		if (menu.getSideItemCount() != 0 ) {
	    			checkRequiredSides(store, item, (MainSelection)selection, source, status);
	    		}
			}
		}
		if (status.isSuccess() && selection instanceof ComboSelection) {
			checkComboSelection(store, (ComboSelection)selection, source, status);
		}
		// The returned value always matches the status.
		return status.isSuccess();
	}

    /**
     * Copies the client's preparation group ids onto a freshly built UI selection tree, recursing
     * into matching children. A null source leaves the selection untouched.
     */
    private static void populatePreparationGroups(com.selnoto.touchscreen.ui.Selection selection, com.selnoto.touchscreen.ui.Selection source) {
        
        if(source != null) {
            selection.setPreparationGroups(source.getPreparationGroups());
            if(selection.getSelections() != null && source.getSelections() != null) {
                int i = 0;
                for(com.selnoto.touchscreen.ui.Selection s : selection.getSelections()) {
                    // Children are paired by position and copied only when their item ids agree. A
                    // mismatched pair is skipped, but later pairs are still compared by index.
                    if(i < source.getSelections().size() && s.getItem().equals(source.getSelections().get(i).getItem())) {
                        populatePreparationGroups(s, source.getSelections().get(i));
                    }
                    i++;
                }
            }
        }
    }
    
    private static boolean checkRequiredPreparationGroups(Store store, Item item, Section section, Menu menu, Selection rootSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootSource, com.selnoto.touchscreen.ui.Selection source, Status status) {
        
        Recipe recipe = (Recipe)selection.getRecipe();
        if(recipe != null) {
            for(Enumeration prepsEnum = recipe.getPreparationGroups();prepsEnum.hasMoreElements();) {
                PreparationGroup prepGroup = (PreparationGroup)prepsEnum.nextElement();
                if(recipe.isRequired(prepGroup)) {
                    // A required group counts as satisfied if the client's source already lists
                    // its id, or if the selection itself already contains it. Only when both fail
                    // is the client prompted.
                    if(source == null || 
                            (source.getPreparationGroups() == null || !source.getPreparationGroups().contains(prepGroup.getId()))) {
                        if(selection instanceof SideSelection && !((SideSelection)selection).contains(prepGroup)
                                || selection instanceof MainSelection && !((MainSelection)selection).contains(prepGroup)) {
                            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                            Map map = new HashMap();
                            com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                                store, null, null, Manager.getOrderBackupManager(), 
                                rootSelection, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                            // With a root source, the whole submitted tree (groups, weight) is
                            // copied into the prompt. Otherwise only the groups of this one side
                            // are carried over, and only when the side is found under the main
                            // selection.
                            if(rootSource != null) {
                                populatePreparationGroups(s, rootSource);
                                s.setWeight(rootSource.getWeight());
                                s.setWeightManual(rootSource.isWeightManual());
                            } else if(source != null && rootSelection instanceof MainSelection && selection instanceof SideSelection) {
                                int index = ((MainSelection)rootSelection).indexOf(selection.getRemoteId());
                                if(index != -1) {
                                    // Relies on the UI selection built from rootSelection listing
                                    // its sides in the same order as rootSelection, so indexOf on
                                    // the main selection also indexes s.getSelections().
                                    com.selnoto.touchscreen.ui.Selection side = s.getSelections().get(index);
                                    if(side != null) {
                                        side.setPreparationGroups(source.getPreparationGroups());
                                    }
                                }
                            }
                            map.put("promptForPreparationGroup", new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, prepGroup).write(factory, false));
                            map.put("selection", s.write(factory, false));
                            map.put("selectionRemoteId", selection.getRemoteId());
                            status.setError(true);
                            status.setStatus(new MappableMap(map));
                            // Only the first missing group is reported. The client answers it and
                            // resubmits, which may surface the next one.
                            break;
                        }
                    }
                }
            }
            
        }
        
        // Status is shared through the recursion, so once any level has set an error, no further
        // sides are checked and the error propagates up.
        if(status.isSuccess()) { 
            if(selection instanceof MainSelection) {
                for(MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                    com.selnoto.touchscreen.ui.Selection sideSource = null;
                    if(source != null && source.getSelections() != null) {
                        for(com.selnoto.touchscreen.ui.Selection s : source.getSelections()) {
                            // A side source is the first submitted child with the same menu and
                            // item id. Unmatched sides are checked with a null source.
                            if(s.getMenu() == side.getSelection().getMenuId() && s.getItem() != null && s.getItem() == side.getSelection().getItem(store, false, false).getId()) {
                                sideSource = s;
                                break;
                            }
                        }
                    }
                    Item sideItem = menu.getSideItem(side.getSelection().getRecipe());
                    checkRequiredPreparationGroups(store, sideItem, section, menu, rootSelection, side.getSelection(), rootSource, sideSource, status);
                    if(status.isError()) {
                        break;
                    }
                }
            }
            
        }
        return status.isSuccess();
    }

    private static boolean checkRequiredSides(Store store, Item item, MainSelection selection, com.selnoto.touchscreen.ui.Selection source, Status status) {
        // Sides are only counted when the client sent a selection without children. Example: side
        // count 2 and active sides of quantity 1 give 1 < 2, so the client is prompted for sides.
        if(source != null && source.getSelections() == null) {
            int sides = 0;
            for(MainSelection.Side side : selection.getActiveSides()) {
                sides += side.getSelection().getQuantity();
            }
            if(sides < selection.getSideCount()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = new HashMap();
                MainSelection m = selection;
                // Use the combo selection as the root when the main selection belongs to a combo.
                if(m.getParent() instanceof ComboSelection) {
                    m = (MainSelection)selection.getParent();
                }
                com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                    store, null, null, Manager.getOrderBackupManager(), 
                    m, new ArrayList<Selection>(), new ArrayList<String>(),
                    Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                    Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                if(source != null) {
                    populatePreparationGroups(s, source);
                    s.setWeight(source.getWeight());
                    s.setWeightManual(source.isWeightManual());
                }
                
                map.put("promptForSides", new com.selnoto.touchscreen.ui.Item(store, item).write(factory, false));
                map.put("selection", s.write(factory, false));
                map.put("selectionRemoteId", selection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
            
        return status.isSuccess();
    }
    
    private static boolean checkComboSelection(Store store, ComboSelection comboSelection, com.selnoto.touchscreen.ui.Selection source, Status status) {
        
        if(comboSelection.getComboItem() != null) {
            com.selnoto.touchscreen.ComboItem comboItem = (com.selnoto.touchscreen.ComboItem)comboSelection.getComboItem();
            ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
            // Working copy of the active selections; each one matched to a main item is removed
            // from it.
            for(MainSelection selection : comboSelection.getActiveSelections()) {
                selections.add(selection);
            }
            // Stops at the first main item with no matching selection.
            for(Enumeration e = comboItem.getMainItems();e.hasMoreElements() && status.isSuccess();) {
                MainItem mainItem = (MainItem)e.nextElement();
                Menu mainItemMenu = (Menu)store.getMenu(mainItem);
                boolean found = false;
                if(mainItemMenu != null) {
                    mainItemMenu.getSection(mainItem);
                    int i = 0;
                    for(MainSelection selection : comboSelection.getActiveSelections()) {
                        // Only selections with refId -1 can satisfy a main item.
                        if(selection.getRefId() == -1) {
                            if(selection.getMenuId() == mainItemMenu.getId() && selection.getRecipe().getId() == mainItem.getRecipe().getId()) {
                                selections.remove(selection);
                                found = true;
                                break;
                            }
                        }
                        i++;
                    }
                }
                if(!found){ 
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                    Map map = new HashMap();
                    com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), comboSelection, new ArrayList<Selection>(), new ArrayList<String>(), 
                        Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                    if(source != null) {
                        populatePreparationGroups(s, source);
                        s.setWeight(source.getWeight());
                        s.setWeightManual(source.isWeightManual());
                    }
                    map.put("promptForMainItem", new com.selnoto.touchscreen.ui.Item(store, mainItem).write(factory, false));
                    map.put("selection", s.write(factory, false));
                    status.setError(true);
                    status.setStatus(new MappableMap(map));
                    break;
                }
            }
            if(status.isSuccess()) {
                int i = 0;
                for(MainSelection selection : comboSelection.getActiveSelections()) {
                    Item item = selection.getItem(store, false, false);
                    Menu menu = (Menu)store.getMenu(item);
                    com.selnoto.touchscreen.ui.Selection selectionSource = null;
                    // Submitted children are paired with active selections purely by position.
                    if(source != null && source.getSelections() != null && i < source.getSelections().size()) {
                        selectionSource = source.getSelections().get(i);
                    }
                    if(!checkRequired(store, item, menu.getSection(item), menu, comboSelection, selection, source, selectionSource, status)) {
                        break;
                    }
                    i++;
                }
            } 
                
            if(status.isSuccess() && comboItem.getComboGroupCount() > 0) {
                for(Enumeration e = comboItem.getComboItemComboGroups(); e.hasMoreElements(); ) {
                    ComboItem.ComboItemComboGroup g = (ComboItem.ComboItemComboGroup)e.nextElement();
                    ComboGroup comboGroup = (ComboGroup)g.getComboGroup();
                    int count = comboSelection.getComboGroupItemCount(comboGroup);
                    // The count must match exactly, so both too few and too many items in a group
                    // trigger the prompt.
                    if(count != g.getItemCount()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map map = new HashMap();
                        com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                            store, null, null, Manager.getOrderBackupManager(), 
                            comboSelection, new ArrayList<Selection>(), new ArrayList<String>(),
                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                        if(source != null) {
                            populatePreparationGroups(s, source);
                        }
                        map.put("promptForComboGroup", new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, comboItem.getItemCount(comboGroup)).write(factory, false));
                        map.put("selection", s.write(factory, false));
                        status.setError(true);
                        status.setStatus(new MappableMap(map));
                        break;
                    }
                }
            }
        }
        return status.isSuccess();
    }

    
    /**
     * Defaults to no display and to calling order() for the new selection.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, Status status) {
        return addSelection(store, order, selection, false, true, status);
    }
    
    /**
     * Adds the selection to the order, then undoes the add if the tab funds threshold is reached.
     * Returns whether the selection stayed in the order.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, boolean allowDisplay, boolean callOrder, Status status) {

        Boolean paidCredit = order.getPaidCredit();
        boolean added = false;
        boolean isAllHold = false;
        int size = order.size();
        Date requestedDate = order.getRequestedDate();
        // Hold state is computed before the add so the new selection does not affect it. An empty
        // order with a requested date counts as all on hold.
        if(requestedDate != null) {
            if(order.isEmpty() || order.isAllHold(requestedDate)) {
                isAllHold = true;
            }
        }
        // Pricing is switched before adding. A null paid-credit flag is treated as false.
        selection.switchPricing(store, paidCredit != null && paidCredit);
        order.add(selection);
        RuleManager.applyDonation(store, selection);
        // Orders of type -9 skip the tab funds check and are always kept.
        if(order.getType() != CustomerOrder.TYPE_REFUND) {
            if(!order.isTabFundsThresholdReached(store, Manager.getUser(), true, status)) {
                added = true;
                // order() is only called when the order grew, so an add that did not create a new
                // line is not sent again. Quantity is sent scaled by 100 and rounded: quantity 2
                // with multiplier 1.5 gives 300.
                if(callOrder && order.size() > size) {
                    order(selection, (int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                }
                if(allowDisplay) {
                    Display.displaySelection(order, selection, false);
                }
            } else {
                // Rolls back the add made above when the threshold is reached.
                order.remove(selection);
            }
        } else {
            added = true;
            if(allowDisplay) {
                Display.displaySelection(order, selection, false);
            }
        }
        if(added) {
            // A future order takes precedence over the requested-date hold.
            if(order.isFutureOrder()) {
                selection.setIndefiniteHold();
            } else if(isAllHold) {
                selection.setHold(requestedDate);
            }
        }
        return added;
    }
    
    /**
     * Returns true only when callOrder is set and the combo's active count grew. An add with
     * callOrder false still changes the combo but returns false.
     */
    public static boolean addSelection(Store store, ComboSelection comboSelection, MainSelection selection, boolean callOrder) {

        Boolean paidCredit = comboSelection.getPaidCredit();
        boolean added = false;
        int size = comboSelection.getActiveSelectionCount();
        selection.switchPricing(store, paidCredit != null && paidCredit);
        comboSelection.add(selection);
        if(callOrder && comboSelection.getActiveSelectionCount() > size) {
            // Unlike the order variant, this one uses the absolute quantity.
            order(selection, (int)Math.round(100 * selection.getAbsoluteQuantity() * selection.getMultiplierForCalculation()));
            added = true;
        }
        return added;
    }    
    
    private static UIResponseEventMessage addRemovePreparations(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        // All order access happens under the order lock, released in the finally below even on
        // exceptions.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order checked out on this terminal can be changed.
                if(order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if(selection != null && selection.getRecipe() != null) {
                        MainSelection ms = null;
                        if(selection instanceof MainSelection) {
                            ms = (MainSelection)selection;
                        } else if(selection instanceof SideSelection) {
                            // A side's parent is taken to be its MainSelection; the whole main
                            // selection is cloned so side changes can be trial-run.
                            ms = (MainSelection)selection.getParent();
                        }
                        if(ms != null) {
                            Menu menu = (Menu)store.getMenu(selection.getMenuId());
                            Item item = selection instanceof MainSelection ? menu.getMainItem(selection.getRecipe()) : menu.getSideItem(selection.getRecipe());
                            Section section = menu.getSection(item);
                            // The clone is released in the finally block whether or not the
                            // changes succeed.
                            MainSelection clone = Manager.getOrderManager().cloneSelection(order, ms, true);
                            try {
                                Status status = new Status();
                                // Apply to a clone first so the real selection is only changed when it succeeds.
                                addRemovePreparations(requestEventMessage, store, terminal, item, section, menu, order, 
                                    clone.getRemoteId().equals(selectionRemoteId) ? clone : clone.getSelection(selectionRemoteId), false, status);
                                // The real selection is only changed after the clone pass
                                // succeeded, and only that second pass fires activity.
                                if(status.isSuccess()) {
                                    addRemovePreparations(requestEventMessage, store, terminal, item, section, menu, order, 
                                        ms.getRemoteId().equals(selectionRemoteId) ? ms : ms.getSelection(selectionRemoteId), true, status);
                                    if(status.isSuccess()) {
                                        Display.displaySelection(order, ms, false);
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                } else if(status.getStatus() != null && status.getStatus() instanceof PermissionDenied) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else if(status.getStatus() != null && status.getStatus() instanceof MappableMap && ((MappableMap)status.getStatus()).getMap().containsKey("promptForReason")) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus());
                                }
                                // Falls back to the whole status when no response was generated
                                // from the payload.
                                if(responseEventMessage == null) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                }
                            } finally {
                                clone.release();
                            }
                        }
                    }           
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return responseEventMessage;
    }
    
    /**
     * Makes the selection's preparations equal to those in the request. Anything missing from the
     * request is removed, then every requested preparation is added with its charges and taxes.
     */
    private static void addRemovePreparations(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, Selection selection, boolean fireActivity, Status status) throws Exception {
    
        Boolean paidCredit = selection.getPaidCredit();
        ArrayList<com.selnoto.touchscreen.Preparation> preparations = getPreparations(store, requestEventMessage);        
        ArrayList<com.selnoto.touchscreen.Preparation> removePreparations = new ArrayList<com.selnoto.touchscreen.Preparation>();
        ArrayList<OrderActivityLog> orderActivityLogs = new ArrayList<OrderActivityLog>();
        ArrayList<ActivityEvent> activityEvents = new ArrayList<ActivityEvent>();
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        for(com.selnoto.Preparation p : selection.getPreparations()) {
            if(preparations.contains(p) == false) {
                removePreparations.add((com.selnoto.touchscreen.Preparation)p);
            }
        }
        if(!removePreparations.isEmpty()) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_PREPARATION_COMMENTS"));
            for(com.selnoto.touchscreen.Preparation preparation : removePreparations) {
                Selection.PreparationCharge prepCharge = selection.getPreparationCharge(preparation);
                Selection.PreparationCharge oldPrepCharge = Manager.getOrderBackupManager().getBackupOrderPreparationCharge(prepCharge);
                // A charge absent from the backup was added since checkout and can be removed
                // without permission. Otherwise REMOVE_ITEM must be granted, and the outcome is
                // reported through status.
                if(oldPrepCharge == null || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, preparation), status)) {
                    // A reason is demanded only for previously recorded preparations, and only
                    // when REMOVE_PREPARATION_COMMENTS parses as true.
                    if(oldPrepCharge == null || !promptRemoveComments || reason != null) {
                        if(oldPrepCharge != null) {
                            orderActivityLogs.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), 
                                terminal.getId(), user.getId(), 
                                forcedBy == null ? -1 : forcedBy.getId(), 
                                OrderActivityLog.REMOVE_PREPARATION,
                                selection.getAbsoluteQuantity(), 0, 
                                selection.getAbsoluteQuantity() * oldPrepCharge.getCharge(), 0L, 
                                preparation.getName(), 
                                reason));
                        }
                        selection.remove(preparation);
                        activityEvents.add(new ActivityEvent(ActivityEvent.REMOVE_PREP, selection.getPreparationCharge(preparation), selection));
                    } else {
                        // Prompting for a reason sets the status, so the additions below are
                        // skipped.
                        Application.generatePromptForReason(status);
                        break;
                    }
                }
            }
        }
        if(status.isSuccess()) {
            for(com.selnoto.touchscreen.Preparation preparation : preparations) {
                selection.add(preparation, preparation.getCharge(item, section, menu).longValue(), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
                for(Tax tax : preparation.getTaxAmounts()) {
                    Long amount = preparation.getTaxAmount(item, section, menu, tax);
                    if(amount != null) {
                        selection.addTaxAmount(preparation, order.getTax(tax.getName()), amount.longValue());
                    } else {
                        selection.removeTaxAmount(preparation, order.getTax(tax.getName()));
                    }
                }
                // Pricing is reapplied after each add so the new preparation charges follow the
                // credit pricing.
                selection.switchPricing(store, paidCredit != null && paidCredit);
                activityEvents.add(new ActivityEvent(ActivityEvent.ADD_PREP, selection.getPreparationCharge(preparation), selection));
            }
        }
        
        // Logs and events are only committed on the pass that changes the real selection; the
        // clone pass discards them.
        if(fireActivity) {
            for(OrderActivityLog orderActivityLog : orderActivityLogs) {
                order.add(orderActivityLog);
            }
            for(ActivityEvent activityEvent : activityEvents) {
                Manager.fireActivity(activityEvent);
            }
        }
    }

    private static UIResponseEventMessage getSelectionPreparationGroupByPreparation(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String preparationId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // The lock is taken before the try, so the finally only unlocks a lock this thread
        // actually holds.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    // A non-numeric id makes parseLong throw NumberFormatException. The catch
                    // below turns it into an error Status carrying the exception message.
                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(preparationId));
                    if(selection != null && selection.getRecipe() != null) {
                        PreparationGroup preparationGroup = null;
                        Enumeration g = selection.getRecipe().getPreparationGroups();
                        while(g.hasMoreElements()) {
                            PreparationGroup group = (PreparationGroup)g.nextElement();
                            // Groups on the selection's own recipe are checked first. The
                            // store-wide lookup below is only a fallback when none of them
                            // contains the preparation.
                            if(group.contains(preparation)) {
                                preparationGroup = group;
                                break;
                            }
                        }
                        if(preparationGroup == null) {
                            preparationGroup = store.getPreparationGroup(true, preparation);
                        }
                        // If no group is found, no response is built and the method returns null.
                        if(preparationGroup != null) {
                            Item item = selection.getItem(store, false, false);
                            Menu menu = (Menu)store.getMenu(item);
                            Section section = menu.getSection(item);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                        }
                    }
                } else {
                    // Only one order can be checked out at a time, and it must match the requested
                    // remote id.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroupByPreparation."));
            }            
        } catch(Exception e) {            
            // Any failure inside the lock is reported as an error Status instead of being thrown
            // to the caller.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getSelectionPreparationGroup(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String preparationGroupId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    PreparationGroup preparationGroup = (PreparationGroup)store.getPreparationGroup(Long.parseLong(preparationGroupId));
                    // An unknown group id leaves the response null.
                    if(preparationGroup != null) {
                        Item item = selection.getItem(store, false, false);
                        Menu menu = (Menu)store.getMenu(item);
                        Section section = menu.getSection(item);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroup."));
            }            
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getSelectionComboGroup(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String comboGroupId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    ComboGroup comboGroup = (ComboGroup)store.getComboGroup(Long.parseLong(comboGroupId));
                    // A response is built only for combo selections. Any other selection type, or
                    // an unknown group id, returns null.
                    if(comboGroup != null && selection instanceof ComboSelection) {
                        // Passes along the number of items this selection already counts toward
                        // the combo group.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, ((ComboSelection)selection).getComboGroupItemCount(comboGroup)));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionComboGroup."));
            }
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }    

    private static UIResponseEventMessage addRemoveSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    // A missing selection or a non-main selection returns null.
                    if(selection != null && selection instanceof MainSelection) {
                        MainSelection main = (MainSelection)selection;
                        Menu menu = (Menu)store.getMenu(selection.getMenuId());
                        // A selection with no recipe passes null item and section to the
                        // add/remove logic.
                        Item item = selection.getRecipe() == null ? null : menu.getMainItem(selection.getRecipe());
                        Section section = item == null ? null : menu.getSection(item);

                        // Validate the change on a clone first, then apply it to the real selection
                        MainSelection clone = Manager.getOrderManager().cloneSelection(order, main, true);
                        try {
                            Status status = new Status();
                            // Dry run on the clone, flagged by the trailing true. The real
                            // selection is changed only if this run leaves the status successful,
                            // so a rejected change never touches the live order.
                            boolean prompt = addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, clone, status, true);
                            if(status.isSuccess()) {
                                // Same change, now applied to the real selection through the
                                // overload that passes false. The status object from the dry run
                                // is reused.
                                addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, main, status);
                                // The menu response is built from a fresh Order view, so it
                                // reflects the change just applied.
                                responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), main, null);
                            } else {
                                // When the dry run asks for a prompt, or fails on a permission
                                // denial, the whole Status goes back so the client gets that
                                // detail. Otherwise only the inner status object is sent.
                                if(prompt || (status.getStatus() instanceof PermissionDenied)) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus());
                                }
                            }
                        } finally {
                            // Runs on every path, including exceptions, and before the outer
                            // finally gives up the order lock.
                            clone.release();
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveSelections."));
            }            
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }    

    /**
     * Applies the change to the given selection for real, passing false where the dry run passes
     * true.
     */
    private static boolean addRemoveSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status) throws Exception {
        return addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, selection, status, false);
    }

    /**
     * Makes the main or combo selection match the requested list. It first removes what the
     * request no longer lists, then adds new entries and adjusts quantities. It returns true when
     * a reason prompt was generated and the request has to be resent with a reason.
     */
    private static boolean addRemoveSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status, boolean validate) throws Exception {
        
        Boolean paidCredit = order.getPaidCredit();
        boolean prompt = false;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Map map = ((MappableMap)requestEventMessage.getMappable()).getMap();
        String reason = getReason(requestEventMessage);
        
        ArrayList<com.selnoto.touchscreen.ui.Selection> selections = new ArrayList<com.selnoto.touchscreen.ui.Selection>();
        ArrayList<Long> items = new ArrayList<Long>();
        HashMap<Long, ArrayList<Long>> itemsByRefId = new HashMap<Long, ArrayList<Long>>();
        
        // Only grantedRemoval needs a starting value; promptRemoveComments and allowed are always
        // assigned before they are read.
        boolean promptRemoveComments, allowed, grantedRemoval = false;
        
        // Each request entry becomes a ui Selection. items collects every requested item id, and
        // itemsByRefId groups them by combo group ref id for the removal checks below.
        for(Object o : (ArrayList)map.get("selections")) {
           
            com.selnoto.touchscreen.ui.Selection s = factory.create(com.selnoto.touchscreen.ui.Selection.class, (Map)o);
            selections.add(s);
            items.add(s.getItem());
            
            if(s.getRefId() != null) {

                ArrayList<Long> list = itemsByRefId.get(s.getRefId());
                if(list == null) {

                    list = new ArrayList<Long>();
                    itemsByRefId.put(s.getRefId(), list);
                    
                }

                list.add(s.getItem());
                
            }
            
        }
        
        if(selection instanceof ComboSelection) {
            
            ComboSelection comboSelection  = (ComboSelection)selection;
            ArrayList<MainSelection> removableMainSelections = new ArrayList<MainSelection>();
            promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));

            for(MainSelection main : comboSelection.getActiveSelections()) {
            
                Item i = main.getItem(store, false, false);
                // Main selections with refId -1 are never removed here. Others are removed when
                // the request lists no item with their id under their combo group ref id.
                if(main.getRefId() != -1) {
                    
                    ArrayList<Long> refList = itemsByRefId.get(main.getRefId());
                    if(refList == null || !refList.contains(i.getId())) {
                        
                        removableMainSelections.add(main);
                        
                    }
                    
                }
                
            }
            
            for(MainSelection main : removableMainSelections) {
                
                MainSelection oldMain = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(main);
                // A removal needs no authorization when there is no backup copy of this main
                // selection or its quantity has grown past the backed-up quantity. Otherwise
                // REMOVE_ITEM must be granted.
                allowed = oldMain == null || oldMain.getQuantity() < main.getQuantity();
                // grantedRemoval is assigned inside the condition, so once one removal is
                // authorized every later removal in this call reuses that grant and no further
                // REMOVE_ITEM request is made.
                if(allowed || grantedRemoval || (grantedRemoval = requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, main), status))) {

                    // An activity log entry is written only for removals that needed authorization
                    // and carry a non-zero charge. The logged price is the combo's absolute
                    // quantity times the charge, so 2 * 150 = 300.
                    if(!allowed && main.getCharge() != 0) {
                        
                        // When the store requires removal comments and no reason was sent, a
                        // reason prompt is generated and the loop stops. Removals made earlier in
                        // the loop stay in effect, and the method returns true.
                        if(promptRemoveComments && reason == null) {

                            Application.generatePromptForReason(status);
                            prompt = true;
                            break;
                            
                        }
                        
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_COMBO_MAIN_SELECTION, main.getAbsoluteQuantity(), 0, comboSelection.getAbsoluteQuantity() * main.getCharge(), 0, main.getNameIncludingMultiplierAndPrefix(), reason));
                        
                    }
                    
                    comboSelection.remove(main);
                    if(!validate) {
                        
                        // The amount is hundredths of absolute quantity times multiplier, negated
                        // for a removal. For example, quantity 1 with multiplier 0.5 gives -50.
                        order(main, -(int)Math.round(100 * main.getAbsoluteQuantity() * main.getMultiplierForCalculation()));
                        
                    }
                    
                }
                
            }
            
        } else {
            
            promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
            ArrayList<MainSelection.Side> removableSides = new ArrayList<MainSelection.Side>();
            // Sides whose item cannot be resolved are kept. Any other side is removed unless its
            // item id appears anywhere in the request, regardless of ref id.
            for(MainSelection.Side side : selection.getActiveSides()) {

                Item i = side.getSelection().getItem(store, false, false);
                if(i != null) {

                    if(!items.contains(i.getId())) {

                        removableSides.add(side);

                    }
                    
                }
                
            }
            
            Selection sideSel;
            SideSelection oldSide;
            for(MainSelection.Side side : removableSides) {

                sideSel = side.getSelection();
                oldSide = (SideSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sideSel);
                // Any side present in the backup needs authorization to be removed. Only sides
                // added since the backup come off freely.
                allowed = oldSide == null;

                if(allowed || grantedRemoval || (grantedRemoval = requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sideSel), status))) {

                    // A log entry is written only when the side had extras, or was not a default
                    // side but had an addition price.
                    if(!allowed && (side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && sideSel.getAdditionPrice() != 0))) {

                        if(promptRemoveComments && reason == null) {

                            Application.generatePromptForReason(status);
                            prompt = true;
                            break;
                            
                        }
                        
                        long charge = side.getCharge();
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION, sideSel.getAbsoluteQuantity(), 0, selection.getAbsoluteQuantity() * charge, 0, sideSel.getNameIncludingMultiplierAndPrefix(), reason));
                        
                    }
                    
                    // The quantity is read once before the loop, so remove is called exactly once
                    // per unit and the activity event carries the full count.
                    int removeCount = sideSel.getQuantity();
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_SIDE, sideSel, removeCount));
                    for(int count = 0; count < removeCount; count++) {

                        selection.remove(sideSel);
                        
                    }
                    
                }
                
            }
            
        }
        
        // Update Selections
        if(status.isSuccess()) {
            
            for(com.selnoto.touchscreen.ui.Selection s : selections) {

                if(selection instanceof ComboSelection) {
                    
                    // For combos, request entries without a ref id are ignored.
                    if(s.getRefId() != null) {

                        ComboSelection comboSelection = (ComboSelection)selection;
                        ComboGroup comboGroup = (ComboGroup)store.getComboGroup(s.getRefId());
                        MainItem mainItem = (MainItem)store.getItem(s.getItem());
                        Menu m = (Menu)store.getMenu(mainItem);
                        MainSelection main = m == null ? null : comboSelection.getMainSelection(m, comboGroup, mainItem);
                        Integer q = s.getQuantity();
                        MainSelection backup = null;

                        // When the group's main selection is not on the combo, the backup copy of
                        // the combo is searched so that a previously saved selection can be
                        // restored instead of created.
                        if(main == null) {
                            
                            ComboSelection backupComboSelection = (ComboSelection)Manager.getOrderBackupManager().getBackupOrderSelection(comboSelection);
                            if(backupComboSelection != null) {
                                
                                backup = (com.selnoto.touchscreen.MainSelection)backupComboSelection.getMainSelection(m, comboGroup, mainItem);
                                
                            }
                            
                        }
                             
                        if(main == null) {

                            boolean addedNew = false;
                            if(backup != null) {

                                // The restored clone keeps its identity but is stripped of sides,
                                // preparations and changes, because the request entry supplies
                                // those again. The sides are released before they are dropped.
                                main = Manager.getOrderManager().cloneSelection(order, backup, true);

                                for(MainSelection.Side side : main.getSides()) {
                                
                                    side.getSelection().release();
                                    
                                }
                                
                                main.removeAllSides();
                                main.removeAllPreparations();
                                main.removeAllChanges();
                                
                            } else {
                            
                                main = order.newSelection(mainItem, store, m, user, comboSelection.getSeat(), comboSelection.getCourse(), 1);
                                // addedNew marks only brand-new selections. A restored clone fires
                                // no add-item activity.
                                addedNew = true;
                                
                            }

                            // The combo group's addition price replaces the item's own price. The
                            // cash price equals the standard price, and the credit price is set
                            // separately and chosen later by switchPricing.
                            main.setPrice(comboGroup.getAdditionPrice(mainItem));
                            main.setPriceCash(comboGroup.getAdditionPrice(mainItem));
                            main.setPriceCredit(comboGroup.getAdditionPriceCredit(mainItem));

                            Long amount;
                            CustomerOrderTax orderTax;
                            // Only taxes that already exist on the order are applied. A null
                            // amount from the combo group removes that tax from the selection.
                            for(Tax tax : comboGroup.getAdditionTaxAmounts(mainItem)) {
                                
                                orderTax = (CustomerOrderTax)order.getTax(tax.getName());
                                if(orderTax != null) {
                                
                                    amount = comboGroup.getAdditionTaxAmount(mainItem, tax);
                                    if(amount != null) {
                                        
                                        main.addAdditionTaxAmount(orderTax, amount);
                                        
                                    } else {
                                        
                                        main.removeAdditionTaxAmount(orderTax);
                                        
                                    }
                                    
                                }
                                
                            }
                            
                            // The ref id ties the selection to its combo group, and the removal
                            // pass matches on it.
                            main.setRefId(comboGroup.getId());
                            main.setQuantity(q);
                            
                            // Validation adds the selection to the combo directly. Otherwise
                            // addSelection is used, and order(...) is only called outside
                            // validation.
                            if(validate) {
         
                                comboSelection.add(main);
                                
                            } else {
                                
                                addSelection(store, comboSelection, main, true);
                                
                            }
                            
                            // Preparations
                            if(s.getPreparations() != null) {
                                
                                for(Preparation p : s.getPreparations()) {
                                    
                                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
                                    main.add(preparation, preparation.getCharge(mainItem, section, menu), preparation.getCharge(mainItem, section, menu), preparation.getChargeCredit(mainItem, section, menu));
                                    Long preparationTaxAmount;
                                    for(Tax tax : preparation.getTaxAmounts()) {
                                        
                                        preparationTaxAmount = preparation.getTaxAmount(mainItem, section, menu, tax);
                                        if(preparationTaxAmount != null) {
                                            
                                            main.addTaxAmount(preparation, order.getTax(tax.getName()), preparationTaxAmount.longValue());
                                            
                                        } else {
                                            
                                            main.removeTaxAmount(preparation, order.getTax(tax.getName()));
                                            
                                        }
                                        
                                    }
                                    
                                }
                                
                            }

                            // Children and Preparations
                            if(s.getSelections() != null) {

                                for(com.selnoto.touchscreen.ui.Selection side : s.getSelections()) {
                                    
                                    SideItem sideItem = (SideItem)store.getItem(side.getItem());
                                    SideSelection sideSelection = order.newSideSelection(main, sideItem, m, user);
                                    main.add(sideSelection);
                                    sideSelection.setQuantity(side.getQuantity());
                                    
                                    if(side.getPreparations() != null) {
                                
                                        for(Preparation p : side.getPreparations()) {
                                    
                                            com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
                                            sideSelection.add(preparation, preparation.getCharge(sideItem, section, m), preparation.getCharge(sideItem, section, m), preparation.getChargeCredit(sideItem, section, m));
                                            Long sideItemPreparationTaxAmount;
                                            for(Tax tax : preparation.getTaxAmounts()) {
                                                
                                                sideItemPreparationTaxAmount = preparation.getTaxAmount(sideItem, section, m, tax);
                                                if(sideItemPreparationTaxAmount != null) {
                                                    
                                                    sideSelection.addTaxAmount(preparation, order.getTax(tax.getName()), sideItemPreparationTaxAmount.longValue());
                                                    
                                                } else {
                                                    
                                                    sideSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
                                                    
                                                }
                                                
                                            }
                                            
                                        }
                                            
                                    }

                                }
                                
                            }

                            // Add-item activity fires only for new selections outside validation
                            // that pass the required-choice check. A selection that fails the
                            // check stays on the combo.
                            if(status.isSuccess() && checkRequired(store, mainItem, m.getSection(mainItem), m, comboSelection, main, null, s, status)) {

                                if(addedNew && !validate) {

                                    Manager.fireAddItemActivity(main, q, store, terminal, user, false);
                                    
                                }
                                
                            }
                        
                        } else {

                            if(main.getQuantity() > q.intValue()) {
                            
                                MainSelection oldMain = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(main);
                                allowed = oldMain == null || oldMain.getQuantity() < main.getQuantity();
                                promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
                                if(allowed || grantedRemoval || (grantedRemoval = requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, main), status))) {

                                    if(!allowed && main.getCharge() != 0) {

                                        if(promptRemoveComments && reason == null) {

                                            Application.generatePromptForReason(status);
                                            prompt = true;
                                            // The break leaves the loop over requested selections,
                                            // so neither this quantity change nor any later
                                            // request entry is applied.
                                            break;
                                            
                                        }

                                        // This is the share of the charge for the removed units,
                                        // using integer division. For example, quantity 3, charge
                                        // 300 and new quantity 1 give 2 * 300 / 3 = 200, so the
                                        // logged price drops from 300 to 100 when the combo's
                                        // absolute quantity is 1.
                                        long charge = ((main.getQuantity() - q.intValue()) * main.getCharge()) / main.getQuantity();
                                        long oldPrice = comboSelection.getAbsoluteQuantity() * main.getCharge();
                                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_COMBO_MAIN_SELECTION, main.getAbsoluteQuantity(), comboSelection.getAbsoluteQuantity() * q.intValue(), oldPrice, oldPrice - (comboSelection.getAbsoluteQuantity() * charge), main.getNameIncludingMultiplierAndPrefix(), reason));
                                        
                                    }
                                    
                                }
                                
                            }
                            
                            if(main.getQuantity() != q.intValue()) {
                                
                                if(!validate) {
                                    
                                    // The delta is scaled by the combo quantity. For example,
                                    // combo quantity 2, new quantity 3, old quantity 1 and
                                    // multiplier 1 give round(100 * 2 * 2 * 1) = 400.
                                    order(main, (int)Math.round(100 * comboSelection.getQuantity() * (q.intValue() - main.getQuantity()) * main.getMultiplierForCalculation()));
                                    
                                }
                                
                                main.setQuantity(q);
                                Display.displaySelection(order, main, false);
                                
                            }

                        }
                        
                    }

                } else {
             
                    // Sides 
                    SideItem sideItem = (SideItem)store.getItem(s.getItem());
                    // With grouped side buttons an existing side is adjusted in place. Otherwise
                    // every request entry adds a new side selection, even for an item already
                    // present.
                    if(menu.isGroupSideButtons() && selection.contains(sideItem)) {

                        MainSelection.Side side = selection.getSide(sideItem);
                        if(side != null) {

                            Selection sideSel = side.getSelection();
                            if(sideSel.getQuantity() > s.getQuantity()) {
                             
                                SideSelection oldSide = (SideSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sideSel);
                                // A side quantity can be lowered freely down to the backed-up
                                // quantity. Going below it, for example from 3 to 1 when the
                                // backup held 2, needs REMOVE_ITEM.
                                allowed = oldSide == null || oldSide.getQuantity() <= s.getQuantity();
                                promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                                if(allowed || grantedRemoval || (grantedRemoval = requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sideSel), status))) {

                                    if(!allowed && (side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && sideSel.getAdditionPrice() != 0))) {

                                        if(promptRemoveComments && reason == null) {
                                        
                                            Application.generatePromptForReason(status);
                                            prompt = true;
                                            break;
                                            
                                        }

                                        // This is the share of the side charge for the removed
                                        // units. For example, quantity 4, charge 100 and new
                                        // quantity 1 give 3 * 100 / 4 = 75. The division
                                        // truncates.
                                        long charge = ((sideSel.getQuantity() - s.getQuantity()) * side.getCharge()) / sideSel.getQuantity();
                                        long oldPrice = selection.getAbsoluteQuantity() * side.getCharge();
                                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_SIDE_SELECTION, sideSel.getAbsoluteQuantity(), selection.getAbsoluteQuantity() * s.getQuantity(), oldPrice, oldPrice - (selection.getAbsoluteQuantity() * charge), sideSel.getNameIncludingMultiplierAndPrefix(), reason));

                                    }
                                    
                                    // The count is the signed difference, so a reduction fires a
                                    // negative quantity.
                                    Manager.fireAddItemActivity(sideSel, s.getQuantity() - sideSel.getQuantity(), store, terminal, user, false);

                                    sideSel.setQuantity(s.getQuantity());
                                  
                                }
                                
                            } else if(sideSel.getQuantity() != s.getQuantity()) {
                                
                                Manager.fireAddItemActivity(sideSel, s.getQuantity() - sideSel.getQuantity(), store, terminal, user, false);

                                sideSel.setQuantity(s.getQuantity());
                                
                            }

                        }

                        // The selection is redisplayed even when getSide found no side.
                        Display.displaySelection(order, selection, false);
                    
                    } else {

                        // New
                        SideSelection sideSelection = order.newSideSelection(selection, sideItem, menu, user);
                        selection.add(sideSelection);
                        sideSelection.setQuantity(s.getQuantity());

                        // Preparations
                        if(s.getPreparations() != null) {
                        
                            for(Preparation p : s.getPreparations()) {
                                
                                com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
                                sideSelection.add(preparation, preparation.getCharge(sideItem, section, menu), preparation.getCharge(sideItem, section, menu), preparation.getChargeCredit(sideItem, section, menu));
                                Long sideItemPreparationTaxAmount;
                                for(Tax tax : preparation.getTaxAmounts()) {
                                    
                                    sideItemPreparationTaxAmount = preparation.getTaxAmount(sideItem, section, menu, tax);
                                    if(sideItemPreparationTaxAmount != null) {
                                        
                                        sideSelection.addTaxAmount(preparation, order.getTax(tax.getName()), sideItemPreparationTaxAmount.longValue());
                                        
                                    } else {
                                        
                                        sideSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                        
                        // The side stays on the selection even if the required check fails. Only
                        // the add-item activity depends on it.
                        if(checkRequired(store, sideItem, section, menu, selection, sideSelection, null, s, status)) {

                            Manager.fireAddItemActivity(sideSelection, s.getQuantity(), store, terminal, user, false);

                        }
                     
                    }

                }
                
                // The first error stops processing of the remaining requested selections.
                if(status.isError()) {
                    
                    break;
                    
                }
        
            }
            
        }

        // Pricing is switched on every path, including after a prompt or error. A null paidCredit
        // counts as not paid by credit.
        order.switchPricing(store, paidCredit != null && paidCredit);
        return prompt;
        
    }

    private static void handleItemPrice(Store store, Terminal terminal, User user, final User forcedBy, final CustomerOrder order, final MainSelection selection, final long price, final Long priceCash, final Long priceCredit) {
        if(selection instanceof WineEmotionSelection || selection instanceof EBeerSelection) {
            // The cash and credit prices are each compared in both directions, so a change from
            // null to a value or from a value to null also counts as a price change. Wine and beer
            // selections keep their price in the set charge instead of the price.
            if(selection.getSetCharge() == null || selection.getSetCharge().longValue() != price || 
                    (selection.getSetChargeCash()!= null && !selection.getSetChargeCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getSetChargeCash())) ||
                    (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getSetChargeCredit()))) {
                if(selection.hasSelectionGroupRemoteId()) {
                    // Every member of the selection group gets the same new price. Each member
                    // also gets its own activity log entry and activity event.
                    Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                    Enumeration g = group.elements();
                    while(g.hasMoreElements()) {
                        MainSelection s = (MainSelection)g.nextElement();
                        long oldPrice = s.getSetCharge();
                        s.setSetCharge(price);
                        // Without a separate cash price, the cash price follows the new price. The
                        // credit price is stored as given, even when null.
                        s.setSetChargeCash(priceCash == null ? price : priceCash);
                        s.setSetChargeCredit(priceCredit);
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                                store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, s.getQuantity(), s.getQuantity(), oldPrice, s.getSetCharge(), s.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, s, user));
                    }
                } else {
                    long oldPrice = selection.getSetCharge();
                    selection.setSetCharge(price);
                    selection.setSetChargeCash(priceCash == null ? price : priceCash);
                    selection.setSetChargeCredit(priceCredit);
                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                            store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
                }
            }
        } else if(selection.getPrice() != price || 
                (selection.getPriceCash()!= null && !selection.getPriceCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getPriceCash())) ||
                (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getPriceCredit()))) {
            if(selection.hasSelectionGroupRemoteId()) {
                Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                Enumeration g = group.elements();
                while(g.hasMoreElements()) {
                    MainSelection s = (MainSelection)g.nextElement();
                    // The log records the charge before and after the change, not the raw price.
                    long oldPrice = s.getCharge();
                    s.setPrice(price);
                    s.setPriceCash(priceCash == null ? price : priceCash);
                    s.setPriceCredit(priceCredit);
                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                            store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, s.getQuantity(), s.getQuantity(), oldPrice, s.getCharge(), s.getNameIncludingMultiplierAndPrefix(), ""));
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, s, user));
                }
            } else {
                long oldPrice = selection.getCharge();
                selection.setPrice(price);
                selection.setPriceCash(priceCash == null ? price : priceCash);
                selection.setPriceCredit(priceCredit);
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                        store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRICE_CHANGE, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
                Manager.fireActivity(new ActivityEvent(ActivityEvent.ITEM_PRICE_CHANGE, selection, user));
            }
        }
        // The display is refreshed even when no price changed.
        Display.displaySelection(order, selection, false);
    }

    private static void handleWeight(Store store, Terminal terminal, User user, final User forcedBy, final CustomerOrder order, final MainSelection selection, final int weight, final boolean manual) {
        // A weight set on a grouped selection is applied to every member of the group.
        if(selection.hasSelectionGroupRemoteId()) {
            Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
            Enumeration g = group.elements();
            while(g.hasMoreElements()) {
                com.selnoto.touchscreen.MainSelection s = (com.selnoto.touchscreen.MainSelection)g.nextElement();
                s.setWeight(store, user, weight, manual);
            }
        } else {
            ((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, manual);
        }
        Display.displaySelection(order, selection, false);
    }

    /**
     * Returns null when no order is open, when no quantity is allowed, or when adding the copy
     * fails. The returned copy may hold fewer units than the original because of the comp limit.
     */
    private static MainSelection duplicateSelection(UIRequestEventMessage requestEventMessage, Store store, MainSelection selection, Status status) throws Exception {
        MainSelection duplicate = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            int q = selection.getQuantity();
            if(order != null) {
                int allowed = allowDuplicate(requestEventMessage, store, selection, q, status);
                if(allowed > 0) {
                    Rule rule = order.getSelectionChargeRule(selection);
                    duplicate = Manager.getOrderManager().cloneSelection(order, selection, false);
                    // The copy starts with an empty reference number and gets the original's
                    // charge rule before it is added.
                    duplicate.setReferenceNumber("");
                    duplicate.setQuantity(allowed);
                    if(rule != null) {
                        order.add(rule, duplicate);
                    }
                    if(!addSelection(store, order, duplicate, true, true, status)) {
                        // A copy that could not be added is released before null is returned.
                        duplicate.release();
                        duplicate = null;
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return duplicate;
    }

    private static Status changeMultiplierSelections(UIRequestEventMessage requestEventMessage, Store store, final Vector<MainSelection> selections, final int multiplier) throws Exception {
        boolean allowed = true;
        Status status = new Status();
        // Lowering the multiplier of an already backed up selection needs permission
        Enumeration e = selections.elements();
        // The loop stops at the first lowered selection that has a backup copy. An empty vector
        // leaves allowed true, so firstElement() below is only reached when at least one element
        // exists.
        while(e.hasMoreElements() && allowed) {
            MainSelection sel = (MainSelection)e.nextElement();
            if(sel.getMultiplier() > multiplier) {
                MainSelection s = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                allowed = s == null;
            }
        }
        if(allowed || 
                requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(
                        Manager.getOrderManager().getOrder(), selections.firstElement()), status)) {
            e = selections.elements();
            while(e.hasMoreElements()) {
                MainSelection sel = (MainSelection)e.nextElement();
                // The old amount is taken out before the multiplier changes and the new amount put
                // back after, both in hundredths. For example, quantity 2 at a calculation
                // multiplier of 0.5 removes 100, and a new calculation multiplier of 1.0 then adds
                // 200.
                order(sel, -(int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                // A multiplier of -1 is stored as 10000.
                sel.setMultiplier(multiplier == -1 ? Selection.DEFAULT_MULTIPLIER : multiplier);
                order(sel, (int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                Display.displaySelectionLock(sel, false);
            }
        }
        return status;
    }

    private static int allowDuplicate(UIRequestEventMessage requestEventMessage, Store store, MainSelection mainSelection, int quantity, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        int allowed = 0;
        boolean allow = true;
        Menu selMenu = (Menu)store.getMenu(mainSelection.getMenuId());
        User user = Manager.getUser();

        // Sacoa selections do not need a valid menu
        if ((!(mainSelection instanceof SacoaSelection)) && (selMenu == null || selMenu.isDisabled() || !selMenu.isValid())) {
            allow = false;
            status.setError(true);
            status.setMessage(resource.getString("ITEM_MENU_INVALID"));
        }
        if (allow && mainSelection.isComplimentary()) {
            // A complimentary id of -1 is treated as no comp, which makes the duplicate invalid.
            Comp comp = mainSelection.getComplimentaryId() == -1 ? null : (Comp)store.getComp(mainSelection.getComplimentaryId());
            if(comp != null && comp.isValid()) {
                if (comp.needsPermission() && !requestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams((CustomerOrder)mainSelection.getOrder(), mainSelection, comp), status)) {
                    allow = false;
                }
            } else {
                allow = false;
                status.setError(true);
                status.setMessage(resource.getString("COMP_INVALID"));
            }
        }
        if(allow) {
            // Uses a throwaway Status so that a refusal here writes nothing into the caller's
            // status.
            boolean grantedExceedMaxComp = requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
            if(grantedExceedMaxComp) {
                allowed = quantity;
            } else {
                long maxComp = user.getMaxComp();
                // Scales the selection's comp amount to the requested quantity. For example, a
                // comp of 2000 on quantity 4 gives 1000 for quantity 2. A max comp of -1 skips the
                // limit check.
                long complimentaryAmount = maxComp == -1 ? -1 : quantity * mainSelection.getComplimentaryAmount() / mainSelection.getQuantity();
                allowed = quantity;
                if(maxComp != -1 && complimentaryAmount > 0) {
                    long compAndDiscountTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(user, Manager.getOrderManager().getOrder());
                    if ((compAndDiscountTotal + complimentaryAmount) > maxComp && !grantedExceedMaxComp) {
                        String[] params = new String[]{Formatter.formatAmount(maxComp)};
                        status.setError(true);
                        status.setMessage(resource.getString("USER_MAX_COMP_OF_X_REACHED", params));
                        // This second check passes the status that already holds the limit
                        // message, so a refusal reports it.
                        if(!requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                            if((maxComp - compAndDiscountTotal) > 0) {
                                // When the override is refused, the quantity is capped to what
                                // still fits under the limit, using integer division. For example,
                                // max 5000, already used 3500 and 1000 per unit gives 1.
                                allowed = (int)((maxComp - compAndDiscountTotal) / ((mainSelection.getComplimentaryAmount() / mainSelection.getQuantity())));
                            } else {
                                allowed = 0;
                            }
                        }
                    }
                }
            }
        }
        // Returns 0 when the duplicate is refused, otherwise the number of units that may be
        // added.
        return allowed;
    }
    
    private static UIResponseEventMessage updateOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        // Only UpdateOrder payloads are accepted. Anything else gets an "Invalid request." status.
        if(requestEventMessage.getMappable() instanceof UpdateOrder) {
            UpdateOrder updateOrder = (UpdateOrder)requestEventMessage.getMappable();
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    // An order already checked out here is updated in place and stays checked out.
                    // A request for any other order is refused until that order is checked in.
                    if(order.getRemoteId().equals(remoteId)) {
                        Status status = new Status();
                        updateOrder(requestEventMessage, store, terminal, order, updateOrder, status);
                        if(status.isSuccess()) {
                            Order o = new Order(store, order, Manager.getOrderBackupManager());
                            // Asks for seats only on orders that are not quick sales and have no
                            // seats yet. Type -1 and type -2 each depend on their own store
                            // parameter. Type -3 applies only when seats are not calculated and
                            // one of the FORCE_SET_SEATS parameters is set.
                            if(!order.isQuickSale() && order.getSeats() <= 0 && 
                                ((order.getType() == CustomerOrder.TYPE_TAKE_OUT && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                (order.getType() == CustomerOrder.TYPE_DELIVERY && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||
                                (order.getType() == CustomerOrder.TYPE_DINE_IN && !Configuration.calculateSeats(store) && 
                                (Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT")))))) {
                                o.setPromptForSeats(true);
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, o);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    // With no order checked out, the order is locked by its remote id, checked out
                    // just for this update, written, and then cleared from both managers. The
                    // write lock is taken inside the order lock, and the finally blocks release
                    // the two in reverse order.
                    orderSafe.lockWriteLock(remoteId);
                    try { 
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        if(order != null) {
                            order = Manager.getOrderManager().setOrder(order);
                            Manager.getOrderBackupManager().setOrder(order);
                            Status status = new Status();
                            updateOrder(requestEventMessage, store, terminal, order, updateOrder, status);
                            if(status.isSuccess()) {
                                Manager.runPrinterManager();
                                // The order returned by writeOrder is the one sent back in the
                                // response.
                                order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                Manager.getOrderBackupManager().setOrder(null);
                                Manager.getOrderManager().setOrder(null);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                        }
                    } catch(Exception e) {
                        // Any exception becomes an error status that carries the exception's
                        // message. The finally block still releases the remote id lock.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            } catch(Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }
    /**
     * Applies only the fields set in updateOrder; a null field leaves the order's value as it is.
     * Steps run in a fixed order, so later steps can overwrite earlier ones in the same request.
     */
    private static void updateOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, UpdateOrder updateOrder, Status status) throws Exception {
        if (updateOrder.getName() != null) {
            if (!updateOrder.getName().equals(order.getName())) {
                // An order with no name, or an empty one, can be named without a check. Replacing
                // an existing name needs RENAME_ORDER. If that is denied, the name stays and the
                // result is left in status.
                if (order.getName() == null || order.getName().isEmpty()) {
                    order.setName(updateOrder.getName());
                } else {
                    if (requestEventMessage.isGranted(store, store, "RENAME_ORDER", AuthRequest.getAuthParams(order), status)) {
                        order.setName(updateOrder.getName());
                    }
                }
            }
        }
        // Server ids are compared with != on getId(), so this only runs when the server actually
        // changes.
        if (updateOrder.getServer() != null && (order.getServer() == null || order.getServer().getId() != updateOrder.getServer())) {
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            User server = store.getUser(updateOrder.getServer());
            
            // The log is added before setServer so the previous server's name can still be read.
            // It records the new name first and the old one second, or null if there was none.
            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), 
                    user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 
                    OrderActivityLog.TRANSFER_ORDER, 0, 0, order.getTotal(), order.getTotal(), server.getName(), order.getServer() == null ? null : order.getServer().getName()));
            order.setServer(server);
            Manager.fireActivity(new ActivityEvent(ActivityEvent.TRANSFER_ORDER, order, order.getServer()));
        }
        // A driver is assigned and timestamped only when the id differs from the current driver.
        if (updateOrder.getDriver() != null && (order.getDriver() == null || order.getDriver().getId() != updateOrder.getDriver())) {
            order.setDriver(store.getUser(updateOrder.getDriver()));
            order.setDriverAssignedDate(new Date());
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(ActivityEvent.ASSIGN_DRIVER, order, order.getDriver()));
        }
        // This runs after the assignment above, so a request that sets a driver and also sets
        // resetDriver ends with no driver.
        if (updateOrder.isResetDriver()) {
            order.setDriver(null);
            order.setDriverAssignedDate(null);
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(ActivityEvent.DEASSIGN_DRIVER, order, null));
        }
        if (updateOrder.getType() != null) {
            // Rule defaults are removed before the type changes and applied again afterwards, so
            // the defaults match the new type.
            RuleManager.removeDefaults(store);
            // A quick sale moving into type -3 stops being a quick sale, but only when the table
            // layout module is on and the store has an area layout.
            if (order.isQuickSale() && order.getType() != CustomerOrder.TYPE_DINE_IN && updateOrder.getType() == CustomerOrder.TYPE_DINE_IN &&
                    Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                order.setQuickSale(false);
            }            
            order.setType(updateOrder.getType());
            if (order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING) {
                // An explicit delivery charge in the request wins over the DELIVERY_CHARGE store
                // parameter. With no explicit charge, a parameter of 0 or no parameter adds
                // nothing.
                if (updateOrder.getDeliveryCharge() != null ||
                        (store.getParam("DELIVERY_CHARGE") != null &&
                        Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0)) {
                    CustomerOrder.addDeliveryCharge(store, Manager.getUser(), updateOrder.getDeliveryCharge() == null ? Long.parseLong(store.getParam("DELIVERY_CHARGE")) : updateOrder.getDeliveryCharge(), updateOrder.getDeliveryZone());
                }
            } else {
                order.removeDeliveryCharge();
            }
            // Only type -3 keeps a table or floating location. The area location and floating
            // fields are set later in this method, so one request can switch to -3 and place the
            // order in the same call.
            if (order.getType() != CustomerOrder.TYPE_DINE_IN) {
                order.setAreaLocation(null);
                order.setFloatingLocationX(null);
                order.setFloatingLocationY(null);
            }
            RuleManager.applyDefaults(store);            
        }
        if (updateOrder.getSeats() != null) {
            order.setSeats(updateOrder.getSeats());
        }
        if (updateOrder.getPhoneNumber() != null) {
            order.setPhoneNumber(updateOrder.getPhoneNumber());
        }
        if (updateOrder.getAddress() != null) {
            order.setAddress(updateOrder.getAddress());
        }
        if (updateOrder.getCity() != null) {
            order.setCity(updateOrder.getCity());
        }
        if (updateOrder.getState() != null) {
            order.setState(updateOrder.getState());
        }
        if (updateOrder.getPostalCode() != null) {
            order.setPostalCode(updateOrder.getPostalCode());
        }
        if (updateOrder.getGratuityPercentage() != null) {
            order.setGratuityPercentage(updateOrder.getGratuityPercentage());
        }
        if (updateOrder.getGratuityMinSeats() != null) {
            order.setGratuityMinSeats(updateOrder.getGratuityMinSeats());
        }
        if (updateOrder.getGratuityAmount() != null) {
            order.setGratuityAmount(updateOrder.getGratuityAmount());
        }
        if (updateOrder.getGratuityMinAmount() != null) {
            order.setGratuityMinAmount(updateOrder.getGratuityMinAmount());
        }
        if (updateOrder.getArea() != null) {
            RuleManager.removeDefaults(store);            
            order.setArea(store.getArea(updateOrder.getArea()));
            RuleManager.applyDefaults(store);            
        }
        if (updateOrder.getAreaLocation() != null) {
            AreaLocation areaLocation = store.getAreaLocation(updateOrder.getAreaLocation());
            order.setAreaLocation(areaLocation);
            // If the order was named after the table and a customer is attached, the name switches
            // to the customer's name.
            if (order.getCustomer() != null && order.getName().equals(areaLocation.getName())) {
                order.setName((Customer)order.getCustomer(), order.getCustomer().getName());
            }
        }
        if (updateOrder.getFloatingLocationX() != null) {
            order.setFloatingLocationX(updateOrder.getFloatingLocationX());
        }
        if (updateOrder.getFloatingLocationY() != null) {
            order.setFloatingLocationY(updateOrder.getFloatingLocationY());
        }
        // The reset runs before a new customer is set, so a request carrying both swaps the
        // customer in one call.
        if (updateOrder.isResetCustomer() && order.getCustomer() != null) {
            order.setName(null, order.getCustomer().getName());
            order.setCustomer(null);
        }
        if (updateOrder.getCustomer() != null) {
            // A fresh Customer is built from the id, and the request's properties are copied onto
            // it. The order's existing customer object is not reused.
            Customer customer = new Customer(updateOrder.getCustomer().getId());
            Manager.getOrderManager().copyCustomerProperties(customer, updateOrder.getCustomer());
            // Passes the previous customer's name, or null when there was none, together with the
            // new customer.
            order.setName(customer, order.getCustomer() == null ? null: order.getCustomer().getName());
            order.setCustomer(customer);
        }
        if (updateOrder.isUpdateRequested()) {
            // The requested date is only handled for orders the order manager does not hold yet,
            // orders that are already future orders, or orders that already have a requested date.
            if (!Manager.getOrderManager().contains(order) || order.isFutureOrder() || order.getRequestedDate() != null) {
                if (updateOrder.getRequested() != null) {
                    Date now = new Date();
                    // A requested time in the past or equal to now is ignored and reports no
                    // error.
                    if (updateOrder.getRequested().getTime() > now.getTime()) {
                        if (DateUtils.isSameDay(store.getTimeZone(), now, updateOrder.getRequested())) {
                            order.processFutureOrder(store, updateOrder.getRequested(), CustomerOrder.getHoldUntil(store, updateOrder.getRequested()));
                        } else {
                            if (order.getCustomer() != null) {
                                if (!order.isFutureOrder()) {
                                    // Find an unused future-order remote id starting at the requested time
                                    long id = updateOrder.getRequested().getTime();
                                    // Probes upward one millisecond at a time. For example, if
                                    // "F1000" and "F1001" are taken, the order becomes "F1002".
                                    while (Manager.getOrderManager().contains("F" + id)) {
                                        id++;
                                    }
                                    order.setRemoteId("F" + id);
                                    // Registers the order under its new future remote id.
                                    Manager.getOrderManager().setOrder(order, false);
                                }
                                // A requested date already on the order is kept. makeFutureOrder
                                // only runs the first time.
                                if (order.getRequestedDate() == null) {
                                    order.makeFutureOrder(store, updateOrder.getRequested());
                                }
                            } else {
                                // A future order on a later day must have a customer. Without one,
                                // the request fails with a message and nothing else changes.
                                status.setError(true);
                                status.setMessage(Selnoto.getResourceBundle().getString("FUTURE_ORDER_ASSOCIATE_CUSTOMER"));
                            }
                        }
                    }
                } else {
                    // With no requested time, the order is processed as of now.
                    order.processFutureOrder(store, updateOrder.getRequested(), new Date());
                }
            }
        }
    }

    /**
     * Works only on the order currently checked out in the order manager. The order lock is held
     * for the whole call and released in finally, even when an exception is thrown.
     */
    private static UIResponseEventMessage addOrderDiscount(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        User authBy = Manager.getUser();        
        Discount discount = (Discount)store.getDiscount(Long.parseLong(id));
        boolean process = false;
        long maxDiscountOverrideNonDiscountable = 0, maxDiscount = 0;        
        User forcedBy = requestEventMessage.getForcedByUser(store);
                    
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    String amount = getAmount(requestEventMessage);
                    maxDiscountOverrideNonDiscountable = order.getMaxDiscountAllowed(store, true);
                    maxDiscount = order.getMaxDiscountAllowed(store, false);
                    // A discount with no fixed amount needs a positive amount from the request;
                    // otherwise the client is prompted for one.
                    if (discount.getAmount() <= 0 && (amount == null || Long.parseLong(amount) <= 0)) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForAmount", true));
                    } else {
                        long discountAmount = discount.getAmount() > 0 ? discount.getAmount() : Long.parseLong(amount);
                        if (requestEventMessage.isGranted(store, discount.getRolesVector(), status)) {
                            // When another user forces the request, that user becomes authBy, and
                            // the comp limit below is checked against them.
                            if (forcedBy != null) {
                                authBy = forcedBy;
                            }
                            // There are two limits. Above maxDiscount, the discount needs
                            // OVERRIDE_NON_DISCOUNTABLE. Above maxDiscountOverrideNonDiscountable,
                            // it is refused outright, and the message shows that larger limit. For
                            // example, with limits 500 and 800, 600 needs the permission and 900
                            // is refused.
                            if (discountAmount > maxDiscount) {
                                if (discountAmount > maxDiscountOverrideNonDiscountable) {
                                    String[] params = { Formatter.formatAmount(maxDiscountOverrideNonDiscountable) };
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                            0, resource.getString("MAX_DISCOUNT_OF_X_EXCEEDED", params)));
                                } else if (requestEventMessage.isGranted(store, "OVERRIDE_NON_DISCOUNTABLE", status)) {
                                    process = true;
                                } else {
                                    String[] params = { Formatter.formatAmount(maxDiscount) };
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                            0, resource.getString("MAX_DISCOUNT_OF_X_EXCEEDED", params)));
                                }
                            } else {
                                process = true;
                            }
                            if (process) {
                                long maxComp = authBy.getMaxComp();
                                // A maxComp of -1 means no limit, and the running total is not
                                // looked up.
                                long compAndDiscountTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(authBy, Manager.getOrderManager().getOrder());
                                
                                // For example, maxComp 1000 with 700 already given and a discount
                                // of 400 makes 1100. That passes only if authBy holds
                                // EXCEED_USER_MAX_COMP or the request is granted it.
                                if (maxComp != -1 && compAndDiscountTotal + discountAmount > maxComp) {
                                    boolean grantedExceedMaxComp = authBy.isGranted("EXCEED_USER_MAX_COMP");
                                    
                                    if (!grantedExceedMaxComp) {
                                        String[] params = { Formatter.formatAmount(maxComp) };
                                        if (!requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                                    0, resource.getString("USER_MAX_COMP_OF_X_REACHED", params)));
                                            process = false;
                                        }
                                    }
                                }
                            }
                            if (process) {
                                String description = getComment(requestEventMessage);
                                boolean promptComments = Boolean.parseBoolean(store.getParam("DISCOUNT_COMMENTS"));
                                boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                                // When DISCOUNT_COMMENTS is on, a missing comment triggers a
                                // prompt. An empty comment only triggers one when ENFORCE_COMMENTS
                                // is also on.
                                if (promptComments && (description == null || (enforceComment && description.isEmpty()))) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForComments", true));                                    
                                    process = false;
                                } else {
                                    // A value of -1 means the discount costs no loyalty points.
                                    if (discount.getLoyaltyPointsNeeded() != -1) {
                                        Customer customer = (Customer)order.getCustomer();
                                        if (customer != null) {
                                            // The order is written and sent first, so a new one has
                                            // an id to attach the redemption to, and the balance the
                                            // server answers holds the order as last written here.
                                            Manager.runPrinterManager();
                                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true));
                                            Manager.getOrderBackupManager().setOrder(order);
                                            customer = (Customer)order.getCustomer();
                                            // If the order is still new after writing, the
                                            // redemption cannot be sent, and a server
                                            // communication error is returned.
                                            if (!order.isNew()) {
                                                com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                                                redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                                                redeemPointsData.setUser(Manager.getUser().getId());
                                                redeemPointsData.setOrder(order.getId());
                                                redeemPointsData.setOrderName(order.getName());
                                                redeemPointsData.setDate(new Date());
                                                redeemPointsData.setPoints(discount.getLoyaltyPointsNeeded());
                                                redeemPointsData.setName(discount.getName());
                                                redeemPointsData.setDescription("");
                                                redeemPointsData.setForce(false);
                                                // Points are redeemed on the server before the
                                                // discount is added, so a failed redemption leaves
                                                // the order without the discount.
                                                status = redeem(requestEventMessage, store, terminal, customer, redeemPointsData);
                                                if (status.isError()) {
                                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);                                                
                                                    process = false;
                                                }
                                            } else {
                                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("SERVER_COMM_ERROR")));                                                
                                                process = false;
                                            }
                                        } else {
                                            new MappingFactoryAdapter(store, store, store);
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForCustomer", true));
                                            process = false;
                                        }
                                    }
                                    if (process) {
                                        CustomerOrderDiscount orderDiscount = Manager.getOrderManager().newDiscount(order);
                                        orderDiscount.setName(discount.getName());
                                        orderDiscount.setDescription(description);
                                        // The fixed discount amount wins. Only discounts with no
                                        // fixed amount use the amount from the request.
                                        if (discount.getAmount() > 0) {
                                            orderDiscount.setAmount(discount.getAmount());
                                        } else {
                                            orderDiscount.setAmount(Long.parseLong(amount));
                                        }
                                        orderDiscount.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
                                        orderDiscount.setDiscBy(user);
                                        orderDiscount.setAuthBy(authBy);

                                        addDiscount(requestEventMessage, store, order, orderDiscount, true, status);
                                        Manager.runPrinterManager();
                                        // The order is written and set again after the discount is
                                        // added, and the backup manager is pointed at the written
                                        // copy.
                                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));

                                        Manager.getOrderBackupManager().setOrder(order);
                                        if (status.isSuccess()) {
                                            Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                                        } else {
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);                                            
                                        }
                                    }
                                    // Only when no earlier branch produced a response does the
                                    // caller get the updated order.
                                    if (responseEventMessage == null) {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                }
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                        0, resource.getString("UNAUTHORIZED")) );
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                    0, "Use checkout endpoint to check out order before calling addOrderDiscount.") );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Needs REDEEM_LOYALTY_POINTS. When that is denied, the status filled in by the permission
     * check is returned and no request is sent.
     */
    private static Status redeem(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Customer customer, com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData) throws Exception {
        Status status = new Status();
        if (requestEventMessage.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();            

            // Authenticates as the store id with this device's udid.
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/customer/" + customer.getId() + "/redeem").
                timeout(connectTimeout).readTimeout(readTimeout)
                .body(mapper.writeValueAsString(redeemPointsData)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            status = result.getStatus();
            // On success, the customer is refreshed from the server's response, including its
            // point balance.
            if (status.isSuccess()) {
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                customer.read(factory, data);
            } else if (result.getResponse() != null && result.getResponse().getResponseCode() == 406) {
                ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ResourceBundle resource = ResourceBundle.getInstance();
                
                String[] params = { Integer.toString(redeemPointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store)) };
                status.setError(true);
                status.setMessage(resource.getString("REDEEM_LOYALTY_POINTS_FAILED", params));
            }
        }
        return status;
    }

    public static void addDiscount(UIRequestEventMessage requestEventMessage, Store store, CustomerOrder order, CustomerOrderDiscount discount, 
            boolean allowDisplay, Status status) {
        // The activity event is fired before the discount joins the order.
        Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_DISCOUNT, discount));
        order.add(discount);
    }

    private static UIResponseEventMessage removeOrderDiscount(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String discountRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        // Holds the order lock for the whole call and releases it in finally.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)order.getDiscount(discountRemoteId);
                    // Points spent on a loyalty discount go back to the customer's local balance
                    // when the order is next written (OrderManager.writeOrder), not here.
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_DISCOUNT, discount));
                    order.remove(discount);
                    // The removed discount is cleared from the display before the new total due is
                    // shown.
                    Display.removeItems(store, order, Manager.getOrderBackupManager());
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling removeOrderDiscount.") );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * The order lock is held only to read the order type and check discountability. The button
     * list is built from the store after the lock is released.
     */
    private static UIResponseEventMessage getOrderDiscounts(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int orderType = 0;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                orderType = order.getType();
                // A maximum allowed discount of zero means no discount can apply, so the client
                // gets a message instead of a list.
                if (order.getMaxDiscountAllowed(Manager.getStore(), true) == 0) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_DISCOUNTABLE")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderDiscounts."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        // Still null only when an order is checked out and can take a discount.
        if (responseEventMessage == null) {
            ArrayList<Mappable> discounts = new ArrayList<Mappable>();
            Enumeration discountsEnum = store.getDiscounts();
            while (discountsEnum.hasMoreElements()) {
                Discount discount = (Discount) discountsEnum.nextElement();
                if (!discount.isDisabled()) {
                    Button button = new Button("DISCOUNT_" + discount.toString(), discount.toString(), "", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/discount/" + discount.getId());
                    // Discounts that do not cover this order type are shown disabled rather than
                    // left out.
                    button.setDisabled(!discount.contains(orderType));
                    discounts.add(button); 
                }
            }                  
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, discounts);
        }
        return responseEventMessage;        
    }          
    /**
     * Resolves the selections under the order lock, after checking that remoteId matches the
     * checked-out order, then hands off to the list overload.
     */
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {                
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, compId, percentage, getSelections(order, requestEventMessage));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }                        
        return responseEventMessage;
    }
    /**
     * Same as above, but the selections are the order's items in the named recipe group.
     */
    private static UIResponseEventMessage addRemoveOrderRecipeGroupSelectionComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage, String recipeGroupName) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {                
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, compId, percentage, getSelections(store, order, recipeGroupName));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderRecipeGroupSelectionComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }                        
        return responseEventMessage;
    }    
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        ResourceBundle resource = Selnoto.getResourceBundle();
        // A null compId means an open comp or a removal. A non-numeric id throws
        // NumberFormatException before the lock is taken.
        Comp comp = ((compId == null) ? null : (Comp) store.getComp(Long.parseLong(compId)));
        User compBy = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        // The override grant is checked once, up front, with a throwaway status, so no prompt
        // comes from this check.
        boolean compNonCompable = requestEventMessage.isGranted(store, "OVERRIDE_NON_COMPABLE", new Status()); 
        // The two overloads above call this method while already holding the order lock. Taking it
        // again here relies on the lock allowing the same thread to enter again.
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    if (comp == null) {
                        // Id -1 marks a comp that is not in the store. With no percentage it has
                        // an empty name and 0 percent, which clears any comp on the selections.
                        comp = new Comp(-1L);
                        if (percentage != null) {
                            comp.setName(resource.getString("OPEN_COMP"));
                            // A percentage passed as an argument is parsed and used as given, with
                            // no scaling.
                            comp.setPercentage(Integer.parseInt(percentage));
                        } else {
                            comp.setName("");
                            comp.setPercentage(0);
                        }
                    } else {
                        if (comp.getPercentage() == 0) {
                            Long percent = (requestEventMessage.getMappable() == null ? null : (Long) ((MappableMap) requestEventMessage.getMappable()).getMap().get("percentage"));
                            if (percent != null) {
                                comp = new Comp(comp);
                                // Request percentages are whole numbers scaled by 100 here, so 15
                                // becomes 1500. A new Comp is built from the store's comp rather
                                // than setting the percentage on the store's instance.
                                comp.setPercentage(percent.intValue() * 100);
                            }
                        }
                    }
                    // A permission check runs only for a comp that applies a non-zero percentage
                    // and needs permission. Clearing a comp (percentage 0) never asks.
                    if (comp.getPercentage() != 0 && comp.needsPermission() && !requestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), comp), status)) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } else {
                        String description = getComment(requestEventMessage);
                        boolean promptComments = Boolean.parseBoolean(store.getParam("COMP_COMMENTS"));
                        boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                        // When comment prompting is off, the comp goes ahead. When it is on, a
                        // comment must be present. If comments are also enforced, the comment must
                        // be non-empty. Otherwise the client is asked for comments.
                        if (!promptComments || (promptComments && description != null && (!enforceComment || (enforceComment && !description.isEmpty())))) {                        
                            if (forcedBy != null) {
                                compBy = forcedBy;
                            }
                            long maxComp = compBy.getMaxComp();
                            // A max comp of -1 means no cap. In that case the running total is not
                            // computed and the exceed-cap grant is treated as already given.
                            long compAndDiscountTotal = (maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(compBy, Manager.getOrderManager().getOrder()));
                            boolean grantedExceedMaxComp = maxComp == -1 ? true : requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());        
                            Status tmpStatus = new Status();
                            boolean processed = false;
                            for (MainSelection selection : selections) {
                                // A selection is skipped if any of these hold: it is of a type the
                                // user lacks the grant for, it is an overage or rounding line, it
                                // is a loyalty redemption, it falls outside the comp's recipe
                                // groups, or its recipe is not compable without the override.
                                // Failed grant checks write into tmpStatus, which is only returned
                                // when nothing was processed.
                                if (!(selection instanceof GiftCardSelection && !requestEventMessage.isGranted(store, "COMP_GIFT_CARD", tmpStatus)) &&
                                    !(selection instanceof DepositSelection && !requestEventMessage.isGranted(store, "COMP_DEPOSIT", tmpStatus)) &&
                                    !(selection instanceof DeliveryChargeSelection && !requestEventMessage.isGranted(store, "COMP_DELIVERY_CHARGE", tmpStatus)) &&
                                    !(selection instanceof OverageSelection) &&
                                    !(selection instanceof RoundingSelection) &&
                                    !(selection instanceof SacoaSelection && !requestEventMessage.isGranted(store, "COMP_SACOA_SELECTION", tmpStatus)) &&
                                    !selection.isLoyaltyRedemption() &&
                                    !(selection.getRecipe() != null && comp.getRecipeGroupCount() != 0 && !comp.contains(store.getRecipeGroup(selection.getRecipe()))) &&
                                    !(selection.getRecipe() != null && comp.getPercentage() != 0 && !compNonCompable && !((Recipe) selection.getRecipe()).isCompable(store))) {
                                    processed = true;
                                    if (maxComp == -1) {                                 
                                        selection.setComplimentary(comp, compBy);                            
                                        selection.setComplimentaryDescription(description);
                                        // Event 16 is fired when the selection ends up comped, 17
                                        // when it does not.
                                        Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                    } else {                                                                    
                                        // Snapshot of the selection's current comp fields. If the
                                        // new comp pushes the user past the cap and the override
                                        // is refused, these values are written back.
                                        long origCompId = selection.getComplimentaryId();
                                        String origCompName = selection.getComplimentaryName();
                                        int origCompPercentage = selection.getComplimentaryPercentage();
                                        User origCompBy = (User) selection.getComplimentaryBy();
                                        long origCompAmount = selection.getComplimentaryAmount();
                                        String origCompDescription = selection.getComplimentaryDescription();
                                        selection.setComplimentary(comp, compBy);                            
                                        selection.setComplimentaryDescription(description);
                                        // When the same user already comped this selection, its
                                        // old amount is already in the running total, so it is
                                        // taken out before the new amount is added. For example,
                                        // with a cap of 1000, a total of 800 that includes 300
                                        // from this selection, and a new comp of 400, the total
                                        // becomes 800 - 300 + 400 = 900, which is within the cap.
                                        if (origCompBy != null && origCompBy.equals(selection.getComplimentaryBy())) {
                                            compAndDiscountTotal -= origCompAmount;
                                        }                
                                        compAndDiscountTotal += selection.getComplimentaryAmount();          
                                        // A zero percentage clears the comp, so it is never
                                        // checked against the cap.
                                        if (comp.getPercentage() == 0 || compAndDiscountTotal <= maxComp || grantedExceedMaxComp) {
                                            Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                        } else {
                                            // This check uses the real status, so a denial is
                                            // returned to the client. Once granted, the flag is
                                            // set so later selections in the same request are not
                                            // asked again.
                                            if (requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                                grantedExceedMaxComp = true;
                                                Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? ActivityEvent.ADD_COMP : ActivityEvent.REMOVE_COMP, selection));
                                            } else {
                                                String[] params = new String[] {Formatter.formatAmount(maxComp)};
                                                selection.setComplimentaryId(origCompId);
                                                selection.setComplimentaryName(origCompName);
                                                selection.setComplimentaryPercentage(origCompPercentage);
                                                selection.setComplimentaryBy(origCompBy);
                                                selection.setComplimentaryDescription(origCompDescription);
                                                status.setError(true);
                                                status.setMessage(resource.getString("USER_MAX_COMP_OF_X_REACHED", params));          
                                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                                // Stops at the first selection that would break the
                                                // cap. Selections already handled earlier in this
                                                // loop keep their new comp. Because a response is
                                                // now set, the selections menu is not built below.
                                                break;                                                    
                                            }
                                        }
                                    }
                                } else {
                                    // The not-compable message is only set when a single selection
                                    // was requested, so a mixed batch is not rejected for one such
                                    // item.
                                    if (selections.size() == 1 && !compNonCompable && selection.getRecipe() != null && !((Recipe) selection.getRecipe()).isCompable(store)) {
                                        tmpStatus.setError(true);
                                        tmpStatus.setMessage(resource.getString("ITEM_NOT_COMPABLE"));
                                    }
                                }
                            }
                            // Nothing was comped, so whatever tmpStatus collected is returned. It
                            // carries no error when no check failed, for example with an empty
                            // list.
                            if (!processed) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, tmpStatus);
                            } else {
                                if (responseEventMessage == null) {
                                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                                }
                            }
                            // The total due is redisplayed after every pass, including one stopped
                            // by the cap, since earlier selections may have changed.
                            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
                        } else {                            
                            Application.generatePromptFor("promptForComments", Boolean.valueOf(true), status);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    /**
     * Lists every valid comp, whatever its recipe groups. Each button's id is the comp percentage.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<Mappable> comps = new ArrayList<Mappable>();
                    Enumeration compsEnum = store.getComps();
                    while (compsEnum.hasMoreElements()) {
                        Comp comp = (Comp) compsEnum.nextElement();
                        if (comp.isValid()) {
                            comps.add( 
                                new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp/" + comp.getId()));
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, comps);                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    private static UIResponseEventMessage getOrderSelectionsComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    // With no selections, no response is built and null is returned.
                    if (selections.size() > 1) {
                        responseEventMessage = getOrderComps(requestEventMessage, store, remoteId, selections);
                    } else if (selections.size() == 1) {
                        responseEventMessage = getOrderComps(requestEventMessage, store, remoteId, selections.get(0));                        
                    } 
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderSelectionsComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        return responseEventMessage;
    }
    private static UIResponseEventMessage getOrderRecipeGroupComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) throws Exception {
        return getOrderComps(requestEventMessage, store, remoteId, store.getRecipeGroup(recipeGroupName));    
    }        
    /**
     * The source may be a single Selection, a RecipeGroup or a list of MainSelections. A list
     * yields a recipe group only when every selection with a recipe shares the same one.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId, Object source) throws Exception {
        ArrayList<Mappable> comps = new ArrayList<Mappable>();
        RecipeGroup recipeGroup = null;
        if (source instanceof Selection && ((Selection) source).getRecipe() != null) {
            recipeGroup = (RecipeGroup) store.getRecipeGroup(((Selection) source).getRecipe());
        } else if (source instanceof RecipeGroup) {        
            recipeGroup = (RecipeGroup) source;
        } else if (source instanceof ArrayList) {
            ArrayList<MainSelection> selections = (ArrayList<MainSelection>) source;
            for (MainSelection sel : selections) {
                if (sel.getRecipe() != null) {
                    RecipeGroup rg = (RecipeGroup) store.getRecipeGroup(sel.getRecipe());
                    if (recipeGroup == null) {
                        recipeGroup = rg;
                    } else {
                        // Groups are compared by reference. Any mismatch clears the group, so only
                        // comps without recipe groups are offered.
                        if (recipeGroup != rg) {
                            recipeGroup = null;
                            break;
                        }
                    }
                }
            }
        }
        Enumeration compsEnum = store.getComps();
        while (compsEnum.hasMoreElements()) {
            Comp comp = (Comp) compsEnum.nextElement();
            if (comp.isValid()) {
                // A comp with no recipe groups applies to any item. Others are listed only when
                // they contain the resolved group.
                if (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup))) {            
                    comps.add( 
                        new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp/" + comp.getId()));
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, comps);        
    }
    
    private static UIResponseEventMessage getCharities(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        ArrayList<Mappable> charities = new ArrayList<Mappable>();
        for (Charity charity : store.getCharities()) {
            if (!charity.isDisabled()) {            
                charities.add(new Button("CHARITY_" + charity.getName(), charity.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/charity/" + charity.getId()));
            }
        }
        return Application.generateResponseMessage(requestEventMessage, charities);
    }
    private static UIResponseEventMessage addDonation(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String charityId, String amount) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Charity charity = charityId == null ? null : store.getCharity(Long.parseLong(charityId));        
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    long donationAmount = Long.parseLong(amount);
                    // Negative amounts are refused; zero is accepted. A non-numeric amount throws
                    // NumberFormatException while the lock is held, and the finally block still
                    // releases it.
                    if (donationAmount < 0) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Donation amount cannot be negative."));
                    } else {
                        DonationSelection sel = new DonationSelection(order);
                        Manager.getOrderManager().initSelection(sel, true);
                        // The donation starts with each of the order's taxes as a default.
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            sel.addDefault(tax);
                        }                    
                        sel.setName(charity.getName());
                        sel.setPrice(donationAmount);
                        sel.setPriceCash(donationAmount);
                        sel.setOrderedBy(user);
                        sel.setSeat(0);
                        sel.setCourse(0);
                        sel.setRefId(charity.getId());
                        // The add-item activity is fired before the selection joins the order.
                        Display.displaySelectionLock(sel, false);
                        Manager.fireAddItemActivity(sel, sel.getQuantity(), store, terminal, user, false);
                        order.add(sel);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addDonation."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }    
        return responseEventMessage;
    }
    
    /**
     * Same list, with the extra flag fixed to false.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage requestEventMessage, Store store, Boolean closed, Boolean payments, boolean oneTabOnly, boolean accessibleOnly, boolean excludeCurrent) throws Exception {
        return orderList(requestEventMessage, store, closed, payments, oneTabOnly, accessibleOnly, excludeCurrent, false);
    }    

    private static UIResponseEventMessage orderList(UIRequestEventMessage requestEventMessage, Store store, Boolean closed, Boolean payments, boolean oneTabOnly, boolean accessibleOnly, boolean excludeCurrent, boolean includeFutureOrders) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        if (user != null) {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = new HashMap();
            java.util.List<OrderInfo> list = new ArrayList<>();
            TreeSet<String> orderRemoteIds = new TreeSet<>();
            Map<String,String> areas = new HashMap<>();
            Map<String,String> orderTypes = new HashMap<>();
            String currentRemoteId = excludeCurrent ? Manager.getOrderManager().getOrderRemoteId() : null;
            long amountPaid = 0;
            long balanceDue = 0;

            map.put("orders", list);
            map.put("areas", areas);
            map.put("orderTypes", orderTypes);

            Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(user, (Area) Manager.getTerminal().getArea());
            while (ordersEnum.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                // Check before taking the lock
                if (addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders)) {
                    String remoteId = order.getRemoteId();
                    // The order is reloaded after the lock attempt, and addToOrderList filters it
                    // again because it may have changed since the check. If the lock is not
                    // acquired within 100, the order is still read. The unlock in finally runs
                    // only when the lock was taken.
                    boolean locked = orderSafe.tryLockReadLock(remoteId, 100);
                    try {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                        OrderInfo orderInfo = addToOrderList(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders);
                        if (orderInfo != null) {
                            long gratSuggested = order.getGratuitySuggested();
                            long grat = order.getGratuity();
                            // Gratuity still owed, with the sign flipped for type -9. Example:
                            // suggested 500, paid 200 gives 300, or -300 for type -9. Only a
                            // positive value is added to balanceDue, so overpaid or flipped
                            // amounts never lower it.
                            long gratDue = order.getType() == CustomerOrder.TYPE_REFUND ? -(gratSuggested - grat) : (gratSuggested - grat);
                            amountPaid += order.getAmountPaid() + grat;
                            balanceDue += order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        if (locked) {
                            orderSafe.unlockReadLock(remoteId);
                        }
                    }
                }
            }
            // Second pass, for layout views. It adds orders that have a fixed or floating location
            // and were not listed by the permission pass. Each one is marked not accessible and
            // counted in the totals.
            if (!accessibleOnly) {
                // Placeholders for uncleared orders need both the store parameter and a request
                // URL containing "areaLayout".
                boolean showUnclearedOrders = Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")) && requestEventMessage.getUrl().indexOf("areaLayout") != -1;
                TreeSet<AreaLocation> usedLocations = new TreeSet<AreaLocation>();
                ordersEnum = Manager.getOrderManager().getOrders();
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    String remoteId = order.getRemoteId();
                    if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) &&
                            !orderRemoteIds.contains(remoteId) && addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders)) {
                        boolean locked = orderSafe.tryLockReadLock(remoteId, 100);
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                            // Checked again on the reloaded order, since the location or listing
                            // may have changed before the lock.
                            if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) && !orderRemoteIds.contains(remoteId) ) {
                                boolean processed = false;
                                OrderInfo orderInfo = addToOrderList(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders);
                                if (orderInfo != null) {
                                    long gratSuggested = order.getGratuitySuggested();
                                    long grat = order.getGratuity();
                                    long gratDue = order.getType() == CustomerOrder.TYPE_REFUND ? -(gratSuggested - grat) : (gratSuggested - grat);
                                    orderInfo.setAccessible(false);
                                    if (!order.isCleared() && order.isClosed()) {
                                        orderInfo.setUncleared(true);
                                        orderInfo.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                    }
                                    if (order.getAreaLocation() != null) {
                                        // usedLocations only holds locations of orders added in
                                        // this pass. Orders from the first pass do not block a
                                        // placeholder.
                                        usedLocations.add(order.getAreaLocation());
                                    }
                                    amountPaid += order.getAmountPaid() + grat;
                                    balanceDue += order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
                                    processed = true;
                                }
                                // Reached only when the reloaded order no longer passes the filter
                                // that its pre-lock copy passed. If it is closed, not cleared, and
                                // sits at an area location not yet taken in this pass, it is shown
                                // as an uncleared placeholder. Such placeholders go into the list
                                // but not into orderRemoteIds or the totals.
                                if (!processed && showUnclearedOrders && order.isClosed() && order.getAreaLocation() != null && !usedLocations.contains(order.getAreaLocation())) {
                                    orderInfo = new OrderInfo(store, order, false);
                                    if (!order.isCleared()) {
                                        orderInfo.setUncleared(true);
                                        orderInfo.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                        list.add(orderInfo);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        } finally {
                            if (locked) {
                                orderSafe.unlockReadLock(remoteId);
                            }
                        }
                    }
                }
            }
            Enumeration areasEnum = store.getAreas();
            while (areasEnum.hasMoreElements()) {
                Area area = (Area) areasEnum.nextElement();
                if (!area.isDisabled()) {
                    // Disabled areas are left out. Keys are the area id as text, and names are
                    // upper-cased for display.
                    areas.put(Long.toString(area.getId()), area.getName().toUpperCase());
                }
            }
            // Future orders are listed under key "1". Store order types are put afterwards, so a
            // store type whose key is also "1" replaces this label.
            if (Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS"))) {
                ResourceBundle resource = Selnoto.getResourceBundle();
                orderTypes.put("1", resource.getString("FUTURE_ORDERS").toUpperCase());
            }
            Enumeration orderTypesEnum = store.getOrderTypes();
            while (orderTypesEnum.hasMoreElements()) {
                Integer type = (Integer) orderTypesEnum.nextElement();
                orderTypes.put(type.toString(), CustomerOrder.getLabel(type, user.getLocale()).toUpperCase());
            }
            factory.put(map, "amountPaid", amountPaid);
            factory.put(map, "balanceDue", balanceDue);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
        }
        return responseEventMessage;
    }


    /**
     * @return the order added or null if the order was not added.
     */
    private static OrderInfo addToOrderList(Store store, CustomerOrder order, List<OrderInfo> list, TreeSet<String> orderRemoteIds, Boolean closed, Boolean payments, boolean oneTabOnly, String currentRemoteId, boolean excludeCurrent, boolean futureOrders) {
        OrderInfo orderInfo = null;
        if (addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, futureOrders)) {
            orderInfo = new OrderInfo(store, order, true);
            list.add(orderInfo);
            // Recording the id here keeps the second pass from listing the same order twice.
            orderRemoteIds.add(order.getRemoteId());
        }
        return orderInfo;
    }

    private static boolean addToOrderListCheck(Store store, CustomerOrder order, List<OrderInfo> list, TreeSet<String> orderRemoteIds, Boolean closed, Boolean payments, boolean oneTabOnly, String currentRemoteId, boolean excludeCurrent, boolean futureOrders) {
        // Every condition must hold. A null closed or payments means either value is allowed.
        // oneTabOnly allows no payments, or exactly one payment that is still unfinalized. Any
        // exception from the order counts as not addable.
        boolean add = false;
        try {
            if ((futureOrders || !order.isFutureOrder()) &&
                    (!excludeCurrent || currentRemoteId == null || !currentRemoteId.equals(order.getRemoteId())) &&
                    (closed == null || (closed && order.isClosed()) || (!closed && !order.isClosed())) &&
                    (payments == null || (!payments && !order.hasPayments()) || (payments && order.hasPayments())) &&
                    (!oneTabOnly || !order.hasPayments() || (order.getPaymentCount() == 1 && order.hasUnfinalizedPayments()))) {
                add = true;
            }
        } catch (Exception e) {
            // Ignore.
        }

        return add;
    }

    public static void addFireHoldButtons(Store store, SelectionMenu selectionMenu, CustomerOrder order, ArrayList<? extends Selection> selections) {
        boolean first = true;
        Boolean enableTimedHold = null;
        Boolean indefiniteHold = null;
        Integer remainingHold = null;
        java.util.Date hold = null;
        boolean holdEqual = true;
        boolean allHold = true;
        boolean isFutureOrder = false;

        for (Selection selection : selections) {
            Selection origSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            // A selection counts as fired only if its backup copy exists and is not on hold. Fired
            // selections are left out of every hold comparison below.
            boolean isFired = origSelection != null && !origSelection.isHold();

            if (order.isFutureOrder()) {
                isFutureOrder = true;
            }

            if (!isFired) {
                // The first unfired selection sets the baseline. Later ones clear the shared
                // values when they differ: indefiniteHold becomes null for mixed, and holdEqual
                // becomes false. Two different hold dates still count as equal when both are
                // indefinite.
                if (first) {
                    first = false;
                    enableTimedHold = (origSelection == null || origSelection.isHold()) && !selection.isIndefiniteHold();
                    indefiniteHold = selection.isIndefiniteHold();
                    remainingHold = selection.isIndefiniteHold() ? 0 : (int) Math.ceil(selection.getRemainingHold() / 60000.0);
                    hold = selection.getHold();
                } else {
                    if (enableTimedHold != ((origSelection == null || origSelection.isHold()) && !selection.isIndefiniteHold())) {
                        enableTimedHold = false;
                    }
                    if (indefiniteHold != null && indefiniteHold != selection.isIndefiniteHold()) {
                        indefiniteHold = null;
                    }
                    if (remainingHold != (selection.isIndefiniteHold() ? 0 : (int) Math.ceil(selection.getRemainingHold() / 60000.0))) {
                        remainingHold = 0;
                    }
                    if ((hold != null || selection.getHold() != null) && (hold == null || selection.getHold() == null || (!hold.equals(selection.getHold()) && (!Selection.isIndefiniteHold(hold) || !selection.isIndefiniteHold())))) {
                        holdEqual = false;
                    }
                }
                if (!selection.isHold()) {
                    allHold = false;
                }

            }
        }
        // The timed HOLD button carries the shared hold time in milliseconds, or "0". It is
        // disabled when there are no unfired selections, when their holds differ, or for a future
        // order. With empty selections, first stays true and both buttons end up disabled.
        if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
            Button button = new Button("HOLD", Long.valueOf(hold != null && !first && holdEqual && !isFutureOrder ? hold.getTime() : 0).toString(), 
                                       "hold", "PUT", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold");
            button.setDisabled(first || !holdEqual || isFutureOrder);
            selectionMenu.getMain().add(button);
        }
        // When every unfired selection is on indefinite hold, this button shows as selected and
        // toggles fire/hold. Otherwise it sets an indefinite hold.
        Button button = new Button("INDEFINITE_HOLD", "\u221E", "hold", "PUT", 
                                   (indefiniteHold != null && indefiniteHold ? "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold" : "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/indefiniteHold"));
        button.setDisabled(first || (!allHold && !holdEqual) || isFutureOrder);
        button.setSelected(indefiniteHold != null && indefiniteHold);
        selectionMenu.getMain().add(button);
    }

    private static void handleTaxSelections(Store store, CustomerOrderTax tax, Iterable<MainSelection> selections) {
        // The order lock is held across the change and the redisplay, so the total shown reflects
        // every selection updated here. The display always uses the current order.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : selections) {
                sel.add(tax);
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static void handleRemoveTaxSelections(Store store, Iterable<MainSelection> selections) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : selections) {
                sel.removeAllExemptions();
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static boolean isModifiable(Store store, Menu menu, Selection selection) {
        boolean modifiable = false;
        Recipe recipe = (Recipe) selection.getRecipe();

        // Check for at least one preparation group.
        for (Enumeration enumeration = store.getPreparationGroups(true); enumeration.hasMoreElements();) {
            PreparationGroup preparationGroup = (PreparationGroup) enumeration.nextElement();
            if (!preparationGroup.isDisabled()) {
                modifiable = true;
                break;
            }
        }
        if (!modifiable) {
            for (Enumeration enumeration = selection.getRecipe().getPreparationGroups(); enumeration.hasMoreElements();) {
                PreparationGroup preparationGroup = (PreparationGroup) enumeration.nextElement();
                if (!preparationGroup.isDisabled()) {
                    modifiable = true;
                    break;
                }
            }
        }
        // No preparation groups, must have at least one additional ingredient
        // that is not in the recipe.
        if (!modifiable && menu != null) {
            for (Enumeration enumeration = menu.getAdditionalIngredients(); enumeration.hasMoreElements();) {
                AdditionalIngredient additionalIngredient = (AdditionalIngredient) enumeration.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = additionalIngredient.getIngredient();
                if (!additionalIngredient.isDisabled() && !selection.getRecipe().contains(ingredient)) {
                    modifiable = true;
                    break;
                }
            }
        }
        // No preparation groups or additional ingredients, must have at least one 
        // recipe ingredient that is modifiable.
        if (!modifiable) {
            for (Iterator iterator = recipe.getIngredients().iterator(); iterator.hasNext();) {
                Ingredient ingredient = (Ingredient) iterator.next();
                // A recipe ingredient counts if it is enabled and either optional or marked
                // modifiable.
                if (!ingredient.isDisabled() && (!recipe.isRequired(ingredient) || recipe.isModifiable(ingredient))) {
                    modifiable = true;
                    break;
                }
            }
        }
        return modifiable;
    }

    private static boolean allowTransfer(CustomerOrder order) {
        boolean allow;
        // Transfer is always allowed with no payments, for an order whose server has
        // ONLINE_ORDER_USER, or when the order has an "api" description value. Otherwise every
        // payment must be of type 10.
        if (order.getPaymentCount() == 0 || order.getServer().isGranted(Manager.getStore(), "ONLINE_ORDER_USER") || order.getDescriptionValue("api") != null) {
            allow = true;
        } else {
            int creditAuthOnlyCount = 0;
            for (com.selnoto.Payment payment : order.getPayments()) {
                if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    creditAuthOnlyCount++;
                }
            }
            allow = order.getPaymentCount() == creditAuthOnlyCount;
        }
        return allow;
    }
    
    public static ArrayList<MainSelection> getSelections(CustomerOrder order, RequestEventMessage requestEventMessage) {
        MappableMap mappableMap = (MappableMap) requestEventMessage.getMappable();
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        // The list is used only when it is present, non-empty, and holds Strings. Unknown ids and
        // selections that are not MainSelection are dropped, so the result may be empty.
        if (mappableMap != null && 
            mappableMap.getMap().get("selections") != null &&
            !((ArrayList<String>) mappableMap.getMap().get("selections")).isEmpty() && 
            ((ArrayList<String>) mappableMap.getMap().get("selections")).get(0) instanceof String) {
            for (String selectionRemoteId : (ArrayList<String>) mappableMap.getMap().get("selections")) {
                Selection selection = order.getSelection(selectionRemoteId, true);
                if (selection != null && selection instanceof MainSelection) {
                    selections.add((MainSelection) selection);
                }
            }
        }
        return selections;
    }
    
    protected static ArrayList<MainSelection> getSelections(Store store, CustomerOrder order, String recipeGroupName) {
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        // Only active selections are compared. An unknown group name gives an empty list.
        for (MainSelection selection : order.getActiveSelections()) {
            if (CustomerOrder.getGroupName(store, selection).equals(recipeGroupName)) {
                selections.add(selection);
            }
        }
        return selections;
    }
    
    protected static ArrayList<com.selnoto.touchscreen.Preparation> getPreparations(Store store, RequestEventMessage requestEventMessage) {
        MappableMap mappableMap = (MappableMap) requestEventMessage.getMappable();
        ArrayList<com.selnoto.touchscreen.Preparation> preparations = new ArrayList<com.selnoto.touchscreen.Preparation>();
        if (mappableMap != null && 
            mappableMap.getMap().get("preparations") != null) {
            // Each id must parse as a long, or NumberFormatException is thrown. Ids with no
            // matching preparation are skipped.
            for (String preparationId : (ArrayList<String>) mappableMap.getMap().get("preparations")) {
                com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation) store.getPreparation(Long.parseLong(preparationId));
                if (preparation != null) {
                    preparations.add(preparation);
                }
            }
        }
        return preparations;
    }

    protected static String getReason(RequestEventMessage requestEventMessage) {
        // Null when the request has no body or no "reason" entry.
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("reason");
    }

    protected static String getComment(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("comment");
    }

    protected static String getAmount(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("amount");
    }

    private static UIResponseEventMessage getPaymentInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The current order is read under the order lock. If the id is not the current order, or
        // the current order is null, a blocking read lock on the stored order is used instead. A
        // null remoteId throws here.
        if (remoteId.equals(Manager.getOrderManager().getOrderRemoteId())) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if (Manager.getOrderManager().getOrder() != null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, Manager.getOrderManager().getOrder()));
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } 
        if (responseEventMessage == null) {
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                if (order != null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, order));
                } else {
                    // A missing order or an exception is returned as an error Status rather than
                    // thrown.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getArchivedPaymentInfo(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        // A non-numeric id throws before the try. On failure, getArchivedOrder leaves the reason
        // in status, and that status is returned.
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
        try {
            if (order != null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, order));
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            // The archived order is released on every path once it has been loaded.
            if (order != null) {
                order.release();
            }
        }
        return responseEventMessage;
    }
    
    /**
     * Holds the order lock for the whole call so the working order cannot change between the check
     * and reading its URL. Returns null when there is no working order. Any response code other
     * than 200 becomes an error status carrying the server's message.
     */
    private static UIResponseEventMessage nosherHomePay(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String phoneNumber) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().hasWorkingOrder()) {
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                // The stored URL must already hold a query string, since the phone number is
                // joined with "&". The value is appended unchanged.
                String nosherUrl = Manager.getOrderManager().getOrder().getNosherHomePayUrl() + "&phone=" + phoneNumber;
                FetchResult result = FetchResult.fetchAsString(Rest.get(nosherUrl).timeout(connectTimeout).readTimeout(readTimeout).jsonContent(), connectTimeout, readTimeout);
                if (result.getResponseCode() == 200) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(false, result.getResponseCode(), "Message Sent"));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, result.getResponseCode(), result.getResponseMessage()));
                }
                
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * Scans every order the manager holds, taking that order's read lock while it is checked. Only
     * open orders whose customer id matches are returned.
     */
    private static UIResponseEventMessage getCustomerOrders(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        List<Mappable> foundOrders = new ArrayList<>();

        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) orders.nextElement();
            String orderRemoteId = order.getRemoteId();
            // The order is re-fetched after locking, so the check reads the current instance. A
            // null result covers an order removed since the enumeration.
            orderSafe.lockReadLock(orderRemoteId);
            try {
                order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                // Customer ids are compared as decimal strings, so id 42 matches "42" but not
                // "042".
                if (order != null && !order.isClosed() && order.getCustomer() != null && Long.toString(order.getCustomer().getId()).equals(customerId)) {
                    foundOrders.add(new OrderInfo(store, order, true));
                }
                
            } finally {
                orderSafe.unlockReadLock(orderRemoteId);
            }
        }
                            
        // An empty result is reported as an error status rather than as an empty list.
        if (!foundOrders.isEmpty()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, foundOrders);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
        }
        return responseEventMessage;
    }
    

    /**
     * Without a remote id, the deposit goes into whatever order is being worked on.
     */
    private static UIResponseEventMessage addDeposit(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        return addDeposit(requestEventMessage, store, terminal, null);
    }
    
    /**
     * Requires ADD_BALANCE_DEPOSITS and a Deposit payload. The amount must be positive unless
     * CREATE_ORDER_FOR_ZERO_DEPOSIT is "true". The deposit goes into the working order if there is
     * one, otherwise into a new order created here.
     */
    private static UIResponseEventMessage addDeposit(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        CustomerOrder order;
        boolean insideOrder = false;
        Status status = new Status();
        
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if (requestEventMessage.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit) requestEventMessage.getMappable();
                if (deposit.getAmount() > 0 || Boolean.parseBoolean(store.getParam("CREATE_ORDER_FOR_ZERO_DEPOSIT"))) {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        insideOrder = Manager.getOrderManager().hasWorkingOrder();
                        if (insideOrder) {
                            order = Manager.getOrderManager().getOrder();
                            // A given remoteId must match the working order, or the request is
                            // refused. The early return still passes through the finally that
                            // releases the order lock.
                            if (remoteId != null && !order.getRemoteId().equals(remoteId)) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                                return responseEventMessage;
                            }
                        } else {
                            // The new order is registered with both the order manager and the
                            // backup manager, and activity 4 is fired, before any deposit is
                            // added.
                            order = Manager.newOrder();
                            order.setName(resource.getString("DEPOSIT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, order));
                        }
                        // A zero amount skips the deposit selection and only writes the order, so
                        // the zero-deposit setting yields an order with no deposit in it.
                        if (deposit.getAmount() > 0) {
                            DepositSelection selection = CustomerOrder.addDeposit(store, terminal, user, order, deposit.getCustomerId(), deposit.getCustomerName(), deposit.getAmount(), deposit.getReference(), status);
                            if (selection != null) {
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                addSelection(store, order, selection, true, true, status);

                                Manager.runPrinterManager();
                                // The write and the backup update happen under the per-order write
                                // lock. Readers such as getCustomerOrders, which take the read
                                // lock by remote id, therefore see both or neither.
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, insideOrder));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    // Unlock uses the remote id of the order returned by
                                    // writeOrder. It must equal the id locked just above, or that
                                    // lock stays held.
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }

                                // The selection is re-read from the order returned by writeOrder.
                                selection = (DepositSelection) order.getSelection(selection.getRemoteId());
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else if (!insideOrder) {
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        } else {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            Manager.runPrinterManager();
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, insideOrder));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } finally {
                        // Released on every path out of the try, including the early return.
                        Manager.getOrderManager().getOrderLock().unlock();
                    }

                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }

        return responseEventMessage;
    }
        
    /**
     * Needs VOID_GIFT_CARD. The order is rewritten only when the gift card void allows it;
     * otherwise status carries the outcome.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, GiftCardSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if (requestEventMessage.isGranted(store, "VOID_GIFT_CARD", status)) {
            if (voidGiftCard(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                
                Manager.runPrinterManager();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }

    /**
     * Builds a temporary payment of type 4 for the selection's price and cancels it, through the
     * payment terminal when this terminal supports type 4, otherwise through the gift URL. Returns
     * true when the selection may be zeroed. If neither path applies because no URL is configured,
     * write stays true and the selection is zeroed without any remote call.
     */
    private static boolean voidGiftCard(Store store, Terminal terminal, GiftCardSelection selection, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean write = true;
        Payment p = null;
        User user = Manager.getUser();

        p = Manager.getOrderManager().newPayment((CustomerOrder) selection.getOrder());
        p.setSubTotal(selection.getPrice());
        p.setSurcharge(0);
        p.setGratuity(0);
        p.setTip(0);
        p.setType(Payment.PAYMENT_GIFT);
        p.setNumber(selection.getDescription());
        p.setCreatedBy(user);
        p.setTerminal(terminal);
        p.setReferenceNumber(selection.getReferenceNumber());
        if (terminal.isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            Contact contact = new Contact();
            TerminalClient tc = Manager.getTerminalClient(store, p.getPaymentTerminal());
            if (tc != null) {
                boolean approved = tc.cancel(store, terminal, p, contact);
                // A refused cancel that still reports response code "0" is forced to "1", so the
                // code no longer looks like the approved value.
                if (!approved && p.getResponseCode() != null && p.getResponseCode().equals("0")) {
                    p.setResponseCode("1");
                }
            } else {
                p.setResponseCode("1");
                p.setResponseMsg("Payment Terminal on " + p.getTerminal().getName() + " not found.");
            }
            if (!p.isApproved()) {
                status.setError(true);
                status.setMessage(p.getResponseMsg());
                write = false;
            }
        } else {
            Map<String, String> config = new Hashtable<String, String>();
            String url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_GIFT);
            if (url != null && url.length() > 0) {
                GiftClient giftClient = new GiftClient();

                try {
                    status.copyProperties(giftClient.cancel(url, config, store, p));
                    if (status.isSuccess()) {
                        if (!p.isApproved()) {
                            write = false;
                        }
                        // An approved cancel is still flagged as an error carrying the response
                        // message unless DO_NOT_SHOW_APPROVAL is "true". Write stays true either
                        // way.
                        if (!p.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                            status.setError(true);
                            status.setMessage(p.getResponseMsg());
                        }
                    } else {
                        status.setMessage(p.getResponseMsg());
                        write = false;
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    write = false;
                    String ipAddress = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress));
                }
            }
        }
        // Price, cash price and credit price are zeroed together. The selection stays in the order
        // at zero.
        if (write) {
            selection.setPrice(0);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }

        // The temporary payment is released whatever the outcome.
        if (p != null) {
            p.release();
        }
        return write;
    }
    
    /**
     * Needs VOID_DEPOSIT. The order is rewritten only when voidDeposit allows it.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DepositSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if (requestEventMessage.isGranted(store, "VOID_DEPOSIT", status)) {
            if (voidDeposit(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }
    
    /**
     * If the URL lookup throws or yields no URL, no payment is built and write stays true. The
     * deposit is then zeroed locally even though status may carry the lookup error.
     */
    private static boolean voidDeposit(Store store, Terminal terminal, DepositSelection selection, Status status) {
        boolean write = true;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Map<String, String> config = new Hashtable<String, String>();
        String url = null;
        Payment p = null;

        User user = Manager.getUser();
        
        try {
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        if (url != null && url.length() > 0) {
            CustomerClient customerClient = new CustomerClient();
            p = Manager.getOrderManager().newPayment((CustomerOrder) selection.getOrder());
            p.setSubTotal(selection.getPrice());
            p.setSurcharge(0);
            p.setGratuity(0);
            p.setTip(0);
            p.setType(Payment.PAYMENT_DEPOSIT_ON_TS);
            p.setCreatedBy(user);
            p.setTerminal(terminal);
            config.put("STORE_ID", Long.toString(store.getId()));
            config.put("CREATED_BY", Long.toString(p.getCreatedBy().getId()));
            config.put("DEPOSIT_ID", Long.toString(selection.getRefId()));
            // Passes whether the logged-in user, not a forcing user, holds this permission.
            config.put("VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE", Boolean.valueOf(user.isGranted(store, "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE")).toString());
            try {
                status.copyProperties(customerClient.voidDeposit(url, config, store, p));
                if (status.isSuccess()) {
                    if (!p.isApproved()) {
                        write = false;
                    }
                    // Unlike the gift card path, an approved void only replaces the message and
                    // never sets the error flag here.
                    if (!p.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                        status.setMessage(p.getResponseMsg());
                    }
                } else {
                    status.setMessage(p.getResponseMsg());
                    write = false;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PAYMENT_ERROR"));
                write = false;
            }

        }

        if (write) {
            selection.setPrice(0);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }

        if (p != null) {
            p.release();
        }

        return write;
    }

    /**
     * Needs VOID_DELIVERY_CHARGE. When REMOVE_MAIN_SELECTION_COMMENTS is "true" and no reason was
     * sent, the status asks for a reason and nothing is removed. Without a forcing user the log
     * records -1.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DeliveryChargeSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (requestEventMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The log entry reads the charge and name before removal, and release comes last,
                // after the selection is no longer read.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_DELIVERY_CHARGE, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    } 

    /**
     * A selection with no counterpart in the backup order can be voided without
     * VOID_ROUNDING_SELECTION. The || short-circuits, so status is untouched in that case.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, RoundingSelection selection, Status status) throws Exception {
        RoundingSelection sel = (RoundingSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_ROUNDING_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_ROUNDING_SELECTION, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    /**
     * Finalized selections are left as they are with no status change. A selection with no backup
     * counterpart is dropped with no permission, reason, log or cancel. Otherwise it is removed
     * and logged only when cancel succeeds, with the forcing user preferred over the logged-in
     * user.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, SacoaSelection selection, Status status) throws Exception {
        if (!selection.isFinalized()) {
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            MainSelection origSel = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if (origSel == null) {
                order.remove(selection);
                selection.release();
            } else {
                if (requestEventMessage.isGranted(store, "VOID_SACOA_SELECTION", status)) {
                    String reason = getReason(requestEventMessage);
                    boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
                    if (promptRemoveComments && reason == null) {
                        Application.generatePromptForReason(status);
                    } else {
                        if (selection.cancel(store, forcedBy == null ? user : forcedBy)) {
                            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_SACOA_SELECTION, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                            order.remove(selection);
                            selection.release();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same rule as rounding: no backup counterpart means no VOID_PERCENTAGE_SELECTION check.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, PercentageSelection selection, Status status) throws Exception {
        PercentageSelection sel = (PercentageSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_PERCENTAGE_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.REMOVE_PERCENTAGE_SELECTION, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    /**
     * A donation selection with no backup copy can be voided freely. One that has a backup needs
     * the VOID_DONATION_SELECTION grant.
     */
    private static void voidSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DonationSelection selection, Status status) throws Exception {
        DonationSelection sel = (DonationSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_DONATION_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // When the store requires a reason and none was sent, the caller is prompted and
            // nothing is voided.
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The activity log is written first because it reads the charge and name before
                // the selection is removed and released. The forcedBy field is -1 when no user
                // forced the action.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1L : forcedBy.getId(), OrderActivityLog.REMOVE_DONATION, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        } 
    }

    /**
     * An overage selection with no backup copy can be voided freely. One that has a backup needs
     * the VOID_OVERAGE_SELECTION grant.
     */
    private static void voidSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, OverageSelection selection, Status status) throws Exception {
        OverageSelection sel = (OverageSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_OVERAGE_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // When the store requires a reason and none was sent, the caller is prompted and
            // nothing is voided.
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The activity log is written first because it reads the charge and name before
                // the selection is removed and released. The forcedBy field is -1 when no user
                // forced the action.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1L : forcedBy.getId(), OrderActivityLog.REMOVE_OVERAGE_SELECTION, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        } 
    }

    /**
     * All order changes are made while holding the order lock. Printing of the collected remote
     * IDs runs only after the lock is released.
     */
    private static UIResponseEventMessage splitOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean validate, boolean print) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // Remote IDs to print are collected here so printing happens outside the lock.
        ArrayList<String> printRemoteIds = new ArrayList();
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    SplitOrderInfo splitOrderInfo = null;
                    // A request with a non-empty item list continues an earlier split. Anything
                    // else starts a new one.
                    if (requestEventMessage.getMappable() instanceof SplitOrderInfo && !((SplitOrderInfo)requestEventMessage.getMappable()).getSplitItems().isEmpty()) {
                        // in this case we are continuing a split order.
                        splitOrderInfo = (SplitOrderInfo)requestEventMessage.getMappable();
                    } else {
                        splitOrderInfo = new SplitOrderInfo();
                        splitOrderInfo.setRemoteId(remoteId);
                        splitOrderInfo.setSplitItems(new ArrayList());
                        if (requestEventMessage.getMappable() instanceof SplitOrderInfo && ((SplitOrderInfo)requestEventMessage.getMappable()).isSplitBySeats()) {
                            splitOrderInfo.setSplitBySeats(true);
                        } else {
                            SplitOrderInfo.SplitItemInfo splitItemInfo = new SplitOrderInfo.SplitItemInfo();
                            // A new split starts with one destination named after the order with
                            // "-1" appended.
                            splitItemInfo.setDestOrderName(order.getName() + "-1");
                            splitOrderInfo.getSplitItems().add(splitItemInfo);
                            // Splitting by seats is offered only when the order has more than one
                            // distinct seat.
                            splitOrderInfo.setCanSplitBySeats(order.getUniqueSeatCount() > 1);
                        }

                        // A fresh split first writes the current order. On success the order is
                        // re-read from the manager, so the split works on the written copy.
                        order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
                        if (status.isSuccess()) {
                            order = Manager.getOrderManager().getOrder();
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.SPLIT_ORDER, order));
                        } 
                    }                            
                    if (status.isSuccess()) {
                        Vector authRequests = new Vector();
                        TreeSet<AnnouncerStatus> announcerStatus = new TreeSet();
                        // This snapshot is taken before any item moves. cloneSelection uses it to
                        // tell whether a selection already existed in the order.
                        CustomerOrder origOrder = Manager.getOrderManager().cloneOrder(order, true, true, true, true, true);
                        // The split info must belong to the checked-out order. Otherwise the
                        // request is refused.
                        if (order.getRemoteId().equals(splitOrderInfo.getRemoteId())) {
                            Log.p("********** splitOrder **********");
                            ArrayList<CustomerOrder> orders = new ArrayList();
                            HashMap<String, CustomerOrder> ordersByName = new HashMap();
                            boolean negativeBalanceDue = false;
                            if (order.getGratuitySuggested() > 0) {
                                order.setGratuityMinSeats(0);
                            } 
                            if (splitOrderInfo.isSplitBySeats()) {
                                TreeMap<Integer, CustomerOrder> splitOrders = Manager.getOrderManager().splitOrderBySeats(origOrder, order);
                                // This is null on the first seat split, so the generated IDs are
                                // recorded. On later calls they are replayed in the same seat
                                // order, because the TreeMap iterates by seat number.
                                Iterator<String> remoteIds = splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null ? null : splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().iterator();
                                Iterator<CustomerOrder> iter = splitOrders.values().iterator();
                                boolean firstOrder = true;
                                if (splitOrders.size() > 1) {
                                    while (iter.hasNext()) {
                                        CustomerOrder o = iter.next();
                                        if (firstOrder) {
                                            Vector removableSelections = new Vector();
                                            // the existing order is reused for the first seat; it takes that split's name.
                                            int seat = splitOrders.firstKey();
                                            firstOrder = false;
                                            order.setName(o.getName());
                                            for (MainSelection selection : order.getSelections()) {
                                                // The first order keeps only its own seat's items
                                                // plus every percentage selection, whatever that
                                                // selection's seat.
                                                if (selection.getSeat() != seat && !(selection instanceof PercentageSelection)) {
                                                    removableSelections.addElement(selection);
                                                } 
                                            }
                                            // Removal runs after collection so the selection list
                                            // is not changed while it is being iterated.
                                            Enumeration removableEnum = removableSelections.elements();
                                            while (removableEnum.hasMoreElements()) {
                                                MainSelection selection = (MainSelection)removableEnum.nextElement();
                                                order.remove(selection);
                                                selection.release();
                                            }
                                            // The first seat's split order is released because the
                                            // existing order stands in for it.
                                            o.release();
                                            orders.add(order);
                                        } else {
                                            // record the generated remote IDs the first time, reuse them on later calls
                                            for (MainSelection selection : o.getSelections()) {
                                                if (remoteIds == null) {
                                                    if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null) {
                                                        splitOrderInfo.setSplitBySeatsGeneratedRemoteIds(new ArrayList());
                                                    }
                                                    splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().add(selection.getRemoteId());
                                                } else {
                                                    selection.setRemoteId(remoteIds.next());
                                                }
                                            }
                                            orders.add(o);                                     
                                        }
                                        // Printer status for each split's items is gathered from
                                        // every enabled printer so print state follows the items.
                                        for (MainSelection selection : o.getSelections()) {
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(selection.copyReferencedAnnouncerStatus(store, announcer));
                                                }
                                            }                                 
                                        }
                                    }
                                }
                                // After a seat split, splitting by seats is no longer offered.
                                splitOrderInfo.setCanSplitBySeats(false);
                            } else {
                                orders.add(order);
                            }
                            for (CustomerOrder o : orders) {
                                ordersByName.put(o.getName(), o);
                            }
                            for (SplitOrderInfo.SplitItemInfo splitItemInfo : splitOrderInfo.getSplitItems()) {
                                CustomerOrder destination = ordersByName.get(splitItemInfo.getDestOrderName());
                                CustomerOrder source = splitItemInfo.getSourceOrderName() == null ? null : ordersByName.get(splitItemInfo.getSourceOrderName());
                                // An item with a remote ID must name a source order already
                                // present in ordersByName.
                                MainSelection selection = splitItemInfo.getRemoteId() == null ? null : (MainSelection)source.getSelection(splitItemInfo.getRemoteId());
                                // An unknown destination name creates a new empty order cloned
                                // from the current one. The new order takes one seat from the
                                // original while the original has more than one. An original at
                                // one seat or fewer is set to 0 seats only when it is empty.
                                if (destination == null) {
                                    destination = Manager.getOrderManager().cloneOrder(order, false, false, false, false, true);
                                    destination.setName(splitItemInfo.getDestOrderName());
                                    destination.setTerminal(terminal);
                                    destination.setSeats(destination.getType() == CustomerOrder.TYPE_DINE_IN ? 1 : 0);
                                    if (order.getSeats() > 1) {
                                        order.setSeats(order.getSeats() - 1);
                                    } else {
                                        if (order.isEmpty()) {
                                            order.setSeats(0);
                                        }
                                    }  
                                    RuleManager.applyPercentageDefaultItem(store, destination);
                                    // A new destination starts with no activity logs from the
                                    // order it was cloned from.
                                    destination.removeAllActivityLogs();
                                    destination.setMaster();
                                    orders.add(destination);
                                    ordersByName.put(destination.getName(), destination);
                                }
                                // Weigh-only selections are never moved. Any real move disables a
                                // later split by seats.
                                if (selection != null && !selection.isWeighOnly(store)) {
                                    splitOrderInfo.setCanSplitBySeats(false);
                                    // A destination equal to the source means the line is split in
                                    // place rather than moved.
                                    if (splitItemInfo.getDestOrderName().equals(splitItemInfo.getSourceOrderName())) {
                                        // break a multi-quantity line into single-quantity lines
                                        if (selection.getQuantity() > 1 && splitItemInfo.getQuantity() == selection.getQuantity()) {
                                            // The split remote IDs are recorded on the first pass
                                            // and reused on later passes. This keeps a validate
                                            // call and the following commit producing the same
                                            // line IDs.
                                            ArrayList<String> remoteIds = splitItemInfo.getSplitRemoteIds();
                                            boolean generateRemoteIds = false;
                                            if (remoteIds == null) {
                                                remoteIds = new ArrayList();
                                                generateRemoteIds = true;
                                                splitItemInfo.setSplitRemoteIds(remoteIds);
                                            }
                                            for (int i = 0; i < selection.getQuantity(); i ++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(source, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                                if (generateRemoteIds) {
                                                    remoteIds.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId(remoteIds.get(i));
                                                }
                                                if (splitItemInfo.getOriginalRemoteId() == null) {
                                                    splitItemInfo.setOriginalRemoteId(selection.getRemoteId());
                                                }
                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);
                                                source.add(newSelection);
                                                for (Announcer announcer : store.getAnnouncers()) {
                                                    if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                        announcerStatus.addAll(newSelection.copyReferencedAnnouncerStatus(store, announcer));
                                                    }
                                                }                                 
                                            }
                                            source.remove(selection);
                                            selection.release();
                                        } else if (selection.getQuantity() == 1 && selection.getMultiplier() == Selection.DEFAULT_MULTIPLIER && splitItemInfo.getQuantity() != 1) {
                                            ArrayList<String> remoteIds = splitItemInfo.getSplitRemoteIds();
                                            boolean generateRemoteIds = false;
                                            if (remoteIds == null) {
                                                remoteIds = new ArrayList();
                                                generateRemoteIds = true;
                                                splitItemInfo.setSplitRemoteIds(remoteIds);
                                            }
                                            for (int i = 0; i < splitItemInfo.getQuantity(); i ++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(source, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                                if (generateRemoteIds) {
                                                    remoteIds.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId(remoteIds.get(i));
                                                }
                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);
                                                newSelection.setMultiplier(-splitItemInfo.getQuantity());
                                                source.add(newSelection);
                                                for (Announcer announcer : store.getAnnouncers()) {
                                                    if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                        announcerStatus.addAll(newSelection.copyReferencedAnnouncerStatus(store, announcer));
                                                    }
                                                }                                 
                                            }
                                            source.remove(selection);
                                            selection.release();
                                        }                                
                                    } else {
                                        // Auth requests on the moved selection are cloned here and
                                        // repointed at the clone further down. The stored requests
                                        // change only on commit, when these copies are copied back
                                        // onto them.
                                        Enumeration authRequestEnum = store.getAuthRequests("SELECTION_REMOTE_ID", selection.getRemoteId());
                                        while (authRequestEnum.hasMoreElements()) {
                                            authRequests.addElement(AuthRequest.cloneAuthRequest((AuthRequest)authRequestEnum.nextElement()));
                                        }
                                        // For a grouped selection, the last element of its group
                                        // is the one cloned and moved.
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            selection = source.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                                        }
                                        MainSelection clone = Manager.getOrderManager().cloneSelection(destination, selection, false, origOrder.getSelection(selection.getRemoteId()) != null);
                                        // On a continued split, the first pass's generated remote
                                        // ID is reused so the clone keeps the same identity.
                                        if (splitItemInfo.getGeneratedRemoteId() == null) {
                                            splitItemInfo.setGeneratedRemoteId(clone.getRemoteId());
                                        } else {
                                            // in the case where this is a continue to the next split, we need to use the same remote ID
                                            clone.setRemoteId(splitItemInfo.getGeneratedRemoteId());
                                        }
                                        if (splitItemInfo.getOriginalRemoteId() == null) {
                                            splitItemInfo.setOriginalRemoteId(selection.getRemoteId()); 
                                        }
                                        Enumeration authRequestElements = authRequests.elements();
                                        while (authRequestElements.hasMoreElements()) {
                                            AuthRequest authRequest = (AuthRequest)authRequestElements.nextElement();
                                            String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                                            if (selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                                                authRequest.addParam("ORDER_REMOTE_ID", destination.getRemoteId());
                                                authRequest.addParam("SELECTION_REMOTE_ID", clone.getRemoteId());
                                            }
                                        }
                                        // move rules over to the clone
                                        Enumeration ruleEnum = source.getRules(selection).elements();
                                        while (ruleEnum.hasMoreElements()) {
                                            Rule rule = (Rule)ruleEnum.nextElement();
                                            destination.add(rule.cloneRule(), clone);
                                            source.remove(rule, selection);
                                        }   
                                        clone.setLocalCreated(selection.getLocalCreated());
                                        // The selection leaves the source before its clone joins
                                        // the destination.
                                        source.remove(selection);
                                        destination.add(clone);
                                        for (Announcer announcer : store.getAnnouncers()) {
                                            if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                announcerStatus.addAll(clone.copyReferencedAnnouncerStatus(store, announcer));
                                            }
                                        }
                                        // The release comes last because the announcer status
                                        // above is still read through the clone, and the rule loop
                                        // reads the source order's rules for this selection.
                                        selection.release();
                                    }
                                } 
                            }
                            // Property changes are keyed by the order's name before the rename.
                            // The renamed order is added under its new name and the old key stays
                            // in the map. Seats are taken from the change only when the store does
                            // not calculate seats.
                            if (splitOrderInfo.getOrderPropChanges() != null) {
                                for (Map.Entry<String, SplitOrderInfo.SplitOrderPropChange> entry : splitOrderInfo.getOrderPropChanges().entrySet()) {
                                    CustomerOrder source = ordersByName.get(entry.getKey());
                                    if (source != null) {
                                        source.setName(entry.getValue().getName());
                                        if (!Configuration.calculateSeats(store)) {
                                            source.setSeats(entry.getValue().getSeats());
                                        }
                                        ordersByName.put(source.getName(), source);
                                    }
                                }
                            }
                            splitOrderInfo.setOrders(new ArrayList());
                            // Validate mode only previews the split. It builds Order views,
                            // releases every split order, reloads the order by remote ID and makes
                            // it current again, and writes nothing.
                            if (validate) {
                                for (CustomerOrder o : orders) {
                                    if (o.getBalanceDue() < 0) {
                                        negativeBalanceDue = true;
                                    }
                                    splitOrderInfo.getOrders().add(new Order(store, o, null));
                                    o.release();
                                }
                                order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, splitOrderInfo);
                            } else {
                                Manager.getOrderManager().addAnnouncerStatus(announcerStatus, true);
                                String finalOrderRemoteId = order.getRemoteId();
                                int index = 0;
                                if (print) {
                                    printRemoteIds.add(order.getRemoteId());
                                }
                                for (CustomerOrder o : orders) {
                                    if (o.getBalanceDue() < 0) {
                                        negativeBalanceDue = true;
                                    }
                                    // The index counts over the orders list, where the original
                                    // order is always first. Index 0 therefore keeps the original
                                    // as the returned order.
                                    if (index == splitOrderInfo.getFinalOrderIndex()) {
                                        finalOrderRemoteId = o.getRemoteId();
                                    }
                                    // The checked-out order is skipped here and written last,
                                    // after the auth requests are updated. Empty split orders are
                                    // released and never written.
                                    if (!o.getRemoteId().equals(order.getRemoteId())) {
                                        if (!o.isEmpty()) {
                                            // Each split is written through its own backup
                                            // manager, which is released even if the write throws.
                                            OrderBackupManager obm = new OrderBackupManager();
                                            try {
                                                obm.setOrder(o);
                                                o = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), o, obm, false, true, true);
                                                if (print) {
                                                    printRemoteIds.add(o.getRemoteId());
                                                }
                                                Log.p("writeOrder: " + o.getName() + " (RemoteID: " + o.getRemoteId() + ")");
                                                o.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                            } finally {
                                                obm.release();
                                            }
                                        } else {
                                            o.release();
                                        }
                                    }
                                    index ++;
                                }
                                // Only auth requests still present in the store are updated, saved
                                // and announced.
                                Enumeration pendingAuthRequests = authRequests.elements();
                                while (pendingAuthRequests.hasMoreElements()) {
                                    AuthRequest tmp = (AuthRequest)pendingAuthRequests.nextElement();
                                    AuthRequest authRequest = (AuthRequest)store.getAuthRequest(tmp.getRemoteId());
                                    if (authRequest != null) {
                                        authRequest.addParam("ORDER_REMOTE_ID", tmp.getParam("ORDER_REMOTE_ID"));
                                        authRequest.addParam("SELECTION_REMOTE_ID", tmp.getParam("SELECTION_REMOTE_ID"));
                                        Manager.getStoreManager().fireEvent(authRequest);
                                        Manager.getStoreManager().saveStoreLater(authRequest);
                                    }
                                }
                                order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                Log.p("writeOrder: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");
                                order.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                // If the final order is the original, it stays checked out and the
                                // line display is refreshed. Otherwise the original is checked in
                                // and the final order is checked out instead.
                                if (finalOrderRemoteId.equals(order.getRemoteId())) {
                                    order = Manager.getOrderManager().setOrder(order);
                                    Manager.getOrderBackupManager().setOrder(order);
                                    Display.removeLineItems(store, terminal);
                                    Display.displayLineItems(store, terminal, order);
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                } else {
                                    Manager.getOrderManager().setOrder(null);
                                    Manager.getOrderBackupManager().setOrder(null);
                                    responseEventMessage = checkOut(requestEventMessage, store, terminal, finalOrderRemoteId);
                                }
                            }
                            // A negative balance on any split replaces whatever response was built
                            // above. In commit mode the splits have already been written and the
                            // current order already switched by this point.
                            if (negativeBalanceDue) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SPLIT_ITEMS_ALREADY_PAID")));
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling splitOrder."));                            
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        for (String rid : printRemoteIds) {
            printOrder(requestEventMessage, store, terminal, rid, false);
        }
        return responseEventMessage;
    }
    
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
                                    OrderActivityLog.KITCHEN_INSTRUCTIONS,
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
        if (!selection.getOrder().isFutureOrder() && selection.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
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

        Manager.fireActivity(new ActivityEvent(ActivityEvent.REMOVE_ITEM, selection));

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
