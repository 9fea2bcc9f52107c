/*
 * Shows server messages to a user one at a time, each in a modal with snooze and next buttons.
 * checkMessages fetches the pending messages and opens a modal for each in order; next marks that
 * message as read for the user and terminal, and snooze stops the loop so later messages are not
 * shown. Closing the modal with X goes through the same snooze check.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Message;
import com.selnoto.util.ResourceBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageModal extends Modal {
    private final int m = Utilities.getMargin();
    private boolean snooze;

    private MessageModal(Message message, User user) {
        super(ResourceBundle.getInstance().getString("MESSAGE"));

        SelnotoButton next = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("NEXT")).addActionListener(ev -> read(message, user.getId())).build();
        SelnotoButton snooze = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("SNOOZE")).addActionListener(ev -> snooze(user)).build();

        Container content = new Container(new BorderLayout());
        SpanLabel label= new SpanLabel(message.getDescription());
        Container box = BoxLayout.encloseXCenter(
            snooze,
            next
        );

        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setMarginTop(m);
        label.getAllStyles().setMarginBottom(m);

        setSameSize(next, snooze);
        content.add(BorderLayout.CENTER, label);
        content.add(BorderLayout.SOUTH, box);

        add(BorderLayout.CENTER, content);

        // The close button snoozes too, so it needs the same permission.
        setXListener(ev -> snooze(user));
    }

    /**
     * Posts the user and terminal ids as a map; the modal closes only if the post does not throw.
     */
    private void read(Message message, long userId) {
        Map map = new HashMap();
        MappableMap mappableMap = new MappableMap(map);
        map.put("user", userId);
        map.put("terminal", Manager.getTerminal().getId());
        try {
            FormManager.WSSERVICE.postRequest("/ui/message/" +message.getId() + "/read", new Mappable[] {mappableMap});
            Utilities.close(this);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void snooze(User user) {
        // Snoozing needs the SNOOZE_MESSAGE grant for this user; without it the modal stays open.
        if (FormManager.isGranted("SNOOZE_MESSAGE", user) != null) {
            snooze = true;
            Utilities.close(this);
        }
    }

    private boolean wasSnoozed() {
        return snooze;
    }

    public static void checkMessages(User user) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/message/check/user/" + user.getId());
            Mappable mappable = response.getMappable();

            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                List<Message> messages = mappableList.getList();

                for(int i = 0; i < messages.size(); i++) {
                    MessageModal message = new MessageModal(messages.get(i), user);
                    message.show();
                    // Checked right after show returns; a snooze ends the loop and skips the
                    // remaining messages.
                    if (message.wasSnoozed()) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
