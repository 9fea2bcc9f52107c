package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps an ordered list of preparations. While a preparation is a member, this group is registered
 * as a delete-veto listener on that preparation's serializer, so the preparation cannot be deleted
 * until it leaves the group.
 */
public class PreparationGroup extends SerializableAdapter implements DeleteVetoListener {

    protected String oloName = null;
    /**
     * Defaults used until a value is read or set.
     */
    protected int maxAllowed = 1;
    protected int minAllowed = 1;
    protected boolean storeWide = false;
    /**
     * The order of this list is the order written to the "preparations" id list, and read()
     * restores it.
     */
    protected Vector<PreparationGroupPreparation> preparations = new Vector<>();
    /**
     * A value of -1 means no color, as hasBackgroundColor() and hasFontColor() check.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;

    /**
     * Parses an object from the given <code>map</code>.
     *
     * @param factory The factory to be used.
     * @param map The map to be used.
     */
    public void read(
            MappingFactory factory,
            Map map) throws Exception {

        super.read(factory, map);

        setOloName(factory.getString(map, "oloName"));
        setMaxAllowed(factory.getInteger(map, "maxAllowed"));
        setMinAllowed(factory.getInteger(map, "minAllowed"));
        setStoreWide(factory.getBoolean(map, "storeWide"));
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));

        // A missing key is treated as an empty list, so every current member is removed below.
        List<String> preparationList = map.get("preparations") == null
                ? new ArrayList<String>() : (List<String>)map.get("preparations");

        // Members to drop are collected first and removed in a second loop, because removing from
        // the Vector while iterating it would make the iterator throw
        // ConcurrentModificationException.
        ArrayList<Preparation> removablePreparations = new ArrayList<Preparation>();
        for (PreparationGroupPreparation preparationGroupPreparation : preparations) {
            if (!preparationList.contains(Long.toString(
                    preparationGroupPreparation.preparation.getId()))) {
                removablePreparations.add(preparationGroupPreparation.preparation);
            }
        }

        for (Preparation preparation : removablePreparations) {

            // Removing first also unregisters this group as a veto listener, so the delete below
            // is not vetoed by this group's own deleting().
            remove(preparation);

            if (!preparationList.contains(preparation.getId())) {
                // Any failure from the delete, including a veto raised by another listener, is
                // ignored so the rest of the read still runs.
                try {
                    factory.delete(preparation);
                } catch (Exception exception) {
                }
            }
        }

        // add() does nothing for current members and moveTo() then places each one. For example,
        // members [A, B] and list [B, A] give moveTo(B, 0) -> [B, A], and then moveTo(A, 1)
        // changes nothing.
        int index = 0;
        for (String preparationId : preparationList) {
            Preparation preparation = factory.get(Preparation.class, preparationId,
                    factory.getString(map, "@url"));
            add(preparation);
            moveTo(preparation, index++);
        }
    }

    /**
     * Writes an object to the given <code>map</code>.
     *
     * @param factory The factory to be used.
     * @param forStorage Whether to write the map for storage or for
     * communication.
     * @return The map written.
     */
    public Map write(
            MappingFactory factory,
            boolean forStorage) {

        Map map = super.write(factory, forStorage);

        factory.put(map, "oloName", getOloName());
        factory.put(map, "maxAllowed", getMaxAllowed());
        factory.put(map, "minAllowed", getMinAllowed());
        factory.put(map, "storeWide", isStoreWide());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "fontColor", getFontColor());

        // The key is left out when there are no members; read() treats a missing key as an empty
        // list, so the round trip keeps the group empty.
        if (!preparations.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("preparations", list);
            for (PreparationGroupPreparation preparationGroupPreparation : preparations) {
                list.add(Long.toString(preparationGroupPreparation.preparation.getId()));
            }
        }

        return map;
    }

    /*
     * Gets the name for the online ordering
     */
    public String getOloName() {
        // Falls back to the group name when no separate online-ordering name is stored.
        String name = null;
        if (oloName != null) {
            name = oloName;
        } else {
            name = this.name;
        }
        return name;
    }

    public String getOloNameValue() {
        return oloName;
    }

    public void setOloName(String oloName) {
        // An empty value, or one equal to the current name, is stored as null, so getOloName()
        // then returns the name.
        if (oloName != null && oloName.length() > 0 && (name== null || !name.equals(oloName))) {
            this.oloName = oloName;
        } else  {
            this.oloName = null;
        }
    }

    /**
     * Tells whether the preparation group must be monitored, that is whether any
     * of its preparations is monitored.
     *
     * @return The monitored flag.
     */
    public boolean isMonitored() {
        // Returns false for an empty group.
        Enumeration p = preparations.elements();
        while (p.hasMoreElements()) {
            PreparationGroupPreparation pgp = (PreparationGroupPreparation) p.nextElement();
            if (pgp.preparation.isMonitored()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the preparation group is time tracked, that is, whether any
     * of its preparations is time tracked or not.
     *
     * @return The time tracked flag.
     */
    public boolean isTracked() {
        Enumeration p = preparations.elements();
        while (p.hasMoreElements()) {
            PreparationGroupPreparation pgp = (PreparationGroupPreparation) p.nextElement();
            if (pgp.preparation.isTracked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the specified preparation.
     *
     * @param prep The preparation.
     * @return The index of the specified preparation or <code>-1</code>.
     */
    public int indexOf(
            Preparation prep) {

        // Index is the position in the member list, matched with equals().
        Vector p = new Vector(preparations.size());
        Enumeration e = preparations.elements();
        while (e.hasMoreElements()) {
            PreparationGroupPreparation pgp = (PreparationGroupPreparation) e.nextElement();
            p.addElement(pgp.preparation);
        }
        return p.indexOf(prep);
    }

    /**
     * Returns the index of the specified preparation starting the search from
     * the given <code>index</code>.
     *
     * @param prep The preparation.
     * @param index The index.
     * @return The index of the specified preparation or <code>-1</code>.
     */
    public int indexOf(
            Preparation prep,
            int index) {

        Vector p = new Vector(preparations.size());
        Enumeration e = preparations.elements();
        while (e.hasMoreElements()) {
            PreparationGroupPreparation pgp = (PreparationGroupPreparation) e.nextElement();
            p.addElement(pgp.preparation);
        }
        // Vector.indexOf(Object, int) throws IndexOutOfBoundsException for a negative start index.
        return p.indexOf(prep, index);
    }

    /**
     * Moves the given <code>preparation</code> to the specified
     * <code>index</code>.
     *
     * @param prep The preparation.
     * @param index The index.
     */
    public synchronized void moveTo(
            Preparation prep,
            int index) {

        // A negative index is ignored, as is a preparation that is not a member or is already at
        // the index.
        if (index < 0) {
            return;
        }

        int i = indexOf(prep);
        if (i == -1 || i == index) {
            return;
        }

        PreparationGroupPreparation pgp = preparations.elementAt(i);
        preparations.removeElementAt(i);
        // An index past the end of the shortened list appends. For example, with 3 members,
        // moveTo(first, 5) removes it (size 2), and 5 > 2 puts it last.
        if (index > preparations.size()) {
            preparations.addElement(pgp);
        } else {
            preparations.insertElementAt(pgp, index);
        }
        updated = true;
    }

    /**
     * Adds the given <code>preparation</code> to the list.
     *
     * @param preparation The preparation to add.
     */
    public synchronized void add(
            Preparation preparation) {

        // Null is ignored. A preparation already present (by equals()) is not added twice and its
        // listener is not registered again.
        if (preparation == null) {
            return;
        }

        PreparationGroupPreparation p = getPreparationGroupPreparation(preparation);
        if (p == null) {
            preparations.addElement(new PreparationGroupPreparation(preparation));
            preparation.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Removes the given <code>preparation</code> from the list.
     *
     * @param preparation The preparation to remove.
     */
    public synchronized void remove(
            Preparation preparation) {

        PreparationGroupPreparation p = getPreparationGroupPreparation(preparation);
        if (p == null) {
            return;
        }

        // The veto listener is unregistered only when an element was actually removed.
        if (preparations.removeElement(p)) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Returns the <code>PreparationGroupPreparation</code> object for the given
     * <code>preparation</code> if it exists, or returns null if it is not part
     * of the group.
     *
     * @param preparation The preparation.
     * @return The <code>PreparationGroupPreparation</code> object for the given
     * <code>preparation</code> or <code>null</code>.
     */
    protected PreparationGroupPreparation getPreparationGroupPreparation(
            Preparation preparation) {

        PreparationGroupPreparation p = null;
        Enumeration e = preparations.elements();
        while (e.hasMoreElements()) {
            PreparationGroupPreparation current = (PreparationGroupPreparation) e.nextElement();
            // Uses the preparation's equals(), the same test that contains(), add() and remove()
            // rely on.
            if (current.preparation.equals(preparation)) {
                p = current;
                break;
            }
        }
        return p;
    }

    /**
     * Tells whether the group contains the specified preparation
     *
     * @param preparation The preparation.
     * @return Whether the group contains the specified preparation
     */
    public boolean contains(
            Preparation preparation) {

        return getPreparationGroupPreparation(preparation) != null;
    }

    /**
     * Gets an enumeration with all the preparations that are part of this
     * preparation group.
     *
     * @return The enumeration.
     */
    public Enumeration getPreparations() {
        // Returns a snapshot, so later changes to the group do not affect an enumeration already
        // handed out.
        Vector p = new Vector(preparations.size());
        Enumeration e = preparations.elements();
        while (e.hasMoreElements()) {
            PreparationGroupPreparation pgp = (PreparationGroupPreparation) e.nextElement();
            p.addElement(pgp.preparation);
        }
        return p.elements();
    }

    /**
     * The flag specifies whether each preparation in the group can only be used
     * in a single item per order.
     *
     * @param storeWide The store wide flag.
     */
    public void setStoreWide(
            boolean storeWide) {

        this.storeWide = storeWide;
        updated = true;
    }

    /**
     * Gets the flag that specifies whether each preparation in the group can
     * only be used in a single item per order.
     *
     * @return The store wide flag.
     */
    public boolean isStoreWide() {
        return storeWide;
    }

    /**
     * Sets the maximum number of preparations allowed in a single item
     *
     * @param max The maximum number of preparations allowed.
     */
    public void setMaxAllowed(
            int max) {

        maxAllowed = max;
        updated = true;
    }

    /**
     * Gets the maximum number of preparations allowed in a single item
     *
     * @return The maximum number of preparations allowed.
     */
    public int getMaxAllowed() {
        return maxAllowed;
    }

    /**
     * Sets the minimum number of preparations allowed in a single item
     *
     * @param min The minimum number of preparations allowed.
     */
    public void setMinAllowed(
            int min) {

        minAllowed = min;
        updated = true;
    }

    /**
     * Gets the minimum number of preparations allowed in a single item
     *
     * @return The minimum number of preparations allowed.
     */
    public int getMinAllowed() {
        return minAllowed;
    }

    /**
     * Checks if the group has a background color.
     *
     * @return <code>true</code> if the group has a background color,
     * <code>false</code> otherwise.
     */
    public boolean hasBackgroundColor() {
        return backgroundColor != -1;
    }

    /**
     * Gets the background color.
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color.
     *
     * @param backgroundColor the background color to set
     */
    public void setBackgroundColor(
           int backgroundColor) {

        this.backgroundColor = backgroundColor;
    }

    /**
     * Removes the background color.
     */
    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }

    /**
     * Checks if the group has a font color.
     *
     * @return <code>true</code> if the group has a font color,
     * <code>false</code> otherwise.
     */
    public boolean hasFontColor() {
        return fontColor != -1;
    }

    /**
     * Gets the font color.
     *
     * @return the font color
     */
    public int getFontColor() {
        return fontColor;
    }

    /**
     * Sets the font color.
     *
     * @param fontColor the fontColor to set
     */
    public void setFontColor(
           int fontColor) {

        this.fontColor = fontColor;
    }

    /**
     * Removes the font color.
     */
    public void removeFontColor() {
        setFontColor(-1);
    }

    /**
     * The object has been written by the serializer.
     *
     * @param event The event.
     */
    public void written(
            EventObject event) {

        // Only a write of this group itself marks the current members as serialized; isNew()
        // depends on this flag.
        super.written(event);
        if (event.getSource().equals(this)) {
            Enumeration e = preparations.elements();
            while (e.hasMoreElements()) {
                PreparationGroupPreparation pgp = (PreparationGroupPreparation) e.nextElement();
                pgp.serialized = true;
            }
        }
    }

    /**
     * An object is being deleted by the serializer, veto the deletion if it is
     * a preparation that is part of this preparation group.
     *
     * @param event The event.
     */
    public void deleting(
            EventObject event) throws DeleteVetoException {

        Object obj = event.getSource();
        // The message parameters are the preparation name followed by the group name.
        if (obj instanceof Preparation && contains((Preparation) obj)) {
            String[] parms = {
                ((Preparation) obj).getName(), getName()
            };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PREPGROUP_PREP_X_IS_PART_OF_PREPGROUP_Y", parms));
        }
    }

    /**
     * The object has been deleted.
     */
    public void deleted(
            EventObject event) {

        // Listeners are unregistered before the list is cleared. Otherwise the members'
        // serializers would still hold this group and keep vetoing their deletion.
        if (event.getSource() == this) {
            Enumeration e = preparations.elements();
            while (e.hasMoreElements()) {
                PreparationGroupPreparation p = (PreparationGroupPreparation) e.nextElement();
                p.preparation.getSerializer().removeDeleteVetoListener(this);
            }
            preparations.removeAllElements();
        }
        super.deleted(event);
    }

    /**
     * Checks if a preparation is new, that is, it is not in the group or has
     * not been serialized as part of the group yet.
     *
     * @param preparation The preparation
     * @return whether the preparation is new.
     */
    public boolean isNew(
            Preparation preparation) {

        // Also returns true for a preparation that is not in the group.
        PreparationGroupPreparation p = getPreparationGroupPreparation(preparation);
        return p == null ? true : !p.serialized;
    }

    /**
     * Pairs a member preparation with whether it has been written as part of this group.
     */
    class PreparationGroupPreparation {

        // Whether the preparation has been serialized
        boolean serialized = false;
        Preparation preparation = null;

        /**
         * Creates a new <code>PreparationGroupPreparation</code> object.
         *
         * @param preparation The preparation in the group.
         */
        public PreparationGroupPreparation(
                Preparation preparation) {

            this.preparation = preparation;
        }
    }
}
