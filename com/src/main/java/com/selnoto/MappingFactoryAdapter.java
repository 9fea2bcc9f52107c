/*
 * Builds and resolves the application's domain objects for the mapping layer. create first asks
 * the base factory and, only when that yields null, picks a concrete class from the map's "@class"
 * entry, instantiates it and has it fill itself from the same map through read(this, map). The two
 * get overloads turn a type and id into an already-loaded object by asking the store, the user
 * manager or the permission manager held in the fields; the string overload parses the id and
 * delegates to the numeric one. getMainMappable hands out the store as the root object. The three
 * fields are set once in the constructor and only read afterwards.
 */
package com.selnoto;

import com.selnoto.db.Mappable;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rest.internal.AttendanceRest;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rest.internal.CustomerRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.Shrink;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.rest.internal.TerminalRest;
import com.selnoto.rule.CustomerOrderDefaultItem;
import com.selnoto.rule.CustomerOrderRecipeGroups;
import com.selnoto.rule.CustomerOrderTaxExempt;
import com.selnoto.rule.Donation;
import com.selnoto.rule.NonCompableRecipeGroups;
import com.selnoto.rule.NonDiscountableRecipeGroups;
import com.selnoto.rule.PercentageDefaultItem;
import com.selnoto.rule.XForY;
import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.security.Role;
import com.selnoto.security.Security;

import java.util.Map;

/**
 * Shares its simple name with the base class it extends, so the superclass must be written fully
 * qualified. Without that, the extends clause would refer to this class itself.
 */
