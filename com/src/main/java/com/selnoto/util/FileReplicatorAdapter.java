/*
 * Partial FileReplicator built on TaskManager. init reads interval, debug and archive from a
 * parameter map, and getArchive resolves the archive against the app home path. start records the
 * handler name before calling TaskManager. removeBakFiles deletes regular files ending in ".bak"
 * from that directory.
 */
package com.selnoto.util;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public abstract class FileReplicatorAdapter extends TaskManager implements FileReplicator {
    
    /**
     * The flag is static, so setDebug, init and isDebug on any instance all share it across every
     * adapter.
     */
    protected static boolean debug = false;    
    protected String archive = null;
    protected boolean master = false;    
    protected String handlerName = null;    
    
    public static void setDebug(boolean d) {
        debug = d;
    }    
        
    public boolean isDebug() {
        return debug;
    }    
    
    /**
     * Must run before getArchive or removeBakFiles, because archive starts null. params must hold
     * "archive" as a String. "interval" must be a decimal integer String if present, and a missing
     * "debug" parses as false.
     */
    public void init(Map params) {
        if (params.get("interval") != null) {            
            setSleepInterval(Integer.parseInt((String)params.get("interval")));
        }
        debug = Boolean.parseBoolean((String)params.get("debug"));
        archive = (String)params.get("archive");
        // Adds a trailing slash so that getArchive plus a file name forms a path: "backup" becomes
        // "backup/".
        if (!archive.endsWith("/")) {
            archive+= "/";
        }
        
    }
    
    /**
     * Reads the app home path on every call and prefixes it to the relative archive directory.
     */
    public String getArchive() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.getAppHomePath() + archive;
    }
    
    public void start(String handlerName) {
        this.handlerName = handlerName;
        super.start(handlerName);
    }
    
    public void shutdown() {
        super.shutdown();
    }    
    
    protected synchronized void removeBakFiles() throws IOException {
        String[] list;
        if (OS.isMacOS) {
            list = new File(getArchive()).getAbsoluteFile().list();
        } else {
            list = new File(getArchive()).list();
        }
        // A null listing leaves nothing to delete.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File current = new File(getArchive() + list[i]);
            String name = current.getName();
            // Deletes only regular files whose names end in ".bak". A failed delete is logged when
            // debug is on but is never thrown.
            if (current.isFile() && name.endsWith(BAK_FILE_SUFFIX)) {
                boolean deleted = current.delete();
                if (debug) {
                    if (deleted) {
                        Log.p(new Date() + ": Cleaned " + getArchive() +  name);                            
                    } else {
                        Log.p(new Date() + ": Unable to clean " + getArchive() +  name);                            
                    }
                }
            }
        }
    }    

    public void setMaster(boolean master) {
        this.master = master;
    }    
    
    public boolean isMaster() {
        return master;
    }    
    
}
