/*
 * Lets the user pick one or more users from a list, add an optional note and send a remote
 * authorization request. The caller's UIRequestEventMessage is stored at construction. send fills
 * in the chosen users and the note, then sends the message through the web service and waits for
 * it to finish. The send button stays disabled until a row is selected; the table calls
 * selectChanged, which runs updateSend. show builds the panel inside a Modal.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.User;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class RemoteAuth extends Container implements Table.SelectListener {
    /**
     * A single column that takes the full table width.
     */
    private final int[] widths = new int[] { 100 };
    private final int[] alignments = new int[] {Component.LEFT};
    private final int m = Utilities.getMargin();
    private Label header = new Label(ResourceBundle.getInstance().getString("USER"));
    private Table table;
    private Label noteLabel = new Label(ResourceBundle.getInstance().getString("NOTE") + ": ");
    /**
     * A free-text field; the note goes on the request exactly as typed.
     */
    private SelnotoInput noteField = new SelnotoInput(SelnotoInput.STRING);
    private SelnotoButton send =  new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("AUTH_REQUEST").toUpperCase()).
        setBgColor(0x48c0b9).setIcon("remote").
        addActionListener((ActionEvent event) -> {
            send();
        }).build();

    private UIRequestEventMessage request;

    public RemoteAuth(int width, UIRequestEventMessage request, List<User> users) {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getFontSize());
        SelnotoButton scrollUp, scrollDown;
        Container box = new Container(BoxLayout.xCenter());
        scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        scrollDown = SelnotoButton.Builder.scrollButton(false).build();

        Component[] headers = new Component[] { header };

        header.getAllStyles().setFont(font);
        header.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        noteLabel.getAllStyles().setFont(font);
        noteLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        box.getAllStyles().setMarginTop(m);
        // Sizes the field to about 30 characters.
        noteField.setColumns(30);
        noteField.setShiftFirstLetter();

        // Starts disabled because no row is selected yet; updateSend turns it on.
        send.setEnabled(false);

        table = new Table(headers, widths, alignments, width, 0);
        table.setAlternateColors();
        // Allows several rows to be selected, so getUsers can return more than one user.
        table.setMultiselectOnly(true);
        table.setSelectListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);

        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        for(User user : users) {
            Label userLabel;
            Component[] components;
            Table.RowInfo row;            

            userLabel = new Label(user.getName());
            components = new Component[] { userLabel };

            // Each row is keyed by the user id as a string and carries the User object, which
            // getUsers casts back.
            row = new Table.RowInfo(components, String.valueOf(user.getId()), user);
            
            userLabel.getAllStyles().setFont(font);
            userLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);


            rows.add(row);
        }
        table.fillTable(rows);
        // In MOBILE mode the scroll buttons are wired to the table but never added to the layout.
        if(FormManager.getMode() == FormManager.MOBILE) {
            Container bottom = new Container(BoxLayout.y());
            box.addAll(noteLabel, noteField);
            bottom.addAll(box, FlowLayout.encloseCenter(send));
            add(BorderLayout.SOUTH, bottom);
        } else {
            // Outside MOBILE mode the note, the send button and both scroll buttons share one
            // centered row.
            box.addAll(noteLabel, noteField, send, scrollUp, scrollDown);
            add(BorderLayout.SOUTH, box);
        }
        add(BorderLayout.CENTER, table);
        // Stored last and read only by send.
        this.request = request;
    }

    private void updateSend() {
        // The button is enabled only when the selection is not empty; for example, deselecting the
        // last user disables it again.
        send.setEnabled(!table.getSelectedRows().isEmpty());
    }

    /**
     * Returns the users in the order getSelectedRows gives them; with no selection the list is
     * empty.
     */
    private ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList();
        for(Table.RowInfo row : table.getSelectedRows()) {
            users.add((User)row.getObject());
        }
        return users;
    }
    
    /**
     * The dialog is closed before the blocking send. The selected users and the note are still
     * read afterwards from the table and field, which outlive the close. A failed send is logged
     * and its error shown to the user; the request keeps the users and note already set on it.
     */
    private void send() {
        Utilities.close(this);
        request.setAuthRequestUsers(getUsers());
        request.setAuthRequestNote(noteField.getText());
        try {
            // Blocks until the send finishes, so the caller's thread waits here after the dialog
            // has closed.
            FormManager.WSSERVICE.sendMessageAndWait(request, false);
        } catch(Exception e) {
            Log.e(e);
            // The string concatenation turns a null exception message into the text "null" instead
            // of throwing.
            new Notification(ResourceBundle.getInstance().getString("AUTH_REQUEST"), "" + e.getMessage()).show();
        }
    }
  
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        updateSend();
    }
    
    /**
     * Wraps the panel in a Modal at 95% of the content width.
     */
    public static void show(UIRequestEventMessage request, List<User> users) {
        Modal modal = new Modal(ResourceBundle.getInstance().getString("AUTH_REQUEST"), new RemoteAuth(Modal.getContentWidthFromPercentage(.95f), request, users));
        modal.show(95, true);
    }
}
