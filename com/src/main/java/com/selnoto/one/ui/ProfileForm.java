/*
 * Shows a full-screen setup form where the user types a host URL, a store number and a code, then
 * puts them to the server as one profile. If the reply maps to a Profile, it tells the SelnotoOne
 * instance to show its splash and load. The LayeredLayout stacks three layers: the scrolling,
 * centred input column, an exit button, and a right-aligned block with the website link and, if
 * configured, the support phone. Fonts and margins all scale from getSize(), which is one
 * thirtieth of the shorter screen side.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Profile;
import com.selnoto.util.ResourceBundle;

import java.util.HashMap;
import java.util.Map;

public class ProfileForm extends Form {
    private final SelnotoInput hostURL = new SelnotoInput(SelnotoInput.STRING, "https://secure.pos.example/rest");
    private final SelnotoInput storeID = new SelnotoInput(SelnotoInput.NUMBER);
    private final SelnotoInput code = new SelnotoInput(SelnotoInput.NUMBER);
    private final SelnotoOne selnotoOne;

    public ProfileForm(SelnotoOne selnotoOne) {
        super(new LayeredLayout());
        Container container = new Container(BoxLayout.yCenter());
        Container topContainer = new Container(BoxLayout.y());

        Label logo = new Label(Resources.getGlobalResources().getImage("tonic_primarylogo.png"));
        Label header = new Label(ResourceBundle.getInstance().getString("PROFILE").toUpperCase());
        Label urlLabel = new Label(ResourceBundle.getInstance().getString("HOST_URL").toUpperCase());
        Label idLabel = new Label(ResourceBundle.getInstance().getString("STORE_ID").toUpperCase());
        Label codeLabel = new Label(ResourceBundle.getInstance().getString("CODE").toUpperCase());
        Button website = new PlainButton("pos.example");
        Button phone = new PlainButton(ResourceBundle.getInstance().getString("SUPPORT_NUMBER"));

        // For example, a 1080x1920 display gives a shorter side of 1080 and a size of 36, so the
        // font is 36 px, the header 72 px and the content margin 7.
        int size = getSize();

        Font font = Utilities.fontPixels(size);
        Font headerFont = Utilities.fontPixels(size * 2, "MainBold");
        SelnotoButton submit = SelnotoButton.Builder.ok().setText(ResourceBundle.getInstance().getString("ENTER").toUpperCase()).addActionListener(ev -> enter()).setFont(font).build();
        SelnotoButton exit = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("EXIT").toUpperCase()).setIcon("logout").setBgColor(0xd5305a).addActionListener(ev -> Display.getInstance().exitApplication()).setFont(font).build();


        setUIID("Background");
        getContentPane().getAllStyles().setMargin(size / 5, size / 5, size / 5, size / 5);
        // Inset the form along the longer screen axis
        if (Utilities.getDisplayHeight(false) > Display.getInstance().getDisplayWidth()) {
            // Portrait example, height 1920 and width 1080: 1920 - 1080 + 540 = 1380. The top and
            // bottom margins are then 345 and the sides stay at size / 5.
            int margin = Utilities.getDisplayHeight(false) - Display.getInstance().getDisplayWidth() + Display.getInstance().getDisplayWidth() / 2;
            container.getAllStyles().setMargin(margin / 4, margin / 4, size / 5, size / 5);
        } else {
            // This mirrors the portrait case. For 1920 wide by 1080 high, margin is 1380, so the
            // left and right margins are 345.
            int margin = Display.getInstance().getDisplayWidth() - Utilities.getDisplayHeight(false) + Utilities.getDisplayHeight(false) / 2;
            container.getAllStyles().setMargin(size / 5, size / 5, margin / 4, margin / 4);
        }

        logo.getAllStyles().setAlignment(Component.CENTER);

        header.getAllStyles().setFont(headerFont);
        header.getAllStyles().setFgColor(0xffffff);
        header.getAllStyles().setAlignment(Component.CENTER);

        urlLabel.getAllStyles().setFont(font);
        urlLabel.getAllStyles().setFgColor(0xffffff);

        idLabel.getAllStyles().setFont(font);
        idLabel.getAllStyles().setFgColor(0xffffff);

        codeLabel.getAllStyles().setFont(font);
        codeLabel.getAllStyles().setFgColor(0xffffff);

        hostURL.getAllStyles().setFont(font);
        storeID.getAllStyles().setFont(font);
        code.getAllStyles().setFont(font);
        website.getAllStyles().setFont(font);
        phone.getAllStyles().setFont(font);

        website.getAllStyles().setFgColor(0x0890C7);
        website.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);
        website.addActionListener(ev -> Display.getInstance().execute("https://www.pos.example/"));


        // The phone number only gets link styling and a dial action when the device reports it can
        // dial. Otherwise it is plain white text with no listener.
        if (Display.getInstance().canDial()) {
            phone.getAllStyles().setFgColor(0x0890C7);
            phone.getAllStyles().setTextDecoration(Style.TEXT_DECORATION_UNDERLINE);
            phone.addActionListener(ev -> Display.getInstance().dial("+1 555 010 0100"));
        } else {
            phone.getAllStyles().setFgColor(0xffffff);
        }

        container.setScrollableY(true);
        container.setScrollVisible(false);

        topContainer.addAll(logo, header);

        // The keyboard's done action on the last field submits exactly as the Enter button does.
        code.setDoneListener(ev -> enter());

        container.addAll(topContainer, urlLabel, hostURL, idLabel, storeID, codeLabel, code, BoxLayout.encloseXCenter(submit));
        // In a LayeredLayout each add() is a separate layer, and later layers draw over earlier
        // ones, so the exit button and link block sit above the input column.
        add(container);

        add(FlowLayout.encloseIn(exit));

        if (Configuration.showSupportNumber()) {
            add(BoxLayout.encloseY(FlowLayout.encloseRight(website), FlowLayout.encloseRight(phone)));
        } else {
            add(BoxLayout.encloseY(FlowLayout.encloseRight(website)));
        }
        // This field is only read in enter(), which runs on user action after construction, so
        // assigning it last still works.
        this.selnotoOne = selnotoOne;
    }

    /**
     * Sends {profiles: {Selnoto: {URL, STORE_ID, ASSOCIATION_CODE}}, currentProfile: "Selnoto"}. Field
     * text goes as typed, including empty strings.
     */
    private void enter() {
        Map profile = new HashMap();
        Map profiles = new HashMap();
        Map map = new HashMap();
        profile.put("URL", hostURL.getText());
        profile.put("STORE_ID", storeID.getText());
        profile.put("ASSOCIATION_CODE", code.getText());
        profiles.put("Selnoto", profile);
        map.put("profiles", profiles);
        map.put("currentProfile", "Selnoto");

        // Any exception from the request or its reply is logged and swallowed. The form stays open
        // and shows the user nothing.
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/system/profile", new MappableMap(map));
            Mappable mappable = response.getMappable();
            // A reply that is not a Profile, including a null mappable, leaves the user on this
            // form with no message.
            if (mappable instanceof Profile) {
                selnotoOne.showSplashUi();
                selnotoOne.load();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private int getMinScreenSize() {
        return Math.min(Utilities.getDisplayHeight(false), Display.getInstance().getDisplayWidth());
    }

    private int getSize() {
        // Integer division, so a shorter side under 30 px gives 0 and makes every derived font and
        // margin 0.
        return getMinScreenSize() / 30;
    }

}
