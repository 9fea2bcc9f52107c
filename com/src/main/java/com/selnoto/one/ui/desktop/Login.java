/*
 * Builds the desktop login form as a layered stack of a split container, a store ID block, an
 * age-verification label and four corner buttons. The left pane holds the exit/reset button, an
 * optional store logo, a MessageItemBox and, when the time-attendance module is enabled, clock-in,
 * break and clock-out buttons. The right pane holds the product logo, a password keypad, an
 * optional card-swipe button and optional badges. Keypad results come back through userFound,
 * which attempts the login. The exit button's label and action follow the reset state that
 * showReset receives.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.LoginAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;

import java.util.Calendar;

public class Login extends LoginAdapter {

    private final int margin = Utilities.getMargin();
    private final Resources res =  Resources.getGlobalResources();
    private final Container right = new Container(new LayeredLayout());
    /**
     * Its action depends on the reset flag at click time, and showReset only swaps its label
     * between EXIT and RESET.
     */
    private SelnotoButton exit = new SelnotoButton.Builder()
            .setText(
                    ResourceBundle.getInstance().getString("EXIT").toUpperCase())
            .setIcon("logout").setBgColor(0xd5305a)
            .setMargin(0, 0, 0, 0)
            .addActionListener(ev -> exit())
            .build();
    
    public Login() {
        super(new LayeredLayout());
        
        Container container = new Container(new SplitLayout(60, margin * 2));
        Container left = new Container(new BorderLayout());
        final Label storeLogo = new Label();
        final Label logo = new Label(res.getImage("tonic_primarylogo_login.png"));

        FormManager.refreshMessages();
        FormManager.refreshAvailability();
        // One builder is shared by all three time-attendance buttons. Each button sets its own
        // text, icon, listener and margin before build, so only the blue background is common.
        SelnotoButton.Builder base = new SelnotoButton.Builder()
                .setBgColor(0x0890c7);
        MessageItemBox messageItemBox = new MessageItemBox();
        
        getAllStyles().setMargin(margin, margin, margin, margin);
        getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        messageItemBox.getAllStyles().setMarginBottom(4);
        messageItemBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        // Masks keypad entry, since the code typed here is the credential passed to userFound.
        keypad.setPassword();
        logo.getAllStyles().setAlignment(Component.CENTER);
        storeLogo.getAllStyles().setAlignment(Component.CENTER);
        storeLogo.getAllStyles().setMargin(0, 6, 6, 6);
        storeLogo.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        Image image = Utilities.getStoreLogo();
        if (image != null) {
            // Scales only when the logo label already reports a nonzero height. Otherwise the
            // store image keeps its own size. For example, a 200 px store image beside a 120 px
            // logo is scaled to 120 px.
            if(logo.getHeight() !=0 && image.getHeight() > logo.getHeight()) {
                image = image.scaledHeight(logo.getHeight());
            }
            storeLogo.setIcon(image);
        }
        storeLogo.getAllStyles().setMarginBottom(8);

        Container leftTop = new Container(new LayeredLayout());
        
        Font font = Utilities.font(Configuration.getFontSize());
        Button supportNumber = new PlainButton(ResourceBundle.getInstance().getString("SUPPORT_NUMBER"));
        Label storeId = new Label(ResourceBundle.getInstance().getString("STORE_ID") + ": " + Manager.getStore().getId());
        Container topLeft = new Container(new FlowLayout(Component.RIGHT));
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();

        supportNumber.getAllStyles().setFont(font);
        storeId.getAllStyles().setFont(font);
        storeId.getAllStyles().setFgColor(0xffffff);
        supportNumber.getAllStyles().setAlignment(Label.RIGHT);
        storeId.getAllStyles().setAlignment(Label.RIGHT);
        // Only on devices that can dial is the support number styled as a link and made to call
        // out. Elsewhere it is plain white text.
        if (Display.getInstance().canDial()) {
            supportNumber.getAllStyles().setFgColor(0x0890c7);
            supportNumber.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);                
            supportNumber.addActionListener(ev -> Display.getInstance().dial("+1 555 010 0100"));
        } else {
            supportNumber.getAllStyles().setFgColor(0xffffff);
        }
        
        
        leftTop.add(FlowLayout.encloseIn(exit));

        // The store logo is added only when Utilities returned an image, so the top row may hold
        // just the exit button.
        if (storeLogo.getIcon() != null) {
            leftTop.add(FlowLayout.encloseCenterMiddle(storeLogo));
        }
        left.add(BorderLayout.NORTH, leftTop);
        left.add(BorderLayout.CENTER, messageItemBox);

        // A missing or non-"true" MODULE_TIME_ATTENDANCE parameter parses as false, which leaves
        // the time-attendance bar out.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE"))) {

            final SelnotoButton clockIn = base.setText(
                    ResourceBundle.getInstance().getString("CLOCK_IN").toUpperCase())
                    .setIcon("clock-in")
                    .addActionListener(event -> FormManager.show(new ClockInOut(ClockInOut.CLOCK_IN)))
                    .setMargin(0, 0, 0, margin / 2)
                    .build();

            final SelnotoButton Break = base.setText(
                    ResourceBundle.getInstance().getString("BREAK").toUpperCase())
                    .setIcon("break")
                    .addActionListener(event -> clockBreak())
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .build();

            final SelnotoButton clockOut = base.setText(
                    ResourceBundle.getInstance().getString("CLOCK_OUT").toUpperCase())
                    .setIcon("clock-out")
                    .addActionListener(event -> FormManager.show(new ClockInOut(ClockInOut.CLOCK_OUT)))
                    .setMargin(0, 0, margin / 2, 0)
                    .build();

            ButtonBar grid = new ButtonBar(clockIn, Break, clockOut);
            grid.getAllStyles().setMarginTop(margin / 2);
            grid.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // The width is the display width minus both outer margins, times the same 60 given to
            // the SplitLayout, minus one margin. For a 1000 px display with a 10 px margin: (1000
            // - 20) * 0.6 - 10 = 578 px.
            grid.setFixedWidth(Math.round((Display.getInstance().getDisplayWidth() - (margin * 2)) * .60f - margin));

            left.add(BorderLayout.SOUTH, grid);
        }

        // The store ID is always shown, and the support number is stacked above it only when the
        // configuration allows.
        if (Configuration.showSupportNumber()) {
            topLeft.add(BoxLayout.encloseY(supportNumber, storeId));
        } else {
            topLeft.add(BoxLayout.encloseY(storeId));
        }
        right.add(BoxLayout.encloseYCenter(BoxLayout.encloseY(FlowLayout.encloseCenterMiddle(logo), FlowLayout.encloseCenter(keypad))));
        // The swipe button appears only when a terminal client exists, and pressing it asks the
        // keypad to read a swipe.
        if (terminalClient != null) {
            // The icon size is the larger of the minimum button height and twice the system button
            // font size converted from points to pixels.
            PlainButton swipe = new PlainButton(Utilities.getIcon("credit", 0xffffff, Math.max(Configuration.getMinButtonHeight(), Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2))));
            // Integer division, so a font size of 20 gives 2 px of padding on each side.
            int padding = Configuration.getSystemButtonFontSize() / 8;
            swipe.addActionListener(ev -> keypad.swipe());
            swipe.getAllStyles().setBgTransparency(0);
            swipe.getAllStyles().setBgColor(0xeceff4);
            swipe.getAllStyles().setBorder(null);
            swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipe.getAllStyles().setPadding(padding, padding, padding, padding);
            swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // The top margin adds the store ID block's preferred height to three margins, so the
            // button starts below that block.
            swipe.getAllStyles().setMargin(margin * 3 + topLeft.getPreferredH(), 0, 0, margin * 3);

            swipe.getPressedStyle().setBgTransparency(50);
            
            // Pads a short button up to the minimum height. For example, a 40 px button with a 48
            // px minimum gets 8 px of extra left and bottom padding.
            if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
                swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            }
            right.add(FlowLayout.encloseRight(swipe));
        }
        setSameHeight(leftTop, logo);
        
        container.addAll(left, right);
        // In a LayeredLayout, later children paint over earlier ones, so the store ID block and
        // the corner buttons added after this sit above the split panes.
        addAll(container, topLeft);
        Container bottomRight = new Container(BoxLayout.yBottom());
        String ageVerification = Manager.getStore().getParam("AGE_VERIFICATION");
        // With no AGE_VERIFICATION parameter, no age label is added. A non-numeric value makes
        // Integer.parseInt throw.
        if(ageVerification != null) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            int age = Integer.parseInt(ageVerification);
            // Moves the current date back by the configured number of years. With 21, the label
            // reads "Age 21: " followed by today's month and day in the year 21 years earlier, so
            // anyone born on or before that date meets the age.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - age);
            Label label = new Label("Age " + age + ": " + formatter.format(calendar.getTime()));
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(0xffffff);
            label.getAllStyles().setAlignment(Label.RIGHT);
            bottomRight.add(label);
        }
        add(bottomRight);
        Container rightLeftBottom = new Container(BoxLayout.yBottom());


        
        
        if (Manager.isBiometricReaderSupported()) {
            rightLeftBottom.add(new Label(
                    Utilities.getIcon("force",
                            0xffffff, Configuration.getLargeFontSize() * 1.4f)));
        }
        
        if (IntegrationManager.useWineEmotion(Manager.getStore())) {
            Label wineemotionLogo = new Label(res.getImage("wineemotion.png"));
            rightLeftBottom.add(wineemotionLogo);
        }
        
        right.add(rightLeftBottom);
        com.selnoto.touchscreen.Display.displayGreeting();
        // The four inherited corner buttons are added last so they paint over the rest of the
        // form.
        add(FlowLayout.encloseIn(topLButton));
        add(FlowLayout.encloseRight(topRButton));
        add(FlowLayout.encloseBottom(bottomLButton));
        add(FlowLayout.encloseRightBottom(bottomRButton));
        revalidate();
    }

    /**
     * Chooses the action from the inherited reset flag: reset() while a reset is offered,
     * otherwise leaving through FormManager.
     */
    private void exit() {
        if (showReset) {
            reset();
        } else {
            FormManager.exit();
        }
    }

    @Override
    protected void showReset(boolean showReset) {
        // Only relabels the button. The exit() action reads the inherited flag itself when
        // clicked.
        if (showReset) {
            exit.setText(ResourceBundle.getInstance().getString("RESET").toUpperCase());
        } else {
            exit.setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase());
        }
        revalidate();
    }

    @Override
    public void userFound(final AuthUser authUser) {
        // On a failed login the keypad input is cleared so the code can be entered again. On
        // success the input is left as it is.
        if (!FormManager.login(authUser.getUser(), false)) {
            keypad.clearInput();
        }
    }

}
