/*
 * Keeps the rows a user has picked from an order and turns them into server requests that change
 * those picks. updateSelectionMenu reduces the picked rows to selectedRows and a list of distinct
 * selection remote ids, then asks for a selection menu. Later button and modifier presses read
 * selectedRows.get(0) or send selectedIds as the "selections" body, so that step has to run first.
 * Most requests go through handleSelectionMenuRequest, which blocks on FormManager.WSSERVICE and
 * applies the reply: a SelectionMenu is stored, an Order replaces the form's order, and a map
 * asking for preparations opens a picker and resends the same request. setComboItems does the same
 * for combo groups and also answers requests for sides.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.Layout;
import com.selnoto.CustomerOrder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class extracting the common logic to process the selection menu 
 */
public class ModifySelectionAdapter extends Container {

    /**
     * Remote ids of the distinct Selection rows picked, in the order they were reached.
     * mapSelectionsOnMsg and getSelectionMenu put this very list, not a copy, into request bodies
     * under "selections".
     */
    protected final ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Picked rows after each has been lifted to its highest picked Selection ancestor. A Selection
     * row appears once per remote id, while rows holding anything else are added every time they
     * are met.
     */
    protected final ArrayList<RowInfo> selectedRows = new ArrayList<>();
    
    /**
     * Latest SelectionMenu taken from a reply by handleSelectionMenuRequest or setComboItems.
     */
    protected SelectionMenu selectionMenu;
    
    protected CourseSeatSelector courseSelector;
    
    protected CourseSeatSelector seatSelector;


    /**
     * The layout goes straight to Container; both lists start empty and selectionMenu starts null.
     */
    public ModifySelectionAdapter(Layout layout) {
        super(layout);
    }
    
    /**
     * Adds to the two lists without clearing them, then fetches the menu. Each row climbs while
     * its parent row is also picked and holds a Selection, so picking a selection together with
     * its sides counts it once. With parent A and child B both picked, B climbs to A, and because
     * A's id is already in selectedIds it is not added a second time. B picked alone stays B.
     */
    protected void updateSelectionMenu(ArrayList<RowInfo> selectedRows) {
        
        for(RowInfo row : selectedRows) {
            
            RowInfo selected = row;
            // selectedRows here is the parameter, which hides the field of the same name, so a
            // climb only passes through rows picked in this same call; the field is reached
            // through this.
            while(    selected.getParentRow()                               != null
                   && selectedRows.contains(selected.getParentRow())        
                   &&    selected.getParentRow().getObject()                   != null 
                     && selected.getParentRow().getObject() instanceof Selection) {
                
                selected = selected.getParentRow();
                
            }
            
            Object object = selected.getObject();
            if(object instanceof Selection) {
                
                Selection selection = (Selection)object;
                // Duplicate ids are dropped from both lists, so selectedIds and the Selection
                // entries of this.selectedRows stay one-to-one and in the same order.
                if(!selectedIds.contains(selection.getRemoteId())) {
                    selectedIds.add(selection.getRemoteId());
                    this.selectedRows.add(selected);
                }
                
            } else {
                
                // Rows that hold no Selection skip the id check, so the same such row met twice is
                // stored twice.
                this.selectedRows.add(selected);
                
            }
            
        }
        
        // A side picked on its own, or with rows of its own branch, gets the side-specific GET;
        // every other pick goes to the batch POST.
        RowInfo sideRow = getSideRow();
        if(sideRow != null) {
            getSideSelectionMenu(sideRow);
        } else {
            getSelectionMenu();
        }
        
    }
    
