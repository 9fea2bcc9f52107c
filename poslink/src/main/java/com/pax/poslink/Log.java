/*
 * Writes POSLink log lines through a RealLog. It uses a per-instance log when one is built from a
 * SubLogSetting, and otherwise a static default log shared by all instances. The writing, gate
 * checks and configuration all happen under a lock on Log.class. writeLog checks the loggable
 * flag, the output directory and the level. It reconfigures the log if LogSetting flagged a
 * change, filters and formats the message, and then removes expired logs. The convert2Hex helpers
 * turn raw messages into readable text, showing bytes outside printable ASCII as bracketed hex.
 */
package com.pax.poslink;

import com.pax.poslink.log.LogUtil;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.util.JavaRealLogImpl;
import com.pax.poslink.util.RealLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Log {
    private String prefix    	= "" ;  /** prefix of message number*/
    private int sequence    	= 0 ;  /** postfix of message number*/
    private int state			= 0 ; 
	private int errorCount      = 0 ;  /** count number of error*/
	private int warnCount       = 0 ;  /** count number of warn*/
	private int debugCount      = 0 ;  /** count other remind*/
	public static final int CONVERT_HEX_SEND = 0;//constants representing data is send to pos
	public static final int CONVERT_HEX_RECV = 1;//constants representing data is recv from pos
    /**
     * REAL LOG IMPL SHARE ACROSS INSTANCE
     */
    private static volatile RealLog   defaultRealLog = new JavaRealLogImpl();

    /**
     * REAL LOG IMPL User To SET
     * @param realLog
     */
    public static void  setRealLogImpl (RealLog realLog){
        // The new log is assigned before the lock is taken, and then configured under the same
        // Log.class lock that initLog and writeLog use.
        defaultRealLog=realLog;
        synchronized (Log.class){
            defaultRealLog.configure();
        }
    }

    private RealLog   realLog;
    private SubLogSetting subLogSetting;
    /**
     * realLog stays null here, so this instance writes through the shared default log and obeys
     * the global LogSetting.
     */
    public Log(){

        initLog();

    }


    public Log(SubLogSetting subLogSetting){
        this.subLogSetting = subLogSetting;
        realLog = new JavaRealLogImpl(subLogSetting);
        initLog();
    }



	/**
	 * Description: configures the instance log, or the shared default log when none is set <br>
	 */
    public void  initLog(){
        try {
            // When the shared default log is configured, the needConfigure flag is cleared.
            // writeLog will not configure again until LogSetting changes the output path or file
            // name.
            synchronized (Log.class){
                if (realLog!=null){
                    realLog.configure();
                }else {
                    defaultRealLog.configure();
                    LogSetting.setIsNeedConfigure(false);
                }

            }

        } catch (Exception e) {
            exceptionLog(e);
        }
    }

    public static void exceptionLog( Throwable e ) {
        // File and line come from the first stack frame, where the throwable was created. The
        // message always goes to the shared default log, even when the caller has its own log.
        StackTraceElement traceElement = e.getStackTrace()[0];
        String msg = "{}" + "ERROR" + ":["
                + traceElement.getFileName()
                + "-"
                + traceElement.getLineNumber() + " ] "
                + e.getClass().getSimpleName()+" : "
                + e.getMessage() ;

        defaultRealLog.error(msg,e);
    }




	/**
	 * Description: When POS event is called, write POS request and response message to log file <br>
	 *  
	 * @param level: log level (see details of LOGLEVEL)
	 * @param filename: file of the calling code
	 * @param lineNumber: line number of the calling code
	 * @param method: method that is communicating with POS
	 * @param POSLinkData: POS request and response message
	 */
    @Deprecated
	public void writeLog(int level, String filename, int lineNumber,
                         String method, String POSLinkData) {
        if (POSLinkData==null){
            return;
        }
        synchronized (Log.class){
            // An instance with its own log obeys its SubLogSetting flag, and an instance without
            // one obeys the global LogSetting flag.
            if(realLog==null){
                if (!LogSetting.isLoggable()){
                    return;
                }
            }else {
                if (!subLogSetting.isbLoggable()){
                    return;
                }
            }
            // If the configured output folder is not an existing directory, the message is dropped
            // without any error.
            if (!(new File(subLogSetting!=null?subLogSetting.getLogFilePath():LogSetting.getOutputPath()).isDirectory())){
                return;
            }
            // Levels are compared by ordinal, where ERROR is 0 and DEBUG is 1. With DEBUG
            // configured, both ERROR (0) and DEBUG (1) messages pass, but with ERROR configured
            // only level 0 passes.
            if (level<=(subLogSetting!=null?subLogSetting.getLogLevel():LogSetting.getLevel()).ordinal()){
                if (LogSetting.isIsNeedConfigure()){
                    initLog();
                }
                // The message is filtered before it is put into either format.
                POSLinkData = LogUtil.filterLog(POSLinkData);
                String preLogStr = prefix;
                String logStr;
                 if (level == LogSetting.LOGLEVEL.ERROR.ordinal()) {
                     logStr = "{" + preLogStr +
                             "}" + "ERROR" + ":["
                             + filename
                             + "-"
                             + lineNumber + " ] "
                             + method + " [ "
                             + Thread.currentThread().getId() + " ] {"
                             + PosLink.getCurrentCom() + "} :"
                             + POSLinkData;
                     if (realLog!=null){
                         realLog.error(logStr);
                     }else {
                         defaultRealLog.error(logStr);
                     }

                }

                if (level == LogSetting.LOGLEVEL.DEBUG.ordinal()) {

                    logStr = "{" + preLogStr +
                            "}" + "DEBUG" + ":["
                            + filename
                            + "-"
                            + lineNumber + " ] "
                            + method + " [ "
                            + Thread.currentThread().getId() + " ] {"
                            + PosLink.getCurrentCom() + "} :"
                            + POSLinkData;

                    if (realLog==null){
                        defaultRealLog.info(logStr);
                    }else {
                        realLog.info(logStr);
                    }

                }
                // Expired logs are removed after every message that passes the level check.
                if (realLog!=null){
                    realLog.deleteExpiredLog();
                }else {
                    defaultRealLog.deleteExpiredLog();
                }

            }

        }
    }

    public static String convert2Hex(String sendInfo,int flag){
		// Any flag other than CONVERT_HEX_SEND is labelled as a received message.
		String sendHexInfo = convert2Hex(sendInfo);
		if (flag == CONVERT_HEX_SEND) {
			sendHexInfo = "Send Message =" + sendHexInfo;
		}
		else {
			sendHexInfo = "Receive Message =" + sendHexInfo;
		}
		return sendHexInfo;
	}
 
	public static String convert2Hex(String orgBuf) {
		StringBuilder sb = new StringBuilder();
		// Returns "" whenever global logging is off, so callers building messages do no work in
		// that case.
		if (!LogSetting.isLoggable())
			return "";
		for (int i = 0; i < orgBuf.length(); i++) {
			// Characters 0x20 to 0x7f are kept as they are. Any other character becomes the two
			// hex digits of its low 8 bits, so a newline (0x0A) becomes "[0a]" and char 0x141
			// becomes "[41]".
			if (orgBuf.charAt(i) >= 0x20 && orgBuf.charAt(i) <= 0x7f) { 
				sb.append(orgBuf.charAt(i));
			} else {
				sb.append("[");
				sb.append(Integer.toHexString( 
						(orgBuf.charAt(i) >> 4 & 0x0F  )));
				sb.append(Integer.toHexString( 
						(orgBuf.charAt(i) & 0x0F  )));
				sb.append("]");
			}
		}
		return sb.toString();
	}

	public static String convert2Hex(byte[] byteBuf, int offset, int len,int flag){
		return convert2Hex("", byteBuf, offset, len,flag);
	}
	public static String convert2Hex(String prefix,byte[] byteBuf, int offset, int len,int flag){
		String orgBuf;
		try {
			// ISO-8859-1 maps each byte to the char with the same value, so each byte stays one
			// character; byte 0x80 therefore prints as "[80]".
			orgBuf = prefix + new String(byteBuf,offset,len,"iso-8859-1");
			return convert2Hex(orgBuf, flag);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Index 0 is this method, so index 1 is the frame of the code that called it; the same holds
	 * for _LINE_ and _FUNC_.
	 */
	public static String _FILE_(){
		return new Throwable().getStackTrace()[1].getFileName();
	}
	
	public static int _LINE_(){
		return new Throwable().getStackTrace()[1].getLineNumber();
	}
	
	public static String _FUNC_(){
		return new Throwable().getStackTrace()[1].getMethodName();
	}

}
