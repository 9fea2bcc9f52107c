/*
 * Keeps a local archive directory in step with a master terminal by exchanging FileEvent messages.
 * A master announces files in fireEvent(String). A non-master handles those events in
 * fireEvent(EventMessage) in one of three ways: it writes pushed data at once, queues stale
 * pathnames per host in fileQueue, or schedules a full pass per host in replicateQueue. doTask
 * drains fileQueue first, fetching each file with getFile, and then runs replicate for queued
 * hosts; replicate compares the remote list from getFileList with the local archive by modified
 * time. Both queues are shared between the event path and doTask and are guarded by locking on the
 * maps themselves.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.db.Mappable;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.File;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.rest.internal.FileRest;
import com.selnoto.util.FileReplicatorAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileReplicatorWS extends FileReplicatorAdapter implements EventMessageListener {

    /** Number of full synchronization attempts per host. */
    private static int SYNCHRONIZE_ALL_TRIES = 10;  

    /** The eventClientEndPointProvider. */
    protected EventClientEndPointProvider eventClientEndPointProvider;

    /**
     * Maps the announcing host address to pathnames whose local copy is older than announced;
     * fireEvent(EventMessage) fills it and doTask empties it.
     */
    protected final HashMap<String,ArrayList<String>> fileQueue = new HashMap<>();
    /**
     * Maps a host address to its full-synchronization tries left; a host is put back with the full
     * count whenever a single fetch or a direct write fails, so a later replicate repairs it.
     */
    protected final HashMap<String,Integer> replicateQueue = new HashMap<>();
        
    /**
     * Instantiates a new file replicator ws.
     *
     * @param eventClientEndPointProvider the event client end point provider
     */
    public FileReplicatorWS(EventClientEndPointProvider eventClientEndPointProvider) {
        this.eventClientEndPointProvider = eventClientEndPointProvider;
    }

    @Override
    public void start(String handlerName) {
        super.start(handlerName);
        // Registering before announcing lets events that arrive after start reach this listener;
        // fireEvent("") then sends only when this instance is master.
        eventClientEndPointProvider.addEventMessageListener(this);
        fireEvent("");
    }
    
    @Override
    public void shutdown() {        
        // Unregistering first stops fireEvent(EventMessage) from adding queue work while the
        // adapter shuts down.
        eventClientEndPointProvider.removeEventMessageListener(this);
        super.shutdown();
    }

    @Override
    public void doTask() throws Exception {
        if ( fileQueue.size() > 0 ) {
            synchronized (fileQueue) {
                for ( Map.Entry<String,ArrayList<String>> entry : fileQueue.entrySet() ) {
                    String hostAddress = entry.getKey();
                    ArrayList<String> files = entry.getValue();
                    if ( files != null ) {
                        Iterator iter = files.iterator();
                        while ( iter.hasNext()) {
                            String filename = (String)iter.next();
                            // A failed fetch is not retried on its own: the pathname is removed
                            // anyway, and the host gets a full replicate, which picks the file up
                            // again by comparing modified times.
                            try {
                                getFile(hostAddress, filename);
                            } catch ( Exception ex ) {
                                synchronized (replicateQueue) {
                                    replicateQueue.put(hostAddress, SYNCHRONIZE_ALL_TRIES);
                                }
                            }
                            iter.remove();
                        }
                    }
                }
                fileQueue.clear();
            }
        }
        // Full passes run only once no single-file work is pending, so per-file fetches always
        // come before the heavier listing and comparison.
        if ( fileQueue.isEmpty() && !replicateQueue.isEmpty() ) {
            synchronized (replicateQueue) {
                // Keys are copied so the loop can remove or update entries without iterating over
                // the live map.
                ArrayList<String> keys = new ArrayList<>(replicateQueue.keySet());
                for ( String hostAddress : keys ) {
                    Integer triesLeft = replicateQueue.get(hostAddress);
                    if ( triesLeft != null ) {
                        try {
                            replicate(hostAddress);
                            replicateQueue.remove(hostAddress);
                        } catch ( Exception ex ) {
                            Log.e(ex);
                            // Tries run 10, 9, … 1, and a failure while at 1 removes the host, so
                            // a host gets ten attempts in all.
                            if ( triesLeft > 1 ) {
                                replicateQueue.put(hostAddress, triesLeft-1);
                            } else  {
                                replicateQueue.remove(hostAddress);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the file.
     *
     * @param hostAddress the host address
     * @param filename the filename
     * @throws Exception the exception
     */
    public void getFile(String hostAddress, String filename) throws Exception {
        File file = new File();

        // Requests one file by pathname from the host's "/file" endpoint and waits for the reply;
        // only a File mappable counts as success. A null reply or any other mappable throws, which
        // doTask turns into a full synchronization.
        String url = getUrl(hostAddress) + "/file";
        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url, file);

        file.setPathname(filename);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);

        if ( responseEventMessage != null && responseEventMessage.getMappable() instanceof File ) {
            write((File)responseEventMessage.getMappable());
        } else {
            throw new Exception("FileReplicatorWS.getFile: " + url);
        }
    }

    public String getUrl(String hostAddress) {
        return RestClient.getUrl(hostAddress);
    }
    
    public void write(File file) throws Exception {
        // The pathname is checked for ".." segments before it is appended to the app home path;
        // the stream is closed by try-with-resources even when writing fails.
        if ( !isRelativeWithinHome(file.getPathname()) ) {
            throw new IOException("FileReplicatorWS.write: invalid pathname " + file.getPathname());
        }
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        try (OutputStream outputStream = fileSystemStorage.openOutputStream(fileSystemStorage.getAppHomePath() + file.getPathname())) {
            outputStream.write(file.getData());
            outputStream.flush();
        }
    }

    private static boolean isRelativeWithinHome(String pathname) {
        if ( pathname == null ) {
            return true;
        }
        // Backslashes become forward slashes so both separators split segments. The loop runs
        // while start <= length so the last segment is checked too, even an empty one after a
        // trailing slash. For example, "a/../b" yields "a", "..", "b" and returns false, while
        // "a..b" is a single segment and passes. Null passes because there is nothing to split.
        String normalized = pathname.replace('\\', '/');
        int start = 0;
        while ( start <= normalized.length() ) {
            int end = normalized.indexOf('/', start);
            if ( end < 0 ) {
                end = normalized.length();
            }
            if ( normalized.substring(start, end).equals("..") ) {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    /**
     * Gets the file list.
     *
     * @param hostAddress the host address
     * @return the file list
     * @throws Exception the exception
     */
    public List<File> getFileList(String hostAddress) throws Exception {
        File file = new File();

        String url = getUrl(hostAddress) + "/file/list";
        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url, file);

        // Asks for the listing of the archive directory. A reply with no mappable is accepted and
        // yields the mappables list copied, or an empty list when that list is null.
        file.setPathname(archive);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);

        if ( responseEventMessage != null 
                && (responseEventMessage.getMappable() == null || responseEventMessage.getMappable() instanceof File) ) {            
            List<Mappable> list = responseEventMessage.getMappables();
            return list == null ? new ArrayList<>() : new ArrayList<>((List)list);
        } else {
            throw new Exception("FileReplicatorWS.getFileList: " + url);
        }
    }

    /**
     * Replicate.
     *
     * @param hostAddress the host address
     * @throws Exception the exception
     */
    private synchronized void replicate(String hostAddress) throws Exception {
        // Remote pathnames carry the archive prefix, so local names are looked up as archive +
        // name.
        List<File> fileList = getFileList(hostAddress);
        HashMap<String, File> filesByName = new HashMap<>();
        for ( File file : fileList ) {
            filesByName.put(file.getPathname(), file);
        }
        String list[] = new com.codename1.io.File(getArchive()).list();
        for( int i=0; i<list.length; i++) {
            String filename = getArchive() + list[i];
            com.codename1.io.File current = new com.codename1.io.File(filename);
            long modified = current.lastModified();
            if ( current.isFile()) {
                // A file present on both sides is fetched only when the remote modified time is
                // strictly greater than the local lastModified. It is then dropped from the map,
                // so the map ends up holding only remote-only files.
                if ( filesByName.containsKey(archive + list[i]) ) {
                    if ( filesByName.get(archive + list[i]).getModified() > modified ) {
                        getFile(hostAddress, archive + list[i]);
                        if ( debug ) {
                            Log.p(new Date() + ": Replicated " + filename);
                        }
                    }
                    filesByName.remove(archive + list[i]);
                } else {
                    // Local files the host does not list are deleted, except names ending in
                    // ".bak", which survive a full synchronization.
                    if (!list[i].endsWith(".bak")) {
                        boolean deleted = current.delete();
                        if ( debug ) {
                            if ( deleted ) {
                                Log.p(new Date() + ": Cleaned " + filename);
                            } else {
                                Log.p(new Date() + ": Unable to clean " + filename);
                            }
                        }
                    }
                }
            }
        }
        // Whatever remains exists only remotely and is fetched; a failure here throws out of
        // replicate and costs one try in doTask.
        for ( File file : filesByName.values() ) {
            getFile(hostAddress, file.getPathname());
        }
    }
    
    public static FileEvent generateFileEvent() {
        return generateFileEvent(null);
    }
    
    public static FileEvent generateFileEvent(File file) {
        FileEvent fileEvent = new FileEvent();
        // The host address is this terminal's network name; a receiving non-master uses it as the
        // key in both queues and as the host to fetch from.
        fileEvent.setHostAddress(Manager.getTerminal().getNetworkName());
        fileEvent.setDate(new Date());
        if (file != null)
            fileEvent.setMappable(file);
        return fileEvent;
    }       

    @Override
    public void fireEvent(EventMessage eventMessage) {
        try {
            // Only a non-master acts on file events; a master reacts solely to connect events.
            if ( !isMaster() ) {
                boolean synchronizeAll = false;
                if ( eventMessage instanceof FileEvent ) {
                    if ( eventMessage.getMappable() == null ) {
                        synchronizeAll = true;
                    } else {
                        File file = (File)eventMessage.getMappable();
                        // An empty pathname is treated like a missing mappable and triggers a full
                        // synchronization of the sending host.
                        if ( file.getPathname().isEmpty()) {
                            synchronizeAll = true;
                        } else if ( file.getPathname().equals("*.bak") ) {
                            try {
                                removeBakFiles();
                            } catch (IOException io ) {
                                Log.e(io);
                            }
                        } else if ( file.getData() != null) {
                            try {
                                write(file);
                            } catch ( Exception e ) {
                                Log.e(e);
                                synchronizeAll = true;
                            }
                        } else {
                            // For a metadata-only event, the pathname is queued only when the
                            // announced time is strictly newer than the local file; equal times
                            // leave the local copy as it is.
                            com.codename1.io.File f = new com.codename1.io.File(file.getPathname());
                            if ( f.lastModified() < file.getModified()) {
                                synchronized (fileQueue) {
                                    ArrayList<String> files = fileQueue.get(eventMessage.getHostAddress());
                                    if ( files == null ) {
                                        files = new ArrayList<>();
                                        fileQueue.put(eventMessage.getHostAddress(), files);
                                    }
                                    files.add(file.getPathname());
                                }
                            }
                        }
                    }
                }
                if ( synchronizeAll ) {
                    synchronized (replicateQueue) {
                        replicateQueue.put(eventMessage.getHostAddress(), SYNCHRONIZE_ALL_TRIES);
                    }
                }
            } else if (eventMessage instanceof ConnectEvent) {
                // A master answers a connect from another terminal by announcing itself again, so
                // the newcomer starts a full synchronization.
                if ( eventMessage.getSourceId() != (Manager.getTerminal().getId()) ) {
                    Log.p("********** FileReplicatorWS: fireEvent(\"\") **********");
                    fireEvent("");
                }
            }
        } catch ( Exception e ) {
            Log.e(e);
        }
    }

    @Override
    public void fireEvent(String filename) {
        if ( isMaster() ) {
            EventMessage event = null;
            // The empty announcement carries no mappable, which a non-master treats as a request
            // to synchronize everything.
            if ( filename == null || filename.length() == 0 ) { // Announce file service is available
                event = generateFileEvent();
            } else if ( filename.equalsIgnoreCase("*.bak")) {
                File file = new File();
                file.setPathname("*.bak");
                event = generateFileEvent(file);
            } else {                        
                try {
                    new com.codename1.io.File(getArchive() + filename);
                    // Otherwise the event carries the file read by FileRest.getFile. If that read
                    // fails, the fallback sends only the pathname and the local modified time, so
                    // a non-master queues a fetch instead of writing.
                    File file = FileRest.getFile(filename);
                    event = generateFileEvent(file);
                } catch ( IOException io ) {
                    Log.e(io);
                    File file = new File();
                    file.setPathname(filename);
                    file.setModified(new com.codename1.io.File(getArchive() + filename).lastModified());
                    event = generateFileEvent(file);
                }
            }
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(event);
            }catch (Exception e) {
                // If sending fails, one more send is tried with a metadata-only event for the same
                // filename; a second failure is only logged.
                Log.e(e);
                com.codename1.io.File f = new com.codename1.io.File(getArchive() + filename);
                File file = new File();
                file.setPathname(filename);
                file.setModified(f.lastModified());

                event = generateFileEvent(file);
                try {
                    eventClientEndPointProvider.getEventClientEndPoint().sendMessage(event);
                } catch ( Exception ex ) {
                    Log.e(ex);
                }
            }
        }
    }
    
    @Override
    public void setMaster(boolean master) {
        // Comparing against the current field before super.setMaster runs means only a change from
        // false to true sends the announcement; setting true when already master sends nothing.
        if ( master && this.master != master ) { // flipped from slave to master
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(generateFileEvent());
            } catch ( Exception e ) {
                Log.e(e);
            }
        }
        super.setMaster(master);
    }

    /**
     * The Class FileEvent.
     */
    public static class FileEvent extends EventMessage {
        
    }
    
}
