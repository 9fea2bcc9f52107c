/*
 * Collects one card number, or optionally several, for Sacoa card calls, and offers static helpers
 * that query the host over the same web service. A number can come from a card reader swipe, an
 * RFID read, a bar code scan, the terminal swipe button or an on-screen numpad. Raw swipe and RFID
 * data go to the host through getCardNumber(String) to be resolved, while bar codes and numpad
 * entries are used as they are. Each successful capture fills the read-only input, enables OK and
 * presses it, which sets submitted and closes the panel. The static show methods then read
 * isSubmitted once modal.show() returns.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;

public class SacoaCardNumber extends Container implements EventMessageListener {
    private final int margin = Utilities.getMargin();
    private final Label label;
    private final SelnotoInput cardNumber = new SelnotoInput();
    /**
     * Stays null until bulk or range fills it, or until getCardNumbers wraps the single input
     * value into a one-element list.
     */
    private ArrayList<String> cardNumbers = null;
    /**
     * Attached as a pointer-released listener on the non-editable input, so tapping the field is
     * the only way to type a number, through the numpad.
     */
    protected ActionListener numberListener = (ActionEvent ev) -> {
        getNumber();
    };
    /**
     * Pressed programmatically by every capture path, so a read or numpad entry submits without
     * the user touching OK.
     */
    private final SelnotoButton ok = SelnotoButton.Builder.ok()
            .setMargin(0, 0, margin / 2, 0)
            .setText(ResourceBundle.getInstance().getString("ENTER").toUpperCase())
            .addActionListener((ActionEvent ev) -> {
                submit();
            }).build();
    /**
     * Added to the layout only by the allowMultiple constructor; otherwise it exists but is never
     * shown.
     */
    private final SelnotoButton bulk = new SelnotoButton.Builder()
            .setMargin(0, 0, 0, margin / 2)
            .setText(ResourceBundle.getInstance().getString("SACOA_BULK").toUpperCase())
            .setBgColor(561351)
            .setFontColor(0xffffff).addActionListener((ActionEvent ev) -> {
                bulk();
            }).build();
    private final SelnotoButton range = new SelnotoButton.Builder()
            .setMargin(0, 0, margin / 2, margin / 2)
            .setText(ResourceBundle.getInstance().getString("SACOA_RANGE").toUpperCase())
            .setBgColor(561351)
            .setFontColor(0xffffff).addActionListener((ActionEvent ev) -> {
                range();
            }).build();
    /**
     * The only signal the show methods use to tell a confirmed entry from a cancel; cancel closes
     * the panel without setting it.
     */
    private boolean submitted;

    /**
     * Single-number variant used by show(String) and by range's two nested prompts.
     */
    private SacoaCardNumber() {
        this(false);
    }

    private SacoaCardNumber(boolean allowMultiple) {
        super(new BorderLayout());
        label = new Label(ResourceBundle.getInstance().getString("SWIPE_CARD"));
        Container buttonBox = new Container(BoxLayout.xCenter());
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setMargin(0, 0, 0, margin).addActionListener((ActionEvent ev) -> {
            Utilities.close(this);
        }).build();
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        cardNumber.getAllStyles().setMargin(margin, margin, 0, 0);
        cardNumber.getAllStyles().setOpacity(100);
        cardNumber.getAllStyles().setBorder(RoundRectBorder.create().strokeOpacity(100).strokeColor(561351).stroke(1.0f, false).cornerRadius(Utilities.getCornerRadius()));
        // OK stays disabled until a reader or the numpad supplies a number.
        ok.setEnabled(false);
        cardNumber.setEditable(false);
        cardNumber.addPointerReleasedListener(numberListener);
        // Bulk and range take part in equal sizing even when they are not added to buttonBox.
        setSameSize(cancel, ok, bulk, range);
        buttonBox.add(cancel);
        if (allowMultiple) {
            buttonBox.add(bulk);
            buttonBox.add(range);
        }
        buttonBox.add(ok);
        add(BorderLayout.NORTH, label);
        add(BorderLayout.CENTER, cardNumber);
        add(BorderLayout.SOUTH, buttonBox);
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    /**
     * Opens a nested SacoaCards list titled with this label's text; a null result means that list
     * was cancelled, so this panel stays open for another choice.
     */
    private void bulk() {
        cardNumbers = SacoaCards.show(label.getText());
        if (cardNumbers != null) {
            submitted = true;
            Utilities.close(this);
        }
    }

    /**
     * Asks for a start and an end number through two nested single-number prompts and expands the
     * inclusive range, e.g. "1005" and "1007" give ["1005","1006","1007"]. If start is greater
     * than end the loop adds nothing, cardNumbers stays null and the panel stays open. Cancelling
     * the start prompt does nothing.
     */
    private void range() {
        String start = SacoaCardNumber.show(ResourceBundle.getInstance().getString("SACOA_RANGE_START"));
        if (start != null) {
            String end = SacoaCardNumber.show(ResourceBundle.getInstance().getString("SACOA_RANGE_END"));
            if (end != null) {
                try {
                    // Non-numeric text or a value outside the long range throws here; it is
                    // logged, the list is cleared and the panel stays open.
                    long current = Long.parseLong(start);
                    long last = Long.parseLong(end);
                    while (current <= last) {
                        if (cardNumbers == null) {
                            cardNumbers = new ArrayList<String>();
                        }
                        cardNumbers.add(Long.toString(current));
                        ++current;
                    }
                    // Only a non-empty expansion submits; an empty range falls through without
                    // closing.
                    if (cardNumbers != null) {
                        submitted = true;
                        Utilities.close(this);
                    }
                } catch (NumberFormatException e) {
                    Log.e(e);
                    cardNumbers = null;
                }
            } else {
                // Cancelling the end prompt discards any list and leaves the panel open.
                cardNumbers = null;
            }
        }
    }

    public String getCardNumber() {
        return cardNumber.getText();
    }

    /**
     * Prefers the bulk or range list; otherwise it builds and caches a one-element list from the
     * input. It returns null when neither a list nor input text exists.
     */
    public ArrayList<String> getCardNumbers() {
        if (cardNumbers == null && !getCardNumber().isEmpty()) {
            cardNumbers = new ArrayList<String>();
            cardNumbers.add(getCardNumber());
        }
        return cardNumbers;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * While shown, this panel listens to device events, puts the bar code and card readers in
     * plain mode and turns RFID on. Deinitialize undoes only the listener and RFID, not the reader
     * modes.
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
                // Track 1 arrives Base64-encoded; after decoding, one character is cut from each
                // end, e.g. "XABCY" becomes "ABC", and a result of two characters or fewer yields
                // no data.
                String track1 = new String(Base64.decode(cd.getTrack1().getBytes()));
                if (track1.length() > 2) {
                    // drop the first and last characters of track 1
                    data = track1.substring(1, track1.length() - 1);
                }
            }
        } else if (event.getMappable() instanceof RFID) {
            RFID rfid = (RFID)event.getMappable();
            // RFID content is passed unchanged to the host lookup below.
            data = rfid.getContent();
        } else if (event.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter formatter = (BarCodeFormatter)event.getMappable();
            // Bar codes skip the host lookup: the scanned text becomes the card number and is
            // submitted at once.
            if (formatter.getBarCode() != null && !formatter.getBarCode().isEmpty()) {
                Display.getInstance().callSerially(() -> {
                    cardNumber.setText(formatter.getBarCode());
                    ok.setEnabled(true);
                    revalidate();
                    ok.press(true);
                });
            }
        }
        if (data != null && !data.isEmpty()) {
            // Copied into an effectively final local so the lambda can capture it.
            String swipeData = data;
            Display.getInstance().callSerially(() -> {
                // A null result, from an error or a response without a number, leaves the field
                // unchanged; any message is already shown by getCardNumber.
                String number = SacoaCardNumber.getCardNumber(swipeData);
                if (number != null) {
                    cardNumber.setText(number);
                    ok.setEnabled(true);
                    revalidate();
                    ok.press(true);
                }
            });
        }
    }

    /**
     * Returns the captured number, or null when cancelled. The modal gets a swipe button only when
     * a swipe-button terminal client is configured.
     */
    public static String show(String title) {
        SacoaCardNumber cardNumber = new SacoaCardNumber();
        Modal modal = new Modal(title, cardNumber);
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe((ActionEvent ev) -> {
                cardNumber.swipe();
            });
        }
        modal.show();
        return cardNumber.isSubmitted() ? cardNumber.getCardNumber() : null;
    }

    /**
     * Returns the bulk or range list, or a one-element list for a single entry, and null on
     * cancel.
     */
    public static ArrayList<String> showIncludeBulkAndRangeOption(String title) {
        SacoaCardNumber cardNumber = new SacoaCardNumber(true);
        Modal modal = new Modal(title, cardNumber);
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe((ActionEvent ev) -> {
                cardNumber.swipe();
            });
        }
        modal.show();
        return cardNumber.isSubmitted() ? cardNumber.getCardNumbers() : null;
    }

    /**
     * Shows an AsyncModal while invokeAndBlock waits for the terminal's card data without freezing
     * the EDT. Failures inside the wait are logged and leave the mappable null, so nothing is
     * entered. Unlike the reader path, the whole decoded track 1 is sent to the host without
     * trimming, and the waiting modal is disposed in every case.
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
                            cardNumber.setText(number);
                            ok.setEnabled(true);
                            revalidate();
                            ok.press(true);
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

    /**
     * Sends the URL-encoded raw data to the host and parses the raw JSON reply. When body is a
     * map, a non-empty cardNumber is returned and a non-empty msg is shown as a notification, even
     * alongside a number. When body is a string, it is shown and null is returned. Exceptions are
     * logged, shown and also give null.
     */
    public static String getCardNumber(String data) {
        String number = null;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/sacoa/card/number/" + Util.encodeUrl(data));
            String rawMappables = response.getRawMappables();
            if (rawMappables != null) {
                Map<String,Object> raw = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(rawMappables));
                if (raw.get("body") instanceof Map) {
                    Map<String,Object> body = (Map<String,Object>)raw.get("body");
                    String msg = (String)body.get("msg");
                    String cardNumber = (String)body.get("cardNumber");
                    if (cardNumber != null && !cardNumber.isEmpty()) {
                        number = cardNumber;
                    }
                    if (msg != null && !msg.isEmpty()) {
                        new Notification(ResourceBundle.getInstance().getString("SACOA"), msg).show();
                    }
                } else if (raw.get("body") instanceof String) {
                    new Notification(ResourceBundle.getInstance().getString("SACOA"), (String)raw.get("body")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
            new Notification(ResourceBundle.getInstance().getString("SACOA"), "" + e.getMessage()).show();
        }
        return number;
    }

    /**
     * Returns the reply's body map, or null when the body is a string, which is then shown, or
     * when the request fails. The card number is appended to the path as it is.
     */
    public static Map<String,Object> getCardBalance(String cardNumber) {
        Map<String,Object> body = null;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/sacoa/card/balance/" + cardNumber);
            String rawMappables = response.getRawMappables();
            if (rawMappables != null) {
                Map<String, Object> raw = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(rawMappables));
                if (raw.get("body") instanceof Map) {
                    body = (Map<String, Object>) raw.get("body");
                } else if (raw.get("body") instanceof String) {
                    new Notification(ResourceBundle.getInstance().getString("SACOA"), (String) raw.get("body")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
            new Notification(ResourceBundle.getInstance().getString("SACOA"), "" + e.getMessage()).show();
        }
        return body;
    }

    /**
     * Yields true only when the reply's mappable is a Status reporting success; any other
     * mappable, or an exception, gives false.
     */
    public static boolean isAuthorized(String cardNumber, String trustee) {
        boolean authorized = false;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/sacoa/authorize/" + cardNumber + "/trustee/" + trustee);
            if (response.getMappable() instanceof Status) {
                Status status = (Status)response.getMappable();
                if (status.isSuccess()) {
                    authorized = true;
                }
            }
        } catch (Exception e) {
            Log.e(e);
            new Notification(ResourceBundle.getInstance().getString("SACOA"), "" + e.getMessage()).show();
        }
        return authorized;
    }

    /**
     * The current number is offered as a hint; a non-empty numpad result is entered and submitted
     * immediately through OK, while a cancel or an empty result changes nothing.
     */
    protected void getNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);
        if (cardNumber.getText() != null && !cardNumber.getText().isEmpty()) {
            numpad.setHint(cardNumber.getText());
        }
        String number = Numpad.getNumberStr(ResourceBundle.getInstance().getString("NUMBER"), numpad);
        if (number != null && !number.isEmpty()) {
            cardNumber.setText(number);
            ok.setEnabled(true);
            ok.press(true);
        }
    }
}
