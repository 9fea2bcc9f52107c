package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.MappableMap;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {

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
                        
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 5, main.getAbsoluteQuantity(), 0, comboSelection.getAbsoluteQuantity() * main.getCharge(), 0, main.getNameIncludingMultiplierAndPrefix(), reason));
                        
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
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 2, sideSel.getAbsoluteQuantity(), 0, selection.getAbsoluteQuantity() * charge, 0, sideSel.getNameIncludingMultiplierAndPrefix(), reason));
                        
                    }
                    
                    // The quantity is read once before the loop, so remove is called exactly once
                    // per unit and the activity event carries the full count.
                    int removeCount = sideSel.getQuantity();
                    Manager.fireActivity(new ActivityEvent(33, sideSel, removeCount));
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
                                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 5, main.getAbsoluteQuantity(), comboSelection.getAbsoluteQuantity() * q.intValue(), oldPrice, oldPrice - (comboSelection.getAbsoluteQuantity() * charge), main.getNameIncludingMultiplierAndPrefix(), reason));
                                        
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
                                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 2, sideSel.getAbsoluteQuantity(), selection.getAbsoluteQuantity() * s.getQuantity(), oldPrice, oldPrice - (selection.getAbsoluteQuantity() * charge), sideSel.getNameIncludingMultiplierAndPrefix(), reason));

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
    
}
