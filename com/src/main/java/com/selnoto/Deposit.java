/*
 * A deposit received from a customer: the amount, the part still available, and the users who
 * received it and voided it, mapped to and from a key/value map. Users and the customer are
 * written as ids and looked up again by id on read.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class Deposit extends SerializableAdapter {

	protected int type = 6;
	protected long amount = (long) 0;
	protected long available = (long) 0;
	protected String account = null;
	protected String approval = null;
	protected String reference = null;
	protected User receivedBy = null;
	protected User voidBy = null;
	protected Customer customer;
	
	protected Deposit(){
	}
	
	public Deposit(User receivedBy, Customer customer){
		this.receivedBy = receivedBy;
		this.customer = customer;
	}

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		// setAmount runs before setAvailable because it also shifts available; the later
		// setAvailable then replaces that value with the stored one.
		setType(factory.getInteger(map, "type"));
		setAmount(factory.getLong(map, "amount"));
		setAvailable(factory.getLong(map, "available"));
		setApproval((String)map.get("approval"));
		setReference((String)map.get("reference"));
		// receivedBy and customer are assigned directly and so do not raise updated, while voidBy
		// goes through its setter.
		if (map.get("receivedBy") != null) {
			receivedBy = factory.get(User.class, factory.getLong(map, "receivedBy"), factory.getString(map, "@url"));
		}
		if (map.get("voidBy") != null) {
			setVoidBy(factory.get(User.class, factory.getLong(map, "voidBy"), factory.getString(map, "@url")));
		}
		if (map.get("customer") != null) {
			customer = factory.get(Customer.class, factory.getLong(map, "customer"), factory.getString(map, "@url"));
		}
	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		factory.put(map, "type", getType());
		factory.put(map, "amount", getAmount());
		factory.put(map, "available", getAvailable());
		factory.put(map, "approval", getApproval());
		factory.put(map, "reference", getReference());
		if (getReceivedBy() != null) {
			factory.put(map, "receivedBy", getReceivedBy().getId());
		}
		if (getVoidBy() != null) {
			factory.put(map, "voidBy", getVoidBy().getId());
		}
		if (getCustomer() != null) {
			factory.put(map, "customer", getCustomer().getId());
		}
		return map;
	}

	public Customer getCustomer() {
		return customer;
	}
	
	public User getReceivedBy(){
		return receivedBy;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Keeps the used part fixed, so available drops by the amount's decrease. For example, with
	 * amount 100 and available 40, setAmount(70) leaves available at 10.
	 */
	public void setAmount(long amount) {
		available -= (this.amount - amount);
		this.amount = amount;
		updated = true;
	}

	public long getAmount() {
		return amount;
	}

	public void setAvailable(long available) {
		this.available = available;
		updated = true;
	}
	
	public void setVoidBy(User manager) {
		voidBy = manager;
		updated = true;
	}

	/**
	 * A voided deposit reports nothing available, whatever the stored value; write uses this
	 * getter, so a voided deposit is written with available 0.
	 */
	public long getAvailable() {
		return voidBy == null ? this.available : 0;
	}
	
	public void setAccount(String account) {
		this.account = account;
		updated = true;
	}

	public String getAccount() {
		return account;
	}

	public void setReference(String reference) {
		this.reference = reference;
		updated = true;
	}

	public String getReference() {
		return reference;
	}

	public void setApproval(String approval) {
		this.approval = approval;
		updated = true;
	}

	public String getApproval() {
		return approval;
	}

	public User getVoidBy(){
		return voidBy;
	}
	
	public boolean isVoid() {
		return voidBy != null;
	}
}
