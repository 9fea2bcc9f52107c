/*
 * Holds the state of an order split and converts it to and from a nested map through
 * MappingFactory. read sets the scalar fields first, then rebuilds each nested collection only
 * when its key is present, creating SplitItemInfo, SplitOrderPropChange and Order children through
 * factory.create. write mirrors this and leaves out any collection that is null or empty. The two
 * nested static classes follow the same read/write pattern, one for a split item line and one for
 * a per-order property change. orderDetailView and finalOrderIndex take no part in read or write,
 * so they exist only in memory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplitOrderInfo extends MappableAdapter {
	protected String remoteId;
	/**
	 * Starts true, but read replaces it with whatever factory.getBoolean yields for the
	 * "canSplitBySeats" key.
	 */
	protected boolean canSplitBySeats = true;
	protected boolean splitBySeats;
	protected ArrayList<String> splitBySeatsGeneratedRemoteIds;
	
	protected ArrayList<SplitItemInfo> splitItems;	
	/**
	 * Keys come from the keys of the "orderPropChanges" map; read creates one SplitOrderPropChange
	 * per entry.
	 */
	protected HashMap<String, SplitOrderPropChange> orderPropChanges;

	protected ArrayList<Order> orders;
	protected int orderDetailView;
	protected int finalOrderIndex = 0;
	protected String printerConnType;
	protected String printerUrl;

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		setRemoteId(factory.getString(map, "remoteId"));
		setCanSplitBySeats(factory.getBoolean(map, "canSplitBySeats"));		
		setSplitBySeats(factory.getBoolean(map, "splitBySeats"));
		setPrinterConnType(factory.getString(map, "printerConnType"));
		setPrinterUrl(factory.getString(map, "printerUrl"));

		// A missing or null key leaves the field as it was, which is null on a new object. Because
		// write skips empty lists, an empty list does not survive a round trip: [] is not written,
		// so after read the field is still null.
		if (map.get("splitBySeatsGeneratedRemoteIds") != null) {
			splitBySeatsGeneratedRemoteIds = new ArrayList<String>();
			// The value must be an ArrayList or the cast throws. The loop variable shadows the
			// remoteId field, so inside the loop it names the element. The elements are copied
			// into a new list instead of keeping the map's own list.
			for (String remoteId : (ArrayList<String>) map.get("splitBySeatsGeneratedRemoteIds")) {
				splitBySeatsGeneratedRemoteIds.add(remoteId);
			}
		}
		
		if (map.get("splitItems") != null) {
			splitItems = new ArrayList<SplitItemInfo>();
			// Each element must itself be a Map. Any exception from factory.create propagates out
			// of read, and the fields set before it keep their new values.
			for (Map m : (ArrayList<Map>) map.get("splitItems")) {
				splitItems.add(factory.create(SplitItemInfo.class, m));
			}
		}
		
		if (map.get("orderPropChanges") != null) {
			orderPropChanges = new HashMap<String, SplitOrderInfo.SplitOrderPropChange>();
			// Expects a Map from String to a nested Map. Entries are added in the source map's
			// iteration order, and keys cannot repeat because they come from a map.
			for (Map.Entry<String, Map> entry :  ((Map<String, Map>) map.get("orderPropChanges")).entrySet()) {
				orderPropChanges.put(entry.getKey(), factory.create(SplitOrderInfo.SplitOrderPropChange.class, entry.getValue()));
			}
		}
		
		if (map.get("orders") != null) {
			orders = new ArrayList<Order>();
			for (Map m : (ArrayList<Map>) map.get("orders")) {
				orders.add(factory.create(Order.class, m));
			}
		}

	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		// Scalar fields go through factory.put, while the lists below are stored with map.put
		// directly.
		Map map = super.write(factory, forStorage);
		factory.put(map, "remoteId", getRemoteId());
		factory.put(map, "canSplitBySeats", getCanSplitBySeats());		
		factory.put(map, "splitBySeats", isSplitBySeats());
		factory.put(map, "printerConnType", getPrinterConnType());
		factory.put(map, "printerUrl", getPrinterUrl());
		if (splitBySeatsGeneratedRemoteIds != null && !splitBySeatsGeneratedRemoteIds.isEmpty()) {
			// The field's own list object is stored, not a copy, so later changes to
			// splitBySeatsGeneratedRemoteIds also show up in the returned map.
			map.put("splitBySeatsGeneratedRemoteIds", splitBySeatsGeneratedRemoteIds);
		}
		
		if (splitItems != null && !splitItems.isEmpty()) {
			ArrayList<Map> list = new ArrayList<Map>();	
			// The list is put into the map before it is filled. The same list object is then
			// populated, so the map ends up with every entry.
			map.put("splitItems", list);
			for (SplitItemInfo splitItemInfo : splitItems) {
				list.add(splitItemInfo.write(factory, forStorage));
			}
			
		}

		if (orderPropChanges != null && !orderPropChanges.isEmpty()) {
			// Turning the property-change map into map form is delegated to ObjectMapper.generate.
			map.put("orderPropChanges", ObjectMapper.generate(factory, orderPropChanges));
		}
		
		if (orders != null && !orders.isEmpty()) {
			ArrayList<Map> list = new ArrayList<Map>();	
			map.put("orders", list);
			for (Order order : orders) {
				list.add(order.write(factory, forStorage));
			}
			
		}
		return map;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}	
	
	public boolean getCanSplitBySeats() {
		return canSplitBySeats;
	}

	public void setCanSplitBySeats(boolean canSplitBySeats) {
		this.canSplitBySeats = canSplitBySeats;
	}	
	
	public boolean isSplitBySeats() {
		return splitBySeats;
	}

	public void setSplitBySeats(boolean splitBySeats) {
		this.splitBySeats = splitBySeats;
	}

	public ArrayList<String> getSplitBySeatsGeneratedRemoteIds() {
		return splitBySeatsGeneratedRemoteIds;
	}

	public void setSplitBySeatsGeneratedRemoteIds(ArrayList<String> splitBySeatsGeneratedRemoteIds) {
		this.splitBySeatsGeneratedRemoteIds = splitBySeatsGeneratedRemoteIds;
	}

	public ArrayList<SplitItemInfo> getSplitItems() {
		return splitItems;
	}

	public void setSplitItems(ArrayList<SplitItemInfo> splitItems) {
		this.splitItems = splitItems;
	}

	public ArrayList<Order> getOrders() {
		return orders;
	}

	public void setOrders(ArrayList<Order> orders) {
		this.orders = orders;
	}

	public HashMap<String, SplitOrderPropChange> getOrderPropChanges() {
		return orderPropChanges;
	}

	public void setOrderPropChanges(HashMap<String, SplitOrderPropChange> orderPropChanges) {
		this.orderPropChanges = orderPropChanges;
	}

	public int getOrderDetailView() {
		return orderDetailView;
	}
	
	public void setOrderDetailView(int orderDetailView) {
		this.orderDetailView = orderDetailView;
	}
	
	public int getFinalOrderIndex() {
		return finalOrderIndex;
	}
	
	public void setFinalOrderIndex(int finalOrderIndex) {
		this.finalOrderIndex = finalOrderIndex;
	}
	
	/**
	 * Describes one item line of a split using seven keys; on write, splitRemoteIds is left out
	 * when it is null or empty.
	 */
	static public class SplitItemInfo extends MappableAdapter {
		protected int quantity;
		protected String remoteId;
		protected String generatedRemoteId;
		protected String originalRemoteId;
		protected ArrayList<String> splitRemoteIds;
		protected String sourceOrderName;
		protected String destOrderName;
		
		@Override
		public void read(MappingFactory factory, Map map) throws Exception {
			super.read(factory, map);
			setQuantity(factory.getInteger(map, "quantity"));
			setRemoteId(factory.getString(map, "remoteId"));
			setGeneratedRemoteId(factory.getString(map, "generatedRemoteId"));
			setOriginalRemoteId(factory.getString(map, "originalRemoteId"));
			if (map.get("splitRemoteIds") != null) {
				// Cast to List rather than ArrayList, so any List value is accepted and copied
				// into a fresh ArrayList. Without the key, the field keeps its current value.
				setSplitRemoteIds(new ArrayList<String>((List<String>)map.get("splitRemoteIds")));
			}
			setSourceOrderName(factory.getString(map, "sourceOrderName"));
			setDestOrderName(factory.getString(map, "destOrderName"));
		}

		@Override
		public Map write(MappingFactory factory, boolean forStorage) {
			Map map = super.write(factory, forStorage);
			factory.put(map, "quantity", getQuantity());
			factory.put(map, "remoteId", getRemoteId());
			factory.put(map, "generatedRemoteId", getGeneratedRemoteId());
			factory.put(map, "originalRemoteId", getOriginalRemoteId());
			if (splitRemoteIds != null && !splitRemoteIds.isEmpty()) {
				// Stored by reference, as in the outer write, so the map shares this list.
				map.put("splitRemoteIds", splitRemoteIds);
			}
			factory.put(map, "sourceOrderName", getSourceOrderName());
			factory.put(map, "destOrderName", getDestOrderName());
			return map;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public String getRemoteId() {
			return remoteId;
		}

		public void setRemoteId(String remoteId) {
			this.remoteId = remoteId;
		}

		public String getGeneratedRemoteId() {
			return generatedRemoteId;
		}

		public void setGeneratedRemoteId(String generatedRemoteId) {
			this.generatedRemoteId = generatedRemoteId;
		}

		public String getOriginalRemoteId() {
			return originalRemoteId;
		}

		public void setOriginalRemoteId(String originalRemoteId) {
			this.originalRemoteId = originalRemoteId;
		}

		public ArrayList<String> getSplitRemoteIds() {
			return splitRemoteIds;
		}

		public void setSplitRemoteIds(ArrayList<String> splitRemoteIds) {
			this.splitRemoteIds = splitRemoteIds;
		}

		public String getSourceOrderName() {
			return sourceOrderName;
		}
		
		public void setSourceOrderName(String sourceOrderName) {
			this.sourceOrderName = sourceOrderName;
		}

		public String getDestOrderName() {
			return destOrderName;
		}

		public void setDestOrderName(String destOrderName) {
			this.destOrderName = destOrderName;
		}

	}
	
	/**
	 * A per-order property change made of a name and a seat count, held by SplitOrderInfo under a
	 * string key.
	 */
	static public class SplitOrderPropChange extends MappableAdapter {

		protected String name;
		protected int seats;

		@Override
		public void read(MappingFactory factory, Map map) throws Exception {
			super.read(factory, map);
			setName(factory.getString(map, "name"));
			setSeats(factory.getInteger(map, "seats"));
		}

		@Override
		public Map write(MappingFactory factory, boolean forStorage) {
			Map map = super.write(factory, forStorage);
			factory.put(map, "name", getName());
			factory.put(map, "seats", getSeats());
			return map;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getSeats() {
			return seats;
		}

		public void setSeats(int seats) {
			this.seats = seats;
		}
	}

	public String getPrinterConnType() {
		return printerConnType;
	}

	public void setPrinterConnType(String printerConnType) {
		this.printerConnType = printerConnType;
	}

	public String getPrinterUrl() {
		return printerUrl;
	}

	public void setPrinterUrl(String printerUrl) {
		this.printerUrl = printerUrl;
	}
}
