/*
 * Renders a bordered control that shows the selected item's text in upper case next to a
 * down-arrow icon; tapping either part, while enabled, opens a modal holding a one-column Table of
 * the items. Items may be SerializableAdapter, Map (read through its "name" and "id" keys), String
 * or Button, and getString turns each of these into its display text. When a row is picked, Table
 * calls selectChanged, which records the pick, updates the label, notifies listeners and closes
 * the modal. The static pickOne and pickOneString helpers build a Dropdown, open it, and read
 * isSubmitted and getSelected as soon as openDropdown returns.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Dropdown<T> extends Container implements Table.SelectListener {
    /**
     * Called by setSelected with the newly selected item, but only when both evokeListeners and
     * the listening flag are true.
     */
    public interface Listener<T> {
        void onSelect(T item);
    }

    private final ArrayList<T> items = new ArrayList<>();
    private final ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Margin unit reused for the outer margin, label padding, border stroke width and spacing
     * inside the modal.
     */
    private final int m = Utilities.getMargin();

    /**
     * Created on the first openDropdown and reused afterwards; each later open detaches it from
     * the previous modal and clears its selection before refilling it.
     */
    private Table table = null;

    private String title = "";
    private String header = "";

    /**
     * Stays null until setItems receives a non-empty collection, and pickOne and pickOneString
     * reset it to null so that no row starts out selected.
     */
    private T selectedItem;

    private PlainButton icon;

    private Font font;
    private Font tableFont;
    private PlainButton label;

    private RoundRectBorder border;

    /**
     * Set to true only in selectChanged and never reset, so it tells the static helpers whether a
     * row was picked rather than cancelled.
     */
    private boolean submitted;
    private int color;
    /**
     * When false, setSelected still updates the label and the selection but skips the listeners.
     */
    private boolean listening = true;

    public Dropdown() {
        super(new BorderLayout());

        this.icon = new PlainButton();
        this.font = Utilities.font(Configuration.getFontSize());
        this.tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
        this.label = new PlainButton();
        // Stroke width is m/8 with a minimum of 1; for example m = 20 gives 2, and m = 6 gives 1.
        border = RoundRectBorder.create().strokeColor(0x0890c7)
                .stroke((m < 8) ? 1 : (m / 8), false).cornerRadius(Utilities.getCornerRadius());
        this.color = Utilities.FONT_COLOR;

        getAllStyles().setBorder(border);
        getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        getDisabledStyle().setOpacity(100);
        label.setEndsWith3Points(true);
        label.getAllStyles().setFont(font);
        label.getAllStyles().setFgColor(color);
        // Unit 0 makes the padding values below raw pixels in Codename One.
        label.getAllStyles().setPaddingUnit((byte) 0);
        label.getAllStyles().setPadding(m, m, m, m);
        label.getAllStyles().setAlignment(Component.CENTER);
        // The label and the icon both open the list, and a disabled dropdown ignores the tap.
        label.addActionListener(ev -> {
            if (isEnabled()) {
                openDropdown();
            }
        });
        icon.getAllStyles().setPaddingRight(2);
        icon.addActionListener(event -> {
            if (isEnabled()) {
                openDropdown();
            }
        });

        add(BorderLayout.CENTER, label);
        add(BorderLayout.EAST, icon);
    }

    public Dropdown(String title, String header, Collection<T> items, T selectedItem) {
        this();
        this.title = title;
        this.header = header;
        setItems(items, selectedItem);
    }

    public Dropdown(String title, String header, Collection<T> items) {
        this(title, header, items, null);
    }

    /**
     * Replaces the whole list. A non-empty list always selects something, because a null
     * selectedItem falls back to the first item, and this fires listeners. An empty list leaves
     * the previous selectedItem unchanged.
     */
    public void setItems(Collection<T> items, T selectedItem) {
        this.items.clear();
        this.items.addAll(items);

        if (items.size() > 0) {
            setSelected(selectedItem);
        }
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Builds a new Modal and cancel button on every call. The table's width is three times the
     * cancel button's preferred width, and cancel closes the modal without touching the selection
     * or submitted.
     */
    private void openDropdown() {
        Container container = new Container(new BorderLayout());
        Modal modal = new Modal(title, container);
        SelnotoButton.Builder builder = new SelnotoButton.Builder();
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .setMargin(0, 0, m / 2, m / 2).addActionListener(ev -> Utilities.close(container)).build();
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        modal.hideX(true);

        if (table == null) {
            int[] widths = new int[]{100};
            int[] alignments = new int[]{Component.LEFT};
            Component[] headers = new Component[]{new Label()};
            table = new Table(headers, widths, alignments, cancel.getPreferredW() * 3, 0);
            table.setSelectListener(this);
            table.setAlternateColors();
            table.getAllStyles().setMarginBottom(m);
        } else {
            table.remove();
            table.clearAllSelectedRows();
        }

        // Each row keeps the item itself as its object so that selectChanged can cast it back to
        // T. The row key is the index for SerializableAdapter and String items, the map's "id" for
        // maps, and the action for Buttons. Items of any other type get no row.
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            Label name = new Label();
            Component[] components = new Component[]{name};
            name.getAllStyles().setFont(tableFont);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            if (item instanceof SerializableAdapter) {
                SerializableAdapter serializableAdapter = (SerializableAdapter) item;
                name.setText(serializableAdapter.getName());
                rows.add(new Table.RowInfo(components, String.valueOf(i), serializableAdapter));
            } else if (item instanceof Map) {
                Map map = (Map) item;
                name.setText((String) map.get("name"));
                rows.add(new Table.RowInfo(components, (String) map.get("id"), map));
            } else if (item instanceof String) {
                name.setText((String) item);
                rows.add(new Table.RowInfo(components, String.valueOf(i), item));
            } else if (item instanceof Button) {
                Button button = (Button) item;
                name.setText(button.getLabel());
                rows.add(new Table.RowInfo(components, button.getAction(), button));
            }
        }

        table.fillTable(rows);

        // Highlights the first row whose object equals the current selection; when selectedItem is
        // null, as in the static helpers, no row starts highlighted.
        if (table.getSelectedRows().isEmpty() && selectedItem != null) {
            for (Table.RowInfo row : rows) {
                if (row.getObject().equals(selectedItem)) {
                    table.setRowSelected(row, true, false);
                    break;
                }
            }
        }

        container.add(BorderLayout.CENTER, table);

        // Outside MOBILE mode, scroll buttons are placed on either side of cancel.
        if (FormManager.getMode() != FormManager.MOBILE) {
            SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true)
                    .setMargin(0, 0, 0, m / 2).build();
            SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false)
                    .setMargin(0, 0, m / 2, 0).build();
            table.getSelnotoScrollable().setScrollUp(scrollUp);
            table.getSelnotoScrollable().setScrollDown(scrollDown);
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUp, cancel, scrollDown));
        } else {
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        }

        modal.show();
    }

    public boolean isSubmitted() {
        return submitted;
    }

    @SuppressWarnings("unchecked")
    private String getString(T item) {
        if (item instanceof SerializableAdapter) {
            SerializableAdapter serializableAdapter = (SerializableAdapter) item;
            return serializableAdapter.getName();
        } else if (item instanceof Map) {
            Map map = (Map) item;
            return (String) map.get("name");
        } else if (item instanceof String) {
            return (String) item;
        } else if (item instanceof Button) {
            return ((Button) item).getLabel();
        }

        return null;
    }

    public void setSelected(T item) {
        setSelected(item, true);
    }

    /**
     * Precondition: a null item needs a non-empty list, because it is replaced by items.get(0).
     * The arrow icon is rebuilt at 1.4 times the font size in the current color, dimmed to opacity
     * 64 when the control is disabled.
     */
    public void setSelected(T item, boolean evokeListeners) {
        if (item == null) {
            item = items.get(0);
        }

        label.setText(getString(item).toUpperCase());
        icon.setIcon(Utilities.getIcon("arrow-down", color, Configuration.getFontSize() * 1.4f));

        if (!isEnabled()) {
            icon.getAllStyles().setOpacity(64);
        } else {
            icon.getAllStyles().setOpacity(255);
        }

        selectedItem = item;

        if (evokeListeners && listening) {
            for (Listener listener : listeners) {
                (listener).onSelect(item);
            }
        }
    }

    /**
     * Matches against the display text, exact and case-sensitive; when nothing matches, the
     * selection and listeners are left alone.
     */
    public void setSelectedByString(String string, boolean evokeListeners) {
        T item = getItem(string);
        if (item != null) {
            setSelected(item, evokeListeners);
        }
    }

    public void setSelectedByString(String string) {
        setSelectedByString(string, true);
    }

    /**
     * Linear scan that returns the first item whose display text equals the string, or null if
     * none does.
     */
    public T getItem(String string) {
        T item = null;
        for (T i : items) {
            if (getString(i).equals(string)) {
                item = i;
                break;
            }
        }
        return item;
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        if (!rows.isEmpty()) {
            Table.RowInfo row = rows.get(0);
            submitted = true;
            setSelected((T) row.getObject());
            Utilities.close(table);
        }
    }

    @SuppressWarnings("unchecked")
    public static <U extends SerializableAdapter> SerializableAdapter pickOne(String title, Collection<U> items) {
        return pickOne(title, items, false);
    }

    @SuppressWarnings("unchecked")
    public static <U extends SerializableAdapter> SerializableAdapter pickOne(String title,
                                                                              Collection<U> items,
                                                                              boolean alwaysShow) {
        SerializableAdapter result = null;
        if (items.size() > 1 || alwaysShow) {
            Dropdown<U> dropdown = new Dropdown<>(
                    title, ResourceBundle.getInstance().getString("NAME"), items);

            // Discards the first item that the constructor selected by default, so getSelected can
            // only return a row the user actually picked.
            dropdown.selectedItem = null;
            dropdown.openDropdown();

            result = dropdown.isSubmitted() ? dropdown.getSelected() : null;
        } else if (items.size() == 1) {
            result = items.iterator().next();
        }
        return result;
    }

    public static String pickOneString(String title, Collection<String> items) {
        return pickOneString(title, items, false);
    }

    public static String pickOneString(String title,
                                       Collection<String> items,
                                       boolean alwaysShow) {
        String result = null;
        if (items.size() > 1 || alwaysShow) {
            Dropdown<String> dropdown = new Dropdown<>(
                    title, ResourceBundle.getInstance().getString("NAME"), items);

            dropdown.selectedItem = null;
            dropdown.openDropdown();

            result = dropdown.isSubmitted() ? dropdown.getSelected() : null;
        } else if (items.size() == 1) {
            result = items.iterator().next();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static void pickOne(String title, String header, Listener listener, List<Map> items) {
        Dropdown<Map> dropdown = new Dropdown<>(title, header, items);
        dropdown.addListener(listener);
        dropdown.openDropdown();
    }

    public void setSelectedIndex(int index, boolean evokeListeners) {
        setSelected(items.get(index), evokeListeners);
    }

    public T getSelected() {
        return selectedItem;
    }

    public String getSelectedString() {
        return getString(selectedItem);
    }

    /**
     * Compares with equals, so an item not in the list gives -1.
     */
    public int getSelectedIndex() {
        return items.indexOf(selectedItem);
    }

    public int getIndexOf(T item) {
        return items.indexOf(item);
    }

    public int getSize() {
        return items.size();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The guard avoids setSelected(null) on an empty list, which would fail on items.get(0);
     * otherwise the label is re-rendered without notifying listeners.
     */
    public void setFont(Font font) {
        this.font = font;
        label.getAllStyles().setFont(font);
        if (selectedItem != null || !items.isEmpty()) {
            setSelected(selectedItem, false);
        }
    }

    /**
     * Only the border stroke and the arrow icon, which setSelected rebuilds, take the new color;
     * the label keeps the text color set in the constructor.
     */
    public void setColor(int color) {
        border = border.strokeColor(color);
        getAllStyles().setBorder(border);
        this.color = color;
        if (selectedItem != null || !items.isEmpty()) {
            setSelected(selectedItem, false);
        }
        repaint();
    }

    @Override
    public void setEnabled(boolean value) {
        setEnabled(value, false);
    }

    /**
     * Disabled means stroke and icon opacity 64, enabled means 255; changeLabel additionally hides
     * or shows the label text. The single-argument override always passes false for changeLabel.
     */
    public void setEnabled(boolean value, boolean changeLabel) {
        super.setEnabled(value);
        if (value) {
            getAllStyles().setBorder(border.strokeOpacity(255));
            if (icon != null) {
                icon.getAllStyles().setOpacity(255);
            }
            if (changeLabel) {
                label.setVisible(true);
            }
            repaint();
        } else {
            getAllStyles().setBorder(border.strokeOpacity(64));
            if (icon != null) {
                icon.getAllStyles().setOpacity(64);
            }
            if (changeLabel) {
                label.setVisible(false);
            }
            repaint();
        }
    }

    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        int maxStrWidth = 0;
        for (T item : items) {
            String string = getString(item);
            maxStrWidth = Math.max(maxStrWidth, font.stringWidth(string.toUpperCase()));
        }
        int width = maxStrWidth + m * 2 + (icon != null ? icon.getPreferredW() : 0) + getStyle().getHorizontalPadding();
        dim.setWidth(width);
        return dim;
    }

    public static MonthDropdown getMonth() {
        return new MonthDropdown();
    }

    /**
     * Values run from "1" to "31" without zero padding.
     */
    public static Dropdown getDay() {
        ArrayList<String> days = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            days.add(String.valueOf(i + 1));
        }
        return new Dropdown<>("", "", days);
    }

    /**
     * Inclusive range; if start is greater than end, the list is empty and nothing is selected.
     */
    public static Dropdown getNumber(int start, int end) {
        ArrayList<String> years = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            years.add(String.valueOf(i));
        }
        return new Dropdown<>("", "", years);
    }

    /**
     * Single-digit values get a leading zero, giving "00" to "23"; getMinutes does the same for
     * "00" to "59".
     */
    public static Dropdown getHours() {
        ArrayList<String> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(String.valueOf(i).length() == 1 ? "0" + String.valueOf(i)
                    : String.valueOf(i));
        }
        return new Dropdown<>("", "", hours);
    }

    public static Dropdown getMinutes() {
        ArrayList<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(String.valueOf(i).length() == 1 ? "0" + String.valueOf(i)
                    : String.valueOf(i));
        }
        return new Dropdown<>("", "", minutes);
    }
}
