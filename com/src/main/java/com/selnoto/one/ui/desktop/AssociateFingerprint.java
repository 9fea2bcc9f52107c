/*
 * Shows a dialog that enrolls a fingerprint for a user and stores the resulting template on the
 * server against that user. While on screen it listens to the web service and starts enrollment.
 * Each scan image fills the next of four numbered cells, a finished template starts the
 * association, and an enrollment message closes the dialog. Association may first remove the
 * template from another user who already holds it, after a yes/no confirmation, and then posts the
 * template for this user. The static show method opens the dialog in a modal and reports the
 * outcome.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.util.Base64;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage;
import com.selnoto.touchscreen.ui.digitalpersona.Fmd;
import com.selnoto.touchscreen.ui.digitalpersona.FmdPng;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class AssociateFingerprint extends Container implements EventMessageListener {
    
    private final User user;
    /**
     * Holds four numbered placeholders, which addImage replaces in order with scan images.
     */
    private final Container container = new Container(new GridLayout(2, 2));
    private final int baseMargin = Utilities.getMargin();
    private User prevUser;
    /**
     * Counts scan images received so far; it selects which cell the next image replaces.
     */
    private int num = 0;
    private boolean associated = false;
    
    private AssociateFingerprint(User user) {
        super(new BorderLayout());
        
        Font font = Utilities.font(Configuration.getLargeFontSize());
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> Utilities.close(this))
                .setMargin(baseMargin, 0, 0, 0).build();
        
        // Left cells get a right margin, right cells a left margin, top cells a bottom margin and
        // bottom cells a top margin. The inner gaps are therefore twice the base margin, with none
        // on the outer edges.
        for (int i=1; i<= 4; i++) {
            Label label = new Label(Integer.toString(i));
            Border border = Border.createLineBorder(1, Utilities.FONT_COLOR);
            label.getAllStyles().setAlignment(CENTER);
            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setBorder(border);
            if (i == 3 || i == 4) {
                label.getAllStyles().setMarginTop(baseMargin);
            }
            
            if (i == 1 || i == 2) {
                label.getAllStyles().setMarginBottom(baseMargin);
            }
            
            if (i == 2 || i == 4) {
                label.getAllStyles().setMarginLeft(baseMargin);
            }
            
            if (i == 1 || i == 3) {
                label.getAllStyles().setMarginRight(baseMargin);
            }
            container.add(label);
        }
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        this.user = user;
    }
    
    /**
     * num is raised before the check, so a fifth or later image is ignored. Example: the third
     * image replaces the component at index 2, the bottom-left cell.
     */
    private void addImage(FmdPng fmdPng){
        num ++;
        if (num <= 4) {
            EncodedImage image = EncodedImage.create(fmdPng.getPng());
            Label label = new Label(image);
            label.getAllStyles().setAlignment(CENTER);
            
            // Repeats the placeholder margins so that the grid spacing stays the same once images
            // replace the placeholders.
            if (num == 3 || num == 4) {
                label.getAllStyles().setMarginTop(baseMargin);
            }
            
            if (num == 1 || num == 2) {
                label.getAllStyles().setMarginBottom(baseMargin);
            }
            
            if (num == 2 || num == 4) {
                label.getAllStyles().setMarginLeft(baseMargin);
            }
            
            if (num == 1 || num == 3) {
                label.getAllStyles().setMarginRight(baseMargin);
            }
            
            // Removing and inserting at the same index keeps the grid's left-to-right,
            // top-to-bottom order.
            container.removeComponent(container.getComponentAt(num - 1));
            container.addComponent(num - 1, label);
            container.revalidate();
        }
    }
    
    /**
     * Runs on the UI thread with a processing indicator shown. It ends by closing the dialog
     * whatever the outcome.
     */
    private void associate(Fmd fmd) {
        AsyncModal.showProcessing();
        try {
            boolean process = false;
            // Recorded before any confirmation, so getPreviousUser reports this user even when the
            // prompt is declined or the removal fails.
            prevUser = fmd.getUser();
            Log.p("Previous User: " + (prevUser == null ? null : prevUser.getName()));
            if (prevUser != null) {
                String[] params = new String[] { prevUser.getName(), user.getName() };

                String alreadyAssociated = ResourceBundle.getInstance().getString("FINGERPRINT_ALREADY_ASSOCIATED", params);
                // Declining leaves process false, which leads to the error notification below.
                if (Options.yesNo(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), alreadyAssociated)) {
                    try {
                        ResponseEventMessage response = FormManager.WSSERVICE.deleteRequest("/ui/user/" + prevUser.getId() + "/fmd");
                        Mappable mappable = response.getMappable();
                        if (mappable instanceof Status) {
                            Status status = (Status) mappable;
                            if (status.isSuccess()) {
                                process = true;
                                Log.p("Removed FMD from User: " + prevUser.getName());
                                // The local user loses the template only after the server reports
                                // success for the removal.
                                prevUser.setFmd(null);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } else {
                process = true;
            }

            if (process) {
                Map map = new HashMap();
                // The template bytes are sent Base64-encoded in a map under the key "fmd".
                map.put("fmd", Base64.encode(fmd.getFmd()));
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/user/" + user.getId() + "/fmd", new Mappable[] { new MappableMap(map) });
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;
                        if (status.isSuccess()) {
                            // Set only on a success status. A failed status or an exception is
                            // logged and shows no notification.
                            associated = true;
                            user.setFmd(fmd.getFmd());
                            Log.p("Associate User: " + user.getName());
                            
                            new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), ResourceBundle.getInstance().getString("USER_ASSOCIATED")).show();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } else {
                new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), ResourceBundle.getInstance().getString("ASSOCIATE_USER_ERROR")).show();
            }
           
        } finally {
            // Runs even if a request throws, so the processing indicator never stays on screen.
            AsyncModal.disposeProcessing();
        }
        Utilities.close(this);
    }

    public boolean isAssociated() {
        return associated;
    }

    public User getPreviousUser() {
        return prevUser;
    }
    
    @Override
    protected void initComponent() {
        // Registering here and unregistering in deinitialize ties the listener and enrollment to
        // the time this component is shown.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.startEnrollment();
    }

    @Override
    protected void deinitialize() {
        Manager.stopEnrollment();
        FormManager.WSSERVICE.removeEventMessageListener(this);
    } 

    @Override
    public void fireEvent(EventMessage event) {
        // Messages are routed by the type of their payload. callSerially moves the UI work onto
        // the event dispatch thread.
        if (event.getMappable() instanceof FmdPng) {
            final FmdPng fmdPng = (FmdPng) event.getMappable();
            Display.getInstance().callSerially(() -> addImage(fmdPng));
        } else if (event.getMappable() instanceof Fmd) {
            final Fmd fmd = (Fmd) event.getMappable();
            Display.getInstance().callSerially(() -> associate(fmd));
        } else if (event.getMappable() instanceof EnrollmentMessage) {
            Display.getInstance().callSerially(() -> Utilities.close(this));
        }
    }
    
    /**
     * The result is read from the component once Modal.show returns.
     */
    public static FingerprintInfo show(User user) {
        AssociateFingerprint associatePrint = new AssociateFingerprint(user);
        new Modal(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), associatePrint).show(60, 95);
        return new FingerprintInfo(associatePrint.isAssociated(), associatePrint.getPreviousUser());
    }
    
    /**
     * Carries the association result and the template's previous holder, which may be null.
     */
    public static class FingerprintInfo {

        boolean associated;
        User prevUser;

        private FingerprintInfo(boolean associated, User prevUser) {
            this.associated = associated;
            this.prevUser = prevUser;
        }

        public boolean isAssociated() {
            return associated;
        }
        
        public User getPreviousUser() {
            return prevUser;
        }
        
    }
}
