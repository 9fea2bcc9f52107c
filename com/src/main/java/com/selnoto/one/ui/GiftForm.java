/*
 * Collects a gift card number and, except in balance-check mode, an amount, then hands them back
 * as a NewPaymentInfo. The number comes by one of three routes. Tapping the number field opens a
 * numpad. A card event reaches the form through its exclusive CardData listener. The modal's swipe
 * action reads card data from a terminal client. Each route writes the number into both the input
 * and newPaymentInfo and then calls updateOk; the two card routes also attach PaymentCardData and
 * press ok themselves. show() wraps the form in a Modal and returns the info only when ok() has
 * set submitted.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.Base64;
import com.selnoto.Payment;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.SimpleTrackReader;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

public class GiftForm extends Container implements EventMessageListener {
    /**
     * Mode values passed to the constructor; they decide whether the amount row is shown and which
     * amounts updateOk accepts.
     */
    public static final int ACTIVATE = 1;
    public static final int ADD_BALANCE = 2;
    public static final int CHECK_BALANCE = 3;

    private final SelnotoInput numberInput = new SelnotoInput();
    private final SelnotoInput amountInput = new SelnotoInput(ResourceBundle.getInstance().getString("AMOUNT"), 0L);
    private final Label balanceLabel = new Label();
    private final NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    /**
     * Set only by ok(); show() returns null while this is false, so Cancel or any other close
     * yields no result.
     */
    private boolean submitted;
    private final int margin = Utilities.getMargin();
    private int mode;
    /**
     * Starts disabled and is enabled only by updateOk; the card routes press it programmatically
     * to submit at once.
     */
    private SelnotoButton ok = SelnotoButton.Builder.ok()
            .addActionListener(ev->ok())
            .build();

    public GiftForm() {
        this(ADD_BALANCE);
    }
    public GiftForm(int mode) {
        super(new BorderLayout());

        Font font = Utilities.font(Configuration.getFontSize());

        Container form = new Container();

        Label numberLabel = new Label(ResourceBundle.getInstance().getString("NUMBER") + ": ");
        Label amountLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT") + ": ");
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(ev->Utilities.close(this))
                .build();

        this.mode = mode;
        newPaymentInfo.setType(Payment.PAYMENT_GIFT);

        // The field is read-only so no keyboard editing happens; a pointer release on it opens the
        // numpad instead.
        numberInput.setEditable(false);
        numberInput.setFocusable(true);
        numberInput.setGrabsPointerEvents(true);
        numberInput.addPointerReleasedListener(ev->enterNumber());


        numberLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);

        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        balanceLabel.getAllStyles().setMarginLeft(margin);

        // Amount starts at 0; every change pushes the value into newPaymentInfo's subtotal and
        // re-evaluates ok.
        amountInput.setAmount(0L);
        amountInput.addDataChangedListener((type, index)->enterAmount());


        form.setLayout(new TableLayout(3, 2));
        form.add(new TableLayout.Constraint().wp(20).ha(3), numberLabel).add(new TableLayout.Constraint().wp(80), numberInput);
        // In CHECK_BALANCE mode the amount row is left out, so the amount stays 0 and only the
        // number matters for ok.
        if (mode != CHECK_BALANCE) {
            form.add(new TableLayout.Constraint().ha(3).wp(20), amountLabel).add(new TableLayout.Constraint().wp(80), amountInput).add(new TableLayout.Constraint().wp(20), balanceLabel);
        }

        ok.setEnabled(false);

        setSameSize(ok, cancel);

        add(BorderLayout.CENTER, form);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, ok));
    }

    private void enterNumber() {
        Numpad numpad = new Numpad();
        long init;
        // An empty or non-numeric field seeds the numpad hint with 0; otherwise the current number
        // is the hint, e.g. "00123" parses to 123 and the hint shows "123".
        if (numberInput.getText().isEmpty() || !StringUtils.isNumeric(numberInput.getText())) {
            init = 0;
        } else {
            init = Long.parseLong(numberInput.getText());
        }

        numpad.setHint(Long.toString(init));
        numpad.setFieldWidth(7);
        String number = Numpad.getNumberStr(ResourceBundle.getInstance().getString("NUMBER"), numpad);

        // A null or empty result means the numpad gave no input, so the current number is kept. A
        // typed number clears any card data from an earlier swipe so the two never disagree.
        if (number != null && !number.isEmpty()) {
            numberInput.setText(number);
            newPaymentInfo.setNumber(number);
            newPaymentInfo.setPaymentCardData(null);

            updateOk();
        }
    }
    private void ok() {
        submitted = true;
        Utilities.close(this);
    }

    private void enterAmount() {
        newPaymentInfo.setSubTotal(amountInput.getAmount());
        updateOk();
    }

    /**
     * Ok needs a number or card data, plus an amount the mode allows: any amount in CHECK_BALANCE,
     * over 0 otherwise, and exactly 0 also in ACTIVATE. For example ADD_BALANCE with 0 stays
     * disabled, ACTIVATE with 0 is enabled, and a negative amount is rejected in every mode but
     * CHECK_BALANCE.
     */
    private void updateOk() {
        long amount = amountInput.getAmount();
        ok.setEnabled((newPaymentInfo.getNumber() != null || newPaymentInfo.getPaymentCardData() != null) && (mode == CHECK_BALANCE || amount > 0 || (mode == ACTIVATE && amount == 0)));
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public NewPaymentInfo getNewPaymentInfo() {
        return newPaymentInfo;
    }

    @Override
    protected void initComponent() {
        super.initComponent();

        // While the form is shown the card reader runs in plain mode and card events go only to
        // this form; deinitialize removes the registration so events stop reaching it once it is
        // removed.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);

        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, CardData.class.getName());
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, CardData.class.getName());

        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {

        if (event.getMappable() instanceof CardData) {
            // The work is moved onto the EDT with callSerially because it updates inputs and
            // presses ok; any exception is logged and leaves the form as it was.
            Display.getInstance().callSerially(() -> {
                try {
                    PaymentClient.getPaymentTypeUrl(Manager.getStore(), Payment.PAYMENT_GIFT);
                    new GiftClient();
                    CardData cardData = (CardData)event.getMappable();
                    String track2;
                    String number;
                    
                    // With the spaysys handler track 2 arrives Base64-encoded and the number is
                    // the decoded track without its first and last characters, e.g. 10 characters
                    // give the 8 at indices 1 to 8. Other handlers re-read track 2 from the card
                    // reader with MagneticCard.
                    if (Manager.getGiftPaymentHandler() instanceof com.selnoto.host.spaysys.PaymentHandler) {
                        track2 = new String(Base64.decode(cardData.getTrack2().getBytes()));
                        number = track2.substring(1, track2.length() - 1);
                    } else {
                        MagneticCard magneticCard = new MagneticCard();
                        magneticCard.setTrackTwoSeparatorRequired(false);

                        magneticCard.read(Manager.getCardReader(), 2);

                        track2 = magneticCard.getTrackTwoData();
                        number = magneticCard.getAccountNumber();

                    }

                    // The card data and its number are both built with the security public key,
                    // and setManualEntry(false) marks the entry as card-based before ok is pressed
                    // to submit.
                    PaymentCardData paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2);
                    paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);

                    numberInput.setText(number);
                    newPaymentInfo.setNumber(number);
                    newPaymentInfo.setPaymentCardData(paymentCardData);
                    newPaymentInfo.setManualEntry(false);

                    updateOk();
                    ok.press(true);
                } catch (Exception e) {
                    Log.e(e);
                }
            });
        }
    }

    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal loading = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage response = new ResponseEventMessage();

                // The terminal call runs inside invokeAndBlock so the EDT keeps painting the swipe
                // modal; its result goes through the response holder because the lambda cannot
                // assign a local. A null result skips all updates.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null) {
                    // Here track 2 is always Base64-decoded first; for non-spaysys handlers the
                    // decoded text is wrapped in a SimpleTrackReader so MagneticCard can parse it
                    // the same way as a live reader.
                    String track2 = new String(Base64.decode(paymentCardData.getTrack2().getBytes()));
                    String number;

                    if (Manager.getGiftPaymentHandler() instanceof com.selnoto.host.spaysys.PaymentHandler) {
                        number = track2.substring(1, track2.length() -1);
                    } else {
                        SimpleTrackReader simpleTrackReader = new SimpleTrackReader(null, track2, null);
                        MagneticCard magneticCard = new MagneticCard();
                        magneticCard.setTrackTwoSeparatorRequired(false);

                        magneticCard.read(simpleTrackReader, 2);

                        track2 = magneticCard.getTrackTwoData();
                        number = magneticCard.getAccountNumber();
                    }
                    paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), track2);
                    paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);

                    numberInput.setText(number);
                    newPaymentInfo.setNumber(number);
                    newPaymentInfo.setPaymentCardData(paymentCardData);
                    newPaymentInfo.setManualEntry(false);

                    updateOk();
                    ok.press(true);
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (loading != null) {
                    loading.dispose();
                }
            }
        }
    }

    public static NewPaymentInfo show(String titleText, GiftForm giftForm) {
        Modal modal = new Modal(ResourceBundle.getInstance().getString("MAIN_MENU_GIFT")+" ("+titleText+")", giftForm);

        // The swipe action is offered only when a swipe-button terminal client exists, the same
        // check swipe() repeats.
        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(ev -> giftForm.swipe());
        }
        modal.show();

        // Read after modal.show() returns: non-null only if ok() had run by then.
        return giftForm.isSubmitted() ? giftForm.getNewPaymentInfo() : null;
    }
    public static NewPaymentInfo show(String titleText) {
        return show(titleText, new GiftForm());
    }
}
