/*
 * Shows a modal with cancel, close and authorise-only buttons stacked vertically. show() returns
 * TRUE for the authorise-only (tab) choice, FALSE for close and null for cancel, read from the
 * field submit sets before the container closes.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.util.ResourceBundle;

public class PromptTabClose extends Container {

    /**
     * This is null until submit runs, so a cancel leaves it null.
     */
    Boolean isTab;

    private PromptTabClose() {
        super(BoxLayout.y());
        // Template for the tab and close buttons, which puts their text under the icon.
        SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);

        SelnotoButton tab = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("CREDIT_AUTH_ONLY").toUpperCase()).setIcon("tab").addActionListener(ev -> submit(true)).build();
        SelnotoButton close = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).setBgColor(0).setIcon("close").addActionListener(ev -> submit(false)).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setTextPosition(Component.BOTTOM).addActionListener(ev -> Utilities.close(this)).build();
        addAll(cancel, close, tab);
    }

    private void submit(boolean isTab) {
        this.isTab = isTab;
        Utilities.close(this);
    }

    private Boolean isTab() {
        return isTab;
    }

    public static Boolean show() {
        PromptTabClose PromptTabClose = new PromptTabClose();
        new Modal(ResourceBundle.getInstance().getString("CREDIT_AUTH_ONLY") + "/" + ResourceBundle.getInstance().getString("CLOSE"), PromptTabClose).show();
        return PromptTabClose.isTab();
    }
}
