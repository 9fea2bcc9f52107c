/*
 * Builds a modal menu for the kitchen display: a vertical bar of buttons that open other screens,
 * shift the order grid one screen left or right, disable the terminal through a request, close the
 * menu or exit. Touch presses go straight to each button's listener. A bump bar drives the same
 * buttons by keys: keyCodePressed maps the keys of the configured bar type onto up, down, enter
 * and close, and up and down move a single highlighted index through the buttons list. The key
 * listener is registered only between initComponent and deinitialize, so keys reach the menu only
 * while it is attached. Because the constructor is private, show is the way other classes open it.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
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

public class KvdMenu extends Container implements KeyEventListener {
    /**
     * Buttons in the same order as the bar, so an index here is a position for keyboard
     * navigation; left and right share one grid row but keep separate indices 2 and 3.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final OrderGrid orderGrid;
    private final int margin = Utilities.getMargin();
    /**
     * Index into buttons of the highlighted button, or null until the first up or down key; while
     * it is null, enter closes the menu.
     */
    private Integer selected;

    /**
     * Overwritten from the TS_KVD_BUMP_BAR_TYPE setting in the constructor; a value other than 0,
     * 1 or 2 matches no branch in keyCodePressed, so every key is then ignored.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    private KvdMenu(OrderGrid orderGrid) {
        super(new BorderLayout());

        SelnotoButton view = new SelnotoButton.Builder()
                .addActionListener(ev -> view())
                .setText(ResourceBundle.getInstance().getString("VIEW").toUpperCase())
                .setIcon("view")
                .build();

        SelnotoButton orders = new SelnotoButton.Builder()
                .addActionListener(ev -> orders())
                .setText(ResourceBundle.getInstance().getString("ORDERS").toUpperCase())
                .setIcon("orders")
                .build();

        SelnotoButton left = new SelnotoButton.Builder()
                .addActionListener(ev -> left())
                .setMargin(0, 0, 0, margin / 2)
                .setText("LEFT")
                .build();

        SelnotoButton right = new SelnotoButton.Builder()
                .addActionListener(ev -> right())
                .setMargin(0, 0, margin / 2, 0)
                .setText("RIGHT")
                .build();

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

        // The second argument is the fallback, so without the setting the arrow-key mapping
        // applies.
        this.bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        // The adding order must match the VButtonBar order below, or up and down would highlight
        // buttons out of their on-screen sequence.
        this.buttons.add(view);
        this.buttons.add(orders);
        this.buttons.add(left);
        this.buttons.add(right);
        this.buttons.add(health);
        this.buttons.add(disableTerminal);
        this.buttons.add(dependencies);
        this.buttons.add(close);
        this.buttons.add(exit);

        this.add(BorderLayout.CENTER, new VButtonBar(view, orders,
                GridLayout.encloseIn(2, left, right),
                health,
                disableTerminal,
                dependencies,
                close,
                exit));

        this.orderGrid = orderGrid;
    }

    private void view() {
        Utilities.close(this);
        KVDView.show();
    }

    private void orders() {
        Utilities.close(this);
        KVDOrdersMenu.show(orderGrid);
    }

    /**
     * The grid is moved before the menu closes, whereas view, orders and health close first and
     * then show another screen.
     */
    private void left() {
        orderGrid.screenLeft();
        Utilities.close(this);
    }

    private void right() {
        orderGrid.screenRight();
        Utilities.close(this);
    }

    private void health() {
        Utilities.close(this);
        Health.show();
    }

    /**
     * The menu closes only when the request returns without throwing. On an exception the error is
     * logged and the menu stays open, and the finally block removes the processing indicator in
     * both cases.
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

    private void showDependencies() {
        Dependencies.show();
    }

    /**
     * Clears the previous button before marking the new one, so at most one button is highlighted;
     * index must lie within buttons.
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
     * Moves back one place with wrap-around: from no highlight or index 0 it goes to the last
     * button, index 8 with the nine buttons here; otherwise 5 becomes 4.
     */
    private void up() {
        if (selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    /**
     * Moves forward one place with wrap-around: from no highlight or the last index 8 it goes to
     * 0; otherwise 3 becomes 4.
     */
    private void down() {
        if (selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Hands enter to the highlighted button through press(true), so that button's own action runs;
     * with nothing highlighted, enter just closes the menu.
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
        // Key events are subscribed only once the menu is initialised; deinitialize removes the
        // listener so a closed menu stops reacting to the bump bar.
        super.initComponent();
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    /**
     * Releases and character presses are ignored; only key codes drive the menu.
     */
    @Override
    public void keyReleased(int keyCode) {
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Handling is queued onto the EDT with callSerially because it changes button state,
        // repaints and may close the menu.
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
                // VK_C and VK_E mean different things here and under QSR, so the configured type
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
     * Each call builds a fresh menu, so the highlight starts empty and the bump bar type is read
     * again.
     */
    public static void show(OrderGrid orderGrid) {
        new Modal(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU"), new KvdMenu(orderGrid)).show();
    }
}
