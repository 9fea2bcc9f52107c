package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.TimeBasedSelection;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {
    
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
}
