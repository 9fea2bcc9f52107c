package com.selnoto.one.ui.kvd;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * FixedTable represents a {@link Component} that contains a table with 
 * a header and a body of rows.
 * 
 * The {@link TableLayout} is not effecient in containing very many rows.
 * This class makes the layout more effecient by containing each row in its own {@link Container}.
 */
public class FixedTable extends Container {

   /**
    * Listens for changes in the selected state of a row.
    */
   public interface SelectListener {

      public void selectChanged(ArrayList<FixedTable.Row> rows);

   }

   /**
    * Listens for clicking inside an individual cell.
    */
   public interface CellListener {
      public void onCellClicked(FixedTable.Row row, int rowNum, int colNum);
   }

	//holds the body rows
	private Container table;
	/**
	 * The font is read once, when the class loads, so later configuration changes do not affect
	 * it.
	 */
	private static final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
	private static final float ALTERNATE_FACTOR = 0.95f;
	private final TreeSet<Integer> multiSelectColumns = new TreeSet<Integer>();
	private final TreeSet<String> selectedRows = new TreeSet<String>();
	private final int m = Utilities.getMargin();
	private LinkedHashMap<String, FixedTable.Row> rows = 
			new LinkedHashMap<String, FixedTable.Row>();
	private SelectListener selectListener;
	private CellListener cellListener;
	private Container header;
	private boolean selectable = true;
	private boolean multiselectOnly = false;
	private Boolean alternateRow;
	private ArrayList<TableLayout.Constraint> rowConstraints = 
			new ArrayList<TableLayout.Constraint>();
	private Integer height;
	
	/**
	 * Creates a new Table with constraints and header.  This constructor will remove
	 * the header from out of the content of the table and instead put it into a 
	 * separate Container.
	 * 
	 * @param constraints
	 * @param headerComponents
	 * @param columnSizes 
	 */
	public FixedTable (TableLayout.Constraint[] constraints, 
			Component[] headerComponents,
			int[] columnSizes){
		// The header row gets the fixed id "HEADER".
		this(new Row(constraints, headerComponents, "HEADER", columnSizes));
	}

   public FixedTable() {
      super(new BorderLayout());
      getAllStyles().setPadding(0, 0, 0, 0);
      getAllStyles().setMargin(0, 0, 0, 0);
      getAllStyles().setBgColor(0xffffff);
      getAllStyles().setBgTransparency(255);
      table = new Container(BoxLayout.y());
      table.getAllStyles().setBgColor(0xffffff);
      table.getAllStyles().setBgTransparency(255);
      this.add(BorderLayout.CENTER, table);
   }
	
	public FixedTable (TableLayout.Constraint[] constraints){
		this();
		rowConstraints = new ArrayList(Arrays.asList(constraints));
	}
	
	public FixedTable (Row row){
		this();
		
		setHeader(row);
	}

	
	public Container getHeader(){
		return header;
	}
	
	/**
	 * Sets a new header.
	 * 
	 * @param row the new header
	 */
	public void setHeader(Row row){
		BorderLayout layout = (BorderLayout)getLayout();
		//get components and remove header from table
		final Divider divider = new Divider();
		
		if(layout.getNorth() != null){
			layout.getNorth().remove();
		}
		
		// The row is detached from any previous parent before it is wrapped with the divider.
		row.remove();
		this.rowConstraints.clear();
		for(int i = 0; i < row.getComponentCount(); ++i){
			// The header's per-cell constraints become the table's constraints. This relies on the
			// row using a TableLayout, which Row's constructor always sets.
			rowConstraints.add((TableLayout.Constraint) ((TableLayout)row.getLayout()).getComponentConstraint(row.getComponentAt(i)));
		}
		divider.getAllStyles().setMargin(0, 0, m, m);
      // The divider is a twelfth of the header height. Example: 48 gives 4.
      divider.setHeight(row.getPreferredH() / 12);
		Container div = BoxLayout.encloseY(row, divider);
		add(BorderLayout.NORTH, div);
		// The header field holds the wrapping box of row and divider, not the row itself.
		header = row.getParent();
	}
	
