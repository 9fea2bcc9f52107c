/*
 * A discount applied to a customer order: the amount, the loyalty points it needs, and the users
 * who gave and authorized it, mapped to and from a key/value map. read resolves user ids into User
 * objects through the factory, and write stores only their ids. Most setters raise the inherited
 * updated flag.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class CustomerOrderDiscount extends RemoteSerializableAdapter {

	protected long amount = (long) 0;
	protected int loyaltyPointsNeeded = -1;
	protected User discBy = null;
	protected User authBy = null;
	protected CustomerOrder order = null;

	public CustomerOrderDiscount(){
	}

	public CustomerOrderDiscount(CustomerOrder order) {
		this.order = order;
	}

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		Long discBy = factory.getLong(map, "discBy");
		Long authBy = factory.getLong(map, "authBy");
		// A stored lastUpdated takes precedence, and the time is derived from elapsed only when
		// lastUpdated is absent; if both are missing, lastUpdated keeps its current value.
		if (map.get("lastUpdated") == null){
			if (map.get("elapsed") != null) {
				setLastUpdated(getLastUpdatedFromElapsed(factory.getLong(map, "elapsed")));
			}
		} else {
			setLastUpdated(factory.getLong(map, "lastUpdated"));
		}
		setAmount(factory.getLong(map, "amount"));
		setLoyaltyPointsNeeded(factory.getInteger(map, "loyaltyPointsNeeded"));
		// Users are looked up by id with the map's @url, and a null id yields a null user.
		setDiscBy(discBy == null ? null :factory.get(User.class, discBy, factory.getString(map, "@url")));
		setAuthBy(authBy == null ? null : factory.get(User.class, authBy, factory.getString(map, "@url")));
	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		// lastUpdated is written only for storage while elapsed is always written, which is why
		// read falls back to elapsed.
		if (forStorage) {
			factory.put(map, "lastUpdated", getLastUpdated());
		}
		factory.put(map, "elapsed", getElapsed());
		factory.put(map, "amount", getAmount());
		factory.put(map, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
		factory.put(map, "discBy", getDiscBy() == null ? null : getDiscBy().getId());
		factory.put(map, "authBy", getAuthBy() == null ? null : getAuthBy().getId());
		return map;
	}

	public void setAmount(long amount) {
		this.amount = amount;
		updated = true;
	}

	public long getAmount() {
		return amount;
	}

	public int getLoyaltyPointsNeeded() {
		return loyaltyPointsNeeded;
	}

	/**
	 * Unlike the other setters, this one sets updated only when the value actually changes.
	 */
	public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
		if (this.loyaltyPointsNeeded != loyaltyPointsNeeded){
			this.loyaltyPointsNeeded = loyaltyPointsNeeded;
			updated = true;
		}
	}

	public void setDiscBy(User user) {
		discBy = user;
		updated = true;
	}

	public User getDiscBy() {
		return discBy;
	}

	public void setAuthBy(User user) {
		this.authBy = user;
		updated = true;
	}

	public User getAuthBy() {
		return authBy;
	}

	private Long getDiscById(){
		return discBy==null?null:discBy.getId();
	}

	public void setOrder(CustomerOrder order) {
		this.order = order;
		updated = true;
	}

	public CustomerOrder getOrder() {
		return order;
	}  

	/**
	 * True only for an object of this class or a subclass with the same name and description (both
	 * passed through getNonNullValue), the same amount, and the very same User instances, since
	 * users are compared with ==.
	 */
	public boolean isEquivalent(Object obj) {
		boolean equivalent = false;
		if (this.getClass().isInstance(obj)) {
			CustomerOrderDiscount disc = (CustomerOrderDiscount)obj;
			equivalent = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(disc.getName()))
					&& this.amount == disc.getAmount() 
					&& this.discBy == disc.getDiscBy()
					&& this.authBy == disc.getAuthBy() 
					&& StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(disc.getDescription()));
		} else {
			equivalent = false;
		}
		return equivalent;
	}

	/**
	 * Copies name, description and amount from a Discount and takes the two users; it assigns
	 * fields directly, so updated is left unchanged.
	 */
	public void copy(Discount discount, User discBy, User authBy) {
		this.name = discount.getName();
		this.description = discount.getDescription();
		this.amount = discount.getAmount();
		this.discBy = discBy;
		this.authBy = authBy;
	}
}
