/*
 * Builds and resolves touchscreen model objects from decoded maps. create reads the "@class" name
 * in any of its accepted package spellings and picks an instance. Catalogue types come from the
 * current store by id or are built, registered with the store and written, while orders,
 * selections, payments, events and ui types are built fresh for each map. The chosen instance is
 * then filled by read(this, map), and, except for attendance, names that no case builds fall back
 * to the superclass. get resolves references from the store, then the superclass, then a REST url,
 * and the Store case can rebind the store, userManager and permissionManager fields.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.CashInOutPettyCashType;
import com.selnoto.CustomMeasurementUnit;
import com.selnoto.UserManager;
import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.Serializable;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rest.internal.ErrorResponse;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.rule.Rule;
import com.selnoto.security.PermissionManager;
import com.selnoto.touchscreen.alert.AlertAssignedDriver;
import com.selnoto.touchscreen.alert.AlertItemSold;
import com.selnoto.touchscreen.alert.AlertMainItemAvailabilityChange;
import com.selnoto.touchscreen.alert.AlertMainItemPriceChange;
import com.selnoto.touchscreen.alert.AlertOrderCompedMoreThan;
import com.selnoto.touchscreen.alert.AlertOrderFullyComped;
import com.selnoto.touchscreen.alert.AlertOrderTotalMoreThan;
import com.selnoto.touchscreen.alert.AlertOrderZeroed;
import com.selnoto.touchscreen.alert.AlertPaymentVoided;
import com.selnoto.touchscreen.alert.AlertReportedTipsLowerThan;
import com.selnoto.touchscreen.alert.AlertSelectionRemoved;
import com.selnoto.touchscreen.alert.AlertShiftLongerThan;
import com.selnoto.touchscreen.alert.AlertStoreClosed;
import com.selnoto.touchscreen.alert.AlertStoreOpened;
import com.selnoto.touchscreen.rule.CustomerOrderDefaultItem;
import com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups;
import com.selnoto.touchscreen.rule.CustomerOrderTaxExempt;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.PercentageDefaultItem;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.touchscreen.ui.DisplayInfo;
import com.selnoto.touchscreen.ui.DisplayStatus;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.NosherItem;
import com.selnoto.touchscreen.ui.NosherOrder;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.touchscreen.ui.Notification;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.touchscreen.ui.Quadrant;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.TerminalNotAuthorized;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.TipAdjustInfo;
import com.selnoto.touchscreen.ui.TrackData;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Map;

/**
 * Name-to-type resolution lives in create and reference lookup in get. Anything neither one
 * handles is passed to the superclass versions, so types this class does not list still go through
 * the shared mapping.
 */
public class MappingFactoryAdapter extends com.selnoto.MappingFactoryAdapter {

