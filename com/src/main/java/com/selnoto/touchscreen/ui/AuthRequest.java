/*
 * Turns a remote authorization request into a flat list record and moves it to and from a Map. The
 * constructor resolves the creator's name and the description against the store once, so the
 * record holds plain values after that. read and write use the same six keys, so a written map
 * reads back into the same fields. getIcon maps the status to a colored icon and has a static form
 * for callers that hold only a status value.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.ui.Image;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Store;

import java.util.Date;
import java.util.Map;

/**
 * List entry of a remote authorization request: who asked, when, what for (the request's
 * description), the note, and its status (0 pending, -1 approved, -2 declined).
 */
public class AuthRequest extends MappableAdapter {
    protected long id;
    protected String creator;
    protected Date dateCreated;
    protected String description;
    protected String note;
    protected int status;

    public AuthRequest() {
    }

    public AuthRequest(Store store, com.selnoto.AuthRequest authRequest) {
        id = authRequest.getId();
        // A request without a creator keeps creator null instead of failing on getName.
        creator = authRequest.getCreator() == null ? null : authRequest.getCreator().getName();
        // new Date reads the local creation value as milliseconds since the epoch.
        dateCreated = new Date(authRequest.getLocalCreated());
        // The description is fixed here from the store given; later store changes do not update
        // this record.
        description = authRequest.getDescription(store);
        note = authRequest.getNote();
        status = authRequest.getStatus();
    }

    /**
     * Status icon at the given pixel size: orange "remote" while pending, green "ok" when
     * approved, red "cancel" when declined. A null or other status has no icon (null).
     */
    public static Image getIcon(Integer status, int size) {
        Image icon = null;
        // Takes an Integer so a missing status can be passed; null skips the switch and returns
        // null.
        if (status != null) {
            switch (status.intValue()) {
                case com.selnoto.AuthRequest.STATUS_PENDING:
                    icon = Utilities.getIcon("remote", 0xffa500, size);
                    break;
                case com.selnoto.AuthRequest.STATUS_APPROVED:
                    icon = Utilities.getIcon("ok", 0x01c056, size);
                    break;
                case com.selnoto.AuthRequest.STATUS_DECLINED:
                    icon = Utilities.getIcon("cancel", 0xd5305a, size);
                    break;
            }
        }
        return icon;
    }

    public Image getIcon(int size) {
        // status is an int field, boxed here, so this form never takes the null branch; it returns
        // null only for a status outside the three cases.
        return getIcon(status, size);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setCreator(factory.getString(map, "creator"));
        setDateCreated(factory.getDate(map, "dateCreated"));
        setDescription(factory.getString(map, "description"));
        setNote(factory.getString(map, "note"));
        setStatus(factory.getInteger(map, "status"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // These keys must stay equal to the ones read looks up, or the value is lost on the way
        // back.
        factory.put(map, "id", getId());
        factory.put(map, "creator", getCreator());
        factory.put(map, "dateCreated", getDateCreated());
        factory.put(map, "description", getDescription());
        factory.put(map, "note", getNote());
        factory.put(map, "status", getStatus());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
