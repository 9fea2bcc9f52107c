/*
 * Shows a report in a modal, either as plain text lines or as an HTML page. Text reports are drawn
 * as centered monospace labels in a white scrollable panel, with cancel, print and scroll buttons.
 * HTML reports are drawn in a Browser, and the print button is removed. While the component is on
 * screen, key codes from KeyEventDispatcher go to keyCodePressed, which maps them by the
 * configured bump-bar type. The mapped actions close the report, scroll, move a highlight through
 * the buttons list, or press the highlighted button. The static show methods are the only way to
 * build an instance.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Report extends Container implements KeyEventListener {
    /**
     * Medium bold monospace when the configured font size is 7 or more, small otherwise; a size of
     * 6, for example, gives SIZE_SMALL.
     */
    private final Font font = Font.createSystemFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Configuration.getFontSize() >= 7 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    /**
     * The buttons that left and right can highlight, in order. The scroll arrows go into
     * buttonsBox but not into this list.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final Container buttonsBox = new Container(BoxLayout.xCenter());
    private final int m = Utilities.getMargin();
    /**
     * The configuration value in the constructor replaces this default.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    /**
     * The index into buttons of the highlighted button. Null means none is highlighted, and enter
     * then closes the report.
     */
    private Integer selected;

    /**
     * Compared against the TS_KVD_BUMP_BAR_TYPE parameter to choose the key mapping.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Stays null for an HTML report; print posts whatever this holds.
     */
    private ArrayList<ArrayList<String>> report;
    private SelnotoButton cancel, print, scrollUp, scrollDown;
    private final SelnotoScrollable content;

    /**
     * Builds the parts both kinds of report share; each of the other two constructors calls it
     * first.
     */
    private Report() {
        super(new BorderLayout());

        cancel = SelnotoButton.Builder.cancel().setMargin(0, 0, m/2, m/2).
            addActionListener((evt) -> {
                if(getComponentForm() instanceof Modal) {
                    ((Modal)getComponentForm()).dispose();
                }
            }).build();

        print = SelnotoButton.Builder.print().setMargin(0, 0, m/2, m/2).
            addActionListener((evt) -> {
                print();
            }).build();

        scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, m/2, m/2).build();
        scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, m/2, m/2).build();

        content = new SelnotoScrollable();
        buttons.add(cancel);
        buttons.add(print);
        buttonsBox.addAll(cancel, print);
        buttonsBox.getAllStyles().setMargin(m, 0, 0, 0);
        // Adds 2m of left and right padding, which laidOut subtracts again when it sizes the
        // lines.
        content.getAllStyles().setPadding(0, 0, m*2, m*2);
        // Falls back to the logic-controls mapping when the parameter is not set.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", Report.BUMP_BAR_TYPE_LOGIC_CONTROLS);
        add(BorderLayout.SOUTH, buttonsBox);
    }

    /**
     * Text report: the page is white, and the lines are added before the panel is placed in the
     * center.
     */
    private Report(ArrayList<ArrayList<String>> report) {
        this();
        this.report = report;
        content.getAllStyles().setBgTransparency(255);
        content.getAllStyles().setBgColor(0xffffff);
        content.setScrollUp(scrollUp);
        content.setScrollDown(scrollDown);
        // Puts scrollUp at the front and scrollDown at the end, so the row reads scrollUp, cancel,
        // print, scrollDown.
        buttonsBox.addComponent(0, scrollUp);
        buttonsBox.add(scrollDown);
        populateLines();
        add(BorderLayout.CENTER, BoxLayout.encloseXCenter(content));
    }

    /**
     * HTML report: print is removed from both the list and the row, so keyboard selection reaches
     * only cancel.
     */
    private Report(String html) {
        this();
        buttons.remove(print);
        buttonsBox.removeComponent(print);
        // The Browser is built on FormManager.THREAD; callSerially then adds it on the EDT, and
        // the center stays empty until then.
        FormManager.THREAD.run(() -> {
            Browser browser = new Browser();
            browser.setPage(html);
            Display.getInstance().callSerially(() -> {
                add(BorderLayout.CENTER, browser);
                revalidate();
            });
        });
    }

    /**
     * A null report or a null group of lines is skipped, so the panel may end up with no lines at
     * all.
     */
    private void populateLines() {
        if(report != null) {
            for(ArrayList<String> lines : report) {
                if(lines != null) {
                    for(String line : lines) {
                        // Null or empty lines become two spaces, so a blank line still takes up a
                        // line's height.
                        Label label = new Label(line != null && !line.isEmpty() ? line : "  ");
                        label.getStyle().setFont(font);
                        label.getAllStyles().setAlignment(CENTER);
                        content.add(label);
                    }
                }
            }
        }
    }

    /**
     * Posts the lines under the key "lines" with the configured socket read timeout; a failure is
     * only logged.
     */
    private void print() {
        try {
            Map map = new HashMap();
            map.put("lines", report);
            FormManager.WSSERVICE.postRequest("/ui/tools/print", Configuration.getSocketReadTimeout(), new Mappable[] { new MappableMap(map) });
        } catch(Exception e) {
            Log.e(e);
        }
    }

    @Override
    protected void laidOut() {
        super.laidOut();
        // Example: a preferred width of 400 with m = 10 gives 20 px of padding on each side, so
        // every label is 360 px wide.
        for (Component cmp : content.getChildrenAsList(true)) {
            cmp.setWidth(content.getPreferredW()
                    - content.getStyle().getPaddingLeftNoRTL()
                    - content.getStyle().getPaddingRightNoRTL());
        }
    }

    /**
     * Clears the previous highlight before setting the new one, so only one button is ever shown
     * as selected.
     */
    private void setSelected(int index) {
        if(selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    private void up() {
        content.scrollUp();
    }

    private void down() {
        content.scrollDown();
    }

    /**
     * Wraps around: from no selection or the first button, left moves to the last one.
     */
    private void left() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size()-1);
        } else {
            setSelected(selected-1);
        }
    }

    /**
     * With cancel and print, repeated presses of right go 0, 1, 0; the first press with no
     * selection goes to 0.
     */
    private void right() {
        if(selected == null || (selected+1)==buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected+1);
        }
    }
    
    /**
     * With a button highlighted, enter presses it; with none, enter closes the report.
     */
    private void enter() {
        if(selected != null) {
            buttons.get(selected).press(true);
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registered only while the component is initialized and removed in deinitialize, so a
        // closed report no longer gets keys.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        // Removed before the superclass tears the component down.
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int k) {
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Runs on the EDT because each action changes the UI.
        Display.getInstance().callSerially(() -> {
            int code = keyCode;
            // Each bump-bar type has its own key set. Keys outside that set, or an unknown type,
            // do nothing.
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                // enter, escape and arrow key codes
                switch(keyCode) {
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                    case VK_LEFT:
                        left();
                        break;
                    case VK_RIGHT:
                        right();
                        break;
                    case VK_UP:
                        up(); 
                        break;
                    case VK_DOWN:
                        down();
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // '5', '7', '9', 'A', 'C', 'E'
                switch(keyCode) {
                    case VK_5:
                        enter();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_9:
                        up();
                        break;
                    case VK_A:
                        right();
                        break;
                    case VK_C:
                        left();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                // 'C' through 'H'
                switch(keyCode) {
                    case VK_C:
                        Utilities.close(this);
                        break;
                    case VK_D:
                        left();
                        break;
                    case VK_E:
                        right();
                        break;
                    case VK_F:
                        up();
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_H:
                        enter();
                        break;
                }
            }
        });
    }

    /**
     * Shows the modal with showSerially; the other overloads call show with explicit percentages.
     */
    public static void showReportAuto(String title, ArrayList<ArrayList<String>> report) {
        new Modal(title, new Report(report)).showSerially();
    }
    
    /**
     * Same as showReportAuto.
     */
    public static void showReport(String title, ArrayList<ArrayList<String>> report) {
        showReportAuto(title, report);
    }
    
    /**
     * The two percentages are passed unchanged to Modal.show.
     */
    public static void showReport(String title, ArrayList<ArrayList<String>> report, int horizontalPercentage, int verticalPercentage) {
        new Modal(title, new Report(report)).show(horizontalPercentage, verticalPercentage);
    }

    /**
     * An HTML report defaults to 95 by 95.
     */
    public static void showReport(String title, String html) {
        showReport(title, html, 95, 95);
    }

    public static void showReport(String title, String html, int horizontalPercentage, int verticalPercentage) {
        new Modal(title, new Report(html)).show(horizontalPercentage, verticalPercentage);
    }
}
