/*
 * Reports whether optional libraries can be loaded. Each check runs once by class name, and its
 * answer is cached in a static Boolean for the life of the class.
 */
package com.pax.poslink.internal;

import com.pax.poslink.util.LogStaticWrapper;

public class LibraryChecker {
    /**
     * null means not yet checked; after the first call each field holds a fixed answer, false
     * included.
     */
    private static Boolean gsonAvailable = null;
    private static Boolean okioAvailable = null;
    private static Boolean serialAvailable = null;

    public static boolean isGsonAvailable() {
        if (gsonAvailable == null) {
            gsonAvailable = isClassAvailable("com.google.gson.Gson");
        }
        return gsonAvailable;
    }

    public static boolean isOkioAvailable() {
        if (okioAvailable == null) {
            okioAvailable = isClassAvailable("") && isClassAvailable("okio.ByteString");
        }
        return okioAvailable;
    }

    public static boolean isSerialAvailable() {
        if (serialAvailable == null) {
            serialAvailable = isClassAvailable("com.fazecast.jSerialComm.SerialPort");
        }
        return serialAvailable;
    }

    private static boolean isClassAvailable(String className) {
        // The thread's context class loader is preferred, with this class's loader as the fallback
        // when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = LibraryChecker.class.getClassLoader();
        }
        try {
            if(loader.loadClass(className) != null){
               return true;
            }
            else {
               return false;
            }
        } catch (ClassNotFoundException e) {
            // A missing class is logged at verbose level and reported as false, and the caller
            // caches that false.
            LogStaticWrapper.getLog().v("Load lib error : " + className) ;
            return false;
        }
    }
}
