/*
 * Provides a paged row of numbered buttons for picking a seat, course or quantity, with << and >>
 * buttons to move between pages. The constructor works out how many numbers fit in the given
 * width. updateButtonsOnPage creates or removes buttons to match that count, and updateButtons
 * relabels them for the current page and highlights the selected number. A tap passes the number
 * to the listener and then to setSelected, which also jumps to the page that holds it. The static
 * factories name the selector and seed its selection from FormManager or configuration.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;

public class CourseSeatSelector extends Container {

    /**
     * Called with the tapped number before the selection is updated.
     */
    public interface Listener {

        public void onChange(int selection);

    }
    private final Font buttonFont = Utilities.font(Configuration.getSystemButtonFontSize());
    private final int m = Utilities.getMargin();
    /**
     * Wide enough for a two-digit label, plus padding of one font height and one margin.
     */
    private final int minBtnWidth =  buttonFont.stringWidth("99") + buttonFont.getHeight() + m;
    private final int maxButtonsPerPage;
    private final boolean showZero;
    private SelnotoButton.Builder pageBase = new SelnotoButton.Builder()
            .setFontColor(Utilities.FONT_COLOR)
            .setBgColor(0xffffff)
            .setBorderColor(Utilities.FONT_COLOR)
            .setBorderThickness(1);
    private SelnotoButton prevPage = new SelnotoButton.Builder(pageBase)
            .setText("<<")
            .setTextPosition(Component.RIGHT)
            .addActionListener(ev -> {
                prevPage();
            })
            .setMargin(0, 0, 0, m / 2)
            .build();
    private SelnotoButton nextPage = new SelnotoButton.Builder(pageBase)
            .setText(">>")
            .addActionListener(ev -> {
                nextPage();
            })
            .setMargin(0, 0, m / 2, 0)
            .build();

    private SelnotoButton.Builder numButton = new SelnotoButton.Builder()
            .setMinWidth(minBtnWidth)
            .setSquare()
            .setFontColor(0xffffff)
            .setBgColor(Utilities.FONT_COLOR)
            .setMargin(0, 0, m / 2, m / 2)
            .addActionListener(ev -> processButton((com.codename1.ui.Button)ev.getSource()));

    private ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private int pageNum = 0;
    private int buttonsPerPage = 6;
    /**
     * Starts at 0, so number 0 is highlighted until setSelected changes it; null means nothing is
     * selected.
     */
    private Integer selected = 0;
    private Listener listener;
    /**
     * When true, tapping the selected number again clears the selection.
     */
    private boolean unselectable = false;

    /**
     * Constructor
     *
     * @param width the preferred width of this container (addresses responsive layouts)
     * @param iconUrl the codename one resource url for change page button
     * @param showZero whether to show button 0 or not
     */
    public CourseSeatSelector(int width, String iconUrl, boolean showZero) {
        super(new FlowLayout(Component.CENTER));
        setSameHeight(prevPage, nextPage);
        addAll(prevPage, nextPage);
        if (iconUrl != null) {
            setIcon(iconUrl);
        }
        // Space left for number buttons once both page buttons and a margin are taken out; each
        // number needs its minimum width plus a margin. For 600 px, 60 px page buttons, m of 10
        // and 50 px numbers: 470 / 60 floors to 7.
        width = width - prevPage.getPreferredW() - nextPage.getPreferredW() - m;
        maxButtonsPerPage = (int)Math.floor((float)width / (minBtnWidth + m));
        // Must be set before updateButtonsOnPage, which reads it through updateButtons.
        this.showZero = showZero;
        updateButtonsOnPage();
    }

    /**
     * Constructor
     *
     * @param width the preferred width of this container (addresses responsive layouts)
     * @param unselectable whether or not the selected course can be unselected
     */
    public CourseSeatSelector(int width, boolean unselectable) {
        // Clears the selection right away, so this selector starts with nothing chosen instead of
        // 0.
        this(width, null, true);
        this.unselectable = unselectable;
        if (unselectable) {
            setSelected(null);
        }
    }

    private void updateButtonsOnPage() {
        int bpp = getButtonsPerPage();
        // Make sure we have the right number of buttons
        while(buttons.size() < bpp) {
            SelnotoButton button = numButton.build();
            buttons.add(button);
            // Inserting at the new size puts each button after prevPage at index 0 and after the
            // earlier numbers, which keeps nextPage last.
            addComponent(buttons.size(), button);
        }
        while(buttons.size() > bpp) {
            SelnotoButton last = buttons.get(buttons.size() - 1);
            buttons.remove(last);
            removeComponent(last);
        }
        // Size them the same
        setSameWidth(buttons.toArray(new Component[buttons.size()]));
        ArrayList<Component> sameHeight = new ArrayList<>(buttons);
        sameHeight.add(prevPage);
        sameHeight.add(nextPage);
        setSameHeight(sameHeight.toArray(new Component[sameHeight.size()]));
        updateButtons();
    }

    public int getButtonsPerPage() {
        // A request of 0, or one above the fitted maximum, falls back to the maximum; the default
        // request is 6.
        return buttonsPerPage == 0 || buttonsPerPage > maxButtonsPerPage ? maxButtonsPerPage : buttonsPerPage;
    }

    public void setButtonsPerPage(int buttonsPerPage) {
        if (buttonsPerPage >= 0) {
            this.buttonsPerPage = buttonsPerPage;
            updateButtonsOnPage();
        }
    }

    /**
     * Only the << button gets the icon, with its text placed to the right of it.
     */
    public void setIcon(String url) {
        prevPage.setIcon(url);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void prevPage() {
        if (pageNum > 0) {
            --pageNum;
            updateButtons();
        }
    }

    public void nextPage() {
        // There is no upper page bound, so the numbers keep growing.
        ++pageNum;
        updateButtons();
    }

    private void updateButtons() {
        prevPage.setEnabled(pageNum > 0);
        for (int i = 0; i < buttons.size(); ++i) {
            // With 6 per page, page 2 and slot 3 give 15, or 16 when zero is hidden.
            int number = pageNum * getButtonsPerPage() + i;
            SelnotoButton button = buttons.get(i);
            if (!showZero) {
                ++number;
            }
            button.setText(String.valueOf(number));
            button.setActiveBgColor(0x0890c7);
            button.setActiveFontColor(0xffffff);
            button.setSelected(selected != null && number == selected);
        }
        revalidate();
    }

    public void setUnselectable(boolean unselectable) {
        this.unselectable = unselectable;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        // Choosing the current number again clears it, but only in unselectable mode.
        if (unselectable && this.selected != null && this.selected.equals(selected)) {
            selected = null;
        }
        this.selected = selected;
        if (selected != null) {
            // Only the local copy is shifted for the page lookup; the stored selection keeps the
            // shown number. With zero hidden and 6 per page, 7 maps to page 1, which shows 7 to
            // 12.
            if (!showZero) {
                --selected;
            }
            pageNum = selected / getButtonsPerPage();
        }
        updateButtons();
    }

    private void processButton(Button button) {
        // The label is the number itself, so the listener gets the tapped value even when
        // setSelected then clears it.
        int selected = Integer.valueOf(button.getText());
        if (listener != null) {
            listener.onChange(selected);
        }
        setSelected(selected);
    }

    public static CourseSeatSelector seat(int width) {
        CourseSeatSelector seatSelector =  new CourseSeatSelector(width, "seat", true);
        seatSelector.setName("SEAT_SELECTOR");
        seatSelector.setSelected(FormManager.getSeat());
        return seatSelector;
    }

    public static CourseSeatSelector course(int width) {
        CourseSeatSelector courseSelector =  new CourseSeatSelector(width, "course-selection", true);
        courseSelector.setName("COURSE_SELECTOR");
        courseSelector.setSelected(FormManager.getCourse());
        return courseSelector;
    }

    public static CourseSeatSelector quantity(int width) {
        CourseSeatSelector quantitySelector =  new CourseSeatSelector(width, "number", false);
        quantitySelector.setName("QUANTITY_SELECTOR");
        // TS_QUANTITY_RESET makes each new quantity selector start at 1 instead of the current
        // FormManager quantity.
        quantitySelector.setSelected(Configuration.getBooleanParam("TS_QUANTITY_RESET")?1:FormManager.getQuantity());
        return quantitySelector;
    }
}
