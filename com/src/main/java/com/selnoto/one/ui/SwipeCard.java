/*
 * Shows a modal that waits for a card read. While the component is initialized, it listens for
 * event messages and puts the card reader in plain mode. The first CardData event is stored on the
 * EDT and closes the modal. show() then returns that data, or null when the user cancels.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;

public class SwipeCard extends Container implements EventMessageListener {
    private final int            margin = Utilities.getMargin();
    // Populated when a card is read
    private CardData cardData;
    private Label label = new Label(ResourceBundle.getInstance().getString("SWIPE_CARD"));

    /**
     * Private; instances are made only through show().
     */
    private SwipeCard() {
        super(new BorderLayout());
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener((ev) -> {
                    // Closes without setting cardData, so show() returns null.
                    Utilities.close(SwipeCard.this);
                }).build();
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, cancel);
    }
    
    private CardData getCardData() {
        return cardData;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        // The listener added here is removed in deinitialize(), so events stop once the modal is
        // gone.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Any event whose payload is not CardData is ignored.
        if(event.getMappable() instanceof CardData) {
            // The event may arrive off the EDT, so the field is set and the modal closed on the
            // EDT.
            Display.getInstance().callSerially(() -> {
                cardData = (CardData) event.getMappable();
                Utilities.close(SwipeCard.this);
            });
        }
    }

    public static CardData show() {
        SwipeCard swipeCard = new SwipeCard();
        new Modal(ResourceBundle.getInstance().getString("SWIPE_CARD"), swipeCard).show();
        // Returns whatever cardData holds when the modal's show() returns.
        return swipeCard.getCardData();
    }

}
