/*
 * Builds a flat, display-ready snapshot of one order selection for the touchscreen, and moves that
 * snapshot to and from a map. The full constructor reads the selection, plus the matching
 * selections in optional cash and credit copies of the order. It resolves the name, charges,
 * taxes, hold flag, background color and auth status, then recurses into combo members or active
 * sides with the same arguments, so the caller's changedSelections and
 * processedSelectionGroupRemoteIds lists collect results from the whole tree. Background color is
 * assigned in stages, and a later stage overwrites an earlier one. read and write pair field names
 * symmetrically; write adds list keys only when a list is non-empty.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.ComboItem;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.KVDControl;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.TimeBasedSelection;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Flat, serializable view of a com.selnoto.Selection for the touchscreen UI. The constructor
 * computes the display fields once, and read/write move them through a MappingFactory map. Combo
 * members and sides are held as nested Selections.
 */
public class Selection extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected String type;
    protected String comment;
    protected String group;
    protected String complimentary;
    protected String rule;
    protected String jsonData;
    protected Long item;
    protected Long refId;
    protected Long price;
    protected Long priceCash;
    protected Long priceCredit;
    protected Integer multiplier;
    protected Integer weight;
    protected boolean weightManual;
    protected boolean weighOnly;
    protected boolean weighed;
    protected long menu;
    protected int quantity;
    /**
     * Charge and tax are taken from the selection itself; the Cash and Credit variants come from
     * the matching selection in the cash or credit order, and stay null when that order was not
     * supplied.
     */
    protected long charge;
    protected Long chargeCash;
    protected Long chargeCredit;
    protected long tax;
    protected Long taxCash;
    protected Long taxCredit;
    /**
     * seat and course are filled only when the constructor is called with seatView or courseView;
     * otherwise they stay null and are written as null.
     */
    protected Integer seat;
    protected Integer course;
    /**
     * Tri-state: true means held, false means the hold is known to be off, and null means no hold
     * decision was made.
     */
    protected Boolean hold;
    protected String fontColor;
    protected String backgroundColor;
    /**
     * Holds the chosen status of the auth requests that name this selection, or null when none
     * match.
     */
    protected Integer authRequestStatus;
    protected Date created;
    protected ArrayList<Preparation> preparations;
    protected ArrayList<Long> preparationGroups;
    /**
     * Nested snapshots: combo members for a combo, or active sides for a main selection; null when
     * there are none.
     */
    protected ArrayList<Selection> selections;
    protected ArrayList<ChangedIngredient> changedIngredients;
    /**
     * Display labels for each tax exemption on a main selection, not tax records.
     */
    protected ArrayList<String> taxExempt;
    protected boolean loyaltyRedemption;
    /**
     * True for system selections, loyalty redemptions and a fixed set of special selection types.
     */
    protected boolean singleSelect;

    /**
     * Leaves every field at its default so read can fill it from a map.
     */
    public Selection() {
    }

    public Selection(Store store, CustomerOrder orderCash, CustomerOrder orderCredit, OrderBackupManager orderBackupManager, com.selnoto.Selection selection, ArrayList<com.selnoto.Selection> changedSelections, ArrayList<String> processedSelectionGroupRemoteIds, boolean seatView, boolean courseView, Announcer announcer) {
        // Delegates with null for both remoteIdsFilter and the deleted list.
        this(store, orderCash, orderCredit, orderBackupManager, selection, changedSelections, processedSelectionGroupRemoteIds, seatView, courseView, announcer, null, null);
    }

    /**
     * selection and store must be non-null, and selection.getOrder() is dereferenced for the
     * auth-request lookup. changedSelections and processedSelectionGroupRemoteIds are appended to
     * in place and shared with every nested snapshot. remoteIdsFilter is only passed on to child
     * snapshots. The order of the steps below matters, because later steps overwrite name, charge,
     * quantity and backgroundColor.
     */
    public Selection(Store store, CustomerOrder orderCash, CustomerOrder orderCredit, OrderBackupManager orderBackupManager, com.selnoto.Selection selection, ArrayList<com.selnoto.Selection> changedSelections, ArrayList<String> processedSelectionGroupRemoteIds, boolean seatView, boolean courseView, Announcer announcer, TreeSet<String> remoteIdsFilter, Vector<com.selnoto.Selection> deleted) {
        // The cash and credit copies are looked up by the same remote id; each is null when its
        // order is null.
        com.selnoto.Selection selectionCash = orderCash == null ? null : orderCash.getSelection(selection.getRemoteId(), true);
        com.selnoto.Selection selectionCredit = orderCredit == null ? null : orderCredit.getSelection(selection.getRemoteId(), true);
        ResourceBundle resource = ResourceBundle.getInstance();
        int chgItemBackground = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? 16777164 : ColorUtils.getFromHexName(store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"));
        String chgItemBackgroundHex = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? ColorUtils.getHexName(16777164) : store.getParam("CHANGED_ITEM_BACKGROUND_COLOR");
        // Only main selections can have a charge rule; for any other selection, rule ends up as
        // the empty string.
        Rule chargeRule = selection instanceof MainSelection ? selection.getOrder().getSelectionChargeRule((MainSelection)selection) : null;
        com.selnoto.Item menuItem = selection.getItem(store, false, false);
        boolean showBumped = false;
        if(announcer != null) {
            // A RECALLED or BUMPED status sets showBumped, which later tints or replaces the
            // background; without an announcer it stays false.
            int status = selection.getAnnouncerStatus(store, announcer);
            showBumped = status == AnnouncerStatus.RECALLED || status == AnnouncerStatus.BUMPED;
        }
        
        remoteId = selection.getRemoteId();
        // With no announcer, the selection name is used. With an announcer, the recipe's announcer
        // name is used only when the recipe name equals the selection name; otherwise the
        // selection name is kept.
        name = announcer == null ? selection.getName() : selection.getRecipe() != null && selection.getRecipe().getName().equals(selection.getName()) ? selection.getRecipe().getAnnouncerName() : selection.getName();
        type = selection.getClass().getName();
        comment = selection.getDescription();
        group = selection instanceof MainSelection ? CustomerOrder.getGroupName(store, (MainSelection)selection) : null;
        // Yields the complimentary name followed by the formatted amount in parentheses with a
        // leading minus; null when the selection is not complimentary.
        complimentary = selection.isComplimentary() ? selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")" : null;
        // The rule name is shown when an XForY rule groups items, or when the rule reports itself
        // applied to this selection; otherwise the result is an empty string, not null.
        rule = (chargeRule != null && (((chargeRule instanceof XForY && ((XForY)chargeRule).isGroupItems()) || ((SelectionChargeRule)chargeRule).isApplied(selection)))) ? chargeRule.getName() : "";
        jsonData = selection.getJsonData();
        item = menuItem == null ? null : menuItem.getId();
        // A refId of -1 is mapped to null.
        refId = selection.getRefId() == -1 ? null : selection.getRefId();
        multiplier = selection.getMultiplier();
        weighOnly = selection.isWeighOnly(store);
        weighed = selection.usesScale(store);
        menu = selection.getMenuId();
        // A selection in a selection group shows the whole group's quantity; the group block
        // further down sets this again when the group exists.
        quantity = selection.hasSelectionGroupRemoteId() ? selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
        price = selection.getPrice();
        priceCash = selection.getPriceCash();
        priceCredit = selection.getPriceCredit();
        charge = selection.getCharge();
        chargeCash = selectionCash == null ? null : selectionCash.getCharge();
        chargeCredit = selectionCredit == null ? null : selectionCredit.getCharge();
        // Tax applies only to main selections; other selections get 0, and their cash and credit
        // taxes stay null.
        tax = selection instanceof MainSelection ? ((MainSelection)selection).getTax() : 0;
        taxCash = (selectionCash != null && selectionCash instanceof MainSelection) ? ((MainSelection)selectionCash).getTax() : null;
        taxCredit = (selectionCredit != null && selectionCredit instanceof MainSelection) ? ((MainSelection)selectionCredit).getTax() : null;
        created = new Date(selection.getLocalCreated());
        loyaltyRedemption = selection.isLoyaltyRedemption();
        singleSelect = selection.isSystemSelection() || selection.isLoyaltyRedemption() || 
                selection instanceof EBeerSelection ||
                selection instanceof WineEmotionSelection ||
                selection instanceof PercentageSelection || 
                selection instanceof DonationSelection || 
                selection instanceof OverageSelection || 
                selection instanceof SacoaSelection;
        

        // This tests the touchscreen ComboSelection, and only with an announcer. A non-null combo
        // item's announcer name replaces the name chosen above.
        if(selection instanceof ComboSelection && announcer != null) {
            ComboSelection combo = (ComboSelection)selection;
            ComboItem item = combo.getComboItem();
            if(item != null) {
                name = item.getAnnouncerName();
            }
        } else if(selection instanceof SideSelection) {
            // A side's charge is read from its parent's Side entry rather than from the side
            // itself. A missing parent gives a charge of 0 and null cash and credit charges. The
            // cash and credit values use the parent of the matching selection in those orders.
            MainSelection parent = (MainSelection)selection.getParent();
            charge = (parent == null ? 0 : parent.getSide(selection).getCharge());
            chargeCash = (parent == null || selectionCash == null) ? null : ((MainSelection)selectionCash.getParent()).getSide(selectionCash).getCharge();
            chargeCredit = (parent == null || selectionCredit == null) ? null : ((MainSelection)selectionCredit.getParent()).getSide(selectionCredit).getCharge();
        }

        // Reads the module flag from Manager.getStore(), not from the store argument. hold becomes
        // true when the selection is held. It becomes false when a backup order exists and the
        // backup copy is missing or was held. Otherwise it stays null, for example when the
        // selection is unheld both now and in the backup.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
            if (selection.isHold()) {
                hold = true;
            } else if (orderBackupManager != null && orderBackupManager.isOrderSet()) {
                com.selnoto.Selection origSelection = orderBackupManager.getBackupOrderSelection(selection);
                if(origSelection == null || origSelection.isHold()) {
                    hold = false;
                }
            }
        }
                
        if(seatView) {
            seat = selection.getSeat();
        }
        if(courseView) {
            course = selection.getCourse();
        }
        
        // A deleted selection skips change detection entirely and gets the removed color; for
        // example, deleted index 2 and id abc give D2-abc.
        if (Order.deletedContains(deleted, selection)) {
            // deleted selections get a "D<index>-" prefix on their remote id
            setRemoteId("D" + Order.deletedIndexOf(deleted, selection) + "-" + getRemoteId());
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_REMOVED));
        } else if (orderBackupManager != null){
            // Change detection runs only when the backup manager holds an order. It compares the
            // selection with its backup copy, with all nine comparison flags switched on.
            if(orderBackupManager.isOrderSet()) {
                boolean isUpdated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
                // The dependent announcer status is read only when an announcer is given; a null
                // value means it is ignored when choosing a color.
                Integer dependentStatus = announcer == null ? null : selection.getDependentAnnouncerStatus(store, announcer);
                
                // A selection that is unchanged itself still counts as updated when any member of
                // its selection group changed. The group id is recorded once in the shared list,
                // so sibling snapshots do not add it again.
                if(!isUpdated && selection.hasSelectionGroupRemoteId()) {
                    Vector<MainSelection> group = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                    if(group != null) {
                        if(!processedSelectionGroupRemoteIds.contains(selection.getSelectionGroupRemoteId())) {
                            processedSelectionGroupRemoteIds.add(selection.getSelectionGroupRemoteId());
                        }
                        for(MainSelection mainSelection : group) {
                            if(orderBackupManager.isUpdated(mainSelection, true, true, true, true, true, true, true, true, true)) {
                                isUpdated = true;
                                break;
                            }
                        }
                    }
                }
                
                // An updated selection is reported to the caller through changedSelections and
                // gets the changed-item color, or its dependent status color.
                if (isUpdated) {
                    changedSelections.add(selection);
                    setUpdatedSelectionBackgroundColor(showBumped, chgItemBackground, dependentStatus);
                } else {
                    if(selection.hasSelectionGroupRemoteId()){
                        Vector group = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                        if (group != null) {
                            // Scans the group again, stopping at the first member the backup
                            // manager reports as updated.
                            for(Enumeration e = group.elements();e.hasMoreElements() && !isUpdated;) {
                                isUpdated = orderBackupManager.isUpdated((com.selnoto.Selection)e.nextElement(), true, true, true, true, true, true, true, true, true);
                            }
                        }
                    }
                    
                    if(isUpdated) {
                        changedSelections.add(selection);
                        setUpdatedSelectionBackgroundColor(showBumped, chgItemBackground, dependentStatus);
                    } else {
                        // An unchanged selection gets the bumped color, or a status color when a
                        // dependent status other than ANNOUNCED exists; otherwise backgroundColor
                        // stays null.
                        if(showBumped) {
                            setBackgroundColor(CustomerOrder.COLOR_BUMPED);
                        } else if(dependentStatus != null && dependentStatus.intValue() != AnnouncerStatus.ANNOUNCED) {
                            setBackgroundColor(showBumped, KVDControl.getColor(dependentStatus.intValue()));
                        }
                    }
                }
            }
        }
        // For a group member with an existing group, the group's totals replace the quantity,
        // charge and tax values, including the cash and credit variants. Because this runs after
        // the side branch, group totals win over the side charge.
        if(selection.hasSelectionGroupRemoteId()) {
            Vector<MainSelection> group = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
            if(group != null) {
                quantity = selection.getOrder().getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                charge = selection.getOrder().getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                chargeCash = selectionCash== null ? null : selectionCash.getOrder().getSelectionGroupCharge(selectionCash.getSelectionGroupRemoteId());
                chargeCredit = selectionCredit== null ? null : selectionCredit.getOrder().getSelectionGroupCharge(selectionCredit.getSelectionGroupRemoteId());
                tax = selection.getOrder().getSelectionGroupTax(selection.getSelectionGroupRemoteId());
                taxCash = selectionCash== null ? null : selectionCash.getOrder().getSelectionGroupTax(selectionCash.getSelectionGroupRemoteId());
                taxCredit = selectionCredit== null ? null : selectionCredit.getOrder().getSelectionGroupTax(selectionCredit.getSelectionGroupRemoteId());
            }
        }
        
        // Unfinalized time-based or Sacoa selections get the unfinalized color, overwriting any
        // color set above.
        if((selection instanceof TimeBasedSelection && !((TimeBasedSelection)selection).isFinalized()) || (selection instanceof SacoaSelection && !((SacoaSelection)selection).isFinalized())) {
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_UNFINALIZED));
        }

        // Takes the first matching request's status. After that, APPROVED always replaces the
        // current value, and DECLINED replaces it only when it is PENDING. For example, PENDING
        // then DECLINED gives DECLINED, and APPROVED then PENDING stays APPROVED.
        for(Enumeration e = Manager.getStore().getAuthRequests("ORDER_REMOTE_ID", selection.getOrder().getRemoteId());e.hasMoreElements();) {
            com.selnoto.touchscreen.AuthRequest ar = (com.selnoto.touchscreen.AuthRequest)e.nextElement();
            String selectionRemoteId = ar.getParam("SELECTION_REMOTE_ID");
            if(selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                if(authRequestStatus == null || ar.getStatus() == com.selnoto.AuthRequest.STATUS_APPROVED || (ar.getStatus() == com.selnoto.AuthRequest.STATUS_DECLINED && authRequestStatus.intValue() == com.selnoto.AuthRequest.STATUS_PENDING)) {
                    authRequestStatus = ar.getStatus();
                }
            }    
        }
        
        // The list is created lazily, so a selection with no preparations keeps null and write
        // omits the key.
        for(com.selnoto.Preparation preparation : selection.getPreparations()) {
            if(preparations == null) {
                preparations = new ArrayList<Preparation>();
            }
            preparations.add(new Preparation(selection, selectionCash, selectionCredit, preparation, announcer));
        }

        // This tests com.selnoto.ComboSelection, not the touchscreen ComboSelection tested earlier.
        // Children are built recursively with the same arguments, so they share the accumulator
        // lists and the deleted list. Combos contribute their active selections, and main
        // selections their active sides.
        if(selection instanceof com.selnoto.ComboSelection) {
            // Each active member becomes its own snapshot, so changed members also land in
            // changedSelections.
            for(MainSelection main : ((com.selnoto.ComboSelection)selection).getActiveSelections()) {
                if(selections == null) {
                    selections = new ArrayList<Selection>();
                }
                selections.add(new Selection(store, orderCash, orderCredit, orderBackupManager, main, changedSelections, processedSelectionGroupRemoteIds, seatView, courseView, announcer, remoteIdsFilter, deleted));
            }
        } else if(selection instanceof MainSelection) {
            for(MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                if(selections == null) {
                    selections = new ArrayList<Selection>();
                }
                selections.add(new Selection(store, orderCash, orderCredit, orderBackupManager, side.getSelection(), changedSelections, processedSelectionGroupRemoteIds, seatView, courseView, announcer, remoteIdsFilter, deleted));
            }
        }

        if(selection instanceof MainSelection) {
            // The loop variable tax shadows the tax field, which is left unchanged. Each label is
            // the localized TAX_EXEMPTION text followed by the tax name in parentheses.
            for(Enumeration taxesEnum = ((MainSelection)selection).getExemptions(); taxesEnum.hasMoreElements();) {
                CustomerOrderTax tax = (CustomerOrderTax)taxesEnum.nextElement();
                if(taxExempt == null) {
                    taxExempt = new ArrayList<String>();
                }
                taxExempt.add(resource.getString("TAX_EXEMPTION") + " (" + tax.getName() + ")");
            }    
        }

        for(Ingredient ingredient : selection.getChangedIngredients()) {
            // The local type shadows the type field. Only ingredients whose change type differs
            // from NO_CHANGE are kept.
            int type = selection.getChangeType(ingredient);
            if(type != com.selnoto.Selection.NO_CHANGE) {
                if(changedIngredients == null) {
                    changedIngredients = new ArrayList<ChangedIngredient>();
                }
                changedIngredients.add(new ChangedIngredient(store, selection, selectionCash, selectionCredit, ingredient, selection.getRecipe(ingredient), announcer));
            }
        }
    }
    
    /**
     * Prefers the dependent status color unless that status is null or ANNOUNCED. Otherwise it
     * uses the changed-item color, and in both cases tints toward the bumped color when wasBumped
     * is set.
     */
    private void setUpdatedSelectionBackgroundColor(boolean wasBumped, int chgItemBackground, Integer dependentStatus) {
        if(dependentStatus != null && dependentStatus.intValue() != AnnouncerStatus.ANNOUNCED) {
            setBackgroundColor(wasBumped, KVDControl.getColor(dependentStatus.intValue()));
        } else {
            setBackgroundColor(wasBumped, chgItemBackground);
        }
    }
    
    private void setBackgroundColor(boolean wasBumped, int color) {
        // A bumped selection blends its color with the bumped color using factor 0.3; otherwise
        // the color is used unchanged.
        setBackgroundColor(wasBumped ? ColorUtils.blend(color, CustomerOrder.COLOR_BUMPED, 0.3) : color);
    }
    
    private void setBackgroundColor(int color) {
        // Converts the packed int color to its hex name before storing it.
        setBackgroundColor(ColorUtils.getHexName(color));
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map); 
        setRemoteId(factory.getString(map, "remoteId"));
        setName(factory.getString(map, "name"));
        setType(factory.getString(map, "type"));
        setComment(factory.getString(map, "comment"));
        setGroup(factory.getString(map, "group"));
        setComplimentary(factory.getString(map, "complimentary"));
        setRule(factory.getString(map, "rule"));
        setJsonData(factory.getString(map, "jsonData"));
        setItem(factory.getLong(map, "item"));
        setRefId(factory.getLong(map, "refId"));
        setPrice(factory.getLong(map, "price"));
        setPriceCash(factory.getLong(map, "priceCash"));
        setPriceCredit(factory.getLong(map, "priceCredit"));
        setMultiplier(factory.getInteger(map, "multiplier"));
        setWeight(factory.getInteger(map, "weight"));
        setWeightManual(factory.getBoolean(map, "weightManual"));
        setWeighOnly(factory.getBoolean(map, "weighOnly"));
        setWeighed(factory.getBoolean(map, "weighed"));
        setMenu(factory.getLong(map, "menu"));
        setQuantity(factory.getInteger(map, "quantity"));
        setSeat(factory.getInteger(map, "seat"));
        setCourse(factory.getInteger(map, "course"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setAuthRequestStatus(factory.getInteger(map, "authRequestStatus"));
        setLoyaltyRedemption(factory.getBoolean(map, "loyaltyRedemption"));
        setSingleSelect(factory.getBoolean(map, "singleSelect"));
        if(map.get("charge") != null) {
            setCharge(factory.getLong(map, "charge"));
        }
        setChargeCash(factory.getLong(map, "chargeCash"));
        setChargeCredit(factory.getLong(map, "chargeCredit"));
        if(map.get("tax") != null) {
            setTax(factory.getLong(map, "tax"));
        }
        setTaxCash(factory.getLong(map, "taxCash"));
        setTaxCredit(factory.getLong(map, "taxCredit"));
        if(map.get("hold") != null) {
            setHold(factory.getBoolean(map, "hold"));
        }
        if(map.get("created") != null) {
            setCreated(factory.getDate(map, "created"));
        }
        // Each preparation map becomes a Preparation through the factory, and is appended to any
        // list already present.
        if(map.get("preparations") != null) {
            for (Map m : (ArrayList<Map>)map.get("preparations")) {
                if(preparations == null) {
                    preparations = new ArrayList<Preparation>();
                }
                preparations.add(factory.create(Preparation.class, m));
            }
        }
        if(map.get("preparationGroups") != null) {
            // Group ids arrive as strings and are parsed back to Long, so "42" becomes 42L; a
            // non-numeric id throws NumberFormatException.
            for (String id : (ArrayList<String>)map.get("preparationGroups")) {
                if(preparationGroups == null) {
                    preparationGroups = new ArrayList<Long>();
                }
                preparationGroups.add(Long.parseLong(id));
            }
        }
        if(map.get("selections") != null) {
            // Nested snapshots are rebuilt recursively through the same factory.
            for (Map m : (ArrayList<Map>)map.get("selections")) {
                if(selections == null) {
                    selections = new ArrayList<Selection>();
                }
                selections.add(factory.create(Selection.class, m));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "name", getName());
        factory.put(map, "type", getType());
        factory.put(map, "comment", getComment());
        factory.put(map, "group", getGroup());
        factory.put(map, "complimentary", getComplimentary());
        factory.put(map, "rule", getRule());
        factory.put(map, "jsonData", getJsonData());
        factory.put(map, "item", getItem());
        factory.put(map, "refId", getRefId());
        factory.put(map, "price", getPrice());
        factory.put(map, "priceCash", getPriceCash());
        factory.put(map, "priceCredit", getPriceCredit());
        factory.put(map, "multiplier", getMultiplier());
        factory.put(map, "weight", getWeight());
        factory.put(map, "weightManual", isWeightManual());
        factory.put(map, "weighOnly", isWeighOnly());
        factory.put(map, "weighed", isWeighed());
        factory.put(map, "menu", getMenu());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "charge", getCharge());
        factory.put(map, "chargeCash", getChargeCash());
        factory.put(map, "chargeCredit", getChargeCredit());
        factory.put(map, "tax", getTax());
        factory.put(map, "taxCash", getTaxCash());
        factory.put(map, "taxCredit", getTaxCredit());
        factory.put(map, "seat", getSeat());
        factory.put(map, "course", getCourse());
        factory.put(map, "hold", getHold());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "authRequestStatus", getAuthRequestStatus());
        factory.put(map, "created", getCreated());
        factory.put(map, "loyaltyRedemption", isLoyaltyRedemption());
        factory.put(map, "singleSelect", isSingleSelect());

        if (preparations != null && !preparations.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("preparations", list);
            for (Preparation preparation : preparations) {
                list.add(preparation.write(factory, forStorage));
            }
        }
        if (preparationGroups != null && !preparationGroups.isEmpty()) {
            // Ids are written as strings, matching the parse in read.
            ArrayList<String> list = new ArrayList<String>();
            map.put("preparationGroups", list);
            for (Long id : preparationGroups) {
                list.add(id.toString());
            }
        }
        if (selections != null && !selections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("selections", list);
            for (Selection selection : selections) {
                list.add(selection.write(factory, forStorage));
            }
        }
        if (taxExempt != null && !taxExempt.isEmpty()) {
            // The map stores a reference to the taxExempt list itself, so later changes to the
            // field's list show in the map.
            map.put("taxExempt", taxExempt);
        }

        return map;
    }


    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public List<String> getComments() {
        // Splits the comment into lines at newline characters; returns null when there is no
        // comment.
        return comment != null ? StringUtils.split(comment, "\n") : null;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getComplimentary() {
        return complimentary;
    }

    public void setComplimentary(String complimentary) {
        this.complimentary = complimentary;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public Long getItem() {
        return item;
    }

    public void setItem(Long item) {
        this.item = item;
    }

    public Long getRefId() {
        return refId;
    }

    public void setRefId(Long refId) {
        this.refId = refId;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public Long getPriceCash() {
        return priceCash;
    }

    public void setPriceCash(Long priceCash) {
        this.priceCash = priceCash;
    }

    public Long getPriceCredit() {
        return priceCredit;
    }

    public void setPriceCredit(Long priceCredit) {
        this.priceCredit = priceCredit;
    }

    public Integer getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(Integer multiplier) {
        this.multiplier = multiplier;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public boolean isWeightManual() {
        return weightManual;
    }

    public void setWeightManual(boolean weightManual) {
        this.weightManual = weightManual;
    }

    public void setWeighOnly(boolean weighOnly) {
        this.weighOnly = weighOnly;
    }

    public boolean isWeighOnly() {
        return weighOnly;
    }

    public void setWeighed(boolean weighed) {
        this.weighed = weighed;
    }

    public boolean isWeighed() {
        return weighed;
    }

    public long getMenu() {
        return menu;
    }

    public void setMenu(long menu) {
        this.menu = menu;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getCharge() {
        return charge;
    }

    public void setCharge(long charge) {
        this.charge = charge;
    }

    public Long getChargeCash() {
        return chargeCash;
    }

    public void setChargeCash(Long chargeCash) {
        this.chargeCash = chargeCash;
    }

    public Long getChargeCredit() {
        return chargeCredit;
    }

    public void setChargeCredit(Long chargeCredit) {
        this.chargeCredit = chargeCredit;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public Long getTaxCash() {
        return taxCash;
    }

    public void setTaxCash(Long taxCash) {
        this.taxCash = taxCash;
    }

    public Long getTaxCredit() {
        return taxCredit;
    }

    public void setTaxCredit(Long taxCredit) {
        this.taxCredit = taxCredit;
    }

    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    /**
     * Returns the tri-state hold value described on the field; callers must handle null.
     */
    public Boolean getHold() {
        return hold;
    }

    public void setHold(Boolean hold) {
        this.hold = hold;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Null when no auth request names this selection.
     */
    public Integer getAuthRequestStatus() {
        return authRequestStatus;
    }

    public void setAuthRequestStatus(Integer authRequestStatus) {
        this.authRequestStatus = authRequestStatus;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ArrayList<Preparation> getPreparations() {
        return preparations;
    }

    public void setPreparations(ArrayList<Preparation> preparations) {
        this.preparations = preparations;
    }

    public ArrayList<Long> getPreparationGroups() {
        return preparationGroups;
    }

    public void setPreparationGroups(ArrayList<Long> preparationGroups) {
        this.preparationGroups = preparationGroups;
    }

    /**
     * There is no setter; the list is filled only by the constructor, and only for ingredients
     * with a real change.
     */
    public ArrayList<ChangedIngredient> getChangedIngredients() {
        return changedIngredients;
    }

    public ArrayList<Selection> getSelections() {
        return selections;
    }

    public void setSelections(ArrayList<Selection> selections) {
        this.selections = selections;
    }

    /**
     * Holds ready-made display labels, one per exemption.
     */
    public ArrayList<String> getTaxExempt() {
        return taxExempt;
    }

    public void setTaxExempt(ArrayList<String> taxExempt) {
        this.taxExempt = taxExempt;
    }

    /**
     * Set by the constructor from the selection's kind, or restored by read.
     */
    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Also one of the conditions that make singleSelect true in the constructor.
     */
    public boolean isLoyaltyRedemption() {
        return loyaltyRedemption;
    }

    public void setLoyaltyRedemption(boolean loyaltyRedemption) {
        this.loyaltyRedemption = loyaltyRedemption;
    }
}