    /**
     * The three managers are held by the superclass. The Store case in create may replace all
     * three with a new store.
     */
    public MappingFactoryAdapter(Store store, UserManager userManager, PermissionManager permissionManager) {
        super(store, userManager, permissionManager);
    }

    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
        // Every case assigns this. A case that finds nothing to build leaves it null rather than
        // returning early, and that null is the one signal the fallback after the switch acts on.
        T mappable = null;	
        // Null for plain maps. The cast expects "@class" to hold a String, so any other value
        // throws ClassCastException here. The local copy is rewritten below for alerts and rules,
        // and later checks on classname see that rewritten value, not the map's original.
        String classname = (String)map.get("@class");
        // An absent id becomes -1 and is passed as is to lookups and constructors.
        long id = map.get("id") == null ? -1 : getLong(map, "id");
        // remoteId keys AuthRequest lookups and helps match Attendance records.
        String remoteId = (String)map.get("remoteId");
        // name is the lookup key for CashInOutPettyCashType.
        String name = (String)map.get("name");
        // A switch on a null String throws NullPointerException, so the whole switch is guarded. A
        // null name goes straight to the MappableMap branch at the end.
        if (classname != null) {
            // Every alert and rule subclass, under any of the four package prefixes, is routed to
            // one generic case. A single store lookup by id then serves them all. The concrete
            // subclass is chosen inside that case, and only when the store has no instance for
            // this id.
            if (classname.startsWith("com.selnoto.alert.") || classname.startsWith("com.selnoto.touchscreen.alert.") || classname.startsWith("com.restoware.alert.") || classname.startsWith("com.restoware.touchscreen.alert.")) {
                // For example, "com.restoware.touchscreen.alert.AlertItemSold" and
                // "com.selnoto.alert.AlertStoreOpened" both become this generic name, so both land
                // in the one Alert case.
                classname = "com.selnoto.touchscreen.alert.Alert";
            } else if (classname.startsWith("com.selnoto.rule.") || classname.startsWith("com.selnoto.touchscreen.rule.") || classname.startsWith("com.restoware.rule.") || classname.startsWith("com.restoware.touchscreen.rule.")) {
                // Rules are collapsed the same way. For example,
                // "com.selnoto.touchscreen.rule.Donation" reaches the generic Rule case before its
                // concrete class is picked there.
                classname = "com.selnoto.touchscreen.rule.Rule";
            }
            // Each case lists every spelling it accepts as stacked labels that fall through to one
            // body. Matching is exact and case-sensitive, so a spelling no label lists matches
            // nothing, leaves mappable null and reaches the fallback.
            switch (classname) {                    
                case "com.selnoto.event.UIRequestEventMessage":
                case "com.d2asystems.event.UIRequestEventMessage":
                case "com.selnoto.touchscreen.UIRequestEventMessage":
                    // Legacy event message names are rewritten in the map itself, so the map
                    // carries the touchscreen class name from here on. No other case changes
                    // "@class".
                    map.put("@class", "com.selnoto.touchscreen.UIRequestEventMessage");
                    // The message is built empty. The read after the switch fills it, and the map
                    // it reads already carries the rewritten "@class".
                    mappable = (T)new UIRequestEventMessage();
                    break;
    
                // Four spellings, as for most cached types: the selnoto and restoware bases, each
                // with and without the touchscreen package.
                case "com.selnoto.AdditionalIngredient":
                case "com.selnoto.touchscreen.AdditionalIngredient":
                case "com.restoware.AdditionalIngredient":
                case "com.restoware.touchscreen.AdditionalIngredient": {
                    // AdditionalIngredient, ComboItem, MainItem and SideItem share store.getItem.
                    // Item ids must therefore be unique across these kinds. An id held by another
                    // kind makes the cast throw ClassCastException out of create.
                    AdditionalIngredient addlIngredient = (AdditionalIngredient) store.getItem(id);
                    if (addlIngredient == null) {
                        addlIngredient = new AdditionalIngredient(id);
                        try {
                            // This is the lookup-or-create pattern used by every store-cached
                            // type. The instance the store holds for this id is reused. Otherwise
                            // one is built with the id, the store becomes its write and delete
                            // listener, and the object becomes its own delete listener. It is then
                            // written. Listeners are attached before write() so that first write
                            // already reaches them. A failure is only logged; the instance is
                            // still returned and read from the map.
                            addlIngredient.getSerializer(Factory.getInstance()).addWriteListener(store);
                            addlIngredient.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            addlIngredient.getSerializer(Factory.getInstance()).addDeleteListener(addlIngredient);
                            addlIngredient.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    // The (T) cast is unchecked because T is erased. A caller expecting another
                    // type gets the ClassCastException at its own assignment, not inside create.
                    mappable = (T)addlIngredient;
                    break;
                }
                    
                // Reached for every alert subclass name after the collapse at the top of create,
                // not only for a literal Alert.
                case "com.selnoto.alert.Alert":
                case "com.selnoto.touchscreen.alert.Alert":
                case "com.restoware.alert.Alert":
                case "com.restoware.touchscreen.alert.Alert": {
                    // The lookup ignores the subclass, so alert ids share one key space across all
                    // fourteen alert kinds.
                    AlertAdapter alert = store.getAlert(id);
                    if (alert == null) {
                        try {
                            // classname was collapsed to the generic Alert name above, so the
                            // concrete type is read again from "@class" here. An alert already
                            // held by the store is reused whatever concrete name the map carries.
                            classname = (String)map.get("@class");
                            if (classname.startsWith("com.selnoto.alert.")) {
                                // Older package prefixes are rewritten to the touchscreen alert
                                // package. For example, "com.restoware.alert.AlertItemSold"
                                // becomes "com.selnoto.touchscreen.alert.AlertItemSold". Names
                                // already under com.selnoto.touchscreen.alert pass through
                                // unchanged.
                                classname = StringUtil.replaceAll(classname, "com.selnoto.alert.", "com.selnoto.touchscreen.alert.");
                            } else if (classname.startsWith("com.restoware.alert.")) {
                                // Names under com.restoware.touchscreen.alert. do not start with
                                // com.restoware.alert., so they need the next branch of their own.
                                classname = StringUtil.replaceAll(classname, "com.restoware.alert.", "com.selnoto.touchscreen.alert.");
                            } else if (classname.startsWith("com.restoware.touchscreen.alert.")) {
                                // After these branches every accepted alert spelling reads
                                // com.selnoto.touchscreen.alert. followed by the simple class
                                // name. That is the only form the inner switch lists.
                                classname = StringUtil.replaceAll(classname, "com.restoware.touchscreen.alert.", "com.selnoto.touchscreen.alert.");
                            }
                            // The fourteen listed names each map to a no-argument constructor. A
                            // name outside the list leaves alert null, so the getSerializer call
                            // below throws. The exception is logged, mappable stays null and the
                            // fallback passes the map to super.create.
                            switch (classname) {
                                    
                                case "com.selnoto.touchscreen.alert.AlertAssignedDriver":
                                    alert = new AlertAssignedDriver();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertItemSold":
                                    alert = new AlertItemSold();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertMainItemAvailabilityChange":
                                    alert = new AlertMainItemAvailabilityChange();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertMainItemPriceChange":
                                    alert = new AlertMainItemPriceChange();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderCompedMoreThan":
                                    alert = new AlertOrderCompedMoreThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderFullyComped":
                                    alert = new AlertOrderFullyComped();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderTotalMoreThan":
                                    alert = new AlertOrderTotalMoreThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertOrderZeroed":
                                    alert = new AlertOrderZeroed();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertPaymentVoided":
                                    alert = new AlertPaymentVoided();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertReportedTipsLowerThan":
                                    alert = new AlertReportedTipsLowerThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertSelectionRemoved":
                                    alert = new AlertSelectionRemoved();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertShiftLongerThan":
                                    alert = new AlertShiftLongerThan();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertStoreClosed":
                                    alert = new AlertStoreClosed();
                                    break;
                                case "com.selnoto.touchscreen.alert.AlertStoreOpened":
                                    alert = new AlertStoreOpened();
                                    break;
                            }
                            // The alert subclasses are built with no-argument constructors, so the
                            // id from the map is applied afterwards. Only alerts that implement
                            // SettableId receive it.
                            if (alert instanceof SettableId) {
                                ((SettableId)alert).setId(id);
                            }
                            // Registration follows setId, so the id is in place before the first
                            // write.
                            alert.getSerializer(Factory.getInstance()).addWriteListener(store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            alert.getSerializer(Factory.getInstance()).addDeleteListener(alert);
                            alert.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    // If anything in the try threw, alert may be null or a partly registered new
                    // instance. Either is passed on, and a null one is handled by the fallback.
                    mappable = (T)alert;
                    break;
                }
                    
                case "com.selnoto.Area":
                case "com.selnoto.touchscreen.Area":
                case "com.restoware.Area":
                case "com.restoware.touchscreen.Area": {
                    Area area = (Area)store.getArea(id);
                    if (area == null) {
                        area = new Area(id);
                        try {
                            area.getSerializer(Factory.getInstance()).addWriteListener(store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            area.getSerializer(Factory.getInstance()).addDeleteListener(area);
                            area.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)area;
                    break;
                }
                    
                // Only the layout package spellings are accepted for shapes and locations. No
                // touchscreen spelling is listed for these names.
                case "com.selnoto.layout.AreaShape":
                case "com.restoware.layout.AreaShape": {
                    AreaShape areaShape = store.getAreaShape(id);
                    if (areaShape == null) {
                        areaShape = new AreaShape(id);
                        try {
                            areaShape.getSerializer(Factory.getInstance()).addWriteListener(store);
                            areaShape.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            areaShape.getSerializer(Factory.getInstance()).addDeleteListener(areaShape);
                            areaShape.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)areaShape;
                    break;
                }
                    
                case "com.selnoto.layout.AreaLocation":
                case "com.restoware.layout.AreaLocation": {
                    AreaLocation areaLocation = store.getAreaLocation(id);
                    if (areaLocation == null) {
                        areaLocation = new AreaLocation(id);
                        try {
                            areaLocation.getSerializer(Factory.getInstance()).addWriteListener(store);
                            areaLocation.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            areaLocation.getSerializer(Factory.getInstance()).addDeleteListener(areaLocation);
                            areaLocation.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)areaLocation;
                    break;
                }
                    
                // Attendance is one of three cases that take a store lock and read the map
                // themselves. AuthRequest and CashInOut are the other two.
                case "com.selnoto.Attendance":
                case "com.selnoto.touchscreen.Attendance":
                case "com.restoware.Attendance":
                case "com.restoware.touchscreen.Attendance": {
                    // Lookup, creation, read and store.add for attendance all run under the
                    // attendance lock. Concurrent creates through this adapter therefore cannot
                    // both miss the lookup and each add a record for the same shift.
                    synchronized(store.getAttendanceLock()) {
                        // If the user id does not resolve, nothing is built and mappable stays
                        // null. The fallback after the switch then returns null for this
                        // attendance.
                        User user = get(User.class, getLong(map, "user"));
                        // getLong(map, "user") reads the user as a bare id, so the map refers to
                        // its user by id rather than nesting it.
                        if (user != null) {
                            // startTime is read before the lookup because it is one of the four
                            // match keys. It is also the start set on a new record.
                            Date startTime = getDate(map, "startTime");
                            // An existing attendance is matched on id, remoteId, user and start
                            // time together. A record known locally under another id can still be
                            // found this way, and its id is then replaced by the incoming one.
                            Attendance attendance = (Attendance)((Store)store).getAttendance(id, remoteId, user, startTime);
                            // lastUpdated comes from the map when present. Otherwise it is derived
                            // from "elapsed" through RemoteSerializableAdapter. The comparison
                            // below runs before read(), so it is made against the local record's
                            // own timestamp.
                            long lastUpdated = map.get("lastUpdated") == null ? RemoteSerializableAdapter.getLastUpdatedFromElapsed(getLong(map, "elapsed")) : getLong(map, "lastUpdated");
                            // add starts false, so a record whose timestamp does not advance is
                            // not added again.
                            boolean add = false;
                            if (attendance == null) {
                                // A new record is bound to the store, its user and the incoming id
                                // at construction. Only the remote id and the start time are set
                                // on it here before read.
                                attendance = new Attendance((Store)store, user, id);
                                attendance.setRemoteId(remoteId);
                                try {
                                    // A failing setStart is ignored; the new record is still read
                                    // and returned.
                                    attendance.setStart(startTime);                            
                                } catch (Exception e) {
                                }
                            } else {
                                // For example, a record matched while held under id 17 becomes id
                                // 42 when the map carries 42.
                                attendance.setId(id);
                            }
                            // Only a strictly newer incoming record is added to the store. Equal
                            // or older data is still read into the object but not added again.
                            if (lastUpdated > attendance.getLastUpdated()) {
                                // For example, an incoming lastUpdated of 2000 against a local
                                // 1500 sets add. An incoming 1500 against a local 1500 does not.
                                add = true;
                            }
                            attendance.read(this, map);
                            // The "@wasUpdated" and "@url" keys are read after read() and only
                            // steer the updated flag below.
                            boolean wasUpdated = getBoolean(map, "@wasUpdated");
                            String url = getString(map, "@url");
                            // The updated flag is cleared only when the map names a source "@url".
                            // From the server it is cleared unless the sender set "@wasUpdated".
                            // From any other URL it is also kept when the record reports
                            // isUpdated() after the read. Without "@url" the flag stays as read()
                            // left it.
                            if (url != null && (!RestClient.isServerUrl((Store)store, url) && !attendance.isUpdated() && !wasUpdated || RestClient.isServerUrl((Store)store, url) && !wasUpdated)) {
                                // Examples: from the server with "@wasUpdated" false, the flag is
                                // reset. From another url with the record not updated after read
                                // and "@wasUpdated" false, it is reset. From that url with
                                // isUpdated() true, it is kept. With "@wasUpdated" true, it is
                                // kept from either source.
                                attendance.resetUpdated();
                            }
                            if (add) {
                                // The add comes after read, so the store receives the record with
                                // its incoming fields already in place, still under the attendance
                                // lock.
                                store.add(attendance);
                            }
                            // An older or equal record is still returned, updated in place by the
                            // read, even though it is not added again.
                            mappable = (T)attendance;
                        }
                    }
                    // The break sits outside the synchronized block, so the lock is released
                    // before the switch exits. When the user was null, mappable is still null
                    // here.
                    break;
                }
                    
                case "com.selnoto.AuthRequest":
                case "com.selnoto.touchscreen.AuthRequest":
                case "com.restoware.AuthRequest":
                case "com.restoware.touchscreen.AuthRequest": {
                    // Holding the auth-request lock across lookup, add and read keeps two
                    // concurrent maps with the same remoteId from each building a request through
                    // this adapter.
                    synchronized(store.getAuthRequestLock()) {
                        // AuthRequest is looked up by remoteId, not by id; a request found this
                        // way takes the incoming id. Under the auth-request lock it is always
                        // added to the store before read(), whether new or existing.
                        AuthRequest authRequest = (AuthRequest)store.getAuthRequest(remoteId);
                        boolean wasUpdated = false;
                        if (authRequest == null) {
                            // Nothing sets remoteId on a new request here. The read below is the
                            // only later step that can fill it.
                            authRequest = new AuthRequest(id);
                        } else  {
                            wasUpdated = authRequest.isUpdated();
                            authRequest.setId(id);
                        }
                        store.add(authRequest);
                        // Unlike attendance, no timestamp check guards this read, so every
                        // incoming map is read into the request.
                        authRequest.read(this, map);
                        mappable = (T)authRequest;
                    }
                    break;
                }
                    
                case "com.selnoto.BroadcastMessage":
                case "com.selnoto.touchscreen.BroadcastMessage":
                case "com.restoware.BroadcastMessage":
                case "com.restoware.touchscreen.BroadcastMessage": {
                    BroadcastMessage broadcastMessage = (BroadcastMessage)store.getBroadcastMessage(id);
                    if (broadcastMessage == null) {
                        broadcastMessage = new BroadcastMessage(id);
                        try {
                            broadcastMessage.getSerializer(Factory.getInstance()).addWriteListener(store);
                            broadcastMessage.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            broadcastMessage.getSerializer(Factory.getInstance()).addDeleteListener(broadcastMessage);
                            broadcastMessage.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)broadcastMessage;
                    break;
                }
                    
                case "com.selnoto.CashDrawer":
                case "com.selnoto.touchscreen.CashDrawer":
                case "com.restoware.CashDrawer":
                case "com.restoware.touchscreen.CashDrawer": {
                    CashDrawer cashDrawer = (CashDrawer)store.getCashDrawer(id);
                    if (cashDrawer == null) {
                        cashDrawer = new CashDrawer(id);
                        try {
                            cashDrawer.getSerializer(Factory.getInstance()).addWriteListener(store);
                            cashDrawer.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            cashDrawer.getSerializer(Factory.getInstance()).addDeleteListener(cashDrawer);
                            cashDrawer.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)cashDrawer;
                    break;
                }
    
                case "com.selnoto.CashInOut":
                case "com.selnoto.touchscreen.CashInOut":
                case "com.restoware.CashInOut":
                case "com.restoware.touchscreen.CashInOut": {
                    synchronized(store.getCashInOutLock()) {
                        // Starts null, so a map from another batch leaves null in mappable at the
                        // end of the case.
                        CashInOut cashInOut = null;
                        // Only cash-ins of the store's current batch are resolved here. For any
                        // other batchId mappable stays null, and the name falls through to
                        // super.create after the switch.
                        long batchId = getLong(map, "batchId");
                        // For example, with the store on batch 42, a map carrying batchId 42 is
                        // matched or built here, while a map carrying 41 leaves cashInOut null.
                        if (store.getBatchId() == batchId) {
                            Date cid = getDate(map, "cashInDate");
                            Date cod = getDate(map, "cashOutDate");
                            User user = get(User.class, getLong(map, "user"));
                            // A get that returns null for the id is treated the same as an absent
                            // "cashDrawer" entry in the match below.
                            CashDrawer cashDrawer = map.get("cashDrawer") == null ? null : get(CashDrawer.class, getLong(map, "cashDrawer"));
                            // Existing entries are matched on id, user, cash-in date, cash drawer
                            // and cash-out date. The cash drawer is null when the map has no
                            // "cashDrawer" entry.
                            cashInOut = (CashInOut)store.getCashInOut(id, user, cid, cashDrawer, cod);
                            if (cashInOut == null) {
                                // A new entry is bound to the store, its user and the current
                                // batch.
                                cashInOut = new CashInOut((Store)store, user, batchId, id);
                            } else {
                                // As with attendance, a matched entry takes the incoming id.
                                cashInOut.setId(id);
                            }
                            // The entry is read inside the lock. This is the only read it gets,
                            // because the generic read after the switch skips CashInOut.
                            cashInOut.read(this, map);
                        }
                        mappable = (T)cashInOut;
                        // The break inside the synchronized block leaves both the block and the
                        // switch, which releases the lock.
                        break;
                    }
                }
                    
                case "com.selnoto.CashInOut$CashInOutTotals":
                // Both the "$" and the "." spelling of the nested class name are accepted.
                case "com.selnoto.CashInOut.CashInOutTotals":
                case "com.selnoto.touchscreen.CashInOut$CashInOutTotals":
                case "com.selnoto.touchscreen.CashInOut.CashInOutTotals":
                case "com.restoware.CashInOut$CashInOutTotals":
                case "com.restoware.CashInOut.CashInOutTotals":
                case "com.restoware.touchscreen.CashInOut$CashInOutTotals":
                case "com.restoware.touchscreen.CashInOut.CashInOutTotals":
                    // All eight spellings build the shared com.selnoto nested class. No
                    // touchscreen version is built here.
                    mappable = (T)new com.selnoto.CashInOut.CashInOutTotals();
                    break;
    
                case "com.selnoto.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.selnoto.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.selnoto.touchscreen.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.selnoto.touchscreen.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.restoware.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.restoware.CashInOut.CForeignCurrencyCashOutTotals":
                case "com.restoware.touchscreen.CashInOut$CForeignCurrencyCashOutTotals":
                case "com.restoware.touchscreen.CashInOut.CForeignCurrencyCashOutTotals":
                    // All eight labels build com.selnoto.CashInOut.ForeignCurrencyCashOutTotals.
                    // The map must carry one of the listed spellings exactly.
                    mappable = (T)new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                    break;
    
                case "com.selnoto.CashInOutPettyCashType":
                case "com.selnoto.touchscreen.CashInOutPettyCashType":
                case "com.restoware.CashInOutPettyCashType":
                case "com.restoware.touchscreen.CashInOutPettyCashType": {
                    // Petty cash types are keyed by name, not id, so maps carrying the same name
                    // share one instance. On a new instance the name is set only after the
                    // listeners are attached and the first write has run.
                    CashInOutPettyCashType cashInOutPettyCashType = store.getCashInOutPettyCashType(name);
                    if (cashInOutPettyCashType == null) {
                        cashInOutPettyCashType = new CashInOutPettyCashType();
                        try {
                            cashInOutPettyCashType.getSerializer(Factory.getInstance()).addWriteListener(store);
                            cashInOutPettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            cashInOutPettyCashType.getSerializer(Factory.getInstance()).addDeleteListener(cashInOutPettyCashType);
                            cashInOutPettyCashType.getSerializer(Factory.getInstance()).write();
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                        // setName runs only for a new type. A found type is returned as is and
                        // then read.
                        cashInOutPettyCashType.setName(name);
                    }
                    mappable = (T)cashInOutPettyCashType;
                    break;
                }
                    
                case "com.selnoto.Charity":
                case "com.selnoto.touchscreen.Charity":
                case "com.restoware.Charity":
                case "com.restoware.touchscreen.Charity": {
                    Charity charity = (Charity)store.getCharity(id);
                    if (charity == null) {
                        charity = new Charity(id);
                        try {
                            charity.getSerializer(Factory.getInstance()).addWriteListener(store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            charity.getSerializer(Factory.getInstance()).addDeleteListener(charity);
                            charity.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)charity;
                    break;
                }
                    
                case "com.selnoto.ComboGroup":
                case "com.selnoto.touchscreen.ComboGroup":
                case "com.restoware.ComboGroup":
                case "com.restoware.touchscreen.ComboGroup": {
                    ComboGroup comboGroup = (ComboGroup)store.getComboGroup(id);
                    if (comboGroup == null) {
                        comboGroup = new ComboGroup(id);
                        try {
                            comboGroup.getSerializer(Factory.getInstance()).addWriteListener(store);
                            comboGroup.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            comboGroup.getSerializer(Factory.getInstance()).addDeleteListener(comboGroup);
                            comboGroup.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)comboGroup;
                    break;
                }
                    
                case "com.selnoto.ComboItem":
                case "com.selnoto.touchscreen.ComboItem":
                case "com.restoware.ComboItem":
                case "com.restoware.touchscreen.ComboItem": {
                    ComboItem comboItem = (ComboItem)store.getItem(id);
                    if (comboItem == null) {
                        comboItem = new ComboItem(id);
                        try {
                            comboItem.getSerializer(Factory.getInstance()).addWriteListener(store);
                            comboItem.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            comboItem.getSerializer(Factory.getInstance()).addDeleteListener(comboItem);
                            comboItem.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)comboItem;
                    break;
                }
                    
                case "com.selnoto.ComboSelection":
                case "com.selnoto.touchscreen.ComboSelection":
                case "com.restoware.ComboSelection":
                case "com.restoware.touchscreen.ComboSelection": {
                    // Selections are never cached; each map yields a new instance. It is tied to
                    // the CustomerOrder object already placed under "customerOrder" in the map,
                    // which is null when absent. A value of another type there throws
                    // ClassCastException.
                    mappable = (T)new ComboSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Comp":
                case "com.selnoto.touchscreen.Comp":
                case "com.restoware.Comp":
                case "com.restoware.touchscreen.Comp": {
                    Comp comp = (Comp)store.getComp(id);
                    if (comp == null) {
                        comp = new Comp(id);
                        try {
                            comp.getSerializer(Factory.getInstance()).addWriteListener(store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            comp.getSerializer(Factory.getInstance()).addDeleteListener(comp);
                            comp.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)comp;
                    break;
                }
                    
                // Only the two base spellings are listed. No touchscreen spelling is accepted for
                // measurement units.
                case "com.selnoto.CustomMeasurementUnit":
                case "com.restoware.CustomMeasurementUnit": {
                    CustomMeasurementUnit customMeasurementUnit = store.getCustomMeasurementUnit(id);
                    if (customMeasurementUnit == null) {
                        try {
                            // Unlike the other cached types, this one is built by the superclass
                            // factory rather than a constructor. It is then registered with the
                            // store and written in the same way.
                            customMeasurementUnit = (CustomMeasurementUnit)super.create(type, map);
                            // If super.create returns null, this getSerializer call throws. The
                            // exception is logged and the unit stays null.
                            customMeasurementUnit.getSerializer(Factory.getInstance()).addWriteListener(store);
                            customMeasurementUnit.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            customMeasurementUnit.getSerializer(Factory.getInstance()).addDeleteListener(customMeasurementUnit);
                            customMeasurementUnit.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    // When the try failed before the assignment, mappable is null and the fallback
                    // calls super.create a second time with the same map. When it succeeded, the
                    // read after the switch still runs on the unit super.create built.
                    mappable = (T)customMeasurementUnit;
                    break;
                }
                    
                case "com.selnoto.CustomPaymentType":
                case "com.selnoto.touchscreen.CustomPaymentType":
                case "com.restoware.CustomPaymentType":
                case "com.restoware.touchscreen.CustomPaymentType": {
                    CustomPaymentType customPaymentType = (CustomPaymentType)store.getCustomPaymentType(id);
                    if (customPaymentType == null) {
                        customPaymentType = new CustomPaymentType(id);
                        try {
                            customPaymentType.getSerializer(Factory.getInstance()).addWriteListener(store);
                            customPaymentType.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            customPaymentType.getSerializer(Factory.getInstance()).addDeleteListener(customPaymentType);
                            customPaymentType.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)customPaymentType;
                    break;
                }
                    
                // Customers, orders and their discounts, taxes and payments are built fresh for
                // every map and never looked up in the store.
                case "com.selnoto.Customer":
                case "com.selnoto.touchscreen.Customer":
                case "com.restoware.Customer":
                case "com.restoware.touchscreen.Customer": {
                    // The customer is built empty, and its fields come from the read after the
                    // switch.
                    mappable = (T)new Customer();
                    break;
                }
                    
                case "com.selnoto.CustomerOrder":
                case "com.selnoto.touchscreen.CustomerOrder":
                case "com.restoware.CustomerOrder":
                case "com.restoware.touchscreen.CustomerOrder": {
                    // Selection cases take their order from the "customerOrder" entry, which
                    // create reads but never sets, so placing the order there is up to the caller.
                    mappable = (T)new CustomerOrder();
                    break;
                }
                    
                case "com.selnoto.CustomerOrderDiscount":
                case "com.selnoto.touchscreen.CustomerOrderDiscount":
                case "com.restoware.CustomerOrderDiscount":
                case "com.restoware.touchscreen.CustomerOrderDiscount": {
                    mappable = (T)new CustomerOrderDiscount();
                    break;
                }
                    
                case "com.selnoto.CustomerOrderTax":
                case "com.selnoto.touchscreen.CustomerOrderTax":
                case "com.restoware.CustomerOrderTax":
                case "com.restoware.touchscreen.CustomerOrderTax": {
                    mappable = (T)new CustomerOrderTax();
                    break;
                }
                    
                case "com.selnoto.DeliveryChargeSelection":
                case "com.selnoto.touchscreen.DeliveryChargeSelection":
                case "com.restoware.DeliveryChargeSelection":
                case "com.restoware.touchscreen.DeliveryChargeSelection": {
                    mappable = (T)new DeliveryChargeSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }

                case "com.selnoto.DepositSelection":
                case "com.selnoto.touchscreen.DepositSelection":
                case "com.restoware.DepositSelection":
                case "com.restoware.touchscreen.DepositSelection": {
                    mappable = (T)new DepositSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Discount":
                case "com.selnoto.touchscreen.Discount":
                case "com.restoware.Discount":
                case "com.restoware.touchscreen.Discount": {
                    Discount discount = (Discount)store.getDiscount(id);
                    if (discount == null) {
                        discount = new Discount(id);
                        try {
                            discount.getSerializer(Factory.getInstance()).addWriteListener(store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            discount.getSerializer(Factory.getInstance()).addDeleteListener(discount);
                            discount.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)discount;
                    break;
                }
                    
                case "com.selnoto.DonationSelection":
                case "com.selnoto.touchscreen.DonationSelection":
                case "com.restoware.DonationSelection":
                case "com.restoware.touchscreen.DonationSelection": {
                    mappable = (T)new DonationSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                // Only touchscreen spellings are accepted for error messages.
                case "com.selnoto.touchscreen.ErrorMessage":
                case "com.restoware.touchscreen.ErrorMessage": {
                    // ErrorMessage maps are read into a Status object.
                    mappable = (T)new Status();
                    break;
                }
                    
                case "com.selnoto.rest.internal.ErrorResponse":
                case "com.restoware.rest.internal.ErrorResponse": {
                    // ErrorResponse maps are read into the REST error type itself, unlike the
                    // ErrorMessage maps above.
                    mappable = (T)new ErrorResponse();
                    break;
                }
                    
                case "com.selnoto.EBeerSelection": 
                case "com.selnoto.touchscreen.EBeerSelection":
                case "com.restoware.EBeerSelection":
                case "com.restoware.touchscreen.EBeerSelection": {
                    mappable = (T)new EBeerSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.GiftCardSelection":
                case "com.selnoto.touchscreen.GiftCardSelection":
                case "com.restoware.GiftCardSelection":
                case "com.restoware.touchscreen.GiftCardSelection": {
                    mappable = (T)new GiftCardSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Ingredient":
                case "com.selnoto.touchscreen.Ingredient":
                case "com.restoware.Ingredient":
                case "com.restoware.touchscreen.Ingredient": {
                    Ingredient ingredient = (Ingredient)store.getIngredient(id);
                    if (ingredient == null) {
                        ingredient = new Ingredient(id);
                        try {
                            ingredient.getSerializer(Factory.getInstance()).addWriteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            ingredient.getSerializer(Factory.getInstance()).addDeleteListener(ingredient);
                            ingredient.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)ingredient;
                    break;
                }
                    
                case "com.selnoto.KitchenDisplay":
                case "com.selnoto.touchscreen.KitchenDisplay":
                case "com.restoware.KitchenDisplay":
                case "com.restoware.touchscreen.KitchenDisplay": {
                    KitchenDisplay kitchenDisplay = (KitchenDisplay)store.getKitchenDisplay(id);
                    if (kitchenDisplay == null) {
                        kitchenDisplay = new KitchenDisplay(id);
                        try {
                            kitchenDisplay.getSerializer(Factory.getInstance()).addWriteListener(store);
                            kitchenDisplay.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            kitchenDisplay.getSerializer(Factory.getInstance()).addDeleteListener(kitchenDisplay);
                            kitchenDisplay.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)kitchenDisplay;
                    break;
                }
                    
                case "com.selnoto.MainItem":
                case "com.selnoto.touchscreen.MainItem":
                case "com.restoware.MainItem":
                case "com.restoware.touchscreen.MainItem": {
                    MainItem mainItem = (MainItem)store.getItem(id);
                    if (mainItem == null) {
                        mainItem = new MainItem(id);
                        try {
                            mainItem.getSerializer(Factory.getInstance()).addWriteListener(store);
                            mainItem.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            mainItem.getSerializer(Factory.getInstance()).addDeleteListener(mainItem);
                            mainItem.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)mainItem;
                    break;
                }
                    
                case "com.selnoto.MainSelection":
                case "com.selnoto.touchscreen.MainSelection":
                case "com.restoware.MainSelection":
                case "com.restoware.touchscreen.MainSelection": {
                    mappable = (T)new MainSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Menu":
                case "com.selnoto.touchscreen.Menu":
                case "com.restoware.Menu":
                case "com.restoware.touchscreen.Menu": {
                    Menu menu = (Menu)store.getMenu(id);
                    if (menu == null) {
                        menu = new Menu(id);
                        try {
                            menu.getSerializer(Factory.getInstance()).addWriteListener(store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            menu.getSerializer(Factory.getInstance()).addDeleteListener(menu);
                            menu.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)menu;
                    break;
                }
                    
                case "com.selnoto.Message":
                case "com.selnoto.touchscreen.Message":
                case "com.restoware.Message":
                case "com.restoware.touchscreen.Message": {
                    Message message = (Message)store.getMessage(id);
                    if (message == null) {
                        message = new Message(id);
                        try {
                            message.getSerializer(Factory.getInstance()).addWriteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            message.getSerializer(Factory.getInstance()).addDeleteListener(message);
                            message.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)message;
                    break;
                }
                    
                case "com.selnoto.OverageSelection":
                case "com.selnoto.touchscreen.OverageSelection":
                case "com.restoware.OverageSelection":
                case "com.restoware.touchscreen.OverageSelection": {
                    mappable = (T)new OverageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Payment":
                case "com.selnoto.touchscreen.Payment":
                case "com.restoware.Payment":
                case "com.restoware.touchscreen.Payment": {
                    // Payments are not looked up by id, so an incoming payment whose id is already
                    // known still yields a new instance.
                    mappable = (T)new Payment();
                    break;
                }
                    
                case "com.selnoto.PaymentTerminal":
                case "com.selnoto.touchscreen.PaymentTerminal":
                case "com.restoware.PaymentTerminal":
                case "com.restoware.touchscreen.PaymentTerminal": {
                    PaymentTerminal paymentTerminal = (PaymentTerminal)store.getPaymentTerminal(id);
                    if (paymentTerminal == null) {
                        paymentTerminal = new PaymentTerminal(id);
                        try {
                            paymentTerminal.getSerializer(Factory.getInstance()).addWriteListener(store);
                            paymentTerminal.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            paymentTerminal.getSerializer(Factory.getInstance()).addDeleteListener(paymentTerminal);
                            paymentTerminal.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)paymentTerminal;
                    break;
                }
                    
                case "com.selnoto.PercentageSelection":
                case "com.selnoto.touchscreen.PercentageSelection":
                case "com.restoware.PercentageSelection":
                case "com.restoware.touchscreen.PercentageSelection": {
                    mappable = (T)new PercentageSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                // The base spellings use the security package, while the touchscreen spellings use
                // the plain touchscreen package. Role follows the same pattern.
                case "com.selnoto.security.Permission":
                case "com.selnoto.touchscreen.Permission":
                case "com.restoware.security.Permission":
                case "com.restoware.touchscreen.Permission": {
                    // create looks permissions up in the store, while get uses permissionManager.
                    // After the Store case both refer to the same object.
                    Permission permission = (Permission)((Store)store).getPermission(id);
                    if (permission == null) {
                        permission = new Permission(id);
                        try {
                            permission.getSerializer(Factory.getInstance()).addWriteListener(store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            permission.getSerializer(Factory.getInstance()).addDeleteListener(permission);
                            permission.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)permission;
                    break;
                }
                    
                case "com.selnoto.Preparation":
                case "com.selnoto.touchscreen.Preparation":
                case "com.restoware.Preparation":
                case "com.restoware.touchscreen.Preparation": {
                    Preparation preparation = (Preparation)store.getPreparation(id);
                    if (preparation == null) {
                        preparation = new Preparation(id);
                        try {
                            preparation.getSerializer(Factory.getInstance()).addWriteListener(store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            preparation.getSerializer(Factory.getInstance()).addDeleteListener(preparation);
                            preparation.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)preparation;
                    break;
                }
                    
                case "com.selnoto.PreparationGroup":
                case "com.selnoto.touchscreen.PreparationGroup":
                case "com.restoware.PreparationGroup":
                case "com.restoware.touchscreen.PreparationGroup": {
                    PreparationGroup preparationGroup = (PreparationGroup)store.getPreparationGroup(id);
                    if (preparationGroup == null) {
                        preparationGroup = new PreparationGroup(id);
                        try {
                            preparationGroup.getSerializer(Factory.getInstance()).addWriteListener(store);
                            preparationGroup.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            preparationGroup.getSerializer(Factory.getInstance()).addDeleteListener(preparationGroup);
                            preparationGroup.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)preparationGroup;
                    break;
                }
                    
                case "com.selnoto.Printer":
                case "com.selnoto.touchscreen.Printer":
                case "com.restoware.Printer":
                case "com.restoware.touchscreen.Printer": {
                    Printer printer = (Printer)store.getPrinter(id);
                    if (printer == null) {
                        printer = new Printer(id);
                        try {
                            printer.getSerializer(Factory.getInstance()).addWriteListener(store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            printer.getSerializer(Factory.getInstance()).addDeleteListener(printer);
                            printer.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)printer;
                    break;
                }
                    
                case "com.selnoto.Recipe":
                case "com.selnoto.touchscreen.Recipe":
                case "com.restoware.Recipe":
                case "com.restoware.touchscreen.Recipe": {
                    Recipe recipe = (Recipe)store.getRecipe(id);
                    if (recipe == null) {
                        recipe = new Recipe(id);
                        try {
                            recipe.getSerializer(Factory.getInstance()).addWriteListener(store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            recipe.getSerializer(Factory.getInstance()).addDeleteListener(recipe);
                            recipe.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)recipe;
                    break;
                }
                    
                case "com.selnoto.RecipeGroup":
                case "com.selnoto.touchscreen.RecipeGroup":
                case "com.restoware.RecipeGroup":
                case "com.restoware.touchscreen.RecipeGroup": {
                    RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(id);
                    if (recipeGroup == null) {
                        recipeGroup = new RecipeGroup(id);
                        try {
                            recipeGroup.getSerializer(Factory.getInstance()).addWriteListener(store);
                            recipeGroup.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            recipeGroup.getSerializer(Factory.getInstance()).addDeleteListener(recipeGroup);
                            recipeGroup.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)recipeGroup;
                    break;
                }
    
                case "com.selnoto.security.Role":
                case "com.selnoto.touchscreen.Role":
                case "com.restoware.security.Role":
                case "com.restoware.touchscreen.Role": {
                    Role role = (Role)store.getRole(id);
                    if (role == null) {
                        role = new Role(id);
                        try {
                            role.getSerializer(Factory.getInstance()).addWriteListener(store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            role.getSerializer(Factory.getInstance()).addDeleteListener(role);
                            role.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)role;
                    break;
                }
                     
                case "com.selnoto.RoundingSelection":
                case "com.selnoto.touchscreen.RoundingSelection":
                case "com.restoware.RoundingSelection":
                case "com.restoware.touchscreen.RoundingSelection": {
                    mappable = (T)new RoundingSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                // Reached for every rule subclass name after the collapse at the top of create.
                case "com.selnoto.rule.Rule": 
                case "com.selnoto.touchscreen.rule.Rule": 
                case "com.restoware.rule.Rule": 
                case "com.restoware.touchscreen.rule.Rule": {
                    // Rules share one id lookup across all eight rule classes, just as alerts do.
                    Rule rule = store.getRule(id);
                    if (rule == null) {
                        try {
                            classname = (String)map.get("@class");
                            // Rule names are normalised the same way as alerts. For example,
                            // "com.restoware.rule.XForY" becomes
                            // "com.selnoto.touchscreen.rule.XForY".
                            if (classname.startsWith("com.selnoto.rule.")) {
                                // For example, "com.selnoto.rule.Donation" becomes
                                // "com.selnoto.touchscreen.rule.Donation".
                                classname = StringUtil.replaceAll(classname, "com.selnoto.rule.", "com.selnoto.touchscreen.rule.");
                            } else if (classname.startsWith("com.restoware.rule.")) {
                                classname = StringUtil.replaceAll(classname, "com.restoware.rule.", "com.selnoto.touchscreen.rule.");
                            } else if (classname.startsWith("com.restoware.touchscreen.rule.")) {
                                classname = StringUtil.replaceAll(classname, "com.restoware.touchscreen.rule.", "com.selnoto.touchscreen.rule.");
                            }
                            // Eight rule names are listed. Any other name leaves rule null, so the
                            // getSerializer call throws. The exception is logged and the fallback
                            // hands the map to super.create.
                            switch (classname) {
                                case "com.selnoto.touchscreen.rule.CustomerOrderDefaultItem":
                                    rule = new CustomerOrderDefaultItem();
                                    break;
                                    case "com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups":
                                    rule = new CustomerOrderRecipeGroups();
                                    break;
                                    case "com.selnoto.touchscreen.rule.CustomerOrderTaxExempt":
                                    rule = new CustomerOrderTaxExempt();
                                    break;
                                    case "com.selnoto.touchscreen.rule.Donation":
                                    rule = new Donation();
                                    break;
                                    case "com.selnoto.touchscreen.rule.NonCompableRecipeGroups":
                                    rule = new NonCompableRecipeGroups();
                                    break;
                                    case "com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups":
                                    rule = new NonDiscountableRecipeGroups();
                                    break;
                                    case "com.selnoto.touchscreen.rule.PercentageDefaultItem":
                                    rule = new PercentageDefaultItem();
                                    break;
                                    case "com.selnoto.touchscreen.rule.XForY":
                                    rule = new XForY();
                                    break;

                            }
                            // As with alerts, the map's id reaches a new rule only through
                            // SettableId.
                            if (rule instanceof SettableId) {
                                ((SettableId)rule).setId(id);
                            }
                            rule.getSerializer(Factory.getInstance()).addWriteListener(store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            rule.getSerializer(Factory.getInstance()).addDeleteListener(rule);
                            rule.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)rule;
                    break;
                }
                    
                case "com.selnoto.SacoaSelection":
                case "com.selnoto.touchscreen.SacoaSelection":
                case "com.restoware.SacoaSelection":
                case "com.restoware.touchscreen.SacoaSelection": {
                    mappable = (T)new SacoaSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                // Besides attendance, auth requests and cash-in-outs, this is the only case that
                // takes a store lock, and unlike those three it leaves the read to the generic
                // step after the switch.
                case "com.selnoto.Safe":
                case "com.selnoto.touchscreen.Safe":
                case "com.restoware.Safe":
                case "com.restoware.touchscreen.Safe":
                    // Safe lookup and creation run under the safe lock, so concurrent creates
                    // through this adapter cannot each build a Safe for the same id.
                    synchronized(store.getSafeLock()) {
                        Safe safe = (Safe)store.getSafe(id);
                        if (safe == null) {
                            safe = new Safe(id);
                            try {
                                safe.getSerializer(Factory.getInstance()).addWriteListener(store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(store);
                                safe.getSerializer(Factory.getInstance()).addDeleteListener(safe);
                                safe.getSerializer(Factory.getInstance()).write();
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        mappable = (T)safe;
                        // The break leaves the switch from inside the lock, which releases it.
                        break;
                    }
                    
                case "com.selnoto.Safe$DepositWithdrawal":
                case "com.selnoto.Safe.DepositWithdrawal":
                case "com.selnoto.touchscreen.Safe$DepositWithdrawal":
                case "com.selnoto.touchscreen.Safe.DepositWithdrawal":
                case "com.restoware.Safe$DepositWithdrawal":
                case "com.restoware.Safe.DepositWithdrawal":
                case "com.restoware.touchscreen.Safe$DepositWithdrawal":
                case "com.restoware.touchscreen.Safe.DepositWithdrawal": {
                    // Deposit and withdrawal records are built fresh from the shared com.selnoto
                    // class for all eight spellings.
                    mappable = (T)new com.selnoto.Safe.DepositWithdrawal();
                    break;
                }
                    
                case "com.selnoto.Schedule":
                case "com.selnoto.touchscreen.Schedule":
                case "com.restoware.Schedule":
                case "com.restoware.touchscreen.Schedule":
                    // Cases without braces declare their locals in the scope of the whole switch.
                    // Names such as schedule, tax, terminal, user and s must therefore not be
                    // declared again by cases that follow.
                    Schedule schedule = (Schedule)store.getSchedule(id);
                    if (schedule == null) {
                        schedule = new Schedule(id);
                        try {
                            schedule.getSerializer(Factory.getInstance()).addWriteListener(store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            schedule.getSerializer(Factory.getInstance()).addDeleteListener(schedule);
                            schedule.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)schedule;
                    break;
                
                case "com.selnoto.Section":
                case "com.selnoto.touchscreen.Section":
                case "com.restoware.Section":
                case "com.restoware.touchscreen.Section": {
                    Section section = (Section)store.getSection(id);
                    if (section == null) {
                        section = new Section(id);
                        try {
                            section.getSerializer(Factory.getInstance()).addWriteListener(store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            section.getSerializer(Factory.getInstance()).addDeleteListener(section);
                            section.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)section;
                    break;
                }
                    
                case "com.selnoto.SideItem":
                case "com.selnoto.touchscreen.SideItem":
                case "com.restoware.SideItem":
                case "com.restoware.touchscreen.SideItem": {
                    SideItem sideItem = (SideItem)store.getItem(id);
                    if (sideItem == null) {
                        sideItem = new SideItem(id);
                        try {
                            sideItem.getSerializer(Factory.getInstance()).addWriteListener(store);
                            sideItem.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            sideItem.getSerializer(Factory.getInstance()).addDeleteListener(sideItem);
                            sideItem.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)sideItem;
                    break;
                }
                    
                case "com.selnoto.SideSelection":
                case "com.selnoto.touchscreen.SideSelection":
                case "com.restoware.SideSelection":
                case "com.restoware.touchscreen.SideSelection": {
                    mappable = (T)new SideSelection((CustomerOrder)map.get("customerOrder"));
                    break;
                }
                    
                case "com.selnoto.Store":
                case "com.selnoto.touchscreen.Store":
                case "com.restoware.Store":
                case "com.restoware.touchscreen.Store":
                    // The store object doubles as user and permission manager. When the incoming
                    // id is not the current store's, a fresh Store replaces this adapter's store,
                    // userManager and permissionManager fields. Every later create or get on this
                    // adapter, including the read() at the end of this call, then resolves against
                    // the new store.
                    Store s = Manager.getStore();
                    // A null Manager.getStore() is handled like an id mismatch and also yields a
                    // fresh Store.
                    if (s == null || s.getId() != id) {
                        // The new Store starts empty, and the read after the switch fills it from
                        // this same map.
                        s = new Store();
                        // Manager.getStore() is not changed here, so after the swap Manager and
                        // this adapter can refer to different stores.
                        store = s;
                        userManager = s;
                        permissionManager = s;
                    }
                    // When the ids match, the live store from Manager is returned and the read
                    // after the switch updates it in place.
                    mappable = (T)s;
                    break;
    
                // Nested REST payload classes are created fresh; the "$" and "." spellings are
                // both accepted.
                case "com.selnoto.touchscreen.rest.internal.PaymentRest.Data":
                case "com.selnoto.touchscreen.rest.internal.PaymentRest$Data":
                case "com.restoware.touchscreen.rest.internal.PaymentRest.Data":
                case "com.restoware.touchscreen.rest.internal.PaymentRest$Data":
                    mappable = (T)new PaymentRest.Data();
                    break;
                    
                case "com.selnoto.rest.internal.StoreRest.GetDataInput":
                case "com.selnoto.rest.internal.StoreRest$GetDataInput":
                case "com.restoware.rest.internal.StoreRest.GetDataInput":
                case "com.restoware.rest.internal.StoreRest$GetDataInput":
                    mappable = (T)new StoreRest.GetDataInput();
                    break;
                    
                case "com.selnoto.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.selnoto.rest.internal.StoreRest$KeyStoreManagerPasswords":
                case "com.restoware.rest.internal.StoreRest.KeyStoreManagerPasswords":
                case "com.restoware.rest.internal.StoreRest$KeyStoreManagerPasswords":
                    mappable = (T)new StoreRest.KeyStoreManagerPasswords();
                    break;
    
                case "com.selnoto.Tax":
                case "com.selnoto.touchscreen.Tax":
                case "com.restoware.Tax":
                case "com.restoware.touchscreen.Tax":
                    Tax tax = (Tax)store.getTax(id);
                    if (tax == null) {
                        tax = new Tax(id);
                        try {
                            tax.getSerializer(Factory.getInstance()).addWriteListener(store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            tax.getSerializer(Factory.getInstance()).addDeleteListener(tax);
                            tax.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)tax;
                    break;
                    
                case "com.selnoto.TaxAdjustmentSelection":
                case "com.selnoto.touchscreen.TaxAdjustmentSelection":
                case "com.restoware.TaxAdjustmentSelection":
                case "com.restoware.touchscreen.TaxAdjustmentSelection":
                    mappable = (T)new TaxAdjustmentSelection((CustomerOrder)map.get("customerOrder"));
                    break;
    
                case "com.selnoto.Terminal":
                case "com.selnoto.touchscreen.Terminal":
                case "com.restoware.Terminal":
                case "com.restoware.touchscreen.Terminal":
                    Terminal terminal = (Terminal)store.getTerminal(id);
                    if (terminal == null) {
                        // The TERMINAL_ID profile value must parse as a decimal long. It is parsed
                        // outside the try, so a missing or malformed value throws
                        // NumberFormatException out of create.
                        long profileTerminalId = Long.parseLong(Profile.getInstance().get("TERMINAL_ID"));
                        // For this device's own terminal id, the instance held by Manager is
                        // reused rather than a second Terminal being built. It receives the same
                        // store listeners and write.
                        if (id == profileTerminalId) {
                            // The read after the switch then updates Manager's terminal in place.
                            // If Manager holds no terminal, getSerializer throws, the exception is
                            // logged and the fallback builds one through super.create.
                            terminal = Manager.getTerminal();
                        } else {
                            terminal = new Terminal(id);
                        }
                        try {
                            terminal.getSerializer(Factory.getInstance()).addWriteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                            terminal.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)terminal;
                    break;
                    
                case "com.selnoto.TimeBasedSelection":
                case "com.selnoto.touchscreen.TimeBasedSelection":
                case "com.restoware.TimeBasedSelection":
                case "com.restoware.touchscreen.TimeBasedSelection":
                    mappable = (T)new TimeBasedSelection((CustomerOrder)map.get("customerOrder"));
                    break;
    
                case "com.selnoto.User":
                case "com.selnoto.touchscreen.User":
                case "com.restoware.User":
                case "com.restoware.touchscreen.User":
                    // As with permissions, create finds users through the store while get uses
                    // userManager.
                    User user = ((Store)store).getUser(id);
                    if (user == null) {
                        // A new user is bound to the current store when built.
                        user = new User((Store)store, id);
                        try {
                            user.getSerializer(Factory.getInstance()).addWriteListener(store);
                            user.getSerializer(Factory.getInstance()).addDeleteListener(store);
                            user.getSerializer(Factory.getInstance()).addDeleteListener(user);
                            user.getSerializer(Factory.getInstance()).write();
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    mappable = (T)user;
                    break;
                    
                case "com.selnoto.WineEmotionSelection":
                case "com.selnoto.touchscreen.WineEmotionSelection":
                case "com.restoware.WineEmotionSelection":
                case "com.restoware.touchscreen.WineEmotionSelection":
                    mappable = (T)new WineEmotionSelection((CustomerOrder)map.get("customerOrder"));
                    break;
    
                // Event objects from the web-service managers are created fresh for each map and
                // then read.
                case "com.selnoto.touchscreen.FileReplicatorWS.FileEvent":
                case "com.selnoto.touchscreen.FileReplicatorWS$FileEvent":
                case "com.restoware.touchscreen.FileReplicatorWS.FileEvent":
                case "com.restoware.touchscreen.FileReplicatorWS$FileEvent":
                    mappable = (T)new FileReplicatorWS.FileEvent();
                    break;
                    
                case "com.selnoto.touchscreen.OrderManager.OrderChangeEvent":
                case "com.selnoto.touchscreen.OrderManager$OrderChangeEvent":
                case "com.restoware.touchscreen.OrderManager.OrderChangeEvent":
                case "com.restoware.touchscreen.OrderManager$OrderChangeEvent":
                    mappable = (T)new OrderManager.OrderChangeEvent();
                    break;
                    
                case "com.selnoto.touchscreen.OrderManager.UpdatePending":
                case "com.selnoto.touchscreen.OrderManager$UpdatePending":
                case "com.restoware.touchscreen.OrderManager.UpdatePending":
                case "com.restoware.touchscreen.OrderManager$UpdatePending":
                    mappable = (T)new OrderManager.UpdatePending();
                    break;
                    
                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockCashDrawerEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockCashDrawerEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.LockCashDrawerEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$LockCashDrawerEvent":
                    // The cash drawer and user lock events take the map's id in their constructor;
                    // the system lock events take none.
                    mappable = (T)new RemoteLockManagerWS.LockCashDrawerEvent(id);
                    // When the map has no id, these events are built with -1.
                    break;

                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockSystemEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.LockSystemEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$LockSystemEvent":
                    mappable = (T)new RemoteLockManagerWS.LockSystemEvent();
                    break;
                    
                case "com.selnoto.touchscreen.RemoteLockManagerWS.LockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$LockUserEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.LockUserEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$LockUserEvent":
                    mappable = (T)new RemoteLockManagerWS.LockUserEvent(id);
                    break;

                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockCashDrawerEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockCashDrawerEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.UnLockCashDrawerEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$UnLockCashDrawerEvent":
                    mappable = (T)new RemoteLockManagerWS.UnLockCashDrawerEvent(id);
                    break;
                    
                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockSystemEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockSystemEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.UnLockSystemEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$UnLockSystemEvent":
                    mappable = (T)new RemoteLockManagerWS.UnLockSystemEvent();
                    break;
                    
                case "com.selnoto.touchscreen.RemoteLockManagerWS.UnLockUserEvent":
                case "com.selnoto.touchscreen.RemoteLockManagerWS$UnLockUserEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS.UnLockUserEvent":
                case "com.restoware.touchscreen.RemoteLockManagerWS$UnLockUserEvent":
                    mappable = (T)new RemoteLockManagerWS.UnLockUserEvent(id);
                    break;
                    
                case "com.selnoto.touchscreen.StoreManager.StoreChangeEvent":
                case "com.selnoto.touchscreen.StoreManager$StoreChangeEvent":
                case "com.restoware.touchscreen.StoreManager.StoreChangeEvent":
                case "com.restoware.touchscreen.StoreManager$StoreChangeEvent":
                    mappable = (T)new StoreManager.StoreChangeEvent();
                    break;

                case "com.selnoto.touchscreen.StoreManager.StoreStatusChange":
                case "com.selnoto.touchscreen.StoreManager$StoreStatusChange":
                case "com.restoware.touchscreen.StoreManager.StoreStatusChange":
                case "com.restoware.touchscreen.StoreManager$StoreStatusChange":
                    mappable = (T)new StoreManager.StoreStatusChange();
                    break;
                    
                case "com.selnoto.touchscreen.StoreManager.UpdatePending":
                case "com.selnoto.touchscreen.StoreManager$UpdatePending":
                case "com.restoware.touchscreen.StoreManager.UpdatePending":
                case "com.restoware.touchscreen.StoreManager$UpdatePending":
                    mappable = (T)new StoreManager.UpdatePending();
                    break;
                    
                case "com.selnoto.touchscreen.StoreManager.TerminalDisabled":
                case "com.selnoto.touchscreen.StoreManager$TerminalDisabled":
                case "com.restoware.touchscreen.StoreManager.TerminalDisabled":
                case "com.restoware.touchscreen.StoreManager$TerminalDisabled":
                    mappable = (T)new StoreManager.TerminalDisabled();
                    break;
                    
                case "com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus":
                case "com.selnoto.touchscreen.rest.internal.StoreRest$StoreStatus":
                case "com.restoware.touchscreen.rest.internal.StoreRest.StoreStatus":
                case "com.restoware.touchscreen.rest.internal.StoreRest$StoreStatus":
                    // Fully qualified because the StoreRest imported in this file is the
                    // com.selnoto.rest.internal one.
                    mappable = (T)new com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus();
                    break;
                    
                case "com.selnoto.touchscreen.NoSaleManager.NoSale":
                case "com.selnoto.touchscreen.NoSaleManager$NoSale":
                case "com.restoware.touchscreen.NoSaleManager.NoSale":
                case "com.restoware.touchscreen.NoSaleManager$NoSale":
                    mappable = (T)new NoSaleManager.NoSale();
                    break;
                    
                // The ui types from here on are never cached. Each map gives a new instance, which
                // read() fills after the switch.
                case "com.selnoto.touchscreen.ui.Attendance":
                case "com.restoware.touchscreen.ui.Attendance":
                    // Fully qualified because the unqualified Attendance in this package is the
                    // stored record type handled by the locked case above.
                    mappable = (T)new com.selnoto.touchscreen.ui.Attendance();
                    break;

                case "com.selnoto.touchscreen.ui.AuthUser":
                case "com.restoware.touchscreen.ui.AuthUser":
                    mappable = (T)new AuthUser();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Availability":
                case "com.restoware.touchscreen.ui.Availability":
                    mappable = (T)new Availability();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Button":
                case "com.restoware.touchscreen.ui.Button":
                    mappable = (T)new Button();
                    break;
                    
                case "com.selnoto.touchscreen.ui.CashInCashDrawer":
                case "com.restoware.touchscreen.ui.CashInCashDrawer":
                    mappable = (T)new CashInCashDrawer();
                    break;
                    
                case "com.selnoto.touchscreen.ui.CashOutCashDrawer":
                case "com.restoware.touchscreen.ui.CashOutCashDrawer":
                    mappable = (T)new CashOutCashDrawer();
                    break;

                case "com.selnoto.touchscreen.ui.CashOutUser":
                case "com.restoware.touchscreen.ui.CashOutUser":
                    mappable = (T)new CashOutUser();
                    break;

                case "com.selnoto.touchscreen.ui.CheckInOrder":
                case "com.restoware.touchscreen.ui.CheckInOrder":
                    mappable = (T)new CheckInOrder();
                    break;
                    
                case "com.selnoto.touchscreen.ui.ClockIn":
                case "com.restoware.touchscreen.ui.ClockIn":
                    mappable = (T)new ClockIn();
                    break;

                case "com.selnoto.touchscreen.ui.ClockOut":
                case "com.restoware.touchscreen.ui.ClockOut":
                    mappable = (T)new ClockOut();
                    break;
                    
                case "com.selnoto.touchscreen.ui.CloseStore":
                case "com.restoware.touchscreen.ui.CloseStore":
                    mappable = (T)new CloseStore();
                    break;
                    
                case "com.selnoto.touchscreen.ui.ComboGroup":
                case "com.restoware.touchscreen.ui.ComboGroup":
                    // Fully qualified because the unqualified ComboGroup here is the cached
                    // catalogue type built earlier.
                    mappable = (T)new com.selnoto.touchscreen.ui.ComboGroup();
                    break;
             
                case "com.selnoto.touchscreen.ui.CurrencyDenominations":
                case "com.restoware.touchscreen.ui.CurrencyDenominations":
                    mappable = (T)new CurrencyDenominations();
                    break;
                    
                case "com.selnoto.touchscreen.ui.CurrencyDenominations$Denomination":
                case "com.selnoto.touchscreen.ui.CurrencyDenominations.Denomination":
                case "com.restoware.touchscreen.ui.CurrencyDenominations$Denomination":
                case "com.restoware.touchscreen.ui.CurrencyDenominations.Denomination":
                    mappable = (T)new CurrencyDenominations.Denomination();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Discount":
                case "com.restoware.touchscreen.ui.Discount":
                    // Fully qualified because the unqualified Discount is the cached type looked
                    // up by id earlier.
                    mappable = (T)new com.selnoto.touchscreen.ui.Discount();
                    break;
                    
                case "com.selnoto.touchscreen.ui.DisplayInfo":
                case "com.restoware.touchscreen.ui.DisplayInfo":
                    mappable = (T)new DisplayInfo();
                    break;
                    
                case "com.selnoto.touchscreen.ui.DisplayStatus":
                case "com.restoware.touchscreen.ui.DisplayStatus":
                    mappable = (T)new DisplayStatus();
                    break;
                    
                case "com.selnoto.touchscreen.ui.AvailabilityItem":
                case "com.restoware.touchscreen.ui.AvailabilityItem":
                    mappable = (T)new AvailabilityItem();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Item":
                case "com.restoware.touchscreen.ui.Item":
                    mappable = (T)new Item();
                    break;               

                case "com.selnoto.touchscreen.ui.KitchenInstruction":
                case "com.restoware.touchscreen.ui.KitchenInstruction":
                    mappable = (T)new KitchenInstruction();
                    break;               
                    
                case "com.selnoto.touchscreen.ui.KVDOrderChange":
                case "com.restoware.touchscreen.ui.KVDOrderChange":
                    mappable = (T)new KVDOrderChange();
                    break;               
                    
                case "com.selnoto.touchscreen.ui.MainMenu":
                case "com.restoware.touchscreen.ui.MainMenu":
                    mappable = (T)new MainMenu();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Menu":
                case "com.restoware.touchscreen.ui.Menu":
                    // Fully qualified because the unqualified Menu is the cached type looked up by
                    // id earlier.
                    mappable = (T)new com.selnoto.touchscreen.ui.Menu();
                    break;

                case "com.selnoto.touchscreen.ui.MenuChange":
                case "com.restoware.touchscreen.ui.MenuChange":
                    mappable = (T)new MenuChange();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NewOrder":
                case "com.restoware.touchscreen.ui.NewOrder":
                    mappable = (T)new NewOrder();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NewPaymentInfo":
                case "com.restoware.touchscreen.ui.NewPaymentInfo":
                    mappable = (T)new NewPaymentInfo();
                    break;
                    
                case "com.selnoto.touchscreen.ui.OpenStore":
                case "com.restoware.touchscreen.ui.OpenStore":
                    mappable = (T)new OpenStore();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Order":
                case "com.restoware.touchscreen.ui.Order":
                    mappable = (T)new Order();
                    break;
                    
                case "com.selnoto.touchscreen.ui.OrderChange":
                case "com.restoware.touchscreen.ui.OrderChange":
                    mappable = (T)new OrderChange();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NewOnlineOrder":
                case "com.restoware.touchscreen.ui.NewOnlineOrder":
                    mappable = (T)new NewOnlineOrder();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NosherItem":
                case "com.restoware.touchscreen.ui.NosherItem":
                    mappable = (T)new NosherItem();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NosherOrder":
                case "com.restoware.touchscreen.ui.NosherOrder":
                    mappable = (T)new NosherOrder();
                    break;
                    
                case "com.selnoto.touchscreen.ui.NosherPayment":
                case "com.restoware.touchscreen.ui.NosherPayment":
                    mappable = (T)new NosherPayment();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Notification":
                case "com.restoware.touchscreen.ui.Notification":
                    mappable = (T)new Notification();
                    break;
                    
                case "com.selnoto.touchscreen.ui.OrderMergedCurrent":
                case "com.restoware.touchscreen.ui.OrderMergedCurrent":
                    mappable = (T)new OrderMergedCurrent();
                    break;
                    
                case "com.selnoto.touchscreen.ui.OrderInfo":
                case "com.restoware.touchscreen.ui.OrderInfo":
                    mappable = (T)new OrderInfo();
                    break;
                    
                case "com.selnoto.touchscreen.ui.OrderPrint":
                case "com.restoware.touchscreen.ui.OrderPrint":
                    mappable = (T)new OrderPrint();
                    break;

                case "com.selnoto.touchscreen.ui.OrderPropertiesMenu":
                case "com.restoware.touchscreen.ui.OrderPropertiesMenu":
                    mappable = (T)new OrderPropertiesMenu();
                    break;

                case "com.selnoto.touchscreen.ui.Payment":
                case "com.restoware.touchscreen.ui.Payment":
                    // Fully qualified because the unqualified Payment is the order payment built
                    // earlier.
                    mappable = (T)new com.selnoto.touchscreen.ui.Payment();
                    break;

                case "com.selnoto.touchscreen.ui.PaymentInfo":
                case "com.restoware.touchscreen.ui.PaymentInfo":
                    mappable = (T)new PaymentInfo();
                    break;
                    
                case "com.selnoto.touchscreen.ui.PaymentPrint":
                case "com.restoware.touchscreen.ui.PaymentPrint":
                    mappable = (T)new PaymentPrint();
                    break;
                    
                case "com.selnoto.touchscreen.ui.PendingSetupRestart":
                case "com.restoware.touchscreen.ui.PendingSetupRestart":
                    mappable = (T)new PendingSetupRestart();
                    break;
                    
                case "com.selnoto.touchscreen.ui.PettyCash":
                case "com.restoware.touchscreen.ui.PettyCash":
                    mappable = (T)new PettyCash();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Preparation":
                case "com.restoware.touchscreen.ui.Preparation":
                    // Fully qualified because the unqualified Preparation is the cached type
                    // looked up by id earlier. PreparationGroup below follows the same rule.
                    mappable = (T)new com.selnoto.touchscreen.ui.Preparation();
                    break;

                case "com.selnoto.touchscreen.ui.PreparationGroup":
                case "com.restoware.touchscreen.ui.PreparationGroup":
                    mappable = (T)new com.selnoto.touchscreen.ui.PreparationGroup();
                    break;
                    
                case "com.selnoto.touchscreen.ui.Print":
                case "com.restoware.touchscreen.ui.Print":
                    mappable = (T)new Print();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.Quadrant":
                case "com.restoware.touchscreen.ui.Quadrant":
                    mappable = (T)new Quadrant();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.Report":
                case "com.restoware.touchscreen.ui.Report":
                    mappable = (T)new Report();
                    break;                    

                case "com.selnoto.touchscreen.ui.ReportsInfo":
                case "com.restoware.touchscreen.ui.ReportsInfo":
                    mappable = (T)new ReportsInfo();
                    break;                    

                case "com.selnoto.touchscreen.ui.ReportsInfo$ReportInfo":
                case "com.selnoto.touchscreen.ui.ReportsInfo.ReportInfo":
                case "com.restoware.touchscreen.ui.ReportsInfo$ReportInfo":
                case "com.restoware.touchscreen.ui.ReportsInfo.ReportInfo":
                    mappable = (T)new ReportsInfo.ReportInfo();
                    break;                    

                case "com.selnoto.touchscreen.ui.SearchItem":
                case "com.restoware.touchscreen.ui.SearchItem":
                    mappable = (T)new SearchItem();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.SeatInfo":
                case "com.restoware.touchscreen.ui.SeatInfo":
                    mappable = (T)new SeatInfo();
                    break;                    

                case "com.selnoto.touchscreen.ui.Section":
                case "com.restoware.touchscreen.ui.Section":
                    // Fully qualified because the unqualified Section is the cached type looked up
                    // by id earlier.
                    mappable = (T)new com.selnoto.touchscreen.ui.Section();
                    break;                    

                case "com.selnoto.touchscreen.ui.SelectionMenu":
                case "com.restoware.touchscreen.ui.SelectionMenu":
                    mappable = (T)new SelectionMenu();
                    break;                    

                case "com.selnoto.touchscreen.ui.SplitOrderInfo":
                case "com.restoware.touchscreen.ui.SplitOrderInfo":
                    mappable = (T)new SplitOrderInfo();
                    break;                    

                case "com.selnoto.touchscreen.ui.SplitOrderInfo$SplitItemInfo":
                case "com.selnoto.touchscreen.ui.SplitOrderInfo.SplitItemInfo":
                case "com.restoware.touchscreen.ui.SplitOrderInfo$SplitItemInfo":
                case "com.restoware.touchscreen.ui.SplitOrderInfo.SplitItemInfo":
                    mappable = (T)new SplitOrderInfo.SplitItemInfo();
                    break;                    

                case "com.selnoto.touchscreen.ui.StoreChange":
                case "com.restoware.touchscreen.ui.StoreChange":
                    mappable = (T)new StoreChange();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.TrackData":
                case "com.restoware.touchscreen.ui.TrackData":
                    mappable = (T)new TrackData();
                    break;                    

                case "com.selnoto.touchscreen.ui.UpdateOrder":
                case "com.restoware.touchscreen.ui.UpdateOrder":
                    mappable = (T)new UpdateOrder();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.Selection":
                case "com.restoware.touchscreen.ui.Selection":
                    mappable = (T)new Selection();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.OrderPaymentInfo":
                case "com.restoware.touchscreen.ui.OrderPaymentInfo":
                    mappable = (T)new OrderPaymentInfo();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.TipAdjustInfo":
                case "com.restoware.touchscreen.ui.TipAdjustInfo":
                    mappable = (T)new TipAdjustInfo();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.TerminalStatus":
                case "com.restoware.touchscreen.ui.TerminalStatus":
                    mappable = (T)new TerminalStatus();
                    break;                    
                    
                case "com.selnoto.touchscreen.ui.TerminalNotAuthorized":
                case "com.restoware.touchscreen.ui.TerminalNotAuthorized":
                    mappable = (T)new TerminalNotAuthorized();
                    break;                    
            }
        }
        // Nothing matched in the switch, or a matched case declined to build an instance.
        if (mappable == null) {
            if (classname != null) {
                // Attendance is kept out of the superclass fallback. When its user cannot be
                // resolved, its case leaves mappable null and create returns null instead of
                // building an unlinked record. Every other name that ends here with no instance
                // goes to super.create, including a CashInOut whose batch is not the current one.
                if (!classname.equals("com.selnoto.Attendance") && !classname.equals("com.selnoto.touchscreen.Attendance") && !classname.equals("com.restoware.Attendance") && !classname.equals("com.restoware.touchscreen.Attendance")) {
                    // super.create receives the original map, so the local rewrites of alert and
                    // rule names affect only the checks in this method, not what the superclass
                    // builds.
                    mappable = super.create(type, map);
                    // A petty cash entry built by the superclass is added to its own cash drawer
                    // when it has one.
                    if (classname.equals("com.selnoto.CashInOutPettyCash") || classname.equals("com.restoware.CashInOutPettyCash")) {
                        // The cast expects super.create to return a CashInOutPettyCash for these
                        // names. Anything else throws ClassCastException.
                        CashInOutPettyCash cashInOutPettyCash = (CashInOutPettyCash)mappable;
                        // A petty cash entry with no drawer is returned without being attached to
                        // anything.
                        if (cashInOutPettyCash.getCashDrawer() != null) {
                            cashInOutPettyCash.getCashDrawer().add(cashInOutPettyCash);
                        }
                    }
                }
            } else {
                // Maps without "@class" are wrapped unchanged and returned unread.
                mappable = (T)new MappableMap(map);
            }
        } else if (!(mappable instanceof Attendance) && !(mappable instanceof AuthRequest) && !(mappable instanceof CashInOut)) {
            // Before its fields are read, a main selection gets its order as write listener and
            // the order manager as write and delete listener. Other selection kinds get no
            // listeners here.
            if (mappable instanceof com.selnoto.MainSelection) {
                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)mappable;
                selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
                selection.getSerializer(Factory.getInstance()).addDeleteListener(Manager.getOrderManager());
                selection.getSerializer(Factory.getInstance()).addWriteListener(Manager.getOrderManager());
            }
            ((Mappable)mappable).read(this, map);
        }
        // Attendance, AuthRequest and CashInOut instances were read inside their own cases, which
        // is why the read above skips them. Results from super.create and MappableMap wrappers get
        // no further read here.
        return mappable;
    }

    /**
     * Lookup order is a typed store query, then super.get, then a REST fetch for non-store types
     * when a url is given. The first non-null result wins.
     */
    @Override
    public <T> T get(Class<T> type, long id, String url) throws Exception {
        T result = null;
        // The branches test isAssignableFrom in order, so a requested subtype takes the first
        // branch whose base it extends. For example, a request for a subclass of com.selnoto.Item
        // is answered by store.getItem.
        if (com.selnoto.Area.class.isAssignableFrom(type)) {
            result = (T)store.getArea(id);
        } else if (AreaLocation.class.isAssignableFrom(type)) {
            result = (T)store.getAreaLocation(id);
        } else if (AreaShape.class.isAssignableFrom(type)) {
            result = (T)store.getAreaShape(id);
        } else if (com.selnoto.CashDrawer.class.isAssignableFrom(type)) {
            result = (T)store.getCashDrawer(id);
        } else if (com.selnoto.ComboGroup.class.isAssignableFrom(type)) {
            result = (T)store.getComboGroup(id);
        } else if (com.selnoto.Comp.class.isAssignableFrom(type)) {
            result = (T)store.getComp(id);
        } else if (com.selnoto.Ingredient.class.isAssignableFrom(type)) {
            result = (T)store.getIngredient(id);
        } else if (com.selnoto.Item.class.isAssignableFrom(type)) {
            // Items of every kind share this one lookup, matching the shared getItem use in
            // create.
            result = (T)store.getItem(id);
        } else if (com.selnoto.KitchenDisplay.class.isAssignableFrom(type)) {
            result = (T)store.getKitchenDisplay(id);
        } else if (com.selnoto.PaymentTerminal.class.isAssignableFrom(type)) {
            result = (T)store.getPaymentTerminal(id);
        } else if (com.selnoto.Preparation.class.isAssignableFrom(type)) {
            result = (T)store.getPreparation(id);
        } else if (com.selnoto.PreparationGroup.class.isAssignableFrom(type)) {
            result = (T)store.getPreparationGroup(id);
        } else if (com.selnoto.Printer.class.isAssignableFrom(type)) {
            result = (T)store.getPrinter(id);
        } else if (com.selnoto.Recipe.class.isAssignableFrom(type)) {
            result = (T)store.getRecipe(id);
        } else if (com.selnoto.RecipeGroup.class.isAssignableFrom(type)) {
            result = (T)store.getRecipeGroup(id);
        } else if (com.selnoto.Section.class.isAssignableFrom(type)) {
            result = (T)store.getSection(id);
        } else if (com.selnoto.Store.class.isAssignableFrom(type)) {
            // Only the current store is ever returned. Another store id gives null here, and store
            // types are never fetched remotely.
            if (store.getId() == id) {
                // The store is matched by id only. A request for another store's id falls through
                // to super.get.
                result = (T)store;
            }
        } else if (com.selnoto.Schedule.class.isAssignableFrom(type)) {
            result = (T)store.getSchedule(id);
        } else if (com.selnoto.Tax.class.isAssignableFrom(type)) {
            result = (T)store.getTax(id);
        } else if (com.selnoto.Terminal.class.isAssignableFrom(type)) {
            result = (T)store.getTerminal(id);
        } else if (com.selnoto.User.class.isAssignableFrom(type)) {
            // Users and permissions go through userManager and permissionManager, which the Store
            // case in create may have rebound to a new store.
            result = (T)userManager.getUser(id);
        } else if (com.selnoto.security.Permission.class.isAssignableFrom(type)) {
            result = (T)permissionManager.getPermission(id);
        } else if (com.selnoto.security.Role.class.isAssignableFrom(type)) {
            // Roles come from the store, not from permissionManager.
            result = (T)store.getRole(id);
        }
        if (result == null) {
            // super.get receives the url as well, so the superclass runs before the REST fetch
            // below.
            result = super.get(type, id, url);
        }
        // A remote fetch happens only when nothing local matched and a url is present. Store types
        // are excluded. Users are also never fetched, because the User branch below is skipped, so
        // an unknown user stays null.
        if (result == null && url != null && !com.selnoto.Store.class.isAssignableFrom(type)) {
            // Timeouts are read from Configuration on each fetch, so a configuration change
            // applies to the next request.
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            if (com.selnoto.Item.class.isAssignableFrom(type)) {
                // Any Item subtype is requested as com.selnoto.Item, whatever subtype the caller
                // asked for.
                result = (T)RestClient.get((Store)store, connectTimeout, readTimeout, url, com.selnoto.Item.class, id);
            } else if (!com.selnoto.User.class.isAssignableFrom(type)) {
                // Any other non-user type is requested under its own class.
                result = RestClient.get((Store)store, connectTimeout, readTimeout, url, type, id);
            }
            // A fetched Mappable is queued with the store manager for a later save. Without a
            // store manager it is returned but not saved.
            if (result != null && result instanceof Mappable && Manager.getStoreManager() != null) {
                Manager.getStoreManager().saveStoreLater((Mappable)result);
            }
        }
        return result;
    }
    
    /**
     * Only Serializable objects are deleted. Others are ignored without error.
     */
    @Override
    public void delete(Mappable mappable) throws Exception {
        if (mappable instanceof Serializable) {
            // Any exception other than DeleteVetoException propagates to the caller of delete.
            try {
                ((Serializable)mappable).getSerializer(Factory.getInstance()).delete();
            } catch (com.selnoto.db.DeleteVetoException e) {
                // A veto means the object is still used elsewhere, so it stays stored.
            }
        }
    }

}
