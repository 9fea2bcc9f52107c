/*
 * Shows a dimmed overlay holding a titled panel with a close button and any content, placed in the
 * current form's layered pane for AsyncModal. The constructor builds the header and panel once;
 * show() centres the panel, while setMovable() adds arrows that step a static position between 0
 * and 2 and re-place the modal through showInPosition(), docked at the bottom left, centre or
 * right. dispose() takes the modal out of the layered pane and then runs the optional dispose
 * listener. A static processing instance backs showProcessing() and disposeProcessing(), which
 * pause the session timer and form timeout while it is visible and restore them afterwards.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class AsyncModal extends Container {
    /**
     * Spacing around the move arrows that setMovable() adds.
     */
    private final int m = Utilities.getMargin();
    /**
     * Shared processing overlay, non-null exactly from showProcessing() until disposeProcessing()
     * clears it.
     */
    private static AsyncModal processingModal = null;
    /**
     * Docking slot shared by every instance (0 left, 1 centre, 2 right), so a position chosen on
     * one movable modal carries over to the next; only the arrow listeners change it, and they
     * keep it within 0..2.
     */
    private static int position = 0;

    private Container header = new Container(new BorderLayout());
    private Font headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
    private Container modal = new Container(new BorderLayout());
    private Label title = new Label();
    /**
     * The close icon is sized to the minimum button height or the header font height, whichever is
     * larger.
     */
    private PlainButton x = new PlainButton(Utilities.getIcon("cancel", 0xd5305a, Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
    /**
     * By default the close button only disposes the modal; setXListener replaces this listener.
     */
    private ActionListener xListener = ev -> dispose();
    private Runnable disposeListener;
    
    /**
     * The content fills the panel's centre with the header above it; the outer container is a
     * black backdrop at alpha 170 of 255 around the panel.
     */
    public AsyncModal(String titleText, Component content) {
        super(new BorderLayout());
        
        // Padding around the close icon is one eighth of the header font height, e.g. 8 px for a
        // 64 px font.
        int xPadding = headerFont.getHeight() / 8;
        
        title.setText(titleText.toUpperCase());
        title.getAllStyles().setFont(headerFont);
        title.getAllStyles().setFgColor(FormManager.getMode() == FormManager.KIOSK ? 0x0c0d34 : Utilities.FONT_COLOR);
        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setMargin(0, 0, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        
        getAllStyles().setBgTransparency(170);
        getAllStyles().setBgColor(0x000000);
        
        x.setName("ASYNC_MODAL_CANCEL");
        x.addActionListener(xListener);
        x.getAllStyles().setBgTransparency(0);
        x.getPressedStyle().setBgTransparency(255);
        x.getAllStyles().setBgColor(0xeceff4);
        x.getAllStyles().setBorder(null);
        x.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        x.getAllStyles().setPadding(xPadding, xPadding, xPadding, xPadding);
        // When the padded icon is still shorter than the minimum touch height, left and bottom
        // padding are set to the shortfall, e.g. a minimum of 80 and a preferred height of 60 sets
        // both to 20 px.
        if (x.getPreferredH() < Configuration.getMinButtonHeight()) {
            x.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - x.getPreferredH());
            x.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - x.getPreferredH());
        }
        header.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(title));
        header.add(BorderLayout.EAST, FlowLayout.encloseRightMiddle(x));
        
        modal.getAllStyles().setBgColor(0xf7f8fa);
        modal.getAllStyles().setBgTransparency(255);
        modal.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        modal.getAllStyles().setPadding(headerFont.getHeight() / 2, headerFont.getHeight() / 2, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        // Rounded corners are used only in kiosk mode, which also gives the title a different
        // colour.
        if (FormManager.getMode() == FormManager.KIOSK) {
            modal.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        }
        modal.add(BorderLayout.CENTER, content);
        modal.add(BorderLayout.NORTH, header);
        
        add(BorderLayout.CENTER, modal);
    }

    public void hideX(boolean value) {
        x.setHidden(value);
    }

    /**
     * Removes the current listener before adding the new one, so a click never runs both.
     */
    public void setXListener(ActionListener xListener) {
        x.removeActionListener(this.xListener);
        x.addActionListener(xListener);
        this.xListener = xListener;
    }

    /**
     * Centres the panel with margins: an 800 px wide display and a 500 px total width give
     * (800-500)/2 = 150 px on each side. The outer margins are reset because a bottom-docked show
     * sets them.
     */
    public void show() {
        Form f = Display.getInstance().getCurrent();
        Container c = f.getLayeredPane(AsyncModal.class, true);
        
        int height = getTotalH();
        int width = getTotalW();

        int hDistance = (Display.getInstance().getDisplayWidth() - width)/2;
        int vDistance = (Utilities.getDisplayHeight(false) -  height)/2;
        modal.getAllStyles().setMargin(vDistance, vDistance, hDistance, hDistance);
        getAllStyles().setMargin(0, 0, 0, 0);
        setGrabsPointerEvents(true);
        setFocusable(true);
        // Detaches from any earlier parent, so showing again moves the modal rather than adding a
        // component that still has a parent.
        remove();

        c.revalidate();
        // Wrapped in a fresh BorderLayout container; dispose() removes that wrapper once it is
        // empty.
        c.addComponent(BorderLayout.center(this));
        c.revalidate();
    }
    
    /**
     * Adds left and right arrows on the header's west side. Each click steps the static position
     * by one, disables the arrow at its end (0 or 2), re-enables the other, then disposes and
     * re-shows at the new slot, so any dispose listener also runs on every move.
     */
    public void setMovable() {
        final Container box = new Container(new FlowLayout(Component.LEFT, Component.CENTER));
        final SelnotoButton moveLeft = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-left").setMargin(0, 0, 0, m/2).build();
        final SelnotoButton moveRight = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-right").setMargin(0, 0, m/2, 0).build();
        moveLeft.addActionListener(ev -> {
            if (position > 0) {
                position = position - 1;
            }
            if (position == 0) {
                moveLeft.setEnabled(false);
            }
            if (position < 2) {
                moveRight.setEnabled(true);
            }
            dispose();
            showInPosition();
        });
        moveRight.addActionListener(ev -> {
            if (position < 2) {
                position = position + 1;
            }
            if (position == 2) {
                moveRight.setEnabled(false);
            }
            if (position > 0) {
                moveLeft.setEnabled(true);
            }
            dispose();
            showInPosition();
        });
        // The starting enabled state reflects a position left over from an earlier movable modal.
        if (position == 0) {
            moveLeft.setEnabled(false);
        }
        if (position == 2) {
            moveRight.setEnabled(false);
        }
        box.getAllStyles().setMargin(0, m, 0, 0);
        box.addAll(moveLeft, moveRight);
        header.add(BorderLayout.WEST, box);
    }

    /**
     * Only positions 0..2 occur; any other value would show nothing.
     */
    public void showInPosition() {
        switch (position) {
            case 0:
                showBottomLeft();
                break;
            case 1:
                showBottomCenter();
                break;
            case 2:
                showBottomRight();
                break;
        }
    }

    /**
     * Only the top and right outer margins are set, so the box sits at the bottom left: a 1024x768
     * screen and a 400x300 modal give top 468 and right 624. The panel's centring margins are
     * cleared, and because margins lie outside the backdrop, the dim layer covers only the modal's
     * box.
     */
    public void showBottomLeft() {
        Form f = Display.getInstance().getCurrent();
        Container c = f.getLayeredPane(AsyncModal.class, true);
        
        int height = getTotalH();
        int width = getTotalW();

        int hDistance = Display.getInstance().getDisplayWidth() - width;
        int vDistance = Utilities.getDisplayHeight(false) -  height;
        
        modal.getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setMargin(vDistance, 0, 0, hDistance);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x00000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();

        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();
    }

    /**
     * Works like the bottom-left case, but the leftover width is split between both sides, e.g.
     * 624 gives 312 each.
     */
    public void showBottomCenter() {
        Form f = Display.getInstance().getCurrent();
        Container c = f.getLayeredPane(AsyncModal.class, true);

        int height = getTotalH();
        int width = getTotalW();

        int hDistance = Display.getInstance().getDisplayWidth() - width;
        int vDistance = Utilities.getDisplayHeight(false) -  height;
        modal.getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setMargin(vDistance, 0, hDistance/2, hDistance/2);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x00000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();

        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();
    }

    /**
     * All the leftover width goes to the left margin, which pushes the box to the right edge.
     */
    public void showBottomRight() {
        Form f = Display.getInstance().getCurrent();
        Container c = f.getLayeredPane(AsyncModal.class, true);
        
        int height = getTotalH();
        int width = getTotalW();

        int hDistance = Display.getInstance().getDisplayWidth() - width;
        int vDistance = Utilities.getDisplayHeight(false) -  height;

        modal.getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setMargin(vDistance, 0, hDistance, 0);
        getAllStyles().setBorder(Border.createLineBorder(2, 0x00000000));
        setGrabsPointerEvents(true);
        setFocusable(true);
        remove();

        c.revalidate();
        c.addComponent(BorderLayout.center(this));
        c.revalidate();
    }

    /**
     * The header needs the title width plus two close-button widths and both margins; the larger
     * of that and the panel's preferred width is used, capped at the display width.
     */
    private int getTotalW() {
        int displayW = Display.getInstance().getDisplayWidth();
        final int headerW = x.getPreferredW() * 2 + title.getPreferredW() + x.getStyle().getHorizontalMargins() + title.getStyle().getHorizontalMargins();
        final int width = Math.max(headerW, modal.getPreferredW());
        return Math.min(displayW, width);
    }

    /**
     * Subtracting and re-adding the vertical padding cancels out, so the result is the panel's
     * preferred height capped at Utilities.getDisplayHeight(false).
     */
    private int getTotalH() {
        final int displayH = Utilities.getDisplayHeight(false);
        final int height = modal.getPreferredH() - modal.getStyle().getVerticalPadding();
        return Math.min(displayH, height + modal.getStyle().getVerticalPadding());
    }

    public void setDisposeListener(final Runnable disposeListener) {
        this.disposeListener = disposeListener;
    }

    /**
     * Does nothing when the modal has no parent, and then the dispose listener does not run.
     * Inside a form it removes itself, drops the wrapper from show() once that wrapper is empty,
     * and revalidates the layered pane; with no form it removes the wrapper from its own parent
     * instead.
     */
    public void dispose() {
        Container p = getParent();
        if(p != null) {
            Form f = p.getComponentForm();
            if(f != null) {
                Container pp = f.getLayeredPane(AsyncModal.class, true);
                this.remove();
                if (p.getComponentCount() == 0) {
                    p.remove();
                }
                
                pp.revalidate();
            } else {
                p.remove();
            }
            if (disposeListener != null) {
                disposeListener.run();
            }
        }
    }
    
    /**
     * Returns null and shows nothing when the terminal's IP starts with 127.0.0.; otherwise it
     * shows an empty swipe-card overlay with no close button, which the caller must dispose.
     */
    public static AsyncModal swipe(TerminalClient terminalClient) {
        AsyncModal swipe = null;
        if (!terminalClient.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
            swipe = new AsyncModal(ResourceBundle.getInstance().getString("SWIPE_CARD"), new Container());
            swipe.hideX(true);
            swipe.show();
        }
        return swipe;
    }

    /**
     * Builds and shows a spinner overlay with its close button hidden, so only code can close it.
     */
    private static AsyncModal loading(String titleText) {
        InfiniteProgress infiniteProgress = new InfiniteProgress();
        infiniteProgress.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float) Configuration.getLargeFontSize()));
        AsyncModal loading = new AsyncModal(titleText, FlowLayout.encloseCenter(infiniteProgress));
        loading.hideX(true);
        loading.show();
        
        return loading;
    }

    public static AsyncModal getProcessingModal() {
        return processingModal;
    }

    /**
     * Repeat calls do nothing while an overlay is up. The current SessionTimeoutComponent's timer
     * is cancelled only when a session timeout is configured, the app is not in mobile mode and
     * that component is in the displayed form; the form timeout is disabled in every case.
     */
    public static void showProcessing() {
        if (processingModal == null) {
            Log.p("showProcessing()");
            processingModal = loading(ResourceBundle.getInstance().getString("PROCESSING"));
            if (Configuration.getSessionTimeout() > 0 && (FormManager.getMode() != FormManager.MOBILE)) {
                Component current = FormManager.getCurrent();
                if (current instanceof SessionTimeoutComponent && Display.getInstance().getCurrent().contains(current)) {
                    ((SessionTimeoutComponent)FormManager.getCurrent()).cancelTimer();
                }
            }
            FormManager.getForm().setTimeoutEnabled(false);
            Log.p("showProcessing() done");
        }
    }

    /**
     * Mirrors showProcessing(): disposes and clears the shared overlay, restarts the timer under
     * the same conditions and re-enables the form timeout. Does nothing when no overlay is shown.
     */
    public static void disposeProcessing() {
        if (processingModal != null) {
            Log.p("disposeProcessing()");
            processingModal.dispose();
            processingModal = null;
            if (Configuration.getSessionTimeout() > 0 && (FormManager.getMode() != FormManager.MOBILE)) {
                Component current = FormManager.getCurrent();
                if (current instanceof SessionTimeoutComponent && Display.getInstance().getCurrent().contains(current)) {
                    ((SessionTimeoutComponent)FormManager.getCurrent()).startTimer();
                }
            }
            FormManager.getForm().setTimeoutEnabled(true);
            Log.p("disposeProcessing() done");
        }
    }


}
