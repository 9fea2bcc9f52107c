/*
 * Writes the application log to files in the app home directory named prefix plus epoch
 * milliseconds plus extension, and starts each line with a wall-clock time and milliseconds. The
 * constructor reopens the newest existing file or starts a new one, then installs itself as the
 * Codename One log instance; switchSystemLogs later redirects output to a fresh file after dumping
 * terminal status into the old one. cleanupSystemLogs, used by both, orders the files by their
 * numeric part, deletes the oldest beyond twenty and reports the newest. The dump methods write
 * order, store, terminal, network and memory details taken from Manager.
 */
package com.selnoto.one;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Display;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Storage;

import java.util.Date;
import java.util.TreeMap;

public class Log extends com.codename1.io.Log {

    public static final SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
    /**
     * Size limit in bytes, about 20 MB, above which the constructor starts a new file instead of
     * appending to the newest one.
     */
    public static final long MAX_LOG_SIZE = 20480000;
    public static String systemLogPrefix = "system";
    public static String systemLogExtension = ".log";
    /**
     * File name, without directory, of the log currently in use; null until a log file has been
     * chosen.
     */
    public static String latestLog = null;

    public Log() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // Reuses the newest log on disk, so a restart keeps appending to the same file until it
        // grows past the limit.
        latestLog = cleanupSystemLogs();

        if ((latestLog == null) || getLatestLogSize() > MAX_LOG_SIZE) {
            latestLog = systemLogPrefix + (new Date().getTime()) + systemLogExtension;
        }
        // Must come before the next line, because getInstance returns the installed instance and
        // setFileURL has to act on this one.
        install(this);

