/*
 * Shows a modal menu for a card: the constructor posts the card to the card-menu endpoint and
 * turns the returned Buttons into SelnotoButtons stacked in a vertical bar. A tap dispatches on
 * the button's action string to a handler that calls the web service and, on a successful Status,
 * closes the menu; the recharge handler instead installs the returned Order and switches to the
 * order screen. The constructor is private, so show(Card) is the entry point, and it picks the
 * modal title from the card kind. Every handler catches and logs its own exceptions, so a failed
 * request leaves the menu open.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class WineemotionCardMenu extends Container {
    /**
     * Set in the constructor and sent as the body by addBalance and getBalance.
     */
    private final Card card;

    private WineemotionCardMenu(Card card) {
        super(new BorderLayout());
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/wineemotion/cardMenu", card);
            Mappable mappable = response.getMappable();
            // Only the first mappable's type is checked; all mappables in the response are then
            // treated as Buttons.
            if (mappable instanceof Button) {
                ArrayList<Button> buttons = new ArrayList(response.getMappables());
                ArrayList<Component> selnotoButtons = new ArrayList<>();
                for (Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, Configuration.getSystemButtonFontSize());
                    selnotoButton.addActionListener(ev -> processButton(button));
                    selnotoButtons.add(selnotoButton);
                }
                // If the response holds no Buttons or the request throws, the container stays
                // empty.
                add(BorderLayout.CENTER, new VButtonBar(selnotoButtons));
            }
        } catch(Exception e) {
            Log.e(e);
        }
        this.card = card;
    }

    private void processButton(Button button) {
        // VIP and LOYALTY share the activate path; any action not listed here does nothing.
        switch (button.getAction()) {
            case "VIP":
                activate(button);
                break;

            case "LOYALTY":
                activate(button);
                break;

            case "WINE_EMOTION_ADD_BALANCE":
                addBalance();
                break;

            case "WINE_EMOTION_GET_BALANCE":
                getBalance();
                break;

            case "WINE_EMOTION_LOCK":
                lock(button);
                break;

            case "WINE_EMOTION_UNLOCK":
                unlock(button);
                break;

            case "WINE_EMOTION_TERMINATE":
                terminate(button);
                break;
        }
    }

    private void activate(Button button) {
        try {
            // The URL comes from the button's own request message, so the server decides which
            // activation is called.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void addBalance() {
        // The amount starts at 0, and null means the numpad was dismissed, in which case no
        // request is made.
        Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("ADD_BALANCE"), 0L);
        if (amount != null) {
            // The processing indicator is disposed in the finally block, so it closes whether the
            // request succeeds, returns something else or throws.
            AsyncModal.showProcessing();
            try {
                // The amount goes into the URL path and the card is sent as the body.
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card/recharge/" + amount, card);
                Mappable mappable = response.getMappable();
                // Only an Order response makes it the current order, closes this menu and opens
                // the order screen.
                if (mappable instanceof Order) {
                    Order order = (Order)mappable;
                    FormManager.setOrder(order);
                    Utilities.close(this);
                    FormManager.orderScreen();
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    private void getBalance() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card", card);
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                // The list items are treated as strings and wrapped as the single inner list of
                // the report.
                ArrayList<String> lines = (ArrayList) ((MappableList) response.getMappable()).getList();
                ArrayList<ArrayList<String>> report = new ArrayList<>();
                report.add(lines);
                Report.showReport(ResourceBundle.getInstance().getString("GET_BALANCE"), report);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void lock(Button button) {
        try {
            // Lock, unlock and terminate send the tapped button itself through request and share
            // the same close-on-success handling.
            ResponseEventMessage response = FormManager.WSSERVICE.request(button);
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void unlock(Button button) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.request(button);
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void terminate(Button button) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.request(button);
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void show(Card card) {
        // Kind "1" selects the activation title; any other kind uses the generic title.
        String title = ResourceBundle.getInstance().getString(card.getKind().equals("1") ? "WINE_EMOTION_ACTIVATE" : "WINEEMOTION");
        new Modal(title, new WineemotionCardMenu(card)).show();
    }
}
