/*
 * Shows a panel listing the other enabled kitchen displays, each as its name above a large
 * filled-circle glyph, laid out in a centered row. The constructor reads the configured bump bar
 * type, and keyCodePressed uses it to choose which key codes close the panel. The panel listens
 * for keys only while it is initialized, from initComponent to deinitialize. show() wraps a new
 * panel in a Modal with an empty title.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Modal;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import static com.selnoto.one.ui.Utilities.FONT_COLOR;
import static com.selnoto.one.ui.Utilities.close;
import static com.selnoto.one.ui.Utilities.font;
import static com.selnoto.touchscreen.Configuration.getIntegerParam;
import static com.selnoto.touchscreen.Configuration.getLargeFontSize;

public class Dependencies extends Container implements KeyEventListener{

   /**
    * Selects the key map in keyCodePressed. The constructor replaces this value from
    * configuration, passing 0 as the default.
    */
   private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
   private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
   private static int BUMP_BAR_TYPE_TG3_20 = 1;
   private static int BUMP_BAR_TYPE_QSR = 2;


    private Dependencies() {
        super(new BorderLayout());

        Container container = new Container(BoxLayout.xCenter());

        KitchenDisplay kvd = Manager.getKVDManager().getKitchenDisplay();
        for (KitchenDisplay k : Manager.getStore().getKitchenDisplays()) {
            // Skips disabled displays and this terminal's own display, compared by id. So with
            // three enabled displays, two are shown.
            if(!k.isDisabled() && k.getId() != kvd.getId() ) {

                Container box = new Container(BoxLayout.y());
                Label label = new Label(k.getName());
                Label circle = new Label(ResourceBundle.getInstance().getString("FILLED_CIRCLE"));

                label.getAllStyles().setFgColor(FONT_COLOR);
                circle.getAllStyles().setFgColor(FONT_COLOR);

                label.getAllStyles().setFont(font(getLargeFontSize()));
                // The circle's font is three times the large size, so a large size of 20 gives 60.
                circle.getAllStyles().setFont(font(getLargeFontSize() * 3));

                box.addAll( label, circle);
                container.add(box);

            }
        }

        bumpBarType = getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        add(BorderLayout.CENTER, container);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registering here and removing in deinitialize ties key handling to the time the panel is
        // attached.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }


    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int k) {

    }

    @Override
    public void keyCharPressed(char keyChar) {

    }

    @Override
    public void keyCodePressed(int keyCode) {

        // close works on UI components, so it runs on the event dispatch thread through
        // callSerially.
        Display.getInstance().callSerially(() -> {

            // Each bump bar type closes the panel on its own two key codes. Any other code, or an
            // unrecognized type value, does nothing.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                    case VK_ENTER:
                    case VK_ESCAPE:
                        close(Dependencies.this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode) {
                    case VK_5:
                    case VK_E:
                        close(Dependencies.this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode) {
                    case VK_C:
                    case VK_H:
                        close(Dependencies.this);
                        break;
                }
            }
        });
    }


    public static void show(){
        new Modal("",new Dependencies()).show();
    }

}
