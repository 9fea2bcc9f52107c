/*
 * Kitchen display that loads its announcer statuses from the local database. Adding a status can
 * notify the store manager, notify the KVD manager when the status belongs to that manager's
 * display or one of its dependents, and persist the status. Statuses loaded from the database go
 * straight to the base add, so loading fires no events and writes nothing back.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.io.Log;
import com.selnoto.AnnouncerStatus;

import java.io.IOException;

public class KitchenDisplay extends com.selnoto.KitchenDisplay {
    private static final String SQL_READ_ANNOUNCER_STATUS = "" +
        "select " +
        "store_id, " +
        "batch_id, " +
        "announcer_id, " +
        "type, " +
        "selection_remote_id, " +
        "status, " +
        "level, " +
        "quantity, " +
        "voided, " +
        "local_created, " +
        "orig_local_created, " +
        "date_created " +
        " from announcer_status " + 
        " where announcer_id=?";

    public KitchenDisplay(long id) {
        super();
        this.id = id;
    }
            
    /**
     * Loads the rows whose announcer_id equals this display's own id.
     */
    protected void readAnnouncerStatus(Database database) throws IOException {
        readAnnouncerStatus(database, id);
    }

    protected void readAnnouncerStatus(Database database, long id) throws IOException {
        // A null database skips loading without error.
        if (database != null) {
             Cursor cursor = database.executeQuery(SQL_READ_ANNOUNCER_STATUS, id);
             // The finally block closes the cursor even if reading or adding a row throws.
             try {
                while (cursor.next()) {
                    AnnouncerStatus as = new AnnouncerStatus();
                    as.read(this, cursor);
                    super.add(as);
                }
            } finally {
                cursor.close();
            }            
        }
    }
        
    public String toString() {
        return name;
    }
    
    /**
     * The plain add fires both notifications and writes the status to the database.
     */
    @Override
    public boolean add(AnnouncerStatus as) {
        return add(as, true, true, true);
    }

    public boolean add(AnnouncerStatus as, boolean fireEvent, boolean fireChange) {
        return add(as, fireEvent, fireChange, true);
    }

    /**
     * Only a true result from the base add triggers the notifications and the write. A failed
     * write is logged and emailed with the store name and the terminal name and id, but it does
     * not change the returned value.
     */
    public boolean add(AnnouncerStatus as, boolean fireEvent, boolean fireChange, boolean write) {
        boolean added = super.add(as);
        if (added) {
            if (fireEvent) {
                Manager.getStoreManager().fireEvent(as);
            }
            // The KVD manager hears the change only when the status's announcer is its own display
            // or one of that display's dependents.
            if (fireChange && Manager.getKVDManager() != null && (Manager.getKVDManager().getKitchenDisplay().equals(as.getAnnouncer()) || 
                                                                  Manager.getKVDManager().getKitchenDisplay().containsDependent(as.getAnnouncer()))) {
                Manager.getKVDManager().fireChange(as);
            }

            if (write) {
                try {
                    as.write(Manager.getDatabase(), Manager.getStore(), false);
                } catch (Exception e) {
                    Log.e(e);
                    Manager.sendExceptionEmail(Manager.getStore().getExtendedName() + ": " +
                                               "Add AnnouncerStatus to DB failure: " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", e);      
                }
            }
       }
        return added;
    }
    
    @Override
    public boolean isIgnoreHold() {
        return Configuration.getBooleanParam("TS_KVD_IGNORE_HOLD");
    }
    
}
