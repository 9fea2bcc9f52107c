/*
 * Payload for a Shrink record made up of a user, a reason number, a free-text description, a
 * recipe number and an int quantity. It is converted to and from a map through a MappingFactory,
 * with matching keys on both sides.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Shrink extends MappableAdapter {
    /**
     * The three long fields and quantity are primitives, so they default to 0 and cannot be null.
     */
    protected long user;
    protected long reason;
    protected String description;
    protected long recipe;
    protected int quantity;

    /**
     * The getLong and getInteger results go to primitive setters, so a null for a missing key
     * would throw NullPointerException when unboxed.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setUser(factory.getLong(map, "user"));
        setReason(factory.getLong(map, "reason"));
        setDescription(factory.getString(map, "description"));
        setRecipe(factory.getLong(map, "recipe"));
        setQuantity(factory.getInteger(map, "quantity"));
    }

    /**
     * Every field is written in both storage and transfer modes, since forStorage only reaches the
     * superclass.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "user", getUser());
        factory.put(map, "reason", getReason());
        factory.put(map, "description", getDescription());
        factory.put(map, "recipe", getRecipe());
        factory.put(map, "quantity", getQuantity());
        return map;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public long getReason() {
        return reason;
    }

    public void setReason(long reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRecipe() {
        return recipe;
    }

    public void setRecipe(long recipe) {
        this.recipe = recipe;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