	/**
	 * Adds all of the given Rows to the Table.
	 * 
	 * @param rows the Rows to add to the Table
	 */
	public void addRow(Collection<Row> rows){
		addRow(rows.toArray(new Row[rows.size()]));
	}
	
	/**
	 * Adds all of the given Rows to the Table.
	 * 
	 * @param sort sort flag, passed on to child Rows
	 * @param rows the Rows to add to the Table
	 */
	public void addRow(boolean sort, Collection<Row> rows){
		addRow(sort, rows.toArray(new Row[rows.size()]));
	}
	
	/**
	 * Adds all of the given Rows to the Table
	 * 
	 * @param rows the Rows to add to the Table
	 */
	public void addRow(FixedTable.Row... rows){
		addRow(true, rows);
	}
	
	/**
	 * Adds all of the given Rows to the Table.
	 * 
	 * @param sort sort flag, passed on to child Rows
	 * @param rows the Rows to add to the Table
	 */
	public void addRow(boolean sort, FixedTable.Row... rows){
		addRow(sort, true, rows);
	}
	
	/**
	 * Adds all of the given Rows to the Table, as well as adding 
	 * any children Rows of each Row added if indicated.
	 * 
	 * @param sort sort flag, passed on to child Rows
	 * @param addChildren whether or not to add the children of added Rows
	 * @param rowsArray the Rows to add to the Table
	 */
	public void addRow(boolean sort, boolean addChildren, FixedTable.Row... rowsArray){
		for(final Row r : rowsArray){
         // Click listeners are attached only on a row's first add. Re-adding the same row does not
         // stack duplicate handlers.
         if(!r.isInit()){
            for(int i = 0; i < r.getComponentCount(); ++i){
               final int columnIndex = i;
               // The cell listener is captured once, when the row is first initialised. A later
               // setCellListener call does not reach rows that were already added.
               final CellListener listener = cellListener;
               r.addActionListener(columnIndex, e -> {
                  if(selectable && r.isSelectable()){
                     // The flag passed as true means "clear other selections first". That happens
                     // unless the table is multiselect-only, and the row is neither single-select
                     // nor clicked in a multi-select column.
                     selectRow(r, !multiselectOnly && (r.isSingleSelect() || !containsMultiSelectColumn(columnIndex)));
                  }
                  if(listener != null){
                     listener.onCellClicked(r, table.getComponentIndex(r), columnIndex);
                  }
               });
            }
            r.setInit();
         }
			
			//alternate row background color
			if(alternateRow != null){
				r.setAlternate(alternateRow);
				// Alternation flips for every row added, including child rows, so shading follows
				// insertion order.
				alternateRow = !alternateRow;
			}
			
			if(isSelected(r)){
				r.setLookSelected();
			}
			else if(r.getParentRow() != null && isSelected(r.getParentRow())){
				r.setLookSelected();
				selectedRows.add(r.getId());
			}
			else{
				r.setLookUnselected();
			}
			
			rows.put(r.getId(), r);
			
			if(addChildren && r.getParentRow() != null && table.contains(r.getParentRow())){
				final int index = table.getComponentIndex(r.getParentRow());
				int children = 0;
				
				for(final Row row : r.getParentRow().getBranch()){
					if(table.contains(row)){
						++children;
					}
				}
				
				if(r.getParent() != null){
					r.remove();
				}
				
				// The slot is just past the parent's branch rows already in the table, and that
				// count includes the parent itself. Example: parent at index 2 with two children
				// already shown gives 3, so the row goes to index 5. Math.min clamps because
				// removing the row just above can shrink the count.
				table.addComponent(Math.min(index + children, table.getComponentCount()), r);
			}
			else{
				table.add(r);
			}
			
			if(addChildren){
				ArrayList<Row> children = r.getChildren();
				// Children are added recursively after their parent. The insertion rule above
				// keeps each subtree contiguous under its root.
				addRow(sort, children);
			}
		}
	}
	
