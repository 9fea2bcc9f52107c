// Stand-in for com.codename1.desktop.SEWrapper (the Codename One desktop launcher, not served
// by any registry). Starts the Codename One desktop port, codenameone-javase's
// com.codename1.impl.javase.Executor, with the application class com.selnoto.one.SelnotoOne.
package com.codename1.desktop;

import com.codename1.impl.javase.Executor;

/** Desktop entry point: runs com.selnoto.one.SelnotoOne in the Java SE port. */
public class SEWrapper {
    static final String APP_CLASS = "com.selnoto.one.SelnotoOne";

    /**
     * The Executor takes the application class from its first argument when the second is
     * "-force" (else from a codenameone_settings.properties in the working directory); argv
     * follows those two.
     */
    public static void main(String[] argv) {
        String[] args = new String[argv.length + 2];
        args[0] = APP_CLASS;
        args[1] = "-force";
        System.arraycopy(argv, 0, args, 2, argv.length);
        try {
            Executor.main(SEWrapper.class, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start " + APP_CLASS, e);
        }
    }
}
