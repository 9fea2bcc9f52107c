/*
 * Builds a list of distinct card numbers from reader swipes, RFID reads, bar code scans, the
 * terminal swipe button or a nested single-card prompt. Each number becomes a row of an input plus
 * a delete button inside a scrollable box, and the fields list mirrors those rows in order. Enter
 * is enabled only while at least one row exists; pressing it sets submitted and closes, and show
 * returns the numbers or null on cancel. Raw swipe and RFID data are resolved through
 * SacoaCardNumber.getCardNumber, while bar codes are added as scanned.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.util.Base64;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class SacoaCards extends Container implements EventMessageListener {
    private final int margin = Utilities.getMargin();
    private final Label label;
    /**
     * Kept in step with the rows in fieldsBox: addCardNumber and removeCardNumber always update
     * both, and getCardNumbers reads only this list.
     */
    private final ArrayList<SelnotoInput> fields = new ArrayList<SelnotoInput>();
    /**
     * Scrolled by the two scroll buttons registered in the constructor, whose state must be
     * refreshed after each add or remove.
     */
    private final SelnotoScrollable fieldsBox = new SelnotoScrollable();
    private final SelnotoButton enter = SelnotoButton.Builder.ok()
            .setText(ResourceBundle.getInstance().getString("ENTER").toUpperCase())
            .setMargin(0, 0, 0, 0).addActionListener((ActionEvent ev) -> {
            submit();
        }).build();
    private final SelnotoButton swipe = new SelnotoButton.Builder()
            .setMargin(0, 0, margin, margin)
            .setBgColor(561351)
            .setIcon("credit")
            .setText(ResourceBundle.getInstance().getString("SWIPE_CARD").toUpperCase()).addActionListener((ActionEvent ev) -> {
                swipeCard();
            }).build();
    /**
     * Read by show to tell Enter from Cancel; Cancel closes without setting it.
     */
    private boolean submitted;

    private SacoaCards() {
        super(new BorderLayout());
        label = new Label(ResourceBundle.getInstance().getString("SWIPE_CARD"));
        Container buttonBox = new Container(BoxLayout.xCenter());
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setMargin(0, 0, 0, 0).addActionListener((ActionEvent ev) -> {
            Utilities.close(this);
        }).build();
        // Enter starts disabled because the list is empty.
        enter.setEnabled(false);
        // The scroll buttons are left out of equal sizing and sit at each end of the button row.
        setSameSize(cancel, swipe, enter);
        buttonBox.addAll(scrollUp, cancel, swipe, enter, scrollDown);
        fieldsBox.getAllStyles().setMargin(margin, margin, 0, 0);
        scrollUp.getAllStyles().setMargin(0, 0, 0, margin);
        scrollDown.getAllStyles().setMargin(0, 0, margin, 0);
        fieldsBox.setScrollUp(scrollUp);
        fieldsBox.setScrollDown(scrollDown);
        add(BorderLayout.CENTER, fieldsBox);
        add(BorderLayout.SOUTH, buttonBox);
    }

    /**
     * Opens a nested single-card prompt; a null result is a cancel and adds nothing.
     */
    private void swipeCard() {
        String cardNumber = SacoaCardNumber.show(ResourceBundle.getInstance().getString("SWIPE_CARD"));
        if (cardNumber != null) {
            addCardNumber(cardNumber);
        }
    }

    /**
     * The delete button captures this field and its container, so each row removes exactly itself.
     */
    private Container createFieldContainer(SelnotoInput field) {
        Container container = new Container(new BorderLayout());
        SelnotoButton delete = new SelnotoButton.Builder()
                .setIcon("trash")
                .setBgColor(13971546)
                .setIconScalar(1.0f)
                .setMargin(0, 0, margin, 0)
                .addActionListener((ActionEvent ev) -> {
                    removeCardNumber(field, container);
                }).build();
        field.getAllStyles().setMargin(0, 0, 0, 0);
        field.getAllStyles().setOpacity(100);
        field.getAllStyles().setBorder(RoundRectBorder.create().strokeOpacity(100).strokeColor(561351).stroke(1.0f, false).cornerRadius(Utilities.getCornerRadius()));
        container.getAllStyles().setMargin(0, margin, 0, 0);
        container.add(BorderLayout.CENTER, field);
        container.add(BorderLayout.EAST, delete);
        return container;
    }

    private void addCardNumber(String cardNumber) {
        // Duplicates are skipped by comparing against the current text of every field, e.g.
        // scanning "123" twice leaves one row.
        if (!getCardNumbers().contains(cardNumber)) {
            SelnotoInput field = new SelnotoInput(cardNumber);
            Container container = createFieldContainer(field);
            fields.add(field);
            fieldsBox.add(container);
            // Scroll buttons are refreshed after the row is added so they reflect the new content
            // height.
            fieldsBox.updateScrollButtons();
            enter.setEnabled(true);
            revalidate();
        }
    }

    private void removeCardNumber(SelnotoInput field, Container container) {
        fields.remove(field);
        container.remove();
        // Enter is disabled again once the last row is deleted.
        if (fields.isEmpty()) {
            enter.setEnabled(false);
        }
        fieldsBox.updateScrollButtons();
        revalidate();
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    /**
     * Builds a fresh list on each call from the fields' current text, in the order the rows were
     * added.
     */
    public ArrayList<String> getCardNumbers() {
        ArrayList<String> cardNumbers = new ArrayList<String>();
        for (SelnotoInput field : fields) {
            cardNumbers.add(field.getText());
        }
        return cardNumbers;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Same reader setup as the single-card panel: listen, set plain reader modes and enable RFID
     * while shown; deinitialize undoes the listener and RFID.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        Manager.setRFIDReaderEnabled(true);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setRFIDReaderEnabled(false);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        String data = null;
        if (event.getMappable() instanceof CardData) {
            CardData cd = (CardData)event.getMappable();
            if (cd.getTrack1() != null && !cd.getTrack1().isEmpty()) {
                // Track 1 is decoded from Base64 and one character is cut from each end, e.g.
                // "XABCY" becomes "ABC"; two characters or fewer give no data.
                String track1 = new String(Base64.decode(cd.getTrack1().getBytes()));
                if (track1.length() > 2) {
                    // drop the first and last characters of track 1
                    data = track1.substring(1, track1.length() - 1);
                }
            }
        } else if (event.getMappable() instanceof RFID) {
            RFID rfid = (RFID)event.getMappable();
            data = rfid.getContent();
        } else if (event.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter formatter = (BarCodeFormatter)event.getMappable();
            if (formatter.getBarCode() != null && !formatter.getBarCode().isEmpty()) {
                Display.getInstance().callSerially(() -> {
                    addCardNumber(formatter.getBarCode());
                });
            }
        }
        if (data != null && !data.isEmpty()) {
            String swipeData = data;
            Display.getInstance().callSerially(() -> {
                // Runs on the EDT through callSerially; a null result adds nothing, and any host
                // message has already been shown.
                String number = SacoaCardNumber.getCardNumber(swipeData);
                if (number != null) {
                    addCardNumber(number);
                }
            });
        }
    }

    /**
     * Returns the collected numbers after Enter, or null when cancelled; the swipe button is
     * offered only when a swipe-button terminal client exists.
     */
    public static ArrayList<String> show(String title) {
        SacoaCards cards = new SacoaCards();
        Modal modal = new Modal(title, cards);
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe((ActionEvent ev) -> {
                cards.swipe();
            });
        }
        modal.show(95, false);
        return cards.isSubmitted() ? cards.getCardNumbers() : null;
    }

    /**
     * Waits for the terminal's card data inside invokeAndBlock behind an AsyncModal, resolves the
     * full decoded track 1 through the host and appends the result. Errors are logged and the
     * waiting modal is always disposed.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                final ResponseEventMessage response = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                });
                final PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null && paymentCardData.getTrack1() != null) {
                    String swipeData = new String(Base64.decode(paymentCardData.getTrack1().getBytes()));
                    Display.getInstance().callSerially(() -> {
                        String number = SacoaCardNumber.getCardNumber(swipeData);
                        if (number != null) {
                            addCardNumber(number);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }
}
