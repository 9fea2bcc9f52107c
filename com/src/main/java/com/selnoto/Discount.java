/*
 * Discount keeps an amount, a loyalty-points threshold and two membership sets, integer types and
 * roles, and keeps them in step with a map through read and write. Each add or remove is also
 * logged in the matching added or removed vector until a written event for this discount clears
 * the logs. Each role in the set carries this discount as a delete veto listener, so that role
 * cannot be deleted while it belongs here. Deleting the discount detaches these listeners and
 * empties every collection.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Role;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Discount extends SerializableAdapter implements DeleteVetoListener
{
	protected long amount = 0;
    protected Vector<Integer> types = new Vector<Integer>();
	protected Vector<Role> roles = new Vector<Role>();
	/**
	 * Unlike setAmount, setLoyaltyPointsNeeded sets updated only when the value really changes.
	 */
	protected int loyaltyPointsNeeded = -1;
    /**
     * These four vectors hold the changes made since the last written event for this object.
     * getRemovedRoles, getRemovedTypes and the isNew methods read them.
     */
    protected Vector addedRoles = new Vector();
    protected Vector removedRoles = new Vector();
    protected Vector addedTypes = new Vector();
    protected Vector removedTypes = new Vector();

	public void read(MappingFactory factory, Map map) throws Exception
	{
		super.read(factory, map);
		setAmount(factory.getLong(map, "amount"));
    	setLoyaltyPointsNeeded(factory.getInteger(map, "loyaltyPointsNeeded"));

		// Types arrive as decimal strings, and a missing list clears every type. Removals are
		// gathered first because removing from types while iterating it would throw
		// ConcurrentModificationException. For example, types {1, 2} and list ["2", "3"] remove 1,
		// skip 2 as already present and add 3. A malformed string makes Integer.parseInt throw.
		List<String> list = map.get("types") == null ? new ArrayList<String>() : (List<String>)map.get("types");
		ArrayList<Integer> removableTypes = new ArrayList<Integer>();
		for (Integer t : types) {
			if (!list.contains(Integer.toString(t.intValue()))) {
				removableTypes.add(t);
			}
		}

		for (Integer t : removableTypes) {
			remove(t.intValue());
		}

		for (String type : list) {
			add(Integer.parseInt(type));
		}

		list = map.get("roles") == null ? new ArrayList<String>() : (List<String>)map.get("roles");
		ArrayList<Role> removableRoles = new ArrayList<Role>();
		for (Role role : roles) {
			// Role ids are compared as decimal strings, the form write produces.
			if (!list.contains(Long.toString(role.getId()))) {
				removableRoles.add(role);
			}
		}

		for (Role r : removableRoles) {
			remove(r);
		}

		for (String id : list) {
			// add ignores a null role and a role already present, so ids that are already members
			// change nothing.
			add(factory.get(Role.class, Long.parseLong(id), factory.getString(map, "@url")));
		}
	}

	public Map write(MappingFactory factory, boolean forStorage)
	{
		Map map = super.write(factory, forStorage);
		factory.put(map, "amount", getAmount());
		factory.put(map, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
		// An empty set is left out of the map. read treats a missing list as empty, so an empty
		// set survives a round trip.
		if (!types.isEmpty()) {
			ArrayList<String> list = new ArrayList<String>();
			map.put("types", list);
			for (Integer type : types) {
				list.add(type.toString());
			}
		}
		if (!roles.isEmpty()) {
			ArrayList<String> list = new ArrayList<String>();
			map.put("roles", list);
			for (Role role : roles) {
				list.add(Long.toString(role.getId()));
			}
		}
		return map;
	}

	public void setAmount(long amount) {
		this.amount = amount;
		updated = true;
	}

	public long getAmount() {
		return amount;
	}

	public Enumeration getRemovedRoles() 
	{
		return removedRoles.elements();
	}

	public boolean isNew(Role role) {
		return addedRoles.contains(role);
	}

    public synchronized void add(Role role)
    {
		if (role != null && !roles.contains(role)) {
			roles.addElement(role);
            // If the role was removed since the last write, re-adding it cancels that removal
            // instead of logging an addition. For example, remove(r) then add(r) leaves r in
            // neither log.
            if (!removedRoles.remove(role)) {
			    addedRoles.addElement(role);
            }
			role.getSerializer().addDeleteVetoListener(this);
			updated = true;
    	}
    }

    public synchronized void remove(Role role)
    {
		if (roles.remove(role)) {
			role.getSerializer().removeDeleteVetoListener(this);
			removedRoles.addElement(role);
            addedRoles.remove(role);
			updated = true;
		}
    }

    public synchronized void removeAllRoles()
    {
        // Each role is detached and logged before the vector is emptied, because the elements can
        // no longer be reached afterwards.
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role role = (Role)e.nextElement();
            role.getSerializer().removeDeleteVetoListener(this);
            removedRoles.addElement(role);
            addedRoles.remove(role);
        }
		roles.removeAllElements();
		updated = true;
    }

    public boolean contains(Role role)
    {
    	return roles.contains(role);
    }

	public Enumeration getRoles() 
	{
		return roles.elements();
	}

	public Vector getRolesVector() 
	{
		return roles;
	}

	public Enumeration getRemovedTypes() 
	{
		return removedTypes.elements();
	}

	public boolean isNew(int type) {
		Integer t = Integer.valueOf(type);
		return addedTypes.contains(t);
	}

    public synchronized void add(int type)
    {
		Integer t = Integer.valueOf(type);
		if (t != null && !types.contains(t)) {
			types.addElement(t);
            // Works like the role version: re-adding a type removed since the last write cancels
            // the removal.
            if (!removedTypes.remove(t)) {
			    addedTypes.addElement(t);
            }
    		updated = true;
    	}
    }

	public synchronized void remove(int type)
	{
		Integer t = Integer.valueOf(type);
		if (types.remove(t)) {
			removedTypes.addElement(t);
            addedTypes.remove(t);
			updated = true;
		}
	}

	public synchronized void removeAllTypes()
	{
	    for (Enumeration e = types.elements(); e.hasMoreElements();) {
	    	Integer t = (Integer)e.nextElement();
	        removedTypes.addElement(t);
	        addedTypes.remove(t);
	    }
	    types.removeAllElements();
	    updated = true;
	}

	public boolean contains(int type)
	{
		Integer t = Integer.valueOf(type);
		return types.contains(t);
	}

	public Enumeration getTypes() 
	{
		return types.elements();
	}

	public int getLoyaltyPointsNeeded() {
		return loyaltyPointsNeeded;
	}

	public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
		if (this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
			this.loyaltyPointsNeeded = loyaltyPointsNeeded;
			updated = true;
		}
	}

    public void written(EventObject event)
    {
    	Object o = event.getSource();
        super.written(event);
        // Only a written event for this discount clears the logs. Events for other objects pass
        // through to the superclass alone.
        if (o.equals(this)) {
	        addedRoles.removeAllElements();
	        removedRoles.removeAllElements();
            addedTypes.removeAllElements();
            removedTypes.removeAllElements();
        }
    }

    public void deleted(EventObject event)
    {
    	// Unlike written, this compares the source by identity, not by equals.
    	if (event.getSource() == this) {
            for (Enumeration e = roles.elements(); e.hasMoreElements();) {
                ((Role)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            roles.removeAllElements();
	        addedRoles.removeAllElements();
	        removedRoles.removeAllElements();
		    types.removeAllElements();
	        addedTypes.removeAllElements();
	        removedTypes.removeAllElements();
    	}
        super.deleted(event);
    }

    public void deleting(EventObject event) throws DeleteVetoException
    {
    	Object obj = event.getSource();
        // Only a role that is currently in the set is vetoed. The message takes the role's name
        // first and the discount's name second.
        if (obj instanceof Role && roles.contains(obj)) {
            String parms[] = { ((Role)obj).getName(), getName() };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("DISCOUNT_ROLE_X_IS_PART_OF_DISCOUNT_Y", parms));
        }
    }
}
