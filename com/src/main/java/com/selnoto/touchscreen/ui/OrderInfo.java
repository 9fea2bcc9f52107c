/*
 * Builds a flat snapshot of a customer order for the touchscreen and moves it to and from a Map.
 * The order constructor reads the order, the passed store and the global Manager (current user,
 * Manager's store, order manager), and works out the auth status, fill colour, icon, signed paid
 * amount and flags along the way. read and write each call the superclass first and then handle
 * every carried field under a fixed key through the MappingFactory. The no-argument constructor
 * leaves the fields at their defaults for read to fill.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.charts.util.ColorUtil;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Display snapshot of one CustomerOrder, carried as a map through read/write. Every field except
 * iconUrl goes through both methods under the key its getter names, so iconUrl is set only on
 * instances built by the order constructor. RGBBorderColor and uncleared are never set by that
 * constructor, only by read or their setters.
 */
public class OrderInfo extends MappableAdapter {
    protected Long id;
    protected String remoteId;
    protected String name;
    protected String iconUrl;
    protected int seats;
    protected boolean payments;
    protected boolean allowClose;
    protected int tipAdjustStatus;
    protected boolean hold;
    protected boolean weighOnly;
    /**
     * Null when no auth request is stored under the order's remote id; otherwise the status left
     * by the selection loop in the order constructor.
     */
    protected Integer authRequestStatus;
    protected Long server;
    protected String serverLabel;
    protected Long driver;
    protected String driverLabel;
    protected int type;
    protected String typeLabel;
    protected Long area;
    protected String areaLabel;
    protected Long areaLocation;
    protected Integer RGBBorderColor;
    /**
     * Packed RGB value from ColorUtil.rgb, boxed so that null can mean no colour; the order
     * constructor leaves it null when no user is signed in.
     */
    protected Integer RGBFillColor;
    /**
     * Copied unchanged from the order, so either coordinate may be null.
     */
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;
    protected long amount;
    /**
     * Kept with the opposite sign for refund orders built by the order constructor, so code
     * summing paid amounts must allow negative values.
     */
    protected long amountPaid;
    protected String zone;
    /**
     * Built from the order's local creation time, read by Date(long) as milliseconds since the
     * epoch.
     */
    protected Date created;
    protected Date driverAssigned;
    protected Date requested;
    protected Date closed;
    /**
     * These flags are worked out once, when the snapshot is built, and do not follow later changes
     * to the order or the order manager.
     */
    protected boolean newOrder;
    protected boolean updated;
    protected boolean accessible;
    protected boolean uncleared;
    protected boolean unfinalizedPayments;

    /**
     * Used on the mapping path: object fields start null and primitives start at zero or false
     * until read sets them.
     */
    public OrderInfo() {
    }

