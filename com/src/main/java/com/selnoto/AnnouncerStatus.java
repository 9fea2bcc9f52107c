/*
 * Records one status entry for a selection on an announcer, such as a Printer or KitchenDisplay,
 * within a batch. It persists both through a map-based mapping factory and through the
 * announcer_status SQL table. A row has no single id: the store, batch, announcer id, type,
 * selection remote id, status, level, local_created and orig_local_created together identify it,
 * and reading, updating and deleting all match on these nine values. write() reads the matching
 * row first and inserts only when none exists; otherwise it reconciles date_created between the
 * object and the row. isValidNextStatus encodes the allowed moves between the five status codes.
 */
package com.selnoto;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.db.Row;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Objects;
import com.selnoto.util.DateUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class AnnouncerStatus extends MappableAdapter implements Comparable<AnnouncerStatus> {

    /**
     * Status codes stored in the status column; isValidNextStatus defines the allowed moves
     * between them.
     */
    public static final int ANNOUNCED = 1;
    public static final int PREPARING = 2;
    public static final int READY = 3;
    public static final int BUMPED = 4;
    public static final int RECALLED = 5;

    /**
     * Lookup by the nine key columns; quantity, voided and date_created take no part in the match.
     */
    protected static final String SQL_READ = "select store_id, batch_id, announcer_id, type, "
            + "selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created " +
            " from announcer_status " +
            " where store_id=? and batch_id=? and announcer_id=? and type=? and selection_remote_id=? " +
            "and status=? and level=? and local_created=? and orig_local_created=?";


    /**
     * Twelve placeholders, bound by write() in the column order listed here.
     */
    protected static final String SQL_WRITE = "insert into announcer_status "
            + "(store_id, batch_id, announcer_id, type, "
            + "selection_remote_id, status, level, quantity, voided, local_created, orig_local_created, date_created) "
            + "values (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Sets only date_created on the row matched by the same nine key columns.
     */
    protected static final String SQL_UPDATE_DATE_CREATED = "update announcer_status "
            + "set date_created=? where store_id=? and batch_id=? and announcer_id=? "
            + "and type=? and selection_remote_id=? and status=? and level=? and "
            + "local_created=? and orig_local_created=?";
    protected static final String SQL_DELETE = "delete from announcer_status "
            + "where store_id=? and batch_id=? and announcer_id=? and type=? and "
            + "selection_remote_id=? and status=? and level=? and local_created=? and orig_local_created=?";
    /**
     * Removes every row of the store whose batch id is lower than the one given.
     */
    protected static final String SQL_DELETE_ALL_BEFORE_CURRENT_BATCH = "delete from announcer_status "
            + "where store_id=? and batch_id<?";

    /**
     * Stays -1 until it is set by a constructor or by one of the read methods.
     */
    protected long batchId = -1L;
    protected Announcer announcer = null;
    /**
     * Simple class name of the announcer, such as "Printer" or "KitchenDisplay";
     * setAnnouncer(Announcer) keeps it in step, and the id-based lookups switch on it.
     */
    protected String type = null;
    protected String selectionRemoteId = null;
    protected int status = ANNOUNCED;
    protected int level = 0;
    protected int quantity = 0;
    protected int voided = 0;
    /**
     * Epoch-millisecond timestamps, each passed through DateUtils.stripMillis in its setter;
     * together with the other key fields they identify the database row.
     */
    protected long localCreated = 0L;
    protected long origLocalCreated = 0L;
    /**
     * Creation date of the stored row; a date_created column value of 0 reads as null.
     */
    protected Date dateCreated = null;

    public AnnouncerStatus() {
    }

    /**
     * Both timestamps default to the current time.
     */
    public AnnouncerStatus (long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided) {
        this(batchId, announcer, selectionRemoteId, status, level, quantity, voided, null, null);
    }

    /**
     * localCreated defaults to now, while origLocalCreated is taken as given, or now if it is
     * null.
     */
    public AnnouncerStatus (long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided, Date origLocalCreated) {
        this(batchId, announcer, selectionRemoteId, status, level, quantity, voided, null, origLocalCreated);
    }

    public AnnouncerStatus (long batchId, Announcer announcer, String selectionRemoteId, int status, int level, int quantity, int voided, Date localCreated, Date origLocalCreated) {
        // One shared instant, so when both dates are null, localCreated and origLocalCreated get
        // the same value.
        Date now = new Date();
        this.batchId = batchId;
        // setAnnouncer also derives type from the announcer's class name, so no type argument is
        // needed.
        this.setAnnouncer(announcer);
        this.selectionRemoteId = selectionRemoteId;
        this.setStatus(status);
        this.setLevel(level);
        this.setQuantity(quantity);
        this.setVoided(voided);
        this.setLocalCreated(localCreated == null ? now.getTime() : localCreated.getTime());
        this.setOrigLocalCreated(origLocalCreated == null ? now.getTime() : origLocalCreated.getTime());
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads its own fields first; the keys read here are the same ones write()
        // emits.
        super.read(factory, map);
        setBatchId(factory.getLong(map, "batchId"));
        // type has to be set before the announcer, because the announcer lookup below switches on
        // getType().
        setType((String) map.get("type"));
        setAnnouncer(factory, factory.getLong(map, "announcer"), this.getType());
        setSelectionRemoteId((String) map.get("selectionRemoteId"));
        setStatus(factory.getInteger(map, "status"));
        setLevel(factory.getInteger(map, "level"));
        setQuantity(factory.getInteger(map, "quantity"));
        setVoided(factory.getInteger(map, "voided"));
        setLocalCreated(factory.getLong(map, "localCreated"));
        setOrigLocalCreated(factory.getLong(map, "origLocalCreated"));
        setDateCreated(factory.getDate(map, "dateCreated"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "batchId", this.getBatchId());
        factory.put(map, "type", this.getType());
        // Only the announcer id is stored; read() rebuilds the announcer through the factory from
        // this id and the type.
        factory.put(map, "announcer", this.getAnnouncer().getId());
        factory.put(map, "selectionRemoteId", this.getSelectionRemoteId());
        factory.put(map, "status", this.getStatus());
        factory.put(map, "level", this.getLevel());
        factory.put(map, "quantity", this.getQuantity());
        factory.put(map, "voided", this.getVoided());
        factory.put(map, "localCreated", this.getLocalCreated());
        factory.put(map, "origLocalCreated", this.getOrigLocalCreated());
        factory.put(map, "dateCreated", this.getDateCreated());
        return map;
    }

    /**
     * Returns the last row that matches all nine key values, or null when none matches; the cursor
     * is closed even if reading throws.
     */
    public static AnnouncerStatus read(Database database, final Store store, final long batchId, final long announcerId, final String type,
                                        final String selectionRemoteId, final int status, final int level, final long localCreated, final long origLocalCreated) throws IOException {
        AnnouncerStatus as = null;
        Cursor cursor = database.executeQuery(SQL_READ, store.getId(), batchId,
                                                    announcerId, type, selectionRemoteId, status, level, localCreated, origLocalCreated);
        try {
            while (cursor.next()) {
                as = new AnnouncerStatus();
                as.read(store, cursor);
            }
        } finally {
            cursor.close();
        }
        return as;
    }

    /**
     * Reads the shared columns, then resolves the announcer from the store using the row's
     * announcer_id and type columns.
     */
    public void read(Store store, Cursor cursor) throws IOException {
        Row row = cursor.getRow();
        this.read(cursor);
        this.setAnnouncer(store, row.getLong(cursor.getColumnIndex("announcer_id")), row.getString(cursor.getColumnIndex("type")));
    }

    /**
     * Variant for callers that already hold the announcer; the type comes from that announcer
     * instead of from the row.
     */
    public void read(Announcer announcer, Cursor cursor) throws IOException {
        this.read(cursor);
        this.setAnnouncer(announcer);
    }

    private void read(Cursor cursor) throws IOException {
        Row row = cursor.getRow();
        this.setBatchId(row.getLong(cursor.getColumnIndex(("batch_id"))));
        this.setSelectionRemoteId(row.getString(cursor.getColumnIndex(("selection_remote_id"))));
        this.setStatus(row.getInteger(cursor.getColumnIndex(("status"))));
        this.setLevel(row.getInteger(cursor.getColumnIndex(("level"))));
        this.setQuantity(row.getInteger(cursor.getColumnIndex(("quantity"))));
        this.setVoided(row.getInteger(cursor.getColumnIndex(("voided"))));
        this.setLocalCreated(row.getLong(cursor.getColumnIndex(("local_created"))));
        this.setOrigLocalCreated(row.getLong(cursor.getColumnIndex(("orig_local_created"))));
        // A date_created of 0 becomes null, and any other value becomes a Date from epoch millis.
        // Because setDateCreated ignores null, a date already on this object is kept.
        this.setDateCreated(row.getLong(cursor.getColumnIndex(("date_created"))) == 0L ? null : new Date(row.getLong(cursor.getColumnIndex(("date_created")))));
    }

    /**
     * Inserts this status when its key row is missing, or otherwise reconciles date_created with
     * the existing row. It does nothing when database is null. The whole check-then-write runs
     * while holding this object's monitor.
     */
    public void write(Database database, Store store, boolean setDateCreated) throws IOException {
        AnnouncerStatus as;
        if (database != null) {
            synchronized (this) {
                as = AnnouncerStatus.read(database, store, this.getBatchId(), this.getAnnouncer().getId(), this.getType(), this.getSelectionRemoteId(), this.getStatus(), this.getLevel(), this.getLocalCreated(), this.getOrigLocalCreated());
                if (as == null) {
                    // When setDateCreated is true and no date exists yet, the current time goes
                    // into the row only: the field is put back to null after the insert, so the
                    // object itself keeps no date.
                    boolean dateCreatedWasNull = this.getDateCreated() == null;
                    if (setDateCreated && dateCreatedWasNull) {
                        this.setDateCreated(new Date()); 
                    }
                    database.execute(SQL_WRITE, store.getId(), this.getBatchId(), this.getAnnouncer().getId(), this.getType(), 
                                                    this.getSelectionRemoteId(), this.getStatus(), this.getLevel(), this.getQuantity(), this.getVoided(), 
                                                    this.getLocalCreated(), this.getOrigLocalCreated(), this.getDateCreated() == null ? null : this.getDateCreated().getTime());
                    if (setDateCreated && dateCreatedWasNull) {
                        this.dateCreated = null;
                    }
                } else {
                    // If the row has no date, this object has one, and the caller did not ask for
                    // a fresh date, this date is copied into the row and into the object that
                    // getAnnouncer().get(as) returns, when that object is not null.
                    if( !setDateCreated && as.getDateCreated() == null && this.getDateCreated() != null) {
                        database.execute(SQL_UPDATE_DATE_CREATED, this.getDateCreated().getTime(), store.getId(), this.getBatchId(), 
                                                    this.getAnnouncer().getId(), this.getType(), 
                                                    this.getSelectionRemoteId(), this.getStatus(), this.getLevel(), 
                                                    this.getLocalCreated(), this.getOrigLocalCreated());
                        as = this.getAnnouncer().get(as);
                        if (as != null) {
                            as.setDateCreated(this.getDateCreated());
                        }
                    } else if (as.getDateCreated() != null && this.getDateCreated() == null) {
                        // If the row already has a date and this object has none, the object takes
                        // the row's date; when both have dates, or neither does, nothing changes.
                        this.setDateCreated(as.getDateCreated());
                    }
                }
            }
        }
    }

    /**
     * Deletes the row that matches this object's nine key values, while holding this object's
     * monitor.
     */
    public void delete(Database database, Store store) throws IOException {
        synchronized (this) {
            database.execute(SQL_DELETE, store.getId(), this.getBatchId(), this.getAnnouncer().getId(), this.getType(), 
                                            this.getSelectionRemoteId(), this.getStatus(), this.getLevel(), 
                                            this.getLocalCreated(), this.getOrigLocalCreated());
        }
    }

    /**
     * Uses the store's current batch id, so the rows of every earlier batch for that store are
     * removed; a null database does nothing.
     */
    public static void deleteAllBeforeCurrentBatch(Database database, Store store) throws IOException {
        if (database != null) {
            database.execute(SQL_DELETE_ALL_BEFORE_CURRENT_BATCH, store.getId(), store.getBatchId());
        }
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(final long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
        }
    }

    public Announcer getAnnouncer() {
        return this.announcer;
    }

    /**
     * Also overwrites type with the announcer's simple class name; e.g. an instance whose class is
     * Printer gives "Printer".
     */
    public void setAnnouncer(final Announcer a) {
        this.announcer = a;
        this.type = this.announcer.getClass().getSimpleName();
    }

    /**
     * Resolves the announcer from the store by id for the two known type names; any other type
     * string leaves both announcer and type unchanged.
     */
    public void setAnnouncer(final Store store, final long announcerId, final String type) {
        switch(type) {
            case "Printer":
                this.setAnnouncer(store.getPrinter(announcerId));
                break;
            case "KitchenDisplay":
                this.setAnnouncer(store.getKitchenDisplay(announcerId));
                break;
        }
    }

    /**
     * Same dispatch as above, but the announcer is loaded through the mapping factory.
     */
    public void setAnnouncer(final MappingFactory factory, final long announcerId, final String type) throws Exception {
        switch(type) {
            case "Printer":
                this.setAnnouncer(factory.get(Printer.class, announcerId));
                break;
            case "KitchenDisplay":
                this.setAnnouncer(factory.get(KitchenDisplay.class, announcerId));
                break;
        }
    }

    public String getType() {
        return this.type;
    }

    /**
     * Used by the map read; elsewhere type follows setAnnouncer.
     */
    private void setType(final String type) {
        this.type = type;
    }

    public String getSelectionRemoteId() {
        return selectionRemoteId;
    }

    public void setSelectionRemoteId(final String selectionRemoteId) {
        // Assigns when the current id is null or differs, so the net effect is the same as a plain
        // assignment.
        if( this.selectionRemoteId == null || !this.selectionRemoteId.equals(selectionRemoteId)) {
            this.selectionRemoteId = selectionRemoteId;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int s) {
        if( this.status != s) {
            this.status = s;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        if( this.level != level) {
            this.level = level;
        }
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(final int quantity) {
        if( this.quantity != quantity) {
            this.quantity = quantity;
        }
    }

    public int getVoided() {
        return voided;
    }

    public void setVoided(final int voided) {
        if( this.voided != voided) {
            this.voided = voided;
        }
    }

    public long getLocalCreated() {
        return this.localCreated;
    }

    /**
     * The value goes through DateUtils.stripMillis before it is stored, so comparisons and SQL key
     * matches use the processed value.
     */
    public void setLocalCreated(long createDate) {
        createDate = DateUtils.stripMillis(createDate);
        if (this.localCreated != createDate) {
            this.localCreated = createDate;
        }
    }

    public void setLocalCreated() {
        setLocalCreated(System.currentTimeMillis());
    }
    public long getOrigLocalCreated() {
        return this.origLocalCreated;
    }

    /**
     * Same processing as setLocalCreated.
     */
    public void setOrigLocalCreated(long origCreateDate) {
        origCreateDate = DateUtils.stripMillis(origCreateDate);
        if (this.origLocalCreated != origCreateDate) {
            this.origLocalCreated = origCreateDate;
        }
    }
    
    public Date getDateCreated() {
        return this.dateCreated;
    }

    /**
     * Null is ignored, so this setter can replace the date but never clear it; write() clears the
     * field directly instead.
     */
    public void setDateCreated(Date dateCreated) {
        if (dateCreated != null) {
            Date date = DateUtils.stripMillis(dateCreated);
            if (this.dateCreated == null || !this.dateCreated.equals(date)) {
                this.dateCreated = date;
            }
        }
    }

    /**
     * Compares the ten fields that also feed hashCode; dateCreated is left out, so two objects
     * that differ only in date are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj.getClass().isInstance(this)
                && ((AnnouncerStatus) obj).getBatchId() == this.batchId
                && ((AnnouncerStatus) obj).getAnnouncer().equals(this.announcer)
                        && ((AnnouncerStatus) obj).getType().equals(this.type)
                        && ((AnnouncerStatus) obj).getSelectionRemoteId().equals(this.selectionRemoteId) 
                        && ((AnnouncerStatus) obj).getStatus() == this.status
                                && ((AnnouncerStatus) obj).getLevel() == this.level 
                                && ((AnnouncerStatus) obj).getQuantity() == this.quantity 
                                && ((AnnouncerStatus) obj).getVoided() == this.voided 
                                        && ((AnnouncerStatus) obj).getLocalCreated() == this.localCreated
                                        && ((AnnouncerStatus) obj).getOrigLocalCreated() == this.origLocalCreated
                                        ) {
            equal = true;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with a multiplier of 43; each long is folded by XOR-ing
        // its high and low halves.
        int hash = 3;
        hash = 43 * hash + (int) (this.batchId ^ (this.batchId >>> 32));
        hash = 43 * hash + Objects.hashCode(this.announcer);
        hash = 43 * hash + Objects.hashCode(this.type);
        hash = 43 * hash + Objects.hashCode(this.selectionRemoteId);
        hash = 43 * hash + this.status;
        hash = 43 * hash + this.level;
        hash = 43 * hash + this.quantity;
        hash = 43 * hash + this.voided;
        hash = 43 * hash + (int) (this.localCreated ^ (this.localCreated >>> 32));
        hash = 43 * hash + (int) (this.origLocalCreated ^ (this.origLocalCreated >>> 32));
        return hash;
    }

   /**
    * Equal objects compare as 0. Statuses of the same announcer are ordered by localCreated, then
    * origLocalCreated, selection id, level, status, quantity and voided, while different
    * announcers use the announcer's own ordering. Any remaining tie falls back to batch id and
    * then hashCode. Example: with the same announcer, localCreated 1000 against 2000 gives -1
    * whatever the other fields hold.
    */
   @Override
    public int compareTo(AnnouncerStatus as) {
        int result = 0;
        if (!this.equals(as)) {
            if (this.getAnnouncer().equals(as.getAnnouncer())) {
                result = (this.getLocalCreated() < as.getLocalCreated()) ? -1 : ((this.getLocalCreated() == as.getLocalCreated()) ? 0 : 1);
                if (result == 0) {
                    result = (this.getOrigLocalCreated() < as.getOrigLocalCreated()) ? -1 : ((this.getOrigLocalCreated() == as.getOrigLocalCreated()) ? 0 : 1);                
                    if (result == 0) {
                        result = this.getSelectionRemoteId().compareTo(as.getSelectionRemoteId());                    
                        if (result == 0) {
                            result = (this.getLevel() < as.getLevel()) ? -1 : ((this.getLevel() == as.getLevel()) ? 0 : 1);                                            
                            if (result == 0) {
                                result = (this.getStatus() < as.getStatus()) ? -1 : ((this.getStatus() == as.getStatus()) ? 0 : 1);                                              
                                if (result == 0) {
                                    result = (this.getQuantity() < as.getQuantity()) ? -1 : ((this.getQuantity() == as.getQuantity()) ? 0 : 1);                                            
                                    if (result == 0) {
                                        result = (this.getVoided() < as.getVoided()) ? -1 : ((this.getVoided() == as.getVoided()) ? 0 : 1);                             
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                result = this.getAnnouncer().compareTo(as.getAnnouncer());
            }

            if (result == 0) {
                result = (this.getBatchId() < as.getBatchId()) ? -1 : ((this.getBatchId() == as.getBatchId()) ? 0 : 1);
                if (result == 0) {
                    result = (this.hashCode() < as.hashCode()) ? -1 : ((this.hashCode() == as.hashCode()) ? 0 : 1);
                }
            }
        }
        return result;
    }
    
    /**
     * Checks a move away from this object's current status.
     */
    public boolean isValidNextStatus(final int nextStatus) {
        return isValidNextStatus(this.getStatus(), nextStatus);
    }
    
    /**
     * A move to the same status is never valid. From ANNOUNCED any other status except RECALLED is
     * allowed; PREPARING goes to READY or BUMPED; READY goes only to BUMPED; BUMPED and RECALLED
     * go only to each other. Unknown codes give false, and (READY, PREPARING) is false too.
     */
    public static boolean isValidNextStatus(final int currentStatus, final int nextStatus) {
        boolean isValid = false;
        if (currentStatus != nextStatus) {
            switch(currentStatus) {
                case ANNOUNCED:
                    isValid = nextStatus != RECALLED;
                    break;
                case PREPARING:
                    isValid = nextStatus == READY || nextStatus == BUMPED;
                    break;
                case READY:
                    isValid = nextStatus == BUMPED;
                    break;
                case BUMPED:
                    isValid = nextStatus == RECALLED;
                    break;
                case RECALLED:
                    isValid = nextStatus == BUMPED;
                    break;
            }
        }
        return isValid;
    }
}