	public void setClickListener(ActionListener clickListener) {
	   Button button = new PlainButton();
      button.addActionListener(clickListener);
      table.setLeadComponent(button);
	}

	public void removeClickListener() {
	   if (table.getLeadComponent() != null) {
	      table.setLeadComponent(null);
	   }
	}
	
	/**
	 * Selects the given row and all relevant parents and children subject to 
	 * whether multiselect indication.
	 * 
	 * @param r row to select
	 * @param ms whether or not to select only this row, clearing other selections
	 */
	public void selectRow(Row r, boolean ms){
		// A single-select row anywhere in this row's ancestry or subtree forces a clearing select.
		// This stops single-select rows from mixing with others.
		if(!multiselectOnly){
			//if this row cannot be multiselected, just select it
			for(Row row : r.getAncestors()){
				if(row.isSingleSelect()){
					ms = true;
					break;
				}
			}
			
			if(!ms){
				for(Row row : r.getBranch()){
					if(row.isSingleSelect()){
						ms = true;
						break;
					}
				}
			}
		}
		
		boolean isSelected = isSelected(r);
		//in multiselect, unselect previously selected single select rows
		if(!ms){
			if(!multiselectOnly){
				//unselect the tree of every selected row marked as single select
				HashSet<Row> single = new HashSet<Row>();
				// Single-select selections are dropped as whole trees from their root, so a
				// multi-select click never coexists with them.
				Iterator<String> iterator = selectedRows.iterator();
				while(iterator.hasNext()){
					String nextId = iterator.next();
					Row next = rows.get(nextId);
					if (next != null && next.isSingleSelect()) {
						single.add(next.getRoot());
					}
				}
				for(Row row : single){
					setRowSelected(row, false);
				}
			}

			//use the highest parent in case you clicked into a branch
			Row parentRow = r.getParentRow(); //parent row
            // Climbs to the top-most ancestor whose object is a Selection. Clicking inside a
            // branch then toggles the whole group.
            while(parentRow != null && parentRow.getObject() != null && parentRow.getObject() instanceof Selection){
            	r = parentRow;
            	parentRow = r.getParentRow(); //parent row
            }
		}
		else{
			clearAllSelectedRows();
			// After clearing, the row is treated as unselected. A clearing click on an already
			// selected row therefore keeps it selected instead of toggling it off.
			isSelected = false;
		}

		setRowSelected(r, !isSelected);
	}

	/**
	 * Alternates the row color of the body of the table
	 */
	public void setAlternateColors(){
		alternateRow = Boolean.FALSE;
	}
	
	/**
	 * Returns an ArrayList of the Constraints used
	 * in the header of this Table
	 * 
	 * @return constraints ArrayList
	 */
	public ArrayList<TableLayout.Constraint> getConstraints(){
		return rowConstraints;
	}
	
	/**
	 * Sets the selected status of a given Row as well as the selected status of all children of
	 * that Row, and unselects all parents of that Row when unselecting
	 * 
	 * @param r row to change selection status
	 * @param selected whether or not this Row is selected
	 */
	public void setRowSelected(Row r, boolean selected){
		for(Row branch : r.getBranch()){
			if(selected){
				// Only rows registered in this table are marked. Already selected rows are skipped
				// so they are not restyled.
				if(!isSelected(branch) && (rows.get(branch.getId()) != null)){
					branch.setLookSelected();
					selectedRows.add(branch.getId());
				}
			}
			else{
				branch.setLookUnselected();
				selectedRows.remove(branch.getId());
			}
		}
		// Unselecting any row also unselects every ancestor, because a parent counts as selected
		// only with its whole branch.
		if(!selected){
			for(Row ancestor : r.getAncestors()){
				ancestor.setLookUnselected();
				selectedRows.remove(ancestor.getId());
			}
		}

		// The select listener fires on every call, even when nothing changed.
		invokeSelectListener();
	}
	
