package com.selnoto.one.push.id;

/**
 * Base of Instance and Subject: a type and an id, written as "suffix_id" (the form their string
 * constructors parse).
 */
public abstract class Identity {
    protected IdentityType type;
    protected String id;

    protected Identity() {
    }

    protected Identity(IdentityType type, String id) {
        this.type = type;
        this.id = id;
    }

    public IdentityType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * "suffix_id", or the suffix alone when there is no id (so Subject.All() gives "*"); "" when
     * there is no type.
     */
    @Override
    public String toString() {
        if (type == null) {
            return "";
        }
        return id == null ? type.getSuffix() : type.getSuffix() + "_" + id;
    }
}