    /**
     * Reads the current user, store and order manager from Manager as well as the passed store.
     * accessible is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public OrderInfo(Store store, CustomerOrder order, Boolean accessible) {
        // Fetched once up front; it is used only when zone is filled further down.
        DeliveryChargeSelection deliveryChargeSelection = order.getDeliveryChargeSelection();
        // May be null; the type label and the fill colour both branch on it below.
        User user = Manager.getUser();
        // The lookup goes to Manager's store, not to the store argument, and is keyed by remote
        // id, so an order with no id still finds its requests. An empty enumeration leaves
        // authRequestStatus null.
        Enumeration ar = Manager.getStore().getAuthRequests("ORDER_REMOTE_ID", order.getRemoteId());
        // Worked example: statuses 0, -2, 5 in that order end as -2. Statuses 3, -2 end as 3. Once
        // a -1 is seen, only another -1 can replace it, so the result stays -1.
        while (ar.hasMoreElements()) {
            // Elements are cast to the touchscreen AuthRequest, while the status constants
            // compared below come from com.selnoto.AuthRequest.
            com.selnoto.touchscreen.AuthRequest authRequest = (com.selnoto.touchscreen.AuthRequest) ar.nextElement();
            // take the first status; status -1 always replaces it, and -2 replaces a status of 0
            if ((authRequestStatus == null) || (authRequest.getStatus() == com.selnoto.AuthRequest.STATUS_APPROVED) ||
                    ((authRequest.getStatus() == com.selnoto.AuthRequest.STATUS_DECLINED) && (authRequestStatus.intValue() == com.selnoto.AuthRequest.STATUS_PENDING))) {
                // The int status is autoboxed into the Integer field, which is what allows the
                // null test on the next pass of the loop.
                authRequestStatus = authRequest.getStatus();
            }
        }
        // Unsaved orders get a null id, so remoteId is the only identifier that is always present.
        this.id = order.isNew() ? null : Long.valueOf(order.getId());
        this.remoteId = order.getRemoteId();
        this.name = order.getName();
        this.seats = order.getSeats();
        this.payments = order.hasPayments();
        // allowClose, tipAdjustStatus and weighOnly are asked of the order with the store
        // argument, so the same order can give different values for different stores.
        this.allowClose = order.allowClose(store);
        this.tipAdjustStatus = order.getTipAdjustStatus(store);
        this.hold = order.isHold();
        this.weighOnly = order.isWeighOnly(store);
        // Id and first name are taken from the same server object, so they are null together when
        // the order has no server; the driver fields below follow the same rule.
        this.server = (order.getServer() == null) ? null : Long.valueOf(order.getServer().getId());
        this.serverLabel = (order.getServer() == null) ? null : order.getServer().getFirstName();
        this.driver = (order.getDriver() == null) ? null : Long.valueOf(order.getDriver().getId());
        this.driverLabel = (order.getDriver() == null) ? null : order.getDriver().getFirstName();
        // Uses the signed-in user's locale when there is one and the default label otherwise.
        this.typeLabel = (user == null) ? CustomerOrder.getLabel(order.getType()) : CustomerOrder.getLabel(order.getType(), user.getLocale());
        // Set after the label, though the label does not depend on this field, only on
        // order.getType().
        this.type = order.getType();
        // Matched without regard to case. Any other or absent value leaves iconUrl null.
        String olo = order.getDescriptionValue("olo");
        // The null test guards the equalsIgnoreCase calls; iconUrl is never sent by write, so an
        // icon set here does not survive a write and read.
        if (olo != null) {
            if (olo.equalsIgnoreCase("doordash")) {
                this.iconUrl = "resource://doordash-32x32.png";
            } else if (olo.equalsIgnoreCase("grubhub")) {
                this.iconUrl = "resource://grubhub-32x32.png";
            } else if (olo.equalsIgnoreCase("ubereats")) {
                this.iconUrl = "resource://ubereats-32x32.png";
            }
        }
        // Name and id are set together, so areaLabel and area are both null when the order has no
        // area.
        if (order.getArea() != null) {
            this.areaLabel = order.getArea().getName();
            this.area = order.getArea().getId();
        }
        // Only the location's id is kept, not its name.
        if (order.getAreaLocation() != null) {
            this.areaLocation = order.getAreaLocation().getId();
        }
        // With no signed-in user the fill colour stays null. Orders where the user is the driver
        // or the server are green when they have no items and red otherwise. All other orders get
        // one of two yellows.
        if (user != null) {
            // The driver is tested for null before the equals call; the server is passed as the
            // argument to user.equals.
            if ((order.getDriver() != null && user.equals(order.getDriver())) || (user.equals(order.getServer()))) {
                // Worked example: the signed-in user is the order's server and order.size() is 0,
                // so the fill is rgb(50, 255, 50); with a size of 3 it would be rgb(255, 50, 50).
                this.RGBFillColor = order.size() == 0 ? ColorUtil.rgb(50, 255, 50): ColorUtil.rgb(255, 50, 50);
            } else {
                // The two yellows differ only in the blue channel, 0 when size is 0 and 50
                // otherwise.
                this.RGBFillColor = order.size() == 0 ? ColorUtil.rgb(255, 250, 0):ColorUtil.rgb(255, 255, 50);
            }
        }
        this.floatingLocationX = order.getFloatingLocationX();
        this.floatingLocationY = order.getFloatingLocationY();
        // The total is copied as given, with no sign change even for refunds, unlike amountPaid
        // below.
        this.amount = order.getTotal();
        // Type -9 stores the paid amount negated, so a payment of 500 is kept as -500.
        this.amountPaid = (order.getType() == CustomerOrder.TYPE_REFUND) ? - order.getAmountPaid(): order.getAmountPaid();
        // Never null: a missing selection or description becomes the empty string.
        this.zone = ((deliveryChargeSelection == null) || (deliveryChargeSelection.getDescription() == null)) ? "" : deliveryChargeSelection.getDescription();
        this.created = new Date(order.getLocalCreated());
        // Copied as given; unlike created, it is not rebuilt from a timestamp.
        this.driverAssigned = order.getDriverAssignedDate();
        // For future orders the close date is shown as the requested time, so requested and closed
        // are then equal.
        this.requested = order.isFutureOrder() ? order.getCloseDate(): order.getRequestedDate();
        // Always the close date, whatever requested was set to above.
        this.closed = order.getCloseDate();
        // True only for an unsaved order whose remote id the order manager does not already hold.
        this.newOrder = order.isNew() && !Manager.getOrderManager().containsOrder(order.getRemoteId());
        // Both this flag and newOrder ask the order manager, so the snapshot reflects its state at
        // the moment of construction.
        this.updated = Manager.getOrderManager().isUpdated(order);
        // Passing null here throws NullPointerException on unboxing.
        this.accessible = accessible;
        // Of the flags carried by read and write, only uncleared is left unset by this
        // constructor.
        this.unfinalizedPayments = order.hasUnfinalizedPayments();
    }

    @Override
    public void read(MappingFactory mappingFactory, Map o) throws Exception {
        super.read(mappingFactory, o);
        // id goes through setId like every other field, so the null id of an unsaved order carries
        // over only if the factory returns null for it.
        setId(mappingFactory.getLong(o, "id"));
        setRemoteId(mappingFactory.getString(o, "remoteId"));
        setName(mappingFactory.getString(o, "name"));
        setSeats(mappingFactory.getInteger(o, "seats"));
        setPayments(mappingFactory.getBoolean(o, "payments"));
        setAllowClose(mappingFactory.getBoolean(o, "allowClose"));
        setTipAdjustStatus(mappingFactory.getInteger(o, "tipAdjustStatus"));
        setHold(mappingFactory.getBoolean(o, "hold"));
        setWeighOnly(mappingFactory.getBoolean(o, "weighOnly"));
        setAuthRequestStatus(mappingFactory.getInteger(o, "authRequestStatus"));
        setServer(mappingFactory.getLong(o, "server"));
        setServerLabel(mappingFactory.getString(o, "serverLabel"));
        setDriver(mappingFactory.getLong(o, "driver"));
        setDriverLabel(mappingFactory.getString(o, "driverLabel"));
        // type and typeLabel are read independently, so a map can pair them in ways the order
        // constructor would not.
        setType(mappingFactory.getInteger(o, "type"));
        setTypeLabel(mappingFactory.getString(o, "typeLabel"));
        setArea(mappingFactory.getLong(o, "area"));
        setAreaLabel(mappingFactory.getString(o, "areaLabel"));
        setAreaLocation(mappingFactory.getLong(o, "areaLocation"));
        // The keys rgbFillColor and rgbBorderColor are spelled in lower case, unlike the field
        // names; write uses the same spelling, so any rename must change both methods together.
        setRGBFillColor(mappingFactory.getInteger(o, "rgbFillColor"));
        setRGBBorderColor(mappingFactory.getInteger(o, "rgbBorderColor"));
        setFloatingLocationX(mappingFactory.getInteger(o, "floatingLocationX"));
        setFloatingLocationY(mappingFactory.getInteger(o, "floatingLocationY"));
        setAmount(mappingFactory.getLong(o, "amount"));
        setAmountPaid(mappingFactory.getLong(o, "amountPaid"));
        setZone(mappingFactory.getString(o, "zone"));
        setCreated(mappingFactory.getDate(o, "created"));
        setDriverAssigned(mappingFactory.getDate(o, "driverAssigned"));
        setRequested(mappingFactory.getDate(o, "requested"));
        setClosed(mappingFactory.getDate(o, "closed"));
        setNewOrder(mappingFactory.getBoolean(o, "newOrder"));
        setUpdated(mappingFactory.getBoolean(o, "updated"));
        setAccessible(mappingFactory.getBoolean(o, "accessible"));
        setUncleared(mappingFactory.getBoolean(o, "uncleared"));
        setUnfinalizedPayments(mappingFactory.getBoolean(o, "unfinalizedPayments"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean isStorage) {
        Map o = super.write(mappingFactory, isStorage);
        mappingFactory.put(o, "id", getId());
        mappingFactory.put(o, "remoteId", getRemoteId());
        mappingFactory.put(o, "name", getName());
        mappingFactory.put(o, "seats", getSeats());
        mappingFactory.put(o, "payments", hasPayments());
        mappingFactory.put(o, "allowClose", isAllowClose());
        mappingFactory.put(o, "tipAdjustStatus", getTipAdjustStatus());
        mappingFactory.put(o, "hold", isHold());
        mappingFactory.put(o, "weighOnly", isWeighOnly());
        // Written as the boxed value, so a snapshot with no auth requests sends null here.
        mappingFactory.put(o, "authRequestStatus", getAuthRequestStatus());
        mappingFactory.put(o, "server", getServer());
        mappingFactory.put(o, "serverLabel", getServerLabel());
        mappingFactory.put(o, "driver", getDriver());
        mappingFactory.put(o, "driverLabel", getDriverLabel());
        mappingFactory.put(o, "type", getType());
        mappingFactory.put(o, "typeLabel", getTypeLabel());
        mappingFactory.put(o, "area", getArea());
        mappingFactory.put(o, "areaLabel", getAreaLabel());
        mappingFactory.put(o, "areaLocation", getAreaLocation());
        // Null colours are handed to put as null; whether the key appears then depends on the
        // factory.
        mappingFactory.put(o, "rgbFillColor", getRGBFillColor());
        mappingFactory.put(o, "rgbBorderColor", getRGBBorderColor());
        mappingFactory.put(o, "floatingLocationX", getFloatingLocationX());
        mappingFactory.put(o, "floatingLocationY", getFloatingLocationY());
        mappingFactory.put(o, "amount", getAmount());
        mappingFactory.put(o, "amountPaid", getAmountPaid());
        mappingFactory.put(o, "zone", getZone());
        mappingFactory.put(o, "created", getCreated());
        mappingFactory.put(o, "driverAssigned", getDriverAssigned());
        mappingFactory.put(o, "requested", getRequested());
        mappingFactory.put(o, "closed", getClosed());
        mappingFactory.put(o, "newOrder", isNewOrder());
        mappingFactory.put(o, "updated", isUpdated());
        mappingFactory.put(o, "accessible", isAccessible());
        mappingFactory.put(o, "uncleared", isUncleared());
        mappingFactory.put(o, "unfinalizedPayments", isUnfinalizedPayments());
        // Returns the same map object the superclass created, now holding the subclass keys as
        // well.
        return o;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public boolean hasPayments() {
        return payments;
    }

    public void setPayments(boolean payments) {
        this.payments = payments;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public int getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public void setTipAdjustStatus(int tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    public boolean isHold() {
        return hold;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isWeighOnly() {
        return weighOnly;
    }

    public void setWeighOnly(boolean weighOnly) {
        this.weighOnly = weighOnly;
    }

    /**
     * Null means the order had no auth requests when the snapshot was built.
     */
    public Integer getAuthRequestStatus() {
        return authRequestStatus;
    }

