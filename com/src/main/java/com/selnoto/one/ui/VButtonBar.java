/*
 * Arranges a set of buttons into a centred grid that fills row by row. When the columns don't fit
 * the available width, the grid is split into pages that a double-arrow button steps through. The
 * bar holds a border-layout container with the button grid in the centre and the next button on
 * the east side. The nested layout reads the bar's shared fields (buttons, fixedWidth, margin,
 * pageNumber, page) and writes back buttonWidth, rowHeight and maxPages. nextPage moves pageNumber
 * and raises the page flag so that the next layout pass recomputes even though size and child
 * count are unchanged.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

import java.util.ArrayList;
import java.util.List;

public class VButtonBar extends Container {
    
    private final int baseMargin = Utilities.getMargin();
    private SelnotoButton nextButton= new SelnotoButton.Builder()
        .setIcon("arrow-right-double") 
        .setFontColor(Utilities.FONT_COLOR)
        .setBgColor(0xffffff)
        .setBorderColor(Utilities.FONT_COLOR)
        .setBorderThickness(1)
        .setMargin(0, 0, baseMargin, 0)
        .build();
    /**
     * Kept so that calculate can measure the buttons again on every pass; sizes come from this
     * array, not from the grid's current children.
     */
    private Component[] buttons = null;
    private Container buttonContainer = new Container(new VButtonBarLayout());

    private Integer fixedWidth = null;
    private int buttonWidth = 0;
    private int rowHeight = 0;
    /**
     * Half the base margin is added on each side of every cell. Each button is later sized to its
     * cell minus both margins, so neighbouring buttons end up a full base margin apart.
     */
    private int margin = baseMargin / 2;
    
    private int pageNumber = 1;
    private int maxPages= 1;
    /**
     * Set by nextPage and cleared by layoutContainer; it forces one recomputation when only the
     * page has changed.
     */
    private boolean page = false;

    public VButtonBar(Component... buttons) {
        super(BoxLayout.xCenter());

        this.buttons = buttons;
        Container container = new Container(new BorderLayout());
        // Pixel units make the margins set on this button here and in the layout match the pixel
        // widths that calculate subtracts.
        nextButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        nextButton.addActionListener( ev -> this.nextPage());
        // Starts hidden; layoutContainer shows it only once more than one page is needed.
        nextButton.setHidden(true);
        buttonContainer.addAll(buttons);
        if (buttons.length > 0) {
            for (Component button : buttons) {
                // Every cell takes the tallest and widest button plus a margin on each side, so
                // all cells share one size.
                rowHeight = Math.max(button.getPreferredH() + 2 * margin, rowHeight);
                buttonWidth = Math.max(button.getPreferredW() + 2 * margin, buttonWidth);
            }
        }

        container.add(BorderLayout.CENTER, buttonContainer);
        container.add(BorderLayout.EAST,nextButton);
        add(container);
    }

    public VButtonBar(ArrayList<Component> buttons) {
        this(buttons.toArray(new Component[buttons.size()]));
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }
    
    public List<Component> getButtons(){
        return buttonContainer.getChildrenAsList(true); 
    }
    
    /**
     * Wraps from the last page back to the first: with 3 pages the sequence is 1, 2, 3, 1.
     */
    private void nextPage() {
        if (this.pageNumber == this.maxPages) {
            this.pageNumber = 1;
        } else {
            this.pageNumber++;
        }
        
        this.page = true;
        // Without the page flag, layoutContainer would see an unchanged size and child count and
        // skip the new page.
        this.revalidate();    
    }
    
    /**
     * Lays the buttons out in a grid filled row by row, split into pages of
     * columns that the next button cycles through.
     */
    public class VButtonBarLayout extends FlowLayout {

        private Container parent;
        private Dimension parentSize;
        private Dimension pSize = new Dimension();
        
        private int numOfcomponents;
        private int width, height;
        private int maxRows;
        private int maxColsPerPage;
        private int colCount;
        private int rowCount;

        /**
         * Derives the cell size, grid dimensions and page count from the buttons and the available
         * space. Example: 10 buttons, margin 5, rowHeight 60, height 110, buttonWidth 110, width
         * 300. maxRows = (110+10)/60 = 2 and maxColsPerPage = 310/110 = 2. colCount = ceil(10/2) =
         * 5, rowCount = ceil(10/5) = 2 and maxPages = ceil(5/2) = 3.
         */
        private void calculate() {
            buttonWidth = 0;
            rowHeight = 0;
            
            for (Component button : buttons) {
                rowHeight = Math.max(button.getPreferredH() + 2 * margin, rowHeight);
                buttonWidth = Math.max(button.getPreferredW() + 2 * margin, buttonWidth);
            }
            Style style = parent.getStyle();
            numOfcomponents = parent.getComponentCount();

            if (fixedWidth == null) {
                width = parent.getWidth() > 0 ?
                        parent.getWidth() - parent.getSideGap() - style.getPaddingRightNoRTL() - style.getPaddingLeftNoRTL() :
                        Display.getInstance().getDisplayWidth();
            } else {
                width = fixedWidth;
            }
            
            // A shown next button takes its width and margins away from the grid until it is laid
            // out beside it; from then on the grid's width already leaves the button out.
            if (nextButton.getPreferredW() > 0 && nextButton.getWidth() == 0) {
                width -= (nextButton.getPreferredW() + nextButton.getStyle().getHorizontalMargins());
            }

            // Clamps so that a button wider than the bar still gives exactly one column, since
            // (width + 2*margin) / buttonWidth then equals 1.
            if (buttonWidth > (width + margin * 2)) {
                buttonWidth = (width + margin * 2);
            }
            
            height = parent.getHeight() > 0 ? 
                    parent.getHeight() - parent.getBottomGap() - style.getPaddingTop() - style.getPaddingBottom() :
                    Utilities.getDisplayHeight(false);

            // At least one row even when a single row is taller than the space; -1 only when no
            // button has any height.
            maxRows = rowHeight > 0 ? Math.max(1, (int) Math.floor((height + margin * 2) / (double) rowHeight)) : -1;
            maxColsPerPage = buttonWidth > 0 ? (int) Math.floor((width + margin * 2) / (double) buttonWidth)  : -1;
            colCount = (int) Math.ceil(numOfcomponents / (double) maxRows);
            rowCount = (int) Math.ceil(numOfcomponents / (double) colCount);
            maxPages = (int) Math.ceil(colCount / (float) maxColsPerPage);
        }
        
        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;
            // Recomputes only when the child count or container size changed, or a page turn was
            // requested; otherwise the earlier positions stay.
            if (parent.getComponentCount() != numOfcomponents || parentSize == null || parent.getWidth() != parentSize.getWidth() || parent.getHeight() != parentSize.getHeight() || VButtonBar.this.page) {
                VButtonBar.this.page = false;
                parentSize = new Dimension(parent.getWidth(), parent.getHeight());
                calculate();
                if (maxPages > 1) {
                    // A preferred width of zero is taken as the button still being hidden. Showing
                    // it and calculating again lets calculate take the button's width out of the
                    // grid.
                    if ((nextButton.getPreferredW() == 0)) {
                        nextButton.setHidden(false);
                        nextButton.getAllStyles().setMargin(0, 0, Utilities.getMargin(), 0);
                    }

                    calculate();
                } else if (nextButton.getPreferredW() > 0) {
                    nextButton.setHidden(true);
                    nextButton.getAllStyles().setMargin(0, 0, 0, 0);
                    nextButton.setSize(new Dimension());
                    calculate();
                }
                
                // A resize can lower the page count, so the current page is pulled back onto the
                // last existing page.
                if (pageNumber > maxPages && maxPages > 0) {
                    pageNumber = maxPages;
                }
                
                int cols = Math.min(maxColsPerPage, colCount);
                // Centres the page's columns. In the example, cols = 2 gives initX = 150 - (110 -
                // 5) = 45, so the columns start at x = 45 and x = 155.
                int initX = width / 2 - ((cols * buttonWidth  / 2) - margin);
              
                // Components on earlier pages are collapsed
                for (int i = 0; i < maxColsPerPage * rowCount * (pageNumber - 1); i++) {
                    parent.getComponentAt(i).setSize(new Dimension()); 
                }
                    

                // Each page holds maxColsPerPage * rowCount buttons. In the example that is 4, so
                // page 2 covers indices 4 to 7, and index 6 lands at column 0, row 1.
                for (int i = maxColsPerPage * rowCount * (pageNumber - 1); i < numOfcomponents && i < maxColsPerPage * rowCount * pageNumber; i++) {
                    Component cmp = parent.getComponentAt(i);

                    // The button fills its cell minus the margin on each side, leaving the gap
                    // between neighbours.
                    cmp.setWidth(buttonWidth - margin * 2);
                    cmp.setHeight(rowHeight - margin * 2);
                    
                    int index = i - maxColsPerPage * rowCount * (pageNumber - 1);
                    int col = index % cols;
                    int row = (int) Math.floor(index / (double) cols);
                    int y = row * rowHeight;
                    int x = initX + col * buttonWidth;

                    cmp.setX(x);
                    cmp.setY(y);
                }
                
                // Components on later pages are collapsed
                for (int i = maxColsPerPage * rowCount * pageNumber; i < numOfcomponents; i++) {
                    parent.getComponentAt(i).setSize(new Dimension()); 
                }
                
            }
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // The same Dimension object is changed and returned on every call rather than a new
            // one.
            Dimension dim = pSize;

            if (parentSize == null || parent.getWidth() != parentSize.getWidth() || parent.getHeight() != parentSize.getHeight()) {
                this.parent = parent;
                calculate();
            }
            
            // Stacked rows minus the outer margins of the top and bottom cells.
            int height = rowCount > 0 ? rowCount * rowHeight - margin * 2 : Utilities.getDisplayHeight(false); 
            // Without a fixed width, the preferred width asks for all buttons on one row;
            // layoutContainer then folds them into pages to fit the width actually given.
            int width = (fixedWidth != null) ? this.width : (colCount > 0) ?  numOfcomponents * buttonWidth - margin * 2: Display.getInstance().getDisplayWidth();
            if (nextButton.getPreferredW() > 0) {
                width += (nextButton.getPreferredW() + nextButton.getStyle().getHorizontalMargins());
            }

            dim.setWidth(width + parent.getStyle().getPaddingLeftNoRTL() + parent.getStyle().getPaddingRightNoRTL());
            dim.setHeight(height + parent.getStyle().getPaddingTop() + parent.getStyle().getPaddingBottom());
            pSize = dim;
            return dim;
        }

    }
}
