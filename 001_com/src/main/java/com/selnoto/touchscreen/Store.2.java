package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.Item;
import com.selnoto.StoreAlreadyOpenException;
import com.selnoto.UserManager;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.net.Security;
import com.selnoto.security.PermissionManager;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Store extends the base Store with the terminal's local open state,
 * users, permissions, sections, schedules and menu cleanup.
 */
public class Store extends com.selnoto.Store implements UserManager,
        PermissionManager, SettableId, Security.TrustedHostNames,
        Security.KeyStoreManager {

    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<>();
    /**
     * Table of permissions with the permission id as the key and the permission
     * instance as the value.
     */
    protected Hashtable<Long, com.selnoto.security.Permission> permissions = new Hashtable<>();
    protected Vector<com.selnoto.Section> sections = new Vector<>(10);
    protected Vector<com.selnoto.Schedule> schedules = new Vector<>();
    protected Vector inventoryChangeReasons = new Vector<>();
    protected boolean storeChangesPending = false;
    /**
     * null means the store was not opened from this terminal. open() and isOpen() test this field.
     */
    protected Long localOpenedById = null;
    protected Date localOpenedOn = null;
    protected Long localOpenedFromId = null;
    protected long localCreditCardDiscountRate = 0L;
    protected long localOnlineCreditCardDiscountRate = 0L;
    protected long localDebitCardDiscountRate = 0L;
    /**
     * The map is final and is cleared and refilled rather than replaced, so references returned by
     * getLocalExchangeRates stay current.
     */
    protected final Map<String, String> localExchangeRates = new HashMap<String, String>();
    protected long openedById;
    protected long openedFromId;
    // previous keystore values, used to detect changes
    protected String oldKeyStorePassword = null;
    protected String oldKeyAlias = null;
    protected String oldKeyPassword = null;

    @Override
    public void setLoaded(boolean v) {
        // Acts only on the first change from not loaded to loaded, and only once the Manager is
        // initialized. In every other case the call is ignored and super.setLoaded is not reached,
        // so setLoaded(false) never clears the flag and the UI start and startup email happen at
        // most once.
        if (!isLoaded() && v && Manager.isInitialized()) {
            super.setLoaded(v);

            Configuration.startUI();

            if (Manager.getEmailManager() != null && Configuration.getBooleanParam(Manager.getTerminal(), Manager.getStore(), "TS_STARTUP_EMAIL")) {
                Manager.getEmailManager().addEmail(Configuration.getSystemEmail(), "", "", "Terminal startup - " + Manager.getStore().getExtendedName() +
                        (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "");
            }
        }
    }

    private void removeSideItems(final Menu menu) {
        Vector sides = new Vector();

        // Copy first, then remove. Removing from the menu while enumerating its own collection
        // would disturb the enumeration.
        for (Enumeration e = menu.getSideItems(); e.hasMoreElements();) {
            sides.addElement(e.nextElement());
        }

        for (Enumeration e = sides.elements(); e.hasMoreElements();) {
            // must remove it from the menu to free it up for deletion
            SideItem side = (SideItem) e.nextElement();
            menu.remove(side);

            try {
                ((SideItem) side).getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public Map write(final MappingFactory factory, final boolean newInstance) {
        final Map result = super.write(factory, newInstance);

        // -1 marks "no value", and such ids are left out of the written map.
        if (openedById != -1L) {
            factory.put(result, "openedById", openedById);
        }
        if (openedFromId != -1) {
            factory.put(result, "openedFromId", openedFromId);
        }

        factory.put(result, "localOpenedById", localOpenedById);
        factory.put(result, "localOpenedOn", localOpenedOn);
        factory.put(result, "localOpenedFromId", localOpenedFromId);

        factory.put(result, "localCreditCardDiscountRate", localCreditCardDiscountRate);
        factory.put(result, "localOnlineCreditCardDiscountRate", localOnlineCreditCardDiscountRate);
        factory.put(result, "localDebitCardDiscountRate", localDebitCardDiscountRate);
        if (localExchangeRates != null) {
            // The map is copied so that later changes to localExchangeRates do not alter a result
            // that has already been written.
            result.put("localExchangeRates", new HashMap(localExchangeRates));
        }

        factory.put(result, "oldKeyStorePassword", oldKeyStorePassword);
        factory.put(result, "oldKeyAlias", oldKeyAlias);
        factory.put(result, "oldKeyPassword", oldKeyPassword);
        return result;
    }

    private void removeAddlIngredients(final Menu menu) {
        Vector addlIngredients = new Vector();

        for (Enumeration e = menu.getAdditionalIngredients(); e.hasMoreElements();) {
            addlIngredients.addElement(e.nextElement());
        }

        for (Enumeration e = addlIngredients.elements(); e.hasMoreElements();) {
            AdditionalIngredient addlIngredient = (AdditionalIngredient) e.nextElement();

            menu.remove(addlIngredient);

            try {
                // The recipe and its group are looked up before anything is deleted. Any exception
                // skips the remaining steps for this ingredient only, so the group entry or recipe
                // may survive.
                Recipe recipe = (Recipe) addlIngredient.getRecipe();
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

    private void removePreparationCharges(final Menu menu) {
        Vector preps = new Vector();

        for (Enumeration e = menu.getPreparations(); e.hasMoreElements();) {
            preps.addElement(e.nextElement());
        }

        for (Enumeration e = preps.elements(); e.hasMoreElements();) {
            Preparation prep = (Preparation) e.nextElement();

            menu.remove(prep);

            try {
                ((Preparation) prep).getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }
        }
    }

    private void removeSections(final Menu menu) {
        Vector sections = new Vector();

        for (com.selnoto.Section section : menu.getSections()) {
            sections.addElement(section);
        }

        for (Enumeration e = sections.elements(); e.hasMoreElements();) {
            Section section = (Section) e.nextElement();

            menu.remove(section);
            // Children go first: items and nested sections are removed before the section itself
            // is deleted.
            Store.removeItems(section);
            Store.removeSections(section);

            try {
                ((Section) section).getSerializer(Factory.getInstance()).delete();
            } catch (Exception ex) {
            }

        }
    }

    protected static void removeItems(final Section section) {
        Vector items = new Vector();

        for (Enumeration e = section.getItems(); e.hasMoreElements();) {
            items.addElement(e.nextElement());
        }

        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();

            // The recipe is read before the item is detached, because it is deleted after the
            // item.
            Recipe recipe = (Recipe) item.getRecipe();

            section.remove(item);

            // Items that report as not deletable are still detached from the section but kept in
            // storage.
            if (item.getSerializer(Factory.getInstance()).isDeletable()) {
                if (item instanceof MainItem) {
                    // Default sides and tax amounts are stripped before the delete so that nothing
                    // still refers to them.
                    Store.removeDefaultSides((MainItem) item);
                    Store.removeTaxes((MainItem) item);
                }

                try {
                    item.getSerializer(Factory.getInstance()).delete();

                    if (recipe != null) {
                        // Reached only if the item delete did not throw. If the item delete fails,
                        // the recipe is kept too.
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }
                } catch (Exception ex) {
                }
            }

        }
    }

    protected static void removeItems(final ComboGroup comboGroup) {
        Vector items = new Vector();

        for (Enumeration e = comboGroup.getComboGroupMainItems(); e.hasMoreElements();) {
            com.selnoto.ComboGroup.ComboGroupMainItem item = (com.selnoto.ComboGroup.ComboGroupMainItem) e.nextElement();
            // The collected list holds the MainItems, not the ComboGroupMainItem wrappers, so
            // later steps work on menu items directly.
            items.addElement(item.getMainItem());
        }

        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            MainItem item = (MainItem) e.nextElement();

            comboGroup.remove(item);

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

    protected static void removeTaxes(final Item item) {
        item.removeAllTaxAmounts();
        item.removeAllAdditionTaxAmounts();
    }

    @Override
    public User getUser(final long id) throws Exception {
        boolean done = false;
        User user = null;
        // Returns the first user with the id, or null when none matches.
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            if (o.getId() == id) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    public User getUser(final String emailAddress) {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            // Users without an email address never match. The comparison ignores case, and a null
            // argument matches nobody.
            if ((o.getEmailAddress() != null) && (o.getEmailAddress().length() > 0)
                    && o.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    @Override
    public com.selnoto.User getUser(final com.selnoto.Store store, final String employeeNumber) throws Exception {
        return getUserByEmployeeNumber(employeeNumber);
    }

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

    @Override
    public Collection<com.selnoto.User> getUsers(com.selnoto.Store store) throws Exception {
        // Returns the live user collection, not a copy, and the store argument is ignored.
        return users;
    }

    public User getUserByEmployeeNumber(final String employeeNumber) {
        boolean done = false;
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements() && !done;) {
            User o = (User) e.nextElement();

            // The first case-insensitive match wins, and users without an employee number are
            // skipped.
            if ((o.getEmployeeNumber() != null) && o.getEmployeeNumber().equalsIgnoreCase(employeeNumber)) {
                done = true;
                user = o;
            }
        }

        return user;
    }

    public User getUserByParam(final String paramKey, final String paramValue) throws Exception {
        User user = null;
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User u = (User) e.nextElement();
            String v = u.getParam(paramKey);

            // Users lacking the param are skipped, and a null paramValue never matches.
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

    /**
     * Returns the live Vector, so changes made by the caller affect this store.
     */
    protected Vector getInventoryChangeReasonsVector() {
        return inventoryChangeReasons;
    }

    protected void setInventoryChangeReasons(final Vector reasons) {
        this.inventoryChangeReasons = reasons;
    }

    public void add(final Permission permission) {
        // Keyed by id, so adding a permission with an existing id replaces the earlier one.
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

    protected void removeAllMessages() {
        messages.clear();
    }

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

    @Override
    public void deleted(final EventObject eo) {

        // Local collections are pruned before the base class handles the event. Recipes are keyed
        // by id, the rest are held by instance.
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

    @Override
    public void written(final EventObject eo) {
        Serializable o = (Serializable) eo.getSource();

        super.written(eo);

        // super.written runs first. Hashtable.contains checks values, so a permission instance
        // already stored is not re-put, and a different instance with the same id replaces the old
        // one.
        if (o instanceof com.selnoto.security.Permission && !permissions.contains(o)) {
            permissions.put(((Permission) o).getId(), (Permission) o);
        } else if (o instanceof com.selnoto.Section && !sections.contains((com.selnoto.Section) o)) {
            sections.addElement((com.selnoto.Section) o);
        } else if (o instanceof com.selnoto.Schedule && !schedules.contains((com.selnoto.Schedule) o)) {
            schedules.addElement((com.selnoto.Schedule) o);
        }
    }

    public void addPropertyChangeListener(final EventObjectListener propertyChangeListener) {
        synchronized (this.propertyChangeListeners) {
            // The same listener instance is registered at most once.
            if (!this.propertyChangeListeners.contains(propertyChangeListener)) {
                this.propertyChangeListeners.add(propertyChangeListener);
            }
        }
    }

    public void fireEvent(final EventObject eo) {
        synchronized (this.propertyChangeListeners) {
            // Dispatch holds the listener lock. A listener that registers another listener from
            // inside fireEvent changes the ArrayList during iteration, and the iterator throws.
            for (EventObjectListener listener : this.propertyChangeListeners) {
                listener.fireEvent(eo);
            }
        }
    }

    public void fireParamsChange() {
        fireEvent(new EventObject(this, "PARAMS_CHANGE"));
    }

    @Override
    public boolean setStoreDateUpdated(final Date date) {
        // Always refuses, so date changes reach this store only through forceStoreDateUpdated.
        return false;
    }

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

    public User getLocalOpenedBy() {
        User user = null;
        // Returns null when the store was not opened locally, or when the user lookup fails.
        // Failures are logged, not thrown.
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

    public Terminal getLocalOpenedFrom() {
        Terminal terminal = null;
        if (this.localOpenedFromId != null) {
            try {
                terminal = (Terminal) getTerminal(localOpenedFromId.longValue());
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return terminal;
    }

    protected void setLocalOpenedBy(final User openedBy) {
        // Only the id is kept. The User is looked up again on every call to getLocalOpenedBy.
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

    public void setLocalExchangeRates(Map<String, String> rates) {
        // Replaces the whole table. A null map makes putAll throw after the clear, which leaves
        // the table empty.
        localExchangeRates.clear();
        localExchangeRates.putAll(rates);
    }

    @Override
    public synchronized void open(com.selnoto.User user, com.selnoto.Terminal terminal, Date date, long creditCardDiscountRate,
            long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates) throws Exception {

        // Opening is refused while a local opener is recorded. A pending closedBy turns this into
        // a plain Exception rather than StoreAlreadyOpenException, so callers that catch only the
        // latter will not see the closing case.
        if (localOpenedById != null) {
            if (closedBy == null) {
                String p[] = {getLocalOpenedBy().toString(), terminal.getName()};
                throw new StoreAlreadyOpenException(Selnoto.getResourceBundle().getString("STORE_ALREADY_OPENED_BY_X_ON_Y", p));
            } else {
                String p[] = {closedBy.toString()};
                throw new Exception(Selnoto.getResourceBundle().getString("STORE_ALREADY_BEING_CLOSED_BY_X", p));

            }
        }

        setLocalOpenedBy((User) user);
        setLocalOpenedFrom((Terminal) terminal);
        setLocalOpenedOn(date);
        setLocalCreditCardDiscountRate(creditCardDiscountRate);
        setLocalOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        setLocalDebitCardDiscountRate(debitCardDiscountRate);
        // A null exchangeRates map leaves the local table empty, so getExchangeRate falls back to
        // the base rates for every code.
        localExchangeRates.clear();
        if (exchangeRates != null) {
            localExchangeRates.putAll(exchangeRates);
        }
        // Marks the store as changed so the new local open state gets persisted.
        updated = true;
    }

    @Override
    public boolean isOpen() {
        return localOpenedById != null || openedBy != null;
    }

    @Override
    public Long getExchangeRate(String code) {
        // A local entry wins and is parsed as a long. A value such as "1.25" makes Long.parseLong
        // throw NumberFormatException.
        return localExchangeRates.get(code) == null ? super.getExchangeRate(code).longValue() : Long.parseLong(localExchangeRates.get(code));
    }

    @Override
    public long getCreditCardDiscountRate() {
        // A local rate of 0 means "not set", so a local rate cannot force a zero discount. For
        // example, local 0 with base 250 returns 250, and local 120 with base 250 returns 120.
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
     * Clears both the local and the base open and close state together with all rates, so isOpen()
     * is false afterwards. openedById and openedFromId are not touched here.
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
        // The cash, safe and quick-sale resets run after the open state is cleared, inside the
        // same synchronized block as open().
        cleanCashInOut();
        cleanSafeDepositWithdrawals();
        CustomerOrder.resetQuickSaleId(this);
    }
}
