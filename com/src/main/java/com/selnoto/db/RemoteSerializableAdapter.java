/*
 * Extends the base serializable entity with data for copies kept on several hosts: a remote id,
 * the IP address of the master host, a version string of the form "<id>-<millis>", a local
 * creation time and a last-update time. The remote id and the local creation time travel through
 * the read and write maps, and the setters mark the object dirty through the inherited updated
 * flag. Version strings and elapsed times feed the isNewer, isEqual and isOlder comparisons, which
 * decide which of two copies wins. Equality prefers the remote id when either side is unsaved.
 */
package com.selnoto.db;

import com.codename1.io.Log;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.Objects;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public abstract class RemoteSerializableAdapter extends SerializableAdapter {
    /**
     * Set to "" again when the object is deleted; compared in equals and compareTo.
     */
    protected String remoteId = "";
    protected String master = "";
    /**
     * Format "<serializable id>-<millis>", for example "12-1700"; empty until a version is
     * assigned.
     */
    protected String version = "";
    /**
     * Millisecond time of the last update; 0 means never set, which makes getElapsed report nearly
     * the whole current time.
     */
    protected long lastUpdated = 0;
    protected long localCreated = 0;

    public RemoteSerializableAdapter() {
        super();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRemoteId((String)map.get("remoteId"));
        // Only read when present, so a map without the key keeps the current value instead of
        // resetting it.
        if(map.get("localCreated") != null) {
            setLocalCreated((factory.getLong(map, "localCreated")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        // 0 marks "not set" and is left out of the map, which matches read skipping a missing key.
        if(localCreated != 0) {
            factory.put(map, "localCreated", getLocalCreated());
        }
        return map;
    }

    @Override
    public void deleted(EventObject event) {
        // Only events about this object clear the remote id; the superclass then resets the id and
        // dates the same way.
        if(event.getSource() == this) {
            remoteId = "";
        }
        super.deleted(event);
    }
    public void setRemoteId(String remoteId) {
        // Null-aware change test: the dirty flag is raised only when the value really changes, so
        // re-reading the same remote id keeps the object clean.
        if((this.remoteId == null && remoteId != null) || (this.remoteId != null && remoteId == null) || (this.remoteId != null && remoteId != null && !this.remoteId.equals(remoteId))) {
            this.remoteId = remoteId;
            updated = true;
        }
    }

    public String getRemoteId() {
        return remoteId;
    }


    public void setMaster() {
        // Records the local host address as master; if the lookup fails the error is logged and
        // master stays as it was.
        try {
            InetAddress localAddress = InetAddress.getLocalHost();
            setMaster(localAddress.getHostAddress());
        } catch(UnknownHostException uhe) {
            Log.e(uhe);
        }
    }

    public void setMaster(String master) {
        // Null, empty, or values rejected by Utils.isValidIP are ignored, with no change and no
        // dirty flag.
        if(master != null && master.length() > 0 && Utils.isValidIP(master)) {
            // A switch between two different non-empty masters is logged; the first assignment is
            // not.
            if(this.master != null && !this.master.isEmpty() && master != null && !this.master.equals(master)) {
                Log.p("****** MASTER CHANGE (" + this.getClass().getName() + "): " + this.master + " -> " + master + " ******");
            }
            this.master = master;
            updated = true;
        }
    }

    public String getMaster() {
        return master;
    }

    public boolean isMaster() {
        boolean isMaster = false;
        try {
            InetAddress localAddress = InetAddress.getLocalHost();
            String m = getMaster();
            // Stays false when the local address cannot be found, since the default is kept after
            // the logged error.
            isMaster = m.equals(localAddress.getHostAddress());
        } catch(UnknownHostException uhe) {
            Log.e(uhe);
        }
        return isMaster;
    }

    public void setVersion(String version) {
        // Marks dirty even when the value is unchanged.
        this.version = version;
        updated = true;
    }

    public boolean setVersion(SerializableAdapter serializable) {
        boolean setVersion = false;
        // A new version is only stamped on the master host, or while no master or no version has
        // been set yet; otherwise false is returned and nothing changes.
        if((isMaster() || master.equals("") || version.equals("")) && serializable != null) {
            long now = System.currentTimeMillis();
            // Same source id as the current version, so the new stamp must come after the old one:
            // current "12-1000" with the clock at 900 gives now = 1001 and version "12-1001".
            if(getVersionId() == serializable.getId()) {
                long timestamp = getTimestamp();
                if(now < timestamp) {
                    now = timestamp + 1;
                }
            }
            version = serializable.getId() + "-" + now;
            updated = true;
            setVersion = true;
        }
        return setVersion;
    }

    public String getVersion() {
        return version;
    }

    public long getVersionId() {
        return getVersionId(version);
    }

    public static long getVersionId(String version) {
        long versionId = -1;
        // The search starts at index 1 so a leading minus sign stays in the id: "-1-500" gives pos
        // 2, id -1 and timestamp 500, while "" or a string with no later dash gives -1.
        int pos = version.indexOf('-', 1);
        if(pos != -1) {
            versionId = Long.parseLong(version.substring(0, pos));
        }
        return versionId;
    }

    public long getTimestamp() {
        return getTimestamp(version);
    }

    public static long getTimestamp(String version) {
        long timestamp = 0;
        // Same split as getVersionId: "12-1700" gives 1700, and a version without a dash gives 0.
        int pos = version.indexOf('-', 1);
        if(pos != -1) {
            timestamp = Long.parseLong(version.substring(pos + 1));
        }
        return timestamp;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastUpdated() {
        lastUpdated = System.currentTimeMillis();
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getElapsed() {
        // Clamped at 0, so a lastUpdated in the future never yields a negative age.
        long elapsed = System.currentTimeMillis() - lastUpdated;
        return elapsed > 0 ? elapsed : 0;
    }

    public long getLatestElapsed() {
        // Goes through getLatestUpdate, so a subclass that overrides it changes what "latest"
        // means for every elapsed-based comparison.
        long elapsed = System.currentTimeMillis() - getLatestUpdate();
        return elapsed > 0 ? elapsed : 0;
    }

    public long getLatestUpdate() {
        return lastUpdated;
    }

    public static long getLastUpdatedFromElapsed(long elapsed) {
        // Inverse of getElapsedFromLastUpdated; an elapsed value larger than the current time
        // clamps to 0.
        long lastUpdated = System.currentTimeMillis() - elapsed;
        return lastUpdated > 0 ? lastUpdated : 0;
    }

    public static long getElapsedFromLastUpdated(long lastUpdated) {
        long elapsed = System.currentTimeMillis() - lastUpdated;
        return elapsed > 0 ? elapsed : 0;
    }

    public boolean isNewer(String version, long latestElapsed, Date dateUpdated) {
        boolean isNewer;
        // A null remote version counts as older whenever this object has any version.
        if(version == null) {
            isNewer = this.version != null && !this.version.isEmpty();
        } else if(!this.version.equals(version)) {
            long currentTimestamp = getTimestamp();
            long currentVersionId = getVersionId();
            long timestamp = getTimestamp(version);
            long versionId = getVersionId(version);
            // With the same source id the later timestamp wins, so "12-1700" is newer than
            // "12-1500"; with different sources the result falls back to the elapsed time since
            // the latest update.
            if(currentVersionId == versionId) {
                isNewer = currentTimestamp > timestamp;
            } else {
                isNewer = isNewer(latestElapsed, dateUpdated);
            }

        } else {
            // Identical versions are decided by dateUpdated; a null dateUpdated argument throws
            // NullPointerException.
            isNewer = getDateUpdated().getTime() > dateUpdated.getTime();
        }
        return isNewer;
    }

    public boolean isEqual(String version, long latestElapsed, Date dateUpdated) {
        // latestElapsed is not used here; equality needs the exact version string and an equal
        // dateUpdated.
        return this.version.equals(version) && getDateUpdated().equals(dateUpdated);
    }

    public boolean isOlder(String version, long latestElapsed, Date dateUpdated) {
        // Older means neither newer nor equal, so every case not covered by those two tests counts
        // as older.
        return !isNewer(version, latestElapsed, dateUpdated) && !isEqual(version, latestElapsed, dateUpdated);
    }

    public boolean isNewer(long latestElapsed, Date dateUpdated) {
        long currentLatestElapsed = getLatestElapsed();
        return isNewer(currentLatestElapsed, latestElapsed, dateUpdated);
    }

    public boolean isNewer(long currentLatestElapsed, long latestElapsed, Date dateUpdated) {
        // A smaller elapsed time means a more recent update, so 2000 against 5000 is newer; on a
        // tie the later dateUpdated decides.
        return currentLatestElapsed < latestElapsed || (currentLatestElapsed == latestElapsed && getDateUpdated().getTime() > dateUpdated.getTime());
    }

    public boolean isEqual(long latestElapsed, Date dateUpdated) {
        long currentLatestElapsed = getLatestElapsed();
        return isEqual(currentLatestElapsed, latestElapsed, dateUpdated);
    }

    public boolean isEqual(long currentLatestElapsed, long latestElapsed, Date dateUpdated) {
        // Both the elapsed time and dateUpdated must match exactly.
        return currentLatestElapsed == latestElapsed && getDateUpdated().equals(dateUpdated);
    }

    public boolean isOlder(long latestElapsed, Date dateUpdated) {
        long currentLatestElapsed = getLatestElapsed();
        return isOlder(currentLatestElapsed, latestElapsed, dateUpdated);
    }

    public boolean isOlder(long currentLatestElapsed, long latestElapsed, Date dateUpdated) {
        return !isNewer(currentLatestElapsed, latestElapsed, dateUpdated) && !isEqual(currentLatestElapsed, latestElapsed, dateUpdated);
    }

    public void setLocalCreated(long localCreated) {
        // Make sure to strip milliseconds
        localCreated = DateUtils.stripMillis(localCreated);
        this.localCreated = localCreated;
        // Unlike setRemoteId, this marks dirty even when the stripped value equals the current
        // one.
        updated = true;
    }

    public void setLocalCreated() {
        setLocalCreated(System.currentTimeMillis());
    }

    public long getLocalCreated() {
        return localCreated;
    }

    public long getLocalCreatedElapsed() {
        // Age of the local creation time, clamped at 0.
        long elapsed = System.currentTimeMillis() - localCreated;
        return elapsed > 0 ? elapsed : 0;
    }

    public int compareTo(Object o) {
        int result = 0;
        // The argument is cast to RemoteSerializableAdapter, so other types throw
        // ClassCastException. Name and remote id are joined by ten spaces and upper-cased,
        // ordering case-insensitively by name and then remote id, and a null name sorts as the
        // text "null". Ties fall back to hash codes.
        if(!equals(o)) {
            result = (getName() + "          " + getRemoteId()).toUpperCase().compareTo((((RemoteSerializableAdapter)o).getName() + "          " + ((RemoteSerializableAdapter)o).getRemoteId()).toUpperCase());
            if(result == 0) {
                result = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
            }
        }
        return result;
    }
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        boolean equal = false;
        if (o != null && (this.getClass().isInstance(o) || o.getClass().isInstance(this))) {
            // If either side is unsaved and both carry a non-empty remote id, only the remote ids
            // decide; otherwise the superclass compares ids or names.
            if((isNew() || ((RemoteSerializableAdapter)o).isNew()) && remoteId != null && remoteId.length() > 0 && ((RemoteSerializableAdapter)o).getRemoteId() != null && ((RemoteSerializableAdapter)o).getRemoteId().length() > 0) {
                if(((RemoteSerializableAdapter)o).getRemoteId().equals(remoteId)) {
                    equal = true;
                }
            } else {
                equal = super.equals(o);
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.remoteId);
        return hash;
    }
}
