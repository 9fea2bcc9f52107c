/*
 * Touchscreen user whose grants, revokes and security settings are delegated to its store, and
 * whose permission and role checks can be narrowed to the role of an attendance record. The public
 * isGranted overloads pick an attendance: the one set on the object, or else the store's
 * clocked-in attendance when both MODULE_TIME_ATTENDANCE and FORCE_CHECK_ATTENDANCE are "true".
 * The private overloads then decide by that attendance's role, or fall back to the store's grants.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.security.Security;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public class User extends com.selnoto.User {

    /**
     * Marked transient. When set, it takes precedence over the store lookup in every public
     * isGranted overload.
     */
    protected transient Attendance attendance = null;
    
    public User(Store store, long id) {
        super(store);
        this.id = id;
    }
    
    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        // Rebinds the user to the manager's current store after the mapped fields are read, so the
        // delegating methods act on that store.
        setStore(Manager.getStore());
    }

    public String toString() {
        return getName();
    }
    
    public void grant(Permission permission) {
        store.grant(this, permission);
    }
    
    public void grant(Role role) {
        store.grant(this, role);
    }
    
    public void revoke(Permission permission) {
        store.revoke(this, permission);
    }
    
    public void revoke(Role role) {
        store.revoke(this, role);
    }
    
    public boolean isGranted(String permission) {
        boolean isGranted = false;
        if (attendance != null) {
            isGranted = isGranted(attendance, permission);
        }
        else {
            // With no attendance set and no store, the answer is false. The clocked-in attendance
            // is looked up only when both params parse as true, so "TRUE" qualifies. An absent
            // param gives a null attendance, which leaves the decision to the store's grants.
            isGranted = store != null && isGranted(
                    Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && 
                    Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE")) ? (Attendance)store.getClockedInAttendance(this) : null, permission);
        }
        return isGranted;
    }
    
    private boolean isGranted(Attendance attendance, String permission) {
        boolean isGranted = false;
        
        if (attendance != null) {
            Role attendanceRole = (Role)attendance.getRole();
            // A role on the attendance replaces the user's own grants. A permission the user holds
            // directly is refused if that role lacks it.
            if (attendanceRole != null) {
                isGranted = attendanceRole.isGranted(permission);
            } else {
                isGranted = store.isGranted(this, permission);
            }
        } else {
            isGranted = store.isGranted(this, permission);
        }
        
        return isGranted;
    }
    
    public boolean isGranted(Permission permission) {
        boolean isGranted = false;
        if (attendance != null) {
            isGranted = isGranted(attendance, permission);
        }
        else {
            isGranted = store != null && isGranted(
                    Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && 
                    Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE")) ? (Attendance)store.getClockedInAttendance(this) : null, permission);
        }
        return isGranted;
    }
    
    private boolean isGranted(Attendance attendance, Permission permission) {
        boolean isGranted = false;
        
        if (attendance != null) {
            Role attendanceRole = (Role)attendance.getRole();
            if (attendanceRole != null) {
                isGranted = attendanceRole.isGranted(permission);
            } else {
                isGranted = store.isGranted(this, permission);
            }
        } else {
            isGranted = store.isGranted(this, permission);
        }
        
        return isGranted;
    }
    
    public boolean isGranted(Role role) {
        boolean isGranted = false;
        if (attendance != null) {
            isGranted = isGranted(attendance, role);
        }
        else {
            isGranted = store != null && isGranted(
                    Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && 
                    Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE")) ? (Attendance)store.getClockedInAttendance(this) : null, role);
        }
        return isGranted;
    }
    
    private boolean isGranted(Attendance attendance, Role role) {
        boolean isGranted = false;
        
        if (attendance != null) {
            Role attendanceRole = (Role)attendance.getRole();
            if (attendanceRole != null) {
                // For roles, only equality with the attendance role counts. Other roles the user
                // holds are ignored while a role-bearing attendance applies.
                isGranted = attendanceRole.equals(role);
            } else {
                isGranted = store.isGranted(this, role);
            }
        } else {
            isGranted = store.isGranted(this, role);
        }
        
        return isGranted;
    }
    
    public Security getSecurity() {
        return store.getSecurity(this);
    }
    
    public void setSecurity(Security security) {
        store.setSecurity(this, security);
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }
    
    /**
     * Uses the store passed in, not the user's own. It is false when there is no clocked-in
     * attendance or that attendance has no role.
     */
    public boolean isWaitStaff(Store store) {
        Attendance att = store.getClockedInAttendance(this);
        return att != null && att.getRole() != null && att.getRole().isWaitStaff();
    }
    
    @Override
    public void deleted(EventObject event) {
        // Reacts only to its own deletion. A Date carried by the event becomes both the disabled
        // and the updated time, and otherwise the current time is used. updated is then cleared.
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                disabled = dateUpdated = new Date();
            }
            updated = false;
        }
    }
    
    @Override
    public com.selnoto.Store getStore() {
        return store;
    }
    
    /**
     * loaded is ignored, and the store field is returned as is.
     */
    @Override
    public com.selnoto.Store getStore(boolean loaded) {
        return store;
    }
    
}
