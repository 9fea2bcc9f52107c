/*
 * Horizontal box container with helpers that jump to the end or the middle, and a setScrollX that
 * caps the offset at the largest valid value.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;

public class SelnotoScrollableX extends Container {
    public SelnotoScrollableX() {
        super(BoxLayout.x());
        setScrollableX(true);
    }

    public void scrollTo(int scrollPos) {
        scrollRectToVisible(scrollPos, 0, 0, 0, null);
    }

    public void scrollToEnd() {
        int endPos = getLayoutWidth() - getWidth();
        setScrollX(Math.max(0, endPos));
    }

    public void scrollHalfway() {
        int halfway = (getLayoutWidth() - getWidth()) / 2;
        setScrollX(Math.max(0, halfway));
    }

    @Override
    public void setScrollX(int scrollX) {
        if (scrollX > getLayoutWidth() - getWidth()) {
            // With layout width 1200 and width 800, any request above 400 becomes 400.
            scrollX = getLayoutWidth() - getWidth();
        }
        super.setScrollX(scrollX);
    }
}
