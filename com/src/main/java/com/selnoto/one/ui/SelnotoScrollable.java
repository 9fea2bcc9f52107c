/*
 * Vertical box container that scrolls by touch and through optional up and down buttons. Each
 * button is enabled only while scrolling in its direction is possible. Button states are refreshed
 * after every scroll, revalidate and height change, and setScrollY clamps to the largest valid
 * offset.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BoxLayout;

public class SelnotoScrollable extends Container {
    private SelnotoButton scrollUp;
    private SelnotoButton scrollDown;
    private boolean deinit;
    
    public SelnotoScrollable() {
        super(BoxLayout.y());
        setScrollableY(true);
        setScrollVisible(false);
    }
    
    public void setScrollUp(SelnotoButton scrollUp) {
        this.scrollUp = scrollUp;
        scrollUp.addActionListener((ev) -> scrollUp());
        updateScrollUp();
        // In MOBILE mode the button stays wired but hidden.
        if (FormManager.getMode() == FormManager.MOBILE) {
            scrollUp.setHidden(true);
        }
    }
        
    
    public void setScrollDown(SelnotoButton scrollDown) {
        this.scrollDown = scrollDown;
        scrollDown.addActionListener((ev) -> scrollDown());
        updateScrollDown();
        if (FormManager.getMode() == FormManager.MOBILE) {
            scrollDown.setHidden(true);
        }
    }
    
     public void scrollUp() {
        // Scrolls up one viewport height; with scrollY 700 and height 500 the target is 200, and
        // with scrollY 400 the target would be -100 and snaps to 0.
        int scrollPos = getScrollY() - getHeight();
        if (scrollPos <= 1) {
            scrollPos = 0;
        }
        scrollTo(scrollPos);
    }
    
    public void scrollDown() {
        // scrollRectToVisible scrolls just far enough to make the point visible, bringing a point
        // below the view to the bottom edge. The target is therefore two heights ahead to move one
        // page: with scrollY 0 and height 500, target 1000 leaves scrollY at 500.
        int scrollPos = getScrollY() + (getHeight() * 2);
        if (scrollPos > getLayoutHeight()) {
            scrollPos = getLayoutHeight();
        }
        scrollTo(scrollPos);
    }
        
    private void updateScrollUp() {    
        // Offsets up to 1 count as the top.
        if(getScrollY() <= 1) {
            scrollUp.setEnabled(false);
        } else {
            scrollUp.setEnabled(true);
        }
    }
        
    private void updateScrollDown()  {
        // For example, with layout height 1500 and height 500, the button turns off at scrollY
        // 1000.
        if(getScrollY() >= getLayoutHeight() - getHeight()) {
            scrollDown.setEnabled(false);
        } else {
            scrollDown.setEnabled(true);
        }        
    }
        
    public void scrollTo(int scrollPos) {
        scrollRectToVisible(0, scrollPos, 0, 0, null);
    }
    
    public void scrollToExact(int scrollPos) {
        // If the target lies more than half a viewport below the top, the point half a height
        // beyond it is brought to the bottom edge; otherwise the point half a height above it
        // reaches the top edge. Either way the target ends up centered: height 400, scrollY 0, pos
        // 1000 gives 1200, so the view spans 800 to 1200.
        if (getScrollY() < scrollPos - (getHeight() / 2)) {
            scrollPos = scrollPos + (getHeight() / 2);
        } else {
            scrollPos = scrollPos - (getHeight() / 2);
        }
        
        if (scrollPos > getLayoutHeight()) {
            scrollPos = getLayoutHeight();
        } else if (scrollPos < 0) {
            scrollPos = 0;
        }
        
        scrollTo(scrollPos);
    }

    public void scrollToBottom() {
        int bottomPos = getLayoutHeight() - getHeight();
        // Max with 0 covers content shorter than the view.
        setScrollY(Math.max(0, bottomPos));
    }

    public void scrollHalfway() {
        int halfway = (getLayoutHeight() - getHeight()) / 2;
        setScrollY(Math.max(0, halfway));
    }

    @Override
    public void setHeight(int height) {
        int oldHeight = getHeight();
        super.setHeight(height);
        // A height change moves the largest scroll offset, so the down button may need to switch
        // state.
        if (scrollDown != null && height != oldHeight) {
            updateScrollDown();
        }
    }

    @Override
    public void setSize(Dimension d) {
        int oldHeight = getHeight();
        super.setSize(d);
        if (scrollDown != null && d.getHeight() != oldHeight) {
            updateScrollDown();
        }
    }

    public void updateScrollButtons() {
        if (scrollUp != null) {
            updateScrollUp();
        }
        if (scrollDown != null) {
            updateScrollDown();
        }
    }

    @Override
    public void setScrollY(int scrollY) {
        // With layout height 1500 and height 500, a request for 1200 becomes 1000; content shorter
        // than the view clamps to 0.
        if (scrollY > getLayoutHeight() - getHeight()) {
            scrollY = Math.max(0, getLayoutHeight() - getHeight());
        }
        super.setScrollY(scrollY);
    }

    /**
     * Keeps the buttons in step with touch and programmatic scrolling alike.
     */
    @Override public void onScrollY(int scrollY) {
        super.onScrollY(scrollY);
        updateScrollButtons();
    }

    @Override public void revalidate() {
        super.revalidate();
        updateScrollButtons();
    }
}