	public void cleanUpSelected(){
		boolean didRemove = false;
		Iterator<String> iterator = selectedRows.iterator();
		while(iterator.hasNext()){
			String rowId = iterator.next();
			// Drops ids whose rows are no longer registered, such as after clearAllRows, which
			// leaves selectedRows untouched. The listener fires only if something was dropped.
			if(!rows.containsKey(rowId)){
				iterator.remove();
				didRemove = true;
			}
		}
		
		if(didRemove){
			invokeSelectListener();
		}
	}
	
	/**
	 * Marks all rows as not selected.
	 */
	public void clearAllSelectedRows(){
		for(String rowId : selectedRows){
			Row row = rows.get(rowId);
			if(row != null){
				row.setLookUnselected();
			}
		}
		
		// This does not notify the select listener.
		selectedRows.clear();
	}
	
	/**
	 * Adds a column to be multiselectable
	 * 
	 * @param index column index
	 * @return success of action
	 */
	public boolean addMultiSelectColumn(int index){
		return multiSelectColumns.add(index);
	}
	
	/**
	 * Removes a column from multiselect ability
	 * 
	 * @param index column index
	 * @return success of action
	 */
	public boolean removeMultiSelectColumn(int index){
		return multiSelectColumns.remove(index);
	}
	
	/**
	 * Gets the columns that are to be multiselectable
	 * 
	 * @return multiselectColumns
	 */
	public TreeSet<Integer> getMultiSelectColumns(){
		// Returns a copy, so callers cannot change the table's column set.
		return new TreeSet<Integer>(multiSelectColumns);
	}
	
	/**
	 * Indicates if a given column is multiselectable
	 * 
	 * @param index column index
	 * @return multiselect status of the column
	 */
	public boolean containsMultiSelectColumn(int index){
		return multiSelectColumns.contains(index);
	}
	
	/**
	 * Sets all columns indexed in the given Collection
	 * as multiselectable
	 * 
	 * @param multiSelectColumns
	 */
	public void setMultiSelectColumns(Collection<Integer> multiSelectColumns){
		this.multiSelectColumns.clear();
		this.multiSelectColumns.addAll(multiSelectColumns);
	}
	
	/**
	 * De/Activates multiselect mode
	 * 
	 * @param ms whether or not to use multiselect mode
	 */
	public void setMultiSelect(boolean ms){
		multiselectOnly = ms;
	}
	
	/**
	 * Removes all rows from table
	 */
	public void clearAllRows(){
		table.removeAll();
		rows.clear();
		
		// Restarts alternation so the next first row is unshaded, but only when alternation was
		// switched on.
		if(alternateRow != null){
			alternateRow = false;
		}
	}
	
	public ArrayList<String> getSelectedRowIds(){
		return new ArrayList<>(selectedRows);
	}
	
	/**
	 * Returns all rows.
	 * 
	 * @return rows all rows
	 */
	public ArrayList<Row> getRows(){
		return new ArrayList<Row>(rows.values());
	}
	
    /**
	 * Returns the selected FixedTable.Rows
	 * 
	 * @return selectedRows 
	 */
	public ArrayList<Row> getSelectedRows(){
		final ArrayList<Row> selected = new ArrayList<Row>();
		
		for(Row row : rows.values()){
			if(selectedRows.contains(row.getId())){
				selected.add(row);
			}
		}
		
		return selected;
	}
	
	/**
	 * Returns only the root rows of all rows
	 * 
	 * @return roots
	 */
	public ArrayList<Row> getRoots(){
		Set<Row> roots = new LinkedHashSet<Row>();
		
		for(Row row : rows.values()){
			roots.add(row.getRoot());
		}
		
		return new ArrayList<Row>(roots);
	}
	
	/**
	 * Determines if a given row is selected
	 * 
	 * @param r row
	 * @return selected status of row
	 */
	public boolean isSelected(Row r){
		return selectedRows.contains(r.getId());
	}
	
	/**
	 * Gets a Row by a given id.
	 * 
	 * @param rowId
	 * @return row
	 */
	public Row getRow(String rowId){
		return rows.get(rowId);
	}
	
