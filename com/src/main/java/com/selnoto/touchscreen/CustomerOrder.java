/*
 * Extends the shared order model with touchscreen behaviour. It builds main and side selections
 * from menu items together with their price and tax tables, applies customer comps, groups
 * selections by seat, course or recipe group, and decides whether an order may be sent, closed or
 * auto-closed. Many static helpers act on the current order held by the order manager. They take
 * its order lock, add or remove delivery-charge, overage and rounding selections, change hold
 * times, print and close, then save through writeOrder under a per-remote-id write lock from the
 * order safe. The written and deleted callbacks keep the selection, discount and payment vectors
 * in step with the serializer, and a quick-sale counter lives in static state saved to a small
 * storage file.
 */
package com.selnoto.touchscreen;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.util.MathUtil;
import com.codename1.util.StringUtil;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Item;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.db.DeleteListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.db.WriteListener;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
* Abstraction of a retail order.
*
*/
public class CustomerOrder extends com.selnoto.CustomerOrder implements WriteListener, DeleteListener, SettableId, ActivityListener {
    
    /**
     * Display colours for order and selection states. ColorUtil.rgb packs each one into a single
     * int from red, green and blue components in the range 0 to 255, so COLOR_REMOVED is built
     * from 255, 150 and 150.
     */
    public static final int COLOR_LABEL = ColorUtil.rgb(72,72,72);
    public static final int COLOR_REMOVED = ColorUtil.rgb(255,150,150);
    public static final int COLOR_PAID_IN_FULL = ColorUtil.rgb(0,255,0);
    public static final int COLOR_PARTIALLY_PAID = ColorUtil.rgb(200,255,200);
    public static final int COLOR_UNFINALIZED = ColorUtil.rgb(255,200,0);
    public static final int COLOR_PREPARING = ColorUtil.rgb(51, 204, 255);
    /**
     * COLOR_READY uses the same green as COLOR_PAID_IN_FULL, so these two states cannot be told
     * apart by colour alone.
     */
    public static final int COLOR_READY = ColorUtil.rgb(0, 255, 0);
    public static final int COLOR_BUMPED = ColorUtil.rgb(192, 192, 192);
    public static final int COLOR_LIGHT_YELLOW = ColorUtil.rgb(255,255,204);
    public static final int COLOR_GROUP = ColorUtil.rgb(255,255,0);
    
    /**
     * Storage name under which the quick-sale counter is saved as a one-entry map whose key is id.
     * getQuickSaleId reads it and storeQuickSaleId writes it.
     */
    private static final String QSFilename = "qs.dat";
    /**
     * Cached quick-sale counter shared by every order in the process. -1 means it has not been
     * loaded yet. The first call to getQuickSaleId replaces it with the stored value, or with 0 if
     * the read fails. After that the increment and decrement helpers keep it between 1 and the
     * largest number with the configured digit count, and 0 appears only after a reset.
     */
    private static int QSId = -1;
    /**
     * Total plus gratuity of the quick-sale order that closeOrder closed most recently. It is held
     * in memory only and is not saved with the counter.
     */
    private static long QSLastOrderTotal = 0;    
    
    /**
     * Prefix of the per-order file name. getFilename builds prefix, remote id and .dat, so remote
     * id ABC gives order_ABC.dat.
     */
    protected static final String orderFilenamePrefix = "order_";

    
    /**
     * Flag to signify that this order is a temporary or dummy order.
     */
    protected boolean dummy = false;

    
    /**
     * Activity logs of this order keyed by remote id.
     */
    protected Hashtable<String,OrderActivityLog> activityLogs = new Hashtable<String,OrderActivityLog>();

    
    /**
     * Flag to signify that this order was a master order.
     */
    protected boolean wasMaster = false;


