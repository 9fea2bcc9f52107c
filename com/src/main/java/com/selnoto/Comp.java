/*
 * Holds a percentage, a permission flag, an ordered list of schedules and a set of recipe groups,
 * persisted through read and write as map entries. read brings the in-memory collections in line
 * with the incoming map: schedules are refreshed in place, created, or removed and deleted, while
 * recipe groups are attached or detached by id. Each add registers this object as a delete-veto
 * listener on the child's serializer, so deleting a child that is still attached fails in
 * deleting; remove and deleted undo that registration. Mutators set the inherited updated flag.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Comp extends SerializableAdapter implements DeleteVetoListener {
    protected int percentage = 10000;

    protected boolean permission = true;

    protected Vector<Schedule> schedules = new Vector<Schedule>();

    protected Vector<RecipeGroup> recipeGroups = new Vector<RecipeGroup>();

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);

        setPercentage(factory.getInteger(map, "percentage"));
        setPermission(factory.getBoolean(map, "permission"));

        // Sync Schedules
        final ArrayList<Long> scheduleIds = new ArrayList<Long>();
        // A missing schedules entry counts as an empty list, so every current schedule is removed
        // and deleted below; write leaves the key out when there are none, which reads back to the
        // same empty state.
        final List<Map> scheduleList = map.get("schedules") == null ? new ArrayList<Map>() : (List<Map>) map.get("schedules");
        final ArrayList<Schedule> removableSchedules = new ArrayList<Schedule>();
        for (final Map m : scheduleList) {
            // Existing schedules keep their identity and are refreshed from their own map; unknown
            // ids become new objects attached through add, which also sets their parent.
            long scheduleId = factory.getLong(m, "id");
            Schedule schedule = getSchedule(scheduleId);
            if (schedule == null) {
                schedule = factory.create(Schedule.class, m);
                add(schedule);
            } else {
                schedule.read(factory, m);
            }
            // The id is taken from the schedule after create or read rather than from the map, so
            // it matches what getId reports in the removal pass.
            scheduleIds.add(schedule.getId());
        }

        // Removals are collected first and applied after the enumeration ends, so the Vector is
        // not changed while it is being walked.
        final Enumeration s = getSchedules();
        while (s.hasMoreElements()) {
            final Schedule schedule = (Schedule) s.nextElement();
            if (!scheduleIds.contains(schedule.getId())) {
                removableSchedules.add(schedule);
            }
        }
        // Dropped schedules are detached and also deleted through the factory, unlike recipe
        // groups below, which are only detached.
        for (final Schedule schedule : removableSchedules) {
            remove(schedule);
            factory.delete(schedule);
        }

        // Sync RecipeGroups
        final List<String> recipeGroupList = (List<String>) (map.get("recipeGroups") == null ? new ArrayList<String>() : map.get("recipeGroups"));
        final ArrayList<RecipeGroup> removableRecipeGroups = new ArrayList<RecipeGroup>();
        // Recipe groups arrive as id strings; a group stays only if Long.toString of its id is in
        // the list, so id 42 matches "42" but not "042".
        final Enumeration recipeGroupsEnum = getRecipeGroups();
        while (recipeGroupsEnum.hasMoreElements()) {
            final RecipeGroup recipeGroup = (RecipeGroup) recipeGroupsEnum.nextElement();
            if (!recipeGroupList.contains(Long.toString(recipeGroup.getId()))) {
                removableRecipeGroups.add(recipeGroup);
            }
        }
        for (final RecipeGroup recipeGroup : removableRecipeGroups) {
            remove(recipeGroup);
        }
        // Each listed id is resolved through the factory with this map's @url value and passed to
        // add, which ignores null and any group the Vector already contains; a non-numeric id
        // makes Long.parseLong throw and ends the sync there.
        for (final String recipeGroupId : recipeGroupList) {
            add(factory.get(RecipeGroup.class, Long.parseLong(recipeGroupId), factory.getString(map, "@url")));
        }
    }

    @Override
    public Map write(final MappingFactory factory, final boolean forStorage) {
        final Map map = super.write(factory, forStorage);
        factory.put(map, "percentage", getPercentage());
        factory.put(map, "permission", needsPermission());
        // Empty collections are left out of the map instead of being written as empty lists; read
        // treats a missing key as an empty one.
        if (!schedules.isEmpty()) {
            final ArrayList<Map> list = new ArrayList<Map>();
            map.put("schedules", list);
            for (final Schedule schedule : schedules) {
                list.add(schedule.write(factory, forStorage));
            }
        }
        if (!recipeGroups.isEmpty()) {
            final ArrayList<String> list = new ArrayList<>();
            map.put("recipeGroups", list);
            for (final RecipeGroup recipeGroup : recipeGroups) {
                // Recipe groups are written as id strings only, the format read expects.
                list.add(Long.toString(recipeGroup.getId()));
            }
        }
        return map;
    }

    public void setPercentage(final int percentage) {
        this.percentage = percentage;
        updated = true;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPermission(final boolean permission) {
        this.permission = permission;
        updated = true;
    }

    public boolean needsPermission() {
        return permission;
    }

    public Enumeration getSchedules() {
        return schedules.elements();
    }

    /**
     * Linear search by id that returns null when nothing matches; read uses that null to choose
     * between creating and refreshing.
     */
    public Schedule getSchedule(final long scheduleId) {
        Schedule schedule = null;
        for (final Enumeration k = schedules.elements(); k.hasMoreElements();) {
            final Schedule s = (Schedule) k.nextElement();
            if (s.getId() == scheduleId) {
                schedule = s;
                break;
            }
        }
        return schedule;
    }

    /**
     * A comp with no schedules is valid at any date; otherwise at least one schedule must accept
     * the date.
     */
    public boolean isValid(final Date date) {
        boolean valid = false;
        if (!schedules.isEmpty()) {
            for (final Enumeration e = getSchedules(); e.hasMoreElements();) {
                final Schedule s = (Schedule) e.nextElement();
                if (s.isValid(date)) {
                    valid = true;
                    break;
                }
            }
        } else {
            valid = true;
        }
        return valid;
    }

    public boolean isValid() {
        return isValid(new Date());
    }

    public int indexOf(final Schedule schedule) {
        return schedules.indexOf(schedule);
    }

    public int indexOf(final Schedule schedule, final int index) {
        return schedules.indexOf(schedule, index);
    }

    /**
     * Ignores negative indexes and schedules not in the list. The index applies after removal:
     * with [A, B, C], moveTo(A, 2) removes A to get [B, C] and inserts at 2, giving [B, C, A]; an
     * index past the new size appends.
     */
    public synchronized void moveTo(final Schedule schedule, final int index) {
        if (index >= 0) {
            final int i = indexOf(schedule);
            if (i != -1 && i != index) {
                if (schedules.remove(schedule)) {
                    if (index > schedules.size()) {
                        schedules.addElement(schedule);
                    } else {
                        schedules.insertElementAt(schedule, index);
                    }
                    updated = true;
                }
            }
        }
    }

    /**
     * Ignores null and duplicates. Setting the parent and registering as delete-veto listener is
     * what lets deleting block this schedule's deletion while it is attached.
     */
    public synchronized void add(final Schedule schedule) {
        if (schedule != null && !schedules.contains(schedule)) {
            schedules.addElement(schedule);
            schedule.setParent(this);
            schedule.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Only detaches when the schedule was really in the list, so removing an unknown schedule
     * leaves its parent and listeners untouched.
     */
    public synchronized void remove(final Schedule schedule) {
        if (schedules.remove(schedule)) {
            schedule.setParent(null);
            schedule.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public int getScheduleCount() {
        return schedules.size();
    }

    public Enumeration getRecipeGroups() {
        return recipeGroups.elements();
    }

    public boolean contains(final RecipeGroup recipeGroup) {
        return recipeGroups.contains(recipeGroup);
    }

    /**
     * Same rules as add for schedules, except that recipe groups get no parent.
     */
    public synchronized void add(final RecipeGroup recipeGroup) {
        if (recipeGroup != null && !recipeGroups.contains(recipeGroup)) {
            recipeGroups.addElement(recipeGroup);
            recipeGroup.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void remove(final RecipeGroup recipeGroup) {
        if (recipeGroups.remove(recipeGroup)) {
            recipeGroup.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public int getRecipeGroupCount() {
        return recipeGroups.size();
    }

    @Override
    public void deleted(final EventObject event) {
        // When this comp itself is deleted, it unregisters from every child's serializer before
        // clearing both lists, so the former children can be deleted later without this comp
        // vetoing; the superclass handler runs for every event.
        if (event.getSource() == this) {
            for (final Schedule schedule : schedules) {
                schedule.getSerializer().removeDeleteVetoListener(this);
            }
            schedules.clear();

            for (final RecipeGroup recipeGroup : recipeGroups) {
                recipeGroup.getSerializer().removeDeleteVetoListener(this);
            }
            recipeGroups.clear();
        }
        super.deleted(event);
    }

    @Override
    public void deleting(final EventObject event) throws DeleteVetoException {
        // Vetoes deletion of any schedule or recipe group still held here, with a localized
        // message built from the child's name and this comp's name; other sources pass without a
        // veto.
        final Object obj = event.getSource();
        if (obj instanceof Schedule && schedules.contains((Schedule) obj)) {
            final String[] parms = new String[] { ((Schedule) obj).getName(), getName() };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("COMP_SCHEDULE_X_IS_PART_OF_COMP_Y", parms));
        } else if (obj instanceof RecipeGroup && recipeGroups.contains((RecipeGroup) obj)) {
            final String[] parms = new String[] { ((RecipeGroup) obj).getName(), getName() };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("COMP_RECIPEGROUP_X_IS_PART_OF_COMP_Y", parms));
        }
    }
}