	/**
	 * De/Activates selecting of rows when clicked
	 * 
	 * @param selectable whether or not table should allow rows to selected
	 */
	public void setSelectable(boolean selectable){
		this.selectable = selectable;
	}
	
	public boolean isSelectable(){
		return selectable;
	}

	public void refresh(){
		cleanUpSelected();
	}
	
	/**
	 * Invokes {@link FixedTable.SelectListener} listener for this Table
	 */
	public void invokeSelectListener(){
		if(selectListener != null){
			selectListener.selectChanged(getSelectedRows());
		}
	}
	
	/**
	 * Sets the listener for selected rows
	 * 
	 * @param selectListener
	 */
	public void setSelectListener(SelectListener selectListener){
		this.selectListener = selectListener;
	}
	
	public void invokeCellListener(Row row, int rowNum, int colNum){
	    if(cellListener != null){
	        cellListener.onCellClicked(row, rowNum , colNum);
         }
	}
	
	/**
	 * Sets the listener for cell click events
	 * 
	 * @param cellListener
	 */
	public void setCellListener(CellListener cellListener){
		this.cellListener = cellListener;
	}
	
	/**
	 * Sets the height of this table
	 * 
	 * @param h
	 */
	public void setH(int h){
		this.height = h;
	}
	
	/**
	 * Calculates the preferred size, leaving room for at least three rows
	 * and fitting the widest row, unless a fixed height was set.
	 */
	@Override
	protected Dimension calcPreferredSize() {
		Dimension dim = super.calcPreferredSize();
	      
		// With fewer than three rows, room is kept for three rows plus the header. Example: row
		// height 40 and header 50 give 170. With no rows it is four header heights, so 50 gives
		// 200. These use laid-out heights, which are 0 before the first layout.
		if(rows.size() < 3){
			final int headerHeight = header != null? header.getHeight(): 0;
			if(rows.size() > 0){
				dim.setHeight(Math.max(dim.getHeight(), table.getComponentAt(0).getHeight() * 3 + headerHeight));
			}
			else{
				dim.setHeight(Math.max(dim.getHeight(), headerHeight * 4));
			}
		}
		
		//get the width of all the components in the table and use the width max as the parents width
		int minWidth = 0;
		for(Row r : rows.values()){
			int rowSize = 0;
			
			for(Component c : r.getItems()){
				rowSize += c.getPreferredW();
			}
			
			minWidth = Math.max(minWidth, rowSize);
		}
		// The width is at least the widest row's summed preferred cell widths.
		dim.setWidth(Math.max(dim.getWidth(), minWidth));
		
		if(height != null){
			// A height set by setH overrides everything computed above.
			dim.setHeight(height);
		}
		return dim;
	}
	
   /**
    * Row represents a row of {@link Component}s within a {@link TableLayout}
    */
   public static class Row extends Container {

      private final int m = Utilities.getMargin();
      private final LinkedHashMap<TableLayout.Constraint, Integer> constraintMap = new LinkedHashMap<>();
      private final ArrayList<Component> data = new ArrayList<>();
      private TableLayout layout;
      private final ArrayList<Row> children = new ArrayList<>();
      private boolean singleSelect = false;
      private String id;
      private Row parent;
      private Object object;
      private String type;
      private boolean alternate = false;
      private boolean lookSelected = false;
      private boolean initialized = false;
      private boolean selectable = true;
      private int bgColor = 0xffffff;
      private int fgColor = Utilities.FONT_COLOR;

