/*
 * Application lifecycle for the Codename One app: init sets up locales, theme, a single-instance
 * guard and background key creation, and start either resumes the current form or, on first start,
 * shows the splash, runs a Windows-only one-time profile import and cleanup, then load picks
 * profile setup or app startup. destroy stops the app's threads and sets a static flag; after
 * that, checkDestroyed makes any later init or start notify and exit. Other helpers unpack bundled
 * resources listed in fileList.txt into the app home directory, build an icon-name mapping, and
 * derive a per-device id that is hashed and cached.
 */
package com.selnoto.one;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Util;
import com.codename1.io.rest.Response;
import com.codename1.system.NativeLookup;
import com.codename1.ui.CN;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.Resources;
import com.codename1.util.Base64;
import com.codename1.util.StringUtil;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.net.Security;
import com.selnoto.net.Utils;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.ProfileForm;
import com.selnoto.one.ui.SplashForm;
import com.selnoto.one.util.ApplicationInstanceManager;
import com.selnoto.one.util.File;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.SystemRest;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class SelnotoOne {
    /**
     * Looked up once per class load; init uses it only when isSupported reports true.
     */
    private static final ApplicationInstanceManager applicationInstanceManager = NativeLookup.create(ApplicationInstanceManager.class);
    private static final String udidFilename = "udid.dat";
    /**
     * Cached result of getUdid; an empty string is not treated as cached, so a failed derivation
     * is tried again on the next call.
     */
    private static String udid = null;
    private static boolean started = false;
    /**
     * Static, so it outlives the instance whose destroy set it and blocks init and start on any
     * later instance.
     */
    private static boolean destroyed = false;
    private static Date lastStarted = null;
    /**
     * Public and mutable: createSelnotoWebapp prefixes it with the app home path on each call.
     */
    public static String PROFILE_FILENAME = "profile.dat";
    
    private Resources theme;
    private Log log;

    public void init(Object context) {
        // Everything below runs only while destroy has not been called; otherwise checkDestroyed
        // has already asked the app to exit.
        if(checkDestroyed()) {
            Log.p("************ init ************");
            CN.updateNetworkThreadCount(10);

            initResourceBundle();

            theme = UIManager.initFirstTheme("/theme");
            Display.getInstance().setBuiltinSoundsEnabled(false);
            Dialog.setAutoAdjustDialogSize(false);

            log = new Log();
            
            // The port number and app name are handed to the native manager; a false result from
            // registerInstance means another copy holds the registration, so the user is told and
            // the app exits.
            if (applicationInstanceManager.isSupported() && !applicationInstanceManager.registerInstance(44124, "SelnotoOne")) {
                Log.p("SelnotoOne is already running.");

                Dialog.show("SelnotoOne", "SelnotoOne is already running.", "OK", "Cancel");
                Display.getInstance().exitApplication();
            }
            
            if (Configuration.isWindows()) {
                try {
                    Class.forName("org.mariadb.jdbc.Driver");
                } catch (Exception ex) {
                    com.codename1.io.Log.e(ex);
                }
            }

            // Don't revalidate components when their style changes
            CN.setProperty("Component.revalidateOnStyleChange", "false");

            // Initialize the security keypair in the background
            Thread thread = new Thread(() -> {
                try {
                    Security security = Security.getInstance();
                    security.getPublicKey();
                } catch (Throwable t) {
                    Log.e(t);
                }
            }, "Security.getInstance()");

            thread.start();
        }
    }
    
    public static Form getCurrentForm() {
        return Display.getInstance().getCurrent();
    }
    
    private void initResourceBundle() {
        ResourceBundle.init("Selnoto", "IT");
        ResourceBundle.init("Selnoto", "TR");
        ResourceBundle.init("Selnoto", "SP");
        ResourceBundle.init("Selnoto", "EN");
        ResourceBundle.init("Selnoto", "US");
        ResourceBundle.init("Selnoto", "TONIC");
        ResourceBundle.setCurrentLocale("US");
    }
    
    public static void restErrorResponse(Response<String> response) {
    }
    
    public static boolean isStarted() {
        return started;
    }
    
    public static Date getLastStarted() {
        return lastStarted;
    }
    
    /**
     * Returns true while the app is usable; once destroy has run it shows the localized restart
     * notice, requests exit and returns false, so callers just skip their work.
     */
    public boolean checkDestroyed() {
        if (destroyed) {
            new Notification(ResourceBundle.getInstance().getString("NEEDS_RESTART").toUpperCase(), "MESSAGE").show();
            Display.getInstance().exitApplication();
        }
        return !destroyed; 
    }

    public void start() {
        if(checkDestroyed()) {
            Log.p("************ start ************");
            
            started = true;
            lastStarted = new Date();
            
            // A form already showing means the app is resuming rather than starting cold.
            if (getCurrentForm() != null) {
                // Restart the websocket server when resuming on iOS
                if (Configuration.isIOS()) {
                    Manager.restartWSServer();
                }

                if (Modal.getCurrentModal() != null) {
                    // Deferred to the EDT, and the modal is checked again there because it may
                    // have closed before the callback runs.
                    Display.getInstance().callSerially(() -> {
                        if (Modal.getCurrentModal() == null) {
                            return;
                        }
                        Log.p("************ revalidate modal: " + Modal.getCurrentModal().getClass().getName() + " (Title: " + Modal.getCurrentModal().getTitleText() + ") ************");
                        Modal.getCurrentModal().revalidate();
                    });
                }
            } else {
                FormManager.init();

                showSplashUi();

                if (Configuration.isWindows() && Configuration.getCmd().isSupported()) {
                    FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

                    // Import the restoware profile on first run
                    if (!Profile.exists()) {
                        // A profile found here, one directory above the app home, makes the app
                        // exit instead of importing.
                        String tonicProfile = fileSystemStorage.getAppHomePath() + "../.Tonic/profile.dat";

                        if (fileSystemStorage.exists(tonicProfile)) {
                            Display.getInstance().exitApplication();
                        } else {
                            // A zero exit code alone is not enough; the copied profile must also
                            // be visible through Profile.exists before it is rewritten.
                            int result = Configuration.getCmd().executeAndWait("cmd,/c,copy c:\\restoware\\client\\SelnotoOneProfile.dat \"" + StringUtil.replaceAll(Profile.getNativePath(), "/", "\\") + "\"");
                            if (result == 0 && Profile.exists()) {
                                UIResponseEventMessage response = null;
                                Map<String, Object> map = new HashMap<>();
                                // The imported profile entry is taken out and stored again as the
                                // only entry in the map sent to writeProfile, with that name also
                                // marked as current.
                                Map<String, String> profile = Profile.getInstance().removeProfile("Selnoto");
                                Map<String, Map> profiles = new HashMap<>();

                                // The imported terminal id doubles as the association code under
                                // the "Selnoto" profile name.
                                profile.put("ASSOCIATION_CODE", profile.get("TERMINAL_ID"));
                                profiles.put("Selnoto", profile);

                                map.put("profiles", profiles);
                                map.put("currentProfile", "Selnoto");

                                UIRequestEventMessage request = new UIRequestEventMessage();
                                request.setMappable(new MappableMap(map));

                                try {
                                    response = SystemRest.writeProfile(request);

                                    // Verify the response is a valid status
                                    if (response != null && response.getMappable() instanceof Status) {
                                        Profile.delete();
                                    }
                                } catch (Exception ex) {
                                    Log.e(ex);
                                }
                            }
                        }
                    }

                    // Remove the old restoware client
                    String url = Profile.getInstance().get("URL");
                    // Only profiles whose URL contains this host text trigger the cleanup batch
                    // file.
                    if (url != null && url.indexOf("secure.vendor.example") != -1) {
                        // Writing the batch file is best effort: a failure is logged, and the
                        // command on the next lines still runs.
                        try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath("win.bat"))) {
                            outputStream.write("rmdir c:\\restoware /s /q".getBytes());
                            outputStream.write("\n".getBytes());
                            outputStream.flush();
                        } catch (Exception ex) {
                            Log.e(ex);
                        }

                        String cmd = Storage.escapeWindowsCmd(Storage.getNativePath(fileSystemStorage.getAppHomePath() + "win.bat"));
                        Configuration.getCmd().execute(cmd);
                    }
                }
                
                // Reached only on a cold start, after the splash is shown and any Windows import
                // has finished.
                load();
            }
        }
    }

    /**
     * With no current profile the profile form is shown instead of copying keystores and creating
     * the Selnoto instance.
     */
    public void load() {
        Log.p("******************       GETTING PROFILE      ****************");  

        String currentProfile = Profile.getInstance().getCurrentProfile();
        if (currentProfile!= null) {
            Log.p("**********************         PROFILE FOUND              ******************");
            copyKeyStores();
            // Return value is discarded; only the call is needed here.
            Selnoto.getInstance();
        } else {
            showPromptUi();
        }
    }
    
    public void stop() {
        Log.p("************ stop ************");
    }
    
    /**
     * Threads are stopped first, then any dialog is disposed; destroyed is set last, so later init
     * or start calls exit through checkDestroyed.
     */
    public void destroy() {
        Log.p("************ stopThreads ************");
        // Stop all threads so nothing runs after destroy is called
        
        Selnoto.getInstance();
        Selnoto.getManager().stopThreads();

        Log.p("************ stoppedThreads ************");
        
        if (getCurrentForm() instanceof Dialog) {
            ((Dialog)getCurrentForm()).dispose();
        }
        
        destroyed = true;
    }


    public void showSplashUi() {
        new SplashForm(theme).show();
    }

    public void showPromptUi() {
        Log.p("*****************    PROFILE NOT FOUND, CREATING PROFILE FORM     ****************");  
        new ProfileForm(this).show();
    }

    /**
     * Builds a name-to-code map from the icons in selection.json and saves it as
     * selnotoIconMapping.json. Entries without properties are skipped. Any error is logged and
     * nothing is saved.
     */
    public void createFontMapping() {
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
            Map result, p;
            String name, code;
            Map<String, String> fontMapping = new HashMap();

            try (InputStream inputStream = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + "selection.json")) {
                result = jsonParser.parseJSON(new InputStreamReader(inputStream));
                if (result.get("icons") != null) {
                    for (Map m : (ArrayList<Map>) result.get("icons")) {
                        p = (Map) m.get("properties");

                        if (p != null) {
                            name = (String) p.get("name");
                            // The JSON number is turned into a whole-number string, so a code
                            // parsed as 59648.0 is stored as "59648", not "59648.0".
                            code = Integer.valueOf(Double.valueOf(((Number) p.get("code")).toString()).intValue()).toString();
                            fontMapping.put(name, code);
                        }
                    }

                    // Saved only when "icons" is present; an absent list leaves any earlier
                    // mapping file untouched.
                    Storage.saveObject(fontMapping, "selnotoIconMapping.json");
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Unpacks the bundled files, then writes WSService.fct.js again with every "localhost"
     * replaced by this machine's address, so the page connects to the host over the network.
     */
    public void createSelnotoWebapp() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String localHostAddress = localHost.getHostAddress();
            String line;
            Map<String, String> cssVars = new HashMap();

            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            String wsServiceFilename = fileSystemStorage.getAppHomePath() + "js" + fileSystemStorage.getFileSystemSeparator() + "services" + fileSystemStorage.getFileSystemSeparator() + "WSService.fct.js";
            PROFILE_FILENAME = fileSystemStorage.getAppHomePath() + PROFILE_FILENAME;

            copyFilesFromJar(cssVars);
            // Deleted before reopening so the rewritten content replaces whatever is at that path.
            fileSystemStorage.delete(wsServiceFilename);

            try (OutputStream outputStream = fileSystemStorage.openOutputStream(wsServiceFilename)) {
                // Bundled resource names use "$" in place of directory separators, as in
                // fileList.txt.
                line = Util.readToString(Display.getInstance().getResourceAsStream(getClass(), fileSystemStorage.getFileSystemSeparator() + "js$services$WSService.fct.js"), "UTF-8");
                line = StringUtil.replaceAll(line, "localhost", localHostAddress);
                outputStream.write(line.getBytes());
                outputStream.flush();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public Map<String, String> loadCssVars() throws IOException {
        return new HashMap();
    }

    /**
     * Reads one "--name: value;" declaration found at or after startPos into cssVars and returns
     * the index just past its ";". Example: "--main: #fff;" from 0 with endPos 20 stores "--main"
     * to "#fff" and returns 13. Returns -1 when "--" is absent or the ":" or ";" is missing; when
     * "--" is found at or after endPos, that index is returned unchanged and nothing is stored.
     */
    private int getNextCssVar(String content, int startPos, int endPos, Map<String, String> cssVars) {
        int pos;
        int endVarPos;
        int endValuePos;
        String var;

        pos = content.indexOf("--", startPos);
        if (pos != -1 && pos < endPos) {
            endVarPos = content.indexOf(":", pos);

            if (endVarPos != -1) {
                var = content.substring(pos, endVarPos);
                endValuePos = content.indexOf(";", endVarPos);
                if (endValuePos != -1) {
                    cssVars.put(var, content.substring(endVarPos + 1, endValuePos).trim());
                    pos = endValuePos + 1;
                } else {
                    pos = -1;
                }
            } else {
               pos = -1;
            }
        }

        return pos;
    }

    /**
     * Each non-empty line of fileList.txt names one resource, with "$" standing for a directory
     * separator; a trailing "\r" from CRLF files is stripped. Example: "css$app.css" is read from
     * the resource "/css$app.css", its directory "css" is made under the app home if missing, and
     * it is written to "css/app.css". After all files, the keystores are copied.
     */
    protected void copyFilesFromJar(Map<String, String> cssVars) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        
        try (InputStream inputStream = Display.getInstance().getResourceAsStream(getClass(), fileSystemStorage.getFileSystemSeparator() + "fileList.txt")) {
            String content = Util.readToString(inputStream, "UTF-8");
            String filePath, path;
            int index;
            for (String file : StringUtil.tokenize(content, '\n')) {
                if (file != null && !file.isEmpty()) {
                    if (file.endsWith("\r")) {
                        file = file.substring(0, file.length() - 1);
                    }
                    
                    filePath = StringUtil.replaceAll(file, "$", Character.valueOf(fileSystemStorage.getFileSystemSeparator()).toString());

                    index = filePath.lastIndexOf(fileSystemStorage.getFileSystemSeparator());
                    // A name without a separator goes straight into the app home directory.
                    path = fileSystemStorage.getAppHomePath() + (index == -1 ? "" : filePath.substring(0, index));

                    Log.p("copyFileFromJar: " + path + ", " + file);

                    if (!fileSystemStorage.exists(path)) {
                        File.mkdir(path);
                    }

                    // Every .css file except main.css gets var() substitution, but only when
                    // cssVars has entries; otherwise it is copied byte for byte.
                    if (!cssVars.isEmpty() && !file.equals("main.css") && file.endsWith(".css")) {
                        copyFileFromJarAndReplaceCssVars(file, filePath, cssVars);
                    } else {
                        copyFileFromJar(file, filePath);
                    }
                }
            }
        }

        copyKeyStores();
    }
    
    /**
     * Copies four keystores, selnotoKeyStore1 to selnotoKeyStore4, on platforms other than Android and
     * iOS. The first failure stops the rest and is only logged.
     */
    protected void copyKeyStores() {
        if (!Configuration.isAndroid() && !Configuration.isIOS()) {
            try {
                for (int i = 1; i < 5; i++) {
                    // Resource "selnotoKeyStoreN" is written to "./selnotoKeyStoreN" under the app
                    // home, for N from 1 to 4.
                    copyFileFromJar("selnotoKeyStore" + i + ((Configuration.isAndroid() && !Display.getInstance().isSimulator()) ? "BKS" : ""), "./selnotoKeyStore" + i);
                }
            } catch(Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * The resource name is the file name after a leading separator; the destination is relative to
     * the app home. Both streams are closed by try-with-resources, even when the copy fails.
     */
    protected void copyFileFromJar(String file, String destFilePath) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        try (InputStream inputStream = Display.getInstance().getResourceAsStream(getClass(), fileSystemStorage.getFileSystemSeparator() + file)) {
            try (OutputStream outputStream = fileSystemStorage.openOutputStream(fileSystemStorage.getAppHomePath() + destFilePath)) {
                Util.copy(inputStream, outputStream);
            }
        }
    }

    /**
     * Replaces only the exact text "var(" + key + ")", so with "--main" mapped to "#fff", "color:
     * var(--main)" becomes "color: #fff" while a form with a fallback, such as "var(--main, red)",
     * is left as it is. The result is encoded with the platform default charset.
     */
    public void copyFileFromJarAndReplaceCssVars(String file, String destFilePath, Map<String, String> cssVars) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        try (OutputStream outputStream = fileSystemStorage.openOutputStream(fileSystemStorage.getAppHomePath() + destFilePath)) {
            String content = Util.readToString(Display.getInstance().getResourceAsStream(getClass(), fileSystemStorage.getFileSystemSeparator() + file), "UTF-8");
            for (Map.Entry<String, String> entry : cssVars.entrySet()) {
                content = StringUtil.replaceAll(content, "var(" + entry.getKey() + ")", entry.getValue());
            }

            outputStream.write(content.getBytes());
            outputStream.flush();
        }
    }
    
    public static String getUdid() {
        if (udid == null || udid.isEmpty()) {
            String id = null;

            if (!Configuration.isAndroid() && !Configuration.isIOS()) {
                byte[] hardwareAddress = Utils.getHardwareAddress();
                if (hardwareAddress != null) {
                    Log.p("Utils.getHardwareAddress(): " + ByteUtils.bytesToHex(hardwareAddress));
                    id = ByteUtils.bytesToHex(hardwareAddress);
                }
            } else {
               
                try {
                    id = (String) Storage.restoreObject(Map.class, udidFilename).get("id");
                } catch (Exception ex) {
                    // If not available, generate a new UDID based on the mac address
                    byte[] hardwareAddress = Utils.getHardwareAddress();
                    if (hardwareAddress != null) {
                        // The stored id is saved, so later runs read it back from udid.dat instead
                        // of building it again.
                        id = new String(hardwareAddress);

                        try {
                            Map map = new HashMap();
                            map.put("id", id);
                            Storage.saveObject(map, udidFilename);
                        } catch (Exception ex2) {
                            com.codename1.io.Log.e(ex2);
                        }
                    }
                }
                
            }
            
            if (id != null) {
                // Make the UDID dependent on the hardware + application combination
                try {
                    SHA256Digest sha256 = new SHA256Digest();
                    byte[] data = (id + "@" + "SelnotoOne").getBytes("UTF-8");

                    sha256.update(data, 0, data.length);

                    byte[] out = new byte[sha256.getDigestSize()];
                    sha256.doFinal(out, 0);
                    udid = Base64.encode(out);
                } catch (Exception ex) {
                    // Something went wrong, fall back to an empty UDID
                    udid = "";
                }
            } else {
                udid = "";
            }
            
         }
         
         return udid;
     }
}
