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

/**
 * Touchscreen-side store that acts as its own UserManager and rebuilds its state from server maps.
 * It deletes any local children that the incoming map no longer lists.
 */
public class Store extends com.selnoto.Store implements UserManager, PermissionManager, SettableId, Security.TrustedHostNames, Security.KeyStoreManager {

    private static final String KEY_STORE_FILENAME = "./selnotoKeyStore";
    /**
     * Holds the runtime class name, computed once when the class loads, from a throwaway instance.
     */
    private static final String keyStoreManagerExceptionClassName = new Security.KeyStoreManagerException("").getClass()
            .getName();
    private static final Object storageLock = new Object();
    public static boolean checkTerminalsReachable = true;
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";
    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<>();
    /**
     * Static, so refresh times are shared by every Store instance.
     */
    protected static final Hashtable<Terminal, Long> terminalLastRefreshed = new Hashtable<>();
    protected static final String storeFilenamePrefix = "store_";
    protected Hashtable<Long, com.selnoto.security.Permission> permissions = new Hashtable<>();
    protected Vector<com.selnoto.Section> sections = new Vector<>(10);
    protected Vector<com.selnoto.Schedule> schedules = new Vector<>();
    protected Vector inventoryChangeReasons = new Vector<>();
    protected boolean storeChangesPending = false;
    protected Long localOpenedById = null;
    protected Date localOpenedOn = null;
    protected Long localOpenedFromId = null;
    protected long localCreditCardDiscountRate = 0L;
    protected long localOnlineCreditCardDiscountRate = 0L;
    protected long localDebitCardDiscountRate = 0L;
    protected final Map<String, String> localExchangeRates = new HashMap<>();
    protected long openedById;
    protected long openedFromId;
    protected ArrayList<ArrayList<String>> lastCloseReport = null;
    protected String lastClosingMessage = null;

    protected transient String keyStoreManagerPassword = null;
    
    /**
     * Volatile so a password written by one thread is visible to others without locking.
     */
    protected transient volatile String keyStorePassword = null;
    
    protected transient String keyAlias = null;
    
    protected transient String keyPassword = null;

    protected String oldKeyStorePassword = null;
    
    protected String oldKeyAlias = null;
    
    protected String oldKeyPassword = null;

    public Store() {
        super();
        
        // The store serves as its own UserManager, which is why it implements that interface.
        this.userManager = this;
    }