      /**
       *
       * @param constraints constraints for cells (assumes that constraints are horizontal percentage)
       * @param data
       * @param id
       */
      public Row(TableLayout.Constraint[] constraints, Component[] data, String id, int[] columnSizes) {
         // constraints and columnSizes must have at least data.length entries. Each cell keeps
         // only the width percentage and horizontal alignment of its constraint.
         layout = new TableLayout(1, data.length);
         setLayout(layout);
         this.id = id;
         Collections.addAll(this.data, data);

         ArrayList < Container > cells = new ArrayList();

         for (int i = 0; i < data.length; ++i) {
            TableLayout.Constraint horizontalConstraint = new TableLayout.Constraint()
                    .wp(constraints[i].getWidthPercentage())
                    .ha(constraints[i].getHorizontalAlign());

            int height = data[i].getPreferredH();

            RowCell cell = new RowCell(horizontalConstraint, data[i], columnSizes[i]);
            cells.add(cell);
            constraintMap.put(horizontalConstraint, horizontalConstraint.getWidthPercentage());

            // Outer padding goes only on the first and last cells, so inner cells sit flush.
            if (i == 0) {
               cell.getAllStyles().setPaddingLeft(m);
            }

            if (i == data.length - 1) {
               cell.getAllStyles().setPaddingRight(m);
            }

            add(horizontalConstraint, cell);
         }

         // All cells share one height, so backgrounds line up across the row.
         setSameHeight(cells.toArray(new Container[cells.size()]));
      }

      public Row(TableLayout.Constraint[] constraints, Component[] data, String id, int[] columnSizes, Object object) {
         this(constraints, data, id, columnSizes);
         this.object = object;
      }

      /**
       * Each child is a RowCell holding exactly one data component, which is returned here.
       */
      private ArrayList<Component> getItems() {
         final ArrayList<Component> components = new ArrayList();

         for (Component comp : getChildrenAsList(true)) {
            Container parent = (Container) comp;
            components.add(parent.getChildrenAsList(true).get(0));
         }

         return components;
      }

      /**
       * Indicates whether selecting this Row clears all other selections
       *
       * @return
       */
      public boolean isSingleSelect() {
         return singleSelect;
      }

      private void applyListener(Component cell, ActionListener listener) {
         cell.setFocusable(true);
         cell.setGrabsPointerEvents(true);
         // The listener is applied down the whole cell tree. Whichever nested component grabs the
         // pointer still reports the release.
         cell.addPointerReleasedListener(listener);
         if (cell instanceof Container) {
            for (Component cmp : ((Container) cell).getChildrenAsList(true)) {
               applyListener(cmp, listener);
            }
         }
      }

      /**
       * Adds a {@link ActionListener} to the specified column
       *
       * @param column column index
       * @param listener listener for column
       */
      public void addActionListener(int column, ActionListener listener) {
         //there is only one component in each cell container
         Container cell = (Container) getComponentAt(column);
         applyListener(cell, listener);
      }

      /**
       * Sets whether selecting this Row clears all other selections
       *
       * @param singleSelect
       */
      public void setSingleSelect(boolean singleSelect) {
         this.singleSelect = singleSelect;
      }

      public void setAlternate(boolean alternate) {
         this.alternate = alternate;

         // A selected row keeps its selected background. The shading is applied later by
         // setLookUnselected.
         if (!lookSelected) {
            if (alternate) {
               getAllStyles().setBgColor(Utilities.manipulateColor(bgColor, ALTERNATE_FACTOR));
            } else {
               getAllStyles().setBgColor(0xffffff);
            }

            repaint();
         }
      }

      public void setInit() {
         initialized = true;
      }

      public boolean isInit() {
         return initialized;
      }

      /**
       * Gets the background color of this Row
       *
       * @return the bgColor
       */
      public Integer getBgColor() {
         return bgColor;
      }

      /**
       * Sets the background color for this Row, depending on if the table is currently set alternate
       *
       * @param bgColor the background color to set, can be null for default
       */
      public void setBgColor(Integer bgColor) {
         if (!lookSelected) {
            getAllStyles().setBgColor(bgColor != null ? bgColor
                    : alternate ? 0xf7f8fa : 0xffffff);
         }
         // A null colour is stored as white, but the displayed colour above falls back to the
         // alternate shade when alternating.
         this.bgColor = bgColor != null ? bgColor : 0xffffff;
      }

      /**
       * Sets the foreground color for this Row
       *
       * @param fgColor the foreground color to set
       */
      public void setFgColor(Integer fgColor) {
         this.fgColor = fgColor;
      }