public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {
    
    /**
     * The root object: most lookups in get go through it, and getMainMappable returns it. Objects
     * that create builds are separate instances and never replace it.
     */
    protected Store store;
    /**
     * Consulted only by get, and only when the requested type is User or a subtype.
     */
    protected UserManager userManager;
    /**
     * Consulted only by get for Permission types. Role lookups go to the store instead.
     */
    protected PermissionManager permissionManager;    

    /**
     * Keeps the references as given, with no null checks. A null store makes most get branches
     * throw NullPointerException and makes getMainMappable return null. A null manager only fails
     * when its branch in get is reached.
     */
    public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
        this.store = store;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public <T>  T create(Class<T> type, Map map) throws Exception {
        // When the base factory returns a non-null object, the switch and the read call below are
        // both skipped. Any class the base factory handles therefore takes precedence over the
        // names listed here.
        T mappable = super.create(type, map);
        // Only this branch inspects "@class", so name normalisation and class selection apply only
        // to objects the base factory declined.
        if(mappable == null) {
            
            // Avoid repeating a bunch of switch and mapping a touchscreen and backoffice class to a single one
            String classname = (String)map.get("@class");
            // Only the first ".touchscreen" is removed; 12 is its length including the leading
            // dot. For example, "com.selnoto.touchscreen.Area" becomes "com.selnoto" + ".Area", which
            // is "com.selnoto.Area".
            if(classname.indexOf(".touchscreen") != -1) {
                // Runs before the switch, so touchscreen names under either prefix land on the
                // same cases. For example "com.restoware.touchscreen.Item" becomes
                // "com.restoware.Item" and then matches the Item case.
                classname = classname.substring(0, classname.indexOf(".touchscreen")) + classname.substring(classname.indexOf(".touchscreen")+12);
            }
            
            // Every class is accepted under both the com.selnoto and the com.restoware prefix, so
            // data carrying either name maps to the same class. A new mappable class needs a case
            // in both spellings, or create returns null for it.
            switch(classname) {
                // Matching is exact and case-sensitive. A name with any other prefix, package or
                // spelling falls through, leaves mappable null and makes create return null.
                case "com.selnoto.AdditionalIngredient":
                case "com.restoware.AdditionalIngredient":
                    mappable = (T)new AdditionalIngredient();
                    break;
                case "com.selnoto.Announcer":
                case "com.restoware.Announcer":
                    mappable = (T)new Announcer();
                    break;
                case "com.selnoto.AnnouncerStatus":
                case "com.restoware.AnnouncerStatus":
                    mappable = (T)new AnnouncerStatus();
                    break;
                case "com.selnoto.Area":
                case "com.restoware.Area":
                    mappable = (T)new Area();
                    break;
                case "com.selnoto.Attendance":
                case "com.restoware.Attendance":
                    mappable = (T)new Attendance();
                    break;
                case "com.selnoto.AuthRequest":
                case "com.restoware.AuthRequest":
                    mappable = (T)new AuthRequest();
                    break;
                case "com.selnoto.BroadcastMessage":
                case "com.restoware.BroadcastMessage":
                    mappable = (T)new BroadcastMessage();
                    break;
                case "com.selnoto.CashDrawer":
                case "com.restoware.CashDrawer":
                    mappable = (T)new CashDrawer();
                    break;
                case "com.selnoto.CashInOut":
                case "com.restoware.CashInOut":
                    mappable = (T)new CashInOut();
                    break;
                // Nested classes are listed with both '$', the binary name that Class.getName
                // produces, and '.', the canonical name. Either form in "@class" therefore works.
                // new CashInOut.CashInOutTotals() with no outer instance only compiles if the
                // nested class is static.
                case "com.selnoto.CashInOut$CashInOutTotals":
                case "com.selnoto.CashInOut.CashInOutTotals":
                case "com.restoware.CashInOut$CashInOutTotals":
                case "com.restoware.CashInOut.CashInOutTotals":
                    mappable = (T)new CashInOut.CashInOutTotals();
                    break;
                case "com.selnoto.CashInOut$ForeignCurrencyCashOutTotals":
                case "com.selnoto.CashInOut.ForeignCurrencyCashOutTotals":
                case "com.restoware.CashInOut$ForeignCurrencyCashOutTotals":
                case "com.restoware.CashInOut.ForeignCurrencyCashOutTotals":
                    mappable = (T)new CashInOut.ForeignCurrencyCashOutTotals();
                    break;
                case "com.selnoto.CashInOutDeposit":
                case "com.restoware.CashInOutDeposit":
                    mappable = (T)new CashInOutDeposit();
                    break;
                case "com.selnoto.CashInOutPettyCash":
                case "com.restoware.CashInOutPettyCash":
                    mappable = (T)new CashInOutPettyCash();
                    break;
                case "com.selnoto.CashInOutPettyCashType":
                case "com.restoware.CashInOutPettyCashType":
                    mappable = (T)new CashInOutPettyCashType();
                    break;
                case "com.selnoto.Charity":
                case "com.restoware.Charity":
                    mappable = (T)new Charity();
                    break;
                case "com.selnoto.ComboGroup":
                case "com.restoware.ComboGroup":
                    mappable = (T)new ComboGroup();
                    break;
                case "com.selnoto.ComboItem":
                case "com.restoware.ComboItem":
                    mappable = (T)new ComboItem();
                    break;
                case "com.selnoto.ComboSelection":
                case "com.restoware.ComboSelection":
                    // Selection-style classes receive the map's "customerOrder" entry in their
                    // constructor, before read runs on the rest of the map. An absent entry passes
                    // null. A value that is not a CustomerOrder throws ClassCastException here,
                    // before anything is read.
                    mappable = (T)new ComboSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Comp":
                case "com.restoware.Comp":
                    mappable = (T)new Comp();
                    break;
                case "com.selnoto.Contact":
                case "com.restoware.Contact":
                    mappable = (T)new Contact();
                    break;
                case "com.selnoto.CustomMeasurementUnit":
                case "com.restoware.CustomMeasurementUnit":
                    mappable = (T)new CustomMeasurementUnit();
                    break;
                case "com.selnoto.CustomPaymentType":
                case "com.restoware.CustomPaymentType":
                    mappable = (T)new CustomPaymentType();
                    break;
                case "com.selnoto.Customer":
                case "com.restoware.Customer":
                    mappable = (T)new Customer();
                    break;
                case "com.selnoto.CustomerActivityLog":
                case "com.restoware.CustomerActivityLog":
                    mappable = (T)new CustomerActivityLog();
                    break;
                case "com.selnoto.CustomerOrder":
                case "com.restoware.CustomerOrder":
                    mappable = (T)new CustomerOrder();
                    break;
                case "com.selnoto.CustomerOrderDiscount":
                case "com.restoware.CustomerOrderDiscount":
                    mappable = (T)new CustomerOrderDiscount();
                    break;
                case "com.selnoto.CustomerOrderTax":
                case "com.restoware.CustomerOrderTax":
                    mappable = (T)new CustomerOrderTax();
                    break;
                case "com.selnoto.CustomerStoreGroup":
                case "com.restoware.CustomerStoreGroup":
                    mappable = (T)new CustomerStoreGroup();
                    break;
                case "com.selnoto.DeliveryChargeSelection":
                case "com.restoware.DeliveryChargeSelection":
                    // Same constructor pattern as ComboSelection. The order comes from the
                    // incoming map, not from the store.
                    mappable = (T)new DeliveryChargeSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Deposit":
                case "com.restoware.Deposit":
                    mappable = (T)new Deposit();
                    break;
                case "com.selnoto.DepositSelection":
                case "com.restoware.DepositSelection":
                    mappable = (T)new DepositSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Discount":
                case "com.restoware.Discount":
                    mappable = (T)new Discount();
                    break;
                case "com.selnoto.DonationSelection":
                case "com.restoware.DonationSelection":
                    mappable = (T)new DonationSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.EBeerSelection":
                case "com.restoware.EBeerSelection":
                    mappable = (T)new EBeerSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.GiftCardSelection":
                case "com.restoware.GiftCardSelection":
                    mappable = (T)new GiftCardSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Ingredient":
                case "com.restoware.Ingredient":
                    mappable = (T)new Ingredient();
                    break;
                case "com.selnoto.Item":
                case "com.restoware.Item":
                    mappable = (T)new Item();
                    break;
                case "com.selnoto.KitchenDisplay":
                case "com.restoware.KitchenDisplay":
                    mappable = (T)new KitchenDisplay();
                    break;
                case "com.selnoto.Loyalty":
                case "com.restoware.Loyalty":
                    mappable = (T)new Loyalty();
                    break;
                case "com.selnoto.LoyaltyPromotion":
                case "com.restoware.LoyaltyPromotion":
                    mappable = (T)new LoyaltyPromotion();
                    break;
                case "com.selnoto.LoyaltyPromotion$LoyaltyPromotionLevel":
                case "com.selnoto.LoyaltyPromotion.LoyaltyPromotionLevel":
                case "com.restoware.LoyaltyPromotion$LoyaltyPromotionLevel":
                case "com.restoware.LoyaltyPromotion.LoyaltyPromotionLevel":
                    mappable = (T)new LoyaltyPromotion.LoyaltyPromotionLevel();
                    break;
                case "com.selnoto.MainItem":
                case "com.restoware.MainItem":
                    mappable = (T)new MainItem();
                    break;
                case "com.selnoto.MainSelection":
                case "com.restoware.MainSelection":
                    mappable = (T)new MainSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Menu":
                case "com.restoware.Menu":
                    mappable = (T)new Menu();
                    break;
                case "com.selnoto.Message":
                case "com.restoware.Message":
                    mappable = (T)new Message();
                    break;
                case "com.selnoto.OrderActivityLog":
                case "com.restoware.OrderActivityLog":
                    mappable = (T)new OrderActivityLog();
                    break;
                case "com.selnoto.OverageSelection":
                case "com.restoware.OverageSelection":
                    mappable = (T)new OverageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Payment":
                case "com.restoware.Payment":
                    mappable = (T)new Payment();
                    break;
                case "com.selnoto.PaymentTerminal":
                case "com.restoware.PaymentTerminal":
                    mappable = (T)new PaymentTerminal();
                    break;
                case "com.selnoto.PercentageSelection":
                case "com.restoware.PercentageSelection":
                    mappable = (T)new PercentageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Preparation":
                case "com.restoware.Preparation":
                    mappable = (T)new Preparation();
                    break;
                case "com.selnoto.Preparation$PreparationIngredient":
                case "com.selnoto.Preparation.PreparationIngredient":
                case "com.restoware.Preparation$PreparationIngredient":
                case "com.restoware.Preparation.PreparationIngredient":
                    mappable = (T)new Preparation.PreparationIngredient();
                    break;
                case "com.selnoto.PreparationGroup":
                case "com.restoware.PreparationGroup":
                    mappable = (T)new PreparationGroup();
                    break;
                case "com.selnoto.Printer":
                case "com.restoware.Printer":
                    mappable = (T)new Printer();
                    break;
                case "com.selnoto.Recipe":
                case "com.restoware.Recipe":
                    mappable = (T)new Recipe();
                    break;
                case "com.selnoto.Recipe$RecipeIngredient":
                case "com.selnoto.Recipe.RecipeIngredient":
                case "com.restoware.Recipe$RecipeIngredient":
                case "com.restoware.Recipe.RecipeIngredient":
                    mappable = (T)new Recipe.RecipeIngredient();
                    break;
                case "com.selnoto.Recipe$RecipePreparation":
                case "com.selnoto.Recipe.RecipePreparation":
                case "com.restoware.Recipe$RecipePreparation":
                case "com.restoware.Recipe.RecipePreparation":
                    mappable = (T)new Recipe.RecipePreparation();
                    break;
                case "com.selnoto.RecipeGroup":
                case "com.restoware.RecipeGroup":
                    mappable = (T)new RecipeGroup();
                    break;
                case "com.selnoto.RoundingSelection":
                case "com.restoware.RoundingSelection":
                    mappable = (T)new RoundingSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Classes outside the base package keep their subpackage in the matched name.
                // "com.selnoto.rule.Donation" builds the rule Donation, which differs from the
                // top-level DonationSelection case.
                case "com.selnoto.rule.CustomerOrderDefaultItem":
                case "com.restoware.rule.CustomerOrderDefaultItem":
                    mappable = (T)new CustomerOrderDefaultItem();
                    break;
                case "com.selnoto.rule.CustomerOrderRecipeGroups":
                case "com.restoware.rule.CustomerOrderRecipeGroups":
                    mappable = (T)new CustomerOrderRecipeGroups();
                    break;
                case "com.selnoto.rule.CustomerOrderTaxExempt":
                case "com.restoware.rule.CustomerOrderTaxExempt":
                    mappable = (T)new CustomerOrderTaxExempt();
                    break;
                case "com.selnoto.rule.Donation":
                case "com.restoware.rule.Donation":
                    mappable = (T)new Donation();
                    break;
                case "com.selnoto.rule.NonCompableRecipeGroups":
                case "com.restoware.rule.NonCompableRecipeGroups":
                    mappable = (T)new NonCompableRecipeGroups();
                    break;
                case "com.selnoto.rule.NonDiscountableRecipeGroups":
                case "com.restoware.rule.NonDiscountableRecipeGroups":
                    mappable = (T)new NonDiscountableRecipeGroups();
                    break;
                case "com.selnoto.rule.PercentageDefaultItem":
                case "com.restoware.rule.PercentageDefaultItem":
                    mappable = (T)new PercentageDefaultItem();
                    break;
                case "com.selnoto.rule.XForY":
                case "com.restoware.rule.XForY":
                    mappable = (T)new XForY();
                    break;
                case "com.selnoto.SacoaSelection":
                case "com.restoware.SacoaSelection":
                    mappable = (T)new SacoaSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Safe":
                case "com.restoware.Safe":
                    mappable = (T)new Safe();
                    break;
                case "com.selnoto.Schedule":
                case "com.restoware.Schedule":
                    mappable = (T)new Schedule();
                    break;
                case "com.selnoto.Section":
                case "com.restoware.Section":
                    mappable = (T)new Section();
                    break;
                case "com.selnoto.Selection":
                case "com.restoware.Selection":
                    // The base Selection gets the same customerOrder argument as its specialised
                    // variants. Its nested Change and PreparationCharge below are built without
                    // one.
                    mappable = (T)new Selection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Selection$Change":
                case "com.selnoto.Selection.Change":
                case "com.restoware.Selection$Change":
                case "com.restoware.Selection.Change":
                    mappable = (T)new Selection.Change();
                    break;
                case "com.selnoto.Selection$PreparationCharge":
                case "com.selnoto.Selection.PreparationCharge":
                case "com.restoware.Selection$PreparationCharge":
                case "com.restoware.Selection.PreparationCharge":
                    mappable = (T)new Selection.PreparationCharge();
                    break;
                case "com.selnoto.Shift":
                case "com.restoware.Shift":
                    mappable = (T)new Shift();
                    break;
                case "com.selnoto.SideItem":
                case "com.restoware.SideItem":
                    mappable = (T)new SideItem();
                    break;
                case "com.selnoto.SideSelection":
                case "com.restoware.SideSelection":
                    mappable = (T)new SideSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Store":
                case "com.restoware.Store":
                    // Creates a fresh Store from the map. The store field and what get and
                    // getMainMappable return are left unchanged.
                    mappable = (T)new Store();
                    break;
                case "com.selnoto.Store$PaymentTypeProperties":
                case "com.selnoto.Store.PaymentTypeProperties":
                case "com.restoware.Store$PaymentTypeProperties":
                case "com.restoware.Store.PaymentTypeProperties":
                    mappable = (T)new Store.PaymentTypeProperties();
                    break;
                case "com.selnoto.StoreGroup":
                case "com.restoware.StoreGroup":
                    mappable = (T)new StoreGroup();
                    break;
                case "com.selnoto.Tax":
                case "com.restoware.Tax":
                    mappable = (T)new Tax();
                    break;
                case "com.selnoto.TaxAdapter":
                case "com.restoware.TaxAdapter":
                    mappable = (T)new TaxAdapter();
                    break;
                case "com.selnoto.TaxAdjustmentSelection":
                case "com.restoware.TaxAdjustmentSelection":
                    mappable = (T)new TaxAdjustmentSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.TimeBasedSelection":
                case "com.restoware.TimeBasedSelection":
                    mappable = (T)new TimeBasedSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                case "com.selnoto.Terminal":
                case "com.restoware.Terminal":
                    mappable = (T)new Terminal();
                    break;
                case "com.selnoto.Terminal$Setup":
                case "com.selnoto.Terminal.Setup":
                case "com.restoware.Terminal$Setup":
                case "com.restoware.Terminal.Setup":
                    mappable = (T)new Terminal.Setup();
                    break;
                case "com.selnoto.User":
                case "com.restoware.User":
                    // The new User is only built and read here. Nothing in create registers it
                    // with userManager, so get(User.class, id) finds it only if it is added there
                    // elsewhere.
                    mappable = (T)new User();
                    break;
                case "com.selnoto.WineEmotionSelection":
                case "com.restoware.WineEmotionSelection":
                    mappable = (T)new WineEmotionSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                // Layout types are matched with their "layout" subpackage.
                // "com.selnoto.layout.AreaLocation" and "com.restoware.layout.AreaLocation" both
                // produce an AreaLocation.
                case "com.selnoto.layout.AreaLocation":
                case "com.restoware.layout.AreaLocation":
                    mappable = (T)new AreaLocation();
                    break;
                case "com.selnoto.layout.AreaShape":
                case "com.restoware.layout.AreaShape":
                    mappable = (T)new AreaShape();
                    break;
                // Request and response payload types from the rest.internal package are built
                // through the same path as domain objects, so each is created empty and then
                // filled by its own read.
                case "com.selnoto.rest.internal.DataResponse":
                case "com.restoware.rest.internal.DataResponse":
                    mappable = (T)new DataResponse();
                    break;
                case "com.selnoto.rest.internal.CustomerOrderRest$GetOrderInput":
                case "com.selnoto.rest.internal.CustomerOrderRest.GetOrderInput":
                case "com.restoware.rest.internal.CustomerOrderRest$GetOrderInput":
                case "com.restoware.rest.internal.CustomerOrderRest.GetOrderInput":
                    mappable = (T)new CustomerOrderRest.GetOrderInput();
                    break;
                case "com.selnoto.rest.internal.CustomerOrderRest$GetOrdersInput":
                case "com.selnoto.rest.internal.CustomerOrderRest.GetOrdersInput":
                case "com.restoware.rest.internal.CustomerOrderRest$GetOrdersInput":
                case "com.restoware.rest.internal.CustomerOrderRest.GetOrdersInput":
                    mappable = (T)new CustomerOrderRest.GetOrdersInput();
                    break;
                case "com.selnoto.rest.internal.CustomerOrderRest$GetNewOrdersInput":
                case "com.selnoto.rest.internal.CustomerOrderRest.GetNewOrdersInput":
                case "com.restoware.rest.internal.CustomerOrderRest$GetNewOrdersInput":
                case "com.restoware.rest.internal.CustomerOrderRest.GetNewOrdersInput":
                    mappable = (T)new CustomerOrderRest.GetNewOrdersInput();
                    break;
                case "com.selnoto.rest.internal.CustomerOrderRest$OrderData":
                case "com.selnoto.rest.internal.CustomerOrderRest.OrderData":
                case "com.restoware.rest.internal.CustomerOrderRest$OrderData":
                case "com.restoware.rest.internal.CustomerOrderRest.OrderData":
                    mappable = (T)new CustomerOrderRest.OrderData();
                    break;
                case "com.selnoto.rest.internal.CustomerOrderRest$PaymentData":
                case "com.selnoto.rest.internal.CustomerOrderRest.PaymentData":
                case "com.restoware.rest.internal.CustomerOrderRest$PaymentData":
                case "com.restoware.rest.internal.CustomerOrderRest.PaymentData":
                    mappable = (T)new CustomerOrderRest.PaymentData();
                    break;
                case "com.selnoto.rest.internal.CustomerRest$RedeemPointsData":
                case "com.selnoto.rest.internal.CustomerRest.RedeemPointsData":
                case "com.restoware.rest.internal.CustomerRest$RedeemPointsData":
                case "com.restoware.rest.internal.CustomerRest.RedeemPointsData":
                    mappable = (T)new CustomerRest.RedeemPointsData();
                    break;
                case "com.selnoto.rest.internal.AttendanceRest$ClockInData":
                case "com.selnoto.rest.internal.AttendanceRest.ClockInData":
                case "com.restoware.rest.internal.AttendanceRest$ClockInData":
                case "com.restoware.rest.internal.AttendanceRest.ClockInData":
                    mappable = (T)new AttendanceRest.ClockInData();
                    break;
                case "com.selnoto.rest.internal.AttendanceRest$ClockOutData":
                case "com.selnoto.rest.internal.AttendanceRest.ClockOutData":
                case "com.restoware.rest.internal.AttendanceRest$ClockOutData":
                case "com.restoware.rest.internal.AttendanceRest.ClockOutData":
                    mappable = (T)new AttendanceRest.ClockOutData();
                    break;
                case "com.selnoto.rest.internal.MessageRest$MessageRead":
                case "com.selnoto.rest.internal.MessageRest.MessageRead":
                case "com.restoware.rest.internal.MessageRest$MessageRead":
                case "com.restoware.rest.internal.MessageRest.MessageRead":
                    mappable = (T)new MessageRest.MessageRead();
                    break;
                case "com.selnoto.rest.internal.PaymentRest$Data":
                case "com.selnoto.rest.internal.PaymentRest.Data":
                case "com.restoware.rest.internal.PaymentRest$Data":
                case "com.restoware.rest.internal.PaymentRest.Data":
                    mappable = (T)new PaymentRest.Data();
                    break;
                case "com.selnoto.rest.internal.Shrink":
                case "com.restoware.rest.internal.Shrink":
                    mappable = (T)new Shrink();
                    break;
                case "com.selnoto.rest.internal.StoreRest$CloseStore":
                case "com.selnoto.rest.internal.StoreRest.CloseStore":
                case "com.restoware.rest.internal.StoreRest$CloseStore":
                case "com.restoware.rest.internal.StoreRest.CloseStore":
                    mappable = (T)new StoreRest.CloseStore();
                    break;
                case "com.selnoto.rest.internal.StoreRest$GetDataInput":
                case "com.selnoto.rest.internal.StoreRest.GetDataInput":
                case "com.restoware.rest.internal.StoreRest$GetDataInput":
                case "com.restoware.rest.internal.StoreRest.GetDataInput":
                    mappable = (T)new StoreRest.GetDataInput();
                    break;
                // Like the other rest payloads, this is created empty and filled entirely by its
                // own read from the map.
                case "com.selnoto.rest.internal.StoreRest$KeyStoreManagerPasswords":
                case "com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.restoware.rest.internal.StoreRest$KeyStoreManagerPasswords":
                case "com.restoware.rest.internal.StoreRest.KeyStoreManagerPasswords":
                    mappable = (T)new StoreRest.KeyStoreManagerPasswords();
                    break;
                case "com.selnoto.rest.internal.StoreRest$OpenStore":
                case "com.selnoto.rest.internal.StoreRest.OpenStore":
                case "com.restoware.rest.internal.StoreRest$OpenStore":
                case "com.restoware.rest.internal.StoreRest.OpenStore":
                    mappable = (T)new StoreRest.OpenStore();
                    break;
                case "com.selnoto.rest.internal.StoreRest$PaymentRef":
                case "com.selnoto.rest.internal.StoreRest.PaymentRef":
                case "com.restoware.rest.internal.StoreRest$PaymentRef":
                case "com.restoware.rest.internal.StoreRest.PaymentRef":
                    mappable = (T)new StoreRest.PaymentRef();
                    break;
                case "com.selnoto.rest.internal.StoreRest$PaymentRefs":
                case "com.selnoto.rest.internal.StoreRest.PaymentRefs":
                case "com.restoware.rest.internal.StoreRest$PaymentRefs":
                case "com.restoware.rest.internal.StoreRest.PaymentRefs":
                    mappable = (T)new StoreRest.PaymentRefs();
                    break;
                case "com.selnoto.rest.internal.StoreRest$PaymentTotals":
                case "com.selnoto.rest.internal.StoreRest.PaymentTotals":
                case "com.restoware.rest.internal.StoreRest$PaymentTotals":
                case "com.restoware.rest.internal.StoreRest.PaymentTotals":
                    mappable = (T)new StoreRest.PaymentTotals();
                    break;
                case "com.selnoto.rest.internal.StoreRest$Report":
                case "com.selnoto.rest.internal.StoreRest.Report":
                case "com.restoware.rest.internal.StoreRest$Report":
                case "com.restoware.rest.internal.StoreRest.Report":
                    mappable = (T)new StoreRest.Report();
                    break;
                case "com.selnoto.rest.internal.TerminalRest$TerminalEnableData":
                case "com.selnoto.rest.internal.TerminalRest.TerminalEnableData":
                case "com.restoware.rest.internal.TerminalRest$TerminalEnableData":
                case "com.restoware.rest.internal.TerminalRest.TerminalEnableData":
                    mappable = (T)new TerminalRest.TerminalEnableData();
                    break;
                // Security types built here are new instances, independent of permissionManager
                // and of the roles the store returns from get.
                case "com.selnoto.security.Permission":
                case "com.restoware.security.Permission":
                    mappable = (T)new Permission();
                    break;
                case "com.selnoto.security.Role":
                case "com.restoware.security.Role":
                    mappable = (T)new Role();
                    break;
                case "com.selnoto.security.Security":
                case "com.restoware.security.Security":
                    mappable = (T)new Security();
                    break;
            }
            // read is called only for objects constructed in this branch, and it receives this
            // factory. When no case matched, mappable stays null and nothing is read.
            if(mappable != null) {
                ((Mappable)mappable).read(this, map);
            }
        }        
        // null here means the base factory declined and the normalised "@class" matched no case.
        return mappable;
    }
    
    /**
     * Walks an if-else chain and returns the first match, or null when no branch applies or the
     * source has no object for the id. isAssignableFrom is true for the listed class and for any
     * subclass of it. A type that extends more than one listed class therefore resolves through
     * whichever branch comes first in this order, so moving branches can change results.
     */
    @Override
    public <T> T get(Class<T> type, long id, String url) throws Exception {
        T result = null;
        if(Area.class.isAssignableFrom(type)) {
            // The store's own accessor decides what an unknown id yields, and that value is
            // returned as is.
            result = (T)store.getArea(id);
        } else
        if(AreaLocation.class.isAssignableFrom(type)) {
            result = (T)store.getAreaLocation(id);
        } else
        if(AreaShape.class.isAssignableFrom(type)) {
            result = (T)store.getAreaShape(id);
        } else
        if(CashDrawer.class.isAssignableFrom(type)) {
            result = (T)store.getCashDrawer(id);
        } else
        if(ComboGroup.class.isAssignableFrom(type)) {
            result = (T)store.getComboGroup(id);
        } else
        if(Ingredient.class.isAssignableFrom(type)) {
            result = (T)store.getIngredient(id);
        } else
        if(Item.class.isAssignableFrom(type)) {
            result = (T)store.getItem(id);
        } else
        if(KitchenDisplay.class.isAssignableFrom(type)) {
            result = (T)store.getKitchenDisplay(id);
        } else
        if(PaymentTerminal.class.isAssignableFrom(type)) {
            result = (T)store.getPaymentTerminal(id);
        } else
        if(Preparation.class.isAssignableFrom(type)) {
            result = (T)store.getPreparation(id);
        } else
        if(PreparationGroup.class.isAssignableFrom(type)) {
            result = (T)store.getPreparationGroup(id);
        } else
        if(Printer.class.isAssignableFrom(type)) {
            result = (T)store.getPrinter(id);
        } else
        if(Recipe.class.isAssignableFrom(type)) {
            result = (T)store.getRecipe(id);
        } else
        if(RecipeGroup.class.isAssignableFrom(type)) {
            result = (T)store.getRecipeGroup(id);
        } else
        if(Section.class.isAssignableFrom(type)) {
            result = (T)store.getSection(id);
        } else
        if(Store.class.isAssignableFrom(type)) {
            // Only one store is held, so this compares ids instead of searching. For example,
            // get(Store.class, 7, url) returns the store when store.getId() is 7 and null for any
            // other id.
            if(store.getId() == id) {
                result = (T)store;
            }
        } else
        if(Schedule.class.isAssignableFrom(type)) {
            result = (T)store.getSchedule(id);
        } else
        if(Tax.class.isAssignableFrom(type)) {
            result = (T)store.getTax(id);
        } else
        if(Terminal.class.isAssignableFrom(type)) {
            result = (T)store.getTerminal(id);
        } else
        if(User.class.isAssignableFrom(type)) {
            // Users are resolved through userManager rather than the store. A store-scoped and a
            // manager-scoped object can therefore sit side by side in this chain.
            result = (T)userManager.getUser(id);
        } else
        if(Permission.class.isAssignableFrom(type)) {
            // Permissions come from permissionManager, while the Role branch below asks the store.
            // The two security types are looked up from different sources.
            result = (T)permissionManager.getPermission(id);
        } else
        if(Role.class.isAssignableFrom(type)) {
            // The last branch. Any type not assignable to a listed class, including rest payloads
            // and selections that create can build, leaves result null.
            result = (T)store.getRole(id);
        }        
        return result;

    }

    /**
     * Converts the id with Long.parseLong and reuses the numeric lookup, so both overloads resolve
     * identically. For example "42" becomes get(type, 42L, url). A null, empty, non-numeric or
     * out-of-range string throws NumberFormatException before any lookup. A leading '+' or '-' is
     * accepted.
     */
    @Override
    public <T> T get(Class<T> type, String id, String url) throws Exception {
        return get(type, Long.parseLong(id), url);
    }

    /**
     * The held store is returned, so the root object is the same instance that get searches for
     * most types.
     */
    @Override
    public Mappable getMainMappable() {
        return store;
    }    
}
