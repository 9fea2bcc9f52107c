/*
 * Saves and loads objects as JSON text in files under the app home directory, using Codename One's
 * FileSystemStorage. Writes turn a Mappable into a Map through a MappingFactoryAdapter built on
 * the store and serialize it. Reads parse the JSON back into a Map, which is either returned as
 * is, turned into a new object, or read into an existing one. Backups are kept by renaming a file
 * to the same name plus ".bak". Path and command helpers prepare strings for the host platform.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.selnoto.db.Mappable;
import com.selnoto.one.util.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class Storage {
    private static String BACKUP_EXTENSION = ".bak";
    
    public static void saveObject(Mappable object, String filename) throws IOException {
        // The mapping factory is rebuilt on every call from whatever Manager.getStore() returns at
        // that moment; the true flag is passed straight to write.
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map map = object.write(mappingFactory, true);
        saveObject(map, filename);
    }
    
    public static void saveObject(Map hashMap, String filename) throws IOException {
        // getPath creates the parent directories first, so a name such as "orders/current.json"
        // can be saved without creating "orders" beforehand.
        try (OutputStream fileOutputStream = FileSystemStorage.getInstance().openOutputStream(getPath(filename))) {
            // The file is written in one step, and try-with-resources closes the stream even if
            // the write fails.
            fileOutputStream.write(Result.fromContent(hashMap).toString().getBytes());
            fileOutputStream.flush();
        }
    }
    
    public static <T> T restoreObject(Class<T> typeReference, String filename) throws Exception {
        return restoreObject(typeReference, filename, true);
    }
    
    public static <T> T restoreObject(Class<T> typeReference, String filename, boolean logging) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        FileSystemStorage fs = FileSystemStorage.getInstance();
       
        // With logging on, the full path is logged before the existence check, so the log shows it
        // even when the file is missing.
        if (logging) {
            com.codename1.io.Log.p("FILE PATH: " + fs.getAppHomePath() + filename);
        }
        if (fs.exists(fs.getAppHomePath() + filename)) {
            try (InputStream fileInputStream = fs.openInputStream(fs.getAppHomePath() + filename)) {
                JSONParser json = ObjectMapperProvider.getJSONParser();
                Map map = json.parseJSON(new InputStreamReader(fileInputStream));
                // If the caller asks for Map or any Map subtype, the parsed map is returned
                // without mapping; any other class is built by the mapping factory.
                if (Map.class.isAssignableFrom(typeReference)) {
                    return (T)map;
                }
                return mappingFactory.create(typeReference, map);
            }
        }
        // A missing file is reported as an IOException instead of a null result.
        throw new IOException("File not found");
    }

    /**
     * Fills an existing object from the file's JSON instead of creating a new one, and throws the
     * same "File not found" IOException when the file is absent.
     */
    public static void restoreObject(Mappable object, String filename) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        FileSystemStorage fs = FileSystemStorage.getInstance();
        if (fs.exists(fs.getAppHomePath() + filename)) {
            try (InputStream fileInputStream = fs.openInputStream(fs.getAppHomePath() + filename)) {
                JSONParser json = ObjectMapperProvider.getJSONParser();
                Map map = json.parseJSON(new InputStreamReader(fileInputStream));
                object.read(mappingFactory, map);
            }
        } else {
            throw new IOException("File not found");
        }
    }

    public static void deleteObject(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        fileSystemStorage.delete(fileSystemStorage.getAppHomePath() + filename);
    }

    public static void renameFile(String filename, String destination) throws Exception {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // Only the source gets the app home prefix. The name part of the destination, after its
        // last separator, is passed as the new name for the file.
        fileSystemStorage.rename(fileSystemStorage.getAppHomePath() + filename,
                destination.substring(destination.lastIndexOf(fileSystemStorage.getFileSystemSeparator()) + 1));
    }

    /**
     * Renames the file to "name.bak", replacing the original, so the plain name no longer exists
     * until the file is saved again or restoreBackup renames it back.
     */
    public static void backup(String filename) throws Exception {
        renameFile(filename,filename + BACKUP_EXTENSION);
    }

    public static void restoreBackup(String filename) throws Exception {
        renameFile(filename + BACKUP_EXTENSION, filename);
    }

    /**
     * Failures while deleting are logged and swallowed, so callers can use this as cleanup without
     * a try block.
     */
    public static void deleteBackup(String filename) {
        try {
            deleteObject(filename + BACKUP_EXTENSION);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    public static boolean hasBackup(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + filename + BACKUP_EXTENSION);
    }
    
    public static boolean exists(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + filename);    
    }
    
    public static long getLength(String filename) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.getLength(fileSystemStorage.getAppHomePath() + filename);    
    }

    /**
     * Builds the full path and, as a side effect, creates the directory part (everything before
     * the last separator) so the path can be written to at once.
     */
    public static String getPath(String fileName) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String path = fileSystemStorage.getAppHomePath() + fileName;
        
        int lastSeparator = path.lastIndexOf(fileSystemStorage.getFileSystemSeparator());
        if (lastSeparator != -1) {
            File.mkdir(path.substring(0, lastSeparator));
        }
        return path;
    }

    /**
     * On Windows a leading slash is dropped, so a native path such as "/C:/data" becomes
     * "C:/data"; other platforms keep it unchanged.
     */
    public static String getNativePath(String path) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String nativePath = fileSystemStorage.toNativePath(path);
        if (Configuration.isWindows() && nativePath.startsWith("/")) {
            return nativePath.substring(1);
        }
        return nativePath;
    }
    
    /**
    * Escape command for the windows command prompt by quoting it when it contains a space or an ampersand.
    * @param cmd The command to run
    * @return The escaped command
    */
    public static String escapeWindowsCmd(String cmd) {
        // Example: "my app.exe" contains a space and becomes "\"my app.exe\"", while "app.exe" is
        // returned unchanged.
        String escapedCmd = cmd;
        if (cmd.indexOf(" ") != -1 || cmd.indexOf("&") != -1) {
            escapedCmd = "\"" + cmd + "\"";
        }
        return escapedCmd;
    }
}
