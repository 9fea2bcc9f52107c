/*
 * Describes a kind of petty-cash movement, identified by its name and carrying a sign that marks
 * it as credit, debit or unspecified. read and write add the creditDebit value to the map handled
 * by SerializableAdapter. deleted reacts only to a deletion event whose source is this object.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public class CashInOutPettyCashType extends SerializableAdapter {
    
    public static final int CREDIT = 1;
    
    public static final int UNSPECIFIED = 0;
    
    public static final int DEBIT = -1;
    
    protected int creditDebit = UNSPECIFIED;
    
    public void setCreditDebit(int creditDebit) {
        if (this.creditDebit != creditDebit) {
            this.creditDebit = creditDebit;
            updated = true;
        }
    }

    public int getCreditDebit() {
        return creditDebit;
    }
    
    @Override
    public void read(MappingFactory factory, Map properties) throws Exception {
        super.read(factory, properties);
        // Goes through the setter, so a stored value that differs from the current one also sets
        // updated.
        setCreditDebit(factory.getInteger(properties, "creditDebit"));
    }

    @Override
    public Map write(MappingFactory factory, boolean storage) {
        Map properties = super.write(factory, storage);
        factory.put(properties, "creditDebit", getCreditDebit());
        return properties;
    }
    
    @Override
    public void deleted(EventObject event) {
        // Events from other sources are ignored. A Date payload marks the type disabled at that
        // time. Any other payload resets both timestamps to now and the id to -1. In both cases
        // updated is cleared.
        if(event.getSource() == this) {
            if(event.getData() != null && event.getData() instanceof Date) {
                this.disabled = (Date)event.getData();
                this.dateUpdated = (Date)event.getData();
            } else {
                Date date = new Date();
                this.dateCreated = date;
                this.dateUpdated = date;
                this.id = -1L;
            }
            updated = false;
        }
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }
        boolean equal = false;
        // Accepts a subclass or superclass instance and compares names only, so two types with
        // null names are equal.
        if(object != null && (this.getClass().isInstance(object) || object.getClass().isInstance(this))) {
            if(this.name == null) {
                if(((SerializableAdapter)object).getName() == null) {
                    equal = true;
                }
            } else if(this.name.equals(((SerializableAdapter)object).getName())) {
                equal = true;
            }
        }
        return equal;
    }
    
    @Override
    public String toString() {
        return getName();
    }
}
