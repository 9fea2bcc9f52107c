/*
 * Extends a role with a list of further roles whose permissions also count as granted. read and
 * write treat role ids the same way Role treats permission ids, after the superclass has handled
 * the direct fields and permissions. Permission checks try the direct permissions first, then each
 * role in list order.
 */
package com.selnoto.security;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Security extends Role {
        
    protected Vector<Role> roles = new Vector<Role>();

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        List<String> roleList = (map.get("roles") == null) ? new ArrayList<String>() : (List<String>)map.get("roles");
        
        // Remove roles that are no longer granted
        ArrayList<Role> removableRoles = new ArrayList<Role>();
        // Gathered first so the roles vector is not changed while it is iterated.
        for(Role role : roles) {
            if(!roleList.contains(Long.toString(role.getId()))) {
                // Add to removed list
                removableRoles.add(role);
            }
        }
        for(Role role : removableRoles) {
            revoke(role);
        }
        
        // Grant the listed roles
        for(String roleId : roleList) {
            // grant skips null and roles already listed, so only new ids add entries.
            grant(factory.get(Role.class, roleId, factory.getString(map, "@url")));
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        if(!roles.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("roles", list);
            for(Role role : roles) {
                list.add(Long.toString(role.getId()));
            }
        }
        
        return map;
    }    
    
    @Override
    public void clear() {
        super.clear();
        if(roles.size() > 0) {
            updated = true;
        }
        roles.removeAllElements();
    }

    public Enumeration getRoles() {
        return roles.elements();
    }  
    
    @Override
    public Enumeration getPermissions(){
        // Merges by name, a role's entry replacing a direct one of the same name; only each role's
        // own map is read, so permissions it reaches through further roles are not merged.
        Hashtable<String, Permission> p = new Hashtable<String, Permission>();
        p.putAll(this.permissions);
        if(roles != null){
            for(Role role : roles){
                p.putAll(role.permissions);
            }
        }
        return new Vector(p.values()).elements();
    }
    
    @Override
    public boolean hasPermissions() {
        return hasPermissions(false);
    }
    
    /**
     * Without deep only direct permissions count; with deep each role is checked in turn until one
     * has any.
     */
    public boolean hasPermissions(boolean deep) {
        boolean found = !permissions.isEmpty();
        if(deep && !found) {
            Enumeration r = roles.elements();
            while(r.hasMoreElements() && !found) {
                found = ((Role)r.nextElement()).hasPermissions();
            }
        }
        return found;
    }
    
    /**
     * Copies only the direct permissions, not those from roles.
     */
    public Vector<Permission> getPermissionsVector() {
        return new Vector(this.permissions.values());
    }
    
    @Override
    public boolean isGranted(String permission) {
        // Roles are consulted only when not granted directly, stopping at the first that grants
        // it.
        boolean granted = super.isGranted(permission);
        if(!granted && roles != null) {
            Enumeration r = roles.elements();
            while(!granted && r.hasMoreElements()) {
                Role role = (Role)r.nextElement();
                granted = role.isGranted(permission);
            }
        }
        return granted;
    }
 
    public synchronized void grant(Role role) {
        if(role != null) {
            if(roles == null) {
                roles = new Vector<Role>();
            }
            // Duplicates are detected with Vector.contains, which compares with equals.
            if(!roles.contains(role)) {
                roles.addElement(role);
                updated = true;
            }
        }
    }
    
    public synchronized void revoke(Role role) {
        if(roles != null) {
            if(roles.removeElement(role)) {
                updated = true;
            }
        }
    }
    
    /**
     * Checks direct membership only, not roles reached through another role.
     */
    public boolean isGranted(Role role){
        return roles.contains(role);
    }
    
}