    public void setAuthRequestStatus(Integer authRequestStatus) {
        this.authRequestStatus = authRequestStatus;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public String getServerLabel() {
        return serverLabel;
    }

    public void setServerLabel(String serverLabel) {
        this.serverLabel = serverLabel;
    }

    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    public String getDriverLabel() {
        return driverLabel;
    }

    public void setDriverLabel(String driverLabel) {
        this.driverLabel = driverLabel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public Long getArea() {
        return area;
    }

    public void setArea(Long area) {
        this.area = area;
    }

    public String getAreaLabel() {
        return areaLabel;
    }

    public void setAreaLabel(String areaLabel) {
        this.areaLabel = areaLabel;
    }

    public Long getAreaLocation() {
        return areaLocation;
    }

    public void setAreaLocation(Long areaLocation) {
        this.areaLocation = areaLocation;
    }

    /**
     * Null when the snapshot was built with no signed-in user, or when read found no value.
     */
    public Integer getRGBFillColor() {
        return RGBFillColor;
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        this.RGBFillColor = RGBFillColor;
    }

    /**
     * Set only by read or by the setter below; the order constructor leaves it null.
     */
    public Integer getRGBBorderColor() {
        return RGBBorderColor;
    }

    public void setRGBBorderColor(Integer RGBBorderColor) {
        this.RGBBorderColor = RGBBorderColor;
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationX(Integer floatingLocationX) {
        this.floatingLocationX = floatingLocationX;
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    public void setFloatingLocationY(Integer floatingLocationY) {
        this.floatingLocationY = floatingLocationY;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * For a refund snapshot from the order constructor, a payment of 500 returns -500.
     */
    public long getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(long amountPaid) {
        this.amountPaid = amountPaid;
    }

    /**
     * The empty string when the order had no delivery charge selection or description; read may
     * still set it to null.
     */
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDriverAssigned() {
        return driverAssigned;
    }

    public void setDriverAssigned(Date driverAssigned) {
        this.driverAssigned = driverAssigned;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    public Date getClosed() {
        return closed;
    }

    public void setClosed(Date closed) {
        this.closed = closed;
    }

    /**
     * True only when the order was unsaved and absent from the order manager at construction time.
     */
    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    /**
     * False on a snapshot from the order constructor unless this setter or read sets it.
     */
    public boolean isUncleared() {
        return uncleared;
    }

    public void setUncleared(boolean uncleared) {
        this.uncleared = uncleared;
    }

    public boolean isUnfinalizedPayments() {
        return unfinalizedPayments;
    }

    /**
     * Set from order.hasUnfinalizedPayments() by the order constructor and otherwise only by read
     * or this setter.
     */
    public void setUnfinalizedPayments(boolean unfinalizedPayments) {
        this.unfinalizedPayments = unfinalizedPayments;
    }
}
