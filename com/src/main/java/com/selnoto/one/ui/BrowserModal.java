package com.selnoto.one.ui;

import com.codename1.ui.Display;

public class BrowserModal extends Modal {
    private String url;
    private boolean init;
    
    public BrowserModal(String titleText,String url) {
        super(titleText);
        // The Browser is constructed on FormManager.THREAD, not on the calling thread, and is set
        // as the content on the EDT.
        FormManager.THREAD.run(() -> {
            Browser browser = new Browser();
            browser.setURL(url);
            Display.getInstance().callSerially(() -> {
                setContent(browser);
                revalidate();
            });
        });
        this.url = url;
    }
}
