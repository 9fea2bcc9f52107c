/*
 * An abstract order screen that turns clicks and selection changes on the order table into order
 * web service requests through FormManager.WSSERVICE. Whenever a response carries an updated
 * order, the screen passes it to FormManager.setOrder. selectChanged picks an action from the
 * selected row's object or type string: it opens a dialog for that row or puts a new panel on the
 * right through the abstract setRight. onCellClicked sends quantity and hold column clicks to
 * updateQuantity and toggleFireHold. Every request URL starts from
 * FormManager.getCheckedOutOrder().getRemoteId(), and most methods log failures rather than throw
 * them. The order field is read but never assigned here, so it must be set before any table
 * callback arrives.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared order screen behaviour. Subclasses supply the right-hand panel and
 * the handling of item search results.
 */
public abstract class OrderScreenAdapter extends Container implements Table.CellListener, Table.SelectListener {
    /**
     * The margin value used within the screen
     */
    protected final int m = Utilities.getMargin();
    /**
     * The order being displayed/interacted with
     */
    protected Order order;

    /**
     * Passes the layout straight to Container; the margin field m is filled when the instance is
     * built.
     */
    public OrderScreenAdapter(Layout layout) {
        super(layout);
    }

    /**
     * Acts only on rows holding a Selection that is not single-select; any other row is ignored.
     * The Numpad starts at the current quantity, and its callback sends a GET to the quantity URL.
     * If the reply is a SelectionMenu with a non-null order, that order replaces the screen's
     * order.
     */
    protected void updateQuantity(Table.RowInfo row) {
         if (row.getObject() instanceof Selection) {
            final Selection selection = (Selection)row.getObject();
            if (!selection.isSingleSelect()){
                Numpad.getNumber(ResourceBundle.getInstance().getString("QUANTITY"), (long) selection.getQuantity(), 1, 4, quantity -> {
                   String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + 
                           selection.getRemoteId() + "/quantity/" + quantity;
                   try {
                       ResponseEventMessage data = FormManager.WSSERVICE.getRequest(url);
                       // Inside the lambda this local m hides the margin field m.
                       Mappable m = data.getMappable();
                       if (m instanceof SelectionMenu) {
                           SelectionMenu selectionMenu = (SelectionMenu)m;
                           if ( selectionMenu.getOrder() != null ){
                               FormManager.setOrder(selectionMenu.getOrder());
                           }
                       }
                   } catch (Exception ex) {
                       Log.e(ex);
                   }
                });
            }
         }
    }
    
    /**
     * Climbs while the parent row holds a Selection, so nested selection rows resolve to their
     * topmost Selection row. For example, if C's parent B and B's parent A both hold Selections
     * and A's parent is a course row, the result is A. A row whose parent is not a Selection is
     * returned unchanged, even if the row itself holds no Selection.
     */
    protected Table.RowInfo getSelectionRoot(Table.RowInfo row) {
        while(row.getParentRow() != null && row.getParentRow().getObject() instanceof Selection) {
            row = row.getParentRow();
        }
        return row;
    }
    
    /**
     * Maps each row to its root and removes duplicates through a HashSet, so two child rows of one
     * selection give a single root. The result follows the set's iteration order, not the input
     * order.
     */
    protected ArrayList<Table.RowInfo> getSelectionRootsFromRows(ArrayList<Table.RowInfo> rows){
        Set<Table.RowInfo> roots = new HashSet<Table.RowInfo>();
        for (Table.RowInfo row: rows) {
            roots.add(getSelectionRoot(row));
        }
        return new ArrayList<Table.RowInfo>(roots);
    }

