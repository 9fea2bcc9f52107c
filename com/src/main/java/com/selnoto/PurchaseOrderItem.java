/*
 * One line of a purchase order: an ingredient, order size, quantity, unit price and yield, charged
 * at quantity times unit price. The constructor is protected, and PurchaseOrder.add builds one
 * only after checking the ingredient.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Measurement;

public class PurchaseOrderItem extends SerializableAdapter {
    int quantity = 1;
    long unitPrice = 0;
    
    Ingredient ingredient = null;
    Measurement orderSize = null;

    int yield = 100;
    
    protected PurchaseOrderItem(Ingredient ingredient, String description, Measurement orderSize, int quantity, long unitPrice, int yield) {
        // description is not declared in this class, so it comes from the superclass chain.
        this.description = description;
        this.quantity = quantity;
        this.unitPrice = unitPrice;    
        this.ingredient = ingredient;
        this.orderSize = orderSize;
        this.yield = yield;
    }

    public Measurement getOrderSize() {
        return orderSize;
    }

    /**
     * The int quantity is widened to long before multiplying; quantity 3 at unit price 250 gives
     * 750.
     */
    public long getCharge() {
        return quantity * unitPrice;
    }
 
    public int getQuantity() {
        return quantity;
    }

    public long getUnitPrice() {
        return unitPrice;
    }

    public Ingredient getIngredient() {
        return ingredient;
    }

    public int getYield() {
        return yield;
    }
}
