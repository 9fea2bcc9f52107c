// Stand-in for com.codename1.desktop.SEWrapper (the Codename One desktop launcher, not served
// by any registry). Starts the Codename One desktop port, codenameone-javase's
// com.codename1.impl.javase.Executor, with the application class com.selnoto.one.SelnotoOne.
package com.codename1.desktop;

import com.codename1.impl.javase.Executor;
import com.codename1.impl.javase.JavaSEPort;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.prefs.Preferences;
import sun.misc.Unsafe;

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
        // Pixels per millimetre, else the port guesses them (and with them the app's font sizes)
        // from the size of its window at start. The app sizes in points; a point is a pixel, as
        // Java 2D takes font sizes (72 to the inch).
        JavaSEPort.setDefaultPixelMilliRatio(72 / 25.4 * JavaSEPort.getRetinaScale());
        // The port maximizes its window, which takes a window manager; the screen as its saved
        // window bounds fills the screen without one.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Preferences.userNodeForPackage(JavaSEPort.class).put("window.bounds",
                screen.x + "," + screen.y + "," + screen.width + "," + screen.height);
        try {
            // The port lets HttpURLConnection take PATCH by a trick that fails on Java 12 and
            // later; PATCH joins the JDK's list of methods here (a static final: through Unsafe).
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            unsafe.ensureClassInitialized(HttpURLConnection.class);
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
                    new String[] {"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"});
            Executor.main(SEWrapper.class, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start " + APP_CLASS, e);
        }
    }
}
