/*
 * Holds one audit entry for a change made to an order and converts it to and from a key/value map.
 * read and write both go through a MappingFactory, and each calls the base-class version first so
 * inherited fields, such as remoteId, name and description, are handled there. Only the order,
 * terminal, user, forced-by, action, quantity and price fields go under this class's own keys.
 * storeId is not in the map at all. It comes only from the Store constructor or setStoreId.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class OrderActivityLog extends RemoteSerializableAdapter {
    /**
     * Codes for the action field, numbered 1 to 22 with no gaps. The field defaults to -1, and
     * neither -1 nor 0 matches any code, so an unset log can be told apart from a real action. Add
     * new codes from 23 on, because write stores the bare int and older entries keep their
     * numbers.
     */
    public static final int REMOVE_MAIN_SELECTION =      1;
    public static final int REMOVE_SIDE_SELECTION =      2;
    public static final int REMOVE_PREPARATION =         3;
    public static final int REMOVE_ADDL_INGRED =         4;
    public static final int REMOVE_COMBO_MAIN_SELECTION =5;
    public static final int PRICE_CHANGE = 6;
    public static final int RE_OPEN_ORDER = 7;
    public static final int REMOVE_DELIVERY_CHARGE = 8;
    public static final int MERGE_ORDER =                9;
    public static final int MERGE_INTO_ORDER =          10;
    public static final int ONLINE_ORDER_PRICE_CHANGE = 11;
    public static final int KITCHEN_INSTRUCTIONS = 12;
    public static final int KVD_ORDER_BROADCAST_MESSAGE = 13;
    public static final int REMOVE_PERCENTAGE_SELECTION = 14;
    public static final int PRINT_ORDER = 15;
    public static final int TRANSFER_ORDER = 16;
    public static final int SPLIT_ORDER = 17;
    public static final int SPLIT_FROM_ORDER = 18;
    public static final int REMOVE_DONATION = 19;
    public static final int REMOVE_OVERAGE_SELECTION = 20;
    public static final int REMOVE_ROUNDING_SELECTION = 21;
    public static final int REMOVE_SACOA_SELECTION = 22;
    /**
     * read and write never touch storeId, so a log rebuilt through read keeps -1 unless setStoreId
     * is called afterwards.
     */
    private long storeId = -1;
    private long orderId = -1;
    private long terminalId = -1;
    private long userId = -1;
    private long forcedById = -1;
    private int action = -1;
    /**
     * Quantities and prices default to 0, not -1, so an action that changes neither still carries
     * 0 in both its old and new slots.
     */
    private int oldQuantity = 0;
    private int newQuantity = 0;
    private long oldPrice = 0;
    private long newPrice = 0;

    public OrderActivityLog() {
    }

    /**
     * Calls store.getId() directly, so a null store throws NullPointerException.
     */
    public OrderActivityLog(Store store) {
        this.storeId = store.getId();
    }

    /**
     * Chains to this(store) for storeId, then sets every other field. In the argument list
     * forcedById comes before action, which differs from the order of the assignments below. The
     * description passes through getNonNullValue before setDescription.
     */
    public OrderActivityLog(String remoteId, Store store, long orderId, long terminalId, long userId, long forcedById, int action, 
            int oldQuantity, int newQuantity, long oldPrice, long newPrice, String name, String description) {
        this(store);
        this.remoteId = remoteId;
        this.orderId = orderId;
        this.terminalId = terminalId;
        this.userId = userId;
        this.action = action;
        this.oldQuantity = oldQuantity;
        this.newQuantity = newQuantity;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.forcedById = forcedById;
        this.setName(name);
        this.setDescription(StringUtils.getNonNullValue(description));
    }

    /**
     * The base fields are read first. Each key here must match the one used in write exactly. For
     * example, "forcedBy" feeds forcedById, so renaming a key on only one side breaks the round
     * trip.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        this.setOrderId(factory.getLong(map, "order"));
        this.setTerminalId(factory.getLong(map, "terminal"));
        this.setUserId(factory.getLong(map, "user"));
        this.setAction(factory.getInteger(map, "action"));
        this.setOldQuantity(factory.getInteger(map, "oldQuantity"));
        this.setNewQuantity(factory.getInteger(map, "newQuantity"));
        this.setOldPrice(factory.getLong(map, "oldPrice"));
        this.setNewPrice(factory.getLong(map, "newPrice"));
        this.setForcedById(factory.getLong(map, "forcedBy"));
    }

    /**
     * Starts from the map that super.write builds and adds nine keys. forStorage is only passed on
     * to the base class and changes nothing here.
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "order", this.getOrderId());
        factory.put(map, "terminal", this.getTerminalId());
        factory.put(map, "user", this.getUserId());
        factory.put(map, "action", this.getAction());
        factory.put(map, "oldQuantity", this.getOldQuantity());
        factory.put(map, "newQuantity", this.getNewQuantity());
        factory.put(map, "oldPrice", this.getOldPrice());
        factory.put(map, "newPrice", this.getNewPrice());
        factory.put(map, "forcedBy", this.getForcedById());
        return map;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getForcedById() {
        return forcedById;
    }

    /**
     * The parameter is named userId but sets forcedById, which is a separate field from userId.
     */
    public void setForcedById(long userId) {
        this.forcedById = userId;
    }


    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setOldQuantity(int quantity) {
        this.oldQuantity = quantity;
    }

    public int getOldQuantity() {
        return oldQuantity;
    }

    public void setNewQuantity(int quantity) {
        this.newQuantity = quantity;
    }

    public int getNewQuantity() {
        return newQuantity;
    }

    public void setOldPrice(long price) {
        this.oldPrice = price;
    }

    public long getOldPrice() {
        return oldPrice;
    }

    public void setNewPrice(long price) {
        this.newPrice = price;
    }

    public long getNewPrice() {
        return newPrice;
    }

}
