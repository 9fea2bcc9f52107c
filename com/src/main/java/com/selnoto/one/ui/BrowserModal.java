package com.selnoto.one.ui;

public class BrowserModal extends Modal {
    private String url;
    private boolean init;
    
    public BrowserModal(String titleText,String url) {
        super(titleText);
        // The Browser is constructed on FormManager.THREAD, not on the calling thread.
        FormManager.THREAD.run(() -> {
            new Browser();
        });
        this.url = url;
    }
}
