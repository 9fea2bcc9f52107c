/*
 * Keeps a per-currency count of each amount held (amount to count, both as numbers) together with
 * the list of deposit and withdrawal records that produced those counts. Records built by the
 * public addDepositWithdrawal overloads pass through one private merge method, which folds each
 * record's counts into breakDown and appends it, while initDepositWithdrawal and initBreakDown set
 * the list and counts directly without merging. read and write turn both structures into maps with
 * string keys and back, and empty posts negated counts as reset records. Each mutator sets the
 * inherited updated flag.
 */
package com.selnoto;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class Safe extends SerializableAdapter {
    
    protected boolean useBreakDown = true;
    /**
     * Outer key is the currency code; each inner map goes from an amount to how many of it are
     * held, and a count that sums to zero is removed rather than kept as 0.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> breakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected Vector<DepositWithdrawal> depositWithdrawals = new Vector<DepositWithdrawal>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        breakDown.clear();
        if (data.get("breakDown") != null) {
            // Inner keys and values arrive as strings and are parsed, so a non-numeric entry
            // throws NumberFormatException out of read.
            for (Entry<String,Map<String, String>> entry : ((Map<String,Map<String, String>>)data.get("breakDown")).entrySet()) {
                TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
                for (Entry<String, String> e : entry.getValue().entrySet()) {
                    m.put(Long.parseLong(e.getKey()), Integer.parseInt(e.getValue()));
                }
                breakDown.put(entry.getKey(), m);
            }
        }
        if (data.get("depositWithdrawals") != null) {
            for (Map d : ((ArrayList<Map>)data.get("depositWithdrawals"))) {
                DepositWithdrawal depositWithdrawal = new DepositWithdrawal();
                // The safe's own "@url" is written into each record's map so the terminal and user
                // lookups in the record's read resolve against the same url as the safe.
                factory.put(d, "@url", factory.getString(data, "@url"));
                depositWithdrawal.read(factory, d);
                // Each record not already held only joins the list; its counts are already part
                // of the restored breakDown. A held one goes through the merge path, which only
                // gives it the record's id.
                if (!depositWithdrawals.contains(depositWithdrawal)) {
                    depositWithdrawals.addElement(depositWithdrawal);
                } else {
                    addDepositWithdrawal(depositWithdrawal);
                }
            }
        } else {
            // Records already held are kept when the data has a list; only a data map without
            // "depositWithdrawals" clears them.
            depositWithdrawals.clear();
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map data = super.write(factory, forStorage);
        // An empty breakDown writes no "breakDown" key, which read then treats the same as an
        // empty map.
        if (!breakDown.isEmpty()) {
            HashMap m = new HashMap<String, Map>();
            data.put("breakDown", m);
            for (Entry<String,TreeMap<Long, Integer>> entry : breakDown.entrySet()) {
                Map entries = new HashMap<String, String>();
                m.put(entry.getKey(), entries);
                for (Entry<Long, Integer> e : entry.getValue().entrySet()) {
                    // Keys and counts are written as strings, matching the Long.parseLong and
                    // Integer.parseInt in read.
                    entries.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        if (!depositWithdrawals.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            data.put("depositWithdrawals", list);
            for (DepositWithdrawal depositWithdrawal : depositWithdrawals) {
                list.add(depositWithdrawal.write(factory, forStorage));
            }
        }        
        return data;
    }

    public boolean useBreakDown() {
        return useBreakDown;
    }
    
    public void setUseBreakDown(boolean useBreakDown) {
        if (this.useBreakDown != useBreakDown) {
            this.useBreakDown = useBreakDown;
            updated = true;
        }
    }
    
    public Set<String> getCurrencyCodes() {
        // This is the TreeMap's live key view, so it follows later additions and removals of
        // currencies.
        return breakDown.keySet();
    }
    
    public TreeMap<Long, Integer> getBreakDown(String currencyCode) {
        // A currency code with no counts gives an empty map.
        return new TreeMap<Long, Integer>(breakDown.containsKey(currencyCode) ? breakDown.get(currencyCode) : new TreeMap<Long, Integer>());
    }
    
    public boolean isBreakDownEmpty() {
        return breakDown.isEmpty();
    }
    
    /**
     * The passed map is stored as is, with no merge into existing counts and no record added.
     */
    public void initBreakDown(String currencyCode, TreeMap<Long, Integer> breakDown) {
        this.breakDown.put(currencyCode, breakDown);
        updated = true;
    }
    
    /**
     * Unlike addDepositWithdrawal, the record's counts are not added into breakDown; this pairs
     * with initBreakDown when both counts and records are already known.
     */
    public DepositWithdrawal initDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated, TreeMap<Long, Integer> breakDown) {
        DepositWithdrawal dw = new DepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, dateCreated);
        dw.setBreakDown(breakDown);
        if (!depositWithdrawals.contains(dw)) {
             depositWithdrawals.addElement(dw);
            updated = true;
        }
        return dw;
    }

    /**
     * Splits a whole amount into units of 1 and 100, e.g. 1234 gives {1: 34, 100: 12} and -1234
     * gives {1: -34, 100: -12}, since Java's % keeps the sign of the dividend.
     */
    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, long amount) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        breakDown.put(1l, (int)(amount % 100));
        breakDown.put(100l, (int)((amount - (amount % 100))/100));
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, new Date(), breakDown);
    }

    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, TreeMap<Long, Integer> breakDown) {
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, new Date(), breakDown);
    }

    public DepositWithdrawal addDepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated, TreeMap<Long, Integer> breakDown) {
        DepositWithdrawal dw = new DepositWithdrawal(currencyCode, terminal, user, forcedBy, reset, dateCreated);
        dw.setBreakDown(breakDown);
        return addDepositWithdrawal(dw);
    }
    
    /**
     * Merges only a record not already in the list, as judged by DepositWithdrawal.equals, which
     * ignores the id. For each amount, the held count plus the record's count is stored, e.g. held
     * {100: 5} plus record {100: -2} gives {100: 3}, and plus {100: -5} removes the 100 key. A
     * record found equal to a held one changes no counts; the held instance is returned instead of
     * the passed one.
     */
    private DepositWithdrawal addDepositWithdrawal(DepositWithdrawal depositWithdrawal) {
        DepositWithdrawal dw = depositWithdrawal;
        if (!depositWithdrawals.contains(depositWithdrawal)) {
            TreeMap<Long, Integer> bd = breakDown.get(depositWithdrawal.getCurrencyCode());
            if (bd == null) {
                bd = new TreeMap<Long, Integer>();
                breakDown.put(depositWithdrawal.getCurrencyCode(), bd);
            }
            for (Long amount : depositWithdrawal.getBreakDown().keySet()) {
                int count = depositWithdrawal.getBreakDown().get(amount);
                Integer currentCount = bd.get(amount);
                int newCount = (currentCount == null ? 0 : currentCount.intValue()) + count;
                if (newCount != 0) {
                    bd.put(amount, newCount);
                } else {
                    bd.remove(amount);
                }
            }
            depositWithdrawals.addElement(depositWithdrawal);
            updated = true;
        } else {
            // Use the new ID
            long id = dw.getId();
            dw = depositWithdrawals.elementAt(depositWithdrawals.indexOf(dw));
            if (dw.isNew()) {
                // setId ignores -1, so a held record only takes the id when the incoming record
                // carries a real one.
                dw.setId(id);
            }
        }
        return dw;
    }

    /**
     * Only the list changes; the record's counts stay in breakDown.
     */
    public boolean removeDepositWithdrawal(DepositWithdrawal depositWithdrawal) {
        boolean removed = false;
        if (depositWithdrawals.remove(depositWithdrawal)) {
            removed = true;
            updated = true;
        }
        return removed;
    }
    
    public int getDepositWithdrawalCount() {
        return depositWithdrawals.size();
    }
    
    public Vector<DepositWithdrawal> getDepositWithdrawals() {
        // Returns the live Vector, so changes made through it bypass the updated flag and
        // breakDown.
        return depositWithdrawals;
    }

    /**
     * Counts in breakDown are left as they are; only the record history is dropped.
     */
    public void clearDepositWithdrawals() {
        depositWithdrawals.clear();
        updated = true;
    }

    public void clearDepositWithdrawals(Date before) {
        for (Iterator<DepositWithdrawal> iter = depositWithdrawals.iterator();iter.hasNext();) {
            DepositWithdrawal dw = iter.next();
            // Strictly earlier only: a record created exactly at before is kept.
            if (dw.getDateCreated().getTime() < before.getTime()) {
                iter.remove();
                updated = true;
            }
        }
    }
    
    public boolean hasNewDepositWithdrawals() {
        boolean found = false;
        // The loop stops at the first record whose id is still -1.
        for (Enumeration<DepositWithdrawal> e = depositWithdrawals.elements(); e.hasMoreElements() && !found;) {
            found = e.nextElement().isNew();
        }
        return found;
    }
    
    /**
     * Sums amount times count, e.g. {1: 34, 100: 12} gives 34 + 1200 = 1234; an unknown currency
     * gives 0.
     */
    public long getTotal(String currencyCode) {
        long total = 0l;
        TreeMap<Long, Integer> bd = breakDown.containsKey(currencyCode) ? breakDown.get(currencyCode) : new TreeMap<Long, Integer>();
    
        for (Long amount : bd.keySet()) {
            Integer count = bd.get(amount);
            total += amount * count;
        }
        return total;
    }
    
    /**
     * Returns a new map and leaves the argument untouched, e.g. multiplier -1 on {100: 3} gives
     * {100: -3}.
     */
    public TreeMap<Long,Integer> multiply(final int multiplier, TreeMap<Long, Integer> breakDown) {
        TreeMap<Long,Integer> result = new TreeMap<Long, Integer>();
    
        for (Long amount : breakDown.keySet()) {
            Integer count = breakDown.get(amount);
            result.put(amount, multiplier * count);
        }
        return result;
    }
    
    public DepositWithdrawal empty(String currencyCode, Terminal terminal, User user, User forcedBy) {
        // Posting the negated counts through the merge path brings every count for the currency to
        // zero, so each amount key is removed and the record is marked as a reset.
        return addDepositWithdrawal(currencyCode, terminal, user, forcedBy, true, multiply(-1, breakDown.get(currencyCode)));
    }

    public void empty(Terminal terminal, User user, User forcedBy) {
        // Each call only changes counts inside an existing currency's inner map, so the outer key
        // set being iterated is not changed.
        for (Iterator iter = breakDown.keySet().iterator();iter.hasNext();) {
            empty((String)iter.next(), terminal, user, forcedBy);
        }
    }

    @Override
    public void deleted(EventObject event) {
        // Only events about this safe are acted on.
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                // A Date payload marks the safe disabled as of that date; any other payload resets
                // both dates to now and the id to -1.
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1l;
            }
            updated = false;
        }
    }
    
    /**
     * One movement of amounts in a single currency, attributed to a terminal and a user,
     * optionally forced by another user; reset marks records posted by Safe.empty.
     */
    public static class DepositWithdrawal extends MappableAdapter {
        
        /**
         * -1 means no id has been assigned yet; see isNew and setId.
         */
        protected long id = -1l;
        protected TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        protected String currencyCode = "USD";
        protected Terminal terminal = null;
        protected User user = null;
        protected User forcedBy = null;
        protected boolean reset = false;
        protected Date dateCreated = null;
        
        public DepositWithdrawal() {
        }
        
        public DepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset) {
            this(currencyCode, terminal, user, forcedBy, reset, new Date());
        }

        public DepositWithdrawal(String currencyCode, Terminal terminal, User user, User forcedBy, boolean reset, Date dateCreated) {
            this.currencyCode = currencyCode;
            this.terminal = terminal;
            this.user = user;
            this.forcedBy = forcedBy;
            this.reset = reset;
            // Milliseconds are dropped so a record compares equal to its stored form after a write
            // and read.
            this.dateCreated = DateUtils.stripMillis(dateCreated);
        }
        
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            // Read through setId, so a stored -1 leaves the current id unchanged.
            setId(factory.getLong(data, "id"));
            breakDown.clear();
            if (data.get("breakDown") != null) {
                // Keys arrive as strings and values as any Number, which is narrowed to int.
                for (Entry<String,Number> entry : ((Map<String,Number>)data.get("breakDown")).entrySet()) {
                    breakDown.put(Long.parseLong(entry.getKey()), entry.getValue().intValue());
                }
            } else {
                breakDown.clear();
            }
            currencyCode = (String)data.get("currencyCode");
            terminal = factory.get(Terminal.class, factory.getLong(data, "terminal"), factory.getString(data, "@url"));
            user = factory.get(User.class, factory.getLong(data, "user"), factory.getString(data, "@url"));
            // forcedBy stays null when the key is absent, matching write, which leaves it out for
            // a null forcedBy.
            forcedBy = data.get("forcedBy") == null ? null :
                factory.get(User.class, factory.getLong(data, "forcedBy"), factory.getString(data, "@url"));
            reset = factory.getBoolean(data, "reset");
            dateCreated = factory.getDate(data, "dateCreated");
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map data = super.write(factory, forStorage);
            factory.put(data, "id", getId());
            if (!breakDown.isEmpty()) {
                data.put("breakDown", new HashMap<Long, Integer>(breakDown));
            }            
            factory.put(data, "currencyCode", getCurrencyCode());
            // Terminal and user must be set here, since their ids are read without a null check.
            factory.put(data, "terminal", getTerminal().getId());
            factory.put(data, "user", getUser().getId());
            if (getForcedBy() != null) {
                factory.put(data, "forcedBy", getForcedBy().getId());
            }
            factory.put(data, "reset", isReset());
            factory.put(data, "dateCreated", getDateCreated());        
            return data;
        }

        public boolean isNew() {
            return id == -1l;
        }
        
        public long getId() {
            return id;
        }

        /**
         * -1 is ignored, so an assigned id cannot be reset to new through this method.
         */
        public void setId(long id) {
            if (id != -1l) {
                this.id = id;
            }
        }
        
        public String getCurrencyCode() {
            return currencyCode;
        }
        
        public Terminal getTerminal() {
            return terminal;
        }
        
        public TreeMap<Long, Integer> getBreakDown() {
            // Returns a copy, so callers cannot change the record's counts through it.
            return new TreeMap<Long,Integer>(breakDown);
        }
        
        public User getUser() {
            return user;
        }
        
        public User getForcedBy() {
            return forcedBy;
        }
        
        public boolean isReset() {
            return reset;
        }
        
        public Date getDateCreated() {
            return dateCreated;
        }
        
        public long getTotal() {
            long total = 0l;
            for (Long amount : breakDown.keySet()) {
                Integer count = breakDown.get(amount);
                total += amount * count;
            }
            return total;
        }        

        protected void setBreakDown(TreeMap<Long, Integer> breakDown) {
            // Null, empty or equal maps are ignored; otherwise the passed map itself is kept, so
            // later changes by the caller show through.
            if (breakDown != null && breakDown.size() > 0 && (this.breakDown == null || !this.breakDown.equals(breakDown))) {
                this.breakDown = breakDown;
            }
        }
        
        public void addBreakDown(long amount, int count) {
            breakDown.put(amount, count);
        }

        public void clearBreakDown() {
            breakDown.clear();
        }
        
        /**
         * Compares every field except id, with forcedBy equal when both are null or both equal.
         * Two records with the same counts, currency, terminal, users, reset flag and creation
         * second therefore count as the same record in the Safe's list.
         */
        @Override
        public boolean equals(Object o) {
            return (this == o || o != null &&
                (getClass().isInstance(o) || o.getClass().isInstance(this)) &&
                breakDown.equals(((DepositWithdrawal)o).breakDown) &&
                currencyCode.equals(((DepositWithdrawal)o).currencyCode) && 
                terminal.equals(((DepositWithdrawal)o).terminal) && 
                user.equals(((DepositWithdrawal)o).user) && 
                (forcedBy == null && ((DepositWithdrawal)o).forcedBy == null
                || (forcedBy != null && ((DepositWithdrawal)o).forcedBy != null && forcedBy.equals(((DepositWithdrawal)o).forcedBy))) &&
                reset == ((DepositWithdrawal)o).reset &&
                dateCreated.equals(((DepositWithdrawal)o).dateCreated));
        }
    }
    
}
