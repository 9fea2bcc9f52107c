/*
 * Holds one petty-cash movement: the user who made it, the terminal and drawer, the amount, a
 * note, the time, a batch, a type, a currency and an interim-deposit flag. read fills the fields
 * from a property map through a MappingFactory, and write builds the matching map. User, terminal
 * and drawer are stored as ids and resolved back through factory.get. Setters raise the inherited
 * updated flag only when a value actually changes, and isNew reports true until
 * setSerialized(true) is called. equals and compareTo define identity and ordering over almost the
 * same set of fields.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;

import java.util.Date;
import java.util.Map;

public class CashInOutPettyCash extends SerializableAdapter  {

    /**
     * Drives isNew. Within this class only setSerialized changes it, so a record filled by read
     * still counts as new until the caller marks it.
     */
    protected boolean serialized = false;
    
    protected User user = null;
    
    protected Terminal terminal = null;
    
    protected CashDrawer cashDrawer = null;
    
    protected long amount = 0;
    
    protected String note = null;
    
    protected Date date = null;
    
    protected long batchId = 0;
    
    protected String type = null;
    
    protected boolean interimDeposit = false;
    
    protected String currencyCode = null;
    
    protected CashInOutPettyCash() {
        
    }
    
    public CashInOutPettyCash(User user, Terminal terminal, long amount, String note, Date date, long batchId, String type, boolean interimDeposit, String currencyCode) {
        this.user = user;
        this.terminal = terminal;
        this.amount = amount;
        // A null note becomes empty, so the note calls in equals and compareTo get a non-null
        // value on this side.
        this.note = (note == null) ? "" : note;
        this.date = DateUtils.stripMillis(date);
        this.batchId = batchId;
        this.type = type;
        this.interimDeposit = interimDeposit;
        this.currencyCode = currencyCode;
        // A newly built record starts flagged as updated, unlike one loaded by read, whose flag
        // comes from the map.
        updated = true;
    }
    
    @Override
    public void read(MappingFactory factory, Map properties) throws Exception {
        super.read(factory, properties);
        // Each reference is resolved only when its key is present. A missing key leaves the field
        // as it was, which is null on an instance made with the no-argument constructor.
        if(properties.get("user") != null) {
            this.user = factory.get(User.class, factory.getLong(properties, "user").longValue(), factory.getString(properties, "@url"));
        }
        if(properties.get("terminal") != null) {
            this.terminal = factory.get(Terminal.class, factory.getLong(properties, "terminal").longValue(), factory.getString(properties, "@url"));
        }
        if(properties.get("cashDrawer") != null) {
            // The drawer goes through setCashDrawer, which assigns only when the looked-up drawer
            // differs from the current one.
            this.setCashDrawer(factory.get(CashDrawer.class, factory.getLong(properties, "cashDrawer").longValue(), factory.getString(properties, "@url")));
        }
        this.amount = factory.getLong(properties, "amount");
        this.note = (String)properties.get("note");
        this.date = factory.getDate(properties, "date");
        this.setBatchId(factory.getLong(properties, "batchId"));
        this.setType((String)properties.get("type"));
        this.setInterimDeposit(factory.getBoolean(properties, "interimDeposit"));
        this.setCurrencyCode((String)properties.get("currencyCode"));
        // Must stay last: setBatchId, setType and the other setters above may have set updated to
        // true, and this line replaces that with the stored value.
        this.setUpdated(factory.getBoolean(properties, "updated"));
    }

    @Override
    public Map write(MappingFactory factory, boolean storage) {
        Map properties = super.write(factory, storage);
        factory.put(properties, "updated", isUpdated());
        // References are written as ids and left out when null, matching the presence checks in
        // read.
        if(getUser() != null) {
            factory.put(properties, "user", getUser().getId());
        }
        if(getTerminal() != null) {
            factory.put(properties, "terminal", getTerminal().getId());
        }
        if(getCashDrawer() != null) {
            factory.put(properties, "cashDrawer", getCashDrawer().getId());
        }
        factory.put(properties, "amount", getAmount());
        factory.put(properties, "note", getNote());
        factory.put(properties, "date", getDate());
        factory.put(properties, "batchId", getBatchId());
        factory.put(properties, "type", getType());
        factory.put(properties, "interimDeposit", isInterimDeposit());
        factory.put(properties, "currencyCode", getCurrencyCode());
        return properties;
    }
    
    public long getBatchId() {
        return batchId;
    }

    /**
     * Marks the record updated only on a real change, so writing 7 over 7 leaves the flag alone.
     */
    public void setBatchId(long batchId) {
        if(this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }
    
    public String getType() {
        return type;
    }
    
    protected void setType(String type) {
        // Null-aware change test: null to "X", "X" to null and "X" to "Y" all count as changes,
        // while "X" to "X" and null to null do not.
        if(this.type == null && type != null || this.type != null && type == null || 
                this.type != null && type != null && !this.type.equals(type)) {
            this.type = type;
            updated = true;
        }
    }
    
    public boolean isInterimDeposit() {
        return interimDeposit;
    }

    protected void setInterimDeposit(boolean interimDeposit) {
        if(this.interimDeposit != interimDeposit) {
            this.interimDeposit = interimDeposit;
            updated = true;
        }
    }
    
    public String getCurrencyCode() {
        return currencyCode;
    }
    
    protected void setCurrencyCode(String currencyCode) {
        // Same null-aware change test as setType.
        if(this.currencyCode == null && currencyCode != null || this.currencyCode != null && currencyCode == null || 
                this.currencyCode != null && currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }
    
    @Override
    public boolean isNew() {
        return !serialized;
    }
    
    public User getUser() {
        return this.user;
    }
    
    public Terminal getTerminal() {
        return this.terminal;
    }
    
    public CashDrawer getCashDrawer() {
        return this.cashDrawer;
    }
    
    public void setCashDrawer(CashDrawer cashDrawer) {
        // Same null-aware test, using CashDrawer.equals. Unlike the other setters, it does not
        // touch updated.
        if(this.cashDrawer == null && cashDrawer != null || this.cashDrawer != null && cashDrawer == null || 
                this.cashDrawer != null && cashDrawer != null && !this.cashDrawer.equals(cashDrawer)) {
            this.cashDrawer = cashDrawer;
        }
    }
    
    public long getAmount() {
        return this.amount;
    }
    
    public String getNote() {
        return this.note;
    }
    
    public Date getDate() {
        return this.date;
    }

    public void setSerialized(boolean serialized) {
        this.serialized = serialized;
    }
    
    @Override
    public boolean equals(Object obj) {
        // User and terminal are compared by id rather than by object, so records holding different
        // instances with the same ids can be equal. The cash drawer takes no part in the
        // comparison.
        boolean equal = false;
        if(obj instanceof CashInOutPettyCash) {
            if(((CashInOutPettyCash)obj).getUser().getId() == user.getId() &&
                    ((CashInOutPettyCash)obj).getTerminal().getId() == terminal.getId() && 
                    ((CashInOutPettyCash)obj).getAmount() == amount && 
                    ((CashInOutPettyCash)obj).getNote().equals(note) &&
                    ((CashInOutPettyCash)obj).getDate().equals(date) && 
                    ((CashInOutPettyCash)obj).getBatchId() == batchId && 
                    ((CashInOutPettyCash)obj).getType().equals(type) && 
                    ((CashInOutPettyCash)obj).getCurrencyCode().equals(currencyCode) && 
                    ((CashInOutPettyCash)obj).isInterimDeposit() == interimDeposit) {
                equal = true;
            }
        }
        return equal;
    }
    
    @Override
    public int compareTo(Object o) {
        int result = 0;
        // Equal records return 0 at once. Any object that is not a CashInOutPettyCash reaches the
        // ClassCastException, because equals is false for it.
        if(!equals(o)) {
            if(o instanceof CashInOutPettyCash) {
                // Keys are checked in this order: date in milliseconds, user, amount, type, note,
                // terminal, interim flag (false before true), then currency code. For example,
                // with the same date and user, amounts 500 and 700 give -1.
                result = (date.getTime() < ((CashInOutPettyCash)o).getDate().getTime()) ? -1 : (date.getTime() == ((CashInOutPettyCash)o).getDate().getTime()) ? 0 : 1;
                if(result == 0) {
                    result = user.compareTo(((CashInOutPettyCash)o).getUser());
                    if(result == 0) {
                        result = (amount < ((CashInOutPettyCash)o).getAmount()) ? -1 : (amount == ((CashInOutPettyCash)o).getAmount()) ? 0 : 1;
                        if(result == 0) {
                            result = type.compareTo(((CashInOutPettyCash)o).getType());
                            if(result == 0) {
                                result = note.compareTo(((CashInOutPettyCash)o).getNote());
                                if(result == 0) {
                                    result = terminal.compareTo(((CashInOutPettyCash)o).getTerminal());
                                    if(result == 0) {
                                        result = Boolean.valueOf(interimDeposit).compareTo(Boolean.valueOf(((CashInOutPettyCash)o).isInterimDeposit()));
                                        if(result == 0) {
                                            result = currencyCode.compareTo(((CashInOutPettyCash)o).getCurrencyCode());
                                            if(result == 0) {
                                                // The final tie-break on hashCode means unequal
                                                // records compare as 0 only when their hash codes
                                                // happen to match.
                                                result = (hashCode() < o.hashCode()) ? -1 : (hashCode() == o.hashCode()) ? 0 : 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                throw new ClassCastException();
            }
        }
        return result;
    }
}
