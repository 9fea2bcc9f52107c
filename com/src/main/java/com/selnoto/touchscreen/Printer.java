/*
 * Touchscreen printer that holds announcer statuses. It loads them from the local announcer_status
 * table for one announcer id. It also adds new ones, with an optional event to the store manager
 * and an optional write back to the database. Loading goes straight to the base add, so rows
 * already stored are neither announced again nor rewritten.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.io.Log;
import com.selnoto.AnnouncerStatus;

import java.io.IOException;

public class Printer extends com.selnoto.Printer {

    /**
     * Selects every status row of one announcer; the single parameter is the announcer id.
     */
    private static final String SQL_READ_ANNOUNCER_STATUS = "select store_id, batch_id, announcer_id, type, selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created  from announcer_status " +
            " where announcer_id=?";
    
    public Printer(long id) {
        this.id = id;
    }
    
    protected void readAnnouncerStatus(Database database) throws IOException {
        // Uses this printer's own id as the announcer id.
        readAnnouncerStatus(database, id);
    }
    
    /**
     * Each row becomes one AnnouncerStatus read against this printer, and the cursor is closed in
     * finally even when reading a row throws.
     */
    protected void readAnnouncerStatus(Database database, long id) throws IOException {
        Cursor cursor = database.executeQuery(SQL_READ_ANNOUNCER_STATUS, id);
        try {
            while (cursor.next()) {
                AnnouncerStatus as = new AnnouncerStatus();
                as.read(this, cursor);
                // The base add is used here, not the local overload, so no event fires and nothing
                // is written back.
                super.add(as);
            }
        } finally {
            cursor.close();
        }
    }

    public String toString() {
        return name;
    }
    
    /**
     * Default: fire the event and write the status to the database.
     */
    public boolean add(AnnouncerStatus as) {
        return add(as, true, true);
    }
    
    public boolean add(AnnouncerStatus as, boolean fireEvent) {
        return add(as, fireEvent, true);
    }

    /**
     * Both side effects happen only when the base add accepts the status; a rejected one returns
     * false with nothing else done. The event is skipped while no store manager exists, and a
     * failed write is only logged without changing the result, so true can come back for a status
     * that was not stored.
     */
    public boolean add(AnnouncerStatus as, boolean fireEvent, boolean write) {
        boolean added = super.add(as);
        if (added) {
            if (fireEvent) {
                if (Manager.getStoreManager() != null) {
                    Manager.getStoreManager().fireEvent(as);
                }
            }
            if (write) {
                try {
                    as.write(Manager.getDatabase(), Manager.getStore(), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        return added;
    }
    
}
