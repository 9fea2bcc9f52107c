/*
 * A named group of stores that tracks its members, saves them as a list of store id strings, and
 * blocks deleting any store that belongs to it. Each added store registers the group as a
 * delete-veto listener on that store's serializer. deleting throws when the store being deleted is
 * a member.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.NONE)
public class CustomerStoreGroup extends SerializableAdapter implements DeleteVetoListener {

	protected Vector<Store> stores = new Vector<Store>();
	
	public CustomerStoreGroup() {
	}

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		// A missing stores key is treated as an empty list, which empties the group.
		List<String> storeList = (List<String>)(map.get("stores") == null ? new ArrayList() : map.get("stores"));
		ArrayList<Store> removableStores = new ArrayList<Store>();
		// Members absent from the incoming id list are collected first and removed afterwards, so
		// the vector is not changed while it is being iterated.
		for (Store store : getStores()) {
			if (!storeList.contains(Long.toString(store.getId()))) {
				removableStores.add(store);
			}
		}
		for (Store store : removableStores) {
			remove(store);
		}
		// Each listed store is then added; add skips stores already present, so existing members
		// stay in place.
		for (String storeId : storeList) {
			Store store = factory.get(Store.class, storeId, 
					factory.getString(map, "@url"));
			add(store);
		}
	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		// An empty group writes no stores key at all, which read treats the same as an empty list.
		if (!stores.isEmpty()) {
			ArrayList<String> list = new ArrayList<String>();
			map.put("stores", list);
			for (Store store : getStores()) {
				list.add(Long.toString(store.getId()));
			}
		}
		return map;
	}

	public synchronized void add(Store store) {
		if (store != null && !stores.contains(store)) {
			stores.addElement(store);
			store.getSerializer().addDeleteVetoListener(this);
			updated = true;
		}
	}
	
	public synchronized void remove(Store store) {
		if (stores.remove(store)) {
			updated = true;
		}
	}

	public synchronized void removeAllStores() {
		if (stores.size() > 0) {
			stores.removeAllElements();
			updated = true;
		}
	}

	public boolean contains(Store store) {
		return stores.contains(store);
	}
	
	@JsonProperty
	public Vector<Store> getStores() {
		return stores;
	}

	@JsonIgnore
	public int getStoreCount() {
		return stores.size();
	}
	
	@JsonIgnore
	public String getStoreIds() {
		StringBuilder sb = new StringBuilder();
		Enumeration e = stores.elements();
		while(e.hasMoreElements()) {
			Store s = (Store)e.nextElement();
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(s.getId());
		}
		return sb.toString();
	}

	/**
	 * Deleting a member store throws with the store's name and the group's name filled into the
	 * message; any other source passes.
	 */
	public void deleting(EventObject event) throws DeleteVetoException {
		Object obj = event.getSource();
		if (obj instanceof Store && stores.contains(obj)) {
			String[] parms = {((Store)obj).getName(), getName()};
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("STORE_GROUP_STORE_X_IS_PART_OF_STORE_GROUP_Y", parms));
		}
	}

}
