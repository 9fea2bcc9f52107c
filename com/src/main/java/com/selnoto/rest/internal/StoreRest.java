/*
 * Builds an incremental sync payload for one store and defines the mappable request and response
 * types exchanged with it. getData walks every collection the store exposes in a fixed order and
 * passes each object to get. get recurses into nested menu, section and main-item children, then
 * writes an object to a map only when isUpdated finds it created or changed after the caller's
 * dateUpdated. A single updated list, shared across the whole walk, records each object already
 * written so later passes skip it, and getPettyCash reads that list to emit petty cash only for
 * drawers written earlier in the same call. getMappingFactoryAdapter only throws here, so a
 * subclass must supply the factory before getData or get can run.
 */
package com.selnoto.rest.internal;

import com.codename1.util.Base64;
import com.selnoto.Announcer;
import com.selnoto.Area;
import com.selnoto.Attendance;
import com.selnoto.AuthRequest;
import com.selnoto.BroadcastMessage;
import com.selnoto.CashDrawer;
import com.selnoto.CashInOut;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.Charity;
import com.selnoto.ComboGroup;
import com.selnoto.Comp;
import com.selnoto.CustomMeasurementUnit;
import com.selnoto.CustomPaymentType;
import com.selnoto.Discount;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.KitchenDisplay;
import com.selnoto.MainItem;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.Menu;
import com.selnoto.Message;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Preparation;
import com.selnoto.PreparationGroup;
import com.selnoto.Printer;
import com.selnoto.Recipe;
import com.selnoto.RecipeGroup;
import com.selnoto.Safe;
import com.selnoto.Schedule;
import com.selnoto.Section;
import com.selnoto.SideItem;
import com.selnoto.Store;
import com.selnoto.Tax;
import com.selnoto.Terminal;
import com.selnoto.User;
import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rule.Rule;
import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.security.Role;
import com.selnoto.security.Security;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own; each getData call builds a fresh result list and a fresh updated
 * list, so separate calls share no lists.
 */
public class StoreRest {
    
