/*
 * Flattens a customer order into a summary with an id, name, tax, totals, creation date and a list
 * of line items, and copies that summary to and from a map. The order constructor turns each
 * active selection into one item at a per-unit price, then adds each discount as a single negative
 * item after them. read and write nest the items as a list of maps handled by NosherItem.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class NosherOrder extends MappableAdapter {
    protected String id;
    protected String name;
    protected long tax;
    protected long total;
    protected long paid;
    protected Date created;
    /**
     * Stays null until a selection or discount is added, so an order with neither leaves no item
     * list at all.
     */
    protected ArrayList<NosherItem> items;

    public NosherOrder() {
    }

    public NosherOrder(CustomerOrder order) {
        // A null order gives the same empty object as the no-argument constructor.
        if (order != null) {
            long gratSuggested = order.getGratuitySuggested();
            long grat = order.getGratuity();
            id = "RID-" + order.getRemoteId();
            name = order.getName();
            tax = order.getTax();
            // Gratuities are folded in. A total of 1000 with a suggested gratuity of 150 becomes
            // 1150, and 500 paid plus 100 of gratuity becomes 600 paid.
            total = order.getTotal() + gratSuggested;
            paid = order.getAmountPaid() + grat;
            created = order.getDateCreated();
            for (MainSelection selection : order.getActiveSelections()) {
                NosherItem item = new NosherItem();
                if (items == null) {
                    items = new ArrayList<>();
                }
                item.setName(selection.getName());
                item.setQuantity(selection.getQuantity());
                // The line charge is split back into a unit price. With integral values, a charge
                // of 1000 over quantity 3 gives 333 and the remainder is dropped.
                item.setPrice(selection.getCharge() / selection.getQuantity());
                items.add(item);
            }
            for (CustomerOrderDiscount customerOrderDiscount : order.getDiscounts()) {
                NosherItem discount = new NosherItem();
                if (items == null) {
                    items = new ArrayList<>();
                }
                discount.setName(customerOrderDiscount.getName());
                discount.setQuantity(1);
                // Each discount is one unit priced at its amount negated, so a discount of 200
                // appears as an item costing -200.
                discount.setPrice(-customerOrderDiscount.getAmount());
                items.add(discount);
            }
        }
    }

    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        setId(factory.getString(mapped, "id"));
        setName(factory.getString(mapped, "name"));
        setTax(factory.getLong(mapped, "tax"));
        setTotal(factory.getLong(mapped, "total"));
        setPaid(factory.getLong(mapped, "paid"));
        setCreated(factory.getDate(mapped, "created"));
        if (mapped.get("items") != null) {
            ArrayList<NosherItem> list = new ArrayList<>();
            // The items value must be an ArrayList of maps, since it is cast to that class. Each
            // map becomes a NosherItem through the factory.
            for (Map m : (ArrayList<Map>) mapped.get("items")) {
                list.add(factory.create(NosherItem.class, m));
            }
            setItems(list);
        }
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        factory.put(mapped, "id", getId());
        factory.put(mapped, "name", getName());
        factory.put(mapped, "tax", getTax());
        factory.put(mapped, "total", getTotal());
        factory.put(mapped, "paid", getPaid());
        factory.put(mapped, "created", getCreated());
        // Null or empty items write no items key, so reading that map back keeps the previous
        // list.
        if (items != null && !items.isEmpty()) {
            ArrayList<Map> list = new ArrayList<>();
            mapped.put("items", list);
            for (NosherItem item : items) {
                list.add(item.write(factory, forStorage));
            }
        }
        return mapped;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getPaid() {
        return paid;
    }

    public void setPaid(long paid) {
        this.paid = paid;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ArrayList<NosherItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<NosherItem> items) {
        this.items = items;
    }
}
