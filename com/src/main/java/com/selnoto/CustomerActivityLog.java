/*
 * Records one change to a customer's value at a store: an action code, the value before and after,
 * and a reference to its source, such as an order. It maps itself to and from a key/value map
 * through the mapping factory. The int constants are the codes kept in the action field. The
 * static getActionLabel overloads turn a code into a localized label. Fields hold -1 or 0 until a
 * constructor, a setter or read fills them.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class CustomerActivityLog extends RemoteSerializableAdapter {

	/**
	 * Action codes kept in the action field and written under the "action" key; the numbering
	 * skips 5, and getActionLabel gives any code not listed here the UNKNOWN label.
	 */
	public final static int EARN_POINTS              = 1; 
	public final static int REDEEM_POINTS            = 2; 
	public final static int POINTS_EXPIRATION        = 3; 
	public final static int ACTIVATION_POINTS        = 4; 
	public final static int DOB_POINTS               = 6; 
	public final static int ACCOUNT_ANNIVERSARY_POINTS = 7; 
	public final static int PROMOTION_POINTS         = 8; 
	public final static int ALLOWANCE                = 9; 
	public final static int DEPOSIT_TRANSFER_FROM	 = 10; 
	public final static int DEPOSIT_TRANSFER_TO		 = 11; 

	private long storeId = (long) -1;
	private long customerId = (long) -1;
	private String refName = null;
	private long refId = (long) -1;

	private int action = -1;
	private long oldValue = (long) 0;
	private long newValue = (long) 0;

	public CustomerActivityLog() {
	}

	/**
	 * Takes the ids of the store, customer and order, uses the order's id and name as the
	 * reference, then delegates to the id-based constructor, so none of the three objects may be
	 * null.
	 */
	public CustomerActivityLog(String remoteId, Store store, Customer customer, 
			CustomerOrder order, int action, long oldValue, long newValue, String name, String description) {
		this(remoteId, store.getId(), customer.getId(), order.getId(), order.getName(), action, oldValue, newValue, name, description);
	}

	public CustomerActivityLog(String remoteId, long storeId, long customerId, 
			long refId, String refName, int action, long oldValue, long newValue, String name, String description) {
		this.remoteId = remoteId;
		this.storeId = storeId;
		this.customerId = customerId;
		this.refName = refName;
		this.refId = refId;
		this.action = action;
		this.oldValue = oldValue;
		this.newValue = newValue;
		// The name is set as given, while the description goes through StringUtils.getNonNullValue
		// first.
		setName(name);
		setDescription(StringUtils.getNonNullValue(description));
	}

	/**
	 * Reads the inherited fields first, then each log field from the same keys that write uses;
	 * refName is cast straight from the map, so a missing key leaves it null.
	 */
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		setStoreId(factory.getLong(map, "store"));
		setCustomerId(factory.getLong(map, "customer"));
		setRefName((String)map.get("refName"));
		setRefId(factory.getLong(map, "refId"));
		setAction(factory.getInteger(map, "action"));
		setOldValue(factory.getLong(map, "oldValue"));
		setNewValue(factory.getLong(map, "newValue"));
	}

	/**
	 * These keys must stay in step with read, which looks up the same names.
	 */
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		factory.put(map, "store", getStoreId());
		// The customer id is written under the "customer" key.
		factory.put(map, "customer", getCustomerId());
		factory.put(map, "refName", getRefName());
		factory.put(map, "refId", getRefId());
		factory.put(map, "action", getAction());
		factory.put(map, "oldValue", getOldValue());
		factory.put(map, "newValue", getNewValue());
		return map;
	}

	public long getStoreId() {
		return storeId;
	}
	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}
	public long getCustomerId() {
		return customerId;
	}
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}
	public String getRefName() {
		return refName;
	}
	public void setRefName(String refName) {
		this.refName = refName;
	}
	public long getRefId() {
		return refId;
	}
	public void setRefId(long refId) {
		this.refId = refId;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public long getOldValue() {
		return oldValue;
	}
	public void setOldValue(long oldValue) {
		this.oldValue = oldValue;
	}
	public long getNewValue() {
		return newValue;
	}
	public void setNewValue(long newValue) {
		this.newValue = newValue;
	}

	public static String getActionLabel(int action) {
		ResourceBundle resource = ResourceBundle.getInstance();
		return getActionLabel(action, resource);
	}

	/**
	 * Same as the no-argument form, but uses the bundle for the given locale.
	 */
	public static String getActionLabel(int action, String locale) {
		ResourceBundle resource = ResourceBundle.getInstance(locale);
		return getActionLabel(action, resource);
	}

	/**
	 * Starts from the UNKNOWN label and replaces it only when the code matches a case. For
	 * example, action 10 reads the key TRANSFER_FROM, while -1 or 5 returns the UNKNOWN text. The
	 * two transfer cases use keys that differ from their constant names.
	 */
	private static String getActionLabel(int action, ResourceBundle resource) {
		String label = resource.getString("UNKNOWN");
		switch (action) {
		case CustomerActivityLog.EARN_POINTS:
			label = resource.getString("EARN_POINTS");
			break;
		case CustomerActivityLog.REDEEM_POINTS:
			label = resource.getString("REDEEM_POINTS");
			break;
		case CustomerActivityLog.POINTS_EXPIRATION:
			label = resource.getString("POINTS_EXPIRATION");
			break;
		case CustomerActivityLog.ACTIVATION_POINTS:
			label = resource.getString("ACTIVATION_POINTS");
			break;
		case CustomerActivityLog.DOB_POINTS:
			label = resource.getString("DOB_POINTS");
			break;
		case CustomerActivityLog.ACCOUNT_ANNIVERSARY_POINTS:
			label = resource.getString("ACCOUNT_ANNIVERSARY_POINTS");
			break;
		case CustomerActivityLog.PROMOTION_POINTS:
			label = resource.getString("PROMOTION_POINTS");
			break;
		case CustomerActivityLog.ALLOWANCE:
			label = resource.getString("ALLOWANCE");
			break;
		case CustomerActivityLog.DEPOSIT_TRANSFER_FROM:
			label = resource.getString("TRANSFER_FROM");
			break;
		case CustomerActivityLog.DEPOSIT_TRANSFER_TO:
			label = resource.getString("TRANSFER_TO");
			break;
		}
		return label;
	}
}
