/*
 * Builds a modal menu for one item Selection with three buttons: recipe, 86 and close. It can be
 * driven by touch or by bump-bar keys. The constructor fixes the button order in the buttons list.
 * The selection index, the up/down wrap-around and the number-key shortcuts all refer to that
 * order. While initialised, the menu is registered with the shared KeyEventDispatcher and it is
 * removed on deinitialisation. Each key code is translated through the configured bump-bar layout,
 * and the resulting action runs on the EDT.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class KVDItemMenu extends Container implements KeyEventListener {

    /**
     * Buttons in on-screen order: index 0 is recipe, 1 is 86 and 2 is close, matching the
     * direct-select keys in keyCodePressed.
     */
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    /**
     * Index into buttons of the highlighted button, or null until a key first sets it; touch
     * presses never change it.
     */
    private Integer selected;
    /**
     * Chooses which key mapping keyCodePressed uses; the constructor replaces it with the
     * configured value, defaulting to layout 0.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    /**
     * Layout codes compared against the TS_KVD_BUMP_BAR_TYPE setting; a configured value matching
     * none of them makes keyCodePressed ignore every key.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Every button action closes over the same selection, so each action works on the item the
     * menu was opened for.
     */
    private KVDItemMenu(Selection selection) {
        super(new BorderLayout());

        SelnotoButton recipe = new SelnotoButton.Builder().
                addActionListener(ev -> recipe(selection)).
                setText("RECIPE").
                setIcon("meal-course").
                setBgColor(0x48c0b9).
                build();
        SelnotoButton availability86 = new SelnotoButton.Builder().
                addActionListener(ev -> availability86(selection)).
                setIcon("86").
                setText("86").
                build();
        SelnotoButton close = new SelnotoButton.Builder().
                setBgColor(0xd5305a).
                setIcon("cancel").
                addActionListener(ev -> Utilities.close(this)).
                setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).
                build();
        // Read once per menu instance, so a changed setting applies to menus built after the
        // change.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        // The add order must match the VButtonBar arguments below so that a highlighted index is
        // the visible button at that position.
        buttons.add(recipe);
        buttons.add(availability86);
        buttons.add(close);

        add(BorderLayout.CENTER, new VButtonBar(recipe, availability86, close));
    }

    /**
     * Fetches the item's recipe lines and shows them as a single-column report titled and headed
     * by the item name. A response that is not a MappableList shows nothing. Any exception is
     * logged, and in every case the menu stays open.
     */
    private void recipe(Selection selection) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + selection.getItem());
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                // The list is cast to strings, and the item name is inserted before the first
                // line: a response of [a, b] gives the report column [name, a, b].
                ArrayList<String> lines = (ArrayList<String>)mappableList.getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                lines.add(0, selection.getName());
                report.add(lines);
                Report.showReportAuto(selection.getName(), report);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Looks up the item to get its recipe id, then requests that recipe's availability path with
     * sequence number 0. The response to the second request is not examined. The menu closes
     * afterwards whether the lookup succeeded, returned another type or threw.
     */
    private void availability86(Selection selection) {
        try {
            int sequenceNo = 0;
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem());
            Mappable mappable = response.getMappable();
            if(mappable instanceof Item) {
                Item item = (Item)mappable;
                FormManager.WSSERVICE.getRequest("/ui/recipe/" + item.getRecipe() + "/availability/" + sequenceNo);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        Utilities.close(this);
    }

    /**
     * Moves the highlight by clearing the previous button, marking the new one and repainting.
     * index must lie in 0..buttons.size()-1, or buttons.get throws.
     */
    private void setSelected(int index) {
        if(selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();
    }

    /**
     * Wraps upward: with nothing highlighted or at index 0 it jumps to the last button, so with
     * three buttons 0 goes to 2.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    /**
     * Wraps downward: with nothing highlighted or at the last index (2 of 3) it goes to 0.
     */
    private void down() {
        if(selected == null || (selected + 1) == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Presses the highlighted button; with nothing highlighted the enter key closes the menu
     * instead.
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
        // Registration here is paired with removal in deinitialize, so key presses reach the menu
        // only while it is attached.
        super.initComponent();
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    /**
     * Only key presses are acted on; releases and typed characters are ignored.
     */
    @Override
    public void keyReleased(int keyCode) {

    }

    @Override
    public void keyCharPressed(char keyChar) {

    }

    /**
     * Maps a key code to an action for the configured layout. The work is queued with callSerially
     * so that it runs on the EDT, where the highlight and dialogs change. Keys not listed for the
     * layout do nothing.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_UP:
                        up();
                        break;
                    case VK_DOWN:
                        down();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                    // The number keys only highlight a button; a later enter key presses it.
                    case VK_1:
                        setSelected(0);
                        break;
                    case VK_2:
                        setSelected(1);
                        break;
                    case VK_3:
                        setSelected(2);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_9:
                        up();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_5:
                        enter();
                        break;
                    // In this layout H, F and D highlight buttons 0, 1 and 2.
                    case VK_H:
                        setSelected(0);
                        break;
                    case VK_F:
                        setSelected(1);
                        break;
                    case VK_D:
                        setSelected(2);
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_F:
                        up();
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_H:
                        enter();
                        break;
                    case VK_1:
                        setSelected(0);
                        break;
                    case VK_2:
                        setSelected(1);
                        break;
                    case VK_3:
                        setSelected(2);
                        break;
                    case VK_C:
                        Utilities.close(this);
                        break;
                }
            }
        });
    }

    /**
     * Opens the menu in a modal titled with the item's name.
     */
    public static void show(Selection selection) {
        new Modal(selection.getName(), new KVDItemMenu(selection)).show();
    }
}
