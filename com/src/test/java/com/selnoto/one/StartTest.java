package com.selnoto.one;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.ProfileForm;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.desktop.Home;
import com.selnoto.one.ui.desktop.Login;
import com.selnoto.touchscreen.Manager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import storeserver.StoreServer;

/**
 * The start as a user runs it: the launcher brings up the desktop port on a screen, a first run
 * associates the terminal through the profile form, the store loads to the login screen and a
 * PIN logs in. The app runs in a JVM of its own (its app home is user.home/.cn1, and its state is
 * static), beside the store server stand-in on a free port.
 */
class StartTest {

    @Test
    void firstRunAssociatesLoadsTheStoreAndLogsInWithAPin(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "no display");
        File log = home.resolve("run.log").toFile();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx1g",
                "-Duser.home=" + home, "-cp", classPath, StartTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = run.waitFor(90, TimeUnit.SECONDS);
        if (!ended) {
            run.destroyForcibly().waitFor();
        }
        String out = Files.readString(log.toPath());
        // The terminal reports the version of the project's settings file, which the port reads.
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("codenameone_settings.properties"))) {
            settings.load(in);
        }
        String version = settings.getProperty("codename1.version");
        // An exit of the app itself (e.g. another copy holds the single-instance port) is no pass.
        assertTrue(ended && run.exitValue() == 0 && version != null && out.contains("logged in: 1234, version " + version),
                out.substring(Math.max(0, out.length() - 6000)));
    }

    /** The run in the app's JVM; exit code 0 once the PIN's user is on the home screen. */
    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StoreServer.main(new String[]{String.valueOf(port)});
        SelnotoOneStub.main(new String[0]);

        await("profile form", () -> Display.getInstance().getCurrent() instanceof ProfileForm);
        String url = "http://127.0.0.1:" + port + "/rest";
        onEdt(() -> {
            List<SelnotoInput> fields = find(Display.getInstance().getCurrent(), SelnotoInput.class);
            fields.get(0).setText(url);
            fields.get(1).setText("1");
            fields.get(2).setText("123456");
            button(Display.getInstance().getCurrent(), "ENTER").press(true);
        });

        await("login screen", () -> FormManager.getCurrent() instanceof Login);
        for (String key : new String[]{"1", "2", "3", "4", "LOGIN"}) {
            onEdt(() -> button(find(FormManager.getCurrent(), AuthKeypad.class).get(0), key).press(true));
            Thread.sleep(300);
        }
        await("home screen", () -> FormManager.getCurrent() instanceof Home);
        System.out.println("logged in: " + Manager.getUser().getEmployeeNumber() + ", version " + Manager.getTerminal().getAppVersion());
        System.exit(0);
    }

    private static void await(String what, BooleanSupplier shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!onEdtGet(shown)) {
            if (System.currentTimeMillis() > end) {
                System.out.println("not shown: " + what);
                System.exit(1);
            }
            Thread.sleep(200);
        }
    }

    private static boolean onEdtGet(BooleanSupplier condition) {
        boolean[] result = new boolean[1];
        if (Display.isInitialized()) {
            Display.getInstance().callSeriallyAndWait(() -> result[0] = condition.getAsBoolean());
        }
        return result[0];
    }

    private static void onEdt(Runnable r) {
        Display.getInstance().callSeriallyAndWait(r);
    }

    private static SelnotoButton button(Container in, String text) {
        for (SelnotoButton b : find(in, SelnotoButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    /** The components of a type under in, in layout order. */
    private static <T> List<T> find(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < in.getComponentCount(); i++) {
            Component c = in.getComponentAt(i);
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
