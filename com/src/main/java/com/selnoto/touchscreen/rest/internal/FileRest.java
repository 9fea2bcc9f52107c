/*
 * Serves files over REST. A POST with no further segment returns one file's contents, and a POST
 * to "list" returns the pathname and modification time of each file in a directory. Both routes
 * take the path from a File body and go through isAllowed, which accepts a file only if isSamePath
 * places it inside the archive directory of the replicator of a credit, gift, room charge, online
 * credit or play card payment handler. Other segments or methods give a null response.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.db.Mappable;
import com.selnoto.event.File;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileRest {
    
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            if (token.equals("list")) {
                if (requestEventMessage.isPost()) {
                    responseEventMessage = getFileList(requestEventMessage);
                }
            }
        } else {
            if(requestEventMessage.isPost()) {
                responseEventMessage = getFile(requestEventMessage);
            }
        }
        return responseEventMessage;
    }    

    public static ResponseEventMessage getFile(RequestEventMessage requestEventMessage) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (requestEventMessage.getMappable() instanceof File) {
            // Errors from getFile(String), such as "Access denied." or "File not found.", are not
            // caught here and propagate to the caller.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, getFile(((File)requestEventMessage.getMappable()).getPathname()));
        }
        
        return responseEventMessage;
    }
    
    public static ResponseEventMessage getFileList(RequestEventMessage requestEventMessage) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (requestEventMessage.getMappable() instanceof File) {
            String pathname = ((File)requestEventMessage.getMappable()).getPathname();
            try {
                // A null list, as for a path that cannot be listed, skips the block below and ends
                // in a null response.
                String[] list = new com.codename1.io.File(pathname).list();
                if(list != null) {
                    boolean isAllowed = false;
                    ArrayList<Mappable> files = new ArrayList<Mappable>();
                    for(int i = 0; i < list.length; i++) {
                        // Child paths are formed by plain concatenation, so the requested pathname
                        // must end with a separator; for example "/arch/" and "a.log" give
                        // "/arch/a.log". Entries that are not files are skipped.
                        com.codename1.io.File file = new com.codename1.io.File(pathname + list[i]);
                        if(file != null && file.isFile()) {
                            // all entries share one directory, so checking the first file is enough
                            if (isAllowed || isAllowed(file)) {
                                File f = new File();
                                f.setPathname(pathname + list[i]);
                                f.setModified(file.lastModified());
                                files.add(f);
                                isAllowed = true;
                            } else {
                                // This exception is caught by the catch below, so a denied listing
                                // is logged and returns a null response instead of failing the
                                // request.
                                throw new RuntimeException("Access denied.");
                            }
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, files);                    
                }
            } catch (Exception ex) {
                // Every failure in the listing, including access denial, is logged here and turned
                // into a null response.
                Log.e(ex);
            }
        }
        return responseEventMessage;
    }
    
    public static File getFile(String pathname) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.codename1.io.File nfile = new com.codename1.io.File(pathname);
        File file = new File();
        // Directories and missing paths both fail isFile and are reported as "File not found.".
        if(nfile != null && nfile.isFile()) {
            if (isAllowed(nfile)) {
                FileSystemStorage fs = FileSystemStorage.getInstance();
                try (InputStream stream = fs.openInputStream(nfile.getPath())) {
                    int l;
                    byte[] b = new byte[1024];
                    BufferedInputStream bin;
                    // Copies the stream in 1024-byte chunks until read returns -1, so the whole
                    // file is held in memory before it is set as the data.
                    for(bin = new BufferedInputStream(stream); (l = bin.read(b)) != -1;) out.write(b, 0, l);                
                    out.flush();
                }
                file.setPathname(pathname);
                file.setModified(nfile.lastModified());
                file.setData(out.toByteArray());
            } else {
                throw new RuntimeException("Access denied.");
            }
        } else {
            throw new RuntimeException("File not found.");
        }
        return file;
    }
    
    /**
     * Tries each handler in turn and stops testing once one matches; a null handler or replicator
     * is skipped, and with none configured nothing is allowed.
     */
    private static boolean isAllowed(com.codename1.io.File file) {
        boolean isAllowed = false;
        
        if (!isAllowed && Manager.getCreditPaymentHandler() != null && Manager.getCreditPaymentHandler().getReplicator() != null) {
            isAllowed = isSamePath(file, Manager.getCreditPaymentHandler().getReplicator().getArchive());
        }
        
        if (!isAllowed && Manager.getGiftPaymentHandler() != null && Manager.getGiftPaymentHandler().getReplicator() != null) {
            isAllowed = isSamePath(file, Manager.getGiftPaymentHandler().getReplicator().getArchive());
        }
        
        if (!isAllowed && Manager.getRoomChargePaymentHandler() != null && Manager.getRoomChargePaymentHandler().getReplicator() != null) {
            isAllowed = isSamePath(file, Manager.getRoomChargePaymentHandler().getReplicator().getArchive());
        }
        
        if (!isAllowed && Manager.getOnlineCreditPaymentHandler() != null && Manager.getOnlineCreditPaymentHandler().getReplicator() != null) {
            isAllowed = isSamePath(file, Manager.getOnlineCreditPaymentHandler().getReplicator().getArchive());
        }
        
        if (!isAllowed && Manager.getPlayCardPaymentHandler() != null && Manager.getPlayCardPaymentHandler().getReplicator() != null) {
            isAllowed = isSamePath(file, Manager.getPlayCardPaymentHandler().getReplicator().getArchive());
        }
        
        return isAllowed;        
    }

    private static boolean isSamePath(com.codename1.io.File file, String path) {
        com.codename1.io.File archive = new com.codename1.io.File(path);
        // An archive path that is missing or is not a directory never matches.
        if (archive == null || !archive.isDirectory()) {
            return false;
        }
        String filePath = file.getPath();
        String archivePath = archive.getPath();
        // Rejects any path with a ".." segment before the prefix test, since a path such as
        // "/arch/../x" starts with the archive path yet can point outside it.
        if (filePath == null || archivePath == null || hasParentReference(filePath) || !filePath.startsWith(archivePath)) {
            return false;
        }
        // A prefix alone is not enough: with archive "/arch", "/arch/a.log" passes below because
        // the next character is a separator, while "/archive2/a.log" fails. An archive path that
        // already ends with a separator needs no such check.
        if (filePath.length() == archivePath.length() || archivePath.endsWith("/") || archivePath.endsWith("\\")) {
            return true;
        }
        char next = filePath.charAt(archivePath.length());
        return next == '/' || next == '\\';
    }

    private static boolean hasParentReference(String path) {
        // Splits on both forward slash and backslash, so a ".." segment is found with either
        // separator style.
        StringTokenizer tokenizer = new StringTokenizer(path, "/\\");
        while (tokenizer.hasMoreTokens()) {
            if (tokenizer.nextToken().equals("..")) {
                return true;
            }
        }
        return false;
    }
    
}
