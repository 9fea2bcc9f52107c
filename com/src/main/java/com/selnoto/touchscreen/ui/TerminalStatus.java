/*
 * Captures a snapshot of the current terminal's state and carries it through MappingFactory maps:
 * store and terminal identity, master/slave role, the logged-in user, cash drawer and cash-out
 * state, and peer terminals that cannot be reached. The Selnoto constructor reads the snapshot
 * from Manager's static accessors. The no-argument constructor followed by read rebuilds a
 * snapshot from a map, and write produces that map again. equals and hashCode compare the status
 * content but leave out the store and terminal ids and the date, so two snapshots taken at
 * different moments with the same state are equal.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TerminalStatus extends MappableAdapter {
    
    protected Long store;
    protected Long terminal;
	protected String storeName;
	protected String terminalName;
    protected String masterIp;
    protected boolean master;
    protected String userName;
    protected Long user;
    protected String jobTitle;
    /**
     * The three name lists start empty rather than null, and write calls isEmpty on them without a
     * null check. read replaces a list only when its key is present.
     */
    protected ArrayList<String> cashedInCashDrawers = new ArrayList<String>();
    protected ArrayList<String> usersNotCashedOut = new ArrayList<String>();
    protected ArrayList<String> terminalsNotReachable = new ArrayList<String>();
    protected boolean disabled;
    protected boolean disabledByUser;
    protected boolean hasValidIP;
    protected boolean open;
    protected Date date;

    public TerminalStatus() {
    }

    public TerminalStatus(Selnoto selnoto) {
        this();
        // Nothing is gathered unless a store exists and reports isLoaded. Otherwise every field
        // keeps its default: nulls, false and empty lists.
        if (Manager.getStore()!= null && Manager.getStore().isLoaded()) {
            Store s = Manager.getStore();
            User user = Manager.getUser();
            Terminal t = Manager.getTerminal();

            store = s == null ? null : Long.valueOf(s.getId());
            terminal = t == null ? null : Long.valueOf(t.getId());

            // Names fall back to an empty string, while the ids above fall back to null.
            storeName = s == null ? "" : s.getName();
            terminalName = t == null ? "" : t.getName();
            // If there is no master, masterIp is an empty string. Otherwise getMaster is called a
            // second time to read the host address.
            masterIp = Manager.getDynamicMasterSlave().getMaster() == null ? "" : Manager.getDynamicMasterSlave().getMaster().getHostAddress();
            master = Manager.getDynamicMasterSlave().isMaster();
            disabled = t == null ? false : t.isDisabled();
            disabledByUser = t == null ? false : t.isDisabledByUser();
            hasValidIP = Selnoto.getManager() == null ? false : Selnoto.getManager().isHasValidIP();
            // Records when the snapshot was taken. It is written and read, but equals and hashCode
            // ignore it.
            date = new Date();

            if (s != null) {
                // Any exception inside this try is swallowed, so a failure partway through leaves
                // a partial snapshot. Fields and list entries added before the failure remain, and
                // later ones stay at their defaults.
                try {
                    open = s.isOpen();
                    // Cash drawer and cash-out names are gathered only while the store is open;
                    // for a closed store both lists stay empty.
                    if (open) {
                        // Both lists are built while holding the store's cash-in/out lock object,
                        // so they come from one locked pass.
                        synchronized (s.getCashInOutLock()) {
                            Enumeration cds = s.getCashDrawers();
                            while (cds.hasMoreElements()) {
                                CashDrawer cd = (CashDrawer) cds.nextElement();
                                // Only the names of drawers the store reports as cashed in are
                                // kept, so the snapshot holds no references to CashDrawer objects.
                                if (s.isCashedIn(cd)) {
                                    cashedInCashDrawers.add(cd.getName());
                                }
                            }

                            Enumeration us = s.getUsersNotCashedOut().elements();
                            while (us.hasMoreElements()) {
                                User u = (User) us.nextElement();
                                usersNotCashedOut.add(u.getName());
                            }
                        }
                    }

                    // User fields are set only when a user is logged in. jobTitle is filled only
                    // when the attendance role is flagged as a job title; otherwise it stays null.
                    if (user != null) {
                        if (user != null && user.getAttendance() != null && user.getAttendance().getRole() != null && user.getAttendance().getRole().isJobTitle()) {
                            jobTitle = user.getAttendance().getRole().getName();
                        }
                        this.userName = user == null ? null : user.getName();
                        this.user = user == null ? null : Long.valueOf(user.getId());
                    }

                    // A terminal counts as unreachable when it is not this terminal, not disabled
                    // and not connected. For example, with A as this terminal, B disconnected, and
                    // C both disabled and disconnected, only B's name is added.
                    Enumeration e = s.getTerminals();
                    while (e.hasMoreElements()) {
                        Terminal current = (Terminal) e.nextElement();
                        if (!current.equals(t) && !current.isDisabled() && !current.isConnected()) {
                            terminalsNotReachable.add(current.getName());
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
        setStore(factory.getLong(map, "store"));
        setTerminal(factory.getLong(map, "terminal"));
		setStoreName(factory.getString(map, "storeName"));
		setTerminalName(factory.getString(map, "terminalName"));
		setMasterIp(factory.getString(map, "masterIp"));
		setMaster(factory.getBoolean(map, "master"));
		setUserName(factory.getString(map, "userName"));
        setUser(factory.getLong(map, "user"));
		setJobTitle(factory.getString(map, "jobTitle"));

        // Each list is copied into a new ArrayList, and any List value is accepted. A missing key
        // keeps the current list, which is empty on a freshly constructed object.
        if (map.get("cashedInCashDrawers") != null ) {
            setCashedInCashDrawers(new ArrayList<String>((List<String>)map.get("cashedInCashDrawers")));
        }
        if (map.get("usersNotCashedOut") != null ) {
            setUsersNotCashedOut(new ArrayList<String>((List<String>)map.get("usersNotCashedOut")));
        }            
        if (map.get("terminalsNotReachable") != null ) {
            setTerminalsNotReachable(new ArrayList<String>((List<String>)map.get("terminalsNotReachable")));
        }            
		setDisabled(factory.getBoolean(map, "disabled"));
		setDisabledByUser(factory.getBoolean(map, "disabledByUser"));
		setHasValidIP(factory.getBoolean(map, "hasValidIP"));
		setOpen(factory.getBoolean(map, "open"));
		setDate(factory.getDate(map, "date"));
	}

	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		factory.put(map, "store", getStore());
		factory.put(map, "terminal", getTerminal());
		factory.put(map, "storeName", getStoreName());
		factory.put(map, "terminalName", getTerminalName());
		factory.put(map, "masterIp", getMasterIp());
		factory.put(map, "master", isMaster());
		factory.put(map, "userName", getUserName());
		factory.put(map, "user", getUser());
		factory.put(map, "jobTitle", getJobTitle());
		// Each list is copied before it goes into the map, so the map and this object do not share
		// list storage. Empty lists are left out, and on read they come back as the initial empty
		// list.
		if(!getCashedInCashDrawers().isEmpty()) {
            map.put("cashedInCashDrawers", new ArrayList<String>(getCashedInCashDrawers()));
		}
		if(!getUsersNotCashedOut().isEmpty()) {
            map.put("usersNotCashedOut", new ArrayList<String>(getUsersNotCashedOut()));
		}
		if(!getTerminalsNotReachable().isEmpty()) {
            map.put("terminalsNotReachable", new ArrayList<String>(getTerminalsNotReachable()));
		}
		factory.put(map, "disabled", isDisabled());
		factory.put(map, "disabledByUser", isDisabledByUser());
		factory.put(map, "hasValidIP", isHasValidIP());
		factory.put(map, "open", isOpen());
		factory.put(map, "date", getDate());
		return map;
	}

    public Long getStore() {
        return store;
    }

    public void setStore(Long store) {
        this.store = store;
    }

    public Long getTerminal() {
        return terminal;
    }

    public void setTerminal(Long terminal) {
        this.terminal = terminal;
    }

    public String getStoreName() {
    	return storeName;
    }
    
    public void setStoreName(String storeName) {
    	this.storeName = storeName;
    }    
    
    public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getMasterIp() {
        return masterIp;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public boolean isMaster() {
    	return master;
    }

    public void setMaster(boolean master) {
    	this.master = master;
    }    
    
    public String getUserName() {
    	return userName;
    }
    
    public void setUserName(String userName) {
    	this.userName = userName;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public String getJobTitle() {
    	return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
    	this.jobTitle = jobTitle;
    }    
    
	public ArrayList<String> getCashedInCashDrawers() {
		return cashedInCashDrawers;
	}

	public void setCashedInCashDrawers(ArrayList<String> cashedInCashDrawers) {
		this.cashedInCashDrawers = cashedInCashDrawers;
	}

	public ArrayList<String> getUsersNotCashedOut() {
		return usersNotCashedOut;
	}
	
	public void setUsersNotCashedOut(ArrayList<String> usersNotCashedOut) {
		this.usersNotCashedOut = usersNotCashedOut;
	}	    

    public ArrayList<String> getTerminalsNotReachable() {
        return terminalsNotReachable;
    }

    public void setTerminalsNotReachable(ArrayList<String> terminalsNotReachable) {
        this.terminalsNotReachable = terminalsNotReachable;
    }
        
    public boolean isDisabled() {
    	return disabled;
    }

    public void setDisabled(boolean disabled) {
    	this.disabled = disabled;
    }
    
    public boolean isDisabledByUser() {
      return disabledByUser;
    }
    
    public void setDisabledByUser(boolean disabledByUser) {
      this.disabledByUser = disabledByUser;
    }  

    public boolean isHasValidIP() {
    	return hasValidIP;
    }

    public void setHasValidIP(boolean hasValidIP) {
    	this.hasValidIP = hasValidIP;
    }

    public boolean isOpen() {
    	return open;
    }

    public void setOpen(boolean open) {
    	this.open = open;
    }

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Combines the same fourteen fields that equals compares. It starts at 7 and applies hash = 47
	 * * hash + part for each field, with each boolean adding 1 or 0. For example, with every
	 * reference field null and every flag false, each step only multiplies by 47, giving 7 * 47^14
	 * with int overflow wrapping.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 47 * hash + Objects.hashCode(this.storeName);
		hash = 47 * hash + Objects.hashCode(this.terminalName);
		hash = 47 * hash + Objects.hashCode(this.masterIp);
		hash = 47 * hash + (this.master ? 1 : 0);
		hash = 47 * hash + Objects.hashCode(this.userName);
		hash = 47 * hash + Objects.hashCode(this.user);
		hash = 47 * hash + Objects.hashCode(this.jobTitle);
		hash = 47 * hash + Objects.hashCode(this.cashedInCashDrawers);
		hash = 47 * hash + Objects.hashCode(this.usersNotCashedOut);
		hash = 47 * hash + Objects.hashCode(this.terminalsNotReachable);
		hash = 47 * hash + (this.disabled ? 1 : 0);
		hash = 47 * hash + (this.disabledByUser ? 1 : 0);
		hash = 47 * hash + (this.hasValidIP ? 1 : 0);
		hash = 47 * hash + (this.open ? 1 : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing getClass means an instance of a subclass never equals a plain TerminalStatus.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TerminalStatus other = (TerminalStatus) obj;
		// The boolean fields are checked first, then the object fields. The three lists compare
		// element by element in order, so the same names in a different order are unequal.
		if (this.master != other.master) {
			return false;
		}
		if (this.disabled != other.disabled) {
			return false;
		}
		if (this.disabledByUser != other.disabledByUser) {
			return false;
		}
		if (this.hasValidIP != other.hasValidIP) {
			return false;
		}
		if (this.open != other.open) {
			return false;
		}
		if (!Objects.equals(this.storeName, other.storeName)) {
			return false;
		}
		if (!Objects.equals(this.terminalName, other.terminalName)) {
			return false;
		}
		if (!Objects.equals(this.masterIp, other.masterIp)) {
			return false;
		}
		if (!Objects.equals(this.userName, other.userName)) {
			return false;
		}
		if (!Objects.equals(this.jobTitle, other.jobTitle)) {
			return false;
		}
		if (!Objects.equals(this.user, other.user)) {
			return false;
		}
		if (!Objects.equals(this.cashedInCashDrawers, other.cashedInCashDrawers)) {
			return false;
		}
		if (!Objects.equals(this.usersNotCashedOut, other.usersNotCashedOut)) {
			return false;
		}
		if (!Objects.equals(this.terminalsNotReachable, other.terminalsNotReachable)) {
			return false;
		}
		return true;
	}
    
}
