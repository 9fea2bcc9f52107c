/*
 * Maps seven fields to and from a MappingFactory map, using each field's own name as its key: user
 * and terminal ids, an order remote id, approval, reference number, bar code and an
 * unadjusted-only flag.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class TipAdjustInfo extends MappableAdapter {
	protected Long user;
	protected Long terminal;
	protected String orderRemoteId;
	protected String approval;
	protected String referenceNumber;
	protected String barCode;		
	protected boolean unadjustedOnly;

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		// read adds no checks of its own; each value is passed to its setter exactly as the
		// factory returns it.
		super.read(factory, map);
		setUser(factory.getLong(map, "user"));
		setTerminal(factory.getLong(map, "terminal"));
		setOrderRemoteId(factory.getString(map, "orderRemoteId"));
		setApproval(factory.getString(map, "approval"));
		setReferenceNumber(factory.getString(map, "referenceNumber"));
		setBarCode(factory.getString(map, "barCode"));
		// Replaces the default false with whatever factory.getBoolean returns for the
		// "unadjustedOnly" key.
		setUnadjustedOnly(factory.getBoolean(map, "unadjustedOnly"));
	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		// Uses the same seven keys as read and writes each one through factory.put, with no
		// empty-value filtering in this class.
		Map map = super.write(factory, forStorage);
		factory.put(map, "user", getUser());
		factory.put(map, "terminal", getTerminal());
		factory.put(map, "orderRemoteId", getOrderRemoteId());
		factory.put(map, "approval", getApproval());
		factory.put(map, "referenceNumber", getReferenceNumber());
		factory.put(map, "barCode", getBarCode());
		factory.put(map, "unadjustedOnly", isUnadjustedOnly());
		return map;
	}

	public Long getUser() {
		return user;
	}

	public void setUser(Long user) {
		this.user = user;
	}

	public Long getTerminal() {
		return terminal;
	}

	public void setTerminal(Long terminal) {
		this.terminal = terminal;
	}

	public String getOrderRemoteId() {
		return orderRemoteId;
	}

	public void setOrderRemoteId(String orderRemoteId) {
		this.orderRemoteId = orderRemoteId;
	}

	public String getApproval() {
		return approval;
	}

	public void setApproval(String approval) {
		this.approval = approval;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public boolean isUnadjustedOnly() {
		return unadjustedOnly;
	}

	public void setUnadjustedOnly(boolean unadjustedOnly) {
		this.unadjustedOnly = unadjustedOnly;
	}
}