    /**
     * Backup managers keyed by announcer. No comparator is given, so the TreeMap orders its keys
     * by Announcer's natural ordering.
     */
    protected TreeMap<Announcer,OrderBackupManager> announcerBackups = new TreeMap<Announcer,OrderBackupManager>();
    
    
    /**
     * Creates a new instance of <code>CustomerOrder</code>.
     */
    public CustomerOrder() {
    }

    
    /**
     * Creates a new instance of <code>CustomerOrder</code>.
     */
    protected CustomerOrder(Store store) {
        // Each store tax becomes a new CustomerOrderTax, filled through copy and added to the
        // order, so the order starts with one order-level tax per store tax. initSelection and
        // newSideSelection later find these by name with getTax and attach per-selection amounts
        // to them.
        for (Enumeration taxesEnum = store.getTaxes(); taxesEnum.hasMoreElements();) {
            CustomerOrderTax tax = new CustomerOrderTax();
            tax.copy((Tax)taxesEnum.nextElement());
            add(tax);
        }
    }

    
    /**
     * Creates a new instance of <code>CustomerOrder</code>.
     * 
     * @param store
     * @param id
     */
    protected CustomerOrder(Store store, long id) {
        // The store constructor runs first so the order taxes exist before the id is assigned.
        this(store);
        this.id = id;
    }

    
    /**
     * Read the order and default the terminal to the current terminal.
     * 
     * @param factory
     * @param map
     * @throws Exception
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads the stored fields first. Only after that is a missing terminal set
        // to the current one, so a terminal that came from the map is never replaced.
        super.read(factory, map);
        if (getTerminal() == null) {
            setTerminal(Manager.getTerminal());
        }
    }

    
    /**
     * Set the order name from the customer name.
     * @param customer
     * @param originalCustomerName
     */
    public void setName(Customer customer, String originalCustomerName) {
        // A missing customer, or a customer with no name, becomes the placeholder "?". For
        // example, order name "Table 5-Bob" with original name "Bob" and new customer "Ann"
        // becomes "Table 5-Ann". With no original name, "Table 5" becomes "Table 5-Ann".
        String newName = customer != null && customer.getName() != null ? customer.getName() : "?";
        boolean appendName = true;
        if (originalCustomerName != null) {
            String orderName = getName();
            // When the old customer name occurs in the order name, every occurrence is replaced in
            // place and nothing is appended.
            if (orderName != null && orderName.contains(originalCustomerName)) {
                setName(StringUtil.replaceAll(orderName, originalCustomerName, newName));
                appendName = false;
            }
        }
        if (appendName) {
            // Appending joins the names with a hyphen, or uses the new name alone when the order
            // name is null or empty. The result is cut to 255 characters.
            setName(Formatter.trunc(getName() != null && getName().length() != 0 ? getName() + "-" + newName : newName, 255));
        } else {
            // After an in-place replacement, a trailing "-?" placeholder is removed, so "Tab-?"
            // becomes "Tab". The length check needs more than two characters, so a name that is
            // exactly "-?" stays as it is.
            if (getName().length() > 2 && getName().endsWith("-?")) {
                setName(getName().substring(0, getName().length()-2));
            }
        }
    }    
    
    
    @Override
    public void setType(int type) {
        // Online orders store their own type codes. Only the listed types are remapped; for
        // example, TYPE_DELIVERY becomes TYPE_ONLINE_DELIVERY.
        // The recursive call always reaches super.setType, because none of the target codes appear
        // in this switch.
        if (isOnlineOrder()) {
            switch (type) {
                case TYPE_DELIVERY:
                    setType(TYPE_ONLINE_DELIVERY);
                    break;
                case TYPE_DINE_IN:
                    setType(TYPE_ONLINE_DINE_IN);
                    break;
                case TYPE_BANQUET:
                    setType(TYPE_ONLINE_BANQUET);
                    break;
                case TYPE_PICK_UP:
                    setType(TYPE_ONLINE_PICK_UP);
                    break;
                case TYPE_CATERING:
                    setType(TYPE_ONLINE_CATERING);
                    break;
                case TYPE_TAKE_OUT:
                    setType(TYPE_ONLINE_TAKE_OUT);
                    break;
                case TYPE_CURBSIDE:
                    setType(TYPE_ONLINE_CURBSIDE);
                    break;
                default:
                    super.setType(type);
            }
        } else {
            super.setType(type);
        }
    }

    
    /**
     * Is this order closeable?
     * @param store
     * @return if the order can be closed
     */
    public boolean allowClose(Store store) {
        long balanceDue = getBalanceDue();
        // An order can close when nothing is owed and any tax-gratuity has been paid. A negative
        // balance is allowed only when USE_BILL_AS_TAB is true and the PAYMENT_BILL amount paid is
        // positive.
        boolean allow = balanceDue == 0 && (!isTaxGratuity() || isGratuityPaid());
        // Example: a balance of -500, meaning overpaid, with USE_BILL_AS_TAB set to "true" and
        // 2000 paid by bill may close. If the parameter is missing, parseBoolean of null gives
        // false and the order stays open.
        if (!allow && balanceDue < 0) {
            allow = Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && this.getAmountPaid(Payment.PAYMENT_BILL) > 0;
        }
        // A balance that passes is still vetoed for future orders and then for weigh-only orders.
        // These vetoes only matter once the balance test has already allowed the close.
        if (allow) {
            if (isFutureOrder()) {
                allow = false;
            }
        }
        if (allow) {
            if (isWeighOnly(store)) {
                allow = false;
            }
        }
        return allow;
    }
    
    
    /**
     * Return the abbreviation label for the order type.
     * @param type 
     * @return the abbreviation label for the order type.
     */
    public static String getAbbreviatedLabel(int type) {
        // Uses the default resource bundle. The overload that takes a locale string picks a bundle
        // for that locale instead.
        ResourceBundle resource = ResourceBundle.getInstance();
        return getAbbreviatedLabel(type, resource);
    }
    
    
    /**
     * Return the abbreviation label for the order type.
     * @param type 
     * @param locale
     * @return the abbreviation label for the order type.
     */
    public static String getAbbreviatedLabel(int type, String locale) {
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        return getAbbreviatedLabel(type, resource);
    }
    
    
    /**
     * Return the abbreviation label for the order type.
     * @param type 
     * @param resource
     * @return the abbreviation label for the order type.
     */
    private static String getAbbreviatedLabel(int type, ResourceBundle resource) {
        // The UNKNOWN string is the fallback for any type the switch does not list. Most types use
        // an _ABBREV key, but room service, beverage cart, refund, banquet, tournament and petty
        // cash use their full label keys.
        String label = resource.getString("UNKNOWN");
        switch (type) {
            case TYPE_TAKE_OUT:
                label = resource.getString("TAKE_OUT_ABBREV");
                break;
            case TYPE_DELIVERY:
                label = resource.getString("DELIVERY_ABBREV");
                break;
            case TYPE_DINE_IN:
                label = resource.getString("DINE_IN_ABBREV");
                break;
            case TYPE_ROOM_SERVICE:
                label = resource.getString("ROOM_SERVICE");
                break;
            case TYPE_BEVERAGE_CART:
                label = resource.getString("BEVERAGE_CART");
                break;
            case TYPE_REFUND:
                label = resource.getString("REFUND");
                break;
            case TYPE_BANQUET:
                label = resource.getString("BANQUET");
                break;
            case TYPE_TOURNAMENT:
                label = resource.getString("TOURNAMENT");
                break;
            case TYPE_PETTY_CASH:
                label = resource.getString("PETTY_CASH");
                break;
            case TYPE_DRIVE_THRU:
                label = resource.getString("DRIVE_THRU_ABBREV");
                break;
            case TYPE_CATERING:
                label = resource.getString("CATERING_ABBREV");
                break;
            case TYPE_PICK_UP:
                label = resource.getString("PICK_UP_ABBREV");
                break;
            case TYPE_RETAIL:
                label = resource.getString("RETAIL_ABBREV");
                break;
            case TYPE_CURBSIDE:
                label = resource.getString("CURBSIDE_ABBREV");
                break;
            case TYPE_ONLINE_TAKE_OUT:
                label = resource.getString("ONLINE_TAKE_OUT_ABBREV");
                break;
            case TYPE_ONLINE_DELIVERY:
                label = resource.getString("ONLINE_DELIVERY_ABBREV");
                break;
            case TYPE_ONLINE_DINE_IN:
                label = resource.getString("ONLINE_DINE_IN_ABBREV");
                break;
            case TYPE_ONLINE_BANQUET:
                label = resource.getString("ONLINE_BANQUET_ABBREV");
                break;
            case TYPE_ONLINE_CATERING:
                label = resource.getString("ONLINE_CATERING_ABBREV");
                break;
            case TYPE_ONLINE_PICK_UP:
                label = resource.getString("ONLINE_PICK_UP_ABBREV");
                break;
            case TYPE_ONLINE_CURBSIDE:
                label = resource.getString("ONLINE_CURBSIDE_ABBREV");
                break;
        }
        return label;
    }

    
    /**
     * @return the master
     */
    @Override
    public String getMaster() {
        // The master is filled in lazily: an empty string triggers setMaster before it is
        // returned. The field must not be null here, because length() is called on it.
        if (master.length() == 0) {
            setMaster();
        }
        return master;
    }
    
    
    @Override
    public void setServer(com.selnoto.User server) {
        // The one-argument setter goes through the null fallback. Passing null therefore assigns
        // the current user and queues an exception email.
        setServer(server, false);
    }
    
    
    /**
     * Set the server; a null server falls back to the current user unless ignored.
     * @param server
     * @param ignoreNull
     */
    public void setServer(com.selnoto.User server, boolean ignoreNull) {
        // A non-null server is stored directly. For null with ignoreNull false, the current user
        // is stored if there is one, and an exception email is queued whenever an email manager
        // exists. The email subject names the store, the order ids, the terminal and whether the
        // fallback was applied. With ignoreNull true, a null server is skipped and the existing
        // server stays.
        if (server != null) {
            super.setServer(server);
        } else if (!ignoreNull) {
            EmailManager emailManager = Manager.getEmailManager();
            User user = Manager.getUser();
            if (user != null) {
                super.setServer(user);
            }
            if (emailManager != null) {
                emailManager.addEmail(
                    Configuration.getExceptionEmail(), "", "", 
                    Manager.getStore().getName() + ": setServer (" + getName() + " ID: " + getId() + " RemoteID: " + getRemoteId() + ") server == null" + (user == null ? "" : " (server was set to current user)") + ": " + (Manager.getTerminal() != null ? (Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")") : ""), 
                    "", new Exception("storeOrder server == null"));
            }
        }
    }
    
    
    /**
     * Remove auto comp.
     * @param store
     */
    public void removeCustomerComp(Store store) {
        // Acts only when the customer has a comp percentage or at least one comp. A comp is
        // removed when it matches the customer auto comp, meaning the same percentage and a
        // description equal to the customer name, or when its comp id is one the customer holds.
        // Comps from other sources are left in place.
        if (customer != null && (customer.getCompPercentage(store) != 0 || customer.getCompCount(store) > 0)) {
            for (com.selnoto.MainSelection s : getActiveSelections()) {
                // Gift card, deposit, delivery charge, overage and rounding selections are
                // skipped, the same exclusions that apply when comps are added.
                if (!(s instanceof com.selnoto.GiftCardSelection) && !(s instanceof com.selnoto.DepositSelection) && !(s instanceof com.selnoto.DeliveryChargeSelection) && !(s instanceof com.selnoto.OverageSelection) && !(s instanceof com.selnoto.RoundingSelection) && s.isComplimentary()) {
                    if ((s.getComplimentaryPercentage() == customer.getCompPercentage(store) && s.getComplimentaryDescription().equals(customer.getName())) || (s.getComplimentaryId() != -1 && customer.containsComp(store, s.getComplimentaryId()))) {
                        s.removeComplimentary();
                    }
                }
            }
        }
    }
    
    
    /**
     * Apply auto comp
     * @param store
     * @param user
     */
    public void applyCustomerComp(Store store, User user) {
        // Visits every active selection. The per-selection overload decides whether each one
        // qualifies and which comp it gets.
        if (customer != null) {
            for (com.selnoto.MainSelection s : getActiveSelections()) {
                applyCustomerComp(s, store, user);
            }
        }
    }

    
    /**
     * Apply auto comp
     * @param sel
     * @param store
     * @param user
     */
    private void applyCustomerComp(com.selnoto.MainSelection sel, Store store, User user) {
        if (customer != null && 
            !(sel instanceof com.selnoto.GiftCardSelection) && 
            !(sel instanceof com.selnoto.DepositSelection) && 
            !(sel instanceof com.selnoto.DeliveryChargeSelection) && 
            !(sel instanceof com.selnoto.OverageSelection) && 
            !(sel instanceof com.selnoto.RoundingSelection)) 
        {
            // A non-zero comp percentage takes precedence. In that case the customer's individual
            // comps are not applied at all.
            if (customer.getCompPercentage(store) != 0) {
                applyCustomerAutoComp(store, sel, user);
            } else if (customer.getCompCount(store) > 0) {
                // Each valid comp that has no recipe groups, or whose groups include the
                // selection's group, is applied in turn. Every application overwrites the same
                // fields, so the last matching comp in the enumeration is the one that stays.
                Enumeration c = customer.getComps(store);
                while (c.hasMoreElements()) {
                    Comp comp = (Comp)c.nextElement();
                    // A selection with no recipe gets a null group, so only comps without recipe
                    // groups can apply to it.
                    RecipeGroup recipeGroup = sel.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(sel.getRecipe());
                    if (comp.isValid()) {
                        if (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup))) {
                            applyCustomerComp(sel, user, comp);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Apply comp
     * @param sel
     */
    private void applyCustomerComp(com.selnoto.MainSelection sel, User user, Comp comp) {
        if (customer != null) {
            // Records the comp id along with its name and percentage. removeCustomerComp later
            // matches this id through customer.containsComp, and the description holds the
            // customer name.
            sel.setComplimentaryId(comp.getId());
            sel.setComplimentaryName(comp.getName());
            sel.setComplimentaryDescription(customer.getName());
            sel.setComplimentaryPercentage(comp.getPercentage());
            sel.setComplimentaryBy(user);
        }
    }
    
    
    /**
     * Apply auto comp
     * @param store
     * @param sel
     * @param user
     */
    private void applyCustomerAutoComp(Store store, com.selnoto.MainSelection sel, User user) {
        if (customer != null && 
            customer.getCompPercentage(store) != 0 && 
            !(sel instanceof com.selnoto.GiftCardSelection) && 
            !(sel instanceof com.selnoto.DepositSelection) && 
            !(sel instanceof com.selnoto.DeliveryChargeSelection) && 
            !(sel instanceof com.selnoto.OverageSelection) && 
            !(sel instanceof com.selnoto.RoundingSelection)) 
        {
            // The auto comp sets no comp id. removeCustomerComp therefore recognises it only by
            // the customer percentage and by the customer name stored as the description.
            sel.setComplimentaryName("Auto Customer Comp");
            sel.setComplimentaryDescription(customer.getName());
            sel.setComplimentaryPercentage(customer.getCompPercentage(store));
            sel.setComplimentaryBy(user);
        }
    }
    
        
    /**
     * Add a payment to this order.
     * 
     * @param payment
     */
    protected synchronized void add(Payment payment) {
        // Null payments and payments already in the vector are ignored. The method is
        // synchronized, so two callers of this method cannot both pass the contains check and add
        // the same payment twice.
        if (payment != null && !payments.contains(payment)) {
            payments.addElement(payment);
        }
    }
    

    /**
     * The number of selections on this order.
     * 
     * @return the number of selections on this order.
     */
    public int size() {
        // Counts the raw selections vector, which getActiveSelections may filter.
        // processCloseOrder treats a size of zero as one sign of an empty new order.
        return selections.size();
    }

    
    /**
     * @inheritDoc
     */
    @Override
    public void close() throws Exception {
         // After the superclass closes the order, the updated flag is raised to mark it changed.
         // resetUpdated clears the flag again.
         super.close();
         updated = true;
    }
    
    
    /**
     * @inheritDoc
     */
    protected String getFilename() {
        // The file name is keyed by remote id, not by the numeric id.
        return getFilename(remoteId);
    }

    
    /**
     * Build the order file name for the remote id.
     */
    private static String getFilename(String remoteId) {
        return orderFilenamePrefix + remoteId + ".dat";
    }

    
    /**
     * @inheritDoc
     */
    @Override
    public void setId(long id) {
        // -1 means no id and is ignored, so this setter never clears an id that is already set.
        if (id != -1){
            this.id = id;
        }
    }
    
    
    /**
     * @inheritDoc
     */
    @Override
    public Date getDateUpdated() {
        return dateUpdated;
    }


    /**
     * Reset the updated flag.
     */
    public void resetUpdated() {
        updated = false;
    }
        

    /**
     * Create a new <code>MainSelection</code>.
     *
     * @param item the item for this new selection.
     * @param store
     * @param menu
     * @param user the order user.
     * @param seat
     * @param course
     * @param quantity
     * @return the newly created MainSelection.
     */
    public com.selnoto.MainSelection newSelection(Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        // The concrete class depends on the kind of item, and combo is checked before time-based.
        // A ComboItem gives a ComboSelection, a time-based item gives a TimeBasedSelection, and
        // anything else gives a plain MainSelection.
        com.selnoto.MainSelection selection;
        if (item instanceof ComboItem) {
            selection = new ComboSelection(this);
        }else if (item.isTimeBased()) {
            selection = new TimeBasedSelection(this);
        } else {
            selection = new MainSelection(this);
        }
        // Shared fields, comp, taxes and default sides are filled in first. The combo reference
        // and the time interval are set only afterwards, so initSelection cannot rely on them.
        initSelection(selection, item, store, menu, user, seat, course, quantity);
        if(item instanceof ComboItem) {
            ((ComboSelection)selection).setRefId(item.getId());
            ((ComboSelection)selection).setComboItem((ComboItem)item);
        } else {
            if(item.isTimeBased()) {
                ((TimeBasedSelection)selection).setInterval(item.getTimeBasedInterval());
            }
        }
        return selection;
    }
    
    
    /**
     * Copies prices, tax tables and default sides from the item onto the selection, and applies
     * any customer comp. The cash price and cash addition price mirror the base values, while the
     * credit prices come from their own item fields.
     */
    public void initSelection(com.selnoto.MainSelection selection, Item item, Store store, Menu menu, User user, int seat, int course, int quantity) {
        // The order manager initialises the selection before the item fields are copied. Anything
        // it sets can be overwritten by the copies below, but not the other way round.
        Manager.getOrderManager().initSelection(selection, true);
        selection.setRecipe(item.getRecipe());
        selection.setMenuId(menu.getId());
        selection.setName(item.getName());
        selection.setPrice(item.getPrice());
        selection.setPriceCash(item.getPrice());
        selection.setPriceCredit(item.getPriceCredit());
        selection.setAdditionPrice(item.getAdditionPrice());
        selection.setAdditionPriceCash(item.getAdditionPrice());
        selection.setAdditionPriceCredit(item.getAdditionPriceCredit());
        selection.setSideCount(item.getSideCount());
        selection.setSeat(seat);
        selection.setCourse(course);
        selection.setQuantity(quantity);
        selection.setOrderedBy(user);
        
        // The comp is applied before taxes and sides are added. The side selections created below
        // get no comp from this call.
        applyCustomerComp(selection, store, user);
        
        // Tax amounts are attached only for taxes the order also has, matched by name. An item tax
        // missing from the order, or one with a null amount, is skipped. Base amounts go into both
        // the default table and the cash table.
        for (com.selnoto.Tax tax : item.getTaxAmounts()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getTaxAmount(tax);
                if (amount != null) {
                    selection.addTaxAmount(orderTax, amount.longValue());
                    selection.addTaxAmountCash(orderTax, amount);
                }
            }
        }
        // Credit tax amounts have their own table and are not copied into the default table.
        for (com.selnoto.Tax tax : item.getTaxAmountsCredit()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getTaxAmountCredit(tax);
                if (amount != null) {
                    selection.addTaxAmountCredit(orderTax, amount);
                }
            }
        }
        // Addition tax amounts follow the same rules for the addition price: default and cash
        // tables get the same value, and credit is handled separately below.
        for (com.selnoto.Tax tax : item.getAdditionTaxAmounts()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getAdditionTaxAmount(tax);
                if (amount != null) {
                    selection.addAdditionTaxAmount(orderTax, amount);
                    selection.addAdditionTaxAmountCash(orderTax, amount);
                }
            }
        }
        for (com.selnoto.Tax tax : item.getAdditionTaxAmountsCredit()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getAdditionTaxAmountCredit(tax);
                if (amount != null) {
                    selection.addAdditionTaxAmountCredit(orderTax, amount);
                }
            }
        }
        
        // Only MainItem instances provide default sides, and what is recorded on the selection is
        // each side item's recipe.
        if (item instanceof com.selnoto.MainItem) {
            for (Enumeration e = ((com.selnoto.MainItem)item).getDefaultSides(); e.hasMoreElements();) {
                SideItem sideItem = (SideItem)e.nextElement();
                selection.addDefaultSide(sideItem.getRecipe());
            }
        }
        // Sides are created only when the selection allows sides. A default recipe that has no
        // side item on this menu is skipped. For example, with a side count of 2 and defaults A
        // and B where the menu lacks B, only A's side is added.
        if (selection.getSideCount() > 0 && selection.getDefaultSides().hasMoreElements()) {
            for (Enumeration sidesEnum = selection.getDefaultSides(); sidesEnum.hasMoreElements();) {
                SideItem i = (SideItem)menu.getSideItem((Recipe)sidesEnum.nextElement());
                if (i != null) {
                    SideSelection side = newSideSelection(selection, i, menu, user);
                    selection.add(side);
                }
            }
        }
        // The combine-sides setting comes from the menu, not from the item.
        selection.setCombineSides(menu.getCombineSides());
    }
    
    
    /**
     * Create a new <code>SideSelection</code>.
     * 
     * @param selection the main item for this new side.
     * @param item the side item for this side.
     * @param menu
     * @param user the order user.
     * @return the newly created SideSelection.
     */
    public SideSelection newSideSelection(com.selnoto.MainSelection selection, SideItem item, Menu menu, User user) {
        SideSelection side = new SideSelection(this);
        String rId;
        
        // Generate remote ids until one is not already used in this order.
        for (rId = StoreManager.generateRemoteId(Manager.getTerminal()); getSelection(rId, true) != null; rId=StoreManager.generateRemoteId(Manager.getTerminal()));
        // The new side is only built here. The caller adds it to its main selection, as
        // initSelection does.
        side.setRemoteId(rId);
        side.setLocalCreated();
        side.setRecipe(item.getRecipe());
        side.setMenuId(menu.getId());
        side.setName(item.getName());
        side.setPrice(item.getPrice());
        side.setPriceCash(item.getPrice());
        side.setPriceCredit(item.getPriceCredit());
        side.setAdditionPrice(item.getAdditionPrice());
        side.setAdditionPriceCash(item.getAdditionPrice());
        side.setAdditionPriceCredit(item.getAdditionPriceCredit());
        side.setSideCount(item.getSideCount());
        // Seat and course come from the main selection, and the quantity is always 1 whatever the
        // main quantity is.
        side.setSeat(selection.getSeat());
        side.setCourse(selection.getCourse());
        side.setQuantity(1);
        side.setOrderedBy(user);

        // The tax rules are the same as in initSelection: only taxes the order has, matched by
        // name, and only non-null amounts are recorded.
        for (com.selnoto.Tax tax : item.getTaxAmounts()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getTaxAmount(tax);
                if (amount != null) {
                    side.addTaxAmount(orderTax, amount.longValue());
                    side.addTaxAmountCash(orderTax, amount);
                }
            }
        }        
        for (com.selnoto.Tax tax : item.getTaxAmountsCredit()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getTaxAmountCredit(tax);
                if (amount != null) {
                    side.addTaxAmountCredit(orderTax, amount);
                }
            }
        }        
        for (com.selnoto.Tax tax : item.getAdditionTaxAmounts()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getAdditionTaxAmount(tax);
                if (amount != null) {
                    side.addAdditionTaxAmount(orderTax, item.getAdditionTaxAmount(tax));
                    side.addAdditionTaxAmountCash(orderTax, item.getAdditionTaxAmount(tax));
                }
            }
        }        
        for (com.selnoto.Tax tax : item.getAdditionTaxAmountsCredit()) {
            CustomerOrderTax orderTax = (CustomerOrderTax)getTax(tax.getName());
            if (orderTax != null) {
                Long amount = item.getAdditionTaxAmountCredit(tax);
                if (amount != null) {
                    side.addAdditionTaxAmountCredit(orderTax, amount);
                }
            }
        }        
        
        return side;
    }
    
    
    /**
     * Scans all selections, not only active ones, and returns the first combo that contains the
     * given main selection, or null if none does.
     */
    public ComboSelection getComboSelection(MainSelection selection) {
        ComboSelection c = null;
        for (com.selnoto.MainSelection s : getSelections()) {
            if (s instanceof ComboSelection) {
                if (((ComboSelection)s).containsMainSelection(selection)) {
                    c = (ComboSelection)s;
                    break;
                }
            }
        }
        return c;
    }
    
    
    /**
     * Group the selections by seat.
     * 
     * @param selections
     * @param ignorePercentageSelection
     * @param ignoreZeroPriced
     * @return the selections grouped by seat
     */
    public static Collection<Vector<com.selnoto.MainSelection>> getSelectionsBySeat(Iterable<com.selnoto.MainSelection> selections, boolean ignorePercentageSelection, boolean ignoreZeroPriced) {
        // Within each seat the input order is kept, and the TreeMap returns the groups in
        // ascending seat number. For example, seats 2, 0, 2 and 1 give groups for 0, 1 and 2.
        // Percentage selections and zero-charge selections can each be dropped before grouping.
        TreeMap<Integer,Vector<com.selnoto.MainSelection>> treeMap = new TreeMap<Integer,Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection selection : selections) {
            if ((ignorePercentageSelection && selection instanceof PercentageSelection) || (ignoreZeroPriced && selection.getCharge() == 0)) {
                continue;
            }
            Integer seat = selection.getSeat();
            Vector<com.selnoto.MainSelection> s = treeMap.get(seat);
            if (s == null) {
                s = new Vector<com.selnoto.MainSelection>();
                treeMap.put(seat, s);
            }
            s.addElement(selection);
        }
        // The result is the map's values view. Input with no selections, or with all of them
        // filtered out, gives an empty collection.
        return treeMap.values();
    }    
    

    /**
     * Group the selections by course.
     * 
     * @param selections
     * @return the selections grouped by course
     */
    public static Iterable<Vector<com.selnoto.MainSelection>> getSelectionsByCourse(Iterable<com.selnoto.MainSelection> selections) {
        // Groups by course the same way, with no filtering, and returns the groups in ascending
        // course order.
        TreeMap<Integer,Vector<com.selnoto.MainSelection>> treeMap = new TreeMap<Integer,Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection selection : selections) {
            Integer course = selection.getCourse();
            Vector<com.selnoto.MainSelection> c = treeMap.get(course);
            if (c == null) {
                c = new Vector<com.selnoto.MainSelection>();
                treeMap.put(course, c);
            }
            c.addElement(selection);
        }
        return treeMap.values();
    }    
    

    /**
     * Get the selections of the specified course.
     * 
     * @param selections
     * @param course
     * @return the selections of the course
     */
    public static Iterable<com.selnoto.MainSelection> getSelectionsByCourse(Iterable<com.selnoto.MainSelection> selections, int course) {
        // The TreeSet orders results by the selections' natural ordering and keeps only one of any
        // selections that compare as equal.
        TreeSet<com.selnoto.MainSelection> treeSet = new TreeSet<com.selnoto.MainSelection>();
        for (com.selnoto.MainSelection selection : selections) {
            if (selection.getCourse() == course) {
                treeSet.add(selection);
            }
        }
        return treeSet;
    }


    /**
     * Get the selections of the specified group.
     * 
     * @param store
     * @param selections
     * @param groupName
     * @return the selections of the group
     */
    public static Iterable<com.selnoto.MainSelection> getSelectionsByRecipeGroup(Store store, Iterable<com.selnoto.MainSelection> selections, String groupName) {
        // Matching uses getGroupName, so special selections can be picked out by their fixed names
        // such as Deposit or Rounding. groupName must not be null.
        TreeSet<com.selnoto.MainSelection> treeSet = new TreeSet<com.selnoto.MainSelection>();
        for (com.selnoto.MainSelection selection : selections) {
            if (groupName.equals(getGroupName(store, selection))) {
                treeSet.add(selection);
            }
        }
        return treeSet;
    }
        
    
    private Integer getDependentAnnouncerStatus(Announcer announcer, Selection selection) {
        Integer status = null;
        boolean bumped = false;
        // With no dependent announcers, the result is null. If every dependent reports BUMPED,
        // the result is BUMPED. If any reports PREPARING or BUMPED (but not all BUMPED), the
        // result is PREPARING. Otherwise it is ANNOUNCED.
        if (announcer.getDependentAnnouncerCount() > 0) {
            bumped = true;
            status = AnnouncerStatus.ANNOUNCED;
            // Examples: dependents reporting BUMPED and ANNOUNCED give PREPARING, two BUMPED give
            // BUMPED, and two ANNOUNCED give ANNOUNCED.
            for (Announcer a : announcer.getDependentAnnouncers()) {
                int s = a.getAnnouncerStatus(selection);
                if (s == AnnouncerStatus.BUMPED) {
                    status = AnnouncerStatus.PREPARING;
                } else {
                    bumped = false;
                    if (s == AnnouncerStatus.PREPARING) {
                        status = AnnouncerStatus.PREPARING;
                    }
                }
            }
            announcer.getLatestAnnouncerStatus(selection);
        }
        if (bumped) {
            status = AnnouncerStatus.BUMPED;
        }
        return status;
    }
    
    
    /**
     * @inheritDoc
     */
    public Enumeration<OrderActivityLog> getActivityLogs() {
        // Enumerates the hashtable's values, so there is no guaranteed order.
        return activityLogs.elements();
    }

    
    /**
     * @param log add the specified activity log.
     */
    public void add(OrderActivityLog log) {
        // Logs are keyed by remote id, so adding a log whose remote id is already present replaces
        // the earlier log.
        activityLogs.put(log.getRemoteId(), log);
    }

    
    /**
     * @param log remove the specified activity log.
     */
    public void remove(OrderActivityLog log) {
        // Removal goes by the log's remote id, so whatever log is stored under that id is removed,
        // even if it is a different instance.
        activityLogs.remove(log.getRemoteId());
    }

    
    /**
     * Remove all the activity logs.
     */
    public void removeAllActivityLogs() {
        activityLogs.clear();
    }
    
    
    /**
     * Returns the order name.
     * @return the order name.
     */
    @Override
    public String toString() {
        // The currency symbol in parentheses marks an order that already has at least one payment.
        // An order with no payments shows its name only.
        return name + (getPaymentCount() > 0 ? " (" + Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + ")" : "");
    }
    
    
    /**
     * Determine object equality.
     * @return true if the orders are the same.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is identity only, so collection lookups such as Vector.contains find an order
        // only through the same instance.
        return this == o;
    }

    
    /**
     * Determine if this order contains the selection.
     * @param selection the order selection.
     * @return true if this order contains the selection.
     */
    public boolean contains(Selection selection) {
        return contains(selection, false);
    }

    
    /**
     * Determine if this order contains the selection.
     * @param selection the order selection.
     * @param deep if a deep search should be performed.
     * @return true if this order contains the selection.
     */
    public boolean contains(Selection selection, boolean deep) {
        // The shallow check looks only at the top-level selections vector. With deep set, each
        // main selection is also asked whether it contains the selection, which also finds nested
        // ones.
        boolean found = selections.contains(selection);
        if (deep) {
            for (com.selnoto.MainSelection s : getSelections()) {
                if (s.contains(selection)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    
    /**
     * Determine if this order contains the selection.
     * @param selectionRemoteId the order selection remote id.
     * @return true if this order contains the selection.
     */
    public boolean contains(String selectionRemoteId) {
        return contains(selectionRemoteId, false);
    }
    
    
    /**
     * Determine if this order contains the selection.
     * @param selectionRemoteId the order selection remote id.
     * @param deep if a deep search should be performed.
     * @return true if this order contains the selection.
     */
    public boolean contains(String selectionRemoteId, boolean deep) {
        // Compares remote ids of the top-level selections and, with deep set, asks each one about
        // its nested selections. Every top-level selection must have a non-null remote id, because
        // equals is called on it.
        boolean found = false;
        for (com.selnoto.MainSelection s : getSelections()) {
            if (s.getRemoteId().equals(selectionRemoteId)) {
                found = true;
                break;
            }
            if (deep) {
                if (s.contains(selectionRemoteId)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    
    /**
     * Determine if this order contains the order discount.
     * @param discount the order discount.
     * @return true if this order contains the discount.
     */
    public boolean contains(CustomerOrderDiscount discount) {
        return discounts.contains(discount);
    }

    
    /**
     * @inheritDoc
     */
    @Override
    public void written(EventObject event) {
        // Runs after a selection, discount or payment has been written. The object is added to the
        // matching vector if it is missing. Its serializer then stops sending write events to this
        // order and starts sending delete events, so each child is watched by only one of the two
        // listeners at a time. Other object types are ignored.
        Serializable obj = (Serializable)event.getSource();
        if (obj instanceof com.selnoto.MainSelection) {
            if (!selections.contains((com.selnoto.MainSelection)obj)) {
                selections.addElement((com.selnoto.MainSelection)obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (obj instanceof com.selnoto.CustomerOrderDiscount) {
            if (!discounts.contains((com.selnoto.CustomerOrderDiscount)obj)) {
                discounts.addElement((com.selnoto.CustomerOrderDiscount)obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        } else if (obj instanceof com.selnoto.Payment) {
            if (!payments.contains((com.selnoto.Payment)obj)) {
                payments.addElement((com.selnoto.Payment)obj);
            }
            obj.getSerializer(Factory.getInstance()).removeWriteListener(this);
            obj.getSerializer(Factory.getInstance()).addDeleteListener(this);
        }        
    }
    
    
    /**
     * @inheritDoc
     */
    @Override
    public void deleted(EventObject event) {
        // Does the reverse of written. A deleted child leaves its vector, and the write listener
        // is registered again so a later write adds it back. A delete event for this order itself
        // releases the order.
        Serializable obj = (Serializable)event.getSource();
        if (obj == this) {
            release();
        } else if (obj instanceof com.selnoto.MainSelection) {
            selections.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (obj instanceof com.selnoto.CustomerOrderDiscount) {
            discounts.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        } else if (obj instanceof com.selnoto.Payment) {
            payments.removeElement(obj);
            obj.getSerializer(Factory.getInstance()).removeDeleteListener(this);
            obj.getSerializer(Factory.getInstance()).addWriteListener(this);
        }        
    }


    /**
     * @inheritDoc
     */
    @Override
    public void release() {
        super.release();
    }


    /**
     * @param dummy the dummy to set.
     */
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }


    /**
     * @return the dummy
     */
    public boolean isDummy() {
        return dummy;
    }


    /**
     * @param wasMaster the wasMaster to set.
     */
    public void setWasMaster(boolean wasMaster) {
        this.wasMaster = wasMaster;
    }


    /**
     * @return the wasMaster
     */
    public boolean wasMaster() {
        return wasMaster;
    }

    
    
    /**
     * Get the recipe group name for the selection.
     * @param store
     * @param selection
     * @return a group name
     */
    public static String getGroupName(com.selnoto.Store store, com.selnoto.MainSelection selection) {
        // A recipe group, when one is found, takes precedence over the selection's class. After
        // that the class checks run in order and the first match wins. Percentage selections are
        // grouped under their own name, and anything else goes under the localised NON_GROUPED
        // label.
        ResourceBundle resource = Selnoto.getResourceBundle();
        RecipeGroup group = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
        String groupName;
        if (group != null) {
            groupName = group.getName();
        } else if(selection instanceof ComboSelection){
            groupName = "Combo";
        } else if(selection instanceof GiftCardSelection){
            groupName = "Gift";
        } else if (selection instanceof DepositSelection) {
            groupName = "Deposit";
        } else if (selection instanceof DeliveryChargeSelection) {
            groupName = "Delivery Charge";
        } else if (selection instanceof OverageSelection) {
            groupName = "Overage";
        } else if (selection instanceof RoundingSelection) {
            groupName = "Rounding";
        } else if (selection instanceof SacoaSelection) {
            groupName = "Sacoa";
        } else if (selection instanceof WineEmotionSelection) {
            groupName = "WineEmotion";
        } else if (selection instanceof EBeerSelection) {
            groupName = "eBeer";
        } else if (selection instanceof DonationSelection) {
            groupName = "Donation";
        } else if (selection instanceof com.selnoto.TaxAdjustmentSelection) {
            groupName = "TaxAdjustment";
        } else if(selection instanceof PercentageSelection){
            groupName = selection.getName();
        }else {
            groupName = resource.getString("NON_GROUPED");
        }
        return groupName;
    }
    
    
    /**
     * Get map of selections by group name
     * @param store
     * @return a by group selection map
     */
    public TreeMap<String, Vector<com.selnoto.MainSelection>> getSelectionsByGroup(com.selnoto.Store store) {
        // Group names are TreeMap keys and sort alphabetically. Within each group, selections keep
        // the order of getActiveSelections.
        TreeMap<String, Vector<com.selnoto.MainSelection>> result = new TreeMap<String, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            String groupName = getGroupName(store, s);
            Vector<com.selnoto.MainSelection> sels = result.get(groupName);
            if (sels == null) {
                sels = new Vector<com.selnoto.MainSelection>();
                result.put(groupName, sels);
            }
            sels.addElement(s);
        }
        
        return result;
    }

    
    /**
     * Get map of selections by course
     * @return a by course selection map
     */
    public TreeMap<Integer, Vector<com.selnoto.MainSelection>> getSelectionsByCourse() {
        // Works like the static course grouping but over active selections only, and returns the
        // map itself keyed by course.
        TreeMap<Integer, Vector<com.selnoto.MainSelection>> result = new TreeMap<Integer, Vector<com.selnoto.MainSelection>>();
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            Vector<com.selnoto.MainSelection> sels = result.get(s.getCourse());
            if (sels == null) {
                sels = new Vector<com.selnoto.MainSelection>();
                result.put(s.getCourse(), sels);
            }
            sels.addElement(s);
        }
        
        return result;
    }
    
    
    /**
     * Get the maximum discount allowed
     * @param store
     * @param overrideNonDiscountable
     * @return the max calculated discount. 
     */
    public long getMaxDiscountAllowed(Store store, boolean overrideNonDiscountable){
        // Starts from the subtotal plus the discount total already applied. For each
        // NonDiscountableRecipeGroups rule, every store recipe group is visited. Groups listed in
        // the rule subtract their subtotal unless overrideNonDiscountable is set, and all other
        // groups add back their comp total. Example: subtotal 10000, discount 0, a Drinks group in
        // the rule with subtotal 3000 and a Food group with comp 500 give 10000 - 3000 + 500 =
        // 7500. With no rules the start value is returned.
        long maxDiscount = getSubTotal() + getDiscountTotal();
        // The rules are looked up by the fully qualified class name string.
        Enumeration e = store.getRules("com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups").elements();
        while(e.hasMoreElements()){
            NonDiscountableRecipeGroups rule = (NonDiscountableRecipeGroups)e.nextElement();
            Vector nonDiscountableRecipeGroups = rule.getRecipeGroups(store);
            for(Enumeration g = store.getRecipeGroups(); g.hasMoreElements();){
                RecipeGroup group = (RecipeGroup)g.nextElement();
                if(!overrideNonDiscountable && nonDiscountableRecipeGroups.contains(group)){
                    maxDiscount -= getSubTotal(store, group);
                } else{
                    maxDiscount += getCompTotal(store, group);
                }
            }
        }
        return maxDiscount;
    }
    
    
    /**
     * @inheritDoc
     */
    @Override
    public void fireActivity(ActivityEvent event) {
    }
    
    
    /**
     * Check if this order is sendable.
     * @param store
     * @param status
     * @return true if the order is sendable.
     */
    public boolean isSendable(Store store, Status status) {
        // Uses the defaults of not being for payment and generateExtOrderIdIfNeeded set to true.
        return isSendable(store, false, true, status);
    }
    
    
    /**
     * Check if this order is sendable.
     * @param store
     * @param forPayment
     * @param generateExtOrderIdIfNeeded
     * @param status
     * @return true if the order is sendable.
     */
    public boolean isSendable(Store store, boolean forPayment, boolean generateExtOrderIdIfNeeded, Status status) {
        boolean sendable = true;
        // The delivery minimum applies to delivery orders and to any order with a delivery charge.
        // The delivery charge itself is excluded from the compared total, and an order with a zero
        // total is never blocked.
        if (type == TYPE_DELIVERY || hasDeliveryCharge()) {
            // A missing parameter counts as 0, which turns the check off, and a present value must
            // parse as a long. Example: minimum 2000 against a total of 2300 with a 500 delivery
            // charge compares 2000 > 1800 and blocks the send.
            long deliveryMinimumOrderTotal = store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL") == null ? 0 : Long.parseLong(store.getParam("DELIVERY_MINIMUM_ORDER_TOTAL"));
            if (deliveryMinimumOrderTotal > 0 && this.getTotal() != 0 && deliveryMinimumOrderTotal > (this.getTotal()-getDeliveryCharge(true))) {
                ResourceBundle resource = Selnoto.getResourceBundle();
                String[] params = new String[] {Formatter.formatAmount(deliveryMinimumOrderTotal)};
                status.setError(true);
                status.setMessage(resource.getString("DELIVERY_MINIMUM_ORDER_TOTAL_OF_X_NOT_MET", params));
                sendable = false;
            }
        }
        if (sendable && !forPayment) {
            if (isFutureOrder()) {
                // The deposit check is skipped when forPayment is set and for orders that are not
                // future orders. Example: a total of 10000 at 25% needs a deposit of 2500. With
                // only 1000 paid, the order is blocked, the message is set and a payment prompt is
                // generated through Application.generatePromptFor.
                long futureOrderMinDepositPercentage = Configuration.getLongParam(store, "FUTURE_ORDER_MIN_DEPOSIT_PERCENTAGE", 0);
                if (futureOrderMinDepositPercentage > 0) {
                    long minPayment = Math.round(this.getTotal()*futureOrderMinDepositPercentage/100.0);
                    if (minPayment > 0 && this.getTotal() != 0 && minPayment > this.getAmountPaid()) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        String[] params = new String[] {Formatter.formatAmount(minPayment), Formatter.formatPercentage(futureOrderMinDepositPercentage*100)};
                        status.setError(true);
                        status.setMessage(resource.getString("FUTURE_ORDER_MINIMUM_DEPOSIT_OF_X_NOT_MET_Y_PERCENTAGE", params));
                        Application.generatePromptFor("promptForPayment", "true", status);
                        sendable = false;
                    }
                }
            }
        }
        if (sendable) {
            // Store rules are checked last, and only when the built-in checks have passed, so
            // status holds the first failure found.
            sendable = RuleManager.isSendable(store, status);
        }
        return sendable;
    }
    
    
    /**
     * Checks for excessive seats
     * @param seats
     * @param status
     * @return true if there are excessive seats
     */
    public static boolean checkExcessiveSeats(int seats, Status status) {
        boolean excessive = false;
        // -1 means no threshold. A seat count equal to the threshold is allowed, so a threshold of
        // 20 blocks 21 seats but not 20.
        int threshold = Configuration.getIntegerParam("EXCESSIVE_SEATS_THRESHOLD", -1);
        if (threshold != -1 && seats > threshold) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String[] params = new String[] {Integer.toString(seats)};
            status.setError(true);
            status.setMessage(resource.getString("EXCESSIVE_SEATS", params));
            excessive = true;
        }
        return excessive;
    }
    
    
    /**
     * @return the delivery charge selection or null if there is none.
     */
    public DeliveryChargeSelection getDeliveryChargeSelection() {
        // Returns the first active delivery charge selection. addDeliveryCharge relies on this to
        // update an existing charge instead of adding a second one.
        DeliveryChargeSelection deliveryChargeSelection = null;
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            if (s instanceof DeliveryChargeSelection) {
                deliveryChargeSelection = (DeliveryChargeSelection)s;
                break;
            }
        }
        return deliveryChargeSelection;
    }
    
    
    /**
     * @return the overage selection or null if there is none.
     */
    public OverageSelection getOverageSelection() {
        // Returns the first active overage selection. addOverage uses it to choose between
        // creating, updating and removing.
        OverageSelection overageSelection = null;
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            if (s instanceof OverageSelection) {
                overageSelection = (OverageSelection)s;
                break;
            }
        }
        return overageSelection;
    }


    /**
     * @return the rounding selection or null if there is none.
     */
    public RoundingSelection getRoundingSelection() {
        // Returns the first active rounding selection. addRounding uses it to take the old
        // rounding out of the balance before recomputing.
        RoundingSelection roundingSelection = null;
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            if (s instanceof RoundingSelection) {
                roundingSelection = (RoundingSelection)s;
                break;
            }
        }
        return roundingSelection;
    }


    /**
     * Returns the number of unique seats used by order. Delivery charge, overage and rounding selections are ignored.
     * 
     * @return  the number of unique seats used by order.
     */
    public int getUniqueSeatCount() {
        // Seat 0 is not counted, and neither are delivery, overage and rounding selections. For
        // example, active seats 1, 1, 3 and 0 give a count of 2.
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (com.selnoto.MainSelection selection : this.getActiveSelections()) {
            if (!(selection instanceof DeliveryChargeSelection) && 
                !(selection instanceof OverageSelection) && 
                !(selection instanceof RoundingSelection)) 
            {
                Integer seat = selection.getSeat();
                if (seat != 0) {
                    s.add(seat);
                }
            }
        }
        return s.size();
    }
    
    
    /**
     * Calculates the seat count based on the recipe group product type.
     * @param store
     * @return the seat count.
     */
    public int getSeatsByRecipeGroup(Store store) {
        return getSeatsByRecipeGroup(store, getActiveSelections());
    }
    
    
    /**
     * Calculates the seat count based on the recipe group product type.
     * @param store
     * @param selections to calculate seat on
     * @return the seat count.
     */
    private int getSeatsByRecipeGroup(Store store, Iterable<com.selnoto.MainSelection> selections) {
        int s = 0;
        for (com.selnoto.MainSelection selection : selections) {
            // Combos are expanded recursively into their active selections, so only the inner
            // selections count. Each one adds its quantity when its recipe group is marked for
            // seat counting. For example, a quantity-2 item in such a group plus a drink outside
            // it gives 2.
            if (selection instanceof com.selnoto.ComboSelection) {
                s += getSeatsByRecipeGroup(store, ((com.selnoto.ComboSelection)selection).getActiveSelections());
            } else {
                RecipeGroup r = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                if (r != null && r.isUseForSeatCount()) {
                    s += selection.getQuantity();
                }
            }
        }
        return s;
    }
    
    
    /**
     * Checks if Tab Funds Threshold has been reached
     * @param store
     * @param user
     * @param checkTabFundsLowWarning
     * @param status
     * @return if Tab Funds Threshold has been reached
     */
    public boolean isTabFundsThresholdReached(Store store, User user, boolean checkTabFundsLowWarning, Status status) {
        boolean reached = false;
        // Warning and threshold are percentage parameters, and -1 turns each one off. The warning
        // value only switches its messages on and does not enter any calculation.
        long warning = checkTabFundsLowWarning ? Configuration.getIntegerParam(store, "TAB_FUNDS_LOW_WARNING", -1) : -1;
        long threshold = Configuration.getIntegerParam(store, "TAB_FUNDS_THRESHOLD", -1);
        if (warning != -1 || threshold != -1) {
            long authOnlyPaid = getAmountPaid(Payment.PAYMENT_CREDIT_AUTH_ONLY);
            long billPaid = getAmountPaid(Payment.PAYMENT_BILL);
            // tabPaid is the sum of authorisation-only credit payments and bill payments. Bill
            // payments are added back to the balance due, so the comparison is made against what
            // is owed before billing.
            long tabPaid = authOnlyPaid + billPaid;
            if (authOnlyPaid > 0 || billPaid > 0) {
                ResourceBundle resource = Selnoto.getResourceBundle();
                long balanceDue = getBalanceDue() + billPaid;
                long total = this.getTotal();
                // thresholdAmount is the threshold percentage of tabPaid, rounded. For example,
                // tabPaid 5000 with threshold 20 gives 1000.
                long thresholdAmount = Math.round(tabPaid*threshold/100.0);
                if (threshold != -1 && total != 0 && tabPaid < balanceDue) {
                    // The threshold is reached when the unfunded part is at least thresholdAmount.
                    // With tabPaid 5000 and thresholdAmount 1000, a balance of 6000 is reached. A
                    // balance of 5600 instead gives a low-funds warning showing 400 left, provided
                    // a warning is configured.
                    if (balanceDue-tabPaid >= thresholdAmount) {
                        reached = true;
                        status.setError(true);
                        status.setMessage(resource.getString("TAB_FUNDS_THRESHOLD_REACHED"));
                    } else if (warning != -1) {
                        String[] params = new String[] {Formatter.formatAmount(thresholdAmount-(balanceDue-tabPaid))};
                        status.setMessage(resource.getString("TAB_FUNDS_LOW_WARNING_REACHED", params));
                    }
                } else if (warning != -1 && tabPaid > balanceDue && tabPaid-balanceDue <= thresholdAmount) {
                    String[] params = new String[] {Formatter.formatAmount((tabPaid-balanceDue)+thresholdAmount)};
                    status.setMessage(resource.getString("TAB_FUNDS_LOW_WARNING_REACHED", params));
                }
            }
        }
        // A user granted EXCEED_TAB_FUNDS_THRESHOLD is let through. The error flag is cleared, but
        // the message stays in status.
        if (reached && user.isGranted("EXCEED_TAB_FUNDS_THRESHOLD")) {
            status.setError(false);
            reached = false;
        }
        return reached;
    }
    
    
    /**
     * Get the Tab Funds Threshold amount available
     * @param store
     * @return threshold amount available or -1 if no threshold set
     */
    public long getTabFundsThresholdAmountAvailable(Store store) {
        // Returns -1 when no threshold is configured or when the order has no authorisation-only
        // or bill payment.
        long threshold = Configuration.getIntegerParam(store, "TAB_FUNDS_THRESHOLD", -1);
        long available = -1;
        if (threshold != -1) {
            long authOnlyPaid = getAmountPaid(Payment.PAYMENT_CREDIT_AUTH_ONLY);
            long billPaid = getAmountPaid(Payment.PAYMENT_BILL);
            long tabPaid = authOnlyPaid + billPaid;
            if (authOnlyPaid > 0 || billPaid > 0) {
                long balanceDue = getBalanceDue() + billPaid;
                getTotal();
                long thresholdAmount = Math.round(tabPaid*threshold/100.0);
                // This mirrors isTabFundsThresholdReached. With tabPaid 5000 and threshold 20:
                // balanceDue 5600 returns 400, 6000 or more returns 0, and 4500 returns 1500. When
                // tabPaid equals balanceDue, the full threshold amount is returned.
                if (tabPaid < balanceDue) {
                    if (balanceDue-tabPaid >= thresholdAmount) {
                        available = 0;
                    } else {
                        available = thresholdAmount-(balanceDue-tabPaid);
                    }
                } else {
                    available = (tabPaid-balanceDue)+thresholdAmount;
                }
            }
        }
        return available;
    }


    /**
     * Checks if order can be auto closed
     * 
     * @param store
     * @return auto close flag
     */
    public boolean autoClose(Store store) {
        boolean autoClose = false;
        // Auto close needs a non-zero total that is fully paid, and the order must be neither a
        // future order nor weigh-only. Kiosks then always auto close. Otherwise quick sales and
        // regular orders each have their own pair of parameters, and the cash parameter applies
        // only to cash-only orders.
        if (!isFutureOrder() && !isWeighOnly(store) && getBalanceDue() == 0 && getTotal() != 0) {
            if (Manager.getTerminal().isKiosk()) {
                autoClose = true;
            } else {
                if (isQuickSale()) {
                    if (Boolean.parseBoolean(store.getParam("QS_AUTO_CLOSE"))) {
                        autoClose = true;
                    } else {
                        if (Boolean.parseBoolean(store.getParam("QS_CASH_AUTO_CLOSE")) && isCashOnly()) {
                            autoClose = true;
                        }
                    }
                } else {
                    if (Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE"))) {
                        autoClose = true;
                    } else {
                        if (Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE")) && isCashOnly()) {
                            autoClose = true;
                        }
                    }
                }
            }
        }
        return autoClose;
    }
    
    
    /**
     * Determines if "auto close" confirmation is required.
     * 
     * @param store
     * @return auto close confirmation flag
     */
    public boolean autoCloseConfirm(Store store) {
        // Confirmation is required by default. Either parameter can turn it off, the cash one only
        // for cash-only orders. This method does not check whether auto close applies at all.
        boolean confirm = true;
        if (Boolean.parseBoolean(store.getParam("ORDER_AUTO_CLOSE_DO_NOT_CONFIRM"))) {
            confirm = false;
        }
        if (Boolean.parseBoolean(store.getParam("ORDER_CASH_AUTO_CLOSE_DO_NOT_CONFIRM")) && isCashOnly()) {
            confirm = false;
        }
        return confirm;
    }
    
    
    /**
     * Set the geo location for the current order.
     * 
     * @param store
     * @param latitude
     * @param longitude
     * @param drivingDirections
     */
    public static void setGeoLocationInfo(Store store, String latitude, String longitude, String drivingDirections) {
        // Holding the order lock keeps the current order from being swapped during the update.
        // With no current order or no customer, nothing changes.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null && order.getCustomer() != null) {
                Customer customer = (Customer)order.getCustomer();
                customer.setLatitude(latitude);
                customer.setLongitude(longitude);
                customer.setDrivingDirections(store, drivingDirections);
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    
    /**
     * Add a delivery charge to the current order.
     * 
     * @param store
     * @param user
     * @param charge
     */
    public static void addDeliveryCharge(Store store, User user, long charge) {
        // Passes a null zone, so the name gets no zone suffix and the description is empty.
        addDeliveryCharge(store, user, charge, null);
    }
    
    
    /**
     * Add a delivery charge to the current order.
     * 
     * @param store
     * @param user
     * @param charge
     * @param zone
     */
    public static void addDeliveryCharge(Store store, User user, long charge, String zone) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // A positive charge creates or updates the single delivery charge selection. A
                // zero or negative charge removes every delivery charge selection.
                if (charge > 0) {
                    DeliveryChargeSelection sel = order.getDeliveryChargeSelection();
                    if (sel == null) {
                        String label = store.getParam("DELIVERY_CHARGE_LABEL");
                        sel = new DeliveryChargeSelection(order);
                        Manager.getOrderManager().initSelection(sel, true);
                        // When DELIVERY_CHARGE_TAX_EXEMPT is true, every order tax is passed to
                        // addDefault on the new selection. Otherwise none are.
                        if (Boolean.parseBoolean(store.getParam("DELIVERY_CHARGE_TAX_EXEMPT"))) {
                            for (com.selnoto.CustomerOrderTax orderTax : order.getTaxes()) {
                                sel.addDefault(orderTax);
                            }
                        }
                        // The name is the configured label, or the localised default when the
                        // label is empty, followed by the zone in parentheses. For example, label
                        // Delivery and zone North give "Delivery (North)", and the zone also
                        // becomes the description.
                        sel.setName((label == null || label.length() == 0 ? resource.getString("DELIVERY_CHARGE") : label) + (zone == null ? "" : " (" + zone + ")"));
                        sel.setDescription(zone == null ? "" : zone);
                        sel.setPrice(charge);
                        sel.setPriceCash(charge);
                        sel.setPriceCredit(null);
                        sel.setOrderedBy(user);
                        // Seat 0 is never counted by getUniqueSeatCount.
                        sel.setSeat(0);
                        order.add(sel);
                    } else {
                        // An existing selection keeps its taxes, ordering user and seat. Only its
                        // name, description and prices are refreshed.
                        String label = store.getParam("DELIVERY_CHARGE_LABEL");
                        sel.setName((label == null || label.length() == 0 ? resource.getString("DELIVERY_CHARGE") : label) + (zone == null ? "" : " (" + zone + ")"));
                        sel.setDescription(zone == null ? "" : zone);
                        sel.setPrice(charge);
                        sel.setPriceCash(charge);
                        sel.setPriceCredit(null);
                    }
                } else {
                    order.removeDeliveryCharge();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    
    
    /**
     * Remove the delivery charge.
     */
    public void removeDeliveryCharge() {
        // Matches are collected first and removed in a second pass, so the collection being
        // iterated is not changed while the loop runs. Each removed selection is also released.
        Vector removeableSelections = new Vector();
        for (com.selnoto.MainSelection selection : getActiveSelections()) {
            if (selection instanceof DeliveryChargeSelection) {
                removeableSelections.addElement(selection);
            }
        }

        for (Enumeration e = removeableSelections.elements(); e.hasMoreElements();) {
            com.selnoto.MainSelection selection = (com.selnoto.MainSelection)e.nextElement();
            remove(selection);
            selection.release();
        }
    }
    
    
    /**
     * Set the seat count for a dine in order if seat calculation is configured.
     * 
     * @param store
     */
    public void calculateSeats(Store store) {
        // Seats are recalculated only for dine-in orders with seat calculation enabled. The setter
        // is skipped when the count is unchanged.
        if (this.getType() == TYPE_DINE_IN && Configuration.calculateSeats(store)) {
            // When the store has a recipe group used for seat counting, the count is the item
            // quantities in such groups. Otherwise it is the number of distinct non-zero seats.
            int s = store.hasUseForSeatCountRecipeGroup() ? getSeatsByRecipeGroup(store) : getUniqueSeatCount();
            if (this.getSeats() != s) {
                this.setSeats(s);
            }
        }
    }
    
    
    /**
     * Add an overage to the current order.
     * 
     * @param store
     * @param user
     * @param amount
     */
    public static void addOverage(Store store, User user, long amount) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                OverageSelection sel = order.getOverageSelection();
                // A non-zero amount creates or updates the overage, and zero removes it. Unlike
                // the delivery charge, negative amounts are kept, and every order tax is always
                // passed to addDefault.
                if (sel == null && amount != 0) {
                    String label = store.getParam("OVERAGE_LABEL");
                    sel = new OverageSelection(order);
                    Manager.getOrderManager().initSelection(sel, true);
                    for (com.selnoto.CustomerOrderTax orderTax : order.getTaxes()) {
                        sel.addDefault(orderTax);
                    }
                    sel.setName(label == null || label.length() == 0 ? resource.getString("OVERAGE") : label);
                    sel.setPrice(amount);
                    sel.setPriceCash(amount);
                    sel.setPriceCredit(null);
                    sel.setOrderedBy(user);
                    sel.setSeat(0);
                    order.add(sel);
                } else if (sel != null && amount != 0) {
                    String label = store.getParam("OVERAGE_LABEL");
                    sel.setName(label == null || label.length() == 0 ? resource.getString("OVERAGE") : label);
                    sel.setPrice(amount);
                    sel.setPriceCash(amount);
                    sel.setPriceCredit(null);
                } else {
                    removeOverage(order);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    
    /**
     * Remove the overage.
     */
    public static void removeOverage(CustomerOrder order) {
        // Uses the same two-pass removal as removeDeliveryCharge but works on the given order
        // without taking the order lock. addOverage calls it while already holding that lock.
        Vector removeableSelections = new Vector();
        for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
            if (selection instanceof OverageSelection) {
                removeableSelections.addElement(selection);
            }
        }

        for (Enumeration e = removeableSelections.elements(); e.hasMoreElements();) {
            com.selnoto.MainSelection selection = (com.selnoto.MainSelection)e.nextElement();
            order.remove(selection);
            selection.release();
        }
    }
    
    
    /**
     * Add the rounding amount for the current order.
     * 
     * @param store
     * @param user
     * @param balanceDue
     */
    public static void addRounding(Store store, User user, long balanceDue) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // Nothing happens when there is no current order or the balance is zero or negative.
            if (order != null && balanceDue > 0) {
                RoundingSelection sel = order.getRoundingSelection();
                if (sel != null) {
                    // The existing rounding charge is taken out of the balance before the rounding
                    // is recomputed, so repeated calls do not round a balance that is already
                    // rounded.
                    balanceDue -= sel.getCharge();
                    removeRounding();
                }
                long amount = order.calculateRoundingAmount(store, balanceDue);
                if (amount != 0) {
                    String label = store.getParam("TS_ROUNDING_LABEL");
                    sel = new RoundingSelection(order);
                    Manager.getOrderManager().initSelection(sel, true);
                    for (com.selnoto.CustomerOrderTax orderTax : order.getTaxes()) {
                        sel.addDefault(orderTax);
                    }
                    sel.setName(label == null || label.length() == 0 ? resource.getString("ROUNDING") : label);
                    // The price is the negated remainder, so with FLOOR the balance comes down to
                    // a coin multiple. A balance of 1310 with a 25 coin gives an amount of 10 and
                    // a price of -10.
                    sel.setPrice(-amount);
                    sel.setPriceCash(-amount);
                    sel.setPriceCredit(null);
                    sel.setOrderedBy(user);
                    sel.setSeat(0);
                    order.add(sel);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    
    /**
     * Calculate the rounding amount for an order.
     * 
     * @param store
     * @param balanceDue
     */
    public long calculateRoundingAmount(Store store, long balanceDue) {
        // Both parameters come from the global configuration, not from the store argument. The
        // result is balanceDue minus the chosen multiple of roundToCoin. With coin 25 and balance
        // 1315, FLOOR gives 15, ROUND gives 1315 - 1325 = -10 and CEIL gives -10. An unknown
        // method name gives 0.
        String roundingMethod = Configuration.getParam("TS_ROUND_ON_CASH_ROUNDING_METHOD", "FLOOR");
        long roundToCoin = Configuration.getLongParam("TS_ROUND_ON_CASH_ROUND_TO_COIN", 25);
        long amount = 0;
        if (roundingMethod.equalsIgnoreCase("FLOOR")) {
            amount = balanceDue-(((long)Math.floor((double)balanceDue/(double)roundToCoin))*roundToCoin);
        } else if (roundingMethod.equalsIgnoreCase("ROUND")) {
            amount = balanceDue-(Math.round((double)balanceDue/(double)roundToCoin)*roundToCoin);
        } else if (roundingMethod.equalsIgnoreCase("CEIL")) {
            amount = balanceDue-(((long)Math.ceil((double)balanceDue/(double)roundToCoin))*roundToCoin);
        }
        return amount;
    }
    
    
    /**
     * Removes the rounding.
     */
    public static void removeRounding() {
        // Works on the current order under the order lock, using the same two-pass removal as the
        // delivery charge.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            Vector removeableSelections = new Vector();
            for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                if (selection instanceof RoundingSelection) {
                    removeableSelections.addElement(selection);
                }
            }
    
            for (Enumeration e = removeableSelections.elements(); e.hasMoreElements();) {
                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)e.nextElement();
                order.remove(selection);
                selection.release();
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }


    /**
     * Valid only when the master is non-empty and names a terminal that StoreManager can resolve.
     * Any lookup exception counts as invalid. The field is read directly, so, unlike getMaster, an
     * empty master is not computed here.
     */
    public boolean isMasterValid(Store store) {
        boolean valid = false;
        if (!master.isEmpty()) {
            try {
                if(StoreManager.getTerminal(store, master) != null) {
                    valid = true;
                }
            } catch(Exception e) {}
        }
        return valid;
    }

    
    /**
     * Write order.
     * 
     * @param store
     * @param terminal
     * @param user
     * @param order
     * @param orderBackupManager
     * @param callProcess
     * @param fireEvent
     * @param insideOrder   true if in order lock
     * @return the written order
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager orderBackupManager, boolean callProcess, boolean fireEvent, boolean insideOrder) {
        // Uses processLater set to true.
        return CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, callProcess, fireEvent, insideOrder, true);
    }
    
    
    /**
     * Write order.
     * 
     * @param store
     * @param terminal
     * @param user
     * @param order
     * @param orderBackupManager
     * @param callProcess
     * @param fireEvent
     * @param insideOrder   true if in order lock
     * @param processLater
     * @return the written order
     */
    public static CustomerOrder writeOrder(Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager orderBackupManager, boolean callProcess, boolean fireEvent, boolean insideOrder, boolean processLater) {
        CustomerOrder result = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The write lock for this remote id is held through the write and any processing. The
        // finally block releases it using the remote id of the order that was passed in.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {   
            // Seats are recalculated and a missing server is set to the user before the manager
            // writes, so the stored copy includes both.
            order.calculateSeats(store);
            if (order.getServer() == null && user != null) {
                order.setServer(user);
            }
            // The order manager can force processing even when the caller did not ask for it.
            callProcess = callProcess || Manager.getOrderManager().forceCallProcess();
            
            result = Manager.getOrderManager().writeOrder(order, orderBackupManager, user, fireEvent, insideOrder, true, processLater);
            if (callProcess) {
                // Processing runs only on a thread that holds the order lock. If the written order
                // is the current order, the current order is cleared during process and then
                // reloaded from the manager by remote id. The caller then receives the reloaded
                // instance.
                if (Manager.getOrderManager().getOrderLock().isHeldByCurrentThread()) {
                    String remoteId = Manager.getOrderManager().getOrder() == null ? null : Manager.getOrderManager().getOrder().getRemoteId();
                    if (result.getRemoteId().equals(remoteId)) {
                        Manager.getOrderManager().setOrder(null);
                    }
                    try {
                        Manager.getOrderManager().process();
                    } catch(Exception e) {
                        Log.e(e);
                    }
                    if (result.getRemoteId().equals(remoteId)) {
                        result = Manager.getOrderManager().setOrder((CustomerOrder)Manager.getOrderManager().getOrder(remoteId), false);
                    }
                }
            }
        } catch (NullPointerException npe) {
            Log.e(npe);
            Manager.fatalException(store, terminal, npe);
        } catch (Exception e) {
            Log.e(e);
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        return result;
    }
    
    
    /**
     * Print the order
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param payments
     * @param tipGuide
     * @param footer
     * @param printDirections
     * @param splitGuide
     * @param orderDetailView
     * @return if printed
     */
    public boolean print(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, boolean payments, boolean tipGuide, boolean footer, boolean printDirections, TreeSet<Integer> splitGuide, int orderDetailView, Status status) {
        // Passes a null printer type and URL, so the configured receipt printer is used.
        return print(requestEventMessage, store, terminal, user, payments, tipGuide, footer, printDirections, splitGuide, orderDetailView, null, null, status);
    }
    
    
    /**
     * Print the order
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param payments
     * @param tipGuide
     * @param footer
     * @param printDirections
     * @param splitGuide
     * @param orderDetailView
     * @return if printed
     */
    public boolean print(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, boolean payments, boolean tipGuide, boolean footer, boolean printDirections, TreeSet<Integer> splitGuide, int orderDetailView, String printerConnType, String printerUrl, Status status) {
        return print(requestEventMessage, store, terminal, user, payments, tipGuide, footer, printDirections, false, splitGuide, orderDetailView, printerConnType, printerUrl, status);
    }
    
    
    /**
     * Print the order
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param payments
     * @param tipGuide
     * @param footer
     * @param printDirections
     * @param forceNoSplit
     * @param splitGuide
     * @param orderDetailView
     * @return if printed
     */
    public boolean print(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, boolean payments, boolean tipGuide, boolean footer, boolean printDirections, boolean forceNoSplit, TreeSet<Integer> splitGuide, int orderDetailView, String printerConnType, String printerUrl, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean printed = false;
        boolean process = true;
        PrinterConnection conn = new PrinterConnection();
        // When DO_NOT_PRINT_ON_HOLD_ORDERS is true, orders on hold are not printed. Status gets a
        // message but not the error flag, and false is returned.
        if (Boolean.parseBoolean(store.getParam("DO_NOT_PRINT_ON_HOLD_ORDERS")) && isHold()) {
            String[] params = new String[] {getName()};
            status.setMessage(resource.getString("PRINT_ORDER_X_ERROR_ITEMS_ON_HOLD", params));
            process = false;
        }
        if (process) {
            try {
                // An explicit printer is used only when both the type and the URL are given.
                // Otherwise the configured printer is used.
                if (printerConnType != null && printerUrl != null) {
                    conn.connect(printerConnType, printerUrl);
                } else {
                    conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                }
                OutputStream out = conn.getOutputStream();
                User forcedBy = requestEventMessage.getForcedByUser(store);
                Receipt.print(conn.getPrinter(), out, store, this, payments, tipGuide, splitGuide, footer, orderDetailView == 1, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), printDirections);
                // lastPrinted and the activity log are set only after Receipt.print returns. A
                // failure leaves both unchanged and returns false.
                setLastPrinted(new Date());
                // Each successful print is logged as a PRINT_ORDER activity with the current total,
                // recorded as both amounts.
                add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRINT_ORDER, 0, 0, getTotal(), getTotal(), "", ""));
                printed = true;
                // The integration manager is told about the print only for orders that have no
                // payments and are not closed.
                if (Manager.getIntegrationManager() != null && !hasPayments() && !isClosed()) {
                    Manager.getIntegrationManager().print(this);
                }
            } catch (Exception e) {
                Log.e(e);
                String message = resource.getString("PRINT_RECEIPT_ERROR");
                // The error message names the printer connection that was tried.
                if (printerConnType != null && printerUrl != null) {
                    message += " (" + printerConnType + ":" + printerUrl + ")";
                } else {
                    message += " (" + Configuration.getPrinterConnectionType() + ":" + Configuration.getPrinterUrl() + ")";
                }
                status.setMessage(message);
                status.setException(e);
            } finally {
                try {
                    // The connection is closed in every case, and a failure to close is only
                    // logged.
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        return printed;
    }
    
    
    /**
     * Print the current order
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param printDirections
     * @param payments
     * @param splitGuide
     * @param orderDetailView
     * @return the print status
     */
    public static Status print(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, boolean printDirections, boolean payments, TreeSet<Integer> splitGuide, int orderDetailView, String printerConnType, String printerUrl) throws Exception {
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // A reprint needs RE_PRINT_ORDER and a first print needs PRINT_ORDER. isPrinted
            // decides which one is checked, and a denial is left in status.
            if (order.isPrinted() ? requestEventMessage.isGranted(store, "RE_PRINT_ORDER", status) : requestEventMessage.isGranted(store, "PRINT_ORDER", status)) {
                if (order.getPaymentCount() == 0) {
                }
                // The order must pass isSendable before it is printed. Any reason it fails is left
                // in status.
                if (order.isSendable(store, status)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    Manager.runPrinterManager();
                    // The order lock is taken first and then the write lock for the remote id.
                    // printBySeats and processCloseOrder take them in the same order.
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        // The order is written before printing and written again after a
                        // successful print, so lastPrinted and the new activity log are saved.
                        // Each time, the current order and the backup manager are pointed at the
                        // returned instance.
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(order);
                        if (order.print(requestEventMessage, store, terminal, user, payments, true, true, printDirections, splitGuide, orderDetailView, printerConnType, printerUrl, status)) {
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                        }
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }
                    // The customer display is refreshed after the write lock is released, while
                    // the order lock is still held.
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return status;
    }
    
    
    /**
     * Print the specified remoteId
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param remoteId
     * @param payments
     * @param tipGuide
     * @param footer
     * @param printDirections
     * @param splitGuide
     * @param orderDetailView
     * @return the print status
     */
    public static Status print(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, String remoteId, boolean payments, boolean tipGuide, boolean footer, boolean printDirections, TreeSet<Integer> splitGuide, int orderDetailView, String printerConnType, String printerUrl) throws Exception {
        // Works on an order found by remote id rather than the current order, and holds only that
        // order's write lock. A temporary backup manager is used for the write and released in
        // finally. A missing order gives ORDER_NOT_FOUND in status.
        Status status = new Status();
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                if (order.isPrinted() ? requestEventMessage.isGranted(store, "RE_PRINT_ORDER", status) : requestEventMessage.isGranted(store, "PRINT_ORDER", status)) {
                    OrderBackupManager obm = new OrderBackupManager();
                    try {
                        obm.setOrder(order);
                        if (order.print(requestEventMessage, store, terminal, user, payments, tipGuide, footer, printDirections, splitGuide, orderDetailView, printerConnType, printerUrl, status)) {
                            // Only a successful print is written back.
                            Manager.getOrderManager().writeOrder(order, obm, user, true, true);
                        }
                    } finally {
                        obm.release();
                    }
                }
            } else {
                ResourceBundle resource = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(resource.getString("ORDER_NOT_FOUND"));
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }
        return status;
    }


    /**
     * Print the order
     * 
     * @param requestEventMessage
     * @param remoteId
     * @param store
     * @param terminal
     * @param user
     * @param payments
     * @param tipGuide
     * @param footer
     * @param printDirections
     * @param splitGuide
     * @param orderDetailView
     * @param status
     */
    public static void print(UIRequestEventMessage requestEventMessage, String remoteId, Store store, Terminal terminal, User user, boolean payments, boolean tipGuide, boolean footer, boolean printDirections, TreeSet<Integer> splitGuide, int orderDetailView, String printerConnType, String printerUrl, Status status) throws Exception {
        // Like the variant that returns a Status, but with no permission check and using the
        // caller's status. It passes false where that variant passes true as the fourth writeOrder
        // argument.
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                OrderBackupManager obm = new OrderBackupManager();
                try {
                    obm.setOrder(order);
                    if (order.print(requestEventMessage, store, terminal, user, payments, tipGuide, footer, printDirections, splitGuide, orderDetailView, printerConnType, printerUrl, status)) {
                        Manager.getOrderManager().writeOrder(order, obm, user, false, true);
                    }
                } finally {
                    obm.release();
                }
            } else {
                ResourceBundle resource = Selnoto.getResourceBundle();
                status.setError(true);
                status.setMessage(resource.getString("ORDER_NOT_FOUND"));
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }
    }

    
    /**
     * Print the current order by seat
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param orderBackupManager
     * @param orderDetailView
     * @param seats
     * @return the print status
     */
    public static Status printBySeats(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, OrderBackupManager orderBackupManager, int orderDetailView, ArrayList<Integer> seats, String printerConnType, String printerUrl) throws Exception {
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // Here sendability is checked before permission, the reverse of the order used when
            // printing the current order.
            if (order.isSendable(store, status)) {
                if (order.isPrinted() ? requestEventMessage.isGranted(store, "RE_PRINT_ORDER", status) : requestEventMessage.isGranted(store, "PRINT_ORDER", status)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    Manager.runPrinterManager();
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, true, true));
                        orderBackupManager.setOrder(order);
                        Log.p("********** splitOrderBySeats (CustomerOrder.printBySeats) **********");
                        // The order is written first and then split into one order per seat. Each
                        // split order gets the parent's remote id, is printed without payments,
                        // with forceNoSplit set and no split guide, and is released whether or not
                        // it was printed. A null or empty seat list prints every seat. Otherwise
                        // only the listed seats are printed.
                        TreeMap orders = Manager.getOrderManager().splitOrderBySeats(order);
                        Iterator iter = orders.keySet().iterator();
                        User forcedBy = requestEventMessage.getForcedByUser(store);
                        while (iter.hasNext()) {
                            Integer s = (Integer)iter.next();
                            CustomerOrder o = (CustomerOrder)orders.get(s);
                            if (seats == null || seats.isEmpty() || seats.contains(s)) {
                                o.setRemoteId(order.getRemoteId());
                                o.print(requestEventMessage, store, terminal, user, false, true, true, false, true, null, orderDetailView, printerConnType, printerUrl, status);
                            }
                            o.release();
                        }
                        // lastPrinted and a single PRINT_ORDER log are recorded on the parent
                        // whatever the individual print results were, and the parent is then
                        // written again.
                        order.setLastPrinted(new Date());
                        
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.PRINT_ORDER, 0, 0, order.getTotal(), order.getTotal(), "", ""));
                        
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, true, true));
                        orderBackupManager.setOrder(order);
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return status;
    }
    
    
    /**
     * Close the current order.
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param orderBackupManager
     * @param orderDetailView
     * @param status
     * @return true if closed
     */
    public static boolean processCloseOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, OrderBackupManager orderBackupManager, int orderDetailView, Status status) {
        // Closes the current order while holding the order lock and then that order's write lock,
        // in the same lock order as the print helpers.
        boolean closed = false;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                // A future order whose close date has passed is processed first, with a hold time
                // derived from that date. An exception here is logged and the close attempt
                // continues.
                if (order.isFutureOrder() && order.getCloseDate().getTime() < System.currentTimeMillis()) {
                    try {
                        order.processFutureOrder(store, order.getCloseDate(), getHoldUntil(store, order.getCloseDate()));
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                // Unfinalized SacoaSelection entries are committed first. When commitCart returns
                // true while status reports an error, the working order is sent.
                if (order.hasUnfinalizedSacoaSelection()) {
                    try {
                        if(SacoaRest.commitCart(store,terminal,order,status) && status.isError()){
                            Manager.sendWorkingOrder();
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                // Closing requires that the order is no longer a future order, that no
                // SacoaSelection is left unfinalized, and that the order is sendable. The third
                // isSendable argument is false only for a new, empty quick sale that the manager
                // does not hold yet.
                if (!order.isFutureOrder() && !order.hasUnfinalizedSacoaSelection() && order.isSendable(store, false, !(order.isQuickSale() && order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId())), status)) {
                    // A new order with no selections that the manager does not know is cancelled
                    // instead of closed. A CANCEL_ORDER activity fires, a quick sale gives its
                    // number back, and the order is released. closed is true either way.
                    if (!order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId())) {
                        Manager.runPrinterManager();
                        closed = closeOrder(requestEventMessage, store, terminal, user, order, orderBackupManager, orderDetailView, status);
                    } else {
                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CANCEL_ORDER, order));
                        if (order.isQuickSale()) {
                            decrementQuickSaleId(store);
                        }
                        order.release();
                        closed = true;
                    }
                    // After a close or a cancel, the current order and its backup are both
                    // cleared.
                    if (closed) {
                        Manager.getOrderManager().setOrder(null);
                        Manager.getOrderBackupManager().setOrder(null);
                    }
                }
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return closed;
    }
    
    
    /**
     * Close the specified order.
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param order
     * @param orderBackupManager
     * @param orderDetailView
     * @param status
     * @return true if closed
     */
    public static boolean processCloseOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager orderBackupManager, int orderDetailView, Status status) {
        // Closes the given order under its write lock only, without the order lock and without the
        // future-order, SacoaSelection and sendability checks of the current-order variant.
        boolean closed = false;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            closed = closeOrder(requestEventMessage, store, terminal, user, order, orderBackupManager, orderDetailView, status);
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        return closed;
    }
    
    
    /**
     * Close the specified order.
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @param user
     * @param order
     * @param orderBackupManager
     * @param orderDetailView
     * @param status
     * @return true if closed
     */
    protected static boolean closeOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, User user, CustomerOrder order, OrderBackupManager orderBackupManager, int orderDetailView, Status status) {
        boolean closed = false;
        boolean process = false;
        // Future orders are never closed here. Otherwise the steps run in order: the order is
        // closed, the close alert is sent, the CLOSE_ORDER activity fires, the close receipt is
        // printed if configured, and the order is written. Any exception stops the sequence, puts
        // its message in status and leaves closed false.
        if (!order.isFutureOrder()) {
            try {
                FiscalPrinterPanama.hasFiscalPrinterConfigured();
                process = true;
                if (process) {
                    order.close();
                    AlertManager.sendOrderClosed(store, order);
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOSE_ORDER, order));
                    if (Boolean.parseBoolean(store.getParam("PRINT_ORDER_CLOSE_RECEIPT"))) {
                        // A failed close receipt only fills status and does not stop the close.
                        order.print(requestEventMessage, store, terminal, user, true, false, false, false, null, orderDetailView, status);
                    }
                    if (order.isQuickSale()) {
                        // The remembered quick-sale amount includes gratuity, so a total of 1000
                        // with 150 gratuity stores 1150.
                        QSLastOrderTotal = order.getTotal() + order.getGratuity();
                    }
                    // The close is saved last, so every earlier step works on the in-memory order.
                    writeOrder(store, terminal, user, order, orderBackupManager, false, true, true);
                    closed = true;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(e.getMessage() == null ? "" : e.getMessage());
            } 
        }
        return closed;
    }

    
    public static long getQSLastOrderTotal() {
        return QSLastOrderTotal;
    }
    
    
    public static void setQSLastOrderTotal(long lastOrderTotal) {
        QSLastOrderTotal = lastOrderTotal;
    }
    
    
    /**
     * Increment the QS id.
     * 
     * @param store
     * @return the quick sale id.
     */
    public static String incrementQuickSaleId(Store store) {
        // QUICK_SALE_MAX_DIGITS defaults to 3. The counter wraps after the largest number with
        // that many digits, so with 3 digits 999 becomes 1, and any other value increases by one.
        // The new value is saved and returned zero-padded, so 7 gives 007.
        String d = store.getParam("QUICK_SALE_MAX_DIGITS");
        int digits = d == null ? 3 : Integer.parseInt(d);
        // Called for its side effect of loading the counter from storage on first use.
        getQuickSaleId();
        if (QSId >= (int)MathUtil.pow(10.0D, digits)-1) {
            QSId = 1;
        } else {
            QSId++;
        }
        storeQuickSaleId();
        return Formatter.lpad(Integer.toString(QSId), '0', digits);
    }    
    
    
    /**
     * Decrement the QS id.
     * 
     * @param store
     * @return the quick sale id.
     */
    public static String decrementQuickSaleId(Store store) {
        String d = store.getParam("QUICK_SALE_MAX_DIGITS");
        int digits = d == null ? 3 : Integer.parseInt(d);
        getQuickSaleId();
        // The reverse of increment: 1 wraps to the maximum, which is 999 for three digits, 0 after
        // a reset becomes 1, and any other value decreases by one. processCloseOrder uses this to
        // give back the number of a cancelled quick sale.
        if (QSId == 1) {
            QSId = (int)MathUtil.pow(10.0D, digits)-1;
        } else if (QSId == 0) {
            QSId = 1; 
        } else {
            QSId--;
        }
        storeQuickSaleId();
        return Formatter.lpad(Integer.toString(QSId), '0', digits);
    }    
    
    
    /**
     * Reset the quick sale id.
     * 
     * @param store
     */
    public static void resetQuickSaleId(Store store) {
        // Resets only when QS_COUNTER_RESET_AT_CLOSING is true. A counter of 0 makes the next
        // increment give 1.
        if (Boolean.parseBoolean(store.getParam("QS_COUNTER_RESET_AT_CLOSING"))) {
            QSId = 0;
            storeQuickSaleId();
        }
    }
    

    /**
     * Get the quick sale id.
     * 
     * @return the quick sale id.
     */
    public static int getQuickSaleId() {
        if (QSId == -1) {
            try {
                // Any failure, such as a missing file, a missing key or text that is not a number,
                // sets the counter to 0 instead of throwing.
                QSId = Integer.parseInt((String)Storage.restoreObject(Map.class, QSFilename).get("id"));
            } catch (Exception e) {
                QSId = 0;
            } 
        }
        return QSId;
    }
    
    
    /**
     * Persist the quick sale id.
     */
    public static void storeQuickSaleId() {
        try {
            Map map = new HashMap();
            // Saved as a string under the key id, which getQuickSaleId parses back. A failed save
            // is only logged, and the in-memory value stays as it is.
            map.put("id", Integer.valueOf(QSId).toString());
            Storage.saveObject(map, QSFilename);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    
    /**
     * @return if the order should be printed on the fiscal printer.
     */
    public boolean isPrintFiscal() {
        // Stored as a description value. Anything other than "true", ignoring case, parses as
        // false.
        return Boolean.parseBoolean(getDescriptionValue("printFiscal"));
    }


    public void setPrintFiscal(boolean printFiscal) {
        setDescriptionValue("printFiscal", Boolean.valueOf(printFiscal).toString());
    }
    
    
    /**
     * Toggle fire and hold status for the selection
     * @param store
     * @param selection
     * @param indefiniteHold
     */
    public static void toggleFireHold(Store store, Selection selection, boolean indefiniteHold) {
        // Wraps a single selection for the list variant.
        Vector<Selection> selections = new Vector<Selection>();
        selections.add(selection);
        toggleFireHold(store, selections, indefiniteHold);
    }
    

    /**
     * Toggle fire and hold status for the selections
     * @param store
     * @param selections
     * @param indefiniteHold
     */
    public static void toggleFireHold(Store store, Vector<? extends Selection> selections, boolean indefiniteHold) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            
            // ANNOUNCER_HOLD_DEFAULT is in milliseconds. When it is missing or empty it defaults
            // to ten minutes, which is 600000.
            boolean disableTimedHold = Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"));
            int holdDefault = store.getParam("ANNOUNCER_HOLD_DEFAULT") == null ||store.getParam("ANNOUNCER_HOLD_DEFAULT").isEmpty() ? 10*60*1000 : Integer.parseInt(store.getParam("ANNOUNCER_HOLD_DEFAULT"));
            Date hold = null;
            for (Selection sel : selections) {
                // Each passed selection is looked up again in the current order by remote id with
                // a deep search. This works with the order's own instance, and selections not
                // found in the order are skipped.
                sel = order.getSelection(sel.getRemoteId(), true);
                if (sel != null) {
                    // origSelection is the copy in the backup order. null means the selection was
                    // added after the last backup.
                    Selection origSelection = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                    // A held selection is released unless an indefinite hold was requested. When
                    // timed holds are disabled or the selection is new, the hold is cleared at
                    // once. Otherwise the selection is re-held with 0 ms, and the first resulting
                    // hold time is shared by the rest so they fire together.
                    if (sel.isHold() && !indefiniteHold) {
                        if (disableTimedHold) {
                            sel.setHold(null);
                        } else if (origSelection == null) {
                            sel.setHold(null);
                        } else {
                            if (hold == null) {
                                holdSelection(sel, 0);
                                hold = sel.getHold();
                            } else {
                                sel.setHold(hold);
                            }
                        }
                    } else if (origSelection == null || origSelection.isHold()) {
                        if (disableTimedHold || indefiniteHold) {
                             sel.setIndefiniteHold();
                        } else {
                            if (hold == null) {
                                holdSelection(sel, holdDefault);
                                hold = sel.getHold();
                            } else {
                                sel.setHold(hold);
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    
    /**
     * Hold the selection together with the selections of a similar hold time
     * @param selection
     * @param millis
     */
    public static void holdSelection(Selection selection, int millis) {
        Vector<Selection> selections = new Vector<Selection>();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
    
            Date now = new Date();
            for (Selection sel : order.getActiveSelections()) {
                // Collects the given selection plus any active selection whose remaining hold is
                // within 30 seconds of millis. When millis is 0, it also collects any selection
                // whose hold time is within 30 seconds of now. For example, millis 600000 merges a
                // selection with 590000 ms remaining.
                if (selection.getRemoteId().equals(sel.getRemoteId()) || (sel.isHold() && Math.abs(millis-sel.getRemainingHold()) <= 30000) || (millis == 0 && sel.getHold() != null && Math.abs(sel.getHold().getTime() - now.getTime()) <= 30000)) {
                    selections.add(sel);
                }
            }
            
            holdSelections(selections, millis);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    
    /**
     * Hold the list of selection in order.
     * 
     * @param selections
     * @param millis
     */
    private static void holdSelections(Vector<? extends Selection> selections, int millis) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            
            Date hold = null;
            for (Selection sel : selections) {
                // The first selection takes its hold from millis, and the resulting date is copied
                // to the rest so they all share one exact hold time. The lookup is a shallow
                // search by remote id, so every selection must be a top-level selection of the
                // current order.
                sel = order.getSelection(sel.getRemoteId());
                if (hold == null) {
                    sel.setHold(millis);
                    hold = sel.getHold();
                } else {
                    sel.setHold(hold);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    
    /**
     * Add deposit
     * 
     * @param store
     * @param terminal
     * @param user
     * @param order
     * @param customerId
     * @param customerName
     * @param amount
     * @param reference
     * @param status
     * @return the deposit selection or null if the deposit was not processed
     */
    public static DepositSelection addDeposit(Store store, Terminal terminal, User user, CustomerOrder order, long customerId, String customerName, long amount, String reference, Status status) {
        DepositSelection depositSelection = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Map<String, String> config = new HashMap<String, String>();
        String url = null;
        Payment p = null;
        boolean processed = true;
        try {
            // Looks up the PAYMENT_BILL payment type URL. A lookup error is recorded in status,
            // and no deposit is attempted.
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        // The deposit is attempted only when a PAYMENT_BILL URL is configured. Otherwise null is
        // returned, and status carries any lookup error.
        if (url != null && url.length() > 0) {
            CustomerClient customerClient = new CustomerClient();
            // A temporary payment of type PAYMENT_DEPOSIT_ON_TS carries the amount, with no
            // surcharge, gratuity or tip. The request map passes the store, customer, creator,
            // reference and type to the customer client.
            p = Manager.getOrderManager().newPayment(order);
            p.setType(Payment.PAYMENT_DEPOSIT_ON_TS);
            p.setSubTotal(amount);
            p.setSurcharge(0);
            p.setGratuity(0);
            p.setTip(0);
            p.setCreatedBy(user);
            p.setTerminal(terminal);
            config.put("STORE_ID", Long.toString(store.getId()));
        	config.put("CUSTOMER_ID", Long.toString(customerId));
        	config.put("CREATED_BY", Long.toString(p.getCreatedBy().getId()));
        	config.put("REFERENCE", reference);
            config.put("TYPE", Integer.toString(p.getType()));
            try {
                // The client's status is copied over. Success still needs the payment to be
                // approved, otherwise its response message becomes the error. On failure, the
                // response message replaces the status message only when it is not empty.
                status.copyProperties(customerClient.addDeposit(url, config, store, p));
                if (status.isSuccess()) {
                    if (!p.isApproved()) {
                        processed = false;
                        status.setError(true);
                        status.setMessage(p.getResponseMsg());
                    }
                } else {
                    status.setError(true);
                    if (p.getResponseMsg() != null && !p.getResponseMsg().isEmpty()) {
                        status.setMessage(p.getResponseMsg());
                    }
                    processed = false;
                }
            } catch (Exception e) {
                // Any exception sets a PAYMENT_ERROR status with the exception attached and queues
                // an exception email that includes the URL.
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PAYMENT_ERROR"));
                status.setException(e);
                processed = false;
                String ipAddress = null;
                Log.p("******************************");
                Log.p("Process Gift Failure: URL=" + url);
                Log.p("******************************");
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress));
            }
        }
        // A deposit selection is built only after an approved call. It takes the payment's
        // reference number and its approval code as the reference id, and the approval code must
        // parse as a long.
        if (processed && p != null) {
            depositSelection = new DepositSelection(order);
            Manager.getOrderManager().initSelection(depositSelection, true);
            depositSelection.setName(resource.getString("DEPOSIT"));
            depositSelection.setDescription(customerName);
            depositSelection.setPrice(amount);
            depositSelection.setPriceCash(amount);
            depositSelection.setOrderedBy(user); 
            depositSelection.setReferenceNumber(p.getReferenceNumber());
            depositSelection.setRefId(Long.parseLong(p.getApproval()));
        }
        // The temporary payment is released in every case, after its values have been copied.
        if (p != null) {
            p.release();
        }        
        return depositSelection;
    }
    
    
    /**
     * @return null if noshering is not set up, order has been completely paid, or order type is refund
     */
    public String getNosherHomePayUrl() {
        // Uses the home-pay path with the default flags: the remote id only for new orders, and
        // splitting allowed by the store rules.
        return getNosherPayUrl(false, false, "api.nosher.app/public/homePay");
    }


    /**
     * @return null if noshering is not set up, order has been completely paid, or order type is refund
     */
    public String getNosherPayUrl() {
        // Default checkout link: stored orders use the numeric id, and splitting follows the store
        // settings.
        return getNosherPayUrl(false, false);
    }
    
    
    /**
     * @param alwaysUseRemoteId use the remote id as order id even when the order is stored.
     * @param forceNoSplit
     * @return null if noshering is not set up, order has been completely paid, or order type is refund
     */
    public String getNosherPayUrl(boolean alwaysUseRemoteId, boolean forceNoSplit) {
        return getNosherPayUrl(alwaysUseRemoteId, forceNoSplit, "secure.nosher.app/guest/checkout");
    }
    
    
    /**
     * @param alwaysUseRemoteId
     * @param forceNoSplit
     * @param domain
     * @return null if noshering is not set up, order has been completely paid, or order type is refund
     */
    private String getNosherPayUrl(boolean alwaysUseRemoteId, boolean forceNoSplit, String domain) {
        String nosherPayUrl = null;
        if (IntegrationManager.useNosher(Manager.getStore())) {
            String nosherPublicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
            if (getType() != TYPE_REFUND && nosherPublicId != null && !nosherPublicId.isEmpty()) {
                // The total includes the suggested gratuity, and the paid amount includes gratuity
                // already paid. For example, a total of 5000 with 500 suggested against 3000 paid
                // still produces a URL.
                long total = getTotal()+getGratuitySuggested();
                long paid = getAmountPaid()+getGratuity();
                long surcharge = Payment.calculateSurcharge(Manager.getStore(), getTotal());
                // No URL is produced once the amount paid, including gratuity, covers the total
                // plus suggested gratuity. It is also not produced for refund orders or when
                // NOSHER_PUBLIC_ID is empty.
                if (total > paid) {
                    StringBuilder url = new StringBuilder();
                    // The public id and the order name are URL-encoded. The amounts are added as
                    // plain integers, and the paid parameter repeats the paid calculation.
                    url.append("https://").append(domain).append("?publicId=").append(Util.encodeUrl(nosherPublicId)).append("&name=").append(Util.encodeUrl(getName())).append("&total=").append(total).append("&tax=").append(getTax()).append("&paid=").append(getAmountPaid()+getGratuity()).append("&orderId=");
                    // New orders, or callers that ask for it, are identified by RID- followed by
                    // the remote id. Stored orders use the numeric id.
                    if (alwaysUseRemoteId || isNew()) {
                        url.append("RID-").append(getRemoteId());
                    } else {
                        url.append(getId());
                    }
                    // The surcharge is computed on the total without gratuity, and the parameter
                    // is added only when that surcharge is not zero.
                    if (surcharge != 0) {
                        url.append("&surcharge=").append(surcharge);
                    }
                    // Split payment is offered only for dine-in and online dine-in orders when
                    // NOSHER_SPLIT_DINE_IN is true, not on kiosks, and not when forceNoSplit is
                    // set.
                    if (forceNoSplit || Manager.getTerminal().isKiosk() || (getType() != TYPE_DINE_IN && getType() != TYPE_ONLINE_DINE_IN) || !Boolean.parseBoolean(Manager.getStore().getParam("NOSHER_SPLIT_DINE_IN"))) {
                        url.append("&split=false");
                    }
                    // Kiosks also get notify=false, in addition to split=false.
                    if (Manager.getTerminal().isKiosk()) {
                        url.append("&notify=false");
                    }
                    nosherPayUrl = url.toString();
                }
            }
        }
        return nosherPayUrl;
    }


    /**
     * True when any active SacoaSelection is not finalized. processCloseOrder will not close an
     * order while this holds.
     */
    public boolean hasUnfinalizedSacoaSelection() {
        boolean found = false;
        for (com.selnoto.MainSelection s : getActiveSelections()) {
            if (s instanceof SacoaSelection && !((SacoaSelection)s).isFinalized()) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Get order bar code
     *
     * @return the bar code batchId + remoteId
     */
    public String getBarCode() {
        StringBuilder sb = new StringBuilder();
        // The batch id, padded with zeros to five characters, is followed by the remote id, so
        // batch 42 and remote id X9 give 00042X9. The parse helpers below split the code at
        // character five.
        sb.append(Formatter.lpad(Long.toString(getBatchId()), '0', 5));
        sb.append(getRemoteId());
        return sb.toString();
    }

    /**
     * Get batch id from bar code
     *
     * @param barCode
     * @return the batchId
     */
    public static long getBatchIdFromBarCode(String barCode) {
        String id = barCode.substring(0, 5);
        long batchId = -1;
        // A prefix ending in -1 means no batch and gives -1. Otherwise the five characters must
        // parse as a long, so 00042 gives 42. The bar code must be at least five characters long.
        if (!id.endsWith("-1")) {
            batchId = Long.parseLong(id);
        }
        return batchId;
    }

    /**
     * Get remote id from bar code
     *
     * @param barCode
     * @return the remote id
     */
    public static String getRemoteIdFromBarCode(String barCode) {
        // Everything after the five-character batch prefix is the remote id.
        return barCode.substring(5);
    }
}
