/*
 * Shows one tile per phone line plus a phone button, and turns an incoming caller-id call into a
 * new order. While attached it listens to the caller-id handler, and both attaching and each
 * change event pull the current call list from "/ui/callerId" and redraw every tile from it.
 * Tapping a live line, or choosing a call from the CallLines dialog through the phone button,
 * marks that call processed before createOrder runs. createOrder checks the pending order, login,
 * customer lookup and order type in that order. Each path that stops without starting an order
 * marks the call unprocessed again.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CallData;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.PromptDeliveryTakeOut;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class CallerIdBar extends Container implements CallerIDHandler.CallerIdChangeListener {

    /**
     * Shared margin in pixels, halved for the spacing between tiles and around the phone button.
     */
    private final int m = Utilities.getMargin();
    /**
     * Index i holds the tile for line i+1, so update finds a call's tile with getLineNum() - 1.
     */
    private List<LineButton> lineButtons = new ArrayList<>();
    /**
     * Replaced as a whole by each successful update and empty until then; clicked and
     * fireProcessed search only this list.
     */
    private List<CallData> lineData = new ArrayList<>();
    
    public CallerIdBar(int lines) {
        super(new BorderLayout());

        Container buttons = new Container(new GridLayout(1, lines));

        // Square button that opens the call list; the block after the terminal lookup may swap its
        // action for an error notice.
        SelnotoButton phoneButton = new SelnotoButton.Builder()
                .setIcon("phone").setSquare()
                .setMargin(0, 0, m / 2, 0)
                .setFontColor(0xffffff)
                .setBgColor(0x890c7)
                .addActionListener(ev -> callLines())
                .build();
                
        for (int i = 1; i <= lines; i++) {
            // Per-iteration copy so each tile's listener reports its own line number rather than
            // the loop's final value.
            final int line = i;
            LineButton lineButton = new LineButton(line);
            lineButton.addActionListener(ev -> clicked(line));
            lineButtons.add(lineButton);
            buttons.add(lineButton);
        }

        // Each tile has a left margin of m/2, so clearing it on the first tile lines the row up
        // with the bar's left edge.
        buttons.getComponentAt(0).getAllStyles().setMarginLeft(0);
        
        // Warn instead of listing calls when the caller id terminal can't be reached
        Terminal host = null;
        // The parameter is checked for null and empty before parseLong, so host stays null and the
        // phone button keeps its call-list action when no caller-id terminal is configured.
        if (Manager.getStore().getParam("CALLER_ID_TERMINAL_ID") != null && !Manager.getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty()) {
            host = Manager.getStore().getTerminal(Long.parseLong(Manager.getStore().getParam("CALLER_ID_TERMINAL_ID")));
        } 

        // When the configured terminal is listed as unreachable, the button turns red and, after
        // removeActionListener, gets a listener that shows an error naming the host instead of the
        // call list.
        if (host != null && FormManager.getTerminalStatus().getTerminalsNotReachable().contains(host.getName())) {
            phoneButton.setFontColor(0xd5305a);
            phoneButton.removeActionListener();
            final String s = ResourceBundle.getInstance().getString("UNREACHABLE", new String[] {host.getName()});
            phoneButton.addActionListener(ev -> new Notification(ResourceBundle.getInstance().getString("ERROR"), s).show());
        }
        
        add(BorderLayout.CENTER, buttons);
        add(BorderLayout.EAST, phoneButton);
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Registration is paired with removal in deinitialize; the immediate update shows calls
        // already in progress when the bar appears.
        Selnoto.getManager().getCallerIDHandler().addEventListener(this);
        update();
    }
    
    @Override
    protected void deinitialize() {
        Selnoto.getManager().getCallerIDHandler().removeEventListener(this);
        super.deinitialize();
    }
    
    private void update() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/callerId");
                      
            Mappable mappable = response.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                this.lineData = mappableList.getList();
                
                // Resetting every tile first returns lines whose call has left the list to the
                // idle look.
                for (LineButton lineButton : lineButtons) {
                    lineButton.update(null);
                }

                for (CallData callData : lineData) {
                    lineButtons.get(callData.getLineNum() - 1).update(callData);
                }
            }
            
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * A null result means no call was chosen and nothing happens. Otherwise the call is marked
     * processed up front, and createOrder clears the mark if it stops.
     */
    private void callLines() {
        CallData callData = CallLines.show();
        if (callData != null) {
            fireProcessed(callData, true);
            createOrder(callData);
        }
    }
    
    /**
     * Uses the first entry for the line; a call whose start/end flag is "E" has ended and is
     * ignored. update also disables such tiles.
     */
    private void clicked(int line) {
        CallData callData = null;
        for (CallData data : lineData) {
            if (data.getLineNum() == line) {
                callData = data;
                break;
            }
        }
        if (callData != null && !callData.getStartEnd().equals("E")) {
            fireProcessed(callData, true);
            createOrder(callData);
        }
    }
    
    /**
     * First branch: an existing order, or a new order that already has selections, blocks the
     * call. Second branch: with no user, a keypad login runs and, on success, createOrder recurses
     * so the order check runs again. Third branch: looks up the customer and opens the new order.
     */
    private void createOrder(CallData callData) {

        Order order = FormManager.getCheckedOutOrder();
        // A new order with null or empty selections does not block. It falls through and, in the
        // third branch, is cancelled before the call's order starts.
        if (order != null && (!order.isNewOrder() || (order.getSelections() != null && !order.getSelections().isEmpty()))) {
            fireProcessed(callData, false);
            new Notification(ResourceBundle.getInstance().getString("USER"), 
                    ResourceBundle.getInstance().getString("CALLER_ID_PROCESS_CURRENT_ORDER_FIRST")).show();
        } else if (Manager.getUser() == null) {

            AuthUser authUser = AuthKeypad.authenticate(ResourceBundle.getInstance().getString("LOGIN"));
            if (authUser != null) {
                boolean loggedIn = FormManager.login(authUser.getUser(), true);
                if (loggedIn) {
                    createOrder(callData);
                } else {
                    fireProcessed(callData, false);
                }
            } else {
                fireProcessed(callData, false);
            }

        } else {
            
            if (FormManager.getCheckedOutOrder() != null) {
               FormManager.cancelOrder();
               FormManager.home();
            }
          
            // Exactly one match is used directly as an existing customer. Null, zero or several
            // matches open the search dialog prefilled with the caller's phone and name.
            ArrayList<Customer> customers = SearchCustomer.getCustomer(callData.getPhone());
            SearchCustomer.CustomerInfo customerInfo = null;
            if (customers != null && customers.size() == 1) {
                customerInfo = new SearchCustomer.CustomerInfo(customers.get(0), false);
            }

            if (customerInfo == null) {
                customerInfo = SearchCustomer.show(callData.getPhone(), callData.getName());
            }

            // A null customer means the search ended without a choice.
            if (customerInfo.getCustomer() != null) {
                boolean success;

                // parseBoolean gives false for a missing parameter or any value other than "true"
                // in any case, so delivery is then started without a prompt.
                if (Boolean.parseBoolean(Manager.getStore().getParam("PROMPT_DELIVERY_TAKE_OUT"))) {
                    // A null type means the prompt was dismissed.
                    Integer type = PromptDeliveryTakeOut.show();
                    if (type != null) {
                        // TYPE_DELIVERY goes through newOrderDelivery, the same path used when
                        // prompting is off.
                        if (type.intValue() == CustomerOrder.TYPE_DELIVERY) {
                            success = FormManager.newOrderDelivery(CustomerOrder.TYPE_DELIVERY, customerInfo.getCustomer(), customerInfo.isNew());
                            if (!success) {
                                fireProcessed(callData, false);
                            }
                        } else {
                            // Non-delivery types are built as a NewOrder carrying the customer's
                            // id and name, and screen navigation happens here only after newOrder
                            // succeeds.
                            NewOrder newOrder = new NewOrder();
                            newOrder.setType(type);
                            newOrder.setCustomer(customerInfo.getCustomer().getId());
                            newOrder.setName(customerInfo.getCustomer().getName());
                            success = FormManager.newOrder(newOrder);
                            if (success) {
                                // TYPE_DINE_IN opens the area layout only when the table layout
                                // module is on and the store has one. Every other type opens the
                                // order screen.
                                if (type.intValue() == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                                    FormManager.show(new AreaLayout(true));
                                } else {
                                    FormManager.orderScreen();
                                }
                            } else {
                                fireProcessed(callData, false);
                            }
                        }
                    } else {
                        fireProcessed(callData, false);
                    }
                } else {
                    success = FormManager.newOrderDelivery(CustomerOrder.TYPE_DELIVERY, customerInfo.getCustomer(), customerInfo.isNew());
                    if (!success) {
                        fireProcessed(callData, false);
                    }
                }
            } else {
                fireProcessed(callData, false);
            }
        }
    }
    
    /**
     * Acts only while the call is still in the current lineData, judged by contains. It sets the
     * flag and passes the call to the handler's fireEvent.
     */
    private void fireProcessed(CallData callData, boolean processed) {
        if (lineData.contains(callData)) {
            callData.setProcessed(processed);
            Manager.getCallerIDHandler().fireEvent(callData, true);
        }
    }
    
    @Override
    public void fireChange(EventObject event) {
        // Other event types are ignored. The refresh is queued with callSerially so the request
        // and tile changes run on the UI thread.
        if (event instanceof CallerIDHandlerAdapter.CalledIdChangeEvent) {
            Display.getInstance().callSerially(() -> {
                update();
            });
        }
    }

    /**
     * Tile whose lead component is a hidden PlainButton, so a tap anywhere on it fires that
     * button. Its listeners are kept separately so setEnabled can detach and reattach them.
     */
    private class LineButton extends Container {
        private Button button = new PlainButton();
        private Label lineLabel = new Label();
        private Label callerIdLabel = new Label();
        private Label processedIcon = new Label();
                
        /**
         * Full set of listeners; they are attached to the button only while the tile is enabled.
         */
        private ArrayList<ActionListener> listeners = new ArrayList<>();

        private int line;
        
        public LineButton(int line) {
            super(new BorderLayout());

            Style s = getAllStyles();
            
            Font font = Utilities.font(Configuration.getSystemButtonFontSize());
            // Padding is half the font height on every side; a 30 px font gives 15 px.
            int padding = font.getHeight() / 2;
            
            lineLabel.getAllStyles().setFont(font);
            callerIdLabel.getAllStyles().setFont(font);

            lineLabel.getAllStyles().setFgColor(0xffffff);
            callerIdLabel.getAllStyles().setFgColor(0xffffff);
            
            lineLabel.getAllStyles().setAlignment(Component.CENTER);
            callerIdLabel.getAllStyles().setAlignment(Component.CENTER);
            
            s.setBgTransparency(255);
            s.setBgColor(0x48c0b9);
            // Codename One's order is top, bottom, left, right, so only the sides get m/2. With m
            // = 10, adjacent tiles sit 10 px apart.
            s.setMargin(0, 0, m / 2, m / 2);
            s.setPadding(padding, padding, padding, padding);
            s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
            s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            getPressedStyle().setBgColor(Utilities.manipulateColor(0x0f1e43, 0.7f));
            
            lineLabel.setText("Line " + line);
            callerIdLabel.setText("----------");
            
            setLeadComponent(button);
            // Components start enabled, so this call takes the disabling branch of the override
            // and the tile starts dimmed and inert.
            setEnabled(false);
            
            add(BorderLayout.WEST, processedIcon);
            add(BorderLayout.CENTER, BoxLayout.encloseYCenter(lineLabel, callerIdLabel));

            this.line = line;
        }
				 
        /**
         * A listener is attached now only if the tile is enabled. It is always recorded, so a
         * later enable attaches it.
         */
        public void addActionListener(ActionListener listener) {
            if (isEnabled()) {
                button.addActionListener(listener);
            }
            listeners.add(listener);
        }
        
        /**
         * Null or "E" resets the tile to idle and disables it. "S" shows the call and enables it.
         * Any other flag leaves the tile as it was.
         */
        public void update(CallData callData) {
            if (callData == null || callData.getStartEnd().equals("E")) {
                lineLabel.setText("Line " + line);
                callerIdLabel.setText("----------");
                processedIcon.setIcon(null);
                setEnabled(false);
                revalidate();
            } else if (callData.getStartEnd().equals("S")) {
                String name = callData.getName();
                // An empty or null name keeps the current text, which is "Line n" after the reset
                // that update does first.
                if (name != null && !name.isEmpty()) {
                    lineLabel.setText(name);
                }
                
                callerIdLabel.setText(callData.getPhone());

                // The ok icon is only ever set here; the idle branch is what clears it.
                if (callData.isProcessed()) {
                    processedIcon.setIcon(Utilities.getIcon("ok", Configuration.getSystemButtonFontSize() * 1.4f));

                }
                setEnabled(true);
                revalidate();
            }
        }
        
       /**
        * Only a real change of state does anything, so listeners are never attached twice. A
        * disabled tile drops to 100 of 255 in background and opacity. repaint runs on every call.
        */
       @Override
        public void setEnabled(boolean value) {
            if (isEnabled() && !value) {
                super.setEnabled(false);
                for (ActionListener listener : listeners) {
                    button.removeActionListener(listener);
                }
                button.setEnabled(false);
                getAllStyles().setBgTransparency(100);
                getAllStyles().setOpacity(100);
            } else if (!isEnabled() && value) {
                super.setEnabled(true);
                for (ActionListener listener : listeners) {
                    button.addActionListener(listener);
                }
                button.setEnabled(true);
                getAllStyles().setBgTransparency(255);
                getAllStyles().setOpacity(255);
            }
            repaint();
        }
    }
}
