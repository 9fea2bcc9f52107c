/*
 * Holds the global log settings in static fields: whether logging is on, the level, the output
 * folder, the file name and the retention days. A java.util.logging logger named "POSLink" follows
 * the loggable flag and the level. Changing the output path or file name to a new value raises
 * needConfigure. Log.writeLog reads that flag to reconfigure the shared log, and Log.initLog
 * clears it.
 */
package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {
    /** Log level */
    public static enum LOGLEVEL{
        /** Log level : ERROR*/
        ERROR,
        /** Log level : DEBUG*/
        DEBUG,
    };

    private static boolean configured = false;
    /**
     * Raised only when the output path or file name actually changes. Setting the same value again
     * leaves it as it is.
     */
    private static boolean needConfigure = false;
    private static boolean loggable = true;
    /**
     * Stored as a java.util.logging Level: ERROR maps to SEVERE and DEBUG maps to INFO.
     */
    private static Level level = Level.INFO;
    
    private static String outputPath = ".";
    private static String logFileName="POSLog";
    
    /** log rotation of maximum valid days*/
    private static String logDays = "30";
    
    private static Logger logger;

    
    static {
        logger = Logger.getLogger("POSLink");

        logger.setLevel(level);
    }

    /**
     * Turning logging off sets the logger to OFF but keeps the stored level, so turning it back on
     * restores that level.
     */
    public static synchronized boolean setLogMode(boolean isLoggable) {
        configured = true;
        loggable  = isLoggable;
        if (loggable == true) {
            logger.setLevel( level);
        } else {
            logger.setLevel(Level.OFF);
        }

        return true;
    }

    public static synchronized boolean isLoggable() {
        return loggable;
    }

    public static synchronized boolean setLevel(LOGLEVEL lv) {
        configured = true;

        switch(lv) {
            case ERROR:
                level = Level.SEVERE;
                break;
            case DEBUG:
                level = Level.INFO;
                break;
            default:
                return false;
        }

        logger.setLevel(level);
        return true;
    }

    /**
     * Any stored level other than SEVERE reads back as DEBUG.
     */
    public static synchronized LOGLEVEL getLevel() {
        if( level.equals( Level.SEVERE ) ) {
            return LOGLEVEL.ERROR;
        } else if( level.equals( Level.INFO ) ) {
            return LOGLEVEL.DEBUG;
        } else {
            return LOGLEVEL.DEBUG;
        }
    }


    public static synchronized boolean setOutputPath(String outpath) {
        configured = true;
        // A null or empty path is rejected after configured has already been set.
        if (outpath == null || outpath.length()==0){
        	return false;
        }
        if(!outputPath.equals(outpath)) {
            needConfigure = true;
        }

        outputPath = outpath;
        return true;
    }

    public static synchronized String getOutputPath() {
        return outputPath;
    }

    /**
     * As with the timeout, the input must parse as an int of -1 or more and is stored as the
     * original string, so "-1" passes and "-5" fails.
     */
    public static synchronized boolean setLogDays(String maxdays) {
        configured = true;

        try {
            int d = Integer.parseInt(maxdays);
            if (d < -1) {
                return false;
            }
        } catch (NumberFormatException e) {
            Log.exceptionLog(e);
            return false;
        }

        logDays = maxdays;
        return true;
    }

    public static String getLogFileName() {
        return logFileName;
    }

    public static boolean setLogFileName(String logFileName) {
        configured = true;
        if (logFileName == null || logFileName.length()==0){
        	return false;
        }
        if(!LogSetting.logFileName.equals(logFileName)) {
            needConfigure = true;
        }
        LogSetting.logFileName = logFileName;
        return true;
    }

    public static synchronized String getLogDays() {
        return logDays;
    }

    public static boolean isIsNeedConfigure() {
        return needConfigure;
    }

    public static void setIsNeedConfigure(boolean isNeedConfigure) {
        LogSetting.needConfigure = isNeedConfigure;
    }
}