    /**
     * Builds the list of selection remote ids whose fire/hold state is sent to the server. For a
     * Selection row whose root was not already selected, only that root is sent. For an already
     * selected root, the whole selected group is sent, or only the clicked root when the hold
     * states differ. For a RECIPEGROUP or COURSE row, each direct child holding a Selection is
     * sent.
     */
    protected void toggleFireHold(Table.RowInfo row, ArrayList<Table.RowInfo> prevSelected) {
        ArrayList<String> selections = new ArrayList<String>();
        if (row.getObject() instanceof Selection) {
            Table.RowInfo root = getSelectionRoot(row);
            Selection rootSelection = ((Selection)root.getObject());
            // Replaces prevSelected with a new list of its roots, so the contains check and the
            // loops below compare whole selections rather than child rows.
            prevSelected=getSelectionRootsFromRows(prevSelected);
            if(!prevSelected.contains(root)) {
                selections.add(rootSelection.getRemoteId());
            } else {
                String type = root.getData()[Order.COLUMN_HOLD].getName();
                // The hold column's cell name encodes the clicked root's state: null or FIRE maps to
                // TRUE, HOLD maps to FALSE, and any other name maps to null, which limits the
                // toggle to the clicked root.
                Boolean fireHold = type == null || type.equals(Order.FIRE) ? Boolean.TRUE : type.equals(Order.HOLD) ? Boolean.FALSE : null;
                // Toggle all selected roots together only when they share the clicked row's fire/hold state
                if(fireHold != null) {
                    // Any selected root whose hold column name is non-empty and differs from the
                    // clicked row's name drops back to toggling the clicked root alone. A root
                    // with an empty or null name does not block the group.
                    for (Table.RowInfo selectedRow : prevSelected) {
                        String cellName = selectedRow.getData()[Order.COLUMN_HOLD].getName();
                        // Each selected root's hold cell name is compared with the clicked row's
                        // own hold cell name, not with the root's.
                        if(cellName != null && !cellName.isEmpty() && !cellName.equals(row.getData()[Order.COLUMN_HOLD].getName())) {
                            fireHold = null;
                            break;
                        }
                    }
                }
                if(fireHold != null) {
                    // The clicked root is itself in prevSelected, so the group sent includes it.
                    for (Table.RowInfo selectedRow : prevSelected) {
                        if(selectedRow.getObject() instanceof Selection) {
                            selections.add(((Selection)selectedRow.getObject()).getRemoteId());
                        }
                    }
                } else {
                    selections.add(rootSelection.getRemoteId());
                }
                // Marks every previously selected root as selected again, and then the select
                // listener is notified of the resulting selection.
                for (Table.RowInfo selectedRow : prevSelected) {
                    order.getTable().setRowSelected(selectedRow, true, false);
                }
            }
            order.getTable().invokeSelectListener();
        } else if (row.getType().equals("RECIPEGROUP") || row.getType().equals("COURSE")){
            for (Table.RowInfo child : row.getChildren()) {
                if(child.getObject() instanceof Selection) {
                    Selection selection = ((Selection)child.getObject());
                    selections.add(selection.getRemoteId());
                }
            }  
        }
        // An empty list, for example from a course with no Selection children or an unhandled row
        // type, sends no request.
        if(!selections.isEmpty()) {
            // The PUT body holds one key, "selections", whose value is the list of remote ids.
            Map map = new HashMap();
            MappableMap mappable = new MappableMap(map);
            map.put("selections", (Object)selections);
            String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/toggleFireHold";
            try {
                ResponseEventMessage data = FormManager.WSSERVICE.putRequest(url, mappable);
                Mappable m = data.getMappable();
                if (m instanceof SelectionMenu) {
                    SelectionMenu selectionMenu = (SelectionMenu)m;
                    if ( selectionMenu.getOrder() != null ){
                        FormManager.setOrder(selectionMenu.getOrder());
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Expects a Preparation row whose parent row holds the Selection. After fetching the
     * preparation group, it highlights sibling rows belonging to the group and shows the
     * SelectPreparations dialog. A non-null result replaces the group's preparations on the
     * selection. An empty group only shows an error notification.
     */
    protected void openPreparationModal(Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        Preparation preparation = (Preparation)row.getObject();
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + 
                           selection.getRemoteId() + "/preparation/" + preparation.getId();
        try {
            ResponseEventMessage data = FormManager.WSSERVICE.getRequest(url);
            Mappable m = data.getMappable();
            if (m instanceof PreparationGroup) {
                PreparationGroup preparationGroup = (PreparationGroup)m;
                
                if (preparationGroup.getPreparations() == null || preparationGroup.getPreparations().isEmpty()) {
                    (new Notification(ResourceBundle.getInstance().getString("ERROR"), "Preparation group is empty")).show();
                } else {
                    ArrayList<Table.RowInfo> prepsInGroup = new ArrayList<Table.RowInfo>();
                    for ( Table.RowInfo sibling : row.getParentRow().getChildren()) {
                        if ( sibling.getObject() != null && sibling.getObject() instanceof Preparation) {
                            Preparation prep = (Preparation)sibling.getObject();

                            for (Preparation prepGroupPreparation : preparationGroup.getPreparations()) {
                                // Sibling preparations are matched to the group by id, and each
                                // sibling stops at its first match.
                                if (prep.getId() == prepGroupPreparation.getId()) {
                                    order.getTable().getRowComponent(sibling).setLookSelected();
                                    prepsInGroup.add(sibling);
                                    break; // Break out of inner loop if prep is found.
                                }
                            }
                        }
                    }
                    SelectPreparations selectPreparations = new SelectPreparations(preparationGroup, selection.getPreparations());
                    // A null result means no change was chosen, so no request is sent.
                    ArrayList<Preparation> preparations = SelectPreparations.show(selection.getName() + ": " + preparationGroup.getName(), selectPreparations);

                    if (preparations != null) {

                        // Remove preparations in this group from the current preparation list.
                        ArrayList<Preparation> currentPreps = new ArrayList<Preparation>(selection.getPreparations());
                        // Works on a copy, so selection.getPreparations() stays unchanged until
                        // the server replies. For example, current ids [1, 5, 9] with group ids
                        // [5, 7] leave [1, 9].
                        for (Preparation prep : preparationGroup.getPreparations()) {
                            Iterator<Preparation> iter = currentPreps.iterator();
                            while(iter.hasNext()) {
                                Preparation next = iter.next();
                                if (next.getId() == prep.getId()){
                                    iter.remove();
                                }
                            }
                        }

                        // Combine the chosen preparations with the selection's preparations outside this group.
                        ArrayList<Preparation> allPreps = new ArrayList<Preparation>(preparations);
                        // The chosen preparations come first, followed by those outside the group.
                        // Continuing the example, choosing [7] gives [7, 1, 9], which is sent as
                        // the full list.
                        allPreps.addAll(currentPreps);
                        updatePreparations(allPreps, selection.getRemoteId());
                    }
                    // unselect any rows that was selected for the preparation group.
                    for ( Table.RowInfo prep : prepsInGroup) {
                        order.getTable().getRowComponent(prep).setLookUnselected();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Sends the selection's complete preparation list as string ids in a PUT. If the reply is an
     * Order, it replaces the screen's order.
     */
    protected void updatePreparations(ArrayList<Preparation> preparations, String remoteId) {
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + remoteId + "/preparation";
        ArrayList<String> newPreparations = new ArrayList<String>();
        Map map = new HashMap();
        MappableMap mappable = new MappableMap(map);
        for (Preparation newPrep : preparations) {
            newPreparations.add(Long.toString(newPrep.getId()));
        }
        map.put("preparations", (Object)newPreparations);
        // The map already holds the "preparations" key at this point, so an empty preparation list
        // is still sent as an empty array.
        if (map.size() > 0) {
            try {
                ResponseEventMessage data = FormManager.WSSERVICE.putRequest(url, mappable);
                Mappable m = data.getMappable();
                if (m instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    protected void newOrder() {
        FormManager.newOrder();
    }

    /**
     * Complimentary.show returns the request to send, or null when nothing was chosen. The request
     * body is the parent Selection's remote id under "selections". A server message and a returned
     * order are both handled, so the error modal can appear alongside an order refresh.
     */
    protected void openComplimentaryModal(Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        UIRequestEventMessage msg = Complimentary.show();
        if (msg != null) {
            Map map = new HashMap();
            Mappable mappable = new MappableMap(map);
            ArrayList<String> selections = new ArrayList<String>();
            selections.add(selection.getRemoteId());
            map.put("selections", (Object)selections);
            msg.setMappable(mappable);
            try {
                ResponseEventMessage data = FormManager.WSSERVICE.sendMessageAndWait(msg, true);
                if (data != null) {
                    Mappable m = data.getMappable();
                    if ( m instanceof SelectionMenu ){
                        SelectionMenu selectionMenu = (SelectionMenu)m;
                        if (selectionMenu.getMessage() != null) {
                            Container msgContainer = BorderLayout.centerAbsolute(new Label(selectionMenu.getMessage()));
                            new Modal("Error", msgContainer).show();
                        }
                        if (selectionMenu.getOrder() != null){
                            FormManager.setOrder(selectionMenu.getOrder());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    /**
     * Edits one line of the selection's comment. The row id gives the line index, and the total
     * comment length is capped at 255. An empty result removes that line, and the remaining lines
     * are joined with newlines and sent as a PUT. Any parse or index failure is caught and logged.
     */
    protected void openCommentModal(Table.RowInfo row) {
        try {
            Selection selection = (Selection)row.getParentRow().getObject();
            List<String> commentList = selection.getComments();
            // Comment row ids end with "-COMMENT-" followed by the comment's index
            int index = Integer.parseInt(row.getId().substring((selection.getRemoteId() + "-COMMENT-").length()));
            // The budget is measured on the whole comment. The edited line may use its own current
            // length plus what is left. For example, a 200-character comment with a 30-character
            // line gives remaining 55 and a limit of 85.
            int remaining = 255 - selection.getComment().length();
            String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + 
                           selection.getRemoteId() + "/comment";
            String oldPart = commentList.get(index);
            String newPart = Utilities.getComment(ResourceBundle.getInstance().getString("COMMENTS"), oldPart, false, remaining + oldPart.length());
            if ( newPart != null){
                Map map = new HashMap();
                MappableMap mappable = new MappableMap(map);
                StringBuilder comment = new StringBuilder();
                if (newPart.isEmpty()) {
                    commentList.remove(index);
                } else {
                    commentList.set(index, newPart);
                }
                // Joins the lines with a newline only between entries, for example ["no salt",
                // "extra sauce"] becomes "no salt\nextra sauce".
                for (int i = 0; i < commentList.size(); i++) {
                    comment.append(commentList.get(i));
                    if (i+1 < commentList.size()) {
                        comment.append("\n");
                    }
                }
                map.put("comment", comment.toString());
                ResponseEventMessage data = FormManager.WSSERVICE.putRequest(url, mappable);
                Mappable m = data.getMappable();
                if (m instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Prepares a POST to the taxExempt URL for the parent Selection, addressed to the terminal's
     * network host, but does not send it here. The TaxExemption panel receives the prepared
     * message and a callback. The callback sends the final message through handleRequest and
     * applies a returned Order.
     */
    protected void openTaxExemptionModal(final Table.RowInfo row) {
        ArrayList<String> selected = new ArrayList<>();
        Selection selection = (Selection)row.getParentRow().getObject();
        selected.add(selection.getRemoteId());
        try {
            UIRequestEventMessage inputMsg = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Map map = new HashMap();
            Mappable mappable = new MappableMap(map);
            map.put("selections", (Object)selected);
            inputMsg.setHostAddress(Manager.getTerminal().getNetworkName());
            inputMsg.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/taxExempt");
            inputMsg.setMethod("POST");
            inputMsg.setTimeout(5000);
            inputMsg.setMappable(mappable);
            TaxExemption taxExemption = new TaxExemption(inputMsg, msg -> {
                try {
                    ResponseEventMessage data = FormManager.WSSERVICE.handleRequest(msg, Manager.getStore(), Manager.getTerminal(), true);
                    Mappable m = data.getMappable();
                    if (m instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
                    }
                } catch (Exception ex2) {
                    Log.e(ex2);
                }
            });
            Modal modal = new Modal(ResourceBundle.getInstance().getString("TAX_EXEMPTION").toUpperCase(), taxExemption);
            modal.show();
        } catch (Exception ex) {
            Log.e(ex);
        }
    }    

    /**
     * Runs only when FormManager.isGranted("MERGE") returns non-null and an order is picked from
     * the "mergeable" list. An Order reply replaces the current order. A Status reply goes through
     * handleCheckInErrors, and if that yields a CheckInOrder the current order is checked in. A
     * successful check-in returns home, and a failed one shows MERGE_ERROR.
     */
    protected void merge() {
        if (FormManager.isGranted("MERGE") != null) {
            String orderRemoteId = com.selnoto.one.ui.OrderList.pickOrder(ResourceBundle.getInstance().getString("ORDER_MENU_MERGE"), "mergeable", false);
            if (orderRemoteId != null) {
                try {
                    ResponseEventMessage data = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/merge/" + orderRemoteId);
                    Mappable m = data.getMappable();
                    if (m instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
                    } else if(m instanceof Status) {
                        Status status = (Status) m;
                        CheckInOrder checkInOrder = FormManager.handleCheckInErrors(status);
                        
                        if (checkInOrder != null) {
                            data = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/checkIn", checkInOrder);
                            // A null reply or a reply that is not a Status ends the merge without
                            // any notification.
                            if (data != null && data.getMappable() instanceof Status) {
                                status = (Status) data.getMappable();
                                if (status.isSuccess()) {
                                    FormManager.home();
                                } else {
                                    new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("MERGE_ERROR")).show();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }

    /**
     * Opens the dialog whenever the selection list is non-null, even when it is empty.
     */
    protected void printBySeats() {
        if (FormManager.getCheckedOutOrder().getSelections() != null) {
            PrintBySeats.show();
        }
    }
    
    /**
     * The processing overlay covers the check-in, and the finally block removes it even when
     * checkInOrder throws; the exception is only logged.
     */
    protected void checkIn() {
        AsyncModal.showProcessing();
        try {
            FormManager.checkInOrder();
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * A null or empty entry sends no request. Results go to the subclass only when the first
     * returned mappable is a SearchItem, and then the whole list is passed on unchecked.
     */
    protected void searchBarCode() {
        String barCode = Utilities.getText(ResourceBundle.getInstance().getString("SEARCH_ITEM_BAR_CODE"), false);
        if (barCode != null && !barCode.isEmpty()) {
            try {
                ResponseEventMessage data = FormManager.WSSERVICE.getRequest("/ui/item/barCode/" + barCode);
                List<Mappable> mappables = data.getMappables();
                if (data.getMappable() instanceof SearchItem) {
                    addSearchItem(new ArrayList(mappables));
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Works like searchBarCode, with the entered name placed in the item search path.
     */
    protected void searchName() {
        String name = Utilities.getText(ResourceBundle.getInstance().getString("SEARCH_ITEM_NAME"), false);
        if (name != null && !name.isEmpty()) {
            try {
                ResponseEventMessage data = FormManager.WSSERVICE.getRequest("/ui/item/name/" + name);
                List<Mappable> mappables = data.getMappables();
                if (data.getMappable() instanceof SearchItem) {
                    addSearchItem(new ArrayList(mappables));
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * The server answers in one of two ways. A Status whose map has "promptForUser" leads to an
     * authentication prompt, and the authenticated user becomes the server. A User list fills a
     * dropdown of name and id maps, and the picked id becomes the server. Both paths update the
     * order and then check it in.
     */
    protected void transfer() {
        try {
            ResponseEventMessage data = FormManager.WSSERVICE.getRequest("/ui/store/serverForTransfer");
            List<Mappable> mappables = data.getMappables();
            if (data != null && data.getMappable() instanceof Status) {
                Status status = (Status) data.getMappable();
                if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                    Map<String, String> map = ((MappableMap) status.getStatus()).getMap();
                    if (map.get("promptForUser") != null) {
                        AuthUser authUser = AuthKeypad.authenticate(ResourceBundle.getInstance().getString("TRANSFER_ORDER_TITLE"));

                        if (authUser != null) {
                            try {
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setServer(authUser.getUser().getId());
                                FormManager.updateOrder(updateOrder);
                                checkIn();
                            } catch (Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                }
            } else if (data.getMappable() instanceof User) {
                // Each User is flattened into a map with "name" and "id"; the id is stored as a
                // string and parsed back with Long.parseLong on pick.
                List<Map> maps = new ArrayList();
                for (Mappable m : mappables) {
                    User server = (User) m;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", server.getName());
                    map.put("id", String.valueOf(server.getId()));
                    maps.add(map);
                }
                Dropdown.pickOne(ResourceBundle.getInstance().getString("USER"), ResourceBundle.getInstance().getString("NAME"), item -> {
                    String id = ((Map<String, String>)item).get("id");
                    UpdateOrder updateOrder = new UpdateOrder();
                    updateOrder.setServer(Long.parseLong(id));
                    FormManager.updateOrder(updateOrder);
                    checkIn();
                }, maps);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Sends a DELETE for the discount on the checked-out order and applies a returned Order. It is
     * public because the void button built in selectChanged calls it.
     */
    public void voidDiscount(Discount discount) {
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/discount/" + discount.getRemoteId();
        try {
            ResponseEventMessage data = FormManager.WSSERVICE.deleteRequest(url);
            Mappable m = data.getMappable();
            if (m instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Asks the server whether the parent Selection may be commented. A failure or a reply that is
     * not a MappableBoolean gives false.
     */
    protected boolean canComment(Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + 
                           selection.getRemoteId() + "/canComment";
        boolean canComment = false;
        try {
            ResponseEventMessage data = FormManager.WSSERVICE.getRequest(url);
            Mappable m = data.getMappable();
            if (m instanceof MappableBoolean) {
                MappableBoolean mappableBoolean = (MappableBoolean)m;
                canComment = mappableBoolean.getValue();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return canComment;
    }

    /**
     * Builds the URL from the order's customer id, so it needs a customer on the checked-out
     * order; selectChanged only offers removal when one exists.
     */
    protected void removeLoyaltyRedemption(Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        Customer customer = FormManager.getCheckedOutOrder().getCustomer();
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + 
                           selection.getRemoteId() + "/redeemLoyalty/" + customer.getId();
        try {
            ResponseEventMessage data = FormManager.WSSERVICE.getRequest(url);
            Mappable m = data.getMappable();
            if (m instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order) m);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Unlike checkIn there is no catch, so a failure in closeOrder reaches the caller after the
     * overlay is removed.
     */
    protected void close() {
        AsyncModal.showProcessing();
        try {
            FormManager.closeOrder();
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * With no selected rows the right panel shows the Menu, and with several it shows
     * ModifySelectionProperties. A single row is checked in this order: Preparation object, then
     * type strings, then ChangedIngredient, and anything else falls back to
     * ModifySelectionProperties. Most single-row actions deselect the row in the table and keep
     * only its selected look while the action runs.
     */
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        if (selectedRows.size() > 0) {
            boolean oneSelected = selectedRows.size() == 1;
            if (oneSelected) {
                Table.RowInfo row = selectedRows.get(0);
                Object object = row.getObject();
                if (object instanceof Preparation) {
                    // Only the table selection is cleared here; openPreparationModal highlights
                    // the whole preparation group itself.
                    order.getTable().setRowSelected(row, false, false);
                    openPreparationModal(row);
                } else if (row.getType() != null && row.getType().equals("COMPLIMENTARY")){
                    order.getTable().setRowSelected(row, false, false);
                    order.getTable().getRowComponent(row).setLookSelected();
                    openComplimentaryModal(row);
                } else if (row.getType() != null && row.getType().equals("COMMENT")) {
                    // When commenting is refused, selection moves to the parent selection row
                    // instead.
                    if ( canComment(row) ){
                        order.getTable().setRowSelected(row, false, false);
                        order.getTable().getRowComponent(row).setLookSelected();
                        openCommentModal(row);
                    } else {
                        if ( row.getParentRow() != null ){
                            order.getTable().selectRow(row.getParentRow(), true);
                        }
                    }
                } else if (row.getType() != null && row.getType().equals("TAX_EXEMPTION")) {
                    order.getTable().setRowSelected(row, false, false);
                    order.getTable().getRowComponent(row).setLookSelected();
                    openTaxExemptionModal(row);
                } else if (row.getType() != null && row.getType().equals("DISCOUNT")) {
                    // The DISCOUNT row stays selected, and the right panel becomes a single VOID
                    // button that voids this row's Discount.
                    SelnotoButton voidButton = new SelnotoButton.Builder().setBgColor(0).setFontColor(0xffffff).setText(ResourceBundle.getInstance().getString("VOID").toUpperCase()).setIcon("cancel").addActionListener(ev -> voidDiscount((Discount)object)).build();
                    this.setRight(FlowLayout.encloseCenter(voidButton));
                } else if (row.getType() != null && row.getType().equals("LOYALTY_REDEMPTION")) {
                    order.getTable().setRowSelected(row, false, false);
                    order.getTable().getRowComponent(row).setLookSelected();
                    // The removal dialog is offered only when the checked-out order has a
                    // customer, which removeLoyaltyRedemption needs.
                    if ( FormManager.getCheckedOutOrder().getCustomer() != null ){
                        final Container box = new Container(BoxLayout.xCenter());
                        // The button removes the redemption first and then closes the dialog box
                        // that holds it.
                        SelnotoButton remove = SelnotoButton.Builder.cancel().setText("REMOVE").addActionListener(ev -> {
                            removeLoyaltyRedemption(row);
                            com.selnoto.one.ui.mobile.Utilities.close(box);
                        }).build();
                        box.add(remove);
                        new Modal(ResourceBundle.getInstance().getString("LOYALTY_REDEMPTION"), box).show();
                    }
                } else if (row.getType() != null && row.getType().equals("RULE")) {
                    // RULE rows cannot be acted on themselves, so selection moves to their parent
                    // row.
                    if ( row.getParentRow() != null ){
                        order.getTable().selectRow(row.getParentRow(), true);
                    }
                } else if (object instanceof ChangedIngredient) {
                    Selection selection = (Selection)row.getParentRow().getObject();
                    ChangedIngredient ingredient = (ChangedIngredient)object;
                    // The ingredient menu URL combines the order, parent selection and ingredient
                    // ids; ChangeIngredient.show uses it with the ingredient's name as its title.
                    String url = "/ui/order/" + 
                                                FormManager.getCheckedOutOrder().getRemoteId() + 
                                                "/selection/" + 
                                                selection.getRemoteId() + 
                                                "/ingredient/" + 
                                                ingredient.getId() +
                                                "/menu";
                    order.getTable().setRowSelected(row, false, false);
                    order.getTable().getRowComponent(row).setLookSelected();
                    ChangeIngredient.show(ingredient.getName(), url);
                    // The row component is looked up again and null-checked before its highlight
                    // is cleared.
                    Table.Row rowComponent = order.getTable().getRowComponent(row);
                    if(rowComponent != null) {
                        rowComponent.setLookUnselected();
                    }
                } else {
                    setRight(new ModifySelectionProperties(selectedRows, getRightWidth()));
                }
            } else {
                setRight(new ModifySelectionProperties(selectedRows, getRightWidth()));
            }
        } else {
            Menu menu = new Menu(getRightWidth(), getRightHeight());
            this.setRight(menu);
        }
    }
    
    /**
     * As the Table.CellListener callback, this receives the rows selected before the click; only
     * the hold column uses them.
     */
    public void onCellClicked(Table.RowInfo row, int columnNum, ArrayList<Table.RowInfo> prevSelected) {
        // Only visible cells react to clicks, meaning those with a positive preferred width.
        // The quantity column edits the quantity and the hold column toggles fire/hold. Other
        // columns do nothing.
        if(row.getData()[columnNum].getPreferredW() > 0) {
            switch (columnNum) {
                case Order.COLUMN_QUANTITY:
                    updateQuantity(row);
                    break;
                case Order.COLUMN_HOLD:
                    toggleFireHold(row, prevSelected);
                    break;
            }
        }
    }

    /**
     * Receives every search result once the first one is confirmed to be a SearchItem.
     */
    protected abstract void addSearchItem(ArrayList<SearchItem> searchItems);

    /**
     * The width and height are used to size the Menu and ModifySelectionProperties panels placed
     * on the right.
     */
    protected abstract int getRightWidth();

    protected abstract int getRightHeight();
    
    /**
     * Every change to the right-hand panel in this class goes through this method.
     */
    protected abstract void setRight(Component component);
}
