/*
 * Dialog with a header row, holding a title and a close or back button, and an optional content
 * container in its centre. Every show variant ends in showAndCheckMinimized. It hides the
 * processing overlay, waits while the app is minimized or has only just started, and records
 * itself in currentModal while the blocking Dialog.show runs. Afterwards it restores the previous
 * modal and the overlay. Placement is either fixed by the caller, in which case
 * overrideX/overrideY are set, or derived from preferred size and re-centred in laidOut. Closing
 * runs through xListener, which dispose() and the Escape key both call. Key events come from
 * KeyEventDispatcher while the dialog is initialized.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.StringUtils;

public class Modal extends Dialog implements KeyEventListener  {

    /**
     * Set to this while its show blocks and then set back to the value saved beforehand, so nested
     * modals unwind to the outer one.
     */
    private static Modal currentModal = null;
    
    /**
     * LayeredLayout stacks the title and the FlowLayout-wrapped buttons over one another, so
     * buttons can sit at a side while the title stays centred across the full width.
     */
    private Container header = new Container(new LayeredLayout());
    protected Font headerFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
    protected Label title = new Label();
    /**
     * Uses super.dispose because this class's dispose() itself calls xListener; calling
     * this.dispose here would recurse without end.
     */
    private ActionListener xListener = ev -> super.dispose();   
    /**
     * overrideX/overrideY mark an axis whose margins the caller fixed, so laidOut leaves it alone;
     * orientationChange, when true, forces one re-centring pass in laidOut.
     */
    private boolean overrideX, overrideY, orientationChange;
    /**
     * Kept so showAndCheckMinimized can log the content's class name.
     */
    private Container content;
    protected PlainButton x;

    public Modal(boolean isBack) {
        super(new BorderLayout());
        // Empty transitions make the dialog appear and disappear without animation.
        CommonTransitions transition = CommonTransitions.createEmpty();
        setTransitionInAnimator(transition);
        setTransitionOutAnimator(transition);
        Style style = getDialogStyle();
        if (isBack) {                            
            x = new PlainButton(Utilities.getIcon("arrow-left", (FormManager.getMode() == FormManager.KIOSK) ? 0x50b9de : 0x890c7, Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
            x.setName("BACK");
        } else {       
            x = new PlainButton(Utilities.getIcon("cancel", 0xd5305a, Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
            x.setName("CANCEL");
        }
        style.setBgColor(0xffffff);
        style.setBgTransparency(0xff);
        style.setBgColor(0xf7f8fa);
        style.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        style.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // Half the header font height on every side; a 40 px font gives 20 px padding.
        style.setPadding(headerFont.getHeight() / 2, headerFont.getHeight() /2, headerFont.getHeight() / 2, headerFont.getHeight() / 2);
        if (FormManager.getMode() == FormManager.KIOSK) {
            style.setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        } else {
            style.setBorder(null);
        }
        title.getAllStyles().setFont(headerFont);
        title.getAllStyles().setFgColor((FormManager.getMode() == FormManager.KIOSK) ? 0x0c0d34 : Utilities.FONT_COLOR);
        title.getAllStyles().setAlignment(Component.CENTER);
        // Style.setMargin takes top, bottom, left, right, so only the left and right margins are
        // set, each half a font height.
        title.getAllStyles().setMargin(0, 0, headerFont.getHeight() / 2, headerFont.getHeight() / 2);  
        x.addActionListener(xListener);
        x.getAllStyles().setBgTransparency(0);
        x.getAllStyles().setBgColor(0xeceff4);
        x.getAllStyles().setBorder(null);
        // An eighth of the header font height; a 40 px font gives 5 px.
        int padding = headerFont.getHeight() / 8;
        x.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        x.getAllStyles().setPadding(padding, padding, padding, padding);
        x.getPressedStyle().setBgTransparency(0xff);   
        // Enlarges a small button to the minimum touch height; with minimum 48 and preferred
        // height 40, 8 px goes to the left and bottom padding.
        if (x.getPreferredH() < Configuration.getMinButtonHeight()) {
            x.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - x.getPreferredH());
            x.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - x.getPreferredH());
        }
        // The back button is left-aligned and the cancel button right-aligned; the title stays
        // centred either way.
        if (isBack) {        
            header.addAll(FlowLayout.encloseIn(x), title);
        } else {
            header.addAll(title, FlowLayout.encloseRight(x));
        }
        if (FormManager.getMode() == FormManager.MOBILE) {
        }
        add(BorderLayout.NORTH, header);
        repaint();
    }

    public Modal(String title) {
        this(true);
        setText(title);
    }
    
    public Modal(String title, Container content) {
        this(title);
        setContent(content);
    }
    
    public Modal(Container content) {
        this(true);
        setContent(content);
    }
    
    public static Modal getCurrentModal() {
        return currentModal;
    }

    /**
     * The percentage here is a fraction; with width 1000, 0.8 and a 40 px header font this gives
     * 800 - 40 = 760.
     */
    public static int getContentWidthFromPercentage(float percentage) {
        int modalSize = Math.round(Display.getInstance().getDisplayWidth() * percentage);
        return modalSize - Utilities.font(Configuration.getLargeFontSize(), "MainBold").getHeight();
    }

    /**
     * Height 1000 and 0.5 give 500. With a 40 px font and a 48 px minimum button, the header is 48
     * + 10 = 58, leaving 500 - 58 - 40 = 402.
     */
    public static int getContentHeightFromPercentage(float percentage) {
        int modalSize = Math.round(Utilities.getDisplayHeight(true) * percentage);
        int fontHeight = Utilities.font(Configuration.getLargeFontSize(), "MainBold").getHeight();
        int headerSize = Math.max(Configuration.getMinButtonHeight(), fontHeight) + fontHeight / 4;
        return modalSize - headerSize - fontHeight;
    }
    
    /**
     * Adds a card icon button styled like the close button, including the same minimum-height
     * padding, to the header's top right.
     */
    public void setSwipe(ActionListener listener) {
        PlainButton swipe = new PlainButton(Utilities.getIcon("credit", 0x890c7, Math.max(Configuration.getMinButtonHeight(), headerFont.getHeight())));
        int padding = headerFont.getHeight() / 8;  
        swipe.addActionListener(listener);                
        swipe.getAllStyles().setBgTransparency(0);
        swipe.getAllStyles().setBgColor(0xeceff4);
        swipe.getAllStyles().setBorder(null);
        swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);        
        swipe.getAllStyles().setPadding(padding, padding, padding, padding);        
        swipe.getPressedStyle().setBgTransparency(0xff);           
        if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
            swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
        }
        addTopRight(swipe);
    }
    
    public void addTopRight(Component cmp) {
        // Adds another layer to the header, right-aligned.
        header.add(FlowLayout.encloseRight(cmp));
    }
    
    /**
     * Percentages run 0 to 100, and each side gets half the leftover; height 1000 at 80 gives 20 *
     * 1000 / 200 = 100 px top and bottom.
     */
    public Command show(int horizontalPercentage, int verticalPercentage) {
        this.overrideX = true;
        this.overrideY = true;
        int vMargin = Math.round((100F - verticalPercentage) * Utilities.getDisplayHeight(true) / 200);
        int hMargin = Math.round((100F - horizontalPercentage) * Display.getInstance().getDisplayWidth() / 200);
        return show(vMargin, vMargin, hMargin, hMargin);
    }        

    /**
     * Queues the show on the EDT with the processing overlay up. The finally removes the overlay
     * even if show throws, after showAndCheckMinimized has put it back on close.
     */
    public void showSerially(int horizontalPercentage, int verticalPercentage) {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(horizontalPercentage, verticalPercentage);
            } finally {
                AsyncModal.disposeProcessing();
            }  
        });                
    }
    
    /**
     * Only the chosen axis is fixed and flagged; the other comes from preferred size. This calls
     * showAndCheckMinimized directly, so the four-argument override does not set both flags.
     */
    public void show(int percentage, boolean horizontal) {
        int vDistance, hDistance;
        if (horizontal) {
            overrideX = true;
            vDistance = getDistanceY();
            hDistance = Math.round((100F - percentage) * Display.getInstance().getDisplayWidth() / 200);
        } else {
            overrideY = true;
            vDistance = Math.round((100F - percentage) * Utilities.getDisplayHeight(true) / 200);
            hDistance = getDistanceX();
        }
        showAndCheckMinimized(vDistance, vDistance, hDistance, hDistance);
    }
    
    public void showSerially(int percentage, boolean horizontal) {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(percentage, horizontal);
            } finally {
                AsyncModal.disposeProcessing();
            }  
        });                
    }
    
    @Override
    public Command show(int top, int bottom, int left, int right) {
        // Both axes are caller-fixed, so laidOut will not re-centre them.
        this.overrideX = true;
        this.overrideY = true;        
        return showAndCheckMinimized(top, bottom, left, right);
    }
    
    public void showSerially(int top, int bottom, int left, int right) {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show(top, bottom, left, right);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });                
    }
    
    private Command showAndCheckMinimized(int top, int bottom, int left, int right) {
        Modal prevModal = currentModal;
        // Remembers whether the overlay was up so it can be shown again once this modal closes.
        boolean proccessingModalShowing = AsyncModal.getProcessingModal() != null;
        AsyncModal.disposeProcessing();
        // Blocks the calling thread, polling every 500 ms, until the app is no longer minimized.
        while (Display.getInstance().isMinimized()) {
            try {
                Log.p("showAndCheckMinimized wait 500ms");
                Thread.sleep(500);
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        // If the app started less than 500 ms ago, waits one extra 500 ms before showing.
        if (System.currentTimeMillis() - SelnotoOne.getLastStarted().getTime() < 500) {
            try {
                Log.p("lastStarted less than 500ms ago. Wait 500ms");
                Thread.sleep(500);
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        currentModal = this;
        if (content != null) {
            Log.p("********  Showing modal " + content.getClass().getName() + " ********");
        }
        // Dialog.show blocks until the dialog is disposed and returns the chosen Command.
        Command command = super.show(top, bottom, left, right);
        if (content != null) {
            Log.p("********  Disposing modal " + content.getClass().getName() + " ********");
        }
        currentModal = prevModal;
        if (proccessingModalShowing) {
            AsyncModal.showProcessing();
        }
        return command;
    }
    
    @Override
    public void show() {
        // Equal margins on opposite sides centre the dialog on both axes.
        int vDistance = getDistanceY();
        int hDistance = getDistanceX();
        Log.p("Modal Distance: " + vDistance + ", " + hDistance);
        showAndCheckMinimized(vDistance, vDistance, hDistance, hDistance);
    }        
    
    public void showSerially() {
        Display.getInstance().callSerially(() -> {
            AsyncModal.showProcessing();
            try {
                show();
            } finally {
                AsyncModal.disposeProcessing();
            }  
        });                
    }
    
    /**
     * Width is the larger of the header minimum and the content preferred width, plus padding,
     * capped at 95% of the display. With display 1000, width 600 and padding 40, the margin is
     * (1000 - 640) / 2 = 180.
     */
    private int getDistanceX() {
        int displayW = Display.getInstance().getDisplayWidth();
        int width = Math.max(getMinHeaderWidth(), getContentPane().getPreferredW());
        int totalW = Math.min((int) (displayW * 0.95f), width + getDialogStyle().getHorizontalPadding());
        return (displayW - totalW) / 2;
    }
    
    private int getDistanceY() {
        int displayH = Utilities.getDisplayHeight(true);
        // Padding is subtracted here and added back below, so the net is the dialog component's
        // preferred height; a display of 800 with 900 preferred is capped at 760, giving 20.
        int height = getDialogComponent().getPreferredH() - getDialogStyle().getVerticalPadding();
        int totalH = Math.min((int) (displayH * 0.95f), height + getDialogStyle().getVerticalPadding());
        return (displayH - totalH) / 2;
    }
    
    @Override
    public void revalidate() {
        super.revalidate();
    }
    
    @Override
    protected void laidOut() {
        // Re-centres each non-fixed axis after layout. It acts only when the preferred and
        // laid-out sizes differ by more than 5 px, or when orientationChange is set. It writes
        // only the margins that changed and revalidates once at the end if any did.
        boolean revalidate = false;
        if (!overrideX) {
            int displayW = getWidth();
            int maxW = (int) (displayW * 0.95f);
            int pWidth = getDialogComponent().getPreferredW();
            // Width is at least the header minimum plus padding and at most 95%; preferred 300
            // with a 350 header minimum and 40 padding gives 390.
            pWidth = Math.min(Math.max(pWidth, getMinHeaderWidth() + getDialogStyle().getHorizontalPadding()), maxW);
            if (Math.abs(pWidth - Math.min(maxW, getDialogComponent().getLayoutWidth())) > 5 || orientationChange) {
                int hDistance = (displayW - pWidth) / 2;
                if (getDialogStyle().getMarginLeftNoRTL() != hDistance) {
                    getDialogStyle().setMarginLeft(hDistance);
                    revalidate = true;
                }
                if (getDialogStyle().getMarginRightNoRTL() != hDistance) {
                    getDialogStyle().setMarginRight(hDistance);
                    revalidate = true;
                }
            }
        }
        if (!overrideY) {
            int displayH = getHeight();
            int maxH = (int) (displayH * 0.95f);
            int pHeight = Math.min(maxH, getDialogComponent().getPreferredH());
            if (Math.abs(pHeight - Math.min(maxH, getDialogComponent().getLayoutHeight())) > 5 || orientationChange) {
                int vDistance = (displayH - pHeight) / 2;
                if (getDialogStyle().getMarginTop() != vDistance) {
                    getDialogStyle().setMarginTop(vDistance);
                    revalidate = true;
                }
                if (getDialogStyle().getMarginBottom() != vDistance) {
                    getDialogStyle().setMarginBottom(vDistance);
                    revalidate = true;
                }
            }
        }
        if (orientationChange) {
            // Clears the flag so the forced re-centring happens only once.
            orientationChange = !orientationChange;
        }
        if (revalidate) {
            revalidate();
        }
    }

    public void setContent(Container content) {
        this.content = content;
        // Detaches the container from any earlier parent before it goes into the centre.
        content.remove();
        add(BorderLayout.CENTER, content);        
    }
    
    public void setText(String title) {
        // A null title becomes a non-null value. Outside KIOSK mode it is uppercased, and it also
        // becomes the dialog name.
        title = StringUtils.getNonNullValue(title);
        // Kept unchanged in KIOSK mode, uppercased otherwise.
        title = (FormManager.getMode() == FormManager.KIOSK) ? title : title.toUpperCase();
        this.title.setText(title);
        setName(title);
    }
    
    public String getTitleText() {
        return this.title.getText();        
    }
    
    public void hideX(boolean value) {
        x.setHidden(value);
    }
    
    /**
     * The old listener is removed first so only one fires. Once this listener is replaced,
     * dispose() and Escape run the new one, and the dialog closes only if that listener closes it;
     * forceDispose always closes.
     */
    public void setXListener(ActionListener xListener) {
        x.removeActionListener(this.xListener);             
        x.addActionListener(xListener);
        this.xListener = xListener;    
    }    
    
    public int getMinHeaderHeight() {
        // The header needs the taller of the title and the button, each including its vertical
        // margins.
        int titleHeight = title.getPreferredH() + title.getStyle().getVerticalMargins();
        int xHeight = x.getPreferredH() + x.getStyle().getVerticalMargins();
        return Math.max(titleHeight, xHeight);
    }
    
    public int getMinHeaderWidth() {
        // Counts the button width twice, leaving a button's width on each side of the centred
        // title.
        return x.getPreferredW() * 2 + title.getPreferredW() + x.getStyle().getHorizontalMargins() + title.getStyle().getHorizontalMargins();
    }

    @Override
    public void keyReleased(int k) {
    }

    @Override
    public void keyCharPressed(char c) {
    }

    @Override
    public void keyCodePressed(int k) {
        // Escape key acts like the close/back button
        if (k == 27) {
            // Runs the close action on the EDT, with the button as the event source.
            Display.getInstance().callSerially(() -> {
                xListener.actionPerformed(new ActionEvent(x));
            });            
        }
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Registered only while initialized, so a closed modal stops receiving keys.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }
    
    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }    

    public void forceDispose() {
        // Closes directly through Dialog.dispose, skipping xListener.
        super.dispose();
    }    
    
    @Override
    public void dispose() {
        Log.p("dispose: " + getTitleText());
        // Closing goes through the current xListener, which by default calls Dialog.dispose.
        xListener.actionPerformed(new ActionEvent(this));
        Log.p("dispose done: " + getTitleText());        
    }

}
