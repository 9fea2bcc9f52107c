/*
 * Records a menu item's display name, optional recipe id and available count, with a map form for
 * storage or transfer. Items are ordered by name so they can be kept in sorted sets.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AvailabilityItem extends MappableAdapter implements Comparable<AvailabilityItem> {

    private String name;
    private Long recipe;
    private int available;

    public AvailabilityItem() {
    }

    public AvailabilityItem(com.selnoto.Item item) {
        // When a recipe is present it supplies both the name and the id; without one, the item's
        // own name is used and recipe stays null.
        this.name = item.getRecipe() != null ? item.getRecipe().getName() : item.getName();
        this.recipe = item.getRecipe() != null ? Long.valueOf(item.getRecipe().getId()) : null;
        // Negative stock becomes 0; otherwise the stored value is divided by 100 and rounded down,
        // so 250 -> 2 and 99 -> 0.
        this.available = item.getAvailable().intValue() < 0 ? 0 : (int) Math.floor((item.getAvailable().doubleValue() / 100.0));
    }

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        setName(factory.getString(m, "name"));
        // setRecipe takes a primitive long, so going through it would unbox a null recipe and
        // throw; the field is therefore set directly.
        this.recipe = factory.getLong(m, "recipe");
        setAvailable(factory.getInteger(m, "available"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map m = super.write(factory, forStorage);

        factory.put(m, "name", getName());
        factory.put(m, "recipe", getRecipe());
        factory.put(m, "available", getAvailable());

        return m;
    }

    /**
     * Compares names only, so the name must be non-null for any item placed in a sorted set, or
     * compareTo throws NullPointerException; items with equal names count as the same item.
     */
    @Override
    public int compareTo(AvailabilityItem o) {
        return getName().compareTo(o.getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRecipe(long recipe) {
        this.recipe = recipe;
    }

    public Long getRecipe() {
        return recipe;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getAvailable() {
        return available;
    }

}
