/*
 * Builds the modal menu for a line item. Its buttons show health, disable the terminal through a
 * request, show dependencies, switch the LineItem between current and all-day summaries, close the
 * menu or exit. Bump bar keys reach it through keyCodePressed only while the menu is attached, and
 * are turned into up, down, enter or close according to the configured bar type. Up and down move
 * one highlighted index through the buttons list, and enter presses that button. Besides the
 * button list and bar type, it keeps only the highlight and the LineItem passed to show.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class LineItemMenu extends Container implements KeyEventListener {
    /**
     * Same order as the VButtonBar below, indices 0 to 6, so keyboard navigation follows the
     * on-screen sequence.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final int margin = Utilities.getMargin();

    /**
     * Highlighted index, null until the first up or down key; while it is null, enter closes the
     * menu.
     */
    private Integer selected;

    /**
     * Overwritten from TS_KVD_BUMP_BAR_TYPE in the constructor; values outside 0 to 2 leave every
     * key unhandled.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Receives the summary mode chosen by the CURRENT and ALL DAY buttons.
     */
    private final LineItem lineItem;

    private LineItemMenu(LineItem lineItem) {
        super(new BorderLayout());

        SelnotoButton health = new SelnotoButton.Builder()
                .addActionListener(ev -> health())
                .setText(ResourceBundle.getInstance().getString("HEALTH").toUpperCase())
                .setIcon("system-status")
                .build();

        SelnotoButton disableTerminal = new SelnotoButton.Builder()
                .addActionListener(ev -> disableTerminal())
                .setText(ResourceBundle.getInstance().getString("TERMINAL_DISABLE").toUpperCase())
                .setIcon("disabled-terminal")
                .build();

        SelnotoButton dependencies = new SelnotoButton.Builder()
                .addActionListener(ev -> showDependencies())
                .setText(ResourceBundle.getInstance().getString("FILLED_CIRCLE") + ResourceBundle.getInstance().getString("CIRCLE"))
                .build();

        SelnotoButton current = new SelnotoButton.Builder()
                .addActionListener(ev -> summary(false))
                .setText("CURRENT")
                .build();

        SelnotoButton allDay = new SelnotoButton.Builder()
                .addActionListener(ev -> summary(true))
                .setText("ALL DAY")
                .build();

        SelnotoButton close = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> Utilities.close(this))
                .setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase())
                .build();

        SelnotoButton exit = new SelnotoButton.Builder()
                .addActionListener(ev -> FormManager.exit())
                .setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase())
                .setIcon("logout")
                .setBgColor(0xD5305A)
                .build();

        this.bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        this.buttons.add(health);
        this.buttons.add(disableTerminal);
        this.buttons.add(dependencies);
        this.buttons.add(current);
        this.buttons.add(allDay);
        this.buttons.add(close);
        this.buttons.add(exit);

        this.add(BorderLayout.CENTER, new VButtonBar(
                health,
                disableTerminal,
                dependencies,
                current,
                allDay,
                close,
                exit));

        this.lineItem = lineItem;
    }

    private void health() {
        Utilities.close(this);
        Health.show();
    }

    /**
     * The menu closes only when the request returns without an exception. On failure the error is
     * logged and the menu stays open, and the processing indicator is removed either way.
     */
    private void disableTerminal() {
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false");
            Utilities.close(this);
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Sets the line item's summary mode before closing: CURRENT passes false and ALL DAY passes
     * true.
     */
    private void summary(boolean allDaySummary) {
        lineItem.setAllDaySummary(allDaySummary);
        Utilities.close(this);
    }

    private void showDependencies() {
        Dependencies.show();
    }

    /**
     * Unmarks the previous button first so only one is highlighted; index must be within buttons.
     */
    private void setSelected(int index) {
        if (selected != null) {
            buttons.get(selected).setSelected(false);
        }

        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    /**
     * Wraps backwards: from no highlight or index 0 it goes to index 6, the last of the seven
     * buttons; otherwise 4 becomes 3.
     */
    private void up() {
        if (selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    /**
     * Wraps forwards: from no highlight or index 6 it returns to 0; otherwise, for example, 2
     * becomes 3.
     */
    private void down() {
        if (selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * With a highlight, the button gets the key through press(true) and runs its action; with
     * none, enter closes the menu.
     */
    private void enter() {
        if (selected != null) {
            buttons.get(selected).press(true);
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        // Key listening starts once the menu is initialised and is removed in deinitialize, so a
        // closed menu ignores the bump bar.
        super.initComponent();
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int keyCode) {
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Runs on the EDT via callSerially because the handlers change button state, repaint and
        // may close the menu.
        Display.getInstance().callSerially(() -> {
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                // Left and up both move back, right and down both move forward.
                switch (keyCode) {
                    case VK_LEFT:
                    case VK_UP:
                        up();
                        break;
                    case VK_RIGHT:
                    case VK_DOWN:
                        down();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // VK_C and VK_E differ in meaning between TG3_20 and QSR, so the configured type
                // must match the attached bar.
                switch (keyCode) {
                    case VK_A:
                    case VK_7:
                        down();
                        break;
                    case VK_9:
                    case VK_C:
                        up();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                    case VK_5:
                        enter();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                // Under QSR, F and D move back, G and E move forward, C closes and H acts as
                // enter.
                switch (keyCode) {
                    case VK_F:
                    case VK_D:
                        up();
                        break;
                    case VK_G:
                    case VK_E:
                        down();
                        break;
                    case VK_C:
                        Utilities.close(this);
                        break;
                    case VK_H:
                        enter();
                        break;
                }
            }
        });
    }

    /**
     * A new menu is built per call, so no highlight carries over between openings.
     */
    public static void show(LineItem lineItem) {
        new Modal(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU"), new LineItemMenu(lineItem)).show();
    }
}
