/*
 * Lets the user change the order grid's row and column counts with minus/plus buttons or bump-bar
 * keys. Both counts are copied from OrderGrid when the view is built and edited locally. Save
 * stores both counts and shows a new OrderGrid; close leaves OrderGrid unchanged. Key focus moves
 * through a four-entry list: the two count labels, save and close. Left/right keys adjust
 * whichever count label is highlighted. The view listens to KeyEventDispatcher only while
 * initialised.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class KVDView extends Container implements KeyEventListener {
    /**
     * Shared starting style for the four minus/plus buttons: white, square and without margins;
     * each of their builders starts from it.
     */
    private final SelnotoButton.Builder base = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(Utilities.FONT_COLOR).setMargin(0, 0, 0, 0).setSquare();
    /**
     * The minus buttons are disabled when their count steps down to 1, and the plus buttons
     * re-enable them.
     */
    private final SelnotoButton rowLeft = new SelnotoButton.Builder(base).addActionListener(ev -> decrementRows()).setIcon("subtract").build();
    private final SelnotoButton rowRight = new SelnotoButton.Builder(base).addActionListener(ev -> incrementRows()).setIcon("add").build();
    private final SelnotoButton colLeft = new SelnotoButton.Builder(base).addActionListener(ev -> decrementColumns()).setIcon("subtract").build();
    private final SelnotoButton colRight = new SelnotoButton.Builder(base).addActionListener(ev -> incrementColumns()).setIcon("add").build();
    private final SelnotoButton save = SelnotoButton.Builder.ok().addActionListener(ev -> save()).setText(ResourceBundle.getInstance().getString("SAVE").toUpperCase()).build();
    private final SelnotoButton close = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).build();
    /**
     * Labels start with the values read from OrderGrid, which are the same values the rows and
     * cols fields start from.
     */
    private final Label rowLabel = new Label("ROWS - " + OrderGrid.getRows());
    private final Label colLabel = new Label("COLUMNS - " + OrderGrid.getCols());
    /**
     * Each strip places minus, label and plus on one BorderLayout line; the strips, not the
     * labels, are what the button bar lays out.
     */
    private final Container rowButton = new Container(new BorderLayout());
    private final Container colButton = new Container(new BorderLayout());
    /**
     * Highlight colour for a focused label, derived from the labels' normal background 0x0890c7
     * with the factor .7.
     */
    private final int selectColor = Utilities.manipulateColor(0x0890c7, .7f);
    /**
     * Focus order for keys: rowLabel, colLabel, save, close. The labels stand in for their strips
     * because they are the part restyled when highlighted.
     */
    private final ArrayList<Component> buttons = new ArrayList<>();
    private Integer selected;
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    /**
     * Working copies of the counts; OrderGrid is changed only in save.
     */
    private int rows = OrderGrid.getRows();
    private int cols = OrderGrid.getCols();
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    private KVDView() {
        super(new BorderLayout());

        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        // Labels get padding of half the font height on each side; for example, a 30-pixel font
        // gives 15.
        int padding = font.getHeight() / 2;

        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        rowLabel.getAllStyles().setFgColor(0xffffff);
        rowLabel.getAllStyles().setFont(font);
        rowLabel.getAllStyles().setBgColor(0x0890c7);
        rowLabel.getAllStyles().setBgTransparency(255);
        rowLabel.getAllStyles().setPadding(padding, padding, padding, padding);
        rowLabel.getAllStyles().setAlignment(Component.CENTER);

        colLabel.getAllStyles().setFgColor(0xffffff);
        colLabel.getAllStyles().setFont(font);
        colLabel.getAllStyles().setBgColor(0x0890c7);
        colLabel.getAllStyles().setBgTransparency(255);
        colLabel.getAllStyles().setPadding(padding, padding, padding, padding);
        colLabel.getAllStyles().setAlignment(Component.CENTER);

        rowButton.add(BorderLayout.WEST, rowLeft);
        rowButton.add(BorderLayout.CENTER, rowLabel);
        rowButton.add(BorderLayout.EAST, rowRight);
        colButton.add(BorderLayout.WEST, colLeft);
        colButton.add(BorderLayout.CENTER, colLabel);
        colButton.add(BorderLayout.EAST, colRight);

        // This order sets what up/down cycles through: 0 is rows, 1 is columns, 2 is save and 3 is
        // close.
        buttons.add(rowLabel);
        buttons.add(colLabel);
        buttons.add(save);
        buttons.add(close);

        add(BorderLayout.CENTER, new VButtonBar(rowButton, colButton, save, close));
    }

    /**
     * Has no upper bound; each increase re-enables the rows minus button in case it was disabled
     * at 1.
     */
    private void incrementRows() {
        rows++;
        rowLabel.setText("ROWS - " + rows);
        rowLeft.setEnabled(true);
    }

    /**
     * Keeps the count at 1 or more: at 1 the call does nothing, and a step from 2 to 1 disables
     * the minus button.
     */
    private void decrementRows() {
        if(rows > 1) {
            rows--;
            rowLabel.setText("ROWS - " + rows);
            if(rows == 1) {
                rowLeft.setEnabled(false);
            }
        }
    }

    /**
     * Has no upper bound; each increase re-enables the columns minus button.
     */
    private void incrementColumns() {
        cols++;
        colLabel.setText("COLUMNS - " + cols);
        colLeft.setEnabled(true);
    }

    /**
     * Same floor of 1 as for rows, disabling the columns minus button when the count reaches 1.
     */
    private void decrementColumns() {
        if(cols > 1) {
            cols--;
            colLabel.setText("COLUMNS - " + cols);
            if (cols == 1) {
                colLeft.setEnabled(false);
            }
        }
    }

    /**
     * Closes the view, stores both counts on OrderGrid, then shows a new OrderGrid.
     */
    private void save() {
        Utilities.close(this);
        OrderGrid.setRows(rows);
        OrderGrid.setCols(cols);
        FormManager.show(new OrderGrid());
    }

    /**
     * Labels are not SelnotoButtons, so they are highlighted by switching their background between
     * 0x0890c7 and selectColor instead of calling setSelected.
     */
    private void setSelected(int index) {
        if(selected != null) {
            Component button = buttons.get(selected);
            if(button instanceof SelnotoButton) {
                ((SelnotoButton)button).setSelected(false);
            } else {
                button.getAllStyles().setBgColor(0x0890c7);
            }
        }
        Component button = buttons.get(index);
        if(button instanceof SelnotoButton) {
            ((SelnotoButton)button).setSelected(true);
        } else {
            button.getAllStyles().setBgColor(selectColor);
        }
        selected = index;
        repaint();
    }

    /**
     * Acts only when a count label is highlighted; with save, close or nothing highlighted, left
     * does nothing.
     */
    private void left() {
        if(selected != null) {
            Component button = buttons.get(selected);
            if(button == rowLabel) {
                decrementRows();
            } else if (button == colLabel) {
                decrementColumns();
            }
        }
    }

    /**
     * Mirror of left: raises the count whose label is highlighted and ignores every other case.
     */
    private void right() {
        if(selected != null) {
            Component button = buttons.get(selected);
            if(button == rowLabel) {
                incrementRows();
            } else if (button == colLabel) {
                incrementColumns();
            }
        }
    }

    /**
     * Wraps upward through the four entries: nothing highlighted or index 0 goes to 3.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    /**
     * Wraps downward: nothing highlighted or index 3 goes to 0.
     */
    private void down() {
        if(selected == null || (selected + 1) == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Enter on a highlighted label does nothing because labels are not buttons; with nothing
     * highlighted it closes the view.
     */
    private void enter() {
        if(selected != null) {
            Component button = buttons.get(selected);
            if(button instanceof SelnotoButton) {
                ((SelnotoButton) button).press(true);
            }
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Paired with removal in deinitialize so that only an attached view receives keys.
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

    /**
     * Adds left/right to the navigation keys, with the work run on the EDT through callSerially.
     * In the QSR layout E means right, while in the TG3_20 layout E closes the view.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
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
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_C:
                        left();
                        break;
                    case VK_A:
                        right();
                        break;
                    case VK_9:
                        up();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_5:
                        enter();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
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
                    case VK_C:
                        Utilities.close(this);
                        break;
                }
            }
        });
    }

    /**
     * Opens the view in a modal titled with the localized VIEW text.
     */
    public static void show() {
        new Modal(ResourceBundle.getInstance().getString("VIEW"), new KVDView()).show();
    }
}
