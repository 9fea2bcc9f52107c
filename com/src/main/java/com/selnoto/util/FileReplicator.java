/*
 * Contract for a task that is set up by init from a parameter map, started under a name, run
 * through doTask and stopped with shutdown. It also exposes debug and master flags and an archive
 * path.
 */
package com.selnoto.util;

import java.util.Map;

public interface FileReplicator {

    public static final String BAK_FILE_SUFFIX = ".bak";
    public static final String WILDCARD_BAK_FILE_SUFFIX = "*" + BAK_FILE_SUFFIX;
    
    public void doTask() throws Exception;
    
    public void fireEvent(String fullFileName);
    
    public void init(Map params);
    
    public boolean isDebug();

    public boolean isMaster();    
    
    public void setMaster(boolean master);    

    public void shutdown();
    
    public void start(String name);
    
    public String getArchive();
    
}
