/*
 * Shows a grid of health-check buttons fetched from "/ui/tools/health" and runs every check in
 * parallel, one background thread per button. Each finished check recolours its button (0x48C0B9
 * on pass) and advances a slider whose maximum is the button count; the Test button is re-enabled
 * only when the slider reaches that maximum. The finished map, guarded by locking on slider,
 * records which checks have ended, and only those buttons react to taps by re-testing and, for a
 * few actions, prompting for a new configuration value. Bump-bar keys move the selection between
 * Ok and Test, press it, or close.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Slider;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.device.PeripheralManager;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.rest.internal.ui.ToolsRest;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Health extends Container implements KeyEventListener {
    private final ButtonBar buttonBar = new ButtonBar();
    private final Slider slider = new Slider();
    /**
     * A key present means that button's latest run has ended; the value is whether it passed.
     * Access is synchronized on slider.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final ArrayList<SelnotoButton> selnotoButtons = new ArrayList<>();
    /**
     * Read from TS_KVD_BUMP_BAR_TYPE in the constructor; it picks which key codes keyCodePressed
     * maps. Values other than the three constants below make keys do nothing.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private boolean initialized = false;

    private SelnotoButton ok = SelnotoButton.Builder.ok()
            .addActionListener((evt) -> Utilities.close(this))
            .build();

    private SelnotoButton test = new SelnotoButton.Builder()
            .setBgColor(0x0890C7)
            .setIcon("refresh")
            .setText(ResourceBundle.getInstance().getString("TEST"))
            .addActionListener((evt) ->runTests())
            .build();

    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    public Health() {
        Container buttonContainer = BoxLayout.encloseXCenter(ok, test);
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        setLayout(new BorderLayout());


        slider.setRenderValueOnTop(true);
        // This range is replaced by getButtons with the real button count.
        slider.setMinValue(0);
        slider.setMaxValue(1);
        slider.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));

        add(BorderLayout.CENTER, buttonBar);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(slider, buttonContainer));

        // Buttons are fetched synchronously in the constructor; show() keeps a processing
        // indicator up during this request.
        getButtons();
    }
    private void getButtons() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/tools/health");
            List<Mappable> buttons = response.getMappables();

            // Test stays disabled until a full run completes; with no buttons the maximum is 0 and
            // no run ever advances the slider.
            test.setEnabled(false);
            slider.setProgress(0);
            slider.setMaxValue(buttons == null ? 0 : buttons.size());

            if (buttons != null) {
                for (Mappable button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton();
                    if (!Manager.getTerminal().isHandheld()) {
                        selnotoButton.setTextPosition(Component.BOTTOM);
                    }
                    // Every button starts in 0xD5305A, the colour runTest replaces only on pass.
                    // The Mappable is kept as source because later requests cast it back to
                    // Button.
                    selnotoButton.setBgColor(0xD5305A);
                    selnotoButton.setButton((Button)button);
                    selnotoButton.addActionListener((evt) -> processButton(selnotoButton));
                    selnotoButton.setSource(button);
                    selnotoButtons.add(selnotoButton);
                }
            }
            buttonBar.setButtons(selnotoButtons);

            revalidate();
        } catch (Exception e) {
            Log.e(e);
        }

    }

    private void moveCursor() {
        // Selection cycles between Ok and Test, Test only while enabled: Ok selected moves to
        // Test, Test selected moves back to Ok, and with neither selected Ok becomes selected.
        if (ok.isSelected() && test.isEnabled()) {
            ok.setSelected(false);
            test.setSelected(true);
        } else if (test.isSelected()) {
            ok.setSelected(true);
            test.setSelected(false);
        } else  {
            ok.setSelected(true);
        }

        repaint();

    }
    private void enter() {
        if (ok.isSelected()) {
            ok.press(true);
        } else if (test.isSelected()) {
            test.press(true);
        }
    }
    @Override
    protected void initComponent() {
        super.initComponent();

        KeyEventDispatcher.getInstance().addKeyEventListener(this);

        // The key listener is re-added every time the component is shown, but the initial run
        // happens only on the first showing.
        if (!initialized) {
            initialized = true;
            runTests();

        }
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char key) {

    }

    @Override
    public void keyCodePressed(int keyCode) {
        // The handling runs on the EDT via callSerially since every branch touches components.
        // Each bump-bar type maps four keys to moveCursor, one to enter and one to closing the
        // form.
        Display.getInstance().callSerially(() -> {
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_LEFT:
                    case VK_UP:
                    case VK_RIGHT:
                    case VK_DOWN:
                        moveCursor();
                        break;

                    case VK_ENTER:
                        enter();
                        break;

                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_7:
                    case VK_9:
                    case VK_A:
                    case VK_C:
                        moveCursor();
                        break;

                    case VK_5:
                        enter();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_D:
                    case VK_E:
                    case VK_F:
                    case VK_G:
                        moveCursor();
                        break;

                    case VK_H:
                        enter();
                        break;

                    case VK_C:
                        Utilities.close(this);
                        break;
                }
            }
        });
    }

    private void runTests() {
        // Clearing finished under the lock makes every button count as unfinished, so its taps are
        // ignored until its new run ends.
        test.setEnabled(false);
        slider.setProgress(0);
        synchronized(slider) {
            finished.clear();
        }
        for (SelnotoButton selnotoButton : selnotoButtons) {
            selnotoButton.setBgColor(0xD5305A);
            selnotoButton.repaint();
            // Each check gets its own thread, so all run at once and finish in any order.
            runTestLater(selnotoButton);
        }
    }
    private void runTest(SelnotoButton selnotoButton) {
        boolean passed = false;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.request((Button)selnotoButton.getSource(), false);
            // A check passes when the response is non-null and its mappable is not a Status, or is
            // a Status reporting success; anything else, including an exception, leaves the button
            // at 0xD5305A.
            if ((response != null && !(response.getMappable() instanceof Status)) || (response.getMappable() instanceof Status && ((Status) response.getMappable()).isSuccess())) {
                Display.getInstance().callSerially(() -> {
                    selnotoButton.setBgColor(0x48C0B9);
                    selnotoButton.repaint();
                });
                passed = true;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // The slider update is queued on the EDT; Test is enabled only when progress reaches the
        // maximum, e.g. with 3 buttons after the third increment. If Test is still disabled while
        // selected, the selection falls back to Ok.
        synchronized(slider) {
            Display.getInstance().callSerially(() -> {
                slider.setProgress(slider.getProgress() + 1);
                test.setEnabled(slider.getProgress() == slider.getMaxValue());
                if (!test.isEnabled() && test.isSelected()) {
                    ok.setSelected(true);
                    test.setSelected(false);
                }

            });
            // The result is recorded after the slider update is queued; this put is what lets the
            // button respond to taps.
            finished.put(selnotoButton, passed);
        }

    }
    private void runTestLater(SelnotoButton selnotoButton) {
        Thread thread = new Thread(() -> {
            runTest(selnotoButton);
        }, "Health");

        thread.start();
    }

    private void processButton(SelnotoButton selnotoButton) {
        processButton(selnotoButton, true);
    }
    /**
     * The flag is true for a user tap and false for the re-test after a saved change, so a change
     * prompts at most once per tap.
     */
    private void processButton(SelnotoButton selnotoButton, boolean disabled) {
        boolean done;
        synchronized(slider) {
            done = finished.get(selnotoButton) != null;
        }
        if (done) {
            try {
                // The re-test calls the button's URL with "/test" appended; unlike runTest, any
                // Status response here marks the button 0xD5305A and anything else 0x48C0B9.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest(((Button)selnotoButton.getSource()).getRequestEventMessage().getUrl() + "/test");
                if (response != null && response.getMappable() instanceof Status) {
                    selnotoButton.setBgColor(0xD5305A);
                    selnotoButton.revalidate();
                } else  {
                    selnotoButton.setBgColor(0x48C0B9);
                    selnotoButton.revalidate();
                }
                if (disabled) {
                    if (((Button)selnotoButton.getSource()).getAction().equals("SELNOTO-DISPLAY")) {
                        String init = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL");
                        String url = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_URL"), init, 1, 20, false, false);
                        // Nothing is sent when the prompt is dismissed or the value is unchanged.
                        // On a success Status the new URL becomes the button text, the event
                        // socket is reset and the button is re-tested.
                        if (url != null && !url.equals(init)) {
                            try {
                                String endpoint = "/ui/terminal/" + Manager.getTerminal().getId() + "/TS_SECONDARY_ORDER_DETAIL_URL/" + url;
                                response = FormManager.WSSERVICE.getRequest(endpoint);
                                Mappable mappable = response.getMappable();
                                if (mappable instanceof Status) {
                                    Status status = (Status) mappable;
                                    if (status.isSuccess()) {
                                        selnotoButton.setText(url);
                                        selnotoButton.revalidate();

                                        com.selnoto.touchscreen.Display.resetEventSocket();

                                        processButton(selnotoButton, false);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }

                    } else if (((Button)selnotoButton.getSource()).getAction().equals("NOSHER-DISPLAY")) {
                        // Same flow as the secondary display above, for TS_NOSHER_DISPLAY_URL and
                        // resetNosherEventSocket.
                        String init = Configuration.getParam("TS_NOSHER_DISPLAY_URL");
                        String url = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_URL"), init, 1, 20, false, false);
                        if (url != null && !url.equals(init)) {
                            try {
                                String endpoint = "/ui/terminal/" + Manager.getTerminal().getId() + "/TS_NOSHER_DISPLAY_URL/" + url;
                                response = FormManager.WSSERVICE.getRequest(endpoint);
                                Mappable mappable = response.getMappable();
                                if (mappable instanceof Status) {
                                    Status status = (Status) mappable;
                                    if (status.isSuccess()) {
                                        selnotoButton.setText(url);
                                        selnotoButton.revalidate();

                                        com.selnoto.touchscreen.Display.resetNosherEventSocket();

                                        processButton(selnotoButton, false);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }

                    } else if (((Button)selnotoButton.getSource()).getAction().equals("RECEIPT_PRINTER")) {

                        // Applies only to connection type TYPE_USB when no printer URL is configured
                        // yet.
                        if (ToolsRest.getConnType(Configuration.getPrinterConnectionType()) == Printer.TYPE_USB) {
                            if (Configuration.getPrinterUrl() == null || Configuration.getPrinterUrl().isEmpty()) {
                                // The native PeripheralManager returns print services as JSON
                                // whose "root" entry is the list offered in the dropdown; the
                                // chosen name is URL-encoded into the TS_PRINTER_URL request
                                // before the button is re-tested.
                                PeripheralManager peripheralManager = NativeLookup.create(PeripheralManager.class);
                                if (peripheralManager.isSupported()) {
                                    try {
                                        Map printServices = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(peripheralManager.getPrintServices()));
                                        String printService = Dropdown.pickOneString(ResourceBundle.getInstance().getString("PRINTER"), (List)printServices.get("root"));
                                        if (printService != null) {
                                            try {
                                                FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_PRINTER_URL/" + Util.encodeUrl(printService));
                                                processButton(selnotoButton, false);
                                            } catch (Exception e) {
                                                Log.e(e);
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure during the re-test or the prompts marks the button 0xD5305A.
                selnotoButton.setBgColor(0xD5305A);
                selnotoButton.revalidate();

                Log.e(e);
            }
        }
    }

    public static void show() {
        // The processing indicator covers the constructor's blocking fetch and is disposed in
        // finally even if building the form throws.
        AsyncModal.showProcessing();

        try {
            String title = ResourceBundle.getInstance().getString("HEALTH");

            try {
                // The local IP is appended to the title when available; a lookup failure is logged
                // and the title stays plain.
                InetAddress localAddress = InetAddress.getLocalHost();
                String ip = localAddress.getHostAddress();
                title +=  (ip == null ? "" : " (IP: "+ip+")");
            } catch(Exception e) {
                Log.e(e);
            }

            new Modal(title, new Health()).show(90, 90);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
}