    /**
     * Builds a GET for one side, keyed by its parent selection's remote id and its own. It needs
     * the side row and its parent row to hold Selections, which getSideRow ensures through isSide.
     * A missing checked-out order or a failed host lookup throws inside the try, is logged, and
     * nothing is sent.
     */
    protected void getSideSelectionMenu(RowInfo side) {

        try {
        
            UIRequestEventMessage msg = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Selection selection = (Selection)side.getObject();
            // The parent row's remote id goes earlier in the path; the side's own id goes after
            // "sideSelection".
            String sideId = ((Selection)side.getParentRow().getObject()).getRemoteId();
            
            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + sideId + "/sideSelection/" + selection.getRemoteId() + "/properties");
            msg.setMethod("GET");
            msg.setTimeout(5000);
        
            handleSelectionMenuRequest(msg);
            
        } catch(Exception e) {
            Log.e(e);
        }
        
    }
    
    /**
     * POSTs selectedIds as the "selections" entry to the order's batch properties path. A failure
     * while building the message is logged and nothing is sent.
     */
    protected void getSelectionMenu() {
        
        try {
        
            UIRequestEventMessage msg = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Map map = new HashMap();
            Mappable mappable = new MappableMap(map);
            // The map holds the field's list itself, so any change to selectedIds before the send
            // travels with the request.
            map.put("selections", selectedIds);
        
            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/properties");
            msg.setMethod("POST");
            msg.setTimeout(5000);
            msg.setMappable(mappable);
        
            handleSelectionMenuRequest(msg);
            
        } catch(Exception e) {
            Log.e(e);
        }
        
    }
    
    /**
     * Does nothing without a checked-out order. Otherwise it sends and waits, then acts by the
     * reply body's type: SelectionMenu, Order, or a MappableMap that may ask for a preparation
     * group. A null reply or any other body is ignored, and any exception is logged. The
     * preparation branch calls this method again with a new body on the same request, so each
     * further prompt nests one call deeper until the server stops asking or the user cancels.
     */
    protected void handleSelectionMenuRequest(UIRequestEventMessage request) {
        
        if(FormManager.getCheckedOutOrder() != null) {

            try {

                ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
                if(response != null) {
                    
                    Mappable mappable = response.getMappable();
                    if(mappable instanceof SelectionMenu) {
                        
                        this.selectionMenu = (SelectionMenu)mappable;
                        // The message is shown in a modal titled "Error", yet handling goes on, so
                        // an order carried by the same menu is still applied.
                        if(selectionMenu.getMessage() != null) {
                            Container msgContainer = BorderLayout.centerAbsolute(new Label(selectionMenu.getMessage()));
                            new Modal("Error", msgContainer).show();

                        }

                        if(selectionMenu.getOrder() != null) {
                            FormManager.setOrder(selectionMenu.getOrder());
                        }
                        

                    } else if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                        
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                        
                    } else if(mappable instanceof MappableMap) {
                        
                        // One store fills all three factory arguments. The factory rebuilds the
                        // selection tree from the map's "selection" entry.
                        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map map = ((MappableMap)mappable).getMap();
                        Selection selection = factory.create(Selection.class, (Map)map.get("selection"));
                        if(map.get("promptForPreparationGroup") != null) {
                            
                            PreparationGroup preparationGroup = new PreparationGroup();
                            String selectionRemoteId = (String)map.get("selectionRemoteId");
                            // "selectionRemoteId" names the node inside that tree that needs
                            // preparations, found by the depth-first getSelection. When nothing
                            // matches, no dialog opens and the request is not resent.
                            Selection needsPreparation = getSelection(selection, selectionRemoteId);
                            preparationGroup.read(factory, (Map)map.get("promptForPreparationGroup"));
                            
                            if(needsPreparation != null) {
                                                        
                                SelectPreparations selectPreparations = new SelectPreparations(preparationGroup);
                                // The dialog title reads "<selection name>: <group name>". A null
                                // result means the user backed out, and then the request is not
                                // repeated.
                                ArrayList<Preparation> preparations = SelectPreparations.show(needsPreparation.getName() + ": " + preparationGroup.getName(), selectPreparations);
                                if(preparations != null) {
                                    
                                    // Chosen preparations are added to any the selection already
                                    // has, and the group's id is appended to its group list.
                                    // Either list is created when it is null.
                                    if(needsPreparation.getPreparations() == null) {
                                        needsPreparation.setPreparations(new ArrayList(preparations));
                                    } else {
                                        needsPreparation.getPreparations().addAll(new ArrayList(preparations));
                                    }

                                    if(needsPreparation.getPreparationGroups() == null) {
                                        needsPreparation.setPreparationGroups(new ArrayList(Arrays.asList(preparationGroup.getId())));
                                    } else {
                                        needsPreparation.getPreparationGroups().add(preparationGroup.getId());
                                    }

                                    // The new body puts the updated selection first, then carries
                                    // over earlier entries under the rule in the comment below.
                                    Map hashMap = new HashMap();
                                    MappableMap mappableMap = new MappableMap(hashMap);
                                    ArrayList<Map> selections = new ArrayList();
                                    selections.add(needsPreparation.write(factory, false));
                                    
                                    // Entries that are not maps written from a Selection are
                                    // skipped. Entries for the prompted selection's item are
                                    // dropped, so the updated copy added above replaces them
                                    // rather than going up twice.
                                    Object previous = request.getMappable() instanceof MappableMap ? ((MappableMap)request.getMappable()).getMap().get("selections") : null;
                                    // After getSelectionMenu or mapSelectionsOnMsg, the old
                                    // "selections" list holds String ids rather than maps, so on
                                    // the first prompt every old entry is skipped and only the
                                    // updated selection goes up. A body that is not a MappableMap,
                                    // as on the side GET, gives null here and the same result.
                                    if(previous instanceof ArrayList) {
                                        for(Object entry : (ArrayList)previous) {
                                            if(!(entry instanceof Map)) {
                                                continue;
                                            }
                                            Map m = (Map)entry;
                                            // A scratch Selection is read only to compare items. A
                                            // read failure, or an entry whose item is null,
                                            // throws, is logged, and leaves that entry out.
                                            Selection s = new Selection();
                                            try {
                                                s.read(factory, m);
                                                if(!s.getItem().equals(needsPreparation.getItem())) {
                                                    selections.add(m);
                                                }
                                            } catch(Exception err) {
                                                Log.e(err);
                                            }
                                        }
                                    }
                                    
                                    hashMap.put("selections", selections);                                    
                                    // The request object itself gets the new body, so a caller
                                    // still holding it sees the change.
                                    request.setMappable(mappableMap);
                                    handleSelectionMenuRequest(request);

                                }
                                
                            }
                            
                        }
                        
                    }


                    
                }
                
            } catch(Exception e) {
                Log.e(e);
            }
            
        }
            
    }
    
    /**
     * Sends a combo request and handles the reply much like handleSelectionMenuRequest, but
     * without the checked-out order check or the message modal, and it also answers
     * "promptForSides". On a prompt it rebuilds the whole body from comboItems, which it changes
     * in place, so choices from earlier rounds stay in later bodies when it calls itself again.
     */
    protected void setComboItems(UIRequestEventMessage request, ArrayList<Selection> comboItems) {
        try {

            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            if(response != null) {
                
                Mappable mappable = response.getMappable();
                if(mappable instanceof SelectionMenu) {

                    this.selectionMenu = (SelectionMenu)mappable;
                    if(selectionMenu.getOrder() != null) {
                        FormManager.setOrder(selectionMenu.getOrder());
                    }


                } else if(mappable instanceof com.selnoto.touchscreen.ui.Order) {

                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);

                 } else if(mappable instanceof MappableMap) {
                     
                        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map map = ((MappableMap)mappable).getMap();
                        Selection selection = factory.create(Selection.class, (Map)map.get("selection"));
                        if(map.get("promptForPreparationGroup") != null) {
                            
                            PreparationGroup preparationGroup = new PreparationGroup();
                            String selectionRemoteId = (String)map.get("selectionRemoteId");
                            Selection needsPreparation = getSelection(selection, selectionRemoteId);
                            preparationGroup.read(factory, (Map)map.get("promptForPreparationGroup"));
                            
                            if(needsPreparation != null) {
                                                        
                                SelectPreparations selectPreparations = new SelectPreparations(preparationGroup);
                                ArrayList<Preparation> preparations = SelectPreparations.show(needsPreparation.getName() + ": " + preparationGroup.getName(), selectPreparations);
                                if(preparations != null) {

                                    Map hashMap = new HashMap();
                                    MappableMap mappableMap = new MappableMap(hashMap);
                                    ArrayList<Map> selections = new ArrayList();
                                    // Each combo item is matched either on its own item or on the
                                    // first of its direct sub-selections with that item; deeper
                                    // levels are not searched. Every combo item is written to the
                                    // body, whether it matched or not.
                                    for(Selection s : comboItems) {
                                        
                                        Selection match = null;
                                        if(s.getItem().equals(needsPreparation.getItem())) {
                                            match = s;
                                        } else if(s.getSelections() != null) {
                                            for(Selection subSelection : s.getSelections()) {
                                                if(subSelection.getItem().equals(needsPreparation.getItem())) {
                                                    match = subSelection;
                                                    break;
                                                }
                                            }
                                        }
                                            
                                        if(match != null) {

                                            if(match.getPreparations() == null) {
                                                match.setPreparations(new ArrayList(preparations));
                                            } else {
                                                match.getPreparations().addAll(new ArrayList(preparations));
                                            }

                                            if(match.getPreparationGroups() == null) {
                                                match.setPreparationGroups(new ArrayList(Arrays.asList(preparationGroup.getId())));
                                            } else {
                                                match.getPreparationGroups().add(preparationGroup.getId());
                                            }

                                        }
                                        
                                        // Writing after the merge means the body carries the new
                                        // preparations and the group id.
                                        selections.add(s.write(factory, false));
                                        
                                    }
                                    
                                    hashMap.put("selections", selections);                                    
                                    request.setMappable(mappableMap);
                                    setComboItems(request, comboItems);

                                }
                                
                            }
                            
                        } else if(map.get("promptForSides") != null) {
                            
                            // The "promptForSides" entry is an Item whose items, menu and side
                            // count fill the side picker.
                            Item item = factory.create(Item.class, (Map)map.get("promptForSides"));
                            String selectionRemoteId = (String)map.get("selectionRemoteId");
                            Selection needsSides = getSelection(selection, selectionRemoteId);
                            
                            if(needsSides != null) {
                                
                                SelectItems selectSides = new SelectItems(item.getItems(), item.getMenu(), item.getSideCount(), true, null);
                                // The title is the selection name plus the "SIDES" text from the
                                // resource bundle. A null result stops this round without
                                // resending.
                                ArrayList<Selection> sides = SelectItems.show(needsSides.getName() + ": " + ResourceBundle.getInstance().getString("SIDES"), selectSides);
                                if(sides != null) {

                                    Map hashMap = new HashMap();
                                    MappableMap mappableMap = new MappableMap(hashMap);
                                    ArrayList<Map> selections = new ArrayList();
                                    for(Selection s : comboItems) {
                                        
                                        if(s.getItem().equals(needsSides.getItem())) {
                                            // Sides are replaced, not merged, on each top-level
                                            // combo item with the same item. Unlike the
                                            // preparation branch, sub-selections are not searched.
                                            s.setSelections(new ArrayList<Selection>(sides));
                                        }
                                        selections.add(s.write(factory, false));
                                        
                                    }
                                    
                                    hashMap.put("selections", selections);                                    
                                    request.setMappable(mappableMap);
                                    setComboItems(request, comboItems);

                                }
                                
                            }
                            
                        }

                        
                    }

                
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Worked cases: a row S under selection P whose refId is null gives true. S under a P that has
     * a refId, where P sits under a plain row, gives false. S under a P with a refId that sits
     * under selection Q gives true. A row with no parent, or whose parent holds no Selection, is
     * never a side.
     */
    protected boolean isSide(RowInfo row) {
        
        // a side is a selection under a selection; under a combo item it also needs a selection grandparent
        Object object = row.getObject();
        return     object instanceof Selection
                && row.getParentRow() != null
                && row.getParentRow().getObject() instanceof Selection
                && (   ((Selection)row.getParentRow().getObject()).getRefId() == null
                    || (   row.getParentRow().getParentRow() != null
                        && row.getParentRow().getParentRow().getObject() != null
                        && row.getParentRow().getParentRow().getObject() instanceof Selection
                        )
                   );
        
    }
    
    /**
     * Searches depth first, parent before children, and returns the first node whose remote id
     * equals remoteId, or null. A node with a null remote id never matches, and a null remoteId
     * matches nothing because String.equals(null) is false.
     */
    protected Selection getSelection(Selection selection, String remoteId) {
        Selection match = null;
        if(selection.getRemoteId() != null && selection.getRemoteId().equals(remoteId)) {
            match = selection;
        } else if(selection.getSelections() != null) {
            for(Selection subselection : selection.getSelections()) {
                match = getSelection(subselection, remoteId);
                if(match != null) {
                    break;
                }
            }
        }
        return match;
    }
    
    /**
     * Switches on the action string; an action with no case does nothing. "-", "+", "VOID" and
     * "DUPLICATE" all send the button's own request with selectedIds as its body.
     */
    protected void processButton(Button button) {     
          
        switch(button.getAction()) {

            case "CUSTOMER" :
                customer();
                break;
                
            case "-" :
                handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                break;
                
            case "+" :
                handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                break;
                
            case "VOID" :
                handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                break;
                
            case "/" :
                openMultiplyModal(button);
                break;
                
            case "QUANTITY" :
                getQuantity(button);
                break;
                
            case "DUPLICATE" :
                handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                break;

            case "SIDES" :
                openSidesModal(button);
                break;
                
            case "COMPLIMENTARY_BTN" :
                openComplimentaryModal(button);
                break;
                
            case "TAX_EXEMPTION" :
                openTaxExemptionModal(button);
                break;
                
            case "COMMENTS" :
                openCommentModal(button);
                break;

            case "MODIFY_PRICE" :
                promptForPrice(button);
                break;
                
            case "REDEEM_LOYALTY_POINTS" :
                loyaltyRedemption(button);
                break;
                
            case "FINALIZE" :
                finalize(button);
                break;
                
            case "HOLD" :
                // When the pick is a side, only that one row's id goes up instead of the whole
                // selectedIds list.
                if(getSideRow() != null) {
                    sideHold(button.getRequestEventMessage());
                } else {
                    handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                }
                break;
                
            case "INDEFINITE_HOLD" :
                if(getSideRow() != null) {
                    sideHold(button.getRequestEventMessage());
                } else {
                    handleSelectionMenuRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
                }
                break;

            case "?" :
                openInfoModal(button);
                break;
                
            case "GET_DIRECTIONS" :
                // Opens the button's own URL, labelled with its text.
                Utilities.openExternalUrl(button.getLabel(), button.getUrl());
                break;
                
            case "GET_MAP" :
                getMap();
                break;
                
            case "WEIGHT" :
                weight(button);
                break;
                
            case "PRINT" :
                print(button);
                break;
                
            case "GET_BALANCE" :
                getBalance(button);
                break;
                
        }
        
    }
    
    /**
     * Shows the processing indicator and removes it in the finally block whatever happens. The
     * button's URL is fetched through getRequest; a list reply becomes a one-page report of its
     * lines, titled with the "GET_BALANCE" text, and a null reply throws and is logged.
     */
    protected void getBalance(Button button) {
        
        AsyncModal.showProcessing();
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                ArrayList<String> lines = (ArrayList) mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList();
                report.add(lines);
                Report.showReportAuto(ResourceBundle.getInstance().getString("GET_BALANCE"), report);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Takes a Button, so it overloads rather than overrides Object.finalize(). It resends only the
     * button message's method and URL, leaving its body behind, and keeps the processing indicator
     * up until the call returns.
     */
    protected void finalize(Button button) {
        
        AsyncModal.showProcessing();
        
        try {
        
            UIRequestEventMessage msg = button.getRequestEventMessage();
            handleSelectionMenuRequest(new UIRequestEventMessage(msg.getMethod(), msg.getUrl()));
        
        } finally {
            AsyncModal.disposeProcessing();
        }
        
    }
    
    /**
     * Offers every label printer not marked disabled. The picked printer's id is appended as one
     * more path segment, so URL U and printer id 7 give "U/7"; closing the dropdown without a pick
     * sends nothing.
     */
    protected void print(Button button) {
        
        AsyncModal.showProcessing();
        
        try {
            
            UIRequestEventMessage msg = button.getRequestEventMessage();
            ArrayList<Printer> labelPrinters = new ArrayList();
            
            for(Printer printer : Manager.getStore().getPrinters()) {
                if(!printer.isDisabled() && printer.isLabelPrinter()) {
                    labelPrinters.add(printer);
                }
            }
            
            SerializableAdapter selection = Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), labelPrinters, false);
            if(selection != null) {
                handleSelectionMenuRequest(new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/" + selection.getId()));
            }
        
        } finally {
            AsyncModal.disposeProcessing();
        }
        
    }
    
    
    /**
     * Dispatches on a class name. AdditionalIngredient sends the button message as it is, with no
     * selections body added, and an unknown name does nothing.
     */
    protected void processModifier(Button button) {     
          
        switch(button.getAction()) {
            
            // The com.restoware and com.selnoto class names map to the same handler.
            case "com.restoware.touchscreen.ComboGroup" :
            case "com.selnoto.touchscreen.ComboGroup" :
                openComboGroupModal(button);
                break;
                
            case "com.restoware.touchscreen.PreparationGroup" :
            case "com.selnoto.touchscreen.PreparationGroup" :
                openPreparationModal(button);
                break;
                
            case "com.restoware.touchscreen.Ingredient" :
            case "com.selnoto.touchscreen.Ingredient" :
                openIngredientModal(button);
                break;
                
            case "com.restoware.touchscreen.AdditionalIngredient" :
            case "com.selnoto.touchscreen.AdditionalIngredient" :
                handleSelectionMenuRequest(button.getRequestEventMessage());
                break;
                
        }
    }
    
    /**
     * Sends a copy holding only the method and URL, with a one-element "selections" list taken
     * from the first picked row. The entry is the getId() of the RowInfo that
     * getSelection(RowInfo) resolves, not getRemoteId() of its Selection. processButton and
     * setHold call this only after getSideRow found a row, which needs selectedRows to be
     * non-empty.
     */
    protected void sideHold(UIRequestEventMessage msg) {
        
        UIRequestEventMessage copy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());        
        Map map = new HashMap();
        MappableMap mappable = new MappableMap(map);
        ArrayList<String> selections = new ArrayList();
        selections.add(getSelection(selectedRows.get(0)).getId());
        map.put("selections", selections);
        copy.setMappable(mappable);

        handleSelectionMenuRequest(copy);

    }
    
    /**
     * Opens the mobile or the regular customer form on the order's current customer; a null result
     * means cancelled and nothing changes. For delivery and catering types, and only when the
     * store has a "GOOGLE_API_KEY" parameter, the map view opens before the order update is sent.
     * The chosen customer, or null, is returned.
     */
    protected Customer customer() {
        
        Customer customer = null;
        
        if(FormManager.getMode() == FormManager.MOBILE) {
            customer = com.selnoto.one.ui.mobile.CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        } else {
            customer = CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        }
        
        if(customer != null) {
            
            UpdateOrder updateOrder = new UpdateOrder();
            int type = FormManager.getCheckedOutOrder().getType();
            // delivery order types
            boolean delivery = type == CustomerOrder.TYPE_DELIVERY || type == CustomerOrder.TYPE_ONLINE_DELIVERY || type == CustomerOrder.TYPE_CATERING || type == CustomerOrder.TYPE_ONLINE_CATERING;
            // Only whether the parameter exists is checked, not its value.
            if(delivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                GetMap.show(Utilities.getDeliveryChargeLabel());
            }
            
            updateOrder.setCustomer(customer);
            FormManager.updateOrder(updateOrder);
        
        }
        
        return customer;
        
    }
    
    /**
     * Returns a row only when one picked row has a branch holding every picked row and that row
     * passes isSide; the first such row wins. With no picked rows the loop never runs and the
     * result is null.
     */
    protected RowInfo getSideRow() {
        
        RowInfo side = null;
        RowInfo selectedRoot = null;
        
        for(RowInfo row : selectedRows) {
            
            ArrayList<RowInfo> branch = row.getBranch();
            if(branch.containsAll(selectedRows)) {
                selectedRoot = row;
                break;
            }
            
        }

        if(selectedRoot != null && isSide(selectedRoot)) {
            side = selectedRoot;
        }
        
        return side;

    }
    
    /**
     * Needs at least one picked row whose resolved row holds a Selection. A null or zero answer
     * sends nothing; otherwise the multiplier goes after "/-", so URL U and 3 give "U/-3", with
     * selectedIds as the body.
     */
    protected void openMultiplyModal(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        Integer multiplier = MultiplyItem.show(selection.getName());
        if(multiplier != null && multiplier != 0) {
            UIRequestEventMessage msg = button.getRequestEventMessage();
            UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/-" + multiplier);
            handleSelectionMenuRequest(mapSelectionsOnMsg(msgCopy));
        }
        
    }
    
    /**
     * Opens the number pad on the current quantity cast to long, with the further arguments 1 and
     * 4 passed as they stand. The callback sends URL U plus "/" and the value, for example "U/2",
     * with selectedIds as the body.
     */
    protected void getQuantity(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        
        Numpad.getNumber(
            button.getLabel(), 
            (long) selection.getQuantity(), 
            1,
            4,
            quantity -> {
                UIRequestEventMessage msg = button.getRequestEventMessage();
                UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/" + quantity);
                handleSelectionMenuRequest(mapSelectionsOnMsg(msgCopy));
            }
        );
        
    }
    
    /**
     * Climbs parent rows while they hold a Selection and returns the highest row reached. Unlike
     * the climb in updateSelectionMenu, parents need not be picked.
     */
    protected RowInfo getSelectionRoot(RowInfo row) {
        
        RowInfo root = row;
        RowInfo parent = row.getParentRow();
        while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
            root = parent;
            parent = parent.getParentRow();
        }
        
        return root;

    }
    
    /**
     * Returns the row itself when it holds a Selection or has no children. Otherwise it returns
     * the first direct child holding a Selection, or the row again if no child does; only one
     * level down is looked at.
     */
    protected RowInfo getSelection(RowInfo row) {
        
        RowInfo root = row;
        if((root.getObject() == null || !(root.getObject() instanceof Selection)) && !root.getChildren().isEmpty()) {
            for(RowInfo child : root.getChildren()) {
                if(child.getObject() != null && child.getObject() instanceof Selection) {
                    root = child;
                    break;
                }
            }
        }
        
        return root;

    }
    
    
    /**
     * The dialog gets the button's colours and returns a ready request or null; null sends
     * nothing.
     */
    protected void openComplimentaryModal(Button button) {
        UIRequestEventMessage msg = Complimentary.show(button.getBackgroundColor(), button.getFontColor());
        if(msg != null) {
            handleSelectionMenuRequest(mapSelectionsOnMsg(msg));
        }
        
    }
    
    /**
     * isGranted yields a user or null, and null stops here. The panel gets the button's request
     * with selectedIds already added, and whatever request it hands back is mapped again before it
     * is sent.
     */
    protected void openTaxExemptionModal(Button button) {
        
        if(FormManager.isGranted("TAX_EXEMPTION") != null) {
            TaxExemption taxExemption = new TaxExemption(mapSelectionsOnMsg(button.getRequestEventMessage()), msg -> {
                handleSelectionMenuRequest(mapSelectionsOnMsg(msg));
            });

            new Modal(button.getLabel(), taxExemption).show();
        }
        
    }
    
    /**
     * Asks the server for the item's side options with the button's request, then opens a picker
     * seeded with a copy of the current sides, so the picker works on its own list rather than the
     * selection's. The chosen sides replace the old ones in one PUT built by updateSelections. A
     * reply that is not an Item, or a cancelled picker, sends nothing.
     */
    protected void openSidesModal(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        try {

            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
            if(response != null) {
                
                Mappable mappable = response.getMappable();
                if(mappable instanceof Item) {

                    Item item = (Item)mappable;
                    ArrayList<Selection> currentSides = selection.getSelections() != null ? new ArrayList(selection.getSelections()) : new ArrayList();
                    
                    SelectItems selectSides = new SelectItems(item.getItems(), currentSides, selection.getMenu(), item.getSideCount(), false, null);
                    ArrayList<Selection> sides = SelectItems.show(selection.getName() + ": " + ResourceBundle.getInstance().getString("SIDES"), selectSides);
                    if(sides != null) {
                        
                        UIRequestEventMessage msg = updateSelections(new ArrayList(sides), selection.getRemoteId());
                        handleSelectionMenuRequest(msg);
                        
                    }
                    
                }
                
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
    }
    
    /**
     * Builds, without sending, a PUT that replaces the sub-selections of the selection with this
     * remote id. The order lookup and the writing of each selection happen outside the try, so
     * their exceptions reach the caller. A failure while setting host, URL or body is logged, and
     * the message is then returned with whatever was set before it.
     */
    protected UIRequestEventMessage updateSelections(ArrayList<Selection> selections, String remoteId) {

        UIRequestEventMessage msg = new UIRequestEventMessage();        
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + remoteId + "/selection";
        ArrayList<Map> newSelections = new ArrayList();

        for(Selection newSelection : selections) {
            newSelections.add(newSelection.write(factory, false));
        }
        
        try {
            
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Map map = new HashMap();
            MappableMap payload = new MappableMap(map);
            
            map.put("selections", newSelections);
            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + endpoint);
            msg.setMethod("PUT");
            msg.setTimeout(5000);
            msg.setMappable(payload);
            
        } catch(Exception e) {
            Log.e(e);
        }
        
        return msg;            
        
    }

    /**
     * Fetches the combo group and opens a picker seeded with a copy of the current sub-selections.
     * After a pick, current entries carrying this group's ref id and one of its item ids are
     * removed, the new picks go first, and the remaining current entries follow them.
     * setComboItems then sends the result, so preparation or side prompts can follow. For example,
     * current [X of this group, Y of another] and pick [Z] give [Z, Y].
     */
    protected void openComboGroupModal(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        try {

            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
            Mappable mappable = response.getMappable();
            if(mappable instanceof ComboGroup) {

                ComboGroup comboGroup = (ComboGroup)mappable;
                ArrayList<Selection> currentItems = selection.getSelections() != null ? new ArrayList(selection.getSelections()) : new ArrayList();
                
                SelectItems selectComboItems = new SelectItems(comboGroup.getItems(), currentItems, selection.getMenu(), comboGroup.getItemCount(), true, comboGroup.getId());
                ArrayList<Selection> items = SelectItems.show(comboGroup.getName(), selectComboItems);
                if(items != null) {
                    
                    for(Item item : comboGroup.getItems()) {
                        for(Iterator<Selection> iterator = currentItems.iterator(); iterator.hasNext();) {
                            Selection next = iterator.next();
                            if(next.getItem() == item.getId() && comboGroup.getId() == next.getRefId()) {
                                iterator.remove();
                            }
                        }
                    }

                    ArrayList<Selection> allItems = new ArrayList(items);
                    allItems.addAll(currentItems);
                    UIRequestEventMessage msg = updateSelections(allItems, selection.getRemoteId());
                    setComboItems(msg, allItems);
                    
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }     
        
    }
    
    /**
     * Fetches the item's info lines by its item id, puts the selection's name in front of them,
     * and shows them as a one-page report with that name as the title.
     */
    protected void openInfoModal(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + selection.getItem());
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                ArrayList<String> lines = (ArrayList)mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList();
                lines.add(0, selection.getName());
                report.add(lines);
                Report.showReportAuto(selection.getName(), report);
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
    }
    
    /**
     * Passes only the button's label and URL to the ingredient dialog; nothing is sent from this
     * method.
     */
    protected void openIngredientModal(Button button) {
        ChangeIngredient.show(button.getLabel(), button.getRequestEventMessage().getUrl());
    }
    
    /**
     * Requires the "COMMENTS" grant. The new text is appended to any old comment on a new line,
     * and the input limit leaves room for both: an old comment of 100 characters leaves 255 - 101
     * = 154. Empty or cancelled input sends nothing.
     */
    protected void openCommentModal(Button button) {
        
        if(FormManager.isGranted("COMMENTS") != null) {   

            UIRequestEventMessage msg = button.getRequestEventMessage();        
            Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
            String oldComment = selection.getComment();
            // comments are limited to 255 characters, including the newline separator
            int remaining = oldComment != null && !oldComment.isEmpty() ? 255 - (oldComment.length() + 1) : 255;
            String newComment = Utilities.getComment(ResourceBundle.getInstance().getString("COMMENTS"), null, false, remaining);
            if(newComment != null && !newComment.isEmpty()) {
                UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());
                Map map = new HashMap();
                MappableMap mappable = new MappableMap(map);
                // An empty old comment counts as none, so no leading newline is added.
                map.put("comment", oldComment != null && !oldComment.isEmpty() ? oldComment + "\n" + newComment : newComment);
                msgCopy.setMappable(mappable);
                handleSelectionMenuRequest(msgCopy);
            }
            
        }
        
    }
    
    /**
     * Needs the "MODIFY_ITEM_PRICE" grant, which yields the granting user. In dual-price orders
     * the pad opens on the price, with cash and credit each falling back to it when null, and
     * three values are appended as path segments; otherwise a single amount is appended. When the
     * granting user is not the logged-in user, their id is sent as forcedBy.
     */
    protected void promptForPrice(Button button) {
        
        UIRequestEventMessage msg = button.getRequestEventMessage();
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        User user = FormManager.isGranted("MODIFY_ITEM_PRICE");
        if(user != null) {
            
            if(FormManager.getCheckedOutOrder().isModuleDualPrice()) {
            
                DualPriceNumpad dualPriceNumpad = DualPriceNumpad.getPrice(
                    selection.getPrice(),
                    selection.getPriceCash() != null ? selection.getPriceCash() : selection.getPrice(),
                    selection.getPriceCredit() != null ? selection.getPriceCredit() : selection.getPrice()

                );
                // A pad closed without submitting sends nothing.
                if(dualPriceNumpad.isSubmitted()) {
                    UIRequestEventMessage msgCopy = new UIRequestEventMessage(
                            msg.getMethod(), 
                            msg.getUrl() + "/" + dualPriceNumpad.getPrice() + "/" + dualPriceNumpad.getPrice(false) + "/" + dualPriceNumpad.getPrice(true)
                    );
                    if(!user.equals(Manager.getUser())) {
                        msgCopy.setForcedBy(user.getId());
                    }
                    handleSelectionMenuRequest(msgCopy);
                }
                
            } else {
            
                Numpad.getAmount(
                    ResourceBundle.getInstance().getString("PRICING").toUpperCase(), 
                    selection.getPrice(), 
                    price -> {
                        UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/" + price);
                        if(!user.equals(Manager.getUser())) {
                            msgCopy.setForcedBy(user.getId());
                        }
                        handleSelectionMenuRequest(msgCopy);
                    }
                );  

            }
        }
    }
    
    /**
     * PUTs the hold minutes into the path, so 15 gives ".../hold/15". A side pick sends only that
     * side's row id; any other pick sends selectedIds.
     */
    protected void setHold(int minutes) {
        
        try {

            UIRequestEventMessage msg = new UIRequestEventMessage();        
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());

            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/hold/" + minutes);
            msg.setMethod("PUT");
            
            if(getSideRow() != null) {
                sideHold(msg);
            } else {
                handleSelectionMenuRequest(mapSelectionsOnMsg(msg));
            }
            
        } catch(Exception e) {
            Log.e(e);
        }
            
    }
    
    /**
     * PUTs the course number into the path with selectedIds as the body. Errors while building the
     * message are logged and nothing is sent.
     */
    protected void setCourse(int course) {
        
        try {

            UIRequestEventMessage msg = new UIRequestEventMessage();        
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());

            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/course/" + course);
            msg.setMethod("PUT");
            handleSelectionMenuRequest(mapSelectionsOnMsg(msg));
            
        } catch(Exception e) {
            Log.e(e);
        }
            
    }
    
    
    /**
     * Works like setCourse, using the seat path.
     */
    protected void setSeat(int seat) {
        
        try {
            
            UIRequestEventMessage msg = new UIRequestEventMessage();        
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());

            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/seat/" + seat);
            msg.setMethod("PUT");
            handleSelectionMenuRequest(mapSelectionsOnMsg(msg));
            
        } catch(Exception e) {
            Log.e(e);
        }
            
    }
    
    /**
     * Returns the seat shared by every picked Selection row, skipping other rows, or null when two
     * differ or no Selection is picked: seats 2, 2 give 2, and 2, 3 give null. A null seat leaves
     * the value unset, so null then 2 also gives 2.
     */
    protected Integer getSeat() {
        
        Integer seat = null;
        for(int i = 0; i < selectedRows.size(); i++) {
            
            Object object = selectedRows.get(i).getObject();
            if(object instanceof Selection) {
                
                Selection selection = (Selection)object;
                if(seat == null) {
                    seat = selection.getSeat();
                } else {
                    if(!seat.equals(selection.getSeat())) {
                        seat = null;
                        break;
                    }
                }
            }
        }
        return seat;
    }
    
    /**
     * With no customer on the order, a search opens first and a found customer is attached. The
     * order is then read again, and only if it now has a customer is that customer's id appended
     * to the button's URL and sent, without a body.
     */
    protected void loyaltyRedemption(Button button) {
        
        UIRequestEventMessage msg = button.getRequestEventMessage();
        if(FormManager.getCheckedOutOrder().getCustomer() == null) {
            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
            Customer customer = customerInfo.getCustomer();
            if(customer != null) {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                FormManager.updateOrder(updateOrder);
            }
        }
        
        if(FormManager.getCheckedOutOrder().getCustomer() != null) {
            handleSelectionMenuRequest(new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/" + FormManager.getCheckedOutOrder().getCustomer().getId()));
        }
        
    }
    
    /**
     * Applies the same rule as getSeat to course numbers: courses 1, 1 give 1, and 1, 2 give null.
     */
    protected Integer getCourse() {
        Integer course = null;
        for(int i = 0; i < selectedRows.size(); i++) {
            Object object = selectedRows.get(i).getObject();
            if(object instanceof Selection) {
                Selection selection = (Selection)object;
                if(course == null) {
                    course = selection.getCourse();
                } else {
                    if(!course.equals(selection.getCourse())) {
                        course = null;
                        break;
                    }
                }
            }
        }
        return course;
    }
    
    /**
     * Fetches the preparation group; an empty or missing list shows an error notification instead
     * of a picker. After a pick, current preparations whose id is in this group are removed, the
     * picks go first and the rest follow, and the whole list goes to updatePreparations, so
     * preparations from other groups are kept.
     */
    protected void openPreparationModal(Button button) {
        
        Selection selection = (Selection)getSelection(selectedRows.get(0)).getObject();
        try {

            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
            Mappable mappable = response.getMappable();
            if(mappable instanceof PreparationGroup) {

                PreparationGroup preparationGroup = (PreparationGroup)mappable;
                if(preparationGroup.getPreparations() != null && !preparationGroup.getPreparations().isEmpty()) {
                
                    ArrayList<Preparation> currentPreps = selection.getPreparations() != null ? new ArrayList(selection.getPreparations()) : new ArrayList();
                    SelectPreparations selectPreparations = new SelectPreparations(preparationGroup, currentPreps);
                    ArrayList<Preparation> preparations = SelectPreparations.show(selection.getName() + ": " + preparationGroup.getName(), selectPreparations);
                    if(preparations != null) {

                        for(Preparation preparation : preparationGroup.getPreparations()) {
                            for(Iterator<Preparation> iterator = currentPreps.iterator(); iterator.hasNext();) {
                                Preparation next = iterator.next();
                                if(next.getId() == preparation.getId()) {
                                    iterator.remove();
                                }
                            }
                        }

                        ArrayList<Preparation> allPreps = new ArrayList(preparations);
                        allPreps.addAll(currentPreps);

                        updatePreparations(allPreps, selection.getRemoteId());

                    }
                } else {
                    new Notification(ResourceBundle.getInstance().getString("ERROR"), "Preparation group is empty").show();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
    }
    
    /**
     * PUTs the full preparation list as id strings to the selection's preparation path, so ids 42
     * and 7 give ["42", "7"]. The reply is applied only when it is an Order; other replies and
     * exceptions change nothing beyond the log.
     */
    protected void updatePreparations(ArrayList<Preparation> preparations, String remoteId) {
        
        String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + remoteId + "/preparation";
        ArrayList<String> newPreparations = new ArrayList();

        Map map = new HashMap();
        MappableMap payload = new MappableMap(map);
        
        for(Preparation newPrep : preparations) {
            newPreparations.add(Long.toString(newPrep.getId()));
        }
        
        map.put("preparations", newPreparations);
        
        if(map.size() > 0) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.putRequest(endpoint, payload);
                Mappable mappable = response.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
    }
    
    protected void getMap() {
        GetMap.show(Utilities.getDeliveryChargeLabel());
    }
    
    /**
     * Builds URL U, plus "Manual" when the weight was typed in, plus "/" and the weight, so a
     * manual 1.5 gives "UManual/1.5". Only method and URL are copied, so no body or selections go
     * with it, and a cancelled dialog sends nothing.
     */
    protected void weight(Button button) {
        
        Manager.Weight weight = GetWeight.show();
        if(weight != null) {
            
            String url = button.getRequestEventMessage().getUrl() +
                    (weight.isManual() ? "Manual" : "") +
                    "/" +
                    weight.getWeight()
            ;
            UIRequestEventMessage requestEventMessage = new UIRequestEventMessage(
                button.getRequestEventMessage().getMethod(), 
                url
            );

            handleSelectionMenuRequest(requestEventMessage);
            
        }
    }
    
    
    
    /**
     * Puts selectedIds under "selections" and returns the message to send. A message with no body
     * is replaced by a new one with the same method and URL, so the caller's message stays
     * unchanged. A message that has a body is changed in place, and that body must be a
     * MappableMap or the cast throws. Any existing "selections" entry is overwritten.
     */
    protected UIRequestEventMessage mapSelectionsOnMsg(UIRequestEventMessage msg) {
        Map map;
        MappableMap mappable;
        if(msg.getMappable() == null) {
            msg = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());        
            map = new HashMap();
            mappable = new MappableMap(map);
        } else {
            mappable = (MappableMap)msg.getMappable();     
            map = mappable.getMap();
        }
        map.put("selections", selectedIds);
        msg.setMappable(mappable);
        return msg;
    }
}