        Log.getInstance().setFileURL(fileSystemStorage.getAppHomePath() + latestLog);
        Log.p("************ START ************");
        Log.p("************ Platform: " + Display.getInstance().getPlatformName() + " ************");
    }

    public static long getLatestLogSize() {
        return (latestLog == null) ? 0 : new File(latestLog).length();
    }

    public static StringBuilder getLastLines(int lines) {
        return new StringBuilder();
    }

    public static void uploadLog() {
    }

    public static void uploadLogAsync() {
    }

    public static void switchSystemLogs() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // The new name is chosen before anything is written, so the status dump below still goes
        // to the old file.
        latestLog = systemLogPrefix + (new Date().getTime()) + systemLogExtension;
        String logFilename = fileSystemStorage.getAppHomePath() + latestLog;
        Log.logTerminalStatus();
        Log.p("********* END OF LOG **********");
        Log.p("switchSystemLogs: " + logFilename);
        // Only from here on do lines go to the new file.
        Log.getInstance().setFileURL(logFilename);
        // The return value is ignored, since latestLog was already set above.
        cleanupSystemLogs();
    }

    public static void logTerminalStatus() {
        Log.p("*******************************");
        dumpOrderManagerStatus();
        dumpStoreManagerStatus();
        dumpTerminalInfo();
        dumpMemoryStatus();
        dumpVersionInfo();
        Log.p("*******************************");
    }

    private static String cleanupSystemLogs() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        TreeMap<Long, String> ordered = new TreeMap<Long, String>();
        // Names look like prefix, digits, extension; these offsets cut out the digits, so
        // system42.log yields 42.
        int startPos = systemLogPrefix.length();
        int extLength = systemLogExtension.length();
        try {
            String[] list = fileSystemStorage.listFiles(fileSystemStorage.getAppHomePath());
            if (list != null) {
                int fileCount = 0;
                for (String file : list) {
                    if (file.startsWith(systemLogPrefix) && file.endsWith(systemLogExtension)) {
                        // Skips a name that is only prefix and extension, which has no digits; a
                        // name whose middle is not a number throws, ends the scan and is logged.
                        if (file.length() > startPos + extLength) {
                            // Keyed by the number, so the TreeMap iterates oldest first; names
                            // with the same number keep only the last one seen.
                            ordered.put(Long.parseLong(file.substring(startPos, file.length() - extLength)), file);
                            fileCount++;
                        }
                    }
                }
                for (String file : ordered.values()) {
                    // Deletes from the oldest end until twenty remain; with 23 matching files the
                    // 3 oldest are removed.
                    if (fileCount > 20) {
                        Log.p("deleteObject: " + file);
                        Storage.deleteObject(file);
                        fileCount--;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        // Returns the newest name, or null when no matching file was found; the newest is never
        // deleted because deletion stops at twenty.
        return ordered.isEmpty() ? null : ordered.lastEntry().getValue();
    }

    private StringBuilder getTimeStamp() {
        synchronized (this) {
            StringBuilder sb = new StringBuilder();
            Date now = new Date();
            int millis = (int) (now.getTime() % 1000);
            // On iOS the shared formatter is used; elsewhere Date.toString gives the same pattern.
            sb.append(Configuration.isIOS() ? formatter.format(now) : now.toString());
            sb.append(" (.");
            // Pads milliseconds to three digits: 7 becomes 007, 45 becomes 045, 123 stays 123.
            sb.append((millis < 10) ? "00" : ((millis < 100) ? "0" : ""));
            sb.append(millis);
            sb.append(") - ");
            return sb;
        }
    }
    
    @Override
    protected void print(String text, int level) {
        // Every line passed to the base logger carries the timestamp prefix.
        super.print(getTimeStamp().append(text).toString(), level);
    }

    /**
     * Accepts the same prefix and extension as cleanupSystemLogs but does not check that the
     * middle is numeric.
     */
    public static class SystemLogsFilter implements File.FilenameFilter {

        public SystemLogsFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            boolean result = false;
            if (name.startsWith(systemLogPrefix) && name.endsWith(systemLogExtension)) {
                result = true;
            }
            return result;
        }
    }

    public static void dumpTerminalInfo() {
        Log.p("************ TERMINAL INFO ************");
        // Each Manager source is checked for null, so a missing part is left out rather than
        // failing the dump.
        if (Manager.getTerminal() != null) {
            Log.p("Name:                                  " + Manager.getTerminal().getName());
        }
        if (Manager.getStore() != null) {
            Log.p("Store:                                 " + Manager.getStore().getExtendedName() + " (ID: " + Manager.getStore().getId() + ")");
        }
        try {
            Log.p("IP:                                    " + InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException ex) {
        }
        if (Manager.getDynamicMasterSlave() != null) {
            Log.p("isMaster:                              " + Manager.getDynamicMasterSlave().isMaster());
            if (Manager.getDynamicMasterSlave().getMaster() != null) {
                Log.p("Master:                                " + Manager.getDynamicMasterSlave().getMaster().getHostAddress());
            }
        }

        // Written even when no store is loaded; the handler URLs below need one.
        Log.p("PROFILE STORE URL:                     " + Profile.getInstance().get("URL"));
        if (Manager.getStore() != null) {
            Log.p("STORE_HANDLER_URL:                     " + Manager.getStore().getParam("STORE_HANDLER_URL"));
            Log.p("MENU_HANDLER_URL:                      " + Manager.getStore().getParam("MENU_HANDLER_URL"));
            Log.p("ORDER_HANDLER_URL:                     " + Manager.getStore().getParam("ORDER_HANDLER_URL"));
            Log.p("AUTHENTICATE_HANDLER_URL:              " + Manager.getStore().getParam("AUTHENTICATE_HANDLER_URL"));
            Log.p("DOWNLOAD_FILE_URL:                     " + Configuration.getDownloadFileUrl(Manager.getStore()));
            Log.p("UPLOAD_FILE_URL:                       " + Configuration.getUploadFileUrl(Manager.getStore()));
            Log.p("REPORT_URL_PREFIX:                     " + Manager.getStore().getParam("REPORT_URL_PREFIX"));
        }
    }

    public static void dumpMemoryStatus() {
        if (Manager.getTerminal() != null) {
            Manager.getTerminal().getInfo();
        }
        Log.p("************ MEMORY INFO ************");
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Heap in use, so 64000000 total minus 24000000 free gives 40000000.
        long usedMemory = (totalMemory - freeMemory);
        Log.p("JVM:");
        Log.p("Total Memory: " + totalMemory + " bytes.");
        Log.p("Free Memory:  " + freeMemory + " bytes.");
        Log.p("Used Memory:  " + usedMemory + " bytes.");
        // Without a terminal only the JVM figures are logged.
        if (Manager.getTerminal() == null) {
            return;
        }
        Log.p("OS:");
        Log.p("Operating system:      " + Manager.getTerminal().getOperatingSystem());
        Log.p("Architecture:          " + Manager.getTerminal().getArchitecture());
        Log.p("Number of processors:  " + Manager.getTerminal().getCpus());
        Log.p("RAM:                   " + Manager.getTerminal().getRam());
        Log.p("SDK Version:           " + Manager.getTerminal().getSdkVersion());
        Log.p("App Version:           " + Manager.getTerminal().getAppVersion());

    }

    public static void dumpVersionInfo() {

    }

    public static void dumpOrderManagerStatus() {
        // Nothing is written when there is no order manager, not even the headers.
        if (Manager.getOrderManager() != null) {
            Log.p("");
            Log.p("************ ORDERS IN ORDERMANAGER ************");
            Log.p("");
            Manager.getOrderManager().log();
            Log.p("************************************************");
            Log.p("");
        }
    }

    public static void dumpStoreManagerStatus() {
        if (Manager.getStoreManager() != null) {
            Log.p("");
            Log.p("************ PENDING IN STOREMANAGER ************");
            Log.p("");
            Manager.getStoreManager().log();
            Log.p("************************************************");
            Log.p("");
        }
    }

}
