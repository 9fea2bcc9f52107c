/*
 * Holds an employee user on top of Contact: pay and tip settings, hire and fire details, a locale,
 * track and fmd byte fields, a key/value param map, and per-store security. read and write turn
 * the user into and out of a map through a MappingFactory, using the same keys. Byte fields travel
 * as Base64 text, and security travels as lists of permission and role ids written as decimal
 * strings. Security lives in the Store, and grant, revoke, isGranted and getSecurity all hand off
 * to it. Field setters other than setStore set the inherited updated flag, and some set it only
 * when the value changes.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.security.Security;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class User extends Contact implements DeleteVetoListener, Params {
	/**
	 * Backs the Params interface: the param methods below forward to it, and read makes its
	 * persisted keys match the incoming map.
	 */
	protected ParamsAdapter params = new ParamsAdapter();
	
	protected int 			tipWeight 					= 0;
	protected long 			hourlyWages 				= 0L;
	protected boolean 		tipCredit 					= false;
	/**
	 * Starts at -1 rather than 0; setMaxComp sets the flag only when the new value differs.
	 */
	protected long 			maxComp 					= -1;
	protected String 		employeeNumber 				= null;
	/**
	 * Set by the constructor, setStore or read; getStore may wait on it, while isRoot and
	 * isSuperUser read it without waiting.
	 */
	protected Store 		store 						= null;
	protected Date			dateHired					= null;
	protected Date			dateFired					= null;
	protected String 		reasonFired					= null;
	protected String 		locale						= null;
	protected byte[]		track1						= null;
	protected byte[]		track2						= null;
	protected byte[]		track3						= null;
	protected byte[]		fmd							= null;
	
	public User() {
	}
	
	public User(Store store) {
		this();
		
		this.store = store;
	}
	
	/**
	 * Loads the map that write produces, after Contact has read its own part. A missing date,
	 * reason or byte field becomes null. Params are rebuilt to match the map, and so are
	 * permissions and roles when the factory's main mappable is a Store, so the user ends up
	 * holding exactly the incoming set.
	 */
	@SuppressWarnings("unchecked")
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		
		setTipWeight(factory.getInteger(map, "tipWeight"));
		setHourlyWages(factory.getLong(map, "hourlyWages"));
		setTipCredit(factory.getBoolean(map, "tipCredit"));
		setMaxComp(factory.getLong(map, "maxComp"));
		setEmployeeNumber((String)map.get("employeeNumber"));
		
		// The store is replaced only when a store id is present; a missing key keeps the store
		// already set.
		if(map.get("store") != null) {
			setStore(factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url")));
		}
		setDateHired(map.get("dateHired") == null ? null : factory.getDate(map, "dateHired"));
		setDateFired(map.get("dateFired") == null ? null : factory.getDate(map, "dateFired"));
		setReasonFired(map.get("reasonFired") == null ? null : (String)map.get("reasonFired"));

		setLocale((String)map.get("locale"));

		// Decodes the UTF-8 bytes of the Base64 text; a missing key clears the field instead of
		// keeping the old bytes.
		if(map.get("track1") != null) {
			setTrack1(Base64.decode(((String)map.get("track1")).getBytes("UTF-8")));
		} else {
			setTrack1(null);
		}

		if(map.get("track2") != null) {
			setTrack2(Base64.decode(((String)map.get("track2")).getBytes("UTF-8")));
		} else {
			setTrack2(null);
		}

		if(map.get("track3") != null) {
			setTrack3(Base64.decode(((String)map.get("track3")).getBytes("UTF-8")));
		} else {
			setTrack3(null);
		}

		if(map.get("fmd") != null) {
			setFmd(Base64.decode(((String)map.get("fmd")).getBytes("UTF-8")));
		} else {
			setFmd(null);
		}

		// Two passes: incoming pairs are added, then each held key that is not in the incoming map
		// is removed after the walk. Example: held {A=1,B=2} and incoming {B=3,C=4} gives
		// {B=3,C=4}.
		Map<String, String> p = (map.get("params") == null) ? new HashMap<String, String>() : (Map<String, String>)map.get("params");
		ArrayList<String> removableKeys = new ArrayList<String>();
		
		for(Map.Entry<String, String> e : p.entrySet()) {
			addParam(e.getKey(), e.getValue());
		}
		for(String key : getParamKeySet()) {
			if(!p.containsKey(key)) {
				removableKeys.add(key);
			}
		}
		for(String key : removableKeys) {
			removeParam(key);
		}

		Map security = (Map)map.get("security");
		List<String> permissionList = (security == null) || (security.get("permissions") == null) ? new ArrayList<String>() : (List<String>)security.get("permissions");

		// Security is only reconciled in a Store context; otherwise the security entry is ignored.
		if(factory.getMainMappable() instanceof Store) {
			Store store = (Store)factory.getMainMappable();
			
			// Held permissions whose decimal id is not in the list are revoked, then each listed
			// id is looked up through the factory and granted. Example: held 3 and 5 with incoming
			// ["5","7"] revokes 3 and grants 5 and 7.
			if(getSecurity(store) != null) {
				for(Permission permission : getSecurity(store).getPermissionsVector()) {
					if(!permissionList.contains(Long.toString(permission.getId()))) {
						revoke(store, permission);
					}
				}
			}
			for(String permissionId : permissionList) {
				grant(store, factory.get(Permission.class, permissionId, factory.getString(map, "@url")));
			}

			List<String> roleList = (security == null) || (security.get("roles") == null) ? new ArrayList<String>() : (List<String>)security.get("roles");
			
			if(getSecurity(store) != null) {
				// A copy is walked, because revoke removes from the held roles.
				for(Enumeration rolesEnum = Collections.enumeration(Collections.list(getSecurity(store).getRoles())); rolesEnum.hasMoreElements();) {
					Role role = (Role)rolesEnum.nextElement();
					
					// A role dropped from the incoming list is revoked; the role itself stays in
					// the store.
					if(!roleList.contains(Long.toString(role.getId()))) {
						revoke(store, role);
					}
				}
			}
			for(String roleId : roleList) {
				grant(store, factory.get(Role.class, roleId, factory.getString(map, "@url")));
			}
		}
	}

	/**
	 * Mirrors read, starting from Contact's map. A null date, reason or byte field and an empty
	 * param set are left out rather than written as null, and read turns them back into null or no
	 * params. The store is written as its id only.
	 */
	public Map write(MappingFactory factory, boolean forStorage) {
		Map					map = super.write(factory, forStorage);
		
		factory.put(map, "tipWeight", getTipWeight());
		factory.put(map, "hourlyWages", getHourlyWages());
		factory.put(map, "tipCredit", isTipCredit());
		factory.put(map, "maxComp", getMaxComp());
		factory.put(map, "employeeNumber", getEmployeeNumber());
		
		if(getStore() != null) {
			factory.put(map, "store", getStore().getId());
		}
		if(getDateHired() != null) {
			factory.put(map, "dateHired", getDateHired());
		}
		if(getDateFired() != null) {
			factory.put(map, "dateFired", getDateFired());
		}
		if(getReasonFired() != null) {
			factory.put(map, "reasonFired", getReasonFired());
		}
		
		factory.put(map, "locale", getLocale());
		
		if(getTrack1() != null) {
			factory.put(map, "track1", new String(Base64.encode(getTrack1())));
		}
		if(getTrack2() != null) {
			factory.put(map, "track2", new String(Base64.encode(getTrack2())));
		}
		if(getTrack3() != null) {
			factory.put(map, "track3", new String(Base64.encode(getTrack3())));
		}
		if(getFmd() != null) {
			factory.put(map, "fmd", new String(Base64.encode(getFmd())));
		}

		if(getParamCount() > 0) {
			// The params are copied into a new HashMap, so the output map does not share the
			// adapter's map.
			map.put("params", new HashMap<String,String>(getParams()));
		}

		// The security entry is written only in a Store context and only when that store holds a
		// Security for this user. It may then be empty, because each list is added only when it
		// has entries.
		if(factory.getMainMappable() instanceof Store) {
			Security security = getSecurity((Store)factory.getMainMappable());
			
			if(security != null) {
				Map m = new HashMap();
				
				map.put("security", m);
				
				if(security.hasPermissions()) {
					ArrayList<String> list = new ArrayList<String>();
					
					m.put("permissions", list);
					
					for(Permission permission : security.getPermissionsVector()) {
						list.add(Long.toString(permission.getId()));
					}
				}
				if(security.getRoles().hasMoreElements()) {
					ArrayList<String> list = new ArrayList<String>();
					
					m.put("roles", list);
					
					for(Enumeration r = security.getRoles(); r.hasMoreElements();) {
						list.add(Long.toString(((Role)r.nextElement()).getId()));
					}
				}
			}
		}
		
		return map;
	}
		
	public void writeSecurity(MappingFactory f, Store s, Map m) {
	}

	/**
	 * These keep no state here; the store owns each user's grants.
	 */
	public void grant(Store s, Permission permission) {
		s.grant(this, permission);
	}
	public void grant(Store s, Role role) {
		s.grant(this, role);
	}
	public void revoke(Store s, Permission permission) {
		s.revoke(this, permission);
	}
	public void revoke(Store s, Role role) {
		s.revoke(this, role);
	}
	
	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
		updated = true;
	}
	public String getEmployeeNumber() {
		return employeeNumber;
	}

	public Store getStore() {
		return getStore(true);
	}
	
	/**
	 * When the user is not disabled, or a store is already set, and checkIsLoaded is true, the
	 * caller polls once a second until a store is assigned and then until it reports loaded.
	 * Interruptions are logged and polling goes on. A disabled user with no store gets null at
	 * once.
	 */
	public Store getStore(boolean checkIsLoaded) {
		if(!isDisabled() || (store != null)) {
			// Block until the store is assigned and has finished loading
			while(checkIsLoaded && (store == null)) {
				try {Thread.sleep(1000);} catch(Exception e) {Log.e(e);}
			}
			while(checkIsLoaded && !store.isLoaded()) {
				try {Thread.sleep(1000);} catch(Exception e) {Log.e(e);}
			}
		}
		return store;
	}	
	public void setStore(Store store) {
		this.store = store;
	}
	
	public void setTipWeight(int tipWeight) {
		this.tipWeight = tipWeight;
		updated = true;
	}
	/**
	 * Only a real change counts. A non-zero rate removes ANNUAL_WAGES, so a user switched to
	 * hourly loses the annual figure, while 0 keeps it. Example: going from 0 to 1500 removes
	 * ANNUAL_WAGES and sets the flag.
	 */
	public void setHourlyWages(long hourlyWages) {
		if(this.hourlyWages != hourlyWages) {
			if(hourlyWages != 0) {
				removeParam("ANNUAL_WAGES");
			}
			this.hourlyWages = hourlyWages;
			updated = true;
		}
	}
	public long getHourlyWages() {
		return hourlyWages;
	}
	public boolean isHourlyWages() {
		return hourlyWages != 0L;
	}
	public void setTipCredit(boolean tipCredit) {
		if(this.tipCredit != tipCredit) {
			this.tipCredit = tipCredit;
			updated = true;
		}
	}
	public boolean isTipCredit() {
		return tipCredit;
	}
	/**
	 * Annual wages are kept in the ANNUAL_WAGES param as a decimal string; an empty value counts
	 * as absent.
	 */
	public boolean isAnnualWages() {
		return (getParam("ANNUAL_WAGES") != null) && (getParam("ANNUAL_WAGES").length() > 0);
	}
	/**
	 * Zero removes the param rather than storing "0"; hourlyWages is left unchanged.
	 */
	public void setAnnualWages(long annualWages) {
		if(annualWages == 0) {
			removeParam("ANNUAL_WAGES");
		} else {
			addParam("ANNUAL_WAGES", Long.toString(annualWages));
		}
	}
	/**
	 * Returns 0 when the param is absent; a non-numeric value makes Long.parseLong throw.
	 */
	public long getAnnualWages() {
		return isAnnualWages() ? Long.parseLong(getParam("ANNUAL_WAGES")) : 0;
	}
	public void setMaxComp(long maxComp) {
		if(this.maxComp != maxComp) {
			this.maxComp = maxComp;
			updated = true;
		}
	}
	public long getMaxComp() {
		return maxComp;
	}
	public int getTipWeight() {
		return tipWeight;
	}
	/**
	 * Reads the store field directly, so it never waits the way getStore does. No store, or no
	 * Security for this user, gives false.
	 */
	public boolean isRoot() {
		Security security = (store == null) ? null : store.getSecurity(this);
		
		return (security == null) ? false : security.isGranted("ROOT");
	}	
	public boolean isSuperUser() {
		Security security = (store == null) ? null : store.getSecurity(this);
		
		return (security == null) ? false : security.isGranted("SUPER_USER") || security.isGranted("ROOT");
	}
	public boolean isGranted(Store s, String permission) {
		return s.isGranted(this, permission);
	}
	public boolean isGranted(Store s, Permission permission) {
		return s.isGranted(this, permission);
	}
	public boolean isGranted(Store s, Role role) {
		return s.isGranted(this, role);
	}
	/**
	 * Stops at the first permission of the role that the user lacks; a role with no permissions
	 * gives true.
	 */
	public boolean isGrantedAll(Store s, Role role) {
		boolean 		granted = true;
		
		for(Enumeration e = role.getPermissions();e.hasMoreElements() && granted;) {
			Permission permission = (Permission)e.nextElement();
			
			if(!isGranted(s, permission)) {
				granted = false;
			}
		}
		return granted;
	}
	/**
	 * Counts the held roles in that store that are marked as job titles; returns 0 when there is
	 * no Security for this user.
	 */
	public int getJobTitleCount(Store s) {
		int 			jobTitleCount = 0;
		
		if(getSecurity(s) != null) {
			for(Enumeration e = getSecurity(s).getRoles();e.hasMoreElements();) {
				if(((Role)e.nextElement()).isJobTitle()) {
					jobTitleCount++;
				}
			}
		}
		return jobTitleCount;
	}

	public Security getSecurity(Store s) {
		return s.getSecurity(this);
	}
	
	public void setSecurity(Store s, Security security) {
		s.setSecurity(this, security);
	}
	

	public Date getDateHired() {
		return dateHired;
	}
	public void setDateHired(Date dateHired) {
		this.dateHired = dateHired;
		updated = true;
	}
	public Date getDateFired() {
		return dateFired;
	}
	public void setDateFired(Date dateFired) {
		this.dateFired = dateFired;
		updated = true;
	}
	public String getReasonFired() {
		return reasonFired;
	}
	public void setReasonFired(String reasonFired) {
		this.reasonFired = reasonFired;
		updated = true;
	}
	
	/**
	 * Null is stored as an empty string, here and in setCellNumber.
	 */
	public void setHomeNumber(String homeNumber) {
		this.homeNumber = homeNumber == null ? "" : homeNumber;
		updated = true;
	}
	
	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber == null ? "" : cellNumber;
		updated = true;
	}
	
	public void deleting(EventObject event) throws DeleteVetoException {
	}
	
	/**
	 * Acts only when this user is the event source. A Date payload becomes both the disabled and
	 * the updated time. Any other payload resets id to -1 and sets the created and updated times
	 * to now. In both cases the updated flag is cleared.
	 */
	public void deleted(EventObject event) {
		if(event.getSource() == this) {
			if((event.getData() != null) && (event.getData() instanceof Date)) {
				disabled = (Date)event.getData();
				dateUpdated = (Date)event.getData();
			} else {
				Date date;
				
				dateCreated = date = new Date();
				dateUpdated = date;
				id = -1;
			}
			updated = false;
		}
	}
	
	/**
	 * Compares upper-cased name joined to id by spaces, so ids compare as text: for the name BOB,
	 * id 12 sorts before id 9 because '1' precedes '9'. Equal objects give 0, a non-User throws
	 * ClassCastException, and a text tie falls back to hash codes.
	 */
	public int compareTo(Object o) {
		int result = 0;
		
		if(!equals(o)) {
			if(!(o instanceof User)) {
				throw new ClassCastException();
			}
			result = (getName() + "          " + getId()).toUpperCase().compareTo((((SerializableAdapter)o).getName() + "          " + ((SerializableAdapter)o).getId()).toUpperCase());
			
			if(result == 0) {
				result = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
			}
		}
		return result;
	}

	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		// Null-aware inequality: the flag is set only on an actual change, including a change to
		// or from null.
		if(((this.locale == null) && (locale != null)) || ((this.locale != null) && (locale == null)) || ((this.locale != null) && (locale != null) && !this.locale.equals(locale))) {
			this.locale = locale;
			updated = true;
		}
	}
	
	public ResourceBundle getResourceBundle() {
		return ResourceBundle.getInstance(getLocale());
	}

	public void setTrack1(byte[] track1) {
		this.track1 = track1;
		updated = true;
	}
	public byte[] getTrack1() {
		return track1;
	}
	public void setTrack2(byte[] track2) {
		this.track2 = track2;
		updated = true;
	}
	public byte[] getTrack2() {
		return track2;
	}
	public void setTrack3(byte[] track3) {
		this.track3 = track3;
		updated = true;
	}
	public byte[] getTrack3() {
		return track3;
	}
	public void setFmd(byte[] fmd) {
		this.fmd = fmd;
		updated = true;
	}
	public byte[] getFmd() {
		return fmd;
	}

	/**
	 * Sets the flag when the key is new or its value differs, and returns the previous value or
	 * null.
	 */
	public String addParam(String key, String value) {
		String oldValue = params.addParam(key, value);
		
		if((oldValue == null) || !oldValue.equals(value)) {
			updated = true;
		}
		return oldValue;
	}
	public String removeParam(String key) {
		String value = params.removeParam(key);
		
		if(value != null) {
			updated = true;
		}
		return value;
	}
	
	@Override
	public Date getParamDateUpdated() {
		return params.getParamDateUpdated();
	}
	
	/**
	 * Unlike addParam, this sets the flag even when the value is unchanged.
	 */
	@Override
	public String addTransientParam(String key, String value) {
		updated = true;
		
		return params.addTransientParam(key, value);
	}
	@Override
	public String removeTransientParam(String key) {
		String oldValue = params.removeTransientParam(key);
		
		if(oldValue != null) {
			updated = true;
		}
		return oldValue;
	}
	
	@Override
	public Date getTransientParamDateUpdated() {
		return params.getTransientParamDateUpdated();
	}
	
	/**
	 * The remaining Params methods forward straight to the adapter; setParams, removeAllParams and
	 * the date setters leave the updated flag alone.
	 */
	@Override
	public Set<String> getParamKeys() {
		return params.getParamKeys();
	}
	@Override
	public Set<String> getParamKeys(String prefix) {
		return params.getParamKeys(prefix);
	}
	@Override
	public Set<String> getParamKeySet() {
		return params.getParamKeySet();
	}
	@Override
	public Set<String> getParamKeySet(String prefix) {
		return params.getParamKeySet(prefix);
	}
	@Override
	public String getParam(String key) {
		return params.getParam(key);
	}
	@Override
	public Set<String> getTransientParamKeys() {
		return params.getTransientParamKeys();
	}
	@Override
	public Set<String> getTransientParamKeys(String prefix) {
		return params.getTransientParamKeys(prefix);
	}
	@Override
	public String getTransientParam(String key) {
		return params.getTransientParam(key);
	}
	@Override
	public boolean containsKey(String key) {
		return params.containsKey(key);
	}
	@Override
	public boolean containsTransientKey(String key) {
		return params.containsTransientKey(key);
	}
	@Override
	public boolean containsTransientValue(String value) {
		return params.containsTransientValue(value);
	}
	@Override
	public boolean containsValue(String value) {
		return params.containsValue(value);
	}
	@Override
	public boolean equalsParams(HashMap params) {
		return this.params.equals(params);
	}
	@Override
	public int getParamCount() {
		return params.getParamCount();
	}
	@Override
	public int getParamCount(String prefix) {
		return params.getParamCount(prefix);
	}
	@Override
	public HashMap<String, String> getParams() {
		return params.getParams();
	}
	@Override
	public int getTransientParamCount() {
		return params.getTransientParamCount();
	}
	@Override
	public int getTransientParamCount(String prefix) {
		return params.getTransientParamCount(prefix);
	}
	@Override
	public boolean removeAllParams() {
		return params.removeAllParams();
	}
	@Override
	public void setParamDateUpdated(Date date) {
		params.setParamDateUpdated(date);
	}
	@Override
	public void setParams(HashMap<String, String> params) {
		this.params.setParams(params);
	}
	@Override
	public void setTransientParamDateUpdated(Date date) {
		params.setTransientParamDateUpdated(date);
	}
	/**
	 * True is stored as "true" and false removes the key, so getBooleanParam returns false both
	 * for false and for a missing key.
	 */
	@Override
	public String addBooleanParam(String key, boolean value) {
		if(value) {
			return addParam(key, "true");
		} else {
			return removeParam(key);
		}
	}
	@Override
	public boolean getBooleanParam(String key) {
		return Boolean.parseBoolean(getParam(key));
	}

	/**
	 * Keeps one flag per store under MAIN_CONTACT_ plus the store id, so store 42 uses
	 * MAIN_CONTACT_42; false removes the key.
	 */
	public void setMainContact(Store s, Boolean mainContact) {
		if(mainContact) {
			addParam("MAIN_CONTACT_" + s.getId(), mainContact.toString());
		} else {
			removeParam("MAIN_CONTACT_" + s.getId());
		}
	}
	
	public boolean isMainContact(Store s) {
		return Boolean.parseBoolean(getParam("MAIN_CONTACT_" + s.getId()));
	}

}
