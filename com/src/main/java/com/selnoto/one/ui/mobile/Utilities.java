/*
 * Adds mobile helpers to the shared UI utilities: a status-bar icon size and a full-screen
 * blocking dialog.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Dialog;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.Configuration;

public class Utilities extends com.selnoto.one.ui.Utilities {

    /**
     * Returns the larger of 2.5 times the status-bar font size converted from points and the
     * minimum button height. For example, 30 pixels against a 48-pixel minimum gives 48.
     */
    public static int getStatusBarIconSize() {
        return Math.max(ptToPixel(Configuration.getStatusBarFontSize() * 2.5f), Configuration.getMinButtonHeight());
    }

    /**
     * Shows the component in a borderless dialog with no transitions and zero insets, so it fills
     * the screen. This Dialog.show call is modal, so it returns only after the dialog is disposed.
     */
    public static void showBlocking(Component component) {
        
        Dialog dialog = new Dialog(new BorderLayout());
        
        CommonTransitions transition = CommonTransitions.createEmpty();
        ActionListener l = ev -> dialog.revalidate();
        dialog.setTransitionInAnimator(transition);
        dialog.setTransitionOutAnimator(transition);
        dialog.setUIID("Background");
        dialog.getDialogStyle().setBorder(null);
        dialog.getContentPane().getAllStyles().setMargin(0, 0, 0, 0);

        dialog.add(BorderLayout.CENTER, component);
        dialog.show(0, 0, 0, 0);
    } 

}