      public void setLookSelected() {
         lookSelected = true;
         getAllStyles().setBgColor(0x53657f);
         getAllStyles().setBgTransparency(255);
         for (int i = 0; i < getComponentCount(); ++i) {
            Component comp = getCell(i);
            setLookSelected(comp, true);
         }

         repaint();
      }

      private void setLookSelected(Component comp, boolean flag) {
         // For a SpanLabel the text style is changed, not the span container's own style.
         if (comp instanceof SpanLabel) {
            SpanLabel span = (SpanLabel) comp;

            final int fgColor = span.getTextAllStyles().getFgColor();
            // Only the default font colour and white are swapped. Custom foreground colours stay
            // as they are on selection.
            if (!flag && fgColor == 0xffffff) {
               span.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
            } else if (flag && fgColor == Utilities.FONT_COLOR) {
               span.getTextAllStyles().setFgColor(0xffffff);
            }

         } else {
            final int fgColor = comp.getStyle().getFgColor();
            if (!flag && fgColor == 0xffffff) {
               comp.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            } else if (flag && fgColor == Utilities.FONT_COLOR) {
               comp.getAllStyles().setFgColor(0xffffff);
            }

            if (comp instanceof Label) {
               Label label = (Label) comp;

               if (flag) {
                  // Tickers run only while the row is selected. A label not yet in a form starts
                  // if its ticker is enabled, because shouldTickerStart needs a form.
                  if (label.shouldTickerStart() || (label.getComponentForm() == null && label.isTickerEnabled())) {
                     label.startTicker();
                  }
               } else if (label.isTickerRunning()) {
                  label.stopTicker();
               }
            }
         }

         if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (Component cmp : cont.getChildrenAsList(true)) {
               setLookSelected(cmp, flag);
            }
         }

      }

      /**
       * This reapplies the alternate shade and bgColor that setAlternate and setBgColor skipped
       * while the row was selected.
       */
      public void setLookUnselected() {
         lookSelected = false;
         getAllStyles().setBgColor(alternate ? Utilities.manipulateColor(bgColor, ALTERNATE_FACTOR) : bgColor);
         getAllStyles().setBgTransparency(255);
         
         for (int i = 0; i < getComponentCount(); ++i) {
            Component comp = getCell(i);
            setLookSelected(comp, false);
         }

         repaint();
      }

      public boolean isSelectable() {
         return selectable;
      }

      public void setSelectable(boolean selectable) {
         this.selectable = selectable;
      }

      public Component getCell(int componentIndex) {
         return ((Container) getComponentAt(componentIndex)).getComponentAt(0);
      }

      /**
       * Gets the children of this Row
       *
       * @return the children
       */
      public ArrayList<Row> getChildren() {
         return children;
      }

      /**
       * Gets all of the relevant children in the hierarchy
       *
       * @return the branch of children
       */
      public ArrayList<Row> getBranch() {
         // This is a depth-first pre-order list that starts with this row.
         ArrayList<Row> descendants = new ArrayList<>();
         descendants.add(this);
         for (FixedTable.Row child : getChildren()) {
            descendants.addAll(child.getBranch());
         }
         return descendants;
      }

      /**
       * Gets all of the direct ancestors of this Row, in order by lowest level first
       *
       * @return the ancestors
       */
      public ArrayList<Row> getAncestors() {
         ArrayList<Row> ancestors = new ArrayList<>();

         FixedTable.Row row = this;

         while (row.getParentRow() != null) {
            row = row.getParentRow();
            ancestors.add(row);
         }

         return ancestors;
      }

      public boolean isDescendant(FixedTable.Row descendant) {
         return getBranch().contains(descendant);
      }

