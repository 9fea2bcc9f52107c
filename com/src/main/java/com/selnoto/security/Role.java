/*
 * Holds a staff role's group, wage and tip settings plus the permissions it grants. read copies
 * fields from a mapped record and brings the permission set in line with a list of permission ids,
 * and write produces the matching map. Each single-value setter, grant and revoke sets the
 * inherited updated flag only when a value actually changes.
 */
package com.selnoto.security;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Role extends SerializableAdapter {
    
    protected String group = null;
    protected boolean jobTitle = false;
    protected boolean waitStaff = false;
    protected boolean tipCredit = false;
    protected int tipWeight = 0;
    protected long hourlyWages = 0;
    
    /**
     * Keyed by permission name while read and write go by id, so permissions sharing a name occupy
     * one slot.
     */
    protected Hashtable<String, Permission> permissions = new Hashtable<String, Permission>();
    

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setGroup((String)map.get("group"));
        setJobTitle(factory.getBoolean(map, "jobTitle")); 
        setWaitStaff(factory.getBoolean(map, "waitStaff"));
        setTipCredit(factory.getBoolean(map, "tipCredit"));
        setTipWeight(factory.getInteger(map, "tipWeight"));
        setHourlyWages(factory.getLong(map, "hourlyWages"));
        
        // A missing entry counts as an empty list, matching write omitting it for a role without
        // permissions, so such a record revokes all current ones.
        List<String> permissionList = map.get("permissions") == null ? new ArrayList<String>() : (List<String>)map.get("permissions");
        
        // Remove permissions that are no longer part of the role
        ArrayList<Permission> removablePermissions = new ArrayList<Permission>();
        // Removals are collected first because revoking while iterating the Hashtable's values
        // view would trip its fail-fast iterator.
        for(Permission permission : permissions.values()) {
            if(!permissionList.contains(Long.toString(permission.getId()))) {
                // Add to removed list
                removablePermissions.add(permission);
            }
        }
        for(Permission permission : removablePermissions) {
            revoke(permission);
        }
        

        // Add new permissions that were added to the role
        for(String permissionId : permissionList) {
            // Each id resolves through the factory with the record's @url; grant skips null and
            // names already present, so known ids cause no change.
            grant(factory.get(Permission.class, permissionId, factory.getString(map, "@url")));
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        factory.put(map, "group", getGroup());
        factory.put(map, "jobTitle", isJobTitle());
        factory.put(map, "waitStaff", isWaitStaff());
        factory.put(map, "tipCredit", isTipCredit());
        factory.put(map, "tipWeight", getTipWeight());
        factory.put(map, "hourlyWages", getHourlyWages());
        
        // Written only for a non-empty set, each entry as the decimal id that read compares
        // against.
        if(!permissions.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("permissions", list);
            for(Permission permission : permissions.values()) {
                list.add(Long.toString(permission.getId()));
            }
        }
        
        return map;
    }    
    
    public void setGroup(String group) {
        // Null-safe comparison: null to a value, a value to null, or unequal values mark the role
        // updated; the same value does not.
        if((group == null && this.group != null) ||  
            this.group == null && group != null ||
            this.group != null && group != null && !this.group.equals(group)) {

            this.group = group;
            updated = true;
        }
    }

    public String getGroup() {
        return group;
    }
        
    public void setJobTitle(boolean jobTitle) {
        if(this.jobTitle != jobTitle) {
            this.jobTitle = jobTitle;
            updated = true;
        }
    }

    public boolean isJobTitle() {
        return jobTitle;
    }

    public void setWaitStaff(boolean waitStaff) {
        if(this.waitStaff != waitStaff) {
            this.waitStaff = waitStaff;
            updated = true;
        }
    }

    public boolean isWaitStaff() {
        return waitStaff;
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

    public void setTipWeight(int tipWeight) {
        if(this.tipWeight != tipWeight) {
            this.tipWeight = tipWeight;
            updated = true;
        }
    }

    public int getTipWeight() {
        return tipWeight;
    }

    public void setHourlyWages(long hourlyWages) {
        if(this.hourlyWages != hourlyWages) {
            this.hourlyWages = hourlyWages;
            updated = true;
        }
    }

    public long getHourlyWages() {
        return hourlyWages;
    }
    
    public void clear() {
        if(permissions.size() > 0) {
            updated = true;
        }
        permissions.clear();
    }
     
    public Enumeration getPermissions() {
        // Returns a snapshot, so later grants or revokes do not affect the enumeration.
        return new Vector(permissions.values()).elements();
    }
    
    public boolean hasPermissions() {
        return !permissions.isEmpty();
    }
    
    /**
     * Adds without removing anything, replacing entries with the same name, and sets updated for
     * any non-null vector even when nothing changed.
     */
    public void setPermissions(Vector<Permission> permissions) {
        if(permissions != null) {
            for(Permission permission: permissions) {
                this.permissions.put(permission.getName(), permission);
            }
            updated = true;
        }
    }
    
    /**
     * Keeps the first permission stored under a name instead of replacing it.
     */
    public synchronized void grant(Permission permission) {
        if(permission != null) {
            if(permissions == null) {
                permissions = new Hashtable<String, Permission>();
            }
            if(!permissions.containsKey(permission.getName())) {
                permissions.put(permission.getName(), permission);
                updated = true;
            }
        }
    }
    
    public synchronized void revoke(Permission permission) {
        if(permissions != null) {
            if(permissions.remove(permission.getName()) != null) {
                updated = true;
            }
        }
    }
    
    public boolean isGranted(String permission){
        return permissions.containsKey(permission);
    }

    public boolean isGranted(Permission permission){
        return isGranted(permission.getName());
    }
    
    /**
     * Stops at the first of the other role's permissions not granted here; a role with none yields
     * true.
     */
    public boolean isGrantedAll(Role role){
        boolean granted = true;
        Enumeration e = role.getPermissions();
        while(e.hasMoreElements() && granted){
            Permission permission = (Permission) e.nextElement();
            if(!isGranted(permission)){
                granted = false;
            }
        }
        return granted;
    }
    
}
