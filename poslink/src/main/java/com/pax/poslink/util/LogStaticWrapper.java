/*
 * Holds a replaceable process-wide log and hands out per-setting logs through LogManager. LogImpl
 * forwards messages to Log.writeLog, tagged with the caller's file, line and method taken from a
 * fresh stack trace.
 */
package com.pax.poslink.util;

import com.pax.poslink.Log;
import com.pax.poslink.LogSetting;
import com.pax.poslink.log.SubLogSetting;

public class LogStaticWrapper {

    private static ILog currentLog = new LogImpl();

    /**
     * Replaces the log that every later getLog() call returns.
     */
    public static void setLogImpl(ILog log) {
        currentLog = log;
    }

    public static ILog getLog() {
        return currentLog;
    }

    public static ILog getLog(SubLogSetting subLogSetting) {
        return LogManager.getInstance().getLog(subLogSetting);
    }

    public interface ILog {
        void v(String s);

        void e(String s);

        void d(String s);

        void exceptionLog(Throwable e);

        void debugExceptionPrint(Throwable e);
    }


    public static class LogImpl implements ILog {

        private final Log log;

        public LogImpl(SubLogSetting setting) {
            log = new Log(setting);
        }

        public LogImpl() {
            log = new Log();
        }

        @Override
        public void v(String s) {
            // Index 0 of the trace is v itself, so the index 1 from getStacktraceCnt selects the
            // method that called v.
            StackTraceElement ste[] = (new Throwable()).getStackTrace();
            int count = getStacktraceCnt();

            log.writeLog(LogSetting.LOGLEVEL.DEBUG.ordinal(),
                    ste[count].getFileName(), ste[count].getLineNumber(),
                    ste[count].getMethodName(), s);
        }

        /**
         * A subclass called through an extra wrapping method can return a higher index so the
         * reported caller skips that frame.
         */
        protected int getStacktraceCnt() {
            return 1;
        }

        @Override
        public void e(String s) {
            StackTraceElement ste[] = (new Throwable()).getStackTrace();
            int count = getStacktraceCnt();

            log.writeLog(LogSetting.LOGLEVEL.ERROR.ordinal(),
                    ste[count].getFileName(), ste[count].getLineNumber(),
                    ste[count].getMethodName(), s);
        }

        /**
         * This implementation discards debug messages and debugExceptionPrint calls.
         */
        @Override
        public void d(String s) {

        }

        @Override
        public void exceptionLog(Throwable e) {
            Log.exceptionLog(e);
        }

        @Override
        public void debugExceptionPrint(Throwable e) {
        }
    }
}
