/*
 * Builds the mobile login form: a blue header with messages and availability buttons above a
 * layered body. The body holds the store logo, an optional card-swipe button, the inherited keypad
 * centred in the middle and two right-aligned logos at the bottom. The four inherited corner
 * buttons are stacked over that body in the same layered container. The reset button is not built
 * here; showReset creates it on first demand and adds it to the same layered container, then only
 * toggles its visibility.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.LoginAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;

import java.util.Calendar;

public class Login extends LoginAdapter {
    /**
     * Base spacing unit for this form; most margins and paddings below are multiples of it, such
     * as m * 3 for the logo's top gap.
     */
    private final int m = Utilities.getMargin();
    private Resources res = Resources.getGlobalResources();
    /**
     * Stacks every child on top of the others, so the main content sits underneath and each corner
     * button, wrapped in a FlowLayout, floats in its own corner; kept as a field because showReset
     * adds to it after construction.
     */
    private final Container layerBox = new Container(new LayeredLayout());
    private Container resetContainer = new Container(new FlowLayout());
    /**
     * Stays null until showReset(true) first runs; after that the same instance is reused and only
     * shown or hidden.
     */
    private SelnotoButton reset;

    public Login() {
        super(new BorderLayout());
        Label storeLogo = new Label(Utilities.getStoreLogo());
        Label logo = new Label(res.getImage("tonic_primarylogo_login.png"));
        Label selnotoLogo = new Label(res.getImage("formerly_selnoto.png"));
        Container header = new Container(new BorderLayout());
        Container container = new Container(new BorderLayout());
        Container bottomBox = new Container(BoxLayout.y());

        // Reloads the shared message list each time a login form is built.
        FormManager.refreshMessages();

        // Keeps the header's buttons inside the device safe area rather than under a notch or
        // status bar.
        header.setSafeArea(true);

        layerBox.getAllStyles().setMargin(m, m, m, m);
        getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        // Switches the inherited keypad to its password mode before it is placed in the layout.
        keypad.setPassword();

        logo.getAllStyles().setAlignment(CENTER);
        logo.getAllStyles().setMarginTop(m * 3);

        selnotoLogo.getAllStyles().setAlignment(CENTER);
        selnotoLogo.getAllStyles().setMarginTop(m);

        storeLogo.getAllStyles().setAlignment(CENTER);
        // Codename One orders the sides top, bottom, left, right, so this sets top 0 and 6 pixels
        // on the other sides; the next line then replaces the bottom with m.
        storeLogo.getAllStyles().setMargin(0, 6, 6, 6);
        storeLogo.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        storeLogo.getAllStyles().setMarginBottom(m);

        Font font = Utilities.font(Configuration.getFontSize());
        Label supportNumber = new Label(ResourceBundle.getInstance().getString("SUPPORT_NUMBER"));
        Label storeId = new Label(ResourceBundle.getInstance().getString("STORE_ID") + ": " + Manager.getStore().getId()); // NO_NLS

        supportNumber.getAllStyles().setFont(font);
        storeId.getAllStyles().setFont(font);
        supportNumber.getAllStyles().setFgColor(0xffffff);
        storeId.getAllStyles().setFgColor(0xffffff);
        supportNumber.getAllStyles().setAlignment(RIGHT);
        storeId.getAllStyles().setAlignment(RIGHT);

        String ageVerification = Manager.getStore().getParam("AGE_VERIFICATION");
        if(ageVerification != null) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            int age = Integer.parseInt(ageVerification);
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - age);
            Label label = new Label("Age " + age + ": " + formatter.format(calendar.getTime()));
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(0xffffff);
            label.getAllStyles().setAlignment(RIGHT);
        }

        logo.getAllStyles().setAlignment(CENTER);

        // The background colour is only painted because transparency is raised to 255 on the next
        // line.
        header.getAllStyles().setBgColor(0x00428c);
        header.getAllStyles().setBgTransparency(255);

        PlainButton messages = new PlainButton(Utilities.getIcon("message", 0xffffff, Configuration.getStatusBarFontSize() * 3.0F));
        PlainButton availability = new PlainButton(Utilities.getIcon("86", 0xffffff, Configuration.getStatusBarFontSize() * 3.0F));

        // Sides are top, bottom, left, right: m above and below, three times m on each side, read
        // as pixels once the unit is set below.
        messages.getAllStyles().setPadding(m, m, m * 3, m * 3);
        availability.getAllStyles().setPadding(m, m, m * 3, m * 3);

        // Puts the label above the icon rather than beside it.
        messages.setTextPosition(TOP);
        availability.setTextPosition(TOP);

        messages.setText(ResourceBundle.getInstance().getString("MESSAGES").toUpperCase());
        availability.setText(ResourceBundle.getInstance().getString("AVAILABLE").toUpperCase());

        messages.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));
        availability.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));

        messages.getAllStyles().setFgColor(0xffffff);
        availability.getAllStyles().setFgColor(0xffffff);

        messages.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        availability.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        // Messages.show opens the list, or shows a notification when there are none.
        messages.addActionListener(ev -> Messages.show());

        availability.addActionListener(ev -> Availability86.show(true));

        header.add(BorderLayout.WEST, messages);
        header.add(BorderLayout.EAST, availability);

        // Each logo gets its own right-aligned row, so the two stack vertically at the bottom.
        bottomBox.addAll(FlowLayout.encloseRight(logo),
                FlowLayout.encloseRight(selnotoLogo));

        Container topBox = new Container(new BorderLayout());

        // The swipe button is only added when a swipe terminal client is returned; otherwise the
        // top row holds just the store logo.
        TerminalClient terminalClient = com.selnoto.one.ui.Utilities.getSwipeButtonTerminalClient();
        if(terminalClient != null) {
            // Size in pixels of twice the system button font; the icon uses at least the minimum
            // button height, and padding is an eighth of this size, e.g. 96 px gives 12 px
            // padding.
            int size = Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2);
            PlainButton swipe = new PlainButton(com.selnoto.one.ui.Utilities.getIcon("credit", 0xffffff, Math.max(Configuration.getMinButtonHeight(), size)));
            int padding = size / 8;
            swipe.addActionListener(ev -> keypad.swipe());
            // A transparency of 0 hides the light background normally; the pressed style raises it
            // to 50 so a tap shows a faint tint.
            swipe.getAllStyles().setBgTransparency(0);
            swipe.getAllStyles().setBgColor(0xeceff4);
            swipe.getAllStyles().setBorder(null);
            swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipe.getAllStyles().setPadding(padding, padding, padding, padding);
            swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // Top margin of 3m and right margin of 3m, pulling the button away from the top-right
            // corner.
            swipe.getAllStyles().setMargin(m * 3, 0,0, m * 3);
            swipe.getPressedStyle().setBgTransparency(50);
            // If the button is still shorter than the minimum, the shortfall is added as left and
            // bottom padding; e.g. minimum 60 and preferred 48 adds 12 px to each.
            if(swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
                swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            }
            topBox.add(BorderLayout.EAST, FlowLayout.encloseRight(swipe));
        }

        topBox.add(BorderLayout.CENTER, storeLogo);

        container.add(BorderLayout.NORTH, topBox);
        // Nested encloses centre the keypad both horizontally and vertically in the space between
        // the top row and the bottom logos.
        container.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(BoxLayout.encloseY(FlowLayout.encloseCenter(keypad))));
        container.add(BorderLayout.SOUTH, bottomBox);

        // Added first so it is drawn underneath; the corner buttons added after it are painted on
        // top.
        layerBox.add(container);
        layerBox.add(FlowLayout.encloseIn(topLButton));
        layerBox.add(FlowLayout.encloseRight(topRButton));
        layerBox.add(FlowLayout.encloseBottom(bottomLButton));
        layerBox.add(FlowLayout.encloseRightBottom(bottomRButton));

        add(BorderLayout.NORTH, header);
        add(BorderLayout.CENTER, layerBox);

        revalidate();
    }


    /**
     * Creates the reset button lazily on the first request to show it, wrapped top-left in the
     * layered container; later calls only set its visibility, and a false before it exists just
     * revalidates.
     */
    @Override
    protected void showReset(boolean showReset) {
        if(showReset && this.reset == null) {
            this.reset = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("RESET").toUpperCase())
                    .setIcon("logout")
                    .setBgColor(0xd5305a)
                    .setMargin(0, 0, 0, 0)
                    .addActionListener(ev -> reset())
                    .build();
            layerBox.add(FlowLayout.encloseIn(reset));
        }
        if(this.reset != null) {
            this.reset.setVisible(showReset);
        }
        revalidate();
    }

}
