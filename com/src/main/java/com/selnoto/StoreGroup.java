/*
 * Keeps a named set of stores and users, each paired with a "disabled" list. A member taken out of
 * the group goes onto its disabled list, and leaves it again when it is re-added. read reconciles
 * the live lists against the id strings in a map, and write emits only the live ids. Permission
 * checks query the live stores. The group registers as a delete-veto listener on each added
 * member's serializer: it blocks deletion of any store it holds, live or disabled, and quietly
 * drops deleted users.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Permission;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StoreGroup extends SerializableAdapter implements DeleteVetoListener {
    /**
     * These are the live stores. add takes a store out of disabledStores and remove puts it back
     * there; the user lists below follow the same rule.
     */
    protected Vector<Store> stores = new Vector<Store>();
    protected Vector<Store> disabledStores = new Vector<Store>();
    protected Vector<User> users = new Vector<User>();
    protected Vector<User> disabledUsers = new Vector<User>();
    protected boolean synchRoles = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setSynchRoles(factory.getBoolean(map, "synchRoles"));
        // A missing "stores" key counts as an empty list, so every current store is removed. Ids
        // are compared as decimal strings, which matches what write emits.
        List<String> storeList = map.get("stores") == null ? new ArrayList<String>() : (List<String>) map.get("stores");
        // Stores to drop are collected first because remove edits the same Vector being iterated,
        // and Vector's iterator would then throw ConcurrentModificationException.
        List<Store> removableStores = new ArrayList<Store>(); 
        for (Store store : getStores()) {
            if (!storeList.contains(Long.toString(store.getId()))) {
                removableStores.add(store);
            }
        }
        for (Store store : removableStores) {
            remove(store);
        }
        // add skips null and stores already present, so ids that stayed in the list are not added
        // twice, and newly listed stores leave disabledStores. Each lookup passes the map's "@url"
        // value.
        for (String storeId : storeList) {
            add(factory.get(Store.class, storeId, factory.getString(map, "@url")));
        }
        
        // Same reconciliation as for stores, on the "users" key.
        List<String> userList = map.get("users") == null ? new ArrayList<String>() : (List<String>) map.get("users");
        List<User> removableUsers = new ArrayList<User>(); 
        for (User user : getUsers()) {
            if (!userList.contains(Long.toString(user.getId()))) {
                removableUsers.add(user);
            }
        }
        for (User user : removableUsers) {
            remove(user);
        }
        for (String userId : userList) {
            add(factory.get(User.class, userId, factory.getString(map, "@url")));
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "synchRoles", isSynchRoles());
        // An empty list writes no key; read treats the absent key as empty, so the round trip
        // still holds.
        if (!stores.isEmpty()) {
            List<String> list = new ArrayList<String>();
            map.put("stores", list);
            for (Store store : stores) {
                list.add(Long.toString(store.getId()));
            }
        }
        if (!users.isEmpty()) {
            List<String> list = new ArrayList<String>();
            map.put("users", list);
            for (User user : users) {                
                list.add(Long.toString(user.getId()));
            }
        }
        return map;
    }

    public boolean isSynchRoles() {
        return synchRoles;
    }

    public void setSynchRoles(boolean synchRoles) {
        this.synchRoles = synchRoles;
    }
    
    /**
     * Also registers this group as a delete-veto listener on the store's serializer, so deleting
     * is consulted before the store is deleted. Setting updated marks the group dirty.
     */
    public synchronized void add(Store store) {
        if (store != null && !stores.contains(store)) {
            stores.addElement(store);
            disabledStores.remove(store);
            store.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Only a store actually in the live list moves to disabledStores; otherwise nothing changes
     * and updated stays as it was.
     */
    public synchronized void remove(Store store) {
        if (stores.remove(store)) {
            disabledStores.addElement(store);
            updated = true;
        }
    }

    /**
     * Sets updated even when there were no stores to move.
     */
    public synchronized void removeAllStores() {
        disabledStores.addAll(stores);
        stores.removeAllElements();
        updated = true;
    }

    public boolean contains(Store store) {
        return stores.contains(store);
    }

    public boolean isDisabled(Store store) {
        return disabledStores.contains(store);
    }

    public Vector<Store> getStores() {
        return stores;
    }

    public Vector<Store> getDisabledStores() {
        return disabledStores;
    }
    
    public synchronized void add(User user) {
        if (user != null && !users.contains(user)) {
            users.addElement(user);
            disabledUsers.remove(user);
            user.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void remove(User user) {
        if (users.remove(user)) {
            disabledUsers.addElement(user);
            updated = true;
        }
    }

    public synchronized void removeAllUsers() {
        disabledUsers.addAll(users);
        users.removeAllElements();
        updated = true;
    }

    public boolean contains(User user) {
        return users.contains(user);
    }

    public boolean isDisabled(User user) {
        return disabledUsers.contains(user);
    }

    public Vector<User> getUsers() {
        return users;
    }

    public Vector<User> getDisabledUsers() {
        return disabledUsers;
    }
    
    /**
     * True only if every live store grants the permission; the loop stops at the first store that
     * refuses. With no stores it returns true.
     */
    public boolean isGranted(User user, String permission) {
        boolean isGranted = true;
        for (Enumeration e = stores.elements();e.hasMoreElements() && isGranted;) {
            isGranted = ((Store)e.nextElement()).isGranted(user, permission);
        }
        return isGranted;

    }

    public boolean isGranted(User user, Permission permission) {
        boolean isGranted = true;
        for (Enumeration e = stores.elements();e.hasMoreElements() && isGranted;) {
            isGranted = ((Store)e.nextElement()).isGranted(user, permission);
        }
        return isGranted;
    }

    /**
     * True as soon as one live store grants the permission; with no stores it returns false.
     */
    public boolean isGrantedForOneOrMoreStores(User user, String permission) {
        boolean isGranted = false;
        for (Enumeration e = stores.elements();e.hasMoreElements() && !isGranted;) {
            isGranted = ((Store)e.nextElement()).isGranted(user, permission);
        }
        return isGranted;
    }

    public boolean isGrantedForOneOrMoreStores(User user, Permission permission) {
        boolean isGranted = false;
        for (Enumeration e = stores.elements();e.hasMoreElements() && !isGranted;) {
            isGranted = ((Store)e.nextElement()).isGranted(user, permission);
        }
        return isGranted;
    }
    /**
     * Vetoes deletion of a store that is live or disabled in this group, with a localized message
     * built from the store's name and the group's name. Users are never vetoed: they are removed
     * from both lists, and updated is set only if one removal succeeded.
     */
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if (obj instanceof Store && (stores.contains(obj) || disabledStores.contains(obj))) {
            String[] parms = new String[] { ((Store)obj).getName(), getName() };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("STORE_GROUP_STORE_X_IS_PART_OF_STORE_GROUP_Y", parms));
        }
        if (obj instanceof User) {
            synchronized (this) {
                boolean removedUser = users.remove(obj);
                boolean removedDisabledUser = disabledUsers.remove(obj);
                if (removedUser || removedDisabledUser) {
                    updated = true;
                }
            }
        }
    }

}
