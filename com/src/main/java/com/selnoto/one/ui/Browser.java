/*
 * A BrowserComponent with native scrolling on, pinch zoom off and no margin or padding in either
 * style; the one-argument setPage loads HTML with a null base URL.
 */
package com.selnoto.one.ui;

import com.codename1.ui.BrowserComponent;

public class Browser extends BrowserComponent {
    
    public Browser(){
        super();
        setNativeScrollingEnabled(true);
        setPinchToZoomEnabled(false);
        getUnselectedStyle().setMargin(0, 0, 0, 0);
        getSelectedStyle().setMargin(0, 0, 0, 0);
        getUnselectedStyle().setPadding(0, 0, 0, 0);
        getSelectedStyle().setPadding(0, 0, 0, 0);
    }

    public void setPage(String page) {
        setPage(page, null);
    }

}