    public Store(long id) {
        // Chains to the no-arg constructor so userManager is set here too.
        this();

        // Default dateUpdated to the epoch.
        this.dateUpdated = new Date(0);
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Remember the current logo paths so stale files can be deleted after reading.
        String logoFullPath = getLogoFullPath();
        String receiptLogoFullPath = getReceiptLogoFullPath();

        // A higher incoming batchId closes the current batch first, while the old id is still set,
        // and then tells the order manager the new id. For example, a local id of 41 and an
        // incoming 42 closes and notifies with 42. An equal or lower id skips both. The map must
        // contain batchId, because the Long is unboxed for the comparison.
        if (mappingFactory.getLong(map, "batchId") > getBatchId()) {
            // Captured before close() so the same order manager instance receives the batch change
            // afterwards.
            OrderManager orderManager = Manager.getOrderManager();
            close();
            if (orderManager != null) {
                orderManager.batchIdChange(mappingFactory.getLong(map, "batchId"));
            }                
        }
        // Set unconditionally, so a lower incoming batchId is accepted without closing anything.
        setBatchId(mappingFactory.getLong(map, "batchId"));
        setLastArchivedBatchId(mappingFactory.getLong(map, "lastArchivedBatchId"));
        super.read(mappingFactory, map);
        // -1 marks "no id" when the key is absent.
        setOpenedById(map.get("openedById") == null ? -1 : mappingFactory.getLong(map, "openedById").longValue());
        if(map.get("openedBy") == null) {
            setOpenedBy(null);
        } else {
            try {
                // When the user resolves locally, the object is kept and the raw id is cleared to
                // -1. Otherwise the raw id is kept, so the reference survives until that user
                // exists. On an exception, only the log entry is added, and openedById keeps the
                // value set above.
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
        setOpenedFrom(map.get("openedFrom") == null ? null : (Terminal)mappingFactory.get(Terminal.class, mappingFactory.getLong(map, "openedFrom").longValue()));
        // The raw openedFrom id is kept only when no openedFromId was sent and the terminal could
        // not be resolved.
        if(openedFromId == -1 && openedFrom == null && map.get("openedFrom") != null) {
            setOpenedFromId(mappingFactory.getLong(map, "openedFrom"));
        }
        setOpenedOn(mappingFactory.getDate(map, "openedOn"));
        
        // Assigned directly, so an absent key leaves these fields null.
        localOpenedById = mappingFactory.getLong(map, "localOpenedById");
        setLocalOpenedOn(mappingFactory.getDate(map, "localOpenedOn"));
        localOpenedFromId = mappingFactory.getLong(map, "localOpenedFromId");
        
        // An absent rate defaults to 0 rather than keeping the previous value.
        setLocalCreditCardDiscountRate(map.get("localCreditCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localCreditCardDiscountRate").longValue());
        setLocalOnlineCreditCardDiscountRate(map.get("localOnlineCreditCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localOnlineCreditCardDiscountRate").longValue());
        setLocalDebitCardDiscountRate(map.get("localDebitCardDiscountRate")== null ? 0L : mappingFactory.getLong(map, "localDebitCardDiscountRate").longValue());

        // Local exchange rates are replaced only when the key is present. An absent key keeps the
        // current rates.
        if(map.get("localExchangeRates") != null) {
            setLocalExchangeRates((Map)map.get("localExchangeRates"));
        }

        // The old key values are overwritten only when present, so read never clears them. Unlike
        // the transient key fields, these are carried through the map.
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
            // Files are deleted only when the path became null. A changed non-null path is handled
            // in readCollections instead.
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
    
    @SuppressWarnings("unchecked")
    @Override
    protected void readCollections(MappingFactory f, Map m) throws Exception {
        // Compare the CashInOutPettyCashTypes
        List<Map> cashInOutPettyCashTypesMap = m.get("cashInOutPettyCashTypes") == null ? new ArrayList() : (List)m.get("cashInOutPettyCashTypes");
        ArrayList<String> cashInOutPettyCashTypes = new ArrayList<String>();
        ArrayList<CashInOutPettyCashType> removableCashInOutPettyCashTypes = new ArrayList<CashInOutPettyCashType>();
        // Removing and then re-adding replaces an equal existing type with the fresh copy and
        // moves it to the end. Stale types are detected by name, not by id.
        for(Map t : cashInOutPettyCashTypesMap) {
            CashInOutPettyCashType type = f.create(CashInOutPettyCashType.class, t);
            this.cashInOutPettyCashTypes.remove(type);
            this.cashInOutPettyCashTypes.addElement(type);
            cashInOutPettyCashTypes.add(type.getName());
        }
        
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
            // The fetch uses the parsed id, so the element is looked up after the deletions above.
            Comp t = (Comp)getComp(Long.parseLong(compsMap.get(index)));
            moveTo(t, index);
        }

        // Compare the Discounts
        List<String> discountsMap = m.get("discounts") == null ? new ArrayList<String>() : (List)m.get("discounts");
        ArrayList<Discount> removableDiscountsMap = new ArrayList<Discount>();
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
        for(Enumeration e = getMenus(); e.hasMoreElements();) {
            Menu t = (Menu)e.nextElement();
            if(!menusMap.contains(Long.toString(t.getId()))) {
                removableMenusMap.add(t);
            }
        }
        for(Menu t : removableMenusMap) {
            // The menu's dependent side items, ingredients, charges and sections are removed
            // before the menu itself is deleted.
            removeSideItems(t);
            removeAddlIngredients(t);
            removePreparationCharges(t);
            removeSections(t);
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Put the Menus into the received order.
        for(int index = 0; index < menusMap.size(); index++) {
            Menu t = (Menu)getMenu(Long.parseLong(menusMap.get(index)));
            moveTo(t, index);
        }
        
        // Compare the Messages
        List<String> messagesMap = m.get("messages") == null ? new ArrayList<String>() : (List)m.get("messages");
        ArrayList<Message> removableMessagesMap = new ArrayList<Message>();
        for(Enumeration e = getMessages(); e.hasMoreElements();) {
            Message t = (Message)e.nextElement();
            if(!messagesMap.contains(Long.toString(t.getId()))) {
                removableMessagesMap.add(t);
            }
        }
        // Messages are pruned but not reordered.
        for(Message t : removableMessagesMap) {
            try {t.getSerializer(Factory.getInstance()).delete();} catch(Exception e) {}
        }

        // Compare the PaymentTypes
        Map<String, Map> paymentTypesMap = m.get("paymentTypes") == null ? new HashMap<String, Map>() : (Map)m.get("paymentTypes");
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
        for(Map.Entry<String, Map> entry : paymentTypesMap.entrySet()) {
            com.selnoto.Store.PaymentTypeProperties t = f.create(com.selnoto.Store.PaymentTypeProperties.class, (Map)entry.getValue());
            paymentTypes.put(Integer.parseInt(entry.getKey()), t);
        }        

        // Compare the Taxes
        List<String> taxesMap = m.get("taxes") == null ? new ArrayList<String>() : (List)m.get("taxes");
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
            // The first delete attempt happens before any items are touched. Items are stripped of
            // the tax only when that attempt throws.
            try { t.getSerializer(Factory.getInstance()).delete(); 
            } catch(Exception e) {
                for(Enumeration i = getItems(); i.hasMoreElements();) {
                    Item ix = (Item)i.nextElement();
                    ix.removeTaxAmount(t);
                    ix.removeAdditionTaxAmount(t);
                }
                // A second failure is ignored, and the tax stays in place.
                try { t.getSerializer(Factory.getInstance()).delete(); } catch(Exception ex) {}
            }
        }

        // Compare the Terminals
        List<String> terminalsMap = m.get("terminals") == null ? new ArrayList<String>() : (List)m.get("terminals");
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
        ArrayList<PreparationGroup> removablePrepationGroupsMap = new ArrayList<PreparationGroup>();
        // Entries are compared against the received ids the same way as the other collections.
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
            PreparationGroup t = (PreparationGroup)getPreparationGroup(Long.parseLong(preparationGroupsMap.get(index)));
            moveTo(t, index);
        }

        // Compare the Areas
        List<String> areasMap = m.get("areas") == null ? new ArrayList<String>() : (List)m.get("areas");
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
        
        // The passwords are cleared and refilled inside one lock, so a reader holding the same
        // lock never sees an empty list mid-update. A missing key leaves the list empty.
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

         // The old logo file is deleted only once the store is loaded and the path really changes.
         // This must run before setLogoPath, because getLogoFullPath still points at the old file
         // here. A null incoming path counts as a change.
         if(Manager.getStore().isLoaded() &&
            getLogoPath() != null && getLogoPath().length() > 0 && 
                !getLogoPath().equals((String)m.get("logoPath"))) {
            try {Selnoto.deleteFile(getLogoFullPath());} catch(Exception e) {
                Log.e(e);
            }
        }
        // Always assigned, so an absent logoPath clears the path.
        setLogoPath((String)m.get("logoPath"));
        setLogoMimeType((String)m.get("logoMimeType"));
        setLogoLastModifiedOnServer(f.getLong(m, "logoLastModifiedOnServer"));
        
        if(Manager.getStore().isLoaded() &&
           getReceiptLogoPath() != null && getReceiptLogoPath().length() > 0 && 
                !getReceiptLogoPath().equals((String)m.get("receiptLogoPath"))) {
            try {Selnoto.deleteFile(getReceiptLogoFullPath());} catch(Exception e) {
                Log.e(e);
            }
        }
        // Always assigned, so an absent receiptLogoPath clears the path.
        setReceiptLogoPath((String)m.get("receiptLogoPath"));
        setReceiptLogoMimeType((String)m.get("receiptLogoMimeType"));
        setReceiptLogoLastModifiedOnServer(f.getLong(m, "receiptLogoLastModifiedOnServer"));
    }

}