    /**
     * Returns the maps for every store object created or changed after input's dateUpdated, in a
     * fixed order: the store, layout, taxes, security, users, inventory, pricing, cash handling,
     * alerts and messages, then items, menus and devices. The input must carry a non-null
     * dateUpdated, since each comparison reads its getTime. An exception from any step other than
     * a group-disabled user propagates to the caller, and no partial list is returned.
     */
    protected ArrayList<Map> getData(Store store, PermissionManager permissionManager, GetDataInput input) throws Exception {
        ArrayList<Map> data = new ArrayList<>();
        // Shared by every get call below. isUpdated returns false for anything already in it, so
        // an object reached by two paths is written only the first time get reaches it.
        // getPettyCash relies on it to know which drawers were written.
        ArrayList<SerializableAdapter> updated = new ArrayList<>();
        Date dateUpdated = input.getDateUpdated();
        // Obtained once for the group-disabled user handling; the base getMappingFactoryAdapter
        // throws, so this line fails unless a subclass overrides it.
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        // The store's own map comes first; isUpdated also counts its parameter dates, petty cash
        // type date and loyalty object when deciding whether to include it.
        data.addAll(get(store, store, updated, dateUpdated));
        Enumeration areaShapesEnum = store.getAreaShapes();
        while(areaShapesEnum.hasMoreElements()){
            data.addAll(get(store, (AreaShape)areaShapesEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration areaLocationsEnum = store.getAreaLocations();
        while(areaLocationsEnum.hasMoreElements()){
            data.addAll(get(store, (AreaLocation)areaLocationsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration areasEnum = store.getAreas();
        while(areasEnum.hasMoreElements()){
            data.addAll(get(store, (Area)areasEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration taxesEnum = store.getTaxes();
        while(taxesEnum.hasMoreElements()){
            data.addAll(get(store, (Tax)taxesEnum.nextElement(), updated, dateUpdated));
        }
        
        // Permissions are taken from the supplied permission manager rather than from the store.
        Enumeration permissionsEnum = permissionManager.getPermissions();
        while(permissionsEnum.hasMoreElements()){
            data.addAll(get(store, (Permission)permissionsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration rolesEnum = store.getRoles();
        while(rolesEnum.hasMoreElements()){
            data.addAll(get(store, (Role)rolesEnum.nextElement(), updated, dateUpdated));
        }
        
        for(User user : store.getUsers()){
            // Root users are never sent, and a super user is sent only when getStore() has a
            // non-zero id. In either case the user must also have getStore(false) null or with a
            // non-zero id, or hold at least one role in its security for this store. For example,
            // a non-root user whose getStore(false) has id 0 and who has no role here is left out.
            if(!user.isRoot() && (!user.isSuperUser() || user.getStore().getId() != 0L) && 
                    (user.getStore(false) == null || user.getStore(false).getId() != 0L 
                    || user.getSecurity(store) != null && user.getSecurity(store).getRoles().hasMoreElements())){
                data.addAll(get(store, user, updated, dateUpdated));
            }
        }
        // An exception for one group-disabled user is logged and only that user is skipped. The
        // remaining group-disabled users are still processed, so getData never fails here.
        for(User user : store.getStoreGroupDisabledUsers()){
            try {
                // Same root and super-user filter as above but without the store-id and role test,
                // so a group-disabled user is sent even with no role in this store.
                if(!user.isRoot() && (!user.isSuperUser() || user.getStore().getId() != 0L)){
                    // get may return more than the user's own map, so the @class entry is used to
                    // pick out the user map itself; both class names are matched.
                    ArrayList<Map> list = get(store, user, updated, dateUpdated);
                    for(Map map : list){
                        if(map.get("@class") != null && (((String)map.get("@class")).equals("com.selnoto.User") || ((String)map.get("@class")).equals("com.restoware.User"))){
                            // Only user maps that get actually returned, meaning the user passed
                            // isUpdated, receive the disabled date; an unchanged group-disabled
                            // user contributes nothing.
                            factory.put(map, "disabled", new Date());
                        }
                    }
                    // All maps returned by get are kept, not only the stamped user map.
                    data.addAll(list);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        for(CustomMeasurementUnit customMeasurementUnit : store.getCustomMeasurementUnits()){
            data.addAll(get(store, customMeasurementUnit, updated, dateUpdated));
        }
        Enumeration ingredientsEnum = store.getIngredients();
        while(ingredientsEnum.hasMoreElements()){
            data.addAll(get(store, (Ingredient)ingredientsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration preparationsEnum = store.getPreparations();
        while(preparationsEnum.hasMoreElements()){
            data.addAll(get(store, (Preparation)preparationsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration preparationGroupsEnum = store.getPreparationGroups();
        while(preparationGroupsEnum.hasMoreElements()){
            data.addAll(get(store, (PreparationGroup)preparationGroupsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration recipesEnum = store.getRecipes();
        while(recipesEnum.hasMoreElements()){
            data.addAll(get(store, (Recipe)recipesEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration recipeGroupsEnum = store.getRecipeGroups();
        while(recipeGroupsEnum.hasMoreElements()){
            data.addAll(get(store, (RecipeGroup)recipeGroupsEnum.nextElement(), updated, dateUpdated));
        }

        // Comps are walked here and again at the end of the method; each comp written here is in
        // updated by then, so the later pass skips it.
        Enumeration compsEnum = store.getComps();
        while(compsEnum.hasMoreElements()){
            data.addAll(get(store, (Comp)compsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration discountsEnum = store.getDiscounts();
        while(discountsEnum.hasMoreElements()){
            data.addAll(get(store, (Discount)discountsEnum.nextElement(), updated, dateUpdated));
        }
        
        // Cash drawers must be walked before the petty cash pass below, because getPettyCash only
        // emits entries for drawers this pass put into updated.
        Enumeration cashDrawersEnum = store.getCashDrawers();
        while(cashDrawersEnum.hasMoreElements()){
            data.addAll(get(store, (CashDrawer)cashDrawersEnum.nextElement(), updated, dateUpdated));
        }
        
        for(PaymentTerminal paymentTerminal : store.getPaymentTerminals()){
            data.addAll(get(store, paymentTerminal, updated, dateUpdated));
        }
        Enumeration terminalsEnum = store.getTerminals();
        while(terminalsEnum.hasMoreElements()){
            data.addAll(get(store, (Terminal)terminalsEnum.nextElement(), updated, dateUpdated));
        }
        // Second walk over the same drawers. For example, if drawer A changed and drawer B did
        // not, only A's petty cash is considered, and of those entries only the ones created or
        // changed after dateUpdated are written.
        Enumeration pettyCashDrawersEnum = store.getCashDrawers();
        while(pettyCashDrawersEnum.hasMoreElements()){
            data.addAll(getPettyCash(store, (CashDrawer)pettyCashDrawersEnum.nextElement(), updated, dateUpdated));
        }
        
        // Holds the store's attendance lock for the whole walk, so code that changes attendance
        // under the same lock waits until the enumeration ends.
        synchronized (store.getAttendanceLock()) {
            Enumeration attendanceEnum = store.getAttendance();
            while (attendanceEnum.hasMoreElements()) {
                data.addAll(get(store, (Attendance) attendanceEnum.nextElement(), updated, dateUpdated));
            }
        }
        
        // Same pattern with the cash in/out lock: the enumeration is only walked while that lock
        // is held.
        synchronized (store.getCashInOutLock()) {
            Enumeration cashInOutEnum = store.getCashInOut();
            while (cashInOutEnum.hasMoreElements()) {
                data.addAll(get(store, (CashInOut) cashInOutEnum.nextElement(), updated, dateUpdated));
            }
        }
        
        // Petty cash types are gated twice: the store's petty cash type date must be after
        // dateUpdated, and then each type must pass isUpdated itself. With dateUpdated at 5000 ms
        // and the store date at 4000, no types are sent even if one type's own date is 6000.
        if(store.getPettyCashTypeDateUpdated().getTime() > dateUpdated.getTime()){
            for(CashInOutPettyCashType type : store.getCashInOutPettyCashTypes()){
                data.addAll(get(store, type, updated, dateUpdated));
            }
        }
        
        Enumeration safesEnum = store.getSafes();
        while(safesEnum.hasMoreElements()){
            data.addAll(get(store, (Safe)safesEnum.nextElement(), updated, dateUpdated));
        }

        Enumeration alertsEnum = store.getAlerts();
        while (alertsEnum.hasMoreElements()) {
            AlertAdapter alert = (AlertAdapter) alertsEnum.nextElement();
            data.addAll(get(store, alert, updated, dateUpdated));
        }

        Enumeration rulesEnum = store.getRules();
        while (rulesEnum.hasMoreElements()) {
            data.addAll(get(store, (Rule)rulesEnum.nextElement(), updated, dateUpdated));
        }
        
        Enumeration messagesEnum = store.getMessages();
        while(messagesEnum.hasMoreElements()){
            data.addAll(get(store, (Message)messagesEnum.nextElement(), updated, dateUpdated));
        }
        
        Enumeration authRequestsEnum = store.getAuthRequests();
        while(authRequestsEnum.hasMoreElements()){
            data.addAll(get(store, (AuthRequest)authRequestsEnum.nextElement(), updated, dateUpdated));
        }

        Enumeration broadcastMessagesEnum = store.getBroadcastMessages();
        while(broadcastMessagesEnum.hasMoreElements()){
            data.addAll(get(store, (BroadcastMessage)broadcastMessagesEnum.nextElement(), updated, dateUpdated));
        }

        for(CustomPaymentType customPaymentType : store.getCustomPaymentTypes()){
            data.addAll(get(store, customPaymentType, updated, dateUpdated));
        }
        for(Charity charity : store.getCharities()){
            data.addAll(get(store, charity, updated, dateUpdated));
        }
        
        Enumeration comboGroupsEnum = store.getComboGroups();
        while(comboGroupsEnum.hasMoreElements()){
            data.addAll(get(store, (ComboGroup)comboGroupsEnum.nextElement(), updated, dateUpdated));
        }
        
        Enumeration itemsEnum = store.getItems();
        while(itemsEnum.hasMoreElements()){
            data.addAll(get(store, (Item)itemsEnum.nextElement(), updated, dateUpdated));
        }
        Enumeration menusEnum = store.getMenus();
        while(menusEnum.hasMoreElements()){
            data.addAll(get(store, (Menu)menusEnum.nextElement(), updated, dateUpdated));
        }
        // When a printer is written, get also writes its backup printers without checking their
        // own dates.
        for(Printer printer : store.getPrinters()){
            data.addAll(get(store, printer, updated, dateUpdated));
        }
        for(KitchenDisplay kitchenDisplay : store.getKitchenDisplays()){
            data.addAll(get(store, kitchenDisplay, updated, dateUpdated));
        }
        // Final comp pass: only comps not already in updated can be written here, and each is
        // still subject to isUpdated.
        Enumeration lastCompsEnum = store.getComps();
        while(lastCompsEnum.hasMoreElements()){
            data.addAll(get(store, (Comp)lastCompsEnum.nextElement(), updated, dateUpdated));
        }
        
        return data;
    }
    
    /**
     * Returns the maps for one object and its nested children, with children placed first. Menus,
     * sections and main items recurse into their sections, schedules, subsections and default
     * sides whether or not the parent changed, so a changed child is sent even under an unchanged
     * parent. The object's own map is added last, and only if isUpdated accepts it, after which
     * the object is recorded in updated.
     */
    protected ArrayList<Map> get(Store store, SerializableAdapter serializableAdapter, ArrayList<SerializableAdapter> updated, Date dateUpdated){
        ArrayList<Map> result = new ArrayList<>();
        // Fetched on every call, including each recursive one; throws unless
        // getMappingFactoryAdapter is overridden.
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        // A menu's sections and schedules are visited even when the menu is unchanged, and each
        // one goes through its own isUpdated check.
        if(serializableAdapter instanceof Menu){
            Menu menu = (Menu)serializableAdapter;
            for(Section section : menu.getSections()){
                result.addAll(get(store, section, updated, dateUpdated));
            }  
            Enumeration schedulesEnum = menu.getSchedules();
            while(schedulesEnum.hasMoreElements()){
                result.addAll(get(store, (Schedule)schedulesEnum.nextElement(), updated, dateUpdated));
            }
        }
        // Applies both to sections reached from a menu and to nested subsections, recursing to any
        // depth.
        if(serializableAdapter instanceof Section){
            Section section = (Section)serializableAdapter;
            for(Section subSection : section.getSections()){
                result.addAll(get(store, subSection, updated, dateUpdated));
            }  
        }
        // Default sides of a main item are written ahead of the item itself; sides already in
        // updated are skipped.
        if(serializableAdapter instanceof MainItem){
            MainItem mainItem = (MainItem)serializableAdapter;
            Enumeration sidesEnum = mainItem.getDefaultSides();
            while(sidesEnum.hasMoreElements()){
                result.addAll(get(store, (SideItem)sidesEnum.nextElement(), updated, dateUpdated));
            }
        }
        // Checked only after the children are handled, which is what puts children before the
        // parent in the result.
        if(isUpdated(store, serializableAdapter, updated, dateUpdated)){
            if(serializableAdapter instanceof Printer){
                Printer printer = (Printer)serializableAdapter;
                // Backup printers are written straight through write, without isUpdated and
                // without being added to updated, and only when the primary printer itself passed
                // isUpdated.
                Enumeration backupsEnum = printer.getBackupPrinters();
                while(backupsEnum.hasMoreElements()){
                    Printer backup = (Printer)backupsEnum.nextElement();
                    result.add(backup.write(factory, false));
                }
            }
            if(serializableAdapter instanceof Announcer){
                Announcer announcer = (Announcer)serializableAdapter;
                // Dependent announcers are handled like backup printers: written directly ahead of
                // the announcer, with no date check and no entry in updated.
                for(Announcer dependent : announcer.getDependentAnnouncers()){
                    result.add(dependent.write(factory, false));
                }
            }
            // forStorage is false for every map produced by this method.
            result.add(serializableAdapter.write(factory, false));
            // Recording the object here is what makes later isUpdated calls for it return false
            // within this getData call.
            updated.add(serializableAdapter);
        }  
        return result;
    }
    
    /**
     * Returns false at once if the object is already in updated; otherwise returns true when its
     * creation or update time is strictly later than dateUpdated. For example, with dateUpdated at
     * 1000 ms, an object updated at 1000 is skipped and one updated at 1001 is sent. Stores,
     * comps, roles and users also consult extra dates or related objects, but only when the
     * object's own dates are not newer. The method never adds to updated itself.
     */
    protected boolean isUpdated(Store store, SerializableAdapter serializableAdapter, ArrayList<SerializableAdapter> updated, Date dateUpdated){
        boolean isUpdated = false;
        if(updated.contains(serializableAdapter)){
            return false;
        }
        
        isUpdated = serializableAdapter.getDateCreated().getTime() > dateUpdated.getTime() ||
                    serializableAdapter.getDateUpdated().getTime() > dateUpdated.getTime();
        if(!isUpdated){
            // A store also counts as changed when its petty cash type, parameter or transient
            // parameter date is newer, or when its loyalty object passes isUpdated. The loyalty
            // check returns false if loyalty is already in updated.
            if(serializableAdapter instanceof Store){
                Store s = (Store)serializableAdapter;
                isUpdated = s.getPettyCashTypeDateUpdated().getTime() > dateUpdated.getTime() ||
                        s.getParamDateUpdated().getTime() > dateUpdated.getTime() ||
                        s.getTransientParamDateUpdated().getTime() > dateUpdated.getTime() ||
                        isUpdated(store, s.getLoyalty(), updated, dateUpdated);
            } else if(serializableAdapter instanceof Comp){
                // A comp counts as changed when any of its schedules passes isUpdated; the loop
                // stops at the first schedule that does.
                Comp comp = (Comp)serializableAdapter;
                Enumeration schedulesEnum = comp.getSchedules();
                while(schedulesEnum.hasMoreElements() && !isUpdated){
                    isUpdated = isUpdated(store, (Schedule)schedulesEnum.nextElement(), updated, dateUpdated);
                }
            } else if(serializableAdapter instanceof Role){
                Role role = (Role)serializableAdapter;
                Enumeration permissionsEnum = role.getPermissions();
                while(permissionsEnum.hasMoreElements()){
                    isUpdated = isUpdated(store, (Permission)permissionsEnum.nextElement(), updated, dateUpdated);
                }
            } else if(serializableAdapter instanceof User){
                User user = (User)serializableAdapter;
                boolean rolesUpdated = false;
                // Security is looked up for this store; when it is null, only the user's own dates
                // count.
                Security security = user.getSecurity(store);
                if(security != null){
                    // Role dates are compared directly instead of through isUpdated. As a result,
                    // a role already written by getData's role pass, and therefore in updated,
                    // still marks its users as changed.
                    Enumeration rolesEnum = security.getRoles();
                    while(rolesEnum.hasMoreElements()){
                        Role role = (Role)rolesEnum.nextElement();
                        if(role.getDateCreated().getTime() > dateUpdated.getTime() ||
                           role.getDateUpdated().getTime() > dateUpdated.getTime()){
                            rolesUpdated = true;
                            break;
                        }
                    }
                }
                // A user also counts as changed when its security for this store was created or
                // updated after dateUpdated.
                if(rolesUpdated ||
                   user.getDateCreated().getTime() > dateUpdated.getTime() ||
                   user.getDateUpdated().getTime() > dateUpdated.getTime() ||
                   security != null && 
                   (security.getDateCreated().getTime() > dateUpdated.getTime() ||
                   security.getDateUpdated().getTime() > dateUpdated.getTime())){
                    isUpdated = true;
                } 
            }
        }
        return isUpdated;
    }
    
    /**
     * Emits petty cash only for a drawer already recorded in updated, meaning the drawer was
     * written earlier in this getData call. For any other drawer it returns an empty list, even if
     * that drawer's petty cash entries changed.
     */
    protected ArrayList<Map> getPettyCash(Store store, CashDrawer cashDrawer, ArrayList<SerializableAdapter> updated, Date dateUpdated){
        ArrayList<Map> result = new ArrayList<>();
        if(updated.contains(cashDrawer)){
            for(CashInOutPettyCash pc : cashDrawer.getPettyCash()){
                result.addAll(get(store, pc, updated, dateUpdated));
            }
        }
        return result;
    }

    /**
     * Request body for getData: the cut-off date plus a map from terminal id to a long value, both
     * carried through read and write.
     */
    public static class GetDataInput extends MappableAdapter {
        
        /**
         * Stays null until read or setDateUpdated runs; getData needs it set.
         */
        protected Date dateUpdated = null;
        /**
         * Keys are terminal ids; in a map both keys and values travel as decimal strings.
         */
        protected HashMap<Long, Long> terminalLastRefreshed = new HashMap<>();

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setDateUpdated(factory.getDate(map, "dateUpdated"));
            // Incoming entries are added to the existing map without clearing it first, so keys
            // absent from the incoming map survive. Each key and value must be a numeric string;
            // otherwise Long.parseLong throws NumberFormatException and read stops partway, with
            // earlier entries already added.
            if(map.get("terminalLastRefreshed") != null){
                for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("terminalLastRefreshed")).entrySet()){
                    addTerminalLastRefreshed(Long.parseLong(entry.getKey()), Long.parseLong(entry.getValue()));
                }
            } else {
                // A missing key empties the current map in place rather than replacing it, so a
                // caller holding the map sees it emptied.
                terminalLastRefreshed.clear();
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "dateUpdated", getDateUpdated());
            // The key is left out when the map is empty, and read turns that absence back into an
            // empty map. For example, entry 7→1500 is written as "7"→"1500".
            if(!terminalLastRefreshed.isEmpty()){
                Map m = new HashMap();
                map.put("terminalLastRefreshed", m);
                for(Map.Entry<Long, Long> entry : terminalLastRefreshed.entrySet()){
                    m.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            return map;
        }

        public Date getDateUpdated() {
            return dateUpdated;
        }

        public void setDateUpdated(Date dateUpdated) {
            this.dateUpdated = dateUpdated;
        }

        public HashMap<Long, Long> getTerminalLastRefreshed() {
            return terminalLastRefreshed;
        }

        public void setTerminalLastRefreshed(HashMap<Long, Long> terminalLastRefreshed) {
            this.terminalLastRefreshed = terminalLastRefreshed;
        }
        
        /**
         * Returns the previous value for that terminal, or null if there was none, as HashMap.put
         * does.
         */
        public Long addTerminalLastRefreshed(long terminal, long elapsed){
            return terminalLastRefreshed.put(terminal, elapsed);
        }
    }
    
    /**
     * Carries the key store password, key alias and key password as three plain strings through
     * read and write.
     */
    public static class KeyStoreManagerPasswords extends MappableAdapter {

        protected String keyStorePassword;
        protected String keyAlias;
        protected String keyPassword;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setKeyStorePassword(factory.getString(map, "keyStorePassword"));
            setKeyAlias(factory.getString(map, "keyAlias"));
            setKeyPassword(factory.getString(map, "keyPassword"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "keyStorePassword", getKeyStorePassword());
            factory.put(map, "keyAlias", getKeyAlias());
            factory.put(map, "keyPassword", getKeyPassword());
            return map;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public void setKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }
    }

    /**
     * A list of payment references plus an open-orders flag; containsRef answers whether a given
     * reference number is among them.
     */
    public static class PaymentRefs extends MappableAdapter {
        protected boolean openOrders;
        protected ArrayList<PaymentRef> paymentRefs;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setOpenOrders(factory.getBoolean(map, "openOrders"));
            // After read the list is never null, because an absent key yields an empty list. The
            // list is installed before it is filled, so an exception from factory.create leaves a
            // partly filled list in place.
            if (map.get("paymentRefs") != null) {
                ArrayList<PaymentRef> list = new ArrayList<>();
                setPaymentRefs(list);
                for (Map m : (List<Map>) map.get("paymentRefs")) {
                    list.add(factory.create(PaymentRef.class, m));
                }
            } else {
                setPaymentRefs(new ArrayList<PaymentRef>());
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "openOrders", isOpenOrders());
            // A null or empty list is omitted from the map; read restores it as an empty list.
            if(paymentRefs != null && !paymentRefs.isEmpty()) {
                ArrayList<Map> list = new ArrayList<>();
                for (PaymentRef paymentRef : paymentRefs) {
                    list.add(paymentRef.write(factory, forStorage));
                }
                map.put("paymentRefs", list);
            }
            return map;
        }

        public boolean isOpenOrders() {
            return openOrders;
        }

        public void setOpenOrders(boolean openOrders) {
            this.openOrders = openOrders;
        }

        public ArrayList<PaymentRef> getPaymentRefs() {
            return paymentRefs;
        }

        public void setPaymentRefs(ArrayList<PaymentRef> paymentRefs) {
            this.paymentRefs = paymentRefs;
        }

        /**
         * Linear scan using ref.equals, so ref must not be null, and paymentRefs must have been
         * set by read or setPaymentRefs before this is called. Entries whose own ref is null
         * simply don't match.
         */
        public boolean containsRef(String ref) {
            boolean found = false;
            for(PaymentRef paymentRef : paymentRefs) {
                if(ref.equals(paymentRef.getRef())) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    /**
     * One payment's reference number, total and id, either copied from a Payment or read from a
     * map.
     */
    public static class PaymentRef extends MappableAdapter {
        protected String ref;
        protected long total;
        protected long id;

        public PaymentRef() {
        }

        /**
         * Copies the three values from the payment once; later changes to the payment are not
         * reflected here.
         */
        public PaymentRef(Payment payment) {
            this.ref = payment.getReferenceNumber();
            this.total = payment.getTotal();
            this.id = payment.getId();
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRef(factory.getString(map, "ref"));
            setTotal(factory.getLong(map, "total"));
            setId(factory.getLong(map, "id"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "ref", getRef());
            factory.put(map, "total", getTotal());
            factory.put(map, "id", getId());
            return map;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /**
     * Counts and totals of sales and refunds, plus an open-orders flag, copied field by field to
     * and from a map.
     */
    public static class PaymentTotals extends MappableAdapter {
        protected boolean openOrders;
        protected int salesCount;
        protected long salesTotal;
        protected int refundCount;
        protected long refundTotal;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setOpenOrders(factory.getBoolean(map, "openOrders"));
            setSalesCount(factory.getInteger(map, "salesCount"));
            setSalesTotal(factory.getInteger(map, "salesTotal"));
            setRefundCount(factory.getInteger(map, "refundCount"));
            setRefundTotal(factory.getInteger(map, "refundTotal"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "openOrders", isOpenOrders());
            factory.put(map, "salesCount", getSalesCount());
            factory.put(map, "salesTotal", getSalesTotal());
            factory.put(map, "refundCount", getRefundCount());
            factory.put(map, "refundTotal", getRefundTotal());
            return map;
        }

        public boolean isOpenOrders() {
            return openOrders;
        }

        public void setOpenOrders(boolean openOrders) {
            this.openOrders = openOrders;
        }

        public int getSalesCount() {
            return salesCount;
        }

        public void setSalesCount(int salesCount) {
            this.salesCount = salesCount;
        }

        public long getSalesTotal() {
            return salesTotal;
        }

        public void setSalesTotal(long salesTotal) {
            this.salesTotal = salesTotal;
        }

        public int getRefundCount() {
            return refundCount;
        }

        public void setRefundCount(int refundCount) {
            this.refundCount = refundCount;
        }

        public long getRefundTotal() {
            return refundTotal;
        }

        public void setRefundTotal(long refundTotal) {
            this.refundTotal = refundTotal;
        }
    }
    
    /**
     * Parameters for opening the store: user and terminal ids, a date, three discount rates and a
     * string-to-string exchange rate map.
     */
    public static class OpenStore extends MappableAdapter {
        private long user;
        private long terminal;
        private Date date;
        private long creditCardDiscountRate;
        private long onlineCreditCardDiscountRate;
        private long debitCardDiscountRate;
        private Map<String, String> exchangeRates;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setUser(factory.getLong(map, "user"));
            setTerminal(factory.getLong(map, "terminal"));
            setDate(factory.getDate(map, "date"));
            setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
            setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
            setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
            // Copied into a new HashMap, so later changes to the incoming map don't reach this
            // object. An absent key leaves the current exchangeRates unchanged rather than
            // clearing it.
            if(map.get("exchangeRates") != null){
                setExchangeRates(new HashMap((Map)map.get("exchangeRates")));
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "user", getUser());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "date", getDate());
            factory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
            factory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
            factory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
            // Written as a copy and only when non-empty, so reading back a map from an empty one
            // leaves exchangeRates at whatever it already held, which is null on a fresh object.
            if(exchangeRates != null && !exchangeRates.isEmpty()){
               map.put("exchangeRates", new HashMap(exchangeRates));
            }
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public long getCreditCardDiscountRate() {
            return creditCardDiscountRate;
        }

        public void setCreditCardDiscountRate(long creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
        }

        public long getOnlineCreditCardDiscountRate() {
            return onlineCreditCardDiscountRate;
        }

        public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
        }

        public long getDebitCardDiscountRate() {
            return debitCardDiscountRate;
        }

        public void setDebitCardDiscountRate(long debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
        }

        public Map<String, String> getExchangeRates() {
            return exchangeRates;
        }

        public void setExchangeRates(Map<String, String> exchangeRates) {
            this.exchangeRates = exchangeRates;
        }
    }
    
    /**
     * Parameters for closing the store: user and terminal ids and a closing message, mapped one to
     * one.
     */
    public static class CloseStore extends MappableAdapter {
        private long user;
        private long terminal;
        private String closingMessage;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setUser(factory.getLong(map, "user"));
            setTerminal(factory.getLong(map, "terminal"));
            setClosingMessage(factory.getString(map, "closingMessage"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "user", getUser());
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "closingMessage", getClosingMessage());
            return map;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public String getClosingMessage() {
            return closingMessage;
        }

        public void setClosingMessage(String closingMessage) {
            this.closingMessage = closingMessage;
        }
    }
    
    /**
     * Report request: a server id, start and end dates, a jsp string and a line width in
     * characters, all mapped one to one.
     */
    public static class Report extends MappableAdapter {
        private long server;
        private Date start;
        private Date end;
        private String jsp;
        private int charsPerLine;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setServer(factory.getLong(map, "server"));
            setStart(factory.getDate(map, "start"));
            setEnd(factory.getDate(map, "end"));
            setJsp(factory.getString(map, "jsp"));
            setCharsPerLine(factory.getInteger(map, "charsPerLine"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "server", getServer());
            factory.put(map, "start", getStart());
            factory.put(map, "end", getEnd());
            factory.put(map, "jsp", getJsp());
            factory.put(map, "charsPerLine", getCharsPerLine());
            return map;
        }

        public long getServer() {
            return server;
        }

        public void setServer(long server) {
            this.server = server;
        }

        public Date getStart() {
            return start;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public String getJsp() {
            return jsp;
        }

        public void setJsp(String jsp) {
            this.jsp = jsp;
        }

        public int getCharsPerLine() {
            return charsPerLine;
        }

        public void setCharsPerLine(int charsPerLine) {
            this.charsPerLine = charsPerLine;
        }

    }

    /**
     * An email with sender, recipients, subject, body and body URL. Attachments are held as a list
     * of string-keyed byte maps, and the bytes travel as Base64 strings in the map form.
     */
    public static class Mail extends MappableAdapter {
        protected String from;
        protected String to;
        protected String cc;
        protected String bcc;
        protected String subject;
        protected String body;
        protected String bodyUrl;
        protected ArrayList<Map<String, byte[]>> files;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
                        
            setFrom(factory.getString(map, "from"));
            setTo(factory.getString(map, "to"));
            setCc(factory.getString(map, "cc"));
            setBcc(factory.getString(map, "bcc"));
            setSubject(factory.getString(map, "subject"));
            setBody(factory.getString(map, "body"));
            setBodyUrl(factory.getString(map, "bodyUrl"));
            
            // Each attachment map's values are Base64-decoded into bytes; an absent files key
            // leaves the current files list as it was.
            if(map.get("files") != null){
                files = new ArrayList<>();
                for(Map<String, String> m : (ArrayList<Map<String, String>>)map.get("files")){
                    Map<String, byte[]> file = new HashMap<>();
                    files.add(file);
                    for(Map.Entry<String, String> entry : m.entrySet()){
                        // getBytes uses the platform default charset, which leaves Base64 text
                        // unchanged because that text is ASCII.
                        file.put(entry.getKey(), Base64.decode(entry.getValue().getBytes()));
                    }
                }
            }            
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "from", getFrom());
            factory.put(map, "to", getTo());
            factory.put(map, "cc", getCc());
            factory.put(map, "bcc", getBcc());
            factory.put(map, "subject", getSubject());
            factory.put(map, "body", getBody());
            factory.put(map, "bodyUrl", getBodyUrl());
            
            // Omitted when null or empty; otherwise each byte array is Base64-encoded under the
            // same key.
            if (files != null && !files.isEmpty()) {
                ArrayList<Map> list = new ArrayList<>();
                map.put("files", list);
                for (Map<String, byte[]> file : files) {
                    Map<String, String> m = new HashMap<>();
                    list.add(m);
                    for (Map.Entry<String, byte[]> entry : file.entrySet()) {
                        m.put(entry.getKey(), Base64.encode(entry.getValue()));
                    }
                }
            }
            return map;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getCc() {
            return cc;
        }

        public void setCc(String cc) {
            this.cc = cc;
        }

        public String getBcc() {
            return bcc;
        }

        public void setBcc(String bcc) {
            this.bcc = bcc;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getBodyUrl() {
            return bodyUrl;
        }

        public void setBodyUrl(String bodyUrl) {
            this.bodyUrl = bodyUrl;
        }

        public ArrayList<Map<String, byte[]>> getFiles() {
            return files;
        }

        public void setFiles(ArrayList<Map<String, byte[]>> files) {
            this.files = files;
        }
        
    }
    
    /**
     * Always throws, so getData and get work only through a subclass that returns a real factory
     * for the store.
     */
    public MappingFactoryAdapter getMappingFactoryAdapter(Store store){
        throw new RuntimeException("Not Supported");
    }
}
