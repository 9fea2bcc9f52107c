/*
 * Shows a modal list of enabled store users and links a selected user to a magnetic card track, a
 * fingerprint or a Wine Emotion chip card, one icon column each. Card data reaches the screen in
 * two ways: `swipe()` polls a terminal client, and `fireEvent` takes events from the web service
 * listener registered in `initComponent`. Both paths store the decoded track in `track`, which
 * `associateCard` then posts to the server. Chip card events set `card` and tint the owner's row
 * green. Each server call returns a `Status`, and the table is only redrawn after a successful
 * one.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.Base64;
import com.selnoto.IntegrationManager;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.desktop.AssociateFingerprint;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Row data arrays hold the name label at index 0, then the fingerprint, card and chip labels at 1,
 * 2 and 3. A non-null icon on a label marks that the credential is associated, and every method
 * below relies on that.
 */
public class StaffCard extends Container implements EventMessageListener, Table.SelectListener {
    /**
     * Each icon comes in two colours: white for the selected row, whose background is dark, and
     * the font colour for every other row. All six are sized at 1.4 times the order detail font.
     */
    private final Image unselectedPrintIcon =  Utilities.getIcon("force", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedPrintIcon = Utilities.getIcon("force", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image unselectedCardIcon = Utilities.getIcon("staff-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedCardIcon = Utilities.getIcon("staff-card", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image unselectedChipIcon = Utilities.getIcon("chip-card", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final Image selectedChipIcon = Utilities.getIcon("chip-card", 0xffffff, Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f));
    private final int margin = Utilities.getMargin();
    private final Table table;
    /**
     * The four column widths add up to 100: the name takes 64 and each credential column takes 12.
     */
    private int[] widthPercentages = { 64, 12, 12, 12 };
    private int[] alignments = { Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT };
    /**
     * Starts disabled with the swipe prompt as its label. It only becomes usable once `track`
     * holds card data.
     */
    private final SelnotoButton associateCard = new SelnotoButton.Builder().setBgColor(0x48c0b9).setText(ResourceBundle.getInstance().getString("SWIPE_CARD").toUpperCase()).setMargin(0, 0, margin / 2, margin / 2).addActionListener(ev -> associateCard()).build();
    private final SelnotoButton associatePrint = new SelnotoButton.Builder().setBgColor(0x0890c7).setIcon("force").setSquare().setMargin(0, 0, margin / 2, margin / 2).addActionListener(ev -> associateFingerprint()).build();
    private final SelnotoButton associateWineemotion = new SelnotoButton.Builder().setSquare().setIcon("name").setMargin(0, 0, margin / 2, margin / 2).addActionListener(ev -> associateWineemotion()).build();
    /**
     * The row whose icons are currently white, so `selectChanged` can switch them back to the
     * unselected colour.
     */
    private Table.RowInfo prevSelectedRow;
    /**
     * The last Wine Emotion card reported by `fireEvent`, or null once an event with an empty kind
     * says no card is present.
     */
    private Card card;
    /**
     * Decoded track1 bytes from the latest swipe or reader event. `associateCard` clears it after
     * each attempt, whether or not the attempt succeeded.
     */
    private byte[] track;

    public StaffCard() {
        super(new BorderLayout());
        
        Font headerFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
        Font tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
        
        Label userHeader = new Label(ResourceBundle.getInstance().getString("USER"));
        Component[] headerComponents = { userHeader, new Label(), new Label(), new Label() };
        
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).setMargin(0, 0, 0, margin / 2).build();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, margin / 2, margin / 2).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin / 2, 0).build();
        Container buttonContainer = new Container(BoxLayout.xCenter());
        
        // The button's minimum width comes from the longer ASSOCIATE_USER label, so it keeps its
        // size when its text switches from SWIPE_CARD after a read.
        int strWidth = associateCard.getFont().stringWidth(ResourceBundle.getInstance().getString("ASSOCIATE_USER").toUpperCase());
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        
        associateCard.setEnabled(false);
        associateWineemotion.setEnabled(false);
        associateCard.setMinWidth(strWidth + associateCard.getHorizontalPadding());
        userHeader.getAllStyles().setFont(headerFont);
        userHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        

        // The table is half the display width and sorted on the name column. It reports selection
        // changes back to this class through `selectChanged`.
        table = new Table(headerComponents, widthPercentages, alignments, Math.round(Display.getInstance().getDisplayWidth() * 0.5f), 0);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        table.getAllStyles().setMarginBottom(margin);
        table.setColumnsToShowWhenEmpty(0, 1, 2);
        table.setSortingEnabled(true);
        table.setSort(0, true);
        table.setSelectListener(this);
        
        // Disabled users get no row. Each row is keyed by the user id as a string and carries the
        // `User` as its object, which the association methods cast back.
        for (User user : Manager.getStore().getUsers()) {
            if (!user.isDisabled()) {
                Label name = new Label(user.getName());
                Label print = new Label();
                Label card = new Label();
                Label chip = new Label();

                Component[] components = { name, print, card, chip };

                name.getAllStyles().setFont(tableFont);
                name.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                // A credential column only gets an icon when that credential exists: non-empty
                // fingerprint data, a non-empty track1, or a WINE_EMOTION_CARD_ID parameter.
                if(user.getFmd() != null && user.getFmd().length > 0){
                    print.setIcon(unselectedPrintIcon);
                }
                if (user.getTrack1() != null && user.getTrack1().length > 0) {
                    card.setIcon(unselectedCardIcon);
                }
                if (user.getParam("WINE_EMOTION_CARD_ID") != null) {
                    chip.setIcon(unselectedChipIcon);
                }
                
                rows.add(new Table.RowInfo(components, String.valueOf(user.getId()), user));
            }
        }
        
        table.fillTable(rows);
        
        // Preselects the first user in store order so the association buttons have a target. An
        // empty user list leaves nothing selected, and the buttons then return early.
        if (!rows.isEmpty()) {
            table.selectRow(rows.get(0), true);
        }
        
        // The cancel button is made as wide as the associate button, whose minimum width was set
        // above.
        setSameWidth(associateCard, cancel);
        buttonContainer.addAll(cancel, associateCard, associatePrint);
        // The Wine Emotion button is only added when the store uses the Wine Emotion REST
        // integration. The fingerprint button is always added but hidden without a biometric
        // reader.
        if(IntegrationManager.useWineEmotionRest(Manager.getStore()))
            buttonContainer.add(associateWineemotion);
        buttonContainer.addAll(scrollUp, scrollDown);
        
        if (!Manager.isBiometricReaderSupported()) {
            associatePrint.setHidden(true);
        }
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttonContainer);
    }

    /**
     * Assigns the pending `track` to the selected user through a POST. If another user already
     * owns that track, the user must confirm and the old link must be deleted on the server first.
     */
    private void associateCard() {
        if (table.getSelectedRows().isEmpty()) {
            return;
        }
        boolean ok = true;
        boolean refresh = false;
        Table.RowInfo selectedRow = table.getSelectedRows().get(0);
        User selectedUser = (User) selectedRow.getObject();
        // Looks up the user who already holds the pending track. The check below compares object
        // references, so a track already owned by the selected user skips the prompt and is posted
        // again.
        User previousUser = Manager.getStore().getUser(track);

        AsyncModal.showProcessing();
        
        try {
            // `ok` blocks the POST unless the old owner's track was removed. It stays false if the
            // user answers no, the delete fails, or the call throws.
            if (previousUser != null && selectedUser != previousUser) {
                ok = false;
                String[] params = { previousUser.getName(), selectedUser.getName() };
                if (Options.yesNo(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), ResourceBundle.getInstance().getString("CARD_ALREADY_ASSOCIATED", params))) {
                    ok = false;
                    
                    try {
                        // On a successful delete the old owner's card icon is cleared locally, so
                        // `selectChanged` will not bring it back.
                        ResponseEventMessage response = FormManager.WSSERVICE.deleteRequest("/ui/user/" + previousUser.getId() + "/track1");
                        Mappable mappable = response.getMappable();
                        if (mappable instanceof Status) {
                            Status status = (Status) mappable;
                            
                            if (status.isSuccess()) {
                                ok = true;
                                previousUser.setTrack1(null);
                                
                                for(Table.RowInfo row : table.getRows()) {
                                    if (((User) row.getObject()).getId() == previousUser.getId()) {
                                        ((Label) row.getData()[2]).setIcon(null);
                                        refresh = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }

            // The selected row gets the white icon straight away because it is the highlighted
            // row.
            if (ok) {
                try {
                    Map map = new HashMap();
                    // The track is sent Base64-encoded, the reverse of the decoding done in
                    // `swipe` and `fireEvent`.
                    map.put("track1",  Base64.encode(track));
                    
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/user/" + selectedUser.getId() + "/track1", new Mappable[] { new MappableMap(map) });
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;

                        if (status.isSuccess()) {
                            selectedUser.setTrack1(track);
                            ((Label) selectedRow.getData()[2]).setIcon(selectedCardIcon);
                            refresh = true;
                            new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), ResourceBundle.getInstance().getString("USER_ASSOCIATED")).show();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }

            // Reset on every path, so each association needs a fresh card read before the button
            // is enabled again.
            track = null;
            associateCard.setEnabled(false);
            associateCard.setText(ResourceBundle.getInstance().getString("SWIPE_CARD").toUpperCase());

            // The table is only redrawn when an icon actually changed, meaning either the old
            // owner was cleared or the new link was saved.
            if (refresh) {
                table.fillTable();
                table.revalidate();
            }
        } finally{
            // The processing overlay is removed even if a UI call above throws.
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Fingerprint capture and the server work happen inside `AssociateFingerprint.show`. This
     * method only updates the icons from the returned info.
     */
    private void associateFingerprint() {
        if (table.getSelectedRows().isEmpty()) {
            return;
        }
        Table.RowInfo selectedRow = table.getSelectedRows().get(0);
        User selectedUser = (User) selectedRow.getObject();
        
        AssociateFingerprint.FingerprintInfo fingerprintInfo = AssociateFingerprint.show(selectedUser);

        if (fingerprintInfo.isAssociated()) {
            ((Label) selectedRow.getData()[1]).setIcon(selectedPrintIcon);
            // A fingerprint can belong to only one user here. If it was moved from another user,
            // that user's row loses its icon. A matching id means the same user enrolled again,
            // and nothing is cleared.
            if (fingerprintInfo.getPreviousUser() != null) {
                User prevUser = fingerprintInfo.getPreviousUser();
                if (prevUser.getId() != selectedUser.getId()) {
                    for(Table.RowInfo row : table.getRows()) {
                        if (((User) row.getObject()).getId() == prevUser.getId()) {
                            ((Label) row.getData()[1]).setIcon(null);
                            break;
                        }
                    }
                }
            }
            // Both changes are drawn with a single refill of the table.
            table.fillTable();
            table.revalidate();
        }
    }
    
    /**
     * Links the chip card currently on the reader to the selected user. If that user already owns
     * the card, it offers to end the association instead.
     */
    private void associateWineemotion() {
        if (table.getSelectedRows().isEmpty()) {
            return;
        }

        // `card` is only set while a chip card with a non-empty kind is present. Otherwise the
        // user sees a card-not-present notification.
        if(card != null) {
            Table.RowInfo selectedRow = table.getSelectedRows().get(0);
            Table.RowInfo prevRow = null;
            User user = (User)selectedRow.getObject();

            String ownerId = user.getParam("WINE_EMOTION_OWNER_ID");
            // Example: the selected user's WINE_EMOTION_OWNER_ID is "7" and the card's owner id is
            // "7". The card is already this user's, so the only choice offered is to terminate it.
            if (ownerId != null && ownerId.equals(card.getOwnerId())) {
                if (Options.yesNo(ResourceBundle.getInstance().getString("WINE_EMOTION_TERMINATE"),
                        ResourceBundle.getInstance().getString("WINE_EMOTION_TERMINATE") + "?")) {
                    terminate(selectedRow);
                }
            }
            else {
                if (ownerId != null && ownerId.equals(card.getOwnerId())) {
                    prevRow = selectedRow;
                }
                else {
                    // Finds the row of the user who currently owns the card, so that row's chip
                    // icon can be cleared after the new link succeeds.
                    for (Table.RowInfo row : table.getRows()) {
                        User u = (User)row.getObject();
                        String prevOwnerId = u.getParam("WINE_EMOTION_OWNER_ID");

                        if (prevOwnerId != null && prevOwnerId.equals(card.getOwnerId())) {
                            prevRow = row;
                            break;
                        }
                    }
                }

                AsyncModal.showProcessing();

                // The chip reader is off for the duration of the request and turned back on in the
                // finally block, whatever the outcome.
                Manager.setChipReaderEnabled(false);

                try {
                    // The body is an empty map. The server works out which card to associate, and
                    // the URL only names the user id.
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card/associateUser/" + user.getId(), new Mappable[] { new MappableMap(new HashMap()) });
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Status) {
                        Status status = (Status) mappable;

                        if (status.isSuccess()) {
                            Label chipLabel = (Label)selectedRow.getData()[3];
                            chipLabel.setIcon(selectedChipIcon);

                            if (prevRow != null) {
                                Label prevLabel = (Label)prevRow.getData()[3];
                                prevLabel.setIcon(null);
                            }

                            // Green marks the card owner's row. `fireEvent` uses the same two
                            // colours to find and reset highlighted rows.
                            selectedRow.setUnselectedBgColor(0x90ee90);
                            selectedRow.setSelectedBgColor(0x01c056);

                            // Refilling with the existing rows applies the new colours and icons.
                            // The selected row is then scrolled into view.
                            table.fillTable(table.getRows());
                            table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(selectedRow));
                            table.revalidate();
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    Manager.setChipReaderEnabled(true);
                    AsyncModal.disposeProcessing();
                }
            }
        }
        else {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL")).show();
        }
    }

    /**
     * Ends the association of the card on the reader through a GET. On success the row's chip icon
     * is removed and its default colours restored.
     */
    private void terminate(Table.RowInfo selectedRow) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/terminate");
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status) mappable;

                if (status.isSuccess()) {
                    Label chipLabel = (Label) selectedRow.getData()[3];
                    chipLabel.setIcon(null);

                    // White and the font colour are the defaults that `fireEvent` also restores
                    // when a row is no longer the card owner.
                    selectedRow.setUnselectedBgColor(0xffffff);
                    selectedRow.setSelectedBgColor(Utilities.FONT_COLOR);

                    table.fillTable(table.getRows());
                    table.revalidate();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Runs from the modal's swipe hook. It reads payment card data from the terminal client and
     * arms the associate button the same way a reader event does in `fireEvent`.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            
            try {
                ResponseEventMessage response = new ResponseEventMessage();
                // `invokeAndBlock` runs the blocking terminal read off the UI thread while the UI
                // keeps painting. The result comes back through the holder object because the
                // lambda cannot assign a local variable.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                
                // A failed read is only logged inside the lambda, and nothing is armed unless card
                // data with a non-empty track1 comes back.
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null) {
                    String track1 = paymentCardData.getTrack1();
                    if (track1 != null && !track1.isEmpty()) {
                        // Track1 arrives as Base64 text and is stored as raw bytes in `track`.
                        track = Base64.decode(track1.getBytes()); 
                        associateCard.setEnabled(true);
                        associateCard.setText(ResourceBundle.getInstance().getString("ASSOCIATE_USER").toUpperCase());
                        revalidate();
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The swipe modal is disposed on success, on failure and on an empty read.
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }

    /**
     * Expects at least one row in the list and uses only the first. Icons are swapped only on
     * labels that already have one, so missing credentials stay blank. Reselecting the same row
     * changes nothing.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        Table.RowInfo row = rows.get(0);

        // Example: the selection moves from row A, which has a card, to row B, which has a
        // fingerprint. A's card icon turns back to the font colour and B's fingerprint icon turns
        // white.
        if (prevSelectedRow != null && prevSelectedRow != row) {
            Label fingerprint = (Label) prevSelectedRow.getData()[1];
            Label card = (Label) prevSelectedRow.getData()[2];
            Label chip = (Label) prevSelectedRow.getData()[3];

            if(fingerprint.getIcon() != null){
                fingerprint.setIcon(unselectedPrintIcon);
            }
            if (card.getIcon() != null) {
                card.setIcon(unselectedCardIcon);
            }
            if (chip.getIcon() != null) {
                chip.setIcon(unselectedChipIcon);
            }
        }

        if (prevSelectedRow == null || prevSelectedRow != row) {
            Label fingerprint = (Label) row.getData()[1];
            Label card = (Label) row.getData()[2];
            Label chip = (Label) row.getData()[3];

            if(fingerprint.getIcon() != null){
                fingerprint.setIcon(selectedPrintIcon);
            }
            if (card.getIcon() != null) {
                card.setIcon(selectedCardIcon);
            }
            if (chip.getIcon() != null) {
                chip.setIcon(selectedChipIcon);
            }
        }

        // Remembered so the next selection change can switch this row's icons back.
        prevSelectedRow = row;
    }

    /**
     * Runs when the component is shown. It starts listening for reader events, puts the card
     * reader in plain mode and enables the chip reader, and `deinitialize` reverses the listener
     * and chip reader changes.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        Manager.setChipReaderEnabled(true);
    }

    /**
     * The listener must be removed here, or events would keep reaching a screen that is no longer
     * shown. The card reader mode is not changed back.
     */
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }

    /**
     * Handles two kinds of reader event. Track data is stored at once, and every UI change is
     * queued with `callSerially`.
     */
    @Override
    public void fireEvent(EventMessage event) {
        // A `CardData` with a null track1 is ignored, so the associate button keeps its current
        // state.
        if(event.getMappable() instanceof CardData) {
            CardData cardData = (CardData) event.getMappable();

            if (cardData.getTrack1() != null) {
                // `track` is set on the calling thread, before the queued UI update enables the
                // button.
                track = Base64.decode(cardData.getTrack1().getBytes());

                Display.getInstance().callSerially(() -> {
                    associateCard.setEnabled(true);
                    associateCard.setText(ResourceBundle.getInstance().getString("ASSOCIATE_USER").toUpperCase());
                    revalidate();
                });
            }
        }
        else if(event.getMappable() instanceof Card) {
            Card card = (Card)event.getMappable();
            // Kind "1" counts as a card without an owner, as does an empty or missing owner id.
            // prevCardHasOwner is computed on the UI thread, so it reflects this.card as earlier
            // queued callbacks left it.
            boolean cardHasOwner = card.getOwnerId() != null && !card.getOwnerId().isEmpty() &&
                    !card.getKind().equals("1");

            Display.getInstance().callSerially(() -> {
                boolean prevCardHasOwner = this.card != null && this.card.getOwnerId() != null &&
                        !this.card.getOwnerId().isEmpty() &&
                        !this.card.getKind().equals("1");
                // The highlight pass runs only when the owner state changed. Example: no previous
                // owner and a new owner "B" runs it. A previous owner "A" and no new owner runs it
                // too, clearing the highlight. A previous and a new owner both "A" skips it.
                if ((cardHasOwner || prevCardHasOwner) &&
                        (!prevCardHasOwner || !cardHasOwner || !this.card.getOwnerId().equals(card.getOwnerId()))) {
                    User user = null;
                    boolean update = false;
                    Table.RowInfo scrollTo = null;

                    // The owner is found by the WINE_EMOTION_OWNER_ID parameter. A lookup failure
                    // is logged and leaves `user` null, which removes every green highlight.
                    if (cardHasOwner) {
                        try {
                            user = Manager.getStore().getUserByParam("WINE_EMOTION_OWNER_ID", card.getOwnerId());
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }

                    // The owner's row turns green unless it already is. Any other row with either
                    // green colour is reset, so at most the owner's row stays highlighted.
                    for (Table.RowInfo row : table.getRows()) {
                        User rowUser = (User) row.getObject();

                        if (user != null && rowUser.getId() == user.getId()) {
                            if (row.getUnselectedBgColor() == 0x90ee90 && row.getSelectedBgColor() == 0x01c056) {
                                continue;
                            }

                            row.setUnselectedBgColor(0x90ee90);
                            row.setSelectedBgColor(0x01c056);
                            update = true;
                            scrollTo = row;
                        } else if (row.getUnselectedBgColor() == 0x90ee90 || row.getSelectedBgColor() == 0x01c056) {
                            row.setUnselectedBgColor(0xffffff);
                            row.setSelectedBgColor(Utilities.FONT_COLOR);
                            update = true;
                        }
                    }

                    // The table is only refilled and scrolled when some row's colours changed.
                    if (update) {
                        table.fillTable(table.getRows());
                        table.revalidate();

                        if (scrollTo != null) {
                            table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(scrollTo));
                        }
                    }
                }

                // An empty kind means the card was removed, which disables the Wine Emotion
                // button. Any other kind stores the card and enables the button.
                if (card.getKind().isEmpty()) {
                    this.card = null;
                    associateWineemotion.setEnabled(false);
                }
                else {
                    this.card = card;
                    associateWineemotion.setEnabled(true);
                }
            });
        }
    }

    /**
     * Builds a fresh screen inside a modal titled ASSOCIATE_USER.
     */
    public static void show() {
        StaffCard staffCard = new StaffCard();
        Modal modal = new Modal(ResourceBundle.getInstance().getString("ASSOCIATE_USER"), staffCard);

        // The swipe hook is only attached when a terminal client for the swipe button exists.
        // Without one, cards can only be read through reader events.
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe(ev -> staffCard.swipe());
        }

        modal.show();
    }
}
