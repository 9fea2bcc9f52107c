/*
 * Shows a scrollable, column-aligned grid whose rows come from trees of RowInfo nodes, with
 * optional header-click sorting and row selection. fillTable(rows) does a full rebuild. It finds
 * which columns have content, gives the width of empty columns to the expandable column, builds
 * the header Row, and wraps each RowInfo in a Row keyed by id in rowInfos and rowMap. fillTable()
 * then re-adds those Rows depth-first, sorting each tree level up to maxSortDepth. Selection is
 * kept as a set of row ids, shared by selectRow, setRowSelected, clearAllSelectedRows and
 * cleanUpSelected, so it survives rebuilds that reuse ids. Sort, select and cell listeners are
 * told of changes.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class Table extends Container {

    /**
     * A node in the row tree. It holds one component per column, an id that keys it in the table's
     * maps, an optional payload object, parent and child links, selection flags and the colors a
     * Row uses for it.
     */
    public static class RowInfo {

        /**
         * Filled only by setParent on the child, so the order of setParent calls gives the sibling
         * order until a sort reorders this list in place.
         */
        private final ArrayList<RowInfo> children = new ArrayList<>();
        /**
         * Indexed by original column; fillTable(rows) reads indices from 0 up to the number of
         * header components.
         */
        private final Component[] data;
        private final String id;

        private Object object;
        private String type;
        private RowInfo parent;
        private boolean singleSelect;
        private boolean selectable = true;

        /**
         * By default a selected row shows white text on the font color, which is the inverse of
         * the unselected look.
         */
        private int selectedBgColor = Utilities.FONT_COLOR;
        private int selectedFgColor = 0xffffff;
        private int unselectedBgColor = 0xffffff;
        private int unselectedFgColor = Utilities.FONT_COLOR;

        public RowInfo(Component[] data, String id) {
            this.data = data;
            this.id = id;
        }

        public RowInfo(Component[] data, String id, Object object) {
            this(data, id);
            this.object = object;
        }

        public Component[] getData() {
            return data;
        }

        public String getId() {
            return id;
        }

        public Object getObject() {
            return object;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public void setSingleSelect(boolean singleSelect) {
            this.singleSelect = singleSelect;
        }

        public boolean isSingleSelect() {
            return singleSelect;
        }

        public void setUnselectedFgColor(int unselectedFgColor) {
            this.unselectedFgColor = unselectedFgColor;
        }

        public int getUnselectedFgColor() {
            return unselectedFgColor;
        }

        public void setUnselectedBgColor(int unselectedBgColor) {
            this.unselectedBgColor = unselectedBgColor;
        }

        public int getUnselectedBgColor() {
            return unselectedBgColor;
        }

        public void setSelectedFgColor(int selectedFgColor) {
            this.selectedFgColor = selectedFgColor;
        }

        public int getSelectedFgColor() {
            return selectedFgColor;
        }

        public void setSelectedBgColor(int selectedBgColor) {
            this.selectedBgColor = selectedBgColor;
        }

        public int getSelectedBgColor() {
            return selectedBgColor;
        }

        public ArrayList<RowInfo> getChildren() {
            return children;
        }

        /**
         * Pre-order walk: this node first, then each child's whole branch. For A with children B
         * (which has child D) and C, the result is [A, B, D, C].
         */
        public ArrayList<RowInfo> getBranch() {
            ArrayList<RowInfo> descendants = new ArrayList<>();
            descendants.add(this);
            for (RowInfo child : getChildren()) {
                descendants.addAll(child.getBranch());
            }
            return descendants;
        }

        /**
         * Nearest ancestor first, with this node left out; for D above the result is [B, A], and a
         * root gives an empty list.
         */
        public ArrayList<RowInfo> getAncestors() {
            ArrayList<RowInfo> ancestors = new ArrayList<>();
            RowInfo row = this;
            while (row.getParentRow() != null) {
                row = row.getParentRow();
                ancestors.add(row);
            }
            return ancestors;
        }

        /**
         * Builds the given row's full branch and looks for this node in it, so a row counts as its
         * own descendant.
         */
        public boolean isDescendant(RowInfo row) {
            return row.getBranch().contains(this);
        }

        /**
         * Walks upward from the given row through its parents; returns true when this node is that
         * row or any of its ancestors. RowInfo does not override equals, so this compares
         * identity.
         */
        public boolean isAncestor(RowInfo row) {
            boolean isAncestor = false;
            while (row != null && !isAncestor) {
                if (row.equals(this)) {
                    isAncestor = true;
                } else {
                    row = row.getParentRow();
                }
            }
            return isAncestor;
        }

        public RowInfo getParentRow() {
            return parent;
        }

        /**
         * Follows parent links to the top; a node without a parent is its own root.
         */
        public RowInfo getRoot() {
            RowInfo root = this;
            while (root.getParentRow() != null) {
                root = root.getParentRow();
            }
            return root;
        }

        /**
         * Links both ways by appending this node to the parent's children list; a null parent
         * throws NullPointerException.
         */
        public void setParent(RowInfo parent) {
            this.parent = parent;
            parent.children.add(this);
        }

        public boolean isParent() {
            return !children.isEmpty();
        }

        /**
         * Detaches each cell component from whatever container holds it, so that fillTable(rows)
         * can place it inside a new Row.
         */
        public void freeData() {
            for (com.codename1.ui.Component cmp : data) {
                cmp.remove();
            }
        }

    }

    /**
     * A horizontal strip with one RowCell per visible column, bound to one RowInfo. It tracks
     * whether it uses the shaded alternate background and whether its selected colors are showing.
     */
    public static class Row extends Container {

        /**
         * Wraps one cell component with the column's alignment and a fixed preferred width, so
         * cells line up across rows whatever their content.
         */
        public class RowCell extends Container {

            private final int width;

            public RowCell(Component data, int width, int alignment) {
                this.setLayout(new FlowLayout(alignment, 4));
                add(data);
                // margin is the enclosing Row's field; it is already set because field
                // initializers run before the Row constructor body that creates these cells.
                getAllStyles().setPaddingTop(margin);
                getAllStyles().setPaddingBottom(margin);
                this.width = width;
            }

            /**
             * Keeps the height the layout computes and replaces only the width with the column's
             * pixel width.
             */
            @Override
            public Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setWidth(width);
                return dim;
            }

        }

        private final int margin = Utilities.getMargin();
        private final RowInfo rowInfo;
        /**
         * lookSelected stops setAlternate from painting over a selected background; the stored
         * alternate flag is applied by the next setLookUnselected.
         */
        private boolean alternate = false;
        private boolean lookSelected = false;

        /**
         * data, widths and alignments are parallel lists, where index i gives one visible cell.
         * The first cell gets left padding and the last gets right padding, and a one-cell row
         * gets both. setSameHeight stretches every cell to the tallest one so the backgrounds line
         * up.
         */
        private Row(RowInfo rowInfo, ArrayList<com.codename1.ui.Component> data, ArrayList<Integer> widths, ArrayList<Integer> alignments) {
            super(BoxLayout.x());
            ArrayList<Container> cells = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                RowCell cell = new RowCell(data.get(i), widths.get(i), alignments.get(i));
                cells.add(cell);
                if (i == 0) {
                    cell.getAllStyles().setPaddingLeft(margin);
                }
                if (i == data.size() - 1) {
                    cell.getAllStyles().setPaddingRight(margin);
                }
                add(cell);
            }
            setSameHeight(cells.toArray(new Container[cells.size()]));
            this.rowInfo = rowInfo;
        }

        public RowInfo getRowInfo() {
            return rowInfo;
        }

        /**
         * Makes the cell and every nested component fire the listener on pointer release, with
         * this Row as the event source. The form check drops releases on rows no longer shown in a
         * form.
         */
        private void applyListener(Component cell, ActionListener listener) {
            cell.setFocusable(true);
            cell.setGrabsPointerEvents(true);
            ActionListener pointerListener = ev -> {
                if (getComponentForm() != null) {
                    listener.actionPerformed(new ActionEvent(this));
                }
            };
            // The previous handler is kept in a client property and removed first, so rewiring the
            // same components in a later rebuild replaces the handler instead of firing it twice.
            Object oldListener = cell.getClientProperty("Table.pointerListener");
            if (oldListener != null) {
                cell.removePointerReleasedListener((ActionListener) oldListener);
            }
            cell.putClientProperty("Table.pointerListener", pointerListener);
            cell.addPointerReleasedListener(pointerListener);
            if (cell instanceof Container) {
                for (Component cmp : ((Container) cell).getChildrenAsList(true)) {
                    applyListener(cmp, listener);
                }
            }
        }

        /**
         * column is the visible position within this Row, not the original column index; the cast
         * expects the RowCell wrapper.
         */
        public void addActionListener(int column, ActionListener listener) {
            Container cell = (Container) getComponentAt(column);
            applyListener(cell, listener);
        }

        /**
         * The shaded background is the unselected background passed through manipulateColor with
         * ALTERNATE_FACTOR.
         */
        public void setAlternate(boolean alternate) {
            this.alternate = alternate;
            if (!lookSelected) {
                if (alternate) {
                    getAllStyles().setBgColor(Utilities.manipulateColor(rowInfo.getUnselectedBgColor(), ALTERNATE_FACTOR));
                } else {
                    getAllStyles().setBgColor(rowInfo.getUnselectedBgColor());
                }
                repaint();
            }
        }

        public boolean isAlternate() {
            return alternate;
        }

        /**
         * Paints the selected background and recolors text in each cell, and in every component
         * nested in a cell, if it still has the default font color.
         */
        public void setLookSelected() {
            lookSelected = true;
            getAllStyles().setBgColor(rowInfo.getSelectedBgColor());
            getAllStyles().setBgTransparency(255);
            // getComponentCount counts RowCells, and getCell unwraps the component inside each
            // one.
            for (int i = 0; i < getComponentCount(); i++) {
                Component comp = getCell(i);
                if (comp instanceof SpanLabel) {
                    SpanLabel spanLabel = (SpanLabel) comp;
                    // Only foregrounds still at the default font color take the row's selected
                    // foreground, so custom-colored text keeps its color when selected. A SpanLabel
                    // is checked through its text style, because its own style does not color the
                    // text.
                    if (spanLabel.getTextUnselectedStyle().getFgColor() == Utilities.FONT_COLOR) {
                        spanLabel.getTextAllStyles().setFgColor(rowInfo.getSelectedFgColor());
                    }
                } else if (comp.getStyle().getFgColor() == Utilities.FONT_COLOR) {
                    comp.getAllStyles().setFgColor(rowInfo.getSelectedFgColor());
                }
                if (comp instanceof Container) {
                    Container cont = (Container) comp;
                    for (Component cmp : cont.getChildrenAsList(true)) {
                        if (cmp instanceof SpanLabel) {
                            SpanLabel spanLabel = (SpanLabel) cmp;
                            if (spanLabel.getTextUnselectedStyle().getFgColor() == Utilities.FONT_COLOR) {
                                spanLabel.getTextAllStyles().setFgColor(rowInfo.getSelectedFgColor());
                            }
                        } else if (cmp.getStyle().getFgColor() == Utilities.FONT_COLOR) {
                            cmp.getAllStyles().setFgColor(rowInfo.getSelectedFgColor());
                        }
                    }
                }
            }
            repaint();
        }

        /**
         * Reverses setLookSelected: any foreground in the row's selected foreground color, at any
         * nesting depth, becomes the row's unselected foreground.
         */
        private void setFontColor(Component comp, int color) {
            if (comp instanceof SpanLabel) {
                SpanLabel spanLabel = (SpanLabel) comp;
                if (spanLabel.getTextAllStyles().getFgColor() == rowInfo.getSelectedFgColor()) {
                    spanLabel.getTextAllStyles().setFgColor(color);
                }
            } else if (comp.getStyle().getFgColor() == rowInfo.getSelectedFgColor()) {
                comp.getAllStyles().setFgColor(color);
            }

            if (comp instanceof Container) {
                Container cont = (Container) comp;
                for (Component cmp : cont.getChildrenAsList(true)) {
                    setFontColor(cmp, color);
                }
            }
        }

        /**
         * Restores the unselected background, shaded if this row is an alternate row, and turns
         * text in the selected foreground back to the row's unselected foreground through
         * setFontColor.
         */
        public void setLookUnselected() {
            int unselectedBgColor = rowInfo.getUnselectedBgColor();
            int unselectedFgColor = rowInfo.getUnselectedFgColor();
            lookSelected = false;
            getAllStyles().setBgColor(alternate ? Utilities.manipulateColor(unselectedBgColor, ALTERNATE_FACTOR) : unselectedBgColor);
            getAllStyles().setBgTransparency(255);
            for (int i = 0; i < getComponentCount(); i++) {
                Component comp = getCell(i);
                setFontColor(comp, unselectedFgColor);
            }
            repaint();
        }

        /**
         * column is a visible position. Index 0 of a RowCell is the wrapped cell; header cells may
         * also hold a sort-arrow Label at index 1.
         */
        public com.codename1.ui.Component getCell(int column) {
            return ((Container) getComponentAt(column)).getComponentAt(0);
        }

    }

    /**
     * Compares two cells of one column; a result of 0 lets sortRows apply its own comparison.
     */
    public static interface Sorter {

        public int sort(com.codename1.ui.Component cell1, com.codename1.ui.Component cell2);

    }

    private static final float ALTERNATE_FACTOR = 0.95f;
    /**
     * Original column indices where a click adds to a multi-selection instead of replacing it.
     */
    private final TreeSet<Integer> multiSelectColumns = new TreeSet<>();
    private final SelnotoScrollable table = new SelnotoScrollable();
    private final Container headerContainer = new Container(BoxLayout.y());
    private final int margin = Utilities.getMargin();
    /**
     * Keyed by original column index and consulted first by the sortRows comparator.
     */
    private final HashMap<Integer, Sorter> columnSorts = new HashMap<>();
    /**
     * Columns kept visible even when no row has content in them.
     */
    private final ArrayList<Integer> columnsToShowWhenEmpty = new ArrayList<>();
    /**
     * Ids rather than RowInfo objects, so a selection carries over when fillTable(rows) receives
     * new RowInfo objects with the same ids.
     */
    private final TreeSet<String> selectedRows = new TreeSet<>();

    private com.selnoto.one.ui.Table.SortListener sortListener;
    private com.selnoto.one.ui.Table.SelectableDelegate selectableDelegate;
    private com.selnoto.one.ui.Table.SelectListener selectListener;
    private com.selnoto.one.ui.Table.CellListener cellListener;
    private RowInfo headerInfo;
    private Row headerRow;
    private int[] widthPercentages;
    private int[] alignments;
    private int width;
    private int expandableColumn;
    /**
     * Null means no striping; otherwise it holds the alternate flag for the next row added and is
     * flipped after each row.
     */
    private Boolean alternateRow;
    private final LinkedHashMap<String, RowInfo> rowInfos = new LinkedHashMap<>();
    private final LinkedHashMap<String, Row> rowMap = new LinkedHashMap<>();
    /**
     * Sorted original indices of the visible columns. A visible position p maps to column
     * filledColumns.get(p), and indexOf maps the other way.
     */
    private ArrayList<Integer> filledColumns = new ArrayList<>();
    private boolean selectable = true;
    private boolean sortingEnabled = false;
    private boolean multiselectOnly = false;
    /**
     * The user-chosen sort column as an original index; null means sortRows falls back to
     * defaultSort and defaultAsc.
     */
    private Integer sortIndex;
    private boolean ascending;
    private Integer defaultSort;
    private boolean defaultAsc;
    /**
     * When set, overrides the computed preferred height.
     */
    private Integer height;
    /**
     * Number of tree levels that addRows sorts; 1 sorts only the roots.
     */
    private int maxSortDepth = 1;

    /**
     * Lays out the header container on top and the scrollable body in the center. The divider sits
     * in the header container, and fillTable(rows) later inserts the header Row above it at index
     * 0.
     */
    protected Table() {
        super(new BorderLayout());
        Divider divider = new Divider();
        getAllStyles().setPadding(0, 0, 0, 0);
        getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setBgColor(0xffffff);
        getAllStyles().setBgTransparency(255);
        table.getAllStyles().setBgColor(0xffffff);
        table.getAllStyles().setBgTransparency(255);
        table.setScrollY(1);
        divider.getAllStyles().setMargin(0, 0, margin, margin);
        // The divider thickness scales with the order-list font size.
        divider.setHeight(Configuration.getOrderListFontSize() / 12);
        headerContainer.add(divider);
        add(BorderLayout.NORTH, headerContainer);
        add(BorderLayout.CENTER, table);
    }

    /**
     * Only stores the layout settings; nothing is shown until fillTable(rows). headerComponents,
     * widthPercentages and alignments are read with the same column index, so they should have
     * equal lengths.
     */
    protected void init(Component[] headerComponents, int[] widthPercentages, int[] alignments, int width, int expandableColumn) {
        this.headerInfo = new RowInfo(headerComponents, "HEADER");
        this.widthPercentages = widthPercentages;
        this.alignments = alignments;
        this.width = width;
        this.expandableColumn = expandableColumn;
    }

    public Table(Component[] headerComponents, int[] widthPercentages, int[] alignments, int width, int expandableColumn) {
        this();
        init(headerComponents, widthPercentages, alignments, width, expandableColumn);
    }

    /**
     * Sorts the list in place on sortIndex, or on defaultSort when no column was chosen, and
     * returns without change when neither gives a column of 0 or more. The comparison tries a
     * custom Sorter first, then puts Labels before other components, icons before no icon (by
     * image name, then foreground color), and non-empty text before empty text (numeric or
     * case-insensitive, then foreground color).
     */
    public void sortRows(ArrayList<com.selnoto.one.ui.Table.RowInfo> rows) {
        final Integer column = sortIndex == null ? defaultSort : sortIndex;
        if (column == null || column < 0) {
            return;
        }

        final boolean asc = sortIndex == null ? defaultAsc : ascending;

        // The column is numeric only if every row's cell is a Label whose text, with commas
        // removed, is numeric. For "1,200" and "300" a numeric sort gives 300 before 1200, while a
        // text sort would give "1,200" first.
        boolean isNumeric = true;

        for (RowInfo row : rows) {
            Component cell = row.getData()[column];
            if (!(cell instanceof Label)) {
                isNumeric = false;
                break;
            }
            String text = ((Label) cell).getText();
            if (text == null || !StringUtils.isNumeric(StringUtils.replace(text, ",", ""))) {
                isNumeric = false;
                break;
            }
        }

        try {

            final boolean isNumericColumn = isNumeric;

            Collections.sort(rows, (Object a, Object b) -> {
                int result = 0;

                Component cellA = ((RowInfo) a).getData()[column];
                Component cellB = ((RowInfo) b).getData()[column];

                if (columnSorts.containsKey(column)) {
                    result = columnSorts.get(column).sort(cellA, cellB);
                }

                if (result == 0) {
                    // Non-Label cells sort after Labels, and two non-Label cells compare equal.
                    if (!(cellA instanceof Label) && (cellB instanceof Label)) {
                        result = 1;
                    } else if ((cellA instanceof Label) && !(cellB instanceof Label)) {
                        result = -1;
                    } else if (cellA instanceof Label && cellB instanceof Label) {
                        Label labelA = (Label) cellA;
                        Label labelB = (Label) cellB;

                        Image iconA = labelA.getIcon();
                        Image iconB = labelB.getIcon();
                        // Labels without an icon sort after Labels with one.
                        if (iconA == null && iconB != null) {
                            result = 1;
                        } else if (iconA != null && iconB == null) {
                            result = -1;
                        } else if (iconA != null && iconB != null) {
                            int iconResult = iconA.getImageName().compareTo(iconB.getImageName());
                            if (iconResult == 0) {
                                result = Integer.compare(labelA.getStyle().getFgColor(), labelB.getStyle().getFgColor());
                            } else {
                                result = iconResult;
                            }
                        } else {
                            String textA = labelA.getText();
                            String textB = labelB.getText();
                            // Empty or null text sorts after non-empty text, and two empty texts
                            // compare equal.
                            if ((textA == null || textA.isEmpty()) && (textB != null && !textB.isEmpty())) {
                                result = 1;
                            } else if (textA != null && !textA.isEmpty() && (textB == null || textB.isEmpty())) {
                                result = -1;
                            } else if (textA != null && !textA.isEmpty() && (textB != null && !textB.isEmpty())) {
                                if (isNumericColumn) {
                                    double numA = Double.parseDouble(StringUtils.replace(textA, ",", ""));
                                    double numB = Double.parseDouble(StringUtils.replace(textB, ",", ""));
                                    result = Double.compare(numA, numB);
                                } else {
                                    int textResult = textA.compareToIgnoreCase(textB);
                                    if (textResult == 0) {
                                        result = Integer.compare(labelA.getStyle().getFgColor(), labelB.getStyle().getFgColor());
                                    } else {
                                        result = textResult;
                                    }
                                }
                            }
                        }
                    }
                }
                return result;
            });
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            Log.p("***** sortRows FAILED on column: " + column);
            for (RowInfo ri : rows) {
                Component cell = ri.getData()[column];
                sb.append(cell.toString());
                if (cell instanceof Label) {
                    Label label = (Label) cell;
                    if (label.getStyle() != null) {
                        sb.append(" - FgColor: " + ColorUtils.getHexName(label.getStyle().getFgColor()));
                    }
                    if (label.getIcon() != null) {
                        sb.append(" - Icon: " + (label.getIcon().getImageName() != null && label.getIcon().getImageName().length() == 1 ? Integer.toString(label.getIcon().getImageName().charAt(0)) : label.getIcon().getImageName()));
                    }
                }
                sb.append("\n");
            }
            Log.p("\n" + sb.toString());
            if (Manager.getEmailManager() != null) {
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                        Manager.getStore().getExtendedName() + ": sortRows FAILED on column: " + column + (Manager.getTerminal() != null ? Manager.getTerminal().getName()
                                + " (ID: " + Manager.getTerminal().getId() + ")" : ""), sb.toString(), new Exception("sortRows FAILED on column: " + column));
            }
            // The rethrow compiles without a throws clause because the try block can throw only
            // unchecked exceptions.
            throw e;
        }

        // Descending order is the ascending result reversed, so empty and non-Label cells then
        // come first.
        if (!asc) {
            Collections.reverse(rows);
        }
    }

    /**
     * Depth-first placement with children directly under their parent. Each sibling list is sorted
     * in place when its depth is within maxSortDepth. With maxSortDepth 1, roots are sorted and
     * children keep their setParent order.
     */
    private void addRows(ArrayList<com.selnoto.one.ui.Table.RowInfo> rows, int sortDepth) {
        if (sortingEnabled && sortDepth <= maxSortDepth) {
            sortRows(rows);
        }
        for (RowInfo row : rows) {
            addRow(row);
            if (row.isParent()) {
                addRows(row.getChildren(), sortDepth + 1);
            }
        }
    }

    /**
     * Needs a prebuilt Row in rowMap for the id. The stripe flag flips for every row added,
     * whatever its tree level.
     */
    private void addRow(RowInfo rowInfo) {
        Row row = rowMap.get(rowInfo.getId());
        if (alternateRow != null) {
            row.setAlternate(alternateRow);
            alternateRow = !alternateRow;
        }
        table.add(row);
    }

    /**
     * Re-adds the existing Rows without rebuilding them, starting from the distinct roots in
     * rowInfos and keeping the scroll position. It is used after a sort change.
     */
    public void fillTable() {
        ArrayList<com.selnoto.one.ui.Table.RowInfo> roots = getRoots();
        int scrollPos = table.getScrollY();
        // Restarts striping so the first row is always unshaded.
        if (alternateRow != null && alternateRow == true) {
            alternateRow = false;
        }
        table.removeAll();
        addRows(roots, 1);
        table.setScrollY(scrollPos);
    }

    /**
     * Full rebuild. rows should hold every node to show, children included, because only these get
     * a Row in rowMap. The steps are: find the filled columns, fold the width of empty columns
     * into the expandable column, build the header and one Row per RowInfo, restore the selected
     * look by id, then place the rows and drop selections that did not return.
     */
    public void fillTable(ArrayList<com.selnoto.one.ui.Table.RowInfo> rows) {
        // A local list, captured by the cell handlers below; at the end it becomes the field.
        ArrayList<Integer> filledColumns = new ArrayList<>();
        final int[] wps = new int[widthPercentages.length];
        int colNum = headerInfo.getData().length;

        // The old Rows are discarded but selectedRows is kept, so ids that reappear stay selected.
        rowInfos.clear();
        rowMap.clear();
        // The old header is removed and its components detached so the new header Row can hold
        // them.
        if (headerRow != null) {
            headerRow.remove();
            headerInfo.freeData();
        }
        filledColumns.addAll(columnsToShowWhenEmpty);
        for (int i = 0; i < widthPercentages.length; i++) {
            wps[i] = widthPercentages[i];
        }
        // A column counts as filled once any row has a Label with text or an icon, a Container
        // with children, or any other non-null component in it.
        for (RowInfo rowInfo : rows) {
            com.codename1.ui.Component[] data = rowInfo.getData();
            for (int i = 0; i < colNum; i++) {
                if (!filledColumns.contains(i)) {
                    com.codename1.ui.Component cell = data[i];
                    if (cell != null) {
                        if (cell instanceof Label) {
                            Label label = (Label) cell;
                            if ((label.getText() != null && !label.getText().isEmpty()) || (label.getIcon() != null)) {
                                filledColumns.add(i);
                            }
                        } else if (cell instanceof Container) {
                            Container container = (Container) cell;
                            if (container.getComponentCount() > 0) {
                                filledColumns.add(i);
                            }
                        } else {
                            filledColumns.add(i);
                        }
                    }
                }
            }
        }
        if (!filledColumns.contains(expandableColumn)) {
            filledColumns.add(expandableColumn);
        }
        // Empty columns give their width to the expandable column
        for (int i = 0; i < colNum; i++) {
            // With percentages {20, 30, 50}, expandable column 2 and column 1 empty, this gives
            // {20, 0, 80}.
            if (!filledColumns.contains(i)) {
                wps[expandableColumn] += wps[i];
                wps[i] = 0;
            }
        }
        ArrayList<Integer> widths = new ArrayList<>();
        ArrayList<Integer> aligns = new ArrayList<>();
        ArrayList<Component> headerData = new ArrayList<>();
        // Columns left at 0 percent are dropped from the widths, alignments and header, so Row
        // cells exist only for visible columns.
        for (int i = 0; i < wps.length; i++) {
            if (wps[i] > 0) {
                // A percentage of the table width in pixels: 25 percent of 800 gives 200.
                widths.add(Math.round((wps[i] / 100f) * width));
                aligns.add(alignments[i]);
                headerData.add(headerInfo.getData()[i]);
            }
        }

        headerRow = new Row(headerInfo, headerData, widths, aligns);

        if (sortingEnabled) {
            // i is the original column index and j is the visible position in headerRow.
            for (int i = 0, j = 0; i < wps.length; i++) {
                if (wps[i] > 0) {
                    final int colIndex = i;
                    // The active sort column gets a grey background and a direction arrow; tapping
                    // the arrow also re-sorts.
                    if (sortIndex != null && sortIndex == i) {
                        Component cell = headerRow.getCell(j);
                        Image icon = Utilities.getIcon(ascending ? "arrow-up" : "arrow-down",
                                Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getFontSize()));
                        Label label = new Label(icon);
                        label.addPointerReleasedListener(ev -> {
                            if (getComponentForm() != null) {
                                sortTable(colIndex);
                            }
                        });
                        cell.getParent().add(label);
                        cell.getParent().getAllStyles().setBgTransparency(255);
                        cell.getParent().getAllStyles().setBgColor(0xeaeaea);
                    }
                    // A header tap anywhere in the cell cycles that column's sort through
                    // sortTable.
                    headerRow.addActionListener(j, ev -> {
                        sortTable(colIndex);
                    });
                    j++;
                }
            }
        }
        headerContainer.addComponent(0, headerRow);
        for (int i = 0; i < rows.size(); i++) {
            RowInfo rowInfo = rows.get(i);
            ArrayList<com.codename1.ui.Component> data = new ArrayList<>();
            for (int j = 0; j < colNum; j++) {
                if (wps[j] > 0) {
                    data.add(rowInfo.getData()[j]);
                }
            }
            // Detaches the components so the new Row can take them.
            rowInfo.freeData();
            Row row = new Row(rowInfo, data, widths, aligns);
            for (int j = 0; j < row.getComponentCount(); j++) {
                final int columnIndex = j;
                // The listener is captured at build time, so setCellListener affects only rows
                // built afterward.
                final CellListener listener = cellListener;
                row.addActionListener(j, ev -> {
                    // The selection before this click, passed to the cell listener.
                    ArrayList<RowInfo> prevSelected = getSelectedRows();
                    if (selectable && rowInfo.isSelectable() && (selectableDelegate == null || !selectableDelegate.isUnselectable(rowInfo))) {
                        // The click replaces the selection unless multiselectOnly is set, or the
                        // clicked column is a multi-select column and the row is not
                        // single-select. With filledColumns [0, 2, 3], visible cell 1 maps to
                        // column 2.
                        selectRow(rowInfo, !multiselectOnly && (rowInfo.isSingleSelect() || !multiSelectColumns.contains(filledColumns.get(columnIndex))));
                    }
                    if (listener != null) {
                        listener.onCellClicked(rowInfo, filledColumns.get(columnIndex), prevSelected);
                    }
                });
            }
            // A child whose parent is selected is shown selected and added to the set, so
            // selection flows down to rows that are new under a selected parent.
            if (isSelected(rowInfo)) {
                row.setLookSelected();
            } else if ((rowInfo.getParentRow() != null && isSelected(rowInfo.getParentRow()))) {
                row.setLookSelected();
                selectedRows.add(rowInfo.getId());
            } else {
                row.setLookUnselected();
            }
            rowInfos.put(rowInfo.getId(), rowInfo);
            rowMap.put(rowInfo.getId(), row);
        }
        // Sorting keeps visible positions aligned with column indices, because the columns to show
        // when empty and the expandable column may have been added out of order.
        Collections.sort(filledColumns);
        this.filledColumns = filledColumns;
        fillTable();
        // Drops ids that did not reappear and notifies the select listener if any were dropped.
        cleanUpSelected();
    }

    /**
     * Takes effect only before the header has been built, or while it has no children; later calls
     * are ignored. It sets the starting sort without firing the sort listener.
     */
    public void setSort(Integer sortIndex, boolean ascending) {
        if (headerRow == null || headerRow.getChildrenAsList(true).isEmpty()) {
            this.sortIndex = sortIndex;
            this.ascending = ascending;
        }
    }

    /**
     * Per column, the first tap sorts ascending, the second descending, and the third clears the
     * chosen sort so defaultSort applies again; tapping another column starts it ascending. A
     * column that is not visible is ignored. It then updates the header arrow, refills, scrolls to
     * the top and fires the sort listener.
     */
    public void sortTable(Integer sortIndex) {
        int i = filledColumns.indexOf(sortIndex);
        if (i != -1) {
            Component cell = headerRow.getCell(i);
            // The parameter shadows the field here; this.sortIndex is the column currently sorted.
            if (this.sortIndex != null && this.sortIndex.equals(sortIndex)) {
                if (ascending) {
                    ascending = false;
                } else {
                    int oldIndex = filledColumns.indexOf(this.sortIndex);
                    if (oldIndex != -1) {
                        Container oldCell = headerRow.getCell(oldIndex).getParent();
                        // Index 1 of a header cell holds the arrow label.
                        oldCell.getComponentAt(1).remove();
                        oldCell.getAllStyles().setBgTransparency(0);
                    }
                    // Clearing the parameter makes the assignment below clear the field and skips
                    // adding an arrow.
                    sortIndex = null;
                    headerRow.repaint();
                }
            } else {
                ascending = true;
                if (this.sortIndex != null) {
                    int oldIndex = filledColumns.indexOf(this.sortIndex);
                    if (oldIndex != -1) {
                        Container oldCell = headerRow.getCell(oldIndex).getParent();
                        oldCell.getComponentAt(1).remove();
                        oldCell.getAllStyles().setBgTransparency(0);
                    }
                }
                cell.getParent().getAllStyles().setBgTransparency(255);
                cell.getParent().getAllStyles().setBgColor(0xeaeaea);
                headerRow.repaint();
            }
            if (sortIndex != null) {
                Image icon = Utilities.getIcon(ascending ? "arrow-up" : "arrow-down",
                        Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getFontSize()));
                // Reuses an existing arrow label if the cell has one, and otherwise adds a new
                // one.
                if (cell.getParent().getComponentCount() > 1) {
                    ((Label) cell.getParent().getComponentAt(1)).setIcon(icon);
                } else {
                    Label label = new Label(icon);
                    int index = sortIndex;
                    label.addPointerReleasedListener(ev -> {
                        if (getComponentForm() != null) {
                            sortTable(index);
                        }
                    });
                    cell.getParent().add(label);
                }
            }

            this.sortIndex = sortIndex;
            fillTable();
            table.setScrollY(0);
            revalidate();

            invokeSortListener();
        }
    }

    /**
     * Unless multiselectOnly is set, the click becomes a single select when any ancestor or any
     * node in the row's own branch is single-select. A single select clears everything and selects
     * the row's branch. A multi select first deselects whole trees that hold a selected
     * single-select row, then climbs through consecutive parents whose object is a Selection and
     * toggles the topmost one.
     */
    public void selectRow(RowInfo row, boolean singleSelect) {
        if (!multiselectOnly) {
            for (RowInfo ancestor : row.getAncestors()) {
                if (ancestor.isSingleSelect()) {
                    singleSelect = true;
                    break;
                }
            }
            if (!singleSelect) {
                for (RowInfo node : row.getBranch()) {
                    if (node.isSingleSelect()) {
                        singleSelect = true;
                        break;
                    }
                }
            }
        }
        // Taken from the clicked row before any clearing or climbing, so the toggle direction
        // follows that row's state.
        boolean becomingSelected = !isSelected(row);

        if (singleSelect) {
            clearAllSelectedRows();
            becomingSelected = true;
        } else {
            if (!multiselectOnly) {
                // Roots are collected first and deselected afterward, because setRowSelected
                // changes selectedRows and would break the iteration over it.
                HashSet<RowInfo> toRemove = new HashSet<>();
                for (String nextId : selectedRows) {
                    RowInfo next = rowInfos.get(nextId);
                    if (next.isSingleSelect()) {
                        toRemove.add(next.getRoot());
                    }
                }
                for (RowInfo r : toRemove) {
                    setRowSelected(r, false, true);
                }
            }
            RowInfo parent = row.getParentRow();
            while (parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                row = parent;
                parent = row.getParentRow();
            }
        }
        setRowSelected(row, becomingSelected, true);
    }

    /**
     * Applies to the row and its whole branch, but only nodes that have a Row in rowMap. Selecting
     * skips nodes already selected. Deselecting also clears every ancestor, so a parent never
     * stays selected with an unselected child.
     */
    public void setRowSelected(RowInfo row, boolean selected, boolean invokeSelectListener) {
        for (RowInfo node : row.getBranch()) {
            Row r = rowMap.get(node.getId());
            if (r != null) {
                if (selected) {
                    if (!isSelected(node)) {
                        r.setLookSelected();
                        selectedRows.add(node.getId());
                    }
                } else {
                    r.setLookUnselected();
                    selectedRows.remove(node.getId());
                }
            }
        }
        if (!selected) {
            for (RowInfo node : row.getAncestors()) {
                Row r = rowMap.get(node.getId());
                if (r != null) {
                    r.setLookUnselected();
                    selectedRows.remove(node.getId());
                }
            }
        }

        if (invokeSelectListener) {
            invokeSelectListener();
        }
    }

    /**
     * Removes ids with no RowInfo through the iterator so the set can shrink during the loop, and
     * notifies only when something was removed.
     */
    public void cleanUpSelected() {
        boolean didRemove = false;
        for (Iterator<String> iterator = selectedRows.iterator(); iterator.hasNext();) {
            String rowId = iterator.next();
            if (!rowInfos.containsKey(rowId)) {
                iterator.remove();
                didRemove = true;
            }
        }
        if (didRemove) {
            invokeSelectListener();
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setMaxSortDepth(int sortDepth) {
        maxSortDepth = sortDepth;
    }

    public void setColumnSort(int column, Sorter sorter) {
        columnSorts.put(column, sorter);
    }

    public void setDefaultSort(Integer column, boolean asc) {
        defaultSort = column;
        defaultAsc = asc;
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        this.sortingEnabled = sortingEnabled;
    }

    public void setMultiselectOnly(boolean multiselectOnly) {
        this.multiselectOnly = multiselectOnly;
    }

    /**
     * Returns false when the column was already registered.
     */
    public boolean addMultiSelectColumn(int index) {
        return multiSelectColumns.add(index);
    }

    /**
     * Replaces the earlier list and takes effect at the next fillTable(rows).
     */
    public void setColumnsToShowWhenEmpty(Integer... columns) {
        columnsToShowWhenEmpty.clear();
        Collections.addAll(columnsToShowWhenEmpty, columns);
    }

    /**
     * Each call adds another listener to the scroll area; none are removed.
     */
    public void setEmptySpaceListener(ActionListener emptySpaceListener) {
        table.addPointerReleasedListener(emptySpaceListener);
        table.setGrabsPointerEvents(true);
        table.setFocusable(true);
    }

    public boolean isSelected(RowInfo row) {
        return selectedRows.contains(row.getId());
    }

    /**
     * In the order rows were given to fillTable(rows), not display order; ids without a RowInfo
     * are left out.
     */
    public ArrayList<RowInfo> getSelectedRows() {
        ArrayList<RowInfo> selected = new ArrayList<>();
        for (RowInfo row : rowInfos.values()) {
            if (selectedRows.contains(row.getId())) {
                selected.add(row);
            }
        }
        return selected;
    }

    /**
     * Sorted by id as strings and may include ids not yet removed by cleanUpSelected.
     */
    public ArrayList<String> getSelectedRowIds() {
        return new ArrayList<>(selectedRows);
    }

    public ArrayList<RowInfo> getRows() {
        return new ArrayList<>(rowInfos.values());
    }

    /**
     * Distinct roots in order of first appearance.
     */
    public ArrayList<RowInfo> getRoots() {
        Set<RowInfo> roots = new LinkedHashSet<>();
        for (RowInfo row : rowInfos.values()) {
            roots.add(row.getRoot());
        }
        return new ArrayList<>(roots);
    }

    public Row getRowComponent(RowInfo rowInfo) {
        return rowMap.get(rowInfo.getId());
    }

    /**
     * Restyles and clears without notifying the select listener.
     */
    public void clearAllSelectedRows() {
        for (String rowId : selectedRows) {
            RowInfo rowInfo = rowInfos.get(rowId);
            if (rowInfo != null) {
                Row row = rowMap.get(rowInfo.getId());
                if (row != null) {
                    row.setLookUnselected();
                }
            }
        }
        selectedRows.clear();
    }

    public SelnotoScrollable getSelnotoScrollable() {
        return table;
    }

    /**
     * Leaves the header, selectedRows and sort state in place.
     */
    public void clearAllRows() {
        table.removeAll();
        rowInfos.clear();
        rowMap.clear();
        if (alternateRow != null) {
            alternateRow = false;
        }
    }

    /**
     * Turns on striping, starting unshaded, for the next fill.
     */
    public void setAlternateColors() {
        alternateRow = false;
    }

    public int getTableWidth() {
        return width;
    }

    /**
     * Rebuilds everything so column pixel widths follow the new width.
     */
    public void setTableWidth(int width) {
        this.width = width;
        fillTable(getRows());
    }

    public void invokeSortListener() {
        if (sortListener != null) {
            sortListener.sortChanged(sortIndex, ascending);
        }
    }

    /**
     * index is null when the chosen sort has been cleared.
     */
    public static interface SortListener {

        public void sortChanged(Integer index, boolean ascending);

    }

    public void setSortListener(SortListener listener) {
        sortListener = listener;
    }

    public static interface SelectableDelegate {

        public boolean isUnselectable(RowInfo rowInfo);

    }

    public void setSelectableDelegate(SelectableDelegate delegate) {
        selectableDelegate = delegate;
    }

    /**
     * Passes the selected rows in the order of getSelectedRows.
     */
    public void invokeSelectListener() {
        if (selectListener != null) {
            selectListener.selectChanged(getSelectedRows());
        }
    }

    public static interface SelectListener {

        public void selectChanged(ArrayList<RowInfo> selected);

    }

    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    /**
     * The cell handlers built by fillTable(rows) call their captured listener directly, not
     * through this method.
     */
    public void invokeCellListener(RowInfo row, int colNum, ArrayList<RowInfo> prevSelected) {
        if (cellListener != null) {
            cellListener.onCellClicked(row, colNum, prevSelected);
        }
    }

    /**
     * colNum is the original column index, not the visible position.
     */
    public static interface CellListener {

        public void onCellClicked(RowInfo row, int colNum, ArrayList<RowInfo> prevSelected);

    }

    public void setCellListener(CellListener listener) {
        cellListener = listener;
    }

    public void setH(int height) {
        this.height = height;
    }

    /**
     * With fewer than three rows, the height grows to at least three times the first row's height
     * plus the header, or to four header heights when empty; for example rows of 40 and a header
     * of 30 give at least 150. These use laid-out heights, which are 0 before the first layout,
     * and setH overrides all of this.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        if (table.getComponentCount() < 3) {
            int headerHeight = headerRow != null ? headerRow.getHeight() : 0;
            if (table.getComponentCount() > 0) {
                dim.setHeight(Math.max(dim.getHeight(), table.getComponentAt(0).getHeight() * 3 + headerHeight));
            } else {
                dim.setHeight(Math.max(dim.getHeight(), headerHeight * 4));
            }
        }
        if (height != null) {
            dim.setHeight(height);
        }
        return dim;
    }

    public static Sorter timeSort() {
        // Reads each Label's name as a long. If either cell is not a Label with a non-empty name,
        // it returns 0 so sortRows falls back to its own comparison. A non-numeric name throws
        // NumberFormatException, which sortRows logs and rethrows.
        return (cell1, cell2) -> {
            int result = 0;
            if ((cell1 != null && (cell1 instanceof Label)) && (((Label) cell1).getName() != null && !((Label) cell1).getName().isEmpty())
                    && (cell2 != null && (cell2 instanceof Label)) && (((Label) cell2).getName() != null && !((Label) cell2).getName().isEmpty())) {
                // Descending order (latest time first)
                long timeA = Long.parseLong(((Label) cell1).getName());
                long timeB = Long.parseLong(((Label) cell2).getName());
                result = Long.compare(timeB, timeA);
            }
            return result;
        };
    }

}