      /**
       * This is true also when the row passed is this row itself.
       */
      public boolean isAncestor(FixedTable.Row row) {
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

      /**
       * Gets the parent Row of this Row
       *
       * @return the parent
       */
      public Row getParentRow() {
         return parent;
      }

      /**
       * Gets the root Row of this {@link FixedTable.Row}
       *
       * @return the root
       */
      public Row getRoot() {
         Row root = this;

         while (root.getParentRow() != null) {
            root = root.getParentRow();
         }

         return root;
      }

      /**
       * Sets the parent Row of this Row and adds this Row to the parent's children
       *
       * @param parent the parent Row to set to
       */
      public void setParent(Row parent) {
         this.parent = parent;
         // parent must not be null. The row is not removed from an earlier parent's children, and
         // calling this twice adds it twice.
         parent.children.add(this);
      }

      /**
       * Sets the type of this Row so it can be defined visually
       *
       * @param type
       */
      public void setType(String type) {
         this.type = type;
      }

      /**
       * Gets the type set for this Row
       *
       * @return the type
       */
      public String getType() {
         return type;
      }

      /**
       * Sets the id of this Row
       *
       * @param id id of Row
       */
      public void setId(String id) {
         this.id = id;
      }

      /**
       * Gets the id of this Row
       *
       * @return id of Row
       */
      public String getId() {
         return id;
      }

      public void setObject(Object object) {
         this.object = object;
      }

      public Object getObject() {
         return object;
      }
      
      public class RowCell extends Container {

         Dimension dim = new Dimension(0, 0);
         TableLayout.Constraint constraint;
         final int width;

         public RowCell(TableLayout.Constraint constraint, Component data, int width) {
            this.constraint = constraint;

            int ha = constraint.getHorizontalAlign();

            dim.setWidth(width);
            setLayout(new FlowLayout(ha, Component.CENTER) {
               @Override
               public Dimension getPreferredSize(Container parent) {
                  Dimension dim = new Dimension();
                  int parentWidth = parent.getWidth();
                  // A cell that is unlaid (width 0) or wider than the display is invalidated so
                  // that the next layout pass corrects it.
                  if (parentWidth == 0 || parentWidth > Display.getInstance().getDisplayWidth()) {
                     parent.invalidate();
                  }
                  int width = 0;
                  int height = 0;
                  int w = 0;
                  int numOfcomponents = parent.getComponentCount();
                  Style parentStyle = parent.getStyle();
                  int parentPadding = parentStyle.getHorizontalPadding();
                  for (int i = 0; i < numOfcomponents; i++) {
                     Component cmp = parent.getComponentAt(i);
                     height = Math.max(height, cmp.getPreferredH() + cmp.getStyle().getMarginTop() + cmp.getStyle().getMarginBottom());
                     int prefW = cmp.getPreferredW() + cmp.getStyle().getHorizontalMargins();
                     w += prefW;
                     // A wrap adds another line's height once the running width exceeds the space
                     // inside the padding, but never for the first component. Example: 100 free
                     // and two components 60 wide give two lines.
                     if (parentWidth > parentPadding && (w > parentWidth - parentPadding && i > 0)) {
                        // line change needed
                        height += cmp.getPreferredH() + cmp.getStyle().getMarginTop() + cmp.getStyle().getMarginBottom();
                        width = Math.max(w, width);
                        w = prefW;
                     }
                  }
                  width = Math.max(w, width);
                  dim.setWidth(width + parent.getStyle().getPaddingLeftNoRTL() + parent.getStyle().getPaddingRightNoRTL());
                  dim.setHeight(height + parent.getStyle().getPaddingTop() + parent.getStyle().getPaddingBottom());
                  return dim;
               }
            });
            add(data);

            getAllStyles().setPaddingTop(m);
            getAllStyles().setPaddingBottom(m);

            this.width = width;
         }

         @Override
         public Dimension calcPreferredSize() {
            Dimension calc = getLayout().getPreferredSize(this);
            // The preferred size is computed once and its width pinned to the column size. Only
            // the height is refreshed on each call.
            if (dim.getHeight() == 0) {
               dim = super.calcPreferredSize();
               dim.setWidth(width);
            }
            dim.setHeight(calc.getHeight());
            return dim;
         }

      }
   }

   public static Font getFont() {
      return font;
   }
	
}
