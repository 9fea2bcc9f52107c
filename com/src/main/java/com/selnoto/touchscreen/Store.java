package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.Item;
import com.selnoto.UserManager;
import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;
import com.selnoto.rule.Rule;
import com.selnoto.security.PermissionManager;
import com.selnoto.util.EventObjectListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import com.selnoto.StoreAlreadyOpenException;
import com.selnoto.db.Serializable;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import java.util.Collection;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TreeSet;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import java.util.TreeMap;
import com.selnoto.client.tidel.ParametersResponse;
import com.selnoto.touchscreen.ui.CashOutTipPool;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.rest.internal.ui.ToolsRest;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.MappableList;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ui.CloseStore;
import com.codename1.io.FileSystemStorage;
import com.selnoto.AnnouncerStatus;
import com.selnoto.db.Mappable;
import com.selnoto.rest.internal.DataResponse;

/**
 * Implements the user, permission, trusted-host and key store manager interfaces itself, so this
 * one instance is passed wherever any of those roles is needed; the no-argument constructor also
 * makes it its own userManager.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager {

    private static final String KEY_STORE_FILENAME = "./selnotoKeyStore";
    /**
     * Static, so every Store instance shares this single String object; initKeyStoreManager
     * synchronizes on it, which makes key store fetches from all instances wait on the same
     * monitor.
     */
    private static final String keyStoreManagerExceptionClassName = new Security.KeyStoreManagerException("").getClass()
            .getName();
    /**
     * Static monitor for all three saveStore variants and getSaveStoreMillis callers, so choosing
     * a file name, writing it and pruning old files never interleave between threads or between
     * Store instances.
     */
    private static final Object storageLock = new Object();
    /**
     * Lets openStore skip the terminal reachability check on the next attempt: openStore sets it
     * to false when the check fails, so a repeated open proceeds without it, and both openStore
     * and closeStore set it back to true once they pass that point.
     */
    public static boolean checkTerminalsReachable = true;
    /**
     * Name of the event fired by fireParamsChange; listeners registered with
     * addPropertyChangeListener receive it.
     */
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";
    /**
     * Listeners receive every event passed to fireEvent; the list itself is the monitor for both
     * registration and dispatch.
     */
    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<>();
    /**
     * Static, so the latest refresh time per terminal is shared by every Store instance; refreshed
     * only moves a value forward and verifyTerminalLastRefreshed pulls future values back to the
     * current time.
     */
    protected static final Hashtable<Terminal, Long> terminalLastRefreshed = new Hashtable<>();
    protected static final String storeFilenamePrefix = "store_";
    /**
     * Permissions keyed by id; adding one with an existing id replaces the previous entry.
     */
    protected Hashtable<Long, com.selnoto.security.Permission> permissions = new Hashtable<>();
    /**
     * Sections looked up by getSection and kept current by the written and deleted callbacks.
     */
    protected Vector<com.selnoto.Section> sections = new Vector<>(10);
    /**
     * Schedules looked up by getSchedule and kept current by the written and deleted callbacks.
     */
    protected Vector<com.selnoto.Schedule> schedules = new Vector<>();
    protected Vector inventoryChangeReasons = new Vector<>();
    /**
     * Plain flag set and read through setStoreChangesPending and hasStoreChangesPending; nothing
     * else in this class reads it.
     */
    protected boolean storeChangesPending = false;
    /**
     * Id of the user who opened the store from this terminal; non-null makes isOpen true and makes
     * open refuse a second opening until close clears it.
     */
    protected Long localOpenedById = null;
    /**
     * When the store was opened locally; written and read with the other local open fields.
     */
    protected Date localOpenedOn = null;
    /**
     * Id of the terminal the local opening came from, resolved to a Terminal by
     * getLocalOpenedFrom.
     */
    protected Long localOpenedFromId = null;
    /**
     * Local card discount rates captured at open; 0 means no local rate, and the matching getters
     * then fall back to the store-wide value from the base class.
     */
    protected long localCreditCardDiscountRate = 0L;
    protected long localOnlineCreditCardDiscountRate = 0L;
    protected long localDebitCardDiscountRate = 0L;
    /**
     * Currency code to exchange rate, kept as the decimal string that getExchangeRate parses;
     * final, so it is always cleared and refilled in place and is never null.
     */
    protected final Map<String, String> localExchangeRates = new HashMap<>();
    /**
     * Unresolved opener id: read keeps it when no matching user exists yet, checkStatus turns it
     * into a User once one does, and -1 means nothing is pending.
     */
    protected long openedById;
    /**
     * Unresolved terminal id with the same -1 convention as openedById; checkStatus resolves it to
     * a Terminal.
     */
    protected long openedFromId;
    /**
     * Close report as a list of sections, each a list of printable lines; built in closeStore,
     * cleared by clearLastCloseReport on open and on a failed server close.
     */
    protected ArrayList<ArrayList<String>> lastCloseReport = null;
    /**
     * Closing message of the most recent close attempt, offered as the default text when
     * closeStore prompts for a closing message.
     */
    protected String lastClosingMessage = null;

    /**
     * Transient, so write never puts it in the store map; any non-null value makes isAuthenticated
     * true.
     */
    protected transient String keyStoreManagerPassword = null;
    
    /**
     * Volatile because initKeyStoreManager reads it once outside the lock and again inside, so a
     * value set by one thread is seen by the others.
     */
    protected transient volatile String keyStorePassword = null;
    
    protected transient String keyAlias = null;
    
    protected transient String keyPassword = null;

    /**
     * Persisted copies of the key store values, written by write, restored by read and used as the
     * fallback whenever the transient value is still null.
     */
    protected String oldKeyStorePassword = null;
    
    protected String oldKeyAlias = null;
    
    protected String oldKeyPassword = null;

    /**
     * Registers this store as its own user manager, so user lookups made through the base class
     * resolve against this instance.
     */
    public Store() {
        super();
        
        this.userManager = this;
    }

    /**
     * Builds a store for a known id; this() runs first so the userManager link is in place before
     * the id is set.
     */
    public Store(long id) {
        this();

        // Default dateUpdated to the epoch.
        this.dateUpdated = new Date(0);
        this.id = id;
    }

    /**
     * -1 is ignored and keeps the current id.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * Narrows the base lookup to the touchscreen Terminal type so callers get terminal-specific
     * methods without casting.
     */
    @Override
    public Terminal getTerminal(long id) {
        return (Terminal) super.getTerminal(id);
    }

    /**
     * The orders of the order manager; none before it exists.
     */
    @Override
    public Enumeration getOrders() {
        return Manager.getOrderManager() == null ? super.getOrders() : Manager.getOrderManager().getOrders();
    }

    /**
     * Merges a server map into this store. The batch check must come before setBatchId, because it
     * compares the incoming batch with the one currently held.
     */
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Remember the current logo paths so stale files can be deleted after reading.
        String logoFullPath = getLogoFullPath();
        String receiptLogoFullPath = getReceiptLogoFullPath();

        // Example: the local batch is 41 and the map says 42. The local open state is reset by
        // close() and the order manager is told the new batch. An equal or lower batch id changes
        // nothing here.
        if (mappingFactory.getLong(map, "batchId") > getBatchId()) {
            // The order manager is fetched before close() runs and is skipped when none exists
            // yet.
            OrderManager orderManager = Manager.getOrderManager();
            close();
            if (orderManager != null) {
                orderManager.batchIdChange(mappingFactory.getLong(map, "batchId"));
            }                
        }
        // Set only after the comparison above so that comparison sees the old batch id; the
        // archived batch id follows from the same map.
        setBatchId(mappingFactory.getLong(map, "batchId"));
        setLastArchivedBatchId(mappingFactory.getLong(map, "lastArchivedBatchId"));
        // The base class reads the shared fields after the batch ids are in place; the local
        // opener, terminal and rate fields follow.
        super.read(mappingFactory, map);
        // A missing openedById becomes -1, which write treats as nothing to send and checkStatus
        // as nothing to resolve.
        setOpenedById(map.get("openedById") == null ? -1 : mappingFactory.getLong(map, "openedById").longValue());
        if(map.get("openedBy") == null) {
            setOpenedBy(null);
        } else {
            try {
                // The user is looked up by the id in openedBy. When found, the object is kept and
                // the pending id is cleared to -1. When not found, the id is kept so checkStatus
                // can resolve it after the users load. Lookup errors are only logged, which leaves
                // the previous opener in place.
                User openedBy = mappingFactory.get(User.class, mappingFactory.getLong(map, "openedBy").longValue());
                if(openedBy != null) {
                    setOpenedBy(openedBy);
                    setOpenedById(-1);
                } else {
                    setOpenedById(mappingFactory.getLong(map, "openedBy"));
                }
            } catch(Exception err) {
                Log.e(err);
            }
        }
        
        setOpenedFromId(map.get("openedFromId") == null ? -1 : mappingFactory.getLong(map, "openedFromId").longValue());
        setOpenedFrom(map.get("openedFrom") == null ? null : mappingFactory.get(Terminal.class, mappingFactory.getLong(map, "openedFrom").longValue()));
        if(openedFromId == -1 && openedFrom == null && map.get("openedFrom") != null) {
            setOpenedFromId(mappingFactory.getLong(map, "openedFrom"));
        }
        setOpenedOn(mappingFactory.getDate(map, "openedOn"));
        
        // Local open fields are copied straight from the map; isOpen treats any non-null
        // localOpenedById as open.
        localOpenedById = mappingFactory.getLong(map, "localOpenedById");
        setLocalOpenedOn(mappingFactory.getDate(map, "localOpenedOn"));
        localOpenedFromId = mappingFactory.getLong(map, "localOpenedFromId");
        
        // A missing rate key becomes 0, which the rate getters read as no local override.
        setLocalCreditCardDiscountRate(map.get("localCreditCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localCreditCardDiscountRate").longValue());
        setLocalOnlineCreditCardDiscountRate(map.get("localOnlineCreditCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localOnlineCreditCardDiscountRate").longValue());
        setLocalDebitCardDiscountRate(map.get("localDebitCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localDebitCardDiscountRate").longValue());

        // The exchange rates are replaced only when the map carries them; otherwise the current
        // local rates stay.
        if(map.get("localExchangeRates") != null) {
            setLocalExchangeRates((Map)map.get("localExchangeRates"));
        }

        // Each old key value is overwritten only when the map has one, so a map without them keeps
        // the values fetched earlier.
        if(mappingFactory.getString(map, "oldKeyStorePassword") != null) {
            oldKeyStorePassword = mappingFactory.getString(map, "oldKeyStorePassword");
        }
        if(mappingFactory.getString(map, "oldKeyAlias") != null) {
            oldKeyAlias = mappingFactory.getString(map, "oldKeyAlias");
        }
        if(mappingFactory.getString(map, "oldKeyPassword") != null) {
            oldKeyPassword = mappingFactory.getString(map, "oldKeyPassword");
        }

        // Delete logo files whose path was cleared.
        try {
            // getLogoFullPath returns null for an empty path as well, so an emptied path also
            // deletes the previous file; a failed deletion is only logged.
            if(logoFullPath != null && getLogoFullPath() == null) {
                Selnoto.deleteFile(logoFullPath);
            }
            if(receiptLogoFullPath != null && getReceiptLogoFullPath() == null) {
                Selnoto.deleteFile(receiptLogoFullPath);
            }
        } catch(Exception err) {
            com.selnoto.one.Log.e(err);
        }
    }
    
    /**
     * Reconciles each owned collection with the map. For most kinds the map lists the ids to keep
     * as decimal strings. Local objects whose id is missing are deleted through their serializer,
     * and a failed deletion is ignored. Comps, discounts, menus and preparation groups are then
     * moved into the order the map lists them.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void readCollections(MappingFactory f, Map m) throws Exception {
        // Compare the CashInOutPettyCashTypes
        List<Map> cashInOutPettyCashTypesMap = m.get("cashInOutPettyCashTypes") == null ? new ArrayList() : (List)m.get("cashInOutPettyCashTypes");
        // Petty cash types are matched by name, not id: each received type is removed and
        // re-added, which replaces an equal entry with the new instance at the end of the vector.
        ArrayList<String> cashInOutPettyCashTypes = new ArrayList<String>();
        ArrayList<CashInOutPettyCashType> removableCashInOutPettyCashTypes = new ArrayList<CashInOutPettyCashType>();
        for(Map t : cashInOutPettyCashTypesMap) {
            CashInOutPettyCashType type = f.create(CashInOutPettyCashType.class, t);
            this.cashInOutPettyCashTypes.remove(type);
            this.cashInOutPettyCashTypes.addElement(type);
            cashInOutPettyCashTypes.add(type.getName());
        }
        
        // Example: local types Tips and Supplies, received only Supplies. Tips is collected here
        // and deleted below.
        for(CashInOutPettyCashType type : getCashInOutPettyCashTypes()) {
            if(!cashInOutPettyCashTypes.contains(type.getName())) {
                removableCashInOutPettyCashTypes.add(type);
            }
        }
        for(CashInOutPettyCashType type : removableCashInOutPettyCashTypes) {
            try {type.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}            
        }

        // Compare the Comps
        List<String> compsMap = m.get("comps") == null ? new ArrayList<String>() : (List)m.get("comps");
        ArrayList<Comp> removableCompsMap = new ArrayList<Comp>();
        // Comps whose id is absent from the received list are collected first and deleted
        // afterwards, so the enumeration is not changed while it runs.
        for(Enumeration e = getComps(); e.hasMoreElements();) {
            Comp t = (Comp)e.nextElement();
            if(!compsMap.contains(Long.toString(t.getId()))) {
                removableCompsMap.add(t);
            }
        }
        for(Comp t : removableCompsMap) {
            try {f.delete(t);} catch(Exception e) {}
        }

        // Put the Comps into the received order.
        for(int index = 0; index < compsMap.size(); index++) {
            // Example: received ["9","5"] moves comp 9 to index 0 and then comp 5 to index 1, so
            // the local order ends up matching the server's.
            Comp t = (Comp)getComp(Long.parseLong(compsMap.get(index)));
            moveTo(t, index);
        }

        // Compare the Discounts
        List<String> discountsMap = m.get("discounts") == null ? new ArrayList<String>() : (List)m.get("discounts");
        ArrayList<Discount> removableDiscountsMap = new ArrayList<Discount>();
        // Discounts follow the comp pattern: delete the unlisted ones, then reorder by the
        // received list.
        for(Enumeration e = getDiscounts(); e.hasMoreElements();) {
            Discount t = (Discount)e.nextElement();
            if(!discountsMap.contains(Long.toString(t.getId()))) {
                removableDiscountsMap.add(t);
            }
        }
        for(Discount t : removableDiscountsMap) {
            try {f.delete(t);} catch(Exception e) {}
        }

        // Put the Discounts into the received order.
        for(int index = 0; index < discountsMap.size(); index++) {
            Discount t = (Discount)getDiscount(Long.parseLong(discountsMap.get(index)));
            moveTo(t, index);
        }
        
        // Compare the Menus
        List<String> menusMap = m.get("menus") == null ? new ArrayList<String>() : (List)m.get("menus");
        ArrayList<Menu> removableMenusMap = new ArrayList<Menu>();
        // Menus whose ids are missing are collected here; their contents are removed before the
        // menu itself is deleted.
        for(Enumeration e = getMenus(); e.hasMoreElements();) {
            Menu t = (Menu)e.nextElement();
            if(!menusMap.contains(Long.toString(t.getId()))) {
                removableMenusMap.add(t);
            }
        }
        for(Menu t : removableMenusMap) {
            // The menu's side items, additional ingredients, preparation charges and nested
            // sections with their items are removed and deleted first; only then is the menu
            // deleted.
            removeSideItems(t);
            removeAddlIngredients(t);
            removePreparationCharges(t);
            removeSections(t);
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Put the Menus into the received order.
        for(int index = 0; index < menusMap.size(); index++) {
            // Received menu ids are applied in order, putting each menu at its position in the
            // list.
            Menu t = (Menu)getMenu(Long.parseLong(menusMap.get(index)));
            moveTo(t, index);
        }
        
        // Compare the Messages
        List<String> messagesMap = m.get("messages") == null ? new ArrayList<String>() : (List)m.get("messages");
        // Messages are only pruned; their order is not changed.
        ArrayList<Message> removableMessagesMap = new ArrayList<Message>();
        for(Enumeration e = getMessages(); e.hasMoreElements();) {
            Message t = (Message)e.nextElement();
            if(!messagesMap.contains(Long.toString(t.getId()))) {
                removableMessagesMap.add(t);
            }
        }
        for(Message t : removableMessagesMap) {
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Compare the PaymentTypes
        Map<String, Map> paymentTypesMap = m.get("paymentTypes") == null ? new HashMap<String, Map>() : (Map)m.get("paymentTypes");
        // Payment types are keyed by the type number as a string. Example: local {1,3}, received
        // {"1","2"}. Type 3 is removed, type 1 is replaced, and type 2 is added by the loop at
        // 322.
        ArrayList<Integer> removablePaymentTypesMap = new ArrayList<Integer>();
        for(Enumeration e = getPaymentTypes(); e.hasMoreElements();) {
            Integer type = (Integer)e.nextElement();
            if(!paymentTypesMap.keySet().contains(type.toString())) {
                removablePaymentTypesMap.add(type);
            }
        }
        for(Integer type : removablePaymentTypesMap) {
            removePaymentType(type);
        }
        // Every received entry is created afresh and put under its parsed integer key, replacing
        // any properties held for that type.
        for(Map.Entry<String, Map> entry : paymentTypesMap.entrySet()) {
            com.selnoto.Store.PaymentTypeProperties t = f.create(com.selnoto.Store.PaymentTypeProperties.class, entry.getValue());
            paymentTypes.put(Integer.parseInt(entry.getKey()), t);
        }        

        // Compare the Taxes
        List<String> taxesMap = m.get("taxes") == null ? new ArrayList<String>() : (List)m.get("taxes");
        // Taxes whose ids are missing are collected for deletion below.
        ArrayList<Tax> removableTaxesMap = new ArrayList<Tax>();
        for(Enumeration e = getTaxes(); e.hasMoreElements();) {
            Tax t = (Tax)e.nextElement();
            if(!taxesMap.contains(Long.toString(t.getId()))) {
                removableTaxesMap.add(t);
            }
        }
        // Remove the taxes. A tax could be in use and if so this will fail.
        // If this occurs remove the tax from the items first.
        for(Tax t : removableTaxesMap) {
            try { t.getSerializer(Factory.getInstance()).delete(); 
            } catch(Exception e) {
                // When the first delete fails, the tax is removed from every item's tax and
                // addition-tax amounts and the delete is tried once more; a second failure is
                // ignored and the tax stays.
                for(Enumeration i = getItems(); i.hasMoreElements();) {
                    Item ix = (Item)i.nextElement();
                    ix.removeTaxAmount(t);
                    ix.removeAdditionTaxAmount(t);
                }
                try { t.getSerializer(Factory.getInstance()).delete(); } catch(Exception ex) {}
            }
        }

        // Compare the Terminals
        List<String> terminalsMap = m.get("terminals") == null ? new ArrayList<String>() : (List)m.get("terminals");
        // Terminals, roles, users and printers below follow the same rule: any local object whose
        // id is missing from the received list is deleted.
        ArrayList<Terminal> removableTerminalsMap = new ArrayList<Terminal>();
        for(Enumeration e = getTerminals(); e.hasMoreElements();) {
            Terminal t = (Terminal)e.nextElement();
            if(!terminalsMap.contains(Long.toString(t.getId()))) {
                removableTerminalsMap.add(t);
            }
        }
        for(Terminal t : removableTerminalsMap) {
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Compare the Roles
        List<String> rolesMap = m.get("roles") == null ? new ArrayList<String>() : (List)m.get("roles");
        ArrayList<Role> removableRolesMap = new ArrayList<Role>();
        for(Enumeration e = getRoles(); e.hasMoreElements();) {
            Role t = (Role)e.nextElement();
            if(!rolesMap.contains(Long.toString(t.getId()))) {
                removableRolesMap.add(t);
            }
        }
        for(Role t : removableRolesMap) {
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Compare the Users
        List<String> usersMap = m.get("users") == null ? new ArrayList<String>() : (List)m.get("users");
        ArrayList<com.selnoto.User> removableUsersMap = new ArrayList<com.selnoto.User>();
        for (com.selnoto.User u : getUsers()) {
            if(!usersMap.contains(Long.toString(u.getId()))) {
                removableUsersMap.add(u);
            }
        }
        for(com.selnoto.User u : removableUsersMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the Printers
        List<String> printersMap = m.get("printers") == null ? new ArrayList<String>() : (List)m.get("printers");
        ArrayList<com.selnoto.Printer> removablePrintersMap = new ArrayList<com.selnoto.Printer>();
        for(com.selnoto.Printer t : getPrinters()) {
            if(!printersMap.contains(Long.toString(t.getId()))) {
                removablePrintersMap.add(t);
            }
        }
        for(com.selnoto.Printer u : removablePrintersMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the Preparation Groups
        List<String> preparationGroupsMap = m.get("preparationGroups") == null ? new ArrayList<String>() : (List)m.get("preparationGroups");
        // The true argument selects the storeWide listing of preparation groups; unlisted groups
        // are deleted and the rest reordered like comps.
        ArrayList<PreparationGroup> removablePrepationGroupsMap = new ArrayList<PreparationGroup>();
        for(Enumeration e = getPreparationGroups(true); e.hasMoreElements();) {
            PreparationGroup t = (PreparationGroup)e.nextElement();
            if(!preparationGroupsMap.contains(Long.toString(t.getId()))) {
                removablePrepationGroupsMap.add(t);
            }
        }
        for(PreparationGroup u : removablePrepationGroupsMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Put the preparation groups into the received order.
        for(int index = 0; index < preparationGroupsMap.size(); index++) {
            // Places each received preparation group at its index in the received list.
            PreparationGroup t = (PreparationGroup)getPreparationGroup(Long.parseLong(preparationGroupsMap.get(index)));
            moveTo(t, index);
        }

        // Compare the Areas
        List<String> areasMap = m.get("areas") == null ? new ArrayList<String>() : (List)m.get("areas");
        // Areas whose ids are missing are deleted; areas are not reordered.
        ArrayList<Area> removableAreasMap = new ArrayList<Area>();
        for(Enumeration e = getAreas(); e.hasMoreElements();) {
            Area t = (Area)e.nextElement();
            if(!areasMap.contains(Long.toString(t.getId()))) {
                removableAreasMap.add(t);
            }
        }
        for(Area u : removableAreasMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Store passwords are replaced as a whole under their own lock, so other threads see
        // either the complete old set or the complete new set; a missing list leaves the set
        // empty.
        synchronized(getStorePasswordsLock()) {
            clearStorePasswords();

            List<Map> storePasswordsMap = (List<Map>)m.get("storePasswords");
            if(storePasswordsMap != null) {
                for (Map storePassword : storePasswordsMap) {
                    addStorePassword(f.create(com.selnoto.Store.StorePassword.class, storePassword));
                }
            }
        }

        // Compare the Kitchen Displays
        List<String> kitchenDisplaysMap = m.get("kitchenDisplays") == null ? new ArrayList<String>() : (List)m.get("kitchenDisplays");
        // Kitchen displays, alerts, rules, auth requests, charities and broadcast messages below
        // are pruned with the same id-list rule.
        ArrayList<com.selnoto.KitchenDisplay> removableKitchenDisplaysMap = new ArrayList<com.selnoto.KitchenDisplay>();
        for(com.selnoto.KitchenDisplay t : getKitchenDisplays()) {
            if(!kitchenDisplaysMap.contains(Long.toString(t.getId()))) {
                removableKitchenDisplaysMap.add(t);
            }
        }
        for(com.selnoto.KitchenDisplay u : removableKitchenDisplaysMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the Alerts
        List<String> alertsMap = m.get("alerts") == null ? new ArrayList<String>() : (List)m.get("alerts");
        ArrayList<AlertAdapter> removableAlertsMap = new ArrayList<AlertAdapter>();
        for(Enumeration e = getAlerts(); e.hasMoreElements();) {
            AlertAdapter t = (AlertAdapter)e.nextElement();
            if(!alertsMap.contains(Long.toString(t.getId()))) {
                removableAlertsMap.add(t);
            }
        }
        for(AlertAdapter u : removableAlertsMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the Rules
        List<String> rulesMap = m.get("rules") == null ? new ArrayList<String>() : (List)m.get("rules");
        ArrayList<Rule> removableRulesMap = new ArrayList<Rule>();
        for(Enumeration e = getRules(); e.hasMoreElements();) {
            Rule t = (Rule)e.nextElement();
            if(!rulesMap.contains(Long.toString(t.getId()))) {
                removableRulesMap.add(t);
            }
        }
        for(Rule u : removableRulesMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Compare the AuthRequests
        List<String> authRequestsMap = m.get("authRequests") == null ? new ArrayList<String>() : (List)m.get("authRequests");
        ArrayList<AuthRequest> removableAuthRequestsMap = new ArrayList<AuthRequest>();
        for(Enumeration e = getAuthRequests(); e.hasMoreElements();) {
            AuthRequest t = (AuthRequest)e.nextElement();
            if(!authRequestsMap.contains(Long.toString(t.getId()))) {
                removableAuthRequestsMap.add(t);
            }
        }
        for(AuthRequest u : removableAuthRequestsMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the Charities
        List<String> charitiesMap = m.get("charities") == null ? new ArrayList<String>() : (List)m.get("charities");
        ArrayList<com.selnoto.Charity> removableCharitiesMap = new ArrayList<com.selnoto.Charity>();
        for(com.selnoto.Charity t : getCharities()) {
            if(!charitiesMap.contains(Long.toString(t.getId()))) {
                removableCharitiesMap.add(t);
            }
        }
        for(com.selnoto.Charity u : removableCharitiesMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }
        
        // Compare the BroadcastMessages
        List<String> broadcastMessagesMap = m.get("broadcastMessages") == null ? new ArrayList<String>() : (List)m.get("broadcastMessages");
        ArrayList<BroadcastMessage> removableBroadcastMessagesMap = new ArrayList<BroadcastMessage>();
        for(Enumeration e = getBroadcastMessages(); e.hasMoreElements();) {
            BroadcastMessage t = (BroadcastMessage)e.nextElement();
            if(!broadcastMessagesMap.contains(Long.toString(t.getId()))) {
                removableBroadcastMessagesMap.add(t);
            }
        }
        for(BroadcastMessage u : removableBroadcastMessagesMap) {
            try {u.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

         // Deletes the previous logo file only when the global store is already loaded and the
         // path changes from a non-empty value. The first load keeps existing files, and a failed
         // deletion is logged.
         if(Manager.getStore().isLoaded() &&
            getLogoPath() != null && getLogoPath().length() > 0 && 
                !getLogoPath().equals((String)m.get("logoPath"))) {
            try {Selnoto.deleteFile(getLogoFullPath());} catch(Exception e) {
                Log.e(e);
            }
        }
        // The logo path, MIME type and server timestamp are always taken from the map, even when
        // missing, in which case they become null or whatever getLong yields.
        setLogoPath((String)m.get("logoPath"));
        setLogoMimeType((String)m.get("logoMimeType"));
        setLogoLastModifiedOnServer(f.getLong(m, "logoLastModifiedOnServer"));
        
        // Same replacement rule for the receipt logo file.
        if(Manager.getStore().isLoaded() &&
           getReceiptLogoPath() != null && getReceiptLogoPath().length() > 0 && 
                !getReceiptLogoPath().equals((String)m.get("receiptLogoPath"))) {
            try {Selnoto.deleteFile(getReceiptLogoFullPath());} catch(Exception e) {
                Log.e(e);
            }
        }
        setReceiptLogoPath((String)m.get("receiptLogoPath"));
        setReceiptLogoMimeType((String)m.get("receiptLogoMimeType"));
        setReceiptLogoLastModifiedOnServer(f.getLong(m, "receiptLogoLastModifiedOnServer"));
    }

    /**
     * Acts only on the first change from not loaded to loaded after the Manager is initialized.
     * Passing false, or calling again once loaded, changes nothing, so the loaded flag cannot be
     * reset through this override.
     */
    @Override
    public void setLoaded(boolean v) {
        if (!isLoaded() && v && Manager.isInitialized()) {
            super.setLoaded(v);

            // The UI starts exactly once, right after the store is marked loaded.
            Configuration.startUI();

            // The startup email is queued only when an email manager exists and TS_STARTUP_EMAIL
            // is true; the subject adds the terminal name and id when a terminal is known.
            if (Manager.getEmailManager() != null && Configuration.getBooleanParam(Manager.getTerminal(), Manager.getStore(), "TS_STARTUP_EMAIL")) {
                Manager.getEmailManager().addEmail(Configuration.getSystemEmail(), "", "", "Terminal startup - " + Manager.getStore().getExtendedName() +
                        (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "");
            }
        }
    }

    /**
     * Side items are copied into a separate vector first, so removing them from the menu does not
     * disturb the enumeration being read.
     */
    private void removeSideItems(final Menu menu) {
        Vector sides = new Vector();

        for (Enumeration e = menu.getSideItems(); e.hasMoreElements();) {
            sides.addElement(e.nextElement());
        }

        for (Enumeration e = sides.elements(); e.hasMoreElements();) {
            // must remove it from the menu to free it up for deletion
            SideItem side = (SideItem) e.nextElement();
            menu.remove(side);

            try {
                // A failed delete leaves the side item detached from the menu but still stored;
                // the failure is ignored.
                side.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Starts from the base map and adds the touchscreen-only fields; read is the inverse of this
     * method.
     */
    @Override
    public Map write(final MappingFactory factory, final boolean newInstance) {
        final Map result = super.write(factory, newInstance);

        // The opener and terminal ids are written only while still unresolved, that is not -1;
        // read turns a missing key back into -1.
        if (openedById != -1L) {
            factory.put(result, "openedById", openedById);
        }
        if (openedFromId != -1) {
            factory.put(result, "openedFromId", openedFromId);
        }

        // Local open fields are written even when null, so a closed store clears them on the
        // receiving side.
        factory.put(result, "localOpenedById", localOpenedById);
        factory.put(result, "localOpenedOn", localOpenedOn);
        factory.put(result, "localOpenedFromId", localOpenedFromId);

        factory.put(result, "localCreditCardDiscountRate", localCreditCardDiscountRate);
        factory.put(result, "localOnlineCreditCardDiscountRate", localOnlineCreditCardDiscountRate);
        factory.put(result, "localDebitCardDiscountRate", localDebitCardDiscountRate);
        // localExchangeRates is final and never null, so a copy is always written; later changes
        // to the field do not alter the returned map.
        if (localExchangeRates != null) {
            result.put("localExchangeRates", new HashMap(localExchangeRates));
        }

        // Only the persisted old key values are written; the transient current values never leave
        // memory through this map.
        factory.put(result, "oldKeyStorePassword", oldKeyStorePassword);
        factory.put(result, "oldKeyAlias", oldKeyAlias);
        factory.put(result, "oldKeyPassword", oldKeyPassword);
        return result;
    }

    /**
     * Additional ingredients are copied out first, then each is detached from the menu and deleted
     * together with its recipe.
     */
    private void removeAddlIngredients(final Menu menu) {
        Vector addlIngredients = new Vector();

        for (Enumeration e = menu.getAdditionalIngredients(); e.hasMoreElements();) {
            addlIngredients.addElement(e.nextElement());
        }

        for (Enumeration e = addlIngredients.elements(); e.hasMoreElements();) {
            AdditionalIngredient addlIngredient = (AdditionalIngredient) e.nextElement();

            menu.remove(addlIngredient);

            try {
                Recipe recipe = (Recipe) addlIngredient.getRecipe();
                // The recipe group is found before the ingredient is deleted, and the recipe is
                // removed from the group before the recipe itself is deleted; any exception skips
                // the rest of the steps for that ingredient without notice.
                RecipeGroup group = (RecipeGroup) getRecipeGroup(recipe);
                addlIngredient.getSerializer(Factory.getInstance()).delete();

                if (group != null) {
                    group.remove(recipe);
                }

                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Preparation charges are detached from the menu and then deleted one by one; delete failures
     * are ignored.
     */
    private void removePreparationCharges(final Menu menu) {
        Vector preps = new Vector();

        for (Enumeration e = menu.getPreparations(); e.hasMoreElements();) {
            preps.addElement(e.nextElement());
        }

        for (Enumeration e = preps.elements(); e.hasMoreElements();) {
            Preparation prep = (Preparation) e.nextElement();

            menu.remove(prep);

            try {
                prep.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Top-level sections are copied out, detached, emptied of items and child sections
     * recursively, and deleted last.
     */
    private void removeSections(final Menu menu) {
        Vector sections = new Vector();

        for (com.selnoto.Section section : menu.getSections()) {
            sections.addElement(section);
        }

        for (Enumeration e = sections.elements(); e.hasMoreElements();) {
            Section section = (Section) e.nextElement();

            menu.remove(section);
            Store.removeItems(section);
            Store.removeSections(section);

            try {
                section.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Removes every item from a section. The recipe is read before the item is detached. Items
     * whose serializer says they are not deletable stay detached but are not deleted.
     */
    protected static void removeItems(final Section section) {
        Vector items = new Vector();

        for (Enumeration e = section.getItems(); e.hasMoreElements();) {
            items.addElement(e.nextElement());
        }

        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();

            Recipe recipe = (Recipe) item.getRecipe();

            section.remove(item);

            if (item.getSerializer(Factory.getInstance()).isDeletable()) {
                // Main items lose their default sides and every tax amount first, so nothing they
                // still reference blocks their deletion.
                if (item instanceof MainItem) {
                    Store.removeDefaultSides((MainItem) item);
                    Store.removeTaxes((MainItem) item);
                }

                try {
                    item.getSerializer(Factory.getInstance()).delete();

                    // The recipe is deleted only after the item delete succeeds; an exception
                    // skips it.
                    if (recipe != null) {
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * Same cleanup for a combo group, collecting the main item out of each combo entry before any
     * is removed.
     */
    protected static void removeItems(final ComboGroup comboGroup) {
        Vector items = new Vector();

        for (Enumeration e = comboGroup.getComboGroupMainItems(); e.hasMoreElements();) {
            com.selnoto.ComboGroup.ComboGroupMainItem item = (com.selnoto.ComboGroup.ComboGroupMainItem) e.nextElement();
            items.addElement(item.getMainItem());
        }

        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            MainItem item = (MainItem) e.nextElement();

            comboGroup.remove(item);

            // Only deletable main items are cleaned and deleted; the others are just detached from
            // the combo group.
            if (item.getSerializer(Factory.getInstance()).isDeletable()) {
                Recipe recipe = (Recipe) item.getRecipe();

                Store.removeDefaultSides(item);
                Store.removeTaxes(item);

                try {
                    item.getSerializer(Factory.getInstance()).delete();

                    if (recipe != null) {
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }

                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * Depth-first: each child section is detached and has its items and own children removed
     * before it is deleted.
     */
    protected static void removeSections(final Section section) {
        Vector sections = new Vector();

        for (com.selnoto.Section s : section.getSections()) {
            sections.addElement(s);
        }

        for (Enumeration e = sections.elements(); e.hasMoreElements();) {
            Section s = (Section) e.nextElement();

            section.remove(s);
            Store.removeItems(s);
            Store.removeSections(s);

            try {
                s.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Default sides are copied out, detached from the main item and deleted; delete failures are
     * ignored.
     */
    protected static void removeDefaultSides(final MainItem mainItem) {
        Vector sides = new Vector();

        for (Enumeration e = mainItem.getDefaultSides(); e.hasMoreElements();) {
            sides.addElement(e.nextElement());
        }

        for (Enumeration e = sides.elements(); e.hasMoreElements();) {
            SideItem sideItem = (SideItem) e.nextElement();

            mainItem.remove(sideItem);

            try {
                sideItem.getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Clears both regular and addition tax amounts from an item.
     */
    protected static void removeTaxes(final Item item) {
        item.removeAllTaxAmounts();
        item.removeAllAdditionTaxAmounts();
    }

    /**
     * Linear scan of users returning the first id match, or null when none matches.
     */
    @Override
    public User getUser(final long id) throws Exception {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            if (o.getId() == id) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    /**
     * Case-insensitive email match; users without an email never match, and neither does a null
     * argument.
     */
    public User getUser(final String emailAddress) {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            if ((o.getEmailAddress() != null) && (o.getEmailAddress().length() > 0)
                    && o.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    /**
     * The store argument is ignored; the lookup always runs against this store's users.
     */
    @Override
    public com.selnoto.User getUser(final com.selnoto.Store store, final String employeeNumber) throws Exception {
        return getUserByEmployeeNumber(employeeNumber);
    }

    /**
     * Matches the card track bytes with ByteUtils.equals, returns the first user found and logs
     * the name on a hit.
     */
    public User getUser(final byte[] track1) {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            if (ByteUtils.equals(o.getTrack1(), track1)) {
                done = true;
                user = o;
            }
        }

        if (user != null) {
            Log.p("User found by track1: " + user.getName());
        }

        return user;
    }

    /**
     * Returns the users field itself rather than a copy, so callers see later changes and must not
     * modify it.
     */
    @Override
    public Collection<com.selnoto.User> getUsers(com.selnoto.Store store) throws Exception {
        return users;
    }

    /**
     * Case-insensitive employee number match; users with no employee number are skipped.
     */
    public User getUserByEmployeeNumber(final String employeeNumber) {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            if ((o.getEmployeeNumber() != null) && o.getEmployeeNumber().equalsIgnoreCase(employeeNumber)) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    /**
     * First user whose param under paramKey equals paramValue exactly; users lacking the param are
     * skipped.
     */
    public User getUserByParam(final String paramKey, final String paramValue) throws Exception {
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            String v = u.getParam(paramKey);

            if (v != null && v.equals(paramValue)) {
                user = u;
                break;
            }
        }
        return user;
    }

    protected Enumeration getInventoryChangeReasons() {
        return inventoryChangeReasons.elements();
    }

    protected Vector getInventoryChangeReasonsVector() {
        return inventoryChangeReasons;
    }

    protected void setInventoryChangeReasons(final Vector reasons) {
        this.inventoryChangeReasons = reasons;
    }

    /**
     * Keyed by id, so a permission with the same id replaces the previous one.
     */
    public void add(final Permission permission) {
        permissions.put(permission.getId(), permission);
    }

    @Override
    public com.selnoto.security.Permission getPermission(final long id) {
        return permissions.get(id);
    }

    @Override
    public Enumeration<com.selnoto.security.Permission> getPermissions() {
        return permissions.elements();
    }

    /**
     * First preparation group, store-wide or not as requested, that contains the preparation; null
     * when none does.
     */
    public PreparationGroup getPreparationGroup(final boolean storeWide, final Preparation preparation) {
        PreparationGroup prepGroup = null;
        Enumeration e = this.getPreparationGroups(storeWide);
        while (e.hasMoreElements()) {
            PreparationGroup pg = (PreparationGroup) e.nextElement();
            if (pg.contains(preparation)) {
                prepGroup = pg;
                break;
            }
        }
        return prepGroup;
    }

    @Override
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    /**
     * Empties the messages collection without deleting the stored message objects.
     */
    protected void removeAllMessages() {
        messages.clear();
    }

    /**
     * Linear scan of the local sections vector; null when the id is unknown.
     */
    @Override
    public com.selnoto.Section getSection(final long id) {
        Section section = null;
        for (Enumeration e = sections.elements(); e.hasMoreElements();) {
            Section s = (Section) e.nextElement();

            if (s.getId() == id) {
                section = s;
                break;
            }
        }

        return section;
    }

    /**
     * Linear scan of the local schedules vector; null when the id is unknown.
     */
    @Override
    public com.selnoto.Schedule getSchedule(final long id) {
        Schedule schedule = null;
        for (Enumeration e = schedules.elements(); e.hasMoreElements();) {
            Schedule s = (Schedule) e.nextElement();

            if (s.getId() == id) {
                schedule = s;
                break;
            }
        }

        return schedule;
    }

    /**
     * Drops a deleted object from the matching local collection before the base class handles the
     * event; only the first matching type branch runs, and recipes are removed by id.
     */
    @Override
    public void deleted(final EventObject eo) {

        Serializable o = (Serializable) eo.getSource();

        if (o instanceof com.selnoto.security.Permission) {
            permissions.remove(((Permission) o).getId());
        } else if (o instanceof com.selnoto.Section) {
            sections.remove((com.selnoto.Section) o);
        } else if (o instanceof com.selnoto.Schedule) {
            schedules.remove((com.selnoto.Schedule) o);
        } else if (o instanceof Ingredient) {
            ingredients.remove((Ingredient) o);
        } else if (o instanceof Preparation) {
            preparations.remove((Preparation) o);
        } else if (o instanceof Recipe) {
            recipes.remove(o.getId());
        } else if (o instanceof Area) {
            areas.remove((Area) o);
        }

        super.deleted(eo);
    }

    /**
     * The base class updates its collections first; then newly written permissions, sections and
     * schedules are added here unless already present (Hashtable.contains checks values).
     */
    @Override
    public void written(final EventObject eo) {
        Serializable o = (Serializable) eo.getSource();

        super.written(eo);

        if (o instanceof com.selnoto.security.Permission && !permissions.contains(o)) {
            permissions.put(((Permission) o).getId(), (Permission) o);
        } else if (o instanceof com.selnoto.Section && !sections.contains((com.selnoto.Section) o)) {
            sections.addElement((com.selnoto.Section) o);
        } else if (o instanceof com.selnoto.Schedule && !schedules.contains((com.selnoto.Schedule) o)) {
            schedules.addElement((com.selnoto.Schedule) o);
        }
    }

    /**
     * Registration is ignored for a listener that is already in the list.
     */
    public void addPropertyChangeListener(final EventObjectListener propertyChangeListener) {
        synchronized (this.propertyChangeListeners) {
            if (!this.propertyChangeListeners.contains(propertyChangeListener)) {
                this.propertyChangeListeners.add(propertyChangeListener);
            }
        }
    }

    /**
     * Listeners run in registration order on the caller's thread while the list is locked, so a
     * registration from another thread waits until dispatch finishes.
     */
    public void fireEvent(final EventObject eo) {
        synchronized (this.propertyChangeListeners) {
            for (EventObjectListener listener : this.propertyChangeListeners) {
                listener.fireEvent(eo);
            }
        }
    }

    /**
     * Wraps this store in a PARAMS_CHANGE event and sends it to every listener.
     */
    public void fireParamsChange() {
        fireEvent(new EventObject(this, "PARAMS_CHANGE"));
    }

    /**
     * Always refuses, so the base class never changes this date through the setter;
     * forceStoreDateUpdated is the only way to set it.
     */
    @Override
    public boolean setStoreDateUpdated(final Date date) {
        return false;
    }

    /**
     * Always refuses for the same reason; forcePettyCashTypeDateUpdated sets the date directly.
     */
    @Override
    public boolean setPettyCashTypeDateUpdated(final Date date) {
        return false;
    }

    public void forceStoreDateUpdated(final Date date) {
        this.storeDateUpdated = date;
    }

    public void forcePettyCashTypeDateUpdated(final Date date) {
        this.pettyCashTypeDateUpdated = date;
    }

    public void setStoreChangesPending(final boolean storeChangesPending) {
        this.storeChangesPending = storeChangesPending;
    }

    public boolean hasStoreChangesPending() {
        return this.storeChangesPending;
    }

    protected void setOpenedBy(final User openedBy) {
        this.openedBy = openedBy;
    }

    protected void setOpenedById(final long openedById) {
        this.openedById = openedById;
    }

    protected void setOpenedFrom(final Terminal openedFrom) {
        this.openedFrom = openedFrom;
    }

    protected void setOpenedFromId(final long openedFromId) {
        this.openedFromId = openedFromId;
    }

    protected void setOpenedOn(final Date openedOn) {
        this.openedOn = openedOn;
    }

    /**
     * Resolves the stored opener id to a user; null when the store is not open locally or the user
     * cannot be found, with lookup errors logged.
     */
    public User getLocalOpenedBy() {
        User user = null;
        if (this.localOpenedById != null) {
            try {
                user = getUser(localOpenedById.longValue());
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return user;
    }

    public Date getLocalOpenedOn() {
        return this.localOpenedOn;
    }

    /**
     * Resolves the stored terminal id; null when it is unset or unknown.
     */
    public Terminal getLocalOpenedFrom() {
        Terminal terminal = null;
        if (this.localOpenedFromId != null) {
            try {
                terminal = getTerminal(localOpenedFromId.longValue());
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return terminal;
    }

    /**
     * Only the id is kept, so later changes to the user object do not change what open recorded.
     */
    protected void setLocalOpenedBy(final User openedBy) {
        this.localOpenedById = openedBy == null ? null : Long.valueOf(openedBy.getId());
    }

    protected void setLocalOpenedFrom(final Terminal openedFrom) {
        this.localOpenedFromId = openedFrom == null ? null : Long.valueOf(openedFrom.getId());
    }

    protected void setLocalOpenedOn(final Date openedOn) {
        this.localOpenedOn = openedOn;
    }

    public void setLocalCreditCardDiscountRate(long localCreditCardDiscountRate) {
        this.localCreditCardDiscountRate = localCreditCardDiscountRate;
    }

    public long getLocalCreditCardDiscountRate() {
        return localCreditCardDiscountRate;
    }

    public void setLocalOnlineCreditCardDiscountRate(long localOnlineCreditCardDiscountRate) {
        this.localOnlineCreditCardDiscountRate = localOnlineCreditCardDiscountRate;
    }

    public long getLocalOnlineCreditCardDiscountRate() {
        return localOnlineCreditCardDiscountRate;
    }

    public void setLocalDebitCardDiscountRate(long localDebitCardDiscountRate) {
        this.localDebitCardDiscountRate = localDebitCardDiscountRate;
    }

    public long getLocalDebitCardDiscountRate() {
        return localDebitCardDiscountRate;
    }

    public Map<String, String> getLocalExchangeRates() {
        return localExchangeRates;
    }

    /**
     * Replaces the content in place; read calls it only when the map has rates, because putAll
     * needs a non-null map.
     */
    public void setLocalExchangeRates(Map<String, String> rates) {
        localExchangeRates.clear();
        localExchangeRates.putAll(rates);
    }

    /**
     * Records a local opening. It refuses while one is already recorded. When no closer is known
     * it throws StoreAlreadyOpenException naming the opener and terminal. When a closer is known
     * it throws a plain exception saying the store is being closed.
     */
    @Override
    public synchronized void open(com.selnoto.User user, com.selnoto.Terminal terminal, Date date, long creditCardDiscountRate,
            long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates) throws Exception {

        if (localOpenedById != null) {
            if (closedBy == null) {
                User localOpener = getLocalOpenedBy();
                Terminal localOpenedFrom = getLocalOpenedFrom();
                // Falls back to the raw id when the opener cannot be resolved and to an empty name
                // when the terminal cannot be resolved.
                String p[] = {localOpener == null ? String.valueOf(localOpenedById) : localOpener.toString(), localOpenedFrom == null ? "" : localOpenedFrom.getName()};
                throw new StoreAlreadyOpenException(Selnoto.getResourceBundle().getString("STORE_ALREADY_OPENED_BY_X_ON_Y", p));
            } else {
                String p[] = {closedBy.toString()};
                throw new Exception(Selnoto.getResourceBundle().getString("STORE_ALREADY_BEING_CLOSED_BY_X", p));

            }
        }

        // Every local field is overwritten, including the rates, so values left over from a
        // previous opening do not survive.
        setLocalOpenedBy((User) user);
        setLocalOpenedFrom((Terminal) terminal);
        setLocalOpenedOn(date);
        setLocalCreditCardDiscountRate(creditCardDiscountRate);
        setLocalOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        setLocalDebitCardDiscountRate(debitCardDiscountRate);
        // A null exchangeRates leaves the map empty, so getExchangeRate falls back to the base
        // rates for every currency.
        localExchangeRates.clear();
        if (exchangeRates != null) {
            localExchangeRates.putAll(exchangeRates);
        }
        // Marks the store as changed in the base class's updated flag.
        updated = true;
    }

    @Override
    public boolean isOpen() {
        // Open when this terminal opened it or the server reports an opener object; a pending
        // openedById alone does not count.
        return localOpenedById != null || openedBy != null;
    }

    @Override
    public Long getExchangeRate(String code) {
        // A local rate string wins over the base value. Example: local {"USD":"13500"} returns
        // 13500 for USD, while any other code asks the base class.
        return localExchangeRates.get(code) == null ? super.getExchangeRate(code).longValue() : Long.parseLong(localExchangeRates.get(code));
    }

    @Override
    public long getCreditCardDiscountRate() {
        // Example: local 0 with store rate 250 returns 250; local 300 returns 300. Because 0 means
        // unset, a local rate of exactly 0 cannot override the store rate.
        return localCreditCardDiscountRate == 0L ? creditCardDiscountRate : localCreditCardDiscountRate;
    }

    @Override
    public long getOnlineCreditCardDiscountRate() {
        return localOnlineCreditCardDiscountRate == 0L ? onlineCreditCardDiscountRate : localOnlineCreditCardDiscountRate;
    }

    @Override
    public long getDebitCardDiscountRate() {
        return localDebitCardDiscountRate == 0L ? debitCardDiscountRate : localDebitCardDiscountRate;
    }

    /**
     * Resets everything tied to the current opening: local and server open and close state, all
     * rates, exchange rates, cash in/out, safe deposits and the quick sale counter. read calls it
     * when the batch advances, and closeStore calls it after moving to the next batch.
     */
    public synchronized void close() {
        localOpenedById = null;
        localOpenedFromId = null;
        localOpenedOn = null;
        localCreditCardDiscountRate = 0L;
        localOnlineCreditCardDiscountRate = 0L;
        localDebitCardDiscountRate = 0L;
        openedOn = null;
        openedBy = null;
        openedFrom = null;
        closedOn = null;
        closedBy = null;
        closedFrom = null;
        creditCardDiscountRate = 0L;
        onlineCreditCardDiscountRate = 0L;
        debitCardDiscountRate = 0L;
        localExchangeRates.clear();
        cleanCashInOut();
        cleanSafeDepositWithdrawals();
        CustomerOrder.resetQuickSaleId(this);
    }

    /**
     * Holds the cash-in-out lock and then each drawer's own lock while clearing petty cash; code
     * that takes both locks should take them in this order.
     */
    public void cleanCashInOut() {
        synchronized(getCashInOutLock()) {
            paymentsCashedOutSubTotal.clear();
            paymentsCashedOutGratuityAndTip.clear();
            pettyCash.clear();
            cashInOut.clear();
            for(Enumeration c=cashDrawers.elements();c.hasMoreElements();) {
                CashDrawer cashDrawer = (CashDrawer)c.nextElement();
                synchronized (cashDrawer) {
                    cashDrawer.removeAllPettyCash();
                }
            }
        }
    }    
    

    /**
     * Resolves ids left pending by read once the users or terminals exist. Each id is set back to
     * -1 after it resolves, so write stops sending it.
     */
    public void checkStatus() throws Exception {

        if (openedById != -1 && getOpenedBy() == null) {
            User user = getUser(openedById);
            if (user != null) {
                setOpenedBy(user);
                openedById = -1;
            }
        }

        if (openedFromId != -1 && getOpenedFrom() == null) {
            Terminal terminal = getTerminal(openedFromId);
            if (terminal != null) {
                setOpenedFrom(terminal);
                openedFromId = -1;
            }
        }
    }

    /**
     * Keeps the newest time per terminal. Example: stored 1000, then 900 leaves 1000 in place and
     * 1100 replaces it.
     */
    public void refreshed(Terminal terminal, long time) {
        Long last;
        synchronized (terminalLastRefreshed) {
            last = terminalLastRefreshed.get(terminal);
            if (last == null || time > last) {
                terminalLastRefreshed.put(terminal, time);
            }
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while other threads keep
     * updating the original.
     */
    public Hashtable<Terminal, Long> getTerminalLastRefreshed() {
        synchronized (terminalLastRefreshed) {
            return new Hashtable<Terminal, Long>(terminalLastRefreshed);
        }
    }

    /**
     * Any refresh time later than now, for instance after the clock moved back, is pulled down to
     * now so later comparisons still work.
     */
    public void verifyTerminalLastRefreshed() {

        Date now = new Date();
        synchronized (terminalLastRefreshed) {
            for (Terminal terminal : terminalLastRefreshed.keySet()) {
                if (now.getTime() < terminalLastRefreshed.get(terminal)) {
                    terminalLastRefreshed.put(terminal, now.getTime());
                }
            }
        }
    }

    /**
     * Clocks in a user. Without a job title when one is required it fails before taking any lock.
     * It then checks the schedule, builds a new Attendance with a fresh remote id and asks the
     * server to record it. If the server cannot be reached, only a forced or schedule-ignoring
     * clock-in goes ahead locally. A role with tip weight then joins the time-based tip pool.
     */
    public Status clockIn(User user, User forcedBy, String reason, Date date, Role role) {

        ResourceBundle resource = Selnoto.getResourceBundle();

        Status status = new Status();
        Attendance a = null;
        
        if (Boolean.parseBoolean(getParam("NO_CLOCK_IN_WITHOUT_JOB_TITLE"))) {
            if (role == null) {
                status.setError(true);
                status.setMessage(resource.getString("STORE_USER_NO_CLOCK_IN_WITHOUT_JOB_TITLE"));
                return status;
            }
        }

        synchronized (getAttendanceLock()) {


            // The schedule is ignored when the store param or the user's CLOCK_IN_IGNORE_SCHEDULE
            // permission says so.
            boolean ignoreSchedule = Boolean.parseBoolean(getParam("CLOCK_IN_IGNORE_SCHEDULE")) ||
                    user.isGranted("CLOCK_IN_IGNORE_SCHEDULE");
            boolean process = true;
            // External scheduling is consulted only for an unforced clock-in that honours the
            // schedule; isScheduled can write its reason into status and returns false to stop the
            // clock-in.
            if (!ignoreSchedule && forcedBy == null && IntegrationManager.useExternalScheduling(this)) {
                process = Manager.getIntegrationManager().isScheduled(this, user, role, status);
            }            

            if (process) {
                // Generates remote ids until one is not yet used by any attendance record, so
                // remote ids stay unique within the store.
                String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                while (getAttendance(remoteId) != null) {
                    remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                }
                a = new Attendance(this, user);
                a.setRemoteId(remoteId);
                a.setLastUpdated();

                // A failure in setStart is ignored and the clock-in continues with whatever start
                // the record then has.
                try {
                    a.setStart(date);
                } catch (Exception e) {
                }

                a.setStartForcedBy(forcedBy);
                a.setStartForcedReason(reason);

                a.setRole(role);

                // A role with non-zero tip weight under TIP_POOL_TIME_BASED needs the store open,
                // because the clock-in must join a tip pool; a closed store stops it with an
                // error.
                if (a.getRole() != null && a.getRole().getTipWeight() != 0 &&
                        Boolean.parseBoolean(getParam("TIP_POOL_TIME_BASED"))) {
                    if (!isOpen()) {
                        a = null;
                        status = new Status(true, resource.getString("ORDERHANDLER_STORE_IS_CLOSED"), null);
                    }
                }

                if (a != null) {
                    try {

                        // Checked before the server call: if a clocked-in record already existed
                        // locally, a successful clock-in sends an out-of-sync email with the new
                        // record's times.
                        boolean isClockedIn = isClockedIn(user);

                        Status s = clockIn(a);
                        if (s.isSuccess()) {

                            // The server already holds the record, so its updated flag is cleared
                            // and it is not reported as pending.
                            a.resetUpdated();
                            add(a);
                            Manager.getStoreManager().fireEvent(a);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOCK_IN, a));
                            Manager.getStoreManager().saveStoreLater(a);

                            if (isClockedIn) {
                                Manager.getEmailManager().addEmail(
                                        Configuration.getExceptionEmail(),
                                        "",
                                        "",
                                        getName() + ": Attendance was out of synch."   +
                                                (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"),
                                        a.getUser().getName() + (a.getFinalStart() == null ? "" : " (Start: " + a.getFinalStart().toString() + ")") +
                                                                (a.getFinalEnd() == null ? "" : " (End: " + a.getFinalEnd().toString() + ")")
                                );
                            }

                            // On success the Status carries the new attendance record and the
                            // server's message.
                            status = new Status(false, s.getMessage(), a);
                        } else {
                            a = null;
                            status = new Status(true, s.getMessage(), null);
                        }

                    } catch (Exception e) {


                        // Offline path after the server call threw. A forced or schedule-ignoring
                        // clock-in first synchronizes attendance; any other clock-in is refused
                        // with a message that a force is needed.
                        if (ignoreSchedule || forcedBy != null) {
                            if (a != null) {
                                // After synchronizing, a user who turns out to be clocked in gets
                                // an already-clocked-in error with the start time. Otherwise the
                                // new record is kept locally and stays marked updated, so it is
                                // still sent later.
                                if (Manager.getStoreManager().synchronizeAttendance(user, status)) {

                                    if (isClockedIn(user)) {
                                        a = getClockedInAttendance(user);

                                        // Formats the start for the message, for example "March 05
                                        // 9:30 AM".
                                        SimpleDateFormat d = new SimpleDateFormat("MMMM dd h:mm aa");

                                        String p[] = {
                                            d.format(a.getFinalStart())
                                        };

                                        a = null;
                                        status = new Status(true, resource.getString("STORE_USER_ALREADY_CLOCKED_SINCE_X", p), null);
                                    } else {

                                        add(a);
                                        Manager.getStoreManager().fireEvent(a);
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOCK_IN, a));
                                        Manager.getStoreManager().saveStoreLater(a);

                                        status = new Status(false, resource.getString("STOREHANDLER_CLOCKED_IN"), a);
                                    }
                                } else {
                                    // A failed synchronization leaves its message in status,
                                    // clears the payload and clocks nothing in.
                                    status.setStatus(null);
                                    a = null;
                                }
                            }
                        } else {
                            a = null;
                            status = new Status(true, resource.getString("CLOCK_IN_OFFLINE_FORCE_NEEDED"), null);
                        }
                    }
                }
            }
        }

        // Runs after the attendance lock is released; it takes the cash-in-out lock inside
        // tipPoolTimeBasedAddUser.
        if (a != null && a.getRole() != null && a.getRole().getTipWeight() != 0 &&
                            Boolean.parseBoolean(getParam("TIP_POOL_TIME_BASED"))) {

            tipPoolTimeBasedAddUser(a, Manager.getTerminal(), Manager.getOrderManager());

        }


        return status;
    }

    /**
     * Sends the clock-in to the store server at the URL derived from this store; failures are
     * logged and rethrown so the caller takes its offline path.
     */
    public Status clockIn(Attendance a) throws Exception {
		StoreClient storeClient = null;
		String url = null;
		Status status = null;
		storeClient = new StoreClient();
		url = StoreClient.getServerUrl(this);
		try {
			status = storeClient.clockIn(url, this, a);
		} catch (Exception e) {
			Log.e(e);
			throw e;
		}
		return status;
	}

    /**
     * Ends an attendance. On server success the end, tips and charges are set and events fire. On
     * a refusal the record stays unchanged and an error is returned. If the call throws, the same
     * fields are still set locally and left updated for a later sync, and the Status is marked as
     * an error but still carries the attendance.
     */
    private Status clockOut(Attendance a, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Status status;
        synchronized (getAttendanceLock()) {
            boolean wasUpdated;
            try {
                // Captured before the server call, so a record that already had changes waiting
                // keeps its updated flag after a successful clock-out.
                wasUpdated = a.isUpdated();
                Status s = clockOutOnServer(a, date, cashTips, nonCashTips, tipOut, deliveryCharges);
                if (s.isSuccess()) {
                    a.setEnd(date);
                    a.setCashTips(cashTips);
                    a.setNonCashTips(nonCashTips);
                    a.setDeliveryCharges(deliveryCharges);
                    a.setTipOut(tipOut);
                    if (!wasUpdated) {
                        // Only clear the flag if nothing was pending before the clock-out
                        a.resetUpdated();
                    }
                    a.setLastUpdated();
                    Manager.getStoreManager().fireEvent(a);
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOCK_OUT, a));
                    Manager.getStoreManager().saveStoreLater(a);
                    status = new Status(false, s.getMessage(), a);
                } else {
                    a = null;
                    status = new Status(true, s.getMessage(), null);
                }
            } catch (Exception e) {
                a.setEnd(date);
                a.setCashTips(cashTips);
                a.setNonCashTips(nonCashTips);
                a.setDeliveryCharges(deliveryCharges);
                a.setTipOut(tipOut);
                a.setLastUpdated();
                Manager.getStoreManager().fireEvent(a);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOCK_OUT, a));
                Manager.getStoreManager().saveStoreLater(a);
                status = new Status(true, resource.getString("STOREHANDLER_CLOCKED_OUT"), a);
            }
        }
        return status;
    }

    /**
     * Sends the clock-out and its tip figures to the store server; errors are logged and rethrown
     * to clockOut, which then records the values locally.
     */
    public Status clockOutOnServer(Attendance a, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) throws Exception {
		StoreClient storeClient = null;
		String url = null;
		Status status = null;
		storeClient = new StoreClient();
		url = StoreClient.getServerUrl(this);
		try {
			status = storeClient.clockOut(url, this, a, date, cashTips, nonCashTips, tipOut, deliveryCharges);
		} catch (Exception e) {
			Log.e(e);
			throw e;
		}
		return status;
	}

    /**
     * Shorthand that asks for tips and prints the clock-out receipt.
     */
    public Status clockOut(User user, Date date, Long cashTips, Long nonCashTips, Long tipOut, Long deliveryCharges) throws Exception {
		return clockOut(user, false, false, date, cashTips, nonCashTips, tipOut, deliveryCharges);
    }

	/**
	 * Full clock-out. It locks the user, checks that the user is clocked in, that the clock-out is
	 * allowed and that no open orders or pending cash-out block it. It then either prompts for
	 * tips or ends the attendance and prints. A time-based tip pool entry is marked cashed out at
	 * the clock-out time.
	 */
	public Status clockOut(User user, boolean skipTips, boolean skipPrintReceipt, Date date,
			Long cashTips, Long nonCashTips, Long tipOut, Long deliveryCharges) throws Exception {

        ResourceBundle resource = Selnoto.getResourceBundle();

		Attendance a = null;
		Attendance current = null;
		Status status = new Status();

		CashInOut cashInOutTimeBasedTipPool = null;
		boolean cancelled = false;


		// A user already locked elsewhere returns the initial empty Status without doing anything.
		if (Manager.getRemoteLockEventManager().lockUser(user, true, false,
				new Status())) {
			try {
				synchronized (this) {

					boolean cashInOutModule = Boolean
							.parseBoolean(getParam("MODULE_CASH_IN_OUT"));

					// When the local record says the user is not clocked in, an attendance sync is
					// started so the next attempt sees the server's view.
					if (!isClockedIn(user)) {
						status = new Status(true, resource
								.getString("STORE_USER_NOT_CLOCKED_IN"), null);
						Manager.getStoreManager().synchronizeAttendance(user,
								new Status());
					} else {

						current = getClockedInAttendance(user);

						if (current == null) {
							status = new Status(true, resource
									.getString("SERVER_COMM_ERROR"), null);
						} else {

							boolean allowed = !Boolean
									.parseBoolean(getParam("MODULE_TIME_ATTENDANCE")); // with
																						// no
																						// time
																						// attendance
																						// we
																						// don't
																						// need
																						// to
																						// clock
																						// out

							if (!allowed) {
								allowed = user
										.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN");
							}

							if (!allowed) {
								// Requires no pending updates for the user. With the cash in/out
								// module on, orders must also be confirmed synchronized and every
								// cash in/out synchronized. With the module off, only the
								// pending-update check applies.
								if (!Manager.getStoreManager().hasUpdatesPending(
										user, cashInOutModule, false, status)
										&& (!cashInOutModule
												|| (Manager.getOrderManager()
														.confirmIsOrdersSynchronized(status) && Manager
														.getStoreManager()
														.synchronizeAllCashInOut(
																false, status)))) {

									allowed = true;

								}

							}

							if (allowed) {

								boolean process = false;

								// Users with ALLOW_LOGIN_WITHOUT_CLOCKIN may clock out with open
								// orders; anyone else is refused.
								if (!user
										.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN")
										&& Manager.getOrderManager()
												.hasOpenOrders(user)) {
									status = new Status(true, resource
											.getString("USER_HAS_OPEN_ORDERS"),
											null);
								} else {

                                    synchronized (getCashInOutLock()) {

										// The cash in/out tied to this attendance counts only when
										// it belongs to a tip pool; a time-based pool needs no
										// user cash-out before the clock-out.
										cashInOutTimeBasedTipPool = (CashInOut) getCashInOut(current);
										if (cashInOutTimeBasedTipPool != null
												&& !cashInOutTimeBasedTipPool
														.hasTipPool()) {
											cashInOutTimeBasedTipPool = null;
										}

										if (cashInOutTimeBasedTipPool != null
												&& cashInOutTimeBasedTipPool
														.hasTipPool()
												&& cashInOutTimeBasedTipPool
														.isTipPoolTimeBased()) {
											process = true;
										} else {

											// A user who reports tips, in a store that has user
											// cash-outs, who is not in an active pool and still
											// has something to cash out must cash out before
											// clocking out.
											if (user.isGranted("REPORT_TIPS")
													&& !Boolean
															.parseBoolean(getParam("NO_USER_CASH_OUTS"))
													&& !isPartOfActiveTipPool(user)
													&& needsCashOut(user)) {

												cashInOutTimeBasedTipPool = null;
												status = new Status(
														true,
														resource.getString("CLOCK_OUT_CASH_OUT_USER"),
														null);

											} else {
												process = true;
											}

                                        }
									}

								}

								if (process) {

                                    synchronized (getAttendanceLock()) {

                                        // Re-read under the attendance lock, because the record
                                        // may have changed after the checks above.
                                        current = getClockedInAttendance(user);

                                        // Prompts only when at least one tip value is missing, the
                                        // user reports tips, tips are not skipped and no
                                        // time-based pool entry is involved.
                                        if (user.isGranted("REPORT_TIPS")
                                                && !skipTips
                                                && cashInOutTimeBasedTipPool == null
                                                && (cashTips == null
                                                || nonCashTips == null
                                                || tipOut == null || deliveryCharges == null)) {

                                            // The promptForTips payload holds the current non-cash
                                            // tips and delivery charges as strings, so the UI can
                                            // show them as defaults.
                                            Map map = new HashMap();
                                            Map m = new HashMap();
                                            m.put("nonCashTips",
                                                    Long.valueOf(current.getNonCashTips()).toString());
                                            m.put("deliveryCharges",
                                                    Long.valueOf(current.getDeliveryCharges()).toString());
                                            map.put("promptForTips", m);
                                            status = new Status(true, null, new MappableMap(map));

                                        } else {

                                            try {
                                                // Each missing value falls back to what the record
                                                // already holds. Example: cashTips 500 given and the
                                                // rest null keeps the record's non-cash tips,
                                                // tip-out and delivery charges.
                                                status = clockOut(
                                                        current,
                                                        date,
                                                        cashTips == null ? current.getCashTips() : cashTips,
                                                        nonCashTips == null ? current.getNonCashTips() : nonCashTips,
                                                        tipOut == null ? current.getTipOut() : tipOut,
                                                        deliveryCharges == null ? current.getDeliveryCharges() : deliveryCharges);
                                                a = (Attendance) status.getStatus();
                                                if (a != null) {
                                                    Log.p("Clockout: " + a.getUser().getName() + " (" + a.getFinalEnd().toString() + ")");
                                                    AlertManager.sendAttendanceClockOut(this, a);
                                                    if (!skipPrintReceipt) {
                                                        a.print(this, status);
                                                    }
                                                }

                                            } catch (Exception e) {
                                                Log.e(e);
                                                status = new Status(true, resource
                                                                .getString("CLOCK_OUT_RPC_ERROR"),
                                                        null, e);
                                            }
                                        }
                                    }
								}

							}

							// Marks the pool entry only when the clock-out produced an attendance,
							// using its final end time as the cash-out date.
							if (a != null && cashInOutTimeBasedTipPool != null) {


								markCashOutTimeBasedTipPool(cashInOutTimeBasedTipPool, user,
										Manager.getTerminal(), Manager.getOrderManager(),
										null, user, a.getFinalEnd(), status);

							}
						}
					}
				}
			} finally {
				// The user lock is released in finally, so any exception above still unlocks the
				// user.
				Manager.getRemoteLockEventManager().unLockUser(user);
			}
		}

		return status;
	}

    /**
     * Toggles a break. With no open break one starts now, otherwise the open break ends now.
     * Events fire and a save is queued, and a break receipt prints when PRINT_BREAK_RECEIPT is on.
     */
    public Status setBreak(User user) {
        ResourceBundle resource = Selnoto.getResourceBundle();

        Attendance a = null;
        Status status = new Status();

        if (!isClockedIn(user)) {
            status.setError(true);
            status.setMessage(resource.getString("STORE_USER_NOT_CLOCKED_IN"));

            Manager.getStoreManager().synchronizeAttendance(user, new Status());
        } else {
            // Nothing happens when the user cannot be locked; status then holds whatever lockUser
            // wrote.
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, new Status())) {
                try {
                    synchronized (getAttendanceLock()) {

                        a = getClockedInAttendance(user);
                        if (a == null) {
                            a = getClockedInAttendance(user);
                        }

                        if (a != null) {

                            com.selnoto.Attendance.Break b = a.getCurrentBreak();
                            Date now = new Date();

                            if (b == null) {

                                a.add(now);
                                a.setLastUpdated();
                                b = a.getCurrentBreak();
                                Manager.getStoreManager().fireEvent(a);
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.BREAK_START, a, b));
                                Manager.getStoreManager().saveStoreLater(a);

                            } else {

                                b.setEnd(now);
                                a.setLastUpdated();
                                Manager.getStoreManager().fireEvent(a);

                                Manager.fireActivity(new ActivityEvent(ActivityEvent.BREAK_END, a, b));
                                Manager.getStoreManager().saveStoreLater(a);

                            }


                            // A printing failure only replaces the message and does not mark the
                            // status as an error; the connection is closed in finally either way.
                            if (Boolean.parseBoolean(getParam("PRINT_BREAK_RECEIPT"))) {
                                PrinterConnection conn = new PrinterConnection();
                                try {
                                    try {
                                        conn.connect(Configuration.getPrinterConnectionType(),
                                                Configuration.getPrinterUrl());
                                        OutputStream out = conn.getOutputStream();
                                        Receipt.printBreak(conn.getPrinter(), out, this, user, a, b,
                                                Configuration.getReceiptPrinterTrailingBlankLines(),
                                                Configuration.getReceiptPrinterCharsPerLine());
                                    } catch (Exception e) {
                                        Log.e(e);
                                        status.setMessage(resource.getString("PRINT_RECEIPT_ERROR"));
                                    }

                                } finally {
                                    try {
                                        conn.close();
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                }
                            }
                        } else {

                            status.setError(true);
                            status.setMessage(resource.getString("STORE_USER_NOT_CLOCKED_IN"));
                        }
                    }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }
        }
        return status;
    }

    /**
     * First clocked-in record in the user's set, in the set's sort order; null when the user is
     * clocked out.
     */
    @Override
    public Attendance getClockedInAttendance(com.selnoto.User user) {
        synchronized (getAttendanceLock()) {
            Attendance a = null;

            for (Enumeration e = getAttendanceVector((User) user).elements(); e.hasMoreElements(); ) {
                Attendance current = (Attendance) e.nextElement();

                if (current.isClockedIn()) {
                    a = current;
                    break;
                }
            }

            return a;
        }
    }

    /**
     * Looks up by id unless it is -1, then by remote id, then by user and start time, returning
     * the first hit.
     */
    public com.selnoto.Attendance getAttendance(long id, String remoteId, User user, Date start) {
        synchronized (getAttendanceLock()) {
            com.selnoto.Attendance a = id == -1 ? null : getAttendance(id);
            if (a == null) {
                a = getAttendance(remoteId);
            }
            if (a == null) {
                a = getAttendance(user, start);
            }
            return a;
        }
    }    

    public Vector<Attendance> getAttendanceVector() {
        synchronized (getAttendanceLock()) {

            // Merges every user's sorted set into one sorted set and returns it as a new Vector.
            TreeSet<com.selnoto.Attendance> a = new TreeSet<com.selnoto.Attendance>();
            for (TreeSet<com.selnoto.Attendance> v : attendance.values()) {
                a.addAll(v);
            }
            Vector v = new Vector<com.selnoto.Attendance>(a);
            return v;
        }
    }

    /**
     * Users who currently have attendance records in memory; remove drops a user once the last
     * record goes.
     */
    public Enumeration<com.selnoto.User> getAttendanceUsers() {
        synchronized (getAttendanceLock()) {
            Vector<com.selnoto.User> u = new Vector<com.selnoto.User>();
            for (com.selnoto.User user : attendance.keySet()) {
                u.addElement(user);
            }

            return u.elements();
        }
    }

    public Vector<com.selnoto.Attendance> getClockedInAttendanceRecords() {
        return getClockedInAttendanceRecords(null);
    }

    /**
     * Clocked-in records of enabled users, optionally leaving one user out, sorted across users;
     * closeStore passes the closing user to exclude them.
     */
    public Vector<com.selnoto.Attendance> getClockedInAttendanceRecords(User excludeUser) {

        synchronized (getAttendanceLock()) {

            TreeSet<com.selnoto.Attendance> a = new TreeSet<com.selnoto.Attendance>();
            for (TreeSet<com.selnoto.Attendance> v : attendance.values()) {
                for (com.selnoto.Attendance att : v) {
                    if (!att.getUser().isDisabled() && att.isClockedIn() && (excludeUser == null || !att.getUser().equals(excludeUser))) {
                        a.add(att);
                    }
                }
            }
            return new Vector<com.selnoto.Attendance>(a);
        }
    }

    /**
     * Adds a record to its user's sorted set and prunes that set. An equal record already in the
     * set is kept as it is.
     */
    @Override
    public void add(com.selnoto.Attendance a) {

        if (a == null) {
            return;
        }

        synchronized (getAttendanceLock()) {
            TreeSet<com.selnoto.Attendance> l = attendance.get(a.getUser());
            if (l == null) {
                l = new TreeSet<com.selnoto.Attendance>();
                l.add(a);
                attendance.put(a.getUser(), l);
            } else {
                l.add(a);
                // Older records are dropped from memory when they are clocked out, not new, not
                // updated and not referenced by any cash in/out. Example: a finished, saved 9:00
                // shift goes when a 14:00 shift is added, unless a cash-out still points at it.
                com.selnoto.Attendance latest = l.last();

                //
                // Remove any old records from memory
                //
                for (Iterator<com.selnoto.Attendance> iter = l.iterator(); iter.hasNext(); ) {
                    com.selnoto.Attendance current = iter.next();
                    if (current.getFinalStart().getTime() < latest.getFinalStart().getTime() &&
                            !current.isClockedIn() && !current.isNew() && !current.isUpdated() &&
                            getCashInOut(current) == null) {
                        iter.remove();
                    }
                }
            }
        }
    }
    
    /**
     * Removes a record and drops the user's entry once the set is empty; a null record is ignored.
     */
    public void remove(Attendance a) {
        synchronized(getAttendanceLock()) {
            if(a != null) {
                TreeSet<com.selnoto.Attendance> list = attendance.get(a.getUser());
                if(list != null) {
                    list.remove(a);
                    if(list.isEmpty()) {
                        attendance.remove(a.getUser());
                    }
                }
            }
        }
    }

    /**
     * Returns the live cash in/out vector; callers should hold the cash-in-out lock while
     * iterating it.
     */
    public Vector<com.selnoto.CashInOut> getCashInOutVector() {
        return cashInOut;
    }

    /**
     * Cashes a user into a cash drawer. It needs the store open and a terminal with drawers, and
     * optionally a full cash in/out sync first. The first cash-in on a drawer needs a counted
     * breakdown. Later users are assigned with the amount of the first cash-in.
     */
    public boolean cashInCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, TreeMap<Long, Integer> cashInBreakDown, Status status, Safe safe, boolean synchronizeAllCashInOut) throws Exception {
        boolean cashedIn = false;
        if(isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            if(terminal.getCashDrawerCount() > 0) {
                if(!synchronizeAllCashInOut || Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                    synchronized(getCashInOutLock()) {
                        boolean userCashedInToCashDrawer = isCashedIn(user, cashDrawer);
                        boolean cashDrawerCashedIn = isCashedIn(cashDrawer);
                        // A user already cashed into this drawer gets an ALREADY_CASHED_IN error
                        // naming user and drawer.
                        if(!userCashedInToCashDrawer) {
                            // The first cash-in with no breakdown opens the drawer and returns a
                            // promptForBreakDown payload with the store currency. The error it
                            // sets makes the check at 1900 skip creation.
                            if(!cashDrawerCashedIn && cashInBreakDown == null) {
                                Map map = new HashMap();
                                map.put("promptForBreakDown", getCurrencyCode());
                                status.setError(true);
                                status.setStatus(new MappableMap(map));
                                cashDrawer.openDrawer(terminal, status);
                            }
                            if(status.isSuccess()) {
                                CashInOut cio = new CashInOut(this, user, batchId);
                                Vector currentCashIns = getCashedInCashInOut(cashDrawer);
                                // When the drawer already has cash-ins, the new record copies the
                                // first one's amount and breakdown and counts as an assign-cashier
                                // activity rather than a fresh cash-in.
                                if(currentCashIns.size() > 0) {
                                    CashInOut currentCashIn = (CashInOut)currentCashIns.elementAt(0);
                                    cio.cashIn(cashDrawer, currentCashIn.getCashInAmount(), terminal, forcedBy, new TreeMap<Long, Integer>(currentCashIn.getCashInBreakDown()));
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.ASSIGN_CASHIER, cio));                                
                                } else {
                                    cio.cashIn(cashDrawer, CashInOut.getBreakDownTotal(cashInBreakDown), terminal, forcedBy, cashInBreakDown);
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CASH_DRAWER_CASH_IN, cio));                                
                                }
                                add(cio);
                                // The safe is involved only for the drawer's first cash-in, when
                                // money actually moves into the drawer.
                                if(safe != null && !cashDrawerCashedIn) {
                                    safe.handleCashDrawerCashIn(this, terminal, (forcedBy == null ? user : forcedBy), cio);
                                }
                                Manager.getStoreManager().saveStoreLater(cio);
                                // A cash-in report prints only when a breakdown was counted, that
                                // is for a drawer's first cash-in.
                                if(cashInBreakDown != null) {
                                    cio.printCashDrawerReport(orderManager, false, status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                }
                                Manager.getStoreManager().fireEvent(cio);
                                status.setStatus(cio);
                                cashedIn = true;
                            }
                        } else {
                            String p[] = { user.getName(), cashDrawer.getName() };
                            String message = resource.getString("ALREADY_CASHED_IN", p);
                            status.setError(true);
                            status.setMessage(message);
                        }
                    }
                }
            } else {
                String p[] = { terminal.getName() };
                String message = resource.getString("NO_CASH_DRAWER_CONNECTED", p);
                status.setError(true);
                status.setMessage(message);
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return cashedIn;
    }
    
    /**
     * Runs the checks that come before a drawer cash-out and opens the drawer when they pass. It
     * returns true only when the drawer was opened. Open orders on the drawer, or on the last
     * drawer while users still need cashing out, stop it.
     */
    public boolean preCashOutCashDrawer(User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, Status status) throws Exception {
        boolean preCashedOut = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
        boolean forceCashOutUsers = Boolean.parseBoolean(getParam("CASH_OUT_LAST_CASH_DRAWER_FORCE_CASH_OUT_USERS"));
        if(isOpen()) {
            // && binds tighter than ||, so either sync verification is off, or all three checks
            // (nothing pending, orders synchronized, cash in/out synchronized) must pass.
            if(Configuration.isCashInOutDoNotVerifySynch() || !Manager.getStoreManager().hasUpdatesPending(true, status) && Manager.getOrderManager().confirmIsOrdersSynchronized(status) && Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                Vector usersNotCashedOut = getUsersNotCashedOut();
                int cashedInCashDrawerCount = cashedInCashDrawerCount();
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders();
                // The last cashed-in drawer cannot be cashed out while users or open orders
                // remain, but only with automatic petty-cash user cash-outs and the force param
                // both on.
                if(cashOutUserAutoPettyCash && (!usersNotCashedOut.isEmpty() || hasOpenOrders) && (cashedInCashDrawerCount <= 1) && forceCashOutUsers) {
                    String message = null;
                    if(hasOpenOrders) {
                        message = resource.getString("OPEN_ORDERS_CONFIRM");
                    } else {
                        message = resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT");
                    }
                    status.setError(true);                    
                    status.setMessage(message);
                } else {
                    CustomerOrder openOrder = orderManager.hasOpenOrders(cashDrawer);
                    if(openOrder == null) {
                        cashDrawer.openDrawer(terminal, status);
                        preCashedOut = true;
                    } else {
                        String p[] = { openOrder.getName() };
                        String message = resource.getString("CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS", p);
                        status.setError(true);
                        status.setMessage(message);
                    }
                }
            } 
        } else {
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return preCashedOut;
    }

    /**
     * Cashes out a drawer in two rounds. The first call computes the expected amount per currency
     * and returns a promptForBreakDown payload. The UI then calls again with the counted
     * breakdowns. A single count of -1 for the store currency postpones the count.
     */
    public boolean cashOutCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, OrderManager orderManager, User forcedBy, boolean cashOutUser, Status status) throws Exception {
        boolean cashedOut = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
        boolean forceCashOutUsers = Boolean.parseBoolean(getParam("CASH_OUT_LAST_CASH_DRAWER_FORCE_CASH_OUT_USERS"));
        if(isOpen()) {
            CashDrawer cashDrawer = (CashDrawer)getCashDrawer(cashOutCashDrawer.getCashDrawer());
            Map<String, Integer> cashOutCountByCurrencyCode = cashOutCashDrawer.getCashOutCountByCurrencyCode();
            Map<String, Long> cashOutAmountByCurrencyCode = cashOutCashDrawer.getCashOutAmountByCurrencyCode();
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = cashOutCashDrawer.getCashOutBreakDownByCurrencyCode();
            // Starts with every currency the store uses and removes those that already have a
            // counted breakdown; anything left still needs counting.
            ArrayList<String> currencyCodes = new ArrayList<>(getCurrencyCodes());
            // a single count of -1 for the store currency marks a postponed cash out
            boolean postpone = (cashOutCountByCurrencyCode != null && cashOutCountByCurrencyCode.size() == 1 && cashOutCountByCurrencyCode.get(getCurrencyCode()) != null && cashOutCountByCurrencyCode.get(getCurrencyCode()).intValue() == -1);
            if(cashOutBreakDownByCurrencyCode != null) {
                for(String currencyCode : cashOutBreakDownByCurrencyCode.keySet()) {
                    currencyCodes.remove(currencyCode);
                }
            }
            
            // Goes ahead when the last-drawer warning was confirmed, a breakdown has arrived
            // (second round), sync verification is off, or all sync checks pass.
            if(cashOutCashDrawer.isIgnoreCashOutLastCashDrawer() || cashOutCashDrawer.getCashOutBreakDownByCurrencyCode() != null || Configuration.isCashInOutDoNotVerifySynch() || !Manager.getStoreManager().hasUpdatesPending(true, false, status) && Manager.getOrderManager().confirmIsOrdersSynchronized(status) && Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status)) {
                Vector usersNotCashedOut = getUsersNotCashedOut();
                int cashedInCashDrawerCount = cashedInCashDrawerCount();
                boolean hasOpenOrders = Manager.getOrderManager().hasOpenOrders();
                if(cashOutUserAutoPettyCash && (!usersNotCashedOut.isEmpty() || hasOpenOrders) && (cashedInCashDrawerCount <= 1) && forceCashOutUsers) {
                    String message = null;
                    if(hasOpenOrders) {
                        message = resource.getString("OPEN_ORDERS_CONFIRM");
                    } else {
                        message = resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT");
                    }
                    status.setError(true);                    
                    status.setMessage(message);
                } else if(!cashOutCashDrawer.isIgnoreCashOutLastCashDrawer() && cashOutUserAutoPettyCash && !usersNotCashedOut.isEmpty() && (cashedInCashDrawerCount == 1)) {
                    // Yes/no prompt for the last drawer; the UI resends with
                    // ignoreCashOutLastCashDrawer set, which skips this branch and the sync check.
                    Application.generatePromptFor("promptYesNo", "ignoreCashOutLastCashDrawer", status);
                    status.setMessage(resource.getString("CASH_OUT_LAST_CASH_DRAWER_USERS_NOT_CASHED_OUT_CONFIRM"));
                } else {
                    CustomerOrder openOrder = orderManager.hasOpenOrders(cashDrawer);
                    if(openOrder == null) {
                        // The safe comes from the request; null means no safe takes part.
                        Safe safe = (cashOutCashDrawer.getSafe() == null ? null : (Safe)getSafe(cashOutCashDrawer.getSafe().longValue()));
                        CashInOut cio = null;
                        Map<String, Long> calculatedCashOutAmountsByCurrencyCode = new HashMap<>();
                        boolean cashIn = false;
                        synchronized(getCashInOutLock()) {
                            // A user not yet cashed into the drawer is cashed in first (without a
                            // breakdown), so there is a record to cash out.
                            cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);
                            if(cio == null) {
                                cashIn = true;
                            }
                        }
                        if(cashIn) {
                            cashInCashDrawer(user, terminal, cashDrawer, orderManager, forcedBy, null, status, safe, false);                        
                        }                            
                        if(status.isSuccess()) {
                            synchronized(getCashInOutLock()) {                                                                
                                cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);                                
                                if(cio != null) {
                                    // Other users' cash-ins on this drawer are unassigned, leaving
                                    // only this user's record holding the drawer.
                                    autoDeassignAllCashIns(user, forcedBy, terminal, cashDrawer, user, false, status);                                    
                                    try {
                                        // A dry run: preCashOut computes the expected amount for
                                        // the store currency and each foreign currency in the
                                        // store's history, and undoPreCashOut discards the run. A
                                        // failure clears cio, which stops the cash-out.
                                        cio.preCashOut(orderManager, cashDrawer);
                                        calculatedCashOutAmountsByCurrencyCode.put(cio.getCurrencyCode(), cio.getCalculatedCashOutAmount());
                                        if(getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cio.getForeignCurrencyTotals(code);
                                                if(fct != null) {
                                                    calculatedCashOutAmountsByCurrencyCode.put(code, fct.getCalculatedCashOutAmount());
                                                }
                                            }
                                        }
                                        cio.undoPreCashOut();
                                    } catch(Exception e) {
                                        Log.e(e);
                                        cio.undoPreCashOut();
                                        cio = null;
                                    }
                                }                                
                            }                                                                
                        }
                        // In the device-safe mode chosen through Configuration the drawer opens
                        // unless CASH_OUT_USER_CASH_OUT_DRAWER is set, and the cash-out goes ahead
                        // without a count. Otherwise a count that is not postponed and still
                        // missing currencies turns this call into a prompt.
                        if(cio != null) {
                            if(Configuration.useTidel(this)) {
                                if(!Boolean.parseBoolean(getParam("CASH_OUT_USER_CASH_OUT_DRAWER"))) {
                                    ((CashDrawer)cio.getCashDrawer()).openDrawer(terminal, status);
                                }
                            } else if(!postpone && !currencyCodes.isEmpty()) {
                                ((CashDrawer)cio.getCashDrawer()).openDrawer(terminal, status);
                                // Puts the store currency first in the prompt list. Example: [EUR,
                                // USD] with store currency USD becomes [USD, EUR].
                                if(currencyCodes.contains(getCurrencyCode())) {
                                    currencyCodes.remove(getCurrencyCode());
                                    currencyCodes.add(0, getCurrencyCode());
                                }
                                Application.generatePromptFor("promptForBreakDown", currencyCodes, status);
                                // Postponing is offered when the user or the forcing user holds
                                // CASH_OUT_CASH_DRAWER_POSTPONE.
                                if(user.isGranted("CASH_OUT_CASH_DRAWER_POSTPONE") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_POSTPONE")) {
                                    ((MappableMap)status.getStatus()).getMap().put("allowPostpone", true);
                                }
                                if(Boolean.parseBoolean(getParam("CASH_OUT_MISMATCH_ALLOWED"))) {
                                    ((MappableMap)status.getStatus()).getMap().put("mismatchAllowed", true);
                                }
                                if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) {
                                    ((MappableMap)status.getStatus()).getMap().put("verifyAmount", true);
                                }
                                // Expected amounts are sent as strings per currency code under
                                // calculatedCashOutAmount, so the UI can compare them with the
                                // count.
                                Map<String, String> calculatedAmountsByCurrencyCode = new HashMap<>();
                                for(Map.Entry<String, Long> entry : calculatedCashOutAmountsByCurrencyCode.entrySet()) {
                                    calculatedAmountsByCurrencyCode.put(entry.getKey(), entry.getValue().toString());
                                }
                                ((MappableMap)status.getStatus()).getMap().put("calculatedCashOutAmount", calculatedAmountsByCurrencyCode);
                                // Clearing cio ends this call at the prompt; the real cash-out
                                // happens on the next call, once the breakdowns arrive.
                                cio = null;
                            }
                        }
                        if(cio != null) {
                            synchronized(getCashInOutLock()) {                                                                
                                try {
                                    // The real cash-out starts with a fresh preCashOut that is not
                                    // undone, so the totals stay on the record that is cashed out.
                                    cio.preCashOut(orderManager, cashDrawer);
                                    if(!postpone) {
                                        if(getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                                Integer foreignCurrencyCashOutCount = cashOutCountByCurrencyCode.get(code);
                                                Long foreignCurrencyCashOutAmount = cashOutAmountByCurrencyCode.get(code);
                                                TreeMap<Long, Integer> foreignCurrencyCashOutBreakDown = cashOutBreakDownByCurrencyCode.get(code);                                        
                                                // Each foreign currency in the store's history is
                                                // cashed out from the received count, amount and
                                                // breakdown. Missing values become 0 or empty. The
                                                // device-safe mode passes a count of -1, an amount
                                                // of 0 and an empty breakdown instead.
                                                cio.cashOutForeignCurrency(code, Configuration.useTidel(this) ? -1 : (foreignCurrencyCashOutCount == null ? 0 : foreignCurrencyCashOutCount.intValue()), Configuration.useTidel(this) ? 0 : (foreignCurrencyCashOutAmount == null ? 0 : foreignCurrencyCashOutAmount.longValue()), (Configuration.useTidel(this) || (foreignCurrencyCashOutBreakDown == null) ? new TreeMap<>() : foreignCurrencyCashOutBreakDown));                                        
                                            }
                                        }
                                        if(calculatedCashOutAmountsByCurrencyCode.get(cio.getCurrencyCode()).longValue() < 0 && !Configuration.useTidel(this) && (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()))) == 0) {
                                            TreeMap<Long, Integer> cashOutBreakDown = new TreeMap<>();
                                            long calculatedCashOutAmount = calculatedCashOutAmountsByCurrencyCode.get(cio.getCurrencyCode()).longValue();
                                            if(calculatedCashOutAmount < 100) {
                                                cashOutBreakDown.put(100l, (int)(calculatedCashOutAmount - (calculatedCashOutAmount % 100)) / 100);
                                            }
                                            if(calculatedCashOutAmount % 100 != 0) {
                                                cashOutBreakDown.put(1l, (int)(calculatedCashOutAmount % 100));
                                            }
                                        }
                                    }
                                    // The store currency is cashed out with its count and
                                    // breakdown total. Postponed and device-safe cash-outs pass
                                    // -1, 0 and no breakdown, leaving the real count for later.
                                    cio.cashOut(postpone || Configuration.useTidel(this) ? -1 : (cashOutCountByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : cashOutCountByCurrencyCode.get(cio.getCurrencyCode()).intValue()), postpone || Configuration.useTidel(this) ? 0 : (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? 0 : CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()))), terminal, forcedBy, postpone || Configuration.useTidel(this) ? null : (cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode()) == null ? new TreeMap<Long, Integer>() : cashOutBreakDownByCurrencyCode.get(cio.getCurrencyCode())));
                                    add(cio);
                                    Manager.getStoreManager().saveStoreLater(cio);
                                    // The drawer report prints, and becomes the status payload,
                                    // only for a user or forcing user who holds
                                    // CASH_OUT_CASH_DRAWER_VIEW.
                                    if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW")) {
                                        cio.printCashDrawerReport(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_PRINT_DETAILS")), status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                        status.setStatus(cio);
                                    }
                                    // An extra shortage recovery report prints when
                                    // CASH_OUT_DRAWER_RECOVER_SHORTAGE is on.
                                    if(Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {
                                        cio.printCashDrawerRecoverShortageReport(status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                    }
                                    // A chosen safe records the drawer cash-out under the forcing
                                    // user when one exists, otherwise under the user.
                                    if(safe != null) {
                                        safe.handleCashDrawerCashOut(this, terminal, (forcedBy == null ? user : forcedBy), cio);
                                    }
                                    Manager.getStoreManager().fireEvent(cio);
                                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CASH_DRAWER_CASH_OUT, cio));
                                    cashedOut = true;
                                } catch(Exception e) {
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                            }                                                                
                        }
                    } else {
                        String p[] = { openOrder.getName() };
                        String message = resource.getString("CASH_OUT_CASH_DRAWER_OPEN_ORDER_X_EXISTS", p);
                        status.setError(true);
                        status.setMessage(message);
                    }
                }                
            }                
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        // After a successful drawer cash-out, a prompt to also cash out the user replaces the
        // payload when asked for, when user cash-outs exist without automatic petty cash, and when
        // the user still has something to cash out.
        if(cashedOut && cashOutUser && !Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS")) && !cashOutUserAutoPettyCash && needsCashOut(user)) {
            String p[] = { user.getName() };
            Map map = new HashMap();
            map.put("promptForUserCashOut", "true");
            status.setMessage(resource.getString("CASH_OUT_USER_X_CONFIRM", p));
            status.setStatus(new MappableMap(map));
        }
        return cashedOut;
    }
        
    /**
     * Completes a postponed drawer cash-out. It finds the record by user, cash-in date, drawer and
     * cash-out date. In the device-safe mode the count comes from the safe's deposit. Otherwise
     * the breakdown is prompted for once, like in cashOutCashDrawer.
     */
    public boolean cashOutPostponedCashDrawer(CashOutCashDrawer cashOutCashDrawer, User user, Terminal terminal, 
        OrderManager orderManager, User forcedBy, Status status) throws Exception {
        boolean cashedOut = false;
        CashInOut cashInOut = (CashInOut)getCashInOut(
            getUser(cashOutCashDrawer.getPostponedCashInOutUser().longValue()), 
            cashOutCashDrawer.getPostponedCashInOutCashInDate(), 
            getCashDrawer(cashOutCashDrawer.getCashDrawer().longValue()),
            cashOutCashDrawer.getPostponedCashInOutCashOutDate());
        
        ResourceBundle resource = Selnoto.getResourceBundle();
        if (isOpen()) {  
            // Missing maps become empty ones, so the lookups below never see null.
            Map<String, Integer> cashOutCountByCurrencyCode = cashOutCashDrawer.getCashOutCountByCurrencyCode() == null ? new HashMap<>() : cashOutCashDrawer.getCashOutCountByCurrencyCode();            
            Map<String, Long> cashOutAmountByCurrencyCode = cashOutCashDrawer.getCashOutAmountByCurrencyCode() == null ? new HashMap<>() : cashOutCashDrawer.getCashOutAmountByCurrencyCode();
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = cashOutCashDrawer.getCashOutBreakDownByCurrencyCode() == null ? new TreeMap<>() : cashOutCashDrawer.getCashOutBreakDownByCurrencyCode();
            
            ArrayList<String> currencyCodes = new ArrayList<>(getCurrencyCodes());
            Safe safe = cashOutCashDrawer.getSafe() == null ? null : (Safe)getSafe(cashOutCashDrawer.getSafe().longValue());
            
            if (cashOutBreakDownByCurrencyCode != null) {
                for (String currencyCode : cashOutBreakDownByCurrencyCode.keySet()) {
                    currencyCodes.remove(currencyCode);
                }
            }
            
            // The lock call verifies synchronization only when Configuration does not turn that
            // off.
            if (Manager.getRemoteLockEventManager().lockUser(user, !Configuration.isCashInOutDoNotVerifySynch(), false, status)) {                
                try { 
                    if (Configuration.useTidel(this)) {
                        // A positive expected amount is deposited through the safe device, and its
                        // parameters decide how the coin drop is read; an expected amount of 0 or
                        // less clears every count, so the record is cashed out with nothing
                        // counted.
                        if (cashInOut.getCalculatedCashOutAmount() > 0) {
                            TidelManager tidelManager = new TidelManager(this, Manager.getTerminal(), 
                                Configuration.getTidelHost(), Configuration.getTidelPort());
                            ParametersResponse parameters = tidelManager.getParameters(status);
                            if (parameters != null) {
                                TreeMap<Long, Integer> cashOutBreakDown = new TreeMap<>();
                                if (cashInOut != null) {
                                    TreeMap<String, TreeMap<Long, Integer>> breakDown = tidelManager.deposit(
                                        CashInOut.getBreakDownTotal(cashOutBreakDown), true, status);
                                    // A coinDrop entry is taken out so it is not treated as a
                                    // currency; when the safe has a drop chute but no coin
                                    // acceptor, the store-currency breakdown comes from the counts
                                    // received in the request.
                                    if (breakDown != null && breakDown.get("coinDrop") != null) {
                                        if (!parameters.hasCoinAcceptor() && parameters.hasDropChute()
                                            && cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) != null) {
                                            cashOutBreakDown = cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode());
                                        }
                                        breakDown.remove("coinDrop");
                                    }
                                    if (breakDown != null) {
                                        // The store-currency breakdown returned by the safe
                                        // becomes this record's count; each other currency gets a
                                        // count of 1 with its own total and breakdown.
                                        for(String cc : breakDown.keySet()) {
                                            TreeMap<Long, Integer> bd = breakDown.get(cc);
                                            if(cc.equals(cashInOut.getCurrencyCode())) {
                                                cashOutBreakDown = bd;             
                                            }else {
                                                cashOutCountByCurrencyCode.put(cc, 1);
                                                cashOutAmountByCurrencyCode.put(cc, CashInOut.getBreakDownTotal(bd));
                                                cashOutBreakDownByCurrencyCode.put(cc, bd);
                                            }
                                        }
                                        // What the safe took is the count: no count prompt follows.
                                        breakDown.put(cashInOut.getCurrencyCode(), cashOutBreakDown);
                                        // The safe's result becomes the breakdown map and the
                                        // prompt list is emptied, so no count is asked for.
                                        cashOutBreakDownByCurrencyCode = breakDown;
                                        currencyCodes.clear();
                                    }else {
                                        // No breakdown from the deposit, or no parameters from the
                                        // safe, clears the record, so nothing is cashed out in
                                        // this call.
                                        cashInOut = null;
                                    }                                            
                                }
                            }else {
                                cashInOut = null;
                            }                                    
                        } else {
                            cashOutCountByCurrencyCode.clear();
                            cashOutAmountByCurrencyCode.clear();
                            cashOutBreakDownByCurrencyCode.clear();
                        }
                    }
                    
                    // Without the device-safe mode and with currencies still uncounted, this call
                    // only returns the breakdown prompt with expected amounts, in the same shape
                    // as cashOutCashDrawer.
                    if (cashInOut != null && !currencyCodes.isEmpty()) {
                        Map<String, Long> calculatedCashOutAmountsByCurrencyCode = new HashMap<>();
                        calculatedCashOutAmountsByCurrencyCode.put(cashInOut.getCurrencyCode(), cashInOut.getCalculatedCashOutAmount());
                        
                        if (getStoreHistoryForeignCurrencyCodeCount() > 0) {
                            for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals fct = cashInOut.getForeignCurrencyTotals(code);
                                if(fct != null) {
                                    calculatedCashOutAmountsByCurrencyCode.put(code, fct.getCalculatedCashOutAmount());
                                }
                            }
                        }                
                        
                        ((CashDrawer)cashInOut.getCashDrawer()).openDrawer(terminal, status);
                        // The store currency goes first in the prompt list.
                        if (currencyCodes.contains(getCurrencyCode())) {
                            currencyCodes.remove(getCurrencyCode());
                            currencyCodes.add(0, getCurrencyCode());
                        }
                        Application.generatePromptFor("promptForBreakDown", currencyCodes, status);

                        // overage and shortage allowed ?
                        if(Boolean.parseBoolean(getParam("CASH_OUT_MISMATCH_ALLOWED"))) {
                            ((MappableMap)status.getStatus()).getMap().put("mismatchAllowed", true);
                        }

                        // does the user need to verify the amount on the report
                        if(user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || 
                            (forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW"))) {
                            ((MappableMap)status.getStatus()).getMap().put("verifyAmount", true);
                        }

                        Map<String, String> calculatedAmountsByCurrencyCode = new HashMap<>();
                        for(Map.Entry<String, Long> entry: calculatedCashOutAmountsByCurrencyCode.entrySet()) {
                            calculatedAmountsByCurrencyCode.put(entry.getKey(), entry.getValue().toString());
                        }
                        ((MappableMap)status.getStatus()).getMap().put("calculatedCashOutAmount", calculatedAmountsByCurrencyCode);

                        // Clearing the record ends this call at the prompt; the follow-up call
                        // brings the breakdowns.
                        cashInOut = null;
                    }

                    if (cashInOut != null) {
                        String message = null;
                        synchronized (getCashInOutLock()) {
                            try {
                                // Every foreign currency in the store's history is cashed out,
                                // with 0 and an empty breakdown where nothing was counted.
                                if (getStoreHistoryForeignCurrencyCodeCount() > 0) {
                                    for(String code : getStoreHistoryForeignCurrencyCodes()) {
                                        Integer foreignCurrencyCashOutCount = cashOutCountByCurrencyCode.get(code);
                                        Long foreignCurrencyCashOutAmount = cashOutAmountByCurrencyCode.get(code);
                                        TreeMap<Long, Integer> foreignCurrencyCashOutBreakDown = cashOutBreakDownByCurrencyCode.get(code);
                                        cashInOut.cashOutForeignCurrency(
                                            code, 
                                            foreignCurrencyCashOutCount == null ? 0 : foreignCurrencyCashOutCount,
                                            foreignCurrencyCashOutAmount == null ? 0 : foreignCurrencyCashOutAmount, 
                                            foreignCurrencyCashOutBreakDown == null ? new TreeMap<>() : foreignCurrencyCashOutBreakDown);
                                    }
                                }

                                // The device-safe mode passes a count of 1 for the store currency;
                                // otherwise the received count is used, or 0 when missing.
                                cashInOut.cashOut(
                                    Configuration.useTidel(this) ? 1 : 
                                    cashOutCountByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? 0 : cashOutCountByCurrencyCode.get(cashInOut.getCurrencyCode()),
                                    cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? 0 : 
                                    CashInOut.getBreakDownTotal(cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode())), 
                                    terminal, 
                                    forcedBy, 
                                    cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()) == null ? new TreeMap() : cashOutBreakDownByCurrencyCode.get(cashInOut.getCurrencyCode()));

                                Manager.getStoreManager().saveStoreLater(cashInOut);

                                if (user.isGranted("CASH_OUT_CASH_DRAWER_VIEW") || 
                                    (forcedBy != null && forcedBy.isGranted("CASH_OUT_CASH_DRAWER_VIEW"))) {
                                    cashInOut.printCashDrawerReport(
                                        orderManager,
                                        Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_PRINT_DETAILS")),
                                        status, 
                                        Configuration.getReceiptPrinterCharsPerLine(),
                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                    // A printing error's message is kept, but the record is still
                                    // cashed out and events fire.
                                    if (status.isError()) {
                                        message = status.getMessage();
                                    }
                                    status.setStatus(cashInOut);
                                }

                                if (safe != null) {
                                    safe.handleCashDrawerCashOut(this, terminal, forcedBy == null ? user : forcedBy, cashInOut);
                                }

                                Manager.getStoreManager().fireEvent(cashInOut);                        
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.CASH_DRAWER_CASH_OUT, cashInOut));
                                
                                cashedOut = true;
                            } catch(Exception e) {
                                Log.e(e);
                                message = e.getMessage();
                                status.setError(true);
                                status.setMessage(e.getMessage());
                                status.setException(e);
                            }
                        }
                    }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }            
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }        
        return cashedOut;
    }
        
    /**
     * Unassigns a user from a cash drawer without cashing the drawer out; returns true only when a
     * record was unassigned.
     */
    public boolean deassignCashDrawer(User user, 
            Terminal terminal,
            CashDrawer cashDrawer, 
            OrderManager orderManager,
            User forcedBy,
            Status status) throws Exception {
        boolean cashedOut = false;
        if (isOpen()) {  
            Selnoto.getResourceBundle();

            boolean process;
            if (Configuration.isCashInOutDoNotVerifySynch()) {
                process = true;
            } else {
                // Unless Configuration turns verification off, the user must have nothing pending
                // and orders and the drawer's cash in/outs must be synchronized.
                process = !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) && 
                        Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                        Manager.getStoreManager().synchronizeAllCashInOut(cashDrawer, false, status);                
            }

            if (process) {
                synchronized (getCashInOutLock()) {
                    CashInOut cio = (CashInOut)getCashedInCashInOut(user, cashDrawer);
                    if (cio != null) {
                        // only when other users remain cashed in on this drawer
                        if (getCashedInCashInOut(cashDrawer).size() > 1) {
                            // The record is unassigned on this terminal, recording the forcing
                            // user, and then saved and announced; nothing happens when the user is
                            // not cashed in or is the drawer's last cash-in.
                            cio.deassignCashDrawer(terminal, forcedBy);      
                            add(cio);
                            Manager.getStoreManager().saveStoreLater(cio);
                            Manager.getStoreManager().fireEvent(cio); 
                            cashedOut = true;
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.DEASSIGN_CASHIER, cio));
                        }
                    }
                }                
            }            
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }        
        return cashedOut;
    }
    
    /**
     * Expected cash-out amount for a drawer, taken from a dry run on its first cashed-in record;
     * null when none exists or the run fails.
     */
    public Long getCalculatedCashOutAmount(
        CashDrawer cashDrawer, 
        OrderManager orderManager) {
        Long calculatedCashOutAmount = null;
        synchronized (getCashInOutLock()) {
            CashInOut cio = null;
            Vector v = getCashedInCashInOut(cashDrawer);
            if (v.size() > 0) {
                cio = (CashInOut)v.elementAt(0);
            }
            if (cio != null) {
                // The updated flag is restored afterwards, so computing the figure never leaves
                // the record marked as changed.
                boolean wasUpdated = cio.isUpdated();
                try {
                    cio.preCashOut(Manager.getOrderManager(), cashDrawer);
                    calculatedCashOutAmount = cio.getCalculatedCashOutAmount();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    cio.undoPreCashOut();
                }   
                if(!wasUpdated) {
                    cio.resetUpdated();
                }                    
            }
        }
        return calculatedCashOutAmount;
    }
        
    /**
     * Adds a user to a named tip pool. The user must not already be in an active pool. An existing
     * pool (same remote id) must still have cashed-in members. A new pool must use a name that is
     * not taken.
     */
    public Status tipPoolAddUser(
            User user, 
            Terminal terminal,
            String tipPoolRemoteId,
            String tipPoolName,            
            int tipPoolWeight,
            OrderManager orderManager, 
            User forcedBy) throws Exception {
        Status status = new Status();
        boolean process = false;
        if (isOpen()) {  
            ResourceBundle resource = Selnoto.getResourceBundle();
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {
                try {
                    // A failed cash in/out sync leaves process false, so nothing is created and
                    // status holds the sync result.
                    if (Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {
                        synchronized (getCashInOutLock()) {
                            CashInOut currentTipPool = (CashInOut)getCashedInTipPoolCashInOut(user);
                            if (currentTipPool == null) {
                                Vector cashInOuts = getTipPoolCashInOut(tipPoolRemoteId);
                                Vector cashedInCashInOuts = getCashedInTipPoolCashInOut(tipPoolRemoteId);
                                if (cashInOuts.size() > 0) {
                                    if (cashedInCashInOuts.size() > 0) {
                                        process = true;                                    
                                    } else {
                                        status.setError(true);
                                        status.setMessage(resource.getString("TIP_POOL_ALREADY_CASHED_OUT"));                                    
                                    }
                                } else if (!isTipPool(tipPoolName)){
                                    process = true;
                                } else {
                                    status.setError(true);
                                    status.setMessage(resource.getString("TIP_POOL_NAME_ALREADY_EXISTS"));                                                                        
                                }
                            } else { 
                                String[] p = {currentTipPool.getTipPoolName()};
                                status.setError(true);
                                status.setMessage(resource.getString("ALREADY_PART_OF_TIP_POOL_X", p));                                         
                            }
                        }
                    }
                    if (process) {
                        // The entry is created after the cash-in-out lock is released but while
                        // the user lock is still held.
                        CashInOut cio = new CashInOut(this, user, batchId);
                        cio.tipPoolAddUser(terminal, forcedBy, tipPoolRemoteId, tipPoolName, tipPoolWeight, new Date());
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_POOL_ADD_USER, cio));
                        add(cio);
                        Manager.getStoreManager().saveStoreLater(cio);
                    }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);                
                }
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return status;
    }

    
    /**
     * Adds a clocked-in user to the time-based tip pool. Pool names start with the store name, and
     * a name is skipped while its pool is already cashed out. Example: if the store-name pool is
     * cashed out, the name with " 2" appended is tried, then " 3", and so on.
     */
    public Status tipPoolTimeBasedAddUser(
            Attendance attendance, 
            Terminal terminal, 
            OrderManager orderManager) {
        Status status = new Status();
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            User user = (User)attendance.getUser();
            User forcedBy = (User)attendance.getStartForcedBy();
            synchronized (getCashInOutLock()) {
                CashInOut currentTipPool = (CashInOut)getCashedInTipPoolCashInOut(user);
                if (currentTipPool == null) {
                    String remoteId = null;
                    String tipPoolName = name;
                    int pools = 1;
                    // An existing, still active pool under the name lends its remote id; a name
                    // with no pool gets freshly generated remote ids until one is unused.
                    while(remoteId == null) {
                        Vector cashInOuts = getTipPoolCashInOutByName(tipPoolName);
                        if(cashInOuts.size() > 0) {
                            remoteId = ((CashInOut)cashInOuts.firstElement()).getTipPoolRemoteId();
                            if(isTipPoolCashedOut(remoteId)) {
                                remoteId = null;
                                tipPoolName = name + " " + (++pools);
                            }
                        }else {
                             for (remoteId = StoreManager.generateRemoteId(terminal); !getTipPoolCashInOut(remoteId).isEmpty(); remoteId = StoreManager.generateRemoteId(terminal)) {}
                        }
                    }
                    CashInOut cio = new CashInOut(this, user, batchId);                    
                    // Joins with weight 0, so reCashOutTimeBasedTipPool later takes the weight
                    // from the role. The join time is the attendance start, or now when the start
                    // is unknown.
                    cio.tipPoolAddUser(
                            terminal, 
                            forcedBy, 
                            remoteId, 
                            tipPoolName, 
                            0, 
                            attendance.getFinalStart() == null ? new Date() : attendance.getFinalStart());
                    
                    // The entry is linked to the attendance and grouped by role name, so later
                    // steps can find the attendance and the role's tip weight.
                    cio.setAttendanceRemoteId(attendance.getRemoteId());
                    if (attendance.getRole() != null) {
                        cio.setTipPoolTimeBasedGroup(attendance.getRole().getName());
                    }
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_POOL_ADD_USER, cio));                        
                    // Entries sharing the name are made to share this remote id before the new
                    // entry is added.
                    fixDuplicateTipPoolName(tipPoolName, remoteId);
                    add(cio);
                    Manager.getStoreManager().fireEvent(cio);                    
                    Manager.getStoreManager().saveStoreLater(cio);                            
                } else { 
                    String[] p = {currentTipPool.getTipPoolName()};
                    status.setError(true);
                    status.setMessage(resource.getString("ALREADY_PART_OF_TIP_POOL_X", p));                                         
                }
            }            
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return status;
    }    

    /**
     * Gives every entry with this pool name the given remote id, firing an event for each entry
     * that changed, so a pool is never split across two ids.
     */
    private void fixDuplicateTipPoolName(String tipPoolName, String remoteId) {
        Enumeration e = getTipPoolCashInOutByName(tipPoolName).elements();
        while(e.hasMoreElements()) {
            CashInOut cio = (CashInOut)e.nextElement();
            if(!cio.getTipPoolRemoteId().equals(remoteId)) {
                cio.setTipPoolRemoteId(remoteId);
                Manager.getStoreManager().fireEvent(cio);                    
            }
        }
        
    }

    /**
     * Cashes out the user named in the request, routing the cash through a safe or cash drawer when configured.
     * @return true if the user was cashed out
     * @throws Exception 
     */
    public boolean cashOutUser(UIRequestEventMessage requestEventMessage, Terminal terminal, OrderManager orderManager, User cashedOutBy, Status status) throws Exception {
        // Cashes out the user named in the request. Entirely new is a record whose preCashOut
        // gathers what is due. It prompts about unadjusted tips and sends the money through a safe
        // or drawer when configured. It then cashes the record out, prints it, updates the
        // attendance and may clock the user out.
        boolean cashedOut = false;
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
		CashOutUser cashOutUser = (CashOutUser)requestEventMessage.getMappable();
                User user = getUser(cashOutUser.getUser());
                User forcedBy = requestEventMessage.getForcedByUser(this);
                Safe safe = cashOutUser.getSafe() == null ? null :
                        (Safe)getSafe(cashOutUser.getSafe().longValue());
                CashDrawer cashDrawer = cashOutUser.getCashDrawer() == null ? null :
                        (CashDrawer)getCashDrawer(cashOutUser.getCashDrawer().longValue());
                // Sync verification on the user lock follows Configuration; failing to lock
                // returns false with the lock status.
                if (Manager.getRemoteLockEventManager().lockUser(user, !Configuration.isCashInOutDoNotVerifySynch(), false, status)) {
                    try {
                        CashInOut cio = null;
                        // Skipped when the UI already confirmed unadjusted tips or verification is
                        // off; otherwise nothing may be pending and orders and cash in/outs must
                        // be synchronized. status.isSuccess also stops on anything those checks
                        // reported.
                        if (
                                (
                                    cashOutUser.isIgnoreUnadjustedTips() ||
                                    Configuration.isCashInOutDoNotVerifySynch() ||
                                    (
                                        !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) &&
                                        Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                                        Manager.getStoreManager().synchronizeAllCashInOut(false, status)
                                    )
                                )
                                && status.isSuccess()
                            ) {
                            String message = null;
                            String[] userParam = {user.getName()};
                            synchronized(getCashInOutLock()) {
                                cio = new CashInOut(this, user, batchId);
                                try {
                                    cio.preCashOut(orderManager, null);
                                    // A record with nothing in it and zero totals means there is
                                    // nothing to cash out, reported as ALREADY_CASHED_OUT.
                                    if (cio.isEmpty() && cio.hasZeroTotals()) {
                                        String[] p = {cio.getUser().getName()};
                                        cio.undoPreCashOut();
                                        cio = null;
                                        message = resource.getString("ALREADY_CASHED_OUT", p);
                                        status.setError(true);
                                        status.setMessage(message);
                                    }
                                    // Unadjusted tips trigger a yes/no prompt unless
                                    // DO_NOT_CONFIRM_UNADJUSTED_TIPS is on or the UI already
                                    // confirmed; the message names the user only when the cash-out
                                    // is forced.
                                    if (cio != null && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS")) && !cashOutUser.isIgnoreUnadjustedTips() && cio.hasUnadjustedTips(orderManager)) {
                                        int unadjustedTipsCount = cio.getUnadjustedTipsCount(orderManager);
                                        String[] params1 = {Integer.toString(unadjustedTipsCount)};
                                        String[] params2 = {user.getName(), Integer.toString(unadjustedTipsCount)};
                                        Application.generatePromptFor("promptYesNo", "ignoreUnadjustedTips", status);
                                        status.setMessage(forcedBy == null ?
                                            resource.getString("CASH_OUT_UNADJUSTED_TIPS_CONFIRM", params1) :
                                            resource.getString("CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM", params2));
                                        cio.undoPreCashOut();
                                        cio = null;
                                    }
                                    if (cio != null) {
                                        // Safe or drawer routing may itself prompt or fail, which
                                        // sets an error and undoes the dry run.
                                        handleThroughSafeOrCashDrawerIfNeeded(requestEventMessage, terminal, cashedOutBy, forcedBy, cio, 
                                          false, status, safe, cashDrawer, cashOutUser.getCashBreakDown());
                                        if (status.isError()) {
                                            cio.undoPreCashOut();
                                            cio = null;
                                        }
                                    }
                                } catch(Exception e) {
                                    Log.e(e);
                                    if (cio != null) {
                                        cio.undoPreCashOut();
                                    }
                                    cio = null;
                                    message = e.getMessage();
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                                if (cio != null) {
                                    try {
                                        // User cash-outs pass a zero count and amount and no
                                        // breakdown; the amounts come from preCashOut.
                                        cio.cashOut(0, 0L, terminal, forcedBy, null);
                                        add(cio);
                                        // After the user is cashed out, the user's cash-ins are
                                        // unassigned from every drawer that still has other
                                        // cash-ins.
                                        autoDeassignUserCashIns(user, terminal);
                                        Manager.getStoreManager().saveStoreLater(cio);
                                        // The receipt prints when the person cashing out or the
                                        // forcing user holds either view permission.
                                        if (
                                                cashedOutBy.isGranted("CASH_OUT_USER_VIEW") || 
                                                cashedOutBy.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS") || 
                                                (forcedBy != null && forcedBy.isGranted("CASH_OUT_USER_VIEW")) ||
                                                (forcedBy != null && forcedBy.isGranted("CASH_OUT_USER_VIEW_NO_OPEN_ORDERS"))) {
                                            boolean details = Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS"));
                                            cio.print(orderManager, details, status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                            if (status.isError()) {
                                                message = status.getMessage();
                                            }
                                        }
                                        status.setStatus(cio);
                                        Manager.getStoreManager().fireEvent(cio);
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.USER_CASH_OUT, cio));
                                        cashedOut = true;
                                    } catch (Exception e) {
                                        Log.e(e);
                                        message = e.getMessage();
                                        status.setError(true);
                                        status.setMessage(e.getMessage());
                                        status.setException(e);
                                    }
                                }
                            }
                        }
                        if (cashedOut && cio != null) {
                            // The record's tips and sales are added to the matching attendance
                            // before any clock-out, so the clock-out sees the new totals.
                            updateAttendanceDetails(cio);
                            // Self clock-out happens only when logged-in users cash themselves out
                            // unforced, with no open orders and CASH_OUT_USER_SELF_CLOCK_OUT on;
                            // attendance is synchronized first so the current record is used.
                            if (user == Manager.getUser() && cio.getCashOutForcedBy() == null && !orderManager.hasOpenOrders(user) && Boolean.parseBoolean(getParam("CASH_OUT_USER_SELF_CLOCK_OUT"))) {
                                Manager.getStoreManager().synchronizeAttendance(user, new Status());
                                Attendance attendance = getClockedInAttendance(user);
                                if(attendance != null) {
                                    Status s = clockOut(attendance, new Date(), attendance.getCashTips(), attendance.getNonCashTips(), attendance.getTipOut(), attendance.getDeliveryCharges());
                                    attendance = (Attendance)s.getStatus();
                                    if (attendance != null) {
                                        Log.p("Clockout: " + attendance.getUser().getName() + " (" + attendance.getFinalEnd().toString() + ")");
                                        AlertManager.sendAttendanceClockOut(this, attendance);
                                        attendance.print(this, status);
                                    } else {
                                        status.setMessage(s.getMessage());
                                    }
                                }
                            }
                        }
                        // With SHOW_ZEROED_ORDERS_AT_USER_CASH_OUT, a non-empty zeroed orders
                        // report replaces the payload as a prompt.
                        if (status.isSuccess() && Boolean.parseBoolean(getParam("SHOW_ZEROED_ORDERS_AT_USER_CASH_OUT"))) {
                            ArrayList<String> lines = Reports.getServerZeroedOrdersReport(this, orderManager, user, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                            if(!lines.isEmpty()) {
                                Map map = new HashMap();
                                map.put("promptServerZeroedOrdersReport", lines);
                                status.setStatus(new MappableMap(map));
                            }
                        }
                    } finally {
                        Manager.getRemoteLockEventManager().unLockUser(user);
                    }
                }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String message = resource.getString("ORDERHANDLER_STORE_IS_CLOSED");
            status.setError(true);
            status.setMessage(message);
        }
        return cashedOut;
    }

    /**
     * Chooses where a user's cash-out money goes. CASH_OUT_USER_USE_SAFE sends it to a safe, and
     * CASH_OUT_USER_AUTO_PETTY_CASH pays it out of a cash drawer as petty cash. With neither param
     * on nothing happens. Problems are reported through status errors or prompts.
     */
    public void handleThroughSafeOrCashDrawerIfNeeded(
            UIRequestEventMessage requestEventMessage,
            Terminal terminal,
            User cashedOutBy,
            User forcedBy,
            CashInOut cashInOut,
            boolean displayMessage,
            Status status,
            Safe safe,
            CashDrawer cashDrawer,
            TreeMap<Long, Integer> cashBreakDown) throws Exception {
        if (Boolean.parseBoolean(getParam("CASH_OUT_USER_USE_SAFE"))) {
            // With no safe given, a single configured safe is used, several produce a
            // promptForSafe, and none is an error.
            if(safe != null) {
                safe.handleUserCashOut(this, terminal, forcedBy == null ? cashedOutBy : forcedBy, cashInOut, cashBreakDown, status);
            } else {
                Vector safeList = getSafesVector();
                if(safeList.isEmpty()) {
                    status.setError(true);
                    status.setMessage(Selnoto.getResourceBundle().getString("NO_SAFE_CONFIGURED"));
                } else if (safeList.size() == 1) {
                    safe = (Safe)safeList.elementAt(0);
                    safe.handleUserCashOut(this, terminal, forcedBy == null ? cashedOutBy : forcedBy, cashInOut, cashBreakDown, status);
                } else {
                    Application.generatePromptFor(
                            "promptForSafe",
                            new ArrayList(getSafesVector()),
                            status);
                }
            }
        } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"))) {
            // Drawers are looked up for the forcing user when there is one, otherwise for the
            // person cashing out.
            Vector<com.selnoto.CashDrawer> userCashedInCashDrawers = getCashedInCashDrawers(forcedBy == null ? cashedOutBy : forcedBy, terminal);
            Vector<com.selnoto.CashDrawer> cashedInCashDrawers = userCashedInCashDrawers;
            if(cashDrawer == null) {
                // A user with no drawer of their own who may assign drawers can use any drawer
                // cashed in on the terminal; exactly one is taken, several produce a
                // promptForCashDrawer.
                if(userCashedInCashDrawers.isEmpty() && ((forcedBy == null && cashedOutBy.isGranted("ASSIGN_CASH_DRAWER")) || (forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))) {
                    cashedInCashDrawers = getCashedInCashDrawers(terminal);
                }
                if(cashedInCashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashedInCashDrawers.firstElement();
                } else if (cashedInCashDrawers.size() > 1) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                    ArrayList<Map> list = new ArrayList<Map>();
                    for (com.selnoto.CashDrawer cd : cashedInCashDrawers) {
                        list.add(cd.write(factory, false));
                    }
                    Application.generatePromptFor("promptForCashDrawer", list, status);
                }
            }
            if(cashDrawer != null) {
                // A drawer the user is not on is used only after cashing them into it, which needs
                // ASSIGN_CASH_DRAWER; otherwise the drawer is dropped.
                if (! userCashedInCashDrawers.contains(cashDrawer)) {
                    if((forcedBy == null && cashedOutBy.isGranted("ASSIGN_CASH_DRAWER")) || (forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER"))) {
                        if (! cashInCashDrawer(cashedOutBy, terminal, cashDrawer, Manager.getOrderManager(), forcedBy, null, status, null, false)) {
                            cashDrawer = null;
                        }
                    } else {
                        cashDrawer = null;
                    }
                }
            }
            if (cashDrawer != null) {
                try {
                    cashDrawer.handleUserCashOut(requestEventMessage, this, terminal, forcedBy == null ? cashedOutBy : forcedBy, cashInOut, status);
                } catch(Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            } else if (terminal.getCashDrawerCount() == 0) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER"));
            } else if (getCashedInCashDrawers(terminal).isEmpty()) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN"));
            } else {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
            }
        }
    }
    
    /**
     * Picks the safe for drawer cash-outs when CASH_OUT_DRAWER_USE_SAFE is on. Disabled safes are
     * dropped from the list. One remaining safe is returned, several produce a promptForSafe
     * error, and none is a NO_SAFE_CONFIGURED error.
     */
    public Safe getCashDrawerCashOutSafe(Status status) {
        Safe safe = null;
        if (Boolean.parseBoolean(getParam("CASH_OUT_DRAWER_USE_SAFE"))) {
            Vector safeList = getSafesVector();
            for(Iterator<Safe> iterator = safeList.iterator(); iterator.hasNext();) {
                Safe s = iterator.next();
                if(s.isDisabled()) {
                    iterator.remove();
                }
            }
            if(safeList.isEmpty()) {
                ResourceBundle resource = Selnoto.getResourceBundle();
               status.setError(true);
               status.setMessage(resource.getString("NO_SAFE_CONFIGURED"));
            }
            if(safeList.size() == 1) {
                safe = (Safe)safeList.elementAt(0);
            } else if(safeList.size() > 1) {
                Map map = new HashMap();
                map.put("promptForSafe", new ArrayList(safeList));
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        return safe;
    }
    
    /**
     * Same as the full variant, with the cash-out date set to now.
     */
    public boolean cashOutTipPoolUser(CashOutTipPool cashOutTipPool, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, User cashedOutBy, long tipPoolCashTipTotal, boolean print, Status status) throws Exception {
        return cashOutTipPoolUser(cashOutTipPool, cashInOut, user, terminal, cashDrawer, orderManager, forcedBy, cashedOutBy, new Date(), tipPoolCashTipTotal, print, status);
    }

    /**
     * Cashes out one tip pool member. It may prompt for open orders, for the pool's cash tip total
     * or for unadjusted tips first. With a drawer given, the cash due is paid out as petty cash
     * before the record is cashed out on the given date.
     */
    public boolean cashOutTipPoolUser(CashOutTipPool cashOutTipPool, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, User forcedBy, User cashedOutBy, Date cashOutDate, long tipPoolCashTipTotal, boolean print, Status status) throws Exception {
        boolean cashedOut = false;
        if (isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {
                try {
                  if (
                          !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) &&
                          Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                          Manager.getStoreManager().synchronizeAllCashInOut(false, status)
                      ) {
                      String message = null;
                      String[] userParam = {cashInOut.getUser().getName()};
                      synchronized(getCashInOutLock()) {
                          
                          // The open-orders prompt is skipped once the UI confirms it.
                          if (!cashOutTipPool.isConfirmedOpenOrders() && orderManager.hasOpenOrders(user)) {
                              Application.generatePromptFor("promptYesNo", "ignoreOpenOrders", status);
                              status.setMessage(forcedBy == null ? 
                                      resource.getString("OPEN_ORDERS_EXIST_CONFIRM") : 
                                      resource.getString("OPEN_ORDERS_FOR_USER_X_EXIST_CONFIRM", userParam));
                          } else if (cashOutTipPool.getCashTipTotal() == null && !Boolean.parseBoolean(getParam("ALLOW_CASH_TIP"))) {
                              Application.generatePromptFor("promptForCashTipTotal", "true", status);
                          } else {
                              try {
                                  // The pool's cash tip total is passed to preCashOut, so the
                                  // member's share is part of the computed totals.
                                  cashInOut.preCashOut(orderManager, null, tipPoolCashTipTotal);
                                  if (cashInOut.hasUnadjustedTips(orderManager) && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS"))) {
                                      int unadjustedTipsCount = cashInOut.getUnadjustedTipsCount(orderManager);
                                      String[] params1 = {Integer.toString(unadjustedTipsCount)};
                                      String[] params2 = {user.getName(), Integer.toString(unadjustedTipsCount)};
                                      Application.generatePromptFor("promptYesNo", "ignoreUnadjustedTips", status);
                                      status.setMessage(forcedBy == null ? 
                                              resource.getString("CASH_OUT_UNADJUSTED_TIPS_CONFIRM", params1) :
                                              resource.getString("CASH_OUT_UNADJUSTED_TIPS_FOR_USER_X_CONFIRM", params2));
                                      cashInOut.undoPreCashOut();
                                      cashInOut = null;
                                  }
                                  if(cashInOut != null && cashDrawer != null) {
                                      // The petty cash amount is the record's cash due, including
                                      // non-cash tips and delivery charges only when
                                      // PAY_OUT_NON_CASH_TIPS and PAY_OUT_DELIVERY_CHARGES say so,
                                      // and is booked in the store currency under the user's name.
                                      addPettyCash(
                                          cashDrawer,
                                          cashedOutBy,
                                          terminal,
                                          cashInOut.getCashDue(
                                                  Boolean.parseBoolean(getParam("PAY_OUT_NON_CASH_TIPS")), 
                                                  Boolean.parseBoolean(getParam("PAY_OUT_DELIVERY_CHARGES"))
                                          ),
                                          cashInOut.getUser().getName(),
                                          resource.getString("USER_CASH_OUT_PETTY_CASH_TYPE"),
                                          false/*interimDeposit*/,
                                          currencyCode);
                                      cashDrawer.openDrawer(terminal, status);
                                      if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                          message = status.getMessage();
                                      }
                                  }
                              } catch(Exception e) {
                                  // A failure during the dry run or the payout undoes the run and
                                  // drops the record, so no cash-out follows.
                                  Log.e(e);
                                  if (cashInOut != null) {
                                      cashInOut.undoPreCashOut();
                                      cashInOut = null;
                                  }
                              }
                              if (cashInOut != null) {
                                  try {
                                      cashInOut.cashOut(0, 0L, terminal, forcedBy, null, cashOutDate);
                                      add(cashInOut);
                                      autoDeassignUserCashIns(user, terminal);
                                      Manager.getStoreManager().saveStoreLater(cashInOut);
                                      if (print) {
                                          cashInOut.print(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), status, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                          if (status.isError()) {
                                              message = status.getMessage();
                                          }
                                      }
                                      Manager.getStoreManager().fireEvent(cashInOut);
                                      Manager.fireActivity(new ActivityEvent(ActivityEvent.USER_CASH_OUT, cashInOut));
                                      cashedOut = true;
                                  } catch (Exception e) {
                                      Log.e(e);
                                      cashInOut.undoPreCashOut();
                                      status.setError(true);
                                      status.setMessage(e.getMessage());
                                      status.setException(e);
                                  }
                              }
                          }
                      }
                  }
                  // Attendance totals are updated only after a completed cash-out.
                  if (cashedOut && cashInOut != null) {
                    updateAttendanceDetails(cashInOut);
                  }
                } finally {
                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return cashedOut;
    }

    /**
     * Marks a time-based pool entry as cashed out at the given date; the run uses a zero cash tip
     * total. A failed run logs the error and returns false without changing status.
     */
    public boolean markCashOutTimeBasedTipPool(CashInOut cashInOut, User user, Terminal terminal, OrderManager orderManager, User forcedBy, User cashedOutBy, Date cashOutDate, Status status) {
        boolean cashedOut = false;
        if (isOpen()) {
            synchronized(getCashInOutLock()) {
                try {
                    cashInOut.preCashOut(orderManager, null, 0L);
                } catch(Exception e) {
                    Log.e(e);
                    cashInOut.undoPreCashOut();
                    cashInOut = null;
                }
                if (cashInOut != null) {
                    cashInOut.markCashOutTimeBasedTipPool(terminal, forcedBy, cashOutDate);
                    add(cashInOut);
                    // The pool name is tied to a single remote id again before the change is
                    // announced.
                    fixDuplicateTipPoolName(cashInOut.getTipPoolName(), cashInOut.getTipPoolRemoteId());
                    Manager.getStoreManager().fireEvent(cashInOut);
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.USER_CASH_OUT, cashInOut));
                    Manager.getStoreManager().saveStoreLater(cashInOut);
                    cashedOut = true;
                }
            }
        } else {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return cashedOut;
    }

    /**
     * Cashes out a whole tip pool. It checks permissions, clocked-in members of a time-based pool
     * and cash tips reported so far. It then resolves the cash tip total and the safe or drawer.
     * Finally it cashes out each member (standard pool) or re-cashes the time-based entries and
     * prints the pool total report.
     */
    public void cashOutTipPool(UIRequestEventMessage requestEventMessage, CashOutTipPool cashOutTipPool, final String tipPoolRemoteId, final User user, final Terminal terminal, boolean print, Status status) throws Exception {
        boolean canCashOutTipPool = user.isGranted("CASH_OUT_TIP_POOL");
        long tipPoolCashTipGrandTotal = getTipPoolCashTipGrandTotal(tipPoolRemoteId);
        boolean isTimeBasedTipPool = isTimeBasedTipPool(tipPoolRemoteId);
        Safe safe = cashOutTipPool.getSafe() == null ? null : (Safe) getSafe(cashOutTipPool.getSafe().longValue());
        CashDrawer cashDrawer = cashOutTipPool.getCashDrawer() == null ? null : (CashDrawer) getCashDrawer(cashOutTipPool.getCashDrawer().longValue());
        User forcedBy = requestEventMessage.getForcedByUser(this);

        //Don't allow if open orders and that permission is not granted
        if (! canCashOutTipPool && user.isGranted("CASH_OUT_TIP_POOL_NO_OPEN_ORDERS")) {
            // Without CASH_OUT_TIP_POOL, the NO_OPEN_ORDERS variant is enough only when no pool
            // member has open orders.
            boolean openOrders = false;
            for (com.selnoto.User u : getTipPoolUsers(tipPoolRemoteId)) {
                if (Manager.getOrderManager().hasOpenOrders((User)u)) {
                    openOrders = true;
                }
            }
            if (openOrders) {
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("OPEN_ORDERS_CONFIRM"));
            } else {
                canCashOutTipPool = true;
            }
        }

        //Don't allow if someone is still clocked in time based tip pool
        if (canCashOutTipPool && isTimeBasedTipPool) {
            // A time-based pool cannot be cashed out while any member is still clocked in; the UI
            // is sent a promptForAttendance.
            ArrayList<Attendance> needsClockOut = getTimeBasedTipPoolClockedInAttendance(tipPoolRemoteId);
            if (needsClockOut.size() > 0) {
                Application.generatePromptFor("promptForAttendance", "true", status);
                status.setMessage(ResourceBundle.getInstance().getString("CASH_OUT_TIME_BASED_POOL_CLOCK_OUT_USERS"));
                canCashOutTipPool = false;

            }
        }

        //Don't allow if cash tips were reported so far and that was not confirmed
        if (canCashOutTipPool && tipPoolCashTipGrandTotal > 0 && !cashOutTipPool.isConfirmedTipsReportedSoFar()) {
            // Cash tips already reported for the pool must be confirmed before cashing out; the
            // message shows the formatted total.
            String[] params = new String[]{Formatter.formatAmount(tipPoolCashTipGrandTotal)};
            status.setError(true);
            status.setMessage(ResourceBundle.getInstance().getString("TIP_POOL_CASH_TIP_REPORTED_SO_FAR", params));
            canCashOutTipPool = false;
        }

        //OK, can cash out tip pool, lets get the cash tip total if needed and the cash out safe or cash drawer
        if (canCashOutTipPool) {

            // When stores do not take cash tips directly, the pool's cash tip total must be
            // entered first.
            if (!Boolean.parseBoolean(getParam("ALLOW_CASH_TIP")) && cashOutTipPool.getCashTipTotal() == null) {
                Application.generatePromptFor("promptForCashTipTotal", "ignoreCashOutLastCashDrawer", status);
                status.setMessage( ResourceBundle.getInstance().getString("TIP_POOL_CASH_TIP_TOTAL"));
            } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_USE_SAFE"))) {
                if (safe == null) {
                    // A single configured safe is chosen without asking; several produce a prompt
                    // and none an error.
                    Vector safeList = getSafesVector();
                    if (safeList.isEmpty()) {
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("NO_SAFE_CONFIGURED"));
                    } else if (safeList.size() == 1) {
                        safe = (Safe) safeList.elementAt(0);
                    } else {
                        Application.generatePromptFor("promptForSafe", new ArrayList(getSafesVector()), status);
                    }
                }
            } else if (Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"))) {
                // Drawer resolution follows handleThroughSafeOrCashDrawerIfNeeded: the user's own
                // drawers, then any drawer cashed in on the terminal for users who may assign, and
                // a prompt when several remain.
                Vector<com.selnoto.CashDrawer> userCashedInCashDrawers = getCashedInCashDrawers(forcedBy == null ? user : forcedBy, terminal);
                Vector<com.selnoto.CashDrawer> cashedInCashDrawers = userCashedInCashDrawers;
                //If cashDrawer param is not passed try to get it
                if (cashDrawer == null) {
                    //If no cash drawer but user can assign one then look at all cash drawers cashed in on the terminal
                    if (userCashedInCashDrawers.isEmpty() && ((forcedBy == null && user.isGranted("ASSIGN_CASH_DRAWER")) || ( forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))) {
                        cashedInCashDrawers = getCashedInCashDrawers(terminal);
                    }

                    if (cashedInCashDrawers.size() == 1) {
                        cashDrawer = (CashDrawer)cashedInCashDrawers.firstElement();
                    } else if (cashedInCashDrawers.size() > 1) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                        ArrayList<Map> list  = new ArrayList<>();
                        for (com.selnoto.CashDrawer cd: cashedInCashDrawers) {
                            list.add(cd.write(factory, false));
                        }
                        Application.generatePromptFor("promptForCashDrawer", list, status);
                    }
                }

                //If the user is not cashed in to the cash drawer, cash him in to it when allowed
                if (cashDrawer != null && ! userCashedInCashDrawers.contains(cashDrawer)) {
                    // A drawer the user is not on is used only after cashing them in, which needs
                    // ASSIGN_CASH_DRAWER.
                    if (((forcedBy == null && user.isGranted("ASSIGN_CASH_DRAWER")) ||
                            ( forcedBy != null && forcedBy.isGranted("ASSIGN_CASH_DRAWER")))){
                        if (! cashInCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(),forcedBy, null, status, null, false)) {
                            cashDrawer = null;
                        }
                    } else {
                        cashDrawer  = null;
                    }
                }

                // No drawer in the end gives an error naming the cause.
                if (cashDrawer == null) {
                    if (terminal.getCashDrawerCount() == 0) {
                        status.setError(true);
                        status.setMessage( ResourceBundle.getInstance().getString("CASH_OUT_USER_AUTO_PETTY_CASH_NO_CASH_DRAWER"));
                    } else if (getCashedInCashDrawers(terminal).isEmpty()) {
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN"));
                    } else  {
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("CASH_DRAWER_USER_NOT_ASSIGNED"));
                    }
                }
            }

            try  {
                if (status.isSuccess()) {
                    if (! isTimeBasedTipPool) {
                        TreeMap<String, Long> depositWithdrawalByCurrencyCode = new TreeMap<>();
                        // Members are cashed out one by one and the loop stops at the first
                        // failure; Safe.plus adds each cashed-out member's amount to the
                        // per-currency deposit total.
                        for (com.selnoto.CashInOut cashInOut : getCashedInTipPoolCashInOut(tipPoolRemoteId)) {
                            if (! cashOutTipPoolUser(cashOutTipPool, (CashInOut) cashInOut, (User) cashInOut.getUser(), terminal, cashDrawer, Manager.getOrderManager(),  forcedBy, user,  cashOutTipPool.getCashTipTotal() == null ? 0 : cashOutTipPool.getCashTipTotal().longValue(), true, status)) {
                                break;
                            }
                            Safe.plus(this, (CashInOut) cashInOut, depositWithdrawalByCurrencyCode);
                        }

                        // A safe then receives one deposit for the whole pool, with the counted
                        // breakdown filed under the store currency when one was given.
                        if (safe != null) {
                            TreeMap<String, TreeMap<Long, Integer>> cashBreakDownByCurrencyCode = null;
                            if (cashOutTipPool.getCashTipTotalBreakDown() != null) {
                                cashBreakDownByCurrencyCode = new TreeMap<String, TreeMap<Long, Integer>>();
                                cashBreakDownByCurrencyCode.put(getCurrencyCode(), cashOutTipPool.getCashTipTotalBreakDown());
                            }
                            safe.addDepositWithdrawal(this, terminal, user, requestEventMessage.getForcedByUser(this), depositWithdrawalByCurrencyCode,  cashBreakDownByCurrencyCode, status);
                        }
                    } else {
                        // Time-based pools are re-cashed as a whole, then the pool's cash-due
                        // report prints through the tools endpoint.
                        cashOutTimeBasedTipPool(requestEventMessage, tipPoolRemoteId, user, terminal, safe, cashDrawer, cashOutTipPool.getCashTipTotal() == null ? 0 : cashOutTipPool.getCashTipTotal().longValue(), cashOutTipPool.getCashTipTotalBreakDown(), true, status);
                        ArrayList<ArrayList<String>> lines = new ArrayList<>();
                        lines.add(Reports.getTipPoolCashDueTotalReport(this, tipPoolRemoteId,
                                Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()));
                        ToolsRest.print(requestEventMessage, this, lines);
                    }
                }
            } catch(Exception e) {
                Log.e(e);
                status.setError(true);
            }
        }
    }

    /**
     * Attendance records that are clocked in and belong to a user with an entry in the pool, each
     * listed once.
     */
    private ArrayList<Attendance> getTimeBasedTipPoolClockedInAttendance(String tipPoolRemoteId) {
        Vector attendance = getClockedInAttendanceRecords();
        Vector cashInOuts = getTipPoolCashInOut(tipPoolRemoteId);
        ArrayList needsClockOut = new ArrayList();
        Enumeration ae = attendance.elements();
        //For every clock in, find out if it belongs to the tip pool
        while (ae.hasMoreElements()) {
            Attendance a = (Attendance)ae.nextElement();
            Enumeration ce = cashInOuts.elements();
            while (ce.hasMoreElements()) {
                CashInOut c = (CashInOut)ce.nextElement();
                if (a.getUser().equals(c.getUser())) {
                    if (! needsClockOut.contains(a)) {
                        needsClockOut.add(a);
                    }
                }
            }
        }
        return needsClockOut;
    }

    /**
     * Re-cashes every active entry of a time-based pool after the sync checks. The pool cash tip
     * total goes to the first entry only, and a safe then records the pool cash-out.
     */
    public void cashOutTimeBasedTipPool(UIRequestEventMessage requestEventMessage, final String tipPoolRemoteId, User user, Terminal terminal, Safe safe,  CashDrawer cashDrawer, long tipPoolCashTipTotal, TreeMap<Long, Integer> cashBreakDown, boolean print, Status status) throws Exception {
        if (! Manager.getStoreManager().hasUpdatesPending(true, false, status) &&
                Manager.getOrderManager().confirmIsOrdersSynchronized(status)  &&
                Manager.getStoreManager().synchronizeAllCashInOut(false, status)) {

            //Re-cash out every active cash in/out of the tip pool, the cash tip total goes to the first one only
            Enumeration e = getTipPoolCashInOut(tipPoolRemoteId).elements();
            // The loop stops at the first entry that fails; zeroing the total after the first
            // success keeps the cash tips from being counted twice.
            while (e.hasMoreElements()) {
                CashInOut cio = (CashInOut)e.nextElement();
                if (cio.isActiveTipPool()) {
                    if (! reCashOutTimeBasedTipPool(requestEventMessage, cio, user, terminal, cashDrawer, Manager.getOrderManager(), tipPoolCashTipTotal, true, status, false, false)) {
                        break;
                    }
                    tipPoolCashTipTotal = 0;
                }
            }
            if (safe != null) {
                safe.handleTipPoolCashOut(this, terminal, user, tipPoolRemoteId, cashBreakDown, status);
            }
        }
    }

    /**
     * Re-cashes one time-based pool entry under that user's lock. checkPending and
     * checkSynchronization allow skipping checks the caller has already made.
     */
    private boolean reCashOutTimeBasedTipPool(UIRequestEventMessage requestEventMessage, CashInOut cashInOut, User user, Terminal terminal, CashDrawer cashDrawer, OrderManager orderManager, long tipPoolCashTipTotal, boolean print, Status status, boolean checkPending, boolean checkSynchronization) throws Exception {
        boolean cashedOut = false;
        if (Manager.getRemoteLockEventManager().lockUser((User) cashInOut.getUser(), true, false, status)){

            try {
                if ((! checkPending || ! Manager.getStoreManager().hasUpdatesPending((User) cashInOut.getUser(), status)) &&
                        (! checkSynchronization || (Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                        Manager.getStoreManager().synchronizeAllCashInOut(false, status)))) {
                    synchronized (getCashInOutLock()) {
                        try {
                            boolean process = true;
                            // When a drawer is given, it pays the entry out and its result decides
                            // whether the entry is saved and printed.
                            cashInOut.reCashOutTimeBasedTipPool(orderManager, tipPoolCashTipTotal);
                            if (cashDrawer != null) {
                                process = cashDrawer.handleUserCashOut(requestEventMessage, this, terminal, user, cashInOut, status);
                            }
                            if (process) {
                                // An entry that joined with weight 0 takes its tip weight from the
                                // role named in its group; an unknown role leaves it 0.
                                if (cashInOut.getTipPoolWeight() == 0) {
                                    String group = cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup();
                                    Role role = (Role)getRole(group);
                                    cashInOut.setTipPoolWeight(role == null ? 0 : role.getTipWeight());
                                }


                                Manager.getStoreManager().saveStoreLater(cashInOut);
                                if (print) {
                                    cashInOut.print(orderManager, Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), status,
                                            Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                                }
                                Manager.getStoreManager().fireEvent(cashInOut);
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.USER_CASH_OUT, cashInOut));
                                cashedOut = true;
                            }
                        } catch(Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
                // Attendance totals are updated once the entry is cashed out, outside the
                // cash-in-out lock.
                if (cashedOut) {
                    updateAttendanceDetails(cashInOut);
                }
            } finally {
                Manager.getRemoteLockEventManager().unLockUser((User) cashInOut.getUser());
            }

        } else if (!isOpen()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            status.setError(true);
            status.setMessage(resource.getString("ORDERHANDLER_STORE_IS_CLOSED"));
        }
        return cashedOut;
    }

    /**
     * Change tip pool name.
     */
    public void renameTipPool(String tipPoolRemoteId, String tipPoolName) {
        // Renames every entry of the pool and fires an event for each; the activity event carries
        // the name read from the last entry, and that entry is the one queued for saving.
        synchronized (getCashInOutLock()) {
            String originalTipPoolName = "";
            CashInOut cio = null;
            Enumeration e = getTipPoolCashInOut(tipPoolRemoteId).elements();
            while (e.hasMoreElements()) {
                cio = (CashInOut) e.nextElement();
                originalTipPoolName = cio.getTipPoolName();
                cio.setTipPoolName(tipPoolName);
                Manager.getStoreManager().fireEvent(cio);
            }
            if (cio != null) {
                Manager.fireActivity(new ActivityEvent(ActivityEvent.RENAME_TIP_POOL, cio, originalTipPoolName));
                Manager.getStoreManager().saveStoreLater(cio);
            }
        }
    }


    /**
     * Opens the store under the CLOSE_STORE permission. It checks that terminals are reachable,
     * asks for exchange rates when foreign currencies exist, and records the opening locally and
     * on the server. It opens the payment batch and handles future orders due today. Demo mode
     * reports success without doing anything.
     */
    public boolean openStore(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, OpenStore openStore, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean opened = false;
        if (requestEventMessage.isGranted(this, "CLOSE_STORE", status)) {
            if (! Selnoto.isDemoMode()) {
                if (!checkTerminalsReachable || Manager.getStoreManager().terminalsReachable(status, true, false)) {
                    Date now = new Date();
                    boolean openBatch = false;
                    // Discount rates come from params, 0 when a param is missing; a value that is
                    // not a number makes Long.parseLong throw.
                    long ccDiscountRate = getParam("CREDIT_CARD_DISCOUNT_RATE")  == null ?  0 : Long.parseLong(getParam("CREDIT_CARD_DISCOUNT_RATE"));
                    long onlineCcDiscountRate = getParam("ONLINE_CREDIT_CARD_DISCOUNT_RATE") == null ?  0 : Long.parseLong(getParam("ONLINE_CREDIT_CARD_DISCOUNT_RATE"));
                    long dcDiscountRate = getParam("DEBIT_CARD_DISCOUNT_RATE") == null ?  0 : Long.parseLong(getParam("DEBIT_CARD_DISCOUNT_RATE"));

                    checkTerminalsReachable = true;
                    // With foreign currencies and no rates in the request, a
                    // promptForExchangeRates payload is returned, filled with current rates and
                    // "0" where none is known.
                    if (openStore.getExchangeRates() == null && getForeignCurrencyCodeCount() > 0) {
                        Map map = new HashMap();
                        for (String currencyCode : getForeignCurrencyCodes()) {
                            Long exchangeRate = getExchangeRate(currencyCode);
                            map.put(currencyCode, exchangeRate == null ? "0" : exchangeRate.toString());
                        }
                        Application.generatePromptFor("promptForExchangeRates", map, status);
                    } else {
                        try {
                            // Captured before open, so the store-opened alert fires only when the
                            // store actually changed from closed to open.
                            boolean wasOpen = isOpen();
                            open(user, terminal, now, ccDiscountRate, onlineCcDiscountRate, dcDiscountRate, openStore.getExchangeRates());
                            Log.p("openStore: StoreManager.fireEvent(store)");
                            StoreManager.fireEvent(this);
                            Manager.getStoreManager().processOpenStore(user, terminal, now, ccDiscountRate, onlineCcDiscountRate, dcDiscountRate, getLocalExchangeRates());
                            openBatch = true;
                            clearLastCloseReport();
                            lastClosingMessage = null;
                            Manager.getStoreManager().saveStoreLater();
                            if (!wasOpen) {
                                AlertManager.sendStoreOpened(this, user, terminal, now);
                            }
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.OPEN_STORE, this));
                            status.setMessage(resource.getString("STORE_OPENED"));
                            opened = true;
                        } catch (StoreAlreadyOpenException saoe) {
                            status.setError(true);
                            status.setMessage(saoe.getMessage());
                            status.setException(saoe);
                            openBatch = true;
                        } catch (Exception e) {
                            status.setError(true);
                            status.setMessage(e.getMessage());
                            status.setException(e);
                        }

                        //Open the batch also when the store was already open
                        if (openBatch) {
                            try {
                                PaymentClient p = new PaymentClient();
                                p.openBatch(this);
                            } catch (Exception e) {
                                Log.e(e);
                                status.setError(true);
                                status.setMessage(resource.getString("PAYMENT_HANDLER_COMM_ERROR"));
                                status.setException(e);
                            }
                        }
                        // Future orders are synchronized first, then those due before now or on
                        // the same day in the store's time zone are processed.
                        if (Boolean.parseBoolean(getParam("MODULE_FUTURE_ORDERS"))) {
                            Vector<CustomerOrder> orders = new Vector<>();
                            Manager.getStoreManager().synchronizeAllOrders(status, false);
                            Enumeration ordersEnum = Manager.getOrderManager().getOrders();
                            while (ordersEnum.hasMoreElements()) {
                                CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                                if (order.isFutureOrder() &&
                                        (order.getCloseDate().getTime() < now.getTime() ||
                                                DateUtils.isSameDay(getTimeZone(), now, order.getCloseDate()))) {
                                    orders.add(order);
                                }
                            }

                            if (! orders.isEmpty()) {
                                MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
                                List<Map> list = new ArrayList<>();
                                for (CustomerOrder order : orders) {
                                    String orderRemoteId = order.getRemoteId();
                                    // Each order is processed under its write lock and read again
                                    // after locking, since it may have changed or disappeared; the
                                    // backup is released in finally.
                                    Manager.getOrderManager().getOrderSafe().lockWriteLock(orderRemoteId);
                                    try {
                                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                                        if (order == null) {
                                            continue;
                                        }
                                        OrderBackupManager obm = new OrderBackupManager();
                                        try {
                                            obm.setOrder(order);
                                            // OPEN_STORE_FIRE_FUTURE_ORDERS fires the orders now;
                                            // otherwise they are held until the hold time computed
                                            // from their close date.
                                            if (Boolean.parseBoolean(getParam("OPEN_STORE_FIRE_FUTURE_ORDERS"))) {
                                                order.processFutureOrder(this, true);
                                            } else {
                                                order.processFutureOrder(this, order.getCloseDate(), CustomerOrder.getHoldUntil(this, order.getCloseDate()));
                                            }
                                            list.add(new OrderInfo(this, order, true).write(factory, false));
                                            Manager.getOrderManager().writeOrder(order, obm, user, true, false);
                                        } finally {
                                            obm.release();
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                    } finally {
                                        Manager.getOrderManager().getOrderSafe().unlockWriteLock(orderRemoteId);
                                    }
                                }

                                Map map = new HashMap();
                                map.put("showFutureOrders", list);
                                // Error with a null message tells the UI to show the processed
                                // orders list rather than a failure.
                                status.setError(true);
                                status.setMessage(null);
                                status.setStatus(new MappableMap(map));
                            }
                        }
                    }
                } else {
                    // An unreachable terminal skips the check on the next attempt;
                    // terminalsReachable has already written the details into status.
                    checkTerminalsReachable = false;
                }
            } else {
                status.setMessage(resource.getString("STORE_OPENED"));
                opened = true;
            }
        }
        return opened;
    }

    /**
     * Closes the store under the CLOSE_STORE permission. It flushes pending data, prompts for
     * clock-outs, unadjusted tips and a closing message, and checks synchronization and open
     * orders. It then settles payment batches, builds the report and closes on the server. Finally
     * it prints, moves to the next batch id and resets the open state.
     */
    public boolean closeStore(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, CloseStore closeStore, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean closed = false;
        if(requestEventMessage.isGranted(this, "CLOSE_STORE", status)){
            if(!Selnoto.isDemoMode()) {
                Log.p("******************************");
                Log.p("****** START CLOSESTORE ******");
                Log.p("******************************");

                // Makes sure any open-store processing still pending is dealt with before closing.
                Manager.getStoreManager().checkProcessOpenStore();

                checkTerminalsReachable = true;                

                try {
                    StoreClient storeClient = new StoreClient();
                    PaymentClient paymentClient = new PaymentClient();
                    // The batch id is taken at the start; a successful close stores this value
                    // plus one.
                    long currentBatchId = getBatchId();
                    
                    boolean cashInOutModule = Boolean.parseBoolean(getParam("MODULE_CASH_IN_OUT"));
                    boolean process = true;
                    boolean clockOutUsers = Boolean.parseBoolean(getParam("CLOCK_OUT_AT_CLOSING"));
                    boolean ignoreIsStoreCashedOut = Boolean.parseBoolean(getParam("IGNORE_IS_STORE_CASHED_OUT"));
                    
                    // Pending orders are processed and petty cash, cash in/out and safe deposits
                    // written out first, so the checks below see current data.
                    Manager.getOrderManager().process();
                    Manager.getStoreManager().writePettyCash(true);
                    Manager.getStoreManager().writeCashInOut(true, true);
                    Manager.getStoreManager().writeSafeDepositWithdrawal(true);
                    // Others still clocked in, the closer excluded, produce a
                    // promptForClockOutUsers unless the UI already confirmed it.
                    if(clockOutUsers && !closeStore.isConfirmedClockOutUsers()) {
                        Log.p("clockOutUsers");
                        Vector clockedInAttendanceRecords = getClockedInAttendanceRecords(user);
                        if(clockedInAttendanceRecords.size() > 0) {
                            Log.p("confirmClockOut");
                            Map map = new HashMap();
                            map.put("promptForClockOutUsers", true);
                            status.setStatus(new MappableMap(map));
                            process = false;
                        }
                    }
                    // With CASH_OUT_AT_CLOSING on a single-drawer terminal, closing continues only
                    // when writing cash in/out leaves nothing pending.
                    if (Boolean.parseBoolean(getParam("CASH_OUT_AT_CLOSING")) && 
                        terminal.getCashDrawerCount() == 1) {
                        process = !Manager.getStoreManager().writeCashInOutAndCheckPending(status);
                    }

                    Log.p("check synchronization");
                    // After the UI resends with checkedSynchronization set, the whole chain is
                    // skipped. Otherwise every check must pass in order: nothing pending, orders
                    // synchronized, cash in/out synchronized, new orders processed and, with the
                    // cash module, everything cashed out unless IGNORE_IS_STORE_CASHED_OUT is set.
                    if(process && (closeStore.isCheckedSynchronization() || (
                            !Manager.getStoreManager().hasUpdatesPending(status) && 
                            !Manager.getStoreManager().hasUpdatesPending(status) && 
                            Manager.getOrderManager().confirmIsOrdersSynchronized(status) &&
                            Manager.getStoreManager().synchronizeAllOrders(status, false)  &&
                            Manager.getStoreManager().synchronizeAllCashInOut(status) && 
                            (!Manager.getOrderManager().containsNewOrders() || Manager.getOrderManager().forceProcessNewOrders(status)) &&
                            (!cashInOutModule || ignoreIsStoreCashedOut || !Manager.getStoreManager().hasCashInOutsPending(status)) && 
                            (!cashInOutModule || ignoreIsStoreCashedOut || isStoreCashedOut(user, terminal, status))))) {
                        Map map = new HashMap();
                        // checkedSynchronization is put into any prompt payload below, so the
                        // follow-up request skips the checks.
                        map.put("checkedSynchronization", "true");
                        Log.p("checked synchronization");
                        if(Manager.getStoreManager().hasPendingOpenStoreWorker()) {
                            Log.p("hasPendingOpenStoreWorker");
                            String[] params = {terminal.getNameAndArea()};
                            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
                            status.setError(true);
                            status.setMessage(message);
                        } else if(Manager.getOrderManager().hasUnfinalizedNosherPayments()) {
                            Log.p("unfinalizedNosherPayments");
                            status.setError(true);
                            status.setMessage(resource.getString("UNFINALIZED_NOSHER_PAYMENTS"));
                            Manager.getOrderManager().reOpenUnfinalizedNosherPaymentOrders(user, terminal);
                        } else if(!Manager.getOrderManager().hasOpenOrders()) {
                            // Unadjusted tips need confirmation unless the UI already gave it or
                            // DO_NOT_CONFIRM_UNADJUSTED_TIPS is on.
                            if(!closeStore.getConfirmedUnadjustedTips() && !Boolean.parseBoolean(getParam("DO_NOT_CONFIRM_UNADJUSTED_TIPS"))) {
                                int unadjustedTipsCount = Manager.getOrderManager().getUnadjustedTipsCount();
                                String[] params = {((Integer)unadjustedTipsCount).toString()};
                                if(unadjustedTipsCount > 0) {
                                    map.put("confirmUnadjustedTips", resource.getString("UNADJUSTED_TIPS_CONFIRM", params));
                                    status.setStatus(new MappableMap(map));
                                    process = false;
                                }
                            }
                            if(process) {
                                // A null closing message prompts with the previous message as
                                // default; any non-null message, even an empty one, is accepted
                                // and kept.
                                if(closeStore.getClosingMessage() == null) {
                                    map.put("promptForClosingMessage", lastClosingMessage == null ? "" : lastClosingMessage);
                                    status.setStatus(new MappableMap(map));
                                    process = false;
                                } else {
                                    lastClosingMessage = closeStore.getClosingMessage();
                                }
                            }
                            if(process) {
                                try {
                                    Log.p("closeBatch");
                                    // For each payment terminal whose client is unknown or
                                    // supports closing batches, every payment reference on the
                                    // server must already be settled; the first unsettled one
                                    // stops the close with an error naming the terminal.
                                    for (com.selnoto.PaymentTerminal pt : getPaymentTerminals()) {
                                        TerminalClient tc = Manager.getTerminalClient(this, pt);
                                        if (tc == null || tc.supportsCloseBatch()) {
                                            StoreRest.PaymentRefs refs = storeClient.getPaymentRefs(StoreClient.getServerUrl(this), this, (PaymentTerminal) pt);
                                            StoreRest.PaymentRefs settledRefs = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(this), this, (PaymentTerminal) pt);

                                            for (StoreRest.PaymentRef ref : refs.getPaymentRefs()) {
                                                if (!settledRefs.containsRef(ref.getRef())) {

                                                    status.setError(true);
                                                    status.setMessage("Unable to process settlement. Please close Payment Terminal " + pt.getName());
                                                    process = false;
                                                    break;
                                                }
                                            }                                            
                                        }
                                    }
                                    // The external card batch is submitted only when both token
                                    // params are non-empty, and its result decides whether closing
                                    // continues.
                                    if (process && getParam("SHIFT4_AUTH_TOKEN") != null &&
                                        !getParam("SHIFT4_AUTH_TOKEN").isEmpty() &&
                                        getParam("SHIFT4_ACCESS_TOKEN") != null &&
                                        !getParam("SHIFT4_ACCESS_TOKEN").isEmpty()) {
                                        process = closeShift4Batch(status);
                                    }
                                    if(process && paymentClient.closeBatch(storeClient, this, status)) {
                                        Log.p("closedBatch");
                                        // The close-batch message is kept so it can be restored
                                        // after later steps overwrite status messages.
                                        String closeBatchMessage = status.getMessage();
                                        synchronized(this) {
                                            Log.p("getCloseReport");
                                            // With CLOSE_REPORT_USE_SHIFTS the report comes back
                                            // already split into sections; otherwise the single
                                            // report becomes the only section.
                                            if (Boolean.parseBoolean(getParam("CLOSE_REPORT_USE_SHIFTS"))) {
                                                lastCloseReport = Reports.getCloseReport(this,
                                                        Manager.getOrderManager(),
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                            } else {
                                                ArrayList<String> lines = Reports.getCloseReport(this,
                                                        Manager.getOrderManager(),
                                                        null,
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall());
                                                
                                                lastCloseReport = new ArrayList<>();
                                                lastCloseReport.add(lines);
                                            }
                                            
                                            // A deposits section is added when cash in/out
                                            // deposits and the summary deposits section are both
                                            // on.
                                            if (Boolean.parseBoolean(getParam("GENERATE_CASH_IN_OUT_DEPOSIT")) &&
                                                    Boolean.parseBoolean(getParam("REPORT_SUMMARY_DEPOSITS_SECTION"))) {
                                                lastCloseReport.add(Reports.getDepositReport(this,
                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                        Configuration.getReceiptPrinterCharsPerLineSmall()));
                                            }
                                            
                                            boolean processedZReport = true;
                                            if(processedZReport) {
                                                try {
                                                    Log.p("close");
                                                    // The server close returns the close date; null
                                                    // means the store did not close, and only the batch
                                                    // message is kept.
                                                    Date closeDate = storeClient.close(StoreClient.getServerUrl(this), this, user, terminal, lastClosingMessage, status);
                                                    Log.p("closed");
                                                    if(closeDate != null) {
                                                        Log.p("getCloseReportHeader");
                                                        ArrayList<String> header = Reports.getCloseReportHeader(this, getOpenedOn(), closeDate, true);
                                                        ArrayList<String> alertReport = new ArrayList<>();
                                                        status.setMessage(closeBatchMessage);
                                                        // Add header and footer per section
                                                        for (ArrayList<String> sectionLines : lastCloseReport) {
                                                            // Each section is rebuilt in place as header, its
                                                            // own lines, then footer, and the alert report
                                                            // collects all rebuilt sections in order.
                                                            ArrayList<String> cplylines = new ArrayList<>(header);
                                                            cplylines.addAll(sectionLines);
                                                            cplylines.addAll(Reports.getReportFooter());
                                                            sectionLines.clear();
                                                            sectionLines.addAll(cplylines);
                                                            alertReport.addAll(cplylines);                                                                
                                                        }                                                            
                                                        
                                                        // System logs are switched over once the close
                                                        // succeeds.
                                                        com.selnoto.one.Log.switchSystemLogs();
                                                        
                                                        AlertManager.sendStoreClosed(
                                                            this, (User)getOpenedBy(), (Terminal)getOpenedFrom(), getOpenedOn(), user, terminal, closeDate, new Vector<String>(alertReport));
                                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOSE_STORE, this));
                                                        // The sectioned report becomes the status payload
                                                        // and closed is set before printing, so a printing
                                                        // failure cannot undo the close.
                                                        status.setStatus(new MappableList(lastCloseReport));
                                                        closed = true;
                                                        try {
                                                            PrinterConnection conn = new PrinterConnection();
                                                            try {                                            
                                                                conn.connect(
                                                                    Configuration.getPrinterConnectionType(), 
                                                                    Configuration.getPrinterUrl());
                                                                OutputStream out = conn.getOutputStream();                                                
                                                                Log.p("print");

                                                                // Each section prints on its own, from a copy of its
                                                                // lines.
                                                                for (ArrayList<String> sectionLines : lastCloseReport) {
                                                                    Receipt.print(
                                                                        conn.getPrinter(), 
                                                                        out,
                                                                        this, 
                                                                        new ArrayList<String>(sectionLines), 
                                                                        Configuration.getReceiptPrinterCharsPerLine(),
                                                                        Configuration.getReceiptPrinterTrailingBlankLines()); 
                                                                }
                                                                
                                                                Log.p("printed");
                                                            } catch(Exception e){
                                                                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Printing report in closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                                Log.e(e);
                                                                status.appendMessage(resource.getString("PRINT_REPORT_ERROR"));
                                                            } finally {
                                                                try{
                                                                    conn.close();
                                                                } catch (Exception e) {
                                                                    Log.e(e);
                                                                } 
                                                            }
                                                        } catch(Exception e){
                                                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Close failed to print lastCloseReport: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                            Log.e(e);
                                                            status.appendMessage(resource.getString("GET_CLOSE_REPORT_ERROR"));
                                                        }
                                                    } else if(closeBatchMessage != null && !closeBatchMessage.isEmpty()) {
                                                        status.appendMessage(closeBatchMessage);
                                                    }
                                                } catch(Exception e){
                                                    // Strips everything up to the last "Exception: "
                                                    // from the message. Example: "java.io.IOException:
                                                    // Connection refused" becomes "Connection refused".
                                                    // The report and closing message are cleared so a
                                                    // retry rebuilds them.
                                                    String message = ((e.getMessage() == null || e.getMessage().isEmpty()) ? resource.getString("SERVER_COMM_ERROR") : e.getMessage());
                                                    // Strip the exception class prefix from the message
                                                    if (message.lastIndexOf("Exception:") != -1) {
                                                        message = message.substring(message.lastIndexOf("Exception: ") + 11);
                                                    }
                                                    clearLastCloseReport();
                                                    lastClosingMessage = null;
                                                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                                    Log.e(e);
                                                    status.setError(true);
                                                    status.setMessage(message);
                                                    status.setException(e);
                                                }
                                            }
                                        }
                                        // Only a completed close moves to the next batch. Example:
                                        // a close started in batch 57 stores 58, clears the open
                                        // state with close() and fires the store event inside the
                                        // lock; the order manager and the save follow outside it.
                                        if(closed) {
                                            synchronized(this) {
                                                Log.p("setBatchId");
                                                setBatchId(currentBatchId + 1);
                                                close();
                                                Log.p("closeStore: StoreManager.fireEvent(store)");
                                                StoreManager.fireEvent(this);
                                            }
                                            Log.p("batchIdChange");
                                            Manager.getOrderManager().batchIdChange(getBatchId());
                                            Manager.getStoreManager().saveStoreLater();
                                            Log.p("******************************");
                                            Log.p("****** STORE CLOSED!!!! ******");
                                            Log.p("******************************");
                                            status.appendMessage(resource.getString("STORE_CLOSED"));                                            
                                        }
                                    } else {
                                        // When closeBatch returns false, a diagnostic email names
                                        // the configured credit and gift hosts, or "N/A" for
                                        // either that is unset.
                                        String creditHost = getParam("PAYMENT_CREDIT_HOST");
                                        String giftHost = getParam("PAYMENT_GIFT_HOST");
                                        creditHost = creditHost == null ? "N/A" : creditHost;
                                        giftHost = giftHost == null ? "N/A" : giftHost;
                                        Log.p("Call to closeBatch returned false (Credit: " + creditHost + ", Gift: " + giftHost + ")");
                                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": Call to closeBatch returned false (Credit: " + creditHost + ", Gift: " + giftHost + "): " +  terminal.getName() + " (ID: " + terminal.getId() + ")", "");
                                    }
                                } catch (Exception e) {
                                    String message = resource.getString("PAYMENT_HANDLER_COMM_ERROR");
                                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed in closeBatch: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                                    Log.e(e);
                                    status.setError(true);
                                    status.setMessage(message);
                                    status.setException(e);
                                }
                            }
                        } else {
                            Log.p("openOrders");
                            status.setError(true);
                            status.setMessage(resource.getString("OPEN_ORDERS_CONFIRM"));                                
                        }
                    }
                } catch (Exception e) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("SERVER_COMM_ERROR"));
                    status.setException(e);
                }
            } else {
                status.setStatus(new MappableList(Reports.getDemoCloseReport()));
                status.setMessage(resource.getString("STORE_CLOSED"));
            }
        }
        return closed;        
    }

    /**
     * Submits the external card batch. The endpoint is chosen by whether the server URL names the
     * production host. The body carries the current time as both the request time and the business
     * date, with an empty batch. Returns whether status ended up successful.
     */
    private boolean closeShift4Batch(Status status) {
        boolean closed = false;
        
        try {
            DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
            String url = RestClient.getServerUrl().indexOf("secure.vendor.example") == -1 ?
                    "https://utgapi.shift4test.com/api/rest/v1/batches/submit" :
                    "https://utg.shift4api.net/api/rest/v1/batches/submit";
            int connectTimeout = Configuration.getPaymentSocketConnectTimeout();
            // The settlement read timeout comes from PAYMENT_SETTLEMENT_TIMEOUT, default 300000 ms
            // (five minutes).
            int readTimeout = Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000);

            Map map = new HashMap();
            Map transactionMap = new HashMap();

            Date now = new Date();
            // ISO-8601 time with milliseconds and a zone offset.
            nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            map.put("dateTime", nativeFormatter.format(now.getTime()));
            transactionMap.put("businessDate", nativeFormatter.format(now.getTime()));
            map.put("transaction",transactionMap);

            Map batchMap = new HashMap();        
            map.put("batch", batchMap);

            Log.p("post: " + url);

            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(url).
                timeout(connectTimeout).
                readTimeout(readTimeout).
                header("InterfaceVersion", "3.44").
                header("InterfaceName", "VendorPos").
                header("CompanyName", "Vendor").
                header("AccessToken", getParam("SHIFT4_ACCESS_TOKEN")).
                body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(map)).
                jsonContent(), connectTimeout, readTimeout);       

            // A 400 reporting NO TRANSACTIONS means there is nothing to settle
            if (fetchResult.getResponseCode() != null && 
                fetchResult.getResponseCode().intValue() == 400 &&
                fetchResult.getResponseData() != null) {
                // A 400 answer whose first error's shortText is "NO TRANSACTIONS" means nothing
                // needed settling, so status is left successful; any other 400 or non-400 answer
                // copies the fetch status.
                Log.p("Shift4 Response: " + fetchResult.getResponseData());
                Map m = ObjectMapperProvider.getDefaultMapper().readValue(fetchResult.getResponseData(), Map.class);
                if (m.get("result") != null) {
                    ArrayList<Map> result = (ArrayList<Map>)m.get("result");
                    Map error = (Map)result.get(0).get("error");
                    if (error == null ||
                        error.get("shortText") == null ||
                        !error.get("shortText").equals("NO TRANSACTIONS")) {
                        status.copyProperties(fetchResult.getStatus());                        
                    }
                }
            } else {
                status.copyProperties(fetchResult.getStatus());
            }
            
            closed = status.isSuccess();
        } catch (Exception e) {
            // Any exception becomes an error naming the settlement failure, and the method returns
            // false.
            Log.e(e);
            status.setError(true);
            status.setMessage("Unable to process settlement. Unable to close Shift4 batch: " + e.getMessage());
        }

        return closed;
    }
    
    /**
     * True as soon as any attendance record is new or updated.
     */
    public boolean hasAttendancePending() {
        boolean pending = false;
        synchronized(getAttendanceLock()) {
            Enumeration e = getAttendance();
            while(e.hasMoreElements()){
                Attendance attendance = (Attendance)e.nextElement();
                if(attendance.isNew() || attendance.isUpdated()){
                    pending = true;
                    break;
                }
            }
        }
        return pending;
    }

    /**
     * True when a safe is marked updated and holds a new deposit or withdrawal; the search stops
     * at the first hit.
     */
    public boolean hasSafeDepositWithdrawalPending() {
        boolean pending = false;
        synchronized(getSafeLock()) {
            Enumeration e = getSafes();
            while(e.hasMoreElements()){
                Safe safe = (Safe)e.nextElement();
                Enumeration dw = safe.getDepositWithdrawals().elements();
                while(dw.hasMoreElements()){
                    com.selnoto.Safe.DepositWithdrawal depositWithdrawal = (com.selnoto.Safe.DepositWithdrawal)dw.nextElement();
                    if(safe.isUpdated() && depositWithdrawal.isNew()){
                        pending = true;
                        break;
                    }
                }
                if(pending){
                    break;
                }
            }
        }
        return pending;
    }

    /**
     * Checks each drawer's petty cash under that drawer's lock, then every cash in/out under the
     * cash-in-out lock; true on the first new or updated entry.
     */
    public boolean hasCashInOutsPending() {
        boolean pending = false;
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements() && !pending){
            CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            synchronized(cashDrawer){
                for (CashInOutPettyCash pc : cashDrawer.getPettyCash()) {
                    if(pc.isUpdated()){
                        pending = true;
                        break;
                    }
                }
            }
        }
        if(!pending){
            synchronized(getCashInOutLock()) {
                e = cashInOut.elements();
                while(e.hasMoreElements()){
                    CashInOut c = (CashInOut)e.nextElement();
                    if(c.isNew() || c.isUpdated()){
                        pending = true;
                        break;
                    }
                }
            }
        }
        return pending;
    }    

    /**
     * Checks if all users and pools have been cashed out, and if not returns false indicating the validation result
     * and message explaining the reason why the store is not ready to be cashed out of.
     * 
     * @param terminal Current terminal
     * @param status Status object where the validation result and message will be created
     * @return true if the store is ready to be cashed out of
     */
    public boolean isStoreCashedOut(User user, Terminal terminal, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean cashedOut = true;
        synchronized(getCashInOutLock()) {
            // Takes the cash-in-out lock and then the order manager's collections lock, the same
            // order getUsersNotCashedOut uses.
            synchronized(Manager.getOrderManager().getCollectionsLock()) {
                boolean noUserCashOuts = Boolean.parseBoolean(getParam("NO_USER_CASH_OUTS"));
                // Any cashed-in drawer fails the check, naming the first one found.
                for (Enumeration cashDrawersEnum = getCashedInCashInOut().elements(); 
                        cashDrawersEnum.hasMoreElements() && cashedOut;) {
                    CashInOut cio = (CashInOut)cashDrawersEnum.nextElement();
                    String[] p = {cio.getCashDrawer().getName()};
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_OUT_CASH_DRAWER", p));
                    cashedOut = false;
                    break;
                }

                // Active tip pools are checked even after a drawer failure, so the pool message
                // replaces the drawer message.
                if (getActiveTipPools().size() > 0) {
                    String[] p = {getActiveTipPools().elements().nextElement()};
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_OUT_POOL", p));
                    cashedOut = false;
                } 

                // For each order that is not a future order, each payment's subtotal must be
                // cashed out, blamed on its drawer, or else on the responsible user unless
                // NO_USER_CASH_OUTS is on. Gratuity and tip must also be cashed out, blamed on
                // their receiver.
                for (Enumeration ordersEnum = Manager.getOrderManager().getOrders(); 
                        ordersEnum.hasMoreElements() && cashedOut; ) {
                    CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment p: order.getPayments()) {
                            if (!isCashedOutSubTotal(p.getRemoteId())) {
                                if (p.getCashDrawer() != null) {
                                    String[] params = {p.getCashDrawer().getName()};
                                    status.setError(true);
                                    status.setMessage(resource.getString("CASH_OUT_CASH_DRAWER", params));
                                    cashedOut = false;
                                    break;
                                } else if (!noUserCashOuts) {
                                    String[] params = {CashInOut.getResponsibleUserForSubTotal(this, p).getName()};
                                    status.setError(true);
                                    status.setMessage(resource.getString("CASH_OUT_USER", params));
                                    cashedOut = false;
                                    break;
                                }
                            }
                            if (cashedOut && !noUserCashOuts && !isCashedOutGratuityAndTip(p.getRemoteId())) {
                                String[] params = {CashInOut.getReceiverOfGratuityAndTip(this, p).getName()};
                                status.setError(true);
                                status.setMessage(resource.getString("CASH_OUT_USER", params));
                                cashedOut = false;
                                break;
                            }
                        } 
                    }
                }
                // Only after everything else passes are users whose cashed-out totals changed
                // dealt with.
                if (cashedOut && !noUserCashOuts) {
                    cashedOut = autoCashOutChangedCashOuts(user, terminal, false, status);
                }
            }
        }
        return cashedOut;
    }
    
    /**
     * Auto cash outs users whose cashed out totals have changed. If CASH_OUT_USER_AUTO_PETTY_CASH
     * is true, no cash out is created and the user is reported in the status instead, otherwise
     * a cash out is created and printed. Users with zero totals are skipped.
     * 
     * @param terminal
     * @param displayMessage
     * @param status
     * @return 
     */
    @SuppressWarnings("unchecked")
    protected boolean autoCashOutChangedCashOuts(User user, Terminal terminal, boolean displayMessage, Status status) {
        // For each cashed-out record, totals recalculated from current orders (and
        // selection-creator totals where they apply) are compared with the cached ones. A mismatch
        // means the user's cash-out is out of date.
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean completed = true;
        String message = null;
        synchronized(getCashInOutLock()) {
            Vector checkedUsers = new Vector();
            boolean autoCashedOut = false;
            boolean cashOutUserAutoPettyCash = Boolean.parseBoolean(getParam("CASH_OUT_USER_AUTO_PETTY_CASH"));
            for (Enumeration e = getCashedOutCashInOut().elements(); e.hasMoreElements();) {
                CashInOut c = (CashInOut)e.nextElement();
                // Users already auto cashed out in this pass are skipped; users who only failed
                // are checked again on their next record.
                if (!checkedUsers.contains(c.getUser())) {
                    com.selnoto.CashInOut.CalculatedCashInOutTotals t = c.calculateTotals(Manager.getOrderManager());
                    com.selnoto.CashInOut.CalculatedCashInOutTotals calcSct = c.isGratuityAndTipBySelectionCreator() ?
                            c.calculateSelectionCreatorTotals(Manager.getOrderManager(), c.getCashOutDate()) : null;
                    com.selnoto.CashInOut.CashInOutTotals sct = calcSct == null ? null : calcSct.cashInOutTotals ;
                    if (!c.getCalculatedTotals().equals(t) || (sct != null && !c.getCashInOutSelectionCreatorTotals().equals(sct))) {
                        /*
                         * If the cached totals do not match, then we need to cash out...
                         */
                        CashInOut cio = new CashInOut(this, (User)c.getUser(), batchId);
                        try {
                            cio.preCashOut(Manager.getOrderManager(), null);
                            // An empty dry run with zero totals needs nothing. One with non-zero
                            // totals is cashed out and printed automatically, or reported as
                            // needing a user cash-out when automatic petty cash is on. A dry run
                            // that is not empty always needs a manual cash-out.
                            if (cio.isEmpty()) {
                                if(cio.hasZeroTotals()) {
                                    cio.undoPreCashOut();
                                } else {
                                    if (cashOutUserAutoPettyCash) {
                                        String[] params = {cio.getUser().getName()};
                                        message = resource.getString("CASH_OUT_USER", params);
                                        completed = false;
                                        cio.undoPreCashOut();
                                        status.setError(true);
                                        status.setMessage(message);
                                    } else {
                                        cio.cashOut(0, 0L, terminal, user, null);
                                        add(cio);
                                        
                                        cio.print(Manager.getOrderManager(), 
                                            Boolean.parseBoolean(getParam("CASH_OUT_USER_PRINT_DETAILS")), 
                                            status, Configuration.getReceiptPrinterCharsPerLine(), 
                                            Configuration.getReceiptPrinterCharsPerLineSmall());
                                        if (status.isError()) {
                                            message = status.getMessage();
                                        }
                                        Manager.getStoreManager().fireEvent(cio);
                                        checkedUsers.addElement(c.getUser());
                                        autoCashedOut = true;
                                    }
                                }
                            } else {
                                String[] p = {cio.getUser().getName()};
                                message = resource.getString("CASH_OUT_USER", p);
                                completed = false;
                                cio.undoPreCashOut();
                                status.setError(true);
                                status.setMessage(message);

                            }
                        } catch (Exception ex) {
                            cio.undoPreCashOut();
                        }
                    }
                }
            }
            // After auto cash-outs the records are written out, and any pending leftovers make the
            // result false.
            if (autoCashedOut) {
                completed = !Manager.getStoreManager().writeCashInOutAndCheckPending(status) && completed;
                if (status.isError()) {
                    message = status.getMessage();
                }
            }
        }
        return completed;
    }
    
    /**
     * Auto de-assign all cash ins from a cash drawer, except those of the excluded user. Nothing is
     * de-assigned unless the excluded user is cashed in on the cash drawer.
     * 
     * @param forcedBy when force cash out and the user verifies manager authority force the user
     * @param excludedUser
     * @param forceWrite
     * @return false if writing the de-assigned cash ins failed, otherwise true
     */
    protected boolean autoDeassignAllCashIns(User user, User forcedBy, Terminal terminal, 
            CashDrawer cashDrawer, User excludedUser, boolean forceWrite, Status status) {
        // Unassigns other users' cash-ins from a drawer only when the excluded user is cashed into
        // it.
        boolean completed = true;
        synchronized(getCashInOutLock()) {
            boolean autoCashedOut = false;
            if (isCashedIn(excludedUser, cashDrawer)) {
                for (Enumeration e = getCashedInCashInOut(cashDrawer).elements(); e.hasMoreElements();) {
                    CashInOut cio = (CashInOut)e.nextElement();
                    if (!cio.getUser().equals(excludedUser)) {
                        // The actor recorded on each cleared cash-in is the forcing user or,
                        // without one, the acting user, and is left null when that person owns the
                        // record. Example: A cashes out a drawer shared with B, so B's record is
                        // unassigned by A.
                        cio.deassignCashDrawer(terminal, forcedBy == null ? (
                                user.equals(cio.getUser()) ? null : user) : 
                                (forcedBy.equals(cio.getUser()) ? null : forcedBy));
                        add(cio);
                        Manager.getStoreManager().fireEvent(cio);
                        autoCashedOut = true;
                    }
                }
            }
            // Writing happens only when something was unassigned and forceWrite is set; without a
            // write the result stays true.
            if (autoCashedOut && forceWrite) {
                completed = Manager.getStoreManager().writeCashInOutAndCheckPending(status);
            }
        }
        return completed;
    }
    
    /**
     * Auto de-assign the cash ins of a user from every cash drawer that has more than one
     * cash in.
     * 
     * @param user
     * @return true if the CashIn's where deassigned
     */
    protected boolean autoDeassignUserCashIns(User user, Terminal terminal) {
        // Cash-ins on drawers where the user is the only one stay assigned.
        synchronized(getCashInOutLock()) {
            boolean autoCashedOut = false;
            for (Enumeration e = getCashedInCashInOut(user).elements(); e.hasMoreElements();) {
                CashInOut cio = (CashInOut)e.nextElement();
                if (getCashedInCashInOut(cio.getCashDrawer()).size() > 1) {
                    cio.deassignCashDrawer(terminal, null);
                    add(cio);
                    Manager.getStoreManager().fireEvent(cio);
                    autoCashedOut = true;
                }
            }
            return autoCashedOut;
        }
    }
        
    /**
     * Returns the users that still need to be cashed out.
     * 
     * @return Vector of User objects
     */
    @SuppressWarnings("unchecked")
    public Vector getUsersNotCashedOut() {
        // Two passes: first, the users responsible for payment subtotals or receiving gratuity and
        // tips not yet cashed out; then users already cashed out whose cash-out is due again. Each
        // user appears once.
        Vector userList = new Vector();
        synchronized(getCashInOutLock()) {
            synchronized(Manager.getOrderManager().getCollectionsLock()) {
                // Add all the users that have payments not yet cashed out
                //
                for (Enumeration ordersEnum = Manager.getOrderManager().getOrders(); 
                        ordersEnum.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder)ordersEnum.nextElement();
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment p: order.getPayments()) {
                            if (!isCashedOutSubTotal(p.getRemoteId())) {
                                User u = (User)CashInOut.getResponsibleUserForSubTotal(this, p);
                                if (u != null && !userList.contains(u)) {
                                    userList.addElement(u);
                                }
                            }
                            if (!isCashedOutGratuityAndTip(p.getRemoteId())) {
                                User u = (User)CashInOut.getReceiverOfGratuityAndTip(this, p);
                                if (u != null && !userList.contains(u)) {
                                    userList.addElement(u);
                                }
                            }
                        }
                    }
                }
            }

            Vector modifiedUsers = new Vector();
            for (Enumeration e = getCashedOutCashInOut().elements(); e.hasMoreElements();) {
                CashInOut c = (CashInOut)e.nextElement();
                if (!userList.contains(c.getUser()) &&
                        !modifiedUsers.contains(c.getUser()) &&
                        needsCashOut((User)c.getUser())) {
                    modifiedUsers.addElement(c.getUser());
                }
            }
            userList.addAll(modifiedUsers);
        }

        return userList;
    }

    /**
     * Determines if a user needs to be cashed out.
     * 
     * @param user
     * @return true if the user needs to be cashed out
     */
    public boolean needsCashOut(User user) {
        // Dry run on a new record, always undone in finally; true when it finds items or non-zero
        // totals, and false when the run fails.
        synchronized(getCashInOutLock()) {
            boolean needsCashOut = false; 
            CashInOut cio = new CashInOut(this, user, batchId);
            try {
                cio.preCashOut(Manager.getOrderManager(), null);
                needsCashOut = !cio.isEmpty() || !cio.hasZeroTotals();
            } catch (Exception e) {
                Log.e(e);
            } finally {
                cio.undoPreCashOut();
            }
            return needsCashOut;
        }
    }

    /**
     * Determine if cash handling is allowed on the terminal for the specified user.  If 
     * cash handling is not allowable a message is put into the status object.
     * 
     * @param requestEventMessage
     * @param user
     * @param terminal
     * @return Status indicating status
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Status allowCashHandlingOnTerminal(UIRequestEventMessage requestEventMessage, User user, Terminal terminal) throws Exception {
        // Decides which drawer cash handling uses. A single drawer the user is on becomes the
        // payload, and several produce a prompt. On a restricted terminal without one, the
        // terminal's own drawer is checked and a prompt covers several. Otherwise
        // allowCashHandling decides. The drawer checks run for the logged-in user from Manager,
        // not the user argument.
        Status status = new Status();
        Vector<com.selnoto.CashDrawer> cashedInCashDrawers = getCashedInCashDrawers(user, terminal);
        if (cashedInCashDrawers.size() == 1) {
            status.setStatus((CashDrawer)cashedInCashDrawers.firstElement());
        } else if (cashedInCashDrawers.size() > 1 || (terminal.getCashDrawerCount() > 0 && Configuration.getCashHandlingMode() != Configuration.CASH_HANDLING_NO_RESTRICTIONS)) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(this, this, this);
            ArrayList<Map> list = new ArrayList();
            if (cashedInCashDrawers.size() > 1) {
                for (com.selnoto.CashDrawer cd: cashedInCashDrawers) {
                    list.add(cd.write(factory, false));
                }
                Application.generatePromptFor("promptForCashDrawer", list, status);
            } else if (terminal.getCashDrawerCount() == 1) {
                // A terminal with exactly one drawer returns straight away with that drawer as
                // payload once allowed.
                status = allowCashHandling(requestEventMessage, Manager.getUser(), terminal, (CashDrawer)terminal.getCashDrawersVector().firstElement());
                if (status.isSuccess()) {
                    status.setStatus((CashDrawer)terminal.getCashDrawersVector().firstElement());
                }
                return status;
            } else {
                for (com.selnoto.CashDrawer cd: terminal.getCashDrawersVector()) {
                    list.add(cd.write(factory, false));
                }
                Application.generatePromptFor("promptForCashDrawer", list, status);
            }
        } else {
            status = allowCashHandling(requestEventMessage, Manager.getUser(), terminal, null);
        }
        return status;
    }

    /**
     * Determine if cash handling is allowed on the terminal for the specified user.  If 
     * cash handling is not allowable a message is put into the status object.
     * 
     * @param requestEventMessage
     * @param user
     * @param terminal
     * @param cashDrawer
     * @return Status indicating status
     * @throws Exception
     */
    public Status allowCashHandling(UIRequestEventMessage requestEventMessage, User user, Terminal terminal, CashDrawer cashDrawer) throws Exception {
        // With no restriction or the cash module off, cash handling is always allowed.
        Status status = new Status();
        int cashHandlingMode = Configuration.getCashHandlingMode();
        if (Boolean.parseBoolean(getParam("MODULE_CASH_IN_OUT")) && cashHandlingMode != Configuration.CASH_HANDLING_NO_RESTRICTIONS) {
            User forcedBy = requestEventMessage.getForcedByUser(userManager);
            ResourceBundle resource = Selnoto.getResourceBundle();
            // A drawer on this terminal must be cashed in. A user not on it is cashed in when
            // ASSIGN_CASH_DRAWER allows, verifying sync unless Configuration turns that off.
            if (cashDrawer != null) { 
                if (terminal.getCashDrawerCount() > 0 && terminal.contains(cashDrawer)) {
                    boolean isCashedIn = isCashedIn(user, cashDrawer);
                    boolean isCashDrawerCashedIn = isCashedIn(cashDrawer);
                    if (!isCashDrawerCashedIn) {
                        status.setError(true);
                        status.setMessage(resource.getString("CASH_IN_BEFORE_CASH_PAYMENTS"));
                    } else if (!isCashedIn && requestEventMessage.isGranted(this, "ASSIGN_CASH_DRAWER", status)) {
                        cashInCashDrawer(user, terminal, cashDrawer, Manager.getOrderManager(), forcedBy, 
                                null, status, null, !Configuration.isCashInOutDoNotVerifySynch());
                    }
                } else if (cashHandlingMode == Configuration.CASH_HANDLING_ON_CASH_DRAWER_ONLY) {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER"));
                }
            } else if (cashHandlingMode == Configuration.CASH_HANDLING_ON_CASH_DRAWER_ONLY) {
                status.setError(true);
                status.setMessage(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER"));
            } else {
                if (terminal.getCashDrawerCount() > 0) {
                    status.setError(true);
                    status.setMessage(resource.getString("CASH_IN_BEFORE_CASH_PAYMENTS"));
                }
            }
        }
        return status;
    }

    /**
     * Handles pushing cash received for gratuity and tip into petty cash that is 
     * to be cashed out.
     * 
     * @param user
     * @param terminal
     * @param cashDrawer
     * @param amount
     */
    public void handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, CashDrawer cashDrawer, long amount) {
        // Books a gratuity and tip entry with an empty note in the store currency; the petty cash
        // receipt prints when PRINT_PETTY_CASH_RECEIPT is on.
        ResourceBundle resource = Selnoto.getResourceBundle();
        String gratuityTip = resource.getString("GRATUITY_AND_OR_TIP_PETTY_CASH_TYPE");
        CashInOutPettyCash pc = addPettyCash(cashDrawer, user, terminal, amount, "", gratuityTip, false, currencyCode);
        if (Boolean.parseBoolean(getParam("PRINT_PETTY_CASH_RECEIPT"))) {
            Selnoto.printPettyCash(pc);
        }
    }

    /**
     * Handles pushing cash received for gratuity and tip into petty cash of the first
     * cash drawer the user is cashed in on at the terminal, if any.
     * 
     * @param user
     * @param terminal
     * @param amount
     * @return always null
     */
    public CashDrawer handleTipAndGratuityThroughPettyCash(User user, Terminal terminal, long amount) {
        CashDrawer cashDrawer = null;
        // Uses the first drawer the user is cashed into on the terminal; nothing is booked when
        // there is none.
        Vector c = getCashedInCashDrawers(user, terminal);
        if (c.size() > 0) {
            handleTipAndGratuityThroughPettyCash(user, terminal, (CashDrawer)c.elementAt(0), amount);
        }
        return cashDrawer;
    }

    /**
     * Add petty cash and fires the appropriate events based on interim setting
     * 
     * @param cashDrawer
     * @param user
     * @param terminal
     * @param amount
     * @param note
     * @param type
     * @param interimDeposit
     * @param currencyCode
     * @return CashInOutPettyCash object
     */
    public CashInOutPettyCash addPettyCash(CashDrawer cashDrawer, 
            User user, Terminal terminal, long amount, 
            String note, String type, boolean interimDeposit, String currencyCode) {
        CashInOutPettyCash pc;
        // Milliseconds are stripped so entries compare at one-second steps.
        Date date = DateUtils.stripMillis(new Date());
        //
        // Step the date forward a second at a time until the entry is unique in the cash drawer
        //
        while (cashDrawer.contains(user, terminal, amount, note, date, batchId, type, interimDeposit, currencyCode)) {
           // Moves the date forward one second until no identical entry exists. Example: an
           // identical entry at 10:15:30 moves this one to 10:15:31.
           date = new Date(date.getTime() + 1000L);
        }

        pc = cashDrawer.add(user, terminal, amount, note, date, batchId, type, interimDeposit, currencyCode);
        // Queued for saving, then announced as an interim deposit or petty cash.
        Manager.getStoreManager().saveStoreLater(pc);
        Manager.getStoreManager().fireEvent(pc);
        Manager.fireActivity(new ActivityEvent(interimDeposit ? ActivityEvent.INTERIM_DEPOSIT : ActivityEvent.PETTY_CASH, pc));
        return pc;
    }

    /**
     * Add petty cash and fires the appropriate events based on interim setting
     * 
     * @param pc
     * @return CashInOutPettyCash object
     */
    public CashInOutPettyCash addPettyCash(CashInOutPettyCash pc) {
        // Makes a copy a second later until the drawer holds no identical entry; unlike the other
        // overload this one queues no save.
        while (pc.getCashDrawer().contains(pc)) {
           pc = new CashInOutPettyCash(pc.getUser(), pc.getTerminal(), pc.getAmount(), 
                   pc.getNote(), new Date(pc.getDate().getTime() + 1000L), pc.getBatchId(), 
                   pc.getType(), pc.isInterimDeposit(), pc.getCurrencyCode());
        }

        pc = pc.getCashDrawer().add(pc.getUser(), pc.getTerminal(), pc.getAmount(), 
                pc.getNote(), pc.getDate(), pc.getBatchId(), pc.getType(), 
                pc.isInterimDeposit(), pc.getCurrencyCode());
        Manager.getStoreManager().fireEvent(pc);
        Manager.fireActivity(new ActivityEvent(pc.isInterimDeposit() ? ActivityEvent.INTERIM_DEPOSIT : ActivityEvent.PETTY_CASH, pc));
        return pc;
    }

    public boolean hasDeliveryDrivers() {
        boolean found = false;
        // Only looks for drivers when delivery orders are supported, stopping at the first enabled
        // user holding DELIVERY_DRIVER.
        if (isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY)) {
            for (Enumeration e = users.elements(); e.hasMoreElements() && !found;) {
                User user = (User)e.nextElement();
                if (!user.isDisabled()) {
                    found = user.isGranted("DELIVERY_DRIVER");
                }
            }
        }
        return found;
    }
    
    public Vector<User> getDeliveryDrivers() {
        // Enabled drivers regardless of whether delivery is supported.
        Vector<User> drivers = new Vector<User>();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User user = (User)e.nextElement();
            if (!user.isDisabled() && user.isGranted("DELIVERY_DRIVER")) {
                drivers.add(user);
            }
        }
        return drivers;
     }
    
    /**
     * Does the system contain a "Wait Staff" user?
     * 
     * @return true if we have an active wait staff user
     */
    public boolean hasWaitStaff() {
        // Stops at the first enabled wait staff user, under the attendance lock.
        synchronized (getAttendanceLock()) {
            boolean found = false;
            for (Enumeration e = users.elements(); e.hasMoreElements() && !found;) {
                User user = (User)e.nextElement();
                if (!user.isDisabled() && user.isWaitStaff(this)) {
                    found = true;
                }
            }
            return found;
        }
    }

    /**
     * Returns the list of enabled users which are wait staff.
     * 
     * @return Vector of User objects
     */
    public Vector<User> getWaitStaff() {
        synchronized (getAttendanceLock()) {
            // Enabled wait staff collected under the attendance lock into a new vector.
            Vector waitStaff = new Vector();
            for (Enumeration e = users.elements(); e.hasMoreElements();) {
                User user = (User)e.nextElement();
                if (!user.isDisabled() && user.isWaitStaff(this)) {
                    waitStaff.addElement(user);
                }
            }
            return waitStaff;
        }
    }
    
    public ArrayList<ArrayList<String>> getLastCloseReport() {
        return lastCloseReport;
    }

    /**
     * Logo files are downloaded next to the menu and recipe icons; -1 and null when no path is
     * set.
     */
    public long getLogoSize() {
        // Example: path "logo.png" gives "./icons/logo.png"; the file size comes from
        // Selnoto.getFileSize.
        return getLogoPath() == null || getLogoPath().isEmpty() ? -1 : Selnoto.getFileSize(getLogoFullPath());
    }

    public String getLogoFullPath() {
        return getLogoPath() == null || getLogoPath().isEmpty() ? null : "./icons/" + getLogoPath();
    }

    public long getReceiptLogoSize() {
        return getReceiptLogoPath() == null || getReceiptLogoPath().isEmpty() ? -1 : Selnoto.getFileSize(getReceiptLogoFullPath());
    }

    public String getReceiptLogoFullPath() {
        return getReceiptLogoPath() == null || getReceiptLogoPath().isEmpty() ? null : "./icons/" + getReceiptLogoPath();
    }

    public boolean clearLastCloseReport() {
        // Returns whether a report existed; the field is cleared under the store's monitor.
        boolean cleared = lastCloseReport != null;
        if (cleared) {
            synchronized(this) {
                lastCloseReport = null;
            }
        }
        return cleared;
    }

    public int cashedInCashDrawerCount() {
        // Counts drawers that currently have at least one cash-in.
        int count = 0;
        for (Enumeration e = getCashDrawers(); e.hasMoreElements();) {
            CashDrawer cashDrawer = (CashDrawer)e.nextElement();
            if (isCashedIn(cashDrawer)) {
                count++;
            }
        }
        return count;
    }
    /**
     * Finds a terminal by NetworkName (with or without ".local") and returns either:
     * <p>
     * The first enabled match
     * Otherwise the last disabled matching terminal
     * null if no match
     * @param networkName to look for
     * @return Terminal or null
     */
    @Override
    public Terminal getTerminal(String networkName) {
        // Example: "pos1" matches a terminal named "POS1" or "pos1.local"; an enabled match ends
        // the search, and a disabled match is kept in case no enabled one follows.
        Terminal t = null;
        Terminal disabledTerminal = null;
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            Terminal current = (Terminal) e.nextElement();
            if (current.getNetworkName() != null && 
                    (current.getNetworkName().equalsIgnoreCase(networkName) ||
                    current.getNetworkName().equalsIgnoreCase(networkName + ".local"))) {
                if (!current.isDisabled()) {
                    t = current;
                    break;
                } else {
                    disabledTerminal = current;
                }
            }
        }
        return t == null ? disabledTerminal : t;
    }

    /**
     * Is Host a trusted host?
     * @param hostName to look for
     * @return true if trusted
     */
    @Override
    public boolean isTrustedHostName(String hostName) {
        // Every host is trusted when TRUST_ALL_HOST_NAMES is on; otherwise only hosts that resolve
        // to an enabled terminal.
        boolean trust = Boolean.parseBoolean(getParam("TRUST_ALL_HOST_NAMES"));
        Log.p("isTrustedHostName(" + hostName + ")");
        if (!trust) {
            Terminal terminal = getTerminal(hostName);
            trust = terminal != null && !terminal.isDisabled();
        }
        return trust;
    }

    @Override
    public boolean verifySignature() {
        // Signatures are checked unless IGNORE_SECURITY_SIGNATURE is true.
        return !Boolean.parseBoolean(getParam("IGNORE_SECURITY_SIGNATURE"));
    }

    @Override
    public boolean isAuthenticated() {
        // Authenticated once either the manager password or the key store password is set.
        return keyStoreManagerPassword != null || keyStorePassword !=null;
    }

    @Override
    public void setKeyStoreManagerPassword(String password) {
        keyStoreManagerPassword = password;
    }

    @Override
    public String getKeyStorePassword() throws Security.KeyStoreManagerException {
        // Fetches the key store data on first use and falls back to the persisted old value when
        // the fetch has not succeeded.
        initKeyStoreManager();
        return keyStorePassword == null ? oldKeyStorePassword : keyStorePassword;
    }

    @Override
    public String getKeyAlias() throws Security.KeyStoreManagerException {
        initKeyStoreManager();
        return keyAlias == null ? oldKeyAlias : keyAlias;
    }

    @Override
    public String getKeyPassword() throws Security.KeyStoreManagerException {
        initKeyStoreManager();
        return keyPassword == null ? oldKeyPassword : keyPassword;
    }

    /**
     * File name for the key store, numbered by the store id in groups of 1000...
     * @return
     */
    @Override
    public String getKeyStoreFilename() {
        // Worked example: an id of 2500 leaves a remainder of 500, so (2500 - 500) / 1000 + 1 = 3
        // and the file is "./selnotoKeyStore3". Ids 0 to 999 map to file 1 and ids 1000 to 1999 to
        // file 2.
        long remainder = getId() % 1000L;
        return "./selnotoKeyStore" + (1L + (getId() -remainder)/1000L);
    }

    /**
     * Lazy fetch of key store data with a check outside the lock and again inside, so only one
     * thread calls the server. Success copies the values into the persisted old fields and queues
     * a store save. A failure is logged and leaves the password null, so the next call tries
     * again.
     */
    private void initKeyStoreManager() throws Security.KeyStoreManagerException {
        if (keyStorePassword == null) {
            synchronized (keyStoreManagerExceptionClassName) {
                if (keyStorePassword == null) {
                    StoreClient storeClient = new StoreClient();
                    StoreRest.KeyStoreManagerPasswords keyStoreManagerPasswords;
                    try {
                        keyStoreManagerPasswords = storeClient.getKeyStoreManagerData(this);
                        this.keyStorePassword = keyStoreManagerPasswords.getKeyStorePassword();
                        this.keyAlias = keyStoreManagerPasswords.getKeyAlias();
                        this.keyPassword = keyStoreManagerPasswords.getKeyPassword();
                        this.oldKeyStorePassword = keyStorePassword;
                        this.oldKeyAlias = keyAlias;
                        this.oldKeyPassword = keyPassword;
                        Manager.getStoreManager().saveStoreLater();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    public void saveStore() {
        synchronized (storageLock) {
            // A full snapshot: the epoch date asks getData for everything, which is saved under a
            // new unique name.
            StoreRest.GetDataInput getDataInput = new StoreRest.GetDataInput();
            getDataInput.setDateUpdated(new Date(0));

            try {
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                DataResponse dataResponse = com.selnoto.touchscreen.rest.internal.StoreRest.getData(this, getDataInput);
                long millis = getSaveStoreMillis();
                Storage.saveObject(dataResponse, StoreManager.storePathPrefix + "store_" + millis + ".dat");
                try {
                    String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                    if (list != null) {
                        // Every other store_ file is then deleted, so the full snapshot replaces
                        // all the incremental files; a file that fails to delete is logged and
                        // skipped.
                        for (String file : list) {
                            if (file.indexOf("store_") != -1 && ! file.equals("store_" + millis + ".dat")) {
                                try {
                                    Storage.deleteObject(StoreManager.storePathPrefix + file);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    protected void saveStore(Mappable mappable) {
        // Saves one object incrementally and counts files afterwards.
        saveStore(mappable, true);
    }

    protected void saveStore(Mappable mappable, boolean checkFileCount) {
        synchronized (storageLock) {
            try {
                // Wraps one object in a DataResponse stamped with the current time and the store's
                // update date.
                DataResponse dataResponse = new DataResponse();
                ArrayList<Map> data = new ArrayList<>();
                long millis = System.currentTimeMillis();
                dataResponse.setCurrentTime(new Date(millis));
                dataResponse.setDateUpdated(getStoreDateUpdated());
                data.add(mappable.write(new MappingFactoryAdapter(this, this, this), true));
                dataResponse.setData(data);
                saveStore(dataResponse, checkFileCount);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    protected void saveStore(DataResponse dataResponse, boolean checkFileCount) {
        synchronized (storageLock) {
            try {
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                long millis = getSaveStoreMillis();
                Storage.saveObject(dataResponse, StoreManager.storePathPrefix + "store_" + millis + ".dat");
                if (checkFileCount) {
                    try {
                        String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                        // More than 100 files makes a full snapshot, which deletes the incremental
                        // ones. Example: the 101st file leaves one file after saveStore runs.
                        if (list.length > 100) {
                            saveStore();
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    // Returns a timestamp later than every saved store file and not used by an existing file.
    private long getSaveStoreMillis() {
        // Reads the number in each "store_<millis>.dat" name and moves past the highest. Example:
        // existing store_500.dat with the clock at 400 gives 501. Names already taken are stepped
        // over as well.
        long millis, lastMillis = 0;
        millis = System.currentTimeMillis();
        try {
            String[] list = FileSystemStorage.getInstance().listFiles(Storage.getPath(StoreManager.storePathPrefix));
            if (list != null) {
                for (String file : list) {
                    if (file.startsWith("store_")) {
                        try {
                            // The prefix and the four-character ".dat" suffix are cut off; a name
                            // that is not a number is logged and ignored.
                            long currentMillis = Long.parseLong(file.substring("store_".length(), file.length() - 4));
                            if (currentMillis > lastMillis) {
                                lastMillis = currentMillis;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(e);
                        }
                    }
                }
            }
            if (lastMillis > millis) {
                millis = lastMillis + 1l;
            }
            while (Storage.exists(StoreManager.storePathPrefix + "store_" + millis + ".dat")) {
                ++millis;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return millis;
    }

    public long getNetSales(Attendance attendance) {
        // Sums total minus tax for non-future orders owned by the attendance's user and created at
        // or after its final start.
        long netSales = 0;
        for (Enumeration e = Manager.getOrderManager().getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if (! order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(attendance.getUser()) && order.getLocalCreated() >= attendance.getFinalStart().getTime()) {
                netSales += (order.getTotal() - order.getTax());
            }
        }
        return netSales;
    }

    public void updateAttendanceDetails(CashInOut cashInOut) {
        // Takes the attendance lock and then the cash-in-out lock, the reverse of clockIn, which
        // reaches the cash-in-out lock only after leaving the attendance lock.
        synchronized (getAttendanceLock()) {
            synchronized (getCashInOutLock()) {
                // Cash tips add gratuity and tips both in and out of the drawer. Non-cash tips
                // subtract every card discount. Example: non-cash tip 1000 with a credit discount
                // of 30 gives 970.
                long cashTip = cashInOut.getCashGratuity() + cashInOut.getCashGratuityInCashDrawer() + cashInOut.getCashTip() + cashInOut.getCashTipInCashDrawer();
                long nonCashTip = cashInOut.getNonCashTip() + cashInOut.getNonCashGratuity() - (cashInOut.getCreditDiscountAmount() + cashInOut.getExtCreditDiscountAmount() + cashInOut.getOnlineCreditDiscountAmount() + cashInOut.getDebitDiscountAmount() + cashInOut.getExtDebitDiscountAmount());
                CashInOut.Sales sales = cashInOut.getSales(Manager.getOrderManager());
                // Nothing changes when tips, gross sales and tax are all zero.
                if (cashTip != 0 || nonCashTip != 0 || sales.gross != 0 || sales.tax != 0) {
                    User user = (User)cashInOut.getUser();
                    Attendance a = null;
                    // The attendance comes from the record's link, else the current clocked-in
                    // record, else the user's record with the latest start.
                    if (cashInOut.getAttendanceRemoteId() != null && cashInOut.getAttendanceRemoteId().length() > 0) {
                        a = (Attendance)getAttendance(cashInOut.getAttendanceRemoteId());
                    }
                    if (a == null) {
                        if (isClockedIn(user)) {
                            a = getClockedInAttendance(user);
                        } else {
                            Vector av = getAttendanceVector(user);
                            if (av.size() > 0) {
                                for (Enumeration e = av.elements(); e.hasMoreElements();) {
                                    Attendance current = (Attendance)e.nextElement();
                                    if (a == null || a.getFinalStart().getTime() < current.getFinalStart().getTime()) {
                                        a = current;
                                    }
                                }
                            }
                        }
                    }
                    if (a != null) {
                        // Cash tips are added only with MODULE_TIP_POOLING; non-cash tips,
                        // delivery charges, gross sales and tax are always added.
                        if (Boolean.parseBoolean(getParam("MODULE_TIP_POOLING"))) {
                            a.setCashTips(a.getCashTips() + cashTip);
                        }
                        a.setNonCashTips(a.getNonCashTips() + nonCashTip);
                        a.setDeliveryCharges(a.getDeliveryCharges() + cashInOut.getDeliveryCharges());

                        a.setGrossSales(a.getGrossSales() + sales.gross);
                        a.setTax(a.getTax() + sales.tax);
                        a.setLastUpdated();
                        // Links the cash-out to the chosen attendance so later updates find the
                        // same record.
                        cashInOut.setAttendanceRemoteId(a.getRemoteId());
                        Manager.getStoreManager().fireEvent(a);
                        Manager.getStoreManager().saveStoreLater(a);
                        Manager.getStoreManager().saveStoreLater(cashInOut);
                    }
                }
            }
        }
    }

    public int getQSOrderTypeSupportedCount() {
        // Counts the supported quick sale order types; eight types are checked, so the result
        // ranges from 0 to 8.
        int count = 0;
        if (isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_DRIVE_THRU)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_PICK_UP)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_CATERING)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_RETAIL)) {
            count++;
        }
        if (isOrderTypeSupported(CustomerOrder.TYPE_CURBSIDE)) {
            count++;
        }
        return count;
    }

    @Override
    public Collection<com.selnoto.User> getStoreGroupDisabledUsers(com.selnoto.Store store) throws Exception {
        // Always an empty list here.
        return new ArrayList<com.selnoto.User>();
    }

    @Override
    public boolean isClockInAllowed(com.selnoto.Store store, com.selnoto.User user, Date clockInDate) throws Exception {
        // Always allows the clock-in; clockIn applies the real checks.
        return true;
    }

    public Terminal getTerminal(PaymentTerminal paymentTerminal) {
        // First enabled terminal whose payment terminal has the same id; null when none.
        Terminal terminal = null;
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            Terminal current = (Terminal)e.nextElement();
            if (! current.isDisabled() && current.getPaymentTerminal() != null && current.getPaymentTerminal().getId() == paymentTerminal.getId()) {
                terminal = current;
                break;
            }
        }
        return terminal;
    }

    @Override
    public void setBatchId(long batchId) {
        Log.p("setBatchId: " + batchId);
        // Read before the base setter, so only an actual change reaches the code below.
        long currentBatchId = getBatchId();
        super.setBatchId(batchId);
        // A new batch id goes to the integration and display managers when they exist. Announcer
        // statuses from earlier batches are removed from kitchen displays, printers and the
        // database; a database error is only logged.
        if (currentBatchId != batchId) {
            IntegrationManager integrationManager = Manager.getIntegrationManager();
            if (integrationManager != null) {
                integrationManager.setBatchId(batchId);
            }
            KVDManager kvdManager = Manager.getKVDManager();
            if (kvdManager != null) {
                kvdManager.setBatchId(batchId);
            }
            for (com.selnoto.KitchenDisplay kitchenDisplay : getKitchenDisplays()) {
                kitchenDisplay.removeAllAnnouncerStatusBeforeCurrentBatch(this);
            }
            for (com.selnoto.Printer printer : getPrinters()) {
                printer.removeAllAnnouncerStatusBeforeCurrentBatch(this);
            }
            try {
                AnnouncerStatus.deleteAllBeforeCurrentBatch(Manager.getDatabase(), this);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
}
