/*
 * Holds one log configuration: on/off flag, level, file path, file name and logDays value, with
 * equality and hashing over all five. The level is kept as a java.util.logging Level and converted
 * to and from LogSetting.LOGLEVEL on each get and set.
 */
package com.pax.poslink.log;

import com.pax.poslink.LogSetting;

import java.util.Objects;
import java.util.logging.Level;

public class SubLogSetting {
    /**
     * Defaults: logging on, INFO (read back as DEBUG), the current directory, file name POSLog and
     * logDays 30; logDays stays text and is not checked here.
     */
    private boolean loggable = true;
    private Level level = Level.INFO;
    private String logFilePath = ".";
    private String logFileName = "POSLog";
    private String logDays = "30";

    public boolean isbLoggable() {
        return loggable;
    }

    public void setbLoggable(boolean bLoggable) {
        this.loggable = bLoggable;
    }

    /**
     * Only SEVERE maps to ERROR; INFO and any other Level map to DEBUG, so setLogLevel(DEBUG) then
     * getLogLevel gives DEBUG.
     */
    public LogSetting.LOGLEVEL getLogLevel(){
        if(level.equals(Level.SEVERE)){
            return LogSetting.LOGLEVEL.ERROR;
        }else if (level.equals(Level.INFO)){
            return LogSetting.LOGLEVEL.DEBUG;
        }else{
            return LogSetting.LOGLEVEL.DEBUG;
        }
    }

    /**
     * ERROR stores SEVERE and DEBUG stores INFO; any other LOGLEVEL value leaves the stored level
     * unchanged, and a null argument throws NullPointerException in the switch.
     */
    public void setLogLevel(LogSetting.LOGLEVEL logLevel){
        switch (logLevel){
            case ERROR:
                level = Level.SEVERE;
                break;
            case DEBUG:
                level = Level.INFO;
                break;
            default:
                break;
        }
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getLogDays() {
        return logDays;
    }

    public void setLogDays(String logDays) {
        this.logDays = logDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SubLogSetting that = (SubLogSetting) o;

        return loggable == that.loggable &&
                Objects.equals(level, that.level) &&
                Objects.equals(logFilePath, that.logFilePath) &&
                Objects.equals(logFileName, that.logFileName) &&
                Objects.equals(logDays, that.logDays);
    }

    @Override
    public int hashCode() {
        return Objects.hash(loggable, level, logFilePath, logFileName, logDays);
    }
}
