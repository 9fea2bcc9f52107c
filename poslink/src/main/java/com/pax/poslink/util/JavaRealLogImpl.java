/*
 * Writes log messages through java.util.logging into one file per day, named from a path and a
 * file-name prefix plus the yyyyMMdd date and .log. Path, prefix and retention days come from the
 * SubLogSetting given to the constructor, or from the static LogSetting when none is given. Each
 * logging call first compares today's date with the date of the open file and calls configure to
 * switch files when they differ. deleteExpiredLog removes dated files older than the retention
 * count.
 */
package com.pax.poslink.util;

import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JavaRealLogImpl implements RealLog {
    private volatile Logger logger = Logger.getLogger("POSLink");
    private volatile FileHandler fileHandler = null;
    /**
     * Empty until configure runs, so a logging call made before then triggers configure.
     */
    private String currentDate = "";

    private SubLogSetting logSetting = null;

    public JavaRealLogImpl() {
        logger.setUseParentHandlers(true);
    }

    public JavaRealLogImpl(SubLogSetting setting) {
        logger.setUseParentHandlers(true);
        logSetting = setting;
        // Logger.getLogger returns the same Logger for the same name, so settings with the same
        // path and file name share one logger and its handlers.
        logger = Logger.getLogger(setting.getLogFilePath() + setting.getLogFileName());
    }

    private String getLogPath() {
        if (logSetting != null) {
            return logSetting.getLogFilePath();
        } else {
            return LogSetting.getOutputPath();
        }
    }

    private String getLogFileName() {
        if (logSetting != null) {
            return logSetting.getLogFileName();
        } else {
            return LogSetting.getLogFileName();
        }
    }

    /**
     * Removes and closes this object's previous file handler before adding a new one, so at most
     * one of its handlers is attached. The FileHandler has no size limit, one file and append
     * mode, so reopening a day's file keeps its earlier lines. If opening fails, the method
     * returns with the old handler already removed, leaving this object with no file handler.
     */
    @Override
    public synchronized void configure() {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        currentDate = sdf.format(dt);

        String path = getLogPath() + "/" + getLogFileName() + currentDate + ".log";

        File fLog = new File(path);

        // Creates any missing directories and an empty file first. A failure here is only printed,
        // and FileHandler then tries the path on its own.
        if (!fLog.exists()) {
            File fPath = new File(getLogPath());
            if (!fPath.exists()) {
                fPath.mkdirs();
            }
            try {
                fLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
        }

        try {
            fileHandler = new FileHandler(path, 0, 1, true);
        } catch (Throwable t) {
            System.err.println("POSLink: the storage is not available");
            t.printStackTrace();
            return;
        }

        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(new LogFormatter());
        logger.addHandler(fileHandler);
    }

    /**
     * Runs on every info and error call, so the first message after midnight goes to the new day's
     * file.
     */
    private void checkDate() {
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String date = sdf.format(dt);
        if (!currentDate.equals(date)) {
            configure();
        }
    }

    @Override
    public void info(String msg) {
        checkDate();
        logger.log(Level.INFO, msg);
    }

    @Override
    public void error(String msg) {
        checkDate();
        logger.log(Level.SEVERE, msg);
    }

    @Override
    public void error(String msg, Throwable ex) {
        checkDate();
        logger.log(Level.SEVERE, msg, ex);
    }

    @Override
    public void deleteExpiredLog() {
        File rootDir = new File(getLogPath());
        deleteExpiredFiles(rootDir);
    }

    @Override
    protected void finalize() throws Throwable {
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
        }

        super.finalize();
    }

    private void deleteExpiredFiles(File file) {
        new String("");
        if (!file.isDirectory()) {
            return;
        }

        Date dtNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String prefixName = getLogFileName();
        int iDays = Integer.parseInt(logSetting != null ? logSetting.getLogDays() : LogSetting.getLogDays());

        // A retention of zero days keeps every file.
        if (iDays == 0) {
            return;
        }

        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].isDirectory()) {
                if (files[i].getName().startsWith(prefixName)) {
                    if (files[i].getName().endsWith(".log")) {
                        // Takes the 8 characters before the 4-character .log suffix as the date;
                        // for a 20-character name, that is characters 8 to 15.
                        String logDate = files[i].getName().substring(files[i].getName().length() - 8 - 4,
                                files[i].getName().length() - 4);
                        Date dtLog = null;
                        try {
                            dtLog = sdf.parse(logDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Deletes only when the whole-day gap exceeds the setting: with 30 days, a
                        // file 31 days old is deleted and one 30 days old is kept.
                        if (getGapCount(dtLog, dtNow) > iDays) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Truncates both dates to local midnight, divides the millisecond difference by 86400000 and
     * casts to int. Times on the same calendar day give 0, and an end before the start gives a
     * negative count.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

    private static final class LogFormatter extends Formatter {

        /**
         * Stamps each line with the time of formatting, not the record's own time, and writes only
         * the message. The level and any Throwable passed to error are left out of the file.
         */
        @Override
        public final String format(LogRecord record) {
            Date dt = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String date = sdf.format(dt);

            return "[" + date + "]" + record.getMessage() + System.lineSeparator();
        }
    }
}
