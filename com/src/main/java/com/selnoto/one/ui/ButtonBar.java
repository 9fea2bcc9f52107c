/*
 * Arranges components as a grid of equal cells inside an inner container, and pages through them
 * when they do not fit, with a next arrow to the east and an optional previous arrow to the west.
 * setButtons records the largest preferred cell size. ButtonBarLayout then derives columns, column
 * width, rows per page and page count from the available space. It places only the current page's
 * components and gives all others a zero size. nextPage, prevPage and openToComponent change
 * pageNumber and set the page flag, so the next layout pass recomputes even when the size is
 * unchanged.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

import java.util.ArrayList;

public class ButtonBar<T extends Component> extends Container{
    private final ButtonBarLayout layout = new ButtonBarLayout();
    protected Container buttonContainer = new Container();
    protected Component[] buttons = {};
    protected SelnotoButton.Group group;
    protected Component nextButton;
    protected Component prevButton;
    /**
     * Half the global margin; each cell keeps one margin on every side, so neighbouring cells are
     * 2 margins apart.
     */
    protected int margin = Utilities.getMargin() / 2;
    protected int rowCount = 0;
    /**
     * Stays -1 until the first layout pass computes it, and getColumns returns it as is.
     */
    protected int colCount = -1;
    protected int minRowHeight = 0;        
    protected int colWidth = 0;        
    /**
     * One-based; nextPage and prevPage wrap it around between 1 and maxPages.
     */
    protected int pageNumber = 1;
    protected int maxPages = 1;
    /**
     * Rows shown per page; each calculate recomputes it from the height or maxRows, then lowers it
     * to rowCount when fewer rows exist.
     */
    protected Integer maxRowsPerPage = null;
    protected int buttonWidth = -1;
    protected int buttonColor;
    protected int fontColor;
    private boolean paging = true;
    private int width;        
    /**
     * The fraction of a pixel each column loses to flooring colWidth, spread across cells during
     * layout.
     */
    private float remainderX;        
    private Integer fixedWidth;
    private Integer fixedHeight;
    private Integer fixedCols;
    private boolean fillHeight;
    /**
     * When set, replaces the height-based rows per page and caps the preferred height.
     */
    protected Integer maxRows = null;
    /**
     * Upper bound on computed columns; it is ignored when fixedCols is set.
     */
    protected int maxCols = 30;
    protected int maxHeight = 2000;
    /**
     * Set by page changes to force the next layoutContainer pass to recompute even though the size
     * is unchanged.
     */
    private boolean page;

    public ButtonBar() {
        SelnotoButton nxtButton =  new SelnotoButton.Builder()
                .setIcon("arrow-right-double").build();
        nxtButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        nxtButton.addActionListener(ev -> nextPage());
        nxtButton.setHidden(true);
        nextButton = nxtButton;

        setLayout(new BorderLayout());
        buttonContainer.setLayout(layout);
        add(BorderLayout.CENTER, buttonContainer);
        add(BorderLayout.EAST, nextButton);
    }

    public ButtonBar(T... buttons) {
        this();
        setButtons(buttons);
    }

    public ButtonBar(ArrayList<T> buttons) {
        this();
        setButtons(buttons);
    }
    
    /**
     * Only empties the container; the buttons array, group and measured sizes keep their values,
     * so get and setGroup still see the old buttons.
     */
    public void clearButtons() {
        buttonContainer.removeAll();
    }
    
    /**
     * Each component is detached from any former parent before being added. buttonWidth and
     * minRowHeight become the largest preferred width and height plus 2 margins, so a 100x40
     * button with margin 5 gives 110 and 50.
     */
    public void setButtons(Component... buttons) {
        empty();
        this.buttons = buttons;

        // Component.setSameSize ties the buttons to one preferred size, so all cells share
        // dimensions.
        setSameSize(buttons);

        for(Component button : buttons) {
            button.remove();
            buttonContainer.add(button);
        }

        minRowHeight = 0;
        buttonWidth = 0;

        if (buttons.length > 0) {
            // determine maximum row height and width from set buttons.
            for (Component button : buttons) {
                minRowHeight = Math.max(button.getPreferredH() + 2 * margin, minRowHeight);
                buttonWidth = Math.max(button.getPreferredW() + 2 * margin, buttonWidth);
            }
        }
    }
    
    public void setButtons(ArrayList<T> buttons) {
        Component[] array = buttons.toArray(new Component[buttons.size()]);
        setButtons(array);
    }

    public Component[] getButtons() {
        return buttons;
    }

    /**
     * Does nothing when no buttons were set, leaving pageNumber as it is.
     */
    public void empty() {
        if(buttons != null && buttons.length > 0){
            buttonContainer.removeAll();
            nextButton.setHidden(true);
            nextButton.getAllStyles().setMargin(0, 0, 0, 0);
            pageNumber = 1;
            revalidate();
        }
    }
    
    /**
     * Returns null for an index outside the buttons array.
     */
    public Component get(int index){
        
        Component button = null;
        
        if(buttons != null && index < buttons.length && index >= 0){
            button = buttons[index];
        }
        
        return button;
    }

    /**
     * Only SelnotoButton entries can be selected; group is assigned only by setGroup, which must
     * have run first.
     */
    public void setSelected(int index){
        
        Component cmp = get(index);
        
        if(cmp instanceof SelnotoButton){
            group.setSelected((SelnotoButton)cmp);
        }
    }
    
    /**
     * Builds the group from the SelnotoButton entries alone and skips other components.
     */
    public void setGroup() {
        ArrayList<SelnotoButton> selnotoButtons = new ArrayList<>();
        
        if(buttons != null){
            for (Component cmp : buttons) {
                if(cmp instanceof SelnotoButton){
                    selnotoButtons.add((SelnotoButton)cmp);
                }
            }
        }
        
        group = new SelnotoButton.Group(selnotoButtons);
    }

    public SelnotoButton.Group getGroup() {
        return group;
    }

    /**
     * True only while the next arrow is visible and the first page is showing.
     */
    public boolean getPaging() {
        return !nextButton.isHidden() && pageNumber == 1;
    }

    /**
     * The west arrow starts hidden; calculate shows it only when there are more than two pages.
     */
    public void setPrevButtonEnabled(boolean prevButtonEnabled) {
        if (prevButtonEnabled) {
            prevButton = new SelnotoButton.Builder()
                    .setIcon("arrow-left-double").addActionListener(ev -> prevPage()).build();
            prevButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            prevButton.setHidden(true);
            add(BorderLayout.WEST, prevButton);
        } else if (prevButton != null) {
            prevButton.remove();
            prevButton = null;
        }
    }

        
    /**
     * Returns to the first page; calculate may still hide or show the arrow again depending on the
     * page count.
     */
    public void setPaging(boolean paging) {
        pageNumber = 1;
        this.paging = paging;
        nextButton.setHidden(!paging);
    }
    

    public int getButtonColor() {
        return buttonColor;
    }
    
    public int getFontColor() {
        return fontColor;
    }
    
    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getColumns(){
        return colCount;
    }

    public int getMaxColumns() {
        return maxCols;
    }

    public void setColumns(int maxCols) {
        this.maxCols = maxCols;
    }

    public void setFixedColumns(Integer fixedCols) {
        this.fixedCols = fixedCols;
    }

    public int getRows(){
        return rowCount;
    }

    /**
     * Falls back to the computed row count when no maximum was set.
     */
    public int getMaxRows() {
        return maxRows != null ? maxRows : rowCount;
    }

    public void setRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * From the first page it wraps to the last, so with 3 pages the order is 1, 3, 2, 1.
     */
    protected void prevPage() {
        if(pageNumber == 1) {
            pageNumber = maxPages;
        } else{
            pageNumber--;
        }
        page = true;
        revalidate();
    }

    /**
     * From the last page it wraps to the first, so with two pages next alone reaches both.
     */
    protected void nextPage() {
        if(pageNumber == maxPages) {
            pageNumber = 1;
        } else {
            pageNumber++;
        }
        page = true;
        revalidate();
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public void setFixedHeight(int fixedHeight) {
        // Negative heights are clamped to 0.
        this.fixedHeight = Math.max(0, fixedHeight);
    }

    public void setFillHeight(boolean fillHeight) {
        this.fillHeight = fillHeight;
    }

    /**
     * A component not in the container gives index -1 and is ignored.
     */
    public void openToComponent(Component cmp) {
        int index = buttonContainer.getComponentIndex(cmp);
        if(index != -1) {
            layout.openToIndex(index);
        }
    }

    /**
     * Grid layout for buttonContainer; it reads and writes the outer bar's fields, so rows,
     * columns and pages are shared with the paging methods.
     */
    public class ButtonBarLayout extends FlowLayout {
        private Container parent;        
        private int numOfcomponents;
        private int height;
        private Dimension parentSize;
        /**
         * Cached preferred size; the same instance is refilled and returned on each call.
         */
        private Dimension pSize = new Dimension();


        /**
         * Derives the grid for the current width, with at least 1 column and at most the component
         * count and maxCols. Width 500, margin 5, buttonWidth 110 and 10 components give
         * floor(510/110)=4 columns, 470 usable pixels, colWidth 117, remainderX 0.5 and 3 rows;
         * with 2 rows per page that makes 2 pages. Two margins are added to the width because the
         * outer cells need no outer gap.
         */
        private void calculateWithWidth(){
            if (fixedCols != null) {
                colCount = fixedCols;
            } else {
                colCount = Math.max((int) Math.floor((float) (width + margin * 2) / buttonWidth), 1);
                colCount = Math.min(Math.min(colCount, parent.getComponentCount()), maxCols);
            }
            int realEstate = width - 2 * margin * (colCount - 1);
            // When one button's content is wider than the whole width, the column takes the full
            // width.
            colWidth = buttonWidth - margin * 2 > width ?  width : (int) Math.floor((float) realEstate / colCount);
            rowCount = (int) Math.ceil((float) numOfcomponents / colCount);
            // Rows per page never exceed the rows that exist; a null limit means everything fits
            // on one page.
            if (maxRowsPerPage == null || rowCount < maxRowsPerPage) {
                maxRowsPerPage = rowCount;
            }

            remainderX = ((float) realEstate / colCount) - colWidth;
            maxPages = (int) Math.ceil((float)rowCount / maxRowsPerPage);
        }
        
        /**
         * Measures the usable height and width, then fits the grid. When there is more than one
         * page and paging is on, it adds the arrows and recomputes the grid after each arrow takes
         * space.
         */
        private void calculate() {
            Style s = parent.getStyle();
            numOfcomponents = parent.getComponentCount();

            if (fixedHeight == null) {
                // Before the container has a height, the display height is used.
                height = parent.getHeight() > 0 ? parent.getHeight() - parent.getBottomGap() -
                        s.getPaddingTop() - s.getPaddingBottom() :
                        Utilities.getDisplayHeight(false);
            } else {
                height = fixedHeight;
            }

            // The extra 2 margins allow for the last row needing no trailing gap: height 290,
            // margin 5 and minRowHeight 50 give 300/50 = 6 rows. A null result lets
            // calculateWithWidth fall back to all rows.
            maxRowsPerPage = minRowHeight > 0 ? (int) Math.floor((height + margin * 2) / minRowHeight) : null;
            if (maxRows != null) {
                maxRowsPerPage = maxRows;
            }

            if (fixedWidth == null) {
                width = parent.getWidth() > 0 ? parent.getWidth() - parent.getSideGap() -
                        s.getPaddingRightNoRTL() - s.getPaddingLeftNoRTL() : Display.getInstance().getDisplayWidth();
            } else {
                width = fixedWidth;
            }

            calculateWithWidth();

            if (maxPages > 1 && paging) {
                if (nextButton.getPreferredW() == 0) {
                    nextButton.setHidden(false);
                    nextButton.getAllStyles().setMargin(0, 0, Utilities.getMargin(), 0);
                    invalidate();
                }

                // With a fixed width the parent's size plays no part, so the arrow's width and 2
                // margins are taken out here before the grid is recomputed.
                if (nextButton.getPreferredW() == 0 || fixedWidth != null) {
                    width = width - margin * 2 - nextButton.getPreferredW();
                }

                calculateWithWidth();

                if (prevButton != null) {
                    // The previous arrow only appears from three pages up, because with two pages
                    // the wrapping next arrow already reaches both.
                    if(maxPages > 2) {
                        if(prevButton.getPreferredW() == 0) {
                            prevButton.setHidden(false);
                            prevButton.getAllStyles().setMargin(0, 0, 0 , Utilities.getMargin());
                            invalidate();
                        }
                    } else if(prevButton.getPreferredW() > 0) {
                        prevButton.setHidden(true);
                        prevButton.getAllStyles().setMargin(0, 0, 0 , 0);
                        prevButton.setSize(new Dimension());
                        invalidate();
                        calculateWithWidth();
                    }
                }

                if (prevButton != null && maxPages > 2 && (prevButton.getPreferredW() == 0 || fixedWidth != null)) {
                    width = width - margin * 2 - prevButton.getPreferredW();
                    calculateWithWidth();
                }
            } else {
                // With one page, or with paging off, both arrows are hidden and given zero margin
                // and size so they take no room.
                if(nextButton.getPreferredW() > 0) {
                    nextButton.setHidden(true);
                    nextButton.getAllStyles().setMargin(0, 0, 0, 0);
                    nextButton.setSize(new Dimension());
                    invalidate();
                }

                if(prevButton != null && prevButton.getPreferredW() > 0) {
                    prevButton.setHidden(true);
                    prevButton.getAllStyles().setMargin(0, 0, 0, 0);
                    prevButton.setSize(new Dimension());
                    invalidate();
                }
            }
        }

        /**
         * Grows buttonWidth when any child now prefers more than a cell's content width, and
         * reports it so a relayout happens. It sits last in the condition in layoutContainer, so
         * it only runs when nothing earlier already forced a relayout.
         */
        private boolean isSmallerThanPreferred() {
            boolean isSmallerThanPreferred = false;
            for (Component cmp : parent.getChildrenAsList(true)) {
                if(cmp.getPreferredW() > buttonWidth - margin * 2) {
                    buttonWidth = cmp.getPreferredW() + margin * 2;
                    isSmallerThanPreferred = true;
                }
            }
            return isSmallerThanPreferred;
        }

        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;
            Style s = parent.getStyle();
            
            // Positions are recomputed only on the first pass, when the child count or container
            // size changes, after a page change, or when a child outgrew its cell; otherwise the
            // earlier bounds stay.
            if(parentSize == null ||
               parent.getComponentCount() != numOfcomponents   ||
               parent.getWidth() != parentSize.getWidth()      ||
               parent.getHeight() != parentSize.getHeight()    ||
               page                                            ||
               isSmallerThanPreferred()){
                page = false;
                parentSize = new Dimension(parent.getWidth(), parent.getHeight());
                numOfcomponents = parent.getComponentCount();
                if (numOfcomponents > 0) {
                    calculate();

                    // Clamps the page after components were removed, so page 3 of what is now 2
                    // pages becomes page 2.
                    if(pageNumber > maxPages && maxPages > 0) {
                        pageNumber = maxPages;
                    }

                    // Components on earlier pages get a zero size so they are not drawn; the loop
                    // after placement does the same for later pages.
                    for (int i = 0; i < maxRowsPerPage * colCount * (pageNumber - 1); i++) {
                        parent.getComponentAt(i).setSize(new Dimension());
                    }

                    int rowHeight = minRowHeight;
                    float remainderY = 0;
                    float extraX = 0;
                    float extraY = 0;
                    int addY = 0;

                    // Stretches rows to fill the height: height 290, margin 5 and 7 rows give
                    // 300/7, so rows of 42 with 0.857 of a pixel left over per row, added back
                    // through addY.
                    if (fillHeight) {
                        rowHeight =  (int) Math.floor((double) (height + margin * 2) / maxRowsPerPage);
                        remainderY = ((float) (height + margin * 2) / maxRowsPerPage) - rowHeight;
                    }
                    // position components normally.
                    for (int i = maxRowsPerPage * colCount * (pageNumber - 1);
                         i < numOfcomponents && i < maxRowsPerPage * colCount * pageNumber; i++) {

                        int cmpWidth = colWidth;
                        int cmpHeight = rowHeight;
                        // Leftover fractions of a pixel accumulate across cells and widen a cell
                        // by one pixel each time they reach 1.
                        extraX += remainderX;
                        if (extraX >= 1) {
                            extraX-=1;
                            cmpWidth++;
                        }
                        // Vertical leftovers are added once per row, at its first cell.
                        if (i % colCount == 0) {
                            extraY += remainderY;
                            if(extraY >= 1) {
                                extraY-=1;
                                addY++;
                            }
                        }

                        Component cmp = parent.getComponentAt(i);
                        cmp.setWidth(cmpWidth);
                        // The cell's height leaves a gap of 2 margins below it before the next
                        // row.
                        cmp.setHeight(cmpHeight - margin * 2);
                        // The page's first index is a multiple of colCount, so the absolute index
                        // gives the right column, while the row counts from the page start. With 4
                        // columns and 8 per page, index 9 on page 2 is row 0, column 1.
                        int col = i % colCount;
                        int row = (int) Math.floor((double)(i - maxRowsPerPage * colCount * (pageNumber - 1)) / colCount);
                        int cmpX = s.getPaddingLeftNoRTL() + col * (colWidth + margin * 2) ;
                        int cmpY = s.getPaddingTop() + row * cmpHeight + addY;
                        cmp.setX(cmpX);
                        cmp.setY(cmpY);
                    }

                    for (int i = maxRowsPerPage * colCount * pageNumber;
                         i < numOfcomponents; i++) {
                        parent.getComponentAt(i).setSize(new Dimension());
                    }
                }
            }
        }

        /**
         * Works out the page holding index, so 8 per page and index 9 give page 2, and relays out
         * only when that page differs. It relies on maxRowsPerPage and colCount from an earlier
         * layout pass, and callSerially moves the change to a later EDT cycle.
         */
        private void openToIndex(int index) {
            Display.getInstance().invokeWithoutBlocking(() -> {
                Display.getInstance().callSerially(() -> {
                    int p = (int) Math.floor(index / ((double)maxRowsPerPage * colCount)) + 1;
                    if(p != pageNumber) {
                        pageNumber = p;
                        page = true;
                        revalidate();
                    }
                });

            });
        }

        
        /**
         * Recomputes the grid only when the container size differs from the one recorded at the
         * last layout; this method does not record the size itself.
         */
        @Override
        public Dimension getPreferredSize(Container parent) {

            Dimension dim = pSize;
            if (parentSize == null ||
               parent.getWidth() != parentSize.getWidth()   ||
               parent.getHeight() != parentSize.getHeight()) {

                this.parent = parent;
                calculate();

                // Before setButtons has measured anything, the first button's height plus 2
                // margins sets the row height.
                if(minRowHeight <= 0 && buttons != null && buttons.length > 0) {
                    minRowHeight = buttons[0].getPreferredH() + 2 * margin;
                }
            }

            // Height is rows times row height less the trailing gap, with rows capped by maxRows;
            // 3 rows of 50 with margin 5 give 140.
            int height = fixedHeight != null ? fixedHeight :
                         maxRows != null ? Math.max(0, (Math.min(maxRows, rowCount) * minRowHeight) - margin * 2): Math.max(0, (rowCount * minRowHeight) - (margin * 2));
            // Without a fixed width, the preferred width puts all buttons in one row: 4 buttons
            // with buttonWidth 110 and margin 5 give 4*100+3*10=430. With a fixed width the
            // computed width is used, which may already exclude arrow space.
            int w = fixedWidth != null ? width:
                    (buttonWidth - margin * 2) * parent.getComponentCount() + ((margin * 2) * Math.max(0, parent.getComponentCount() - 1));
            dim.setWidth(w + parent.getStyle().getPaddingLeftNoRTL() + parent.getStyle().getPaddingRightNoRTL());
            dim.setHeight(height + parent.getStyle().getPaddingTop() + parent.getStyle().getPaddingBottom());
            pSize = dim;
            return dim;
        }
    }
}
